/*
 * Shows one application fetched from the server and lets the applicant edit and resubmit it with
 * up to five images and five file attachments, forward it to a chosen person, or revoke it.
 * InitData fills the form, the approver and reader lists and both attachment lists, and the
 * returned "pass" value decides whether the form stays editable. Submitting validates the fields,
 * copies them into the strXxxA fields, shows the progress dialog and hands every listed attachment
 * to FileUpload. FileUpload's reply reaches handler, which builds the id list and calls
 * SubmitData. Each request is sent once more after a 401 with an exchanged token, guarded by its
 * own retry flag, and a successful submit, forward or revoke broadcasts a result and closes the
 * activity.
 */
package cn.nj.suberbtechoa.apply.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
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
import java.text.DateFormat;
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
 * One onClick switch serves the revoke button, the forward row, the OK row, the leader row and the
 * time row; the back image, the add-image button and the add-file button use their own anonymous
 * listeners.
 */
public class CaigouDetail_F extends BaseFragment implements View.OnClickListener {
    ImageView ivArrow;
    TextView txt_pson_time, txtPson, txtDept, txtTime, txt_send_pson_name;
    EditText etMoneyNums, etBuyGoods, etBeizhu, etReason;
    RelativeLayout rll_send_pson_name, rllTime, rllSelectLeader, rllOK, rllForward;
    TextView txtLeaderName;
    Button btn_apply_discharge;
    LinearLayout ll_apply_discharge;
    private View layout;
    private MyListView lv, lv2;
    private RelayListAdapter adapter;
    private ReaderListAdapter readeradapter;
    private List<Map<String, String>> relayData;
    private List<Map<String, String>> readerData;
    /**
     * Milliseconds that the time picker opens at. It starts as the current time truncated to whole
     * seconds in initView and is replaced by each time the user picks.
     */
    long gLTime = 0;
    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Request codes for the leader picker and the forward dialog. onActivityResult checks the same
     * values as the literals 100 and 700, paired with the result codes 200 and 800.
     */
    private int requestCode = 100;
    private int requestCode2 = 700;
    /**
     * Filled from the fragment arguments in initView. gLeaderCode can be replaced afterwards,
     * first by the first passer in the detail response and then by a leader picked in
     * SelectLeaderActivity.
     */
    String gApplyID = "";
    String gLeaderCode = "";
    String gPsonCode = "";
    String gPsonName = "";
    /**
     * Read from the "isWorkFlow" argument and unboxed in every comparison. When true, SubmitData
     * posts to the userDefined endpoint without apply_passer_code, and the leader row is disabled
     * on an editable form.
     */
    Boolean isWorkFlow;

    private Dialog progressDialog;

    private RelativeLayout add_image, add_file;
    private ImageAdapter imageAdapter;
    private FileAdapter fileAdapter;
    private FileUpload fileUpload;

    private List<Filepaths> imageList;
    private List<Filepaths> fileList;

    /**
     * Request code for FileSelectActivity; its result goes to the file-attachment branch of
     * onActivityResult.
     */
    private final int SELECTFILE = 2000;

