/*
 * Shows one asset record as a form that serves both for adding a new asset and for viewing or
 * editing an existing one, chosen by the isAdd, type and id extras of the starting intent. In
 * detail mode initData posts the id, fills the fields, sorts the returned attachments into the
 * image and file lists by suffix, and builds the operation menu from the role level, repair and
 * status values. Pickers for type, scanner, user, file and photo report back through
 * onActivityResult, and both date rows share one DateWindow. Saving runs in a fixed order: rll_ok
 * validates, FileUpload uploads the attachments and posts to handler, and handler joins new and
 * stored file ids before submitData posts the form to the save or update action. Both network
 * calls retry once after a token exchange on a 401, each guarded by its own flag.
 */
package cn.nj.suberbtechoa.assets;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.BaseActivity;
import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.Dictionary;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.apply.SelectLeaderActivity;
import cn.nj.suberbtechoa.file.FileSelectActivity;
import cn.nj.suberbtechoa.file.FileUpload;
import cn.nj.suberbtechoa.file.adapter.FileAdapter;
import cn.nj.suberbtechoa.file.adapter.ImageAdapter;
import cn.nj.suberbtechoa.main.fragment.MainFragment;
import cn.nj.suberbtechoa.model.Filepaths;
import cn.nj.suberbtechoa.model.SelectValue;
import cn.nj.suberbtechoa.model.ZiCanMenu;
import cn.nj.suberbtechoa.utils.AndroidUtils;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.CalendarUtil;
import cn.nj.suberbtechoa.utils.FileUtil;
import cn.nj.suberbtechoa.utils.ImageType;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.DateWindow;
import cn.nj.suberbtechoa.widget.MyEditText;
import cn.nj.suberbtechoa.widget.MyListView;
import cn.nj.suberbtechoa.widget.PopupMenu;
import cn.nj.suberbtechoa.widget.SelectItemDialog;
import cn.nj.suberbtechoa.widget.shebeiscanner.CaptureActivity;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.DecimalFormat;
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
 * 资产编辑
 */
