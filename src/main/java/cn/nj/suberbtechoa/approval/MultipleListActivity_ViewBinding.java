/*
 * Looks up the six bound views by id, puts them into the activity's fields, and sends clicks on
 * the back image and the confirm layout to onViewClicked through debouncing listeners. unbind
 * clears those fields and both click listeners. A second unbind throws IllegalStateException.
 */
package cn.nj.suberbtechoa.approval;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.widget.SearchEditText;

public class MultipleListActivity_ViewBinding<T extends MultipleListActivity> implements Unbinder {
  protected T target;

  private View imgBackView;

  private View rllOkView;

  @UiThread
  public MultipleListActivity_ViewBinding(final T target, View source) {
    this.target = target;

    // The required lookups fail when an id is missing from the layout, naming the field in the
    // message.
    target.expandableListView = Utils.findRequiredViewAsType(source, R.id.exlv, "field 'expandableListView'", ExpandableListView.class);
    target.txt_tips = Utils.findRequiredViewAsType(source, R.id.txt_tips, "field 'txt_tips'", TextView.class);
    target.search_edit = Utils.findRequiredViewAsType(source, R.id.search_edit, "field 'search_edit'", SearchEditText.class);
    View view = Utils.findRequiredView(source, R.id.imgBack, "field 'img_back' and method 'onViewClicked'");
    target.img_back = Utils.castView(view, R.id.imgBack, "field 'img_back'", ImageView.class);
    // The back view is kept so unbind can detach its click listener.
    imgBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rll_ok, "field 'rll_ok' and method 'onViewClicked'");
    target.rll_ok = Utils.castView(view, R.id.rll_ok, "field 'rll_ok'", RelativeLayout.class);
    rllOkView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.deptname = Utils.findRequiredViewAsType(source, R.id.deptname, "field 'deptname'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // target is nulled at the end, so this check rejects a repeated unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.expandableListView = null;
    target.txt_tips = null;
    target.search_edit = null;
    target.img_back = null;
    target.rll_ok = null;
    target.deptname = null;

    imgBackView.setOnClickListener(null);
    imgBackView = null;
    rllOkView.setOnClickListener(null);
    rllOkView = null;

    this.target = null;
  }
}
