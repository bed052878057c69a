/*
 * Shows one application's details read-only, with its approvers' opinions and its readers'
 * replies, and lets the user send a reply. When the view is created, a ReplyUtil callback is built
 * first; then the apply_id and person_code arguments are stored and the detail request is posted.
 * The response fills the text fields, the approver list and the reader list, and locks the inputs.
 * Tapping the OK row opens ReplyDialogActivity, and its result is sent through ReplyUtil; a
 * successful send reloads the details with the stored IDs, and destroying the fragment broadcasts
 * an action for any registered receiver.
 */
package cn.nj.suberbtechoa.archives.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.Dictionary;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.apply.adapter.ReaderListAdapter;
import cn.nj.suberbtechoa.approval.adapter.RelayListAdapter;
import cn.nj.suberbtechoa.archives.ReplyDialogActivity;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.ReplyUtil;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.widget.MyListView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener only for the OK row, which starts the reply flow; the back arrow has
 * its own anonymous listener.
 */
public class AYinzhangDetail_F extends Fragment implements View.OnClickListener {

    /**
     * Inflated once and kept, so a later onCreateView returns the same view with its loaded data
     * and sends no new request.
     */
    private View layout;

    private MyListView lv;
    private MyListView lv2;

    private RelayListAdapter adapter;
    private ReaderListAdapter readeradapter;

    /**
     * Holds only the approvers whose advice is non-empty, rebuilt on each successful load.
     */
    private List<Map<String, String>> relayData;
    /**
     * One map per reader, rebuilt on each successful load that contains a readers array.
     */
    private List<Map<String, String>> readerData;

    RelativeLayout rllTime, rllSelectLeader;
    TextView txtArchives, txtPson, txtDept, txtTime, txtLeaderName;
    EditText etReason, etBeizhu;
    RelativeLayout rllOK;
    ImageView ivArrow;
    long gLTime = 0;
    TextView txt_pson_time;

    /**
     * Set in initView and reused both when a sent reply triggers a reload and as the apply ID
     * passed to sendHuiZhi.
     */
    private String thisApplyID;

    private String thisPsonCode;

    /**
     * Shared by every InitData call so a 401 is resent only once; any success, and any failure
     * that is not resent, clears it so a later load may retry again.
     */
    private boolean tokenRetried = false;

