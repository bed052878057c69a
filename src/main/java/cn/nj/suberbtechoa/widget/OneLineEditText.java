/*
 * Draws ruled lines under the text box's lines, then the text on top. There are at least as many
 * rules as lines of text, or as many as fill the inner height. Each rule sits just under a text
 * baseline, one line height apart.
 */
package cn.nj.suberbtechoa.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Text box drawn without a frame: one thin line runs under each line of text, so the input reads
 * like writing on ruled paper.
 */
public class OneLineEditText extends EditText {

    private final Paint linePaint = new Paint();

    public OneLineEditText(Context context) {
        this(context, null);
    }

    public OneLineEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public OneLineEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        linePaint.setColor(Color.parseColor("#DDDDDD"));
        linePaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
        // The transparent background replaces the default frame, so only the rules show.
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int lineHeight = getLineHeight();
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        // Example: 200 px of inner height with 40 px lines gives 5 rules even when the box is
        // empty. Math.max(1, lineHeight) avoids dividing by zero.
        int lines = Math.max(getLineCount(), (getHeight() - getPaddingTop() - getPaddingBottom()) / Math.max(1, lineHeight));
        // getLineBounds returns the baseline of the first line, which the rules are spaced from.
        int baseline = getLineBounds(0, null);
        for (int i = 0; i < Math.max(1, lines); i++) {
            // Adding the font's descent puts each rule below the descenders of its line.
            float y = baseline + i * lineHeight + getPaint().descent();
            canvas.drawLine(left, y, right, y, linePaint);
        }
        // The text is drawn after the rules, so it lies on top of them.
        super.onDraw(canvas);
    }
}
