/*
 * Shows the detail of one application and lets the current approver agree, reject or forward it;
 * every workflow submit sends apply_type "02", which this screen labels as an overtime
 * application. onCreateView inflates the layout once, and initView reads the fragment arguments
 * and calls InitData. InitData posts the apply id to applyDetail.action and fills the text views,
 * the approver list, the reader list and the image and file lists that initFileView creates. The
 * agree and reject dialogs and the forward activity all end in Submit, which posts the decision to
 * one of two endpoints chosen by isWorkFlow and closes the activity on success. Archive persons
 * picked in MultipleListActivity come back through onActivityResult and are kept in fields that
 * the agree dialog reads.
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

public class JiaBanApprovalDetail_F extends Fragment implements View.OnClickListener
{
	/**
	 * Each flag allows one token exchange and resend per request kind. It is set before the resend
	 * and cleared on any success or on the next failure, so a later, separate 401 may retry again.
	 */
	private boolean initRetried = false;
	private boolean submitRetried = false;

	RelativeLayout rllSect1;
	RelativeLayout rllSect2;
	RelativeLayout rll_send_pson_name;

	TextView txtDept;
	TextView txtPson;
	TextView txtType;
	TextView txt_pson_time;
	TextView txt_send_pson_name;
	TextView txtTimeBegin;
	TextView txtTimeEnd;
	TextView txtHours;
	TextView txtReason;
	TextView txtBeizhu;
	LinearLayout llOperation;

	RelativeLayout rllAgree;
	RelativeLayout rllReject;
	RelativeLayout rllRelay;
	MyListView lvShenPi;
	RelayListAdapter adapter = null;
	/**
	 * Rebuilt on each detail load. It holds only approver entries whose advice is non-empty, as
	 * maps keyed passer_time, passer_person, passer_dept and passer_advice.
	 */
	private List<Map<String, String>> relayData = null;
	private List<Map<String, String>> readerData;
	private ReaderListAdapter readeradapter;

	String gApplyID = "";
	/**
	 * Approver name from the arguments, shown in both the agree and the reject dialog.
	 */
	String gShenpiPson = "";
	/**
	 * Comma-joined codes of the chosen archive persons, sent as apply_passer_code on agree; ""
	 * when none are chosen.
	 */
	String gLeaderCode = "";
	/**
	 * Current user's code from the arguments; Submit sends it as emp_code and onActivityResult
	 * rejects an archive selection that contains it.
	 */
	String gUsrCode = "";
	/**
	 * Request code for RelayDialogActivity. onActivityResult compares against the literal 1000, so
	 * both must change together.
	 */
	private int requestCode = 1000;
	private int requestCode2 = 3000;
	private int type = 0;
	private MyListView lv2;
	/**
	 * 区分待办或者是已办，如果是已办那么就是不可操作
	 */
	private boolean isDo = true;
	/**
	 * Names and codes of the chosen archive persons, in matching order. They are replaced by the
	 * lists MultipleListActivity returns and are handed back to it as the preselection.
	 */
	List<String> psonNamesArr = new ArrayList<String>();
	List<String> usrCodesList = new ArrayList<String>();
	/**
	 * Applicant's employee code, set only when InitData gets a successful detail; until then it is
	 * null.
	 */
	String gEmpCode;

	private ImageAdapter imageAdapter;
	private List<Filepaths> imageList;
	private List<Filepaths> fileList;
	private FileAdapter fileAdapter;

	private GridView gv;

	private MyListView lv_fujian;
	private RelativeLayout add_image;
	private RelativeLayout add_file;
	/**
	 * false时提交到passApply.action，true时提交到自定义流程的userDefined/passApply.action
	 */
	Boolean isWorkFlow;
	/**
	 * Comma-joined names of the chosen archive persons, shown in tv_value_type.
	 */
	private String strLeaderName;
	/**
	 * Bound to the most recently opened agree dialog so that a picker result arriving later can
	 * write into it.
	 */
	private TextView tv_value_type;
	/**
	 * Cleared to "" on every picker result and passed to Submit on agree.
	 */
	private String cundangId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		// The view is inflated and filled only once. When the fragment's view is created again,
		// the same layout is returned without reloading the detail.
		if (layout != null)
		{
		} else
		{
			layout = inflater.inflate(R.layout.jiaban_approval_detail_f, container, false);
			initView();
			initFileView();
		}
		return layout;
	}

	private View layout;
	 String strApplyFlag = "";

	private void initView()
	{
		Bundle bundle = getArguments();
		String strApplyID = "";
		if (bundle != null)
		{
			strApplyID = bundle.getString("apply_id");
			gApplyID = strApplyID;
			strApplyFlag = bundle.getString("apply_flag");
			gShenpiPson = bundle.getString("shenpi_usr");
			gUsrCode = bundle.getString("usr_code");
			// getInt gives 0 when the key is absent, so a missing type keeps isDo true.
			type = bundle.getInt("type");// 1为已办，不可操作

			// getBoolean gives false when the key is missing, so the plain passApply endpoint is
			// the default.
			isWorkFlow = bundle.getBoolean("isApprovalWorkFlow");

			if (type == 1)
				isDo = false;
		}
		rllSect1 = (RelativeLayout) layout.findViewById(R.id.rll_section_1);
		rllSect2 = (RelativeLayout) layout.findViewById(R.id.rll_section_2);
		// 显示谁给你传的，传阅人的名字
		rll_send_pson_name = (RelativeLayout) layout.findViewById(R.id.rll_send_pson_name);
		txtDept = (TextView) layout.findViewById(R.id.txt_depmnt_name);
		txtPson = (TextView) layout.findViewById(R.id.txt_pson_name);
		txtType = (TextView) layout.findViewById(R.id.txt_type_name);
		txt_pson_time = (TextView) layout.findViewById(R.id.txt_pson_time);
		txt_send_pson_name = (TextView) layout.findViewById(R.id.txt_send_pson_name);
		txtTimeBegin = (TextView) layout.findViewById(R.id.txt_time_begin);
		txtTimeEnd = (TextView) layout.findViewById(R.id.txt_time_end);
		txtHours = (TextView) layout.findViewById(R.id.txt_time_total);
		txtReason = (TextView) layout.findViewById(R.id.txt_reason_name);
		txtBeizhu = (TextView) layout.findViewById(R.id.txt_checkin_beizhu);

		llOperation = (LinearLayout) layout.findViewById(R.id.ll_operation);
		rllAgree = (RelativeLayout) layout.findViewById(R.id.rll_agree);
		rllAgree.setOnClickListener(this);
		rllReject = (RelativeLayout) layout.findViewById(R.id.rll_reject);
		rllReject.setOnClickListener(this);
		rllRelay = (RelativeLayout) layout.findViewById(R.id.rll_reforward_relay);
		rllRelay.setOnClickListener(this);
		// Forwarding is offered only with the non-workflow endpoint.
		if (!isWorkFlow )
		{
			rllRelay.setVisibility(View.VISIBLE);
		}else{
			rllRelay.setVisibility(View.GONE);
		}

		// apply_flag 1 shows the operation bar and 2 hides it. Any other value leaves the
		// visibility that the layout declares.
		if (strApplyFlag.equalsIgnoreCase("1"))
		{
			llOperation.setVisibility(View.VISIBLE);
			rllSect1.setVisibility(View.VISIBLE);
			rllSect2.setVisibility(View.VISIBLE);
		} else if (strApplyFlag.equalsIgnoreCase("2"))
		{
			llOperation.setVisibility(View.GONE);
			rllSect1.setVisibility(View.VISIBLE);
			rllSect2.setVisibility(View.VISIBLE);
		}

		lvShenPi = (MyListView) layout.findViewById(R.id.lv_shenpi);
		lv2 = (MyListView) layout.findViewById(R.id.lv_cundang);
		// Only starts the request; the views are filled later in its callback.
		InitData(strApplyID);
	}

	private void initFileView()
	{
		imageList = new ArrayList<Filepaths>();
		gv = (GridView) layout.findViewById(R.id.gv_image);
		// isDo reaches both attachment adapters, so the done-or-pending state is fixed when they
		// are created.
		imageAdapter = new ImageAdapter(getActivity(), imageList, isDo);
		gv.setAdapter(imageAdapter);

		fileList = new ArrayList<Filepaths>();
		lv_fujian = (MyListView) layout.findViewById(R.id.lv_file);
		fileAdapter = new FileAdapter(getActivity(), fileList, isDo);
		lv_fujian.setAdapter(fileAdapter);

		add_image = (RelativeLayout) layout.findViewById(R.id.btn_add_image);
		add_file = (RelativeLayout) layout.findViewById(R.id.btn_add_file);

		// INVISIBLE rather than GONE keeps the space of the add buttons in the layout while no
		// attachment can be added from this screen.
		add_image.setVisibility(View.INVISIBLE);
		add_file.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.rll_agree:// 同意按钮
				View view_custom_dlg = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_shenpi_layout, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_Transparent);
				builder.setView(view_custom_dlg);
				final Dialog dlg = builder.show();

				final EditText etAdvice = (EditText) view_custom_dlg.findViewById(R.id.et_shengpi_name);
				TextView txtPasser = (TextView) view_custom_dlg.findViewById(R.id.txt_shengpiren_name);
				etAdvice.setHint(getResources().getString(R.string.edittext_hini_tongyi));
				txtPasser.setText(gShenpiPson);

				RelativeLayout rllCancel = (RelativeLayout) view_custom_dlg.findViewById(R.id.rll_cancel);
				rllCancel.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Clearing the selection on cancel makes the next agree dialog start with
						// no archive person.
						if (psonNamesArr != null)
						{
							psonNamesArr.clear();
						}
						if (usrCodesList != null)
						{
							usrCodesList.clear();
						}
						gLeaderCode = "";
						strLeaderName = "";
						dlg.dismiss();
					}
				});

				RelativeLayout rllSubmit = (RelativeLayout) view_custom_dlg.findViewById(R.id.rll_submit);
				rllSubmit.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						String strAdvice = etAdvice.getText().toString();
						// Agree sends pass 1 with the current archive selection. The selection is
						// not cleared here, so it stays in the fields after the dialog closes.
						Submit(gApplyID, "1", strAdvice, gLeaderCode, gUsrCode, cundangId, strLeaderName);
						
						 if("".equals(tv_value_type.getText().toString()))
						 {
						 }
						 else
						 {
						 }
						dlg.dismiss();
					}
				});

				RelativeLayout rll_select_leader = (RelativeLayout) view_custom_dlg.findViewById(R.id.rll_select_leader);
				RelativeLayout rll_leader_name = (RelativeLayout) view_custom_dlg.findViewById(R.id.rll_leader_name);
				// In workflow mode the archive row is hidden, so gLeaderCode stays as it is unless
				// a selection was kept from earlier.
				if (isWorkFlow)
				{
					rll_leader_name.setVisibility(View.GONE);
				}
				// Rebinding to this dialog's view lets onActivityResult update it. A name kept
				// from an earlier selection is shown again.
				tv_value_type = (TextView) view_custom_dlg.findViewById(R.id.tv_value_type);
				if (!TextUtils.isEmptyString(strLeaderName))
				{
				   tv_value_type.setText(strLeaderName);
				}
				rll_select_leader.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The picker gets the current names and codes as its preselection, and its
						// result comes back under requestCode2.
						Intent it = new Intent(getActivity(), MultipleListActivity.class);
						it.putExtra("isAll", false);
						it.putExtra("title", "选择存档人");
						it.putExtra("type", "add_member");// 这个type就代表 它是进哪里

						it.putExtra("mov", "y");
						it.putStringArrayListExtra("pson_names_array", (ArrayList<String>) psonNamesArr);

						it.putStringArrayListExtra("pson_code_array", (ArrayList<String>) usrCodesList);

						startActivityForResult(it, requestCode2);
					}
				});

				break;

			case R.id.rll_reject:
				// The reject dialog reuses the agree layout, with a different hint and with the
				// archive row and its divider hidden.
				View view_custom_dlg2 = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_shenpi_layout, null);
				AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity(), R.style.Theme_Transparent);
				builder2.setView(view_custom_dlg2);
				final Dialog dlg2 = builder2.show();

				final EditText etAdvice2 = (EditText) view_custom_dlg2.findViewById(R.id.et_shengpi_name);
				TextView txtPasser2 = (TextView) view_custom_dlg2.findViewById(R.id.txt_shengpiren_name);
				etAdvice2.setHint(getResources().getString(R.string.edittext_hini_jujue));
				txtPasser2.setText(gShenpiPson);

				RelativeLayout rllCancel2 = (RelativeLayout) view_custom_dlg2.findViewById(R.id.rll_cancel);
				rllCancel2.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dlg2.dismiss();
					}
				});

				RelativeLayout rllSubmit2 = (RelativeLayout) view_custom_dlg2.findViewById(R.id.rll_submit);
				rllSubmit2.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						String strAdvice2 = etAdvice2.getText().toString();
						// An empty leader code means Submit leaves apply_passer_code out of the
						// reject request.
						Submit(gApplyID, "2", strAdvice2, "", gUsrCode, "", "");
						dlg2.dismiss();
					}
				});
				// 【无提交对象】
				RelativeLayout rll_leader_name2 = (RelativeLayout) view_custom_dlg2.findViewById(R.id.rll_leader_name);
				rll_leader_name2.setVisibility(View.GONE);
				// 【上面无提交对象的分割线】
				RelativeLayout layout_line = (RelativeLayout) view_custom_dlg2.findViewById(R.id.layout_line);
				layout_line.setVisibility(View.GONE);
				break;

			case R.id.rll_reforward_relay:
				// The applicant code is handed to the relay screen. Its result comes back under
				// request code 1000 and ends in a pass 3 submit.
				Intent intent = new Intent(getActivity(), RelayDialogActivity.class);
				intent.putExtra("empCode", gEmpCode);
				startActivityForResult(intent, requestCode);
				break;

			default:
				break;
		}
	}

	private void InitData(final String parmApplyID)
	{

		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		// The detail request carries only apply_Id. All later fields come from the root object of
		// the response.
		String url = ContentLink.URL_PATH + "/phone/applyDetail.action";
		RequestParams params = new RequestParams();
		params.put("apply_Id", parmApplyID);

		client.post(url, params, new AsyncHttpResponseHandler()
		{
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
			{
				error.printStackTrace();
				// On 401 the token is exchanged and the same request is sent again with the same
				// apply id, once. A second 401 in a row is not resent.
				if (statusCode == 401 && !initRetried)
				{
					initRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					InitData(parmApplyID);
				}
				else
				{
					// A failure that is not retried resets the flag, so a later InitData call may
					// retry once again.
					initRetried = false;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
			{
				// Any success clears the retry flag. A response whose status is not 200 is
				// otherwise ignored.
				initRetried = false;
				if (statusCode == 200)
				{
					String retData = new String(responseBody);
					try
					{
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						// Status 10000002 shows a toast saying the application was withdrawn,
						// broadcasts waitapproval.broadcast.action and finishes the host activity,
						// so no fields are filled.
						if (return_status.equalsIgnoreCase("10000002"))
						{
							ToastUtils.showToast(getActivity(), "该申请已撤销");
							Intent intent = new Intent("waitapproval.broadcast.action");
							getActivity().sendBroadcast(intent);
							getActivity().finish();

						} else if (return_status.equalsIgnoreCase("10000001"))
						{
							JSONObject jsonObj = jsonObject.optJSONObject("root");
							String strDept = jsonObj.optString("dept_name");
							String strEmpName = jsonObj.optString("emp_name");
							String strEmpCode = jsonObj.optString("emp_code");
							// Stored for Submit and the relay screen, which both need the
							// applicant code after this point.
							gEmpCode = strEmpCode;
							String strType = jsonObj.optString("apply_type");
							String strBeginTime = jsonObj.optString("s_time");
							String strEndTime = jsonObj.optString("e_time");
							String strHours = jsonObj.optString("hours");
							String strReason = jsonObj.optString("apply_main");
							String strBeizhu = jsonObj.optString("apply_remark");
							String strTime = jsonObj.optString("create_time");
							//待办下面显示是谁传阅给我的。
							String sendPsonName = jsonObj.optString("forward_object_name");
							String strShenpiResult = jsonObj.optString("pass");
							if (strShenpiResult.equalsIgnoreCase("1"))
							{
							} else if (strShenpiResult.equalsIgnoreCase("2"))
							{
							} else if (strShenpiResult.equalsIgnoreCase("3"))
							{
							}
							txt_pson_time.setText(strTime);
							//有传阅人时显示传阅人，否则隐藏
							if(!TextUtils.isEmptyString(sendPsonName)){
								txt_send_pson_name.setText(sendPsonName);
								rll_send_pson_name.setVisibility(View.VISIBLE);
							}else{
								rll_send_pson_name.setVisibility(View.GONE);
							}

							JSONArray jsonPassArray = jsonObj.optJSONArray("passers");
							// relayData is replaced before the loop, so a reload never keeps
							// entries from an earlier response.
							int iArrPassSize = jsonPassArray.length();
							relayData = new ArrayList<>();
							if (iArrPassSize != 0)
							{
								boolean isShowPassTitle = false;
								for (int i = 0; i < iArrPassSize; i++)
								{
									JSONObject jsonPassItemObj = jsonPassArray.optJSONObject(i);
									String strPassUpdateTime = jsonPassItemObj.optString("update_time");
									String strPassPerson = jsonPassItemObj.optString("apply_passer_name");
									String strPassDept = jsonPassItemObj.optString("apply_dept_name");
									String strPassAdvice = jsonPassItemObj.optString("apply_passer_main");

									Map<String, String> map = new HashMap<>();
									map.put("passer_time", strPassUpdateTime);
									map.put("passer_person", strPassPerson);
									map.put("passer_dept", strPassDept);
									map.put("passer_advice", strPassAdvice);

									// isShowPassTitle turns true exactly when an entry is added.
									// For example, with three passers where only one has advice,
									// the list gets one row and section 2 is shown.
									if (isShowPassTitle == false && !TextUtils.isEmptyString(strPassAdvice))
									{
										isShowPassTitle = true;
									}
									if (!TextUtils.isEmptyString(strPassAdvice))
									{
										relayData.add(map);
									}
								}//end for

								if (isShowPassTitle)
								{
									layout.findViewById(R.id.rll_section_2).setVisibility(View.VISIBLE);
								} else
								{
									layout.findViewById(R.id.rll_section_2).setVisibility(View.GONE);
								}

								adapter = new RelayListAdapter(getActivity(), relayData);
								lvShenPi.setAdapter(adapter);

							}else{
								//如果没有passers返回，隐藏审批人
								layout.findViewById(R.id.rll_section_2).setVisibility(View.GONE);

							}

							JSONArray jsonReaderArr = jsonObj.optJSONArray("readers");
							// Reader entries are copied as they are, with no filtering, keyed by
							// the same names as in the response.
							int iReaderArrLen = jsonReaderArr.length();
							readerData = new ArrayList<>();
							if (iReaderArrLen != 0)
							{
								for (int i = 0; i < iReaderArrLen; i++)
								{
									JSONObject jsonReaderObj = jsonReaderArr.getJSONObject(i);
									String readerName = jsonReaderObj.optString("readerName");
									String create_time = jsonReaderObj.optString("create_time");
									String readed = jsonReaderObj.optString("readed");
									String replyContent = jsonReaderObj.optString("replyContent");
									String replyStatus = jsonReaderObj.optString("replyStatus");
									String reply_time = jsonReaderObj.optString("reply_time");

									Map<String, String> map = new HashMap<>();
									map.put("readerName", readerName);
									map.put("create_time", create_time);
									map.put("readed", readed);
									map.put("replyContent", replyContent);
									map.put("replyStatus", replyStatus);
									map.put("reply_time", reply_time);

									readerData.add(map);
								}
								// The reader adapter is set only when at least one reader came
								// back. Otherwise lv2 keeps whatever adapter it had.
								readeradapter = new ReaderListAdapter(getActivity(), readerData,Dictionary.JIABAN);
								lv2.setAdapter(readeradapter);
							}

							txtDept.setText(strDept);
							txtPson.setText(strEmpName);
							// Codes 01 to 11 become labels. For example "02" becomes 加班申请, and any
							// other code is shown as it arrived.
							if (strType.equalsIgnoreCase("01"))
							{
								strType = "请假申请";
							} else if (strType.equalsIgnoreCase("02"))
							{
								strType = "加班申请";
							} else if (strType.equalsIgnoreCase("03"))
							{
								strType = "出差申请";
							} else if (strType.equalsIgnoreCase("04"))
							{
								strType = "借款申请";
							} else if (strType.equalsIgnoreCase("05"))
							{
								strType = "报销申请";
							} else if (strType.equalsIgnoreCase("06"))
							{
								strType = "采购申请";
							} else if (strType.equalsIgnoreCase("07"))
							{
								strType = "其它申请";
							} else if (strType.equalsIgnoreCase("08"))
							{
								strType = "外出申请";
							} else if (strType.equalsIgnoreCase("09"))
							{
								strType = "费用申请";
							} else if (strType.equalsIgnoreCase("10"))
							{
								strType = "印章申请";
							} else if (strType.equalsIgnoreCase("11"))
							{
								strType = "补卡申请";
							}
							txtType.setText(strType);
							txtTimeBegin.setText(strBeginTime);
							txtTimeEnd.setText(strEndTime);
							// The hours value gets a unit suffix, so "8" is shown as "8 小时".
							txtHours.setText(strHours + " 小时");

							// Newlines become <br> because Html.fromHtml collapses plain line
							// breaks.
							strReason = strReason.replace("\n", "<br>");
							txtReason.setText(Html.fromHtml(strReason));

							// A note that arrives as the text null is shown as empty.
							if (strBeizhu.equalsIgnoreCase("null"))
							{
								txtBeizhu.setText("");
							} else
							{
								strBeizhu = strBeizhu.replace("\n", "<br>");
								txtBeizhu.setText(Html.fromHtml(strBeizhu));
							}

							// filepaths is optional; when it is absent, both attachment lists stay
							// as they are.
							JSONArray jsonPathArray = jsonObj.optJSONArray("filepaths");
							if (jsonPathArray != null)
							{
								for (int i = 0; i < jsonPathArray.length(); i++)
								{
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
									// The server path is prefixed with URL_PATH, so
									// "/upload/a.jpg" becomes URL_PATH + "/upload/a.jpg" for the
									// adapters.
									filePath.setFile_path(ContentLink.URL_PATH + file_path);
									filePath.setDeptId(deptId);
									filePath.setEnterpriseId(enterpriseId);
									filePath.setEmp_code(emp_code);
									filePath.setPkId(pkId);

									// 按扩展名区分图片和普通附件
									boolean isImage = false;
									// The text after the last dot is compared, ignoring case, with
									// each entry of ImageType.images. "report.PNG" is checked as
									// "PNG", and a name with no dot is compared whole.
									for (String s : ImageType.images)
									{
										try
										{
											String fileType = file_name.substring(file_name.lastIndexOf(".") + 1);
											if (s.equalsIgnoreCase(fileType))
											{
												isImage = true;
												break;
											}
										} catch (Exception e)
										{
										}
									}

									if (isImage)
									{
										// Entries are appended to the same lists the adapters were
										// built on in initFileView, so notifying them is enough to
										// refresh.
										imageList.add(filePath);
									} else
									{
										fileList.add(filePath);
									}
								}
								// Both adapters are refreshed once, after every attachment has
								// been sorted.
								imageAdapter.notifyDataSetChanged();
								fileAdapter.notifyDataSetChanged();
							}
						} else if (return_status.equalsIgnoreCase("10000003"))
						{
							// Status 10000003 only shows the server message, and the fields keep
							// their layout defaults.
							ToastUtils.showToast(getActivity(), return_info);
						}
					} catch (JSONException e)
					{
						// Parse errors are printed, and any views already filled keep their
						// values.
						e.printStackTrace();
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Sends the decision to one of two endpoints chosen by isWorkFlow. parmFlagPass is "1" for
	 * agree, "2" for reject and "3" for forward. On 401 it retries itself once with the same arguments.
	 */
	private void Submit(final String parmApplyID, final String parmFlagPass, final String parmAdvice, final String parmLeaderCode, final String parmUsrCode, final String parmCundang,
			final String parmCundangName)
	{
		// The endpoint, the extra parameters and the retry all depend on isWorkFlow, which was
		// read from the arguments in initView.
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url = "";
		if (!isWorkFlow)
		{
			url = ContentLink.URL_PATH + "/phone/passApply.action";
		} else
		{
			url = ContentLink.URL_PATH + "/phone/userDefined/passApply.action";
		}
		RequestParams params = new RequestParams();
		params.put("apply_Id", parmApplyID);
		params.put("pass", parmFlagPass);// 1是同意，2 是拒绝，3 是转发
		params.put("apply_passer_main", parmAdvice);

		// The leader code is added only when non-empty, so reject requests and agree requests with
		// no archive person leave it out.
		if (!parmLeaderCode.equalsIgnoreCase(""))
		{
			params.put("apply_passer_code", parmLeaderCode);
		}

		if (!isWorkFlow)
		{
			// The non-workflow request uses gEmpCode and the name shown in txtPson, so it relies
			// on InitData having filled both.
			params.put("sender_code", gEmpCode);//申请人的员工code
			params.put("sender_name", txtPson.getText().toString().trim());
		} else
		{
			// The enterprise id comes from the myuser preferences and is "" when none is stored.
			// apply_type is always "02" on this path.
			String enterpriseId =getActivity().getSharedPreferences("myuser", Context.MODE_PRIVATE).getString("my_enterprise_id", "");
			params.put("enterpriseId",enterpriseId);//企业id

			params.put("apply_type", "02");
		}
		params.put("emp_code", parmUsrCode);

		client.post(url, params, new AsyncHttpResponseHandler()
		{
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
			{
				error.printStackTrace();
				if (statusCode == 401 && !submitRetried)
				{
					// The flag is set before the resend so that a second 401 in a row falls into
					// the else branch and stops.
					submitRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					Submit(parmApplyID, parmFlagPass, parmAdvice, parmLeaderCode, parmUsrCode, parmCundang, parmCundangName);
				}
				else
				{
					submitRetried = false;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
			{
				submitRetried = false;
				if (statusCode == 200)
				{
					String retData = new String(responseBody);
					try
					{
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						// Success shows the message, tells listeners through
						// waitapproval.broadcast.action that the pending list changed, and
						// finishes the activity.
						if (return_status.equalsIgnoreCase("10000001"))
						{
							ToastUtils.showToast(getActivity(), return_info);
							Intent intent = new Intent("waitapproval.broadcast.action");
							getActivity().sendBroadcast(intent);
							getActivity().finish();
						}else{
							// Any other status only shows the message. The dialog is already
							// closed, so the user must open it again to retry.
							ToastUtils.showToast(getActivity(), return_info);
						}

					} catch (JSONException e)
					{
						e.printStackTrace();
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// 1000 matches the requestCode field used to launch the relay screen, which this parameter
		// hides. 2000 is the result code the relay path expects.
		if (requestCode == 1000 && resultCode == 2000)
		{// 转发
			String strAdvice = data.getStringExtra("pass_advice");
			data.getStringExtra("leader_name");
			String strLeaderCode = data.getStringExtra("leader_code");
			// Forward sends pass 3 with the chosen leader code as apply_passer_code. Archive
			// fields are passed as "".
			Submit(gApplyID, "3", strAdvice, strLeaderCode, gUsrCode, "", "");
		} else if (requestCode == requestCode2 && resultCode == 10003)
		{
			// Both lists are replaced by the ones returned, so the previous selection is dropped,
			// not merged.
			psonNamesArr = data.getStringArrayListExtra("pson_names_array_list");
			usrCodesList = data.getStringArrayListExtra("pson_codes_array_list");
			// Names and codes are joined in the same order. For example ["A","B"] with ["c1","c2"]
			// gives "A,B" and "c1,c2".
			strLeaderName = listToString(psonNamesArr);
			gLeaderCode = listToString(usrCodesList);
			// 存档人不能包含自己或申请人
			if (usrCodesList != null && usrCodesList.contains(gUsrCode))
			{
				// The whole selection is discarded, not just the matching entry, and the agree
				// dialog's text is cleared.
				psonNamesArr.clear();
				usrCodesList.clear();

				gLeaderCode = "";
				strLeaderName = "";
				cundangId = "";
				if (tv_value_type != null)
				{
					tv_value_type.setText("");
				}

				ToastUtils.showToast(getActivity(), getResources().getString(R.string.cundang_not_s));
			} else if (usrCodesList != null && usrCodesList.contains(gEmpCode))
			{
				// The same reset applies when the applicant is in the selection, with its own
				// toast message.
				psonNamesArr.clear();
				usrCodesList.clear();

				gLeaderCode = "";
				strLeaderName = "";
				cundangId = "";
				if (tv_value_type != null)
				{
					tv_value_type.setText("");
				}

				ToastUtils.showToast(getActivity(), getResources().getString(R.string.cundang_not_b));
			} else
			{
				// An accepted selection keeps the joined names and codes and shows the names in
				// the open agree dialog.
				cundangId = "";
				if (tv_value_type != null)
					tv_value_type.setText(strLeaderName);
			}
		}
	}

	/**
	 * Joins the entries with commas and no spaces, so ["a","b","c"] gives "a,b,c". A null or empty
	 * list gives "".
	 */
	public static String listToString(List<String> list)
	{
		StringBuilder sb = new StringBuilder();

		if (list != null && list.size() > 0)
		{
			for (int i = 0; i < list.size(); i++)
			{
				if (i < list.size() - 1)
				{
					sb.append(list.get(i) + ",");
				} else
				{
					sb.append(list.get(i));
				}
			}
		}
		return sb.toString();
	}
}
