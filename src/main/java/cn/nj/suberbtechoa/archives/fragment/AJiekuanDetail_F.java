/*
 * Shows a read-only detail page for a loan application inside an Android fragment. onCreateView
 * inflates the layout once, builds the ReplyUtil callback, binds the views and starts InitData.
 * InitData posts the application id and person code to the detail endpoint, then fills the header
 * fields, countersign list, reader list and attachment lists from the JSON "root" object. The
 * reply button opens ReplyDialogActivity for a result, and onActivityResult hands the chosen
 * person and text to ReplyUtil, whose success callback calls InitData again. On destroy the
 * fragment broadcasts a fixed action string.
 */
package cn.nj.suberbtechoa.archives.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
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

/**
 * 借款申请详细页
 */
public class AJiekuanDetail_F extends Fragment implements View.OnClickListener {
	/**
	 * Guards the single resend InitData makes after a 401; it is cleared on success and on any
	 * failure that is not resent, so each later load starts with a fresh allowance.
	 */
	private boolean tokenRetried = false;

	/**
	 * Countersign rows built by InitData, holding only passers whose advice text is non-empty;
	 * replaced by a new list on each load.
	 */
	private List<Map<String, String>> relayData;
	/**
	 * Reader rows, one per entry in "readers", keyed readerName, create_time, readed,
	 * replyContent, replyStatus and reply_time; replaced on each load.
	 */
	private List<Map<String, String>> readerData;
	ImageView ivArrow;
	private MyListView lv;
	private MyListView lv2;
	private MyListView lv_fujian;
	private GridView gv;
	private ImageAdapter imageAdapter;
	private FileAdapter fileAdapter;
	/**
	 * Cached root view; once set, onCreateView returns it unchanged, so views, adapters and the
	 * first request are not rebuilt.
	 */
	private View layout = null;
  /**
   * Copied from the arguments in initView and reused by the reply reload and by onActivityResult.
   */
  private String thisApplyID, thisPsonCode;
	// 底部选择领导 主管领导
	RelativeLayout rllSelectLeader;
	// 回复会签 按钮
	RelativeLayout rllOK;

	TextView txtArchives,txt_pson_time,txtPson,txtDept,txtTime,txtLeaderName;
	EditText etMoneyNums,etReason,etBeizhu;
	RelativeLayout rllTime;
	long gLTime = 0;
	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	private RelayListAdapter adapter;
	private ReaderListAdapter readeradapter;
	private List<Filepaths> imageList;
	private List<Filepaths> fileList;
	
	private RelativeLayout add_image;
	private RelativeLayout add_file;
	
