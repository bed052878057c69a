/*
 * An EditText that can cap input by a weighted length, counting one unit per ASCII character and
 * three per other character, with a toast when the cap is hit. It also keeps its parent from
 * intercepting drags while its text scrolls internally. setLength installs the filter, and
 * onMeasure computes the largest scroll offset. onScrollChanged sets mBottomFlag at either scroll
 * end, and dispatchTouchEvent then cancels the rest of that gesture until the next ACTION_DOWN.
 */
package cn.nj.suberbtechoa.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import cn.nj.suberbtechoa.utils.ToastUtils;

@SuppressLint("AppCompatCustomView")
public class MyEditText extends EditText {
    /**
     * 是否在底部的标记
     */
    private boolean mBottomFlag = false;
    /**
     * 总高度与实际高度的差值
     */
    private int mOffsetHeight;
    /**
     * Kept for the toasts shown from the filter and the watcher.
     */
    private Context context;
    public MyEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public MyEditText(Context context) {
        super(context);
        this.context = context;
        init();
    }
    private String title;
    private String toastMessage;
    /**
     * Limit in filter units; init sets it to 0, which the watcher treats as no limit.
     */
    private int length;
    private boolean isShowToast;
    public void setLength(int length) {
        this.length = length;
        // setFilters replaces any filters set earlier, such as an XML maxLength, so only this one
        // stays.
        setFilters(new InputFilter[]{filter});
    }

    public void setTitle(String title) {
        this.title = title;
    }
    public void setShowToast(boolean isShowToast) {
        this.isShowToast = isShowToast;
    }

    public void setToastMessage(String toastMessage) {
        this.toastMessage = toastMessage;
    }

    /**
     * Defaults shared by all three constructors: no limit, empty title and message, and toasts on.
     */
    private void init(){
        length = 0;
        title = "";
        toastMessage = "";
        isShowToast = true;
    }


    /**
     * 超过最大长度时截断文本并提示
     */
    class LengthTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Counts plain characters, not filter units. setText runs this method again, but the
            // shortened text is no longer than length, so the second pass stops. A non-empty
            // toastMessage is shown even when isShowToast is false.
            if (length > 0) {
                String v = s.toString();
                if (v.length() > length) {
                    MyEditText.this.setText(v.substring(0, length));
                    if (isShowToast || !TextUtils.isEmpty(toastMessage)) {
                        if (!TextUtils.isEmpty(toastMessage)) {
                            ToastUtils.showToast(context, toastMessage);
                        } else {
                            ToastUtils.showToast(context, title
                                    + "输入不能超过" + length + "个字！");
                        }
                    }
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }



    // 最大长度限制：ASCII字符计1，其他字符计3
    InputFilter filter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Example with length 10: dest abc counts 3, and three non-ASCII characters in source
            // raise the count to 6, 9 and 12, so sindex steps back from 3 to 2 and only two are
            // kept. The count covers all of dest, including any part the edit replaces.
            int dindex = 0;
            int count = 0;

            while (count <= length && dindex < dest.length()) {
                char c = dest.charAt(dindex++);
                if (c < 128) {
                    count = count + 1;
                } else {
                    count = count + 3;
                }
            }

            // Text already past the limit takes nothing more: the edit's new text is dropped.
            if (count > length) {
                ToastUtils.showToast(context,title + "内容过长！");
                return "";
            }

            int sindex = 0;
            while (count <= length && sindex < source.length()) {
                char c = source.charAt(sindex++);
                if (c < 128) {
                    count = count + 1;
                } else {
                    count = count + 3;
                }
            }

            // Drops the character that crossed the limit. With length 0 even one character crosses
            // it, so all input is refused.
            if (count > length) {
                ToastUtils.showToast(context, title + "内容过长！");
                sindex--;
            }
            return source.subSequence(0, sindex);
        }

    };



    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Layout mLayout = getLayout();
        // mOffsetHeight is the largest vertical scroll: for example, a text height of 500,
        // paddings of 20 in total and a measured height of 200 give 320.
        int mLayoutHeight = mLayout.getHeight();
        int paddingTop = getTotalPaddingTop();
        int paddingBottom = getTotalPaddingBottom();
        int mHeight = getMeasuredHeight();
        mOffsetHeight = mLayoutHeight + paddingTop + paddingBottom - mHeight;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Each new gesture starts with the flag cleared. Once the flag is set, events pass on as
        // ACTION_CANCEL so this view stops handling the drag.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mBottomFlag = false;
        }
        if (mBottomFlag) {
            event.setAction(MotionEvent.ACTION_CANCEL);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = super.onTouchEvent(event);
        if (mBottomFlag) {
            return result;
        }
        // While the text is not at an edge the parent may not intercept, so drags scroll the text.
        getParent().requestDisallowInterceptTouchEvent(true);
        return result;
    }

    @Override
    protected void onScrollChanged(int horiz, int vert, int oldHoriz, int oldVert) {
        super.onScrollChanged(horiz, vert, oldHoriz, oldVert);
        // At the top or the bottom the parent may intercept again, and the flag cancels the rest
        // of this gesture for this view.
        if (vert == mOffsetHeight || vert==0) {
            getParent().requestDisallowInterceptTouchEvent(false);
            mBottomFlag = true;
        }
    }

}
