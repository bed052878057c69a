package cn.nj.suberbtechoa.widget.magicindicator.buildins.commonnavigator.titles.badge;

/**
 * The line of a title a badge is placed against (see BadgeRule).
 */
public enum BadgeAnchor {
    /** Right edge of the title's text (for an X rule). */
    CONTENT_RIGHT,
    /** Top edge of the title's text (for a Y rule). */
    CONTENT_TOP
}
