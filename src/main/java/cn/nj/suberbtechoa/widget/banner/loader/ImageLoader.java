package cn.nj.suberbtechoa.widget.banner.loader;

import android.content.Context;
import android.widget.ImageView;

/**
 * Base for banner image loaders that fill a plain ImageView. Subclasses only load the picture in
 * displayImage; the page view is a centre-cropped ImageView.
 */
public abstract class ImageLoader implements ImageLoaderInterface<ImageView> {

    @Override
    public ImageView createImageView(Context context) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return imageView;
    }
}
