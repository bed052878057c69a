/*
 * Shows one business-trip record from the archives as a read-only form, filled from the server.
 * onCreateView inflates the layout once and caches it, and initView reads the apply id and person
 * code from the arguments and posts them to the detail action. The response handler fills the text
 * fields and lists the approvers' names in reverse order. It also shows approval comments that
 * have advice, marks the current user as having read the record, and sorts attachments into an
 * image grid and a file list by extension. A 401 response triggers one token exchange and one
 * resend. Destroying the fragment broadcasts an action string so a registered receiver can react.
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
import cn.nj.suberbtechoa.file.adapter.FileAdapter;
import cn.nj.suberbtechoa.file.adapter.ImageAdapter;
import cn.nj.suberbtechoa.model.Filepaths;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.ImageType;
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
 * 档案--出差详情页
 */
public class AChuchaiDetail_F extends Fragment {

    /**
     * Cached root view; while it is non-null, onCreateView returns it unchanged, so view lookup
     * and the detail request do not run again for the same fragment instance.
     */
    private View layout;

    /**
     * Used only to turn the transport codes from the response into display names.
     */
    private Dictionary dictionary;

    TextView txtArchives,txtPson,txtDept,txt_pson_time;
    RelativeLayout rllTimeBegin; TextView txtTimeBegin;
    RelativeLayout rllTimeEnd; TextView txtTimeEnd;
    EditText etHours,etAddr,etAddr2,etReason,etBeizhu; TextView txt_jt;
    RelativeLayout rllSelectLeader; TextView txtLeaderName; ImageView ivArrow;
    /**
     * Approval-comment rows (relayData), filled by the response handler.
     */
    private MyListView lv ;
    /**
     * Reader rows (readerData), filled by the response handler.
     */
    private MyListView lv2 ;
    private RelayListAdapter adapter;
    private ReaderListAdapter readeradapter;

  //文件
    private List<Filepaths> imageList, fileList;
    /**
     * These adapters wrap imageList and fileList, so the response handler only appends to those
     * lists and then calls notifyDataSetChanged.
     */
    private ImageAdapter imageAdapter;
    private FileAdapter fileAdapter;
    private RelativeLayout add_image, add_file;
    private GridView gv;
    private MyListView lv_fujian;

    long gLBeginTime=0, gLEndTime=0;
    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat sf= new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Rebuilt on each successful response and holds only passers whose advice is non-empty, so it
     * can be shorter than the passers array.
     */
    private List<Map<String, String>> relayData;


