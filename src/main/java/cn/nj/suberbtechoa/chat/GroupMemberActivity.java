/*
 * Shows the enterprise address book as a checkable member list and returns the checked people to
 * the caller. The intent's type picks the mode: add_member lists every employee with the
 * already-chosen names pre-checked and offers a search bar, while remove_member lists only the
 * already-chosen people, all checked. Both modes fetch getadlist.action for the enterprise id from
 * preferences and flatten its departments into memberData, retrying once after a token exchange on
 * a 401. Pressing OK checks the count against the enterprise group limit and returns names, codes,
 * avatars and a bracketed code list with result code 10003.
 */
package cn.nj.suberbtechoa.chat;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.BaseActivity;
import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.chat.adapter.GroupMemberListAdapter;
import cn.nj.suberbtechoa.model.EnterpriceInfo;
import cn.nj.suberbtechoa.model.GroupMemberBean;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.SharedPerferenceUtil;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.SearchEditText;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择群成员
 *
 */
public class GroupMemberActivity extends BaseActivity implements View.OnClickListener {

    TextView txtTitle;
    LinearLayout llSrchBar;
    ListView lv;
    SearchEditText srchEt;
    RelativeLayout rllOk;
    GroupMemberListAdapter adapter;

    /**
     * Stays null until a load finds at least one department; while it is null, OK does nothing and
     * the screen stays open.
     */
    private List<GroupMemberBean> memberData=null;
    private String gEnterpriseId;
    /**
     * Separate retry flags for the two loads; each is cleared on success or on a failure that is
     * not retried, so a later load gets its own single retry.
     */
    private boolean addMemberRetried = false;
    private boolean removeMemberRetried = false;
    /**
     * Result code sent back with the selection; a caller must test for this same value to accept
     * it.
     */
    int resultCode=10003;

    /**
     * Read once in onCreate from stored preferences; it supplies the group size limit checked on
     * OK and may be null.
     */
    private EnterpriceInfo mEnterpriceInfo;// 企业基本信息

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题
		setContentView(R.layout.activity_group_member);

        mEnterpriceInfo = (EnterpriceInfo) SharedPerferenceUtil.readObject(this,
                SharedPerferenceUtil.QIYEINFO,
                SharedPerferenceUtil.QIYEINFO_OBJ);

