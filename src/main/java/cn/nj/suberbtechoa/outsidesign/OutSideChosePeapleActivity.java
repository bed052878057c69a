/*
 * Lets the user choose whose outside-work records to view: everyone, through the fixed top row, or
 * one employee picked from a department tree loaded from the server. initView reads ids from
 * shared preferences and wires up the header row, the search box and pull-to-refresh. It then
 * calls initData, which posts the enterprise id (plus the department id when func_lev is "2") and
 * appends each department row, followed by its employee rows, to the shared list. The choice goes
 * back through setResult with a "type" of "all" or "single", and a pick made in the search screen
 * is passed on in the same shape by onActivityResult. With role level 1, a long-press on a number
 * opens DialogEdit, whose save calls SaveTel, and a successful save clears the list and reloads
 * it.
 */
package cn.nj.suberbtechoa.outsidesign;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.address.adapter.NLevelAdapter;
import cn.nj.suberbtechoa.address.adapter.NLevelItem;
import cn.nj.suberbtechoa.address.adapter.NLevelView;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.CircleImageView;
import cn.nj.suberbtechoa.widget.DialogUtils;
import cn.nj.suberbtechoa.widget.SearchEditText;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state lives in fields shared by the callbacks: the two retry flags, the ids read at
 * start-up and the item list that every load appends to.
 */
public class OutSideChosePeapleActivity extends Activity implements OnClickListener {
    /**
     * Set just before the single repeat of a list request after a 401, and cleared on success or
     * on the next failure, so a second 401 in a row ends the chain.
     */
    private boolean initRetried = false;
    /**
     * Same one-repeat guard for the phone-save request, kept separate so a save and a list load
     * cannot use up each other's retry.
     */
    private boolean saveTelRetried = false;
    SearchEditText srchEt;
    ListView listView;
    /**
     * Department id from the "myuser" preferences, sent only when func_lev is "2".
     */
    private String depId;
    /**
     * Enterprise id from the "myuser" preferences, sent with every list request.
     */
    private String gEnterpriseId;
    private TextView txt_tips;
    /**
     * Flat list of department and employee items shown by the adapter; initData only appends to
     * it, so anything that reloads must clear it first or rows would appear twice.
     */
    List<NLevelItem> list = null;

