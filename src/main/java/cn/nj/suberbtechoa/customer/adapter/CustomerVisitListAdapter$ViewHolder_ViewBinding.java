/*
 * Butter Knife binding for the visit list view holder. The constructor finds four text views in
 * the row and assigns them to the holder's fields, and unbind sets those fields back to null.
 */
package cn.nj.suberbtechoa.customer.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.nj.suberbtechoa.R;

public class CustomerVisitListAdapter$ViewHolder_ViewBinding<T extends CustomerVisitListAdapter.ViewHolder> implements Unbinder {
  protected T target;

  @UiThread
  public CustomerVisitListAdapter$ViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing from the row or is not a TextView, and the field
    // name appears in the message.
    target.companyName = Utils.findRequiredViewAsType(source, R.id.company_name, "field 'companyName'", TextView.class);
    target.customerPerson = Utils.findRequiredViewAsType(source, R.id.customer_person, "field 'customerPerson'", TextView.class);
    target.customerAddr = Utils.findRequiredViewAsType(source, R.id.customer_addr, "field 'customerAddr'", TextView.class);
    target.ivTime = Utils.findRequiredViewAsType(source, R.id.iv_time, "field 'ivTime'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind fails at once instead of clearing the holder again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.companyName = null;
    target.customerPerson = null;
    target.customerAddr = null;
    target.ivTime = null;

    this.target = null;
  }
}
