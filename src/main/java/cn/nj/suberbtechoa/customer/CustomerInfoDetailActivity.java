/*
 * Shows one customer record on a single screen that works in four modes, chosen by the launching
 * Intent's type extra: creating a customer, viewing and then editing an existing one, reviewing a
 * pending change, and reading a finished review. initView picks the mode and decides which views
 * are enabled. In the three non-new modes it loads the record from the server, which fills both
 * the views and a set of saved copies that isEdit later compares against. Pickers for area, labels
 * and people report back through onActivityResult, which sets ids kept in fields. Saving first
 * hands every listed image to FileUpload, whose answer reaches handler; handler joins the new and
 * stored image ids and calls SaveCustomer or updateCustomer according to isCreate.
 */
package cn.nj.suberbtechoa.customer;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.nj.suberbtechoa.BaseActivity;
import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.file.FileUpload;
import cn.nj.suberbtechoa.file.adapter.ImageAdapter;
import cn.nj.suberbtechoa.model.Filepaths;
import cn.nj.suberbtechoa.model.JsonBean;
import cn.nj.suberbtechoa.utils.AndroidUtils;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.FileUtil;
import cn.nj.suberbtechoa.utils.GetJsonDataUtil;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.MyEditText;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerInfoDetailActivity extends BaseActivity {

    /**
     * Request code for every CustomerLevelActivity pick (type, kind and review result).
     * onActivityResult tells these picks apart by the returned flag extra, not by this code.
     */
    private static int CODE = 100;
    /**
     * Request code for CustomerPersonActivity picks. The returned type extra then selects
     * follower, checker or department in onActivityResult.
     */
    private static int SELECT_CODE = 101;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.tv_download)
    TextView tvDownload;
    @BindView(R.id.txt_submit)
    TextView txtSubmit;
    @BindView(R.id.btn_close)
    Button btnClose;
    @BindView(R.id.btn_confirm)
    Button btnConfirm;
    @BindView(R.id.commit_layout)
    LinearLayout commitLayout;
    @BindView(R.id.txt_edit)
    TextView txtEdit;
    @BindView(R.id.et_customer_name)
    MyEditText etCustomerName;
    @BindView(R.id.et_customer_addr)
    MyEditText etCustomerAddr;
    @BindView(R.id.et_customer_pson)
    MyEditText etCustomerPson;
    @BindView(R.id.et_phone)
    MyEditText etPhone;
    @BindView(R.id.iv_tel)
    ImageView ivTel;
    @BindView(R.id.iv_short_message)
    ImageView ivShortMessage;
    @BindView(R.id.et_mailbox)
    MyEditText etMailbox;
    @BindView(R.id.et_qq)
    MyEditText etQq;
    @BindView(R.id.et_weichat)
    MyEditText etWeichat;
    @BindView(R.id.et_website)
    MyEditText etWebsite;
    @BindView(R.id.et_other)
    MyEditText etOther;
    /**
     * This is a plain TextView rather than a MyEditText, because the area is only filled through
     * showCityPicker or the record load. Its text is also the value isEdit checks against the
     * loaded area baseline.
     */
    @BindView(R.id.et_customer_area)
    TextView etCustomerArea;
    @BindView(R.id.txt_type)
    TextView txtType;
    @BindView(R.id.et_customer_danyuan)
    MyEditText etCustomerDanyuan;
    @BindView(R.id.et_customer_point)
    MyEditText etCustomerPoint;
    @BindView(R.id.et_customer_num)
    MyEditText etCustomerNum;
    @BindView(R.id.et_customer_industry)
    MyEditText etCustomerIndustry;
    @BindView(R.id.txt_level)
    TextView txtLevel;
    @BindView(R.id.txt_follow_genjin)
    TextView txtFollowGenjin;
    @BindView(R.id.txt_follow_dept)
    TextView txtFollowDept;
    @BindView(R.id.imgBack)
    ImageView imgBack;
    @BindView(R.id.et_beizhu)
    MyEditText etBeizhu;
    @BindView(R.id.rll_section_2)
    RelativeLayout rllSection2;
    @BindView(R.id.gv_image)
    GridView gvImage;
    @BindView(R.id.btn_add_image)
    RelativeLayout btnAddImage;
    @BindView(R.id.scrollView)
    ScrollView scrollView;
    @BindView(R.id.et_customer_reason)
    MyEditText etCustomerReason;
    @BindView(R.id.txt_follow_result)
    TextView txtFollowResult;
    @BindView(R.id.et_beizhu2)
    MyEditText etBeizhu2;
    @BindView(R.id.txt_follow_pson)
    TextView txtFollowPson;
    @BindView(R.id.shenhe_layout)
    LinearLayout shenheLayout;
    @BindView(R.id.layout_level)
    LinearLayout layoutLevel;
    @BindView(R.id.layout_type)
    LinearLayout layoutType;
    @BindView(R.id.txt_tips)
    TextView txtTips;
    /**
     * Mode from the Intent's type extra, compared case-insensitively with isnew, isdetail,
     * isApproval and isApprovaled. It is read again on the save and confirm clicks to choose
     * between the create, update and review paths.
     */
    private String type;
    /**
     * Images shown in gvImage. Entries loaded from the server hold a String URL, while entries
     * picked on the device hold a Uri. handler relies on that difference to add the stored pkIds.
     * The add-image click caps the list at five entries.
     */
    private List<Filepaths> imageList;
    private ImageAdapter imageAdapter;
    /**
     * Shown just before an upload starts. It is dismissed by handler on the expired-login message,
     * or by the save and update callbacks.
     */
    private Dialog progressDialog;
    /**
     * Uploader bound to handler. Every save passes through its upload, so the image ids arrive as
     * a message before the customer request is built.
     */
    private FileUpload fileUpload;
    // json数据
    private ArrayList<JsonBean> options1Items = new ArrayList<>();
    /**
     * options2Items.get(p) lists the city names of province p, and options3Items.get(p).get(c)
     * lists the area names of city c. Both stay index-aligned with options1Items for the
     * three-column picker.
     */
    private ArrayList<ArrayList<String>> options2Items = new ArrayList<>();
    private ArrayList<ArrayList<ArrayList<String>>> options3Items = new ArrayList<>();

    /**
     * Passed to ImageAdapter when it is created, and true only in isnew mode. The edit click later
     * switches the adapter with imageAdapter.isDo(true) instead of changing this field.
     */
    private boolean isDo = false;

    /**
     * Decides what handler does once the upload answers: 1 calls SaveCustomer, while 2 and 3 both
     * call updateCustomer. Any other value, including the initial 0, sends nothing. The save and
     * confirm clicks set it just before each upload.
     */
    private int isCreate;
    /**
     * Number of images handed to the last upload. The save and update callbacks subtract it from
     * fileUpload's upNum when the request does not end in success.
     */
    private int size = 0;

    /**
     * These five values are read from the myuser SharedPreferences. roleType, compared against 01
     * to 04, gates which pickers are editable. The user's id, name and department become the
     * default follower and department when kind A is chosen.
     */
    private String roleType = "";
    private String userId = "";
    private String userName = "";
    private String userDeptId = "";
    private String userDeptName = "";
    // 保存状态
    private String customerNameStr = "";
    /**
     * The saved-state strings are assigned only by InitData and InitApprovalData and are never
     * changed by user input. They form the baseline isEdit compares against; in isnew mode they
     * stay empty because no load runs.
     */
    private String customerAddrStr = "";
    private String customerManStr = "";
    private String customerTelStr = "";
    private String customerMailStr = "";
    private String customerQqStr = "";
    private String customerElseStr = "";
    private String customerWebStr = "";
    private String customerWeiStr = "";
    private String customerFileStr = "";
    private String vipStr = "";
    private String areaInfoStr = "";
    private String customerTypeStr = "";
    private String marketingUnitStr = "";
    private String businessDepartmentStr = "";
    private String numberStoresStr = "";
    private String industryStr = "";
    /**
     * Loaded department and follower ids. isEdit compares the current deptId and genjinId with
     * them, so re-picking a person or department counts as a change.
     */
    private String deptIdStr = "";
    private String followerIdStr = "";
    private String remarkStr = "";
    private String reasonStr = "";
    private String shenhePsonStr = "";
    /**
     * Set when a picked image is accepted in onActivityResult, and cleared on every add-image tap.
     * isEdit treats it as a change on its own, so adding an image is enough to allow an update.
     */
    private boolean upLoadPic = false;
    /**
     * Checker id, taken from the approval load or from a type 2 pick. updateCustomer sends it as
     * checkId, and passCustomer receives it as its checkId argument.
     */
    private String shenheId = "";

    // 回传参数
    private String genjinId = "";    // 跟进人id
    /**
     * The follower and department chosen so far are what both save requests send. The follower is
     * sent only for kind A, and the department only when it is not empty.
     */
    private String genjinName = "";
    private String deptId = "";    // 跟进人部门id
    private String deptName = "";
    /**
     * customerType holds A, B or C, and vip holds 1, 2 or 3. Both are set from the loaded record
     * or from the label picks, never from view text.
     */
    private String customerType = "";    // 客户种类
    private String vip = "";    // 客户类型
    /**
     * The area ids and names below are set together, either by showCityPicker or by the record
     * load, and both save requests send them as they are.
     */
    private String province = "";    // 省id
    private String city = "";    // 市id
    private String area = "";    // 区域id

    private String provinceName = "";    // 省名称
    private String cityName = "";    // 市名称
    private String areaName = "";    // 区域名称

    /**
     * Customer id from the isdetail Intent. It is used to load the record and is sent as
     * customer_id on update; it stays empty in the other modes.
     */
    private String strCustomerID = "";
    /**
     * Apply id from the isApproval and isApprovaled Intents, handed to InitApprovalData.
     */
    private String strApplyId = "";
    /**
     * Review verdict sent as pass, either 1 or 2. It is set from the loaded isAgree value or from
     * the result picker, and stays empty until one of them sets it.
     */
    private String strPass = "";
    private String strCheckRecordId = "";//审核记录id
    /**
     * Sent by passCustomer as detailPkID; it is filled by the approval load.
     */
    private String strPkId = "";//详细id
    /**
     * There is one flag per request kind. Each flag is set before the single retry after a 401,
     * and cleared on any success or on a failure that is not retried, so every new request again
     * gets exactly one retry.
     */
    private boolean initRetried = false;
    private boolean approvalRetried = false;
    private boolean passRetried = false;
    private boolean saveRetried = false;
    private boolean updateRetried = false;

    /**
     * Receives FileUpload's answer on the looper of the thread that built the activity. A what of
     * -1 ends the save with an expired-login toast and sends nothing. Any other message carries
     * the new image ids as a List of strings in obj.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == -1) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                ToastUtils.showToast(CustomerInfoDetailActivity.this, "用户过期，重新登录！");
                return false;
            }
            // New ids come first, then the pkId of each image whose path is still a String, each
            // id followed by a comma.
            List<String> list = (List<String>) msg.obj;
            String ids = "";
            if (list != null && list.size() > 0) {
                for (String s : list) {
                    ids += s + ",";
                }
            }
            for (Filepaths f : imageList) {
                if (f.getFile_path() instanceof String)//如果是string类型说明是网络图片
                {
                    ids += f.getPkId() + ",";
                }
            }
            // Example: uploaded ids 7 and 8 plus one stored image with pkId 3 give "7,8,3,", and
            // the last comma is cut to give "7,8,3". When there are no images at all, ids stays
            // empty and the requests leave customer_file out.
            if (!("").equals(ids)) {
                ids = ids.toString().substring(0, ids.length() - 1);
            }


            // Values 2 and 3 both update the customer; they differ only in which click set them,
            // the submit-for-review click or the direct save.
            if (isCreate == 1) {
                SaveCustomer(ids);
            } else if (isCreate == 2) {
                updateCustomer(ids);
            } else if (isCreate == 3) {
                updateCustomer(ids);
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_info_detail_activity);
        ButterKnife.bind(this);

        // bind must run before initView, which reads the bound views. initJsonData runs
        // afterwards, so the area picker lists are ready only once onCreate returns.
        initView();
        initJsonData();
    }

    private void initView() {
        // FileUpload reports to handler, so the customer request itself is sent only after the
        // upload has answered.
        fileUpload = new FileUpload(this, handler, "phone/good_file_up.action");

        // A missing key falls back to an empty string, which matches none of the role comparisons
        // below.
        SharedPreferences sp = getSharedPreferences("myuser", Context.MODE_PRIVATE);
        roleType = sp.getString("my_employee_role_id", "");// role_id
        userDeptName = sp.getString("my_employee_dept_name", "");// 部门名称
        userDeptId = sp.getString("my_employee_dept_id", "");// 部门ID
        userId = sp.getString("my_user_id", "");// 用户id
        userName = sp.getString("my_employee_name", "");// 用户名称

        Intent intent = getIntent();
        // The extra is required: a missing type leaves this null, and the next comparison throws.
        // A value matching none of the four branches loads nothing and leaves the views as the
        // layout sets them.
        type = intent.getStringExtra("type");

        setTextLenth();

        if (type.equalsIgnoreCase("isnew")) {
            // Only this mode starts with isDo true. For new customers, follower and department
            // stay pickable only for roles 01 and 02; other roles keep the defaults chosen when a
            // kind is picked.
            isDo = true;

            shenheLayout.setVisibility(View.GONE);
            commitLayout.setVisibility(View.GONE);
            txtEdit.setVisibility(View.GONE);
            txtSubmit.setVisibility(View.VISIBLE);
            setEnable(true);

            if (!roleType.equalsIgnoreCase("01") && !roleType.equalsIgnoreCase("02")) {
                txtFollowDept.setEnabled(false);
                txtFollowDept.setHint("");
                txtFollowGenjin.setEnabled(false);
                txtFollowGenjin.setHint("");
            } else {
                txtFollowDept.setEnabled(true);
                txtFollowGenjin.setEnabled(true);
            }

        } else if (type.equalsIgnoreCase("isdetail")) {// 提交审核查看详情【客户详情】
            // Read-only view of an existing customer. The customer inputs and label pickers are
            // disabled until the edit click unlocks them by role, and the record is then loaded by
            // customer id.
            isDo = false;
            shenheLayout.setVisibility(View.GONE);
            strCustomerID = intent.getStringExtra("customer_id");

            commitLayout.setVisibility(View.GONE);
            txtEdit.setVisibility(View.VISIBLE);
            txtSubmit.setVisibility(View.GONE);

            // 审核结果不可设置
            txtFollowResult.setEnabled(false);
            txtFollowResult.setHint("");
            // 审核评论不可设置
            etBeizhu2.setEnabled(false);
            etBeizhu2.setHint("");

            // 跟进部门不可设置
            txtFollowDept.setEnabled(false);
            txtFollowDept.setHint("");

            // 客户类型不可设置
            txtType.setEnabled(false);
            txtType.setHint("");

            // 客户种类不可设置
            txtLevel.setEnabled(false);
            txtLevel.setHint("");

            // 跟进人不可设置
            txtFollowGenjin.setEnabled(false);
            txtFollowGenjin.setHint("");

            setEnable(false);

            InitData(strCustomerID);
        } else if (type.equalsIgnoreCase("isApproval")) {// 审核查看详情【审核】
            // Reviewer mode. Only the result and the advice are enabled, the review panel and
            // confirm row are shown, and everything is loaded by apply id.
            isDo = false;
            strApplyId = intent.getStringExtra("apply_id");

            // 审核结果可设置
            txtFollowResult.setEnabled(true);
            // 审核评论可设置
            etBeizhu2.setEnabled(true);

            // 跟进部门不可设置
            txtFollowDept.setEnabled(false);
            txtFollowDept.setHint("");

            // 客户类型不可设置
            txtType.setEnabled(false);

            // 客户种类不可设置
            txtLevel.setEnabled(false);

            // 跟进人不可设置
            txtFollowGenjin.setEnabled(false);
            txtFollowGenjin.setHint("");

            // 审批人不可设置
            txtFollowPson.setEnabled(false);
            txtFollowPson.setHint("");

            // 修改事由不可设置
            etCustomerReason.setEnabled(false);
            etCustomerReason.setHint("");

            txtEdit.setVisibility(View.GONE);
            txtSubmit.setVisibility(View.GONE);

            shenheLayout.setVisibility(View.VISIBLE);
            commitLayout.setVisibility(View.VISIBLE);
            setEnable(false);

            InitApprovalData(strApplyId);
        } else if (type.equalsIgnoreCase("isApprovaled")) {//查看审核结果【审核结果】
            // Same layout as isApproval, but with result and advice disabled and the confirm row
            // hidden, so the finished review can only be read.
            isDo = false;
            strApplyId = intent.getStringExtra("apply_id");

            // 审核结果不可设置
            txtFollowResult.setEnabled(false);
            // 审核评论不可设置
            etBeizhu2.setEnabled(false);

            // 跟进部门不可设置
            txtFollowDept.setEnabled(false);
            txtFollowDept.setHint("");

            // 客户类型不可设置
            txtType.setEnabled(false);

            // 客户种类不可设置
            txtLevel.setEnabled(false);

            // 跟进人不可设置
            txtFollowGenjin.setEnabled(false);
            txtFollowGenjin.setHint("");

            // 审批人不可设置
            txtFollowPson.setEnabled(false);
            txtFollowPson.setHint("");

            // 修改事由不可设置
            etCustomerReason.setEnabled(false);
            etCustomerReason.setHint("");

            txtEdit.setVisibility(View.GONE);
            txtSubmit.setVisibility(View.GONE);

            shenheLayout.setVisibility(View.VISIBLE);
            commitLayout.setVisibility(View.GONE);
            setEnable(false);

            InitApprovalData(strApplyId);
        }

        // The load callbacks started above add to imageList and notify imageAdapter, so both must
        // exist by the time a response is handled.
        progressDialog = new Dialog(this, R.style.progress_dialog);
        progressDialog.setContentView(R.layout.dialog_progress);
        progressDialog.setCancelable(true);
        progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        imageList = new ArrayList<Filepaths>();

        // The isDo value is fixed when the adapter is created; later mode changes go through
        // imageAdapter.isDo.
        imageAdapter = new ImageAdapter(this, imageList, isDo);
        gvImage.setAdapter(imageAdapter);
    }

    /**
     * Gives each MyEditText a title and a length value: 90 for all of them except the remark,
     * which gets 150. It runs before the mode branches, so it applies in every mode.
     */
    private void setTextLenth() {
        etCustomerName.setTitle("客户名称");
        etCustomerName.setLength(90);
        etCustomerAddr.setTitle("联系地址");
        etCustomerAddr.setLength(90);
        etCustomerPson.setTitle("联系人");
        etCustomerPson.setLength(90);
        etCustomerDanyuan.setTitle("营销单元");
        etCustomerDanyuan.setLength(90);
        etCustomerPoint.setTitle("营业部");
        etCustomerPoint.setLength(90);
        etCustomerNum.setTitle("门店数量");
        etCustomerNum.setLength(90);
        etCustomerIndustry.setTitle("行业");
        etCustomerIndustry.setLength(90);
        etPhone.setTitle("手机");
        etPhone.setLength(90);
        etQq.setTitle("QQ");
        etQq.setLength(90);
        etWeichat.setTitle("微信");
        etWeichat.setLength(90);
        etOther.setTitle("其他");
        etOther.setLength(90);
        etMailbox.setTitle("邮箱");
        etMailbox.setLength(90);
        etWebsite.setTitle("网址");
        etWebsite.setLength(90);
        etBeizhu.setTitle("备注");
        etBeizhu.setLength(150);
        etCustomerReason.setTitle("修改事由");
        etCustomerReason.setLength(90);
        etBeizhu2.setTitle("意见批注");
        etBeizhu2.setLength(90);
    }

    /**
     * 解析数据
     */
    public ArrayList<JsonBean> parseData(String result) {
        // Turns a JSON array into a list of JsonBean objects, with one Gson pass per element. Any
        // exception is only logged. The caller then gets the elements parsed before the failure,
        // or an empty list when the text cannot be read as an array.
        ArrayList<JsonBean> detail = new ArrayList<>();
        try {
            JSONArray data = new JSONArray(result);
            Gson gson = new Gson();
            for (int i = 0; i < data.length(); i++) {
                JsonBean entity = gson.fromJson(data.optJSONObject(i).toString(), JsonBean.class);
                detail.add(entity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return detail;
    }

    /**
     * 获取json数据并解析
     */
    private void initJsonData() {//解析数据
        // Reads province2.json from assets and builds the three picker lists. options1Items is
        // replaced, but options2Items and options3Items are appended to, so they stay aligned with
        // it only when this runs once, as onCreate does.
        String JsonData = new GetJsonDataUtil().getJson(this, "province2.json");//获取assets目录下的json文件数据
        ArrayList<JsonBean> jsonBean = parseData(JsonData);//用Gson 转成实体
        options1Items = jsonBean;

        for (int i = 0; i < jsonBean.size(); i++) {//遍历省份
            ArrayList<String> CityList = new ArrayList<>();//该省的城市列表（第二级）
            ArrayList<ArrayList<String>> Province_AreaList = new ArrayList<>();//该省的所有地区列表（第三极）

            for (int c = 0; c < jsonBean.get(i).getChildren().size(); c++) {//遍历该省份的所有城市
                String CityName = jsonBean.get(i).getChildren().get(c).getName();
                CityList.add(CityName);//添加城市

                ArrayList<String> City_AreaList = new ArrayList<>();//该城市的所有地区列表

                //如果无地区数据，建议添加空字符串，防止数据为null 导致三个选项长度不匹配造成崩溃
                if (jsonBean.get(i).getChildren().get(c).getChildren() == null
                        || jsonBean.get(i).getChildren().get(c).getChildren().size() == 0) {
                    // Example: a city with no areas contributes a one-entry list holding an empty
                    // string, so the picker can still select index 0 for its third column.
                    City_AreaList.add("");
                } else {

                    for (int d = 0; d < jsonBean.get(i).getChildren().get(c).getChildren().size(); d++) {//该城市对应地区所有数据
                        String AreaName = jsonBean.get(i).getChildren().get(c).getChildren().get(d).getName();

                        City_AreaList.add(AreaName);//添加该城市所有地区数据
                    }
                }
                // Area lists are appended in the same order as CityList, so
                // options3Items.get(p).get(c) belongs to the city options2Items.get(p).get(c).
                Province_AreaList.add(City_AreaList);//添加该省所有地区数据
            }

            /**
             * 添加城市数据
             */
            options2Items.add(CityList);

            /**
             * 添加地区数据
             */
            options3Items.add(Province_AreaList);
        }
    }

    /**
     * Shows a three-column picker over the lists built by initJsonData. A selection sets the
     * display names from the string lists and the ids from the JsonBean tree at the same indexes.
     */
    private void showCityPicker() {
        OptionsPickerView pvOptions = new OptionsPickerBuilder(CustomerInfoDetailActivity.this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                provinceName = options1Items.get(options1).getPickerViewText();
                cityName = options2Items.get(options1).get(options2);
                areaName = options3Items.get(options1).get(options2).get(options3);

                // Example: picking ProvA, CityB and AreaC shows "ProvA CityB AreaC" with single
                // spaces, the same format InitData builds for areaInfoStr.
                String tx = provinceName + " " + cityName + " " + areaName;

                // Ids come from the JsonBean children at the chosen indexes, because the string
                // lists hold names only.
                province = options1Items.get(options1).getId();
                city = options1Items.get(options1).getChildren().get(options2).getId();
                area = options1Items.get(options1).getChildren().get(options2).getChildren().get(options3).getId();

                etCustomerArea.setText(tx);
            }
        })
                .setTitleText("城市选择")
                .setDividerColor(Color.BLACK)//设置分割线的颜色
                .setTextColorCenter(Color.BLACK)//设置选中项的颜色
                .setContentTextSize(20)
                .build();
        // All three lists must be fully built before this call; initJsonData fills them in
        // onCreate.
        pvOptions.setPicker(options1Items, options2Items, options3Items);
        pvOptions.show();
    }

    // 设置输入框的状态
    private void setEnable(boolean isEnable) {
        // Toggles the customer text inputs and the area field. The label pickers for type, kind,
        // follower and department are left to the callers. Disabled views do not fire click
        // listeners, so this alone blocks the area picker.
        etCustomerName.setEnabled(isEnable);
        etCustomerAddr.setEnabled(isEnable);
        etPhone.setEnabled(isEnable);
        etMailbox.setEnabled(isEnable);
        etCustomerPson.setEnabled(isEnable);
        etQq.setEnabled(isEnable);
        etOther.setEnabled(isEnable);
        etWebsite.setEnabled(isEnable);
        etWeichat.setEnabled(isEnable);
        etCustomerArea.setEnabled(isEnable);
        etCustomerDanyuan.setEnabled(isEnable);
        etCustomerPoint.setEnabled(isEnable);
        etCustomerNum.setEnabled(isEnable);
        etCustomerIndustry.setEnabled(isEnable);
        etBeizhu.setEnabled(isEnable);

        // Images can only be added while the inputs are enabled.
        if (isEnable) {
            btnAddImage.setVisibility(View.VISIBLE);
        } else {
            btnAddImage.setVisibility(View.GONE);
        }

        // Disabling also blanks the hints, including several label views not toggled above, so
        // empty read-only fields show nothing. Enabling does not bring the hints back.
        if (!isEnable) {
            etCustomerName.setHint("");
            etCustomerAddr.setHint("");
            etPhone.setHint("");
            etMailbox.setHint("");
            etCustomerPson.setHint("");
            etQq.setHint("");
            etOther.setHint("");
            etWebsite.setHint("");
            etWeichat.setHint("");
            txtLevel.setHint("");
            etCustomerArea.setHint("");
            txtType.setHint("");
            etCustomerDanyuan.setHint("");
            etCustomerPoint.setHint("");
            etCustomerNum.setHint("");
            etCustomerIndustry.setHint("");
            txtFollowGenjin.setHint("");
            etBeizhu.setHint("");
        }
    }

    //判断用户的信息是否修改过
    private boolean isEdit(String customerAddrStr,
                           String customerNameStr,
                           String customerAreaStr,
                           String customerManStr,
                           String customerTelStr,
                           String customerMailStr,
                           String customerQqStr,
                           String customerElseStr,
                           String customerWebStr,
                           String customerWeiStr,
                           String vipStr,
                           String areaInfoStr,
                           String customerTypeStr,
                           String marketingUnitStr,
                           String businessDepartmentStr,
                           String numberStoresStr,
                           String industryStr,
                           String deptStr,
                           String empIdStr,
                           String remarkStr) {
        // True when any current view text or chosen value differs, case-insensitively and
        // untrimmed, from the loaded baseline, or when upLoadPic is set. The parameters share
        // their names with fields, so inside this method those names mean the arguments. deptStr
        // and empIdStr receive deptId and genjinId and are compared with the fields deptIdStr and
        // followerIdStr. Example: a loaded name of Acme and a typed acme give no difference.
        return !customerAddrStr.equalsIgnoreCase(etCustomerAddr.getText().toString()) ||
                !customerNameStr.equalsIgnoreCase(etCustomerName.getText().toString()) ||
                !customerAreaStr.equalsIgnoreCase(etCustomerArea.getText().toString()) ||
                !customerManStr.equalsIgnoreCase(etCustomerPson.getText().toString()) ||
                !customerTelStr.equalsIgnoreCase(etPhone.getText().toString()) ||
                !customerMailStr.equalsIgnoreCase(etMailbox.getText().toString()) ||
                !customerQqStr.equalsIgnoreCase(etQq.getText().toString()) ||
                !customerElseStr.equalsIgnoreCase(etOther.getText().toString()) ||
                !customerWebStr.equalsIgnoreCase(etWebsite.getText().toString()) ||
                !customerWeiStr.equalsIgnoreCase(etWeichat.getText().toString()) ||
                !vipStr.equalsIgnoreCase(vip) ||
                !areaInfoStr.equalsIgnoreCase(etCustomerArea.getText().toString()) ||
                !customerTypeStr.equalsIgnoreCase(customerType) ||
                !marketingUnitStr.equalsIgnoreCase(etCustomerDanyuan.getText().toString()) ||
                !businessDepartmentStr.equalsIgnoreCase(etCustomerPoint.getText().toString()) ||
                !numberStoresStr.equalsIgnoreCase(etCustomerNum.getText().toString()) ||
                !industryStr.equalsIgnoreCase(etCustomerIndustry.getText().toString()) ||
                !deptStr.equalsIgnoreCase(deptIdStr) ||
                !empIdStr.equalsIgnoreCase(followerIdStr) ||
                !remarkStr.equalsIgnoreCase(etBeizhu.getText().toString()) ||
                upLoadPic;
    }

    /**
     * Loads an existing customer for isdetail mode. It fills every view, the saved baseline used
     * by isEdit, the current ids and names that the saves send, and the image list. The text null,
     * which optString returns for a JSON null, is replaced with empty text for most fields.
     */
    private void InitData(String parmCustomerID) {
        AsyncHttpUtils client = new AsyncHttpUtils(this);
        String url = ContentLink.URL_PATH + "/phone/new/detailCustomer.action";
        RequestParams params = new RequestParams();
        params.put("customerId", parmCustomerID);
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Any answer clears the retry flag, so a later 401 gets its own retry.
                initRetried = false;
                // An answer other than 200, or any result other than 10000001, leaves the screen
                // unchanged. Parse errors are only logged.
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.optString("result");
                        if (return_status.equalsIgnoreCase("10000001")) {
                            JSONObject jsonItemObj = jsonObject.optJSONObject("root");
                            customerNameStr = jsonItemObj.optString("customer_name");
                            customerAddrStr = jsonItemObj.optString("customer_addr");
                            customerManStr = jsonItemObj.optString("customer_man");
                            customerTelStr = jsonItemObj.optString("customer_tel");
                            customerQqStr = jsonItemObj.optString("customer_qq");
                            customerWeiStr = jsonItemObj.optString("customer_wei");
                            customerElseStr = jsonItemObj.optString("customer_else");
                            customerMailStr = jsonItemObj.optString("customer_mail");
                            customerWebStr = jsonItemObj.optString("customer_web");
                            remarkStr = jsonItemObj.optString("remark");
                            String provinceIdStr = jsonItemObj.optString("province");// 省id
                            String cityIdStr = jsonItemObj.optString("city");// 市id
                            String areaIdStr = jsonItemObj.optString("area");// 区id

                            province = provinceIdStr;
                            city = cityIdStr;
                            area = areaIdStr;

                            String provinceStr = jsonItemObj.optString("provinceName");// 省名称
                            String cityStr = jsonItemObj.optString("cityName");// 市名称
                            String areaStr = jsonItemObj.optString("areaName");// 区名称

                            // The names are copied into the fields before the null replacement
                            // below, so only the local copies used for the display text are
                            // blanked.
                            provinceName = provinceStr;
                            cityName = cityStr;
                            areaName = areaStr;

                            if (provinceStr.equalsIgnoreCase("null")) {
                                provinceStr = "";
                            }
                            if (cityStr.equalsIgnoreCase("null")) {
                                cityStr = "";
                            }
                            if (areaStr.equalsIgnoreCase("null")) {
                                areaStr = "";
                            }
                            // Example: names ProvA, CityB and null give "ProvA CityB " with a
                            // trailing space. This text is both shown and kept as the area
                            // baseline for isEdit.
                            areaInfoStr = provinceStr + " " + cityStr + " " + areaStr;

                            customerTypeStr = jsonItemObj.optString("customerprofile");
                            // customerType starts equal to its baseline, and vip does the same
                            // below, so isEdit sees no change in them until a picker sets them.
                            customerType = customerTypeStr;

                            marketingUnitStr = jsonItemObj.optString("marketingUnit");
                            businessDepartmentStr = jsonItemObj.optString("businessDepartment");
                            numberStoresStr = jsonItemObj.optString("numberStores");
                            industryStr = jsonItemObj.optString("industry");
                            followerIdStr = jsonItemObj.optString("follower");
                            if (followerIdStr.equalsIgnoreCase("null")) {
                                followerIdStr = "";
                            }
                            // The follower id feeds both the baseline (followerIdStr) and the
                            // value a save would send (genjinId), and the department does the same
                            // below with deptIdStr and deptId.
                            genjinId = followerIdStr;
                            String empNameStr = jsonItemObj.optString("followerName");
                            if (empNameStr.equalsIgnoreCase("null")) {
                                empNameStr = "";
                            }
                            genjinName = empNameStr;
                            txtFollowGenjin.setText(empNameStr);

                            deptIdStr = jsonItemObj.optString("fdeptId");
                            if (deptIdStr.equalsIgnoreCase("null")) {
                                deptIdStr = "";
                            }
                            deptId = deptIdStr;
                            String deptNameStr = jsonItemObj.optString("fdeptName");
                            if (deptNameStr.equalsIgnoreCase("null")) {
                                deptNameStr = "";
                            }
                            deptName = deptNameStr;
                            txtFollowDept.setText(deptNameStr);

                            //图片
                            JSONArray pathArray = jsonItemObj.optJSONArray("filepaths");
                            // Each stored path gets the server address prefixed and is kept as a
                            // String; handler uses that String type to add the image's pkId to the
                            // ids. Images are appended, so a second load would list them twice.
                            if (pathArray != null) {
                                for (int i = 0; i < pathArray.length(); i++) {
                                    String file_path = pathArray.optJSONObject(i).optString("file_path");
                                    String pkId = pathArray.optJSONObject(i).optString("pkId");
                                    Filepaths filePath = new Filepaths();
                                    filePath.setPkId(pkId);
                                    filePath.setFile_path(ContentLink.URL_PATH + "/" + file_path);
                                    imageList.add(filePath);
                                    imageAdapter.notifyDataSetChanged();
                                }
                            }


                            etCustomerArea.setText(areaInfoStr);

                            // vip values 1, 2 and 3 label the type as A, B or C grade; any other
                            // value leaves txtType as it was.
                            vipStr = jsonItemObj.optString("vip");
                            vip = vipStr;
                            if ("1".equals(vipStr)) {
                                txtType.setText("A级客户");
                            } else if ("2".equals(vipStr)) {
                                txtType.setText("B级客户");
                            } else if ("3".equals(vipStr)) {
                                txtType.setText("C级客户");
                            }

                            if (marketingUnitStr.equalsIgnoreCase("null")) {
                                marketingUnitStr = "";
                            }
                            etCustomerDanyuan.setText(marketingUnitStr);

                            if (businessDepartmentStr.equalsIgnoreCase("null")) {
                                businessDepartmentStr = "";
                            }
                            etCustomerPoint.setText(businessDepartmentStr);

                            if (numberStoresStr.equalsIgnoreCase("null")) {
                                numberStoresStr = "";
                            }
                            etCustomerNum.setText(numberStoresStr);

                            if (industryStr.equalsIgnoreCase("null")) {
                                industryStr = "";
                            }
                            etCustomerIndustry.setText(industryStr);

                            // customerprofile values A, B and C pick the kind label; any other
                            // value leaves txtLevel as it was, and the submit checks then report
                            // the kind as missing if it is empty.
                            if (customerTypeStr.equalsIgnoreCase("A")) {
                                txtLevel.setText("普通客户");
                            } else if (customerTypeStr.equalsIgnoreCase("B")) {
                                txtLevel.setText("部门公有客户");
                            } else if (customerTypeStr.equalsIgnoreCase("C")) {
                                txtLevel.setText("公司公有客户");
                            }

                            // Name, address, contact and phone are shown exactly as received,
                            // without the null replacement applied to the other fields.
                            etCustomerName.setText(customerNameStr);
                            etCustomerAddr.setText(customerAddrStr);
                            etCustomerPson.setText(customerManStr);
                            etPhone.setText(customerTelStr);
                            if (customerQqStr.equalsIgnoreCase("null")) {
                                customerQqStr = "";
                            }
                            etQq.setText(customerQqStr);
                            if (customerWeiStr.equalsIgnoreCase("null")) {
                                customerWeiStr = "";
                            }
                            etWeichat.setText(customerWeiStr);
                            if (customerElseStr.equalsIgnoreCase("null")) {
                                customerElseStr = "";
                            }
                            etOther.setText(customerElseStr);
                            if (customerMailStr.equalsIgnoreCase("null")) {
                                customerMailStr = "";
                            }
                            etMailbox.setText(customerMailStr);
                            if (customerWebStr.equalsIgnoreCase("null")) {
                                customerWebStr = "";
                            }
                            etWebsite.setText(customerWebStr);
                            if (remarkStr.equalsIgnoreCase("null")) {
                                remarkStr = "";
                            }
                            etBeizhu.setText(remarkStr);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                if (statusCode == 401 && !initRetried) {
                    initRetried = true;
                    AsyncHttpUtils.ExchangeToken(CustomerInfoDetailActivity.this);
                    // A 401 refreshes the token and sends the same request again once; a second 401
                    // in a row is not resent. Other failures are only logged.
                    InitData(parmCustomerID);
                } else {
                    initRetried = false;
                }
            }
        });
    }

    /**
     * Loads the record under review for isApproval and isApprovaled, together with the review
     * itself: reason, checker, advice and verdict. The id passed in is the apply id, and it is
     * sent under the customerId key. The customer fields are then filled the same way InitData
     * fills them.
     */
    private void InitApprovalData(String parmCustomerID) {
        AsyncHttpUtils client = new AsyncHttpUtils(this);
        String url = ContentLink.URL_PATH + "/phone/detailCustomerForPasser.action";
        RequestParams params = new RequestParams();
        params.put("customerId", parmCustomerID);
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                approvalRetried = false;
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.optString("result");
                        if (return_status.equalsIgnoreCase("10000001")) {
                            JSONObject jsonItemObj = jsonObject.optJSONObject("root");

                            // Both ids are kept for passCustomer: checkRecordId is sent as applyId
                            // and pkId as detailPkID.
                            strCheckRecordId = jsonItemObj.optString("checkRecordId");
                            strPkId = jsonItemObj.optString("pkId");

                            // These locals shadow the field reasonStr, which this method therefore
                            // leaves untouched.
                            String reasonStr = jsonItemObj.optString("reason");
                            String checkerNameStr = jsonItemObj.optString("checkerName");
                            String checkerIdStr = jsonItemObj.optString("checkerId");
                            String adviceStr = jsonItemObj.optString("advice");
                            String isAgreeStr = jsonItemObj.optString("isAgree");
                            if (reasonStr.equalsIgnoreCase("null")) {
                                reasonStr = "";
                            }
                            etCustomerReason.setText(reasonStr);

                            if (checkerNameStr.equalsIgnoreCase("null")) {
                                checkerNameStr = "";
                            }
                            txtFollowPson.setText(checkerNameStr);
                            if (checkerIdStr.equalsIgnoreCase("null")) {
                                checkerIdStr = "";
                            }
                            // The checker id becomes shenheId, which the confirm click passes to
                            // passCustomer as checkId.
                            shenheId = checkerIdStr;
                            if (adviceStr.equalsIgnoreCase("null")) {
                                adviceStr = "";
                            }
                            etBeizhu2.setText(adviceStr);
                            if (isAgreeStr.equalsIgnoreCase("null")) {
                                isAgreeStr = "";
                            }
                            // isAgree 0 shows no verdict and leaves strPass empty, while 1 and 2
                            // set both the label and strPass. The confirm click rejects an empty
                            // result label, so a reviewer facing 0 must pick one first.
                            if (isAgreeStr.equalsIgnoreCase("0")) {
                                txtFollowResult.setText("");
                            } else if (isAgreeStr.equalsIgnoreCase("1")) {
                                txtFollowResult.setText("同意");
                                strPass = "1";
                            } else if (isAgreeStr.equalsIgnoreCase("2")) {
                                txtFollowResult.setText("拒绝");
                                strPass = "2";
                            }

                            // From here on the parsing repeats InitData: baseline strings, ids,
                            // names, follower, department, images and labels.
                            customerNameStr = jsonItemObj.optString("customer_name");
                            customerAddrStr = jsonItemObj.optString("customer_addr");
                            customerManStr = jsonItemObj.optString("customer_man");
                            customerTelStr = jsonItemObj.optString("customer_tel");
                            customerQqStr = jsonItemObj.optString("customer_qq");
                            customerWeiStr = jsonItemObj.optString("customer_wei");
                            customerElseStr = jsonItemObj.optString("customer_else");
                            customerMailStr = jsonItemObj.optString("customer_mail");
                            customerWebStr = jsonItemObj.optString("customer_web");
                            remarkStr = jsonItemObj.optString("remark");
                            String provinceIdStr = jsonItemObj.optString("province");// 省id
                            String cityIdStr = jsonItemObj.optString("city");// 市id
                            String areaIdStr = jsonItemObj.optString("area");// 区id

                            province = provinceIdStr;
                            city = cityIdStr;
                            area = areaIdStr;

                            String provinceStr = jsonItemObj.optString("provinceName");// 省名称
                            String cityStr = jsonItemObj.optString("cityName");// 市名称
                            String areaStr = jsonItemObj.optString("areaName");// 区名称

                            provinceName = provinceStr;
                            cityName = cityStr;
                            areaName = areaStr;

                            if (provinceStr.equalsIgnoreCase("null")) {
                                provinceStr = "";
                            }
                            if (cityStr.equalsIgnoreCase("null")) {
                                cityStr = "";
                            }
                            if (areaStr.equalsIgnoreCase("null")) {
                                areaStr = "";
                            }
                            areaInfoStr = provinceStr + " " + cityStr + " " + areaStr;

                            customerTypeStr = jsonItemObj.optString("customerprofile");
                            customerType = customerTypeStr;

                            marketingUnitStr = jsonItemObj.optString("marketingUnit");
                            businessDepartmentStr = jsonItemObj.optString("businessDepartment");
                            numberStoresStr = jsonItemObj.optString("numberStores");
                            industryStr = jsonItemObj.optString("industry");
                            followerIdStr = jsonItemObj.optString("follower");
                            if (followerIdStr.equalsIgnoreCase("null")) {
                                followerIdStr = "";
                            }
                            genjinId = followerIdStr;
                            String empNameStr = jsonItemObj.optString("followerName");
                            if (empNameStr.equalsIgnoreCase("null")) {
                                empNameStr = "";
                            }
                            genjinName = empNameStr;
                            txtFollowGenjin.setText(empNameStr);

                            deptIdStr = jsonItemObj.optString("fdeptId");
                            if (deptIdStr.equalsIgnoreCase("null")) {
                                deptIdStr = "";
                            }
                            deptId = deptIdStr;
                            String deptNameStr = jsonItemObj.optString("fdeptName");
                            if (deptNameStr.equalsIgnoreCase("null")) {
                                deptNameStr = "";
                            }
                            deptName = deptNameStr;
                            txtFollowDept.setText(deptNameStr);

                            //图片
                            JSONArray pathArray = jsonItemObj.optJSONArray("filepaths");
                            if (pathArray != null) {
                                for (int i = 0; i < pathArray.length(); i++) {
                                    String file_path = pathArray.optJSONObject(i).optString("file_path");
                                    String pkId = pathArray.optJSONObject(i).optString("pkId");
                                    Filepaths filePath = new Filepaths();
                                    filePath.setPkId(pkId);
                                    filePath.setFile_path(ContentLink.URL_PATH + "/" + file_path);
                                    imageList.add(filePath);
                                    imageAdapter.notifyDataSetChanged();
                                }
                            }


                            etCustomerArea.setText(areaInfoStr);

                            vipStr = jsonItemObj.optString("vip");
                            vip = vipStr;
                            if ("1".equals(vipStr)) {
                                txtType.setText("A级客户");
                            } else if ("2".equals(vipStr)) {
                                txtType.setText("B级客户");
                            } else if ("3".equals(vipStr)) {
                                txtType.setText("C级客户");
                            }

                            if (marketingUnitStr.equalsIgnoreCase("null")) {
                                marketingUnitStr = "";
                            }
                            etCustomerDanyuan.setText(marketingUnitStr);

                            if (businessDepartmentStr.equalsIgnoreCase("null")) {
                                businessDepartmentStr = "";
                            }
                            etCustomerPoint.setText(businessDepartmentStr);

                            if (numberStoresStr.equalsIgnoreCase("null")) {
                                numberStoresStr = "";
                            }
                            etCustomerNum.setText(numberStoresStr);

                            if (industryStr.equalsIgnoreCase("null")) {
                                industryStr = "";
                            }
                            etCustomerIndustry.setText(industryStr);

                            if (customerTypeStr.equalsIgnoreCase("A")) {
                                txtLevel.setText("普通客户");
                            } else if (customerTypeStr.equalsIgnoreCase("B")) {
                                txtLevel.setText("部门公有客户");
                            } else if (customerTypeStr.equalsIgnoreCase("C")) {
                                txtLevel.setText("公司公有客户");
                            }

                            etCustomerName.setText(customerNameStr);
                            etCustomerAddr.setText(customerAddrStr);
                            etCustomerPson.setText(customerManStr);
                            etPhone.setText(customerTelStr);
                            if (customerQqStr.equalsIgnoreCase("null")) {
                                customerQqStr = "";
                            }
                            etQq.setText(customerQqStr);
                            if (customerWeiStr.equalsIgnoreCase("null")) {
                                customerWeiStr = "";
                            }
                            etWeichat.setText(customerWeiStr);
                            if (customerElseStr.equalsIgnoreCase("null")) {
                                customerElseStr = "";
                            }
                            etOther.setText(customerElseStr);
                            if (customerMailStr.equalsIgnoreCase("null")) {
                                customerMailStr = "";
                            }
                            etMailbox.setText(customerMailStr);
                            if (customerWebStr.equalsIgnoreCase("null")) {
                                customerWebStr = "";
                            }
                            etWebsite.setText(customerWebStr);
                            if (remarkStr.equalsIgnoreCase("null")) {
                                remarkStr = "";
                            }
                            etBeizhu.setText(remarkStr);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // Same single retry after a 401 as InitData, tracked by approvalRetried and resent
                // with the same apply id.
                if (statusCode == 401 && !approvalRetried) {
                    approvalRetried = true;
                    AsyncHttpUtils.ExchangeToken(CustomerInfoDetailActivity.this);
                    InitApprovalData(parmCustomerID);
                } else {
                    approvalRetried = false;
                }
            }
        });
    }

    /**
     * Sends the reviewer's verdict. strPkId is read from the field when the request is built, so a
     * retry uses whatever the approval load last stored. No progress dialog is shown; the confirm
     * click calls this directly.
     */
    private void passCustomer(final String checkRecordId, final String pass, final String advice, final String reason, final String checkId) {
        AsyncHttpUtils client = new AsyncHttpUtils(this);
        String url = ContentLink.URL_PATH + "/phone/new/passCustomer.action";
        RequestParams params = new RequestParams();
        params.put("applyId", checkRecordId);
        params.put("pass", pass);
        params.put("advice", advice);
        params.put("reason", reason);
        params.put("checkId", checkId);
        params.put("detailPkID", strPkId);

        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                passRetried = false;
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.optString("result");
                        String return_info = jsonObject.optString("message");
                        // The server message is shown whatever the status. Only 10000001
                        // broadcasts waitapproval.broadcast.action and closes the screen; any
                        // other result keeps it open for another try.
                        ToastUtils.showToast(getBaseContext(), return_info);
                        if (return_status.equalsIgnoreCase("10000001")) {
                            Intent intent = new Intent("waitapproval.broadcast.action");
                            sendBroadcast(intent);
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // A 401 refreshes the token and resends once with the same arguments.
                if (statusCode == 401 && !passRetried) {
                    passRetried = true;
                    AsyncHttpUtils.ExchangeToken(CustomerInfoDetailActivity.this);
                    passCustomer(checkRecordId, pass, advice, reason, checkId);
                } else {
                    passRetried = false;
                }
            }
        });
    }

    /**
     * 提交客户信息
     */
    private void SaveCustomer(final String ids) {
        // Creates a customer from the current inputs once the images are uploaded; ids is the
        // comma list built by handler. Name, address, contact, phone, type, kind and area go out
        // even when empty. The optional fields are added only when their trimmed text is not
        // empty, so blank ones are left out of the request.
        AsyncHttpUtils client = new AsyncHttpUtils(this);
        String url = ContentLink.URL_PATH + "/phone/new/saveCustomer.action";

        RequestParams params = new RequestParams();
        String customerName = etCustomerName.getText().toString().trim();// 客户名称
        String customerAddr = etCustomerAddr.getText().toString().trim();// 客户地址
        String customerMan = etCustomerPson.getText().toString().trim();// 客户联系人
        String customerTel = etPhone.getText().toString().trim();// 客户电话
        String customerMail = etMailbox.getText().toString().trim();// 客户电邮
        String customerQq = etQq.getText().toString().trim();// 客户Q
        String customerElse = etOther.getText().toString().trim();// 其余联系方式
        String customerWeb = etWebsite.getText().toString().trim();// 客户网址
        String customerWei = etWeichat.getText().toString().trim();// 微信

        String customerFile = ids;// 客户附件

        String marketingUnit = etCustomerDanyuan.getText().toString().trim();
        String businessDepartment = etCustomerPoint.getText().toString().trim();
        String numberStores = etCustomerNum.getText().toString().trim();
        String industry = etCustomerIndustry.getText().toString().trim();
        String remark = etBeizhu.getText().toString().trim();

        params.put("customer_name", customerName);
        params.put("customer_addr", customerAddr);
        params.put("customer_man", customerMan);
        params.put("customer_tel", customerTel);
        // vip, customerType and the area ids and names come from fields set by pickers, not from
        // the views.
        params.put("vip", vip);
        params.put("customerprofile", customerType);
        params.put("province", province);// 省id
        params.put("city", city);// 市id
        params.put("area", area);// 区id

        params.put("provinceName", provinceName);// 省名称
        params.put("cityName", cityName);// 市名称
        params.put("areaName", areaName);// 区名称

        if (!customerMail.equalsIgnoreCase("")) {
            params.put("customer_mail", customerMail);
        }
        if (!customerQq.equalsIgnoreCase("")) {
            params.put("customer_qq", customerQq);
        }
        if (!customerElse.equalsIgnoreCase("")) {
            params.put("customer_else", customerElse);
        }
        if (!customerWeb.equalsIgnoreCase("")) {
            params.put("customer_web", customerWeb);
        }
        if (!customerWei.equalsIgnoreCase("")) {
            params.put("customer_wei", customerWei);
        }
        if (!customerFile.equalsIgnoreCase("")) {
            params.put("customer_file", customerFile);
        }

        // Kinds B and C never send a follower, even if genjinId still holds one.
        if (customerType.equalsIgnoreCase("A")) {// 普通客户有跟进人
            params.put("followerName", genjinName);
            params.put("followerId", genjinId);
        }

        // The department is sent whenever it is set, which covers kinds A and B; choosing kind C
        // clears it.
        if (!deptId.equalsIgnoreCase("")) {
            params.put("fDeptId", deptId);
        }
        if (!deptName.equalsIgnoreCase("")) {
            params.put("fDeptName", deptName);
        }

        if (!remark.equalsIgnoreCase("")) {
            params.put("remark", remark);
        }

        if (!marketingUnit.equalsIgnoreCase("")) {
            params.put("marketingUnit", marketingUnit);
        }
        if (!businessDepartment.equalsIgnoreCase("")) {
            params.put("businessDepartment", businessDepartment);
        }
        if (!numberStores.equalsIgnoreCase("")) {
            params.put("numberStores", numberStores);
        }
        if (!industry.equalsIgnoreCase("")) {
            params.put("industry", industry);
        }

        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                saveRetried = false;
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        // getString throws when result or message is missing; that JSONException
                        // is only logged, and the screen stays open.
                        String return_status = jsonObject.getString("result");
                        String return_info = jsonObject.getString("message");

                        ToastUtils.showToast(getBaseContext(), return_info);
                        // On success the caller gets RESULT_OK and the screen closes. Otherwise
                        // fileUpload's upNum is lowered by size, but only while it is above zero.
                        // Example: upNum 5 and size 2 leave 3.
                        if (return_status.equalsIgnoreCase("10000001")) {
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            if (fileUpload.getUpNum() > 0) {
                                fileUpload.setUpNum(fileUpload.getUpNum() - size);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // The dialog is dismissed before the retry decision, so a 401 retry runs without
                // it.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // The retry resends the same ids and does not call fileUpload again.
                if (statusCode == 401 && !saveRetried) {
                    saveRetried = true;
                    AsyncHttpUtils.ExchangeToken(CustomerInfoDetailActivity.this);
                    SaveCustomer(ids);
                } else {
                    saveRetried = false;
                    // A final failure lowers upNum the same way a rejected save does.
                    if (fileUpload.getUpNum() > 0) {
                        fileUpload.setUpNum(fileUpload.getUpNum() - size);
                    }
                }
            }
        });
    }

    /**
     * 更新客户信息
     */
    private void updateCustomer(final String ids) {
        // Same request shape as SaveCustomer, plus customer_id, reason and checkId, posted to the
        // update action. isCreate 3 (direct save from isdetail) and 2 (submit for review) both
        // land here. reason and checkId are sent even when empty.
        AsyncHttpUtils client = new AsyncHttpUtils(this);
        String url = ContentLink.URL_PATH + "/phone/new/updateCustomer.action";

        RequestParams params = new RequestParams();
        String customerName = etCustomerName.getText().toString().trim();// 客户名称
        String customerAddr = etCustomerAddr.getText().toString().trim();// 客户地址
        String customerMan = etCustomerPson.getText().toString().trim();// 客户联系人
        String customerTel = etPhone.getText().toString().trim();// 客户电话
        String customerMail = etMailbox.getText().toString().trim();// 客户电邮
        String customerQq = etQq.getText().toString().trim();// 客户Q
        String customerElse = etOther.getText().toString().trim();// 其余联系方式
        String customerWeb = etWebsite.getText().toString().trim();// 客户网址
        String customerWei = etWeichat.getText().toString().trim();// 微信

        String customerFile = ids;// 客户附件

        String marketingUnit = etCustomerDanyuan.getText().toString().trim();
        String businessDepartment = etCustomerPoint.getText().toString().trim();
        String numberStores = etCustomerNum.getText().toString().trim();
        String industry = etCustomerIndustry.getText().toString().trim();
        String remark = etBeizhu.getText().toString().trim();
        String reason = etCustomerReason.getText().toString().trim();


        // strCustomerID is set only in isdetail mode, the only mode whose clicks lead here.
        params.put("customer_id", strCustomerID);
        params.put("customer_name", customerName);
        params.put("customer_addr", customerAddr);
        params.put("customer_man", customerMan);
        params.put("customer_tel", customerTel);
        params.put("vip", vip);
        params.put("customerprofile", customerType);
        params.put("province", province);// 省id
        params.put("city", city);// 市id
        params.put("area", area);// 区id

        params.put("provinceName", provinceName);// 省名称
        params.put("cityName", cityName);// 市名称
        params.put("areaName", areaName);// 区名称
        // The reason is taken as typed and trimmed; only the submit-for-review click requires it.
        params.put("reason", reason);
        params.put("checkId", shenheId);

        if (!customerMail.equalsIgnoreCase("")) {
            params.put("customer_mail", customerMail);
        }
        if (!customerQq.equalsIgnoreCase("")) {
            params.put("customer_qq", customerQq);
        }
        if (!customerElse.equalsIgnoreCase("")) {
            params.put("customer_else", customerElse);
        }
        if (!customerWeb.equalsIgnoreCase("")) {
            params.put("customer_web", customerWeb);
        }
        if (!customerWei.equalsIgnoreCase("")) {
            params.put("customer_wei", customerWei);
        }
        if (!customerFile.equalsIgnoreCase("")) {
            params.put("customer_file", customerFile);
        }

        // As in SaveCustomer, the follower is sent only for kind A.
        if (customerType.equalsIgnoreCase("A")) {// 普通客户有跟进人
            params.put("followerName", genjinName);
            params.put("followerId", genjinId);
        }

        if (!deptId.equalsIgnoreCase("")) {
            params.put("fDeptId", deptId);
        }
        if (!deptName.equalsIgnoreCase("")) {
            params.put("fDeptName", deptName);
        }

        if (!remark.equalsIgnoreCase("")) {
            params.put("remark", remark);
        }

        if (!marketingUnit.equalsIgnoreCase("")) {
            params.put("marketingUnit", marketingUnit);
        }
        if (!businessDepartment.equalsIgnoreCase("")) {
            params.put("businessDepartment", businessDepartment);
        }
        if (!numberStores.equalsIgnoreCase("")) {
            params.put("numberStores", numberStores);
        }
        if (!industry.equalsIgnoreCase("")) {
            params.put("industry", industry);
        }

        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                updateRetried = false;
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.getString("result");
                        String return_info = jsonObject.getString("message");

                        ToastUtils.showToast(getBaseContext(), return_info);
                        // The answer is handled like the save answer: success returns RESULT_OK
                        // and closes, and anything else lowers upNum by size.
                        if (return_status.equalsIgnoreCase("10000001")) {
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            if (fileUpload.getUpNum() > 0) {
                                fileUpload.setUpNum(fileUpload.getUpNum() - size);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // Single retry after a 401 with the same ids, tracked by updateRetried.
                if (statusCode == 401 && !updateRetried) {
                    updateRetried = true;
                    AsyncHttpUtils.ExchangeToken(CustomerInfoDetailActivity.this);
                    updateCustomer(ids);
                } else {
                    updateRetried = false;
                    if (fileUpload.getUpNum() > 0) {
                        fileUpload.setUpNum(fileUpload.getUpNum() - size);
                    }
                }

            }
        });
    }

    /**
     * Collects results from the pickers started in onViewClicked: label choices under CODE, images
     * under the two image request codes, and people or departments under SELECT_CODE. Only
     * RESULT_OK is handled, so a cancelled pick changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && requestCode == CODE) {// 返回数值
            // flag and name are required extras; with RESULT_OK but no flag, the comparison below
            // throws.
            String flag = data.getStringExtra("flag");// 返回标识
            String name = data.getStringExtra("name");// 返回内容

            // Type labels map to vip 1, 2 or 3. A name outside these three still sets the label
            // but leaves vip unchanged.
            if (flag.equalsIgnoreCase("type")) {// 客户类型
                txtType.setText(name);
                if (name.equalsIgnoreCase("A级客户")) {
                    vip = "1";
                } else if (name.equalsIgnoreCase("B级客户")) {
                    vip = "2";
                } else if (name.equalsIgnoreCase("C级客户")) {
                    vip = "3";
                }
            } else if (flag.equalsIgnoreCase("level")) {// 客户种类
                txtLevel.setText(name);
                // Kind A makes the current user the default follower and department. Roles 01 and
                // 02 may then change both, role 03 only the follower, and any other role neither.
                if (name.equalsIgnoreCase("普通客户")) {// 普通客户

                    customerType = "A";

                    if (roleType.equalsIgnoreCase("01") || roleType.equalsIgnoreCase("02")) {
                        txtFollowGenjin.setEnabled(true);// 跟进人可设置
                        txtFollowDept.setEnabled(true);// 跟进部门可设置
                    } else if (roleType.equalsIgnoreCase("03")) {
                        txtFollowGenjin.setEnabled(true);// 跟进人可设置
                        txtFollowDept.setEnabled(false);// 跟进部门不可设置
                        txtFollowDept.setHint("");
                    } else {
                        txtFollowGenjin.setEnabled(false);// 跟进人不可设置
                        txtFollowGenjin.setHint("");
                        txtFollowDept.setEnabled(false);// 跟进部门不可设置
                        txtFollowDept.setHint("");
                    }


                    genjinId = userId;
                    genjinName = userName;
                    deptId = userDeptId;
                    deptName = userDeptName;

                    txtFollowGenjin.setText(userName);
                    txtFollowDept.setText(deptName);
                } else if (name.equalsIgnoreCase("部门公有客户")) {
                    // Kind B keeps the user's department and clears the follower.
                    genjinId = "";
                    genjinName = "";
                    deptId = userDeptId;
                    deptName = userDeptName;

                    customerType = "B";

                    txtFollowDept.setText(deptName);// 跟进部门不可设置
                    txtFollowDept.setEnabled(false);

                    txtFollowGenjin.setText(genjinName);// 跟进人不可设置
                    txtFollowGenjin.setEnabled(false);
                    txtFollowGenjin.setHint("");
                } else if (name.equalsIgnoreCase("公司公有客户")) {
                    // Kind C clears both follower and department, so neither is sent and the
                    // department check at submit is skipped.
                    genjinId = "";
                    genjinName = "";
                    deptId = "";
                    deptName = "";

                    customerType = "C";

                    txtFollowDept.setText(deptName);// 跟进部门不可设置
                    txtFollowDept.setHint("");
                    txtFollowDept.setEnabled(false);
                    txtFollowGenjin.setEnabled(false);// 跟进人不可设置
                    txtFollowGenjin.setHint("");
                    txtFollowGenjin.setText(genjinName);
                }
            } else if (flag.equalsIgnoreCase("result")) {// 审核结果
                txtFollowResult.setText(name);
                // Only the label 通过 (compared case-insensitively) maps to 1; every other name
                // gives 2.
                if (name.equalsIgnoreCase("通过")) {
                    strPass = "1";
                } else {
                    strPass = "2";
                }
            }
        } else if (resultCode == RESULT_OK && (requestCode == 1002 || requestCode == 1001)) {// 上传图片
            Filepaths filepath = new Filepaths();
            Uri uri = null;
            if (null != data) {
                if (data.getData() != null) {
                    uri = data.getData();
                    if (uri != null) {
                        if (uri.toString().indexOf("content://") == 0) {
                            uri = Uri.parse(FileUtil.getRealPathFromUri(this, uri));
                        }
                    }
                } else {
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
                ToastUtils.showToast(CustomerInfoDetailActivity.this, "图片格式不正确，请重新选择！");
            } else {
                String fileName = "";
                if ("".equals(uriStr)) {
                    fileName = "";
                } else {
                    // Example: the path /sdcard/pics/a.jpg passes the image check and gives the
                    // file name a.jpg.
                    fileName = uriStr.substring(uriStr.lastIndexOf("/") + 1);
                }
                filepath.setFile_name(fileName);

                try {
                    // A result that carries its own Uri goes through ys, and one without goes
                    // through compressImage. In both cases the stored path is a Uri, which marks
                    // the image as new for handler.
                    if (FileUtil.isImage(fileName)) {
                        if (null != data) {
                            if (data.getData() != null) {
                                filepath.setFile_path(Uri.parse(ys(uri, fileName)));
                            } else {
                                filepath.setFile_path(Uri.parse(compressImage(uri, fileName)));//添加转换方法
                            }
                        } else {
                            filepath.setFile_path(Uri.parse(compressImage(uri, fileName)));//添加转换方法
                        }
                    } else {
                        filepath.setFile_path(Uri.parse(uri.toString()));
                    }

                    // An accepted image sets upLoadPic, counts toward the five-image cap and
                    // appears in the grid. A processing failure shows a toast and adds nothing.
                    upLoadPic = true;
                    imageList.add(filepath);
                    imageAdapter.notifyDataSetChanged();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    ToastUtils.showToast(CustomerInfoDetailActivity.this, "图片处理失败，请重新选择！");
                } catch (IOException e) {
                    e.printStackTrace();
                    ToastUtils.showToast(CustomerInfoDetailActivity.this, "图片处理失败，请重新选择！");
                }
            }
        } else if (resultCode == RESULT_OK && requestCode == SELECT_CODE) {// 选择跟进人、审核人或跟进部门
            // type 1 sets the follower and 2 sets the checker. Any other value, including the
            // default 0 when the extra is missing, sets the department. A department pick only
            // blanks the shown follower name; genjinId and genjinName keep their previous values.
            int type = data.getIntExtra("type", 0);
            String name = data.getStringExtra("name");
            String pkId = data.getStringExtra("id");
            if (type == 1) {
                genjinId = pkId;
                genjinName = name;
                txtFollowGenjin.setText(name);
            } else if (type == 2) {
                shenheId = pkId;
                txtFollowPson.setText(name);
            } else {
                deptId = pkId;
                deptName = name;
                txtFollowDept.setText(name);
                txtFollowGenjin.setText("");
            }
        }
    }

    /**
     * Hides the soft keyboard for the focused view; it does nothing when no view has focus or the
     * focused view has no window token.
     */
    private void hideInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive() && getCurrentFocus() != null) {
            if (getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * One handler serves all the bound clicks, and each branch first asks
     * AndroidUtils.isFastClick, doing nothing when it returns true. Disabled views never reach
     * this method, so the setEnabled calls elsewhere decide which pickers respond.
     */
    @OnClick({R.id.txt_submit, R.id.btn_close, R.id.txt_level, R.id.txt_follow_result, R.id.btn_confirm, R.id.txt_follow_pson, R.id.imgBack, R.id.txt_edit, R.id.txt_follow_genjin, R.id.txt_follow_dept, R.id.et_customer_area, R.id.txt_type, R.id.btn_add_image})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.txt_type:// 客户类型状态的选择
                if (!AndroidUtils.isFastClick()) {
                    // Opens CustomerLevelActivity for the type label; the answer comes back under
                    // CODE with the flag type.
                    Intent t_Intent = new Intent(this, CustomerLevelActivity.class);
                    t_Intent.putExtra("flag", "type");
                    startActivityForResult(t_Intent, CODE);
                }
                break;
            case R.id.et_customer_area:// 省市区的选择
                if (!AndroidUtils.isFastClick()) {
                    // Hides the keyboard first, then shows the area picker built from the JSON
                    // lists.
                    hideInput();
                    showCityPicker();
                }
                break;
            case R.id.txt_follow_dept:// 跟进部门的选择
                if (!AndroidUtils.isFastClick()) {
                    // Department and follower need a kind first, because the kind pick in
                    // onActivityResult decides their defaults.
                    if (TextUtils.isEmptyString(txtLevel.getText().toString())) {
                        ToastUtils.showToast(CustomerInfoDetailActivity.this, "请先选择客户种类！");
                    } else {
                        Intent dept_It = new Intent(getBaseContext(), CustomerPersonActivity.class);
                        dept_It.putExtra("type", 3);
                        startActivityForResult(dept_It, SELECT_CODE);
                    }
                }

                break;
            case R.id.txt_follow_genjin:// 跟进人只能是【普通客户】
                if (!AndroidUtils.isFastClick()) {
                    if (TextUtils.isEmptyString(txtLevel.getText().toString())) {
                        ToastUtils.showToast(CustomerInfoDetailActivity.this, "请先选择客户种类！");
                    } else {
                        // The follower list opens only for kind A and roles 01 to 03, and it is
                        // given the current deptId. Any other combination ignores the click
                        // without a message.
                        if (customerType.equalsIgnoreCase("A")) {// 普通客户
                            if (roleType.equalsIgnoreCase("01") || roleType.equalsIgnoreCase("02") || roleType.equalsIgnoreCase("03")) {
                                Intent genjin_It = new Intent(getBaseContext(), CustomerPersonActivity.class);
                                genjin_It.putExtra("type", 1);
                                genjin_It.putExtra("deptId", deptId);
                                startActivityForResult(genjin_It, SELECT_CODE);
                            }
                        }
                    }
                }

                break;
            case R.id.btn_close:// 关闭提交审核
                if (!AndroidUtils.isFastClick()) {
                    finish();
                }
                break;
            case R.id.imgBack:// 返回
                if (!AndroidUtils.isFastClick()) {
                    hideInput();
                    finish();
                }
                break;
            case R.id.btn_add_image:// 新增图片
                if (!AndroidUtils.isFastClick()) {
                    // upLoadPic is cleared before the pick dialog opens. The cap counts stored and
                    // new images together, so three loaded images leave room for two more.
                    upLoadPic = false;
                    if (imageList.size() >= 5) {
                        ToastUtils.showToast(CustomerInfoDetailActivity.this, getResources().getString(R.string.image_full));
                    } else {
                        setPicDialog(CustomerInfoDetailActivity.this, "上传图片");
                    }
                }
                break;
            case R.id.txt_edit:// 编辑操作
                if (!AndroidUtils.isFastClick()) {
                    // Switches isdetail into editing. Roles 01 and 02 get the direct save button.
                    // Role 03 gets it too unless the kind is C, in which case the change goes
                    // through the review panel. Role 04 always goes through review, and any other
                    // role only unlocks the inputs and images.
                    imageAdapter.isDo(true);
                    imageAdapter.notifyDataSetChanged();
                    if (roleType.equalsIgnoreCase("01") || roleType.equalsIgnoreCase("02")) {
                        // For roles 01 and 02, follower and department are editable only for kind
                        // A; kinds B and C keep both locked.
                        if (customerType.equalsIgnoreCase("A")) {// 普通客户
                            txtFollowDept.setEnabled(true);// 跟进部门可设置
                            txtFollowGenjin.setEnabled(true);// 跟进人可设置
                        } else if (customerType.equalsIgnoreCase("B")) {// 部门公有客户
                            txtFollowGenjin.setEnabled(false);// 跟进人不可设置
                            txtFollowGenjin.setHint("");
                            txtFollowDept.setEnabled(false);// 跟进部门不可设置
                            txtFollowDept.setHint("");
                        } else if (customerType.equalsIgnoreCase("C")) {// 公司公有客户
                            txtFollowGenjin.setEnabled(false);// 跟进人不可设置
                            txtFollowGenjin.setHint("");
                            txtFollowDept.setEnabled(false);// 跟进部门不可设置
                            txtFollowDept.setHint("");
                        }
                        txtEdit.setVisibility(View.GONE);
                        txtSubmit.setVisibility(View.VISIBLE);
                        commitLayout.setVisibility(View.GONE);
                        shenheLayout.setVisibility(View.GONE);

                        txtType.setEnabled(true);
                        txtLevel.setEnabled(true);
                    } else if (roleType.equalsIgnoreCase("03")) {
                        // For role 03 the department is always locked, and the kind can only be
                        // changed off the review path.
                        if (customerType.equalsIgnoreCase("C")) {// 公司公有客户
                            txtEdit.setVisibility(View.GONE);
                            txtSubmit.setVisibility(View.GONE);
                            commitLayout.setVisibility(View.VISIBLE);
                            shenheLayout.setVisibility(View.VISIBLE);

                            txtLevel.setEnabled(false);// 客户种类不可设置
                            txtFollowGenjin.setEnabled(false);// 跟进人不可设置
                            txtFollowGenjin.setHint("");

                            etCustomerReason.setEnabled(true);
                        } else {
                            shenheLayout.setVisibility(View.GONE);

                            txtEdit.setVisibility(View.GONE);
                            txtSubmit.setVisibility(View.VISIBLE);
                            commitLayout.setVisibility(View.GONE);

                            txtLevel.setEnabled(true);
                            txtFollowGenjin.setEnabled(true);// 跟进人可设置
                        }

                        txtType.setEnabled(true);
                        txtFollowDept.setEnabled(false);// 跟进部门不可设置
                        txtFollowDept.setHint("");

                    } else if (roleType.equalsIgnoreCase("04")) {
                        // Role 04 may change the kind only while it is A, and may never change the
                        // follower or department.
                        txtType.setEnabled(true);
                        // 启用或者禁用客户种类
                        if (customerType.equalsIgnoreCase("A")) {// 普通客户
                            txtLevel.setEnabled(true);
                        } else {
                            txtLevel.setEnabled(false);
                        }

                        txtFollowDept.setEnabled(false);// 跟进部门不可设置
                        txtFollowDept.setHint("");
                        txtFollowGenjin.setEnabled(false);// 跟进人不可设置
                        txtFollowGenjin.setHint("");

                        etCustomerReason.setEnabled(true);
                        txtEdit.setVisibility(View.GONE);
                        txtSubmit.setVisibility(View.GONE);
                        commitLayout.setVisibility(View.VISIBLE);
                        shenheLayout.setVisibility(View.VISIBLE);
                    }
                    // Runs for every role, including roles matched by none of the branches above.
                    setEnable(true);
                }
                break;
            case R.id.txt_submit:// 直接保存
                // Direct save, used for isnew and for the edit path of isdetail. The checks run in
                // a fixed order, and the first failure stops with its toast. The phone check
                // counts characters only: a ten-digit number fails, and any eleven characters
                // pass.
                if (!AndroidUtils.isFastClick()) {
                    if (TextUtils.isEmptyString(etCustomerArea.getText().toString())) {
                        ToastUtils.showToast(CustomerInfoDetailActivity.this, "请输入区域信息！");
                    } else if (TextUtils.isEmptyString(etCustomerName.getText().toString())) {
                        ToastUtils.showToast(CustomerInfoDetailActivity.this, "请输入客户名称！");
                    } else if (TextUtils.isEmptyString(etCustomerAddr.getText().toString())) {
                        ToastUtils.showToast(CustomerInfoDetailActivity.this, "请输入联系地址！");
                    } else if (TextUtils.isEmptyString(txtType.getText().toString())) {
                        ToastUtils.showToast(CustomerInfoDetailActivity.this, "请输入客户类型！");
                    } else if (TextUtils.isEmptyString(txtLevel.getText().toString())) {
                        ToastUtils.showToast(CustomerInfoDetailActivity.this, "请输入客户种类！");
                    } else if (TextUtils.isEmptyString(etCustomerPson.getText().toString())) {
                        ToastUtils.showToast(CustomerInfoDetailActivity.this, "请输入联系人！");
                    } else if (TextUtils.isEmptyString(etPhone.getText().toString())) {
                        ToastUtils.showToast(CustomerInfoDetailActivity.this, "请输入手机号！");
                    } else if (etPhone.getText().toString().length() != 11) {
                        ToastUtils.showToast(CustomerInfoDetailActivity.this, "手机号格式有误！");
                    } else {
                        // A department is required for kinds A and B, and kind A also needs a
                        // follower; any other kind passes with neither.
                        if ((!customerType.equalsIgnoreCase("A") && !customerType.equalsIgnoreCase("B")) || !TextUtils.isEmptyString(txtFollowDept.getText().toString())) {
                            if (customerType.equalsIgnoreCase("A") && TextUtils.isEmptyString(txtFollowGenjin.getText().toString())) {
                                ToastUtils.showToast(CustomerInfoDetailActivity.this, "请输入跟进人！");
                            } else {
                                // In isdetail nothing is sent unless isEdit reports a change, and
                                // the empty branch means continue; isnew skips this check.
                                if (type.equalsIgnoreCase("isdetail")) {

                                    isCreate = 3;
                                    if (isEdit(customerAddrStr, customerNameStr, areaInfoStr, customerManStr, customerTelStr, customerMailStr, customerQqStr, customerElseStr, customerWebStr, customerWeiStr,
                                            vipStr, areaInfoStr, customerTypeStr, marketingUnitStr, businessDepartmentStr, numberStoresStr, industryStr, deptId, genjinId, remarkStr)) {
                                    } else {
                                        ToastUtils.showToast(CustomerInfoDetailActivity.this, "请在修改后提交审核！");
                                        return;
                                    }
                                } else {
                                    isCreate = 1;
                                }
                                // A copy of imageList goes to the upload, and size records its
                                // count for the rollback in the save callbacks. The customer
                                // request itself is sent later from handler.
                                List<Filepaths> list = new ArrayList<Filepaths>();
                                list.addAll(imageList);
                                progressDialog.show();
                                size = list.size();
                                fileUpload.upload(list);
                            }
                        } else {
                            ToastUtils.showToast(CustomerInfoDetailActivity.this, "请输入跟进人部门！");
                        }
                    }
                }
                break;
            case R.id.btn_confirm:// 提交审核
                // In isApproval this sends the verdict directly. In isdetail it validates like the
                // direct save, also requires a reason and a checker, and then uploads with
                // isCreate 2. In any other mode the click does nothing.
                if (!AndroidUtils.isFastClick()) {
                    if (type.equalsIgnoreCase("isApproval")) {
                        if (TextUtils.isEmptyString(txtFollowResult.getText().toString())) {
                            ToastUtils.showToast(CustomerInfoDetailActivity.this, "请输入审核结果！");
                        } else if (TextUtils.isEmptyString(etBeizhu2.getText().toString())) {
                            ToastUtils.showToast(CustomerInfoDetailActivity.this, "请输入意见批注！");
                        } else {
                            // The reason is taken from the view filled by the approval load, and
                            // shenheId is the checker from that same load.
                            passCustomer(strCheckRecordId, strPass, etBeizhu2.getText().toString(), etCustomerReason.getText().toString(), shenheId);
                        }
                    } else if (type.equalsIgnoreCase("isdetail")) {
                        if (TextUtils.isEmptyString(etCustomerArea.getText().toString())) {
                            ToastUtils.showToast(CustomerInfoDetailActivity.this, "请输入区域信息！");
                        } else if (TextUtils.isEmptyString(etCustomerName.getText().toString())) {
                            ToastUtils.showToast(CustomerInfoDetailActivity.this, "请输入客户名称！");
                        } else if (TextUtils.isEmptyString(etCustomerAddr.getText().toString())) {
                            ToastUtils.showToast(CustomerInfoDetailActivity.this, "请输入联系地址！");
                        } else if (TextUtils.isEmptyString(txtType.getText().toString())) {
                            ToastUtils.showToast(CustomerInfoDetailActivity.this, "请输入客户类型！");
                        } else if (TextUtils.isEmptyString(txtLevel.getText().toString())) {
                            ToastUtils.showToast(CustomerInfoDetailActivity.this, "请输入客户种类！");
                        } else if (TextUtils.isEmptyString(etCustomerPson.getText().toString())) {
                            ToastUtils.showToast(CustomerInfoDetailActivity.this, "请输入联系人！");
                        } else if (TextUtils.isEmptyString(etPhone.getText().toString())) {
                            ToastUtils.showToast(CustomerInfoDetailActivity.this, "请输入手机号！");
                        } else if (etPhone.getText().toString().length() != 11) {
                            ToastUtils.showToast(CustomerInfoDetailActivity.this, "手机号格式有误！");
                        } else if ((customerType.equalsIgnoreCase("A") || customerType.equalsIgnoreCase("B")) && TextUtils.isEmptyString(txtFollowDept.getText().toString())) {
                            ToastUtils.showToast(CustomerInfoDetailActivity.this, "请输入跟进人部门！");
                        } else if (customerType.equalsIgnoreCase("A") && TextUtils.isEmptyString(txtFollowGenjin.getText().toString())) {
                            ToastUtils.showToast(CustomerInfoDetailActivity.this, "请输入跟进人！");
                        } else if (TextUtils.isEmptyString(etCustomerReason.getText().toString())) {
                            ToastUtils.showToast(CustomerInfoDetailActivity.this, "请输入修改事由！");
                        } else if (TextUtils.isEmptyString(txtFollowPson.getText().toString())) {
                            ToastUtils.showToast(CustomerInfoDetailActivity.this, "请输入审核人！");
                        } else {
                            // The empty branch means continue; an unchanged record stops here with
                            // a toast.
                            if (isEdit(customerAddrStr, customerNameStr, areaInfoStr, customerManStr, customerTelStr, customerMailStr, customerQqStr, customerElseStr, customerWebStr, customerWeiStr,
                                    vipStr, areaInfoStr, customerTypeStr, marketingUnitStr, businessDepartmentStr, numberStoresStr, industryStr, deptId, genjinId, remarkStr)) {
                            } else {
                                ToastUtils.showToast(CustomerInfoDetailActivity.this, "请在修改后提交审核！");
                                return;
                            }
                            isCreate = 2;
                            List<Filepaths> list2 = new ArrayList<Filepaths>();
                            list2.addAll(imageList);
                            progressDialog.show();
                            size = list2.size();
                            fileUpload.upload(list2);
                        }
                    }
                }
                break;
            case R.id.txt_follow_pson:// 审核人的选择
                if (!AndroidUtils.isFastClick()) {
                    // Opens the person list in checker mode (type 2) and passes the current kind
                    // along.
                    Intent it = new Intent(getBaseContext(), CustomerPersonActivity.class);
                    it.putExtra("customerType", customerType);
                    it.putExtra("type", 2);
                    startActivityForResult(it, SELECT_CODE);
                }

                break;
            case R.id.txt_follow_result:
                if (!AndroidUtils.isFastClick()) {
                    // Review result picker; onActivityResult turns the chosen name into strPass.
                    Intent f_Intent = new Intent(this, CustomerLevelActivity.class);
                    f_Intent.putExtra("flag", "result");
                    startActivityForResult(f_Intent, CODE);
                }
                break;
            case R.id.txt_level:
                //客户种类的选择
                if (!AndroidUtils.isFastClick()) {
                    // The kind picker also gets roleType, and its answer resets the follower and
                    // department defaults in onActivityResult.
                    Intent l_Intent = new Intent(this, CustomerLevelActivity.class);
                    l_Intent.putExtra("roleType", roleType);
                    l_Intent.putExtra("flag", "level");
                    startActivityForResult(l_Intent, CODE);
                }
                break;
        }
    }
}
