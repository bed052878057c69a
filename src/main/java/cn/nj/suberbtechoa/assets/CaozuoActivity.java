/*
 * Runs one asset-operation screen (borrow, receive, repair, repaired, scrap, restore, add, return
 * to stock, give back), either as a new form or as a read-only view of a saved record. onCreate
 * turns the incoming type label into a short label and a server code, and collects the passed
 * asset rows and the logged-in user from preferences. init then binds the views and shows the rows
 * that type needs; in add mode it prefills today and the user, otherwise it calls InitData to load
 * the record. onClick sends row taps to the person picker, the date window and the repair-state
 * dialog. It sends the confirm row through per-type checks to setValue and submitData, or in
 * detail mode to submitWeixiuData or submitHuanYuanData. Each of the four requests is retried once
 * after a token exchange on HTTP 401, guarded by its own flag, and the connectivity receiver
 * registered in onCreate is unregistered in onDestroy.
 */
package cn.nj.suberbtechoa.assets;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.Dictionary;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.apply.SelectLeaderActivity;
import cn.nj.suberbtechoa.main.fragment.MainFragment;
import cn.nj.suberbtechoa.model.SelectValue;
import cn.nj.suberbtechoa.model.ZiCanMenu;
import cn.nj.suberbtechoa.utils.AndroidUtils;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.CalendarUtil;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.DateWindow;
import cn.nj.suberbtechoa.widget.MyEditText;
import cn.nj.suberbtechoa.widget.MyListView;
import cn.nj.suberbtechoa.widget.SelectItemDialog;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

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

//资产操作
public class CaozuoActivity extends FragmentActivity implements OnClickListener{
	/**
	 * One-shot 401 retry flags, one per request kind. A flag is set before the retry and cleared
	 * on any success or on the next failure, so a later call of the same kind may retry again.
	 */
	private boolean initRetried = false;
	private boolean submitRetried = false;
	private boolean submitWeixiuRetried = false;
	private boolean submitHuanYuanRetried = false;
	/**
	 * Registered for connectivity changes in onCreate and unregistered in onDestroy; the two calls
	 * must stay paired.
	 */
	NetReceiver mReceiver = new NetReceiver();
	IntentFilter mFilter = new IntentFilter();
	/**
	 * True shows an editable new-operation form; false shows the record named by id read-only.
	 * Read from the intent, defaulting to true.
	 */
	private boolean isAdd;
	/**
	 * Usage record id from the intent, sent as tUseId by InitData, submitWeixiuData and
	 * submitHuanYuanData.
	 */
	private String id;
	/**
	 * Short operation label after the mapping in onCreate. init compares it to pick rows and
	 * labels, and onClick and setValue use it to pick checks and which date to send.
	 */
	private String type = "";
	private String typeInt = ""; //传递到服务器的操作类型编码
	private TextView txt_title;
	private ImageView rightImg,imgBack,iv_jyr_jt,iv_bxr_jt;
	private Adapter adapter;


	private TextView tv_ok;
	private RelativeLayout rll_ok;
	
	private RelativeLayout layout_jyr,layout_rq,layout_bm,layout_rq_gh,layout_clname,layout_hf,layout_wxtype,layout_wxwancheng,layout_remark,layout_bxr,layout_bh;
	private RelativeLayout layout_date;
	private MyListView lv_zc;
	/**
	 * Asset rows with keys code, name, tNumber and buyTime when passed in by the intent. InitData
	 * replaces it with the server's things. setValue joins its codes into thingIds, and the list
	 * click opens the asset by code.
	 */
	private List<Map<String,String>> list;
	private String userName,userCode,userId;
	private String gEmployeeRoleID;
	private TextView txt_isadd_label,txt_jyr_label,txt_rq_label,txt_bm_label,txt_clname_label,txt_hf_label,txt_remark_label;
	/**
	 * Built from the buyTime of every passed asset. The business-date picker rejects any date for
	 * which CalendarUtil.onlySameAndBig(bigTime, picked) is false.
	 */
	private String bigTime;
	private String strCurTime;
	/**
	 * Filled from the loaded record in InitData.
	 */
	private String tAdminId,tUserId;
	private TextView txt_jyr,txt_rq_type,txt_bm,txt_rq_gh,txt_cl_name,txt_wx_type,txt_wxwancheng,txt_bxr;
	private TextView txt_date;

	private MyEditText et_hf_name,et_bh_name,et_remark_name;

	private String jyr,rq_type,rq_gh,cl_name,hf_name,bh_name,remark_name,bxr;
	private String wx_type,wxwancheng;

