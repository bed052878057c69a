/*
 * Drives an Android application form where the user picks a start and end time, enters a reason
 * and a remark, chooses an approving leader and attaches up to five images and five files.
 * onCreateView builds the view once, seeds the picker times from enterprise settings and the
 * server clock, and restores an unsent draft kept as JSON in per-user SharedPreferences. Each
 * completed time pair is checked locally for same-day and then by the server, which also fills the
 * hours field. Submitting first hands all attachments to FileUpload; the handler then joins the
 * returned ids, and SubmitData posts the form, retrying once after a 401 token exchange.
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
import android.text.TextUtils;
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
import cn.nj.suberbtechoa.utils.SharedPerferenceUtil;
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
 * Acts as the click listener for the start time, end time, leader and OK rows. View callbacks,
 * activity results and HTTP callbacks all read and write the same fields, so a value set in one
 * path, such as gLeaderCode or strHour, is what the next path sees.
 */
public class Jiaban_F extends BaseFragment implements OnClickListener {
    RelativeLayout rllTimeBegin, rllTimeEnd, rllSelectLeader, rllOK;
    TextView txtTimeBegin, txtTimeEnd, txtDept, txtPson, txtLeaderName;
    /**
     * etHours is filled from strHour only after the server accepts the time pair; the user can
     * still edit it, and its text is sent unchanged as "hours".
     */
    EditText etHours, etReason, etBeizhu;// 加班小时等
    /**
     * Milliseconds the start picker opens at. It is seeded in initView and setBginDay and
     * overwritten by every pick, including picks that are then rejected.
     */
    long gLBeginTime = 0;
    long gLEndTime = 0;
    /**
     * Minute-precision pattern shared by getDateToString and dateTimeCompare. The stored field
     * texts end in ":00", and parse still accepts them because it stops reading once the pattern
     * is matched and ignores the trailing text.
     */
    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private View layout;
    /**
     * Reference moment in "yyyy-MM-dd HH:mm:ss" form. It starts as the local clock and is replaced
     * by the server time in getInitDate; setBginDay splits it on the space, so it must keep that
     * form.
     */
    private String strCurTime;
    private String gEnterpriseId;
    private String strJBTime;
    /**
     * Day-of-month threshold taken from the server's lastDate. It stays 0 when the server sends
     * none, so every day from 1 to 31 compares greater and setBginDay picks month offset 0.
     */
    private int jieZhiDay;
    /**
     * Request code for SelectLeaderActivity; onActivityResult matches the literal 100 together
     * with result code 200.
     */
    private int requestCode = 100;
    /**
     * Applicant code from the arguments. It is sent as emp_code and compared against the chosen
     * leader so the applicant cannot approve their own request.
     */
    String gPsonCode = "";
    /**
     * Empty until a leader is chosen or restored from the draft. It is required at submit only
     * when isWorkFlow is false.
     */
    String gLeaderCode = "";
    private String beginDay;

    private FileUpload fileUpload;
    /**
     * Both lists are shared with their adapters, so onActivityResult adds entries and then calls
     * notifyDataSetChanged for the view to show them.
     */
    private List<Filepaths> imageList;// 图片list
    private List<Filepaths> fileList;//文件list
    private FileAdapter fileAdapter;
    private ImageAdapter imageAdapter;
    private GridView gv;
    private MyListView lv;
    private Dialog progressDialog;
    /**
     * Request code for FileSelectActivity; its results are handled by the last branch of
     * onActivityResult.
     */
    private final int SELECTFILE = 2000;
    /**
     * Comes from the arguments. When true, the leader row is hidden, no leader is required, the
     * userDefined save URL is used and apply_passer_code is left out.
     */
    Boolean isWorkFlow;
    private String strUsrId;
    /**
     * Number of attachments in the last submit. It is subtracted from FileUpload's upload count
     * when the save fails or is refused.
     */
    private int size = 0;
    /**
     * Each flag allows one token exchange and one resend for its own request kind. It is reset on
     * success or on the failure that follows the resend.
     */
    private boolean submitRetried = false;
    private boolean dataRetried = false;
    private boolean initDateRetried = false;
    //加班申请数据
    ApplyInfoModule applyInfoModule = new ApplyInfoModule();