	private ReplyUtil replyUtil;
	/**
	 * Tags the reply dialog request; onActivityResult compares the incoming code with this value
	 * (700).
	 */
	private int requestCode = 700;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		// Returning the cached view skips returnValue, initView and initFileView, so no second
		// detail request is sent when the view is requested again.
		if (layout != null) {
			return layout;
		}	
	    layout = inflater.inflate(R.layout.a_jiekuan_detail_f, container,false);
		// replyUtil is built before initView wires the reply button, whose result path in
		// onActivityResult calls replyUtil.
		returnValue();// 初始化返回码
		initView();
		// initView has already started the request; the response handler uses the lists and
		// adapters created here.
		initFileView();
		return layout;

	}

	private void initView() {
	    Bundle bundle = getArguments();
  		// Without a bundle both ids stay empty strings; with a bundle that lacks a key, getString
  		// returns null.
  		String strApplyID="", strPsonCode="";
		if(bundle!=null){
  			strApplyID = bundle.getString("apply_id");
  			strPsonCode = bundle.getString("person_code");
  		}
  		
  		thisApplyID = strApplyID;
  		thisPsonCode = strPsonCode;
  		
  		// 顶部
  		txtArchives=(TextView) layout.findViewById(R.id.txt_archives_name);   //档案员
  		txtPson	   =(TextView) layout.findViewById(R.id.txt_apply_name);      //申请人
  		txtDept    =(TextView) layout.findViewById(R.id.txt_depmnt_name);     //所属部门
  		txt_pson_time =(TextView) layout.findViewById(R.id.txt_pson_time);    //申请日期
  		// 申请内容	  		 
  		etMoneyNums =(EditText) layout.findViewById(R.id.et_money_nums);      //预借金额
  		rllTime     =(RelativeLayout) layout.findViewById(R.id.rll_time);
  		txtTime     =(TextView) layout.findViewById(R.id.txt_time);           //借款时间
  		etReason    =(EditText) layout.findViewById(R.id.et_reason_name);     //借款事由
  		etBeizhu    =(EditText) layout.findViewById(R.id.et_checkin_beizhu);  //填写备注
  		// 底部		
  		rllSelectLeader=(RelativeLayout) layout.findViewById(R.id.rll_select_leader);
  		txtLeaderName=(TextView) layout.findViewById(R.id.tv_value_type);     //手风琴 选择领导名称
  		ivArrow = (ImageView) layout.findViewById(R.id.iv_arrow);     
  		rllOK= (RelativeLayout)layout.findViewById(R.id.rll_ok);
  		rllOK.setOnClickListener(this);
  		// The reply button starts visible; InitData hides it once any reader already has reply
  		// text.
  		rllOK.setVisibility(View.VISIBLE);

		// 返回事件
		final ImageView img_back = (ImageView) layout.findViewById(R.id.imgBack);
		img_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing the host activity leads to this fragment's onDestroy and its
				// broadcast.
				getActivity().finish();
			}
		});

		// -------------------------下方列表控件
		//会签部分
		lv = (MyListView) layout.findViewById(R.id.lv_shenpi);
		lv2 = (MyListView) layout.findViewById(R.id.lv_cundang);			
		//底部 隐藏
		layout.findViewById(R.id.rll_leader_name).setVisibility(View.GONE);
		// -------------------------处理后台数据
		InitData(strApplyID,strPsonCode);
	}
	
	/**
	 * 加载附件
	 */
	private void initFileView(){
		imageList = new ArrayList<Filepaths>();
		gv = (GridView) layout.findViewById(R.id.gv_image);
		imageAdapter = new ImageAdapter(getActivity(), imageList,false);
		gv.setAdapter(imageAdapter);
		
    	this.fileList = new ArrayList<Filepaths>();
		this.lv_fujian = (MyListView) layout.findViewById(R.id.lv_file);
		this.fileAdapter = new FileAdapter(getActivity(), fileList,false);
		this.lv_fujian.setAdapter(fileAdapter);
		
		this.add_image = (RelativeLayout) layout.findViewById(R.id.btn_add_image);
		this.add_file = (RelativeLayout) layout.findViewById(R.id.btn_add_file);
		// Attachments are view-only on this page; INVISIBLE hides the add buttons but keeps their
		// layout space.
		add_image.setVisibility(View.INVISIBLE);
		add_file.setVisibility(View.INVISIBLE);

	}
	
	/**
	 * 处理后台加载的数据
	 */
	private void InitData(final String parmApplyId,final String parmEmpCode) {

		// Called on first load, again after a 401 token exchange, and again after a successful
		// reply; each successful call rebuilds the lists from the response.
		AsyncHttpUtils aHttpUtils = new AsyncHttpUtils(getActivity());
		final String tURL = ContentLink.URL_PATH
				+ "/phone/sendDetail.action";
		RequestParams prs = new RequestParams();
		prs.put("apply_Id", parmApplyId);
		prs.put("emp_code", parmEmpCode);
		aHttpUtils.post(tURL, prs, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// The trace is printed for every failure; nothing is shown to the user and the
				// views keep their previous content.
				error.printStackTrace();
				// On 401 the token is exchanged and the same request is issued again right after
				// that call returns, once. A second 401 in a row is not resent.
				if(statusCode==401 && !tokenRetried){
					tokenRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					InitData(parmApplyId, parmEmpCode);
				} else {
					tokenRetried = false;
				}

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// Any successful response clears the flag, so a later 401 gets its own resend.
				tokenRetried = false;
				if (statusCode == 200) {
					String retData = new String(responseBody);
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(retData);
						// "result" and "message" are read with getString, so a response lacking
						// either key throws a JSONException, which is caught below, and nothing is
						// updated. Only the status "10000001" proceeds.
						String return_status = jsonObject.getString("result");
						jsonObject.getString("message");
						if (return_status.equalsIgnoreCase("10000001")) {

							// Fields below use optString, which gives "" for a missing key and the
							// text "null" for a JSON null value.
							JSONObject jsonObj = jsonObject.optJSONObject("root");

							// 档案员 申请人 所属部门
							String strArchiver = jsonObj.optString("sender");
							String strEmpName = jsonObj.optString("emp_name");
							String strDept = jsonObj.optString("dept_name");
							String strMoney = jsonObj.optString("apply_money");
							String strApplyTime = jsonObj.optString("create_time");
							String strBeginTime = jsonObj.optString("s_time");
							String strReason = jsonObj.optString("apply_main");
							String strBeizhu = jsonObj.optString("apply_remark");								
							
		                    //处理会签人数据
		                    JSONArray jsonPassArr = jsonObj.optJSONArray("passers");
                            //初始化 “送签时间”
		                    int iPassArrLen = jsonPassArr.length();				                            
                            // The send time is taken from the application's create_time, not from
                            // any passer.
                            txt_pson_time.setText(strApplyTime);				                            
				                            
		                    String strLeaderName = "";
		                    if(iPassArrLen!=0){
                                // Names are collected first and then joined in reverse order.
                                String[] tmpArr = new String[iPassArrLen];
                                int i=0,j=0;
                                for(i=0;i<iPassArrLen;i++){
                                    JSONObject jsonPassObj = jsonPassArr.getJSONObject(i);
                                    tmpArr[i]= jsonPassObj.optString("apply_passer_name");
                                }
                                
                                // Example: passers named A, B, C give "C , B , A"; the separator
                                // is skipped after the last joined name (index 0).
                                for(j=iPassArrLen-1;j>=0;j--){
                                    strLeaderName += tmpArr[j];
                                    if(j!=0) strLeaderName +=" , ";
                                }

                                //**************渲染会签列表
                                relayData = new ArrayList<Map<String, String>>();

                                boolean isShowPassTitle = false;
                                // The countersign section is hidden first and shown below only if
                                // at least one passer has advice text.
                                layout.findViewById(R.id.rll_section_2).setVisibility(View.GONE);                                
                                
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
                                    
                                    //判断是否显示【会签详情】
                                    if(!isShowPassTitle)
                                    if( !TextUtils.isEmptyString(strPassAdvice) ) isShowPassTitle = true;
                                    
                                    // Passers without advice are left out, so the list can be
                                    // shorter than the passers array; an empty list still gets an
                                    // adapter.
                                    if( !TextUtils.isEmptyString(strPassAdvice) ) relayData.add(map); 
                                }		
                                
                                if(isShowPassTitle) layout.findViewById(R.id.rll_section_2).setVisibility(View.VISIBLE);
                                else layout.findViewById(R.id.rll_section_2).setVisibility(View.GONE);

                                //初始化适配器
                                adapter = new RelayListAdapter(getActivity(), relayData);
                                lv.setAdapter(adapter);
    				             
		                    }
		                    
		                    //得到阅人
		                    JSONArray jsonReaderArr = jsonObj.optJSONArray("readers");
		                    int iReaderArrLen = jsonReaderArr.length();
		                    // Starts true and turns false at the first reader whose replyContent
		                    // is non-empty; later readers cannot turn it back.
		                    boolean isShowReaderBtn = true;
		                    readerData = new ArrayList<Map<String, String>>();
		                    // With no readers, no adapter is set and the reply button keeps its
		                    // current visibility.
		                    if(iReaderArrLen!=0){	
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
                                    String reader_code = jsonReaderObj.optString("reader_code");
                                    // The current user's code comes from the "myuser" preferences
                                    // under "my_user_code", defaulting to "".
                                    String strUsrCode = getActivity().getSharedPreferences("myuser",getActivity().MODE_PRIVATE)
                                                       .getString("my_user_code", "");
    								// When the current user is this reader and the server still
    								// says unread ("0"), only the displayed row is marked read
    								// ("1").
    								if(reader_code.equals(strUsrCode) 
                                            && "0".equals(readed) ){
    								    map.put("readed", "1");
    								}
    								if(isShowReaderBtn)
    								if(!TextUtils.isEmptyString(replyContent)) isShowReaderBtn = false;
    								
    								readerData.add(map);
            					}
            					
            		             //已有回复时隐藏回复按钮
            		             if( isShowReaderBtn ) rllOK.setVisibility(View.VISIBLE);
            		             else rllOK.setVisibility(View.GONE);
            		             
            		             //不管什么角色，初始化
            		             readeradapter = new ReaderListAdapter(getActivity(), readerData,Dictionary.JIEKUAN);
            		             lv2.setAdapter(readeradapter);
					  			
					  		}        					 						
                            
                            //住文本框对应属性不可编辑
                            etMoneyNums.setEnabled(false);
                            rllTime.setEnabled(false);
                            etReason.setEnabled(false);
                            etBeizhu.setEnabled(false);
                            etBeizhu.setHint("");
                            rllSelectLeader.setEnabled(false);
                            ivArrow.setVisibility(View.GONE);
					  		
					  		// 加载页面数据 无论状态
					  		txtArchives.setText(strArchiver);
							txtPson.setText(strEmpName);
							txtDept.setText(strDept);
							etMoneyNums.setText(strMoney);
							txtTime.setText(strBeginTime);
							// Raw newlines are turned into <br> because Html.fromHtml folds
							// newlines into spaces; "a\nb" then shows as two lines.
							strReason = strReason.replace("\n", "<br>");
							etReason.setText(Html.fromHtml(strReason));							
								
							//在模板中"\n"转换为HTML格式,对应填空中的串属性 									 		
					  		if(strBeizhu.equalsIgnoreCase("null")) etBeizhu.setText("");
					  		else{
					  			// A JSON null remark arrives as the text "null" from optString; it
					  			// is caught by the check above and shown as empty. Otherwise
					  			// newlines become <br> as for the reason field.
					  			strBeizhu = strBeizhu.replace("\n", "<br>");
					  			etBeizhu.setText(Html.fromHtml(strBeizhu));
					  		}
					  		// Holds the reversed, comma-joined passer names; it stays empty when
					  		// there are no passers.
					  		txtLeaderName.setText(strLeaderName);
					  		

			                //-------------------处理底部附件
			                JSONArray jsonPathArray = jsonObj.optJSONArray("filepaths");
			                // Without a "filepaths" array, both attachment lists keep whatever the
			                // previous load put in them.
			                if(jsonPathArray!=null){
			                    imageList.clear();
			                    fileList.clear();
			                    for(int i=0;i<jsonPathArray.length();i++)
			                    {
			                     JSONObject jsonPathObj = jsonPathArray.getJSONObject(i);
			                     String type = jsonPathObj.optString("type");
			                     String file_name = jsonPathObj.optString("file_name");
			                     String create_time = jsonPathObj.optString("create_time");
			                     String file_path = jsonPathObj.optString("file_path");
			                     String deptId = jsonPathObj.optString("deptId");
			                     String enterpriseId = jsonPathObj.optString("enterpriseId");
			                     String emp_code  = jsonPathObj.optString("emp_code");
			                     String pkId = jsonPathObj.optString("pkId");

			                     Filepaths filePath = new Filepaths();
			                     filePath.setType(type);
			                     filePath.setFile_name(file_name);
			                     filePath.setCreate_time(create_time);
			                     // The server returns a relative path, so it is prefixed with the
			                     // base URL.
			                     filePath.setFile_path(ContentLink.URL_PATH + file_path); //转换成绝对路径
			                     filePath.setDeptId(deptId);
			                     filePath.setEnterpriseId(enterpriseId);
			                     filePath.setEmp_code(emp_code);
			                     filePath.setPkId(pkId);

    	                         // 根据文件后缀 断定文件种类
    	                         boolean isImage = false;
    	                         for(String s:ImageType.images){
    	                             try{
    	                                 // The extension is the text after the last dot, compared
    	                                 // case-insensitively with each entry of ImageType.images.
    	                                 // A name without a dot gives lastIndexOf -1, so the whole
    	                                 // name is compared. Example: "scan.PNG" is compared as
    	                                 // "PNG".
    	                                 String fileType = file_name.substring(file_name.lastIndexOf(".") + 1);
    	                                 if (s.equalsIgnoreCase(fileType)){ isImage = true;   break;  }
    	                             }catch(Exception e){ }
    	                         }
    	                         // Each attachment goes to exactly one list: images to the grid,
    	                         // everything else to the file list.
    	                         if(isImage) imageList.add(filePath); else fileList.add(filePath);     			                     					                     			                     
			                    }			                    
				                // Both lists are refilled from the response. The adapters are notified once,
				                // after all attachments are sorted.
				                imageAdapter.notifyDataSetChanged();
				                fileAdapter.notifyDataSetChanged();			                    
    			            }			            

						}
					} catch (JSONException e) {
						// A parse error part way through stops the filling; views and lists
						// already set before the throw keep their new values.
						e.printStackTrace();
					}catch (Exception e) {
						e.printStackTrace();
					}

				}
			}

		});
	}


	@Override
	public void onClick(View v) {
	    // Only the reply button is registered with this listener, so any click opens the reply
	    // dialog for a result.
	    Intent intent = new Intent(getActivity(), ReplyDialogActivity.class);
        startActivityForResult(intent, requestCode);
	}


    private void returnValue() {
        replyUtil = new ReplyUtil(getActivity(),new ReplyUtil.ReadonSuccess() {
            @Override
            public void onSuccess(String return_status) {
                  // Only the success status reloads the page, so a new reply shows in the reader
                  // list and the reply button is hidden; other statuses and failures leave the
                  // page as it is.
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
        if (requestCode == this.requestCode) {
            // Other result codes, such as a dismissed dialog, are ignored and no reply is sent.
            if (resultCode == ReplyDialogActivity.resultCode) {
                String gPsonCode = data.getStringExtra("gPsonCode");
                String content = data.getStringExtra("content");
                // The reply goes out for this application; ReplyUtil's success callback set up in
                // returnValue then calls InitData.
                replyUtil.sendHuiZhi(thisApplyID, gPsonCode, content);
            }
        }
    }
    
    @Override
    public void onDestroy() 
    {
        super.onDestroy();
        // Sent on every destroy, whether or not a reply was made.
        sendBroadcast();
    }
    private void sendBroadcast() 
    {
        Intent intent = new Intent("archivesapplyactivity2.broadcast.action");
        getActivity().sendBroadcast(intent);
    }

}
