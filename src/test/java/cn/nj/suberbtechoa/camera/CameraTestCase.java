package cn.nj.suberbtechoa.camera;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.EzvizApplication;
import cn.nj.suberbtechoa.OaTestCase;
import cn.nj.suberbtechoa.oaserver.Json;
import cn.nj.suberbtechoa.utils.EZUtil;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import static org.junit.Assert.assertFalse;

/**
 * Camera tests: signed in as the administrator, the camera SDK set up with the enterprise's app key, the camera
 * cloud (ContentLink.URL_EZ_CAMERA) pointed at the stand-in and an access token taken through TokenControllerTest
 * for the enterprise's sub-account and handed to the SDK, as the work tile 0301 does.
 */
public abstract class CameraTestCase extends OaTestCase {

	@Before
	public void connectCameraCloud() {
		signIn("admin", "admin123");
		ContentLink.setEzCameraUrl(server().baseUrl());
		EZUtil.init(RuntimeEnvironment.getApplication(), "ez-standin-appkey");
		final boolean[] done = {false};
		new TokenControllerTest().getAccessToken(context(), "ram-ent-1", new TokenControllerTest.GetTokenAfter() {
			@Override
			public void onSucess() {
				EzvizApplication.getOpenSDK().setAccessToken(EzvizApplication.accessToken);
				done[0] = true;
			}
		});
		waitUntil(() -> done[0]);
		assertFalse(EzvizApplication.accessToken.isEmpty());
	}

	/**
	 * A camera of the enterprise in group 南京总部, registered with the cloud (the given settings over the defaults)
	 * and online.
	 */
	protected Map<String, Object> addCamera(String serial, String name, Object... settings) {
		Map<String, Object> camera = store().insert("sysEyeCameras", Json.map("enterpriseId", "1",
				"cameraNum", serial, "cameraCode", "CODE" + serial, "setName", name, "cameraType", "CS-C6",
				"groupId", "9401", "groupName", "南京总部", "capture", "", "userPkId", "101"));
		Map<String, Object> device = Json.map("deviceSerial", serial, "deviceName", name, "model", "CS-C6", "status", "1",
				"validateCode", "CODE" + serial, "defence", "0", "isEncrypt", "0", "alarmSoundMode", "0",
				"fullDayRecord", "0", "sensitivity", "3", "planEnable", "0", "planStart", "00:00", "planStop", "00:00",
				"planPeriod", "", "pfsEnable", "0");
		device.putAll(Json.map(settings));
		store().insert("ezDevices", device);
		return camera;
	}
}
