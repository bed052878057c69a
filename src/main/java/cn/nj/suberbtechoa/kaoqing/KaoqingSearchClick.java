/*
 * Opens PeopleInfoActivity with userId, date, beginTime, endTime and isMonth copied from the map
 * given at construction, using the same key names.
 */
package cn.nj.suberbtechoa.kaoqing;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

public class KaoqingSearchClick {

	private Context context;
	private Map<String, String> map;

	public KaoqingSearchClick(Context context, Map<String, String> map){
		this.context=context;
		this.map=map;
	}
	
	public void jump(){
		Intent intent=new Intent(context,PeopleInfoActivity.class);
		// Keys missing from map yield null extras.
		intent.putExtra("userId", map.get("userId"));
		intent.putExtra("date", map.get("date"));
		intent.putExtra("beginTime", map.get("beginTime"));
		intent.putExtra("endTime", map.get("endTime"));
		intent.putExtra("isMonth", map.get("isMonth"));
		context.startActivity(intent);
	}
	
}
