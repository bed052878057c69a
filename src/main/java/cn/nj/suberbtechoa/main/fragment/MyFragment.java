/*
 * Shows the signed-in user's name, department and avatar, and routes taps on its rows to other
 * screens or to logout. onCreateView inflates once and keeps the view, and initView wires every
 * row to this fragment's onClick. onResume refreshes the profile from the "myuser" preferences
 * each time the page becomes visible. onClick dispatches by view id: five rows start an activity,
 * and the exit row asks for confirmation before returning to the login screen and wiping the
 * stored user data.
 */
package cn.nj.suberbtechoa.main.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.login.LoginActivity;
import cn.nj.suberbtechoa.my.AlterPwdActivity;
import cn.nj.suberbtechoa.my.HelpActivity;
import cn.nj.suberbtechoa.my.MyQrCodeActivity;
import cn.nj.suberbtechoa.my.PersonalSettingActivity;
import cn.nj.suberbtechoa.my.SettingActivity;
import cn.nj.suberbtechoa.widget.CircleImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * "我的"页：个人信息，进入个人设置、我的二维码、设置、帮助、修改密码，以及退出登录（同 MyActivity）
 */
public class MyFragment extends Fragment implements View.OnClickListener {
	private View layout;

	CircleImageView imgHead;
	TextView txtName;
	TextView txtDept;

	LinearLayout llayoutSetting;
	LinearLayout llayoutQrcode;
	LinearLayout llayoutSysSetting;
	LinearLayout llayoutHelp;
	LinearLayout llayoutAlterPwd;
	RelativeLayout rllayoutExit;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Returning the cached view skips inflating again and keeps the listeners that initView
		// already set.
		if (layout != null)
			return layout;
		layout = inflater.inflate(R.layout.main_my_f, container, false);
		initView();
		return layout;
	}

	private void initView() {
		imgHead = (CircleImageView) layout.findViewById(R.id.img_head);
		txtName = (TextView) layout.findViewById(R.id.tv_usr_name);
		txtDept = (TextView) layout.findViewById(R.id.tv_dept);

		llayoutSetting = (LinearLayout) layout.findViewById(R.id.llayout_setting);
		llayoutSetting.setOnClickListener(this);
		llayoutQrcode = (LinearLayout) layout.findViewById(R.id.llayout_qrcode);
		llayoutQrcode.setOnClickListener(this);
		llayoutSysSetting = (LinearLayout) layout.findViewById(R.id.llayout_sys_setting);
		llayoutSysSetting.setOnClickListener(this);
		llayoutHelp = (LinearLayout) layout.findViewById(R.id.llayout_help);
		llayoutHelp.setOnClickListener(this);
		llayoutAlterPwd = (LinearLayout) layout.findViewById(R.id.llayout_alter_pwd);
		llayoutAlterPwd.setOnClickListener(this);
		rllayoutExit = (RelativeLayout) layout.findViewById(R.id.llayout_exit);
		rllayoutExit.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// 个人设置里可能改了头像，每次显示时重新读取
		SharedPreferences sp = getActivity().getSharedPreferences("myuser", Context.MODE_PRIVATE);
		txtName.setText(sp.getString("my_employee_name", ""));
		txtDept.setText(sp.getString("my_employee_dept_name", ""));
		String strPic = sp.getString("my_employee_pic", "");
		// An empty value and the literal text "null" in any case both skip the load, which leaves
		// whatever image the view already shows.
		if (!"".equals(strPic) && !"null".equalsIgnoreCase(strPic)) {
			// The stored value is a path appended to ContentLink.URL_PATH. A failed load shows
			// icon_employee, and ALL caches both the source and the resized image on disk.
			Glide.with(this).load(ContentLink.URL_PATH + strPic).error(R.drawable.icon_employee)
					.diskCacheStrategy(DiskCacheStrategy.ALL).into(imgHead);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.llayout_setting:
			intent = new Intent(getActivity(), PersonalSettingActivity.class);
			startActivity(intent);
			break;
		case R.id.llayout_qrcode:
			intent = new Intent(getActivity(), MyQrCodeActivity.class);
			startActivity(intent);
			break;
		case R.id.llayout_sys_setting:
			intent = new Intent(getActivity(), SettingActivity.class);
			startActivity(intent);
			break;
		case R.id.llayout_help:
			intent = new Intent(getActivity(), HelpActivity.class);
			startActivity(intent);
			break;
		case R.id.llayout_alter_pwd:
			intent = new Intent(getActivity(), AlterPwdActivity.class);
			startActivity(intent);
			break;
		case R.id.llayout_exit:
			// The negative button has no listener, so cancelling only dismisses the dialog.
			new AlertDialog.Builder(getActivity(), R.style.Theme_Transparent).setTitle("退出框").setMessage("请确认退出？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
							// NEW_TASK together with CLEAR_TASK removes every existing activity in
							// the task, so Back from the login screen cannot return to the main
							// page.
							loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(loginIntent);

							SharedPreferences prefs = getActivity().getSharedPreferences("myuser", Context.MODE_PRIVATE);
							Editor editor = prefs.edit();
							// Removes every key in "myuser", not only the login fields. commit
							// writes synchronously before the handler returns.
							editor.clear();
							editor.commit();
						}
					}).setNegativeButton("取消", null).show();
			break;
		default:
			break;
		}
	}
}
