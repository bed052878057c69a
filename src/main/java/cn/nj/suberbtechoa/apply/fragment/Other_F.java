/*
 * Builds and submits an "other" application form: the user sets a time, enters a reason and a
 * remark, may pick an approving leader, and attaches images and non-image files. Pressing OK
 * validates the fields, copies them into the strXxxA fields and hands every attachment to
 * FileUpload. The handler given to FileUpload then joins the ids in its message and posts the form
 * through SubmitData to one of two endpoints, chosen by isWorkFlow. Unsent input is kept as JSON
 * under the key "other" in preferences named by the user id; it is restored on creation and
 * cleared after a successful submit. Server time and a cutoff day, fetched at start, seed the time
 * picker and the accounting start month.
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
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.MyGridView;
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
 * desc 其它申请
 */
public class Other_F extends BaseFragment implements View.OnClickListener {
    TextView txtPson;
    TextView txtDept;
    RelativeLayout rllTime;
    TextView txtTime;
    EditText etReason,//事由
            etBeizhu;//备注
    TextView txtLeaderName;
    RelativeLayout rllSelectLeader,//选择领导
            rllOK;
    private View layout;
    private Dialog progressDialog;
    /**
     * Set only by setBginDay, as the month of strCurTime or the month before it.
     */
    private String beginDay; //记账开始月份
    /**
     * Cutoff day of month, taken from the server's lastDate. It stays 0 when the server sends
     * none, so every day of the month counts as after the cutoff.
     */
    private int jieZhiDay;
    private String pkId, gEnterpriseId;
    /**
     * When true, the leader row is hidden and no leader is required. SubmitData then posts to the
     * userDefined endpoint and sends no apply_passer_code.
     */
    Boolean isWorkFlow;//是否走工作流
    ApplyInfoModule applyInfoModule;

