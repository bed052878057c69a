/*
 * Loads one application's details from the server by its id and lets the current user approve,
 * reject or forward it. onCreateView inflates the layout once. initView reads the fragment
 * arguments and starts InitData, and initFileView then creates the attachment lists that the
 * detail response fills. The agree and reject rows open the same dialog layout and call Submit
 * with pass flag "1" or "2". The forward row opens RelayDialogActivity, and its result is
 * submitted with flag "3". The archive-person picker writes psonNamesArr, usrCodesList,
 * strLeaderName and gLeaderCode, which the agree dialog reads back when it submits.
 */
package cn.nj.suberbtechoa.approval.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.Dictionary;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.apply.adapter.ReaderListAdapter;
import cn.nj.suberbtechoa.approval.MultipleListActivity;
import cn.nj.suberbtechoa.approval.RelayDialogActivity;
import cn.nj.suberbtechoa.approval.adapter.RelayListAdapter;
import cn.nj.suberbtechoa.file.adapter.FileAdapter;
import cn.nj.suberbtechoa.file.adapter.ImageAdapter;
import cn.nj.suberbtechoa.model.Filepaths;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.ImageType;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.MyListView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is the click listener for the agree, reject and forward rows, and onClick tells
 * them apart by view id.
 */
public class FeeApprovalDetail_F extends Fragment implements OnClickListener {

    /**
     * Assigned each time the agree dialog opens, so it points at the field in the latest dialog.
     * onActivityResult checks it for null because a picker result can arrive before any dialog has
     * been opened.
     */
    private TextView tv_value_type;
    TextView txtDept, txtPson, txtType, txtMoneyNums, txtTime, txtReason,
            txtBeizhu;
    RelativeLayout rllAgree, rllRelay, rllReject, rll_send_pson_name;
    RelativeLayout rllSect1, rllSect2;
    LinearLayout llOperation;
    private View layout;
    private MyListView lv2;
    MyListView lvShenPi;
    RelayListAdapter adapter = null;
    private List<Map<String, String>> relayData = null;
    private List<Map<String, String>> readerData;
    private ReaderListAdapter readeradapter;
    TextView txt_send_pson_name;
    /**
     * gApplyID, gShenpiPson and gUsrCode come from the arguments. gEmpCode is set only from the
     * detail response's emp_code, so it stays null until InitData succeeds; it is later sent as
     * sender_code, passed to the relay screen and checked against picked codes.
     */
    String gApplyID = "", gShenpiPson = "", gLeaderCode = "", gUsrCode = "",
            gEmpCode;
    /**
     * Comma-joined names from the last picker result. They are shown in the agree dialog and
     * handed to Submit as its last argument.
     */
    private String strLeaderName;
    /**
     * Read from the "isApprovalWorkFlow" argument. When true, the relay row and the dialog's
     * leader row are hidden and Submit posts to the userDefined endpoint.
     */
    Boolean isWorkFlow;
    /**
     * requestCode is matched against the literal 1000 in onActivityResult for the relay screen;
     * requestCode2 is matched by field for the person picker.
     */
    private int requestCode = 1000, requestCode2 = 3000;
    private int type = 0;
    /**
     * Turned false when the "type" argument is 1, and passed to both attachment adapters as their
     * third constructor argument.
     */
    private boolean isDo = true;
    /**
     * Parallel lists of picked names and user codes. They are handed to the picker as its starting
     * selection and replaced by the lists it returns.
     */
    List<String> psonNamesArr = new ArrayList<String>();
    List<String> usrCodesList = new ArrayList<String>();

