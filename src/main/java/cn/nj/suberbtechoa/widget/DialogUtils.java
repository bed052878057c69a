package cn.nj.suberbtechoa.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;

/**
 * Builds dialogs with the app's look.
 */
public class DialogUtils {

    /**
     * A dialog with a title, the given view below it and a negative and a positive button. Either
     * button closes the dialog and then tells the listener. Empty button texts become 取消 and
     * 确定. cancelable says whether the back key and a touch outside may close it. The dialog is
     * returned unshown.
     */
    public static Dialog createCustomDialog(Context context, String title, View customView,
                                            String negativeButton, String positiveButton,
                                            boolean cancelable, final DialogListener listener) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View frame = LayoutInflater.from(context).inflate(R.layout.widget_custom_dialog, null);
        TextView txtTitle = (TextView) frame.findViewById(R.id.widget_dialog_title);
        if (TextUtils.isEmpty(title)) {
            txtTitle.setVisibility(View.GONE);
        } else {
            txtTitle.setText(title);
        }
        FrameLayout content = (FrameLayout) frame.findViewById(R.id.widget_dialog_content);
        if (customView != null) {
            if (customView.getParent() instanceof ViewGroup) {
                ((ViewGroup) customView.getParent()).removeView(customView);
            }
            content.addView(customView);
        }
        TextView btnNegative = (TextView) frame.findViewById(R.id.widget_dialog_negative);
        btnNegative.setText(TextUtils.isEmpty(negativeButton) ? "取消" : negativeButton);
        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onNegativeButton();
                }
            }
        });
        TextView btnPositive = (TextView) frame.findViewById(R.id.widget_dialog_positive);
        btnPositive.setText(TextUtils.isEmpty(positiveButton) ? "确定" : positiveButton);
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onPositiveButton();
                }
            }
        });
        dialog.setContentView(frame);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        return dialog;
    }

    public interface DialogListener {
        void onPositiveButton();

        void onNegativeButton();
    }
}
