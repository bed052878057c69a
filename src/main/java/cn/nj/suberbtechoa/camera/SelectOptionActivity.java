/*
 * Base class for pages that pick one setting. Subclasses pass the layout, the row labels, the
 * clickable row ids, the check-mark ids and the reply code that ends the page, all as parallel
 * arrays in the same order. onCreate wires the rows and ticks the row whose label matches the
 * "type" extra. A row tap ticks that row and calls the subclass's save with handler_save, which
 * toasts each reply.
 */
package cn.nj.suberbtechoa.camera;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.utils.ToastUtils;

import com.videogo.openapi.bean.EZDeviceInfo;

/**
 * 选一项设置的页面（SelectLevelActivity、SelectSoundActivity）：勾出当前的选项（extra "type"为其文字），
 * 点一项就勾上它并用save发给云平台，提示应答，成功（what为okWhat）后关闭
 */
public abstract class SelectOptionActivity extends FragmentActivity implements View.OnClickListener {

	private final int layout;
	private final String[] labels;
	private final int[] rowIds;
	private final int[] checkIds;
	private final int okWhat;
	protected EZDeviceInfo mDeviceInfo = null;

	/**
	 * labels, rowIds and checkIds must have equal length and matching order. showSelected indexes
	 * checkIds by position in labels, and onClick indexes labels by position in rowIds.
	 */
	protected SelectOptionActivity(int layout, String[] labels, int[] rowIds, int[] checkIds, int okWhat) {
		this.layout = layout;
		this.labels = labels;
		this.rowIds = rowIds;
		this.checkIds = checkIds;
		this.okWhat = okWhat;
	}

	/** 把第index项发给云平台，应答交给handler */
	protected abstract void save(int index, Handler handler);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layout);
		mDeviceInfo = getIntent().getParcelableExtra("com.videogo.EXTRA_DEVICE_INFO");
		findViewById(R.id.imgBack).setOnClickListener(this);
		for (int rowId : rowIds) {
			findViewById(rowId).setOnClickListener(this);
		}
		showSelected(getIntent().getStringExtra("type"));
	}

	private void showSelected(String type) {
		for (int i = 0; i < labels.length; i++) {
			// An unknown or missing type hides every check mark, because labels[i].equals(null) is
			// false.
			findViewById(checkIds[i]).setVisibility(labels[i].equals(type) ? View.VISIBLE : View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.imgBack) {
			finish();
			return;
		}
		// The tick is shown before the save reply arrives, so if the reply is not okWhat the new
		// row stays ticked and the page stays open.
		for (int i = 0; i < rowIds.length; i++) {
			if (v.getId() == rowIds[i]) {
				showSelected(labels[i]);
				save(i, handler_save);
			}
		}
	}

	Handler handler_save = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Each reply must carry its text in obj. That text is toasted whatever the outcome.
			ToastUtils.showToast(SelectOptionActivity.this, msg.obj.toString());
			if (msg.what == okWhat) {
				finish();
			}
			return false;
		}
	});
}
