/*
 * Shows a bottom dialog in which the user picks a province, city or county name from a
 * NumberPickerView filled by three server endpoints. The chosen name goes back through
 * MyInterface.setResult along with the Type given at construction. onCreate loads provinces, and
 * once that load succeeds the radio group is wired to switch level. Switching reloads the picker
 * with provinces, with the cities of the selected province code, or with the counties of the
 * selected city code. Every loader sets isProgress so onValueChange ignores the picker until the
 * new list is shown, and on success it preselects the first entry as resultName and code. A 401
 * failure exchanges the token and repeats the request once per level.
 */
package cn.nj.suberbtechoa.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogNPV extends Dialog implements View.OnClickListener, NumberPickerView.OnScrollListener, NumberPickerView.OnValueChangeListener {
    /**
     * One flag per endpoint, set while the single 401 retry is running so that a second 401 gives
     * up. A success or any other failure clears it for the next load.
     */
    private boolean provinceRetried = false;
    private boolean cityRetried = false;
    private boolean countyRetried = false;

    private NumberPickerView mNumberPickerView;
    private static final String TAG = "picker";
    private Context mContext;
    /**
     * Names from the latest successful load, replaced wholesale each time.
     */
    private String[] mDisplayValues = null;
    /**
     * Province codes are stored in the same order as the province names, so one picker index
     * selects both; cityCodeList does the same for cities.
     */
    private String[] provinceCodeList=null;
    private String[] cityCodeList=null;
    TextView tvConfirm, tvCancel;
    MyInterface myInterface;
    RadioButton rb_provice, rb_city, rb_district;
    RadioGroup rgLogType;
    /**
     * Holds the provinceCode value of the selected item, which is sent as funcCode to the city
     * endpoint.
     */
    String ProviceFuncCode="";
    /**
     * Empty until a city list has loaded. While it is empty the county option is refused, and
     * confirm at level 0 fetches cities first.
     */
    String CityFunctionCode="";
    /**
     * 0 is province, 1 is city and 2 is county. The level decides which code array onValueChange
     * updates and whether confirm may return directly.
     */
    int level = 0;
    String resultName = "";
    /**
     * Opaque to this class; passed back unchanged with each result.
     */
    int Type = 0;
    /**
     * True from the start of a load until its list is shown; while it is true, scrolling changes
     * no selection.
     */
    Boolean isProgress=false;

    /**
     * Views are not touched here; they are looked up in onCreate.
     */
    public DialogNPV(Context context, int type, MyInterface myInterface) {
        super(context, R.style.BottomDialogStyle);
        mContext = context;
        this.myInterface=myInterface;
        Type=type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_npv);
        Window window = getWindow();
        // Clearing the decor padding, setting width to MATCH_PARENT and using bottom gravity make
        // the dialog span the screen edge to edge at the bottom.
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        attributes.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        window.setAttributes(attributes);

        mNumberPickerView = (NumberPickerView) findViewById(R.id.picker);
        mNumberPickerView.setOnScrollListener(this);
        mNumberPickerView.setOnValueChangedListener(this);

        tvConfirm = (TextView) findViewById(R.id.tv_confirm);
        tvCancel = (TextView) findViewById(R.id.tv_cancel);
        tvConfirm.setOnClickListener(this);
        tvCancel.setOnClickListener(this);

        rgLogType = (RadioGroup) findViewById(R.id.rg_business_trip_place);
        rb_provice = (RadioButton) findViewById(R.id.rb_provice);
        rb_city = (RadioButton) findViewById(R.id.rb_city);
        rb_district = (RadioButton) findViewById(R.id.rb_district);

        // The radio listener is attached only on this call's success path, so level switching does
        // nothing until provinces have loaded once.
        getProvinceData();
    }

    @Override
    public void onClick(View v) {
        // Cancel dismisses without calling setResult.
        switch (v.getId()) {
            case R.id.tv_cancel:
                dismiss();
                break;
            case R.id.tv_confirm:
                getCurrentContent();
                break;
        }

    }

    @Override
    public void onScrollStateChange(NumberPickerView view, int scrollState) {

    }

    @Override
    public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
        // Maps the picker value to an array index by subtracting minValue; for example, minValue 0
        // and newVal 3 read entry 3 of both the name array and the code array. Only levels 0 and 1
        // track a code; at level 2 just the name changes. Events during a load are dropped because
        // the picker and the arrays may not match until the new list is shown.
        String[] content = picker.getDisplayedValues();
        if (content != null && !isProgress) {
            if (level == 0 && provinceCodeList != null) {
                if (provinceCodeList.length > 0) {
                    ProviceFuncCode = provinceCodeList[newVal - picker.getMinValue()];
                }
            }
            if (level == 1 && cityCodeList != null) {
                if (cityCodeList.length > 0) {
                    System.out.println("11111111"+newVal+"22222"+picker.getMinValue() );
                    CityFunctionCode = cityCodeList[newVal - picker.getMinValue()];
                }
            }
            resultName = content[newVal - picker.getMinValue()];
        }
    }

    /**
     * Without displayed values, the user is told that data is still loading. At level 0 with no
     * city code yet, confirm does not return the province. Instead it loads that province's cities
     * with type 0, and that load returns the first city name and dismisses. Otherwise a non-empty
     * resultName is returned and the dialog closes; an empty one leaves the dialog open.
     */
    private void getCurrentContent() {
        String[] content = mNumberPickerView.getDisplayedValues();
        if (content != null) {
            if (level == 0) {
                if(CityFunctionCode.equals("")){
                    getCityData(ProviceFuncCode,0);
                }else{
                    if (!resultName.equals("")) {
                        myInterface.setResult(Type,resultName);
                        dismiss();
                    }
                }
            } else {
                if (!resultName.equals("")) {
                    myInterface.setResult(Type,resultName);
                    dismiss();
                }
            }

        } else {
            ToastUtils.showToast(mContext, "正在获取数据，请稍候");
        }
    }

    /**
     * Posts without parameters. A successful reply with a non-empty root array rebuilds the name
     * and code arrays, refreshes the picker, clears isProgress, defaults to the first province and
     * re-attaches the radio listener. An empty array or a non-200 status changes nothing, so
     * isProgress stays true.
     */
    private void getProvinceData() {
        isProgress=true;
        AsyncHttpUtils client = new AsyncHttpUtils(mContext);

        String url = ContentLink.URL_PATH + "/phone/province/searchProvince.action";

        client.post(url, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // On 401 the token is exchanged and the same request repeated once. Other failures
                // leave isProgress true, so picker events stay ignored.
                if (statusCode == 401 && !provinceRetried) {
                    provinceRetried = true;
                    AsyncHttpUtils.ExchangeToken(mContext);
                    // 失败后重新获取数据
                    getProvinceData();
                } else {
                    // Cleared so that a later province load may use its one retry again.
                    provinceRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                provinceRetried = false;

                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);

                        String return_status = jsonObject.getString("result");
                        String return_info = jsonObject.getString("message");

                        // Only the result value 10000001 leads to parsing; any other value shows
                        // the server's message text as a toast.
                        if (return_status.equalsIgnoreCase("10000001")) {

                            JSONArray jsonArray = jsonObject.optJSONArray("root");

                            // A missing root makes optJSONArray return null, so the length call
                            // throws and the general catch below takes it.
                            int iArrSize = jsonArray.length();
                            if (iArrSize == 0) {
                            } else {
                                mDisplayValues = null;
                                List<String> mProvinceValuesList = new ArrayList<String>();
                                List<String> mProvinceCodeList = new ArrayList<String>();
                                for (int i = 0; i < iArrSize; i++) {
                                    JSONObject jsonPsonItem = jsonArray.optJSONObject(i);
                                    // Every item must carry provinceName, provinceCode, funcCode
                                    // and pkId. getString throws JSONException on a missing key,
                                    // which abandons the whole list.
                                    String provinceName = jsonPsonItem.getString("provinceName");
                                    // A name that contains 省 anywhere loses its last character, so
                                    // 江苏省 becomes 江苏.
                                    if(provinceName.contains("省")){
                                        provinceName =provinceName.substring(0,provinceName.length()-1);
                                    }
                                    String proviceCode = jsonPsonItem.getString("provinceCode");
                                    String funcCode = jsonPsonItem.getString("funcCode");
                                    String pkId = jsonPsonItem.getString("pkId");
                                    mProvinceValuesList.add(provinceName);
                                    mProvinceCodeList.add(proviceCode);
                                }
                                // Both arrays keep the list order, so they share indices with each
                                // other.
                                mDisplayValues = mProvinceValuesList.toArray(new String[iArrSize]);
                                provinceCodeList=mProvinceCodeList.toArray(new String[iArrSize]);

                                mNumberPickerView.refreshByNewDisplayedValues(mDisplayValues);
                                isProgress=false;
                                // Defaults so that confirming without scrolling uses the first
                                // province.
                                resultName = mDisplayValues[0];
                                ProviceFuncCode=mProvinceCodeList.get(0);
                                // A new listener replaces the old one on every successful province
                                // load, and this anonymous listener captures this load's code
                                // list.
                                rgLogType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                                        if (rb_provice.getId() == checkedId) {
                                            // Reloads provinces and resets to level 0. Clearing
                                            // CityFunctionCode blocks the county option and makes
                                            // confirm fetch cities again.
                                            getProvinceData();
                                            level = 0;
                                            ProviceFuncCode=mProvinceCodeList.get(0);
                                            CityFunctionCode="";


                                        } else if (rb_city.getId() == checkedId) {
                                            // Type 1 only fills the picker with the cities of the
                                            // selected province; the dialog stays open.
                                            level = 1;
                                            getCityData(ProviceFuncCode,1);

                                        } else if (rb_district.getId() == checkedId) {
                                            // Counties need a city code, and only a successful
                                            // city load sets one.
                                            if (CityFunctionCode.equals("")) {
                                                ToastUtils.showToast(mContext, "请先选择上一级");
                                            } else {
                                                level = 2;
                                                getCountyData(CityFunctionCode);
                                            }
                                        }
                                    }
                                });


                            }

                        } else {
                            ToastUtils.showToast(mContext, return_info);
                        }
                    } catch (JSONException e) {
                        // json错误
                        e.printStackTrace();
                    } catch (Exception e) {
                        // 其他错误
                        e.printStackTrace();
                    }
                }
            }

        });
    }

    /**
     * Type 0 comes from confirm: the load returns the first city name and then dismisses. Type 1
     * comes from the city option and only shows the list.
     */
    private void getCityData(final String ProvincefuncCode,final int type) {
        isProgress=true;
        AsyncHttpUtils client = new AsyncHttpUtils(mContext);
        String url = ContentLink.URL_PATH + "/phone/city/searchCityByFuncCode.action";
        RequestParams params = new RequestParams();

        params.put("funcCode", ProvincefuncCode);

        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                error.printStackTrace();
                if (statusCode == 401 && !cityRetried) {
                    cityRetried = true;

                    // 刷新AccessToken并重新获取数据
                    AsyncHttpUtils.ExchangeToken(mContext);
                    // 失败后重新获取数据
                    getCityData(ProvincefuncCode,type);
                } else {
                    // Any other failure returns to the province level. Checking rb_provice fires
                    // the group's listener when the checked button actually changes, and that
                    // listener reloads provinces.
                    cityRetried = false;
                    isProgress=false;
                    level = 0;
                    rb_provice.setChecked(true);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                cityRetried = false;

                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);

                        String return_status = jsonObject.getString("result");
                        String return_info = jsonObject.getString("message");

                        if (return_status.equalsIgnoreCase("10000001")) {

                            JSONArray jsonArray = jsonObject.optJSONArray("root");

                            int iArrSize = jsonArray.length();
                            if (iArrSize == 0) {
                            } else {
                                mDisplayValues = null;
                                List<String> mCityValuesList = new ArrayList<String>();
                                List<String> mCityCodesList = new ArrayList<String>();
                                for (int i = 0; i < iArrSize; i++) {
                                    JSONObject jsonPsonItem = jsonArray.optJSONObject(i);
                                    String cityName = jsonPsonItem.getString("cityName");
                                    // Same trimming as for provinces, keyed on 市.
                                    if(cityName.contains("市")){
                                        cityName =cityName.substring(0,cityName.length()-1);
                                    }
                                    String cityCode = jsonPsonItem.getString("cityCode");
                                    String funcCode = jsonPsonItem.getString("funcCode");
                                    String pkId = jsonPsonItem.getString("pkId");
                                    mCityValuesList.add(cityName);
                                    mCityCodesList.add(cityCode);
                                }
                                mDisplayValues = mCityValuesList.toArray(new String[iArrSize]);
                                cityCodeList = mCityCodesList.toArray(new String[iArrSize]);
                                mNumberPickerView.refreshByNewDisplayedValues(mDisplayValues);
                                isProgress=false;
                                resultName = mDisplayValues[0];
                                // Same value as cityCodeList[0], taken straight from the first
                                // JSON item.
                                CityFunctionCode = jsonArray.getJSONObject(0).getString("cityCode");

                                // Type 0 returns here because the confirm that started this load
                                // has already run.
                                if (type ==0){
                                    myInterface.setResult(Type,resultName);
                                    dismiss();
                                }
                            }
                        } else {
                            ToastUtils.showToast(mContext, return_info);
                        }
                    } catch (JSONException e) {
                        // json错误
                        e.printStackTrace();
                    } catch (Exception e) {
                        // 其他错误
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * The parameter shadows the field, so the field CityFunctionCode is not changed here. Unlike
     * the city load, a failure resets nothing, so isProgress stays true and the picker keeps
     * ignoring scrolls.
     */
    private void getCountyData(final String CityFunctionCode) {
        isProgress=true;
        AsyncHttpUtils client = new AsyncHttpUtils(mContext);
        String url = ContentLink.URL_PATH + "/phone/county/searchCountyByFuncCode.action";

        RequestParams params = new RequestParams();

        params.put("funcCode", CityFunctionCode);

        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                error.printStackTrace();
                if (statusCode == 401 && !countyRetried) {
                    countyRetried = true;

                    // 刷新AccessToken并重新获取数据
                    AsyncHttpUtils.ExchangeToken(mContext);
                    // 失败后重新获取数据
                    getCountyData(CityFunctionCode);
                } else {
                    countyRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                countyRetried = false;

                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);

                        String return_status = jsonObject
                                .getString("result");
                        String return_info = jsonObject.getString("message");

                        if (return_status.equalsIgnoreCase("10000001")) {

                            JSONArray jsonArray = jsonObject.optJSONArray("root");

                            // Cleared before parsing, so an empty root array leaves mDisplayValues
                            // null while the picker keeps its old values.
                            mDisplayValues = null;

                            int iArrSize = jsonArray.length();
                            List<String> mDisplayValuesList = new ArrayList<String>();
                            if (iArrSize == 0) {

                            } else {
                                for (int i = 0; i < iArrSize; i++) {

                                    JSONObject jsonPsonItem = jsonArray
                                            .optJSONObject(i);
                                    String countyName = jsonPsonItem
                                            .getString("countyName");
                                    String countyCode = jsonPsonItem
                                            .getString("countyCode");
                                    // A name that contains 区 or 县 loses only its last character,
                                    // whichever of the two it contains.
                                    if(countyName.contains("区") || countyName.contains("县")){
                                        countyName =countyName.substring(0,countyName.length()-1);
                                    }
                                    String funcCode = jsonPsonItem
                                            .getString("funcCode");
                                    String pkId = jsonPsonItem.getString("pkId");


                                    // No county codes are kept, so at level 2 only the name can be
                                    // returned.
                                    mDisplayValuesList.add(countyName);
                                }
                                mDisplayValues = mDisplayValuesList.toArray(new String[iArrSize]);
                                mNumberPickerView.refreshByNewDisplayedValues(mDisplayValues);
                                isProgress=false;
                                resultName = mDisplayValues[0];
                            }
                        } else {
                            ToastUtils.showToast(mContext, return_info);
                        }
                    } catch (JSONException e) {
                        // json错误
                        e.printStackTrace();
                    } catch (Exception e) {
                        // 其他错误
                        e.printStackTrace();
                    }
                }
            }
        });

    }

/**
 * Receives the Type from the constructor and the chosen or defaulted name.
 */
public interface MyInterface{
        void setResult(int type,String text);
}
}
