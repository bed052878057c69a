/*
 * Lets the user view and change a storage folder and returns the chosen path to the caller. Paths
 * are shown with the external storage root swapped for the label "/内部存储设备", and the swap is
 * reversed before the result is sent. The caller must put a "folder_path" extra in the starting
 * intent.
 */
package cn.nj.suberbtechoa.product;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.BaseActivity;
import cn.nj.suberbtechoa.R;

public class FilePathSetActivity extends BaseActivity implements View.OnClickListener{

	TextView txtFilePath;
	RelativeLayout rllChange;
	RelativeLayout rllOK;
	
	/**
	 * Sent back with the chosen path; the caller matches on this value.
	 */
	private int resultCode = 400;
	
	/**
	 * Captured once, when the activity is created, as the string form of the external storage
	 * directory.
	 */
	private String gParentFolderPath = "" + Environment.getExternalStorageDirectory(); 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_file_path);
		initView();
	}
	
	private void initView(){  //初始化视图
		ImageView img_back = (ImageView) findViewById(R.id.imgBack);
		img_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Intent it = getIntent();
		String strFolderPath = it.getStringExtra("folder_path");
		String strDefaultPath = strFolderPath;
		// Every occurrence of the root is replaced, so a path under the root shows as the label
		// followed by the rest of the path.
		strDefaultPath = strDefaultPath.replace(gParentFolderPath,"/内部存储设备");
		txtFilePath = (TextView) findViewById(R.id.tv_file_path);
		txtFilePath.setText(strDefaultPath);
		
		rllChange = (RelativeLayout) findViewById(R.id.rllayout_change);
		rllChange.setOnClickListener(this);
		
		rllOK = (RelativeLayout) findViewById(R.id.rll_ok);
		rllOK.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.rll_ok:
			String strTmpPath = txtFilePath.getText().toString();
			// Reverses the display swap, so the caller receives the real path built on the storage
			// root.
			strTmpPath = strTmpPath.replace("/内部存储设备",gParentFolderPath);
			Intent intent = new Intent();
			intent.putExtra("folder_path", strTmpPath);
			setResult(resultCode, intent);
			finish();
			break;
		case R.id.rllayout_change:
			FolderFilePicker picker = new FolderFilePicker(FilePathSetActivity.this,new FolderFilePicker.PickPathEvent() {

				@Override
				public void onPickEvent(String resultPath) {
					String mPath = resultPath;
					// Applies the same display swap as initView, so the OK handler can reverse
					// either path the same way.
					mPath = mPath.replace(gParentFolderPath,"/内部存储设备");
					txtFilePath.setText(mPath);
				}
			});
			picker.show();
			
			break;
		}
		
	}

}
