/*
 * Runs an outing-application form: the user picks a start and an end time, the server turns the
 * range into a duration, and the user fills in a reason, an optional remark and an approver and
 * may attach up to five images and five files. Each pick that leaves both times set calls
 * setEditTextHour, which posts the range to the server and shows the duration it returns. Pressing
 * submit first copies the form into the *A fields and uploads the attachments through FileUpload.
 * The upload reports back to handler, which joins the returned ids and calls SubmitData. Leaving
 * through the back arrow saves a draft as JSON under the key "waichu" in a preferences file named
 * after the user id, and getDataFromSP restores it when the view is next built.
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
import android.view.LayoutInflater;
import android.view.View;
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
import cn.nj.suberbtechoa.apply.SelectLeaderActivity;
import cn.nj.suberbtechoa.file.FileSelectActivity;
import cn.nj.suberbtechoa.file.FileUpload;
import cn.nj.suberbtechoa.file.adapter.FileAdapter;
import cn.nj.suberbtechoa.file.adapter.ImageAdapter;
import cn.nj.suberbtechoa.model.ApplyInfoModule;
import cn.nj.suberbtechoa.model.Filepaths;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.CalendarUtil;
import cn.nj.suberbtechoa.utils.FileUtil;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 外出申请
 */
public class Waichu_F extends BaseFragment implements View.OnClickListener {

    /**
     * Inflated once. onCreateView returns this same view on later calls, so the fields, lists and
     * listeners built below survive the view being recreated.
     */
    private View layout;
    // 申请人姓名
    TextView txtPson;
    // 申请部门
    TextView txtDept;
    // 起始时间
    TextView txtTimeBegin;
    // 终止时间
    TextView txtTimeEnd;
    //外出时间合计
    private TextView et_hour;
    // 外出事由
    EditText etReason;
    // 备注
    EditText etBeizhu;
    // 审核
    RelativeLayout rllSelectLeader;
    // 审批领导
    TextView txtLeaderName;
    // 起始时间
    RelativeLayout rllTimeBegin;
    // 终止时间
    RelativeLayout rllTimeEnd;
    // 提交
    RelativeLayout rllOK;
    /**
     * Millisecond values that seed the two time pickers. They start at the current time and are
     * overwritten by every pick, even one the validation then rejects, so the picker reopens where
     * the user last left it.
     */
    long gLBeginTime = 0;
    long gLEndTime = 0;
    /**
     * Minute-precision pattern shared by getDateToString and dateTimeCompare. The displayed times
     * carry an extra ":00", and DateFormat.parse(String) stops at the end of the pattern, so the
     * seconds are ignored when comparing.
     */
    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Request code for SelectLeaderActivity. onActivityResult checks the literal 100 together with
     * result code 200.
     */
    private int requestCode = 100;

    // 获取arguments
    private String gUserId;

    /**
     * Read from "my_enterprise_id" in initView and sent as enterpriseId in getInitDate.
     */
    private String gEnterpriseId;
    /**
     * User id from the "myuser" preferences. It names the preferences file that holds the "waichu"
     * draft, so each user has their own draft.
     */
    private String pkId;

    /**
     * The applicant's code from the arguments. It is sent as emp_code and compared with the chosen
     * leader code so the applicant cannot approve their own request.
     */
    String gPsonCode = "";

    /**
     * Empty until a leader is chosen or a draft restores it. Submit refuses an empty value unless
     * isWorkFlow is true.
     */
    String gLeaderCode = "";

    /**
     * Holder for the draft. Fields content1–content6 mirror the visible fields, content8 holds
     * strHoursA and content9 the leader code, so a restored draft can be submitted without
     * choosing the leader again.
     */
    ApplyInfoModule applyInfoModule;
    //当前时间
    private String strCurTime;

    /**
     * Built in initFileView with handler as its callback target. Its getUpNum/setUpNum counter is
     * lowered by size when a submission fails.
     */
    private FileUpload fileUpload;

    /**
     * One dialog shared by all requests. Every network callback dismisses it only if it is
     * showing, so callbacks that arrive while it is closed do no harm.
     */
    private Dialog progressDialog;
    private ImageAdapter imageAdapter;
    private FileAdapter fileAdapter;
    /**
     * Each list is capped at five entries by its add button. Both are merged, images first, into
     * one upload at submit.
     */
    private List<Filepaths> imageList;
    private List<Filepaths> fileList;
    private GridView gv;
    private MyListView lv;
    /**
     * Request code for FileSelectActivity. Its result is handled in the last branch of
     * onActivityResult.
     */
    private final int SELECTFILE = 2000;

