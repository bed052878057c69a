/*
 * Shows help files fetched from the server and lets the user narrow them with a two-level
 * drop-down filter. onCreate makes the download and temp directories, then initView registers a
 * connectivity receiver, builds the popup menus and loads the first list with type "0". In the
 * popup, picking one of the two fixed groups rebuilds the right-hand list, and picking a
 * right-hand entry clears fileList and posts that entry's id as the new type. Replies append to
 * the shared fileList behind fileAdapter, and requestSeq lets only the newest request's reply fill
 * it.
 */
package cn.nj.suberbtechoa.my;

import android.app.Activity;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.file.HelperFileDownLoad;
import cn.nj.suberbtechoa.file.adapter.HelpFileAdapter;
import cn.nj.suberbtechoa.location.adapter.ChildAdapter;
import cn.nj.suberbtechoa.location.adapter.GroupAdapter;
import cn.nj.suberbtechoa.model.Filepaths;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.FileUtil;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.PathUtil;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelperListActivity extends Activity implements OnClickListener {
	
	/**
	 * Registered in initView and unregistered in onDestroy, so the registration lasts as long as
	 * the activity.
	 */
	NetReceiver mReceiver = new NetReceiver();
	IntentFilter mFilter = new IntentFilter();
	
	private LinearLayout llFilterFile;
	private TextView txtFilterFile;
	private ImageView imgFilterFile;
	
	private ListView listView1;
	private HelpFileAdapter fileAdapter;
	private List<Filepaths> fileList;
	/**
	 * Counts the requests sent by InitData; a reply whose captured seq no longer equals it is
	 * dropped, so a slow answer to an earlier filter cannot mix into the current list.
	 */
	private int requestSeq;
	/**
	 * Holds the request number that was already resent after a 401, which limits each request to
	 * one automatic resend.
	 */
	private int retrySeq;
	
	
	PopupWindow mPopupWindow = null;
	ListView groupListView = null;
	ListView childListView = null;
	   
    private List<Map<String, String>> menuDataDept; // 父级菜单数据
    List<Map<String, String>> menuChildName;   // 二级菜单标题
	
 
    GroupAdapter groupAdapter = null;
    ChildAdapter childAdapter = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_help_filelist);
		
		FileUtil.createDir(PathUtil.appDownPath);
		FileUtil.createDir(PathUtil.appTempPath);
		
		initView();
	}
	
	
	private void initView() {
		mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(mReceiver, mFilter);
		
		ImageView img_back = (ImageView) findViewById(R.id.imgBack);
		img_back.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Builds the popup and fills its menus; the dismiss listener it installs uses
		// imgFilterFile and txtFilterFile, which are assigned below and are set before the popup
		// can first be shown from a click.
		initFilterMenu();
		
		llFilterFile = (LinearLayout) findViewById(R.id.filter_file);
		llFilterFile.setOnClickListener(this);
		txtFilterFile = (TextView) findViewById(R.id.txt_filter_file);
		imgFilterFile = (ImageView) findViewById(R.id.img_filter_file);
		imgFilterFile.setBackgroundResource(R.drawable.icon_arrow_down);
		
		fileList = new ArrayList<Filepaths>();
		listView1 =(ListView) findViewById(R.id.listView1);
		// The adapter holds this same fileList instance, so later add and clear calls on fileList
		// followed by notifyDataSetChanged refresh the view without a new adapter.
		fileAdapter = new HelpFileAdapter(this, fileList, false);
		listView1.setAdapter(fileAdapter);
		
		InitData("0");   //首次进入，type=0
	}
	

	private void deleteFile(int position) {
		// Local path is appDownPath, "/", then the last part of the name, as FileDownLoad saves it.
		HelperFileDownLoad.deleteFile(PathUtil.appDownPath+"/"+new File(fileList.get(position).getFile_name()).getName());
		fileAdapter.notifyDataSetChanged();
	}
	

	/**
	 * Posts type to the helper endpoint and appends each returned entry to fileList; it never
	 * clears the list itself, so a caller that switches filters clears it first.
	 */
	private void InitData(final String type) {
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		final String url=ContentLink.URL_PATH+"/phone/helper/getHelperInfo.action";   		
		final RequestParams params = new RequestParams();
		params.put("type", type);
		// Taking the number before the post lets both callbacks compare it with requestSeq to see
		// whether a newer request was sent in the meantime.
		final int seq = ++requestSeq;
		client.post(url, params, new AsyncHttpResponseHandler(){	 
			@Override
			public void onFailure(int statusCode, Header[] headers,	byte[] responseBody, Throwable error) {
				error.printStackTrace();
				if(statusCode==401){
					AsyncHttpUtils.ExchangeToken(HelperListActivity.this);
					// On a 401, requests a token exchange and then sends the same request again
					// once with the same type.
					if(seq==requestSeq && seq!=retrySeq){
						InitData(type);
						// Set after the call so it takes the resent request's number: request 3
						// gets a 401, seq 3 equals requestSeq 3 and differs from retrySeq 0, so
						// request 4 is sent and retrySeq becomes 4; if request 4 also gets a 401,
						// seq equals retrySeq and nothing is resent.
						retrySeq=requestSeq;
					}
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,	byte[] responseBody) {
				// A reply is applied only if it belongs to the newest request; an older seq is
				// ignored even with status 200.
				if(statusCode==200 && seq==requestSeq){
					String retData=new String(responseBody);
					try {
						JSONObject o=new JSONObject(retData);
						JSONArray jsonPathArray=o.optJSONArray("sysHelper");
						// optJSONArray returns null when "sysHelper" is absent; the
						// NullPointerException from length() is then caught by the generic catch
						// below, and the list stays as it was.
						int pathsize=jsonPathArray.length();
						for(int i=0;i<pathsize;i++){
							JSONObject jsonPathObj=jsonPathArray.getJSONObject(i);
							String file_name = jsonPathObj.optString("fileName");
							String file_path = jsonPathObj.optString("filePath");
							String create_time = jsonPathObj.optString("createTime");
							String pkId = jsonPathObj.optString("pkId");
							// Shadows the method's type parameter inside the loop; here it is the
							// file's type, which is appended to the name below, so fileName
							// "guide" with fileType "pdf" becomes "guide.pdf".
							String type = jsonPathObj.optString("fileType");
							
							Filepaths filePath = new Filepaths();
							filePath.setType(type);
							filePath.setFile_name(file_name+"."+type);
							filePath.setCreate_time(create_time);
							filePath.setFile_path(file_path);
							filePath.setEmp_code("");
							filePath.setPkId(pkId);
							fileList.add(filePath);
						}
						// All entries are added first and then a single notify is sent, so the
						// ListView redraws once per reply.
						fileAdapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			}});
	}
	
	
	private void initFilterMenu() {
		initFilterPupupWindow();
		
		InitParentDeptData();
	}
	
	/**
	 * The popup and its two list views are created only once, while the item listeners below are
	 * set on every call and replace the previous ones.
	 */
	private void initFilterPupupWindow() {
		if (mPopupWindow == null) {
			View showPupWindow = LayoutInflater.from(this).inflate(R.layout.bottom_layout, null);
			mPopupWindow = new PopupWindow(showPupWindow, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			mPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.mypop_bg));
			mPopupWindow.update();
			mPopupWindow.setTouchable(true);
			mPopupWindow.setFocusable(true);
			mPopupWindow.setOnDismissListener(new OnDismissListener() { //添加pop窗口关闭事件
				@Override
				public void onDismiss() {
					imgFilterFile.setBackgroundResource(R.drawable.icon_arrow_down);
					// Restores the closed-state arrow and text colour that onClick changed when it
					// opened the popup.
					txtFilterFile.setTextColor(Color.parseColor("#444444"));
				}
			});
			showPupWindow.setFocusableInTouchMode(true);
	    	
	        // Both ids are looked up in the popup's inflated layout, not the activity's, so this
	        // listView1 is a different view from the activity's file list.
	        groupListView = (ListView) showPupWindow.findViewById(R.id.listView1);  
	        childListView = (ListView) showPupWindow.findViewById(R.id.listView2);  
		}
	        
	    groupListView.setOnItemClickListener(new MyDeptItemClick());
	        
	    childListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mPopupWindow.dismiss();
				// position indexes menuChildName, which InitEmployeeData replaces together with
				// childAdapter, so the clicked row and its map always match.
				txtFilterFile.setText(menuChildName.get(position).get("employee_name"));
				
				String employeeName = menuChildName.get(position).get("employee_name");
				String gChildId = menuChildName.get(position).get("id");
				
				// Clearing before InitData stops the new filter's results from being added after
				// the old ones; the notify below shows the empty list until the reply arrives.
				if(fileList != null)
					fileList.clear();
				
				// The child id, such as "0102", is posted as the type parameter.
				InitData(gChildId);
				if(fileAdapter != null){
					fileAdapter.notifyDataSetChanged();
				}
			}
		});
	}
	/**
	 * 初始化一级菜单数据
	 */
	private void InitParentDeptData() {
		// InitEmployeeData tests these ids, and only "01" gets its own children.
		menuDataDept = new ArrayList<Map<String, String>>();
		
		Map<String, String> mapDept = new HashMap<String, String>();
		mapDept.put("id", "01");
		mapDept.put("dept_name", "智能设备");
		menuDataDept.add(mapDept);
		
		Map<String, String> mapDept2 = new HashMap<String, String>();
		mapDept2.put("id", "02");
		mapDept2.put("dept_name", "软件系统");
		menuDataDept.add(mapDept2);
		
		groupAdapter = new GroupAdapter(this, menuDataDept);
		groupListView.setAdapter(groupAdapter);
		
		// 装父级菜单对应的所有子级菜单的List
		InitEmployeeData(menuDataDept.get(0).get("id"));
		
		// Marks the first group as selected so the highlight matches the children just loaded for
		// its id.
		if (groupAdapter != null) {
			groupAdapter.setSelectedPosition(0);
			groupAdapter.notifyDataSetChanged();
		}
	}
	
	// 第二级菜单数据
	private void InitEmployeeData(String deptId) {
		menuChildName = new ArrayList<Map<String, String>>();   // 装一级菜单对应的所有子级菜单的List
		menuChildName.clear();
		// Any id other than "01", including "02", gets the second set of children, with ids "0201"
		// and "0202".
		if (deptId.equals("01")) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("id", "0101");
			map.put("employee_name", "安装指引");   // 1.1
			menuChildName.add(map);
			
			Map<String, String> map2 = new HashMap<String, String>();
			map2.put("id", "0102");
			map2.put("employee_name", "操作手册");   // 1.2
			menuChildName.add(map2);
		} else {
			Map<String, String> map = new HashMap<String, String>();
			map.put("id", "0201");
			map.put("employee_name", "安装指引");   // 2.1
			menuChildName.add(map);
			
			Map<String, String> map2 = new HashMap<String, String>();
			map2.put("id", "0202");
			map2.put("employee_name", "操作手册");   // 2.2
			menuChildName.add(map2);
		}
		
		// A new ChildAdapter is set on each call instead of notifying the old one, because
		// menuChildName is now a different list.
		childAdapter = new ChildAdapter(this, menuChildName);
		childListView.setAdapter(childAdapter);
	}
	
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		// Only the filter bar is routed here; the back button has its own listener.
		switch(v.getId()){
			case R.id.filter_file:
				imgFilterFile.setBackgroundResource(R.drawable.icon_arrow_up);
				txtFilterFile.setTextColor(getResources().getColor(R.color.syscolor));
				// Opens the popup 2 pixels below the filter bar; the popup's dismiss listener
				// resets the arrow and colour set above.
				mPopupWindow.showAsDropDown(llFilterFile, 0, 2);
				
				break;
		}
	}
	
	
	//点击一级菜单
	class MyDeptItemClick implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Reloads the right-hand list for the tapped group and moves the highlight to it;
			// fileList is not touched until a child entry is picked.
			InitEmployeeData(menuDataDept.get(position).get("id"));
			
			if (groupAdapter != null) {
				groupAdapter.setSelectedPosition(position);
				groupAdapter.notifyDataSetChanged();
			}
		}
	}
  
	
}
