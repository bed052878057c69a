/*
 * Loads one application by its id from the server, fills the form with its applicant, times,
 * reason, remark, approvers' opinions, reader and forward records, and sorts its attachments into
 * an image list and a file list. When the reply's pass value is "0", the user can change the time,
 * reason, remark and leader, add attachments and submit: FileUpload sends the files, then
 * `handler` joins the file ids and calls SubmitData. For any other pass value the form is locked
 * and the user can only forward the application to a reader through ForwardData. DischargeApply
 * revokes the application. Each request is repeated once after a 401 reply, following a token
 * exchange, and is guarded by its own flag. A successful submit, forward or revoke sends a
 * broadcast and closes the activity.
 */
package cn.nj.suberbtechoa.apply.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.BaseFragment;
import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.Dictionary;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.apply.ForwardDialogActivity;
import cn.nj.suberbtechoa.apply.SelectLeaderActivity;
import cn.nj.suberbtechoa.apply.adapter.ReaderListAdapter;
import cn.nj.suberbtechoa.approval.adapter.RelayListAdapter;
import cn.nj.suberbtechoa.file.FileSelectActivity;
import cn.nj.suberbtechoa.file.FileUpload;
import cn.nj.suberbtechoa.file.adapter.FileAdapter;
import cn.nj.suberbtechoa.file.adapter.ImageAdapter;
import cn.nj.suberbtechoa.model.Filepaths;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.CalendarUtil;
import cn.nj.suberbtechoa.utils.FileUtil;
import cn.nj.suberbtechoa.utils.ImageType;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.MyListView;
import cn.nj.suberbtechoa.widget.pickview.TimePickerDialog;
import cn.nj.suberbtechoa.widget.pickview.data.Type;
import cn.nj.suberbtechoa.widget.pickview.listener.OnDateSetListener;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is itself the click listener for the time row, leader row, submit, forward and
 * revoke button. The back arrow and the two add buttons use anonymous listeners instead.
 */
public class OtherDetail_F extends BaseFragment implements OnClickListener {
    /**
     * Root view, inflated once in onCreateView and reused afterwards. Every findViewById in this
     * class goes through it, so it must be set before initView and initFileView run.
     */
    private View layout;
    // 对象
    TextView txtPson;
    TextView txtDept;
    RelativeLayout rllTime;
    TextView txtTime;
    EditText etReason;
    EditText etBeizhu;
    RelativeLayout rllSelectLeader;
    TextView txtLeaderName;
    ImageView ivArrow;
    RelativeLayout rllOK;
    RelativeLayout rllForward;
    String strCurTime;
    /**
     * Milliseconds of the current time, used as the starting position of the time picker. It is
     * first taken from the device clock in initView and later replaced by the server time in
     * setBginDay.
     */
    long gLTime = 0;
    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private RelayListAdapter adapter;
    private List<Map<String, String>> relayData;
    private ReaderListAdapter readeradapter;
    private List<Map<String, String>> readerData;
    private MyListView lv, lv2;
    /**
     * These request codes are compared with the literals 100 and 700 in onActivityResult, so
     * changing a value here alone would stop the leader or forward result from being recognised.
     */
    private int requestCode = 100;
    private int requestCode2 = 700;
    /**
     * Id of the application on screen, sent with submit, forward and revoke. gLeaderCode starts
     * from the arguments, is replaced by the first passer's code when details load, and is
     * replaced again by a leader the user picks.
     */
    String gApplyID = "";
    String gLeaderCode = "";
    /**
     * Applicant code and name from the arguments. The code prevents the applicant from being
     * picked as their own approver, and both values are sent as the sender when forwarding.
     */
    String gPsonCode = "";
    String gPsonName = "";
    private String gEnterpriseId;
    /**
     * Built in initFileView and shown when submit starts. It is dismissed by the submit reply, by
     * the upload handler's -1 message, or by any server-time reply or failure.
     */
    private Dialog progressDialog;

    Button btn_apply_discharge;// 撤职申请按钮
    /**
     * Form values captured when submit passes validation. The upload handler reads them later to
     * call SubmitData, so the values sent are the ones that were checked, even if the fields
     * change while files upload.
     */
    private String strBeginTimeA;
    private String strEndTimeA;
    private String strHoursA;
    private String strReasonA;
    private String strBeizhuA;
    private String strLeaderCodeA;

    /**
     * Images and other attachments are kept in separate lists, and the add buttons cap each at
     * five. Both lists hold entries loaded from the server by InitData plus entries picked on the
     * device.
     */
    private GridView gv;
    private ImageAdapter imageAdapter;
    private List<Filepaths> imageList;

    private MyListView lv_fujian;
    private FileAdapter fileAdapter;
    private List<Filepaths> fileList;

    private RelativeLayout add_image;
    private RelativeLayout add_file;

    /**
     * 选择文件flag
     */
    private final int SELECTFILE = 2000;

