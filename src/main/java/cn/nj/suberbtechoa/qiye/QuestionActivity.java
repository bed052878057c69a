/*
 * Static explanation page for shift-swap workdays and rest days, loaded from the activity_question
 * layout. It hides the title bar, sets the header title in code, and has a back button that just
 * closes the screen.
 */
package cn.nj.suberbtechoa.qiye;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;

/**
 * 调休说明：调休工作日、调休休息日的含义和设置规则
 */
public class QuestionActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_question);

		// 设置返回按钮
		ImageView img_back = (ImageView) findViewById(R.id.imgBack);
		img_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.txt_tips)).setText("调休说明");
	}
}