public class EditZiCanActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Lets a 401 from initData trigger only one token exchange and repeat; it is reset on success
     * and on any later failure, so a new load may retry again.
     */
    private boolean initRetried = false;
    /**
     * Same one-retry guard for submitData, so a second 401 in a row ends the save instead of
     * looping.
     */
    private boolean submitRetried = false;
    /**
     * 类型（为edit时显示操作菜单）
     */
    private String zcType;
    /**
     * Server key of the asset; sent as PK_ID to the detail and update actions. While editing, a
     * non-empty value keeps the user and end-date rows disabled.
     */
    private String zcId;

    private ImageView imgBack;
    private TextView txt_title;
    private RelativeLayout rl_new;
    private RelativeLayout rll_ok;
    private PopupMenu popupMenu;
    /**
     * Menu labels filled by initMenu. It stays null until a detail load succeeds, and rl_new only
     * opens the popup when it is non-empty.
     */
    private String[] abs;
    private DateWindow dateWin;
    private Dialog dialog;
    private RelativeLayout layout_zcnumber;//资产编号
    private TextView txt_zcnumber;//资产编号
    private RelativeLayout layout_zcline;//资产编号的线
    private RelativeLayout layout_zctype;//资产类别
    private TextView txt_zc_type;//资产类别
    private MyEditText et_zc_name;//资产名称
    private MyEditText et_xh_name;//型号
    private TextView txt_gly_type;//管理人
    private MyEditText et_sn_name;//SN号
    private MyEditText et_dw_name;//计量单位
    private MyEditText et_je_name;//金额
    private RelativeLayout rll_time;//购入日期
    private TextView txt_time;//购入日期
    private RelativeLayout rll_laiyuan_name;//来源
    private TextView txt_laiyuan_value;//来源
    private MyEditText et_gy;//供应商
    private MyEditText et_checkin_beizhu;//备注

    private TextView txt_createtime;//创建时间
    private RelativeLayout layout_zhuangtai;//状态
    private TextView txt_zhuangtai;//状态
    private RelativeLayout layout_syr;//使用人
    private TextView txt_syr;//使用人
    private RelativeLayout rll_time2;//使用截至日期
    private TextView txt_time2;//使用截止日期

    private MyEditText et_cfd;//存放点
    private ImageView iv_scanner;//扫描二维码
    private ImageView iv_type;//资产类别 角标
    private ImageView iv_laiyuan;//来源 角标
    private ImageView iv_syr;//使用人 角标
    private ImageView iv_del_bg;//使用截至日期

    private RelativeLayout add_image;
    private RelativeLayout add_file;
    private GridView gv;
    private ImageAdapter imageAdapter;
    private List<Filepaths> imageList;
    private MyListView lv_fujian;
    private FileAdapter fileAdapter;
    private List<Filepaths> fileList;

    private FileUpload fileUpload;
    /**
     * Defaults to true when the extra is missing; it decides between the save and update URLs and
     * what happens after a successful save.
     */
    private boolean isAdd;

    //模块权限
    private String gEmployeeRoleID;
    private String userName;
    private String userCode;
    private String userId;
    /**
     * repair, status and tName are set from the detail response and forwarded to the operation
     * screens and the menu builder.
     */
    private String repair;
    private String status;
    private String tName;

    /**
     * Registered for connectivity changes in onCreate and unregistered in onDestroy; the two calls
     * must stay paired.
     */
    NetReceiver mReceiver = new NetReceiver();
    IntentFilter mFilter = new IntentFilter();

    /**
     * Limits for checkLength. A value is rejected once its trimmed length reaches the limit, so
     * with 100 the longest accepted name has 99 characters.
     */
    private final int ZCNAMELENGTH = 100;
    private final int XHLENGTH = 50;
    private final int SNLENGTH = 50;
    private final int DWLENGTH = 10;
    private final int GYLENGTH = 50;
    private final int BZLENGTH = 500;
    private final int CFDLENGTH = 100;

    /**
     * Request codes for startActivityForResult; each branch of onActivityResult also checks its
     * own result code, so a matching request with another result code is ignored.
     */
    private int ZICANTYPESELECT = 100;
    private int SEARCHERWEIMA = 300;
    private int SELECTUSER = 200;
    private final String SELECTPEOPLETITLE = "员工列表";
    /**
     * Request code for FileSelectActivity; its branch additionally needs RESULT_OK.
     */
    private final int SELECTFILE = 2000;

    /**
     * When it equals one of the two query types from Dictionary, both the menu and save buttons
     * are hidden and the screen stays read-only.
     */
    private String caozuo_type;

    //返回value（领用人）
    SelectValue selUserValue;

    /**
     * Built in init, shown when saving starts, and closed by the submitData callbacks, the expiry
     * branch of handler or onDestroy.
     */
    private Dialog progressDialog;

    /**
     * Chosen asset type; null blocks saving. It is passed back to the type picker as "menu" and
     * rebuilt from tType and tTypeName on every detail load.
     */
    private ZiCanMenu selectZicanType;

    /**
     * Reads the intent extras, the role level and the current user before init, because init
     * branches on isAdd, zcType, zcId and caozuo_type and may start initData.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_edit_zican);

        mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(mReceiver, mFilter);

        Intent intent = getIntent();
        this.isAdd = intent.getBooleanExtra("isAdd", true);
        this.zcType = intent.getStringExtra("type");
        this.zcId = intent.getStringExtra("id");
        this.caozuo_type = intent.getStringExtra("caozuo_type");

        // The user's name, code, id and role come from the private "myuser" preferences.
        SharedPreferences sp = getSharedPreferences("myuser", Context.MODE_PRIVATE);
        sp.getString("my_employee_role_id", "");
        // Asks for the level of function 0303 in module 03; only a non-empty result replaces
        // gEmployeeRoleID, otherwise it stays null and is passed as null to
        // CaozuoUtils.getZiCanMenu.
        String gEmployeeFunctionID = "0303";
        String func_lev = MainFragment.getModuleFunLev(this, "03", gEmployeeFunctionID);// 获取权限
        if (!func_lev.equalsIgnoreCase("")) {
            gEmployeeRoleID = func_lev;
        }

        //初始化用户
        this.userName = sp.getString("my_employee_name", "");
        this.userCode = sp.getString("my_user_code", "");
        // userId is posted as adminId on both save and update, while userName only prefills the
        // manager field for a new asset.
        this.userId = sp.getString("my_user_id", "");

        // Must run after setContentView and after the extras are read.
        init();
    }

    /**
     * 初始化信息
     */
    private void init() {
        // All views are looked up first; isEdite, called near the end of this method, touches most
        // of them and also needs add_image, add_file and both adapters, which are created further
        // down.
        txt_title = (TextView) findViewById(R.id.txt_title);
        imgBack = (ImageView) findViewById(R.id.imgBack);
        rl_new = (RelativeLayout) findViewById(R.id.rl_new);
        rll_ok = (RelativeLayout) findViewById(R.id.rll_ok);

        layout_zcnumber = (RelativeLayout) findViewById(R.id.layout_zcnumber);
        txt_zcnumber = (TextView) findViewById(R.id.txt_zcnumber);
        layout_zcline = (RelativeLayout) findViewById(R.id.layout_zcline);
        layout_zctype = (RelativeLayout) findViewById(R.id.layout_zctype);
        txt_zc_type = (TextView) findViewById(R.id.txt_zc_type);
        et_zc_name = (MyEditText) findViewById(R.id.et_zc_name);
        et_xh_name = (MyEditText) findViewById(R.id.et_xh_name);
        txt_gly_type = (TextView) findViewById(R.id.txt_gly_type);
        et_sn_name = (MyEditText) findViewById(R.id.et_sn_name);
        iv_scanner = (ImageView) findViewById(R.id.iv_scanner);
        et_dw_name = (MyEditText) findViewById(R.id.et_dw_name);
        et_je_name = (MyEditText) findViewById(R.id.et_je_name);
        rll_time = (RelativeLayout) findViewById(R.id.rll_time);
        txt_time = (TextView) findViewById(R.id.txt_time);
        rll_laiyuan_name = (RelativeLayout) findViewById(R.id.rll_laiyuan_name);
        txt_laiyuan_value = (TextView) findViewById(R.id.txt_laiyuan_value);
        et_gy = (MyEditText) findViewById(R.id.et_gy);
        et_checkin_beizhu = (MyEditText) findViewById(R.id.et_checkin_beizhu);
        txt_createtime = (TextView) findViewById(R.id.txt_createtime);
        layout_zhuangtai = (RelativeLayout) findViewById(R.id.layout_zhuangtai);
        txt_zhuangtai = (TextView) findViewById(R.id.txt_zhuangtai);
        layout_syr = (RelativeLayout) findViewById(R.id.layout_syr);
        txt_syr = (TextView) findViewById(R.id.txt_syr);
        iv_syr = (ImageView) findViewById(R.id.iv_syr);
        rll_time2 = (RelativeLayout) findViewById(R.id.rll_time2);
        txt_time2 = (TextView) findViewById(R.id.txt_time2);
        iv_del_bg = (ImageView) findViewById(R.id.iv_del_bg);
        et_cfd = (MyEditText) findViewById(R.id.et_cfd);


        iv_type = (ImageView) findViewById(R.id.iv_type);
        iv_laiyuan = (ImageView) findViewById(R.id.iv_laiyuan);

        // Rows and buttons handled by the shared onClick; the two add buttons get their own
        // listeners below.
        rl_new.setOnClickListener(this);
        rll_ok.setOnClickListener(this);
        layout_zctype.setOnClickListener(this);
        iv_scanner.setOnClickListener(this);
        rll_time.setOnClickListener(this);
        layout_syr.setOnClickListener(this);
        rll_time2.setOnClickListener(this);
        rll_laiyuan_name.setOnClickListener(this);
        iv_del_bg.setOnClickListener(this);
        imgBack.setOnClickListener(this);

        // Shows the device time on open; a detail load overwrites it with the server's
        // create_time.
        Date date = new Date();
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = format.format(date);
        txt_createtime.setText(time);

        //附件
        findViewById(R.id.layout_file).setVisibility(View.GONE);
        // FileUpload posts its result message to handler, which continues the save; this ties the
        // upload step to submitData.
        fileUpload = new FileUpload(this, handler, "phone/thing_file_up.action");

        //初始化图片
        imageList = new ArrayList<>();
        // Each adapter holds the very list object that initData, onActivityResult, clearInfo and
        // handler change, so every change is followed by notifyDataSetChanged.
        gv = (GridView) findViewById(R.id.gv_image);
        imageAdapter = new ImageAdapter(EditZiCanActivity.this, imageList, true);
        gv.setAdapter(imageAdapter);

        //初始化文件
        fileList = new ArrayList<>();
        lv_fujian = (MyListView) findViewById(R.id.lv_file);
        fileAdapter = new FileAdapter(EditZiCanActivity.this, fileList, true);
        lv_fujian.setAdapter(fileAdapter);

        //添加图片按钮
        add_image = (RelativeLayout) findViewById(R.id.btn_add_image);
        // At most five images: at size 5 a toast shows and no dialog opens. The photo branch of
        // onActivityResult handles request codes 1001 and 1002.
        add_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imageList.size() >= 5) {
                    ToastUtils.showToast(EditZiCanActivity.this,
                            getResources().getString(R.string.image_full));
                } else {
                    setPicDialog(EditZiCanActivity.this, "上传图片");
                }

            }
        });

        //添加文件按钮
        add_file = (RelativeLayout) findViewById(R.id.btn_add_file);
        // Same five-item limit for files; the picker is opened with type 1 and answers with
        // SELECTFILE.
        add_file.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fileList.size() >= 5) {
                    ToastUtils.showToast(EditZiCanActivity.this,
                            getResources().getString(R.string.file_full));
                } else {
                    Intent intent = new Intent(EditZiCanActivity.this, FileSelectActivity.class);
                    intent.putExtra("type", 1);
                    startActivityForResult(intent, SELECTFILE);
                }

            }
        });

        // In add mode isEdite is never called, so the inputs keep their layout state and the
        // manager and source get defaults. In detail mode initData runs asynchronously, and
        // isEdite(false) locks the form before the data arrives.
        if (isAdd) {
            txt_title.setText("资产新增");
            txt_gly_type.setText(userName);//管理人默认是当前用户
            txt_laiyuan_value.setText("购入");//默认值--来源
            layout_zcnumber.setVisibility(View.GONE);//新增说不需要
            layout_zcline.setVisibility(View.GONE);//新增说不需要
            rl_new.setVisibility(View.GONE);
            rll_ok.setVisibility(View.VISIBLE);
        } else {
            if ("edit".equals(zcType)) {
                rl_new.setVisibility(View.VISIBLE);
            } else {
                rl_new.setVisibility(View.GONE);
            }
            initData(zcId);
            txt_title.setText("资产详情");
            isEdite(false);
            rll_ok.setVisibility(View.GONE);
        }

        // One DateWindow serves both date rows; each row click installs its own listener, so a
        // picked date goes to the row that opened the window.
        dateWin = new DateWindow(EditZiCanActivity.this, null);
        // This local array shadows the field, so the placeholder menu has one empty entry while
        // the field abs stays null and rl_new ignores taps until initMenu runs.
        String[] abs = {""};
        popupMenu = new PopupMenu(EditZiCanActivity.this, abs);

        //如果是查询过去来的,就使得不可改变
        if (caozuo_type != null) {
            // Runs after the add/detail branch, so the query modes override whatever buttons that
            // branch showed.
            if (Dictionary.ZICANCAOZUO_TYPE_SELECT.equals(caozuo_type) || Dictionary.ZICANCAOZUO_TYPE_TUIKUGUIHUANSELECT.equals(caozuo_type)) {
                rl_new.setVisibility(View.GONE);
                rll_ok.setVisibility(View.GONE);
            }
        }

        // The dialog is cancelable, so the user can dismiss it while the upload and save continue
        // in the background.
        progressDialog = new Dialog(this, R.style.progress_dialog);
        progressDialog.setContentView(R.layout.dialog_progress);
        progressDialog.setCancelable(true);
        progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        TextView msg = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
        msg.setText("努力提交中");
    }

    /**
     * Copies the labels into abs and replaces the popup. For example, a list of three labels gives
     * abs length 3, and rl_new then shows a three-item menu.
     */
    private void initMenu(List<String> menuList) {
        abs = new String[menuList.size()];
        for (int i = 0; i < menuList.size(); i++) {
            abs[i] = menuList.get(i);
        }
        popupMenu = new PopupMenu(EditZiCanActivity.this, abs);
    }

    /**
     * 切换是否可编辑
     */
    private void isEdite(boolean flag) {
        // Enables or disables each input row, then sets icons, buttons, adapters and hints for the
        // mode. With flag true on an existing asset the user and end-date rows stay disabled, so
        // only a new asset can set them here. The two indicator icons at the end follow the final
        // enabled state of those rows, so that check must stay last.
        layout_zcnumber.setEnabled(flag);
        layout_zctype.setEnabled(flag);
        et_zc_name.setEnabled(flag);
        et_xh_name.setEnabled(flag);
        et_sn_name.setEnabled(flag);
        et_dw_name.setEnabled(flag);
        et_je_name.setEnabled(flag);
        rll_time.setEnabled(flag);
        rll_laiyuan_name.setEnabled(flag);
        et_gy.setEnabled(flag);
        et_checkin_beizhu.setEnabled(flag);
        layout_syr.setEnabled(flag);
        rll_time2.setEnabled(flag);
        et_cfd.setEnabled(flag);
        if (flag) {//编辑
            //使用人和使用时间什么时候能够点击，什么时候不能点击
            if (zcId != null && !"".equals(zcId)) {
                layout_syr.setEnabled(false);
                rll_time2.setEnabled(false);
            } else {
                // For a new record the user and end-date rows are made visible as well as enabled.
                layout_syr.setVisibility(View.VISIBLE);
                rll_time2.setVisibility(View.VISIBLE);
                layout_syr.setEnabled(true);
                rll_time2.setEnabled(true);
            }
            iv_scanner.setVisibility(View.VISIBLE);
            iv_type.setVisibility(View.VISIBLE);
            iv_laiyuan.setVisibility(View.VISIBLE);
            // The status row is hidden while editing, since status is only derived from the user
            // and end date.
            layout_zhuangtai.setVisibility(View.GONE);
            rl_new.setVisibility(View.GONE);
            rll_ok.setVisibility(View.VISIBLE);
            add_image.setVisibility(View.VISIBLE);
            add_file.setVisibility(View.VISIBLE);
            // Both adapters get the mode and are redrawn, so their rows update without reloading
            // the lists.
            imageAdapter.isDo(true);
            fileAdapter.isDo(true);
            imageAdapter.notifyDataSetChanged();
            fileAdapter.notifyDataSetChanged();

            // Hints marked as required match the checks in the rll_ok branch of onClick.
            txt_zc_type.setHint("请选择资产类别(必填)");
            et_zc_name.setHint("请输入资产名称(必填)");
            et_xh_name.setHint("请输入资产型号(必填)");
            txt_gly_type.setHint("");
            et_sn_name.setHint("请输入SN号");
            et_dw_name.setHint("请输入计量单位");
            et_je_name.setHint("请输入金额");
            txt_time.setHint("请选择日期(必填)");
            txt_laiyuan_value.setHint("");
            et_gy.setHint("请输入供应商");
            et_checkin_beizhu.setHint("请输入备注");
            txt_zhuangtai.setHint("");
            txt_syr.setHint("");
            txt_time2.setHint("");
            et_cfd.setHint("");
        } else {
            iv_scanner.setVisibility(View.GONE);
            iv_type.setVisibility(View.GONE);
            iv_laiyuan.setVisibility(View.GONE);
            layout_zhuangtai.setVisibility(View.VISIBLE);
            // In view mode the menu button returns only for zcType "edit".
            if ("edit".equals(zcType)) {
                rl_new.setVisibility(View.VISIBLE);
            } else {
                rl_new.setVisibility(View.GONE);
            }
            // INVISIBLE rather than GONE keeps the space of the add buttons in the layout.
            add_image.setVisibility(View.INVISIBLE);
            add_file.setVisibility(View.INVISIBLE);
            imageAdapter.isDo(false);
            fileAdapter.isDo(false);
            imageAdapter.notifyDataSetChanged();
            fileAdapter.notifyDataSetChanged();
            rll_ok.setVisibility(View.GONE);
            txt_zc_type.setHint("");
            et_zc_name.setHint("");
            et_xh_name.setHint("");
            txt_gly_type.setHint("");
            et_sn_name.setHint("");
            et_dw_name.setHint("");
            et_je_name.setHint("");
            txt_time.setHint("");
            txt_laiyuan_value.setHint("");
            et_gy.setHint("");
            et_checkin_beizhu.setHint("");
            txt_zhuangtai.setHint("");
            txt_syr.setHint("");
            txt_time2.setHint("");
            et_cfd.setHint("");
        }

        // The user icon and the end-date clear icon are shown only when their rows can be used.
        if (!layout_syr.isEnabled()) {
            iv_syr.setVisibility(View.GONE);
        } else {
            iv_syr.setVisibility(View.VISIBLE);
        }
        if (!rll_time2.isEnabled()) {
            iv_del_bg.setVisibility(View.GONE);
        } else {
            iv_del_bg.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dispatches picker results by request code and result code; the photo and file branches add
     * to the lists that handler later turns into ids.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The scanned text arrives in search_key and replaces the SN field as-is.
        if (requestCode == SEARCHERWEIMA && resultCode == 301) {//扫描SN号
            String value = data.getStringExtra("search_key");
            et_sn_name.setText(value);
        } else if (requestCode == ZICANTYPESELECT && resultCode == 101) {//选择类型
            selectZicanType = (ZiCanMenu) data.getSerializableExtra("type");
            if (selectZicanType == null) {
                txt_zc_type.setText("");
            } else {
                txt_zc_type.setText(selectZicanType.getName());
            }
        } else if (requestCode == SELECTUSER && resultCode == 200) {//领用人
            String strLeaderName = data.getStringExtra("leader_name");
            String leader_id = data.getStringExtra("leader_id");
            selUserValue = new SelectValue();
            selUserValue.setName(strLeaderName);
            selUserValue.setCode(leader_id);

            txt_syr.setText(selUserValue.getName());
            if ("".equals(txt_time2.getText().toString())) {
                txt_zhuangtai.setText("领用");
            } else {
                txt_zhuangtai.setText("借用");
            }
        } else if (resultCode == RESULT_OK && (requestCode == 1002
                || requestCode == 1001)) {// 上传图片
            Filepaths filepath = new Filepaths();
            Uri uri = null;
            String filename = null;
            if (data != null) {
                if (data.getData() != null) {
                    uri = data.getData();
                    if (uri != null
                            && uri.toString().indexOf("content://") == 0) {
                        uri = Uri.parse(FileUtil.getRealPathFromUri(this, uri));
                    }
                } else {
                    uri = mTempPhotoUri;
                }
            } else {
                uri = mTempPhotoUri;
            }
            String path;
            // A null URI becomes an empty path, which then goes through the same FileUtil.isImage
            // check as any other.
            if (uri == null) {
                path = "";
            } else {
                path = Uri.decode(uri.getPath());
            }
            boolean isimage = FileUtil.isImage(path);
            if (!isimage) {
                ToastUtils.showToast(this, "图片格式不正确，请重新选择！");
            } else {
                // The name is the part after the last slash; for example "/x/y/a.jpg" gives
                // "a.jpg".
                if ("".equals(path)) {
                    filename = "";
                } else {
                    filename = path.substring(path.lastIndexOf("/") + 1);
                }
                filepath.setFile_name(filename);
                try {
                    // Gallery picks go through ys and camera shots through compressImage; both
                    // results are parsed back into a Uri. A non-image name keeps the original URI.
                    if (FileUtil.isImage(filename)) {
                        if (data != null) {
                            if (data.getData() != null) {
                                filepath.setFile_path(Uri.parse(ys(uri, filename)));
                            } else {
                                filepath.setFile_path(Uri.parse(compressImage(uri, filename)));
                            }
                        } else {
                            filepath.setFile_path(Uri.parse(compressImage(uri, filename)));
                        }
                    } else {
                        filepath.setFile_path(Uri.parse(uri.toString()));
                    }

                    // Entries added here hold a Uri path, unlike those loaded by initData, which
                    // hold the server URL as a String; handler relies on that difference to tell
                    // new files from stored ones.
                    imageList.add(filepath);
                    imageAdapter.notifyDataSetChanged();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } else if (resultCode == RESULT_OK && requestCode == SELECTFILE) {// 选择文件存储扩展卡路径
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                Filepaths files = (Filepaths) bundle.get("file");
                String url;
                if (files.getFile_path() == null) {
                    url = "";
                } else {
                    url = files.getFile_path().toString();
                }

                if (!"".equals(url)) {
                    boolean isimage = FileUtil.isImage(url);
                    if (isimage) {
                        ToastUtils.showToast(this, "附件上传不支持图片！");
                    } else {
                        Uri uri = Uri.parse(url);
                        files.setFile_path(uri);
                        fileList.add(files);
                        fileAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Unregisters the receiver from onCreate and closes any open dialog, since this activity owns
     * both windows.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Single click handler for the rows registered in init.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBack:
                finish();
                break;
            // Clearing the end date turns a loan back into 领用 when a user is set, mirroring the
            // rule in onActivityResult.
            case R.id.iv_del_bg:
                txt_time2.setText("");
                if (!"".equals(txt_syr.getText().toString())) {
                    txt_zhuangtai.setText("领用");
                }
                break;
            case R.id.layout_zctype://资产类别
                // The current selection is passed as "menu", and the picker answers with
                // ZICANTYPESELECT and result code 101.
                Intent it = new Intent(getBaseContext(), ZicanTypeActivity.class);
                it.putExtra("type", "SELECTTYPE");
                it.putExtra("menu", selectZicanType);
                startActivityForResult(it, ZICANTYPESELECT);
                break;
            case R.id.iv_scanner://二维码要动态获取权限
                // Camera permission is requested on every tap; a denial shows a toast and closes
                // the whole screen, discarding unsaved input.
                RxPermissions rxPermission = new RxPermissions(EditZiCanActivity.this);
                rxPermission.request(Manifest.permission.CAMERA)
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean granted) throws Exception {
                                if (granted) {
                                    Intent intent = new Intent(EditZiCanActivity.this, CaptureActivity.class);
                                    intent.putExtra("type", "returnValue");
                                    startActivityForResult(intent, SEARCHERWEIMA);
                                } else {
                                    // 未获取权限
                                    ToastUtils.showToast(EditZiCanActivity.this, "请务必允许拍照权限,扫描二维码");
                                    finish();
                                }
                            }
                        });
                break;
            case R.id.rl_new://操作菜单
                // Ignored until initMenu has filled abs; the item listener is set again on each
                // tap.
                if (abs != null && abs.length != 0) {
                    popupMenu.showLocation(R.id.rl_new);
                    popupMenu.setOnItemClickListener(new PopupMenu.OnItemClickListener() {
                        @Override
                        public void onClick(String str) {
                            // A one-element list with the asset's key, name, number, status,
                            // repair flag and purchase date; only the last branch passes it on.
                            List<Map<String, String>> list = new ArrayList<>();
                            Map<String, String> m = new HashMap<>();
                            m.put("code", zcId);
                            m.put("name", tName);
                            m.put("tNumber", txt_zcnumber.getText().toString());
                            m.put("status", status);
                            m.put("repair", repair);
                            m.put("buyTime", txt_time.getText().toString());
                            list.add(m);
                            if ("资产编辑".equals(str)) {
                                isEdite(true);
                            } else if ("操作记录".equals(str)) {
                                Intent intent = new Intent(EditZiCanActivity.this, CaozuoListActivity.class);
                                intent.putExtra("id", zcId);
                                intent.putExtra("name", tName);
                                intent.putExtra("status", status);
                                intent.putExtra("repair", repair);
                                startActivity(intent);
                            } else {
                                //其余菜单项去掉前两个字作为操作类型
                                Intent intent = new Intent(EditZiCanActivity.this, CaozuoActivity.class);
                                intent.putExtra("isAdd", true);
                                // For example, a four-character label passes its last two
                                // characters as the operation type to CaozuoActivity.
                                intent.putExtra("type", str.substring(2));
                                intent.putExtra("item", (Serializable) list);
                                startActivity(intent);
                            }
                        }
                    });
                }
                break;
            case R.id.rll_laiyuan_name://来源
                // Five fixed source choices; the first is also the default for a new asset.
                String[] types = {"购入", "自建", "租凭", "捐赠", "其它"};
                SelectItemDialog itemDialog = new SelectItemDialog(types, new SelectItemDialog.ItemSelect() {
                    @Override
                    public void onItemClickListener(String itemValue) {
                        txt_laiyuan_value.setText(itemValue);
                    }
                });
                itemDialog.show(getSupportFragmentManager(), "all");
                break;
            case R.id.layout_syr://使用人
                // Opens the staff list for all employees; the result returns with SELECTUSER and
                // result code 200.
                Intent it0 = new Intent(this, SelectLeaderActivity.class);
                it0.putExtra("isAll", true);
                it0.putExtra("title", SELECTPEOPLETITLE);
                startActivityForResult(it0, SELECTUSER);
                break;
            case R.id.rll_time2:// 使用截至日期
                // The picked string is parsed and formatted again as yyyy-MM-dd. The end date is
                // taken only if no purchase date exists or CalendarUtil.onlySameAndBig accepts the
                // pair, and with a user set the status switches to 借用.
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

                        String d = sdf.format(date);


                        //使用截至日期不能早于购入日期
                        if (!"".equals(txt_time.getText().toString())
                                && !CalendarUtil.onlySameAndBig(txt_time.getText().toString(), d, "yyyy-MM-dd")) {
                            ToastUtils.showToast(EditZiCanActivity.this, "使用截至日期不能小于购入日期！");
                        } else {
                            if (!"".equals(txt_syr.getText().toString())) {
                                txt_zhuangtai.setText("借用");
                            }
                            txt_time2.setText(d);
                        }
                    }
                });
                dateWin.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
                break;
            // Checks run in order and each failure shows a toast and returns: type, name, model,
            // purchase date, a user whenever an end date is set, then the amount if present. The
            // amount goes to AndroidUtils.checkMoney with "99999999"; the message states the limit
            // of 8 digits before and 2 after the point.
            case R.id.rll_ok:
                if (selectZicanType == null) {
                    ToastUtils.showToast(EditZiCanActivity.this, "请选择资产类别！");
                    return;
                }
                if ("".equals(et_zc_name.getText().toString().trim())) {
                    ToastUtils.showToast(EditZiCanActivity.this, "请输入资产名称！");
                    return;
                }
                if ("".equals(et_xh_name.getText().toString().trim())) {
                    ToastUtils.showToast(EditZiCanActivity.this, "请输入资产型号！");
                    return;
                }
                if ("".equals(txt_time.getText().toString().trim())) {
                    ToastUtils.showToast(EditZiCanActivity.this, "请选择购入日期！");
                    return;
                }
                if (!"".equals(txt_time2.getText().toString())) {
                    if (selUserValue == null) {
                        ToastUtils.showToast(EditZiCanActivity.this, "请选择借用人！");
                        return;
                    }
                }
                if (!"".equals(et_je_name.getText().toString().trim())) {
                    boolean isShuzi = AndroidUtils.checkMoney("99999999", et_je_name.getText().toString().trim());
                    if (!isShuzi) {
                        ToastUtils.showToast(EditZiCanActivity.this, "小数点前面限制8位，小数点保留2位！");
                        return;
                    }
                }
                //判空结束

                //判断长度
                if (checkLength()) {
                    // Images come first, then files, in one list. size keeps its total, stored
                    // entries included, for the failure paths of submitData. upload reports
                    // through handler, which calls submitData.
                    progressDialog.show();
                    List<Filepaths> list = new ArrayList<>();
                    list.addAll(imageList);
                    list.addAll(fileList);
                    size = list.size();
                    fileUpload.upload(list);
                }

                break;
            // Same flow for the purchase date; it is taken only if no end date exists or
            // CalendarUtil.onlySameAndSmall accepts the pair.
            case R.id.rll_time:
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
                        String d = sdf.format(date);

                        //购入日期不能晚于使用截至日期
                        if (!"".equals(txt_time2.getText().toString())
                                && !CalendarUtil.onlySameAndSmall(txt_time2.getText().toString(), d, "yyyy-MM-dd")) {
                            ToastUtils.showToast(EditZiCanActivity.this, "购入日期不能大于使用截至日期！");
                        } else {
                            txt_time.setText(d);
                        }
                    }
                });
                dateWin.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
                break;
            default:
                break;
        }
    }

    //判断长度
    private boolean checkLength() {
        // Checks fields in a fixed order and shows only the first one that is too long. Because
        // the comparison uses <=, a unit of exactly 10 characters already fails. The amount is not
        // checked here.
        boolean isValid = false;
        String zcName = et_zc_name.getText().toString().trim();
        String xh = et_xh_name.getText().toString().trim();
        String sn = et_sn_name.getText().toString().trim();
        String dw = et_dw_name.getText().toString().trim();
        String gy = et_gy.getText().toString().trim();
        String bz = et_checkin_beizhu.getText().toString().trim();
        String cfd = et_cfd.getText().toString().trim();

        if (ZCNAMELENGTH <= zcName.length()) {
            ToastUtils.showToast(EditZiCanActivity.this, "资产名称不要超过" + ZCNAMELENGTH + "个字");
        } else if (XHLENGTH <= xh.length()) {
            ToastUtils.showToast(EditZiCanActivity.this, "型号不要超过" + XHLENGTH + "个字");
        } else if (SNLENGTH <= sn.length()) {
            ToastUtils.showToast(EditZiCanActivity.this, "SN号不要超过" + SNLENGTH + "个字");
        } else if (DWLENGTH <= dw.length()) {
            ToastUtils.showToast(EditZiCanActivity.this, "计量单位不要超过" + DWLENGTH + "个字");
        } else if (GYLENGTH <= gy.length()) {
            ToastUtils.showToast(EditZiCanActivity.this, "供应商不要超过" + GYLENGTH + "个字");
        } else if (BZLENGTH <= bz.length()) {
            ToastUtils.showToast(EditZiCanActivity.this, "备注不要超过" + BZLENGTH + "个字");
        } else if (CFDLENGTH <= cfd.length()) {
            ToastUtils.showToast(EditZiCanActivity.this, "存放点不要超过" + CFDLENGTH + "个字");
        } else {
            isValid = true;
        }
        return isValid;
    }

    /**
     * 加载详情
     */
    private void initData(final String id) {
        // Posts PK_ID to the detail action and clears both lists first, so a reload after a save
        // does not duplicate attachments. The result arrives later in a callback.
        final AsyncHttpUtils client = new AsyncHttpUtils(EditZiCanActivity.this);
        String url = ContentLink.URL_PATH + "/phone/thingsDetail.action";
        RequestParams params = new RequestParams();
        params.put("PK_ID", id);

        imageList.clear();
        fileList.clear();

        client.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // On a 401 the token is exchanged and the same request is sent again once. Other
                // failures are only logged.
                if (statusCode == 401 && !initRetried) {
                    initRetried = true;
                    AsyncHttpUtils.ExchangeToken(EditZiCanActivity.this);
                    // The retry goes back through initData, so the lists are cleared again before
                    // the second request.
                    initData(id);
                } else {
                    initRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Any success ends the retry cycle, even if the body later fails to parse.
                initRetried = false;
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.getString("result");
                        String return_info = jsonObject.getString("message");
                        // Only this result code fills the form; any other shows the server message
                        // and leaves the form as it was.
                        if (return_status.equalsIgnoreCase("10000001")) {//数据请求成功
                            JSONObject itemObject = jsonObject.optJSONObject("root");//JSONObject类型
                            String create_time = itemObject.optString("create_time");
                            // status, repair and tName are stored in fields because the menu and
                            // the operation screens need them later.
                            status = itemObject.optString("status");//状态
                            String tTypeName = itemObject.optString("tTypeName");//类型
                            String tModel = itemObject.optString("tModel");//型号
                            String tSNCode = itemObject.optString("tSNCode");//sn
                            String tUnit = itemObject.optString("tUnit");//计量单位
                            String buy_num = itemObject.optString("buy_num");//金额
                            String buy_time = itemObject.optString("buy_time");//购入时间
                            String getFrom = itemObject.optString("getFrom");//来源
                            String supplier = itemObject.optString("supplier");//供应商
                            String tRemark = itemObject.optString("tRemark");//备注
                            String tUseTime = itemObject.optString("tUseTime");//使用截止时间
                            String tLocate = itemObject.optString("tLocate");//位置
                            repair = itemObject.optString("repair");
                            String tAdminName = itemObject.optString("tAdminName");//管理人
                            String tUserName = itemObject.optString("tUserName");//使用人name
                            itemObject.optString("tDeptName");
                            itemObject.optString("deptId");
                            itemObject.optString("enterpriseId");
                            tName = itemObject.optString("tName");//资产名称
                            itemObject.optString("adminId");
                            String tType = itemObject.optString("tType");//类型code
                            String tUserId = itemObject.optString("tUserId");//使用人id
                            String tNumber = itemObject.optString("tNumber");//编号
                            // Each attachment path is prefixed with ContentLink.URL_PATH and kept
                            // as a String. An entry counts as an image when its suffix matches
                            // ImageType.images, ignoring case; "plan.PNG" yields "PNG", and a name
                            // without a dot compares whole. Errors here are swallowed, so the rest
                            // of the form still fills.
                            try {
                                //解析附件
                                JSONArray jsonPathArray = itemObject.optJSONArray("filepaths");
                                if (jsonPathArray != null) {
                                    for (int i = 0; i < jsonPathArray.length(); i++) {
                                        JSONObject jsonPathObj = jsonPathArray.getJSONObject(i);
                                        String type = jsonPathObj.optString("type");
                                        String file_name = jsonPathObj.optString("file_name");
                                        String create_time2 = jsonPathObj.optString("create_time");
                                        String file_path = jsonPathObj.optString("file_path");
                                        String deptId2 = jsonPathObj.optString("deptId");
                                        String enterpriseId2 = jsonPathObj.optString("enterpriseId");
                                        String emp_code = jsonPathObj.optString("emp_code");
                                        String pkId = jsonPathObj.optString("pkId");

                                        Filepaths filePath = new Filepaths();
                                        filePath.setType(type);
                                        filePath.setFile_name(file_name);
                                        filePath.setCreate_time(create_time2);
                                        filePath.setFile_path(ContentLink.URL_PATH + file_path);
                                        filePath.setDeptId(deptId2);
                                        filePath.setEnterpriseId(enterpriseId2);
                                        filePath.setEmp_code(emp_code);
                                        filePath.setPkId(pkId);

                                        boolean isImage = false;
                                        for (String imageSuffix : ImageType.images) {
                                            try {
                                                String fileType = file_name.substring(file_name.lastIndexOf(".") + 1);
                                                if (imageSuffix.equalsIgnoreCase(fileType)) {
                                                    isImage = true;
                                                    break;//如果是图片就直接退出当前for循环
                                                }
                                            } catch (Exception e) {
                                            }
                                        }
                                        //存储图片数据
                                        if (isImage) {
                                            imageList.add(filePath);
                                        } else {//剩下的都是文件
                                            fileList.add(filePath);
                                        }

                                    }
                                    imageAdapter.notifyDataSetChanged();
                                    fileAdapter.notifyDataSetChanged();
                                }
                            } catch (Exception e) {
                            }

                            //初始化数值
                            selectZicanType = new ZiCanMenu();
                            selectZicanType.setCode(tType);
                            selectZicanType.setName(tTypeName);

                            // The user is only replaced when tUserId is non-empty; otherwise any
                            // earlier selUserValue is kept.
                            if (tUserId != null && !"".equals(tUserId)) {
                                if (selUserValue == null) {
                                    selUserValue = new SelectValue();
                                }
                                selUserValue.setCode(tUserId);
                                selUserValue.setName(tUserName);
                            }

                            // The raw status code is mapped to its display label through
                            // Dictionary.getZCType.
                            String strStatus = Dictionary.getZCType(TextUtils.getNotEmptyString(status));

                            txt_zcnumber.setText(TextUtils.getNotEmptyString(tNumber));
                            txt_zc_type.setText(TextUtils.getNotEmptyString(selectZicanType.getName()));
                            et_zc_name.setText(TextUtils.getNotEmptyString(tName));
                            et_xh_name.setText(TextUtils.getNotEmptyString(tModel));
                            txt_gly_type.setText(TextUtils.getNotEmptyString(tAdminName));
                            et_sn_name.setText(TextUtils.getNotEmptyString(tSNCode));
                            et_dw_name.setText(TextUtils.getNotEmptyString(tUnit));
                            // The format drops trailing zeros: "1200.50" shows "1200.5" and "3.00"
                            // shows "3". A non-numeric amount throws, the outer catch logs it, and
                            // the later fields and the menu stay unset.
                            DecimalFormat df = new DecimalFormat("0.##");
                            String num = TextUtils.getNotEmptyString(buy_num);
                            if (!TextUtils.isEmptyString(num)) {
                                et_je_name.setText(df.format(Double.parseDouble(num)));
                            }
                            txt_time.setText(TextUtils.getNotEmptyString(buy_time));
                            txt_laiyuan_value.setText(TextUtils.getNotEmptyString(getFrom));
                            et_gy.setText(TextUtils.getNotEmptyString(supplier));
                            et_checkin_beizhu.setText(TextUtils.getNotEmptyString(tRemark));
                            txt_zhuangtai.setText(TextUtils.getNotEmptyString(strStatus));
                            txt_syr.setText(TextUtils.getNotEmptyString(selUserValue == null ? "" : selUserValue.getName()));
                            txt_time2.setText(TextUtils.getNotEmptyString(tUseTime));
                            et_cfd.setText(TextUtils.getNotEmptyString(tLocate));
                            // The server's creation time replaces the device time set in init.
                            txt_createtime.setText(TextUtils.getNotEmptyString(create_time));

                            //根据权限和状态生成操作菜单
                            initMenu(CaozuoUtils.getZiCanMenu(gEmployeeRoleID, repair, status));

                        } else {//数据请求失败
                            ToastUtils.showToast(EditZiCanActivity.this, return_info);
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
     * Resets the inputs and both selections, so rll_ok refuses to save again until a type is
     * chosen. The status, manager and number fields are left as they are.
     */
    private void clearInfo() {
        selectZicanType = null;
        selUserValue = null;
        txt_zc_type.setText("");
        et_zc_name.setText("");
        et_xh_name.setText("");
        et_sn_name.setText("");
        et_dw_name.setText("");
        et_je_name.setText("");
        txt_time.setText("");
        txt_laiyuan_value.setText("");
        et_gy.setText("");
        et_checkin_beizhu.setText("");
        txt_syr.setText("");
        txt_time2.setText("");
        et_cfd.setText("");

        imageList.clear();
        imageAdapter.notifyDataSetChanged();
        fileList.clear();
        fileAdapter.notifyDataSetChanged();
    }

    /**
     * 提交数据
     */
    private void submitData(final String tType, final String tName, final String tModel, final String tSNCode,
                            final String tUnit, final String buy_num, final String buy_time, final String getFrom,
                            final String Supplier, final String tRemark, final String tUserId, final String tUseTime,
                            final String tLocate, final String ids) {
        // Posts to the save action for a new asset and to the update action with PK_ID otherwise.
        // thing_file gets the comma-separated ids built in handler, and every other value arrives
        // already trimmed or read from the form.
        final AsyncHttpUtils client = new AsyncHttpUtils(EditZiCanActivity.this);

        RequestParams params = new RequestParams();

        String url;
        //如果是新增直接是新增的链接,否则是编辑的链接
        if (isAdd) {
            url = ContentLink.URL_PATH + "/phone/saveThings.action";
        } else {
            url = ContentLink.URL_PATH + "/phone/updateThings.action";
            params.put("PK_ID", zcId);
        }
        params.put("tType", tType);//类型
        params.put("tName", tName);//名称
        params.put("tModel", tModel);//型号
        // adminId is always the logged-in user from preferences, never a value picked in the form.
        params.put("adminId", userId);//管理者id---不用改动
        params.put("tSNCode", tSNCode);//sn号
        params.put("tUnit", tUnit);//计量单位
        params.put("buy_num", buy_num);//金额
        params.put("buy_time", buy_time);//购进时间
        params.put("getFrom", getFrom);//来源
        params.put("Supplier", Supplier);//供应商
        params.put("tRemark", tRemark);//备注
        params.put("tUserId", tUserId);//使用人id
        params.put("tUseTime", tUseTime);//使用截至日期
        params.put("tLocate", tLocate);//存放点
        params.put("thing_file", ids);//上传的文件id;

        client.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // The dialog closes before any retry, so the repeated request runs without it.
                if (EditZiCanActivity.this.progressDialog != null && EditZiCanActivity.this.progressDialog.isShowing()) {
                    EditZiCanActivity.this.progressDialog.dismiss();
                }
                // A 401 exchanges the token and posts the same values again once, with the same
                // file ids, without uploading the files again.
                if (statusCode == 401 && !submitRetried) {
                    submitRetried = true;
                    AsyncHttpUtils.ExchangeToken(EditZiCanActivity.this);
                    submitData(tType, tName, tModel, tSNCode, tUnit,buy_num, buy_time,
                            getFrom, Supplier,  tRemark, tUserId, tUseTime, tLocate,ids);
                } else {
                    // On a final failure FileUpload's upload counter is lowered by size, the
                    // attachment count of this save, when it is above zero.
                    submitRetried = false;
                    if (fileUpload.getUpNum() > 0) {
                        fileUpload.setUpNum(fileUpload.getUpNum() - size);
                    }
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Success of any status code ends the retry cycle and closes the dialog.
                submitRetried = false;
                if (EditZiCanActivity.this.progressDialog != null && EditZiCanActivity.this.progressDialog.isShowing()) {
                    EditZiCanActivity.this.progressDialog.dismiss();
                }
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.getString("result");
                        String return_info = jsonObject.getString("message");
                        if (return_status.equalsIgnoreCase("10000001")) {//数据请求成功
                            // finish() is requested first, and the remaining steps still run in
                            // this callback: a new asset clears the form, an edited one reloads,
                            // locks the form and sends the update broadcast.
                            ToastUtils.showToast(EditZiCanActivity.this, "保存成功！");
                            finish();
                            if (isAdd) {
                                clearInfo();
                            } else {
                                initData(zcId);
                                isEdite(false);
                                sendBroadcast();
                            }
                        } else {//数据请求失败
                            // A rejected save lowers the upload counter in the same way as a
                            // network failure.
                            if (fileUpload.getUpNum() > 0) {
                                fileUpload.setUpNum(fileUpload.getUpNum() - size);
                            }
                            ToastUtils.showToast(EditZiCanActivity.this, return_info);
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
     * Returns true only when the first date is strictly earlier; the same day gives false, and a
     * parse failure also gives false.
     */
    private boolean dateTimeCompare(String strDate1, String strDate2) {
        boolean bResult = false;
        SimpleDateFormat sf2 = new SimpleDateFormat("yyyy-MM-dd");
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
     * 发送广播
     */
    private void sendBroadcast() {
        // The broadcast carries the current type name and asset name from the form.
        Intent intent = new Intent("zicanglactivity.broadcast.action");
        intent.putExtra("tTypeName", txt_zc_type.getText().toString());
        intent.putExtra("tName", et_zc_name.getText().toString());
        sendBroadcast(intent);
    }

    /**
     * Built as a field during construction, so it runs on the main thread, where submitData may
     * read the views.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            // On expiry the save stops here: the dialog closes and submitData is not called.
            if (msg.what == -1) {//用户过期
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                ToastUtils.showToast(EditZiCanActivity.this, "用户过期！");
                return false;
            }

            // Handler for FileUpload results. A message with what == -1 means the session expired,
            // closes the progress dialog and submits nothing. msg.obj holds the server ids of the files
            // uploaded in this round. Those ids, plus the ids already stored on the server, go
            // into the thing_file parameter of submitData.
            List<String> fileIds = (List<String>) msg.obj;
            // New ids go first, then stored images, then stored files. For example new ids 7 and 9
            // plus one stored image with pkId 3 give "7,9,3," before the trailing comma is cut.
            String ids = "";
            if (fileIds != null && fileIds.size() > 0) {
                for (String s : fileIds) {
                    ids += s + ",";
                }
            }
            // Only entries whose path is a String, meaning those loaded by initData, count as
            // already stored; Uri entries were just uploaded and are in fileIds.
            for (Filepaths f : imageList) {
                if (f.getFile_path() instanceof String) {
                    ids += f.getPkId() + ",";
                }
            }
            for (Filepaths f : fileList) {
                if (f.getFile_path() instanceof String) {
                    ids += f.getPkId() + ",";
                }
            }
            // With no ids at all the string stays empty and is posted as such.
            if (!"".equals(ids)) {
                ids = ids.toString().substring(0, ids.length() - 1);//去除最后一位逗号
            }

            //直接提交数据
            submitData(selectZicanType.getCode(), et_zc_name.getText().toString().trim(),
                    et_xh_name.getText().toString().trim(), et_sn_name.getText().toString().trim(),
                    et_dw_name.getText().toString().trim(), et_je_name.getText().toString().trim(),
                    txt_time.getText().toString(), txt_laiyuan_value.getText().toString(),
                    et_gy.getText().toString().trim(), et_checkin_beizhu.getText().toString().trim(),
                    (selUserValue == null ? "" : selUserValue.getCode()), txt_time2.getText().toString(),
                    et_cfd.getText().toString().trim(), ids);
            return false;
        }
    });

    /**
     * Attachment count of the current save, set in the rll_ok branch before upload and read by the
     * failure paths of submitData; it is 0 before the first save.
     */
    private int size = 0;
}
