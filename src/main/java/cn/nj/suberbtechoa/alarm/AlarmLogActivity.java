/*
 * Shows a reminder asking the user to fill in the daily report, over a transparent window, and
 * closes when the OK area is tapped. onCreate inflates the shared alarm layout, and initialObject
 * then fills the title and tip text and wires the OK click.
 */
package cn.nj.suberbtechoa.alarm;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;

public class AlarmLogActivity extends Activity implements View.OnClickListener {
    private TextView txt_tips,tv_title;
    RelativeLayout rllOK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);// 透明背景
        initialObject();
    }

    private void initialObject()
    {
        txt_tips = (TextView)findViewById(R.id.txt_tips);
        tv_title = (TextView)findViewById(R.id.tv_title);
        rllOK = (RelativeLayout)findViewById(R.id.rll_ok);
        // The activity is its own listener, so onClick filters for rll_ok and ignores any other
        // id.
        rllOK.setOnClickListener(this);
        tv_title.setText("新消息通知");
        txt_tips.setText("请填写日报");
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.rll_ok:
                // finishAndRemoveTask (API 21+) also clears the task from recents. Below that, the
                // activity is only finished.
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                    finishAndRemoveTask();
                }else{
                    finish();
                }

                break;
            default:
                break;
        }
    }
}