    private ReplyUtil replyUtil;

    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * Compared in onActivityResult as this.requestCode, because that method's parameter has the
     * same name.
     */
    private int requestCode = 700;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (layout != null) {
            return layout;
        }
        layout = inflater.inflate(R.layout.a_yinzhang_detail_f, container, false);
        // Must run before initView so replyUtil exists before the OK row can be tapped and a reply
        // result can arrive.
        returnValue();
        initView();
        return layout;
    }

    private void initView() {
        Bundle arguments = getArguments();
        String strApplyID = "";
        String strPsonCode = "";
        // Without arguments both IDs stay empty strings; with arguments but a missing key,
        // getString gives null and that is what gets posted.
        if (arguments != null) {
            strApplyID = arguments.getString("apply_id");
            strPsonCode = arguments.getString("person_code");
        }
        thisApplyID = strApplyID;
        thisPsonCode = strPsonCode;
        txt_pson_time= (TextView) layout.findViewById(R.id.txt_pson_time);
        txtArchives = (TextView) layout.findViewById(R.id.txt_archives_name);
        txtPson = (TextView) layout.findViewById(R.id.txt_apply_name);
        txtDept = (TextView) layout.findViewById(R.id.txt_depmnt_name);
        rllTime = (RelativeLayout) layout.findViewById(R.id.rll_time);
        txtTime = (TextView) layout.findViewById(R.id.txt_time);
        etReason = (EditText) layout.findViewById(R.id.et_reason_name);
        etBeizhu = (EditText) layout.findViewById(R.id.et_checkin_beizhu);
        rllSelectLeader = (RelativeLayout) layout.findViewById(R.id.rll_select_leader);
        rllOK = (RelativeLayout) layout.findViewById(R.id.rll_ok);
        rllOK.setOnClickListener(this);
        // Starts visible; only a non-empty readers array can hide it, so a response without
        // readers leaves the reply button shown.
        rllOK.setVisibility(View.VISIBLE);
        txtLeaderName = (TextView) layout.findViewById(R.id.tv_value_type);
        ivArrow = (ImageView) layout.findViewById(R.id.iv_arrow);
        ImageView img_back = (ImageView) layout.findViewById(R.id.imgBack);
        img_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        lv = (MyListView) layout.findViewById(R.id.lv_shenpi);
        lv2 = (MyListView) layout.findViewById(R.id.lv_cundang);
        //隐藏选择审批人
        layout.findViewById(R.id.rll_leader_name).setVisibility(View.GONE);
        //加载数据
        InitData(strApplyID, strPsonCode);

    }

    /**
     * Posts apply_Id and emp_code to the detail endpoint; the handler runs on the UI thread and
     * writes straight into the views, so it must only be called after initView has bound them.
     */
    private void InitData(final String parmApplyId, final String parmEmpCode) {
        AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
        String url = ContentLink.URL_PATH + "/phone/sendDetail.action";
        RequestParams params = new RequestParams();
        params.put("apply_Id", parmApplyId);
        params.put("emp_code", parmEmpCode);
        client.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // A 401 response triggers a token exchange and reissues the same request with
                // the same parameters, once; a second 401 in a row is not resent.
                if (statusCode == 401 && !tokenRetried) {
                    tokenRetried = true;
                    AsyncHttpUtils.ExchangeToken(getActivity());
                    InitData(parmApplyId, parmEmpCode);
                } else {
                    // Clearing here lets the next independent load get its own single retry.
                    tokenRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                tokenRetried = false;
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(retData);
                        // getString throws if "result" is absent, which lands in the JSONException
                        // catch and leaves the views unchanged.
                        String return_status = jsonObject.getString("result");
                        jsonObject.getString("message");
                        // Any result other than this code is ignored, so the screen keeps its
                        // current or empty content.
                        if (return_status.equalsIgnoreCase("10000001")) {
                            JSONObject jsonObj = jsonObject.optJSONObject("root");
                            String strArchiver = jsonObj.optString("sender");
                            String strEmpName = jsonObj.optString("emp_name");
                            String strDept = jsonObj.optString("dept_name");
                            String strApplyTime = jsonObj.optString("create_time");
                            String strBeginTime = jsonObj.optString("s_time");
                            String strReason = jsonObj.optString("apply_main");
                            String strBeizhu = jsonObj.optString("apply_remark");
                            JSONArray jsonPassArr = jsonObj.optJSONArray("passers");
                            String[] tmpArr = null;
                            int iPassArrLen = jsonPassArr.length();
                            //设置申请时间
                            txt_pson_time.setText(strApplyTime);
                            String strLeaderName = "";
                            if (iPassArrLen != 0) {
                                tmpArr = new String[iPassArrLen];
                                for (int i = 0; i < iPassArrLen; i++) {
                                    JSONObject jsonPassObj = jsonPassArr.getJSONObject(i);
                                    tmpArr[i] = jsonPassObj.optString("apply_passer_name");
                                }
                                // Names are joined in reverse order with " , ", e.g. passers [A,
                                // B, C] give "C , B , A".
                                for (int j = iPassArrLen - 1; j >= 0; j--) {
                                    strLeaderName += tmpArr[j];
                                    if (j != 0) {
                                        strLeaderName += " , ";
                                    }
                                }
                                // 审批数据
                                relayData = new ArrayList<Map<String, String>>();
                                boolean isShowPassTitle = false;
                                // Hidden first and shown again below only if at least one approver
                                // gave advice.
                                layout.findViewById(R.id.rll_section_2).setVisibility(View.GONE);
                                for (int i = 0; i < iPassArrLen; i++) {
                                    JSONObject jsonPassObj = jsonPassArr.getJSONObject(i);
                                    String strPassUpdateTime = jsonPassObj.optString("update_time");
                                    String strPassPerson = jsonPassObj.optString("apply_passer_name");
                                    String strPassDept = jsonPassObj.optString("apply_dept_name");
                                    String strPassAdvice = jsonPassObj.optString("apply_passer_main");
                                    Map<String, String> map = new HashMap<>();
                                    map.put("passer_time",strPassUpdateTime);
                                    map.put("passer_person",strPassPerson );
                                    map.put("passer_dept", strPassDept);
                                    map.put("passer_advice",strPassAdvice);
                                    if (!isShowPassTitle && !TextUtils.isEmptyString(strPassAdvice)) {
                                        isShowPassTitle = true;
                                    }
                                    // Approvers without advice are left out of the list but still
                                    // appear in the joined leader names.
                                    if (!TextUtils.isEmptyString(strPassAdvice)) {
                                        relayData.add(map);
                                    }
                                }
                                if (isShowPassTitle) {
                                    layout.findViewById(R.id.rll_section_2).setVisibility(View.VISIBLE);
                                } else {
                                    layout.findViewById(R.id.rll_section_2).setVisibility(View.GONE);
                                }
                                adapter = new RelayListAdapter(
                                        getActivity(), relayData);
                                lv.setAdapter(adapter);
                            }
                            // 存档数据
                            JSONArray jsonReaderArr = jsonObj.optJSONArray("readers");
                            int iReaderArrLen = jsonReaderArr.length();
                            boolean isShowReaderBtn = true;
                            readerData = new ArrayList<Map<String, String>>();
                            if (iReaderArrLen != 0) {
                                for (int i = 0; i < iReaderArrLen; i++) {
                                    JSONObject jsonReaderObj = jsonReaderArr.getJSONObject(i);
                                    String readerName = jsonReaderObj.optString("readerName");
                                    String create_time = jsonReaderObj.optString("create_time");
                                    String readed = jsonReaderObj.optString("readed");
                                    String replyContent = jsonReaderObj.optString("replyContent");
                                    String replyStatus = jsonReaderObj.optString("replyStatus");
                                    String reply_time = jsonReaderObj.optString("reply_time");
                                    Map<String, String> map = new HashMap<>();
                                    map.put("readerName",readerName);
                                    map.put("create_time", create_time);
                                    map.put("readed", readed);
                                    map.put("replyContent", replyContent);
                                    map.put("replyStatus",replyStatus);
                                    map.put("reply_time", reply_time);
                                    String reader_code = jsonReaderObj.optString("reader_code");

                                    // The stored user code defaults to an empty string when
                                    // absent, so a reader entry with an empty reader_code would
                                    // match.
                                    SharedPreferences sp = getActivity().getSharedPreferences("myuser", getActivity().MODE_PRIVATE);
                                    String strUsrCode = sp.getString("my_user_code", "");
                                    // The current user's unread entry is shown as read by changing
                                    // only the local map; nothing is sent to the server here.
                                    if (reader_code.equals(strUsrCode) && "0".equals(readed)) {
                                        map.put("readed", "1");
                                    }
                                    // Once any reader has replied the flag stays false, e.g.
                                    // replies ["", "ok", ""] hide the button.
                                    if (isShowReaderBtn) {
                                        if (!TextUtils.isEmptyString(replyContent)) {
                                            // 不显示批阅按钮
                                            isShowReaderBtn = false;
                                        }
                                    }
                                    readerData.add(map);
                                }
                                if (isShowReaderBtn) {
                                    rllOK.setVisibility(View.VISIBLE);
                                } else {
                                    rllOK.setVisibility(View.GONE);
                                }
                                readeradapter = new ReaderListAdapter(
                                        getActivity(), readerData, Dictionary.YINZHANG);
                                lv2.setAdapter(readeradapter);
                            }
                            // Each field is disabled so the shared form layout becomes
                            // display-only, and the arrow that hints at a picker is removed.
                            rllTime.setEnabled(false);
                            etReason.setEnabled(false);
                            etBeizhu.setEnabled(false);
                            etBeizhu.setHint("");
                            rllSelectLeader.setEnabled(false);
                            ivArrow.setVisibility(View.GONE);
                            txtArchives.setText(strArchiver);
                            txtPson.setText(strEmpName);
                            txtDept.setText(strDept);
                            txtTime.setText(strBeginTime);
                            // Html.fromHtml treats plain newlines as spaces, so each newline
                            // becomes a break tag, e.g. "a\nb" renders as two lines.
                            strReason = strReason.replace("\n", "<br>");
                            etReason.setText(Html.fromHtml(strReason));
                            // The literal text null, in any case, is shown as an empty remark
                            // instead of being printed.
                            if (strBeizhu.equalsIgnoreCase("null")) {
                                etBeizhu.setText("");
                            } else {
                                strBeizhu = strBeizhu.replace("\n", "<br>");
                                etBeizhu.setText(Html.fromHtml(strBeizhu));
                            }
                            // Stays empty when there are no passers, since the name loop only runs
                            // for a non-empty array.
                            txtLeaderName.setText(strLeaderName);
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
        // The result comes back through onActivityResult, matched by the same request code.
        Intent intent = new Intent(getActivity(), ReplyDialogActivity.class);
        startActivityForResult(intent, requestCode);
    }

    private void returnValue() {
        replyUtil = new ReplyUtil(getActivity(), new ReplyUtil.ReadonSuccess() {
            @Override
            public void onSuccess(String return_status) {
                // Only this result code reloads the details, so the reader list and button
                // visibility reflect the reply just sent; other codes change nothing.
                if (return_status.equalsIgnoreCase("10000001")) {
                    InitData(thisApplyID, thisPsonCode);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the request code and the dialog's own result code must match, so a cancelled or
        // unrelated result sends nothing.
        if (requestCode == this.requestCode && resultCode == ReplyDialogActivity.resultCode) {
            String gPsonCode = data.getStringExtra("gPsonCode");
            String content = data.getStringExtra("content");
            // The person code comes from the dialog result, not from the person_code argument,
            // while the apply ID is the one stored at load time.
            replyUtil.sendHuiZhi(thisApplyID, gPsonCode, content);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Sent on every destroy, whether or not a reply was made.
        sendBroadcast();
    }

    private void sendBroadcast() {
        // The action string must match the filter of whichever receiver listens for it, or the
        // broadcast reaches nothing.
        Intent intent = new Intent("archivesapplyactivity.broadcast.action");
        getActivity().sendBroadcast(intent);
    }
}
