/*
 * Lets the user name a new group chat and pick its members, then creates the group on the server
 * and opens it in RongIM. initView fills three parallel lists (names, user codes, avatars) and the
 * grid with the current user from the "myuser" preferences, followed by an add tile and a remove
 * tile. Both tiles open the member picker with request code 103. onActivityResult rebuilds the
 * lists, the grid and the comma-joined code string gPsonIDs from the picker's reply. The create
 * button checks the name and members, then posts to createGroup.action, retrying once after a
 * token exchange on a 401.
 */
package cn.nj.suberbtechoa.chat;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.approval.MultipleListActivity;
import cn.nj.suberbtechoa.chat.adapter.MyGridViewAdapter;
import cn.nj.suberbtechoa.model.ChatMemberBean;
import cn.nj.suberbtechoa.my.PersonalDataActivity;
import cn.nj.suberbtechoa.utils.AndroidUtils;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.MyEditText;
import cn.nj.suberbtechoa.widget.MyGridView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Group;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建群组
 *
 */
public class CreateGroupActivity extends Activity implements View.OnClickListener {
	Button btnCreateGroup;
	EditText etGroupName;
	
	/**
	 * The current user's code, name and avatar, read from preferences in initView; the code is
	 * sent as emp_code and the user is the first grid entry.
	 */
	String gUsrCode="", gUsrName="", gUsrPic="";
	/**
	 * Comma-separated member codes with no spaces, set only by onActivityResult; it stays empty
	 * until the picker returns, so creation is refused before then.
	 */
	String gPsonIDs="";
	/**
	 * Together with usrCodesList and imageList this forms a set of parallel lists: index i of each
	 * describes the member at grid position i.
	 */
	List<String> psonNamesArr=new ArrayList<String>();
	
	List<String> usrCodesList=new ArrayList<String>();
	private MyGridView gridView;
	private MyGridViewAdapter mAdapter;
	/**
	 * Grid rows: the members first, then exactly two placeholder entries with ADD_IMG and DEL_IMG
	 * as their image; the click handler relies on these being the last two.
	 */
	private List<ChatMemberBean> memberList;
	
	private String ADD_IMG="add_img";
	private String DEL_IMG="del_img";

	List<String> imageList=new ArrayList<String>();

