/*
 * onMeasure asks for a strip 24 dp wide with 18 dp per letter. onDraw splits the height inside the
 * padding into equal rows, one per entry of LETTERS, and centres each letter in its row.
 * onTouchEvent maps the finger's y to a row with the same division. It keeps the result in choose,
 * which both picks the highlighted letter and stops the same letter from being reported twice in a
 * row. Lifting or cancelling resets choose and clears the highlight.
 */
package cn.nj.suberbtechoa.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vertical index strip with the letters A to Z and "#". Touching or sliding over it reports the
 * letter under the finger, once per change of letter, so a list can jump to that section.
 */
public class SideBar extends View {

    /**
     * The array order fixes each letter's row, and the listener receives these exact strings.
     */
    public static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
            "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
    /** Index of the letter under the finger, -1 when not touched. */
    private int choose = -1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SideBar(Context context) {
        this(context, null);
    }

    public SideBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 12 is scaled by scaledDensity, so the letters follow the user's font size setting.
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
        this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int width = resolveSize((int) (24 * density), widthMeasureSpec);
        // 27 rows of 18 dp ask for 486 dp, which is 972 px at density 2. resolveSize may return
        // less if the parent limits it.
        int height = resolveSize((int) (LETTERS.length * 18 * density), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (choose != -1) {
            // A translucent shade covers the whole strip while a finger is down.
            canvas.drawColor(Color.parseColor("#22000000"));
        }
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float singleHeight = height / (float) LETTERS.length;
        Paint.FontMetrics fm = paint.getFontMetrics();
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == choose ? Color.parseColor("#3399FF") : Color.parseColor("#666666"));
            paint.setTypeface(i == choose ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            float x = getWidth() / 2f;
            // The row centre is shifted by half of ascent plus descent (ascent is negative), which
            // puts the glyph's vertical middle on the centre. Example: 540 px of height gives rows
            // of 20 px, so row 0 is centred at the top padding plus 10.
            float y = getPaddingTop() + singleHeight * i + singleHeight / 2 - (fm.ascent + fm.descent) / 2;
            canvas.drawText(LETTERS[i], x, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Example: height 540, no padding, y 105 gives 105 / 540 * 27 = 5.25, truncated to 5,
        // which is "F". The cast truncates toward zero, so up to one row above the top still maps
        // to "A". Values below 0 or at 27 and above are filtered later.
        int index = (int) ((event.getY() - getPaddingTop()) / height * LETTERS.length);
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                choose = -1;
                invalidate();
                break;
            default:
                // The letter is reported only when the row differs from the last one, so sliding
                // within one letter is silent.
                if (index != choose && index >= 0 && index < LETTERS.length) {
                    choose = index;
                    invalidate();
                    if (onTouchingLetterChangedListener != null) {
                        onTouchingLetterChangedListener.onTouchingLetterChanged(LETTERS[index]);
                    }
                }
                break;
        }
        // Consuming every event, including the down, keeps the move and up events coming to this
        // view.
        return true;
    }

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }
}