		initView();
	}

	private void initView(){
        SharedPreferences sp=this.getSharedPreferences("myuser", MODE_PRIVATE);
        String strEnterpriseId=sp.getString("my_enterprise_id", "");
        gEnterpriseId=strEnterpriseId;

		// 返回
		ImageView img_back = (ImageView) findViewById(R.id.imgBack);
		img_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		txtTitle=(TextView)findViewById(R.id.txt_tips);
		llSrchBar=(LinearLayout) findViewById(R.id.rll_search_bar);
		lv=(ListView) findViewById(R.id.listView1);
		rllOk=(RelativeLayout) findViewById(R.id.rll_ok);
		rllOk.setOnClickListener(this);

		srchEt=(SearchEditText) findViewById(R.id.searchEditText1);
        srchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean bRet=false;
                // Only the keyboard's search action is handled: it hides the keyboard and filters
                // the current adapter by the typed text. Returning true consumes the event, while
                // other actions return false and keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(srchEt.getWindowToken(), 0);
                    String strInput=srchEt.getText().toString();// 获取输入框内容

                    // The adapter exists only after a load has finished, so a search typed earlier
                    // filters nothing.
                    if (adapter != null) {
                        adapter.getFilter().filter(strInput);
                    }
                    bRet=true;
                }
                return bRet;
            }
        });

        Intent intent=getIntent();
        String strTitle=intent.getStringExtra("title");  //标题
        txtTitle.setText(strTitle);
        // The names already chosen by the caller; both modes match employees against this list by
        // display name, not by user code.
        ArrayList<String> psonNamesArr=intent.getStringArrayListExtra("pson_names_array"); //已选人员
        String strMyType=intent.getStringExtra("type"); //类型
        // The type extra must be present. A value other than add_member or remove_member leaves
        // the list empty.
        if(strMyType.equalsIgnoreCase("add_member")){
            llSrchBar.setVisibility(View.VISIBLE);
            InitAddMemberData(psonNamesArr);
        }
        else if(strMyType.equalsIgnoreCase("remove_member")){
            llSrchBar.setVisibility(View.GONE);
            InitRemoveMemberData(psonNamesArr);
        }

	}

    /**
     * Lists every employee of every department, marking those whose name is already selected.
     */
    private void InitAddMemberData(final ArrayList<String> parmSelectNames){
        AsyncHttpUtils client = new AsyncHttpUtils(GroupMemberActivity.this);
        String url = ContentLink.URL_PATH + "/phone/getadlist.action";
        RequestParams params = new RequestParams();
        params.put("enterpriseId", gEnterpriseId);
        client.get(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // On 401 the token is exchanged and the same load is repeated once with the same
                // selected names.
                if (statusCode == 401 && !addMemberRetried) {
                    addMemberRetried = true;
                    AsyncHttpUtils.ExchangeToken(GroupMemberActivity.this);
                    // The repeat passes the same selected names and builds a new client and new
                    // params.
                    InitAddMemberData(parmSelectNames);
                } else {
                    addMemberRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                addMemberRetried = false;
                if(statusCode==200){
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.getString("result");

                        // Employees are read only when the JSON result is 10000001. An empty
                        // telList returns before memberData is created, so OK stays inactive.
                        if(return_status.equalsIgnoreCase("10000001")){
                            JSONArray jsonArray = jsonObject.optJSONArray("telList"); //部门数据
                            int iArrSize=jsonArray.length();
                            if(iArrSize==0) {
                                return;
                            }
                            memberData=new ArrayList<GroupMemberBean>();
                            // Departments are flattened in server order, and departments with no
                            // employees are skipped. An employee listed under two departments
                            // appears twice.
                            for(int i = 0; i < iArrSize; i++) {
                                JSONObject jsonItem = jsonArray.optJSONObject(i);
                                JSONArray jsonPsonArr= jsonItem.optJSONArray("employee"); //员工数据
                                int iArrPsonSize=jsonPsonArr.length();
                                if(iArrPsonSize==0) continue;

                                for(int k=0; k<iArrPsonSize; k++){
                                    JSONObject jsonPsonItem=jsonPsonArr.optJSONObject(k);
                                    String strUsrCode=jsonPsonItem.optString("usercode");
                                    String strUsrImgUrl=jsonPsonItem.optString("img");
                                    String strPsonName=jsonPsonItem.optString("chineseName");

                                    GroupMemberBean dataBean=new GroupMemberBean(strUsrCode,strUsrImgUrl,strPsonName);
                                    // Matching is by chineseName, so two employees who share a
                                    // name are both pre-checked when that name is selected.
                                    if(parmSelectNames.indexOf(strPsonName) != -1){
                                        dataBean.isCheck = true;
                                    }
                                    memberData.add(dataBean);
                                }
                            }

                            // A new adapter replaces any earlier one, so a repeated load resets
                            // checks and any active search filter.
                            adapter=new GroupMemberListAdapter(GroupMemberActivity.this,memberData);
                            lv.setAdapter(adapter);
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
     * Uses the same request as adding, but keeps only the employees whose names are already
     * selected, each shown checked so it can be unchecked.
     */
    private void InitRemoveMemberData(final ArrayList<String> parmSelectNames){
        AsyncHttpUtils client = new AsyncHttpUtils(GroupMemberActivity.this);
        String url = ContentLink.URL_PATH + "/phone/getadlist.action";
        RequestParams params = new RequestParams();
        params.put("enterpriseId", gEnterpriseId);
        client.get(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                error.printStackTrace();
                if (statusCode == 401 && !removeMemberRetried) {
                    removeMemberRetried = true;
                    AsyncHttpUtils.ExchangeToken(GroupMemberActivity.this);
                    InitRemoveMemberData(parmSelectNames);
                } else {
                    removeMemberRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                removeMemberRetried = false;
                if(statusCode==200){
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.getString("result");

                        if(return_status.equalsIgnoreCase("10000001")){
                            JSONArray jsonArray = jsonObject.optJSONArray("telList"); //部门数据
                            int iArrSize=jsonArray.length();
                            if(iArrSize==0) {
                                return;
                            }
                            memberData=new ArrayList<GroupMemberBean>();
                            for(int i = 0; i < iArrSize; i++) {
                                JSONObject jsonItem = jsonArray.optJSONObject(i);
                                JSONArray jsonPsonArr= jsonItem.optJSONArray("employee"); //员工数据
                                int iArrPsonSize=jsonPsonArr.length();
                                if(iArrPsonSize==0) continue;

                                for(int k=0; k<iArrPsonSize; k++){
                                    JSONObject jsonPsonItem=jsonPsonArr.optJSONObject(k);
                                    String strUsrCode=jsonPsonItem.optString("usercode");
                                    String strUsrImgUrl=jsonPsonItem.optString("img");
                                    String strPsonName=jsonPsonItem.optString("chineseName");

                                    GroupMemberBean dataBean=new GroupMemberBean(strUsrCode,strUsrImgUrl,strPsonName);
                                    // Unselected employees are never added here, so the list holds
                                    // only current members. A selected name missing from the
                                    // address book does not appear and cannot be returned.
                                    if(parmSelectNames.indexOf(strPsonName) != -1){
                                        dataBean.isCheck = true;
                                        memberData.add(dataBean);
                                    }
                                }
                            }

                            adapter=new GroupMemberListAdapter(GroupMemberActivity.this,memberData);
                            lv.setAdapter(adapter);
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

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.rll_ok:{
            // The limit arrives as a string from the stored enterprise info; it is null when there
            // is no enterprise info.
            String groupNum = mEnterpriceInfo != null ? mEnterpriceInfo.getNumOfGroup() : null;// 群人数上限
            List<String> psonNames = new ArrayList<String>();
            List<String> psonCodes = new ArrayList<String>();
            List<String> psonHeads = new ArrayList<String>();
            // No data has loaded yet, so there is nothing to return and the screen stays open.
            if (memberData == null) {
                break;
            }
            int index=0;
            // Collects the checked entries in list order into three parallel lists, with index
            // counting them.
            for(int i=0;i<memberData.size();i++){
                if(memberData.get(i).isCheck){
                    psonNames.add(memberData.get(i).psonName);
                    psonCodes.add(memberData.get(i).usrCode);
                    psonHeads.add(memberData.get(i).imgUrl);
                    ++index;
                }
            }

            // The limit applies only when it is present and above 1. Example: with a limit of 50,
            // checking 51 people shows the toast and keeps the screen open, while 50 are accepted.
            if(mEnterpriceInfo!=null && !TextUtils.isEmptyString(groupNum)){
                int length = Integer.parseInt(groupNum);
                if (length>1 && index>length) {
                    ToastUtils.showToast(GroupMemberActivity.this, "人数不能超过" + length + "人");
                    break;
                }
            }

            Intent mIntent = new Intent();
			mIntent.putStringArrayListExtra("pson_names_array_list", (ArrayList) psonNames);
            mIntent.putStringArrayListExtra("pson_codes_array_list", (ArrayList) psonCodes);
            mIntent.putStringArrayListExtra("pson_heads_array_list", (ArrayList) psonHeads);
			// List.toString gives a bracketed, comma-and-space form; for codes u1 and u2 this is
			// "[u1, u2]", which the caller strips back to "u1,u2".
			mIntent.putExtra("psons_id", psonCodes.toString());
			setResult(resultCode, mIntent);// 返回用户数据
			finish();
		}
		break;
		default:break;
		}
	}
}
