/*
 * Lets the user pick one employee from the enterprise address book and returns that person to the
 * caller. initView reads the enterprise id and title, registers a connectivity receiver that
 * onDestroy unregisters, and calls initData, which posts to one of two list endpoints chosen by
 * the isAll extra. The reply becomes a flat list of NLevelItem entries, each department followed
 * by its employees, shown through an NLevelAdapter. Tapping an employee, tapping the company name
 * under certain titles, or returning from the search screen with code 200 ends this screen with
 * result 200 and the leader extras.
 */
package cn.nj.suberbtechoa.apply;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.address.AddressSrchResultActivity;
import cn.nj.suberbtechoa.address.adapter.NLevelAdapter;
import cn.nj.suberbtechoa.address.adapter.NLevelItem;
import cn.nj.suberbtechoa.address.adapter.NLevelView;
import cn.nj.suberbtechoa.model.EnterpriceInfo;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.SharedPerferenceUtil;
import cn.nj.suberbtechoa.widget.CircleImageView;
import cn.nj.suberbtechoa.widget.SearchEditText;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectLeaderActivity extends Activity{
    ListView listView;
    List<NLevelItem> list;
    private TextView companyName;
    /**
     * Read from the isAll extra; true selects getadlist.action and false selects
     * gettietongadlist.action.
     */
    private boolean isAll;
    /**
     * Enterprise id from the "myuser" preferences, sent as enterpriseId with every list request.
     */
    private String gEnterpriseId;
    private TextView txt_tips;
    /**
     * Result code for both an employee tap and the clear action; it has the same value as the
     * literal 200 forwarded in onActivityResult.
     */
    private int resultCode=200;
    TextView nums;
    SwipeRefreshLayout swipeRefreshLayout;
    NetReceiver mReceiver = new NetReceiver();
    IntentFilter mFilter = new IntentFilter();
    SearchEditText srchEt;
    /**
     * Screen title from the title extra. Besides the heading text, it decides the search type and
     * whether the company name clears the selection. It is null when the extra is absent, which is
     * why each use checks for null first.
     */
    String title = "";
    /**
     * Permits one token exchange and resend; cleared again on a successful reply and on pull to
     * refresh.
     */
    private boolean tokenRetried = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_address_book_2);
        isAll = getIntent().getBooleanExtra("isAll",false);
        initView();

    }

    private void initView(){
        srchEt = (SearchEditText) findViewById(R.id.searchEditText1);
        srchEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent searchAddressIntent = new Intent(SelectLeaderActivity.this,
                        AddressSrchResultActivity.class);
                // The search screen gets searchtype true only for these two titles and false for
                // any other title or a null title.
                if(null !=title && (title.equals("选择申请人")||title.equals("员工列表"))){
                    searchAddressIntent.putExtra("searchtype",true);
                }else {
                    searchAddressIntent.putExtra("searchtype",false);
                }
                // Request code 100 is the one onActivityResult matches.
                startActivityForResult(searchAddressIntent, 100);
            }
        });
        SharedPreferences sp = this.getSharedPreferences("myuser", Context.MODE_PRIVATE);
        String strEnterpriseId = sp.getString("my_enterprise_id", "");
        gEnterpriseId = strEnterpriseId;

        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on each onCreate and paired with the unregisterReceiver call in onDestroy;
        // removing either side breaks the pairing.
        registerReceiver(mReceiver, mFilter);

        txt_tips = (TextView) findViewById(R.id.txt_tips);
        title = getIntent().getStringExtra("title");
        if(title!=null&&!"".equals(title)){
            txt_tips.setText(title);
        }
        ImageView img_back = (ImageView) findViewById(R.id.imgBack);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //init refresh
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing first matters because the success callback appends to this same list;
                // without it each refresh would add every department and employee a second time.
                if(null != list){
                    list.clear();
                }
                tokenRetried = false;
                initData();
                // The spinner stops right after the request is sent, before the reply arrives,
                // because post returns without waiting.
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        listView = (ListView) findViewById(R.id.listView1);
        companyName = (TextView) findViewById(R.id.company_name);

        // Created before initData runs, since the response callback appends to it.
        list = new ArrayList<NLevelItem>();

        initData();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a search result with code 200 is forwarded; it carries leader_name and leader_code
        // but no leader_id or leader_deptname. data is read without a null check in that case.
        if (100 == requestCode && 200 == resultCode) {
            Intent intent = new Intent();
            intent.putExtra("leader_name",data.getStringExtra("leader_name"));
            intent.putExtra("leader_code",data.getStringExtra("leader_code"));
            setResult(200,intent);
            finish();
        }
    }

    private void initData() {
        // Enterprise info cached in preferences through SharedPerferenceUtil; its name heads the
        // list, with a clear hint appended when the title is the applicant title.
        EnterpriceInfo info = (EnterpriceInfo) SharedPerferenceUtil.readObject(
                SelectLeaderActivity.this,
                SharedPerferenceUtil.QIYEINFO,
                SharedPerferenceUtil.QIYEINFO_OBJ);
        if (title!=null && title.equals("选择申请人")){
            companyName.setText(info.getEnterpriseName()+"   (点击清除已选申请人)");
        }else {
            companyName.setText(info.getEnterpriseName());
        }

        AsyncHttpUtils client = new AsyncHttpUtils(SelectLeaderActivity.this);
        String url;
        if(isAll){
            url = ContentLink.URL_PATH + "/phone/getadlist.action";
        }else {
            url = ContentLink.URL_PATH + "/phone/gettietongadlist.action";
        }

        RequestParams params = new RequestParams();
        params.put("enterpriseId", gEnterpriseId);
        // type is always sent as the fixed string "1".
        params.put("type", "1");

        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                error.printStackTrace();

                if (statusCode == 401 && !tokenRetried) {//token无效时重新获取token，并重新发送请求
                    tokenRetried = true;
                    AsyncHttpUtils.ExchangeToken(SelectLeaderActivity.this);
                    // Resends with the same enterprise id and endpoint once ExchangeToken returns;
                    // tokenRetried stops a chain of 401 replies from looping.
                    initData();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                // Reset on every successful reply, so a later request may again retry once after a
                // 401.
                tokenRetried = false;
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.getString("result");
                        jsonObject.getString("message");
                        // Departments are parsed only when result equals "10000001", compared
                        // ignoring case.
                        if (return_status.equalsIgnoreCase("10000001")) {
                            // optJSONArray returns null when telList is missing. The length call
                            // below then throws, and the generic catch drops the response, so
                            // nothing is listed. A department without an employee array ends
                            // parsing the same way.
                            JSONArray jsonArray = jsonObject.optJSONArray("telList");
                            int iArrSize = jsonArray.length();
                            if (iArrSize != 0) {

                                final LayoutInflater inflater = LayoutInflater.from(SelectLeaderActivity.this.getBaseContext());

                                for (int i = 0; i < iArrSize; i++) {
                                    JSONObject jsonItem = jsonArray.optJSONObject(i);
                                    final String strDeptName = jsonItem.optString("deptname");
                                    // A department item has a null parent, which makes it a
                                    // top-level entry; its row view comes from the NLevelView
                                    // passed here.
                                    NLevelItem parent = new NLevelItem(new DeptItem(strDeptName), null, new NLevelView() {

                                        @Override
                                        public View getView(NLevelItem nLevelItem) {

                                            View view = inflater.inflate(R.layout.item_list_depment, null);

                                            TextView tv = (TextView) view.findViewById(R.id.textView);
                                            TextView txtDeptFirst = (TextView) view.findViewById(R.id.tv_dept_name_first);
                                            nums = (TextView) view.findViewById(R.id.tv_person_nums);
                                            String name = ((DeptItem) nLevelItem.getWrappedObject()).getName();
                                            tv.setText(name);
                                            // An empty department name leaves the first-letter
                                            // view blank.
                                            txtDeptFirst.setText(name.length() > 0 ? name.substring(0,1) : "");
                                            return view;
                                        }

                                    });

                                    // Each department is added before its employees, so the flat
                                    // list holds every department followed directly by its own
                                    // staff.
                                    list.add(parent);

                                    JSONArray jsonPsonArr = jsonItem.optJSONArray("employee");
                                    int iArrPsonSize = jsonPsonArr.length();
                                    if(iArrPsonSize != 0){
                                        for (int k = 0; k < iArrPsonSize; k++) {

                                            JSONObject jsonPsonItem = jsonPsonArr.optJSONObject(k);
                                            final String strUsrCode = jsonPsonItem.optString("usercode");
                                            final String strPsonName = jsonPsonItem.optString("chineseName");
                                            final String strUsrImgUrl = jsonPsonItem.optString("img");
                                            final String employeeId = jsonPsonItem.optString("employeeId");
                                            // The child keeps this department item as its parent;
                                            // the arguments follow EmployeeItem's order of id,
                                            // code, name and image path.
                                            NLevelItem child = new NLevelItem(new EmployeeItem(employeeId,strUsrCode,strPsonName,strUsrImgUrl),
                                                    parent, new NLevelView() {
                                                @Override
                                                public View getView(NLevelItem nLevelItem) {
                                                    View view = inflater.inflate(R.layout.item_list_contact_2, null);
                                                    RelativeLayout rllChildItem = (RelativeLayout) view.findViewById(R.id.rll_child);
                                                    CircleImageView iv = (CircleImageView) view.findViewById(R.id.icon);
                                                    TextView tv = (TextView) view.findViewById(R.id.contact_list_item_name);
                                                    final String usrcode = ((EmployeeItem) nLevelItem.getWrappedObject()).getUsrCode();
                                                    final String name = ((EmployeeItem) nLevelItem.getWrappedObject()).getName();
                                                    String imgUrl = ((EmployeeItem) nLevelItem.getWrappedObject()).getImgUrl();
                                                    final String userId = ((EmployeeItem) nLevelItem.getWrappedObject()).getUserId();

                                                    tv.setText(name);
                                                    // An image value of "null" skips loading and keeps
                                                    // the layout's own icon. Any other value is a path
                                                    // appended to URL_PATH, so "/a.png" loads URL_PATH +
                                                    // "/a.png", and icon_employee is shown if that load
                                                    // fails.
                                                    if (!imgUrl.equalsIgnoreCase("null")) {
                                                        imgUrl = ContentLink.URL_PATH + imgUrl;
                                                        Glide.with(SelectLeaderActivity.this.getBaseContext())
                                                                .load(imgUrl)
                                                                .error(R.drawable.icon_employee)
                                                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                                                .into(iv);
                                                    }

                                                    // Only the rll_child area ends the screen;
                                                    // strDeptName is captured from the enclosing loop,
                                                    // so each employee returns its own department.
                                                    rllChildItem.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            Intent intent = new Intent();
                                                            intent.putExtra("leader_name", name);
                                                            intent.putExtra("leader_id",userId);
                                                            intent.putExtra("leader_code",usrcode);
                                                            intent.putExtra("leader_deptname",strDeptName);
                                                            setResult(resultCode,intent);
                                                            finish();

                                                        }
                                                    });
                                                    return view;

                                                }

                                            });

                                            list.add(child);

                                        }
                                    }

                                    // The adapter wraps the shared list; after the last department
                                    // it holds every parsed item.
                                    NLevelAdapter adapter = new NLevelAdapter(list);
                                    listView.setAdapter(adapter);

                                    // Under the applicant and employee-list titles the company
                                    // name acts as a clear button; under other titles it gets no
                                    // listener.
                                    if(null !=title && (title.equals("选择申请人")||title.equals("员工列表"))){
                                        // clicking the company name returns an empty selection
                                        companyName.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent();
                                                intent.putExtra("leader_name","");
                                                intent.putExtra("leader_id","");
                                                intent.putExtra("leader_code","");
                                                intent.putExtra("leader_deptname","");
                                                setResult(resultCode,intent);
                                                finish();
                                            }
                                        });

                                    }

                                    // Tapping any row calls toggle on that position and then runs
                                    // the adapter's filter; picking an employee is handled
                                    // separately by the rll_child listener.
                                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            ((NLevelAdapter) listView.getAdapter()).toggle(position);
                                            ((NLevelAdapter) listView.getAdapter()).getFilter().filter();
                                        }
                                    });
                                }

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
     * Holds one employee's id, code, name and image path; the child row's NLevelView reads them
     * back when building its view and its result intent.
     */
    class EmployeeItem {
        public String img_url;
        public String name;
        public String usr_code;
        public String usr_id;

        public EmployeeItem(String usr_id, String usrCode,String name, String img_url) {
            this.usr_id = usr_id;
            this.usr_code = usrCode;
            this.name = name;
            this.img_url = img_url;
        }

        public String getUserId(){
            return usr_id;
        }

        public String getUsrCode(){
            return usr_code;
        }

        public String getName() {
            return name;
        }

        public String getImgUrl() {
            return img_url;
        }

    }

    /**
     * Wraps a department name for the top-level entries; the department row reads its first
     * character for the initial view.
     */
    class DeptItem {
        public String name;

        public DeptItem(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes the registerReceiver call made in initView.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }
}