    /**
     * Month value computed by setBginDay from the server time and jieZhiDay.
     */
    private String beginDay;// 允许选择时间
    /**
     * Day of month read from lastDate. It stays 0 when the server sends none, so every day of the
     * month then counts as after it.
     */
    private int jieZhiDay;// 截止日
    /**
     * Number of attachments handed to the last upload, old and new together. A failed submit
     * subtracts it from the uploader's counter.
     */
    private int size = 0;// 本次提交的文件数
    /**
     * One flag per kind of request lets that request be repeated only once after a 401. The flag
     * is set before the retry and cleared on any success or on the next failure, so a second 401
     * ends the loop.
     */
    private boolean initRetried = false;
    private boolean submitRetried = false;
    private boolean forwardRetried = false;
    private boolean initDateRetried = false;
    private boolean dischargeRetried = false;

    /**
     * Read from the arguments. When true, submit goes to the userDefined endpoint, no leader is
     * required or sent, and the leader row stays disabled even while the application can be
     * edited.
     */
    Boolean isWorkFlow;//是否工作流模板
    /**
     * Set just before the revoke broadcast, so listeners can tell a revoke from a plain submit;
     * both send itemType 0.
     */
    Boolean isDischarge = false;

    LinearLayout ll_apply_discharge;
    RelativeLayout rll_send_pson_name;
    TextView txt_send_pson_name;
    TextView txt_pson_time;// 申请时间
    /**
     * Uploads the picked files and reports the result through `handler`, which then starts the
     * actual submit.
     */
    private FileUpload fileUpload;//文件上传对象