    private MyListView lv_fujian;
    private GridView gv;
    /**
     * Number of attachments handed to FileUpload by the last OK click. A failed or non-matching
     * submit subtracts it from FileUpload's up count.
     */
    private int size = 0;
    /**
     * Sent as the isDischarge extra in every broadcast; only a revoke whose result is "10000001"
     * sets it to true.
     */
    Boolean isDischarge = false;
    /**
     * One flag per request kind, so each call gets at most one resend after a 401. The flag is
     * cleared on any onSuccess and on a failure that is not resent, which lets the next user
     * action retry again.
     */
    private boolean initRetried = false;
    private boolean submitRetried = false;
    private boolean forwardRetried = false;
    private boolean dischargeRetried = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The inflated view is kept in a field and returned as is when the view is created again,
        // so initView, initFileView and the detail request run only for the first creation.
        if (layout != null) {
            return layout;
        }
        layout = inflater.inflate(R.layout.caigou_detail_f, container, false);
        initView();
        initFileView();
        return layout;
    }

    private void initView() {
        ImageView img_back = (ImageView) layout.findViewById(R.id.imgBack);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        Bundle bundle = this.getArguments();
        String strApplyID = "";
        if (bundle != null) {
            strApplyID = bundle.getString("apply_id");
            gApplyID = strApplyID;
            gLeaderCode = bundle.getString("apply_passer_code");
            gPsonCode = bundle.getString("person_code");
            gPsonName = bundle.getString("person_name");
            isWorkFlow = bundle.getBoolean("isWorkFlow");
        }
        Date date = new Date();
        // Formatting the current time with second precision and parsing it back drops the
        // milliseconds. For example, 10:15:30.789 becomes 10:15:30.000 before it is stored in
        // gLTime.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String strCurTime = format.format(date);

        try {
            gLTime = format.parse(strCurTime).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        txt_pson_time = (TextView) layout.findViewById(R.id.txt_pson_time);

        txt_pson_time = (TextView) layout.findViewById(R.id.txt_pson_time);

        rll_send_pson_name = (RelativeLayout) layout
                .findViewById(R.id.rll_send_pson_name);
        txt_send_pson_name = (TextView) layout
                .findViewById(R.id.txt_send_pson_name);
        txtPson = (TextView) layout.findViewById(R.id.txt_apply_name);
        txtDept = (TextView) layout.findViewById(R.id.txt_depmnt_name);
        etMoneyNums = (EditText) layout.findViewById(R.id.et_money_nums);
        etBuyGoods = (EditText) layout.findViewById(R.id.et_buy_goods);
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
        // lv shows the approval opinions and lv2 the readers; InitData sets adapters on both from
        // the detail response.
        lv = (MyListView) layout.findViewById(R.id.lv_shenpi);
        lv2 = (MyListView) layout.findViewById(R.id.lv_cundang);

        btn_apply_discharge = (Button) layout
                .findViewById(R.id.btn_apply_discharge);
        btn_apply_discharge.setOnClickListener(this);
        ll_apply_discharge = (LinearLayout) layout
                .findViewById(R.id.ll_apply_discharge);

        // The detail request starts before onCreateView calls initFileView. Its callback then uses
        // imageList, fileList, both adapters and the add buttons, so it relies on the response
        // arriving after initFileView has run.
        InitData(strApplyID);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // Revokes the application shown, using the id taken from the arguments.
        case R.id.btn_apply_discharge:
            DischargeApply(gApplyID);
            break;
        case R.id.rl_forward:
            Intent intent = new Intent(getActivity(),
                    ForwardDialogActivity.class);
            startActivityForResult(intent, requestCode2);
            break;
        case R.id.rll_ok:
            String strMoneyNums = etMoneyNums.getText().toString();
            // The checks run in order and stop at the first failure with a toast: empty amount, a
            // lone ".", an amount above 10000000, empty goods, empty time, empty reason, a missing
            // leader when not in a workflow, and more than two decimal places.
            if (strMoneyNums.equalsIgnoreCase("")) {
                ToastUtils.showToast(getActivity(), "采购金额不能为空!");
                return;
            }
            
            if (".".equals(strMoneyNums)) {
                ToastUtils.showToast(getActivity(), "金额错误!");
                return;
            }

            // An amount of exactly 10000000 passes this check; 10000000.01 is rejected.
            if (Double.parseDouble(strMoneyNums) > 10000000) {
                ToastUtils.showToast(getActivity(), "金额过大!");
                return;
            }

            String strBuyGoods = etBuyGoods.getText().toString();
            if (strBuyGoods.equalsIgnoreCase("")) {
                ToastUtils.showToast(getActivity(), "采购品名不能为空!");
                return;
            }
            String strTime = txtTime.getText().toString();
            if (strTime.equalsIgnoreCase("")) {
                ToastUtils.showToast(getActivity(), "采购时间不能为空!");
                return;
            }
            String strReason = etReason.getText().toString();
            if (strReason.equalsIgnoreCase("")) {
                ToastUtils.showToast(getActivity(), "采购事由不能为空!");
                return;
            }
            String strBeizhu = etBeizhu.getText().toString();
            String strLeaderCode = gLeaderCode;
            // Only applications outside a workflow need a leader code, because only that branch of
            // SubmitData sends apply_passer_code.
            if (isWorkFlow == false) {
                if (strLeaderCode.equalsIgnoreCase("")) {
                    ToastUtils.showToast(getActivity(), "审核领导不能为空!");
                    return;
                }
            }
        	String strMoney = etMoneyNums.getText().toString();
            // Splitting on a literal dot finds the decimal part. "12.345" gives ["12", "345"], and
            // three digits fail the check. "12." gives only ["12"] because split drops a trailing
            // empty string, so it passes.
            if (strMoney.split("\\.").length == 2) {
            	if (strMoney.split("\\.")[1].length()>2) {
            		ToastUtils.showToast(getActivity(), "金额格式错误!");
            		return;
                }
            }
            
            

            // The validated values are kept in fields because the request is sent later, from
            // handler, after FileUpload reports back.
            strMoneyNumsA = strMoneyNums;
            strBuyGoodsA = strBuyGoods;
            strBeginTimeA = strTime;
            strReasonA = strReason;
            strBeizhuA = strBeizhu;
            strLeaderCodeA = strLeaderCode;

            // Images come first, then files, so the upload sees the same order as the two lists.
            // Attachments loaded from the server are in these lists too.
            List<Filepaths> list = new ArrayList<Filepaths>();
            list.addAll(imageList);
            list.addAll(fileList);

            // The dialog stays up until handler or SubmitData dismisses it. size records how many
            // attachments this submission handed over, for the rollback in SubmitData.
            progressDialog.show();
            size = list.size();
            fileUpload.upload(list);
            break;
        case R.id.rll_select_leader:
            Intent it = new Intent(getActivity(), SelectLeaderActivity.class);
            startActivityForResult(it, requestCode);
            break;
        case R.id.rll_time:
             TimePickerDialog mDialogHourMinute2 = new TimePickerDialog.Builder()
            .setType(Type.ALL)
            .setCurrentMillseconds(gLTime)
            .setCallBack(
                    new OnDateSetListener() {
                @Override
                public void onDateSet(
                        TimePickerDialog timePickerView,
                        long millseconds) {
                    // Storing the picked time makes the next opening of the picker start from it
                    // instead of from the time the fragment opened.
                    gLTime = millseconds;
                    String text = getDateToString(millseconds);
                    txtTime.setText(text);
                }
            }).build();
             mDialogHourMinute2.show(getActivity().getSupportFragmentManager(), "all2");
            break;
        }
    }

    private void initFileView() {
        // Progress dialog shown while attachments upload and the form is submitted. It is
        // cancelable, so the user can close it while the request goes on.
        progressDialog = new Dialog(getActivity(),
                R.style.progress_dialog);
        progressDialog.setContentView(R.layout.dialog_progress);
        progressDialog.setCancelable(true);
        progressDialog.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);
        TextView msg = (TextView) progressDialog
                .findViewById(R.id.id_tv_loadingmsg);
        msg.setText("努力提交中");

        // FileUpload reports its result through handler, which continues the submit chain. Its
        // constructor also receives the upload endpoint path.
        fileUpload = new FileUpload(getActivity(), handler,
                "phone/apply_file_up.action");

        imageList = new ArrayList<Filepaths>();
        gv = (GridView) layout.findViewById(R.id.gv_image);
        imageAdapter = new ImageAdapter(getActivity(), imageList, false);
        gv.setAdapter(imageAdapter);

        fileList = new ArrayList<Filepaths>();
        lv_fujian = (MyListView) layout.findViewById(R.id.lv_file);
        fileAdapter = new FileAdapter(getActivity(), fileList, false);
        lv_fujian.setAdapter(fileAdapter);

        add_image = (RelativeLayout) layout.findViewById(R.id.btn_add_image);
        add_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the image grid and the file list are capped at five entries, counting
                // attachments already loaded from the server.
                if (imageList.size() >= 5) {
                    ToastUtils.showToast(getActivity(),
                            getResources().getString(R.string.image_full));
                } else {
                    setPicDialog(getActivity(), "上传图片");
                }
            }
        });

        add_file = (RelativeLayout) layout.findViewById(R.id.btn_add_file);
        add_file.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fileList.size() >= 5) {
                    ToastUtils.showToast(getActivity(),
                            getResources().getString(R.string.file_full));
                } else {
                    Intent intent = new Intent(getActivity(),
                            FileSelectActivity.class);
                    // The "type" extra value 1 is passed to FileSelectActivity unchanged; its
                    // chosen file returns under the SELECTFILE request code.
                    intent.putExtra("type", 1);
                    startActivityForResult(intent, SELECTFILE);
                }
            }
        });

    }

    /**
     * Formats epoch milliseconds with sf to year-month-day hours:minutes in the device's default
     * time zone.
     */
    public String getDateToString(long time) {
        Date d = new Date(time);
        return sf.format(d);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
            final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picked leader whose code equals the applicant's code, compared without case, is
        // rejected with a toast and leaves gLeaderCode and the shown name unchanged.
        if (requestCode == 100 && resultCode == 200) {
            String strLeaderName = data.getStringExtra("leader_name");
            String LeaderCode = data.getStringExtra("leader_code");

            if (LeaderCode.equalsIgnoreCase(gPsonCode)) {
                ToastUtils.showToast(getActivity(), "审批领导不能是申请人，请重新选择!");
            } else {
                gLeaderCode = LeaderCode;
                txtLeaderName.setText(strLeaderName);
            }
        } else if (requestCode == 700 && resultCode == 800) {
            String strForwardName = data.getStringExtra("leader_name");
            String strForwardCode = data.getStringExtra("leader_code");
            // The applicant's name is sent as sender_name, matching sender_code.
            ForwardData(gApplyID, strForwardCode, gPsonCode, gPsonName);
        } else if (resultCode == Activity.RESULT_OK
                && (requestCode == 1002 || requestCode == 1001)) {

            // Request codes 1001 and 1002 come back from the picture dialog opened by
            // setPicDialog. Only RESULT_OK is handled; a cancelled pick does nothing.
            Filepaths filepath = new Filepaths();

            String strPhotoPath = "";
            Uri uri = null;
            if (data != null) {
                if (data.getData() != null) {
                    uri = data.getData();
                    if (uri != null
                            && uri.toString().indexOf("content://") == 0) {
                        strPhotoPath = FileUtil.getRealPathFromUri(
                                getActivity(), uri);
                        uri = Uri.parse(strPhotoPath);
                    }
                } else {
                    uri = mTempPhotoUri;
                }
            } else {
                uri = mTempPhotoUri;
            }

            if (uri != null) {
                // The Uri path is percent-decoded so names with spaces or non-ASCII characters
                // match the real file. If no Uri was found, the path stays empty and the isImage
                // check below decides.
                strPhotoPath = uri.getPath();
                strPhotoPath = Uri.decode(strPhotoPath);
            }

            if (!FileUtil.isImage(strPhotoPath)) {
                ToastUtils.showToast(getActivity(), "图片格式不正确，请重新选择！");
                return;
            }

            String fileName = "";
            // The file name is everything after the last slash. For example, "/storage/pics/a.jpg"
            // gives "a.jpg".
            if ("".equals(strPhotoPath)) {
                fileName = "";
            } else {
                fileName = strPhotoPath.substring(strPhotoPath
                        .lastIndexOf("/") + 1);
            }

            filepath.setFile_name(fileName);
            try {
                // A picture that came with a data Uri goes through ys, and one taken from
                // mTempPhotoUri goes through compressImage. Both return a path string that is
                // stored as a Uri, and a Uri path is what marks the attachment as new in handler.
                if (FileUtil.isImage(fileName)) {
                    if (data != null) {
                        if (data.getData() != null) {
                            filepath.setFile_path(Uri.parse(ys(
                                    uri, fileName)));
                        } else {
                            filepath.setFile_path(Uri.parse(compressImage(uri,
                                    fileName)));
                        }
                    } else {
                        filepath.setFile_path(Uri.parse(compressImage(uri,
                                fileName)));
                    }

                } else {
                    filepath.setFile_path(Uri.parse(uri.toString()));
                }
                // The image is added only if the steps above did not throw; a read error shows a
                // toast and leaves imageList unchanged.
                imageList.add(filepath);
                imageAdapter.notifyDataSetChanged();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                ToastUtils.showToast(getActivity(), "图片读取失败，请重新选择！");
            } catch (IOException e) {
                e.printStackTrace();
                ToastUtils.showToast(getActivity(), "图片读取失败，请重新选择！");
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == SELECTFILE) {
            // FileSelectActivity returns a Filepaths object under the "file" extra. Its path is
            // turned into a Uri, so handler treats it as a new upload and not as a server
            // attachment.
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                Filepaths filePath = (Filepaths) bundle.get("file");
                String strFilePath = "";
                if (filePath.getFile_path() == null) {
                    strFilePath = "";
                } else {
                    strFilePath = filePath.getFile_path().toString();
                }
                // An empty path is ignored without a message. Image files are refused here, so
                // images can only be added through the image button.
                if (!"".equals(strFilePath)) {

                    if (FileUtil.isImage(strFilePath)) {
                        ToastUtils.showToast(getActivity(), "附件上传不支持图片！");
                    } else {
                        Uri uri = Uri.parse(strFilePath);
                        filePath.setFile_path(uri);
                        fileList.add(filePath);
                        fileAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Fetches the application and fills every view. Result "10000001" populates the form, result
     * "10000003" only shows the server message, and any other result or a parsing exception
     * changes nothing on screen.
     */
    private void InitData(String parmApplyID) {
        AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
 
        String url = ContentLink.URL_PATH+"/phone/applyDetail.action";

        RequestParams params = new RequestParams();

        // The detail endpoint takes the id under "apply_Id", with a capital I, while the revoke
        // request uses "applyId".
        params.put("apply_Id", parmApplyID);
        client.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers,
                    byte[] responseBody, Throwable error) {

                error.printStackTrace();
                // On 401 the token is exchanged and the same request is sent again once.
                if(statusCode==401 && !initRetried){
                	initRetried = true;
                	AsyncHttpUtils.ExchangeToken(getActivity());
                	InitData(parmApplyID);
                } else {
                	initRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                    byte[] responseBody) {
                // Any response resets the retry flag, so a later 401 may again trigger one token
                // exchange and resend.
                initRetried = false;

                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.getString("result");
                        String return_info = jsonObject.getString("message");
                        if (return_status.equalsIgnoreCase("10000001")) {
                            JSONObject jsonObj = jsonObject.optJSONObject("root");
                            String strEmpName = jsonObj.optString("emp_name");
                            String strDept = jsonObj.optString("dept_name");
                            String strMoney = jsonObj.optString("apply_money");
                            String strGoods = jsonObj.optString("apply_good");
                            String strBeginTime = jsonObj.optString("create_time");
                            String strSTime = jsonObj.optString("s_time");
                            String strReason = jsonObj.optString("apply_main");
                            String strBeizhu = jsonObj.optString("apply_remark");
                            String sendPsonName = jsonObj.optString("forward_object_name");

                            // The forward row is shown only when forward_object_name is a
                            // non-empty string.
                            if (!TextUtils.isEmptyString(sendPsonName)) {
                                txt_send_pson_name.setText(sendPsonName);

                                rll_send_pson_name.setVisibility(View.VISIBLE);
                            } else {
                                rll_send_pson_name.setVisibility(View.GONE);
                            }
                            JSONArray jsonPassArr = jsonObj
                                    .optJSONArray("passers");
                            // txt_pson_time shows the create_time of the application, while
                            // txtTime below shows s_time.
                            int iPassArrLen = jsonPassArr.length();
                            txt_pson_time.setText(strBeginTime);
                            String strLeaderName = "";

                            if (iPassArrLen != 0) {
                                JSONObject jsonPassFirst = jsonPassArr
                                        .getJSONObject(0);
                                // The first passer's code becomes gLeaderCode, so a resubmission
                                // without a new pick sends that code as apply_passer_code.
                                gLeaderCode = jsonPassFirst
                                        .optString("apply_passer_code");
                                String[] tmpArr = new String[iPassArrLen];

                                for (int i = 0; i < iPassArrLen; i++) {
                                    JSONObject jsonPassObj = jsonPassArr
                                            .getJSONObject(i);
                                    tmpArr[i] = jsonPassObj
                                            .optString("apply_passer_name");
                                }

                                // Names are joined from last to first with " , " between them. For
                                // passers A, B, C the leader row reads "C , B , A".
                                for (int i = iPassArrLen - 1; i >= 0; i--) {
                                    strLeaderName += tmpArr[i];
                                    if (i != 0) {
                                        strLeaderName += " , ";
                                    }
                                }
                                relayData = new ArrayList<Map<String, String>>();
                                boolean isShowPassTitle = false;

                                // Only passers with a non-empty opinion go into relayData, so
                                // section 2 is shown exactly when that list is not empty.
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

                                adapter = new RelayListAdapter(getActivity(),
                                        relayData);
                                lv.setAdapter(adapter);
                            } else {
                                layout.findViewById(R.id.rll_section_2)
                                        .setVisibility(View.GONE);
                            }
                            // Each reader becomes a map with the six keys that ReaderListAdapter
                            // receives. An empty array leaves lv2 without an adapter.
                            JSONArray jsonReaderArr = jsonObj
                                    .optJSONArray("readers");
                            int iReaderArrLen = jsonReaderArr.length();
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
                                readeradapter = new ReaderListAdapter(
                                        getActivity(), readerData, Dictionary.CAIGOU);
                                lv2.setAdapter(readeradapter);
                            }
                            // A pass value other than "0" makes the form read-only: the inputs and
                            // leader row are disabled, uploads are hidden and the forward row is
                            // shown. The "1" branch and the other branch do the same things.
                            String strPassStatus = jsonObj.optString("pass");
                            if (!strPassStatus.equalsIgnoreCase("0")) {
                                etMoneyNums.setEnabled(false);
                                etBuyGoods.setEnabled(false);
                                rllTime.setEnabled(false);
                                etReason.setEnabled(false);
                                etBeizhu.setEnabled(false);
                                etBeizhu.setHint("");
                                rllSelectLeader.setEnabled(false);
                                ivArrow.setVisibility(View.GONE);
                                rllForward.setVisibility(View.VISIBLE);
                                layout.findViewById(R.id.rll_leader_name)
                                        .setVisibility(View.GONE);

                                if (strPassStatus.equalsIgnoreCase("1")) {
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

                                rllOK.setVisibility(View.VISIBLE);
                                fileAdapter.isDo(true);
                                imageAdapter.isDo(true);
                                add_image.setVisibility(View.VISIBLE);
                                add_file.setVisibility(View.VISIBLE);
                                rllForward.setVisibility(View.GONE);
                                // For "0" the form can be edited and submitted, and the revoke
                                // area is shown. A workflow application still keeps its leader row
                                // disabled.
                                if (isWorkFlow == true) {
                                    rllSelectLeader.setEnabled(false);
                                }
                                ll_apply_discharge.setVisibility(View.VISIBLE);
                            }

                            txtPson.setText(strEmpName);
                            txtDept.setText(strDept);
                            etMoneyNums.setText(strMoney);
                            txtTime.setText(strSTime);
                            etBuyGoods.setText(strGoods);
                            // The reason is HTML-escaped before newlines become <br>, so
                            // Html.fromHtml keeps the line breaks and shows markup characters
                            // literally. For example, "a<b" then a new line and "c" becomes
                            // "a&lt;b<br>c", which displays as "a<b" on one line and "c" on the
                            // next.
                            strReason = android.text.TextUtils.htmlEncode(strReason).replace("\n", "<br>");
                            etReason.setText(Html.fromHtml(strReason));

                            // A remark equal to the text "null" is shown as empty. Any other
                            // remark is escaped the same way as the reason.
                            if (strBeizhu.equalsIgnoreCase("null")) {
                                etBeizhu.setText("");
                            } else {
                                strBeizhu = android.text.TextUtils.htmlEncode(strBeizhu).replace("\n", "<br>");
                                etBeizhu.setText(Html.fromHtml(strBeizhu));
                            }

                            txtLeaderName.setText(strLeaderName);

                            // Server attachments get their path stored as a String with the server
                            // base URL in front. handler relies on that String type to send their
                            // pkId and not upload them again.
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
                                    filePath.setFile_path(ContentLink.URL_PATH + file_path);
                                    filePath.setDeptId(deptId);
                                    filePath.setEnterpriseId(enterpriseId);
                                    filePath.setEmp_code(emp_code);
                                    filePath.setPkId(pkId);

                                    // The extension is the text after the last dot, compared
                                    // without case to each entry of ImageType.images. "scan.JPG"
                                    // gives "JPG". A name with no dot makes lastIndexOf return -1,
                                    // so the whole name is compared.
                                    boolean isImage = false;
                                    String[] typeList = ImageType.images;
                                    for (String imageType : typeList) {
                                        try {
                                            String fileType = file_name
                                                    .substring(file_name
                                                            .lastIndexOf(".") + 1);
                                            if (imageType
                                                    .equalsIgnoreCase(fileType)) {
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
                                // Both adapters are refreshed once after the loop instead of once
                                // per entry.
                                imageAdapter.notifyDataSetChanged();
                                fileAdapter.notifyDataSetChanged();
                            }

                        } else if (return_status.equalsIgnoreCase("10000003")) {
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
     * Posts the edited form with the comma-joined attachment ids. It is called only from handler,
     * after FileUpload has reported back, and once more by itself after a first 401.
     */
    private void SubmitData(String parmApplyID, String parmMoneyNums,
            String parmBuyGoods, String parmTime, String parmReason,
            String parmBeizhu, String parmLeaderCode , String ids) {
        AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
        String url = "";
        // The workflow flag picks between the two update endpoints. The same check decides below
        // whether the leader code is sent.
        if (isWorkFlow == false) {
            url = ContentLink.URL_PATH+"/phone/updateApply.action";
        } else {
            url = ContentLink.URL_PATH+"/phone/userDefined/updateApply.action";
        }

        RequestParams params = new RequestParams();

        // apply_name and apply_type are fixed literals for this form; the other values are the
        // ones captured at the OK click.
        params.put("apply_Id", parmApplyID);
        params.put("apply_name", "采购申请");
        params.put("apply_type", "06");
        params.put("apply_money", parmMoneyNums);
        params.put("apply_good", parmBuyGoods);
        params.put("s_time", parmTime);
        params.put("apply_main", parmReason);
        params.put("apply_remark", parmBeizhu);
        if (isWorkFlow == false) {
            params.put("apply_passer_code", parmLeaderCode);
        }
        params.put("apply_file", ids );
        client.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers,
                    byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // The dialog is dismissed before any resend, so a retried submit runs with no
                // progress dialog on screen.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            	if(statusCode==401 && !submitRetried){
                	submitRetried = true;
                	AsyncHttpUtils.ExchangeToken(getActivity());
                	SubmitData(parmApplyID, parmMoneyNums,parmBuyGoods, parmTime, parmReason,parmBeizhu, parmLeaderCode,ids);
                }else{
                    submitRetried = false;
                    // On a failure not resent, this submission's attachment count is taken back from
                    // the up count, but only while that count is positive.
                    if (fileUpload.getUpNum() > 0) {
                        fileUpload.setUpNum(fileUpload.getUpNum() - size);
                    }
                }  
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                    byte[] responseBody) {
                // The dialog is dismissed only for HTTP 200. Any other success status leaves it
                // open until the user cancels it.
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
                        // On "10000001" the result is broadcast and the activity closes. Any other
                        // result rolls back the up count as onFailure does and shows the server
                        // message.
                        if (return_status.equalsIgnoreCase("10000001")) {

                            sendBroadcast("0");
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

    /**
     * Sends the application to the chosen reader, passing the applicant's code and name as the
     * sender.
     */
    private void ForwardData(String parmApplyID, String parmReaderCode,
            String parmSenderCode, String parmSenderName) {
        AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
        String url = ContentLink.URL_PATH+"/phone/sendApply.action";

        RequestParams params = new RequestParams();

        params.put("apply_id", parmApplyID);
        params.put("reader_code", parmReaderCode);
        params.put("sender_code", parmSenderCode);
        params.put("sender_name", parmSenderName);
        client.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers,
                    byte[] responseBody, Throwable error) {
                error.printStackTrace();
            	// A 401 exchanges the token and resends once; a second failure only resets the
            	// flag, with no message to the user.
            	if(statusCode==401 && !forwardRetried){
                	forwardRetried = true;
                	AsyncHttpUtils.ExchangeToken(getActivity());
                	ForwardData(parmApplyID, parmReaderCode, parmSenderCode, parmSenderName);
                } else {
                	forwardRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                    byte[] responseBody) {
                forwardRetried = false;

                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.getString("result");
                        String return_info = jsonObject.getString("message");
                        if (return_status.equalsIgnoreCase("10000001")) {
                            // A forward is broadcast with itemType "4"; submit and revoke use "0".
                            sendBroadcast("4");
                            getActivity().finish();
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
     * Sends the app-wide broadcast that reports an outcome. It carries the trimmed reason text,
     * the item type and the isDischarge flag, so etReason must still exist when this is called.
     */
    private void sendBroadcast(String itemType) {
        Intent intent = new Intent("applyactivity2.content.broadcast.action");
        intent.putExtra("content", etReason.getText().toString().trim());
        intent.putExtra("itemType", itemType);
        intent.putExtra("isDischarge", isDischarge);
        getActivity().sendBroadcast(intent);
    }
    
    /**
     * Revokes the application. Unlike the other requests, its server message is shown as a toast
     * whatever the result code.
     */
    private void DischargeApply(String parmApplyID) {
        AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
        String url = ContentLink.URL_PATH+"/phone/applyRevoke.action";

        RequestParams params = new RequestParams();

        params.put("applyId", parmApplyID);
        client.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers,
                    byte[] responseBody, Throwable error) {
                error.printStackTrace();
                if(statusCode==401 && !dischargeRetried){
                	dischargeRetried = true;
                	AsyncHttpUtils.ExchangeToken(getActivity());
                	DischargeApply( parmApplyID);
                } else {
                	dischargeRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                    byte[] responseBody) {
                dischargeRetried = false;

                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.getString("result");
                        String return_info = jsonObject.getString("message");
                        ToastUtils.showToast(getActivity(), return_info);
                        if (return_status.equalsIgnoreCase("10000001")) {
                            // isDischarge is set before sendBroadcast reads it, so the receiver
                            // can tell a revoke from a submit, which both use item type "0".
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
        });
    }

    /**
     * Form values copied at the OK click and read by handler when it calls SubmitData. strEndTimeA
     * and strHoursA are never assigned here.
     */
    private String strMoneyNumsA;
    private String strBuyGoodsA;
    private String strBeginTimeA;
    private String strEndTimeA;
    private String strReasonA;
    private String strBeizhuA;
    private String strHoursA;
    private String strLeaderCodeA;
    // Called once the attachments are uploaded; collects their ids and submits the form
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // what == -1 ends the chain: the dialog is closed, a toast is shown and SubmitData is
            // not called.
            if (msg.what == -1) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            	
                ToastUtils.showToast(getActivity(), "用户过期，重新denglu！");
                return false;
            }

            // Any other message carries the ids FileUpload returned for the new files. The list
            // may be null or empty, for example when every attachment was already on the server.
            List<String> list = (List<String>) msg.obj;
            String ids = "";
            if (list != null && list.size() > 0) {
                for (String id : list) {
                    ids += id + ",";
                }
            }
            
            // Attachments whose path is a String were loaded from the server, so their existing
            // pkId is sent instead of a new upload id.
            for (Filepaths filepaths : imageList) {
            	if (filepaths.getFile_path() instanceof String) {
            		ids += filepaths.getPkId() + ",";
                }
			}
            
            for (Filepaths filepaths : fileList) {
            	if (filepaths.getFile_path() instanceof String) {
            		ids += filepaths.getPkId() + ",";
                }
			}

            // Drops the trailing comma. For example, "12,15," becomes "12,15", and an empty string
            // stays empty.
            if (!"".equals(ids)) {
                ids = ids.toString().substring(0, ids.length() - 1);
            }
            
            // The form is submitted only now, with the field values captured before the upload
            // started and the combined id list.
            SubmitData(gApplyID, strMoneyNumsA, strBuyGoodsA, strBeginTimeA,
                    strReasonA, strBeizhuA, strLeaderCodeA, ids);
            return false;
        }
    });
}
