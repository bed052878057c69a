/*
 * Reports to one listener, after each layout pass, whether the text now spans more than one line,
 * and stays quiet while that answer is unchanged. Setting a listener clears the remembered answer
 * and asks for a layout, so the new listener hears the current state once.
 */
package cn.nj.suberbtechoa.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that tells a listener, after each layout, whether its text now takes more than one
 * line. The listener hears only changes of that state.
 */
public class MyTextView extends TextView {

    private OnOverLineChangerListener onOverLineChangerListener;
    /**
     * Null means nothing has been reported to the current listener yet, so the next layout reports
     * whatever it finds.
     */
    private Boolean lastOverLine;

    public MyTextView(Context context) {
        super(context);
    }

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnOverLineChangerListener(OnOverLineChangerListener onOverLineChangerListener) {
        this.onOverLineChangerListener = onOverLineChangerListener;
        lastOverLine = null;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        boolean overLine = getLineCount() > 1;
        // The null check comes first because comparing a null Boolean with a boolean would unbox
        // it and throw.
        if (onOverLineChangerListener != null && (lastOverLine == null || lastOverLine != overLine)) {
            lastOverLine = overLine;
            onOverLineChangerListener.onOverLine(overLine);
        }
    }

    public interface OnOverLineChangerListener {
        void onOverLine(boolean isOverLine);
    }
}
