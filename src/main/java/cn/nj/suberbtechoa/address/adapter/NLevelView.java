/*
 * Supplies the row view that displays a given NLevelItem.
 */
package cn.nj.suberbtechoa.address.adapter;

import android.view.View;

public interface NLevelView {
	public View getView(NLevelItem item);
}