	/**
	 * Shared by both person pickers: each pick replaces it, so whichever picker returned last
	 * supplies the code setValue sends as tUserId. For roles "1" or "2", a repair submit requires
	 * it to be non-null.
	 */
	SelectValue selUserValue;	
	/**
	 * Repair state and completion text as loaded by InitData; "1" status maps to the normal label.
	 */
	private String weixiuType,weixiuDate;
	private ZiCanMenu selectZicanType;
	private int ZICANTYPESELECT = 100;
	private int SEARCHERWEIMA = 300;
	private DateWindow dateWin;//日期选择控件
	/**
	 * Request codes for the two person pickers; onActivityResult tells them apart by these values
	 * together with result code 200.
	 */
	private int SELECTUSER = 100;
	private int SELECTUSER2 = 200;
	private final String SELECTPEOPLETITLE = "员工列表";
	private String weixiu = "维修";
	private String wancheng = "正常";
	/**
	 * Choices for the repair-state dialog, normal first. Picking the normal entry changes the
	 * completion-date hint to say it is required.
	 */
	private String[] items = new String[]{wancheng,weixiu};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or Android rejects the window feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_caozuo_zican);
		//注册广播
		mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");  
		registerReceiver(mReceiver, mFilter);
		Intent intent = getIntent();
		type = intent.getStringExtra("type");
		// Turns the long label the caller passes into the short one the rest of the screen
		// compares against. A label not in this chain passes through unchanged.
		if("资产领用".equals(type))
			type = "领用";
		else if("资产借用".equals(type))
			type = "借用";
		else if("资产维修".equals(type))
			type = "维修";
		else if("资产已维修".equals(type))
			type = "已维修";
		else if("资产报废".equals(type))
			type = "报废";
		else if("资产还原".equals(type))
			type = "还原";
		else if("资产新增".equals(type))
			type = "新增";
		else if("资产退库".equals(type))
			type = "退库";
		else if("资产归还".equals(type))
			type = "归还";
		// Server code for the operation, derived once here and sent as tUseType by submitData.
		typeInt = Dictionary.getZCCaozuoToCode(type);
		isAdd = intent.getBooleanExtra("isAdd", true);
		id = intent.getStringExtra("id");
		// Null when the caller passes no asset rows. In that case no adapter is set and bigTime is
		// computed from an empty list.
		list = (List<Map<String, String>>) intent.getSerializableExtra("item");
		List<String> timeList = new ArrayList<String>();
		if(list != null){
			for(Map<String, String> map : list){
				timeList.add(map.get("buyTime"));
			}
		}
		bigTime = CalendarUtil.getBeginDate(timeList, "yyyy-MM-dd");
        //获取当前用户信息
   		SharedPreferences sp = getSharedPreferences("myuser", Context.MODE_PRIVATE);
   		// Missing preference keys give empty strings. userId becomes adminId in submitData, and
   		// userName prefills the processor row.
   		userName = sp.getString("my_employee_name", "");
   		userCode = sp.getString("my_user_code", "");
   		userId = sp.getString("my_user_id", "");
   		String strEmployeeRoleID = sp.getString("my_employee_role_id", "");
   		String func_lev= MainFragment.getModuleFunLev(this, "01", "0102");
		int nFunc_lev=0;
		// An empty level leaves 0. A non-empty non-numeric value would make Integer.parseInt throw
		// NumberFormatException here.
		if (!func_lev.equalsIgnoreCase("")){
			nFunc_lev= Integer.parseInt(func_lev);
		}
		// Role id drives row hiding in init (roles "3" and "4") and the reporter check on submit
		// (roles "1" and "2").
		gEmployeeRoleID = strEmployeeRoleID;
		
		//获取当前时间
		Date date = new Date();
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");//设置日期格式
		strCurTime = df.format(date);// new Date()为获取当前系统时间
		
		// init needs type, isAdd, id, list and gEmployeeRoleID, so it must run after they are set
		// above.
		init();
	}

	/**
	 * Binds the views, shows the rows the operation needs, then starts either the editable form or
	 * the record load. Each branch sets visibility row by row, so a row left out of a branch keeps
	 * its layout default.
	 */
	private void init(){
		rightImg = (ImageView) findViewById(R.id.rightImg);
		imgBack = (ImageView) findViewById(R.id.imgBack);
		txt_title = (TextView) findViewById(R.id.txt_title);
		rll_ok = (RelativeLayout) findViewById(R.id.rll_ok);
		tv_ok = (TextView) findViewById(R.id.tv_ok);
		iv_jyr_jt = (ImageView) findViewById(R.id.iv_jyr_jt);
		iv_bxr_jt = (ImageView) findViewById(R.id.iv_bxr_jt);
		txt_isadd_label = (TextView) findViewById(R.id.txt_isadd_label);
		layout_jyr = (RelativeLayout) findViewById(R.id.layout_jyr);
		txt_jyr_label = (TextView) findViewById(R.id.txt_jyr_label);
		txt_jyr = (TextView) findViewById(R.id.txt_jyr);
		txt_rq_label = (TextView) findViewById(R.id.txt_rq_label);
		layout_rq = (RelativeLayout) findViewById(R.id.layout_rq);
		txt_rq_type = (TextView) findViewById(R.id.txt_rq_type);
		layout_bm = (RelativeLayout) findViewById(R.id.layout_bm);
		txt_bm_label = (TextView) findViewById(R.id.txt_bm_label);
		txt_bm = (TextView) findViewById(R.id.txt_bm);
		layout_rq_gh = (RelativeLayout) findViewById(R.id.layout_rq_gh);
		txt_rq_gh = (TextView) findViewById(R.id.txt_rq_gh);
		layout_clname = (RelativeLayout) findViewById(R.id.layout_clname);
		txt_clname_label = (TextView) findViewById(R.id.txt_clname_label);
		txt_cl_name = (TextView) findViewById(R.id.txt_cl_name);
		layout_hf = (RelativeLayout) findViewById(R.id.layout_hf);
		txt_hf_label = (TextView) findViewById(R.id.txt_hf_label);
		et_hf_name = (MyEditText) findViewById(R.id.et_hf_name);
		layout_bh = (RelativeLayout) findViewById(R.id.layout_bh);
		et_bh_name = (MyEditText) findViewById(R.id.et_bh_name);
		layout_bxr = (RelativeLayout)findViewById(R.id.layout_bxr);
		txt_bxr = (TextView) findViewById(R.id.txt_bxr);
		layout_wxtype = (RelativeLayout) findViewById(R.id.layout_wxtype);
		txt_wx_type = (TextView) findViewById(R.id.txt_wx_type);
		layout_wxwancheng = (RelativeLayout) findViewById(R.id.layout_wxwancheng);
		txt_wxwancheng = (TextView) findViewById(R.id.txt_wxwancheng);
		layout_remark = (RelativeLayout) findViewById(R.id.layout_remark);
		txt_remark_label = (TextView) findViewById(R.id.txt_remark_label);
		et_remark_name = (MyEditText) findViewById(R.id.et_remark_name);
		layout_date = (RelativeLayout) findViewById(R.id.layout_date);
		txt_date = (TextView) findViewById(R.id.txt_date);
		//获取当前时间
		Date date2 = new Date();
		// Record time shown with seconds. In detail mode InitData overwrites it with the server's
		// create_time.
		DateFormat df2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
		String strCurTime2 = df2.format(date2);// new Date()为获取当前系统时间
		txt_date.setText(strCurTime2);
		lv_zc = (MyListView) findViewById(R.id.lv_zc);
		// Opens the tapped asset in EditZiCanActivity in view mode, keyed by the row's code.
		lv_zc.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(CaozuoActivity.this,EditZiCanActivity.class);
				intent.putExtra("isAdd", false);
				intent.putExtra("id", list.get(position).get("code"));
				startActivity(intent);
			}
		});
		
		rll_ok.setOnClickListener(this);
		layout_jyr.setOnClickListener(this);
		layout_rq.setOnClickListener(this);
		layout_rq_gh.setOnClickListener(this);
		layout_bxr.setOnClickListener(this);
		layout_wxtype.setOnClickListener(this);
		layout_wxwancheng.setOnClickListener(this);
		imgBack.setOnClickListener(this);
		dateWin = new DateWindow(this, null);
		if("借用".equals(type)){//借用
			txt_rq_label.setText("借用时间:");
			txt_rq_type.setHint("请选择借用时间(必填)");
			txt_clname_label.setText("借用处理人:");
			txt_remark_label.setText("备注");
			et_remark_name.setHint("请输入备注");
			layout_jyr.setVisibility(View.VISIBLE);
			layout_rq.setVisibility(View.VISIBLE);
			layout_bm.setVisibility(View.VISIBLE);
			layout_rq_gh.setVisibility(View.VISIBLE);
			layout_clname.setVisibility(View.VISIBLE);
			layout_hf.setVisibility(View.GONE);
			layout_bh.setVisibility(View.GONE);
			layout_bxr.setVisibility(View.GONE);
			layout_wxtype.setVisibility(View.GONE);
			layout_wxwancheng.setVisibility(View.GONE);
			layout_remark.setVisibility(View.VISIBLE);
		}else if("维修".equals(type)||"已维修".equals(type)){//维修
			layout_jyr.setVisibility(View.GONE);
			layout_rq.setVisibility(View.VISIBLE);
			layout_bm.setVisibility(View.GONE);
			layout_rq_gh.setVisibility(View.GONE);
			layout_clname.setVisibility(View.VISIBLE);
			layout_hf.setVisibility(View.VISIBLE);
			layout_bh.setVisibility(View.VISIBLE);
			layout_bxr.setVisibility(View.VISIBLE);
			layout_wxtype.setVisibility(View.VISIBLE);
			if("已维修".equals(type)){
				tv_ok.setText("已维修");
				txt_hf_label.setText("实际维修花费");
				et_hf_name.setHint("请输入实际维修费用");
				txt_bxr.setHint("（必填）");
			}
			layout_wxwancheng.setVisibility(View.VISIBLE);
			layout_remark.setVisibility(View.VISIBLE);
			// Roles "3" and "4" do not see the processor, repair-state or completion-date rows.
			if("3".equals(gEmployeeRoleID)||"4".equals(gEmployeeRoleID)){
				layout_clname.setVisibility(View.GONE);
				layout_wxtype.setVisibility(View.GONE);
				layout_wxwancheng.setVisibility(View.GONE);
			}
		}else if("领用".equals(type)){//领用
			txt_jyr_label.setText("领用人:");
			txt_jyr.setHint("请选择领用人(必填)");
			txt_rq_label.setText("领用时间:");
			txt_rq_type.setHint("请选择领用时间(必填)");
			txt_bm_label.setText("领用部门:");
			txt_bm.setHint("请选择领用部门");
			txt_clname_label.setText("领用处理人:");
			txt_remark_label.setText("备注");
			et_remark_name.setHint("请输入备注");
			layout_jyr.setVisibility(View.VISIBLE);
			layout_rq.setVisibility(View.VISIBLE);
			layout_bm.setVisibility(View.VISIBLE);
			layout_rq_gh.setVisibility(View.GONE);
			layout_clname.setVisibility(View.VISIBLE);
			layout_hf.setVisibility(View.GONE);
			layout_bh.setVisibility(View.GONE);
			layout_bxr.setVisibility(View.GONE);
			layout_wxtype.setVisibility(View.GONE);
			layout_wxwancheng.setVisibility(View.GONE);
			layout_remark.setVisibility(View.VISIBLE);
		}else if("报废".equals(type)){//报废
			txt_rq_label.setText("清理日期:");
			txt_rq_type.setHint("请选择清理日期(必填)");
			txt_clname_label.setText("清理人:");
			txt_remark_label.setText("备注");
			et_remark_name.setHint("请输入备注");
			layout_jyr.setVisibility(View.GONE);
			layout_rq.setVisibility(View.VISIBLE);
			layout_bm.setVisibility(View.GONE);
			layout_rq_gh.setVisibility(View.GONE);
			layout_clname.setVisibility(View.VISIBLE);
			layout_hf.setVisibility(View.GONE);
			layout_bh.setVisibility(View.GONE);
			layout_bxr.setVisibility(View.GONE);
			layout_wxtype.setVisibility(View.GONE);
			layout_wxwancheng.setVisibility(View.GONE);
			layout_remark.setVisibility(View.VISIBLE);
			// Opening a saved scrap record relabels the confirm row as restore. In detail mode
			// onClick sends scrap records to submitHuanYuanData.
			if(!isAdd)
				tv_ok.setText("还原");
		}else if("还原".equals(type)){//还原
			txt_rq_label.setText("还原日期:");
			txt_rq_type.setHint("请选择还原日期(必填)");
			txt_clname_label.setText("操作人:");
			txt_remark_label.setText("备注");
			et_remark_name.setHint("请输入备注");
			layout_jyr.setVisibility(View.GONE);
			layout_rq.setVisibility(View.VISIBLE);
			layout_bm.setVisibility(View.GONE);
			layout_rq_gh.setVisibility(View.GONE);
			layout_clname.setVisibility(View.VISIBLE);
			layout_hf.setVisibility(View.GONE);
			layout_bh.setVisibility(View.GONE);
			layout_bxr.setVisibility(View.GONE);
			layout_wxtype.setVisibility(View.GONE);
			layout_wxwancheng.setVisibility(View.GONE);
			layout_remark.setVisibility(View.VISIBLE);
		}else if("新增".equals(type)){//新增
			layout_jyr.setVisibility(View.GONE);
			layout_rq.setVisibility(View.GONE);
			layout_bm.setVisibility(View.GONE);
			layout_rq_gh.setVisibility(View.GONE);
			txt_clname_label.setText("添加人:");
			layout_clname.setVisibility(View.VISIBLE);
			layout_hf.setVisibility(View.GONE);
			layout_bh.setVisibility(View.GONE);
			layout_bxr.setVisibility(View.GONE);
			layout_wxtype.setVisibility(View.GONE);
			layout_wxwancheng.setVisibility(View.GONE);
			layout_remark.setVisibility(View.GONE);
		}else if("退库".equals(type)){//退库		
			txt_jyr_label.setText("申请人:");
			txt_clname_label.setText("退库处理人:");
			layout_jyr.setVisibility(View.VISIBLE);
			layout_rq.setVisibility(View.GONE);
			layout_bm.setVisibility(View.GONE);
			layout_rq_gh.setVisibility(View.GONE);
			layout_clname.setVisibility(View.VISIBLE);
			layout_hf.setVisibility(View.GONE);
			layout_bh.setVisibility(View.GONE);
			layout_bxr.setVisibility(View.GONE);
			layout_wxtype.setVisibility(View.GONE);
			layout_wxwancheng.setVisibility(View.GONE);
			layout_remark.setVisibility(View.GONE);
		}else if("归还".equals(type)){//归还	
			txt_jyr_label.setText("申请人:");
			txt_clname_label.setText("归还处理人:");
			layout_jyr.setVisibility(View.VISIBLE);
			layout_rq.setVisibility(View.GONE);
			layout_bm.setVisibility(View.GONE);
			layout_rq_gh.setVisibility(View.GONE);
			layout_clname.setVisibility(View.VISIBLE);
			layout_hf.setVisibility(View.GONE);
			layout_bh.setVisibility(View.GONE);
			layout_bxr.setVisibility(View.GONE);
			layout_wxtype.setVisibility(View.GONE);
			layout_wxwancheng.setVisibility(View.GONE);
			layout_remark.setVisibility(View.GONE);
		}
		// The department row is hidden after every branch, whichever type was shown.
		layout_bm.setVisibility(View.GONE);

		if(list != null){
			adapter = new Adapter(this, list);
			lv_zc.setAdapter(adapter);
		}
		// Example: isAdd true and type borrow gives "新增资产借用"; isAdd false gives "资产借用详情".
		txt_title.setText((isAdd?"新增":"")+"资产"+type+(isAdd?"":"详情"));
		// New form: business date defaults to today and the processor to the logged-in user's
		// name.
		if(isAdd){
			//赋值
			Date nowDate=new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			txt_rq_type.setText(sdf.format(nowDate));//当前时间
			txt_cl_name.setText(userName);
			setIsEnable(true);
		}else{
			// Detail mode hides the confirm row and loads the record asynchronously; fields stay
			// empty until InitData's success callback fills them.
			rll_ok.setVisibility(View.GONE);
			setIsEnable(false);
			InitData(id);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 200 is the picker's success value. The picker returns leader_name and
		// leader_id, shown here as borrower/applicant and as reporter below.
		if(requestCode == SELECTUSER && resultCode == 200){//业务人
			String strLeaderName = data.getStringExtra("leader_name");
			String leader_id = data.getStringExtra("leader_id");
			selUserValue = new SelectValue();
			selUserValue.setName(strLeaderName);
			selUserValue.setCode(leader_id);
			txt_jyr.setText(selUserValue.getName());
		}else if(requestCode == SELECTUSER2 && resultCode == 200){//报修人
			String strLeaderName = data.getStringExtra("leader_name");
			String leader_id = data.getStringExtra("leader_id");
			selUserValue = new SelectValue();
			selUserValue.setName(strLeaderName);
			selUserValue.setCode(leader_id);
			txt_bxr.setText(selUserValue.getName());
		}
	}

	
	@Override
	protected void onDestroy() {
		// Undoes the registerReceiver in onCreate.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Every break inside this switch leaves onClick. In the confirm case, the first failed
		// check shows its toast and nothing is sent.
		switch (v.getId()) {
		case R.id.imgBack:
			finish();
			break;
		case R.id.layout_bxr:

			// Both person rows open the same full employee list. Only the request code decides
			// which text view receives the name.
			Intent it3 = new Intent(CaozuoActivity.this,SelectLeaderActivity.class);
			it3.putExtra("isAll", true);
			it3.putExtra("title", SELECTPEOPLETITLE);
			startActivityForResult(it3, SELECTUSER2);
			break;
		case R.id.layout_jyr:

			Intent it2 = new Intent(CaozuoActivity.this,SelectLeaderActivity.class);
			it2.putExtra("isAll", true);
			it2.putExtra("title", SELECTPEOPLETITLE);
			startActivityForResult(it2, SELECTUSER);
			break;	
		case R.id.layout_rq:
			//选择时间控件
			dateWin.setOnDatePickedListener(new DateWindow.OnDatePickedListener() {
				@Override
				public void onDatePicked(String dateString) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					Date date = null;
					try {
						date = sdf.parse(dateString);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					if(!CalendarUtil.onlySameAndBig(bigTime,sdf.format(date),"yyyy-MM-dd")){
						ToastUtils.showToast(CaozuoActivity.this, "日期不能小于资产购入日期！");
					}else{
						txt_rq_type.setText(sdf.format(date));
					}
				}
			});
			dateWin.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
			break;
		case R.id.layout_rq_gh:
			//选择时间控件
			dateWin.setOnDatePickedListener(new DateWindow.OnDatePickedListener() {
				@Override
				public void onDatePicked(String dateString) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					Date date = null;
					try {
						date = sdf.parse(dateString);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					txt_rq_gh.setText(sdf.format(date));
				}
			});
			dateWin.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
			break;
		case R.id.layout_wxtype:
			// Shows the normal and repair choices. The pick is written to the repair-state row and
			// sets how the completion-date hint reads.
			SelectItemDialog itemDialog = new SelectItemDialog(items, new SelectItemDialog.ItemSelect() {
				
				@Override
				public void onItemClickListener(String itemValue) {
					if(wancheng.equals(itemValue))
						txt_wxwancheng.setHint("请选择维修完成日期(必填)");
					else
						txt_wxwancheng.setHint("请选择维修完成日期");
					txt_wx_type.setText(itemValue);
				}
			});

			itemDialog.show(getSupportFragmentManager(), "all");

			break;
		case R.id.layout_wxwancheng:
			//选择时间控件
			dateWin.setOnDatePickedListener(new DateWindow.OnDatePickedListener() {
				@Override
				public void onDatePicked(String dateString) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					Date date = null;
					try {
						date = sdf.parse(dateString);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					if("".equals(txt_rq_type.getText().toString())){
						ToastUtils.showToast(CaozuoActivity.this, "请选择于业务日期！");
					}else{
						if((!"".equals(txt_rq_type.getText().toString()))&&(!CalendarUtil.onlySameAndBig(txt_rq_type.getText().toString(),sdf.format(date),"yyyy-MM-dd"))){
							ToastUtils.showToast(CaozuoActivity.this, "完成日期不能小于业务日期！");
						}else{
							txt_wxwancheng.setText(sdf.format(date));
						}
					}
				}
			});
			dateWin.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
			break;
		case R.id.rll_ok:

			// New form: per-type required fields are checked first, then the cost format for every
			// type, and only then setValue builds and sends the request.
			if(isAdd){
				if("借用".equals(type)){
					if("".equals(txt_jyr.getText().toString())){
						ToastUtils.showToast(this, "请选择借用人！");
						break;
					}else if("".equals(txt_rq_type.getText().toString())){
						ToastUtils.showToast(this, "请选择借用时间！");
						break;
					}else if("".equals(txt_rq_gh.getText().toString())){
						ToastUtils.showToast(this, "请选择归还时间！");
						break;
					}

				}else if("维修".equals(type)||"已维修".equals(type)){
					if("".equals(txt_rq_type.getText().toString())){
						ToastUtils.showToast(this, "请选择业务日期！");
						break;
					}
					if(!"".equals(et_hf_name.getText().toString())&&!AndroidUtils.checkMoney("99999999",et_hf_name.getText().toString().trim())){
						ToastUtils.showToast(this, "小数点前面限制8位，小数点保留2位！");
						break;
					}
					// Only roles "1" and "2" must pick a reporter before submitting a repair.
					if(("1".equals(gEmployeeRoleID)||"2".equals(gEmployeeRoleID))&&selUserValue == null ){
						ToastUtils.showToast(this, "请选择报修人！");
						break;
					}
				}else if("领用".equals(type)){
					if("".equals(txt_jyr.getText().toString())){
						ToastUtils.showToast(this, "请选择领用人！");
						break;
					}else if("".equals(txt_rq_type.getText().toString())){
						ToastUtils.showToast(this, "请选择领用时间！");
						break;
					}
				}else if("报废".equals(type)){
					if("".equals(txt_rq_type.getText().toString())){
						ToastUtils.showToast(this, "请选择业务日期！");
						break;
					}
				}
				// A blank cost skips the check. Otherwise AndroidUtils.checkMoney judges the
				// trimmed text against "99999999"; the message states the limit as eight integer
				// digits and two decimals.
				if(!"".equals(et_hf_name.getText().toString().trim())&&(!AndroidUtils.checkMoney("99999999",et_hf_name.getText().toString().trim()))){
					ToastUtils.showToast(this, "预估金额小数点前面限制8位，小数点保留2位！");
					break;
				}
				setValue();
			}else{//详情
				// Detail mode: a scrap record is restored through submitHuanYuanData. Any other
				// type is updated with status "1", which InitData shows as the normal state, and
				// it needs a completion date first.
				if("报废".equals(type)){
					submitHuanYuanData();
				}else{
					String tCost = et_hf_name.getText().toString();
					String tContent = et_bh_name.getText().toString();
					String tRemark = et_remark_name.getText().toString();
					String returnTime = txt_wxwancheng.getText().toString();
					String status = "1";
					if("".equals(txt_wxwancheng.getText().toString())){
						ToastUtils.showToast(this, "请选择完成日期！");
						break;
					}
					submitWeixiuData(tCost,tContent,tRemark,status,returnTime);
				}
			}
			break;
			
		default:
			break;
		}
	}
	
	
	/**
	 * Lists the operation's assets as "name(tNumber)"; for example, name "Laptop" and tNumber
	 * "A01" show "Laptop(A01)".
	 */
	class Adapter extends ArrayAdapter<Map<String,String>>{
		private Context context;
		public Adapter(Context context, List<Map<String, String>> objects) {
			super(context, 0, objects);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a fresh row on every call and does not reuse convertView.
			View view = LayoutInflater.from(context).inflate(R.layout.item_zican_caozuo, null);
			TextView tv = (TextView) view.findViewById(R.id.name);
			Map<String, String> map = getItem(position);
			tv.setText(map.get("name")+"("+map.get("tNumber")+")");
			return view;
		}
	}
	
	/**
	 * Values of 10,000,000 or more fail with an out-of-range toast. Smaller values are turned to
	 * text by String.valueOf and fail when more than two characters follow the dot. For example,
	 * 12.345 fails with fractional part "345" and 12.5 passes; 0.0001 prints as "1.0E-4", so the
	 * part after the dot is "0E-4" and it fails too.
	 */
	private boolean checkMoney(double money){
		boolean result = false;
		if(money>=10000000.00){
			ToastUtils.showToast(CaozuoActivity.this, "金额超出合理范围！");
		}else{
			String strMoney = String.valueOf(money);
			if((strMoney.split("\\.").length==2)&&(strMoney.split("\\.")[1].length()>2)){
				ToastUtils.showToast(CaozuoActivity.this, "金额格式错误！");
			}else{
				result = true;
			}
		}
		return result;
	}
	//初始化数据
	private void InitData(final String id){
		// Loads one usage record by tUseId and fills the read-only form. On 401 it exchanges the
		// token and sends the same request again once. Only result "10000001" fills the form; any
		// other result leaves it unchanged.
		AsyncHttpUtils client = new AsyncHttpUtils(CaozuoActivity.this);
		final String url = ContentLink.URL_PATH + "/phone/thingsUseDetail.action";
		RequestParams params = new RequestParams();
		params.put("tUseId",id);
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();

				if(statusCode == 401 && !initRetried){
					initRetried = true;
					AsyncHttpUtils.ExchangeToken(CaozuoActivity.this);
					// The retry calls InitData again with the same id after ExchangeToken.
					// initRetried stops a second 401 from looping.
					InitData(id);
				} else {
					initRetried = false;
				}

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				initRetried = false;
				if (statusCode == 200) {
					String retData = new String(responseBody);
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(retData);

						// getString throws when result or message is missing; the catch below then
						// leaves the form unchanged.
						String return_status = jsonObject
								.getString("result");
						String return_info = jsonObject
								.getString("message");

						if (return_status
								.equalsIgnoreCase("10000001")) {
							JSONObject jsonItem = jsonObject.optJSONObject("root");
							String status = jsonItem.optString("status");
							String tDate = jsonItem.optString("tDate");
							String tCost = jsonItem.optString("tCost");
							String tContent = jsonItem.optString("tContent");
							
							String returnTime = jsonItem.optString("returnTime");
							String tNumbers = jsonItem.optString("tNumbers");
							String names = jsonItem.optString("names");
							String tRemark = jsonItem.optString("tRemark");
							String tAdminName = jsonItem.optString("tAdminName");
							String tUserName = jsonItem.optString("tUserName");
							String enterpriseId = jsonItem.optString("enterpriseId");
							String tUseType = jsonItem.optString("tUseType");
							tAdminId = jsonItem.optString("tAdminId");
							tUserId = jsonItem.optString("tUserId");
							String create_time = jsonItem.optString("create_time");
							String pkId = jsonItem.optString("pkId");
							
							txt_jyr.setText(TextUtils.getNotEmptyString(tUserName));
							txt_rq_type.setText(TextUtils.getNotEmptyString(tDate));
							// Keeps only the text before the first space of returnTime, so "day
							// time" shows as "day".
							txt_rq_gh.setText(TextUtils.getNotEmptyString(returnTime).split(" ")[0]);
							txt_cl_name.setText(TextUtils.getNotEmptyString(tAdminName));
							et_hf_name.setText(TextUtils.getNotEmptyString(tCost));
							et_bh_name.setText(TextUtils.getNotEmptyString(tContent));
							// Reporter and borrower rows both show tUserName.
							txt_bxr.setText(TextUtils.getNotEmptyString(tUserName));
							txt_wx_type.setText("1".equals(status)?wancheng:weixiu);
							txt_wxwancheng.setText(TextUtils.getNotEmptyString(returnTime));
							weixiuType = "1".equals(status)?wancheng:weixiu;
							weixiuDate = TextUtils.getNotEmptyString(returnTime);
							et_remark_name.setText(TextUtils.getNotEmptyString(tRemark));
							txt_date.setText(create_time);
							// The server's things replace the asset list passed by the intent, so
							// list clicks afterwards use these pkId codes.
							list = new ArrayList<Map<String,String>>();
							
							// getJSONArray throws when things is missing. The fields set above
							// stay filled, but the list is not rebuilt.
							JSONArray things = jsonItem.getJSONArray("things");
							for(int i = 0;i < things.length();i++){
								JSONObject thing = things.getJSONObject(i);
								String id = thing.optString("pkId");
								String tName = thing.optString("tName");
								String tNumber = thing.optString("tNumber");
								Map<String, String> map = new HashMap<String,String>();
								map.put("code", id);
								map.put("name", tName);
								map.put("tNumber", tNumber);
								list.add(map);
							}

							if(list != null){
								adapter = new Adapter(CaozuoActivity.this, list);
								lv_zc.setAdapter(adapter);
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
	 * Saves a new usage record with the mapped type code. adminId is always the logged-in user id
	 * from preferences, not the processor name shown. On 401 it exchanges the token and resends
	 * the same arguments once. On success it broadcasts a refresh and closes the screen.
	 */
	private void submitData( final String tDate,
			final String tCost, final String tContent, final String tRemark,
			final String tUserId, final String returnTime,
			final String thingIds) {

		AsyncHttpUtils client = new AsyncHttpUtils(CaozuoActivity.this);
		final String url = ContentLink.URL_PATH + "/phone/saveThingsUse.action";
		RequestParams params = new RequestParams();
		// typeInt was derived from the short label in onCreate. An unmapped label sends whatever
		// Dictionary returns for it.
		params.put("tUseType", typeInt);
		params.put("tDate", tDate);
		params.put("adminId", userId);
		params.put("tCost", tCost);
		params.put("tContent", tContent);
		params.put("tRemark", tRemark);
		params.put("tUserId", tUserId);
		params.put("returnTime", returnTime);
		params.put("thingIds", thingIds);
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();

				if(statusCode == 401 && !submitRetried){
					submitRetried = true;
					AsyncHttpUtils.ExchangeToken(CaozuoActivity.this);
					submitData(tDate,tCost,tContent,tRemark,tUserId,returnTime,thingIds);
				} else {
					submitRetried = false;
				}

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				submitRetried = false;
				if (statusCode == 200) {
					String retData = new String(responseBody);
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(retData);

						String return_status = jsonObject
								.getString("result");
						String return_info = jsonObject
								.getString("message");

						if (return_status
								.equalsIgnoreCase("10000001")) {
							ToastUtils.showToast(CaozuoActivity.this, "操作成功！");
							sendBroadcast();
							finish();
						} else {
							// On a non-success result the server's message is shown and the screen
							// stays open, so the user can submit again.
							ToastUtils.showToast(CaozuoActivity.this, return_info);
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
	 * Updates the loaded record (field id) with cost, content, remark, status and completion time.
	 * It has the same one-shot 401 retry as the other requests and, on result "10000001",
	 * broadcasts a refresh and closes.
	 */
	private void submitWeixiuData(final String tCost,final String tContent,final String tRemark,final String status,final String returnTime) {

		AsyncHttpUtils client = new AsyncHttpUtils(CaozuoActivity.this);
		final String url = ContentLink.URL_PATH + "/phone/updateThingsUse.action";
		RequestParams params = new RequestParams();
		params.put("tUseId", id);
		params.put("tCost", tCost);
		params.put("tContent", tContent);
		params.put("tRemark", tRemark);
		params.put("status", status);
		params.put("returnTime", returnTime);
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();

				if(statusCode == 401 && !submitWeixiuRetried){
					submitWeixiuRetried = true;
					AsyncHttpUtils.ExchangeToken(CaozuoActivity.this);
					submitWeixiuData(tCost,tContent,tRemark,status,returnTime);
				} else {
					submitWeixiuRetried = false;
				}

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				submitWeixiuRetried = false;
				if (statusCode == 200) {
					String retData = new String(responseBody);
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(retData);

						String return_status = jsonObject
								.getString("result");
						String return_info = jsonObject
								.getString("message");

						if (return_status
								.equalsIgnoreCase("10000001")) {
							ToastUtils.showToast(CaozuoActivity.this, "操作成功！");
							sendBroadcast();
							finish();
						} else {
							ToastUtils.showToast(CaozuoActivity.this, return_info);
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
	 * Restores the loaded record by sending only its tUseId. Unlike the other two submits, success
	 * only toasts and closes; no refresh broadcast is sent.
	 */
	private void submitHuanYuanData() {

		AsyncHttpUtils client = new AsyncHttpUtils(CaozuoActivity.this);
		final String url = ContentLink.URL_PATH + "/phone/backThingsUse.action";
		RequestParams params = new RequestParams();
		params.put("tUseId", id);
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();

				if(statusCode == 401 && !submitHuanYuanRetried){
					submitHuanYuanRetried = true;
					AsyncHttpUtils.ExchangeToken(CaozuoActivity.this);
					submitHuanYuanData();
				} else {
					submitHuanYuanRetried = false;
				}

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				submitHuanYuanRetried = false;
				if (statusCode == 200) {
					String retData = new String(responseBody);
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(retData);

						String return_status = jsonObject
								.getString("result");
						String return_info = jsonObject
								.getString("message");

						if (return_status
								.equalsIgnoreCase("10000001")) {
							ToastUtils.showToast(CaozuoActivity.this, "操作成功！");
							finish();
						} else {
							ToastUtils.showToast(CaozuoActivity.this, return_info);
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
	 * Copies the visible fields into the string fields and sends a subset of them: business date,
	 * cost, content, remark, the picked person's code (empty if none) and one second date, plus
	 * the joined asset codes.
	 */
	private void setValue(){
		jyr = txt_jyr.getText().toString();
		rq_type = txt_rq_type.getText().toString();
		rq_gh = txt_rq_gh.getText().toString();
		cl_name = txt_cl_name.getText().toString();
		hf_name = et_hf_name.getText().toString();
		bh_name = et_bh_name.getText().toString();
		bxr = txt_bxr.getText().toString();
		wx_type = txt_wx_type.getText().toString();
		wxwancheng = txt_wxwancheng.getText().toString();
		remark_name = et_remark_name.getText().toString();
		String rq = "";
		// The second date is the return date for borrow and the completion date for repair types;
		// every other type sends an empty string.
		if("借用".equals(type)){
			rq = rq_gh;
		}else if("维修".equals(type)||"已维修".equals(type)){
			rq = wxwancheng;
		}
		String ids = "";
		// Joins codes with a trailing comma and then drops the last character, so codes "7" and
		// "9" give "7,9,", then "7,9". This relies on list holding at least one row.
		for(Map<String,String> map : list){
			ids += map.get("code")+",";

		}
		ids = ids.substring(0, ids.length()-1);
		submitData(rq_type,hf_name,bh_name,remark_name,selUserValue==null?"":selUserValue.getCode(),rq,ids);
	}
	
	/**
	 * Sends an intent with this fixed action and no extras, so any receiver registered for it can
	 * reload.
	 */
	private void sendBroadcast(){
		Intent intent = new  Intent();
		intent.setAction("zicanglactivity.sx.broadcast.action");
		sendBroadcast(intent);
	}
	
	/**
	 * The flag enables or disables every input row and edit text. Detail mode also disables the
	 * business-date row and clears the hints, except the reporter's "（必填）". The arrow icons follow
	 * the enabled state of their rows, and the date row is shown in both modes.
	 */
	private void setIsEnable(boolean type) {
		layout_jyr.setEnabled(type);
		if(isAdd){
			layout_rq.setEnabled(type);
			layout_date.setVisibility(View.VISIBLE);
		}else{
			layout_date.setVisibility(View.VISIBLE);
			layout_rq.setEnabled(false);
			txt_jyr.setHint("");
			txt_rq_type.setHint("");
			txt_bm.setHint("");
			txt_rq_gh.setHint("");
			txt_cl_name.setHint("");
			et_hf_name.setHint("");
			et_bh_name.setHint("");
			txt_bxr.setHint("（必填）");
			txt_wx_type.setHint("");
			txt_wxwancheng.setHint("");
			et_remark_name.setHint("");

		}
		layout_bm.setEnabled(type);
		layout_rq_gh.setEnabled(type);
		layout_clname.setEnabled(type);
		layout_hf.setEnabled(type);
		layout_bh.setEnabled(type);
		layout_wxtype.setEnabled(type);
		if(!type){
			rightImg.setVisibility(View.GONE);

		}
		layout_wxwancheng.setEnabled(type);
		layout_remark.setEnabled(type);
		et_hf_name.setEnabled(type);
		et_bh_name.setEnabled(type);
		et_remark_name.setEnabled(type);
		layout_bxr.setEnabled(type);
		if(!layout_bxr.isEnabled())
			iv_bxr_jt.setVisibility(View.GONE);
		else
			iv_bxr_jt.setVisibility(View.VISIBLE);
		if(!layout_jyr.isEnabled()){
			iv_jyr_jt.setVisibility(View.GONE);
		}else{
			iv_jyr_jt.setVisibility(View.VISIBLE);
		}


	}
}
