/*
 * Tab title text for the navigator. It holds a selected and a normal colour and switches the text
 * colour between them on onSelected and onDeselected. The swipe-progress callbacks do nothing
 * here, so subclasses such as ColorTransitionPagerTitleView override them to blend the colours.
 * getContentBounds gives the rectangle of the drawn words in the parent's coordinates, which a
 * badge wrapper uses to place a badge.
 */
package cn.nj.suberbtechoa.widget.magicindicator.buildins.commonnavigator.titles;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import cn.nj.suberbtechoa.widget.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;

/**
 * Tab title text: the selected colour while its tab is selected, the normal colour otherwise.
 */
public class SimplePagerTitleView extends TextView implements IPagerTitleView {

    /**
     * Both colours default to 0 until they are set.
     */
    protected int mSelectedColor;
    protected int mNormalColor;

    public SimplePagerTitleView(Context context) {
        super(context, null);
        setGravity(Gravity.CENTER);
        int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, 0, padding, 0);
        // Long titles stay on one line and are cut with an ellipsis at the end.
        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.END);
    }

    public int getSelectedColor() {
        return mSelectedColor;
    }

    /**
     * Takes effect at the next onSelected; the current text colour is left as it is.
     */
    public void setSelectedColor(int selectedColor) {
        mSelectedColor = selectedColor;
    }

    public int getNormalColor() {
        return mNormalColor;
    }

    /**
     * Unlike the selected colour, this one is applied to the text at once.
     */
    public void setNormalColor(int normalColor) {
        mNormalColor = normalColor;
        setTextColor(normalColor);
    }

    @Override
    public void onSelected(int index, int totalCount) {
        setTextColor(mSelectedColor);
    }

    @Override
    public void onDeselected(int index, int totalCount) {
        setTextColor(mNormalColor);
    }

    @Override
    public void onLeave(int index, int totalCount, float leavePercent, boolean leftToRight) {
    }

    @Override
    public void onEnter(int index, int totalCount, float enterPercent, boolean leftToRight) {
    }

    /**
     * Bounds of the drawn text inside this view, used to place a badge next to the words.
     */
    public Rect getContentBounds() {
        Paint paint = getPaint();
        String text = getText() == null ? "" : getText().toString();
        Rect bound = new Rect();
        paint.getTextBounds(text, 0, text.length(), bound);
        // Capped at the view's width, because ellipsized text cannot be wider than the view.
        int contentWidth = Math.min(bound.width(), getWidth());
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Uses the font's full top-to-bottom line height, not just the glyphs' height, so the box
        // is the same for every text in this font.
        int contentHeight = (int) (fm.bottom - fm.top);
        // Centres the box on the view, offset by getLeft and getTop into the parent's coordinates.
        // For example, a view at left 100 and 80 px wide, with 50 px of text, gives left 100 + 40
        // − 25 = 115.
        int left = getLeft() + getWidth() / 2 - contentWidth / 2;
        int top = getTop() + getHeight() / 2 - contentHeight / 2;
        return new Rect(left, top, left + contentWidth, top + contentHeight);
    }
}
