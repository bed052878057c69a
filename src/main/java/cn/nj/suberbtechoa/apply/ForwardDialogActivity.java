/*
 * Dialog-style screen for choosing archive recipients ("存档人") and handing them back to the caller.
 * Tapping the selector launches MultipleListActivity with the current picks. The picker's reply is
 * joined into comma-separated name and code strings. It is rejected if the codes contain the
 * applicant's own code, and otherwise shown and remembered. Confirm returns the names and codes
 * with result code 800, while cancel clears the picks and closes without a result.
 */
package cn.nj.suberbtechoa.apply;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.BaseActivity;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.approval.MultipleListActivity;
import cn.nj.suberbtechoa.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class ForwardDialogActivity extends BaseActivity {
	TextView txtForardName;
	RelativeLayout rllSelectForwarder, rllCancel, rllSubmit;
	/**
	 * Used to launch the picker, but onActivityResult matches it against the literal 100, so both
	 * must change together.
	 */
	private int requestCode = 100;// 存档人选择请求值
	private int resultCode = 800;// 返回结果值
	/**
	 * Comma-joined codes of the last accepted picks; returned as "leader_code" on confirm.
	 */
	String gLeaderCode = "";
	String gPsonCode = "";

	// 存放人员相关信息
	List<String> psonNamesArr = new ArrayList<String>();
	/**
	 * The casts to ArrayList below hold because both the initial lists and the ones returned by
	 * getStringArrayListExtra are ArrayLists.
	 */
	List<String> usrCodesList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_forward_layout);
		initView();
	}

	private void initView() {
		SharedPreferences sp = getSharedPreferences("myuser", MODE_PRIVATE);
		sp.getString("my_employee_name", "");
		String strPsonCode = sp.getString("my_user_code", "");
		gPsonCode = strPsonCode;

		// 选择转发人
		txtForardName = (TextView) findViewById(R.id.tv_value_type);// 转发人值

		rllSelectForwarder = (RelativeLayout) findViewById(R.id.rll_select_forwarder);
		rllSelectForwarder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(ForwardDialogActivity.this,
						MultipleListActivity.class);
				it.putExtra("isAll", false);// 可否全选
				it.putExtra("title", "选择存档人");
				it.putExtra("type", "add_member");
				it.putExtra("mov", "y");
				it.putStringArrayListExtra("pson_names_array",
						(ArrayList<String>) psonNamesArr);
				it.putStringArrayListExtra("pson_code_array",
						(ArrayList<String>) usrCodesList);
				startActivityForResult(it, requestCode);
			}
		});

		// 取消
		rllCancel = (RelativeLayout) findViewById(R.id.rll_cancel);
		rllCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The lists can be null here after a picker reply that lacked the extras.
				if (null != psonNamesArr) {
					psonNamesArr.clear();
				}
				if (null != usrCodesList) {
					usrCodesList.clear();
				}
				finish();
			}
		});

		// 确定
		rllSubmit = (RelativeLayout) findViewById(R.id.rll_submit);
		rllSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String strLeaderName = txtForardName.getText().toString();
				// The shown text is the guard, so confirm goes through only after an accepted pick
				// has filled it.
				if (strLeaderName.equalsIgnoreCase("")) {
					ToastUtils.showToast(getBaseContext(), "存档人不能为空!");
				} else {
					Intent intent = new Intent();
					intent.putExtra("leader_name", strLeaderName);
					intent.putExtra("leader_code", gLeaderCode);
					setResult(resultCode, intent);
					finish();
				}
			}
		});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 10003 is the picker's result code; any other reply, such as a cancelled picker, is
		// ignored.
		if (requestCode == 100 && resultCode == 10003) {
			// The lists are replaced before the applicant check. A rejected pick is therefore what
			// the next picker launch receives, while the shown name and gLeaderCode keep their
			// earlier values.
			psonNamesArr = data
					.getStringArrayListExtra("pson_names_array_list");
			usrCodesList = data.getStringArrayListExtra("pson_codes_array_list");

			String strLeaderName = listToString(psonNamesArr);
			String strLeaderCode = listToString(usrCodesList);

			if (strLeaderCode.contains(gPsonCode)) {
				ToastUtils.showToast(getBaseContext(), "存档人不能是申请人，请重新选择!");
			} else {
				gLeaderCode = strLeaderCode;
				txtForardName.setText(strLeaderName);
			}
		}
	}

	/**
	 * 把list转为string
	 */
	public static String listToString(List<String> list) {
		StringBuilder sb = new StringBuilder();
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				if (i < list.size() - 1) {
					sb.append(list.get(i) + ",");
				} else {
					sb.append(list.get(i));
				}
			}
		}
		return sb.toString();
	}

}
