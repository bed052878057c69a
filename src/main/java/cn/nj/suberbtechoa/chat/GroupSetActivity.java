/*
 * Shows the settings of one chat group, named by the group_id extra, and lets the signed-in user
 * rename it, add or remove members, delete it or leave it. initView reads the user's code from
 * preferences, shows a grid holding only the add and remove cells, and requests the group detail.
 * That reply fills the name, the member grid and the parallel name and code lists, and stores the
 * user's role in the group_owner preferences. Member picks and renames come back through
 * onActivityResult, which updates the screen first and then posts the change. Closing returns the
 * shown group name as the result.
 */
package cn.nj.suberbtechoa.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.approval.MultipleListActivity;
import cn.nj.suberbtechoa.chat.adapter.SetGridViewAdapter;
import cn.nj.suberbtechoa.model.SetMemberBean;
import cn.nj.suberbtechoa.my.PersonalDataActivity;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.MyGridView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Group;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the delete button, the leave button and the rename row; the
 * grid and the back arrow have listeners of their own.
 */
public class GroupSetActivity extends Activity implements OnClickListener {

    /**
     * Arrow beside the rename row; the detail reply shows it only for role 100, together with
     * enabling the row.
     */
    ImageView ivJiantou;
    TextView txtGroupName, txtMyRole;

    Button btnDelGroup, btnExitGroup;
    RelativeLayout rllChGroupName;
    private MyGridView gridView;

    private List<SetMemberBean> memberList;

    private SetGridViewAdapter mAdapter;

    /**
     * Signed-in user's code from the myuser preferences. It is compared with the group's emp_code
     * to pick the role, and sent as emp_code in the delete, leave and update requests.
     */
    String gUsrCode = "";
    /**
     * Group id from the launching intent; every request in this class targets it.
     */
    String gGroupId = "";
    /**
     * One flag per request kind, so a token retry for one request does not stop another from
     * retrying. Each flag is set before the single resend and cleared on any success or final
     * failure, so a later call can retry again.
     */
    private boolean groupDetailRetried = false;
    private boolean delGroupRetried = false;
    private boolean updateGroupRetried = false;
    private boolean exitGroupRetried = false;
    private boolean changeNameRetried = false;