    //起止信息
    private String strBeginTimeA;
    /**
     * Copies of the form taken when submit passes validation. They let handler call SubmitData
     * after the asynchronous upload even if the fields change in the meantime.
     */
    private String strEndTimeA;
    /**
     * Set to the server's totalMiniutes by calculateApplyHours and restored from content8 of a
     * draft. Pressing submit overwrites it with the displayed duration text, which is what
     * SubmitData sends as hours.
     */
    private String strHoursA;
    private String strReasonA;
    private String strBeizhuA;
    private String strLeaderCodeA;

    //截至日
    private int jieZhiDay;
    //开始日期
    private String beginDay;

    // 申请类型，这里事外出申请 写死代码
    private String applyType = "08";
    /**
     * Number of attachments in the last submit. When SubmitData fails this is subtracted from
     * FileUpload's upNum counter.
     */
    private int size = 0;
    /**
     * Each request has its own retry flag. The flag is set just before a 401 retry and cleared on
     * success or on any failure that is not retried, so each run of 401s gets one retry.
     */
    private boolean applyHoursRetried = false;
    private boolean submitRetried = false;
    private boolean initDateRetried = false;
    /**
     * Taken from the arguments. When true, the leader row is hidden, no leader is required, and
     * SubmitData uses the userDefined endpoint without apply_passer_code.
     */
    Boolean isWorkFlow;