    /**
     * Rebuilt on each successful response with one map per reader, using the same keys the JSON
     * uses.
     */
    private List<Map<String, String>> readerData;
    private String thisApplyID;
    private String thisPsonCode;
    /**
     * Limits token recovery to one attempt: set before the resend and cleared on success or on the
     * next failure, so a second 401 is only logged.
     */
    private boolean tokenRetried = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Returning the cached view keeps the fields already filled by an earlier response.
        if (layout!=null)
            return layout;
        layout = inflater.inflate(R.layout.a_chuchai_detail_f, container, false);
        dictionary = new Dictionary();
        // initView starts the request, but the parsing code appends to imageList and fileList, so
        // initFileView must create them and their adapters before a response can be handled.
        initView();
        initFileView();
        return layout;
    }

    private void initView() {
        // If there are no arguments both ids stay empty; if a key is missing, getString yields
        // null and that value is sent.
        String strApplyID = "";
        String strPsonCode = "";
        Bundle bundle = getArguments(); //从activity传过来的Bundle
        if (bundle!=null) {
            strApplyID = bundle.getString("apply_id");
            strPsonCode = bundle.getString("person_code");
        }
        // The ids are kept in fields as well as passed straight to InitData.
        thisApplyID = strApplyID;
        thisPsonCode = strPsonCode;
        txtArchives = (TextView) layout.findViewById(R.id.txt_archives_name);
        txtPson = (TextView) layout.findViewById(R.id.txt_apply_name);
        txtDept = (TextView) layout.findViewById(R.id.txt_depmnt_name);
        txt_pson_time = (TextView) layout.findViewById(R.id.txt_pson_time);
        rllTimeBegin = (RelativeLayout) layout.findViewById(R.id.rll_time_begin); txtTimeBegin = (TextView) layout.findViewById(R.id.txt_time_begin);
        rllTimeEnd = (RelativeLayout) layout.findViewById(R.id.rll_time_end); txtTimeEnd = (TextView) layout.findViewById(R.id.txt_time_end);
        etHours = (EditText) layout.findViewById(R.id.et_time_total);
        etReason = (EditText) layout.findViewById(R.id.et_reason_name);
        etAddr = (EditText) layout.findViewById(R.id.et_chuchai_addr);
        etAddr2 = (EditText) layout.findViewById(R.id.et_chuchai_addr2);
        txt_jt = (TextView) layout.findViewById(R.id.txt_jt);
        etBeizhu = (EditText) layout.findViewById(R.id.et_checkin_beizhu);
        rllSelectLeader = (RelativeLayout) layout.findViewById(R.id.rll_select_leader);
        txtLeaderName = (TextView) layout.findViewById(R.id.tv_value_type);
        ivArrow = (ImageView) layout.findViewById(R.id.iv_arrow) ;
        //返回
        ImageView img_back = (ImageView) layout.findViewById(R.id.imgBack);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the whole host activity rather than just removing this fragment.
                getActivity().finish();
            }
        });
        lv = (MyListView) layout.findViewById(R.id.lv_shenpi) ;
        lv2 = (MyListView) layout.findViewById(R.id.lv_cundang) ;


        // This row is always hidden; approver names appear in txtLeaderName instead.
        layout.findViewById(R.id.rll_leader_name).setVisibility(View.GONE);


        InitData(strApplyID, strPsonCode);

    }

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

        // INVISIBLE keeps the space of the add buttons but hides them, so attachments can be
        // viewed and not added here.
        add_image.setVisibility(View.INVISIBLE);
        add_file.setVisibility(View.INVISIBLE);
    }
    /**
     * 获取
     */
    private void InitData(final String parmApplyId,final String parmEmpCode){

        // A new client is built on every call, including the resend after a 401.
        AsyncHttpUtils client = new AsyncHttpUtils(getActivity());

        String url = ContentLink.URL_PATH + "/phone/sendDetail.action";
        RequestParams params = new RequestParams();
        params.put("apply_Id", parmApplyId);
        params.put("emp_code", parmEmpCode);

        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                // Every failure is logged before the status code is checked.
                error.printStackTrace();
                // On 401 the token is exchanged and the same request is sent again with the same
                // ids, once. A further 401 and other failures are only logged.
                if ( statusCode == 401 && !tokenRetried ) {
                    // Set before resending, so if the resent request also fails it takes the else
                    // branch and stops.
                    tokenRetried = true;
                    AsyncHttpUtils.ExchangeToken(getActivity());
                    // Resends with the same apply id and employee code that the failed request
                    // used.
                    InitData(parmApplyId, parmEmpCode);
                } else {
                    // Cleared so a later, separate failure can again try one token exchange.
                    tokenRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                // Any success ends a retry chain, so a later 401 may exchange the token again.
                tokenRetried = false;
                // Only status 200 is parsed; other success codes leave the form empty.
                if (statusCode == 200) {


                    // Decoded with the platform default charset.
                    String retData = new String(responseBody);
                    try {
                        final JSONObject jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.getString("result");
                        // The value is not used, but getString throws JSONException when the key
                        // is absent, so a response without "message" skips all filling.
                        jsonObject.getString("message");
                        // Any other result value leaves every field as inflated.
                        if (return_status.equalsIgnoreCase("10000001")) {

                            // For the fields below, optString returns an empty string for a
                            // missing key and the text "null" for a JSON null, which is why later
                            // code tests for "null".
                            JSONObject jsonObj = jsonObject.optJSONObject("root");
                            String strArchiver = jsonObj.optString("sender");
                            String strEmpName = jsonObj.optString("emp_name");
                            String strDept = jsonObj.optString("dept_name");
                            String strApplyTime = jsonObj.optString("create_time");
                            String strBeginTime = jsonObj.optString("s_time");
                            String strEndTime = jsonObj.optString("e_time");
                            String strDays = jsonObj.optString("days");
                            String strAddr = jsonObj.optString("s_adr");
                            String strAddr2 = jsonObj.optString("e_adr");
                            String strJt = jsonObj.optString("transport");
                            String strReason = jsonObj.optString("apply_main");
                            String strBeizhu = jsonObj.optString("apply_remark");

                            //审批列表
                            JSONArray jsonPassArr = jsonObj.optJSONArray("passers");
                            final int iPassArrLen = jsonPassArr.length();


                            txt_pson_time.setText(strApplyTime);

                            String strLeaderName = "";
                            // With no passers, strLeaderName stays empty and lv gets no adapter.
                            if (iPassArrLen!=0){
                                String tmpArr[] = new String[iPassArrLen];
                                for(int i = 0; i < iPassArrLen; i++) {
                                    // 循环按索引取数据
                                    JSONObject jsonPassObj = jsonPassArr.getJSONObject(i);
                                    tmpArr[i] = jsonPassObj.optString("apply_passer_name");
                                }
                                // Names are joined from last to first: passers A, B, C give "C , B
                                // , A", with no separator after the final name.
                                for(int i = iPassArrLen-1; i >=0; i--) {
                                    strLeaderName += tmpArr[i];
                                    if (i!=0)
                                        strLeaderName += " , ";
                                }
                                //审批意见
                                relayData = new ArrayList<Map<String, String>>();
                                //#region 转发内容(流转记录)
                                boolean isShowPassTitle=false;
                                // Hidden first and shown again only when some passer left advice.
                                layout.findViewById(R.id.rll_section_2).setVisibility(View.GONE);
                                for(int i = 0; i < iPassArrLen; i++) {
                                    // 循环按索引取数据
                                    JSONObject jsonPassObj = jsonPassArr.getJSONObject(i);
                                    String strPassUpdateTime =jsonPassObj.optString("update_time");
                                    String strPassPerson = jsonPassObj.optString("apply_passer_name");
                                    String strPassDept = jsonPassObj.optString("apply_dept_name");
                                    String strPassAdvice = jsonPassObj.optString("apply_passer_main");
                                    Map<String, String> map = new HashMap<String, String>();
                                    map.put("passer_time", strPassUpdateTime);
                                    map.put("passer_person", strPassPerson);
                                    map.put("passer_dept", strPassDept);
                                    map.put("passer_advice", strPassAdvice);

                                    // isShowPassTitle ends up true exactly when at least one map
                                    // is added below; for advices "", "ok", "" it turns true at
                                    // the second passer and relayData holds one row.
                                    if (!isShowPassTitle){
                                        if (!TextUtils.isEmptyString(strPassAdvice))//任何一个人的批注不为空，就把标题"批阅记录"显示出来
                                            isShowPassTitle=true;
                                    }

                                    if (!TextUtils.isEmptyString(strPassAdvice))//如果批注不为空，就显示审批记录条目
                                        relayData.add(map);
                                }


                                if (isShowPassTitle)
                                    layout.findViewById(R.id.rll_section_2).setVisibility(View.VISIBLE);
                                else
                                    layout.findViewById(R.id.rll_section_2).setVisibility(View.GONE);
                                // A new adapter replaces the previous one on each response instead
                                // of updating its list.
                                adapter = new RelayListAdapter(getActivity(), relayData);
                                lv.setAdapter(adapter);
                            }

                            //.endregion



                            //#region 已阅：
                            final JSONArray jsonReaderArr = jsonObj.optJSONArray("readers");
                            final int iReaderArrLen = jsonReaderArr.length();
                            readerData = new ArrayList<Map<String, String>>();
                            // With no readers, lv2 gets no adapter and shows nothing.
                            if (iReaderArrLen!=0){
                                for(int i = 0; i < iReaderArrLen; i++) {
                                    // 循环按索引取数据
                                    JSONObject jsonReaderObj = jsonReaderArr.getJSONObject(i);
                                    String readerName =jsonReaderObj.optString("readerName");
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

                                    //如果是自己阅，就把自己的阅状态改成已阅
                                    String reader_code = jsonReaderObj.optString("reader_code");
                                    // The stored user code defaults to an empty string when none
                                    // has been saved; it is read again for every reader.
                                    SharedPreferences sp= getActivity().getSharedPreferences("myuser", getActivity().MODE_PRIVATE);
                                    String strUsrCode = sp.getString("my_user_code", "");
                                    // Only a reader whose code matches the stored user and whose
                                    // flag is "0" is shown as "1"; the server value is not changed
                                    // here.
                                    if (reader_code.equals(strUsrCode) && "0".equals(readed))
                                        map.put("readed", "1");//只修改前台显示的值

                                    readerData.add(map);
                                }
                                // The CHUCHAI type tells the shared reader adapter which kind of
                                // record it is showing.
                                readeradapter = new ReaderListAdapter(getActivity(), readerData,Dictionary.CHUCHAI);
                                lv2.setAdapter(readeradapter);
                            }
                            //#endregion


                            rllTimeBegin.setEnabled(false);
                            // Every input is disabled after loading, so the form can't be edited
                            // even though it reuses editable widgets.
                            rllTimeEnd.setEnabled(false);
                            etHours.setEnabled(false);
                            etAddr.setEnabled(false);
                            etAddr2.setEnabled(false);
                            etReason.setEnabled(false);
                            etBeizhu.setEnabled(false);

                            // Clearing the hint makes an empty remark appear blank instead of
                            // showing placeholder text.
                            etBeizhu.setHint(""); //去掉提示信息

                            rllSelectLeader.setEnabled(false);
                            // The arrow is hidden because the leader row is disabled.
                            ivArrow.setVisibility(View.GONE);

                            txtArchives.setText(strArchiver);
                            txtPson.setText(strEmpName);
                            txtDept.setText(strDept);
                            txtTimeBegin.setText(strBeginTime);
                            txtTimeEnd.setText(strEndTime);

                            etHours.setText(strDays);
                            // A JSON null arrives as the text "null" and is shown as an empty
                            // field.
                            etAddr.setText(("null".equals(strAddr) || strAddr==null) ? "" : strAddr);
                            etAddr2.setText(("null".equals(strAddr2) || strAddr2==null) ? "" : strAddr2);
                            // The transport codes string is mapped to names by Dictionary.
                            txt_jt.setText(dictionary.getjtNamesByCodes(strJt));
                            // Html.fromHtml treats a plain newline as a space, so "day1\nday2"
                            // becomes "day1<br>day2" to keep the line break; any other HTML in the
                            // text is rendered too.
                            strReason = strReason.replace("\n","<br>"); //格式处理
                            etReason.setText( Html.fromHtml(strReason));
                            // The remark is compared with "null" ignoring case, and that case
                            // shows an empty field.
                            if (strBeizhu.equalsIgnoreCase("null")){
                                etBeizhu.setText("");
                            }
                            else{
                                strBeizhu = strBeizhu.replace("\n","<br>"); //格式处理
                                etBeizhu.setText( Html.fromHtml(strBeizhu));
                            }

                            txtLeaderName.setText(strLeaderName);

                            //region 取得附件数据
                            JSONArray jsonPathArray = jsonObj.optJSONArray("filepaths");
                            // Without a "filepaths" array, both attachment lists stay empty and
                            // the adapters are not notified.
                            if (jsonPathArray!=null) {
                                for (int i = 0; i < jsonPathArray.length(); i++) {
                                    // 循环按索引取数据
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

                                    // The returned path is appended to the base URL to form the
                                    // address the adapters use.
                                    filePath.setFile_path(ContentLink.URL_PATH + file_path);
                                    filePath.setDeptId(deptId);
                                    filePath.setEnterpriseId(enterpriseId);
                                    filePath.setEmp_code(emp_code);

                                    filePath.setPkId(pkId);
                                    boolean isImage = false;
                                    // The extension is whatever follows the last dot, compared
                                    // ignoring case: "trip.JPG" gives "JPG", and a name with no
                                    // dot is compared whole.
                                    for (String imageType : ImageType.images) {
                                        try {
                                            String fileType = file_name.substring(file_name.lastIndexOf(".") + 1);
                                            if (imageType.equalsIgnoreCase(fileType)) {
                                                isImage = true;
                                                break;
                                            }
                                        }catch (Exception e){}
                                    }

                                    // Each attachment goes into exactly one list: images to the
                                    // grid, everything else to the file list.
                                    if (isImage)
                                        imageList.add(filePath);
                                    else
                                        fileList.add(filePath);
                                }
                                // The adapters are notified once, after the whole array is sorted.
                                imageAdapter.notifyDataSetChanged();
                                fileAdapter.notifyDataSetChanged();
                            }
                            //endregion
                        }
                    } catch (JSONException e) {
                        // A malformed response is logged and any fields not yet set stay empty.
                        e.printStackTrace();
                    } catch (Exception e) {
                        // Other runtime errors during parsing are also only logged, leaving the
                        // form partly filled.
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Sent on every destroy, whether or not the detail loaded.
        sendBroadcast();
    }



    private void sendBroadcast(){
        // A receiver only gets this if it registered for this exact action string.
        Intent intent = new Intent("archivesapplyactivity.broadcast.action"); //启动广播
        // The broadcast goes through the host activity, and no extras are attached.
        getActivity().sendBroadcast(intent); //发送广播消息
    }
}
