/*
 * Loads one application record from the server and shows it read-only: applicant, department,
 * amount, goods, reason, remark, approvers' opinions, readers and attachments. onCreateView
 * inflates the layout once. It then registers the reply callback, binds the views and posts the
 * apply id and person code taken from the fragment arguments. The response handler fills every
 * view, splits attachments into an image grid and a file list by extension, and disables the
 * inputs. The bottom button opens ReplyDialogActivity. Its result goes to ReplyUtil, whose
 * callback re-posts the same detail request so the reader list shows the new reply. When the
 * fragment is destroyed it sends a broadcast with a fixed action string.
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.Dictionary;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.apply.adapter.ReaderListAdapter;
import cn.nj.suberbtechoa.approval.adapter.RelayListAdapter;
import cn.nj.suberbtechoa.archives.ReplyDialogActivity;
import cn.nj.suberbtechoa.file.adapter.FileAdapter;
import cn.nj.suberbtechoa.file.adapter.ImageAdapter;
import cn.nj.suberbtechoa.model.Filepaths;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.ImageType;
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

public class ACaigouDetail_F extends Fragment implements View.OnClickListener {
    /**
     * Limits the 401 handling to one token exchange and re-post per failing chain. It is set
     * before the retry and cleared on any success, or on a failure that is not retried, so a later
     * 401 can retry again.
     */
    private boolean tokenRetried = false;

    /**
     * Root view kept across onCreateView calls; once non-null, the views are bound and the request
     * has already been sent, so later calls return it untouched.
     */
    private View layout;

    private GridView gv;
    private RelayListAdapter adapter;

    private MyListView lv_fujian;
    /**
     * fileList and imageList are created once in initFileView and only cleared and refilled
     * afterwards, so the adapters built on them keep seeing the same list objects.
     */
    private List<Filepaths> fileList;
    private MyListView lv;
    private MyListView lv2;
    RelativeLayout rllSelectLeader;
    TextView txtLeaderName;
    ImageView ivArrow;
    /**
     * Approver entries whose opinion text is non-empty; rebuilt on each response that has a
     * non-empty passers array and handed to a new RelayListAdapter on lv.
     */
    private List<Map<String, String>> relayData;

    private ReaderListAdapter readeradapter;
    /**
     * One map per entry of the readers array, keyed by the JSON field names; rebuilt on every
     * parsed response and shown through lv2.
     */
    private List<Map<String, String>> readerData;

    // 流程信息
    EditText etMoneyNums;
    EditText etBuyGoods;
    RelativeLayout rllTime;
    TextView txtTime;
    EditText etReason;
    long gLTime = 0;
    EditText etBeizhu;

    TextView txtPson;
    TextView txtDept;
    TextView txt_pson_time;

    ////////////image
    private List<Filepaths> imageList;
    private RelativeLayout add_image;
    private RelativeLayout add_file;
    private ImageAdapter imageAdapter;
    private FileAdapter fileAdapter;

    /**
     * Built in returnValue before initView runs, so it exists by the time a reply result arrives
     * in onActivityResult.
     */
    private ReplyUtil replyUtil;
    /**
     * thisApplyID and thisPsonCode keep the ids of the first request so the reload after a reply
     * and the reply itself address the same record.
     */
    private String thisApplyID;
    private String thisPsonCode;
    RelativeLayout rllOK;

    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat sf;

    TextView txtArchives;

    public ACaigouDetail_F() {
        sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    }

    /**
     * Passed to startActivityForResult and matched again in onActivityResult to pick out the reply
     * dialog's result.
     */
    private int requestCode = 700;

    /**
     * All work happens on the first call only. InitData just posts the request, so the lists and
     * adapters that initFileView creates right after already exist when the response handler later
     * fills them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        if (layout != null) {
            return layout;
        } else {
            layout = inflater.inflate(R.layout.a_caigou_detail_f, container, false);
            returnValue();
            initView();
            initFileView();
        }
        return layout;
    }

    /**
     * Missing arguments leave both ids as empty strings, and the request is still posted with
     * them.
     */
    private void initView() {
        Bundle bundle = getArguments();
        String strApplyID = "";
        String strPsonCode = "";
        if (bundle != null) {
            strApplyID = bundle.getString("apply_id");
            strPsonCode = bundle.getString("person_code");
        }

        thisApplyID = strApplyID;
        thisPsonCode = strPsonCode;

        txtArchives = (TextView) layout.findViewById(R.id.txt_archives_name); // 存档
        txt_pson_time = (TextView) layout.findViewById(R.id.txt_pson_time);
        txtPson = (TextView) layout.findViewById(R.id.txt_apply_name);
        txtDept = (TextView) layout.findViewById(R.id.txt_depmnt_name);
        etMoneyNums = (EditText) layout.findViewById(R.id.et_money_nums);
        etBuyGoods = (EditText) layout.findViewById(R.id.et_buy_goods);
        rllTime = (RelativeLayout) layout.findViewById(R.id.rll_time);
        txtTime = (TextView) layout.findViewById(R.id.txt_time);
        etReason = (EditText) layout.findViewById(R.id.et_reason_name);
        etBeizhu = (EditText) layout.findViewById(R.id.et_checkin_beizhu);

        rllSelectLeader = (RelativeLayout) layout.findViewById(R.id.rll_select_leader);
        txtLeaderName = (TextView) layout.findViewById(R.id.tv_value_type);
        ivArrow = (ImageView) layout.findViewById(R.id.iv_arrow);
        rllOK = (RelativeLayout) layout.findViewById(R.id.rll_ok);

        // This fragment is the click listener only for rllOK. The button starts visible and stays
        // so unless a reader entry with a reply hides it.
        rllOK.setOnClickListener(this);
        rllOK.setVisibility(View.VISIBLE);

        ImageView img_back = (ImageView) layout.findViewById(R.id.imgBack);
        img_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        lv = (MyListView) layout.findViewById(R.id.lv_shenpi);
        lv2 = (MyListView) layout.findViewById(R.id.lv_cundang);

        // The editable leader-selection row is hidden because this screen only displays an
        // existing record.
        View view_item = layout.findViewById(R.id.rll_leader_name);
        view_item.setVisibility(View.GONE);

        InitData(strApplyID, strPsonCode);
    }

    /**
     * The adapters get false as their third argument, and both add buttons are set INVISIBLE,
     * which keeps their layout space but hides them.
     */
    private void initFileView() {
        imageList = new ArrayList<Filepaths>();
        gv = (GridView) layout.findViewById(R.id.gv_image);
        imageAdapter = new ImageAdapter(getActivity(), imageList, false);
        gv.setAdapter(imageAdapter);

        fileList = new ArrayList<Filepaths>();
        lv_fujian = (MyListView) layout.findViewById(R.id.lv_file);
        fileAdapter = new FileAdapter(getActivity(), fileList, false);
        lv_fujian.setAdapter(fileAdapter);

        add_image = (RelativeLayout) layout.findViewById(R.id.btn_add_image);
        add_file = (RelativeLayout) layout.findViewById(R.id.btn_add_file);

        add_image.setVisibility(View.INVISIBLE);
        add_file.setVisibility(View.INVISIBLE);

    }

    /**
     * Posts apply_Id and emp_code to the detail action under ContentLink.URL_PATH. The anonymous
     * handler then writes straight into the fragment's views.
     */
    private void InitData(final String parmApplyId, final String parmEmpCode) {
        AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
        String url = ContentLink.URL_PATH + "/phone/sendDetail.action";
        RequestParams params = new RequestParams();
        params.put("apply_Id", parmApplyId);
        params.put("emp_code", parmEmpCode);
        client.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                    Throwable error) {
                error.printStackTrace();
                // On the first 401, AsyncHttpUtils.ExchangeToken is called and the same request is
                // posted again with the same ids. A second 401 in a row falls to the else branch
                // and stops.
                if (statusCode == 401 && !tokenRetried) {
                    tokenRetried = true;
                    AsyncHttpUtils.ExchangeToken(getActivity());
                    // 取上次的请求内容，再次请求
                    InitData(parmApplyId, parmEmpCode);
                } else {
                    tokenRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                tokenRetried = false;
                // Only status 200 is parsed; any other status leaves the screen unchanged.
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        // getString throws when result or message is absent. The catch below then
                        // logs it and no view is filled, so message is read only to require that
                        // it is present.
                        String return_status = jsonObject.getString("result");
                        jsonObject.getString("message");
                        // The body is applied only when result equals the string 10000001,
                        // compared case-insensitively; any other value is silently ignored.
                        if (return_status.equalsIgnoreCase("10000001")) {
                            JSONObject jsonObj = jsonObject.optJSONObject("root");
                            String strArchiver = jsonObj.optString("sender");
                            String strEmpName = jsonObj.optString("emp_name");
                            String strDept = jsonObj.optString("dept_name");
                            String strMoney = jsonObj.optString("apply_money");
                            String strGoods = jsonObj.optString("apply_good");
                            String strBeginTime = jsonObj.optString("create_time");
                            String strSTime = jsonObj.optString("s_time");
                            String strReason = jsonObj.optString("apply_main");
                            String strBeizhu = jsonObj.optString("apply_remark");
                            JSONArray jsonPassArr = jsonObj.optJSONArray("passers");
                            // An empty passers array skips the whole approver block, leaving
                            // section 2 and lv as they were.
                            int iPassArrLen = jsonPassArr.length();

                            txt_pson_time.setText(strBeginTime);

                            // 审批节点人员姓名
                            String strLeaderName = "";
                            if (iPassArrLen != 0) {
                                String[] tmpArr = new String[iPassArrLen];
                                int i = 0;
                                for (i = 0; i < iPassArrLen; i++) {
                                    JSONObject jsonPassObj = jsonPassArr.getJSONObject(i);
                                    tmpArr[i] = jsonPassObj.optString("apply_passer_name");
                                }
                                // Names are joined from last to first. Passers A, B, C give "C , B
                                // , A", and a single passer gives just that name.
                                for (int j = iPassArrLen - 1; j >= 0; j--) {
                                    strLeaderName = strLeaderName + tmpArr[j];
                                    if (j != 0) {
                                        strLeaderName = strLeaderName + " , ";
                                    }
                                }

                                relayData = new ArrayList<Map<String, String>>();
                                boolean isShowPassTitle = false;

                                // Section 2 is hidden first and shown again below only if some
                                // approver left an opinion.
                                View view_item = layout.findViewById(R.id.rll_section_2);
                                view_item.setVisibility(View.GONE);

                                for (i = 0; i < iPassArrLen; i++) {
                                    JSONObject jsonPassObj = jsonPassArr.getJSONObject(i);
                                    String strPassUpdateTime = jsonPassObj.optString("update_time");
                                    String strPassPerson = jsonPassObj.optString("apply_passer_name");
                                    String strPassDept = jsonPassObj.optString("apply_dept_name");
                                    String strPassAdvice = jsonPassObj.optString("apply_passer_main");
                                    Map<String, String> map = new HashMap<String, String>();
                                    map.put("passer_time", strPassUpdateTime);
                                    map.put("passer_person", strPassPerson);
                                    map.put("passer_dept", strPassDept);
                                    map.put("passer_advice", strPassAdvice);

                                    // The flag turns true at the first non-empty opinion, so it is
                                    // true exactly when relayData ends up non-empty.
                                    if (!isShowPassTitle && !TextUtils.isEmptyString(strPassAdvice)) {
                                        isShowPassTitle = true;
                                    }
                                    if (!TextUtils.isEmptyString(strPassAdvice)) {
                                        relayData.add(map);
                                    }
                                }

                                if (isShowPassTitle) {
                                    view_item = layout.findViewById(R.id.rll_section_2);
                                    view_item.setVisibility(View.VISIBLE);
                                } else {
                                    view_item = layout.findViewById(R.id.rll_section_2);
                                    view_item.setVisibility(View.GONE);
                                }
                                adapter = new RelayListAdapter(getActivity(), relayData);
                                lv.setAdapter(adapter);
                            }

                            // 阅览者
                            JSONArray jsonReaderArr = jsonObj.optJSONArray("readers");
                            // readerData is reset even when the array is empty, but then no
                            // adapter is set and rllOK keeps its previous visibility.
                            int iReaderArrLen = jsonReaderArr.length();
                            boolean isShowReaderBtn = true; //判断底部按钮是否显示， true显示，false不显示
                            readerData = new ArrayList<Map<String, String>>();
                            if (iReaderArrLen != 0) {
                                for (int i = 0; i < iReaderArrLen; ++i) {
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

                                    /*
                                     * 用于阅读详情时，当有阅读者点击进入该详情时，直接将该阅读者 的阅读状态改成“已阅”。
                                     */
                                    String reader_code = jsonReaderObj.optString("reader_code");
                                    // The preferences are read once per reader. When the stored
                                    // my_user_code matches this reader's code and readed is "0",
                                    // only the local map is switched to "1". Example: code E01
                                    // with readed "0" shows as read for user E01.
                                    SharedPreferences sp = getActivity().getSharedPreferences(
                                            "myuser", getActivity().MODE_PRIVATE);
                                    String strUsrCode = sp.getString("my_user_code", "");
                                    if (reader_code.equals(strUsrCode) && "0".equals(readed)) {
                                        map.put("readed", "1");
                                    }
                                    // 有阅览者已回复时不显示按钮，否则显示按钮
                                    if (isShowReaderBtn && !TextUtils.isEmptyString(replyContent)) {
                                        isShowReaderBtn = false;
                                    }
                                    readerData.add(map);
                                }
                                if (isShowReaderBtn) {
                                    rllOK.setVisibility(View.VISIBLE);
                                }else {
                                    rllOK.setVisibility(View.GONE);
                                }
                                readeradapter = new ReaderListAdapter(getActivity(), readerData, Dictionary.CAIGOU);
                                lv2.setAdapter(readeradapter);
                            }
                            
                            // Every input is disabled and the arrow hidden, so the form shows the
                            // record without letting it be edited.
                            etMoneyNums.setEnabled(false);
                            etBuyGoods.setEnabled(false);
                            rllTime.setEnabled(false);
                            etReason.setEnabled(false);
                            etBeizhu.setEnabled(false);
                            etBeizhu.setHint("");
                            rllSelectLeader.setEnabled(false);
                            ivArrow.setVisibility(View.GONE);

                            txtArchives.setText(strArchiver);
                            txtPson.setText(strEmpName);
                            txtDept.setText(strDept);
                            etMoneyNums.setText(strMoney);
                            txtTime.setText(strSTime);
                            etBuyGoods.setText(strGoods);

                            // Html.fromHtml folds plain newlines into spaces, so they are turned
                            // into br tags first to keep the line breaks.
                            strReason = strReason.replace("\n", "<br>");
                            etReason.setText(Html.fromHtml(strReason));

                            // A remark whose text is exactly null, in any case, is shown as empty
                            // instead of the word.
                            if (strBeizhu.equalsIgnoreCase("null")) {
                                etBeizhu.setText("");
                            } else {
                                strBeizhu = strBeizhu.replace("\n", "<br>");
                                etBeizhu.setText(Html.fromHtml(strBeizhu));
                            }

                            txtLeaderName.setText(strLeaderName);

                            // When the filepaths key is missing, both attachment lists keep their
                            // earlier contents and are not cleared.
                            JSONArray jsonPathArray = jsonObj.optJSONArray("filepaths");
                            if (jsonPathArray != null) {
                                imageList.clear();
                                fileList.clear();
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
                                    filePath.setFile_path(ContentLink.URL_PATH + file_path); // 接口提供link不全
                                    filePath.setDeptId(deptId);
                                    filePath.setEnterpriseId(enterpriseId);
                                    filePath.setEmp_code(emp_code);
                                    filePath.setPkId(pkId);
                                    boolean isImage = false;
                                    // The extension is the text after the last dot, so "scan.JPG"
                                    // gives "JPG", matched case-insensitively against
                                    // ImageType.images. A name without a dot is compared whole.
                                    for (String s : ImageType.images) {
                                        try {
                                            String fileType = file_name.substring(file_name.lastIndexOf(".") + 1);
                                            if (s.equalsIgnoreCase(fileType)) {
                                                isImage = true;
                                                break;
                                            }
                                        } catch (Exception e) {
                                            continue;
                                        }
                                    }
                                    if (isImage) {
                                        imageList.add(filePath);
                                    } else {
                                        fileList.add(filePath);
                                    }
                                }

                                // Both adapters were built on these same list objects, so
                                // notifying them is enough to redraw the grid and the file list.
                                imageAdapter.notifyDataSetChanged();
                                fileAdapter.notifyDataSetChanged();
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
     * Opens the reply dialog; its answer comes back through onActivityResult using requestCode.
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent(getActivity(), ReplyDialogActivity.class);
        startActivityForResult(intent, requestCode);
    }

    /**
     * The ReplyUtil callback reloads the detail with the saved ids when the status equals
     * 10000001. This is how a sent reply shows up in the reader list.
     */
    private void returnValue() {
        replyUtil = new ReplyUtil(getActivity(), new ReplyUtil.ReadonSuccess() {

            @Override
            public void onSuccess(String return_status) {
                if (return_status.equalsIgnoreCase("10000001")) {
                    InitData(thisApplyID, thisPsonCode);
                }
            }

            // Reply failures are ignored here, so the screen stays as it was.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                    Throwable error) {

            }
        });
    }

    /**
     * Acts only when both the request code and ReplyDialogActivity.resultCode match. The gPsonCode
     * and content extras are then passed with the saved apply id to sendHuiZhi.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == this.requestCode && resultCode == ReplyDialogActivity.resultCode){
            // 获取到传递的值
            String gPsonCode = data.getStringExtra("gPsonCode");
            String content = data.getStringExtra("content");
            replyUtil.sendHuiZhi(thisApplyID, gPsonCode, content);
        }
    }

    /**
     * The broadcast is sent on every destroy, whether or not a reply was made.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        sendBroadcast();
    }

    /**
     * Uses the hosting activity to broadcast an intent that carries only the action string and no
     * extras.
     */
    private void sendBroadcast() {
        Intent intent = new Intent("archivesapplyactivity2.broadcast.action");
        getActivity().sendBroadcast(intent);
    }

}
