/*
 * Drives one Android screen for four kinds of asset application, chosen by the code argument,
 * across several modes: new entry, draft editing, approval, already-approved view and archive
 * view. initView reads the arguments, lays out the form for the kind and mode, and may load
 * details through InitData or InitData2, which then set which widgets are visible and editable.
 * Submitting uploads attachments through FileUpload first; its handler then posts the form through
 * SubmitData or UpdateData. Approve, reject, relay and forward open dialogs or pickers whose
 * answers return through onActivityResult and end in Submit or ForwardData, while unsent new
 * entries are kept per user in SharedPreferences as Gson JSON.
 */
package cn.nj.suberbtechoa.apply.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.nj.suberbtechoa.BaseFragment;
import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.Dictionary;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.apply.ForwardDialogActivity;
import cn.nj.suberbtechoa.apply.SelectLeaderActivity;
import cn.nj.suberbtechoa.apply.XujieListActivity;
import cn.nj.suberbtechoa.apply.adapter.ReaderListAdapter;
import cn.nj.suberbtechoa.apply.adapter.ZicanAdapter;
import cn.nj.suberbtechoa.approval.MultipleListActivity;
import cn.nj.suberbtechoa.approval.RelayDialogActivity;
import cn.nj.suberbtechoa.approval.adapter.RelayListAdapter;
import cn.nj.suberbtechoa.archives.ReplyDialogActivity;
import cn.nj.suberbtechoa.assets.EditZiCanActivity;
import cn.nj.suberbtechoa.assets.ZicanGLActivity;
import cn.nj.suberbtechoa.file.FileSelectActivity;
import cn.nj.suberbtechoa.file.FileUpload;
import cn.nj.suberbtechoa.file.adapter.FileAdapter;
import cn.nj.suberbtechoa.file.adapter.ImageAdapter;
import cn.nj.suberbtechoa.model.ApplyInfoModule;
import cn.nj.suberbtechoa.model.Filepaths;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.FileUtil;
import cn.nj.suberbtechoa.utils.ImageType;
import cn.nj.suberbtechoa.utils.ReplyUtil;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.MyListView;
import cn.nj.suberbtechoa.widget.PopupMenu;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 申请
 */
@SuppressLint("SimpleDateFormat")
public class ShenQing_F extends BaseFragment implements OnClickListener {
    /**
     * Progress dialog built in initFileView and shown just before an upload starts. The handler
     * dismisses it when the upload reports an expired login, and SubmitData or UpdateData dismiss
     * it when their response arrives.
     */
    private Dialog progressDialog;
    /**
     * Root view, inflated once in onCreateView. Later calls return this same instance instead of
     * rebuilding it, so every view field below stays bound to it.
     */
    private View layout;
    // 申请布局
    private RelativeLayout relative, layout_archives;
    private LinearLayout layout_scroll, ll_operation;
    // 领用物品布局
    RelativeLayout layout_lingyongwp;
    private RelativeLayout rll_huizhi;
    private MyListView lvFile;
    // 附件图片
    private GridView gv;
    //申请类型
    private RelativeLayout layout_sqtype;
    //申请时间
    private RelativeLayout layout_sqtime;
    private RelativeLayout layout_neirong_title;
    //申请类型
    private TextView txt_sqtype_name;
    //申请时间
    private TextView txt_sqtime_name;
    private TextView txt_archives_name;
    //退库物品
    RelativeLayout rll_tkwp;
    // 上传附件按钮
    private RelativeLayout add_image;
    private RelativeLayout add_file;
    /**
     * Uploads attachments to phone/apply_file_up.action and reports back through handler. Its
     * upload count is lowered by size whenever a submit or update fails after the upload.
     */
    private FileUpload fileUpload;
    /**
     * Attachments are kept in two lists: imageList for pictures and fileList for other files, each
     * capped at five by its add button. Entries loaded from the server carry a String path, while
     * ones picked on the device carry a Uri; the handler relies on that difference to tell already
     * stored files from new ones.
     */
    private List<Filepaths> imageList;
    private List<Filepaths> fileList;
    private ImageAdapter imageAdapter;
    private FileAdapter fileAdapter;

    private MyListView lvShenPi, lv2;

    /**
     * Rows for the two history adapters: relayData keeps only approver entries that have a
     * non-empty opinion, readerData keeps one row per reader.
     */
    private List<Map<String, String>> relayData, readerData;
    private RelayListAdapter adapter;
    private ReaderListAdapter readeradapter;
    private MyListView lv_zican;
    private RelativeLayout btn_add_zc;
    private TextView tv_zican;
    private ImageView iv_jt_wp;
    private RelativeLayout rll1, rllForward, rl_menu;
    RelativeLayout rllOK, rllAgree, rllReject, rll_send_pson_name, rllSelectLeader, rllRelay, rllTime;
    TextView txtPson, txtDept, txtTime, txtLeaderName;
    private TextView tv_zc_title, txt_yuanyin, txt_get_label;
    TextView txt_tkwp_label, txt_tkwp, txt_send_pson_name;
    EditText etGet, etYuanyin, etBeizhu;
    LinearLayout rll_leader_name, ll_apply_discharge;

    private RelativeLayout layout_zc, layout_zc_wp;
    TextView tv_zc;
    /**
     * Selected assets, each map holding name and code. It is replaced rather than edited by the
     * asset picker result, draft restore and the detail loaders, and each replacement is followed
     * by setting a new ZicanAdapter on lv_zican.
     */
    private List<Map<String, String>> zichanList;
    RelativeLayout rll_yuanyin_name;
    private TextView tv_value_type;
    RelativeLayout layout_beizhu;
    private ZicanAdapter zichanAdapter;
    ImageView iv_tk, iv_arrow;

    private FrameLayout.LayoutParams lp;
    private ScrollView scrollview;

    Button btn_apply_discharge;

    /**
     * Kind code from the arguments. It is compared with Dictionary.LINGYONG, JIEYONG, TUIKU and
     * GUIHUAN to choose labels, required fields, the draft key and the asset rules.
     */
    private String codeItem;

    PopupMenu popupMenu;

    /**
     * Cleared whenever the archive picker result is handled; handed to Submit when an approval is
     * sent.
     */
    private String cundangId;

    /**
     * Current user id read from the myuser preferences; it is also the name of the preferences
     * file that holds this user's drafts.
     */
    private String pkId;

    /**
     * Group id taken from the detail response; sent with a renewal submit and passed to the
     * renewal list screen.
     */
    String groupId;

    /**
     * Names chosen as archive recipients in the approve dialog, comma-joined by listToString;
     * shown again when the dialog reopens and passed to Submit.
     */
    private String strLeaderName;

    /**
     * Archive picker selection, names and codes in matching order. initView seeds each with the
     * user from the arguments, the approve dialog's cancel empties both, and the picker result
     * replaces them.
     */
    List<String> psonNamesArr = new ArrayList<String>(), usrCodesList = new ArrayList<String>();

    /**
     * Millisecond value the date picker opens at; set to the load time in initView and then to
     * each time the user picks.
     */
    long gLTime = 0;
    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * Last borrow time from the detail response. InitData compares it with today to decide whether
     * the renewal entry is offered in the menu; the text 0 always leaves it out.
     */
    String lastE_time;
    /**
     * Request codes for startActivityForResult. onActivityResult compares some of them as
     * literals, and the values 1000 and 2000 are also used by the relay dialog and by file
     * selection, so those results are told apart by their result codes.
     */
    private int requestCode = 100;
    private int requestCode2 = 700;
    private int requestCode3 = 1000;
    private int requestCode4 = 2000;
    private int requestCode5 = 3000;

    private final int SELECTFILE = 2000;

    /**
     * Argument values kept for submitting. strTitle is sent as apply_name and mapped to
     * apply_type, gApplyID identifies the application, gShenpiPson is the name shown in the
     * approve and reject dialogs, gUsrCode goes out as emp_code in Submit and is checked against
     * archive picks, and strApplyFlag may switch the mode in initView.
     */
    String strTitle = "", gApplyID = "", gShenpiPson = "", gUsrCode = "", strApplyFlag = "";

    /**
     * Screen mode from the arguments, possibly overridden by strApplyFlag. ADD and UPDATE allow
     * editing and are the only modes in which the upload handler submits; SHENGPI, YISHENGPI and
     * CUNDANG load a record for approval or viewing.
     */
    private String caozuo_type = "";

    /**
     * Form values captured when OK is tapped and read later by the upload handler. gTuiku also
     * holds the comma-joined asset codes built by checkZican, the relay button or the renewal
     * path, and Submit sends it as apply_goodIds.
     */
    String gLingYong = "", gTuiku = "", gGuiHuanTime = "", gShiyou = "", gBeizhu = "";

    /**
     * isDischarge becomes true only after a successful revoke and travels in the content
     * broadcast. isWorkFlow picks the userDefined save endpoints and hides the approver choice;
     * isApprovalWorkFlow picks the userDefined approval endpoint and hides the relay button.
     */
    Boolean isDischarge = false, isWorkFlow, isApprovalWorkFlow;

    /**
     * gEmpCode and gEmpName are the applicant from the detail response, gEndTime its return time,
     * gPsonCode and gPsonName the user from the arguments, and gLeaderCode the chosen approver or
     * archive codes, comma-joined.
     */
    String gEmpCode, gEmpName, gEndTime, gPsonCode = "", gPsonName = "", gLeaderCode = "";

    String strCurTime;

    String gCurTime = "";

    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat sf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * One holder reused for every draft write. Its contentN slots mean different fields for each
     * kind, and the order used in saveData must match the order read in getDataFromSP.
     */
    ApplyInfoModule applyInfoModule;

    private ReplyUtil replyUtil;

    /**
     * Kind titles for which the receipt button may show. As initialised it holds no entries, so
     * the loop in InitData2 finds no match and hides the button.
     */
    private String[] isHuiZhi = new String[0];

    /**
     * Set by xujie when the user starts a renewal from the menu. It adds a check against the
     * current return date in the date picker, makes OK rebuild gTuiku, and makes the handler post
     * a new application with groupId instead of updating the existing one.
     */
    private boolean isXujie = false;

    // 是否能多次借用 1为可以多次借用 0为不可以多次借用
    private String multBorrow = "0";
    /**
     * A value of 1 from the arguments turns isDo off, so both attachment adapters start read-only.
     */
    private int type = 0;

    private boolean isDo = true;

    /**
     * Number of attachments handed to the last upload; subtracted from the uploader's count when
     * the following submit or update fails.
     */
    private int size = 0;
    /**
     * One flag per request. Each is set just before the single retry that follows a 401 token
     * exchange and reset on any success or other failure, so a second 401 in a row is not retried.
     */
    private boolean initRetried = false;
    private boolean submitDataRetried = false;
    private boolean updateRetried = false;
    private boolean submitRetried = false;
    private boolean forwardRetried = false;
    private boolean init2Retried = false;
    private boolean dischargeRetried = false;

    String apply_goodNames;

