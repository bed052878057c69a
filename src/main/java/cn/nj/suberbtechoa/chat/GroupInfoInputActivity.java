/*
 * Edits one line of text, here a group name: it shows the text passed in as input_data, or a hint
 * when that text is empty, and on OK returns what was typed to the caller.
 */
package cn.nj.suberbtechoa.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.nj.suberbtechoa.R;

public class GroupInfoInputActivity  extends Activity implements View.OnClickListener {

	RelativeLayout rll1, rllOK;
	EditText etInput1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.activity_group_info_input);
		
		initView();
	}

	private void initView() {
		ImageView img_back = (ImageView) findViewById(R.id.imgBack);
		img_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		rll1 = (RelativeLayout) findViewById(R.id.rll_input);
		etInput1=(EditText)findViewById(R.id.et_input);
		rllOK=(RelativeLayout)findViewById(R.id.rll_ok);
		rllOK.setOnClickListener(this);
		
		// input_data must be supplied; an empty string shows the hint instead of pre-filled text.
		String strInputData=getIntent().getStringExtra("input_data");
		if(strInputData.equalsIgnoreCase(""))
			etInput1.setHint("请输入群名");
		else
			etInput1.setText(strInputData);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.rll_ok:{
			String strCnt=etInput1.getText().toString();
			Intent intent = new Intent();
			intent.putExtra("content", strCnt);
			// Returns result code 601 with the typed text under content. The back arrow finishes
			// without setting a result, so the caller receives a cancel.
			setResult(601, intent);
			finish();
		}
		break;
		default:break;
		}
	}
}
