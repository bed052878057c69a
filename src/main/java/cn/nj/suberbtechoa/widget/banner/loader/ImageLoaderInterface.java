package cn.nj.suberbtechoa.widget.banner.loader;

import android.content.Context;
import android.view.View;

import java.io.Serializable;

/**
 * Puts one banner image into a page view. The Banner calls createImageView once per page and then
 * displayImage with the entry given to Banner.setImages.
 */
public interface ImageLoaderInterface<T extends View> extends Serializable {

    void displayImage(Context context, Object path, T imageView);

    T createImageView(Context context);
}