    /**
     * Only "1" and "2" change visibility below; any other value leaves the layout's own defaults.
     */
    String strApplyFlag = ""; // 1表示待审批，2表示其它
    private MyListView lv_fujian;
    /**
     * Backing lists of imageAdapter and fileAdapter. The detail callback appends to them and then
     * notifies the adapters, so the lists must not be replaced after the adapters are built.
     */
    private List<Filepaths> imageList, fileList;
    private GridView gv;
    private ImageAdapter imageAdapter;
    private RelativeLayout add_image, add_file;
    private FileAdapter fileAdapter;
    /**
     * Passed to Submit as parmCundang; each picker result resets it to an empty string.
     */
    private String cundangId;
    /**
     * One flag per request kind, so a 401 leads to a single token exchange and resend for that
     * request; success or a later failure clears the flag again.
     */
    private boolean initDataRetried = false, submitRetried = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The inflated view is kept in layout and returned when the view is recreated, so initView
        // and InitData run only once per fragment instance.
        if (layout != null) {
            return layout;
        }

        layout = inflater.inflate(R.layout.fee_approval_detail_f, container, false);

        // InitData is started inside initView, but its reply is handled in a callback;
        // initFileView creates the lists and adapters that this callback later fills.
        initView();
        initFileView();
        return layout;
    }

    private void initView() {
        Bundle bundle = getArguments();
        String strApplyID = "";
        // Without arguments, strApplyID stays empty and the detail request is sent with an empty
        // apply_Id.
        if (bundle != null) {
            strApplyID = bundle.getString("apply_id");
            gApplyID = strApplyID;
            isWorkFlow = bundle.getBoolean("isApprovalWorkFlow");
            strApplyFlag = bundle.getString("apply_flag");
            gShenpiPson = bundle.getString("shenpi_usr");
            gUsrCode = bundle.getString("usr_code");
            type = bundle.getInt("type");
            // Only the value 1 changes isDo; any other type, including a missing key (0), keeps it
            // true.
            if (type == 1) {
                isDo = false;
            }
        }

        rllSect1 = (RelativeLayout) layout.findViewById(R.id.rll_section_1);
        rllSect2 = (RelativeLayout) layout.findViewById(R.id.rll_section_2);

        rll_send_pson_name = (RelativeLayout) layout.findViewById(R.id.rll_send_pson_name);

        txtDept = (TextView) layout.findViewById(R.id.txt_depmnt_name);
        txtPson = (TextView) layout.findViewById(R.id.txt_pson_name);
        txtType = (TextView) layout.findViewById(R.id.txt_type_name);
        txt_send_pson_name = (TextView) layout.findViewById(R.id.txt_send_pson_name);
        txtMoneyNums = (TextView) layout.findViewById(R.id.txt_money);
        txtTime = (TextView) layout.findViewById(R.id.txt_time);
        txtReason = (TextView) layout.findViewById(R.id.txt_reason_name);
        txtBeizhu = (TextView) layout.findViewById(R.id.txt_checkin_beizhu);

        llOperation = (LinearLayout) layout.findViewById(R.id.ll_operation);

        rllAgree = (RelativeLayout) layout.findViewById(R.id.rll_agree);
        rllAgree.setOnClickListener(this);

        rllReject = (RelativeLayout) layout.findViewById(R.id.rll_reject);
        rllReject.setOnClickListener(this);

        rllRelay = (RelativeLayout) layout.findViewById(R.id.rll_reforward_relay);
        rllRelay.setOnClickListener(this);

        // The forward button is offered only for applications outside the user-defined workflow.
        if (!isWorkFlow) {
            rllRelay.setVisibility(View.VISIBLE);
        } else {
            rllRelay.setVisibility(View.GONE);
        }

        // Both known flags show the two sections; only "1" also shows the agree, reject and
        // forward bar.
        if (strApplyFlag.equalsIgnoreCase("1")) {
            // 该申请表示待审批
            llOperation.setVisibility(View.VISIBLE);
            rllSect1.setVisibility(View.VISIBLE);
            rllSect2.setVisibility(View.VISIBLE);
        } else if (strApplyFlag.equalsIgnoreCase("2")) {
            // 该申请表示其它
            llOperation.setVisibility(View.GONE);
            rllSect1.setVisibility(View.VISIBLE);
            rllSect2.setVisibility(View.VISIBLE);
        }

        // lvShenPi lists the approval history and lv2 lists the readers; both get their adapters
        // from the detail response.
        lvShenPi = (MyListView) layout.findViewById(R.id.lv_shenpi);

        lv2 = (MyListView) layout.findViewById(R.id.lv_cundang);

        InitData(strApplyID);
    }


    /**
     * Builds empty image and file lists with their adapters so the detail response can append
     * attachments and call notifyDataSetChanged.
     */
    private void initFileView() {
        imageList = new ArrayList<Filepaths>();
        gv = (GridView) layout.findViewById(R.id.gv_image);
        imageAdapter = new ImageAdapter(getActivity(), imageList, isDo);
        gv.setAdapter(imageAdapter);

        fileList = new ArrayList<Filepaths>();
        lv_fujian = (MyListView) layout.findViewById(R.id.lv_file);
        fileAdapter = new FileAdapter(getActivity(), fileList, isDo);
        lv_fujian.setAdapter(fileAdapter);
        add_image = (RelativeLayout) layout.findViewById(R.id.btn_add_image);
        add_file = (RelativeLayout) layout.findViewById(R.id.btn_add_file);

        // INVISIBLE rather than GONE keeps the space of the add buttons while stopping new
        // attachments from being added on this screen.
        add_image.setVisibility(View.INVISIBLE);
        add_file.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rll_agree:

                // The agree dialog is a custom view; its listeners are wired after show(), using
                // the Dialog that builder.show() returns so the inner handlers can dismiss it.
                View view_custom_dlg = LayoutInflater.from(getActivity())
                        .inflate(R.layout.dialog_shenpi_layout, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                        R.style.Theme_Transparent);

                builder.setView(view_custom_dlg);

                final Dialog dlg = builder.show();

                final EditText etAdvice = (EditText) view_custom_dlg
                        .findViewById(R.id.et_shengpi_name);
                TextView txtPasser = (TextView) view_custom_dlg
                        .findViewById(R.id.txt_shengpiren_name);

                // ///////////设置自定义view的各种控件上的显示值
                etAdvice.setHint(getResources().getString(
                        R.string.edittext_hini_tongyi));
                // Shows the approver name received in the fragment arguments.
                txtPasser.setText(gShenpiPson);

                RelativeLayout rllCancel = (RelativeLayout) view_custom_dlg
                        .findViewById(R.id.rll_cancel);
                rllCancel.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel empties the lists handed to the picker, so it reopens with
                        // nothing preselected, and forgets the picked names and codes.
                        if (psonNamesArr != null) {
                            psonNamesArr.clear();
                        }
                        if (usrCodesList != null) {
                            usrCodesList.clear();
                        }
                        strLeaderName = "";
                        gLeaderCode = "";
                        dlg.dismiss();
                    }
                });
                RelativeLayout rllSubmit = (RelativeLayout) view_custom_dlg
                        .findViewById(R.id.rll_submit);
                // Submits pass flag "1" with the advice text, the picked leader codes and names
                // from the last picker result, and cundangId. The dialog closes right after the
                // request is started, without waiting for the reply.
                rllSubmit.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String strAdvice = etAdvice.getText().toString();
                        if ("".equals(tv_value_type.getText().toString())) {
                        }
                        Submit(gApplyID, "1", strAdvice, gLeaderCode, gUsrCode, cundangId, strLeaderName);
                        dlg.dismiss();
                    }
                });

                RelativeLayout rll_select_leader = (RelativeLayout) view_custom_dlg.findViewById(R.id.rll_select_leader);
                RelativeLayout rll_leader_name = (RelativeLayout) view_custom_dlg.findViewById(R.id.rll_leader_name);
                // In workflow mode the archive-person row is hidden, so gLeaderCode stays as the
                // picker last left it, which is empty unless a selection was made earlier.
                if (isWorkFlow) {
                    rll_leader_name.setVisibility(View.GONE);
                }
                // Redisplays an earlier accepted selection, so reopening the dialog keeps the
                // picked names visible.
                tv_value_type = (TextView) view_custom_dlg.findViewById(R.id.tv_value_type);
                if (!TextUtils.isEmptyString(strLeaderName)) {
                    tv_value_type.setText(strLeaderName);
                }

                rll_select_leader.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker gets the current names and codes as its starting selection
                        // and replies under requestCode2; the ArrayList casts hold because both
                        // lists start as ArrayList and getStringArrayListExtra returns ArrayList.
                        Intent it = new Intent(getActivity(), MultipleListActivity.class);
                        it.putExtra("isAll", false);
                        it.putExtra("title", "选择存档人");
                        it.putExtra("type", "add_member");
                        it.putExtra("mov", "y");
                        it.putStringArrayListExtra("pson_names_array", (ArrayList<String>) psonNamesArr);
                        it.putStringArrayListExtra("pson_code_array", (ArrayList<String>) usrCodesList);
                        startActivityForResult(it, requestCode2);
                    }
                });
                break;
            // The reject dialog reuses the same layout, but its leader row and separator line are
            // hidden, so no archive person can be picked.
            case R.id.rll_reject:
                View view_custom_dlg2 = LayoutInflater.from(getActivity())
                        .inflate(R.layout.dialog_shenpi_layout, null);

                AlertDialog.Builder builder2 = new AlertDialog.Builder(
                        getActivity(), R.style.Theme_Transparent);

                builder2.setView(view_custom_dlg2);

                final Dialog dlg2 = builder2.show();

                final EditText etAdvice2 = (EditText) view_custom_dlg2
                        .findViewById(R.id.et_shengpi_name);
                TextView txtPasser2 = (TextView) view_custom_dlg2
                        .findViewById(R.id.txt_shengpiren_name);
                txtPasser2.setText(gShenpiPson);
                etAdvice2.setHint(getResources().getString(
                        R.string.edittext_hini_jujue));
                RelativeLayout rllCancel2 = (RelativeLayout) view_custom_dlg2
                        .findViewById(R.id.rll_cancel);
                rllCancel2.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dlg2.dismiss();
                    }
                });
                RelativeLayout rllSubmit2 = (RelativeLayout) view_custom_dlg2
                        .findViewById(R.id.rll_submit);
                rllSubmit2.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String strAdvice2 = etAdvice2.getText().toString();
                        // Reject sends pass flag "2" with an empty leader code, which makes Submit
                        // leave out apply_passer_code.
                        Submit(gApplyID, "2", strAdvice2, "", gUsrCode, "", "");
                        dlg2.dismiss();
                    }
                });

                RelativeLayout rll_leader_name2 = (RelativeLayout) view_custom_dlg2.findViewById(R.id.rll_leader_name);
                rll_leader_name2.setVisibility(View.GONE);

                RelativeLayout layout_line = (RelativeLayout) view_custom_dlg2.findViewById(R.id.layout_line);
                layout_line.setVisibility(View.GONE);
                break;
            // Forwarding is chosen in RelayDialogActivity, which receives the applicant's code;
            // its result comes back to onActivityResult under request code 1000.
            case R.id.rll_reforward_relay:
                Intent intent = new Intent(getActivity(),
                        RelayDialogActivity.class);
                intent.putExtra("empCode", gEmpCode);
                startActivityForResult(intent, requestCode);
                break;
        }
    }

    /**
     * 根据申请ID获取明细数据
     *
     * @param parmApplyID
     */
    private void InitData(final String parmApplyID) {
        // Posts the apply id to applyDetail.action and, on a parsed reply, fills the header
        // fields, approval history, readers and attachments.
        AsyncHttpUtils client = new AsyncHttpUtils(getActivity());

        String url = ContentLink.URL_PATH + "/phone/applyDetail.action";

        RequestParams params = new RequestParams();

        params.put("apply_Id", parmApplyID);

        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // On 401 the token is exchanged and the same request is sent again once. A second
                // 401 in a row is not retried.
                if (statusCode == 401 && !initDataRetried) {
                    initDataRetried = true;
                    AsyncHttpUtils.ExchangeToken(getActivity());
                    // The retry reuses the same apply id; initDataRetried is already true, so a
                    // second 401 falls into the else branch.
                    InitData(parmApplyID);
                } else {
                    initDataRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                // Any success clears the retry flag, so a later 401 can be retried again.
                initDataRetried = false;
                if (statusCode == 200) {

                    // The body is decoded with the platform default charset.
                    String retData = new String(responseBody);

                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(retData);

                        String return_status = jsonObject.getString("result");

                        String return_info = jsonObject.getString("message");

                        // The result string selects the branch: "10000002" reports the
                        // cancellation, notifies the list and closes the screen; "10000001" fills
                        // the page; "10000003" shows the server message; any other result changes
                        // nothing.
                        if (return_status.equalsIgnoreCase("10000002")) {
                            ToastUtils.showToast(getActivity(), "该申请已撤销");
                            Intent intent = new Intent(
                                    "waitapproval.broadcast.action");
                            // Uses the same broadcast action as a successful Submit, so the
                            // waiting-approval list can refresh itself.
                            getActivity().sendBroadcast(intent);
                            getActivity().finish();
                        } else if (return_status.equalsIgnoreCase("10000001")) {
                            // optString returns an empty string for missing keys, so absent fields
                            // display as blank instead of throwing.
                            JSONObject jsonObj = jsonObject.optJSONObject("root");

                            String strDept = jsonObj.optString("dept_name");
                            String strEmpName = jsonObj.optString("emp_name");
                            String strEmpCode = jsonObj.optString("emp_code");
                            // Stored for later use: sender_code in Submit, the relay screen's
                            // extra, and the check on picked archive persons.
                            gEmpCode = strEmpCode;
                            String strType = jsonObj.optString("apply_type");
                            String strMoney = jsonObj.optString("apply_money");
                            String strTime = jsonObj.optString("create_time");
                            String strReason = jsonObj.optString("apply_main");
                            String strBeizhu = jsonObj.optString("apply_remark");

                            String sendPsonName = jsonObj.optString("forward_object_name");

                            String strShenpiResult = jsonObj.optString("pass");

                            if (strShenpiResult.equalsIgnoreCase("1") || strShenpiResult.equalsIgnoreCase("2")
                                    || !strShenpiResult.equalsIgnoreCase("3")) {
                            }
                            // The forward-target row appears only when the response names someone.
                            if (!TextUtils.isEmptyString(sendPsonName)) {
                                txt_send_pson_name.setText(sendPsonName);
                                rll_send_pson_name.setVisibility(View.VISIBLE);
                            } else {
                                rll_send_pson_name.setVisibility(View.GONE);
                            }
                            // Passers with empty advice are dropped, and section 2 is shown only
                            // if at least one passer has advice. For example, advices "", "OK", ""
                            // give a list with one entry and a visible section; all-empty advice
                            // hides the section.
                            JSONArray jsonPassArray = jsonObj
                                    .optJSONArray("passers");
                            int iArrPassSize = jsonPassArray.length();
                            relayData = new ArrayList<Map<String, String>>();
                            if (iArrPassSize != 0) {
                                boolean isShowPassTitle = false;
                                for (int i = 0; i < iArrPassSize; i++) {
                                    JSONObject jsonPassItemObj = jsonPassArray
                                            .optJSONObject(i);
                                    String strPassUpdateTime = jsonPassItemObj
                                            .optString("update_time");
                                    String strPassPerson = jsonPassItemObj
                                            .optString("apply_passer_name");
                                    String strPassDept = jsonPassItemObj
                                            .optString("apply_dept_name");
                                    String strPassAdvice = jsonPassItemObj
                                            .optString("apply_passer_main");

                                    Map<String, String> map = new HashMap<String, String>();
                                    map.put("passer_time", strPassUpdateTime);
                                    map.put("passer_person", strPassPerson);
                                    map.put("passer_dept", strPassDept);
                                    map.put("passer_advice", strPassAdvice);
                                    if (!isShowPassTitle) {
                                        if (!TextUtils.isEmptyString(strPassAdvice)) {
                                            isShowPassTitle = true;
                                        }
                                    }
                                    if (!TextUtils.isEmptyString(strPassAdvice)) {
                                        relayData.add(map);
                                    }
                                }

                                if (isShowPassTitle){
                                    layout.findViewById(R.id.rll_section_2).setVisibility(View.VISIBLE);
                                }else{
                                    layout.findViewById(R.id.rll_section_2).setVisibility(View.GONE);
                                }
                                // The history adapter is set only when the array is non-empty; an
                                // empty array leaves lvShenPi without an adapter and hides section
                                // 2.
                                adapter = new RelayListAdapter(getActivity(),
                                        relayData);
                                lvShenPi.setAdapter(adapter);
                            }else{
                                layout.findViewById(R.id.rll_section_2).setVisibility(View.GONE);
                            }

                            // Every reader entry is kept, including its read flag and reply
                            // fields, and the adapter is built with Dictionary.FEIYONG.
                            JSONArray jsonReaderArr = jsonObj.optJSONArray("readers");
                            int iReaderArrLen = jsonReaderArr.length();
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

                                    Map<String, String> map = new HashMap<String, String>();
                                    map.put("readerName", readerName);
                                    map.put("create_time", create_time);
                                    map.put("readed", readed);
                                    map.put("replyContent", replyContent);
                                    map.put("replyStatus", replyStatus);
                                    map.put("reply_time", reply_time);

                                    readerData.add(map);
                                }
                                readeradapter = new ReaderListAdapter(getActivity(),
                                        readerData, Dictionary.FEIYONG);
                                lv2.setAdapter(readeradapter);
                            }

                            txtDept.setText(strDept);
                            txtPson.setText(strEmpName);

                            // Maps the two-digit type code to a display label; a code outside 01
                            // to 11 is shown as it was received.
                            if (strType.equalsIgnoreCase("01")) {
                                strType = "请假申请";
                            } else if (strType.equalsIgnoreCase("02")) {
                                strType = "加班申请";
                            } else if (strType.equalsIgnoreCase("03")) {
                                strType = "出差申请";
                            } else if (strType.equalsIgnoreCase("04")) {
                                strType = "借款申请";
                            } else if (strType.equalsIgnoreCase("05")) {
                                strType = "报销申请";
                            } else if (strType.equalsIgnoreCase("06")) {
                                strType = "采购申请";
                            } else if (strType.equalsIgnoreCase("07")) {
                                strType = "其它申请";
                            } else if (strType.equalsIgnoreCase("08")) {
                                strType = "外出申请";
                            } else if (strType.equalsIgnoreCase("09")) {
                                strType = "费用申请";
                            } else if (strType.equalsIgnoreCase("10")) {
                                strType = "印章申请";
                            } else if (strType.equalsIgnoreCase("11")) {
                                strType = "补卡申请";
                            }

                            txtType.setText(strType);
                            // The amount is shown as received, followed by a currency suffix.
                            txtMoneyNums.setText(strMoney + " 元");
                            txtTime.setText(strTime);
                            // Newlines are turned into <br> because Html.fromHtml treats a plain
                            // newline as ordinary whitespace.
                            strReason = strReason.replace("\n", "<br>");
                            txtReason.setText(Html.fromHtml(strReason));
                            // org.json's optString returns the text "null" for a JSON null, so
                            // that case is shown as an empty remark.
                            if (strBeizhu.equalsIgnoreCase("null")) {
                                txtBeizhu.setText("");
                            } else {
                                strBeizhu = strBeizhu.replace("\n", "<br>");
                                txtBeizhu.setText(Html.fromHtml(strBeizhu));
                            }
                            // Each attachment's relative file_path is prefixed with
                            // ContentLink.URL_PATH so the adapters get a full address.
                            JSONArray jsonPathArray = jsonObj.optJSONArray("filepaths");
                            if (jsonPathArray != null) {
                                for (int i = 0; i < jsonPathArray.length(); i++) {
                                    JSONObject jsonPathObj = jsonPathArray.getJSONObject(i);
                                    String type = jsonPathObj.optString("type");
                                    final String file_name = jsonPathObj.optString("file_name");
                                    String create_time = jsonPathObj.optString("create_time");
                                    String file_path = jsonPathObj.optString("file_path");
                                    String deptId = jsonPathObj.optString("deptId");
                                    String enterpriseId = jsonPathObj.optString("enterpriseId");
                                    String emp_code = jsonPathObj.optString("emp_code");
                                    String pkId = jsonPathObj.optString("pkId");
                                    Filepaths filePath = new Filepaths();
                                    filePath.setType(type);
                                    filePath.setFile_name(file_name);
                                    filePath.setCreate_time(create_time);
                                    filePath.setFile_path(ContentLink.URL_PATH + file_path);
                                    filePath.setDeptId(deptId);
                                    filePath.setEnterpriseId(enterpriseId);
                                    filePath.setEmp_code(emp_code);
                                    filePath.setPkId(pkId);
                                    // 按扩展名区分图片和其它附件
                                    boolean isImage = false;
                                    // The text after the last dot is compared case-insensitively
                                    // with each entry of ImageType.images. For example, "scan.JPG"
                                    // gives "JPG"; a name without a dot gives lastIndexOf -1, so
                                    // the whole name is compared.
                                    for (String imageType : ImageType.images) {
                                        try {
                                            String fileType = file_name.substring(file_name.lastIndexOf(".") + 1);
                                            if (imageType.equalsIgnoreCase(fileType)) {
                                                isImage = true;
                                                break;
                                            }
                                        } catch (Exception e) {

                                        }
                                    }
                                    // Image attachments go to the grid and all other files go to
                                    // the list.
                                    if (isImage) {
                                        imageList.add(filePath);
                                    } else {
                                        fileList.add(filePath);
                                    }
                                }
                                // Both adapters are notified once after the loop, not once per
                                // attachment.
                                imageAdapter.notifyDataSetChanged();
                                fileAdapter.notifyDataSetChanged();
                            }
                        } else if (return_status.equalsIgnoreCase("10000003")) {
                            ToastUtils.showToast(
                                    getActivity(), return_info);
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
     * 提交审批结果
     *
     * @param parmApplyID
     * @param parmFlagPass
     * @param parmAdvice
     * @param parmLeaderCode
     */
    private void Submit(final String parmApplyID, final String parmFlagPass,
                        final String parmAdvice, final String parmLeaderCode,
                        final String parmUsrCode, final String parmCundang,
                        final String parmCundangName) {
        // Posts an approval decision. parmFlagPass is "1" for agree, "2" for reject and "3" for
        // forward, as the callers pass it.
        AsyncHttpUtils client = new AsyncHttpUtils(getActivity());

        String url;
        // The endpoint follows the same isWorkFlow flag that controls the relay button.
        if (!isWorkFlow) {
            url = ContentLink.URL_PATH + "/phone/passApply.action";
        } else {
            url = ContentLink.URL_PATH + "/phone/userDefined/passApply.action";
        }

        RequestParams params = new RequestParams();
        params.put("apply_Id", parmApplyID);
        params.put("pass", parmFlagPass);
        params.put("apply_passer_main", parmAdvice);
        // Leader codes are sent only when non-empty; after picking two people, the value is a
        // comma-joined string such as "u1,u2".
        if (!parmLeaderCode.equalsIgnoreCase("")) {
            params.put("apply_passer_code", parmLeaderCode);
        }
        // Outside the workflow, the applicant's code and displayed name are sent as sender. Inside
        // it, the enterprise id from the "myuser" preferences is sent with apply_type "09", the
        // same code that InitData maps to the fee label.
        if (!isWorkFlow) {
            params.put("sender_code", gEmpCode);
            params.put("sender_name", txtPson.getText().toString().trim());
        } else {
            String enterpriseId = getActivity().getSharedPreferences("myuser", Context.MODE_PRIVATE)
                    .getString("my_enterprise_id", "");
            params.put("enterpriseId", enterpriseId);
            params.put("apply_type", "09");
        }
        // emp_code is the current user's code from the fragment arguments, not the applicant's.
        params.put("emp_code", parmUsrCode);

        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // Same 401 handling as in InitData: the submit is retried once with identical
                // arguments.
                if (statusCode == 401 && !submitRetried) {
                    submitRetried = true;
                    AsyncHttpUtils.ExchangeToken(getActivity());
                    // The retry calls Submit again with identical arguments after the token
                    // exchange.
                    Submit(parmApplyID, parmFlagPass, parmAdvice, parmLeaderCode,
                            parmUsrCode, parmCundang, parmCundangName);
                } else {
                    submitRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                if (statusCode == 200) {

                    String retData = new String(responseBody);

                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(retData);

                        String return_status = jsonObject.getString("result");

                        String return_info = jsonObject.getString("message");
                        // The flag is cleared only once a reply has been parsed, so a 200 reply
                        // that fails to parse leaves it unchanged.
                        submitRetried = false;

                        // Only "10000001" closes the screen, after a toast and the list-refresh
                        // broadcast; any other result shows the server message and keeps the page
                        // open.
                        if (return_status.equalsIgnoreCase("10000001")) {
                            ToastUtils.showToast(getActivity(),
                                    return_info);
                            // notify the waiting-approval list to refresh
                            Intent intent = new Intent(
                                    "waitapproval.broadcast.action");
                            getActivity().sendBroadcast(intent);
                            getActivity().finish();
                        } else {
                            ToastUtils.showToast(getActivity(),
                                    return_info);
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
     * Handles two results: the relay screen (request 1000, result 2000) submits a forward at once,
     * and the person picker (requestCode2, result 10003) updates the archive selection.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The relay screen supplies the advice and leader code, which are submitted with pass flag
        // "3" and no archive person.
        if (requestCode == 1000 && resultCode == 2000) {
            String strAdvice = data.getStringExtra("pass_advice");
            data.getStringExtra("leader_name");
            String strLeaderCode = data.getStringExtra("leader_code");

            Submit(gApplyID, "3", strAdvice, strLeaderCode, gUsrCode, "", "");
        } else if (requestCode == requestCode2 && resultCode == 10003) {
            // The returned lists replace the fields, so they become the starting selection the
            // next time the picker opens.
            psonNamesArr = data.getStringArrayListExtra("pson_names_array_list");
            usrCodesList = data.getStringArrayListExtra("pson_codes_array_list");
            // For example, names ["A","B"] become "A,B", and the codes are joined the same way
            // into gLeaderCode.
            strLeaderName = listToString(psonNamesArr);
            gLeaderCode = listToString(usrCodesList);
            // These checks compare whole codes in the picked list. A selection that contains the
            // current user or the applicant (gEmpCode) is discarded entirely, and a toast explains
            // why.
            if (usrCodesList != null && usrCodesList.contains(gUsrCode)) {
                psonNamesArr.clear();
                usrCodesList.clear();
                strLeaderName = "";
                gLeaderCode = "";
                cundangId = "";
                if (tv_value_type != null) {
                    tv_value_type.setText("");
                }
                ToastUtils.showToast(getActivity(), getResources().getString(R.string.cundang_not_s));
            } else if (usrCodesList != null && usrCodesList.contains(gEmpCode)) {
                psonNamesArr.clear();
                usrCodesList.clear();
                strLeaderName = "";
                gLeaderCode = "";
                cundangId = "";
                if (tv_value_type != null) {
                    tv_value_type.setText("");
                }
                ToastUtils.showToast(getActivity(), getResources().getString(R.string.cundang_not_b));
            } else {
                // An accepted selection is written into the open agree dialog's field, if one has
                // been created.
                cundangId = "";
                if (tv_value_type != null) {
                    tv_value_type.setText(strLeaderName);
                }

            }
        }

    }

    /**
     * 将list转换成String类型，分隔符","
     *
     * @param list
     * @return 返回的String
     */
    public static String listToString(List<String> list) {
        // Joins the items with commas, with no trailing comma; a null or empty list gives an empty
        // string. For example, ["u1","u2","u3"] gives "u1,u2,u3", and a one-item list gives that
        // item alone.
        StringBuilder sb = new StringBuilder();
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                if (i < list.size() - 1) {
                    sb.append(list.get(i) + ",");
                } else {
                    sb.append(list.get(i));
                }

            }
        }
        return sb.toString();
    }
}
