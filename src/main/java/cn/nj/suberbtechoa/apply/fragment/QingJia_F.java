/*
 * Runs a leave-request form: the user picks a leave type in QingjiaTypeActivity, start and end
 * times, a reviewing leader and up to five images and five files, and the fragment posts the
 * request to the server. On creation it reads enterprise and user data and asks the server for its
 * current time (getInitDate); setBginDay then derives default picker times from the next work day
 * and the enterprise shift hours. Picking times either counts calendar days locally
 * (setEditTextHour, for 婚假, 产假, 陪产假 and 丧假) or asks the server for the duration
 * (requestLeaveDuration), and both paths write strHoursA. Submitting first uploads attachments
 * through FileUpload, whose result reaches handler, which then calls SubmitData with the form
 * values captured at submit time. Unsent input is kept as a JSON draft in SharedPreferences named
 * by the user id and restored on the next creation.
 */
package cn.nj.suberbtechoa.apply.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.BaseFragment;
import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.apply.QingjiaTypeActivity;
import cn.nj.suberbtechoa.apply.SelectLeaderActivity;
import cn.nj.suberbtechoa.file.FileSelectActivity;
import cn.nj.suberbtechoa.file.FileUpload;
import cn.nj.suberbtechoa.file.adapter.FileAdapter;
import cn.nj.suberbtechoa.file.adapter.ImageAdapter;
import cn.nj.suberbtechoa.model.ApplyInfoModule;
import cn.nj.suberbtechoa.model.EnterpriceInfo;
import cn.nj.suberbtechoa.model.Filepaths;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.CalendarUtil;
import cn.nj.suberbtechoa.utils.FileUtil;
import cn.nj.suberbtechoa.utils.QinjiaUtil;
import cn.nj.suberbtechoa.utils.SharedPerferenceUtil;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.DateWindow;
import cn.nj.suberbtechoa.widget.MyListView;
import cn.nj.suberbtechoa.widget.pickview.TimePickerDialog;
import cn.nj.suberbtechoa.widget.pickview.data.Type;
import cn.nj.suberbtechoa.widget.pickview.listener.OnDateSetListener;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clicks on the type row, both time rows, the leader row and the submit row all go through
 * onClick; the back arrow and the two attachment buttons have their own listeners.
 */
public class QingJia_F extends BaseFragment implements OnClickListener {

    /**
     * Inflated root view. onCreateView returns it unchanged when it is already set, so views,
     * listeners and loaded state are built only once per fragment instance.
     */
    private View layout;
    TextView txtDept, txtTimeBegin, txtTimeEnd, txtPson, txtLeaderName;
    EditText etReason, etBeizhu, etHours;
    RelativeLayout rllSelectLeader, rllTimeBegin, rllTimeEnd, rllOK;
    Type type;
    private RelativeLayout layout_nianjia;
    private TextView txt_qingjia_type;
    private TextView txt_qingjia_num;
    // 第一次进入获取时间
    long gLBeginTime = 0;
    // 第一次进入获取时间
    long gLEndTime = 0;
    /**
     * Draft holder that saveData fills and serialises with Gson; getDataFromSP reads the draft
     * into a local variable of the same name rather than into this field.
     */
    ApplyInfoModule applyInfoModule;
    /**
     * Minute-precision pattern shared by getDateToString and dateTimeCompare. Parsing stops after
     * the minutes, so "yyyy-MM-dd 09:30:45" compares as 09:30, while a date-only string fails to
     * parse.
     */
    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * User id from the "myuser" preferences; it is also used as the name of the SharedPreferences
     * file that holds the draft under the key "qingjia".
     */
    private String pkId;
    private String gEnterpriseId;
    // 企业信息
    private EnterpriceInfo mEnterpriceInfo;
    // 当前时间
    private String strCurTime;
    /**
     * Request code for SelectLeaderActivity; onActivityResult checks for the literal 100 together
     * with result code 200.
     */
    private int requestCode = 100;
    /**
     * Request code for QingjiaTypeActivity; a type is only accepted when the result code equals
     * resultQinjia.
     */
    private int requestQinjia = 200;
    private int resultQinjia = 201;
    // 申请人code
    String gPsonCode = "";
    // 领导code
    String gLeaderCode = "";
    // 申请人userid
    String gUserId = "";
    /**
     * Read from the arguments; when true, the leader row is hidden, no leader is required, the
     * userDefined save endpoint is used and apply_passer_code is not sent.
     */
    Boolean isWorkFlow;

    // 选择文件请求码
    private final int SELECTFILE = 2000;
    /** 上传组件 */
    private FileUpload fileUpload;
    /**
     * Picked images, limited to five by the add-image button; they are uploaded before fileList
     * when the form is submitted.
     */
    private List<Filepaths> imageList;
    private GridView gv;
    private ImageAdapter imageAdapter;
    /**
     * Non-image attachments from FileSelectActivity, also limited to five by the add-file button.
     */
    private List<Filepaths> fileList;
    private MyListView lv;
    private FileAdapter fileAdapter;
    /**
     * Shown while attachments upload and the request is saved; every server callback dismisses it
     * if it is still showing.
     */
    private Dialog progressDialog;
    /**
     * Date-only popup for the start of 婚假, 产假, 陪产假 and 丧假; setBginDay replaces it with one that
     * opens on the next work day.
     */
    private DateWindow dateWin;
    private DateWindow dateWin2;
    /**
     * Balance text returned by the type picker, shown in txt_qingjia_num and kept in the draft.
     */
    private String leave_days;
    /**
     * Month value computed by setBginDay from the current day and jieZhiDay.
     */
    private String beginDay;
    /**
     * Cut-off day of the month taken from the server's "lastDate"; it stays 0 until a usable value
     * arrives.
     */
    private int jieZhiDay;
    /**
     * Sent as applyType to the duration endpoint; SubmitData sends the literal "01" as apply_type.
     */
    private String applyType = "01";
    /**
     * Balance for the chosen type, from the type picker or the draft. setEditTextHour compares a
     * day count against it, requestLeaveDuration compares the minute total against it, and a value
     * of 0 or less locks the form for 年假 and 调休.
     */
    private double num;
    /**
     * Number of attachments in the last submit. It is subtracted from FileUpload's counter when
     * saving fails, so that a retried submit does not count them twice.
     */
    private int size = 0;
    /**
     * Guards that allow each request one resend after a 401; each is cleared on success or on any
     * other failure.
     */
    private boolean submitRetried = false;
    private boolean leaveDurationRetried = false;
    private boolean initDateRetried = false;
    /**
     * Values captured when submit is pressed. The upload finishes asynchronously, and handler
     * passes these fields to SubmitData rather than rereading the views.
     */
    private String strBeginTimeA;
    private String strEndTimeA;
    /**
     * Value sent as "days": the minute total from requestLeaveDuration or the day count from
     * setEditTextHour. It is emptied whenever the range is rejected.
     */
    private String strHoursA;
    private String strReasonA;
    private String strBeizhuA;
    private String strLeaderCodeA;
    private String strLeaveNameA;