    private String companyName;
    private TextView tv_lv_name;
    private RelativeLayout relative;
    private CircleImageView iv_lv_item_head;
    /**
     * Comes from the caller's intent and is forwarded to the search screen. initData calls
     * equalsIgnoreCase on it, so the caller must supply it.
     */
    private String func_lev;
    /**
     * Read from the "tel_notice_lev" preferences. Only the value 1 enables the phone editor on
     * long-press, and it stays 0 when nothing is stored.
     */
    private int iEmployeeRoleID = 0;
    private String TYPE = "";

    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Registered in initView and unregistered in onDestroy, so the two calls stay paired over the
     * activity's life.
     */
    NetReceiver mReceiver = new NetReceiver();
    IntentFilter mFilter = new IntentFilter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_address_book);
        Intent intent = getIntent();
        companyName = intent.getStringExtra("company");
        func_lev = intent.getStringExtra("func_lev");
        initView();
    }

    private void initView() {
        // Listens for connectivity broadcasts for as long as the activity lives; the matching
        // unregisterReceiver call is in onDestroy.
        mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(mReceiver, mFilter);

        SharedPreferences sp = getSharedPreferences("myuser", Context.MODE_PRIVATE);
        String strEnterpriseId = sp.getString("my_enterprise_id", "");
        String strDeptId = sp.getString("my_employee_dept_id", "");
        sp.getString("my_employee_role_id", "");
        depId = strDeptId;
        gEnterpriseId = strEnterpriseId;
        SharedPreferences sp2 = getSharedPreferences("tel_notice_lev", Context.MODE_PRIVATE);
        String FuncLevel = sp2.getString("telLevel", "");
        // An empty stored level leaves iEmployeeRoleID at 0. Any other text must parse as an
        // integer; for example "1" gives 1, which enables editing.
        if (!FuncLevel.equalsIgnoreCase("")) {
            iEmployeeRoleID = Integer.parseInt(FuncLevel);
        }

        iv_lv_item_head = (CircleImageView) findViewById(R.id.iv_lv_item_head);
        // The fixed top row stands for all employees and uses its own icon and label, not loaded
        // data.
        iv_lv_item_head.setBackgroundResource(R.drawable.outside_all_icon);
        tv_lv_name = (TextView) findViewById(R.id.tv_lv_item_name);
        tv_lv_name.setText("查询所有足迹");

        relative = (RelativeLayout) findViewById(R.id.relative);
        relative.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent();
                it.putExtra("type", "all");
                // The "all" result carries no employee extras.
                setResult(RESULT_OK, it);
                finish();
            }
        });

        ImageView img_back = (ImageView) findViewById(R.id.imgBack);
        img_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        txt_tips = (TextView) findViewById(R.id.txt_tips);
        txt_tips.setText("选择成员");
        srchEt = (SearchEditText) findViewById(R.id.searchEditText1);
        //软键盘的搜索键触发搜索
        srchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is handled here; returning false for other
                // actions lets the field process them as usual.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) OutSideChosePeapleActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden before either the toast or the search screen appears.
                    imm.hideSoftInputFromWindow(srchEt.getWindowToken(), 0);
                    String strInput = srchEt.getText().toString();
                    // Only a fully empty query is refused, and the event is still consumed; a
                    // query made of spaces passes and is sent to the search screen.
                    if (strInput.equalsIgnoreCase("")) {
                        ToastUtils.showToast(getBaseContext(), "搜索内容不能为空！");
                        return true;
                    } else {
                        Intent it = new Intent(getBaseContext(), OutSideAddressSrchResultActivity.class);
                        it.putExtra("search_key", strInput);
                        it.putExtra("func_lev", func_lev);
                        // Request code 1000 is the value onActivityResult checks before passing
                        // the search pick back to this screen's caller.
                        startActivityForResult(it, 1000);
                        return true;
                    }
                }
                return false;
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_light, android.R.color.holo_red_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        // A pull clears the list and reloads it. The spinner is stopped at once because the post
        // is asynchronous, so it does not wait for the reply.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                if (list != null) {
                    list.clear();
                }
                initData();
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        listView = (ListView) findViewById(R.id.listView1);
        // The list must exist before the first initData, because the success callback appends to
        // it.
        list = new ArrayList<>();
        initData();

    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Posts the list request and, on success, turns the reply into items appended to list, then
     * binds them to listView.
     */
    private void initData() {
        AsyncHttpUtils client = new AsyncHttpUtils(this);
        final String url = ContentLink.URL_PATH + "/phone/getadlist.action";
        RequestParams params = new RequestParams();
        params.put("enterpriseId", gEnterpriseId);
        //func_lev为2时只查询本部门
        if (func_lev.equalsIgnoreCase("2")) {
            params.put("deptId", depId);
        }

        // The reply arrives in these callbacks: onSuccess builds the items, and onFailure handles
        // the single token retry.
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // On 401 the token is exchanged and the identical request is posted again once. The
                // repeated request is handled by this same callback.
                if (statusCode == 401 && !initRetried) {
                    // Trace: first 401 → flag true, token exchange, same post again; a second 401
                    // → else branch, flag false, nothing further posted.
                    initRetried = true;
                    // 处理刷新token后重新请求
                    AsyncHttpUtils.ExchangeToken(OutSideChosePeapleActivity.this);
                    initData();
                } else {
                    // Any other failure, or a repeated 401, resets the flag so a later load may
                    // retry once again; nothing is shown to the user.
                    initRetried = false;
                }

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                initRetried = false;
                // Only a 200 reply is parsed; other success codes are ignored.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    String retData = new String(responseBody);
                    try {
                        org.json.JSONObject jsonObject = new org.json.JSONObject(retData);
                        // getString throws if "result" is missing, which the JSONException handler
                        // below logs.
                        String return_status = jsonObject.getString("result");
                        // The tree is built only when result equals 10000001; any other value
                        // leaves list and adapter as they were.
                        if (return_status.equalsIgnoreCase("10000001")) {
                            JSONArray jsonArray = jsonObject.optJSONArray("telList");
                            int iArrSize = jsonArray.length();//获取部门的数量
                            // An empty department array returns before any adapter is set; after a
                            // refresh, the list that was just cleared stays behind the current
                            // adapter.
                            if (iArrSize == 0) {
                                return;
                            }//部门的数量大于0的话，就把部门和人员进行遍历添加
                            final LayoutInflater inflater = LayoutInflater.from(getBaseContext());
                            for (int i = 0; i < iArrSize; i++) {
                                JSONObject jsonItem = jsonArray.optJSONObject(i);
                                final String strDeptName = jsonItem.optString("deptname");//部门名
                                // The employee count is stored as text for the department row; for
                                // example, 4 employees become "4".
                                int iArrPsonTmpSize = jsonItem.optJSONArray("employee").length();//获取部门下人员的数量

                                // A department item has no parent; its NLevelView inflates a fresh
                                // row from the wrapped DeptInfo whenever the adapter asks.
                                NLevelItem parent = new NLevelItem(new DeptInfo(strDeptName, iArrPsonTmpSize + ""), null, new NLevelView() {
                                    @Override
                                    public View getView(NLevelItem item) {
                                        // A new view is inflated on every call; no earlier row is
                                        // reused.
                                        View view = inflater.inflate(R.layout.item_list_depment, null);
                                        TextView txtDeptFirst = (TextView) view.findViewById(R.id.tv_dept_name_first);
                                        TextView tv = (TextView) view.findViewById(R.id.textView);
                                        TextView txtEmpNums = (TextView) view.findViewById(R.id.tv_person_nums);
                                        String name = ((DeptInfo) item.getWrappedObject()).getName();
                                        tv.setText(name);
                                        // The first character of the name is shown as a badge, so
                                        // the name must not be empty.
                                        txtDeptFirst.setText(name.substring(0, 1));
                                        String strEmpNums = ((DeptInfo) item.getWrappedObject()).getEmpNums();
                                        txtEmpNums.setText(strEmpNums);
                                        return view;
                                    }
                                });
                                // The department is appended before its employees, so rows keep
                                // the reply's order: each department followed by its people.
                                list.add(parent);
                                JSONArray jsonPsonArr = jsonItem.optJSONArray("employee");
                                int iArrPsonSize = jsonPsonArr.length(); //部门下人员的数量
                                if (iArrPsonSize != 0) {
                                    for (int k = 0; k < iArrPsonSize; k++) {
                                        JSONObject jsonPsonItem = jsonPsonArr.optJSONObject(k);
                                        // These values are captured as finals so the click
                                        // listeners inside the row view can use them later.
                                        final String strUsrCode = jsonPsonItem.optString("usercode");
                                        final String strUsrImgUrl = jsonPsonItem.optString("img");
                                        final String strPsonName = jsonPsonItem.optString("chineseName");//人员name
                                        final String strDptName = jsonPsonItem.optString("deptName");
                                        final String strDptId = jsonPsonItem.optString("deptId");
                                        jsonPsonItem.optString("enterpriseId");
                                        final String strPsonTel = jsonPsonItem.optString("mobile");
                                        final String strBeizhu = jsonPsonItem.optString("remark");
                                        final String strUserId = jsonPsonItem.optString("employeeId");
                                        // Each employee item points to its department item as
                                        // parent and wraps the employee's values in a SomeObject2.
                                        NLevelItem child = new NLevelItem(new SomeObject2(strUsrCode, strPsonName, strUsrImgUrl, strDptName, strPsonTel, strBeizhu, strUserId), parent, new NLevelView() {
                                            @Override
                                            public View getView(NLevelItem item) {
                                                View view = inflater.inflate(R.layout.item_list_contact, null);
                                                RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.rll_child);
                                                CircleImageView imgHead = (CircleImageView) view.findViewById(R.id.icon);
                                                TextView tv = (TextView) view.findViewById(R.id.contact_list_item_name);
                                                TextView tv2 = (TextView) view.findViewById(R.id.cpntact_list_item_state);
                                                ImageView ivTel = (ImageView) view.findViewById(R.id.iv_tel);
                                                ImageView ivShortMsg = (ImageView) view.findViewById(R.id.iv_short_message);
                                                // Tapping an employee row returns a "single" pick
                                                // with the same four keys that onActivityResult
                                                // forwards, so callers see one shape for both paths.
                                                view.setOnClickListener(new OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        Intent it = new Intent();
                                                        it.putExtra("employeeId", strUserId);
                                                        it.putExtra("strDptId", strDptId);
                                                        it.putExtra("strDptName", strDptName);
                                                        it.putExtra("strUserName", strPsonName);
                                                        it.putExtra("type", "single");
                                                        setResult(RESULT_OK, it);
                                                        finish();
                                                    }
                                                });
                                                ((SomeObject2) item.getWrappedObject()).getUserId();
                                                final String usrcode = ((SomeObject2) item.getWrappedObject()).getUsrCode();
                                                final String name = ((SomeObject2) item.getWrappedObject()).getName();
                                                String imgUrl = ((SomeObject2) item.getWrappedObject()).getImgUrl();
                                                final String dpt = ((SomeObject2) item.getWrappedObject()).getDept();
                                                final String tel = ((SomeObject2) item.getWrappedObject()).getTel();
                                                final String beizhu = ((SomeObject2) item.getWrappedObject()).getBeizhu();
                                                tv.setText(name);
                                                // The text "null" is treated as no number on record
                                                // and shown as a placeholder.
                                                if (tel.equalsIgnoreCase("null")) {
                                                    tv2.setText("未录入号码");
                                                } else {
                                                    tv2.setText(tel);
                                                }
                                                // The image path is relative and gets
                                                // ContentLink.URL_PATH in front of it. For "null" no
                                                // load is started, and a failed load shows the
                                                // default head icon.
                                                if (!imgUrl.equalsIgnoreCase("null")) {
                                                    imgUrl = ContentLink.URL_PATH + imgUrl;
                                                    Glide.with(getBaseContext()).load(imgUrl)
                                                            .error(R.drawable.default_head_icon)
                                                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                                                            .into(imgHead);
                                                }
                                                //权限等级为1时，长按号码会出现编辑框
                                                tv2.setOnLongClickListener(new View.OnLongClickListener() {
                                                    @Override
                                                    public boolean onLongClick(View v) {
                                                        // Levels 2 and 3 do nothing yet, and false is
                                                        // returned, so the long-press is never marked as
                                                        // consumed.
                                                        if (iEmployeeRoleID == 1) {
                                                            DialogEdit(usrcode, name, dpt, tel, beizhu);
                                                        } else if (iEmployeeRoleID == 2) {

                                                        } else if (iEmployeeRoleID == 3) {

                                                        }
                                                        return false;
                                                    }
                                                });
                                                ivTel.setOnClickListener(new OnClickListener() {

                                                    @Override
                                                    public void onClick(View v) {
                                                        // An empty or "null" number makes the tap do
                                                        // nothing.
                                                        if (tel.equalsIgnoreCase("null")
                                                                || tel.equalsIgnoreCase("")) {

                                                        } else {
                                                            // The CALL_PHONE permission is asked for at tap
                                                            // time, and the answer arrives asynchronously in
                                                            // accept.
                                                            RxPermissions rxPermission = new RxPermissions(OutSideChosePeapleActivity.this);
                                                            rxPermission
                                                                    .request(Manifest.permission.CALL_PHONE)
                                                                    .subscribe(new Consumer<Boolean>() {
                                                                        @Override
                                                                        public void accept(Boolean granted) throws Exception {
                                                                            if (granted) {
                                                                                Intent intent = new Intent();
                                                                                // The DIAL action opens the dialer with the number
                                                                                // filled in; the user still places the call.
                                                                                intent.setAction("android.intent.action.DIAL");
                                                                                intent.setData(Uri.parse("tel:" + tel));

                                                                                startActivity(intent);
                                                                            } else {
                                                                                ToastUtils.showToast(OutSideChosePeapleActivity.this, "请务必允许拨号权限,才可以拨打电话");
                                                                            }
                                                                        }
                                                                    });
                                                        }
                                                    }
                                                });
                                                ivShortMsg.setOnClickListener(new OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        if (tel.equalsIgnoreCase("null")
                                                                || tel.equalsIgnoreCase("")) {

                                                        } else {
                                                            Intent intent = new Intent();
                                                            // SENDTO with an smsto address opens a message
                                                            // composer addressed to the number.
                                                            intent.setAction("android.intent.action.SENDTO");
                                                            intent.setData(Uri.parse("smsto:" + tel));
                                                            startActivity(intent);
                                                        }
                                                    }
                                                });
                                                return view;
                                            }
                                        });
                                        // Each employee is appended right after its department and
                                        // earlier colleagues.
                                        list.add(child);

                                    }
                                }
                                // A new adapter over the whole list is set after each department,
                                // so when the loop ends the last adapter covers every item added.
                                NLevelAdapter adapter = new NLevelAdapter(list);
                                listView.setAdapter(adapter);
                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        ((NLevelAdapter) listView.getAdapter()).toggle(position);
                                        ((NLevelAdapter) listView.getAdapter()).getFilter().filter();
                                    }
                                });
                            }
                        }
                    } catch (JSONException e) {
                        // Parse errors are only logged; items appended before the failure stay in
                        // list.
                        e.printStackTrace();
                    } catch (Exception e) {
                        // Other runtime failures while building, such as a missing array, are also
                        // only logged, and the loop stops at that point.
                        e.printStackTrace();
                    }
                }

            }
        });

    }


    //部门层级的数据：部门名和人数
    class DeptInfo {
        /**
         * Both values are kept as given; empNums already holds the count as text.
         */
        public DeptInfo(String name, String empNums) {
            this.name = name;
            this.empNums = empNums;
        }

        public String name;
        public String empNums;

        public String getName() {
            return name;
        }

        public String getEmpNums() {
            return empNums;
        }
    }

    //人员层级的数据
    class SomeObject2 {
        /**
         * Holds one employee's values as text. tel, img_url and beizhu may hold the text "null",
         * which the row view and DialogEdit treat as absent.
         */
        public SomeObject2(String usrCode, String name, String img_url, String dept, String tel, String beizhu, String userId) {
            this.usr_code = usrCode;
            this.name = name;
            this.img_url = img_url;
            this.dept = dept;
            this.tel = tel;
            this.beizhu = beizhu;
            this.userId = userId;
        }

        public String usr_code;
        public String name;
        public String img_url;
        public String dept;
        public String tel;
        public String beizhu;
        public String userId;

        public String getUsrCode() {
            return usr_code;
        }

        public String getName() {
            return name;
        }

        public String getImgUrl() {
            return img_url;
        }

        public String getDept() {
            return dept;
        }

        public String getTel() {
            return tel;
        }

        public String getBeizhu() {
            return beizhu;
        }

        public String getUserId() {
            return userId;
        }

    }

    /**
     * Shows an edit dialog filled in with the employee's name, department, number and remark. Only
     * strUsrCode is needed after that, to tell SaveTel which employee to update.
     */
    private void DialogEdit(final String strUsrCode, String strName, String strDpt, String strTel, String strBeizhu) {
        String title = "编辑电话号码";
        String negativeButton = "取消";
        String positiveButton = "保存";
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(R.layout.dialog_tel_edit_layout, null);
        TextView txtPsonName = (TextView) customView.findViewById(R.id.tv_name);
        TextView txtDeptName = (TextView) customView.findViewById(R.id.tv_dept);
        final EditText etTel = (EditText) customView.findViewById(R.id.et_tel);
        final EditText etBeizhu = (EditText) customView.findViewById(R.id.et_beizhu);
        txtPsonName.setText(strName);
        txtDeptName.setText(strDpt);
        // The number is shown as given, so a stored "null" appears as text and is refused on save
        // unless the user replaces it.
        etTel.setText(strTel);
        // A remark of "null" is shown as an empty field, so saving without edits sends an empty
        // remark.
        etBeizhu.setText(strBeizhu.equalsIgnoreCase("null") ? "" : strBeizhu);
        Dialog myDialog = DialogUtils.createCustomDialog(this, title, customView,
                negativeButton, positiveButton, false, new DialogUtils.DialogListener() {

                    @Override
                    public void onPositiveButton() {
                        // Both fields are read when the button is pressed, so the user's edits are
                        // what get sent.
                        String strPhone = etTel.getText().toString();
                        String strBeizhu = etBeizhu.getText().toString();
                        // Example: leaving "null" or clearing the field shows the toast and sends
                        // nothing; "13800000000" goes to SaveTel.
                        if (strPhone.equalsIgnoreCase("null") || strPhone.equalsIgnoreCase("")) {
                            ToastUtils.showToast(getBaseContext(), "电话号码不能为空!");
                        } else {
                            SaveTel(strUsrCode, strPhone, strBeizhu);
                        }

                    }

                    @Override
                    public void onNegativeButton() {
                    }
                });

        // The dialog is shown only if one was created and is not already on screen.
        if (myDialog != null) {
            if (!myDialog.isShowing()) {
                myDialog.show();
            }
        }
    }

    /**
     * Posts the new number and remark for the given usercode; on success the whole list is
     * reloaded so the row shows the saved value.
     */
    private void SaveTel(final String strUsrCode, final String strTel, final String strBeizhu) {
        AsyncHttpUtils client = new AsyncHttpUtils(this);
        final String url = ContentLink.URL_PATH + "/phone/changeEmployeeTel.action";
        RequestParams params = new RequestParams();
        params.put("tel", strTel);
        params.put("usercode", strUsrCode);
        params.put("remark", strBeizhu);

        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                if (statusCode == 401 && !saveTelRetried) {
                    // Same scheme as initData: the flag is set before the single repeat and reset
                    // on success or on any later failure.
                    saveTelRetried = true;
                    // 处理刷新token后重新请求
                    AsyncHttpUtils.ExchangeToken(OutSideChosePeapleActivity.this);
                    // After a 401 the same three values are sent again, once, after the token has
                    // been exchanged.
                    SaveTel(strUsrCode, strTel, strBeizhu);
                } else {
                    saveTelRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                saveTelRetried = false;
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    String retData = new String(responseBody);
                    try {
                        org.json.JSONObject jsonObject = new org.json.JSONObject(retData);
                        String return_status = jsonObject.getString("result");
                        // getString throws when "message" is missing; the handler below then logs
                        // it, and no toast or reload happens.
                        String return_info = jsonObject.getString("message");
                        // The server's message is shown for every parsed reply, whether or not the
                        // save succeeded.
                        ToastUtils.showToast(getBaseContext(), return_info);
                        if (return_status.equalsIgnoreCase("10000001")) {
                            // The list is cleared because initData only appends; without this,
                            // every row would appear twice after the save.
                            if (list != null) {
                                list.clear();
                            }
                            initData();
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

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in initView.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the search screen, started with request code 1000, is acted on; a
        // cancelled search leaves this screen open.
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            String employeeId = data.getStringExtra("employeeId");
            String strDptId = data.getStringExtra("strDptId");
            String strDptName = data.getStringExtra("strDptName");
            String strUserName = data.getStringExtra("strUserName");
            String type = data.getStringExtra("type");
            // The extras are copied under the same keys, so the caller receives a search pick in
            // the same shape as a row tap here.
            Intent it = new Intent();
            it.putExtra("employeeId", employeeId);
            it.putExtra("strDptId", strDptId);
            it.putExtra("strDptName", strDptName);
            it.putExtra("strUserName", strUserName);
            it.putExtra("type", type);
            setResult(RESULT_OK, it);
            // Closing here returns the forwarded pick right away, so the user skips this screen on
            // the way back.
            finish();
        }
    }
}
