/*
 * Binds CustomerLevelActivity's back image, title text and level list from the source view, and
 * sends back taps to onViewClicked. The constructor fails through Utils if a required view is
 * missing. unbind clears the three fields and the click listener, and a second unbind throws
 * IllegalStateException.
 */
package cn.nj.suberbtechoa.customer;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.nj.suberbtechoa.R;

public class CustomerLevelActivity_ViewBinding<T extends CustomerLevelActivity> implements Unbinder {
  protected T target;

  private View imgBackView;

  @UiThread
  public CustomerLevelActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.imgBack, "field 'imgBack' and method 'onViewClicked'");
    target.imgBack = Utils.castView(view, R.id.imgBack, "field 'imgBack'", ImageView.class);
    imgBackView = view;
    // DebouncingOnClickListener ignores repeated taps that arrive too close together, so
    // onViewClicked runs once per burst of taps.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
    target.txtTips = Utils.findRequiredViewAsType(source, R.id.txt_tips, "field 'txtTips'", TextView.class);
    target.lvLevel = Utils.findRequiredViewAsType(source, R.id.lv_level, "field 'lvLevel'", ListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.imgBack = null;
    target.txtTips = null;
    target.lvLevel = null;

    // imgBackView is kept only so its listener can be removed here. Dropping both references lets
    // the activity's views be released.
    imgBackView.setOnClickListener(null);
    imgBackView = null;

    this.target = null;
  }
}
