/*
 * Alarm-sound page. The row index itself is sent as the mode, so tapping 报警音 (index 1) sends 1,
 * and a reply whose what is 4 closes the page.
 */
package cn.nj.suberbtechoa.camera;

import android.os.Handler;

import cn.nj.suberbtechoa.R;

/**
 * 选择活动检测提醒的提示音：提示音、报警音、静音
 */
public class SelectSoundActivity extends SelectOptionActivity {

	public SelectSoundActivity() {
		super(R.layout.activity_select_sound, new String[] { "提示音", "报警音", "静音" },
				new int[] { R.id.rl_tishi, R.id.rl_baojing, R.id.rl_jingyin },
				new int[] { R.id.iv_tishi, R.id.iv_baojing, R.id.iv_jingyin }, 4);
	}

	// 与设置页读回的alarmSoundMode一致：0提示音，1报警音，2静音
	@Override
	protected void save(int index, Handler handler) {
		MoveTiXing.setSound(mDeviceInfo.getDeviceSerial(), index, handler);
	}
}
