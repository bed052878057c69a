/*
 * Single-field editor that the caller opens with an input_type extra of "1", "2" or "3" plus an
 * input_data extra. initView shows the matching row and title, and it either fills the field or
 * shows a hint when the data is empty. Tapping OK reads the field for that type, returns its text
 * as the content extra with result code 601, and closes the screen.
 */
package cn.nj.suberbtechoa.my;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.widget.MyEditText;

/**
 * 修改个性签名，电话，备注
 * 
 * 
 */
public class EmpInfoInputActivity extends Activity implements OnClickListener {
	TextView txtTitle;
	RelativeLayout rll1;
	RelativeLayout rll2;
	MyEditText etInput1;
	MyEditText etInput2;
	RelativeLayout rllOK;
	/**
	 * Keeps the input_type extra so that onClick reads the same field that initView showed.
	 */
	String gType = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_empinfo_input);
		initView();
	}

	private void initView() {
		ImageView img_back = (ImageView) findViewById(R.id.imgBack);
		img_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				EmpInfoInputActivity.this.finish();
			}
		});
		Intent it = getIntent();
		String strInputType = it.getStringExtra("input_type");
		gType = strInputType;
		txtTitle = (TextView) findViewById(R.id.txt_tips);
		rll1 = (RelativeLayout) findViewById(R.id.rll_input);
		rll2 = (RelativeLayout) findViewById(R.id.rll_input2);
		etInput1 = (MyEditText) findViewById(R.id.et_input);
		etInput2 = (MyEditText) findViewById(R.id.et_input2);
		rllOK = (RelativeLayout) findViewById(R.id.rll_ok);
		rllOK.setOnClickListener(this);

		// Types 1 and 3 share etInput1 and call setLength(255), while type 2 uses etInput2 with no
		// length set here; any other type leaves both rows at their layout defaults.
		if (strInputType.equalsIgnoreCase("1")) {
			txtTitle.setText("个性签名");
			etInput1.setLength(255);
			etInput1.setTitle("个性签名");
			String strInputData = it.getStringExtra("input_data");
			// Each listed type needs input_data, where an empty string shows the hint and any
			// other value fills the field.
			if (strInputData.equalsIgnoreCase("")) {
				etInput1.setHint("请输入个性签名");
			} else {
				etInput1.setText(strInputData);
			}
			rll1.setVisibility(View.VISIBLE);
			rll2.setVisibility(View.GONE);
		} else if (strInputType.equalsIgnoreCase("2")) {
			txtTitle.setText("联系方式");
			String strInputData = it.getStringExtra("input_data");
			if (strInputData.equalsIgnoreCase("")) {
				etInput2.setHint("请输入联系方式");
			} else {
				etInput2.setText(strInputData);
			}
			rll1.setVisibility(View.GONE);
			rll2.setVisibility(View.VISIBLE);
		} else if (strInputType.equalsIgnoreCase("3")) {
			txtTitle.setText("备注");
			etInput1.setLength(255);
			etInput1.setTitle("备注");
			String strInputData = it.getStringExtra("input_data");
			if (strInputData.equalsIgnoreCase("")) {
				etInput1.setHint("请输入备注");
			} else {
				etInput1.setText(strInputData);
			}
			rll1.setVisibility(View.VISIBLE);
			rll2.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rll_ok:
			// Stays empty for a type outside 1 to 3, so the caller receives an empty content in
			// that case.
			String strCnt = "";
			if (gType.equalsIgnoreCase("1")) {
				strCnt = etInput1.getText().toString();
			} else if (gType.equalsIgnoreCase("2")) {
				strCnt = etInput2.getText().toString();
			} else if (gType.equalsIgnoreCase("3")) {
				strCnt = etInput1.getText().toString();
			}
			Intent intent = new Intent();
			intent.putExtra("content", strCnt);
			// Callers must test for 601 rather than RESULT_OK, and leaving through the back image
			// finishes without setting any result.
			setResult(601, intent);
			EmpInfoInputActivity.this.finish();
			break;
		}
	}
}
