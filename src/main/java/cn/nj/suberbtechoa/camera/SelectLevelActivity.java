/*
 * Motion-detection sensitivity page. Tapping 中 (index 1) sends VALUES[1], which is "3", and a
 * reply whose what is 2 closes the page.
 */
package cn.nj.suberbtechoa.camera;

import android.os.Handler;

import cn.nj.suberbtechoa.R;

/**
 * 选择移动侦测灵敏度：低、中、高
 */
public class SelectLevelActivity extends SelectOptionActivity {

	// 低0，中3，高6（读回时0-1为低，2-4为中，5-6为高）
	private static final String[] VALUES = { "0", "3", "6" };

	public SelectLevelActivity() {
		super(R.layout.activity_select_level, new String[] { "低", "中", "高" },
				new int[] { R.id.rl_low, R.id.rl_mid, R.id.rl_high },
				new int[] { R.id.iv_low, R.id.iv_mid, R.id.iv_high }, 2);
	}

	@Override
	protected void save(int index, Handler handler) {
		MoveTiXing.setLevel(mDeviceInfo.getDeviceSerial(), VALUES[index], handler);
	}
}
