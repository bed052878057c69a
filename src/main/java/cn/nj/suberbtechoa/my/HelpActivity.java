/*
 * Help screen listing fixed common questions with their answers, plus two rows that open the help
 * document list and the feedback screen. onCreate hides the title bar, sets the layout and calls
 * initView. initView wires the click targets and turns HOT_QA into the map rows that
 * HotQAListAdapter reads. Every click is routed through the single onClick switch by view id.
 */
package cn.nj.suberbtechoa.my;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.my.adapter.HotQAListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 帮助：常见问题（点击标题展开），进入帮助文档和意见反馈
 */
public class HelpActivity extends Activity implements OnClickListener {

	ListView lvHotQA;
	HotQAListAdapter qaAdapter;
	List<Map<String, String>> qaList;
	RelativeLayout rllHelpFile;
	RelativeLayout rllFeedBack;

	/**
	 * Each entry is a question followed by its answer. initView reads index 0 as the title and
	 * index 1 as the content, so every entry needs at least two strings.
	 */
	private static final String[][] HOT_QA = {
			{"忘记密码怎么办？", "在登录页点击“忘记密码”，输入账号绑定的手机号并获取验证码，验证通过后设置新密码。"},
			{"如何修改首页的常用模块？", "在首页点击“更多”，选择要显示在首页的模块后点击保存。"},
			{"如何修改头像和个性签名？", "在“我的”页进入个人设置，点击头像拍照或从相册选择，点击签名修改个性签名。"}};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_help);
		initView();
	}

	private void initView() {
		ImageView img_back = (ImageView) findViewById(R.id.imgBack);
		img_back.setOnClickListener(this);
		rllHelpFile = (RelativeLayout) findViewById(R.id.rll_help_file);
		rllHelpFile.setOnClickListener(this);
		rllFeedBack = (RelativeLayout) findViewById(R.id.rll_feedback);
		rllFeedBack.setOnClickListener(this);

		qaList = new ArrayList<Map<String, String>>();
		for (String[] qa : HOT_QA) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("QAtitle", qa[0]);
			map.put("QAcontent", qa[1]);
			// Every row starts with isShow set to "1". The adapter gets the same map objects, so a
			// later change to this key is seen by it.
			map.put("isShow", "1");
			qaList.add(map);
		}
		lvHotQA = (ListView) findViewById(R.id.lv_hot_qa);
		qaAdapter = new HotQAListAdapter(this, qaList);
		lvHotQA.setAdapter(qaAdapter);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// The back arrow closes this screen, and the two rows start new screens on top of it. Any
		// other view id falls to default and does nothing.
		switch (v.getId()) {
		case R.id.imgBack:
			finish();
			break;
		case R.id.rll_help_file:
			intent = new Intent(this, HelperListActivity.class);
			startActivity(intent);
			break;
		case R.id.rll_feedback:
			intent = new Intent(this, FeedBackActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
}
