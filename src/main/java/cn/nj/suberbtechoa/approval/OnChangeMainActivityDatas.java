package cn.nj.suberbtechoa.approval;

/**
 * Gives two unread record counts for a menu id.
 */
public interface OnChangeMainActivityDatas {
    public int GetUnReadRecordNums(String strMenuId);

    public int GetUnReadRecordedNums(String strMenuId);
}
