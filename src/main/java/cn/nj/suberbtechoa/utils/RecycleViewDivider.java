/*
 * Draws a 1dp light-grey line after each item of a RecyclerView laid out in a single line.
 * getItemOffsets reserves the line's thickness below each item in vertical lists, or to its right
 * in horizontal ones, and onDraw paints a rectangle of that size at the same edge. Both therefore
 * depend on mDividerHeight and mOrientation, which are fixed in the constructor.
 */
package cn.nj.suberbtechoa.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * RecyclerView 的分割线：列表项之间一条 1dp 的浅灰线
 */
public class RecycleViewDivider extends RecyclerView.ItemDecoration {

	private final Paint mPaint;
	private final int mDividerHeight;
	private final int mOrientation;

	/**
	 * @param orientation LinearLayoutManager.VERTICAL 或 HORIZONTAL
	 */
	public RecycleViewDivider(Context context, int orientation) {
		if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
			throw new IllegalArgumentException("请输入正确的参数！");
		}
		mOrientation = orientation;
		// Kept at least 1 pixel, so the line cannot vanish if the dp conversion rounds down to 0.
		mDividerHeight = Math.max(1, UIUtil.dip2px(context, 1));
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(0xFFE5E5E5);
		mPaint.setStyle(Paint.Style.FILL);
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		if (mOrientation == LinearLayoutManager.VERTICAL) {
			// Every item gets the gap, including the last, so a line is drawn after the last item
			// as well.
			outRect.set(0, 0, 0, mDividerHeight);
		} else {
			outRect.set(0, 0, mDividerHeight, 0);
		}
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		int childCount = parent.getChildCount();
		if (mOrientation == LinearLayoutManager.VERTICAL) {
			int left = parent.getPaddingLeft();
			// The line spans the list's padded width rather than the width of the child.
			int right = parent.getWidth() - parent.getPaddingRight();
			for (int i = 0; i < childCount; i++) {
				View child = parent.getChildAt(i);
				RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
				// Placed just below the child's bottom edge plus its bottom margin.
				int top = child.getBottom() + params.bottomMargin;
				c.drawRect(left, top, right, top + mDividerHeight, mPaint);
			}
		} else {
			int top = parent.getPaddingTop();
			int bottom = parent.getHeight() - parent.getPaddingBottom();
			for (int i = 0; i < childCount; i++) {
				View child = parent.getChildAt(i);
				RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
				int left = child.getRight() + params.rightMargin;
				c.drawRect(left, top, left + mDividerHeight, bottom, mPaint);
			}
		}
	}
}
