/*
 * Binds CustomerFragment's XRecyclerView and no-data image from the given root view into the
 * fragment's fields; both views are required. unbind() nulls those fields and may be called only
 * once, throwing if the bindings were already cleared.
 */
package cn.nj.suberbtechoa.customer.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.nj.suberbtechoa.R;

import com.jcodecraeer.xrecyclerview.XRecyclerView;

public class CustomerFragment_ViewBinding<T extends CustomerFragment> implements Unbinder {
  protected T target;

  @UiThread
  public CustomerFragment_ViewBinding(T target, View source) {
    this.target = target;

    target.listview = Utils.findRequiredViewAsType(source, R.id.listview, "field 'listview'", XRecyclerView.class);
    target.noDataImg = Utils.findRequiredViewAsType(source, R.id.no_data_img, "field 'noDataImg'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.listview = null;
    target.noDataImg = null;

    // Clearing target marks the binding as used, which is what makes a repeated unbind() throw.
    this.target = null;
  }
}