    /**
     * Comma-separated member codes built in onActivityResult from the picker's psons_id and posted
     * as userCodes.
     */
    String gPsonIDs = "";//群成员ID
    /**
     * Marker strings used as the image value of the two placeholder beans that form the add and
     * remove cells at the end of the grid.
     */
    private String ADD_IMG = "add_img";
    private String DEL_IMG = "del_img";
    /**
     * Names and codes of the real members, in the same order as the first entries of memberList.
     * Both are handed to MultipleListActivity, and usrCodesList is indexed by grid position. The
     * casts to ArrayList hold because every assignment stores an ArrayList, including
     * getStringArrayListExtra.
     */
    List<String> psonNamesArr = new ArrayList<>();
    List<String> usrCodesList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView; requesting a window feature after content has been set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_group_set);

        initView();

    }

    private void initView() {
        // If myuser has no code stored, gUsrCode stays empty, so it matches no non-empty emp_code
        // and the role becomes 200.
        SharedPreferences spHelper = getSharedPreferences("myuser", MODE_PRIVATE);
        String strPsonCode = spHelper.getString("my_user_code", "");
        gUsrCode = strPsonCode;

        ImageView img_back = (ImageView) findViewById(R.id.imgBack);
        // The back arrow leaves through finishActivity, the same path as the hardware back key, so
        // the current name is returned.
        img_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });

        txtMyRole = (TextView) findViewById(R.id.tv_role_name);
        rllChGroupName = (RelativeLayout) findViewById(R.id.rll_change_group_name);
        // Clicks on the rename row go to onClick; the detail reply disables the row for role 200.
        rllChGroupName.setOnClickListener(this);

        txtGroupName = (TextView) findViewById(R.id.tv_group_name);

        ivJiantou = (ImageView) findViewById(R.id.iv_jiantou);

        btnDelGroup = (Button) findViewById(R.id.btn_del_group);
        // The delete and leave buttons both go to onClick; the detail reply shows only the one
        // that fits the role.
        btnDelGroup.setOnClickListener(this);

        btnExitGroup = (Button) findViewById(R.id.btn_exit_group);
        btnExitGroup.setOnClickListener(this);

        Intent intent = getIntent();
        String strGroupId = intent.getStringExtra("group_id");
        gGroupId = strGroupId;

        // memberList is the adapter's data. Every rebuild in this class ends it with the add cell
        // and then the remove cell, and the click handler depends on that order.
        memberList = new ArrayList<SetMemberBean>();
        gridView = (MyGridView) findViewById(R.id.gridView);
        mAdapter = new SetGridViewAdapter(this, memberList);

        gridView.setAdapter(mAdapter);

        // Until the detail arrives, the grid shows only the add and remove cells, inserted through
        // the adapter at positions 0 and 1.
        SetMemberBean mb0 = new SetMemberBean("", ADD_IMG, "");
        SetMemberBean mb1 = new SetMemberBean("", DEL_IMG, "");
        mAdapter.insert(mb0, 0);
        mAdapter.insert(mb1, 1);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The role is read from preferences on every tap. It is written by
                // InitGroupDetailData, so before that reply arrives it is empty.
                SharedPreferences gsp = getSharedPreferences("group_owner", MODE_PRIVATE);
                String strGroupRole = gsp.getString("group_role", "");
                // The grid holds the members, then the add cell, then the remove cell. With three
                // members memberList has size 5: position 4 opens removal, position 3 opens
                // adding, and positions 0 to 2 index usrCodesList. Both picker actions open only
                // for role 100; for role 200 or an empty role the tap does nothing.
                if (position == (memberList.size() - 1)) {//删除群成员
                    if (strGroupRole.equalsIgnoreCase("100")) {//群主身份可用
                        // Adding and removing use the same picker. The type extra tells it which
                        // action to take, it gets the current names and codes, and its reply comes
                        // back as request 103.
                        Intent it = new Intent(getBaseContext(), MultipleListActivity.class);
                        it.putExtra("isAll", true);
                        it.putExtra("title", "移除群组成员");
                        it.putExtra("type", "remove_member");
                        it.putExtra("mov", "y");
                        it.putStringArrayListExtra("pson_names_array", (ArrayList<String>) psonNamesArr);
                        it.putStringArrayListExtra("pson_code_array", (ArrayList<String>) usrCodesList);
                        startActivityForResult(it, 103);
                    } else if (strGroupRole.equalsIgnoreCase("200")) {//普通成员不可用

                    }
                } else if (position == (memberList.size() - 2)) {//添加群成员
                    if (strGroupRole.equalsIgnoreCase("100")) {//群主身份可用
                        Intent it = new Intent(getBaseContext(), MultipleListActivity.class);
                        it.putExtra("isAll", true);
                        it.putExtra("title", "添加群组成员");
                        it.putExtra("type", "add_member");
                        it.putExtra("mov", "y");
                        it.putStringArrayListExtra("pson_names_array", (ArrayList<String>) psonNamesArr);
                        it.putStringArrayListExtra("pson_code_array", (ArrayList<String>) usrCodesList);
                        startActivityForResult(it, 103);
                    } else if (strGroupRole.equalsIgnoreCase("200")) {//普通成员不可用

                    }

                } else {
                    //跳转到个人信息
                    Intent it1 = new Intent(getBaseContext(), PersonalDataActivity.class);
                    // Positions before the two trailing cells map straight to usrCodesList, which
                    // is built in the same order as memberList.
                    it1.putExtra("personal_user_code", usrCodesList.get(position));
                    startActivity(it1);
                }
            }
        });

        // A role stored for an earlier group does not apply here until this group's detail arrives.
        getSharedPreferences("group_owner", MODE_PRIVATE).edit().remove("group_role").commit();
        // The grid and the role stay at their defaults until this request's reply arrives.
        InitGroupDetailData(strGroupId);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker's reply (request 103, result 10003) carries the complete new member list, not
        // a difference. The grid is rebuilt from it, and the whole code list is then posted.
        if (requestCode == 103 && resultCode == 10003) {
            //获取传递回来的数据并展示到页面上
            psonNamesArr = data.getStringArrayListExtra("pson_names_array_list");
            String strPsonIDs = data.getStringExtra("psons_id");
            // psons_id loses its first and last character and all spaces; for example "[u1, u2]"
            // becomes "u1,u2". It must hold at least two characters, or substring throws.
            gPsonIDs = strPsonIDs.substring(1, strPsonIDs.length() - 1);
            gPsonIDs = gPsonIDs.replace(" ", "");

            usrCodesList = data.getStringArrayListExtra("pson_codes_array_list");
            List<String> imageList = data.getStringArrayListExtra("pson_heads_array_list");

            memberList.clear();
            // The loop runs over the image list and reads the code and name lists at the same
            // index, so those two must be at least as long.
            int iMemberSize = imageList.size();
            for (int i = 0; i < iMemberSize; i++) {
                String strCode = usrCodesList.get(i);
                String strUrl = imageList.get(i);
                String strName = psonNamesArr.get(i);
                SetMemberBean bean = new SetMemberBean(strCode, strUrl, strName);
                memberList.add(bean);
            }

            // The add and remove cells are appended again at the end, so the click handler's
            // last-two-positions rule still holds.
            SetMemberBean mb0 = new SetMemberBean("", ADD_IMG, "");
            SetMemberBean mb1 = new SetMemberBean("", DEL_IMG, "");
            memberList.add(mb0);
            memberList.add(mb1);
            mAdapter.notifyDataSetChanged();

            //更新群成员
            UpdateGroupOperation(gPsonIDs, gUsrCode, gGroupId);
        }
        // Request 502 is the rename screen opened from onClick, and only result 601 counts. The
        // label changes at once, and the new name is then posted.
        if (requestCode == 502 && resultCode == 601) {
            //改群名
            String strCnt = data.getStringExtra("content");
            txtGroupName.setText(strCnt);

            ChangGroupName(gGroupId, strCnt);
        }
    }

    /**
     * Loads the group's name, owner and members, and applies them to the screen and to the
     * group_owner preferences.
     */
    private void InitGroupDetailData(final String parmGroupId) {
        AsyncHttpUtils client = new AsyncHttpUtils(this);
        String url = ContentLink.URL_PATH + "/phone/groupDetail.action";

        RequestParams params = new RequestParams();
        params.put("group_id", parmGroupId);
        client.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // On 401 it exchanges the token and sends the same request again once. A repeat
                // 401 is not resent. The other requests in this class follow the same pattern.
                if (statusCode == 401 && !groupDetailRetried) {
                    groupDetailRetried = true;
                    //换取新Token
                    AsyncHttpUtils.ExchangeToken(GroupSetActivity.this);
                    //重新请求一次
                    InitGroupDetailData(parmGroupId);
                } else {
                    groupDetailRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                groupDetailRetried = false;
                // Only a 200 whose result field is 10000001 changes anything; other results are
                // ignored. A missing result field throws a JSONException, which is caught and
                // printed.
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.getString("result");
                        if (return_status.equalsIgnoreCase("10000001")) {
                            // If root is absent, optJSONObject gives null. The first optString
                            // call then throws a NullPointerException that the generic catch
                            // swallows, and the screen stays unchanged.
                            JSONObject jsonObj = jsonObject.optJSONObject("root");

                            String strGroupName = jsonObj.optString("group_name");
                            txtGroupName.setText(strGroupName);

                            //群主、普通成员
                            String strEmpCode = jsonObj.optString("emp_code");
                            SharedPreferences sp = getSharedPreferences("group_owner", MODE_PRIVATE);

                            SharedPreferences.Editor editor = sp.edit();
                            // The owner's code is stored whatever the role turns out to be.
                            editor.putString("group_owner_code", strEmpCode);
                            //将自己在群中的身份储存本地
                            if (strEmpCode.equalsIgnoreCase(gUsrCode)) {
                                editor.putString("group_role", "100");
                                txtMyRole.setText("群管理员");
                                btnDelGroup.setVisibility(View.VISIBLE);
                                btnExitGroup.setVisibility(View.GONE);
                                rllChGroupName.setEnabled(true);
                                ivJiantou.setVisibility(View.VISIBLE);
                            } else {
                                editor.putString("group_role", "200");
                                txtMyRole.setText("普通成员");
                                btnDelGroup.setVisibility(View.GONE);
                                btnExitGroup.setVisibility(View.VISIBLE);
                                rllChGroupName.setEnabled(false);
                                ivJiantou.setVisibility(View.GONE);
                            }
                            // commit writes synchronously, so the role is stored before the grid's
                            // click handler next reads it.
                            editor.commit();


                            //Display the picture on the home page of the group chat
                            JSONArray jsonArr = jsonObj.optJSONArray("users");
                            // A missing users array makes optJSONArray return null, and length
                            // throws. That is caught below, after the name and role have already
                            // been applied. An empty array leaves the current grid and lists as
                            // they were.
                            int iArrSize = jsonArr.length();
                            if (iArrSize != 0) {

                                memberList.clear();
                                psonNamesArr = new ArrayList<>();
                                usrCodesList = new ArrayList<>();
                                for (int i = 0; i < iArrSize; i++) {
                                    JSONObject jsonItemObj = jsonArr.optJSONObject(i);

                                    String strName = jsonItemObj.optString("user_name");
                                    String strHead = jsonItemObj.optString("user_img");
                                    String strCode = jsonItemObj.optString("user_code");

                                    // Names and codes are rebuilt here along with memberList.
                                    // The index mapping in the click handler relies on
                                    // these lists matching memberList.
                                    psonNamesArr.add(strName);
                                    usrCodesList.add(strCode);

                                    SetMemberBean bean = new SetMemberBean(strCode, strHead, strName);
                                    memberList.add(bean);

                                }
                                SetMemberBean mb0 = new SetMemberBean("", ADD_IMG, "");
                                SetMemberBean mb1 = new SetMemberBean("", DEL_IMG, "");

                                memberList.add(mb0);
                                memberList.add(mb1);

                                mAdapter.notifyDataSetChanged();
                            }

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

        // Each case opens either a confirmation dialog or the rename screen. No request is sent
        // until the user confirms or returns a name.
        switch (v.getId()) {
            case R.id.btn_del_group:
                // The dialog's confirm view sends the delete request and closes the dialog at
                // once, without waiting for the reply. The cancel view only closes it.
                View view_custom_dlg = LayoutInflater.from(GroupSetActivity.this).inflate(R.layout.dialog_del_grouchat_layout, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(GroupSetActivity.this, R.style.Theme_Transparent);
                builder.setView(view_custom_dlg);

                // show builds the dialog, displays it and returns it, so the inner listeners can
                // dismiss it.
                final Dialog dlg = builder.show();

                RelativeLayout rllCancel = (RelativeLayout) view_custom_dlg.findViewById(R.id.rll_cancel);
                rllCancel.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dlg.dismiss();
                    }
                });

                RelativeLayout rllSubmit = (RelativeLayout) view_custom_dlg.findViewById(R.id.rll_submit);
                rllSubmit.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //删除群组
                        DelGroup(gUsrCode, gGroupId);

                        dlg.dismiss();
                    }
                });
                break;
            case R.id.btn_exit_group:
                // Same dialog pattern as delete, but with the leave layout and ExitGroup on
                // confirm.
                View view_custom_dlg2 = LayoutInflater.from(GroupSetActivity.this).inflate(R.layout.dialog_exit_grouchat_layout, null);
                AlertDialog.Builder builder2 = new AlertDialog.Builder(GroupSetActivity.this, R.style.Theme_Transparent);
                builder2.setView(view_custom_dlg2);

                final Dialog dlg2 = builder2.show();

                RelativeLayout rllCancel2 = (RelativeLayout) view_custom_dlg2.findViewById(R.id.rll_cancel);
                rllCancel2.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dlg2.dismiss();
                    }
                });

                RelativeLayout rllSubmit2 = (RelativeLayout) view_custom_dlg2.findViewById(R.id.rll_submit);
                rllSubmit2.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //退出群组
                        ExitGroup(gUsrCode, gGroupId);

                        dlg2.dismiss();
                    }
                });
                break;

            case R.id.rll_change_group_name:
                // Passes the shown name for editing; the answer comes back to onActivityResult as
                // request 502.
                Intent it1 = new Intent(GroupSetActivity.this, GroupInfoInputActivity.class);
                it1.putExtra("input_data", txtGroupName.getText().toString());
                startActivityForResult(it1, 502);
                break;
        }

    }

    /**
     * Asks the server to delete the group on behalf of parmEmpCode. On success it opens the
     * conversation list; any other outcome shows nothing to the user.
     */
    private void DelGroup(final String parmEmpCode, final String parmGroupId) {
        AsyncHttpUtils client = new AsyncHttpUtils(this);
        String url = ContentLink.URL_PATH + "/phone/delGroup.action";

        RequestParams params = new RequestParams();
        params.put("emp_code", parmEmpCode);
        params.put("group_id", parmGroupId);

        client.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                if (statusCode == 401 && !delGroupRetried) {
                    delGroupRetried = true;
                    //换取新Token
                    AsyncHttpUtils.ExchangeToken(GroupSetActivity.this);
                    //重新请求一次
                    DelGroup(parmEmpCode, parmGroupId);
                } else {
                    delGroupRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                delGroupRetried = false;
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.getString("result");
                        if (return_status.equalsIgnoreCase("10000001")) {
                            //跳到消息界面
                            Intent intent = new Intent(getBaseContext(), ConversationListActivity.class);
                            // CLEAR_TOP brings an existing conversation list instance forward and
                            // finishes the activities above it in its task.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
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
     * Posts the complete comma-separated member code list for the group. It is called after the
     * grid already shows the new members, so both failure paths toast and reload the detail to
     * show the server's list again.
     */
    private void UpdateGroupOperation(final String parmGroupMembersCode, final String parmEmpCode, final String parmGroupID) {
        AsyncHttpUtils client = new AsyncHttpUtils(this);
        String url = ContentLink.URL_PATH + "/phone/updateGroup.action";

        RequestParams params = new RequestParams();
        params.put("userCodes", parmGroupMembersCode);
        params.put("emp_code", parmEmpCode);
        params.put("group_id", parmGroupID);

        client.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                if (statusCode == 401 && !updateGroupRetried) {
                    updateGroupRetried = true;
                    //换取新Token
                    AsyncHttpUtils.ExchangeToken(GroupSetActivity.this);
                    //重新请求一次
                    UpdateGroupOperation(parmGroupMembersCode, parmEmpCode, parmGroupID);
                } else {
                    // Final failure: the single retry has been used, or the status was not 401.
                    updateGroupRetried = false;
                    ToastUtils.showToast(getBaseContext(), "群成员更新失败!");
                    InitGroupDetailData(parmGroupID);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                updateGroupRetried = false;
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.getString("result");
                        // Success needs no action, because the grid already shows the new list.
                        if (return_status.equalsIgnoreCase("10000001")) {
                        } else {
                            ToastUtils.showToast(getBaseContext(), "群成员更新失败!");
                            InitGroupDetailData(parmGroupID);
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
     * Same flow as DelGroup, but against the leave endpoint. On success the user is taken to the
     * conversation list.
     */
    private void ExitGroup(final String parmEmpCode, final String parmGroupId) {
        AsyncHttpUtils client = new AsyncHttpUtils(this);
        String url = ContentLink.URL_PATH + "/phone/leaveGroup.action";

        RequestParams params = new RequestParams();
        params.put("emp_code", parmEmpCode);
        params.put("group_id", parmGroupId);

        client.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                if (statusCode == 401 && !exitGroupRetried) {
                    exitGroupRetried = true;
                    //换取新Token
                    AsyncHttpUtils.ExchangeToken(GroupSetActivity.this);
                    //重新请求一次
                    ExitGroup(parmEmpCode, parmGroupId);
                } else {
                    exitGroupRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                exitGroupRetried = false;
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.getString("result");
                        if (return_status.equalsIgnoreCase("10000001")) {
                            //跳到消息界面
                            Intent intent = new Intent(getBaseContext(), ConversationListActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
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
     * Posts the new name. On success it toasts and refreshes RongIM's cached info for this group
     * with the new name and a null portrait. The label already shows the new name, and nothing
     * here changes it back on failure.
     */
    private void ChangGroupName(final String parmGroupId, final String parmGroupNewName) {
        AsyncHttpUtils client = new AsyncHttpUtils(this);
        String url = ContentLink.URL_PATH + "/phone/groupNameChange.action";

        RequestParams params = new RequestParams();
        params.put("group_id", parmGroupId);
        params.put("group_name", parmGroupNewName);

        client.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                if (statusCode == 401 && !changeNameRetried) {
                    changeNameRetried = true;
                    //换取新Token
                    AsyncHttpUtils.ExchangeToken(GroupSetActivity.this);
                    //重新请求一次
                    ChangGroupName(parmGroupId, parmGroupNewName);
                } else {
                    changeNameRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                changeNameRetried = false;
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.getString("result");
                        if (return_status.equalsIgnoreCase("10000001")) {
                            ToastUtils.showToast(getBaseContext(), "群名修改成功!");
                            RongIM.getInstance().refreshGroupInfoCache(new Group(parmGroupId, parmGroupNewName, null));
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishActivity();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sets result 101 with the trimmed label text under title, so the caller receives any rename
     * made here, then ends the screen.
     */
    private void finishActivity() {
        //返回当前群名
        Intent intent = new Intent();
        intent.putExtra("title", txtGroupName.getText().toString().trim());
        setResult(101, intent);

        this.finish();
    }
}
