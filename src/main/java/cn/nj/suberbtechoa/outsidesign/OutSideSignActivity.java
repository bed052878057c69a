/*
 * Hosts two tabs in one activity. Tapping a tab label swaps the fragment inside R.id.content and
 * restyles both labels. setTabSelect(1) shows the sign-in fragment and setTabSelect(2) shows the
 * list fragment. Each fragment is created on its first selection and then reused through its
 * field. When AndroidUtils.isTooFastClick() returns true, the whole call does nothing, so the
 * current tab stays in place.
 */
package cn.nj.suberbtechoa.outsidesign;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import cn.nj.suberbtechoa.BaseMainActivity;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.outsidesign.fragment.OutSidePugFragment;
import cn.nj.suberbtechoa.outsidesign.fragment.OutSideSignFragment;
import cn.nj.suberbtechoa.utils.AndroidUtils;

public class OutSideSignActivity extends BaseMainActivity implements View.OnClickListener {

	/**
	 * Cached so that switching back to a tab re-adds the same instance instead of building a new
	 * one.
	 */
	private OutSideSignFragment outSideSignFragment;
	
	private OutSidePugFragment outSidePugFragment;

	private TextView sign_text;
	
	private TextView pug_text;
	
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.outside_sign_activity);
		setStatusBarPlaceVisible(false);
		setViewColorStatusBar(true, 0);
		// 初始化布局元素
		initView();
	}
	
	/**
	 * 初始化布局元素
	 */
	private void initView() {
		// The label views must be looked up before setTabSelect runs, because that method restyles
		// both of them.
		sign_text = (TextView) findViewById(R.id.sign_text);
		sign_text.setOnClickListener(this);
		pug_text= (TextView) findViewById(R.id.pug_text);
		pug_text.setOnClickListener(this);
		// 默认选中签到标签
		setTabSelect(1);
	}
	
	/**
	 * 设置底部标签选中状态
	 * */
	public void setTabSelect(int index) {
		if (!AndroidUtils.isTooFastClick()) {
			FragmentManager fm = getSupportFragmentManager();
			// 开启Fragment事务
			FragmentTransaction transaction = fm.beginTransaction();
			// 根据不同的标签显示不同的fragment
			switch (index) {
			// Index 1 turns the sign label blue and the list label black; index 2 does the
			// reverse. Both labels are always set, so the previous selection never lingers.
			case 1://签到
				if (outSideSignFragment == null) {
					outSideSignFragment = new OutSideSignFragment();
				}
				// replace removes whatever fragment currently occupies R.id.content before adding
				// this one.
				transaction.replace(R.id.content, outSideSignFragment);
				sign_text.setTextColor(getResources().getColor(R.color.tab_text_press));
				pug_text.setTextColor(getResources().getColor(R.color.black_text));
				Drawable drawable_sign_t = getResources().getDrawable(R.drawable.blue_sign_icon);
				// setCompoundDrawables draws nothing unless the drawable has bounds, so the bounds
				// are set to the drawable's minimum size first.
				drawable_sign_t.setBounds(0, 0, drawable_sign_t.getMinimumWidth(), drawable_sign_t.getMinimumHeight());
				// The icon goes in the top slot, above the label text.
				sign_text.setCompoundDrawables(null, drawable_sign_t, null, null); 
				Drawable drawable_pug_t = getResources().getDrawable(R.drawable.black_pug_icon);
				drawable_pug_t.setBounds(0, 0, drawable_pug_t.getMinimumWidth(), drawable_pug_t.getMinimumHeight());
				pug_text.setCompoundDrawables(null, drawable_pug_t, null, null); 
				
				break;
			case 2://签到列表
				if (outSidePugFragment == null) {
					outSidePugFragment = new OutSidePugFragment();
				}
				transaction.replace(R.id.content, outSidePugFragment);
				sign_text.setTextColor(getResources().getColor(R.color.black_text));
				pug_text.setTextColor(getResources().getColor(R.color.tab_text_press));
				Drawable drawable_sign = getResources().getDrawable(R.drawable.black_sign_icon);
				drawable_sign.setBounds(0, 0, drawable_sign.getMinimumWidth(), drawable_sign.getMinimumHeight());
				sign_text.setCompoundDrawables(null, drawable_sign, null, null); 
				Drawable drawable_pug = getResources().getDrawable(R.drawable.blue_pug_icon);
				drawable_pug.setBounds(0, 0, drawable_pug.getMinimumWidth(), drawable_pug.getMinimumHeight());
				pug_text.setCompoundDrawables(null, drawable_pug, null, null); 
				
				break;
			}
			// For an index other than 1 or 2, no case matches, and an empty transaction is
			// committed with the labels unchanged.
			transaction.commit();
		}
	}

	@Override
	public void onClick(View v) {
		// Maps each label's view id to its tab index.
		switch (v.getId()) {
		case R.id.sign_text: {
			setTabSelect(1);
			break;
		}
		case R.id.pug_text: {
			setTabSelect(2);
			break;
		}
		}
	}
}