    /**
     * 设置控件是否可用
     *
     * @param flag
     */
    private void setEnable(boolean flag) {
        // Enables or disables the inputs, then derives every hint and arrow from the resulting
        // enabled state rather than from flag. Read-only screens therefore show empty
        // placeholders, and editable ones show the required-field text for the current kind.
        etGet.setEnabled(flag);
        rll_tkwp.setEnabled(flag);
        rllTime.setEnabled(flag);
        etYuanyin.setEnabled(flag);
        etBeizhu.setEnabled(flag);
        btn_add_zc.setEnabled(flag);
        rllSelectLeader.setEnabled(flag);
        if (!etBeizhu.isEnabled()) {
            etBeizhu.setHint("");
        } else {
            etBeizhu.setHint("请输入备注");
        }
        if (Dictionary.LINGYONG.equals(codeItem)) {
            if (!etGet.isEnabled()) {
                etGet.setHint("");
            } else {
                etGet.setHint("请输入领用物品(必填)");
            }
            if (!etYuanyin.isEnabled()) {
                etYuanyin.setHint("");
            } else {
                etYuanyin.setHint("请输入领用事由(必填)");
            }
        } else if (Dictionary.JIEYONG.equals(codeItem)) {
            if (!etGet.isEnabled()) {
                etGet.setHint("");
            } else {

                etGet.setHint("请输入借用物品(必填)");
            }
            if (!etYuanyin.isEnabled()) {
                etYuanyin.setHint("");
            } else {

                etYuanyin.setHint("请输入借用事由(必填)");
            }
        } else if (Dictionary.TUIKU.equals(codeItem)) {
            if (!etYuanyin.isEnabled()) {
                etYuanyin.setHint("");
            } else {
                etYuanyin.setHint("请输入退库事由(必填)");
            }
        } else if (Dictionary.GUIHUAN.equals(codeItem)) {
            if (!etYuanyin.isEnabled()) {
                etYuanyin.setHint("");
            } else {
                etYuanyin.setHint("请输入归还事由(必填)");
            }
        }
        // Each arrow follows its row's enabled state; INVISIBLE keeps the icon's space, so the row
        // layout does not shift when it hides.
        if (!rll_tkwp.isEnabled()) {
            iv_tk.setVisibility(View.INVISIBLE);
        } else {
            iv_tk.setVisibility(View.VISIBLE);
        }

        if (!btn_add_zc.isEnabled()) {
            iv_jt_wp.setVisibility(View.INVISIBLE);
        } else {
            iv_jt_wp.setVisibility(View.VISIBLE);
        }

        if (!rllSelectLeader.isEnabled()) {
            iv_arrow.setVisibility(View.INVISIBLE);
        } else {
            iv_arrow.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built only when layout is still null; a later onCreateView returns the
        // existing view as it is, without reading arguments or loading data again.
        if (layout != null) {
        } else {
            applyInfoModule = new ApplyInfoModule();
            layout = inflater.inflate(R.layout.activity_shenqing_f, container, false);
            SharedPreferences sp = this.getActivity().getSharedPreferences("myuser", Context.MODE_PRIVATE);
            pkId = sp.getString("my_user_id", "");
            // initView runs first because it reads the arguments that set codeItem and
            // caozuo_type. It may start a detail request whose callback uses the lists and
            // adapters created by initFileView; that callback arrives later on the main thread,
            // after both methods have finished.
            initView();// 初始化布局
            initFileView();
            // Draft restore runs after initFileView, so the restored asset list and adapter
            // replace the empty ones initFileView just set up.
            if (Dictionary.SHENGQINGTYPE_ADD.equals(caozuo_type)) {
                getDataFromSP();

            }
        }
        return layout;
    }

    /**
     * 初始化布局
     */
    private void initView() {
        ImageView img_back = (ImageView) layout.findViewById(R.id.imgBack);

        img_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // In ADD mode back goes through saveData, which stores or removes the draft and
                // then closes the screen; in every other mode back only closes.
                if (Dictionary.SHENGQINGTYPE_ADD.equals(caozuo_type)) {
                    saveData();
                } else {
                    getActivity().finish();
                }

            }
        });

        // 获取传递过来的值
        Bundle bundle = getArguments();
        String strPson = "", strDept = "";
        if (bundle != null) {
            strPson = bundle.getString("person");
            gPsonCode = bundle.getString("person_code");
            gPsonName = bundle.getString("person_name");
            // The user from the arguments seeds the archive picker lists, so that picker opens
            // with this entry already listed.
            psonNamesArr.add(gPsonName);
            usrCodesList.add(gPsonCode);
            strDept = bundle.getString("deptment");
            codeItem = bundle.getString("code");
            strTitle = bundle.getString("title");
            caozuo_type = bundle.getString("caozuo_type");
            isWorkFlow = bundle.getBoolean("isWorkFlow");
            isApprovalWorkFlow = bundle.getBoolean("isApprovalWorkFlow");
            String strApplyID = bundle.getString("apply_id");
            gApplyID = strApplyID;
            strApplyFlag = bundle.getString("apply_flag");
            if (TextUtils.isEmptyString(strApplyFlag)) {
                strApplyFlag = "";
            }
            gShenpiPson = bundle.getString("shenpi_usr");
            gUsrCode = bundle.getString("usr_code");
            // type 1 marks a read-only start: isDo false is later passed to both attachment
            // adapters in initFileView.
            type = bundle.getInt("type");
            if (type == 1) {
                isDo = false;
            }

        }

        // gCurTime is this moment formatted to whole seconds; parsing it back gives gLTime without
        // the milliseconds, which becomes the picker's starting value.
        Date date = new Date();
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        gCurTime = format.format(date);

        try {
            gLTime = format.parse(gCurTime).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        rll_send_pson_name = (RelativeLayout) layout.findViewById(R.id.rll_send_pson_name);// 转发人Layout
        // apply_flag overrides the mode argument: 1 opens the record for approval, 2 as already
        // approved, and any other value keeps caozuo_type as passed.
        if ("1".equalsIgnoreCase(strApplyFlag)) {
            caozuo_type = Dictionary.SHENGQINGTYPE_SHENGPI;
        } else if ("2".equalsIgnoreCase(strApplyFlag)) {
            caozuo_type = Dictionary.SHENGQINGTYPE_YISHENGPI;
        }
        txt_send_pson_name = (TextView) layout.findViewById(R.id.txt_send_pson_name);// 转发人
        relative = (RelativeLayout) layout.findViewById(R.id.relative);
        // Kept so InitData can give this container a 60 dp bottom margin when the revoke bar is
        // shown.
        lp = (FrameLayout.LayoutParams) relative.getLayoutParams();
        // 申请类型
        layout_archives = (RelativeLayout) layout.findViewById(R.id.layout_archives);
        layout_neirong_title = (RelativeLayout) layout.findViewById(R.id.layout_neirong_title);
        txt_archives_name = (TextView) layout.findViewById(R.id.txt_archives_name);
        rll1 = (RelativeLayout) layout.findViewById(R.id.rll1);
        layout_sqtype = (RelativeLayout) layout.findViewById(R.id.layout_sqtype);
        layout_sqtime = (RelativeLayout) layout.findViewById(R.id.layout_sqtime);
        txt_sqtype_name = (TextView) layout.findViewById(R.id.txt_sqtype_name);
        txt_sqtime_name = (TextView) layout.findViewById(R.id.txt_sqtime_name);

        scrollview = (ScrollView) layout.findViewById(R.id.scrollview);
        layout_scroll = (LinearLayout) layout.findViewById(R.id.layout_scroll);
        ll_operation = (LinearLayout) layout.findViewById(R.id.ll_operation);

        // 申请主题
        TextView txt_title = (TextView) layout.findViewById(R.id.txt_title);
        txt_title.setText(strTitle);
        txtPson = (TextView) layout.findViewById(R.id.txt_apply_name);// 申请人姓名
        txtPson.setText(strPson);
        txtDept = (TextView) layout.findViewById(R.id.txt_depmnt_name);// 申请人部门
        txtDept.setText(strDept);

        layout_lingyongwp = (RelativeLayout) layout.findViewById(R.id.layout_lingyongwp);// 领用物品layout
        txt_get_label = (TextView) layout.findViewById(R.id.txt_get_label);
        etGet = (EditText) layout.findViewById(R.id.et_get);// 领用物品
        rll_tkwp = (RelativeLayout) layout.findViewById(R.id.rll_tkwp);// 退库物品
        txt_tkwp_label = (TextView) layout.findViewById(R.id.txt_tkwp_label);
        txt_tkwp = (TextView) layout.findViewById(R.id.txt_tkwp);
        iv_tk = (ImageView) layout.findViewById(R.id.iv_tk);
        rllTime = (RelativeLayout) layout.findViewById(R.id.rll_time);// 时间
        rllTime.setOnClickListener(this);
        txtTime = (TextView) layout.findViewById(R.id.txt_time);// 归还时间
        rll_yuanyin_name = (RelativeLayout) layout.findViewById(R.id.rll_yuanyin_name);// 事由
        rll_yuanyin_name.setOnClickListener(this);
        txt_yuanyin = (TextView) layout.findViewById(R.id.txt_yuanyin);// 事由
        etYuanyin = (EditText) layout.findViewById(R.id.et_yuanying);// 事由输入框
        layout_beizhu = (RelativeLayout) layout.findViewById(R.id.layout_beizhu);// 备注layout
        etBeizhu = (EditText) layout.findViewById(R.id.et_checkin_beizhu);// 备注
        rll_leader_name = (LinearLayout) layout.findViewById(R.id.rll_leader_name);
        rllSelectLeader = (RelativeLayout) layout.findViewById(R.id.rll_select_leader);
        rllSelectLeader.setOnClickListener(this);
        // New entries under a workflow hide the approver row, because the workflow save sends no
        // apply_passer_code.
        if (Dictionary.SHENGQINGTYPE_ADD.equals(caozuo_type) && isWorkFlow) {
            rll_leader_name.setVisibility(View.GONE);
        }
        txtLeaderName = (TextView) layout.findViewById(R.id.tv_value_type);// 审批人姓名
        iv_arrow = (ImageView) layout.findViewById(R.id.iv_arrow);

        layout_zc = (RelativeLayout) layout.findViewById(R.id.layout_zc);
        layout_zc_wp = (RelativeLayout) layout.findViewById(R.id.layout_zc_wp);

        btn_add_zc = (RelativeLayout) layout.findViewById(R.id.rll_select_zc);// 选择资产
        btn_add_zc.setOnClickListener(this);
        tv_zc_title = (TextView) layout.findViewById(R.id.tv_zc_title);// 资产title
        tv_zican = (TextView) layout.findViewById(R.id.tv_zican);
        iv_jt_wp = (ImageView) layout.findViewById(R.id.iv_jt_wp);
        lv_zican = (MyListView) layout.findViewById(R.id.lv_zican);// 资产listview
        lv_zican.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping an asset opens its edit screen by code with isAdd false; no result is
                // expected back.
                Map<String, String> map = zichanList.get(position);
                String code = map.get("code");

                Intent intent = new Intent(getActivity(), EditZiCanActivity.class);
                intent.putExtra("isAdd", false);
                intent.putExtra("id", code);
                startActivity(intent);
            }
        });

        lvShenPi = (MyListView) layout.findViewById(R.id.lv_shenpi);
        lv2 = (MyListView) layout.findViewById(R.id.lv_cundang);

        rllOK = (RelativeLayout) layout.findViewById(R.id.rll_ok);
        rllOK.setOnClickListener(this);
        rllForward = (RelativeLayout) layout.findViewById(R.id.rl_forward);
        rllForward.setOnClickListener(this);
        rllForward.setVisibility(View.GONE);

        rl_menu = (RelativeLayout) layout.findViewById(R.id.rl_menu);
        rl_menu.setOnClickListener(this);
        rl_menu.setVisibility(View.GONE);

        rll_huizhi = (RelativeLayout) layout.findViewById(R.id.rll_huizhi);
        rll_huizhi.setOnClickListener(this);
        rll_huizhi.setVisibility(View.GONE);

        rllAgree = (RelativeLayout) layout.findViewById(R.id.rll_agree);
        rllAgree.setOnClickListener(this);

        rllReject = (RelativeLayout) layout.findViewById(R.id.rll_reject);
        rllReject.setOnClickListener(this);

        rllRelay = (RelativeLayout) layout.findViewById(R.id.rll_reforward_relay);
        rllRelay.setOnClickListener(this);

        // The relay button appears only without an approval workflow.
        if (!isApprovalWorkFlow) {
            rllRelay.setVisibility(View.VISIBLE);
        } else {
            rllRelay.setVisibility(View.GONE);
        }

        // The approval history section starts hidden; the detail loaders show it only when at
        // least one approver left an opinion.
        layout.findViewById(R.id.rll_section_2).setVisibility(View.GONE);

        // Layout per kind: LINGYONG asks for goods and a reason, JIEYONG adds a return date, and
        // TUIKU and GUIHUAN hide the goods text in favour of the asset list section with a
        // required selection.
        if (Dictionary.LINGYONG.equals(codeItem)) {
            rllTime.setVisibility(View.GONE);
            rll_tkwp.setVisibility(View.GONE);
            txt_get_label.setText("领用物品:");
            txt_yuanyin.setText("领用事由:");
            etGet.setHint("请输入领用物品(必填)");
            etYuanyin.setHint("请输入领用事由(必填)");
            layout_zc.setVisibility(View.GONE);
        } else if (Dictionary.JIEYONG.equals(codeItem)) {
            rllTime.setVisibility(View.VISIBLE);
            rll_tkwp.setVisibility(View.GONE);
            txt_get_label.setText("借用物品:");
            txt_yuanyin.setText("借用事由:");
            etGet.setHint("请输入借用物品(必填)");
            etYuanyin.setHint("请输入借用事由(必填)");
            layout_zc.setVisibility(View.GONE);
        } else if (Dictionary.TUIKU.equals(codeItem)) {
            rll_tkwp.setVisibility(View.GONE);
            txt_tkwp_label.setText("退库物品:");
            txt_tkwp.setHint("请选择退库物品(必填)");
            layout_lingyongwp.setVisibility(View.GONE);
            rllTime.setVisibility(View.GONE);
            txt_yuanyin.setText("退库事由:");
            etYuanyin.setHint("请输入退库事由(必填)");
            layout_zc.setVisibility(View.VISIBLE);
            tv_zc_title.setText("退库物品:");
            tv_zican.setHint("请选择退库物品(必填)");
        } else if (Dictionary.GUIHUAN.equals(codeItem)) {
            rll_tkwp.setVisibility(View.GONE);
            txt_tkwp_label.setText("归还物品:");
            txt_tkwp.setHint("请选择归还物品(必填)");
            txt_yuanyin.setText("归还事由:");
            etYuanyin.setHint("请输入归还事由(必填)");
            layout_lingyongwp.setVisibility(View.GONE);
            rllTime.setVisibility(View.GONE);
            layout_zc.setVisibility(View.VISIBLE);
            tv_zc_title.setText("归还物品:");
            tv_zican.setHint("请选择归还物品(必填)");
        }
        if(Dictionary.SHENGQINGTYPE_ADD.equals(caozuo_type)){
            // A new entry has no stored type, time or forwarder yet, so those header rows stay
            // hidden.
            layout_sqtype.setVisibility(View.GONE);
            layout_sqtime.setVisibility(View.GONE);
            rll_send_pson_name.setVisibility(View.GONE);
        }
        // Approval mode keeps the operation bar and loads the record. Every other mode hides that
        // bar and gives the scroll view full-size params with zero margins, then loads according
        // to its mode.
        if (Dictionary.SHENGQINGTYPE_SHENGPI.equals(caozuo_type)) {
            layout_neirong_title.setVisibility(View.VISIBLE);
            rllOK.setVisibility(View.GONE);
            rll1.setVisibility(View.GONE);
            InitData(gApplyID);
        } else {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.setMargins(0, 0, 0, 0);
            scrollview.setLayoutParams(lp);
            ll_operation.setVisibility(View.GONE);
            if (Dictionary.SHENGQINGTYPE_UPDATE.equals(caozuo_type)) {//草稿
                // UPDATE loads a saved application; InitData later decides from its status whether
                // it stays editable.
                InitData(gApplyID);
            } else if (Dictionary.SHENGQINGTYPE_YISHENGPI.equals(caozuo_type)) {
                rllOK.setVisibility(View.GONE);
                rll1.setVisibility(View.GONE);
                InitData(gApplyID);
            } else if (Dictionary.SHENGQINGTYPE_CUNDANG.equals(caozuo_type)) {
                layout_neirong_title.setVisibility(View.VISIBLE);
                // returnValue must build replyUtil before any reply result arrives, so it runs
                // before the archive details are requested.
                returnValue();
                rllOK.setVisibility(View.GONE);
                InitData2(gApplyID, gPsonCode);
            }
        }
        // The revoke button is made visible only by InitData, for an application that is still
        // pending in ADD or UPDATE mode.
        btn_apply_discharge = (Button) layout.findViewById(R.id.btn_apply_discharge);
        ll_apply_discharge = (LinearLayout) layout.findViewById(R.id.ll_apply_discharge);
        btn_apply_discharge.setOnClickListener(this);

    }

    /**
     * Called by the back button in ADD mode. If every text field is empty and no asset is chosen,
     * the draft key for this kind is set to null, which removes it; otherwise the fields are
     * written into applyInfoModule and stored as JSON under that key. The screen closes in both
     * cases.
     */
    private void saveData() {
        String get, tkwp, time, yuanyin, beizhu, leader_name;
        get = etGet.getText().toString().trim();// 领用物品

        tkwp = txt_tkwp.getText().toString().trim();// 退库物品

        time = txtTime.getText().toString().trim();// 归还时间

        yuanyin = etYuanyin.getText().toString().trim();// 事由

        beizhu = etBeizhu.getText().toString().trim();// 备注

        leader_name = txtLeaderName.getText().toString().trim();// 审批领导
        if (get.equalsIgnoreCase("") && tkwp.equalsIgnoreCase("") && time.equalsIgnoreCase("") && yuanyin.equalsIgnoreCase("") && beizhu.equalsIgnoreCase("")
                && zichanList.size() <= 0 && leader_name.equalsIgnoreCase("")) {
            if (get.equalsIgnoreCase("") && tkwp.equalsIgnoreCase("") && time.equalsIgnoreCase("") && yuanyin.equalsIgnoreCase("") && beizhu.equalsIgnoreCase("")
                    && leader_name.equalsIgnoreCase("")) {
                // Drafts live in a preferences file named after the user id, with one key per
                // kind.
                SharedPreferences sp = this.getActivity().getSharedPreferences(pkId, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                if (Dictionary.LINGYONG.equals(codeItem)) {
                    editor.putString("lingyong", null).commit();
                } else if (Dictionary.TUIKU.equals(codeItem)) {
                    editor.putString("tuiku", null).commit();
                } else if (Dictionary.JIEYONG.equals(codeItem)) {
                    editor.putString("jieyong", null).commit();
                } else if (Dictionary.GUIHUAN.equals(codeItem)) {
                    editor.putString("guihuan", null).commit();
                }
            }
            getActivity().finish();
            return;
        } else {
            // finish only schedules the close, so the preferences write below still runs while the
            // activity is present.
            getActivity().finish();
            SharedPreferences sp = this.getActivity().getSharedPreferences(pkId, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            if (Dictionary.LINGYONG.equals(codeItem)) {
                // Slot order for LINGYONG, mirrored in getDataFromSP: goods, reason, remark,
                // approver name, approver code.
                applyInfoModule.setContent1(get);
                applyInfoModule.setContent2(yuanyin);
                applyInfoModule.setContent3(beizhu);
                applyInfoModule.setContent4(leader_name);
                applyInfoModule.setContent5(gLeaderCode);
                String json = new Gson().toJson(applyInfoModule);
                editor.putString("lingyong", json).commit();
            } else if (Dictionary.TUIKU.equals(codeItem)) {

                // TUIKU and GUIHUAN have no goods text: reason, remark, approver name, approver
                // code, plus the asset list. Slot 6, which getDataFromSP reads into gTuiku, holds
                // the joined codes only if checkZican ran earlier.
                applyInfoModule.setContent1(yuanyin);
                applyInfoModule.setContent2(beizhu);
                applyInfoModule.setContent3(leader_name);
                applyInfoModule.setContent4(gLeaderCode);
                applyInfoModule.setList(zichanList);
                String json = new Gson().toJson(applyInfoModule);
                editor.putString("tuiku", json).commit();
            } else if (Dictionary.JIEYONG.equals(codeItem)) {

                // JIEYONG stores goods, return date, reason, remark, approver name and approver
                // code in slots 1 to 6.
                applyInfoModule.setContent1(get);
                applyInfoModule.setContent2(time);
                applyInfoModule.setContent3(yuanyin);
                applyInfoModule.setContent4(beizhu);
                applyInfoModule.setContent5(leader_name);
                applyInfoModule.setContent6(gLeaderCode);
                String json = new Gson().toJson(applyInfoModule);
                editor.putString("jieyong", json).commit();
            } else if (Dictionary.GUIHUAN.equals(codeItem)) {

                applyInfoModule.setContent1(yuanyin);
                applyInfoModule.setContent2(beizhu);
                applyInfoModule.setContent3(leader_name);
                applyInfoModule.setContent4(gLeaderCode);
                applyInfoModule.setList(zichanList);
                String json = new Gson().toJson(applyInfoModule);
                editor.putString("guihuan", json).commit();
            }
        }
    }

    private void getDataFromSP() {
        // Restores the draft for the current kind, reading the slots in the order saveData wrote
        // them. A missing key yields the empty string, which Gson parses to null, so the form
        // stays blank.
        SharedPreferences sp = this.getActivity().getSharedPreferences(pkId, Context.MODE_PRIVATE);
        if (Dictionary.LINGYONG.equals(codeItem)) {
            String json = sp.getString("lingyong", "");
            ApplyInfoModule module = new Gson().fromJson(json, ApplyInfoModule.class);
            if (module != null) {
                etGet.setText(module.getContent1());
                etYuanyin.setText(module.getContent2());
                etBeizhu.setText(module.getContent3());
                txtLeaderName.setText(module.getContent4());
                gLeaderCode = module.getContent5();
            }
        } else if (Dictionary.TUIKU.equals(codeItem)) {
            String json = sp.getString("tuiku", "");
            ApplyInfoModule module = new Gson().fromJson(json, ApplyInfoModule.class);
            if (module != null) {
                etYuanyin.setText(module.getContent1());
                etBeizhu.setText(module.getContent2());
                txtLeaderName.setText(module.getContent3());
                gLeaderCode = module.getContent4();
                // The stored asset list replaces the empty one from initFileView and gets a fresh
                // adapter; slot 6 brings back the joined asset codes.
                zichanList = module.getList();
                zichanAdapter = new ZicanAdapter(getActivity(), zichanList, true);
                lv_zican.setAdapter(zichanAdapter);
                gTuiku = module.getContent6();
            }
        } else if (Dictionary.JIEYONG.equals(codeItem)) {
            String json = sp.getString("jieyong", "");
            ApplyInfoModule module = new Gson().fromJson(json, ApplyInfoModule.class);
            if (module != null) {

                etGet.setText(module.getContent1());
                txtTime.setText(module.getContent2());
                etYuanyin.setText(module.getContent3());
                etBeizhu.setText(module.getContent4());
                txtLeaderName.setText(module.getContent5());
                gLeaderCode = module.getContent6();
            }
        } else if (Dictionary.GUIHUAN.equals(codeItem)) {
            String json = sp.getString("guihuan", "");
            ApplyInfoModule module = new Gson().fromJson(json, ApplyInfoModule.class);
            if (module != null) {
                etYuanyin.setText(module.getContent1());
                etBeizhu.setText(module.getContent2());
                txtLeaderName.setText(module.getContent3());
                gLeaderCode = module.getContent4();
                zichanList = module.getList();
                zichanAdapter = new ZicanAdapter(getActivity(), zichanList, true);
                lv_zican.setAdapter(zichanAdapter);
                gTuiku = module.getContent6();
            }
        }
    }

    /**
     * 上传附件
     */
    private void initFileView() {
        // strCurTime, this moment to seconds, is the lower bound the date picker checks against.
        // dateTimeCompare parses it with a date-only pattern, so its time part is ignored and
        // today itself is accepted.
        Date date = new Date();
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        strCurTime = format.format(date);

        progressDialog = new Dialog(getActivity(), R.style.progress_dialog);
        progressDialog.setContentView(R.layout.dialog_progress);
        progressDialog.setCancelable(true);
        progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        TextView msg = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
        msg.setText("努力提交中");


        // The uploader reports back through handler, which continues the submit once the files are
        // stored.
        fileUpload = new FileUpload(getActivity(), handler, "phone/apply_file_up.action");
        imageList = new ArrayList<Filepaths>();//图片
        gv = (GridView) layout.findViewById(R.id.gv_image);
        // isDo, false when type was 1, makes both adapters start read-only; InitData, xujie and
        // xujieUpdate switch them later.
        imageAdapter = new ImageAdapter(getActivity(), imageList, isDo);
        gv.setAdapter(imageAdapter);
        fileList = new ArrayList<Filepaths>();//附件
        lvFile = (MyListView) layout.findViewById(R.id.lv_file);
        fileAdapter = new FileAdapter(getActivity(), fileList, isDo);
        lvFile.setAdapter(fileAdapter);

        // An empty asset list exists from the start, so saveData and checkZican can read its size
        // before anything is picked.
        zichanList = new ArrayList<Map<String, String>>();
        zichanAdapter = new ZicanAdapter(getActivity(), zichanList, true);
        lv_zican.setAdapter(zichanAdapter);

        add_image = (RelativeLayout) layout.findViewById(R.id.btn_add_image);
        add_image.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Five pictures at most; a sixth tap shows a toast instead of the picture chooser.
                if (imageList.size() >= 5) {
                    ToastUtils.showToast(getActivity(), getResources().getString(R.string.image_full));
                    return;
                }
                setPicDialog(getActivity(), "上传图片");
            }
        });

        add_file = (RelativeLayout) layout.findViewById(R.id.btn_add_file);
        add_file.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (fileList.size() >= 5) {
                    ToastUtils.showToast(getActivity(), getResources().getString(R.string.file_full));
                    return;
                }
                // Files come from FileSelectActivity and return under SELECTFILE.
                Intent intent = new Intent(getActivity(), FileSelectActivity.class);
                intent.putExtra("type", 1);
                startActivityForResult(intent, SELECTFILE);

            }
        });
    }

    /**
     * Validates the asset list and, when it passes, joins the codes into gTuiku. With isShenqi
     * true, from the OK button, TUIKU and GUIHUAN need at least one asset. With false, from
     * approve and relay, LINGYONG and JIEYONG need one, and an empty list also opens the asset
     * picker so one can be chosen. A failed rule shows a toast and returns false.
     */
    private boolean checkZican(boolean isShenqi) {
        if (isShenqi) {
            if (Dictionary.TUIKU.equals(codeItem)) {
                if (zichanList == null || zichanList.size() == 0) {
                    // 提示
                    ToastUtils.showToast(getActivity(), "退库物品不能为空！");
                    return false;
                }
            } else if (Dictionary.GUIHUAN.equals(codeItem)) {
                if (zichanList == null || zichanList.size() == 0) {
                    // 提示
                    ToastUtils.showToast(getActivity(), "归还物品不能为空！");
                    return false;
                }
            }
        } else if (Dictionary.LINGYONG.equals(codeItem)) {
            if (zichanList == null || zichanList.size() == 0) {
                // 提示
                ToastUtils.showToast(getActivity(), "资产信息不能为空！");
                Intent intent = new Intent(getActivity(), ZicanGLActivity.class);
                // Same picker extras as the select-asset button in onClick.
                if (Dictionary.SHENGQINGTYPE_YISHENGPI.equals(caozuo_type) || Dictionary.SHENGQINGTYPE_SHENGPI.equals(caozuo_type)) {
                    intent.putExtra("caozuo_type", Dictionary.ZICANCAOZUO_TYPE_SELECT);
                    intent.putExtra("tuiku_guihuan", "闲置");
                    intent.putExtra("isALL", true);
                } else {
                    intent.putExtra("caozuo_type", Dictionary.ZICANCAOZUO_TYPE_TUIKUGUIHUANSELECT);
                    intent.putExtra("tuiku_guihuan", Dictionary.TUIKU.equals(codeItem) ? "领用" : "借用");
                }
                startActivityForResult(intent, requestCode3);
                return false;
            }
        } else if (Dictionary.JIEYONG.equals(codeItem)) {
            if (zichanList == null || zichanList.size() == 0) {
                // 提示
                ToastUtils.showToast(getActivity(), "资产信息不能为空！");
                Intent intent = new Intent(getActivity(), ZicanGLActivity.class);
                if (Dictionary.SHENGQINGTYPE_YISHENGPI.equals(caozuo_type) || Dictionary.SHENGQINGTYPE_SHENGPI.equals(caozuo_type)) {
                    intent.putExtra("caozuo_type", Dictionary.ZICANCAOZUO_TYPE_SELECT);
                    intent.putExtra("tuiku_guihuan", "闲置");
                    intent.putExtra("isALL", true);
                } else {
                    intent.putExtra("caozuo_type", Dictionary.ZICANCAOZUO_TYPE_TUIKUGUIHUANSELECT);
                    intent.putExtra("tuiku_guihuan", Dictionary.TUIKU.equals(codeItem) ? "领用" : "借用");
                }
                startActivityForResult(intent, requestCode3);
                return false;
            }
        }
        // Codes are joined with commas and the last comma cut: assets 12 and 15 give 12,15, and no
        // assets give the empty string.
        gTuiku = "";

        for (Map<String, String> map : zichanList) {
            gTuiku += map.get("code") + ",";
        }
        if (!"".equals(gTuiku)) {
            gTuiku = gTuiku.substring(0, gTuiku.length() - 1);
        }
        // Only TUIKU and GUIHUAN keep the codes in slot 6, where the draft restore reads them
        // back.
        if (Dictionary.TUIKU.equals(codeItem)) {
            applyInfoModule.setContent6(gTuiku);// 退库IDS
        } else if (Dictionary.GUIHUAN.equals(codeItem)) {
            applyInfoModule.setContent6(gTuiku);// 归还IDS
        }
        return true;
    }

    private void showMessage(String msg) {
        ToastUtils.showToast(getActivity(), msg);
    }

    @Override
    public void onClick(View v) {
        // Dispatches every click registered with this fragment by view id. Each branch either
        // opens a dialog or picker whose answer returns through onActivityResult, or starts a
        // request directly.
        switch (v.getId()) {
            case R.id.rl_menu:
                // popupMenu is created only by InitData for a JIEYONG application opened in UPDATE
                // mode with a status other than 0, which is also the only case that shows rl_menu.
                popupMenu.showLocation(R.id.rl_menu);
                break;
            case R.id.rll_time:
                // The picker starts at gLTime and shows year, month and day. A picked date may not
                // be earlier than today; during a renewal it must also be later than the current
                // return date gEndTime. Only the date part of the formatted text is kept.
                TimePickerDialog mDialogHourMinute = new TimePickerDialog.Builder().setType(Type.YEAR_MONTH_DAY).setCurrentMillseconds(gLTime).setCallBack(new OnDateSetListener() {

                    @Override
                    public void onDateSet(TimePickerDialog timePickerView, long millseconds) {
                        gLTime = millseconds;
                        String text = getDateToString(millseconds);
                        // Both texts are compared by their leading yyyy-MM-dd, so time parts are
                        // ignored and picking today passes.
                        if (dateTimeCompare(text.split(" ")[0], strCurTime)) {
                            showMessage("不可早于当前时间！");
                        } else if (isXujie) {
                            if (dateTimeCompare(gEndTime, text.split(" ")[0])) {
                                txtTime.setText(text.split(" ")[0]);
                            } else {
                                showMessage("归还时间不合法！");
                            }
                        } else {
                            txtTime.setText(text.split(" ")[0]);
                        }
                    }
                }).build();
                mDialogHourMinute.show(getActivity().getSupportFragmentManager(), "all");
                break;
            case R.id.rll_select_leader:
                // The chosen approver returns with result code 200 under request 100.
                Intent it = new Intent(getActivity(), SelectLeaderActivity.class);
                startActivityForResult(it, requestCode);
                break;
            case R.id.rll_ok:
                // The form is copied into fields because the actual submit runs later in the
                // upload handler, which reads these fields rather than the views.
                String strLingYong = etGet.getText().toString().trim();
                gLingYong = strLingYong;
                String strGuiHuanTime = txtTime.getText().toString().trim();
                gGuiHuanTime = strGuiHuanTime;
                String strShiyou = etYuanyin.getText().toString().trim();
                gShiyou = strShiyou;
                String strBeizhu = etBeizhu.getText().toString();
                gBeizhu = strBeizhu;
                // Required fields per kind; the first empty one shows a toast and stops the
                // submit. TUIKU and GUIHUAN also need at least one asset, and checkZican fills
                // gTuiku for them.
                if (Dictionary.LINGYONG.equals(codeItem)) {
                    if ("".equals(strLingYong)) {
                        showMessage("领用物品不能为空！");
                        return;
                    }
                    if ("".equals(strShiyou)) {
                        showMessage("领用事由不能为空！");
                        return;
                    }
                } else if (Dictionary.TUIKU.equals(codeItem)) {
                    if ("".equals(strShiyou)) {
                        showMessage("退库事由不能为空！");
                        return;
                    }
                    if (!checkZican(true)) {
                        return;
                    }
                } else if (Dictionary.JIEYONG.equals(codeItem)) {
                    if ("".equals(strLingYong)) {
                        showMessage("借用物品不能为空！");
                        return;
                    }
                    if ("".equals(strGuiHuanTime)) {
                        ToastUtils.showToast(getActivity(), "归还时间不能为空!");
                        return;
                    }
                    if ("".equals(strShiyou)) {
                        showMessage("借用事由不能为空！");
                        return;
                    }
                } else if (Dictionary.GUIHUAN.equals(codeItem)) {
                    if ("".equals(strShiyou)) {
                        showMessage("归还事由不能为空！");
                        return;
                    }
                    if (!checkZican(true)) {
                        return;
                    }
                }

                String strLeaderCode = "";
                // Only the first code is checked: A1,B2 gives A1, while an empty gLeaderCode
                // splits into one empty part and stays empty.
                if (gLeaderCode.split(",").length > 1) {
                    strLeaderCode = gLeaderCode.split(",")[0];
                } else {
                    strLeaderCode = gLeaderCode;
                }

                // Without a workflow an approver is required; workflow saves skip the check and
                // send no approver.
                if (!isWorkFlow && strLeaderCode.equalsIgnoreCase("")) {
                    showMessage("审核领导不能为空!");
                    return;
                }

                // A renewal rebuilds gTuiku from the loaded asset list here, since checkZican is
                // not called for JIEYONG on this path.
                if (isXujie) {
                    gTuiku = "";

                    for (Map<String, String> map : zichanList) {
                        gTuiku += map.get("code") + ",";
                    }

                    if (!"".equals(gTuiku)) {
                        gTuiku = gTuiku.substring(0, gTuiku.length() - 1);
                    }
                }
                // Pictures and files go up in one batch, and size records how many were handed
                // over so a failed submit can take them off the uploader's count. The handler
                // continues the submit when the upload reports back.
                List<Filepaths> list = new ArrayList<Filepaths>();
                list.addAll(imageList);
                list.addAll(fileList);

                progressDialog.show();
                size = list.size();
                // 上传完成后由 handler 提交申请
                fileUpload.upload(list);
                break;
            case R.id.rll_agree:// 同意
                // Approving LINGYONG or JIEYONG needs assets chosen; checkZican also fills gTuiku,
                // which Submit sends.
                if (Dictionary.LINGYONG.equals(codeItem) || Dictionary.JIEYONG.equals(codeItem)) {
                    if (!checkZican(false)) {
                        return;
                    }
                }

                LayoutInflater inflaterAgree = LayoutInflater.from(getActivity());
                @SuppressLint("InflateParams")
                View view_custom_dlg = inflaterAgree.inflate(R.layout.dialog_shenpi_layout, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_Transparent);
                builder.setView(view_custom_dlg);

                // The dialog's leader row picks archive recipients here, and it is hidden under an
                // approval workflow.
                final Dialog dlg = builder.show();
                final EditText etAdvice = (EditText) view_custom_dlg.findViewById(R.id.et_shengpi_name);
                TextView txtPasser = (TextView) view_custom_dlg.findViewById(R.id.txt_shengpiren_name);
                txtPasser.setText(gShenpiPson);
                etAdvice.setHint(getResources().getString(R.string.edittext_hini_tongyi));
                RelativeLayout rllCancel = (RelativeLayout) view_custom_dlg.findViewById(R.id.rll_cancel);
                rllCancel.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Cancelling discards the archive selection, including the entry seeded in
                        // initView.
                        if (psonNamesArr != null) {
                            psonNamesArr.clear();
                        }
                        if (usrCodesList != null) {
                            usrCodesList.clear();
                        }
                        strLeaderName = "";
                        dlg.dismiss();
                    }
                });
                RelativeLayout rllSubmit = (RelativeLayout) view_custom_dlg.findViewById(R.id.rll_submit);
                rllSubmit.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String strAdvice = etAdvice.getText().toString();
                        // If no recipient name is shown, no archive codes are sent, even when
                        // gLeaderCode still holds an earlier value such as the passer code
                        // InitData loaded.
                        if (TextUtils.isEmptyString(tv_value_type.getText().toString())) {
                            gLeaderCode = "";
                        }
                        // Flag 1 is an approval; the recipient codes go as apply_passer_code.
                        Submit(gApplyID, "1", strAdvice, gLeaderCode, gUsrCode, cundangId, strLeaderName);
                        dlg.dismiss();
                    }
                });

                RelativeLayout rll_select_leader = (RelativeLayout) view_custom_dlg.findViewById(R.id.rll_select_leader);

                RelativeLayout rll_leader_name = (RelativeLayout) view_custom_dlg.findViewById(R.id.rll_leader_name);
                if (isApprovalWorkFlow) {
                    rll_leader_name.setVisibility(View.GONE);
                }
                // Stored in a field so onActivityResult can write picked names into this open
                // dialog; a name chosen earlier is shown again on reopening.
                tv_value_type = (TextView) view_custom_dlg.findViewById(R.id.tv_value_type);
                if (!TextUtils.isEmptyString(strLeaderName)) {
                    tv_value_type.setText(strLeaderName);
                }

                rll_select_leader.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The current lists are passed in, so the picker starts from the previous
                        // selection and returns under requestCode5.
                        Intent it = new Intent(getActivity(), MultipleListActivity.class);
                        it.putExtra("isAll", false);
                        it.putExtra("title", "选择存档人");
                        it.putExtra("type", "add_member");
                        it.putExtra("mov", "y");

                        it.putStringArrayListExtra("pson_names_array", (ArrayList<String>) psonNamesArr);
                        it.putStringArrayListExtra("pson_code_array", (ArrayList<String>) usrCodesList);
                        startActivityForResult(it, requestCode5);
                    }
                });
                break;

            case R.id.rll_reject:// 拒绝
                LayoutInflater inflaterReject = LayoutInflater.from(getActivity());
                @SuppressLint("InflateParams")
                View view_custom_dlg2 = inflaterReject.inflate(R.layout.dialog_shenpi_layout, null);
                AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity(), R.style.Theme_Transparent);
                builder2.setView(view_custom_dlg2);
                // Same layout as the approve dialog, with the recipient row and its divider
                // hidden. Submit gets flag 2 with no codes, and a rejection sends no asset ids.
                final Dialog dlg2 = builder2.show();
                final EditText etAdvice2 = (EditText) view_custom_dlg2.findViewById(R.id.et_shengpi_name);
                TextView txtPasser2 = (TextView) view_custom_dlg2.findViewById(R.id.txt_shengpiren_name);
                txtPasser2.setText(gShenpiPson);
                etAdvice2.setHint(getResources().getString(R.string.edittext_hini_jujue));
                RelativeLayout rllCancel2 = (RelativeLayout) view_custom_dlg2.findViewById(R.id.rll_cancel);
                rllCancel2.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dlg2.dismiss();
                    }
                });
                RelativeLayout rllSubmit2 = (RelativeLayout) view_custom_dlg2.findViewById(R.id.rll_submit);
                rllSubmit2.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String strAdvice = etAdvice2.getText().toString();
                        Submit(gApplyID, "2", strAdvice, "", gUsrCode, "", "");
                        dlg2.dismiss();
                    }
                });
                RelativeLayout rll_select_leader2 = (RelativeLayout) view_custom_dlg2.findViewById(R.id.rll_leader_name);
                rll_select_leader2.setVisibility(View.GONE);
                RelativeLayout layout_line = (RelativeLayout) view_custom_dlg2.findViewById(R.id.layout_line);
                layout_line.setVisibility(View.GONE);

                break;
            case R.id.rll_reforward_relay:
                // Relay requires assets for LINGYONG and JIEYONG like approval, then rebuilds
                // gTuiku for every kind before opening the relay dialog.
                if (Dictionary.LINGYONG.equals(codeItem) || Dictionary.JIEYONG.equals(codeItem)) {
                    if (!checkZican(false)) {
                        return;
                    }
                }
                gTuiku = "";
                for (Map<String, String> map : zichanList) {
                    gTuiku += map.get("code") + ",";
                }

                if (!"".equals(gTuiku)) {
                    gTuiku = gTuiku.substring(0, gTuiku.length() - 1);
                }

                // Request 1000 returning result 2000 leads to Submit with flag 3 and the leader
                // code chosen in the dialog.
                Intent intent = new Intent(getActivity(), RelayDialogActivity.class);
                intent.putExtra("empCode", gEmpCode);
                startActivityForResult(intent, 1000);
                break;
            case R.id.rl_forward:
                // The chosen reader returns with result code 800 under request 700 and goes to
                // ForwardData.
                Intent it2 = new Intent(getActivity(), ForwardDialogActivity.class);
                startActivityForResult(it2, requestCode2);
                break;
            case R.id.rll_select_zc:
                // In approval modes the picker is asked for assets with the status 闲置 and isALL
                // true; otherwise it gets 领用 for TUIKU and 借用 for every other kind as
                // tuiku_guihuan.
                Intent intent3 = new Intent(getActivity(), ZicanGLActivity.class);
                if (Dictionary.SHENGQINGTYPE_YISHENGPI.equals(caozuo_type) || Dictionary.SHENGQINGTYPE_SHENGPI.equals(caozuo_type)) {
                    intent3.putExtra("caozuo_type", Dictionary.ZICANCAOZUO_TYPE_SELECT);
                    intent3.putExtra("tuiku_guihuan", "闲置");
                    intent3.putExtra("isALL", true);
                } else {
                    intent3.putExtra("caozuo_type", Dictionary.ZICANCAOZUO_TYPE_TUIKUGUIHUANSELECT);
                    intent3.putExtra("tuiku_guihuan", Dictionary.TUIKU.equals(codeItem) ? "领用" : "借用");
                }

                startActivityForResult(intent3, requestCode3);
                break;
            case R.id.btn_apply_discharge:// 撤销
                // Revokes the current application; see DischargeApply.
                DischargeApply(gApplyID);
                break;

        }
    }

    public String getDateToString(long time) {
        // Formats a millisecond time with sf as yyyy-MM-dd HH:mm; callers split on the space to
        // keep only the date.
        Date d = new Date(time);
        return sf.format(d);
    }

    /**
     * Routes each returned result by request and result code. Branches are tested in order, so the
     * first match wins: relay (1000, 2000) is tested before the asset pick (requestCode3, also
     * 1000, with result 1000), and file selection (SELECTFILE, 2000, with RESULT_OK) before
     * requestCode4, which has the same value.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100 && resultCode == 200) {
            String strLeaderName = data.getStringExtra("leader_name");
            String LeaderCode = data.getStringExtra("leader_code");
            // The applicant may not approve their own application, so picking gPsonCode is refused
            // and the previous approver stays.
            if (LeaderCode.equalsIgnoreCase(gPsonCode)) {
                ToastUtils.showToast(getActivity(), "审批领导不能是申请人，请重新选择!");
            } else {
                gLeaderCode = LeaderCode;
                txtLeaderName.setText(strLeaderName);
            }

        } else if (resultCode == Activity.RESULT_OK && (requestCode == 1002 || requestCode == 1001)) {
            // Results for the picture request codes 1001 and 1002. The chosen picture is resolved
            // to a path, checked to be an image, converted and added to imageList.
            Filepaths filepath = new Filepaths();
            Uri uri;
            if (data != null) {
                if (data.getData() != null) {
                    uri = data.getData();
                    // content URIs are turned into a file path by FileUtil before the checks;
                    // other URIs are used as they are.
                    if (uri != null && uri.toString().indexOf("content://") == 0) {

                        uri = Uri.parse(FileUtil.getRealPathFromUri(getActivity(), uri));
                    }

                } else {
                    // A result without data, or data without a URI, falls back to mTempPhotoUri.
                    uri = mTempPhotoUri;
                }
            } else {
                uri = mTempPhotoUri;
            }
            String uriStr = "";
            if (uri != null) {
                uriStr = Uri.decode(uri.getPath());
            }
            if (!FileUtil.isImage(uriStr)) {
                ToastUtils.showToast(getActivity(), "图片格式不正确，请重新选择！");
                return;
            }
            String fileName = "";
            if ("".equals(uriStr)) {
                fileName = "";
            } else {
                // The name is the text after the last slash: /a/b/c.png gives c.png, and an empty
                // path gives an empty name.
                fileName = uriStr.substring(uriStr.lastIndexOf("/") + 1);
            }
            filepath.setFile_name(fileName);
            try {
                // Results that came with a URI and results without one are written out by
                // different helpers; either may throw, and the entry is added only when it
                // succeeds.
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
                    filepath.setFile_path((Uri.parse(uri.toString())));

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

        } else if (resultCode == Activity.RESULT_OK && requestCode == SELECTFILE) {

            Bundle bundle = data.getExtras();
            if (bundle != null) {
                Filepaths filePath = (Filepaths) bundle.get("file");
                String uriStr = "";
                if (filePath.getFile_path() == null) {
                    uriStr = "";
                } else {
                    uriStr = filePath.getFile_path().toString();
                }
                // Image files are refused here because pictures have their own list. The path is
                // parsed into a Uri so the handler treats the entry as a new upload rather than an
                // existing server file.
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
        } else if (requestCode == 1000 && resultCode == 2000) {
            // Flag 3 relays the application to the leader picked in the relay dialog, with the
            // advice entered there.
            String strAdvice = data.getStringExtra("pass_advice");
            data.getStringExtra("leader_name");
            String strLeaderCode = data.getStringExtra("leader_code");
            Submit(gApplyID, "3", strAdvice, strLeaderCode, gUsrCode, "", "");
        } else if (requestCode == 700 && resultCode == 800) {
            data.getStringExtra("leader_name");
            String strForwardCode = data.getStringExtra("leader_code");
            ForwardData(gApplyID, strForwardCode, gPsonCode, gPsonName);

        } else if (requestCode == requestCode3 && resultCode == 1000) {
            // An empty or missing selection keeps the current asset list.
            List<Map<String, String>> zichans = (List<Map<String, String>>) data.getSerializableExtra("zican");
            if (zichans != null && zichans.size() > 0) {
                zichanList = zichans;
                zichanAdapter = new ZicanAdapter(getActivity(), zichanList, true);
                lv_zican.setAdapter(zichanAdapter);
            }
        } else if (requestCode == requestCode4 && resultCode == ReplyDialogActivity.resultCode) {
            String gPsonCode = data.getStringExtra("gPsonCode");
            String content = data.getStringExtra("content");
            // replyUtil is created only by returnValue, which runs only in CUNDANG mode.
            replyUtil.sendHuiZhi(gApplyID, gPsonCode, content);
        } else if (requestCode == requestCode5 && resultCode == 10003) {
            // Names and codes are joined with commas. A selection that includes gUsrCode or the
            // applicant gEmpCode is dropped entirely with a toast; the test is a substring match
            // on the joined codes.
            psonNamesArr = data.getStringArrayListExtra("pson_names_array_list");
            usrCodesList = data.getStringArrayListExtra("pson_codes_array_list");
            strLeaderName = listToString(psonNamesArr);
            gLeaderCode = listToString(usrCodesList);
            if (gLeaderCode.contains(gUsrCode)) {
                psonNamesArr.clear();
                usrCodesList.clear();
                strLeaderName = "";
                gLeaderCode = "";
                cundangId = "";
                if (tv_value_type != null) {
                    tv_value_type.setText("");
                }
                ToastUtils.showToast(getActivity(), getResources().getString(R.string.cundang_not_s));
            } else if (gLeaderCode.contains(gEmpCode)) {
                psonNamesArr.clear();
                usrCodesList.clear();
                strLeaderName = "";
                gLeaderCode = "";
                cundangId = "";
                if (tv_value_type != null) {
                    tv_value_type.setText("");
                }
                ToastUtils.showToast(getActivity(), getResources().getString(R.string.cundang_not_b));
            } else {
                // An accepted selection is written into the open approve dialog.
                cundangId = "";
                if (tv_value_type != null) {
                    tv_value_type.setText(strLeaderName);
                }
            }

        }

    }

    public static String listToString(List<String> stringList) {
        // Joins with commas and no trailing comma: a, b, c gives a,b,c; a null or empty list gives
        // the empty string.
        StringBuilder sb = new StringBuilder();
        if (stringList != null && stringList.size() > 0) {
            for (int i = 0; i < stringList.size(); i++) {
                if (i < stringList.size() - 1) {
                    sb.append(stringList.get(i) + ",");
                } else {
                    sb.append(stringList.get(i));
                }
            }
        }
        return sb.toString();
    }

    /**
     * Receives the upload outcome from FileUpload. what -1 closes the progress dialog and asks the
     * user to log in again; any other message carries the new file ids in obj. Returning false
     * lets the Handler's own handleMessage run as well.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @SuppressWarnings("unchecked")
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == -1) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                ToastUtils.showToast(getActivity(), "用户过期，重新登录！");
            } else {
                List<String> ids = (List<String>) msg.obj;
                String imgIds = "";
                if (ids != null && ids.size() > 0) {
                    for (String id : ids) {
                        imgIds += (id + ",");
                    }
                }

                // Entries whose path is a String were loaded from the server, so their existing
                // pkId is added; device picks hold a Uri and are covered by the new ids. New ids
                // 31 and 32 plus one stored image 7 give 31,32,7.
                for (Filepaths path : imageList) {
                    if (path.getFile_path() instanceof String) {
                        imgIds += (path.getPkId() + ",");
                    }
                }

                for (Filepaths path : fileList) {
                    if (path.getFile_path() instanceof String) {
                        imgIds += (path.getPkId() + ",");
                    }
                }

                if (!"".equals(imgIds)) {
                    imgIds = imgIds.toString().substring(0, imgIds.length() - 1);
                }

                // Only ADD and UPDATE submit here. A renewal starts from the UPDATE menu, so it
                // reaches the isXujie branch and is posted as a new application.
                if (Dictionary.SHENGQINGTYPE_ADD.equals(caozuo_type)) {
                    SubmitData(gLingYong, gTuiku, gGuiHuanTime, gShiyou, gBeizhu, gLeaderCode, imgIds);
                } else if (Dictionary.SHENGQINGTYPE_UPDATE.equals(caozuo_type)) {
                    if (isXujie) {
                        SubmitData(gLingYong, gTuiku, gGuiHuanTime, gShiyou, gBeizhu, gLeaderCode, imgIds);
                    } else {
                        UpdateData(gLingYong, gTuiku, gGuiHuanTime, gShiyou, gBeizhu, gLeaderCode, imgIds);
                    }
                }
            }
            return false;
        }
    });

    private void returnValue() {
        // Builds the ReplyUtil used for receipts in archive mode; result 10000001 reloads the
        // archive details through InitData2.
        replyUtil = new ReplyUtil(getActivity(), new ReplyUtil.ReadonSuccess() {

            @Override
            public void onSuccess(String return_status) {
                if (return_status.equalsIgnoreCase("10000001")) {
                    InitData2(gApplyID, gPsonCode);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A 401 exchanges the token and builds a new ReplyUtil. Every request below
                // follows an exchange-then-repeat-once pattern on 401, with the same arguments.
                if (statusCode == 401) {// token到期
                    AsyncHttpUtils.ExchangeToken(ShenQing_F.this.getActivity());
                    returnValue();
                }

            }
        });

    }

    private void InitData(final String parmApplyID) {
        // Loads one application from applyDetail.action with the current user's code and fills the
        // form from the root object: header, fields, assets, approval history, readers and
        // attachments. It then sets editability from the pass status and mode, and which asset
        // controls show. Result 10000002 broadcasts waitapproval.broadcast.action and closes;
        // 10000003 only shows the message.
        AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
        String url = ContentLink.URL_PATH + "/phone/applyDetail.action";
        final RequestParams params = new RequestParams();
        params.put("apply_Id", parmApplyID);
        String strEmpCode = getActivity().getSharedPreferences("myuser", Context.MODE_PRIVATE).getString("my_user_code", "");
        params.put("emp_code", strEmpCode);
        client.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                if (statusCode == 401 && !initRetried) {// token到期
                    initRetried = true;
                    AsyncHttpUtils.ExchangeToken(ShenQing_F.this.getActivity());
                    InitData(parmApplyID);

                } else {
                    initRetried = false;
                }
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                initRetried = false;
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.getString("result");
                        String return_info = jsonObject.getString("message");

                        if (return_status.equalsIgnoreCase("10000002")) {
                            ToastUtils.showToast(getActivity(), "该申请已撤销");
                            Intent intent = new Intent("waitapproval.broadcast.action");
                            getActivity().sendBroadcast(intent);
                            getActivity().finish();
                        } else if (return_status.equalsIgnoreCase("10000001")) {
                            JSONObject jsonObj = jsonObject.optJSONObject("root");
                            String strEmpName = jsonObj.optString("emp_name");// 申请人姓名
                            String strEmpCode = jsonObj.optString("emp_code");// 申请人Code
                            String createTime = jsonObj.optString("create_time");// 申请时间
                            String applyName = jsonObj.optString("apply_name");// 申请类型
                            // gEmpCode is kept for the relay dialog, Submit's sender_code and the
                            // archive self-check.
                            gEmpCode = strEmpCode;
                            gEmpName = strEmpName;
                            String strDept = jsonObj.optString("dept_name");// 申请部门Name
                            gEndTime = jsonObj.optString("e_time");// 截止时间
                            String applyMain = jsonObj.optString("apply_main");// 申请事由
                            String apply_good = jsonObj.optString("apply_good");// 领用物品
                            String strBeizhu = jsonObj.optString("apply_remark");// 备注
                            String apply_goodIds = jsonObj.optString("apply_goodIds");// 资产IDs
                            String apply_goodNames = jsonObj.optString("apply_goodNames");// 资产名称

                            String sendPsonName = jsonObj.optString("forward_object_name");// 转发人

                            if (!TextUtils.isEmptyString(sendPsonName)) {
                                txt_send_pson_name.setText(sendPsonName);
                                rll_send_pson_name.setVisibility(View.VISIBLE);
                            } else {
                                rll_send_pson_name.setVisibility(View.GONE);
                            }

                            // Read here and used for the renewal menu below; multBorrow and
                            // groupId feed the asset rules and renewal submit.
                            lastE_time = jsonObj.optString("lastE_time");// 最后借用时间

                            multBorrow = jsonObj.optString("multBorrow");// 是否能多次借用
                            groupId = jsonObj.optString("groupId");

                            jsonObj.optString("emp_code");
                            JSONArray jsonPassArr = jsonObj.optJSONArray("passers");
                            int iPassArrLen = jsonPassArr.length();

                            // 头部信息
                            txt_sqtype_name.setText(applyName);
                            // Only the date part of e_time is shown, matching what the date picker
                            // writes.
                            txt_sqtime_name.setText(createTime);
                            // 申请人
                            txtPson.setText(strEmpName);
                            // 申请人部门
                            txtDept.setText(strDept);
                            // 领用物品内容
                            etGet.setText(apply_good);
                            // 归还时间
                            txtTime.setText(gEndTime.split(" ")[0]);

                            // 申请事由
                            etYuanyin.setText(Html.fromHtml(android.text.TextUtils.htmlEncode(applyMain)));

                            // 备注
                            if (strBeizhu.equalsIgnoreCase("null")) {
                                // optString gives the text null for a JSON null, which is shown as
                                // empty. Other remarks are HTML-escaped and newlines turned into
                                // <br>, so Html.fromHtml keeps the line breaks while showing
                                // markup characters literally.
                                etBeizhu.setText("");
                            } else {
                                strBeizhu = android.text.TextUtils.htmlEncode(strBeizhu).replace("\n", "<br>");
                                etBeizhu.setText(Html.fromHtml(strBeizhu));

                            }

                            // Assets arrive as two comma lists paired by position: ids 5,9 with
                            // names A,B give {code 5, name A} and {code 9, name B}. An empty id
                            // list leaves the current asset list as it is.
                            apply_goodIds = TextUtils.getNotEmptyString(apply_goodIds);
                            apply_goodNames = TextUtils.getNotEmptyString(apply_goodNames);
                            if (!"".equals(apply_goodIds)) {
                                String[] applyGoodIds = apply_goodIds.split(",");
                                String[] applyGoodNames = apply_goodNames.split(",");
                                if (applyGoodIds != null && applyGoodIds.length > 0) {
                                    zichanList = new ArrayList<Map<String, String>>();
                                    for (int i = 0; i < applyGoodIds.length; i++) {
                                        Map<String, String> map = new HashMap<String, String>();
                                        map.put("name", applyGoodNames[i]);
                                        map.put("code", applyGoodIds[i]);
                                        zichanList.add(map);
                                    }
                                    zichanAdapter = new ZicanAdapter(getActivity(), zichanList, true);
                                    lv_zican.setAdapter(zichanAdapter);
                                }

                            }

                            // 审核历史

                            String strLeaderName = "";
                            if (iPassArrLen != 0) {
                                JSONObject jsonPassFirst = jsonPassArr.getJSONObject(0);
                                // gLeaderCode takes the first passer's code; the approve dialog
                                // clears it again if no recipient name is shown.
                                gLeaderCode = jsonPassFirst.optString("apply_passer_code");

                                String[] tmpArr = new String[iPassArrLen];
                                for (int i = 0; i < iPassArrLen; i++) {
                                    JSONObject jsonPassObj = jsonPassArr.getJSONObject(i);
                                    String strPassPerson = jsonPassObj.optString("apply_passer_name");
                                    tmpArr[i] = strPassPerson;
                                }
                                // Names are joined in reverse order with spaced commas: passers A,
                                // B, C are shown as C , B , A.
                                for (int j = iPassArrLen - 1; j >= 0; j--) {
                                    strLeaderName += tmpArr[j];
                                    if (j != 0) {
                                        strLeaderName += " , ";
                                    }
                                }

                                relayData = new ArrayList<Map<String, String>>();
                                boolean isShowPassTitle = false;
                                for (int i = 0; i < iPassArrLen; i++) {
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
                                    // Only entries with an opinion are listed, and the section
                                    // appears only if at least one exists.
                                    if (!isShowPassTitle && !TextUtils.isEmptyString(strPassAdvice)) {
                                        isShowPassTitle = true;
                                    }
                                    if (!TextUtils.isEmptyString(strPassAdvice)) {
                                        relayData.add(map);
                                    }

                                }

                                if (isShowPassTitle) {
                                    layout.findViewById(R.id.rll_section_2).setVisibility(View.VISIBLE);
                                } else {
                                    layout.findViewById(R.id.rll_section_2).setVisibility(View.GONE);
                                }

                                adapter = new RelayListAdapter(getActivity(), relayData);
                                lvShenPi.setAdapter(adapter);
                            } else {
                                layout.findViewById(R.id.rll_section_2).setVisibility(View.GONE);
                            }

                            // 阅读者反馈记录
                            JSONArray jsonReaderArr = jsonObj.optJSONArray("readers");
                            // Each reader becomes one row, listed with the Dictionary.QINJIA
                            // style.
                            int iReaderArrLen = jsonReaderArr.length();
                            readerData = new ArrayList<Map<String, String>>();
                            if (iReaderArrLen != 0) {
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
                                    readerData.add(map);
                                }

                                readeradapter = new ReaderListAdapter(getActivity(), readerData, Dictionary.QINJIA);
                                lv2.setAdapter(readeradapter);
                            }

                            // 状态
                            String strPassStatus = jsonObj.optString("pass");
                            // Any status other than 0 locks the record: remark and approver row
                            // are disabled and hidden, OK hides, uploads stop and setEnable(false)
                            // locks the rest. Status 1 and other values are handled the same way.
                            if (!strPassStatus.equalsIgnoreCase("0")) {
                                etBeizhu.setEnabled(false);
                                etBeizhu.setHint("");
                                rllSelectLeader.setEnabled(false);
                                // In UPDATE mode JIEYONG gets a menu with forward and renewal
                                // list, plus renewal when lastE_time is not earlier than today and
                                // the status is not 2. An unparsable time counts as not earlier,
                                // because dateTimeCompare then returns false. Other kinds get a
                                // plain forward button.
                                if (Dictionary.SHENGQINGTYPE_UPDATE.equals(caozuo_type)) {
                                    if (Dictionary.JIEYONG.equals(codeItem)) {
                                        // 借用到期前且未拒绝时可续借
                                        if ("0".equals(lastE_time)) {
                                            String[] abs = {"转发", "续借列表"};
                                            popupMenu = new PopupMenu(getActivity(), abs);
                                        } else if (!dateTimeCompare(lastE_time, gCurTime.split(" ")[0]) && !"2".equals(strPassStatus)) {
                                            String[] abs = {"转发", "续借列表", "续借"};
                                            popupMenu = new PopupMenu(getActivity(), abs);
                                        } else {
                                            String[] abs = {"转发", "续借列表"};
                                            popupMenu = new PopupMenu(getActivity(), abs);
                                        }
                                        if (popupMenu != null) {
                                            popupMenu.setOnItemClickListener(new PopupMenu.OnItemClickListener() {
                                                @Override
                                                public void onClick(String str) {
                                                    if ("转发".equals(str)) {
                                                        Intent intent2 = new Intent(getActivity(), ForwardDialogActivity.class);
                                                        startActivityForResult(intent2, requestCode2);
                                                    } else if ("续借列表".equals(str)) {
                                                        Intent intent = new Intent(getActivity(), XujieListActivity.class);
                                                        intent.putExtra("groupId", groupId);
                                                        startActivity(intent);
                                                    } else if ("续借".equals(str)) {
                                                        xujie();
                                                    }
                                                }
                                            });
                                        }
                                        rl_menu.setVisibility(View.VISIBLE);
                                    } else {
                                        rllForward.setVisibility(View.VISIBLE);
                                    }
                                }
                                rll_leader_name.setVisibility(View.GONE);
                                if (strPassStatus.equalsIgnoreCase("1")) {// 已通过
                                    rllOK.setVisibility(View.GONE);
                                    fileAdapter.isDo(false);
                                    imageAdapter.isDo(false);
                                    add_image.setVisibility(View.INVISIBLE);
                                    add_file.setVisibility(View.INVISIBLE);
                                    setEnable(false);
                                } else {// 未通过
                                    rllOK.setVisibility(View.GONE);
                                    fileAdapter.isDo(false);
                                    imageAdapter.isDo(false);
                                    add_image.setVisibility(View.INVISIBLE);
                                    add_file.setVisibility(View.INVISIBLE);
                                    setEnable(false);
                                }
                            } else {
                                // Status 0 outside ADD and UPDATE is a pending record being
                                // viewed, so it stays read-only. In ADD or UPDATE it is editable,
                                // with the revoke bar and a 60 dp bottom margin; at density 3.0
                                // dp2px(60) gives 180 px.
                                if (!Dictionary.SHENGQINGTYPE_ADD.equals(caozuo_type) && !Dictionary.SHENGQINGTYPE_UPDATE.equals(caozuo_type)) {
                                    fileAdapter.isDo(false);
                                    imageAdapter.isDo(false);
                                    add_image.setVisibility(View.INVISIBLE);
                                    add_file.setVisibility(View.INVISIBLE);
                                    rll_leader_name.setVisibility(View.GONE);

                                    setEnable(false);
                                } else {// 草稿箱
                                    fileAdapter.isDo(true);
                                    imageAdapter.isDo(true);
                                    add_image.setVisibility(View.VISIBLE);
                                    add_file.setVisibility(View.VISIBLE);
                                    setEnable(true);
                                    ll_apply_discharge.setVisibility(View.VISIBLE);
                                    lp.setMargins(0, 0, 0, (int) dp2px(60));
                                }
                                rllOK.setVisibility(View.VISIBLE);
                                rllForward.setVisibility(View.GONE);
                                // Under a workflow the approver cannot be changed.
                                if (isWorkFlow) {
                                    rllSelectLeader.setEnabled(false);
                                }
                            }

                            // The passer names replace any approver name restored or typed
                            // earlier.
                            txtLeaderName.setText(strLeaderName);

                            // Attachments are sorted by extension against ImageType.images,
                            // ignoring case, so a .JPG file counts as an image when jpg is listed.
                            // A name without a dot compares the whole name.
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
                                    // The server path is prefixed with URL_PATH and stored as a
                                    // String, which marks the entry as already uploaded in the
                                    // handler.
                                    filePath.setFile_path(
                                            ContentLink.URL_PATH + file_path);
                                    filePath.setDeptId(deptId);
                                    filePath.setEnterpriseId(enterpriseId);
                                    filePath.setEmp_code(emp_code);
                                    filePath.setPkId(pkId);

                                    boolean isImage = false;
                                    for (String imageType : ImageType.images) {
                                        try {
                                            String fileType = file_name.substring(file_name.lastIndexOf(".") + 1);
                                            if (imageType.equalsIgnoreCase(fileType)) {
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
                                imageAdapter.notifyDataSetChanged();
                                fileAdapter.notifyDataSetChanged();
                            }

                            // Asset rules: a pending LINGYONG or JIEYONG in ADD or UPDATE hides
                            // the section, unless JIEYONG allows multiple borrowing, which shows
                            // the assets locked and opens renewal editing through xujieUpdate.
                            // Pending TUIKU or GUIHUAN may change assets. Approvers of LINGYONG or
                            // JIEYONG with multBorrow 0 or empty pick assets. Everything else
                            // shows them locked.
                            if (strPassStatus.equalsIgnoreCase("0") && (Dictionary.LINGYONG.equals(codeItem) || Dictionary.JIEYONG.equals(codeItem))
                                    && (Dictionary.SHENGQINGTYPE_ADD.equals(caozuo_type) || Dictionary.SHENGQINGTYPE_UPDATE.equals(caozuo_type))) {//草稿或未审批
                                if (Dictionary.JIEYONG.equals(codeItem)) {
                                    if ("0".equals(multBorrow)) {
                                        layout_zc.setVisibility(View.GONE);
                                    } else {
                                        layout_zc.setVisibility(View.VISIBLE);
                                        btn_add_zc.setEnabled(false);
                                        iv_jt_wp.setVisibility(View.INVISIBLE);
                                        tv_zican.setHint("");
                                        zichanAdapter.isDo(false);
                                        zichanAdapter.notifyDataSetChanged();

                                        xujieUpdate();
                                    }
                                } else {
                                    layout_zc.setVisibility(View.GONE);
                                }
                            } else if (strPassStatus.equalsIgnoreCase("0") && (Dictionary.TUIKU.equals(codeItem) || Dictionary.GUIHUAN.equals(codeItem))
                                    && (Dictionary.SHENGQINGTYPE_ADD.equals(caozuo_type) || Dictionary.SHENGQINGTYPE_UPDATE.equals(caozuo_type))) {//退库归还
                                layout_zc.setVisibility(View.VISIBLE);
                                btn_add_zc.setEnabled(true);
                                iv_jt_wp.setVisibility(View.VISIBLE);
                            } else if (Dictionary.SHENGQINGTYPE_SHENGPI.equals(caozuo_type) && (Dictionary.LINGYONG.equals(codeItem)
                                    || Dictionary.JIEYONG.equals(codeItem)) && ("0".equals(multBorrow) || "".equals(TextUtils.getNotEmptyString(multBorrow)))) {
                                layout_zc.setVisibility(View.VISIBLE);
                                btn_add_zc.setEnabled(true);
                                iv_jt_wp.setVisibility(View.VISIBLE);
                            } else {
                                layout_zc.setVisibility(View.VISIBLE);
                                btn_add_zc.setEnabled(false);
                                iv_jt_wp.setVisibility(View.INVISIBLE);
                                tv_zican.setHint("");
                                zichanAdapter.isDo(false);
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
     * Posts a new application, to the userDefined endpoint under a workflow, which also gets no
     * apply_passer_code. A non-empty return date gets 00:00:00 appended, so yyyy-MM-dd becomes
     * yyyy-MM-dd 00:00:00. Renewals add groupId. On 10000001 the kind's draft is removed and the
     * screen closes; otherwise the server message shows.
     */
    private void SubmitData(final String strLingYong, final String strTuiku, final String strGuiHuanTime, final String strShiyou, final String strBeizhu,
                            final String gLeaderCode, final String ids) {
        AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
        String url = "";
        if (!isWorkFlow) {
            url = ContentLink.URL_PATH + "/phone/saveApply.action";
        } else {
            url = ContentLink.URL_PATH + "/phone/userDefined/saveApply.action";
        }
        RequestParams params = new RequestParams();
        params.put("apply_name", strTitle);
        params.put("apply_type", Dictionary.getShenQingCodeByName(strTitle));
        params.put("emp_code", gPsonCode);
        params.put("apply_good", strLingYong);
        params.put("apply_goodIds", strTuiku);

        params.put("e_time", "".equals(TextUtils.getNotEmptyString(strGuiHuanTime)) ? "" : strGuiHuanTime + " 00:00:00");
        params.put("apply_main", strShiyou);
        params.put("apply_remark", strBeizhu);
        if (!isWorkFlow) {
            params.put("apply_passer_code", gLeaderCode);
        }
        params.put("apply_file", ids);

        if (isXujie) {
            params.put("groupId", groupId);
        }

        client.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // The progress dialog closes before any retry, so a retried submit runs without
                // it.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (statusCode == 401 && !submitDataRetried) {// token到期
                    submitDataRetried = true;
                    AsyncHttpUtils.ExchangeToken(ShenQing_F.this.getActivity());
                    SubmitData(strLingYong, strTuiku, strGuiHuanTime, strShiyou, strBeizhu, gLeaderCode, ids);

                } else {
                    submitDataRetried = false;
                    // A failure lowers the uploader's count by the files of this attempt, but only
                    // while that count is positive.
                    if (fileUpload.getUpNum() > 0) {
                        fileUpload.setUpNum(fileUpload.getUpNum() - size);
                    }
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                submitDataRetried = false;
                if (statusCode == 200) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.getString("result");
                        String return_info = jsonObject.getString("message");
                        // A successful post removes this kind's draft so it is not restored next
                        // time.
                        if (return_status.equalsIgnoreCase("10000001")) {
                            SharedPreferences sp = ShenQing_F.this.getActivity().getSharedPreferences(pkId, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();
                            if (Dictionary.LINGYONG.equals(codeItem)) {
                                editor.putString("lingyong", null).commit();
                            } else if (Dictionary.TUIKU.equals(codeItem)) {
                                editor.putString("tuiku", null).commit();
                            } else if (Dictionary.JIEYONG.equals(codeItem)) {
                                editor.putString("jieyong", null).commit();
                            } else if (Dictionary.GUIHUAN.equals(codeItem)) {
                                editor.putString("guihuan", null).commit();
                            }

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
     * 更新草稿箱
     *
     * @param strLingYong
     * @param strTuiku
     * @param strGuiHuanTime
     * @param strShiyou
     * @param strBeizhu
     * @param gLeaderCode
     * @param ids
     */
    private void UpdateData(final String strLingYong, final String strTuiku, final String strGuiHuanTime, final String strShiyou, final String strBeizhu,
                            final String gLeaderCode, final String ids) {
        // Same request as SubmitData plus apply_Id, sent to the update endpoints and without
        // groupId. On 10000001 the content broadcast goes out with item type 0 and the screen
        // closes.
        AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
        String url = "";
        if (!isWorkFlow) {
            url = ContentLink.URL_PATH + "/phone/updateApply.action";
        } else {
            url = ContentLink.URL_PATH + "/phone/userDefined/updateApply.action";
        }
        RequestParams params = new RequestParams();
        params.put("apply_Id", gApplyID);
        params.put("apply_name", strTitle);
        params.put("apply_type", Dictionary.getShenQingCodeByName(strTitle));
        params.put("emp_code", gPsonCode);
        params.put("apply_good", strLingYong);
        params.put("apply_goodIds", strTuiku);
        params.put("e_time", "".equals(TextUtils.getNotEmptyString(strGuiHuanTime)) ? "" : strGuiHuanTime + " 00:00:00");
        params.put("apply_main", strShiyou);
        params.put("apply_remark", strBeizhu);
        if (!isWorkFlow) {
            params.put("apply_passer_code", gLeaderCode);
        }
        params.put("apply_file", ids);

        client.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (statusCode == 401 && !updateRetried) {// token到期
                    updateRetried = true;
                    AsyncHttpUtils.ExchangeToken(ShenQing_F.this.getActivity());
                    UpdateData(strLingYong, strTuiku, strGuiHuanTime, strShiyou, strBeizhu, gLeaderCode, ids);

                } else {
                    updateRetried = false;
                    if (fileUpload.getUpNum() > 0) {
                        fileUpload.setUpNum(fileUpload.getUpNum() - size);
                    }
                }

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                updateRetried = false;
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

    private void Submit(final String parmApplyID, final String parmFlagPass, final String parmAdvice, final String parmLeaderCode, final String parmUsrCode, final String parmCundang,
                        final String parmCundangName) {
        // Sends an approval decision: flag 1 approves, 2 rejects, 3 relays. Rejections send no
        // asset ids; other flags send gTuiku. Without an approval workflow the applicant's code
        // and shown name go as sender; with one, the enterprise id from preferences and apply_type
        // 11. On 10000001 it broadcasts waitapproval.broadcast.action and closes the screen.
        AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
        String url = "";
        if (!isApprovalWorkFlow) {
            url = ContentLink.URL_PATH + "/phone/passApply.action";
        } else {
            url = ContentLink.URL_PATH + "/phone/userDefined/passApply.action";
        }

        RequestParams params = new RequestParams();
        params.put("apply_Id", parmApplyID);
        params.put("pass", parmFlagPass);// 1同意 2拒绝
        params.put("apply_passer_main", parmAdvice);
        params.put("apply_goodIds", ("2".equals(parmFlagPass)) ? "" : gTuiku);
        // An empty leader code leaves apply_passer_code out of the request entirely.
        if (!parmLeaderCode.equalsIgnoreCase("")) {
            params.put("apply_passer_code", parmLeaderCode);
        }

        if (!isApprovalWorkFlow) {
            params.put("sender_code", gEmpCode);// 申请人信息
            params.put("sender_name", txtPson.getText().toString().trim());// 申请人信息
        } else {
            String enterpriseId = this.getActivity()
                    .getSharedPreferences("myuser", Context.MODE_PRIVATE).getString("my_enterprise_id", "");
            params.put("enterpriseId", enterpriseId);
            params.put("apply_type", "11");
        }

        params.put("emp_code", parmUsrCode);

        client.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                if (statusCode == 401 && !submitRetried) {// token到期
                    submitRetried = true;
                    AsyncHttpUtils.ExchangeToken(ShenQing_F.this.getActivity());
                    Submit(parmApplyID, parmFlagPass, parmAdvice, parmLeaderCode, parmUsrCode, parmCundang, parmCundangName);

                } else {
                    submitRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                submitRetried = false;
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.getString("result");
                        String return_info = jsonObject.getString("message");
                        ToastUtils.showToast(getActivity(), return_info);
                        if (return_status.equalsIgnoreCase("10000001")) {

                            Intent intent = new Intent("waitapproval.broadcast.action");
                            getActivity().sendBroadcast(intent);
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

    // 点击转发后数据
    private void ForwardData(final String parmApplyID, final String parmReaderCode, final String parmSenderCode, final String parmSenderName) {
        // Forwards the application to the picked reader with the current user as sender; on
        // 10000001 it sends the content broadcast with item type 4 and closes.
        AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
        String url = ContentLink.URL_PATH + "/phone/sendApply.action";
        RequestParams params = new RequestParams();
        params.put("apply_id", parmApplyID);
        params.put("reader_code", parmReaderCode);
        params.put("sender_code", parmSenderCode);
        params.put("sender_name", parmSenderName);

        client.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                if (statusCode == 401 && !forwardRetried) {// token到期
                    forwardRetried = true;
                    AsyncHttpUtils.ExchangeToken(ShenQing_F.this.getActivity());
                    ForwardData(parmApplyID, parmReaderCode, parmSenderCode, parmSenderName);

                } else {
                    forwardRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                forwardRetried = false;
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.getString("result");
                        String return_info = jsonObject.getString("message");
                        if (return_status.equalsIgnoreCase("10000001")) {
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

    private void InitData2(final String parmApplyId, final String parmEmpCode) {
        // Loads the archived copy from sendDetail.action for the given user and shows it entirely
        // read-only. Unlike InitData it also shows the archive sender, marks the current user's
        // reader row as read in the displayed list, and sets the receipt button.
        AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
        String url = ContentLink.URL_PATH + "/phone/sendDetail.action";
        RequestParams params = new RequestParams();
        params.put("apply_Id", parmApplyId);
        params.put("emp_code", parmEmpCode);
        client.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                if (statusCode == 401 && !init2Retried) {// token到期
                    init2Retried = true;
                    AsyncHttpUtils.ExchangeToken(ShenQing_F.this.getActivity());
                    InitData2(parmApplyId, parmEmpCode);

                } else {
                    init2Retried = false;
                }

            }

            @SuppressWarnings("deprecation")
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                init2Retried = false;
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.getString("result");
                        jsonObject.getString("message");
                        if (return_status.equalsIgnoreCase("10000001")) {

                            JSONObject jsonObj = jsonObject.optJSONObject("root");
                            String strArchiver = jsonObj.optString("sender");
                            String strEmpName = jsonObj.optString("emp_name");
                            String strDept = jsonObj.optString("dept_name");
                            jsonObj.optString("apply_money");
                            String createTime = jsonObj.optString("create_time");// 申请时间
                            String applyName = jsonObj.optString("apply_name");// 申请类型
                            String strEndTime = jsonObj.optString("e_time");
                            String strReason = jsonObj.optString("apply_main");
                            String apply_good = jsonObj.optString("apply_good");
                            String apply_goodIds = jsonObj.optString("apply_goodIds");
                            String apply_goodNames = jsonObj.optString("apply_goodNames");

                            String sendPsonName = jsonObj.optString("forward_object_name");// 转发人

                            if (!TextUtils.isEmptyString(sendPsonName)) {
                                txt_send_pson_name.setText(sendPsonName);
                                rll_send_pson_name.setVisibility(View.VISIBLE);
                            } else {
                                rll_send_pson_name.setVisibility(View.GONE);
                            }

                            String strBeizhu = jsonObj.optString("apply_remark");

                            apply_goodIds = TextUtils.getNotEmptyString(apply_goodIds);
                            apply_goodNames = TextUtils.getNotEmptyString(apply_goodNames);
                            if (!"".equals(apply_goodIds)) {
                                String[] applyGoodIds = apply_goodIds.split(",");
                                String[] applyGoodNames = apply_goodNames.split(",");
                                if (applyGoodIds != null && applyGoodIds.length > 0) {
                                    zichanList = new ArrayList<Map<String, String>>();
                                    for (int i = 0; i < applyGoodIds.length; i++) {
                                        Map<String, String> map = new HashMap<String, String>();
                                        map.put("name", applyGoodNames[i]);
                                        map.put("code", applyGoodIds[i]);
                                        zichanList.add(map);
                                    }
                                    zichanAdapter = new ZicanAdapter(getActivity(), zichanList, true);
                                    lv_zican.setAdapter(zichanAdapter);
                                }

                            }
                            JSONArray jsonPassArr = jsonObj.optJSONArray("passers");
                            int iPassArrLen = jsonPassArr.length();
                            String strLeaderName = "";

                            if (iPassArrLen != 0) {
                                String[] tmpArr = new String[iPassArrLen];
                                for (int i = 0; i < iPassArrLen; i++) {
                                    JSONObject jsonPassObj = jsonPassArr.getJSONObject(i);
                                    String strPassPerson = jsonPassObj.optString("apply_passer_name");
                                    tmpArr[i] = strPassPerson;
                                }
                                for (int j = iPassArrLen - 1; j >= 0; j--) {
                                    strLeaderName += tmpArr[j];
                                    if (j != 0) {
                                        strLeaderName += " , ";
                                    }
                                }

                                relayData = new ArrayList<Map<String, String>>();
                                boolean isShowPassTitle = false;
                                // The section is hidden first and shown again only if some opinion
                                // exists.
                                layout.findViewById(R.id.rll_section_2).setVisibility(View.GONE);
                                for (int i = 0; i < iPassArrLen; i++) {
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
                                    if (!isShowPassTitle && !TextUtils.isEmptyString(strPassAdvice)) {
                                        isShowPassTitle = true;
                                    }
                                    if (!TextUtils.isEmptyString(strPassAdvice)) {
                                        relayData.add(map);
                                    }
                                }
                                if (isShowPassTitle) {
                                    layout.findViewById(R.id.rll_section_2).setVisibility(View.VISIBLE);
                                } else {
                                    layout.findViewById(R.id.rll_section_2).setVisibility(View.GONE);
                                }
                                adapter = new RelayListAdapter(getActivity(), relayData);
                                lvShenPi.setAdapter(adapter);
                            }

                            // 阅读者反馈记录
                            JSONArray jsonReaderArr = jsonObj.optJSONArray("readers");
                            int iReaderArrLen = jsonReaderArr.length();
                            readerData = new ArrayList<Map<String, String>>();
                            if (iReaderArrLen != 0) {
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
                                    // The row shown for the current user reads 1 even when the
                                    // server sent 0; rows here use the Dictionary.FEIYONG style
                                    // rather than QINJIA.
                                    String reader_code = jsonReaderObj.optString("reader_code");
                                    SharedPreferences sp = getActivity().getSharedPreferences("myuser", Context.MODE_PRIVATE);
                                    String strUsrCode = sp.getString("my_user_code", "");
                                    // 更新已阅读标记
                                    if (reader_code.equals(strUsrCode) && "0".equals(readed)) {
                                        map.put("readed", "1");
                                    }

                                    // 显示回执按钮
                                    boolean flag = false;
                                    // With no matching title the receipt button hides; with one it
                                    // shows unless this reader row is the current user's and
                                    // already has a reply. The last reader row decides.
                                    for (String huiZhi : isHuiZhi) {
                                        if (huiZhi.equals(strTitle)) {
                                            flag = true;
                                            break;
                                        }
                                    }
                                    if (!flag) {
                                        rll_huizhi.setVisibility(View.GONE);
                                    } else {
                                        if (reader_code.equals(strUsrCode) && !TextUtils.isEmptyString(replyContent)) {
                                            rll_huizhi.setVisibility(View.GONE);
                                        } else {
                                            rll_huizhi.setVisibility(View.VISIBLE);
                                        }
                                    }
                                    readerData.add(map);

                                }
                                readeradapter = new ReaderListAdapter(getActivity(), readerData, Dictionary.FEIYONG);
                                lv2.setAdapter(readeradapter);
                            }
                            // 不可编辑
                            rllTime.setEnabled(false);
                            etBeizhu.setEnabled(false);
                            rllSelectLeader.setEnabled(false);

                            //对模块 重新赋值
                            txt_sqtype_name.setText(applyName);
                            txt_sqtime_name.setText(createTime);
                            txt_archives_name.setText(strArchiver);
                            txtPson.setText(strEmpName);
                            txtDept.setText(strDept);
                            txtTime.setText(strEndTime.split(" ")[0]);
                            strReason = android.text.TextUtils.htmlEncode(strReason).replace("\n", "<br>");
                            etYuanyin.setText(Html.fromHtml(strReason));
                            etGet.setText(apply_good);
                            if (strBeizhu.equalsIgnoreCase("null")) {
                                etBeizhu.setText("");

                            } else {
                                strBeizhu = android.text.TextUtils.htmlEncode(strBeizhu).replace("\n", "<br>");
                                etBeizhu.setText(Html.fromHtml(strBeizhu));

                            }
                            txtLeaderName.setText(strLeaderName);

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
                                    filePath.setFile_path(
                                            ContentLink.URL_PATH + file_path);
                                    filePath.setDeptId(deptId);
                                    filePath.setEnterpriseId(enterpriseId);
                                    filePath.setEmp_code(emp_code);
                                    filePath.setPkId(pkId);
                                    boolean isImage = false;
                                    for (String imageType : ImageType.images) {
                                        try {
                                            String fileType = file_name.substring(file_name.lastIndexOf(".") + 1);
                                            if (imageType.equalsIgnoreCase(fileType)) {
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
                            }

                            // Assets show locked, and attachments can be viewed but not added.
                            layout_zc.setVisibility(View.VISIBLE);
                            btn_add_zc.setEnabled(false);
                            iv_jt_wp.setVisibility(View.INVISIBLE);
                            tv_zican.setHint("");
                            zichanAdapter.isDo(false);
                            zichanAdapter.notifyDataSetChanged();
                            add_image.setVisibility(View.INVISIBLE);
                            add_file.setVisibility(View.INVISIBLE);
                            fileAdapter.isDo(false);
                            imageAdapter.isDo(false);
                            imageAdapter.notifyDataSetChanged();
                            fileAdapter.notifyDataSetChanged();
                            rll_leader_name.setVisibility(View.GONE);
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

    // startDate 早于 endDate 时返回 true
    private boolean dateTimeCompare(String startDate, String endDate) {
        // Equal days return false, and if either text fails to parse the result is false too.
        // Parsing stops after the date, so trailing time text is ignored.
        boolean bResult = false;
        SimpleDateFormat sf2 = new SimpleDateFormat("yyyy-MM-dd");
        Date dt1;
        try {
            dt1 = sf2.parse(startDate);
            Date dt2 = sf2.parse(endDate);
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

    private void xujie() {
        // Switches an approved JIEYONG record into renewal editing: OK shows, the menu hides, and
        // approver, date, reason, remark and attachments become editable while history lists hide.
        // Goods text and assets stay locked. isXujie makes OK post a new application with groupId.
        isXujie = true;
        rllOK.setVisibility(View.VISIBLE);
        rl_menu.setVisibility(View.GONE);
        rll_leader_name.setVisibility(View.VISIBLE);
        rllSelectLeader.setEnabled(true);
        iv_arrow.setVisibility(View.VISIBLE);

        rllTime.setEnabled(true);
        etYuanyin.setEnabled(true);
        etBeizhu.setEnabled(true);

        add_image.setVisibility(View.VISIBLE);
        add_file.setVisibility(View.VISIBLE);
        fileAdapter.isDo(true);
        imageAdapter.isDo(true);
        layout.findViewById(R.id.rll_section_2).setVisibility(View.GONE);

        lvShenPi.setVisibility(View.GONE);
        lv2.setVisibility(View.GONE);
    }

    // 更新草稿箱 多次借用 续借
    private void xujieUpdate() {
        // Used for a pending JIEYONG draft that allows multiple borrowing: goods stay fixed, while
        // date, reason, remark and attachments are editable. It does not set isXujie, so OK
        // updates the draft.
        etGet.setEnabled(false);
        rllTime.setEnabled(true);
        etYuanyin.setEnabled(true);
        etBeizhu.setEnabled(true);

        add_image.setVisibility(View.VISIBLE);
        add_file.setVisibility(View.VISIBLE);
        fileAdapter.isDo(true);
        imageAdapter.isDo(true);
        //重新绘制界面
        imageAdapter.notifyDataSetChanged();
        fileAdapter.notifyDataSetChanged();
    }

    // 通过广播把事由数据发送出去
    private void sendBroadcast(String itemType) {
        // Broadcasts the trimmed reason, the item type (0 after update or revoke, 4 after forward)
        // and isDischarge; callers send it before finish, while getActivity is still set.
        Intent intent = new Intent("applyactivity2.content.broadcast.action");
        intent.putExtra("content", etYuanyin.getText().toString().trim());
        intent.putExtra("itemType", itemType);
        intent.putExtra("isDischarge", isDischarge);
        getActivity().sendBroadcast(intent);
    }

    private static float dp2px(float dp) {
        // Uses the system display metrics rather than the fragment's resources; 60 dp at density
        // 2.0 gives 120 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    @Override
    public void onDestroy() {
        // Archive screens broadcast on destroy, however they were closed.
        super.onDestroy();
        //存档阅读就发广播
        if (Dictionary.SHENGQINGTYPE_CUNDANG.equals(caozuo_type)) {
            sendBroadcast();
        }

    }

    private void sendBroadcast() {
        // Sends archivesapplyactivity2.broadcast.action with no extras.
        Intent intent = new Intent("archivesapplyactivity2.broadcast.action");
        getActivity().sendBroadcast(intent);
    }

    private void DischargeApply(final String parmApplyID) {
        // Revokes the application through applyRevoke.action. The server message is shown whenever
        // the response parses; on 10000001 isDischarge is set before the broadcast, so receivers
        // see true, then the screen closes.
        AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
        String url = ContentLink.URL_PATH + "/phone/applyRevoke.action";

        RequestParams params = new RequestParams();

        params.put("applyId", parmApplyID);

        client.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                if (statusCode == 401 && !dischargeRetried) {// token到期
                    dischargeRetried = true;
                    AsyncHttpUtils.ExchangeToken(ShenQing_F.this.getActivity());
                    DischargeApply(parmApplyID);

                } else {
                    dischargeRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                dischargeRetried = false;
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.getString("result");
                        String return_info = jsonObject.getString("message");
                        ToastUtils.showToast(getActivity(), return_info);

                        if (return_status.equalsIgnoreCase("10000001")) {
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
}
