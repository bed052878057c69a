/*
 * Tree node contract: parent link, expansion state with toggle, and the node's own view.
 */
package cn.nj.suberbtechoa.address.adapter;

import android.view.View;

public interface NLevelListItem {
	public NLevelListItem getParent();
	public boolean isExpanded();
	public void setExpanded(boolean expanded);
	public void toggle();
	public View getView();
}
