/*
 * Shows the enterprise's departments as expandable groups with their employees as checkable rows,
 * and returns the checked people to the caller. initView reads the caller's extras and the stored
 * user and enterprise, then initData posts the enterprise id and fills the shared `list`
 * (departments) and `childMap` (employees per department code) that MyAdapter renders. The
 * checkboxes, the search round trip and the preselected codes all change the same SelectValue
 * objects. On confirm, onViewClicked walks those objects, may prepend the current user, enforces
 * the group size limit and finishes with three index-aligned lists.
 */
package cn.nj.suberbtechoa.approval;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.address.AddressSrchResultActivity;
import cn.nj.suberbtechoa.model.EnterpriceInfo;
import cn.nj.suberbtechoa.model.SelectValue;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.SharedPerferenceUtil;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.CircleImageView;
import cn.nj.suberbtechoa.widget.SearchEditText;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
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

public class MultipleListActivity extends Activity {
    /**
     * Set by the first 401 so that only one token exchange and resend happens; any success or
     * other failure clears it.
     */
    private boolean tokenRetried = false;

    @BindView(R.id.exlv)
    ExpandableListView expandableListView;
    @BindView(R.id.txt_tips)
    TextView txt_tips;
    @BindView(R.id.search_edit)
    SearchEditText search_edit;
    @BindView(R.id.imgBack)
    ImageView img_back;
    @BindView(R.id.rll_ok)
    RelativeLayout rll_ok;
    @BindView(R.id.deptname)
    TextView deptname;
    private MyAdapter mAdapter;
    /**
     * Employees per department, keyed by department code; every code in `list` has an entry here
     * holding at least one employee.
     */
    private Map<String, List<SelectValue>> childMap;
    /**
     * Departments in server order; each entry's code is the key into childMap and its num is the
     * count shown on the group row.
     */
    private List<SelectValue> list;
    /**
     * Passed to the search screen as "lastpage".
     */
    private String TYPE = "CHAT";
    /**
     * Chooses the endpoint in initData, is passed to the search as "searchtype", and on confirm
     * decides whether the current user is added.
     */
    private boolean isAll;
    private EnterpriceInfo mEnterpriceInfo;
    private String gUserName;
    private String gEnterpriseId;
    /**
     * Filled only while parsing, when an employee's chineseName equals the stored employee name;
     * stays null if no name matches.
     */
    private String gUserCode;
    String strMyType;
    private String gImage;
    /**
     * Codes to precheck; also decides which employees are listed at all, see initData.
     */
    ArrayList<String> psonsCode;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multiple_list_activity);
        ButterKnife.bind(this);
        // initData reads isAll and gEnterpriseId, so initView must run first.
        initView();
        initData();
    }

    private void initView() {
        mEnterpriceInfo = (EnterpriceInfo) SharedPerferenceUtil.readObject(this,
                SharedPerferenceUtil.QIYEINFO, SharedPerferenceUtil.QIYEINFO_OBJ);
        deptname.setText(mEnterpriceInfo.getEnterpriseName());
        childMap = new HashMap<String, List<SelectValue>>();
        list = new ArrayList<>();
        psonsCode = new ArrayList<>();
        Intent intent = getIntent();
        //是否启用全部
        isAll = getIntent().getBooleanExtra("isAll", false);
        String strTitle = intent.getStringExtra("title");
        txt_tips.setText(strTitle);
        strMyType = intent.getStringExtra("type");
        // If the extra is absent this is null, and initData then lists no employees and no
        // departments.
        psonsCode = intent.getStringArrayListExtra("pson_code_array");
        SharedPreferences sp = this.getSharedPreferences("myuser", MODE_PRIVATE);
        gUserName = sp.getString("my_employee_name", "");
        gEnterpriseId = sp.getString("my_enterprise_id", "");
        mAdapter = new MyAdapter();
        expandableListView.setAdapter(mAdapter);
        // Toggling here and returning true replaces the default group click handling, so groups
        // expand without animation.
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                if (parent.isGroupExpanded(groupPosition)) {
                    parent.collapseGroup(groupPosition);
                } else {//第二个参数false表示展开时不使用动画
                    parent.expandGroup(groupPosition, false);
                }
                return true;//返回true，表示消费掉事件
            }
        });
        search_edit.setHint("请输入名字或号码查询");
        //搜索
        search_edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean isPressed = false;
                //判断搜索键
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(search_edit.getWindowToken(), 0);
                    String strInput = search_edit.getText().toString();
                    // Only a truly empty string is refused; whitespace-only input is still
                    // searched.
                    if (strInput.equalsIgnoreCase("")) {
                        ToastUtils.showToast(getBaseContext(), "搜索内容不能为空！");
                    } else {
                        Intent it = new Intent(getBaseContext(), AddressSrchResultActivity.class);
                        it.putExtra("search_key", strInput);
                        it.putExtra("lastpage", TYPE);
                        it.putExtra("date", "");
                        it.putExtra("isMonth", "");
                        it.putExtra("beginTime", "");
                        it.putExtra("endTime", "");
                        it.putExtra("flag", 3);
                        it.putExtra("searchtype", isAll);
                        // Request code 100 is the one onActivityResult checks for.
                        startActivityForResult(it, 100);
                    }
                    isPressed = true;
                }
                return isPressed;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        /**
         * 搜索结果返回后勾选对应人员
         */
        if (requestCode == 100 && data != null) {
            // resultCode is not checked, so any returned Intent with "usr_code" counts.
            String usrCode = data.getStringExtra("usr_code");
            // Every department is scanned and the code is compared ignoring case, so a person
            // listed under two departments gets checked in both.
            for (SelectValue sv : list) {
                List<SelectValue> list = childMap.get(sv.getCode());
                if (list != null) {
                    for (Object o : list) {
                        SelectValue s = (SelectValue) o;
                        if (s.getCode().equalsIgnoreCase(usrCode)) {
                            s.setSelected(true);
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    @OnClick({ R.id.rll_ok, R.id.imgBack})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.imgBack:
                finish();
                break;
            case R.id.rll_ok:
                // The stored enterprise info supplies the group size limit below.
                if (mEnterpriceInfo == null) {
                    ToastUtils.showToast(this, "请至少选择一个非本人用户");
                    return;
                }
                //最大分组人数
                String groupNum = mEnterpriceInfo.getNumOfGroup();
                List<String> psonNames = new ArrayList<String>();
                List<String> psonCodes = new ArrayList<>();
                List<String> psonHeads = new ArrayList<>();
                if (isAll) {
                    // True once the current user's name appears among the loaded employees,
                    // checked or not.
                    boolean flag = false;
                    for (SelectValue sv : list) {
                        List<SelectValue> list = childMap.get(sv.getCode());
                        if (list != null) {
                            for (Object o : list) {
                                SelectValue s = (SelectValue) o;
                                //判断当前用户是不是存在当前列表
                                if (gUserName.equals(s.getName())) {
                                    flag = true;
                                    // Leaves only the inner loop; flag stays true, so the later
                                    // departments are scanned without effect.
                                    break;
                                }
                            }
                        }
                    }
                    // The current user is put first in all three lists when absent from the loaded
                    // data.
                    if (!flag) {
                        psonNames.add(gUserName);
                        psonCodes.add(gUserCode);
                        psonHeads.add(gImage);
                    }
                }
                // Checked employees are collected in department order, then list order; someone
                // checked under two departments is added twice.
                for (SelectValue sv : list) {
                    //根据组织机构获取人员
                    List<SelectValue> list = childMap.get(sv.getCode());
                    if (list != null) {
                        for (Object o : list) {
                            SelectValue s = (SelectValue) o;
                            if (s.isSelected()) {
                                psonNames.add(s.getName());
                                psonCodes.add(s.getCode());
                                psonHeads.add(s.getZd1());
                            }
                        }
                    }
                }

                if (mEnterpriceInfo != null && !TextUtils.isEmptyString(groupNum)) {
                    int length = Integer.parseInt(groupNum);
                    // A limit of 0 or 1 means no cap. With numOfGroup "5", six names are refused
                    // with a toast and the screen stays open; five pass.
                    if (length > 1 && psonNames.size() > length) {
                        ToastUtils.showToast(this, "人数不能超过" + length + "人");
                        return;
                    }

                }
                Intent mIntent = new Intent();
                // The three lists stay index-aligned: position i holds one person's name, code and
                // avatar path.
                mIntent.putStringArrayListExtra("pson_names_array_list", (ArrayList<String>) psonNames);
                mIntent.putStringArrayListExtra("pson_codes_array_list", (ArrayList<String>) psonCodes);
                mIntent.putStringArrayListExtra("pson_heads_array_list", (ArrayList<String>) psonHeads);
                // Sends the codes as List.toString(), so codes u1 and u2 become "[u1, u2]".
                mIntent.putExtra("psons_id", psonCodes.toString());
                // 10003 is the result code the caller receives with these extras.
                setResult(10003, mIntent);
                finish();
                break;
        }
    }

    private void initData() {
        // Loads departments and employees for gEnterpriseId and appends them to `list` and
        // `childMap`; the adapter is refreshed once, after the whole response is read.
        final AsyncHttpUtils client = new AsyncHttpUtils(this);
        String url;
        //根据是否显示全部人员选择接口
        if (isAll) {
            // Used when isAll is true; otherwise the other endpoint is called.
            url = ContentLink.URL_PATH + "/phone/getadlist.action";
        } else {
            url = ContentLink.URL_PATH + "/phone/gettietongadlist.action";
        }
        RequestParams params = new RequestParams();
        params.put("enterpriseId", gEnterpriseId);
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // After exchanging the token, the whole request is sent again, once. A second 401
                // in a row is not resent.
                if (statusCode == 401 && !tokenRetried) {
                    tokenRetried = true;
                    AsyncHttpUtils.ExchangeToken(MultipleListActivity.this);
                    // The resend goes through the same handler, so a second 401 reaches the else
                    // branch and stops.
                    initData();
                } else {
                    tokenRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                tokenRetried = false;
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.getString("result");
                        // Any other result value loads nothing and leaves the list empty.
                        if (return_status.equalsIgnoreCase("10000001")) {
                            JSONArray jsonArray = jsonObject.optJSONArray("telList");
                            int iArrSize = jsonArray.length();
                            if (iArrSize != 0) {
                                LayoutInflater inflater = LayoutInflater.from(getBaseContext());
                                for (int i = 0; i < iArrSize; i++) {
                                    JSONObject jsonItem = jsonArray.optJSONObject(i);
                                    //组织机构名称
                                    String strDeptName = jsonItem.optString("deptname");
                                    //组织机构Id
                                    String deptId = jsonItem.optString("deptId");
                                    JSONArray jsonPsonArr = jsonItem.optJSONArray("employee");
                                    int iArrPsonSize = jsonPsonArr.length();
                                    SelectValue sv = new SelectValue();
                                    sv.setCode(deptId);
                                    sv.setName(strDeptName);
                                    sv.setSelected(false);
                                    if (iArrPsonSize != 0) {
                                        List<SelectValue> childList = new ArrayList<>();
                                        for (int k = 0; k < iArrPsonSize; k++) {
                                            SelectValue childSv = new SelectValue();
                                            JSONObject jsonPsonItem = jsonPsonArr.optJSONObject(k);
                                            //用户编码
                                            String strUsrCode = jsonPsonItem.optString("usercode");
                                            //用户头像
                                            String strUsrImgUrl = jsonPsonItem.optString("img");
                                            //用户名称
                                            String strPsonName = jsonPsonItem.optString("chineseName");
                                            // The current user is found by display name, not by
                                            // code.
                                            if (strPsonName.equals(gUserName)) {
                                                //找到自己的信息（之后用）
                                                gUserCode = strUsrCode;
                                                gImage = strUsrImgUrl;
                                            }
                                            childSv.setCode(strUsrCode);
                                            childSv.setName(strPsonName);
                                            childSv.setZd1(strUsrImgUrl);
                                            boolean flag = false;
                                            // Employees are only listed when codes were passed in:
                                            // with type "add_member" every employee is listed,
                                            // otherwise only the preselected ones.
                                            if (psonsCode != null) {
                                                for (String s : psonsCode) {
                                                    if (strUsrCode.equals(s)) {
                                                        childSv.setSelected(true);
                                                        flag = true;
                                                    }
                                                }
                                                if ("add_member".equals(strMyType)) {
                                                    childList.add(childSv);
                                                } else {
                                                    if (flag) {
                                                        childList.add(childSv);
                                                    }
                                                }
                                                // The group's shown count is the number of listed
                                                // employees, not the department's full size.
                                                sv.setNum(childList.size());
                                            }
                                        }
                                        // Departments with nothing to show are dropped, which
                                        // keeps the adapter's childMap lookups from returning
                                        // null.
                                        if (childList.size() > 0) {
                                            list.add(sv);
                                            childMap.put(deptId, childList);
                                        }
                                    }
                                }
                                mAdapter.notifyDataSetChanged();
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
     * Groups come from `list`; children come from childMap under the group's code, so both must
     * change together.
     */
    class MyAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            return list.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Relies on initData putting an entry in childMap for every department it adds to
            // `list`.
            return childMap.get(list.get(groupPosition).getCode()).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return list.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return childMap.get(list.get(groupPosition).getCode()).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are plain positions within the list.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupViewHolder groupViewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.multiple_group_item, parent, false);
                groupViewHolder = new GroupViewHolder();
                groupViewHolder.tv_dept_name_first = (TextView) convertView.findViewById(R.id.tv_dept_name_first);
                groupViewHolder.deptname = (TextView) convertView.findViewById(R.id.deptname);
                groupViewHolder.tv_person_nums = (TextView) convertView.findViewById(R.id.tv_person_nums);
                groupViewHolder.arrowimg = (ImageView) convertView.findViewById(R.id.arrowimg);
                convertView.setTag(groupViewHolder);
            } else {
                groupViewHolder = (GroupViewHolder) convertView.getTag();
            }

            // The first character of the department name is shown as the group badge.
            groupViewHolder.tv_dept_name_first.setText(list.get(groupPosition).getName().subSequence(0, 1));
            groupViewHolder.deptname.setText(list.get(groupPosition).getName());
            groupViewHolder.tv_person_nums.setText(String.valueOf(list.get(groupPosition).getNum()));
            // The arrow points up for an expanded group and down for a collapsed one.
            if (isExpanded) {
                groupViewHolder.arrowimg.setBackgroundResource(R.drawable.icon_arrow_up);
            } else {
                groupViewHolder.arrowimg.setBackgroundResource(R.drawable.icon_arrow_down);
            }
            return convertView;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            final SelectValue childSv = childMap.get(list.get(groupPosition).getCode()).get(childPosition);
            ChildViewHolder childViewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.multiple_child_item, parent, false);
                childViewHolder = new ChildViewHolder();
                childViewHolder.icon = (CircleImageView) convertView.findViewById(R.id.icon);
                childViewHolder.name = (TextView) convertView.findViewById(R.id.name);
                childViewHolder.cb_sel = (CheckBox) convertView.findViewById(R.id.cb_sel);
                convertView.setTag(childViewHolder);
            } else {
                childViewHolder = (ChildViewHolder) convertView.getTag();
            }
            // A recycled row still holds the previous row's listener; clearing it first keeps
            // setChecked below from writing into another employee's SelectValue.
            childViewHolder.cb_sel.setOnCheckedChangeListener(null);
            // The avatar URL is the server base plus the stored path; if loading fails, the
            // default employee icon is shown.
            Glide.with(MultipleListActivity.this).load(ContentLink.URL_PATH + childSv.getZd1()).error
                    (R.drawable.icon_employee).diskCacheStrategy(DiskCacheStrategy.ALL).into(childViewHolder.icon);
            childViewHolder.name.setText(childSv.getName());
            childViewHolder.cb_sel.setChecked(childSv.isSelected());
            Log.e("11111111111", groupPosition + "   " + childPosition + "   " + childSv.isSelected());
            final ChildViewHolder holder = childViewHolder;
            childViewHolder.cb_sel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The checkbox writes straight to the shared SelectValue, which confirm and
                    // search results also read.
                    childSv.setSelected(isChecked);
                    holder.cb_sel.setChecked(isChecked);
                    notifyDataSetChanged();
                }
            });
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Rows are not selectable; people are picked only through their checkbox.
            return false;
        }

        class GroupViewHolder {
            TextView tv_dept_name_first;
            TextView tv_person_nums;
            TextView deptname;
            ImageView arrowimg;
        }

        class ChildViewHolder {
            CircleImageView icon;
            TextView name;
            CheckBox cb_sel;
        }
    }
}