    /**
     * Order matters here: the date windows must exist before initView's listeners can use them,
     * and initView must find the views before getDataFromSP writes restored values into them and
     * reruns status.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A second call, for example after the view is recreated, reuses the built layout instead
        // of inflating it again and losing entered data.
        if (layout != null) {
            return layout;
        }
        dateWin = new DateWindow(getActivity(), null);
        dateWin2 = new DateWindow(getActivity(), null);
        layout = inflater.inflate(R.layout.qingjia_f, container, false);
        applyInfoModule = new ApplyInfoModule();
        initView();
        initFileView();
        getDataFromSP();
        return layout;
    }

    /**
     * Wires the header, form rows and submit button, seeds the times from the device clock, then
     * starts the server-time request and locks the form until a type is chosen.
     */
    private void initView() {
        mEnterpriceInfo = (EnterpriceInfo) SharedPerferenceUtil.readObject(getActivity(),
                SharedPerferenceUtil.QIYEINFO, SharedPerferenceUtil.QIYEINFO_OBJ);
        // The enterprise id and user id come from the "myuser" preferences; a missing key yields
        // "", which is then sent as enterpriseId or used as the draft file name.
        SharedPreferences sp = getActivity().getSharedPreferences("myuser", getActivity().MODE_PRIVATE);
        String strEnterpriseId = sp.getString("my_enterprise_id", "");
        pkId = sp.getString("my_user_id", "");
        gEnterpriseId = strEnterpriseId;
        ImageView img_back = (ImageView) layout.findViewById(R.id.imgBack);
        // Back from this screen always goes through saveData, which either clears the draft or
        // stores it, and then closes the activity.
        img_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                saveData();
            }
        });
        // get首页传递过来的数据
        Bundle bundle = getArguments();
        String strPson = "";
        String strDept = "";
        // Without arguments the name and department stay empty and gPsonCode and gUserId keep "".
        if (bundle != null) {
            strPson = bundle.getString("person");
            gPsonCode = bundle.getString("person_code");
            strDept = bundle.getString("deptment");
            gUserId = bundle.getString("user_id");
            isWorkFlow = bundle.getBoolean("isWorkFlow");
        }
        // The device time serves as a fallback for strCurTime and the picker seeds until
        // getInitDate replaces it with server time.
        Date date = new Date();
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        strCurTime = format.format(date);
        QinjiaUtil.getNextWorkDay(strCurTime);
        try {
            gLBeginTime = format.parse(strCurTime).getTime();
            gLEndTime = format.parse(strCurTime).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        txtPson = (TextView) layout.findViewById(R.id.txt_apply_name);
        txtPson.setText(strPson);
        txtDept = (TextView) layout.findViewById(R.id.txt_depmnt_name);
        txtDept.setText(strDept);
        layout_nianjia = (RelativeLayout) layout.findViewById(R.id.layout_nianjia);
        layout_nianjia.setOnClickListener(this);
        txt_qingjia_type = (TextView) layout.findViewById(R.id.txt_qingjia_type);
        txt_qingjia_num = (TextView) layout.findViewById(R.id.txt_qingjia_num);

        rllTimeBegin = (RelativeLayout) layout.findViewById(R.id.rll_time_begin);
        rllTimeBegin.setOnClickListener(this);
        txtTimeBegin = (TextView) layout.findViewById(R.id.txt_time_begin);
        rllTimeEnd = (RelativeLayout) layout.findViewById(R.id.rll_time_end);
        rllTimeEnd.setOnClickListener(this);
        txtTimeEnd = (TextView) layout.findViewById(R.id.txt_time_end);
        etHours = (EditText) layout.findViewById(R.id.et_time_total);
        etReason = (EditText) layout.findViewById(R.id.et_reason_name);
        etBeizhu = (EditText) layout.findViewById(R.id.et_checkin_beizhu);
        rllSelectLeader = (RelativeLayout) layout.findViewById(R.id.rll_select_leader);
        rllSelectLeader.setOnClickListener(this);
        LinearLayout rllLeaderName = (LinearLayout) layout.findViewById(R.id.rll_leader_name);
        // The isWorkFlow flag decides up front whether the leader row exists at all; onClick and
        // SubmitData check the same flag.
        if (isWorkFlow) {
            rllLeaderName.setVisibility(View.GONE);
        }
        txtLeaderName = (TextView) layout.findViewById(R.id.tv_value_type);
        rllOK = (RelativeLayout) layout.findViewById(R.id.rll_ok);
        rllOK.setOnClickListener(this);
        // getInitDate runs asynchronously and later calls setBginDay. At this point the type text
        // is still empty, so status disables every input row.
        getInitDate();
        status(false, "");
    }

    /**
     * Enables or disables the time, leader and submit rows and the attachment buttons together.
     * They are locked when no type is chosen, or when name is 年假 or 调休 and num is 0 or less. For
     * example, choosing 调休 with num 0 through the type picker (isDialog true) shows "您的假期不足！" and
     * locks the form, while 病假 with num 0 stays enabled.
     */
    private void status(boolean isDialog, String name) {
        String type = txt_qingjia_type.getText().toString();
        if ("".equals(type) || (num <= 0 && ("年假".equals(name) || "调休".equals(name)))) {
            if (isDialog && num <= 0) {
                ToastUtils.showToast(getActivity(), "您的假期不足！");
            }
            rllTimeBegin.setEnabled(false);
            rllTimeEnd.setEnabled(false);
            rllSelectLeader.setEnabled(false);
            rllOK.setEnabled(false);
            layout.findViewById(R.id.btn_add_image).setVisibility(View.GONE);
            layout.findViewById(R.id.btn_add_file).setVisibility(View.GONE);
        } else {
            rllTimeBegin.setEnabled(true);
            rllTimeEnd.setEnabled(true);
            rllSelectLeader.setEnabled(true);
            rllOK.setEnabled(true);
            layout.findViewById(R.id.btn_add_image).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.btn_add_file).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Recomputes the default start and end instants for the time pickers and the start day of the
     * date windows, using QinjiaUtil's next work day after strCurTime. It is called after server
     * time arrives, after a type is chosen and after a draft is restored.
     */
    private void setBginDay() {
        String timeb = "";
        String timee = "";
        String strCurTime2_1 = QinjiaUtil.getNextWorkDay(strCurTime);
        String strCurTime2_2 = QinjiaUtil.getNextWorkDay(strCurTime);
        // Only these five types take the enterprise shift start and end times; other types keep
        // the time part that getNextWorkDay returned.
        if ("年假".equals(txt_qingjia_type.getText().toString()) || "调休".equals(txt_qingjia_type.getText().toString())
                || "事假".equals(txt_qingjia_type.getText().toString()) || "病假".equals(txt_qingjia_type.getText().toString())
                || "工伤假".equals(txt_qingjia_type.getText().toString())) {
            timeb = mEnterpriceInfo.getBeginTimeShangBan();
            timee = mEnterpriceInfo.getEndTimeShangBan();
        }
        // Both date windows are rebuilt so that they open on the date part of the next work day.
        dateWin = new DateWindow(getActivity(), null, strCurTime2_1.split(" ")[0]);
        dateWin2 = new DateWindow(getActivity(), null, strCurTime2_2.split(" ")[0]);
        try {
            // With a shift start of "09:00", the begin seed becomes "<next work day> 09:00:00",
            // which the seconds pattern below parses into gLBeginTime. A parse failure leaves the
            // previous seeds in place.
            if (!"".equals(timeb)) {
                strCurTime2_1 = strCurTime2_1.split(" ")[0] + " " + timeb + ":00";
            }
            if (!"".equals(timee)) {
                strCurTime2_2 = strCurTime2_2.split(" ")[0] + " " + timee + ":00";
            }
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            gLBeginTime = format.parse(strCurTime2_1).getTime();
            gLEndTime = format.parse(strCurTime2_2).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The day of the month comes from strCurTime. With jieZhiDay 25, day 26 gives
        // CalendarUtil.getMonth(strCurTime, 0) and day 10 gives offset -1. Any failure is
        // swallowed and beginDay keeps its previous value.
        try {
            int today = Integer.parseInt(strCurTime.split(" ")[0].split("-")[2]);
            if (today > jieZhiDay) {
                beginDay = CalendarUtil.getMonth(strCurTime, 0);
            } else {
                beginDay = CalendarUtil.getMonth(strCurTime, -1);
            }
        } catch (Exception e) {}
    }

    /**
     * Decides between discarding and keeping the draft when leaving the screen.
     */
    private void saveData() {
        String leaveTypeStr = txt_qingjia_type.getText().toString().trim();
        String startTimeStr = txtTimeBegin.getText().toString().trim();
        String endTimeStr = txtTimeEnd.getText().toString().trim();
        String reasonStr = etReason.getText().toString().trim();
        String remarkStr = etBeizhu.getText().toString().trim();
        String hourStr = etHours.getText().toString().trim();
        String leaderNameStr = txtLeaderName.getText().toString().trim();
        // When type, times, reason, remark and leader are all empty, any stored draft is cleared.
        // The hours field is not part of this test.
        if (leaveTypeStr.equalsIgnoreCase("") && startTimeStr.equalsIgnoreCase("") && endTimeStr.equalsIgnoreCase("")
                && reasonStr.equalsIgnoreCase("") && remarkStr.equalsIgnoreCase("")
                && leaderNameStr.equalsIgnoreCase("")) {
            if (leaveTypeStr.equalsIgnoreCase("") && startTimeStr.equalsIgnoreCase("") && endTimeStr.equalsIgnoreCase("")
                    && reasonStr.equalsIgnoreCase("") && remarkStr.equalsIgnoreCase("")
                    && leaderNameStr.equalsIgnoreCase("")) {
                SharedPreferences sp = getActivity().getSharedPreferences(pkId, getActivity().MODE_PRIVATE);
                sp.edit().putString("qingjia", null).commit();
            }
            getActivity().finish();
        } else {
            // Otherwise every form value, plus leave_days, num, gLeaderCode and strHoursA, is
            // packed into applyInfoModule and written as JSON under "qingjia".
            getActivity().finish();
            applyInfoModule.setContent1(leaveTypeStr);
            applyInfoModule.setContent2(startTimeStr);
            applyInfoModule.setContent3(endTimeStr);
            applyInfoModule.setContent4(reasonStr);
            applyInfoModule.setContent5(remarkStr);
            applyInfoModule.setContent6(leave_days);
            applyInfoModule.setContent7(num);
            applyInfoModule.setContent8(hourStr);
            applyInfoModule.setContent9(leaderNameStr);
            applyInfoModule.setContent10(gLeaderCode);
            // strHoursA is saved separately from the visible hours text because the submit sends
            // strHoursA, so a restored draft can be submitted without picking the times again.
            applyInfoModule.setContent11(strHoursA);
            SharedPreferences sp = getActivity().getSharedPreferences(pkId, getActivity().MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            String toJson = new Gson().toJson(applyInfoModule);
            editor.putString("qingjia", toJson).commit();
        }
    }

    /**
     * Restores a draft saved by saveData into the views and fields.
     */
    private void getDataFromSP() {
        SharedPreferences sp = getActivity().getSharedPreferences(pkId, getActivity().MODE_PRIVATE);
        // Gson returns null for the empty default string, so when no draft exists nothing is
        // restored and the locked state from initView remains.
        ApplyInfoModule applyInfoModule =
                new Gson().fromJson(sp.getString("qingjia", ""), ApplyInfoModule.class);
        if (applyInfoModule != null) {
            // 请假类型
            txt_qingjia_type.setText(applyInfoModule.getContent1());
            // 开始时间
            txtTimeBegin.setText(applyInfoModule.getContent2());
            // 结束时间
            txtTimeEnd.setText(applyInfoModule.getContent3());
            // 事由
            etReason.setText(applyInfoModule.getContent4());
            // 备注
            etBeizhu.setText(applyInfoModule.getContent5());
            // 调休已选择天数
            leave_days = applyInfoModule.getContent6();
            txt_qingjia_num.setText(leave_days);
            // 调休总天数
            num = applyInfoModule.getContent7();
            // 请假时长合计
            etHours.setText(applyInfoModule.getContent8());
            // 领导
            txtLeaderName.setText(applyInfoModule.getContent9());
            // 领导Code
            gLeaderCode = applyInfoModule.getContent10();
            strHoursA = applyInfoModule.getContent11();
            // The picker seeds and the lock state are recomputed for the restored type and
            // balance, because initView ran status while the type was still empty.
            setBginDay();
            status(false, applyInfoModule.getContent1());
        }
    }

    /**
     * Builds the submit progress dialog, the uploader and the image grid and file list, and limits
     * each kind of attachment to five entries.
     */
    private void initFileView() {
        progressDialog = new Dialog(getActivity(), R.style.progress_dialog);
        progressDialog.setContentView(R.layout.dialog_progress);
        progressDialog.setCancelable(true);
        progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        TextView msg = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
        msg.setText("努力提交中");
        // FileUpload reports through handler, which in turn triggers SubmitData, so the save
        // request only starts after the uploads finish.
        fileUpload = new FileUpload(getActivity(), handler, "phone/apply_file_up.action");
        imageList = new ArrayList<Filepaths>();
        gv = (GridView) layout.findViewById(R.id.gv_image);
        imageAdapter = new ImageAdapter(getActivity(), imageList, true);
        gv.setAdapter(imageAdapter);
        fileList = new ArrayList<Filepaths>();
        lv = (MyListView) layout.findViewById(R.id.lv_file);
        fileAdapter = new FileAdapter(getActivity(), fileList, true);
        lv.setAdapter(fileAdapter);
        layout.findViewById(R.id.btn_add_image).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With five images already added, the button only shows a toast; otherwise
                // setPicDialog offers the image source.
                if (imageList.size() >= 5) {
                    ToastUtils.showToast(getActivity(), getResources().getString(R.string.image_full));
                } else {
                    setPicDialog(getActivity(), "上传图片");
                }
            }
        });
        layout.findViewById(R.id.btn_add_file).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fileList.size() >= 5) {
                    ToastUtils.showToast(getActivity(), getResources().getString(R.string.file_full));
                } else {
                    Intent intent = new Intent(getActivity(), FileSelectActivity.class);
                    // Extra "type" 1 is passed to FileSelectActivity, and its result comes back
                    // under SELECTFILE.
                    intent.putExtra("type", 1);
                    startActivityForResult(intent, SELECTFILE);
                }
            }
        });
    }

    /**
     * Dispatches the type picker, the submit, the leader picker and both time rows. The time rows
     * use a date-only window for 婚假, 产假, 陪产假 and 丧假 and a date-and-time picker for every other
     * type.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_nianjia:
                Intent intent = new Intent(getActivity(), QingjiaTypeActivity.class);
                startActivityForResult(intent, requestQinjia);
                break;
            // Fields are checked in form order; the first empty one shows its toast and ends the
            // click without uploading anything.
            case R.id.rll_ok:
                // 请假类型
                String leave_name = txt_qingjia_type.getText().toString();
                if (leave_name.equalsIgnoreCase("")) {
                    ToastUtils.showToast(getActivity(), "请选择请假类型!");
                    break;
                }
                // 开始时间
                String strBeginTime = txtTimeBegin.getText().toString();
                if (strBeginTime.equalsIgnoreCase("")) {
                    ToastUtils.showToast(getActivity(), "开始时间不能为空!");
                    break;
                }
                // 结束时间
                String strEndTime = txtTimeEnd.getText().toString();
                if (strEndTime.equalsIgnoreCase("")) {
                    ToastUtils.showToast(getActivity(), "结束时间不能为空!");
                    break;
                }
                // 合计时间
                String strHours = etHours.getText().toString();
                if (strHours.equalsIgnoreCase("")) {
                    ToastUtils.showToast(getActivity(), "请假时间合计不能为空!");
                    break;
                }
                // 事由
                String strReason = etReason.getText().toString();
                if (strReason.equalsIgnoreCase("")) {
                    ToastUtils.showToast(getActivity(), "请假事由不能为空!");
                    break;
                }
                // 备注
                String strBeizhu = etBeizhu.getText().toString();
                // 领导审核
                String strLeaderCode = gLeaderCode;
                // A leader is required only outside a workflow; gLeaderCode is "" until a valid
                // leader is picked or a draft supplies one.
                if (!isWorkFlow && strLeaderCode.equalsIgnoreCase("")) {
                    ToastUtils.showToast(getActivity(), "审核领导不能为空!");
                    break;
                }
                // The values are captured now because the upload callback reaches handler later
                // and SubmitData reads these fields, not the views.
                strBeginTimeA = strBeginTime;
                strEndTimeA = strEndTime;
                strReasonA = strReason;
                strBeizhuA = strBeizhu;
                strLeaderCodeA = strLeaderCode;
                strLeaveNameA = leave_name;
                // 上传附件
                List<Filepaths> list = new ArrayList<Filepaths>();
                list.addAll(imageList);
                list.addAll(fileList);
                progressDialog.show();
                size = list.size();
                fileUpload.upload(list);
                break;
            case R.id.rll_select_leader:
                Intent it = new Intent(getActivity(), SelectLeaderActivity.class);
                startActivityForResult(it, requestCode);
                break;
            // Start time: reaching here requires a chosen type, because status disables this row
            // otherwise.
            case R.id.rll_time_begin:
                String leave_name3 = txt_qingjia_type.getText().toString();
                if ("婚假".equals(leave_name3) || "产假".equals(leave_name3) || "陪产假".equals(leave_name3)
                        || "丧假".equals(leave_name3)) {
                    dateWin.setOnDatePickedListener(new DateWindow.OnDatePickedListener() {

                        @Override
                        public void onDatePicked(String dateString) {
                            // The picked string is parsed and reformatted as "yyyy-MM-dd"; if
                            // parsing fails, the string is kept as delivered.
                            boolean isNext = false;
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                            try {
                                Date date = sdf.parse(dateString);
                                dateString = sdf.format(date);
                            } catch (ParseException e) {}
                            // Both dates are extended to midnight by getDateTime and compared; a
                            // start after the existing end is rejected, while an equal date is
                            // accepted.
                            if (!"".equals(txtTimeEnd.getText().toString().trim())) {
                                isNext = dateTimeCompare(getDateTime(txtTimeEnd.getText().toString().trim()), getDateTime(dateString));
                            }
                            if (isNext) {
                                ToastUtils.showToast(getActivity(), "不能大于结束时间!");
                            } else {
                                txtTimeBegin.setText(dateString);
                                if (!"".equals(txtTimeBegin.getText().toString())
                                        && !"".equals(txtTimeEnd.getText().toString())) {
                                    // 请假类型
                                    String leave_name = txt_qingjia_type.getText().toString();
                                    // setEditTextHour checks the day count against num and, when
                                    // it fits, also asks the server for the duration.
                                    setEditTextHour(txtTimeBegin.getText().toString(), txtTimeEnd.getText()
                                                    .toString(), leave_name);
                                }
                            }
                        }
                    });
                    dateWin.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
                } else {
                    // The picker opens at gLBeginTime, which setBginDay seeded and each pick
                    // updates.
                    TimePickerDialog mDialogHourMinute =
                            new TimePickerDialog.Builder().setType(Type.ALL).setCurrentMillseconds(gLBeginTime)
                                    .setCallBack(new OnDateSetListener() {

                                        @Override
                                        public void onDateSet(TimePickerDialog timePickerView, long millseconds) {
                                            // The picked instant is stored first, so the picker
                                            // reopens at the last choice even if the value is then
                                            // rejected.
                                            gLBeginTime = millseconds;
                                            String text = getDateToString(millseconds);
                                            boolean isNext = false;
                                            // 是否大时间
                                            if (!"".equals(txtTimeEnd.getText().toString().trim())) {
                                                isNext = dateTimeCompare(txtTimeEnd.getText().toString().trim(), text);
                                            }
                                            // 请假类型
                                            String leave_name = txt_qingjia_type.getText().toString();
                                            // A start equal to the current end is refused unless
                                            // the type is one of the four date-only types; a start
                                            // later than the end is refused by isNext.
                                            if (("婚假".equals(leave_name) || "产假".equals(leave_name) || "陪产假".equals(leave_name) || "丧假".equals(leave_name))
                                                    || (!(text + ":00").equals(txtTimeEnd.getText()
                                                            .toString()))) {
                                                if (isNext) {
                                                    ToastUtils.showToast(getActivity(), "不能大于结束时间!");
                                                } else {
                                                    // ":00" is appended so that the text has the
                                                    // "yyyy-MM-dd HH:mm:ss" shape that getDateTime
                                                    // passes through unchanged.
                                                    txtTimeBegin.setText(text + ":00");
                                                    if (!"".equals(txtTimeBegin.getText().toString())
                                                            && !"".equals(txtTimeEnd.getText().toString())) {
                                                        if ("婚假".equals(leave_name) || "产假".equals(leave_name) ||
                                                                "陪产假".equals(leave_name) || "丧假".equals(leave_name)
                                                                ) {
                                                            // 获取间隔时间，小时，分钟
                                                            setEditTextHour(txtTimeBegin.getText().toString(), txtTimeEnd.getText().toString(),
                                                                    leave_name);
                                                        } else {
                                                            // For time-based types the server computes the
                                                            // duration; its reply fills etHours and strHoursA.
                                                            requestLeaveDuration(txtTimeBegin.getText().toString(),
                                                                    txtTimeEnd.getText().toString(), applyType, leave_name);
                                                        }
                                                    }
                                                }
                                            } else {
                                                ToastUtils.showToast(getActivity(), "不能等于结束时间!");
                                            }
                                        }
                                    }).build();
                    mDialogHourMinute.show(getActivity().getSupportFragmentManager(), "all");
                }
                break;
            // End time, mirroring the start-time handling with the comparison reversed.
            case R.id.rll_time_end:
                String leave_name2 = txt_qingjia_type.getText().toString();
                if ("婚假".equals(leave_name2) || "产假".equals(leave_name2) || "陪产假".equals(leave_name2)
                        || "丧假".equals(leave_name2)) {

                    dateWin2.setOnDatePickedListener(new DateWindow.OnDatePickedListener() {

                        @Override
                        public void onDatePicked(String dateString) {
                            boolean isNext = false;
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                            try {
                                Date date = sdf.parse(dateString);
                                dateString = sdf.format(date);
                            } catch (ParseException e) {}
                            // Here isNext is true when the picked end date lies before the start
                            // date.
                            if (!"".equals(txtTimeBegin.getText().toString().trim())) {
                                isNext = dateTimeCompare(getDateTime(dateString), getDateTime(txtTimeBegin.getText().toString().trim()));
                            }
                            String leave_name = txt_qingjia_type.getText().toString();
                            // While the type is one of the four date-only types, the first clause
                            // holds, so an end date equal to the start is accepted and counts as
                            // one day in setEditTextHour.
                            if (("婚假".equals(leave_name) || "产假".equals(leave_name) || "陪产假".equals(leave_name) || "丧假".equals(leave_name))
                                    || !dateString.equals(txtTimeBegin.getText().toString())) {
                                if (isNext) {
                                    ToastUtils.showToast(getActivity(), "不能小于开始时间!");
                                } else {
                                    txtTimeEnd.setText(dateString);
                                    if (!"".equals(txtTimeBegin.getText().toString())
                                            && !"".equals(txtTimeEnd.getText().toString())) {
                                        setEditTextHour(txtTimeBegin.getText().toString(), txtTimeEnd.getText().toString(), leave_name);
                                    }
                                }
                            } else {
                                ToastUtils.showToast(getActivity(), "不能等于开始时间!");
                            }
                        }
                    });
                    dateWin2.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
                } else {
                    TimePickerDialog mDialogHourMinute2 =
                            new TimePickerDialog.Builder().setType(Type.ALL).setCurrentMillseconds(gLEndTime)
                                    .setCallBack(new OnDateSetListener() {

                                        @Override
                                        public void onDateSet(TimePickerDialog timePickerView, long millseconds) {
                                            // As for the start, the end instant is stored before
                                            // validation so the picker reopens at it.
                                            gLEndTime = millseconds;
                                            String text = getDateToString(millseconds);
                                            // 是否大时间
                                            boolean isNext = false;
                                            if (!"".equals(txtTimeBegin.getText().toString().trim())) {
                                                isNext = dateTimeCompare(text, txtTimeBegin.getText().toString().trim());
                                            }
                                            // For time-based types an end equal to the start
                                            // (compared with ":00" appended) is rejected with
                                            // "不能等于开始时间!".
                                            if (!(text + ":00").equals(txtTimeBegin.getText()
                                                    .toString())) {
                                                if (isNext) {
                                                    ToastUtils.showToast(getActivity(), "不能小于开始时间!");
                                                } else {
                                                    txtTimeEnd.setText(text + ":00");
                                                    if (!"".equals(txtTimeBegin.getText().toString())
                                                            && !"".equals(txtTimeEnd.getText().toString())) {
                                                        // 请假类型
                                                        String leave_name = txt_qingjia_type.getText().toString();
                                                        if ("婚假".equals(leave_name) || "产假".equals(leave_name) ||
                                                                "陪产假".equals(leave_name) || "丧假".equals(leave_name)) {
                                                            // 获取间隔时间，小时，分钟
                                                            setEditTextHour(txtTimeBegin.getText().toString(), txtTimeEnd.getText().toString(),
                                                                    leave_name);
                                                        } else {
                                                            requestLeaveDuration(txtTimeBegin.getText().toString(),
                                                                    txtTimeEnd.getText().toString(), applyType, leave_name);
                                                        }
                                                    }
                                                }
                                            } else {
                                                ToastUtils.showToast(getActivity(), "不能等于开始时间!");
                                            }
                                        }
                                    }).build();
                    mDialogHourMinute2.show(getActivity().getSupportFragmentManager(), "all2");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Formats epoch milliseconds with sf to minute precision, for example a pick at 09:30:45 gives
     * "yyyy-MM-dd 09:30"; callers add ":00".
     */
    public String getDateToString(long time) {
        Date d = new Date(time);
        return sf.format(d);
    }

    /**
     * Handles results from the leader picker, the image sources, the file picker and the type
     * picker, told apart by request and result codes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The leader is accepted only with result code 200 for the request code 100 used when
        // starting SelectLeaderActivity.
        if (requestCode == 100 && resultCode == 200) {
            String strLeaderName = data.getStringExtra("leader_name");
            String LeaderCode = data.getStringExtra("leader_code");
            // The applicant may not approve their own request; the earlier leader, if any, is
            // kept.
            if (LeaderCode.equalsIgnoreCase(gPsonCode)) {
                ToastUtils.showToast(getActivity(), "审批领导不能是申请人，请重新选择!");
            } else {
                gLeaderCode = LeaderCode;
                txtLeaderName.setText(strLeaderName);
            }
        } else if (resultCode == Activity.RESULT_OK && (requestCode == 1002
                || requestCode == 1001)) {// 如果返回数据
            // Request codes 1001 and 1002 return an image. Its Uri comes from the intent data when
            // present and otherwise from mTempPhotoUri.
            Filepaths filepath = new Filepaths();
            Uri uri = null;
            if (data != null) {
                if (data.getData() != null) {
                    uri = data.getData();
                    if (uri != null && uri.toString().indexOf("content://") == 0) {
                        uri = Uri.parse(FileUtil.getRealPathFromUri(getActivity(), uri));
                    }
                } else {
                    uri = mTempPhotoUri;
                }
            } else {
                uri = mTempPhotoUri;
            }
            String uriStr = "";
            if (uri != null) {
                // Percent-escapes in the path are decoded; a null Uri leaves "", which
                // FileUtil.isImage then judges.
                uriStr = Uri.decode(uri.getPath());
            }
            if (!FileUtil.isImage(uriStr)) {
                ToastUtils.showToast(getActivity(), "图片格式不正确，请重新选择！");
            } else {
                String fileName = "";
                if (!"".equals(uriStr)) {
                    // The name is the text after the last "/", for example "/sdcard/DCIM/a.jpg"
                    // gives "a.jpg".
                    fileName = uriStr.substring(uriStr.lastIndexOf("/") + 1);
                }
                filepath.setFile_name(fileName);
                try {
                    if (FileUtil.isImage(fileName)) {
                        // Results that carry a data Uri are processed by ys; results without one,
                        // which use mTempPhotoUri, go through compressImage.
                        if (data != null) {
                            if (data.getData() != null) {
                                filepath.setFile_path(Uri.parse(ys(uri, fileName)));
                            } else {
                                filepath.setFile_path(Uri.parse(compressImage(uri, fileName)));
                            }
                        } else {
                            filepath.setFile_path(Uri.parse(compressImage(uri, fileName)));
                        }
                    } else {
                        filepath.setFile_path(Uri.parse(uri.toString()));
                    }
                    // The image is added only when processing succeeds; read errors show a toast
                    // and leave the list unchanged.
                    imageList.add(filepath);
                    imageAdapter.notifyDataSetChanged();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    ToastUtils.showToast(getActivity(), "图片读取失败，请重新选择！");
                } catch (IOException e) {
                    e.printStackTrace();
                    ToastUtils.showToast(getActivity(), "图片读取失败，请重新选择！");
                }
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == SELECTFILE) {
            // A picked file arrives as a Filepaths extra; an empty or missing path adds nothing.
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                Filepaths filePath = (Filepaths) bundle.get("file");
                String uriStr = "";
                if (filePath.getFile_path() == null) {
                    uriStr = "";
                } else {
                    uriStr = filePath.getFile_path().toString();
                }
                if (!"".equals(uriStr)) {
                    // Images are refused in the file list because they belong in the image grid.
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
        } else if (requestCode == requestQinjia && resultCode == resultQinjia) {
            // A new type replaces the balance and clears both times and the hours, since durations
            // and limits depend on the type.
            String leave_name = data.getStringExtra("leave_name");
            leave_days = data.getStringExtra("leave_days");
            num = data.getDoubleExtra("num", 0);
            txt_qingjia_type.setText(leave_name);
            txt_qingjia_num.setText(leave_days);
            txtTimeBegin.setText("");
            txtTimeEnd.setText("");
            etHours.setText("");
            // The picker seeds are recomputed for the new type, and status is called with isDialog
            // true so that a zero balance for 年假 or 调休 is reported.
            setBginDay();
            status(true, leave_name);
        }
    }

    /**
     * Receives the upload result from FileUpload and starts the save request.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // A what of -1 ends the submit with an expired-login toast and no save request.
            if (msg.what == -1) {// token验证失败的返回值
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                ToastUtils.showToast(getActivity(), "用户过期，重新登录！");
                return false;
            }
            // Otherwise obj is read as the list of uploaded attachment ids; null or empty gives
            // ids "".
            @SuppressWarnings("unchecked")
            List<String> list = (List<String>) msg.obj;
            String ids = "";
            // The ids are joined with commas and the trailing comma is dropped, for example
            // ["7","9"] gives "7,9".
            if (list != null && list.size() > 0) {
                for (String s : list) {
                    ids += s + ",";
                }
                ids = ids.toString().substring(0, ids.length() - 1);
            }
            SubmitData(strLeaveNameA, strBeginTimeA, strEndTimeA, strHoursA, strReasonA, strBeizhuA, strLeaderCodeA, ids.toString());
            return false;
        }
    });

    /**
     * Posts the leave request; on a 401 it resends once with the same arguments, and on success it
     * clears the draft and closes the screen.
     */
    @SuppressWarnings("deprecation")
    private void SubmitData(final String leaveApplyType, final String parmBeginTime, final String parmEndTime, final String parmHours,
            final String parmReason, final String parmBeizhu, final String parmLeaderCode, final String ids) {
        AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
        String url = "";
        // Workflow requests go to the userDefined save endpoint and omit apply_passer_code.
        if (!isWorkFlow) {
            url = ContentLink.URL_PATH + "/phone/saveApply.action";
        } else {
            url = ContentLink.URL_PATH + "/phone/userDefined/saveApply.action";
        }
        RequestParams params = new RequestParams();
        params.put("apply_name", "请假申请");
        params.put("apply_type", "01");
        params.put("emp_code", gPsonCode);
        params.put("leaveApplyType", leaveApplyType);
        // Date-only values of the four date-only types are sent as midnight through getDateTime;
        // full timestamps pass through unchanged.
        params.put("s_time", getDateTime(parmBeginTime));
        params.put("e_time", getDateTime(parmEndTime));
        // "days" carries whatever strHoursA held at submit time: a minute total from the server or
        // a day count from setEditTextHour.
        params.put("days", parmHours);
        params.put("apply_main", parmReason);
        params.put("apply_remark", parmBeizhu);
        if (!isWorkFlow) {
            params.put("apply_passer_code", parmLeaderCode);
        }
        params.put("apply_file", ids);
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // On 401 the token is exchanged and the request is resent once with identical values.
                if (statusCode == 401 && !submitRetried) {
                    submitRetried = true;
                    AsyncHttpUtils.ExchangeToken(getActivity());
                    SubmitData(leaveApplyType, parmBeginTime, parmEndTime, parmHours, parmReason, parmBeizhu, parmLeaderCode,
                            ids);
                } else {
                    // Any other failure ends the chain: clearing the flag lets a later submit
                    // retry again, and the upload counter is lowered by this submit's attachment
                    // count, for example from 5 to 2 when size is 3.
                    submitRetried = false;
                    // 上传附件个数减回去
                    if (fileUpload.getUpNum() > 0) {
                        fileUpload.setUpNum(fileUpload.getUpNum() - size);
                    }
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Any success resets the retry guard; only HTTP 200 bodies are parsed.
                submitRetried = false;
                if (statusCode == 200) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.getString("result");
                        String return_info = jsonObject.getString("message");
                        // Only a result of "10000001" counts as saved: the draft is cleared and
                        // the activity closes. Any other result restores the upload counter and
                        // shows the server's message.
                        if (return_status.equalsIgnoreCase("10000001")) {
                            SharedPreferences sp = getActivity().getSharedPreferences(pkId,
                                    getActivity().MODE_PRIVATE);
                            sp.edit().putString("qingjia", null).commit();
                            getActivity().finish();
                        } else {
                            // 上传附件个数减回去
                            if (fileUpload.getUpNum() > 0) {
                                fileUpload.setUpNum(fileUpload.getUpNum() - size);
                            }
                            ToastUtils.showToast(getActivity(), return_info);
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
     * Appends " 00:00:00" to strings without a space, for example "yyyy-MM-dd" becomes "yyyy-MM-dd
     * 00:00:00"; strings with a space are returned as they are. An empty string also gains the
     * suffix.
     */
    private String getDateTime(String time) {
        String dateTime = time;
        if (time.split(" ").length == 1) {
            dateTime += " 00:00:00";
        }
        return dateTime;
    }

    /**
     * Asks the server for the length of the chosen range, then validates it and fills strHoursA
     * and etHours. It is called directly for time-based types and through setEditTextHour for the
     * four date-only types.
     */
    @SuppressWarnings("deprecation")
    private void requestLeaveDuration(final String parmBeginTime, final String parmEndTime, final String applyType, final String leaveApplyType) {
        AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
        String url = ContentLink.URL_PATH + "/phone/leaveApplyTime.action";
        RequestParams params = new RequestParams();
        // EMP_ID is the user_id argument, while SubmitData identifies the applicant by
        // person_code.
        params.put("EMP_ID", gUserId);
        params.put("startTime", getDateTime(parmBeginTime));
        params.put("endTime", getDateTime(parmEndTime));
        params.put("applyType", applyType);
        params.put("leaveApplyType", leaveApplyType);
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // A 401 triggers a token exchange and one resend with the same values; the guard
                // then blocks further resends until a success or another failure resets it.
                if (statusCode == 401 && !leaveDurationRetried) {
                    leaveDurationRetried = true;
                    AsyncHttpUtils.ExchangeToken(getActivity());
                    requestLeaveDuration(parmBeginTime, parmEndTime, applyType, leaveApplyType);
                } else {
                    leaveDurationRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                leaveDurationRetried = false;
                if (statusCode == 200) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    String retData = new String(responseBody);
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.getString("result");
                        jsonObject.getString("message");
                        if (return_status.equalsIgnoreCase("10000001")) {
                            // The hours are emptied before validation, so any rejected range
                            // leaves nothing to submit.
                            strHoursA = "";
                            etHours.setText("");
                            double dayStr = jsonObject.optDouble("day");
                            String hourStr = jsonObject.optString("hour");
                            // 获取分钟
                            String minuteStr = jsonObject.optString("miniute");
                            // 总共分钟
                            String totalMiniutes = jsonObject.optString("totalMiniutes");
                            // A missing minute total becomes "0", which the zero check below then
                            // rejects with "时长为0不用申请".
                            if (TextUtils.isEmptyString(totalMiniutes)) {
                                totalMiniutes = "0";
                            }
                            try {
                            // 请假类型
                            String leave_name = txt_qingjia_type.getText().toString();
                            // For 年假 and 调休 the minute total is compared directly against num.
                            if ((Double.parseDouble(totalMiniutes) > num) && ("年假".equals(leave_name) || "调休".equals(leave_name))) {
                                ToastUtils.showToast(getActivity(), "休假时间不足！");
                                return;
                            }
                            // Ranges above 525600 minutes are refused with "时间跨度太大！".
                            if (Double.parseDouble(totalMiniutes) > 525600) {
                                ToastUtils.showToast(getActivity(), "时间跨度太大！");
                                return;
                            }
                            if (Double.parseDouble(totalMiniutes) <= 0) {
                                ToastUtils.showToast(getActivity(), "时长为0不用申请");
                                return;
                            }
                            // strHoursA keeps the raw minute total for submission, while the field
                            // shows CalendarUtil.checkTime's text built from day, hour and minute.
                            strHoursA = "" + totalMiniutes;
                            etHours.setText(CalendarUtil.checkTime(dayStr, hourStr, minuteStr));
                            } catch (Exception e) {
                                strHoursA = "" + totalMiniutes;
                                etHours.setText("");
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

    /**
     * Fetches the server time and the cut-off day, then recomputes the defaults through
     * setBginDay; it retries once after a 401 like the other requests.
     */
    private void getInitDate() {
        AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
        String url = ContentLink.URL_PATH + "/phone/getServerTime.action";
        RequestParams params = new RequestParams();
        params.put("enterpriseId", gEnterpriseId);
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (statusCode == 401 && !initDateRetried) {
                    initDateRetried = true;
                    AsyncHttpUtils.ExchangeToken(getActivity());
                    getInitDate();
                } else {
                    initDateRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                initDateRetried = false;
                if (statusCode == 200) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    String retData = new String(responseBody);
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.getString("result");
                        String return_info = jsonObject.getString("message");
                        if (return_status.equalsIgnoreCase("10000001")) {
                            // Server time replaces the device time in strCurTime, so the next work
                            // day and the month logic follow the server clock.
                            strCurTime = jsonObject.getString("severTime");
                            String jizhirq = jsonObject.optString("lastDate");
                            // "lastDate" is used only when it is neither empty nor "null". A
                            // non-numeric value throws, which the outer catch swallows, so
                            // jieZhiDay keeps its value and setBginDay is skipped.
                            if (jizhirq != null && !"".equals(jizhirq) && !"null".equalsIgnoreCase(jizhirq)) {
                                jieZhiDay = Integer.parseInt(jizhirq);
                            }
                            setBginDay();
                        } else {
                            ToastUtils.showToast(getActivity(), return_info);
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
     * @describe 比较时间大小
     * @param strDate1 时间1
     * @param strDate2 时间2，strDate1 早于 strDate2 时为true
     */
    private boolean dateTimeCompare(String strDate1, String strDate2) {
        // Both strings are parsed with the minute-precision sf, so seconds are ignored and equal
        // minutes give false. An unparsable input, such as a date without time, also gives false,
        // so callers pass date-only values through getDateTime first.
        boolean bResult = false;
        try {
            Date dt1 = sf.parse(strDate1);
            Date dt2 = sf.parse(strDate2);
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
     * Same comparison at month precision using a local "yyyy-MM" format; for example, a month 05
     * value against a month 06 value of the same year gives true, and a parse failure gives false.
     */
    private boolean dateTimeCompare2(String strDate1, String strDate2) {
        boolean bResult = false;
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM");
        try {
            Date dt1 = sf.parse(strDate1);
            Date dt2 = sf.parse(strDate2);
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
      * 计算两个时间之间的天数，返回是否未超过可用天数
      * @return boolean 
     */
    private boolean setEditTextHour(String beginTime, String endTime, String leave_name) {
        // The day count is the CalendarUtil.getDays2 result divided by 60 and by 24, plus one for
        // the first day, for example 2880 gives 2880/60/24 + 1 = 3. An end equal to the start
        // gives 1.
        double value = CalendarUtil.getDays2(getDateTime(endTime), getDateTime(beginTime)) / 60.0 / 24.0 + 1;
        // With num 3 a three-day range passes; with num 2 it fails, and the hours are cleared.
        if (value <= num) {
            strHoursA = "" + value;
            // When the range fits, the server's reply then overwrites strHoursA and etHours with
            // its minute total and formatted text.
            requestLeaveDuration(txtTimeBegin.getText().toString(), txtTimeEnd.getText().toString(), applyType, leave_name);
            return true;
        } else {
            strHoursA = "";
            etHours.setText("");
            // "0.##" drops trailing zeros, so num 2.0 shows as "2" and 2.5 as "2.5" in the limit
            // toast.
            DecimalFormat df = new DecimalFormat("0.##");
            ToastUtils.showToast(getActivity(), leave_name + "规定时间为" + df.format(num) + "天！");
        }
        return false;
    }
}
