package cn.nj.suberbtechoa.main;

/**
 * Implemented by the activity that hosts the unread lists (notices, customer visits). A fragment
 * calls it after a row has been read, so the host can refresh the unread count of that tab.
 */
public interface OnChangeUnReadNums {

	/**
	 * @param index the tab whose count changed: 0 notices, 2 customer visits
	 * @param nums  the new count, or null when the host should reload it itself
	 */
	void setUnReadRecordNums(int index, String nums);
}
