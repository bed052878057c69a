/*
 * Stores any serializable object in SharedPreferences by Java-serializing it, Base64-encoding the
 * bytes and saving the text under a key, and reverses those steps on read. The constants name the
 * preference files and keys that go with this, one file per kind of data. readObject returns a
 * plain Object, which the caller casts to the type noted beside each pair.
 */
package cn.nj.suberbtechoa.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 把对象（Java 序列化后 Base64）存进 SharedPreferences，以及文件名和键名
 */
public class SharedPerferenceUtil {

	/** 菜单：文件 MENU，键 KEY，值是 Map&lt;String, List&lt;MenuEntity&gt;&gt; */
	public static final String MENU = "menu_shared";
	public static final String KEY = "menu_key";

	/** 企业信息：文件 QIYEINFO，键 QIYEINFO_OBJ，值是 EnterpriceInfo */
	public static final String QIYEINFO = "qiyeinfo_shared";
	public static final String QIYEINFO_OBJ = "qiyeinfo_obj";

	/** 考勤地点：文件 LATLNG，键 LATLNG_OBJ，值是 List&lt;LocLatLng&gt; */
	public static final String LATLNG = "latlng_shared";
	public static final String LATLNG_OBJ = "latlng_obj";

	/** 企业服务到期提醒：文件 ISGUOQI，键 TERMTIME，值是 TermTimeInfo */
	public static final String ISGUOQI = "isguoqi_shared";
	public static final String TERMTIME = "termtime_obj";

	/** 日志提醒：文件 LOG 里的各个键 */
	public static final String LOG = "log_shared";
	public static final String LOGTX = "log_tx";// 是否提醒
	public static final String LOGBEGINTIME = "log_begin_time";// 提醒时间 HH:mm
	public static final String LOGWEEKALL = "log_week_all";// 重复的星期（显示文字）
	public static final String LOGWEEK0 = "log_week0";// 星期一
	public static final String LOGWEEK1 = "log_week1";// 星期二
	public static final String LOGWEEK2 = "log_week2";// 星期三
	public static final String LOGWEEK3 = "log_week3";// 星期四
	public static final String LOGWEEK4 = "log_week4";// 星期五
	public static final String LOGWEEK5 = "log_week5";// 星期六
	public static final String LOGWEEK6 = "log_week6";// 星期日

	/**
	 * 保存对象。对象须可序列化；为 null 时删除该键。
	 */
	public static void saveObject(Context context, Object obj, String fileName, String key) {
		SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		if (obj == null) {
			editor.remove(key);
			// commit writes synchronously, so a readObject straight after this already sees the
			// removal.
			editor.commit();
			return;
		}
		// If the object graph contains something that cannot be serialized, writeObject throws;
		// the error is only logged, and the old stored value stays because nothing is committed.
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(obj);
			oos.close();
			// Base64.DEFAULT inserts line breaks into long output, and decode accepts them on
			// read.
			String value = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
			editor.putString(key, value);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取对象，没有或读不出时返回 null。
	 */
	public static Object readObject(Context context, String fileName, String key) {
		SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		String value = sp.getString(key, "");
		// A missing key and an empty stored string both read as null, the same as a removed
		// object.
		if ("".equals(value)) {
			return null;
		}
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(value.getBytes(), Base64.DEFAULT));
			ObjectInputStream ois = new ObjectInputStream(bais);
			Object obj = ois.readObject();
			ois.close();
			return obj;
		} catch (Exception e) {
			// A stored value that no longer deserializes, for example after its class changed in
			// an incompatible way, also reads as null.
			e.printStackTrace();
			return null;
		}
	}
}
