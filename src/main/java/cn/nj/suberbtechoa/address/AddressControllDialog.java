/*
 * Shows a full-width dialog anchored to the bottom of the screen that offers dial and copy actions
 * for one contact value. A caller picks the rows with setTel or setMail. Both store the value and
 * a start index (type), then rebuild the list from the paired label and icon arrays. initData sets
 * the adapter on the list view found in initView, so these setters only work once the dialog has
 * been created. A tap reads its row position together with type to decide whether to dial, copy
 * the mail or copy the phone, and then dismisses.
 */
package cn.nj.suberbtechoa.address;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.address.adapter.AddressControllAdapter;
import cn.nj.suberbtechoa.model.ShareTypeItem;
import cn.nj.suberbtechoa.utils.ToastUtils;

import java.util.ArrayList;

public class AddressControllDialog extends Dialog implements AdapterView.OnItemClickListener {
	private ListView mLv;
	
	private Context mContext;
	
	private AddressControllAdapter mAdapter;
	
	/**
	 * Labels and icons are paired by index, and initData reads both from the same start index, so
	 * the two arrays must keep the same length and order.
	 */
	private String[] mNames = { "拨打", "复制" };
	
	private int[] mImages = { R.drawable.icon_address_tel, R.drawable.icon_copy };
	
	private ArrayList<ShareTypeItem> mList = new ArrayList<ShareTypeItem>();
	
	TextView tvCancel;
	
	int type;
	
	String tel;
	
	String mail;

	public AddressControllDialog(Context context) {
		super(context, R.style.BottomDialogStyle);
		mContext = context;
		// Clearing the decor padding and forcing MATCH_PARENT width with bottom gravity makes the
		// dialog span the whole screen width along the bottom edge.
		Window window = this.getWindow();
		window.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		window.setAttributes(lp);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_address_controll);
		 
		
		initView();
	}
	
	private void initView(){
		mLv = (ListView) findViewById(R.id.lv_address_controll);
		mLv.setOnItemClickListener(this);
		tvCancel = (TextView) findViewById(R.id.tv_address_controll_cancel);
		tvCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	private void initData(){
		// Starting at type skips leading entries. Type 0 gives both rows (dial, copy), and type 1
		// gives only the copy row, which then sits at position 0.
		for (int i = type; i<mNames.length; i++){
			ShareTypeItem styleItem = new ShareTypeItem();
			styleItem.shareTypeText = mNames[i];
			styleItem.shareTypeImg = mImages[i];
			mList.add(styleItem);
		}
		mAdapter = new AddressControllAdapter(getContext(), mList);
		mLv.setAdapter(mAdapter);
	}
	
	public void setTel(int mType, String mTel){
		// Clearing first stops repeated calls from appending duplicate rows to the shared list.
		mList.clear();
		this.type = mType;
		this.tel = mTel;
		initData();
	}
	
	public void setMail(int mType, String mMail){
		mList.clear();
		this.type = mType;
		this.mail = mMail;
		initData();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// With type 0, row 0 is dial. With type 1, the only row is copy, so row 0 copies the mail
		// value set by setMail.
		if (position == 0){
			if (type == 0){
				Intent intent = new Intent();  
			    intent.setAction(Intent.ACTION_DIAL);  
			    intent.setData(Uri.parse("tel:"+tel));
			    mContext.startActivity(intent);  
			} else {
				copy(mail);
			}
			
			dismiss();
		} else if (position == 1){//复制
			// Row 1 exists only when type is 0, so it copies the phone.
			copy(tel);
			dismiss();
		}
	}
	
	/**复制
	 * @param tvMsg
	 */
	private void copy(String tvMsg){
		ClipboardManager cm = (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);
		// 将文本内容放到系统剪贴板里。
		cm.setText(tvMsg);
		ToastUtils.showToast(mContext, "复制成功");
	}

}