    /**
     * Returns the cached layout when the view is recreated, so initialization and the draft
     * restore run only once per fragment instance. initView must run before getDataFromSP, which
     * needs strUsrId and the text views that initView binds.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (layout != null) {
            return layout;
        } else {
            layout = inflater.inflate(R.layout.jiaban_f, container, false);
            initView();
            initFileView();
            getDataFromSP();
            return layout;
        }
    }

    /**
     * Reads the user and enterprise ids from the "myuser" preferences and person, person_code,
     * deptment and isWorkFlow from the arguments. It then seeds the picker times, binds the views
     * and starts the server-time request.
     */
    private void initView() {
        EnterpriceInfo qiyeInfo = (EnterpriceInfo) SharedPerferenceUtil.readObject(
                getActivity(), SharedPerferenceUtil.QIYEINFO,
                SharedPerferenceUtil.QIYEINFO_OBJ);
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("myuser", Activity.MODE_PRIVATE);
        strUsrId = sharedPreferences.getString("my_user_id", "");
        gEnterpriseId = sharedPreferences.getString("my_enterprise_id", "");
        ImageView img_back = (ImageView) layout.findViewById(R.id.imgBack);
        img_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                saveData();

            }
        });
        Bundle bundle = getArguments();
        String strPson = "", strDept = "";
        if (bundle != null) {
            strPson = bundle.getString("person");
            gPsonCode = bundle.getString("person_code");
            strDept = bundle.getString("deptment");
            isWorkFlow = bundle.getBoolean("isWorkFlow");
        }
        String time = "";
        if (null != qiyeInfo) {
            time = qiyeInfo.getEndTimeShangBan();
        }
        Date date = new Date();
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        strCurTime = format.format(date);
        // With an enterprise end time such as "18:00", strCurTime becomes "<today> 18:00:00". The
        // parse and format round trip normalizes the text, so "9:05" becomes "09:05:00". Without
        // enterprise info, the time is "" and the current moment is kept.
        if (!"".equals(time)) {
            strCurTime = strCurTime.split(" ")[0] + " " + time + ":00";
            try {
                Date d = format.parse(strCurTime);
                strCurTime = format.format(d);
                strJBTime = strCurTime;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        try {
            // Both pickers open at the same moment until the user picks one of them.
            gLBeginTime = format.parse(strCurTime).getTime();
            gLEndTime = format.parse(strCurTime).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        txtPson = (TextView) layout.findViewById(R.id.txt_apply_name);
        txtPson.setText(strPson);
        txtDept = (TextView) layout.findViewById(R.id.txt_depmnt_name);
        txtDept.setText(strDept);
        rllTimeBegin = (RelativeLayout) layout
                .findViewById(R.id.rll_time_begin);
        rllTimeBegin.setOnClickListener(this);
        txtTimeBegin = (TextView) layout.findViewById(R.id.txt_time_begin);
        rllTimeEnd = (RelativeLayout) layout.findViewById(R.id.rll_time_end);
        rllTimeEnd.setOnClickListener(this);
        txtTimeEnd = (TextView) layout.findViewById(R.id.txt_time_end);
        etHours = (EditText) layout.findViewById(R.id.et_time_total);
        etReason = (EditText) layout.findViewById(R.id.et_reason_name);
        etBeizhu = (EditText) layout.findViewById(R.id.et_checkin_beizhu);
        // 审核领导选择
        rllSelectLeader = (RelativeLayout) layout
                .findViewById(R.id.rll_select_leader);
        rllSelectLeader.setOnClickListener(this);
        LinearLayout rllLeaderName = (LinearLayout) layout.findViewById(R.id.rll_leader_name);
        // In workflow mode the leader row is hidden, because SubmitData then sends no
        // apply_passer_code.
        if (isWorkFlow) {
            rllLeaderName.setVisibility(View.GONE);
        }
        txtLeaderName = (TextView) layout.findViewById(R.id.tv_value_type);
        rllOK = (RelativeLayout) layout.findViewById(R.id.rll_ok);
        rllOK.setOnClickListener(this);
        // 获取服务器时间，用于加班时间起始日期
        getInitDate();
    }

    /**
     * Runs after getInitDate stores the server time. It rebuilds strCurTime as the server date
     * plus the enterprise time from getBeginTimeJiaBan, reseeds both picker times and derives
     * beginDay from jieZhiDay.
     */
    private void setBginDay() {
        EnterpriceInfo qiyeInfo = (EnterpriceInfo) SharedPerferenceUtil.readObject(
                getActivity(), SharedPerferenceUtil.QIYEINFO,
                SharedPerferenceUtil.QIYEINFO_OBJ);
        String time = "";
        if (null != qiyeInfo) {
            time = qiyeInfo.getBeginTimeJiaBan();
        }
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (!"".equals(time)) {
            // Uses the same construction as initView, but here the date part comes from the server
            // time, so the pickers open on the server's day.
            strCurTime = strCurTime.split(" ")[0] + " " + time + ":00";
            try {
                Date d = format.parse(strCurTime);
                strCurTime = format.format(d);
                strJBTime = strCurTime;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        try {
            gLBeginTime = format.parse(strCurTime).getTime();
            gLEndTime = format.parse(strCurTime).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            // Takes the day of month from the date part. With jieZhiDay 15, day 20 gives offset 0
            // and day 10 gives offset -1; day 15 itself also takes -1. Any parse or index failure
            // leaves beginDay unchanged.
            int today = Integer.parseInt(strCurTime.split(" ")[0].split("-")[2]);
            if (today > jieZhiDay) {
                beginDay = CalendarUtil.getMonth(strCurTime, 0);
            } else {
                beginDay = CalendarUtil.getMonth(strCurTime, -1);
            }
        } catch (Exception e) {

        }
    }

    /**
     * 从修改页面返回list页面时，保存数据
     */
    private void saveData() {
        String startTimeStr = txtTimeBegin.getText().toString().trim();
        String endTimeStr = txtTimeEnd.getText().toString().trim();
        String reasonStr = etReason.getText().toString().trim();
        String remarkStr = etBeizhu.getText().toString().trim();
        String leaderNameStr = txtLeaderName.getText().toString().trim();

        // Any non-empty field is stored as a draft; the attachments and the hours field are not
        // stored. finish() only requests the close, so the preference writes below still run.
        if (!startTimeStr.equalsIgnoreCase("") || !endTimeStr.equalsIgnoreCase("") || !reasonStr.equalsIgnoreCase("") || !remarkStr.equalsIgnoreCase("") || !leaderNameStr.equalsIgnoreCase("")) {
            getActivity().finish();
            // content1 to content6 hold begin, end, reason, remark, leader name and leader code.
            // getDataFromSP reads them back in the same order.
            applyInfoModule.setContent1(startTimeStr);
            applyInfoModule.setContent2(endTimeStr);
            applyInfoModule.setContent3(reasonStr);
            applyInfoModule.setContent4(remarkStr);
            applyInfoModule.setContent5(leaderNameStr);
            applyInfoModule.setContent6(gLeaderCode);
            SharedPreferences sp = getActivity().getSharedPreferences(strUsrId, Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            Gson gson = new Gson();
            String toJson = gson.toJson(applyInfoModule);
            // Key "jiaban" lives in a preferences file named by the user id, so each user on the
            // device keeps at most one draft.
            editor.putString("jiaban", toJson).commit();
        } else {
            // Reached only when every field is empty. Putting null removes the key, so the next
            // restore finds no draft.
            if (startTimeStr.equalsIgnoreCase("") && endTimeStr.equalsIgnoreCase("") && reasonStr.equalsIgnoreCase("") && remarkStr.equalsIgnoreCase("") && leaderNameStr.equalsIgnoreCase("")) {
                SharedPreferences sp = getActivity().getSharedPreferences(strUsrId, Activity.MODE_PRIVATE);
                sp.edit().putString("jiaban", null).commit();
            }
            getActivity().finish();
        }

    }

    /**
     * 从缓存中获取数据
     */
    private void getDataFromSP() {

        // A missing key yields "", for which Gson returns null, so no fields are touched.
        // gLeaderCode is restored together with the shown leader name so the submit check sees it.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(strUsrId, Activity.MODE_PRIVATE);
        String spApplyInfo = sharedPreferences.getString("jiaban", "");
        Gson gson = new Gson();
        ApplyInfoModule applyInfoModule = gson.fromJson(spApplyInfo, ApplyInfoModule.class);
        if (applyInfoModule != null) {
            txtTimeBegin.setText(applyInfoModule.getContent1());
            txtTimeEnd.setText(applyInfoModule.getContent2());
            etReason.setText(applyInfoModule.getContent3());
            etBeizhu.setText(applyInfoModule.getContent4());
            txtLeaderName.setText(applyInfoModule.getContent5());
            gLeaderCode = applyInfoModule.getContent6();
        }


    }

    /**
     * Builds the progress dialog, the FileUpload bound to this fragment's handler, and the image
     * grid and file list adapters over the lists that onActivityResult fills. The lists start
     * empty and are not restored from the draft.
     */
    private void initFileView() {
        //上传进度条
        progressDialog = new Dialog(getActivity(), R.style.progress_dialog);
        progressDialog.setContentView(R.layout.dialog_progress);
        progressDialog.setCancelable(true);
        progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        TextView msg = (TextView) progressDialog
                .findViewById(R.id.id_tv_loadingmsg);
        msg.setText("努力提交中");
        //上传操作
        fileUpload = new FileUpload(getActivity(), handler, "phone/apply_file_up.action");
        //图片gridview
        imageList = new ArrayList<Filepaths>();
        gv = (GridView) layout.findViewById(R.id.gv_image);
        imageAdapter = new ImageAdapter(getActivity(), imageList, true);
        gv.setAdapter(imageAdapter);
        //文件listview
        fileList = new ArrayList<Filepaths>();
        lv = (MyListView) layout.findViewById(R.id.lv_file);
        fileAdapter = new FileAdapter(getActivity(), fileList, true);
        lv.setAdapter(fileAdapter);

        //添加图片
        layout.findViewById(R.id.btn_add_image).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Images are capped at five; the file button below keeps its own cap of five
                // files.
                if (imageList.size() >= 5) {
                    ToastUtils.showToast(
                            getActivity(),
                            getResources().getString(R.string.image_full));
                    return;
                }
                setPicDialog(getActivity(), "上传图片");
            }
        });
        //添加文件
        layout.findViewById(R.id.btn_add_file).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fileList.size() >= 5) {
                    ToastUtils.showToast(
                            getActivity(),
                            getResources().getString(R.string.file_full));
                    return;
                }

                Intent intent = new Intent(getActivity(), FileSelectActivity.class);
                // Type 1 is passed to FileSelectActivity, and the result comes back under
                // SELECTFILE.
                intent.putExtra("type", 1);
                startActivityForResult(intent, SELECTFILE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        Intent it;
        switch (v.getId()) {
            case R.id.rll_time_begin:
                TimePickerDialog mDialogHourMinute;
                {
                    mDialogHourMinute = new TimePickerDialog.Builder()
                            .setType(Type.ALL)
                            .setCurrentMillseconds(gLBeginTime)
                            .setCallBack(new OnDateSetListener() {
                                @Override
                                public void onDateSet(TimePickerDialog timePickerView, long millseconds) {
                                    // The pick is stored before it is validated, so the dialog
                                    // reopens at this time even when the checks below reject it.
                                    gLBeginTime = millseconds;
                                    String text = getDateToString(millseconds);
                                    boolean compare = false;
                                    if (!"".equals(txtTimeEnd.getText().toString().trim())) {
                                        // True when the current end is earlier than the new start.
                                        // The end text carries seconds and text does not; sf
                                        // accepts both.
                                        compare = dateTimeCompare(txtTimeEnd.getText().toString().trim(),
                                                text);
                                    }
                                    if (compare) {
                                        ToastUtils.showToast(getActivity(), "不能大于结束时间!");
                                    } else if ((!TextUtils.isEmpty(txtTimeEnd.getText().toString().trim())) && (text + ":00").equals(txtTimeEnd.getText().toString().trim())) {
                                        ToastUtils.showToast(getActivity(), "不能等于结束时间!");
                                    } else {
                                        txtTimeBegin.setText(text + ":00");
                                        if (!"".equals(txtTimeBegin.getText().toString()) && !"".equals(txtTimeEnd.getText().toString())) {
                                            // strHour is computed here but is shown in etHours
                                            // only after getData's server check succeeds.
                                            strHour = CalendarUtil.getHours(txtTimeEnd.getText().toString(), txtTimeBegin.getText().toString());
                                            getData(strUsrId, txtTimeBegin.getText().toString(), txtTimeEnd.getText().toString());
                                        }
                                    }

                                }
                            })
                            .build();
                }
                mDialogHourMinute.show(getActivity().getSupportFragmentManager(), "all");
                break;
            case R.id.rll_time_end:
                {
                    TimePickerDialog mDialogHourMinute2 = new TimePickerDialog.Builder()
                            .setType(Type.ALL)
                            .setCurrentMillseconds(gLEndTime)
                            .setCallBack(new OnDateSetListener() {
                                @Override
                                public void onDateSet(TimePickerDialog timePickerView, long millseconds) {
                                    // Same scheme as the start picker. gLEndTime is updated even
                                    // when the pick is rejected.
                                    gLEndTime = millseconds;
                                    String text = getDateToString(millseconds);
                                    boolean compare = false;
                                    if (!"".equals(txtTimeBegin.getText().toString().trim())) {
                                        // The arguments are in reverse order from the start
                                        // picker: true when the new end is earlier than the
                                        // current start.
                                        compare = dateTimeCompare(text,
                                                txtTimeBegin.getText().toString().trim());
                                    }
                                    if (compare) {
                                        ToastUtils.showToast(getActivity(), "不能小于开始时间!");
                                    } else if ((!TextUtils.isEmpty(txtTimeBegin.getText().toString().trim())) && (text + ":00").equals(txtTimeBegin.getText().toString().trim())) {
                                        ToastUtils.showToast(getActivity(), "不能等于开始时间!");
                                    } else {
                                        txtTimeEnd.setText(text + ":00");
                                        if (!"".equals(txtTimeBegin.getText().toString()) && !"".equals(txtTimeEnd.getText().toString())) {
                                            strHour = CalendarUtil.getHours(txtTimeEnd.getText().toString(), txtTimeBegin.getText().toString());
                                            getData(strUsrId, txtTimeBegin.getText().toString(), txtTimeEnd.getText().toString());
                                        }
                                    }
                                }
                            })
                            .build();
                    mDialogHourMinute2.show(getActivity().getSupportFragmentManager(), "all2");
                }
                break;
            case R.id.rll_select_leader:
                it = new Intent(getActivity(), SelectLeaderActivity.class);
                // Uses requestCode 100; the chosen leader comes back in onActivityResult with
                // result code 200.
                startActivityForResult(it, requestCode);
                break;
            case R.id.rll_ok:
                // Checks run in this order: start, end, reason, then leader. The first empty one
                // shows its toast and stops the submit. Hours and remark may be empty.
                String strBeginTime = txtTimeBegin.getText().toString();
                if (strBeginTime.equalsIgnoreCase("")) {
                    ToastUtils.showToast(getActivity(), "开始时间不能为空!");
                    return;
                }
                String strEndTime = txtTimeEnd.getText().toString();
                if (strEndTime.equalsIgnoreCase("")) {
                    ToastUtils.showToast(getActivity(), "结束时间不能为空!");
                    return;
                }
                String strHours = etHours.getText().toString();
                String strReason = etReason.getText().toString();
                if (strReason.equalsIgnoreCase("")) {
                    ToastUtils.showToast(getActivity(), "加班事由不能为空!");
                    return;
                }
                String strBeizhu = etBeizhu.getText().toString();
                String strLeaderCode = gLeaderCode;
                if (!isWorkFlow) {
                    if (strLeaderCode.equalsIgnoreCase("")) {
                        ToastUtils.showToast(getActivity(), "审核领导不能为空!");
                        return;
                    }
                }
                // The values are copied to fields because the save request is sent later, when the
                // handler receives the upload result.
                strBeginTimeA = strBeginTime;
                strEndTimeA = strEndTime;
                strHoursA = strHours;
                strReasonA = strReason;
                strBeizhuA = strBeizhu;
                strLeaderCodeA = strLeaderCode;

                //上传数据，图片与file合并一个list
                List<Filepaths> list = new ArrayList<Filepaths>();
                // Images come first and files after them, and size remembers the total so a failed
                // save can roll back FileUpload's count.
                list.addAll(imageList);
                list.addAll(fileList);
                progressDialog.show();
                size = list.size();
                // With no attachments, the handler's join yields an empty apply_file.
                fileUpload.upload(list);
                break;
            default:
                break;
        }
    }

    /**
     * Formats milliseconds with sf to minute precision, e.g. "… 18:30". Callers append ":00" when
     * they write the result to a field.
     */
    public String getDateToString(long time) {
        Date d = new Date(time);
        return sf.format(d);
    }

    private String strBeginTimeA;
    private String strEndTimeA;
    private String strHoursA;
    private String strReasonA;
    private String strBeizhuA;
    private String strLeaderCodeA;


    /**
     * Handles three results: a chosen leader (100/200), an image from request 1001 or 1002, and a
     * file from SELECTFILE. Any other combination is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bundle bundle = null;
        if (requestCode == 100 && resultCode == 200) {
            String strLeaderName = data.getStringExtra("leader_name");
            String LeaderCode = data.getStringExtra("leader_code");
            // A leader equal to the applicant is refused, and the previously chosen leader stays
            // in place.
            if (LeaderCode.equalsIgnoreCase(gPsonCode)) {
                ToastUtils.showToast(getActivity(), "审批领导不能是申请人，请重新选择!");
                return;
            }
            gLeaderCode = LeaderCode;
            txtLeaderName.setText(strLeaderName);
        } else if (resultCode == Activity.RESULT_OK
                && (requestCode == 1002 || requestCode == 1001)) {

            Filepaths filepath = new Filepaths();
            Uri uri;
            if (data != null) {
                if (data.getData() != null) {
                    uri = data.getData();
                    // Content URIs are turned into a filesystem path through FileUtil, so getPath
                    // below returns a real path.
                    if (uri != null && uri.toString().indexOf("content://") == 0) {
                        uri = Uri.parse(FileUtil.getRealPathFromUri(getActivity(), uri));
                    }
                } else {
                    // A result with no data URI falls back to mTempPhotoUri.
                    uri = mTempPhotoUri;
                }
            } else {
                uri = mTempPhotoUri;
            }
            String uriStr = "";
            if (uri != null) {
                // Decodes percent-escapes, e.g. "%20" becomes a space, so the image check and the
                // file name use the real characters.
                uriStr = Uri.decode(uri.getPath());
            }
            if (!FileUtil.isImage(uriStr)) {
                ToastUtils.showToast(getActivity(), "图片格式不正确，请重新选择！");
                return;
            }
            String fileName;
            if ("".equals(uriStr)) {
                fileName = "";
            } else {
                // The file name is the text after the last slash, e.g. "/sdcard/a/b.jpg" gives
                // "b.jpg".
                fileName = uriStr.substring(uriStr.lastIndexOf("/") + 1);
            }
            filepath.setFile_name(fileName);
            try {
                if (FileUtil.isImage(fileName)) {
                    if (data != null) {
                        // A result with a data URI goes through ys, and one without goes through
                        // compressImage; either string becomes the entry's Uri.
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
                imageList.add(filepath);
                imageAdapter.notifyDataSetChanged();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                ToastUtils.showToast(getActivity(), "图片读取失败，请重新选择！");
            } catch (IOException e) {
                e.printStackTrace();
                ToastUtils.showToast(getActivity(), "图片读取失败，请重新选择！");
            }
        } else if (resultCode == Activity.RESULT_OK
                && requestCode == SELECTFILE) {
            // The "file" extra carries a Filepaths. Images are refused here because they belong in
            // the image grid, and an entry with no path is skipped silently.
            bundle = data.getExtras();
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
                        // The path string is parsed back into a Uri before the entry is added to
                        // fileList.
                        Uri uri = Uri.parse(uriStr);
                        filePath.setFile_path(uri);
                        fileList.add(filePath);
                        fileAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // 提交加班数据
    private void SubmitData(final String parmBeginTime,
                            final String parmEndTime, final String parmHours,
                            final String parmReason, final String parmBeizhu,
                            final String parmLeaderCode, final String ids) {
        // Posts the form to the standard or the userDefined save URL. apply_type is fixed at "02",
        // and apply_file holds the comma-joined attachment ids from the handler.
        AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
        String url;
        if (!isWorkFlow) {
            url = ContentLink.URL_PATH + "/phone/saveApply.action";
        } else {
            url = ContentLink.URL_PATH + "/phone/userDefined/saveApply.action";
        }
        RequestParams params = new RequestParams();
        params.put("apply_name", "加班申请");
        params.put("apply_type", "02");
        params.put("emp_code", gPsonCode);
        params.put("s_time", parmBeginTime);
        params.put("e_time", parmEndTime);
        params.put("hours", parmHours);
        params.put("apply_main", parmReason);
        params.put("apply_remark", parmBeizhu);
        if (!isWorkFlow) {
            params.put("apply_passer_code", parmLeaderCode);
        }
        params.put("apply_file", ids);
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // The dialog is closed before the branch, so a resent request runs without it.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // On 401 the token is exchanged and the same request is sent again once with the
                // same values.
                if (statusCode == 401 && !submitRetried) {
                    // The flag stays true while the resent request is in flight, so a second 401
                    // falls to the else branch and resets the flag for the next submit.
                    submitRetried = true;
                    AsyncHttpUtils.ExchangeToken(getActivity());
                    SubmitData(parmBeginTime, parmEndTime, parmHours,
                            parmReason, parmBeizhu, parmLeaderCode, ids);
                } else {//提交失败时回退上传计数，附件需要重新上传
                    submitRetried = false;
                    // Subtracting size undoes this submit's uploads, e.g. a count of 3 with size 3
                    // drops to 0, so the next submit counts its attachments afresh.
                    if (fileUpload.getUpNum() > 0) {
                        fileUpload.setUpNum(fileUpload.getUpNum() - size);
                    }
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                submitRetried = false;
                // The dialog is closed only on status 200; other success codes leave it showing.
                if (statusCode == 200) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.getString("result");
                        String return_info = jsonObject.getString("message");
                        // Result "10000001" clears the draft and closes the screen. Any other
                        // result keeps the form open, rolls back the upload count and shows the
                        // server message.
                        if (return_status.equalsIgnoreCase("10000001")) {
                            SharedPreferences sp = getActivity().getSharedPreferences(
                                    strUsrId, Activity.MODE_PRIVATE);
                            sp.edit().putString("jiaban", null).commit();
                            getActivity().finish();
                        } else {
                            if (fileUpload.getUpNum() > 0) {
                                fileUpload.setUpNum(fileUpload.getUpNum()
                                        - size);
                            }
                            ToastUtils.showToast(getActivity(), return_info);
                        }
                    } catch (JSONException e) {
                        // Parse errors are only logged; the dialog is already closed at this
                        // point.
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        });
    }

    // 校验加班时间
    private void getData(final String parmUserId, final String parmBeginTime,
                         final String parmEndTime) {
        // Validates a completed time pair first locally and then with checkExtraTime.action for
        // this user id. Only the server's "10000001" puts strHour into etHours.
        long startTime = CalendarUtil.getStringToDate(parmBeginTime,
                "yyyy-MM-dd HH:mm:ss");
        long endTime = CalendarUtil.getStringToDate(parmEndTime,
                "yyyy-MM-dd HH:mm:ss");
        // Refuses a pair that spans days, e.g. start at 22:00 and end at 01:00 the next day, and
        // clears both fields. The pickers already block an end before the start.
        if (!CalendarUtil.isSameDay(startTime, endTime) && endTime > startTime) {
            txtTimeBegin.setText("");
            txtTimeEnd.setText("");
            ToastUtils.showToast(getActivity(), "申请时间必须是同一天！");
        } else {
            AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
            String url = ContentLink.URL_PATH + "/phone/checkExtraTime.action";
            RequestParams params = new RequestParams();
            params.put("EMP_ID", parmUserId);
            params.put("startTime", parmBeginTime);
            params.put("endTime", parmEndTime);
            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      byte[] responseBody, Throwable error) {
                    error.printStackTrace();
                    // Failures other than 401 clear both time fields. A 401 repeats the check with
                    // the same strings.
                    if (statusCode != 401) {
                        txtTimeBegin.setText("");
                        txtTimeEnd.setText("");
                    }
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // Uses the same one-resend scheme as SubmitData, but keyed on dataRetried.
                    if (statusCode == 401 && !dataRetried) {
                        dataRetried = true;
                        AsyncHttpUtils.ExchangeToken(getActivity());
                        getData(parmUserId, parmBeginTime, parmEndTime);
                    } else {
                        dataRetried = false;
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers,
                                      byte[] responseBody) {
                    dataRetried = false;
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
                            // On success the hours field is filled. Otherwise both time fields are
                            // cleared, so the user must pick both again.
                            if (return_status.equalsIgnoreCase("10000001")) {
                                etHours.setText(strHour);
                            } else {
                                txtTimeBegin.setText("");
                                txtTimeEnd.setText("");
                                ToastUtils.showToast(getActivity(),
                                        return_info);
                            }
                        }catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            });
        }
    }

    // 日期比较方法
    private boolean dateTimeCompare(String strDate1, String strDate2) {
        // True only when strDate1 is strictly earlier than strDate2 at minute precision. Equal
        // times or a parse failure give false, which is why the callers test equality separately.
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

    private void getInitDate() {
        // Fetches the server time for the enterprise. On success it stores the time in strCurTime,
        // reads lastDate into jieZhiDay and then calls setBginDay, which needs both values.
        AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
        String url = ContentLink.URL_PATH + "/phone/getServerTime.action";
        RequestParams params = new RequestParams();
        params.put("enterpriseId", gEnterpriseId);
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                error.printStackTrace();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Uses the same one-resend scheme, keyed on initDateRetried.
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
                        String return_status = jsonObject.getString("result");
                        String return_info = jsonObject.getString("message");
                        if (return_status.equalsIgnoreCase("10000001")) {
                            strCurTime = jsonObject.getString("severTime");
                            String jizhirq = jsonObject.optString("lastDate", "");
                            // A missing, empty or literal "null" lastDate keeps the previous
                            // jieZhiDay. A non-numeric value throws, is caught below, and
                            // setBginDay is skipped.
                            if (null != jizhirq && !"".equals(jizhirq) && !"null".equalsIgnoreCase(jizhirq)) {
                                jieZhiDay = Integer.parseInt(jizhirq);
                            }
                            setBginDay();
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


    // 日期比较方法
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

    /**
     * Holds the hours between the picked times from CalendarUtil.getHours until getData's check
     * succeeds.
     */
    private String strHour;
    // 文件上传完成后提交申请
    Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // A message with what -1 closes the dialog and shows the expiry toast; processing
            // continues below.
            if (msg.what == -1) {		//token过期
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                ToastUtils.showToast(getActivity(), "用户过期，重新登录！");
            }
            // msg.obj is cast to a list of ids, e.g. "a","b","c" becomes "a,b,c". A null or empty
            // list gives "".
            List<String> list = (List<String>) msg.obj;
            String ids = "";
            if (list != null && list.size() > 0) {
                for (String s : list) {
                    ids = ids + s + ",";
                }
                ids = ids.toString().substring(0, ids.length() - 1);
            }
            // Sends the values that were copied when OK was pressed, not the current field texts.
            SubmitData(strBeginTimeA, strEndTimeA, strHoursA,
                    strReasonA, strBeizhuA, strLeaderCodeA, ids.toString());
            // Returning false lets Handler call its own handleMessage as well, which does nothing
            // for a plain Handler.
            return false;
        }
    });
}
