package cn.nj.suberbtechoa.address.adapter;

import android.view.View;

/**
 * One row of a multi-level list: wraps the caller's object, knows its parent (null at the top
 * level) and builds its row through the NLevelView. A new item starts collapsed.
 */
public class NLevelItem implements NLevelListItem {

	private Object wrappedObject;
	private NLevelItem parent;
	private NLevelView nLevelView;
	private boolean isExpanded = false;

	public NLevelItem(Object wrappedObject, NLevelItem parent, NLevelView nLevelView) {
		this.wrappedObject = wrappedObject;
		this.parent = parent;
		this.nLevelView = nLevelView;
	}

	public Object getWrappedObject() {
		return wrappedObject;
	}

	@Override
	public NLevelListItem getParent() {
		return parent;
	}

	@Override
	public boolean isExpanded() {
		return isExpanded;
	}

	@Override
	public void setExpanded(boolean expanded) {
		isExpanded = expanded;
	}

	@Override
	public void toggle() {
		isExpanded = !isExpanded;
	}

	@Override
	public View getView() {
		return nLevelView.getView(this);
	}
}