    /**
     * The order matters. initView finds the views and starts the server-time request, initFileView
     * creates the dialog and the attachment lists, and getDataFromSP writes the draft into views
     * that initView must already have found.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (null != layout) {
            return layout;
        }

        layout = inflater.inflate(R.layout.waichu_f, container, false);

        applyInfoModule = new ApplyInfoModule();
        // 初始化View
        initView();
        initFileView();
        // 获取sp数据
        getDataFromSP();

        return layout;
    }

    private void initView() {

        // The account preferences file, separate from the per-user draft file named by pkId.
        SharedPreferences sp = getActivity().getSharedPreferences("myuser",
            getActivity().MODE_PRIVATE);
        String strEnterpriseId = sp.getString("my_enterprise_id", "");
        pkId = sp.getString("my_user_id", "");

        gEnterpriseId = strEnterpriseId;

        ImageView img_back = (ImageView) layout.findViewById(R.id.imgBack);
        // The back arrow never closes the screen directly. saveData finishes the activity in both
        // of its branches after deciding whether to store or clear the draft.
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveData();
            }
        });

        // 用户的相关信息
        Bundle bundle = getArguments();
        String strPson = "";
        String strDept = "";

        // With no arguments, the name and department stay "" and gUserId and gPsonCode keep their
        // defaults.
        if (bundle != null) {
            strPson = bundle.getString("person");
            gPsonCode = bundle.getString("person_code");
            strDept = bundle.getString("deptment");
            gUserId = bundle.getString("user_id");
            isWorkFlow = bundle.getBoolean("isWorkFlow");
        }
        // The device clock seeds strCurTime and the pickers until getInitDate replaces it with
        // server time. Formatting to seconds and parsing back drops the milliseconds.
        Date date = new Date();
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        strCurTime = format.format(date);
        try {
            gLBeginTime = format.parse(strCurTime).getTime();
            gLEndTime = format.parse(strCurTime).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // 申请人
        txtPson = (TextView) layout.findViewById(R.id.txt_apply_name);
        txtPson.setText(strPson);

        // 申请人部门
        txtDept = (TextView) layout.findViewById(R.id.txt_depmnt_name);
        txtDept.setText(strDept);

        // 起始时间
        rllTimeBegin = (RelativeLayout) layout
            .findViewById(R.id.rll_time_begin);
        rllTimeBegin.setOnClickListener(this);
        txtTimeBegin = (TextView) layout.findViewById(R.id.txt_time_begin);

        // 终止时间
        rllTimeEnd = (RelativeLayout) layout.findViewById(R.id.rll_time_end);
        rllTimeEnd.setOnClickListener(this);
        txtTimeEnd = (TextView) layout.findViewById(R.id.txt_time_end);

        // 外出时间合计
        et_hour = (TextView) layout.findViewById(R.id.et_hour);
        //外出事由
        etReason = (EditText) layout.findViewById(R.id.et_reason_name);
        // 备注
        etBeizhu = (EditText) layout.findViewById(R.id.et_checkin_beizhu);
        // 审批领导
        rllSelectLeader = (RelativeLayout) layout
            .findViewById(R.id.rll_select_leader);
        rllSelectLeader.setOnClickListener(this);
        LinearLayout rllLeaderName = (LinearLayout) layout
            .findViewById(R.id.rll_leader_name);
        if (isWorkFlow) {
            rllLeaderName.setVisibility(View.GONE);
        }
        // 审批领导
        txtLeaderName = (TextView) layout.findViewById(R.id.tv_value_type);

        // 提交
        rllOK = (RelativeLayout) layout.findViewById(R.id.rll_ok);
        rllOK.setOnClickListener(this);

        // Asynchronous. When it succeeds it replaces strCurTime and calls setBginDay.
        getInitDate();
    }

    /**
     * Re-seeds both picker values from the server time and chooses beginDay by comparing today's
     * day of month with jieZhiDay. For example, day 20 against cutoff 15 gives
     * getMonth(strCurTime, 0), while day 10 against cutoff 15 gives offset -1. When the server
     * sent no lastDate, jieZhiDay stays 0, so any day takes offset 0.
     */
    private void setBginDay() {
        try {
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            gLBeginTime = format.parse(strCurTime).getTime();
            gLEndTime = format.parse(strCurTime).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            // Takes the third dash-separated part of the date before the space. Any parse error is
            // swallowed, leaving beginDay as it was.
            int today = Integer
                .parseInt(strCurTime.split(" ")[0].split("-")[2]);
            // 如果当前日期大于截至日期
            if (today > jieZhiDay) {
                beginDay = CalendarUtil.getMonth(strCurTime, 0);
            } else {
                // 当前日期小于截止日期，开始日期应为当前月的上个月
                beginDay = CalendarUtil.getMonth(strCurTime, -1);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Compares the five text fields with "", ignoring the duration. If all are empty the draft is
     * cleared; otherwise the current form is written as JSON. Both branches finish the activity.
     */
    private void saveData() {

        // 开始时间
        String startTimeStr = txtTimeBegin.getText().toString().trim();
        // 结束时间
        String endTimeStr = txtTimeEnd.getText().toString().trim();
        // 小时数
        String hourStr = et_hour.getText().toString().trim();
        // 事由
        String reasonStr = etReason.getText().toString().trim();
        // 备注
        String remarkStr = etBeizhu.getText().toString().trim();
        // 领导
        String leaderNameStr = txtLeaderName.getText().toString().trim();
        if ((startTimeStr.equalsIgnoreCase(""))
            && (endTimeStr.equalsIgnoreCase(""))
            && (reasonStr.equalsIgnoreCase(""))
            && (remarkStr.equalsIgnoreCase(""))
            && (leaderNameStr.equalsIgnoreCase(""))) {
            if ((startTimeStr.equalsIgnoreCase(""))
                && (endTimeStr.equalsIgnoreCase(""))
                && (reasonStr.equalsIgnoreCase(""))
                && (remarkStr.equalsIgnoreCase(""))
                && (leaderNameStr.equalsIgnoreCase(""))) {
                // putString with null removes the key. getDataFromSP then reads the "" default,
                // which Gson turns into null, so nothing is restored next time.
                SharedPreferences sp = getActivity().getSharedPreferences(
                    pkId, getActivity().MODE_PRIVATE);
                sp.edit().putString("waichu", null).commit();
            }
            getActivity().finish();
        } else {
            // finish() only asks the activity to close, so the draft writes below still run before
            // this method returns.
            getActivity().finish();
            applyInfoModule.setContent1(startTimeStr);
            applyInfoModule.setContent2(endTimeStr);
            applyInfoModule.setContent3(hourStr);
            applyInfoModule.setContent4(reasonStr);
            applyInfoModule.setContent5(remarkStr);
            applyInfoModule.setContent6(leaderNameStr);

            // Stores the minute value and the leader code next to the visible text, because
            // neither can be rebuilt from the displayed fields.
            applyInfoModule.setContent8(strHoursA);
            applyInfoModule.setContent9(gLeaderCode);

            // 存入内容
            SharedPreferences sp = getActivity().getSharedPreferences(
                pkId, getActivity().MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();

            // commit() writes synchronously, so the draft is on disk before the activity goes
            // away.
            String toJson = new Gson().toJson(applyInfoModule);
            editor.putString("waichu", toJson).commit();
        }
    }

    // 获取上次缓存的数据
    private void getDataFromSP() {

        // 获取sp
        SharedPreferences sp = getActivity().getSharedPreferences(
            pkId, getActivity().MODE_PRIVATE);
        // Gson returns null for the "" default when no draft exists, so the fields keep their
        // initial values. A restored gLeaderCode lets submit pass the leader check without
        // choosing again.
        Gson gson = new Gson();
        ApplyInfoModule applyInfoModule = gson
            .fromJson(sp.getString("waichu", ""),
                ApplyInfoModule.class);
        if (applyInfoModule != null) {
            txtTimeBegin.setText(applyInfoModule.getContent1());
            txtTimeEnd.setText(applyInfoModule.getContent2());
            et_hour.setText(applyInfoModule.getContent3());
            etReason.setText(applyInfoModule.getContent4());
            etBeizhu.setText(applyInfoModule.getContent5());
            txtLeaderName.setText(applyInfoModule.getContent6());

            strHoursA = applyInfoModule.getContent8();
            gLeaderCode = applyInfoModule.getContent9();
        }
    }

    private void initFileView() {
        progressDialog = new Dialog(getActivity(), R.style.progress_dialog);
        progressDialog.setContentView(R.layout.dialog_progress);
        // The dialog can be cancelled, so the user can close it while an upload or submit is still
        // running.
        progressDialog.setCancelable(true);
        progressDialog.getWindow().setBackgroundDrawableResource(
            android.R.color.transparent);
        TextView msg = (TextView) progressDialog
            .findViewById(R.id.id_tv_loadingmsg);
        msg.setText("努力提交中");
        fileUpload = new FileUpload(getActivity(), handler,
            "phone/apply_file_up.action");

        imageList = new ArrayList<>();
        gv = (GridView) layout.findViewById(R.id.gv_image);
        imageAdapter = new ImageAdapter(getActivity(), imageList, true);
        gv.setAdapter(imageAdapter);

        fileList = new ArrayList<>();
        lv = (MyListView) layout.findViewById(R.id.lv_file);
        fileAdapter = new FileAdapter(getActivity(), fileList, true);
        lv.setAdapter(fileAdapter);

        layout.findViewById(R.id.btn_add_image).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cap counts images already in the list. A sixth attempt only shows a
                    // toast.
                    if (imageList.size() >= 5) {
                        ToastUtils.showToast(getActivity(), getResources()
                            .getString(R.string.image_full));
                    } else {
                        setPicDialog(getActivity(), "上传图片");
                    }
                }
            });

        layout.findViewById(R.id.btn_add_file).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The same five-item cap for files. FileSelectActivity is opened with type 1,
                    // and its result returns under SELECTFILE.
                    if (fileList.size() >= 5) {
                        ToastUtils.showToast(getActivity(), getResources()
                            .getString(R.string.file_full));
                    } else {
                        Intent intent = new Intent(getActivity(),
                            FileSelectActivity.class);
                        intent.putExtra("type", 1);
                        startActivityForResult(intent, SELECTFILE);
                    }
                }
            });
    }

    /**
     * Handles submit, leader selection and the two time pickers. Submit only starts the upload;
     * the application itself is posted later from handler.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 提交
            case R.id.rll_ok:
                // 起始时间
                String strBeginTime = txtTimeBegin.getText().toString();
                // Checks run in order and stop at the first empty field with a toast. The remark
                // is never required, and the leader is required only outside workflow mode.
                if (strBeginTime.equalsIgnoreCase("")) {
                    ToastUtils.showToast(getActivity(), "出发时间不能为空!");
                    break;
                }
                // 结束时间
                String strEndTime = txtTimeEnd.getText().toString();
                if (strEndTime.equalsIgnoreCase("")) {
                    ToastUtils.showToast(getActivity(), "返回时间不能为空!");
                    break;
                }
                // 外出时间合计
                String strHour = et_hour.getText().toString();
                if (strHour.equalsIgnoreCase("")) {
                    ToastUtils.showToast(getActivity(), "外出时间合计不能为空!");
                    break;
                }

                //外出事由
                String strReason = etReason.getText().toString();
                if (strReason.equalsIgnoreCase("")) {
                    ToastUtils.showToast(getActivity(), "外出事由不能为空!");
                    break;
                }
                // 备注
                String strBeizhu = etBeizhu.getText().toString();
                // 领导
                String strLeaderCode = gLeaderCode;
                if (!isWorkFlow) {
                    if (strLeaderCode.equalsIgnoreCase("")) {
                        ToastUtils.showToast(getActivity(), "审核领导不能为空!");
                        break;
                    }
                }

                // Snapshot for handler. strHoursA takes the displayed duration text here,
                // replacing the minute total set by calculateApplyHours.
                strBeginTimeA = strBeginTime;
                strEndTimeA = strEndTime;
                strHoursA = strHour;
                strReasonA = strReason;
                strBeizhuA = strBeizhu;
                strLeaderCodeA = strLeaderCode;
                // Merged into a fresh list, so the upload does not hold the adapters' lists. The
                // dialog is shown before upload and is closed by the submit callbacks or by
                // handler on what == -1.
                List<Filepaths> list = new ArrayList<>();
                list.addAll(imageList);
                list.addAll(fileList);
                progressDialog.show();
                size = list.size();
                fileUpload.upload(list);
                break;

            // 审批领导
            case R.id.rll_select_leader:

                Intent it = new Intent(getActivity(), SelectLeaderActivity.class);
                startActivityForResult(it, requestCode);
                break;

            //开始时间
            case R.id.rll_time_begin:
                TimePickerDialog mDialogHourMinute = new TimePickerDialog.Builder()
                    .setType(Type.ALL)
                    .setCurrentMillseconds(gLBeginTime)
                    .setCallBack(new OnDateSetListener() {
                        @Override
                        public void onDateSet(
                            TimePickerDialog timePickerView, long millseconds) {
                            // Stored before validation, so a rejected time still becomes the
                            // picker's next starting point.
                            gLBeginTime = millseconds;

                            String text = getDateToString(millseconds);

                            Date d1 = new Date();

                            boolean flag = false;
                            // dateTimeCompare(end, newStart) is true when the existing end lies
                            // before the new start. For example, an end of "...10:00:00" and a
                            // pick of 10:30 is refused.
                            if (!("".equals(txtTimeEnd.getText().toString().trim()))) {
                                flag = dateTimeCompare(txtTimeEnd
                                    .getText().toString().trim(), text);
                            }
                            if (flag) {
                                ToastUtils.showToast(getActivity(), "不能大于预定返回时间!");
                            } else if ((text + ":00").equals(txtTimeEnd
                                .getText().toString().trim())) {
                                ToastUtils.showToast(getActivity(), "不能等于预定返回时间!");
                            } else {
                                txtTimeBegin.setText(text + ":00");
                                // The duration is recalculated only when both times are set.
                                // Setting the start first leaves et_hour untouched.
                                if (!("".equals(txtTimeEnd.getText().toString().trim()))) {
                                    setEditTextHour(txtTimeBegin.getText().toString().trim(), txtTimeEnd.getText().toString().trim());
                                }
                            }
                        }
                    })
                    .build();
                mDialogHourMinute.show(getActivity().getSupportFragmentManager(), "all");
                break;

            //结束时间
            case R.id.rll_time_end:
                // Mirrors the start picker. This time the new end must not lie before the start or
                // equal it.
                TimePickerDialog mDialogHourMinute2 = new TimePickerDialog.Builder()
                    .setType(Type.ALL)
                    .setCurrentMillseconds(gLEndTime)
                    .setCallBack(new OnDateSetListener() {
                        @Override
                        public void onDateSet(
                            TimePickerDialog timePickerView, long millseconds) {
                            gLEndTime = millseconds;
                            String text = getDateToString(millseconds);
                            boolean flag = false;
                            if (!("".equals(txtTimeBegin.getText().toString().trim()))) {
                                // The arguments are reversed compared with the start picker, so
                                // the result is true when the new end is earlier than the start.
                                flag = dateTimeCompare(text, txtTimeBegin
                                    .getText().toString().trim());
                            }
                            if (flag) {
                                ToastUtils.showToast(getActivity(), "不能小于预定出发时间!");
                            } else if ((text + ":00").equals(txtTimeBegin
                                .getText().toString().trim())) {
                                ToastUtils.showToast(getActivity(), "不能等于预定出发时间!");
                            } else {
                                txtTimeEnd.setText(text + ":00");
                                if (!("".equals(txtTimeBegin.getText().toString().trim()))) {
                                    setEditTextHour(txtTimeBegin.getText().toString().trim(), txtTimeEnd.getText().toString()
                                        .trim());
                                }
                            }
                        }
                    })
                    .build();
                mDialogHourMinute2.show(getActivity().getSupportFragmentManager(),
                    "all2");
                break;

            default:
                break;
        }
    }

    /**
     * Minute precision only. Both picker callbacks append ":00" before displaying the value.
     */
    public String getDateToString(long time) {
        Date d = new Date(time);
        return sf.format(d);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Leader selection is accepted only with result code 200. A leader code equal to the
        // applicant's code is refused, and the previous leader stays in place.
        if (requestCode == 100 && resultCode == 200) {
            // 领导的姓名
            String strLeaderName = data.getStringExtra("leader_name");
            // 领导的工号
            String LeaderCode = data.getStringExtra("leader_code");
            if (LeaderCode.equalsIgnoreCase(gPsonCode)) {
                ToastUtils.showToast(getActivity(), "审批领导不能是申请人，请重新选择!");
            } else {
                gLeaderCode = LeaderCode;
                txtLeaderName.setText(strLeaderName);
            }
        } else if (resultCode == Activity.RESULT_OK
            && (requestCode == 1002 || requestCode == 1001)) {
            //选择图片
            Filepaths filepath = new Filepaths();
            Uri uri;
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
            if (null != uri) {
                uriStr = Uri.decode(uri.getPath());
            }
            // The decoded path is checked for an image type before anything is added. If it fails,
            // only a toast is shown.
            if (!FileUtil.isImage(uriStr)) {
                ToastUtils.showToast(getActivity(), "图片格式不正确，请重新选择！");
            } else {
                String fileName;
                if ("".equals(uriStr)) {
                    fileName = "";
                } else {
                    // The file name is everything after the last slash. For "/a/b/pic.jpg" that is
                    // "pic.jpg".
                    fileName = uriStr.substring(uriStr.lastIndexOf("/") + 1);
                }
                filepath.setFile_name(fileName);
                try {
                    // Results that carried intent data go through ys, and the mTempPhotoUri cases
                    // go through compressImage. Each returns a string that is parsed into the
                    // stored Uri.
                    if (FileUtil.isImage(fileName)) {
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
                    // The entry is added only when no IOException was thrown above, and the grid
                    // is refreshed through the adapter built over this list.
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
            // The chosen file comes back as a Filepaths in the "file" extra. An empty path is
            // ignored silently, and image paths are refused because images belong in the image
            // grid.
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                Filepaths filePath = (Filepaths) bundle.get("file");
                String uriStr;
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
    }

    // 获取时间差的网络请求
    private void calculateApplyHours(final String parmBeginTime,
                                     final String parmEndTime, final String applyType) {
        // 网络连接
        AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
        // 链接字符串
        String url = ContentLink.URL_PATH + "/phone/leaveApplyTime.action";

        // Posts the user id, both times completed by getDateTime, and the type. The reply carries
        // day, hour, miniute and totalMiniutes, which are read only when the result equals
        // 10000001.
        RequestParams params = new RequestParams();
        // 封装提交给网络的数据
        params.put("EMP_ID", gUserId);
        params.put("startTime", getDateTime(parmBeginTime));
        params.put("endTime", getDateTime(parmEndTime));
        params.put("applyType", applyType);

        client.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // The dialog is dismissed on failure whether or not this request opened it.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // A 401 swaps the token and repeats the same request once with the same arguments.
                // A second 401 in a row is not retried.
                if (statusCode == 401 && !applyHoursRetried) {
                    applyHoursRetried = true;
                    AsyncHttpUtils.ExchangeToken(getActivity());
                    calculateApplyHours(parmBeginTime, parmEndTime, applyType);
                } else {
                    applyHoursRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                // Any success ends the retry sequence, so a later 401 can again be retried once.
                applyHoursRetried = false;
                if (statusCode == 200) {

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    String retData = new String(responseBody);

                    try {
                        JSONObject jsonObject = new JSONObject(retData);

                        // 结果
                        String return_status = jsonObject.getString("result");

                        String return_info = jsonObject.getString("message");

                        // Other result codes are ignored without a toast. For 10000001, the old
                        // duration is cleared first, so a range the server rejects leaves nothing
                        // to submit.
                        if (return_status.equalsIgnoreCase("10000001")) {
                            strHoursA = "";
                            et_hour.setText("");

                            double dayStr = jsonObject.optDouble("day");
                            String hourStr = jsonObject.optString("hour");
                            String minuteStr = jsonObject.optString("miniute");
                            String totalMiniutes = jsonObject.optString("totalMiniutes");
                            // A missing total is treated as 0 and leads to the "duration is 0"
                            // toast.
                            if (TextUtils.isEmptyString(totalMiniutes)) {
                                totalMiniutes = "0";
                            }
                            try {
                                //大于一年
                                if (Double.parseDouble(totalMiniutes) > 525600) {
                                    ToastUtils.showToast(getActivity(), "时间跨度太大！");
                                } else if (Double.parseDouble(totalMiniutes) <= 0) {
                                    ToastUtils.showToast(getActivity(), "时长为0不用申请");
                                } else {
                                    strHoursA = totalMiniutes + "";
                                    // 外出时间合计
                                    et_hour.setText(CalendarUtil.checkTime(dayStr, hourStr, minuteStr));
                                }
                            } catch (Exception e) {
                                // When the total is not a number, strHoursA keeps the raw text but
                                // et_hour stays empty, so submit validation blocks until a new
                                // range is picked.
                                strHoursA = totalMiniutes + "";
                                // 外出时间合计
                                et_hour.setText("");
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

    // 提交网络请求
    private void SubmitData(final String parmBeginTime, final String parmEndTime,
                            final String parmHours, final String parmReason, final String parmBeizhu,
                            final String parmLeaderCode, final String ids) {
        // 网络连接
        AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
        // 链接字符串
        String url;
        // The endpoint depends on isWorkFlow. Only the non-workflow request carries the chosen
        // approver.
        if (!isWorkFlow) {
            url = ContentLink.URL_PATH + "/phone/saveApply.action";
        } else {
            url = ContentLink.URL_PATH + "/phone/userDefined/saveApply.action";
        }

        RequestParams params = new RequestParams();

        // 封装提交给网络的数据
        params.put("apply_name", "外出申请");
        // The same "08" as the applyType field, written here as a literal.
        params.put("apply_type", "08");
        params.put("emp_code", gPsonCode);
        params.put("s_time", parmBeginTime);
        params.put("e_time", parmEndTime);
        params.put("hours", parmHours);
        params.put("apply_main", parmReason);
        params.put("apply_remark", parmBeizhu);
        if (!isWorkFlow) {
            params.put("apply_passer_code", parmLeaderCode);
        }
        //上传文件路径
        params.put("apply_file", ids);

        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                error.printStackTrace();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // The retry resends the same ids without uploading the files again.
                if (statusCode == 401 && !submitRetried) {
                    submitRetried = true;
                    AsyncHttpUtils.ExchangeToken(getActivity());
                    SubmitData(parmBeginTime, parmEndTime, parmHours, parmReason,
                        parmBeizhu, parmLeaderCode, ids);
                } else {
                    submitRetried = false;
                    // On a final failure the counter is lowered by the size of this submit's
                    // attachment list, but only while it is above zero.
                    if (fileUpload.getUpNum() > 0) {
                        fileUpload.setUpNum(fileUpload.getUpNum() - size);
                    }
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                submitRetried = false;
                if (statusCode == 200) {

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    String retData = new String(responseBody);

                    try {
                        JSONObject jsonObject = new JSONObject(retData);

                        // 结果
                        String return_status = jsonObject.getString("result");
                        String return_info = jsonObject.getString("message");

                        // Success removes the draft and closes the screen. Any other result lowers
                        // the upload counter and shows the server's message, and the form stays
                        // open for another try.
                        if (return_status.equalsIgnoreCase("10000001")) {
                            SharedPreferences sp = getActivity()
                                .getSharedPreferences(pkId,
                                    getActivity().MODE_PRIVATE);
                            sp.edit().putString("waichu", null).commit();
                            getActivity().finish();
                        } else {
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

    // 只有日期时补全为当天零点
    private String getDateTime(String time) {
        // The test counts space-separated parts, so any value with no space gets " 00:00:00"
        // appended. Picker values such as "date HH:mm:00" contain a space and pass through
        // unchanged.
        String dateTime = time;
        if (time.split(" ").length == 1) {
            dateTime = dateTime + " 00:00:00";
        }
        return dateTime;
    }

    /**
     * True only when the first time is strictly earlier than the second, compared to the minute.
     * Equal times and unparseable text both give false, which is why the callers test equality
     * separately.
     */
    private boolean dateTimeCompare(String strDate1, String strDate2) {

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

    private boolean setEditTextHour(String beginTime, String endTime) {
        // The value from CalendarUtil.getDays2(end, begin) is divided by 60 and must be under 24
        // before the server is asked. Otherwise only a toast appears, and et_hour and strHoursA
        // keep their previous values.
        double time = CalendarUtil.getDays2(endTime, beginTime) / 60.0;
        if (time < 24) {
            calculateApplyHours(beginTime, endTime, applyType);
            return true;
        } else {
            ToastUtils.showToast(getActivity(), "外出时间错误！");
            return false;
        }
    }

    // 附件上传完成后提交申请
    Handler handler = new Handler(new Handler.Callback() {
        // Receives the upload result. what == -1 ends the submit; any other message carries the
        // uploaded ids as a List<String> in obj.
        @Override
        public boolean handleMessage(Message msg) {
            // -1 reports an expired login. The dialog is closed, a toast is shown and nothing is
            // submitted.
            if (msg.what == -1) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                ToastUtils.showToast(getActivity(), "用户过期，重新登录！");
                return false;
            }

            // The ids are joined with commas and the trailing comma is removed. For example,
            // ["7","9"] gives "7,9", while a null or empty list gives "".
            @SuppressWarnings("unchecked")
            List<String> list = (List<String>) msg.obj;
            String ids = "";
            if (list != null && list.size() > 0) {
                for (String id : list) {
                    ids += id + ",";
                }
                ids = ids.toString().substring(0, ids.length() - 1);
            }
            // Sends the snapshot taken at submit, not the current field values.
            SubmitData(strBeginTimeA, strEndTimeA, strHoursA, strReasonA, strBeizhuA, strLeaderCodeA, ids.toString());
            return false;
        }
    });

    /**
     * Asks for the server time and the cutoff day for this enterprise. On success it replaces
     * strCurTime and re-seeds the pickers through setBginDay.
     */
    private void getInitDate() {
        AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
        // 链接字符串
        String url = ContentLink.URL_PATH + "/phone/getServerTime.action";
        RequestParams params = new RequestParams();
        // 封装提交给网络的数据
        params.put("enterpriseId", gEnterpriseId);

        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                error.printStackTrace();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // As in the other requests, a 401 exchanges the token and asks again once; a second
                // 401 in a row is not retried.
                if (statusCode == 401 && !initDateRetried) {
                    initDateRetried = true;
                    AsyncHttpUtils.ExchangeToken(getActivity());
                    getInitDate();
                } else {
                    initDateRetried = false;
                }
            }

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

                        // 结果
                        String return_status = jsonObject.getString("result");
                        String return_info = jsonObject.getString("message");

                        if (return_status.equalsIgnoreCase("10000001")) {
                            // A lastDate that is missing, empty or the text "null" leaves
                            // jieZhiDay unchanged. A non-numeric value throws and is caught below,
                            // which skips setBginDay.
                            strCurTime = jsonObject.getString("severTime");
                            String jizhirq = jsonObject.optString("lastDate");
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
     * Compares only year and month with pattern "yyyy-MM". It returns true when the first month is
     * strictly earlier, and false when the months are equal or the text does not parse.
     */
    private boolean dateTimeCompare2(String strDate1, String strDate2) {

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

}
