/*
 * Every constructor ends in init, which sizes both icons to the text, attaches a text watcher and
 * draws the first state. updateClearMark is the one place that sets the icons, and it runs from
 * both text changes and focus changes. onTouchEvent reads the right icon slot to know whether the
 * mark is showing. It then tests whether a lift of the finger falls in the strip at the right edge
 * where the mark is drawn.
 */
package cn.nj.suberbtechoa.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

/**
 * One-line search box: a magnifier on the left, the keyboard's action key set to search (callers
 * react to EditorInfo.IME_ACTION_SEARCH in their OnEditorActionListener), and a clear mark on the
 * right while it has focus and text. Tapping the mark empties the box.
 */
public class SearchEditText extends EditText {

    private Drawable searchDrawable;
    private Drawable clearDrawable;

    public SearchEditText(Context context) {
        super(context);
        init();
    }

    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SearchEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setSingleLine(true);
        setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        if (getHint() == null) {
            setHint("搜索");
        }
        // Both icons are squares 1.2 times the text size, for example 48 px for 40 px text.
        // setCompoundDrawables draws drawables at their own bounds, so the bounds must be set
        // before updateClearMark uses them.
        int size = (int) (getTextSize() * 1.2f);
        searchDrawable = getResources().getDrawable(android.R.drawable.ic_menu_search);
        searchDrawable.setBounds(0, 0, size, size);
        clearDrawable = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        clearDrawable.setBounds(0, 0, size, size);
        updateClearMark();
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateClearMark();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, android.graphics.Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        updateClearMark();
    }

    private void updateClearMark() {
        // Guards calls that arrive before init has created the drawables.
        if (searchDrawable == null) {
            return;
        }
        boolean show = isFocused() && length() > 0;
        // The magnifier is always on the left, and the right slot holds the clear mark or nothing.
        setCompoundDrawables(searchDrawable, null, show ? clearDrawable : null, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Slot 2 is the right-hand drawable, which is non-null only while the mark is shown.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
            // Example: width 600, right padding 20 and a 48 px mark give 532, so a lift at x 532
            // or more clears the box, including over the padding.
            int clearLeft = getWidth() - getPaddingRight() - clearDrawable.getBounds().width();
            if (event.getX() >= clearLeft) {
                // Emptying the text fires onTextChanged, which hides the mark again. Returning
                // true keeps the base class from also handling this touch.
                setText("");
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