    /**
     * Runs after the server time arrives. It parses strCurTime into gLTime, then compares the day
     * of month with jieZhiDay: day 15 with jieZhiDay 10 gives CalendarUtil.getMonth with offset 0,
     * while day 5 gives offset -1. A parse failure keeps the earlier gLTime, and any failure in
     * the day step leaves beginDay as it was.
     */
    private void setBginDay() {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            gLTime = dateFormat.parse(strCurTime).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            // Splits on the space, then on '-', and takes the third piece, which is the day of
            // month in a value shaped like yyyy-MM-dd HH:mm:ss.
            String today = strCurTime.split(" ")[0].split("-")[2];
            int dayInt = Integer.parseInt(today);// 今天是几号
            if (dayInt > jieZhiDay) {
                // 今天的月
                beginDay = CalendarUtil.getMonth(strCurTime, 0);
            } else {
                beginDay = CalendarUtil.getMonth(strCurTime, -1);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Returns the view already built when the fragment's view is created again, so initView,
        // initFileView and their network requests run only once per fragment instance.
        if (layout != null) {
            return layout;
        }
        layout = inflater.inflate(R.layout.other_detail_f, container, false);

        // 初始化控件
        initView();
        // InitData's reply fills the lists and adapters that initFileView creates, so initFileView
        // must finish first. The HTTP callbacks are delivered on the main thread's looper, so they
        // cannot run until onCreateView returns.
        initFileView();
        return layout;
    }

    @SuppressWarnings("deprecation")
    private void initView() {
        // The enterprise id for the server-time request comes from the myuser preferences; an
        // empty string is sent when it is missing.
        SharedPreferences user = getActivity().getSharedPreferences("myuser",
                Context.MODE_PRIVATE);
        gEnterpriseId = user.getString("my_enterprise_id", "");
        ImageView imgBack = (ImageView) layout.findViewById(R.id.imgBack);
        imgBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        String strApplyID = "";
        // All identifying values come from the fragment arguments; apply_id is the key InitData
        // loads by.
        Bundle args = getArguments();
        if (args != null) {
            strApplyID = args.getString("apply_id");
            gApplyID = strApplyID;
            gLeaderCode = args.getString("apply_passer_code");
            gPsonCode = args.getString("person_code");
            gPsonName = args.getString("person_name");
            isWorkFlow = args.getBoolean("isWorkFlow");
        }

        // The device clock supplies a provisional current time, so the time picker has a starting
        // value before getInitDate replaces strCurTime with the server's time.
        Date dt2 = new Date();
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        strCurTime = sdf2.format(dt2);
        try {
            gLTime = sdf2.parse(strCurTime).getTime();
        } catch (ParseException e1) {
            e1.printStackTrace();
        }

        txt_pson_time = (TextView) layout.findViewById(R.id.txt_pson_time);
        rll_send_pson_name = (RelativeLayout) layout
                .findViewById(R.id.rll_send_pson_name);
        txt_send_pson_name = (TextView) layout
                .findViewById(R.id.txt_send_pson_name);
        txtPson = (TextView) layout.findViewById(R.id.txt_apply_name);
        txtDept = (TextView) layout.findViewById(R.id.txt_depmnt_name);
        rllTime = (RelativeLayout) layout.findViewById(R.id.rll_time);
        rllTime.setOnClickListener(this);
        txtTime = (TextView) layout.findViewById(R.id.txt_time);
        etReason = (EditText) layout.findViewById(R.id.et_reason_name);
        etBeizhu = (EditText) layout.findViewById(R.id.et_checkin_beizhu);
        rllSelectLeader = (RelativeLayout) layout
                .findViewById(R.id.rll_select_leader);
        rllSelectLeader.setOnClickListener(this);
        txtLeaderName = (TextView) layout.findViewById(R.id.tv_value_type);
        ivArrow = (ImageView) layout.findViewById(R.id.iv_arrow);
        rllOK = (RelativeLayout) layout.findViewById(R.id.rll_ok);
        rllOK.setOnClickListener(this);
        rllForward = (RelativeLayout) layout.findViewById(R.id.rl_forward);
        rllForward.setOnClickListener(this);
        lv = (MyListView) layout.findViewById(R.id.lv_shenpi);
        lv2 = (MyListView) layout.findViewById(R.id.lv_cundang);
        btn_apply_discharge = (Button) layout
                .findViewById(R.id.btn_apply_discharge);
        ll_apply_discharge = (LinearLayout) layout
                .findViewById(R.id.ll_apply_discharge);
        btn_apply_discharge.setOnClickListener(this);

        // 初始化值
        getInitDate();
        InitData(strApplyID);
    }

    @Override
    public void onClick(View v) {
        // Handles clicks for the views registered with `this` in initView.
        switch (v.getId()) {
            case R.id.btn_apply_discharge:// 申请撤职
                DischargeApply(gApplyID);
                break;
            case R.id.rl_forward:// 加签发送
                Intent intent2 = new Intent(getActivity(),
                        ForwardDialogActivity.class);
                startActivityForResult(intent2, requestCode2);
                break;
            case R.id.rll_ok:// 提交
                // Submit path. It requires a non-empty time and reason, and for non-workflow
                // applications a leader code. Each failed check shows a toast and stops before
                // anything is uploaded.
                String strTime = txtTime.getText().toString();
                if (strTime.equalsIgnoreCase("")) {
                    ToastUtils.showToast(getActivity(), "时间不能为空!");
                    break;
                }

                String strReason = etReason.getText().toString();
                if (strReason.equalsIgnoreCase("")) {
                    ToastUtils.showToast(getActivity(), "事由不能为空!");
                    break;
                }

                String strBeizhu = etBeizhu.getText().toString();

                String strLeaderCode = gLeaderCode;
                // Workflow applications skip the leader check because SubmitData sends no leader
                // for them.
                if (!isWorkFlow && strLeaderCode.equalsIgnoreCase("")) {
                    ToastUtils.showToast(getActivity(), "审核领导不能为空!");
                    break;
                }

                this.strBeginTimeA = strTime;
                this.strReasonA = strReason;
                this.strBeizhuA = strBeizhu;
                this.strLeaderCodeA = strLeaderCode;

                // This local list shadows the field of the same name and merges images first, then
                // files. It includes entries loaded from the server as well as new picks, and all
                // of them are passed to the uploader.
                List<Filepaths> fileList = new ArrayList<Filepaths>();
                fileList.addAll(imageList);
                fileList.addAll(this.fileList);
                // 显示加载对话框
                progressDialog.show();

                // The count is saved so that a failed submit can subtract exactly this attempt
                // from the uploader's counter.
                size = fileList.size();
                // 上传完成后由handler提交数据
                fileUpload.upload(fileList);
                break;
            case R.id.rll_select_leader:// 审核领导
                // The picked leader returns through onActivityResult with result code 200.
                Intent it = new Intent(getActivity(), SelectLeaderActivity.class);
                startActivityForResult(it, requestCode);
                break;
            case R.id.rll_time:// 开始时间
                // The picker opens at gLTime and writes the picked moment into txtTime in
                // yyyy-MM-dd HH:mm form. When pass is not "0", InitData disables this row, so the
                // picker cannot be opened.
                TimePickerDialog mDialogHourMinute = new TimePickerDialog.Builder()
                        .setType(Type.ALL).setCurrentMillseconds(gLTime) // 当前时间
                        .setCallBack(new OnDateSetListener() {
                            @Override
                            public void onDateSet(TimePickerDialog timePickerView,
                                                  long millseconds) {
                                String text = getDateToString(millseconds);
                                txtTime.setText(text);
                            }
                        }).build();
                mDialogHourMinute.show(getActivity()
                        .getSupportFragmentManager(), "all");

                break;
        }
    }

    /**
     * 初始化文件view
     */
    private void initFileView() {
        // The dialog can be cancelled by the user, so it may close while an upload or submit is
        // still running.
        progressDialog = new Dialog(getActivity(), R.style.progress_dialog);
        progressDialog.setContentView(R.layout.dialog_progress);
        progressDialog.setCancelable(true);
        progressDialog.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);
        TextView msg = (TextView) progressDialog
                .findViewById(R.id.id_tv_loadingmsg);
        msg.setText("努力提交中");

        //文件上传对象
        fileUpload = new FileUpload(getActivity(), handler, "phone/apply_file_up.action");

        imageList = new ArrayList<Filepaths>();
        gv = (GridView) layout.findViewById(R.id.gv_image);
        // Each adapter wraps the same list object that InitData and onActivityResult add to, so
        // calling notifyDataSetChanged after an add is enough to refresh the view.
        imageAdapter = new ImageAdapter(getActivity(), imageList, false);
        gv.setAdapter(imageAdapter);

        fileList = new ArrayList<Filepaths>();
        lv_fujian = (MyListView) layout.findViewById(R.id.lv_file);
        fileAdapter = new FileAdapter(getActivity(), fileList, false);
        lv_fujian.setAdapter(fileAdapter);

        add_image = (RelativeLayout) layout.findViewById(R.id.btn_add_image);
        // 加入照片
        add_image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 如果大于等于5张，则提示不允许再添加
                if (imageList.size() >= 5) {
                    ToastUtils.showToast(getActivity(), getResources()
                            .getString(R.string.image_full));
                    return;
                }
                setPicDialog(getActivity(), "上传图片");
            }
        });

        add_file = (RelativeLayout) layout.findViewById(R.id.btn_add_file);
        // 加入附件
        add_file.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 如果大于等于5个，则提示不允许再添加
                if (fileList.size() >= 5) {
                    ToastUtils.showToast(getActivity(), getResources()
                            .getString(R.string.file_full));
                    return;
                }

                Intent intent = new Intent(getActivity(), FileSelectActivity.class);
                // The chosen file comes back under SELECTFILE as a Filepaths object in the "file"
                // extra.
                intent.putExtra("type", 1);
                startActivityForResult(intent, SELECTFILE);
            }
        });
    }

    /**
     * Loads the application by id and fills the screen from the reply's root object: applicant,
     * department, times, reason, remark, forward target, passers, readers, pass status and
     * attachments. Only a 200 reply with result 10000001 fills the view. Result 10000003 shows the
     * server message; other results and parse errors are only logged. Attachments are appended to
     * the existing lists, not put in place of their contents.
     */
    private void InitData(final String parmApplyID) {
        AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
        String url = ContentLink.URL_PATH + "/phone/applyDetail.action";

        RequestParams param = new RequestParams();// 提供键值对的参数
        param.put("apply_Id", parmApplyID);

        client.post(url, param, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                // Any success clears the retry flag, so a later 401 may again be retried once.
                initRetried = false;
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.getString("result");
                        String return_info = jsonObject.getString("message");
                        if (return_status.equalsIgnoreCase("10000001")) {
                            JSONObject jsonObj = jsonObject
                                    .optJSONObject("root");

                            String strEmpName = jsonObj.optString("emp_name");
                            String strDept = jsonObj.optString("dept_name");
                            String strBeginTime = jsonObj
                                    .optString("create_time");
                            String strStime = jsonObj.optString("s_time");
                            String strReason = jsonObj.optString("apply_main");
                            String strBeizhu = jsonObj
                                    .optString("apply_remark");

                            String sendPsonName = jsonObj
                                    .optString("forward_object_name");
                            // The forward-target row is shown only when forward_object_name is
                            // non-empty.
                            if (!TextUtils.isEmptyString(sendPsonName)) {
                                txt_send_pson_name.setText(sendPsonName);
                                rll_send_pson_name.setVisibility(View.VISIBLE);
                            } else {
                                rll_send_pson_name.setVisibility(View.GONE);
                            }
                            JSONArray jsonPassArr = jsonObj
                                    .optJSONArray("passers");
                            int iPassArrLen = jsonPassArr.length();

                            txt_pson_time.setText(strBeginTime);
                            // 审批人
                            String strLeaderName = "";
                            // The first passer's code becomes gLeaderCode, so a resubmit without
                            // picking a new leader sends that code.
                            if (iPassArrLen != 0) {
                                JSONObject jsonPassFirst = jsonPassArr
                                        .getJSONObject(0);
                                gLeaderCode = jsonPassFirst
                                        .optString("apply_passer_code");
                                String[] tmpArr = new String[iPassArrLen];
                                for (int i = 0; i < iPassArrLen; i++) {
                                    JSONObject jsonPassObj = jsonPassArr
                                            .getJSONObject(i);
                                    String strPassPersonName = jsonPassObj
                                            .optString("apply_passer_name");
                                    tmpArr[i] = strPassPersonName;
                                }

                                // Names are joined in reverse order: passers A, B, C give the
                                // label "C , B , A".
                                for (int i = iPassArrLen - 1; i >= 0; i--) {
                                    strLeaderName += tmpArr[i];
                                    if (i != 0) {
                                        strLeaderName += " , ";
                                    }
                                }

                                // Only passers with a non-empty opinion go into relayData, and the
                                // approval section shows only if at least one exists. With passers
                                // but no opinions, the adapter gets an empty list and the section
                                // stays hidden.
                                relayData = new ArrayList<Map<String, String>>();
                                boolean isShowPassTitle = false;
                                for (int i = 0; i < iPassArrLen; i++) {
                                    JSONObject jsonPassObj = jsonPassArr
                                            .getJSONObject(i);
                                    String strPassUpdateTime = jsonPassObj
                                            .optString("update_time");
                                    String strPassPerson = jsonPassObj
                                            .optString("apply_passer_name");
                                    String strPassDept = jsonPassObj
                                            .optString("apply_dept_name");
                                    String strPassAdvice = jsonPassObj
                                            .optString("apply_passer_main");
                                    Map<String, String> map = new HashMap<String, String>();
                                    map.put("passer_time", strPassUpdateTime);
                                    map.put("passer_person", strPassPerson);
                                    map.put("passer_dept", strPassDept);
                                    map.put("passer_advice", strPassAdvice);
                                    if (!isShowPassTitle
                                            && !TextUtils
                                            .isEmptyString(strPassAdvice)) {
                                        isShowPassTitle = true;
                                    }
                                    if (!TextUtils.isEmptyString(strPassAdvice)) {
                                        relayData.add(map);
                                    }
                                }

                                if (isShowPassTitle) {
                                    layout.findViewById(R.id.rll_section_2)
                                            .setVisibility(View.VISIBLE);
                                } else {
                                    layout.findViewById(R.id.rll_section_2)
                                            .setVisibility(View.GONE);
                                }
                                // 初始化listview
                                adapter = new RelayListAdapter(getActivity(),
                                        relayData);
                                lv.setAdapter(adapter);
                            } else {
                                layout.findViewById(R.id.rll_section_2)
                                        .setVisibility(View.GONE);
                            }
                            // 加签以及抄送记录
                            JSONArray jsonReaderArr = jsonObj
                                    .optJSONArray("readers");
                            int iReaderArrLen = jsonReaderArr.length();
                            // readerData is rebuilt on each load. The reader adapter is set only
                            // when there is at least one reader; otherwise lv2 keeps whatever
                            // adapter it had.
                            readerData = new ArrayList<Map<String, String>>();
                            if (iReaderArrLen != 0) {
                                for (int i = 0; i < iReaderArrLen; i++) {
                                    JSONObject jsonReaderObj = jsonReaderArr
                                            .getJSONObject(i);
                                    String readerName = jsonReaderObj
                                            .optString("readerName");
                                    String create_time = jsonReaderObj
                                            .optString("create_time");
                                    String readed = jsonReaderObj
                                            .optString("readed");
                                    String replyContent = jsonReaderObj
                                            .optString("replyContent");
                                    String replyStatus = jsonReaderObj
                                            .optString("replyStatus");
                                    String reply_time = jsonReaderObj
                                            .optString("reply_time");

                                    Map<String, String> map = new HashMap<String, String>();
                                    map.put("readerName", readerName);
                                    map.put("create_time", create_time);
                                    map.put("readed", readed);
                                    map.put("replyContent", replyContent);
                                    map.put("replyStatus", replyStatus);
                                    map.put("reply_time", reply_time);
                                    readerData.add(map);
                                }
                                // 初始化listview
                                readeradapter = new ReaderListAdapter(
                                        getActivity(), readerData, Dictionary.QITA);
                                lv2.setAdapter(readeradapter);
                            }

                            // Pass value "0" leaves the application editable: submit, attachment
                            // editing and revoke are offered and forwarding is hidden. Any other
                            // value locks the fields, hides the leader row and submit, switches
                            // the attachment adapters off with isDo(false), hides the add buttons
                            // and shows forwarding.
                            String strPassStatus = jsonObj.optString("pass");
                            if (!strPassStatus.equalsIgnoreCase("0")) {
                                // 非待审核申请
                                rllTime.setEnabled(false);
                                etReason.setEnabled(false);
                                etBeizhu.setEnabled(false);
                                etBeizhu.setHint("");
                                rllSelectLeader.setEnabled(false);
                                ivArrow.setVisibility(View.GONE);
                                rllForward.setVisibility(View.VISIBLE);// 可转发
                                layout.findViewById(R.id.rll_leader_name)
                                        .setVisibility(View.GONE);// 不显示审批领导
                                if (strPassStatus.equalsIgnoreCase("1")) {
                                    // 已通过申请
                                    rllOK.setVisibility(View.GONE);
                                    fileAdapter.isDo(false);
                                    imageAdapter.isDo(false);
                                    add_image.setVisibility(View.INVISIBLE);
                                    add_file.setVisibility(View.INVISIBLE);
                                } else {
                                    rllOK.setVisibility(View.GONE);
                                    fileAdapter.isDo(false);
                                    imageAdapter.isDo(false);
                                    add_image.setVisibility(View.INVISIBLE);
                                    add_file.setVisibility(View.INVISIBLE);
                                }
                            } else {
                                // 待审核申请
                                rllOK.setVisibility(View.VISIBLE);
                                fileAdapter.isDo(true);
                                imageAdapter.isDo(true);
                                add_image.setVisibility(View.VISIBLE);
                                add_file.setVisibility(View.VISIBLE);
                                rllForward.setVisibility(View.GONE);
                                // Workflow applications keep the leader fixed even while the rest
                                // of the form can be edited.
                                if (isWorkFlow) rllSelectLeader.setEnabled(false);
                                ll_apply_discharge.setVisibility(View.VISIBLE);
                            }
                            txtPson.setText(strEmpName);
                            txtDept.setText(strDept);
                            txtTime.setText(strStime);
                            // The reason is HTML-escaped and its newlines are turned into <br>
                            // before Html.fromHtml. This keeps line breaks and shows characters
                            // such as < as text rather than reading them as markup.
                            strReason = android.text.TextUtils.htmlEncode(strReason).replace("\n", "<br>");
                            etReason.setText(Html.fromHtml(strReason));
                            // A remark whose value is the literal text null is shown as empty.
                            if (strBeizhu.equalsIgnoreCase("null")) {
                                etBeizhu.setText("");
                            } else {
                                strBeizhu = android.text.TextUtils.htmlEncode(strBeizhu).replace("\n", "<br>");
                                etBeizhu.setText(Html.fromHtml(strBeizhu));
                            }
                            txtLeaderName.setText(strLeaderName);

                            //附件处理
                            JSONArray jsonPathArray = jsonObj.optJSONArray("filepaths");
                            if (jsonPathArray != null) {
                                for (int i = 0; i < jsonPathArray.length(); i++) {
                                    JSONObject jsonPathObj = jsonPathArray.getJSONObject(i);
                                    String type = jsonPathObj.optString("type");
                                    String file_name = jsonPathObj.optString("file_name");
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
                                    // Server paths are relative, so the base URL is prefixed. They
                                    // are stored as Strings, which is how the upload handler later
                                    // recognises attachments that already exist on the server.
                                    filePath.setFile_path(ContentLink.URL_PATH + file_path);
                                    filePath.setDeptId(deptId);
                                    filePath.setEnterpriseId(enterpriseId);
                                    filePath.setEmp_code(emp_code);
                                    filePath.setPkId(pkId);

                                    // An entry counts as an image when the text after its last dot
                                    // matches one of ImageType.images, ignoring case. A name
                                    // without a dot compares the whole name. Images go to
                                    // imageList and everything else to fileList.
                                    boolean isImage = false;
                                    for (String str : ImageType.images) {
                                        try {
                                            String imageType = file_name.substring(file_name.lastIndexOf(".") + 1);
                                            if (str.equalsIgnoreCase(imageType)) {
                                                isImage = true;
                                                break;
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                    if (isImage) {
                                        imageList.add(filePath);
                                    } else {
                                        fileList.add(filePath);
                                    }
                                }
                                imageAdapter.notifyDataSetChanged();
                                fileAdapter.notifyDataSetChanged();
                            }
                        } else if (return_status.equalsIgnoreCase("10000003")) {
                            // Result 10000003 only shows the server's message and leaves the form
                            // as it was.
                            ToastUtils.showToast(getActivity(), return_info);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // On 401 the token is exchanged and the same request is sent again once. Other
                // failures are only logged.
                if (statusCode == 401 && !initRetried) {
                    initRetried = true;
                    AsyncHttpUtils.ExchangeToken(getActivity());
                    InitData(parmApplyID);
                } else {
                    initRetried = false;
                }
            }
        });
    }

    /**
     * 将毫秒时间格式化为字符串
     */
    public String getDateToString(long time) {
        // Uses the shared minute format, so seconds are dropped: a moment at 10:05:42 shows its
        // time as 10:05.
        Date d = new Date(time);
        return sf.format(d);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Leader result with code 200. Picking the applicant's own code is refused with a toast
        // and leaves the previous leader in place.
        if (requestCode == 100 && resultCode == 200) {
            String strLeaderName = data.getStringExtra("leader_name");
            String LeaderCode = data.getStringExtra("leader_code");

            if (LeaderCode.equalsIgnoreCase(gPsonCode)) {
                ToastUtils.showToast(getActivity(), "审批领导不能是申请人，请重新选择!");
            } else {
                this.gLeaderCode = LeaderCode;
                txtLeaderName.setText(strLeaderName);
            }

        } else if (requestCode == 700 && resultCode == 800) {// 选择发送领导

            // Forward result with code 800. The picked code becomes the reader, and the forward
            // request is sent at once with no further confirmation.
            String strForwardName = data.getStringExtra("leader_name");
            String strForwardCode = data.getStringExtra("leader_code");
            // The applicant's name is passed as sender_name, matching sender_code.
            ForwardData(gApplyID, strForwardCode, gPsonCode, gPsonName);

        } else if (resultCode == Activity.RESULT_OK
                && (requestCode == 1002 || requestCode == 1001)) {// 拍照或选图回来
            Filepaths img = new Filepaths();

            Uri uri = null;
            if (data != null) {
                if (data.getData() != null) {
                    uri = data.getData();
                    if (uri != null) {
                        String uriString = uri.toString();
                        if (uriString.indexOf("content://") == 0) {
                            uri = Uri.parse(FileUtil.getRealPathFromUri(
                                    getActivity(), uri));
                        }
                    }
                } else {
                    uri = mTempPhotoUri;
                }
            } else {
                uri = mTempPhotoUri;
            }

            String uriStr = "";
            if (uri != null) {
                uriStr = Uri.decode(uri.getPath());
            }
            // The decoded path must pass FileUtil.isImage, otherwise the pick is rejected with a
            // toast and nothing is added.
            if (!FileUtil.isImage(uriStr)) {
                ToastUtils.showToast(getActivity(), "图片格式不正确，请重新选择！");
                return;
            }

            String fileName = "";
            if ("".equals(uriStr)) {
                fileName = "";
            } else {
                // The file name is the part after the last slash of the decoded path.
                fileName = uriStr.substring(uriStr.lastIndexOf("/") + 1);
            }
            img.setFile_name(fileName);
            try {
                // Picks that carry a data URI go through ys, and the mTempPhotoUri fallback goes
                // through compressImage. Both return a path string that is stored as a Uri, which
                // marks the entry as new for the upload handler. Read errors show a toast and add
                // nothing.
                if (FileUtil.isImage(fileName)) {
                    if (data != null) {
                        if (data.getData() != null) {
                            img.setFile_path(Uri.parse(ys(uri, fileName)));
                        } else {
                            img.setFile_path(Uri.parse(compressImage(uri, fileName)));
                        }
                    } else {
                        img.setFile_path(Uri.parse(compressImage(uri, fileName)));
                    }
                } else {
                    img.setFile_path(Uri.parse(uri.toString()));
                }
                imageList.add(img);
                imageAdapter.notifyDataSetChanged();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                ToastUtils.showToast(getActivity(), "图片读取失败，请重新选择！");
            } catch (IOException e) {
                e.printStackTrace();
                ToastUtils.showToast(getActivity(), "图片读取失败，请重新选择！");
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == SELECTFILE) {// 获取选择文件回调
            // File result. Images are refused here because pictures belong in imageList. Any other
            // file has its path turned into a Uri, marking it as new for the upload handler, and
            // is then appended to fileList.
            Bundle b = data.getExtras();
            if (b == null) return;
            Filepaths filePath = (Filepaths) b.get("file");
            String uriStr = "";
            if (filePath.getFile_path() == null) {
                uriStr = "";
            } else {
                uriStr = filePath.getFile_path().toString();
            }
            if (!"".equals(uriStr)) {
                if (FileUtil.isImage(uriStr)) {
                    ToastUtils.showToast(getActivity(), "附件上传不支持图片！");
                } else {
                    Uri uri = Uri.parse(uriStr);
                    filePath.setFile_path(uri);
                    fileList.add(filePath);
                    fileAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * 上传数据
     */
    private void SubmitData(final String parmApplyID, final String parmTime,
                            final String parmReason, final String parmBeizhu,
                            final String parmLeaderCode, final String ids) {
        // Sends the edited application. Workflow applications post to the userDefined endpoint
        // without apply_passer_code; others post to updateApply with it. apply_file carries the
        // comma-joined ids built by the handler. Result 10000001 broadcasts itemType 0 and closes
        // the activity. Any other result shows the server message and takes size back off the
        // uploader's counter.
        AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
        String url;
        if (!isWorkFlow) {
            url = ContentLink.URL_PATH + "/phone/updateApply.action";
        } else {
            url = ContentLink.URL_PATH
                    + "/phone/userDefined/updateApply.action";
        }

        RequestParams param = new RequestParams();// 提供键值对的参数
        param.put("apply_Id", parmApplyID);
        param.put("apply_name", "其它申请");
        param.put("apply_type", "07");
        param.put("s_time", parmTime);
        param.put("apply_main", parmReason);
        param.put("apply_remark", parmBeizhu);
        if (!isWorkFlow) {
            param.put("apply_passer_code", parmLeaderCode);
        }
        param.put("apply_file", ids);
        client.post(url, param, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                submitRetried = false;
                if (statusCode == 200) {
                    // The dialog closes before the reply is parsed, so it goes away even when the
                    // reply is not valid JSON.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_status = jsonObject
                                .getString("result");
                        String return_info = jsonObject
                                .getString("message");
                        if (return_status.equalsIgnoreCase("10000001")) {
                            sendBroadcast("0");
                            getActivity().finish();
                        } else {
                            // 提交不成功，回退已上传文件计数
                            if (fileUpload.getUpNum() > 0) {
                                fileUpload.setUpNum(fileUpload.getUpNum() - size);
                            }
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

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                error.printStackTrace();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // A 401 resubmits the same ids once, without uploading the files again.
                if (statusCode == 401 && !submitRetried) {
                    submitRetried = true;
                    AsyncHttpUtils.ExchangeToken(getActivity());
                    SubmitData(parmApplyID, parmTime, parmReason, parmBeizhu,
                            parmLeaderCode, ids);
                } else {
                    submitRetried = false;
                    // 提交不成功，回退已上传文件计数
                    if (fileUpload.getUpNum() > 0) {
                        fileUpload.setUpNum(fileUpload.getUpNum() - size);
                    }
                }
            }
        });
    };

    /**
     * 加签、抄送申请
     */
    private void ForwardData(final String parmApplyID,
                             final String parmReaderCode, final String parmSenderCode,
                             final String parmSenderName) {
        // Sends the application to the picked reader, with the applicant as sender. Result
        // 10000001 broadcasts itemType 4 and closes the activity; other results show the server
        // message.
        AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
        String url = ContentLink.URL_PATH + "/phone/sendApply.action";

        RequestParams param = new RequestParams();// 提供键值对的参数
        param.put("apply_id", parmApplyID);
        param.put("reader_code", parmReaderCode);// 读者人员代码
        param.put("sender_code", parmSenderCode);// 发送人员代码
        param.put("sender_name", parmSenderName);// 发送人员名称

        client.post(url, param, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                forwardRetried = false;
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_status = jsonObject
                                .getString("result");
                        String return_info = jsonObject
                                .getString("message");
                        if (return_status.equalsIgnoreCase("10000001")) {
                            sendBroadcast("4");
                            getActivity().finish();
                        } else {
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

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                error.printStackTrace();
                if (statusCode == 401 && !forwardRetried) {
                    forwardRetried = true;
                    AsyncHttpUtils.ExchangeToken(getActivity());
                    ForwardData(parmApplyID, parmReaderCode, parmSenderCode,
                            parmSenderName);
                } else {
                    forwardRetried = false;
                }
            }
        });
    }

    /**
     * Fetches the server time for the enterprise. On result 10000001 it stores severTime in
     * strCurTime, and reads lastDate into jieZhiDay when that value is non-empty and not the text
     * null. It then calls setBginDay, which needs both values already set. A non-numeric lastDate
     * throws in parseInt, so the error is only logged and setBginDay does not run.
     */
    private void getInitDate() {
        AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
        String url = ContentLink.URL_PATH + "/phone/getServerTime.action";

        RequestParams param = new RequestParams();// 提供键值对的参数
        param.put("enterpriseId", gEnterpriseId);

        client.post(url, param, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                initDateRetried = false;
                if (statusCode == 200) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_status = jsonObject
                                .getString("result");
                        String return_info = jsonObject
                                .getString("message");
                        if (return_status.equalsIgnoreCase("10000001")) {
                            strCurTime = jsonObject.getString("severTime");

                            String jizhirq = jsonObject.optString("lastDate");
                            if (jizhirq != null && !"".equals(jizhirq)
                                    && !"null".equalsIgnoreCase(jizhirq)) {
                                jieZhiDay = Integer.parseInt(jizhirq);
                            }
                            setBginDay();
                        } else {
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

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                error.printStackTrace();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Same one-time 401 retry as the other requests. The flag is checked before
                // retrying, so a repeated 401 stops after the second attempt.
                if (statusCode == 401 && !initDateRetried) {
                    initDateRetried = true;
                    AsyncHttpUtils.ExchangeToken(getActivity());
                    getInitDate();
                } else {
                    initDateRetried = false;
                }
            }
        });
    }

    /**
     * 两个时间的月进行比较
     */
    @SuppressLint("SimpleDateFormat")
    private boolean dateTimeCompare2(String strDate1, String strDate2) {
        // Compares only year and month: a value in March against one in April of the same year
        // gives true, and two values in the same month give false. A parse error is logged and the
        // result is false.
        boolean bResult = false;
        SimpleDateFormat sf2 = new SimpleDateFormat("yyyy-MM");
        try {
            Date dt1 = sf2.parse(strDate1);
            Date dt2 = sf2.parse(strDate2);
            if (dt1.getTime() < dt2.getTime()) {
                bResult = true;
            } else {
                bResult = false;
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return bResult;
    }

    /**
     * 发送广播
     */
    private void sendBroadcast(String itemType) {
        // Broadcasts on applyactivity.content.broadcast.action with the trimmed reason text, the
        // given itemType and isDischarge. Every caller sends it just before finish(), while the
        // views still exist.
        Intent intent = new Intent("applyactivity.content.broadcast.action");
        intent.putExtra("content", etReason.getText().toString().trim());
        intent.putExtra("itemType", itemType);
        intent.putExtra("isDischarge", isDischarge);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Runs when FileUpload reports. what == -1 closes the dialog and shows a login-expired toast
     * without submitting. Otherwise obj holds the new file ids, and the pkIds of entries whose
     * path is a String, meaning those loaded from the server, are appended. For new ids a and b
     * plus one kept image with pkId 7, the trailing comma is cut to give a,b,7, and SubmitData
     * receives it with the saved form fields.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == -1) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                ToastUtils.showToast(getActivity(), "用户过期，重新登录！");
                return false;
            }
            // A null or empty list adds no new ids; kept attachments are still listed.
            List<String> list = (List<String>) msg.obj;
            String ids = "";
            if (list != null && list.size() > 0) {
                for (String id : list) {
                    ids += id + ",";
                }
            }
            // Kept images are listed after all new ids and before kept files.
            for (Filepaths filePath : imageList) {
                if (filePath.getFile_path() instanceof String) {
                    ids += filePath.getPkId() + ",";
                }
            }
            for (Filepaths filePath : fileList) {
                if (filePath.getFile_path() instanceof String) {
                    ids += filePath.getPkId() + ",";
                }
            }
            // The trailing comma is removed only when at least one id was added, so an empty
            // result is sent as an empty string.
            if (!"".equals(ids)) {
                ids = ids.toString().substring(0, ids.length() - 1);
            }
            SubmitData(gApplyID, strBeginTimeA, strReasonA, strBeizhuA, strLeaderCodeA, ids);
            return false;
        }
    });

    /**
     * 申请撤职
     */
    private void DischargeApply(final String parmApplyID) {
        // Asks the server to revoke the application. The server message is shown whatever the
        // result. On result 10000001, isDischarge is set first so the broadcast carries true, and
        // then the activity closes.
        AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
        String url = ContentLink.URL_PATH + "/phone/applyRevoke.action";

        RequestParams param = new RequestParams();// 提供键值对的参数
        param.put("applyId", parmApplyID);

        client.post(url, param, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                dischargeRetried = false;
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_status = jsonObject
                                .getString("result");
                        String return_info = jsonObject
                                .getString("message");
                        ToastUtils.showToast(getActivity(),
                                return_info);
                        if (return_status.equalsIgnoreCase("10000001")) {
                            isDischarge = true;
                            sendBroadcast("0");
                            getActivity().finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                error.printStackTrace();
                if (statusCode == 401 && !dischargeRetried) {
                    dischargeRetried = true;
                    AsyncHttpUtils.ExchangeToken(getActivity());
                    DischargeApply(parmApplyID);
                } else {
                    dischargeRetried = false;
                }
            }
        });
    }
}