    /**
     * Milliseconds used to seed the time picker. It is set first from the local time, then from
     * the server time in setBginDay, and then from each picker choice.
     */
    long gLTime = 0;
    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Request code for SelectLeaderActivity. onActivityResult checks the literal 100 together with
     * a result code of 200, so the two must change together.
     */
    private int requestCode = 100;
    /**
     * Applicant code from the arguments. It is sent as emp_code and compared with the chosen
     * leader so the applicant cannot approve their own request.
     */
    String gPsonCode = "";
    String gLeaderCode="";//领导code
    private FileUpload fileUpload;
    private List<Filepaths> imageList;
    private ImageAdapter imageAdapter;
    private MyGridView gv;
    private FileAdapter fileAdapter;
    private MyListView lv;
    private List<Filepaths> fileList;
    private final int SELECTFILE = 2000;
    /**
     * Attachment count of the last submit. It is subtracted from FileUpload's counter (getUpNum)
     * when the server fails or rejects that submit.
     */
    private int size = 0;
    /**
     * Allows a single token-exchange retry per submit chain. It is reset on success and on any
     * failure that is not retried.
     */
    private boolean submitRetried = false;
    /**
     * Same single-retry guard as submitRetried, but for the server-time request.
     */
    private boolean initDateRetried = false;
    /**
     * Starts as local time in yyyy-MM-dd HH:mm:ss form and is replaced by the server's severTime;
     * setBginDay parses it with that same pattern.
     */
    private String strCurTime;//当前时间
    public Other_F() {
    }
    /**
     * Receives the message that FileUpload sends when it finishes with the attachments. A what of
     * -1 means the session has expired: the dialog closes and nothing is submitted. Any other
     * message is read as a List of String holding the uploaded file ids.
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
            // A null or empty list still leads to a submit, with apply_file sent as an empty
            // string.
            List<String> list = (List<String>) msg.obj;
            String ids = "";
            if (list != null && list.size() > 0) {
                for (String item:list) {
                    ids = ids + item + ",";
                }
                // Drops the trailing comma from the joined ids; for example, ids a and b give
                // "a,b," and then "a,b".
                ids = ids.toString().substring(0, ids.length() - 1);
            }
            //提交申请
            SubmitData(strBeginTimeA, strReasonA, strBeizhuA, strLeaderCodeA, ids.toString());
            return false;
        }
    });

    /**
     * The view is inflated and initialised only once. If the view is requested again, the cached
     * layout is returned with its current input and setup does not rerun.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = null;
        if (layout != null) {
            contentView = layout;
        } else {
            applyInfoModule=new ApplyInfoModule();
            layout = inflater.inflate(R.layout.other_f, container, false);
            // initView must run first: it sets pkId and finds the views that getDataFromSP fills.
            // initFileView creates the progress dialog that the submit path shows.
            initView();
            initFileView();
            getDataFromSP();
            contentView = layout;
        }
        return contentView;
    }

    private void initView() {
        // The user and enterprise ids come from the myuser preferences. pkId also names the
        // preferences file that holds this user's draft.
        SharedPreferences sp = getActivity().getSharedPreferences("myuser", getActivity().MODE_PRIVATE);
        String strEnterpriseId = sp.getString("my_enterprise_id", "");
        String strUserId = sp.getString("my_user_id", "");
        pkId = strUserId;
        gEnterpriseId = strEnterpriseId;
        ImageView img_back = (ImageView) layout.findViewById(R.id.imgBack);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back does not simply close the screen: saveData first stores or clears the draft
                // and then finishes the activity.
                saveData();
            }
        });
        String strPson = "";
        String strDept = "";
        Bundle bundle = getArguments();
        if (bundle != null) {
            strPson = bundle.getString("person");
            gPsonCode = bundle.getString("person_code");
            strDept = bundle.getString("deptment");
            isWorkFlow = bundle.getBoolean("isWorkFlow");
        }
        //初始化时间
        Date date = new Date();
        // The current time is formatted and parsed back, so gLTime holds it cut to whole seconds.
        // This is the picker's starting value until the server time arrives.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        strCurTime = format.format(date);
        try {
            gLTime = format.parse(strCurTime).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        txtPson = (TextView) layout.findViewById(R.id.txt_apply_name);
        txtPson.setText(strPson);
        txtDept = (TextView) layout.findViewById(R.id.txt_depmnt_name);
        txtDept.setText(strDept);
        rllTime = (RelativeLayout) layout.findViewById(R.id.rll_time);
        rllTime.setOnClickListener(this);
        txtTime = (TextView) layout.findViewById(R.id.txt_time);
        etReason = (EditText) layout.findViewById(R.id.et_reason_name);
        etBeizhu = (EditText) layout.findViewById(R.id.et_checkin_beizhu);
        rllSelectLeader = (RelativeLayout) layout.findViewById(R.id.rll_select_leader);
        rllSelectLeader.setOnClickListener(this);
        LinearLayout rllLeaderName =(LinearLayout) layout.findViewById(R.id.rll_leader_name);
        // In workflow mode the approver is not chosen on this screen, so the leader row is hidden.
        if(isWorkFlow){
            rllLeaderName.setVisibility(View.GONE);
        }
        txtLeaderName = (TextView) layout.findViewById(R.id.tv_value_type);
        rllOK = (RelativeLayout) layout.findViewById(R.id.rll_ok);
        rllOK.setOnClickListener(this);
        //获取时间
        getInitDate();
    }

    //根据截止日计算记账开始月份
    private void setBginDay() {
        // Re-parses strCurTime so the picker opens at the server time. On a parse error, gLTime
        // keeps its earlier value.
        try {
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            gLTime = format.parse(strCurTime).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            // Takes the day of month from the date part. A day after the cutoff passes offset 0 to
            // CalendarUtil.getMonth, otherwise -1. With a cutoff of 10, day 15 gives 0, while day
            // 10 or day 5 gives -1. Any error is swallowed and beginDay stays as it was.
            int today = Integer.parseInt(strCurTime.split(" ")[0].split("-")[2]);
            if (today > jieZhiDay) {
                beginDay = CalendarUtil.getMonth(strCurTime, 0);
            } else {
                beginDay = CalendarUtil.getMonth(strCurTime, -1);
            }
        } catch (Exception e) {
        }
    }

    //保存用户输入的数据
    private void saveData() {
        // Values are trimmed here, so input made only of spaces counts as empty for the draft.
        String timeStr = txtTime.getText().toString().trim();//时间
        String reasonStr = etReason.getText().toString().trim();
        String remarkStr = etBeizhu.getText().toString().trim();//备注
        String leaderNameStr = txtLeaderName.getText().toString().trim();

        // If any of the four fields has text, the fields and gLeaderCode are stored as
        // ApplyInfoModule JSON under "other". finish() only schedules the close, so getActivity()
        // still works for the writes that follow it.
        if (!(timeStr.equalsIgnoreCase("") && reasonStr.equalsIgnoreCase("")
                && remarkStr.equalsIgnoreCase("") && leaderNameStr.equalsIgnoreCase(""))) {
            getActivity().finish();
            applyInfoModule.setContent1(timeStr);
            applyInfoModule.setContent2(reasonStr);
            applyInfoModule.setContent3(remarkStr);
            applyInfoModule.setContent4(leaderNameStr);
            applyInfoModule.setContent5(gLeaderCode);
            SharedPreferences sp = getActivity().getSharedPreferences(pkId, getActivity().MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            String toJson = new Gson().toJson(applyInfoModule);
            editor.putString("other", toJson).commit();
        } else if (timeStr.equalsIgnoreCase("") && reasonStr.equalsIgnoreCase("")
                && remarkStr.equalsIgnoreCase("") && leaderNameStr.equalsIgnoreCase("")) {
            SharedPreferences sp = getActivity().getSharedPreferences(pkId, getActivity().MODE_PRIVATE);
            sp.edit().putString("other",null).commit();
            getActivity().finish();
        } else {
            getActivity().finish();
        }
    }
    private void getDataFromSP() {
        // Reads this user's draft. A missing key yields an empty string, which Gson turns into
        // null, so no field is filled.
        SharedPreferences sp = getActivity().getSharedPreferences(pkId, getActivity().MODE_PRIVATE);
        Gson gson = new Gson();
        ApplyInfoModule applyInfoModule = gson.fromJson(sp.getString("other", ""), ApplyInfoModule.class);
        if (applyInfoModule != null) {
            txtTime.setText(applyInfoModule.getContent1());
            etReason.setText(applyInfoModule.getContent2());
            etBeizhu.setText(applyInfoModule.getContent3());
            txtLeaderName.setText(applyInfoModule.getContent4());
            // Restoring gLeaderCode matters because the submit check reads the code, not the
            // displayed leader name.
            gLeaderCode=applyInfoModule.getContent5() ;
        }
    }
    private void initFileView() {//附件上传
        // The progress dialog is shared by the submit path and the server-time callbacks. It is
        // cancelable, so the user can dismiss it while an upload runs.
        progressDialog = new Dialog(getActivity(), R.style.progress_dialog);
        progressDialog.setContentView(R.layout.dialog_progress);
        progressDialog.setCancelable(true);
        progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        TextView msg = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
        msg.setText("努力提交中");
        // FileUpload is given this fragment's handler, which is how upload results reach
        // SubmitData.
        fileUpload = new FileUpload(getActivity(), handler, "phone/apply_file_up.action");
        imageList = new ArrayList<>();
        gv = (MyGridView) layout.findViewById(R.id.gv_image);
        // Images and files are kept in separate lists, each with its own adapter; onClick merges
        // them, images first, into a single upload.
        imageAdapter = new ImageAdapter(getActivity(), imageList, true);
        gv.setAdapter(imageAdapter);
        fileList = new ArrayList<>();
        lv = (MyListView) layout.findViewById(R.id.lv_file);
        fileAdapter = new FileAdapter(getActivity(), fileList, true);
        lv.setAdapter(fileAdapter);
        layout.findViewById(R.id.btn_add_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This check caps images at five; the file button below applies the same limit to
                // files.
                if (imageList.size() >= 5) {
                    ToastUtils.showToast(getActivity(), getResources().getString(R.string.image_full));
                } else {
                    setPicDialog(getActivity(), "上传图片");
                }
            }
        });
        layout.findViewById(R.id.btn_add_file).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fileList.size() >= 5) {
                    ToastUtils.showToast(getActivity(), getResources().getString(R.string.file_full));
                } else {
                    Intent intent = new Intent(getActivity(), FileSelectActivity.class);
                    intent.putExtra("type", 1);
                    // FileSelectActivity is started with type 1, and its result comes back under
                    // SELECTFILE.
                    startActivityForResult(intent, SELECTFILE);
                }
            }
        });
    }
    //取值，发请求
    private String strLeaderCodeA;
    private String strReasonA;
    private String strBeizhuA;
    private String strBeginTimeA;
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rll_select_leader://选择领导
                Intent it = new Intent(getActivity(), SelectLeaderActivity.class);
                // The leader's name and code come back in onActivityResult.
                startActivityForResult(it, requestCode);
                break;
            case R.id.rll_time:
                //选择年月日 时分
                TimePickerDialog mDialogHourMinute = new TimePickerDialog.Builder()
                        .setType(Type.ALL)
                        .setCurrentMillseconds(gLTime)
                        .setCallBack(new OnDateSetListener() {
                            @Override
                            public void onDateSet(TimePickerDialog timePickerView, long millseconds) {
                                // The chosen milliseconds also become the picker's starting value
                                // next time it opens.
                                gLTime = millseconds;
                                String text = getDateToString(millseconds);
                                txtTime.setText(text);
                            }
                        }).build();
                mDialogHourMinute.show(getActivity().getSupportFragmentManager(), "all");
                break;
            case R.id.rll_ok://提交
                // Time and reason must be non-empty, and the leader code is required only outside
                // workflow mode. Unlike saveData, these checks do not trim.
                String strTime = txtTime.getText().toString();
                if (strTime.equalsIgnoreCase("")) {
                    ToastUtils.showToast(getActivity(), "时间不能为空!");
                    return;
                }
                String strReason = etReason.getText().toString();
                if (strReason.equalsIgnoreCase("")) {
                    ToastUtils.showToast(getActivity(), "事由不能为空!");
                    return;
                }
                String strBeizhu = etBeizhu.getText().toString();
                String strLeaderCode = gLeaderCode;
                if(!isWorkFlow){
                    if (strLeaderCode.equalsIgnoreCase("")) {
                        ToastUtils.showToast(getActivity(), "审核领导不能为空!");
                        return;
                    }
                }


                strBeginTimeA = strTime;
                strReasonA = strReason;
                strBeizhuA = strBeizhu;
                strLeaderCodeA = strLeaderCode;
                // Images come first, then files, and size records the total for rolling back
                // FileUpload's counter. The upload runs asynchronously, and the submit continues
                // in the handler.
                List<Filepaths> list = new ArrayList<>();
                list.addAll(imageList);
                list.addAll(fileList);
                progressDialog.show();
                size = list.size();
                fileUpload.upload(list);
                break;
            default:
                break;
        }
    }
    /**
     * Formats with sf at minute precision, so a picked time keeps only year through minute.
     */
    public String getDateToString(long time) {
        Date d = new Date(time);
        return sf.format(d);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The leader picker answers with result code 200 rather than RESULT_OK. A leader equal to
        // the applicant is refused, and the previous choice stays.
        if (requestCode==100&& resultCode==200){
            String strLeaderName = data.getStringExtra("leader_name");
            String leaderCode = data.getStringExtra("leader_code");
            if (leaderCode.equalsIgnoreCase(gPsonCode)) {
                ToastUtils.showToast(getActivity(), "审批领导不能是申请人，请重新选择!");
            } else {
                gLeaderCode = leaderCode;
                txtLeaderName.setText(strLeaderName);
            }
        }else if (resultCode == Activity.RESULT_OK && (requestCode == 1002 || requestCode == 1001)) {
            Filepaths filepath = new Filepaths();
            Uri uri = null;
            if(data != null) {
                if (data.getData() != null) {//相册返回
                    uri = data.getData();
                    if (uri != null && uri.toString().indexOf("content://") == 0) {
                        String pathStr = FileUtil.getRealPathFromUri(getActivity(), uri);
                        uri = Uri.parse(pathStr);
                    }
                } else {// 相机返回
                    uri = mTempPhotoUri;
                }
            } else {// 相机返回
                uri = mTempPhotoUri;
            }
            String uriStr = "";
            if (uri != null) {
                // Uri.decode turns percent escapes in the path back into characters before the
                // format check.
                uriStr = Uri.decode(uri.getPath());
            }
            //判断图片格式是否正确
            if (!FileUtil.isImage(uriStr)) {
                ToastUtils.showToast(getActivity(), "图片格式不正确，请重新选择！");
                return;
            }
            String fileName = "";
            if ("".equals(uriStr)) {
                fileName = "";
            } else {
                // The name is the part after the last slash; for example, dir/photo.jpg gives
                // photo.jpg.
                fileName = uriStr.substring(uriStr.lastIndexOf("/") + 1);
            }
            filepath.setFile_name(fileName);
            try {
                // Gallery images go through ys and camera images through compressImage; each
                // returns the path stored in the entry. If either throws, nothing is added.
                if (FileUtil.isImage(fileName)) {
                    if(data != null) {
                        if (data.getData() != null) {//相册返回
                            filepath.setFile_path(Uri.parse(ys(uri, fileName)));
                        } else {// 相机返回
                            filepath.setFile_path(Uri.parse(compressImage(uri, fileName)));
                        }
                    } else {// 相机返回
                        filepath.setFile_path(Uri.parse(compressImage(uri, fileName)));
                    }
                } else {
                    filepath.setFile_path(Uri.parse(uri.toString()));
                }
                // The entry is added only after its path is set, so a read failure leaves
                // imageList unchanged.
                imageList.add(filepath);
                imageAdapter.notifyDataSetChanged();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                ToastUtils.showToast(getActivity(), "图片读取失败，请重新选择！");
            } catch (IOException e) {
                e.printStackTrace();
                ToastUtils.showToast(getActivity(), "图片读取失败，请重新选择！");
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == SELECTFILE) {//文件选择返回
            // The chosen file arrives as the Filepaths extra "file". Entries without a path are
            // ignored, and images are refused here because they belong in the image list.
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
    //其它申请
    private void SubmitData(final String parmTime, final String parmReason, final String parmBeizhu, final String parmLeaderCode, final String fileUrls) {
        AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
        String url = "";
        if (!isWorkFlow) {
            url = ContentLink.URL_PATH + "/phone/saveApply.action";
        } else {
            url = ContentLink.URL_PATH + "/phone/userDefined/saveApply.action";
        }

        RequestParams params = new RequestParams();
        params.put("apply_name", "其它申请");
        params.put("apply_type", "07");
        params.put("emp_code", gPsonCode);
        params.put("s_time", parmTime);
        params.put("apply_main", parmReason);
        params.put("apply_remark", parmBeizhu);
        if (!isWorkFlow) {
            params.put("apply_passer_code", parmLeaderCode);
        }
        params.put("apply_file", fileUrls);//文件
        client.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // Every failure closes the dialog first, whether or not it is retried.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // On 401 the token is exchanged and the same payload is sent again once.
                if (statusCode == 401 && !submitRetried) {
                    submitRetried = true;
                    AsyncHttpUtils.ExchangeToken(getActivity());
                    SubmitData(parmTime, parmReason, parmBeizhu, parmLeaderCode, fileUrls);
                } else {
                    submitRetried = false;
                    // A failure that is not retried subtracts this submit's attachment count from
                    // the upload counter, but only while that counter is positive.
                    if (fileUpload.getUpNum() > 0) {
                        fileUpload.setUpNum(fileUpload.getUpNum() - size);
                    }
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                // Success resets the retry guard, so a later 401 can again be retried once.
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

                        // When result is "10000001", the draft is cleared and the activity
                        // finishes. Any other result keeps the form open, rolls back the upload
                        // counter and shows the server's message.
                        if (return_status.equalsIgnoreCase("10000001")) {

                            SharedPreferences sp = getActivity().getSharedPreferences(pkId , getActivity().MODE_PRIVATE);
                            sp.edit().putString("other",null).commit();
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

    //获取服务器当前时间
    private void getInitDate() {
        // Asks the server for its current time and for this enterprise's cutoff day.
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
                if (statusCode == 401 && !initDateRetried) {
                    initDateRetried = true;
                    AsyncHttpUtils.ExchangeToken(getActivity());
                    // A 401 here exchanges the token and asks for the server time again once.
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
                        //截至日期
                        String jizhirq = "";
                        if (return_status.equalsIgnoreCase("10000001")) {
                            // On result "10000001", the server time replaces the local strCurTime.
                            // lastDate is optional: an empty value or the text "null" leaves
                            // jieZhiDay unchanged.
                            strCurTime = jsonObject.getString("severTime");//时间
                            jizhirq = jsonObject.optString("lastDate");
                            if (jizhirq != null && !"".equals(jizhirq) && !"null".equalsIgnoreCase(jizhirq)) {
                                jieZhiDay = Integer.parseInt(jizhirq);
                            }

                            // setBginDay parses strCurTime next, so severTime must use the
                            // yyyy-MM-dd HH:mm:ss layout for gLTime to update.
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
     * Parses both strings as yyyy-MM and returns true only when the first month is strictly
     * earlier. Equal months, a later first month or a parse error all give false. DateFormat.parse
     * ignores trailing text, so a day after the month does not affect the result.
     */
    private boolean dateTimeCompare2(String strDate1, String strDate2) {
        boolean bResult = false;
        SimpleDateFormat sf2 = new SimpleDateFormat("yyyy-MM");
        try {
            Date dt1 = sf2.parse(strDate1);
            Date dt2 = sf2.parse(strDate2);
            if (dt1.getTime() < dt2.getTime())
            {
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
