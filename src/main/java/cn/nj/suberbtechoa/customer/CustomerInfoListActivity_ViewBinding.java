/*
 * Binds the views of CustomerInfoListActivity into its annotated fields, sends clicks on three of
 * them to onViewClicked, and undoes all of this in unbind. The constructor looks up every id in
 * the given source view. The three clickable views are kept in fields so unbind can remove their
 * listeners.
 */
package cn.nj.suberbtechoa.customer;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.widget.SearchEditText;

import com.jcodecraeer.xrecyclerview.XRecyclerView;

public class CustomerInfoListActivity_ViewBinding<T extends CustomerInfoListActivity> implements Unbinder {
  /**
   * Set to null by unbind, and a null value marks the bindings as already cleared.
   */
  protected T target;

  /**
   * Kept only so unbind can remove this view's click listener.
   */
  private View imgBackView;

  private View rlNewView;

  private View filterDepmentView;

  @UiThread
  public CustomerInfoListActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // The description string is used in the error when the id is missing from source.
    view = Utils.findRequiredView(source, R.id.imgBack, "field 'imgBack' and method 'onViewClicked'");
    target.imgBack = Utils.castView(view, R.id.imgBack, "field 'imgBack'", ImageView.class);
    imgBackView = view;
    // ButterKnife's debouncing listener ignores clicks that arrive too quickly after one that was
    // just handled, so a double tap calls onViewClicked only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.txtTips = Utils.findRequiredViewAsType(source, R.id.txt_tips, "field 'txtTips'", TextView.class);
    target.imgNew = Utils.findRequiredViewAsType(source, R.id.img_new, "field 'imgNew'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.rl_new, "field 'rlNew' and method 'onViewClicked'");
    target.rlNew = Utils.castView(view, R.id.rl_new, "field 'rlNew'", RelativeLayout.class);
    rlNewView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.rll1 = Utils.findRequiredViewAsType(source, R.id.rll1, "field 'rll1'", RelativeLayout.class);
    target.txtFilterDepment = Utils.findRequiredViewAsType(source, R.id.txt_filter_depment, "field 'txtFilterDepment'", TextView.class);
    target.imgFilterDepment = Utils.findRequiredViewAsType(source, R.id.img_filter_depment, "field 'imgFilterDepment'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.filter_depment, "field 'filterDepment' and method 'onViewClicked'");
    target.filterDepment = Utils.castView(view, R.id.filter_depment, "field 'filterDepment'", LinearLayout.class);
    filterDepmentView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.searchEditText = Utils.findRequiredViewAsType(source, R.id.searchEditText, "field 'searchEditText'", SearchEditText.class);
    target.listview = Utils.findRequiredViewAsType(source, R.id.listview, "field 'listview'", XRecyclerView.class);
    target.emptyText = Utils.findRequiredViewAsType(source, R.id.empty_text, "field 'emptyText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind call fails here instead of clearing fields that are already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Every bound field is set to null so the activity no longer refers to its views after
    // unbinding.
    target.imgBack = null;
    target.txtTips = null;
    target.imgNew = null;
    target.rlNew = null;
    target.rll1 = null;
    target.txtFilterDepment = null;
    target.imgFilterDepment = null;
    target.filterDepment = null;
    target.searchEditText = null;
    target.listview = null;
    target.emptyText = null;

    // The listeners hold the target, so removing them lets the views stop referring to the
    // activity.
    imgBackView.setOnClickListener(null);
    imgBackView = null;
    rlNewView.setOnClickListener(null);
    rlNewView = null;
    filterDepmentView.setOnClickListener(null);
    filterDepmentView = null;

    this.target = null;
  }
}