	/**
	 * Allows at most one 401 retry per press of the create button.
	 */
	private boolean tokenRetried=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because window features can no longer be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.activity_create_group);

		initView();
	}

	private void initView(){
		SharedPreferences sp=this.getSharedPreferences("myuser", MODE_PRIVATE);		
    	String strUsrCode=sp.getString("my_user_code", "");
    	gUsrCode=strUsrCode;
    	String strUsrName=sp.getString("my_employee_name", "");
    	gUsrName=strUsrName;
    	String strUsrPic=sp.getString("my_employee_pic", "");
    	gUsrPic=strUsrPic;

		ImageView img_back = (ImageView) findViewById(R.id.imgBack);
		img_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		etGroupName=(MyEditText)findViewById(R.id.et_group_name);
		
		memberList=new ArrayList<ChatMemberBean>();
		gridView=(MyGridView)findViewById(R.id.gridView);
        mAdapter=new MyGridViewAdapter(this,memberList);
		gridView.setAdapter(mAdapter);
		psonNamesArr.add(gUsrName);
		usrCodesList.add(gUsrCode);
		imageList.add(gUsrPic);

		ChatMemberBean mb=new ChatMemberBean(gUsrPic, gUsrName);
		ChatMemberBean mb0=new ChatMemberBean(ADD_IMG, "");
		ChatMemberBean mb1=new ChatMemberBean(DEL_IMG, "");
		memberList.add(mb);
		memberList.add(mb0);
		memberList.add(mb1);
		mAdapter.notifyDataSetChanged();
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {  

			@Override  
			public void onItemClick(AdapterView<?> adapterView, View view, int position,  
					long id) {  
				// Example: with only the current user, memberList has 3 entries, so position 2
				// opens removal, position 1 opens adding and position 0 opens that user's profile.
				if(position==(memberList.size()-1)){
					//移除成员
					Intent it=new Intent(getBaseContext(), MultipleListActivity.class);
					it.putExtra("isAll", true);
					it.putExtra("title", "移除成员");
	 				it.putExtra("type", "remove_member");
	 				it.putExtra("mov", "y");
	 				// The casts hold because these lists are always ArrayList instances, either
	 				// created here or returned by getStringArrayListExtra.
	 				it.putStringArrayListExtra("pson_names_array", (ArrayList<String>) psonNamesArr);
	 				it.putStringArrayListExtra("pson_code_array", (ArrayList<String>) usrCodesList);
					// Both tiles use request code 103, so onActivityResult treats adding and
					// removing alike: the picker's reply replaces the whole selection.
					startActivityForResult(it, 103);
				}
				else if(position==(memberList.size()-2)){
					//增加联系人 
					Intent it=new Intent(getBaseContext(), MultipleListActivity.class);
					it.putExtra("isAll", true);
					it.putExtra("title", "选择群成员");
	 				it.putExtra("type", "add_member");
	 				it.putExtra("mov", "y");
	 				it.putStringArrayListExtra("pson_names_array", (ArrayList<String>) psonNamesArr);
	 				it.putStringArrayListExtra("pson_code_array", (ArrayList<String>) usrCodesList);
					startActivityForResult(it, 103);
				}
				else{
					Intent it1=new Intent(getBaseContext(), PersonalDataActivity.class);
					// Members come before the two tiles and in the same order as usrCodesList, so
					// the grid position is also a valid index into the codes.
					it1.putExtra("personal_user_code", usrCodesList.get(position));
					startActivity(it1);
				}
			}  
		});
		
		btnCreateGroup=(Button)findViewById(R.id.btn_create_group);
		btnCreateGroup.setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_create_group: {
			// Goes on only when AndroidUtils.isFastClick() returns false, so a quick second tap
			// does not send a second request.
			if(!AndroidUtils.isFastClick()){
				String strGroupName=etGroupName.getText().toString();
				if(strGroupName.equalsIgnoreCase("")){
					ToastUtils.showToast(getBaseContext(), "群组名称不能为空!");
					break;
				}
				// At least two codes are required: "u1" splits into one part and is refused, while
				// "u1,u2" splits into two.
				if(gPsonIDs.equalsIgnoreCase("") || gPsonIDs.split(",").length<2){
					ToastUtils.showToast(getBaseContext(), "群组成员不能为空!");
					break;
				}
				// Cleared here so that each press gets its own single retry.
				tokenRetried=false;
				CreateGroupOperation(gPsonIDs,gUsrCode,strGroupName);
			}
		}
		break;
		default:break;
		}
	}

	private void CreateGroupOperation(final String parmGroupMembersCode,final String parmEmpCode,final String parmGroupName){
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		String url = ContentLink.URL_PATH + "/phone/createGroup.action";
		RequestParams params = new RequestParams();
		params.put("userCodes",parmGroupMembersCode);
		params.put("emp_code",parmEmpCode);
		params.put("group_name",parmGroupName);

		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
								  byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// On the first 401 the token is exchanged and the same request is sent once more
				// with the same arguments.
				if (statusCode == 401 && !tokenRetried) {
					tokenRetried = true;
					AsyncHttpUtils.ExchangeToken(CreateGroupActivity.this);
					CreateGroupOperation(parmGroupMembersCode,parmEmpCode,parmGroupName);
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  byte[] responseBody) {
				// The chat opens only for a 200 reply whose JSON result is 10000001; other
				// replies, or JSON without result or group_id, end quietly and leave the screen
				// open.
				if(statusCode==200){
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String strGroupID=jsonObject.getString("group_id");
						if (return_status.equalsIgnoreCase("10000001")) {
							// Stores the new group's id and name in RongIM's cache so the chat
							// screen opened next can show the name.
							RongIM.getInstance().refreshGroupInfoCache(new Group(strGroupID, parmGroupName, null));
							if (RongIM.getInstance() != null) {
								RongIM.getInstance().setMessageAttachedUserInfo(true);
								RongIM.getInstance().startGroupChat(CreateGroupActivity.this, strGroupID, parmGroupName);
								// Announces the new group id under the action
								// conversation.broadcast.action.
								sendBroadcast(strGroupID);
							}
							finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * 请求结果
	 */
	@Override
	protected void onActivityResult(int requestCode,  
			int resultCode,  Intent data) {  
		super.onActivityResult(requestCode, resultCode, data);  
		// Only a reply to request 103 with result code 10003 is applied; any other result leaves
		// the current selection unchanged.
		if (requestCode == 103 && resultCode == 10003)  
		{
			psonNamesArr=data.getStringArrayListExtra("pson_names_array_list");
			String strPsonIDs=data.getStringExtra("psons_id");
			// The id extra is expected in a list's toString form: "[u1, u2]" loses its brackets
			// and then its spaces, giving "u1,u2".
			gPsonIDs=strPsonIDs.substring(1, strPsonIDs.length()-1);
			gPsonIDs=gPsonIDs.replace(" ", "");
			
			// The lists are replaced as a whole, so the current user stays a member only if the
			// picker's reply includes them.
			usrCodesList=data.getStringArrayListExtra("pson_codes_array_list");
			imageList=data.getStringArrayListExtra("pson_heads_array_list");
			
			memberList.clear();
			// The count comes from imageList and names are read at the same index, so the reply's
			// lists must be the same length.
			int iMemberSize=imageList.size();
			for(int i=0;i<iMemberSize;i++){
				String strUrl=imageList.get(i);
				String strName=psonNamesArr.get(i);
				ChatMemberBean bean=new ChatMemberBean(strUrl, strName);
				memberList.add(bean);
			}
			
			// The add and remove tiles are appended again after the members, keeping the
			// last-two-positions layout the click handler expects.
			ChatMemberBean mb0=new ChatMemberBean(ADD_IMG, "");
			ChatMemberBean mb1=new ChatMemberBean(DEL_IMG, "");
			
			memberList.add(mb0);
			memberList.add(mb1);
			mAdapter.notifyDataSetChanged();
			
		} 
	}

	/**
	 * 发送广播
	 */
	private void sendBroadcast(String id) {
		Intent intent = new Intent("conversation.broadcast.action");
		intent.putExtra("id", id);
		sendBroadcast(intent);
	}
}
