/*
 * Lets the user confirm a sign-in from outside: on creation a location client takes one fix, which
 * is reverse-geocoded into an address that is marked on the map and stored in strPoiAddr. A local
 * broadcast can later replace that address and the coordinates. Photos the user picks are added to
 * imageList. Pressing confirm stamps currentTime, shows the progress dialog and hands the list to
 * FileUpload, which reports back through handler. The handler joins the returned paths with commas
 * and calls SubmitData, which posts the form and closes with RESULT_OK when the result code is
 * "10000001". The fields lat, lng, strPoiAddr, currentTime and size are shared between these
 * callbacks, so confirm has to run before the handler fires.
 */
package cn.nj.suberbtechoa.outsidesign;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.BaseActivity;
import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.file.FileUpload;
import cn.nj.suberbtechoa.file.adapter.ImageAdapter;
import cn.nj.suberbtechoa.model.Filepaths;
import cn.nj.suberbtechoa.model.LocLatLng;
import cn.nj.suberbtechoa.timechk.MyLocationActivity;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.CalendarUtil;
import cn.nj.suberbtechoa.utils.FileUtil;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.MyEditText;
import cn.nj.suberbtechoa.widget.MyGridView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmOutSideSignActicity extends BaseActivity implements View.OnClickListener, OnGetGeoCoderResultListener{
    /**
     * Set after the first 401 so the submit is retried once after a token exchange; it is cleared
     * on every onSuccess and on the failure path that does not retry.
     */
    private boolean submitRetried = false;

    private RelativeLayout currentAddress;
    private ImageView imgBack;
    private TextView confirm,txtPlace;
    private Dialog progressDialog;
    private FileUpload fileUpload;
    private MyGridView gv;
    private MyEditText editContent;
    private ImageView uploadImg;
    private List<Filepaths> imageList;
    private ImageAdapter imageAdapter;
    private BaiduMap mBaiduMap;
    private MapView mMapView = null;
    GeoCoder mSearch = null;
    LatLng ptCenter;
    /**
     * lat and lng are the coordinates that get submitted; the device fix and the broadcast both
     * update them, while lat0 and lng0 only ever hold the device fix and are handed to the
     * location picker.
     */
    double lat = 0.0;
    double lng = 0.0;
    double lat0 = 0.0;
    double lng0 = 0.0;
    /**
     * Sent as signInArea; confirm refuses while it is empty, so a reverse-geocode result or a
     * broadcast must arrive first.
     */
    String strPoiAddr="";
    LocationClient mLocClient;
    MyLocationListenner myListener ;
    String strPsonCode,strPsonName,user_id,currentTime;
    /**
     * Reverse-geocode results are inserted at index 0, so the newest entry is always first.
     */
    List<LocLatLng> addrData;
    /**
     * Number of images at the moment confirm was pressed; it is subtracted from FileUpload's up
     * count whenever the submission does not succeed.
     */
    private int size = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.confirm_outside_sign_activity);
        initView();
    }

    private void initView() {
        // Missing preference keys become empty strings, and they are submitted as they are.
        SharedPreferences sp = getSharedPreferences("myuser", MODE_PRIVATE);
        strPsonCode = sp.getString("my_user_code", "");
        strPsonName = sp.getString("my_employee_name", "");
        user_id = sp.getString("my_user_id", "");
        progressDialog = new Dialog(this, R.style.progress_dialog);
        progressDialog.setContentView(R.layout.dialog_progress);
        progressDialog.setCancelable(true);
        progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        addrData = new ArrayList<LocLatLng>();
        imageList = new ArrayList<Filepaths>();
        currentAddress = (RelativeLayout)findViewById(R.id.current_address);
        currentAddress.setOnClickListener(this);
        imgBack = (ImageView)findViewById(R.id.imgBack);
        imgBack.setOnClickListener(this);
        confirm = (TextView)findViewById(R.id.confirm);
        confirm.setOnClickListener(this);
        txtPlace = (TextView)findViewById(R.id.txt_place);
        editContent = (MyEditText)findViewById(R.id.edit_content);
        uploadImg = (ImageView)findViewById(R.id.upload_img);
        uploadImg.setOnClickListener(this);
        gv = (MyGridView)findViewById(R.id.gv_image);
        imageAdapter = new ImageAdapter(this,imageList,true);
        gv.setAdapter(imageAdapter);
        // Passing handler means the upload's completion message drives the final submit below.
        fileUpload = new FileUpload(this,handler,"phone/saveSysGoOutSignIn_file_up.action");
        //获取地图控件引用
        mMapView = (MapView) findViewById(R.id.bmapView);
        mMapView.showScaleControl(false);
        mBaiduMap = mMapView.getMap();
        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        locInit();
        //注册定位点击监听后返回的数据广播接受器
        IntentFilter filter = new IntentFilter("location.broadcast.action");
        // Stays registered for the activity's lifetime and is removed in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);
    }
    /**
     * Posts the sign-in form; signInTime, longitude and latitude are not reused on retry, because
     * the 401 path rebuilds them from currentTime, lng and lat, while the final parameters are
     * passed back unchanged.
     */
    private void SubmitData(final String employeeId, final String employeeCode, final String employeeName,String signInTime,
                            final String signInArea, String longitude, String latitude, final String remark, final String signInFile)
    {
        AsyncHttpUtils client = new AsyncHttpUtils(this);
        String url = ContentLink.URL_PATH + "/phone/SysGoOutSignIn/saveSysGoOutSignIn.action";
        RequestParams params = new RequestParams();
        params.put("employeeId", employeeId);
        params.put("employeeCode", employeeCode);
        params.put("employeeName", employeeName);
        params.put("signInTime", signInTime);
        params.put("signInArea", signInArea);
        params.put("longitude", longitude);
        params.put("latitude", latitude);
        params.put("remark", remark);
        params.put("signInFile", signInFile);
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                submitRetried = false;
                // Only status 200 dismisses the dialog and parses the body; any other success code
                // does nothing here.
                if (statusCode == 200)
                {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.getString("result");
                        String return_info = jsonObject.getString("message");
                        // The server signals success with this result code; every other code shows
                        // the server's message as a toast.
                        if (return_status.equalsIgnoreCase("10000001"))
                        {
                            setResult(RESULT_OK);
                            finish();
                        }
                        else
                        {
                            // Rolls FileUpload's count back by the images sent with this confirm,
                            // and only while the count is positive; for example a count of 3 with
                            // size 3 becomes 0.
                            if (fileUpload.getUpNum() > 0)
                            {
                                fileUpload.setUpNum(fileUpload.getUpNum() - size);
                            }
                            ToastUtils.showToast(ConfirmOutSideSignActicity.this, return_info);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (fileUpload.getUpNum() > 0)
                        {
                            fileUpload.setUpNum(fileUpload.getUpNum() - size);
                        }
                        ToastUtils.showToast(ConfirmOutSideSignActicity.this, "提交失败，请重试！");
                    } catch (Exception e) {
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
                // A first 401 sets the flag, exchanges the token and resubmits once; if that retry
                // also returns 401, the flag is already true, so it falls to the else branch,
                // which clears the flag and rolls back the upload count.
                if (statusCode == 401 && !submitRetried)
                {
                    submitRetried = true;
                    AsyncHttpUtils.ExchangeToken(ConfirmOutSideSignActicity.this);
                    SubmitData(user_id,strPsonCode,strPsonName,currentTime,
                            signInArea, "" + lng,  "" + lat,  remark, signInFile);
                }
                else
                {
                    submitRetried = false;
                    if (fileUpload.getUpNum() > 0)
                    {
                        fileUpload.setUpNum(fileUpload.getUpNum() - size);
                    }
                }
            }
        });
    }
    /**
     * Receives the place chosen in the location picker: the address is always replaced, but the
     * coordinates change only when both poi_lat and poi_lng are non-empty.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            strPoiAddr = intent.getExtras().getString("poi_addr");
            txtPlace.setText(Html.fromHtml("<font color= \"#37ADF8\"><big>[当前位置]</big></font>"+strPoiAddr));
            String strLat = intent.getExtras().getString("poi_lat");
            String strLng = intent.getExtras().getString("poi_lng");
            if (!TextUtils.isEmptyString(strLat)&&!TextUtils.isEmptyString(strLng))
            {
                lat = Double.parseDouble(strLat);
                lng = Double.parseDouble(strLng);
            }
        }
    };

    /**
     * Left empty because only reverse geocoding is requested.
     */
    @Override
    public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {

    }

    /**
     * Handles the reverse-geocode of the device fix: it records the result at the front of
     * addrData, redraws a marker and an accuracy circle there, centres the map on it, and shows
     * its address as the current place; a null or failed result only shows a toast.
     */
    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
        if (result != null &&
                result.error == SearchResult.ERRORNO.NO_ERROR) {
            LatLng ll = result.getLocation();
            LocLatLng locLatLng = new LocLatLng();
            locLatLng.setLat(ll.latitude);
            locLatLng.setLng(ll.longitude);
            locLatLng.setName(result.getAddress());
            addrData.add(0, locLatLng);
            LocLatLng loc = addrData.get(0);
            // These locals shadow the fields; after the reassignments they hold the result's
            // latitude and longitude, and the fields lat and lng are left as the location listener
            // set them.
            double lng = loc.getLat();
            lng = loc.getLng();
            double lat = loc.getLng();
            lat = loc.getLat();
            String name = loc.getName();
            // The circle radius comes from this value, truncated to int.
            double poiAddrRange = loc.getPrecisionRange();
            LatLng poiPt = new LatLng(lat, lng);
            // Clearing first keeps exactly one marker and circle on the map.
            mBaiduMap.clear();
            mBaiduMap.addOverlay(new MarkerOptions().position(poiPt).icon(BitmapDescriptorFactory
                    .fromResource(R.drawable.icon_mark_dingwei)));
            mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(poiPt));
            // Fill and stroke share the same colour, with the fill given a lower alpha than the
            // stroke; the stroke is 3 wide.
            OverlayOptions oCircle = new CircleOptions().fillColor(0x384D73B3)
                    .center(poiPt).stroke(new Stroke(3, 0x784D73B3))
                    .radius((int) poiAddrRange);
            mBaiduMap.addOverlay(oCircle);

            strPoiAddr = addrData.get(0).getName();

            txtPlace.setText(Html.fromHtml("<font color= \"#37ADF8\"><big>[当前位置]</big></font>"+strPoiAddr));

        } else {
            ToastUtils.showToast(this,"未能找到当前地址!");
        }
    }
    /**
     * Creates the geocoder used by the listener, then starts GPS-enabled location in bd09ll
     * coordinates with a 1000 ms scan span.
     */
    private void locInit() {
        mSearch = GeoCoder.newInstance();
        mSearch.setOnGetGeoCodeResultListener(this);
        // 定位初始化
        mLocClient = new LocationClient(this);
        myListener=new MyLocationListenner();
        mLocClient.registerLocationListener(myListener);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true); // 打开gps
        option.setCoorType("bd09ll"); // 设置坐标类型
        option.setScanSpan(1000);
        mLocClient.setLocOption(option);
        mLocClient.start();
    }
    // 定位SDK监听函数
    public class MyLocationListenner implements BDLocationListener {
        /**
         * A null fix is ignored, so the client keeps scanning every second; the first real fix
         * stops it, so only one fix is used.
         */
        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location == null)
                return;
            mLocClient.stop();
            lat = location.getLatitude();
            lng = location.getLongitude();
            // The device's own position is kept apart so that later broadcasts to lat and lng
            // don't overwrite it.
            lat0 = lat;
            lng0 = lng;
            ptCenter = new LatLng(lat, lng);
            // 反Geo搜索
            mSearch.reverseGeoCode(new ReverseGeoCodeOption()
                    .location(ptCenter));
        }
        /**
         * No POI handling; only onReceiveLocation drives the flow.
         */
        public void onReceivePoi(BDLocation poiLocation) {
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver and releases the location client, geocoder and map view that
        // were created in initView.
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        mLocClient.stop();
        mSearch.destroy();
        mMapView.onDestroy();
        mMapView = null;
    }
    @Override
    protected void onResume() {
        super.onResume();
        // MapView needs the activity's resume and pause forwarded to it.
        mMapView.onResume();
    }
    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onClick(View v)
    {
        Intent i;
        switch (v.getId())
        {
            case R.id.imgBack:
                finish();
                break;
            case R.id.current_address:
                i = new Intent(getBaseContext(), MyLocationActivity.class);
                // The picker gets mode "3", the device fix as its origin, and the text currently
                // shown for the place.
                i.putExtra("FlagType","3");
                i.putExtra("Lat_0",lat0);
                i.putExtra("Lng_0", lng0);
                i.putExtra("location_address",txtPlace.getText().toString());
                startActivity(i);
                break;

            case R.id.confirm:
                // The time is taken at confirm, so a 401 retry sends the same sign-in time.
                currentTime = new CalendarUtil().getNowTime("yyyy-MM-dd HH:mm:ss");
                if(strPoiAddr.isEmpty())
                {
                    ToastUtils.showToast(this,"地址不能为空!");
                    return;
                }
                progressDialog.show();
                // Captured before uploading so a failed submit can roll back exactly this many.
                size = imageList.size();
                fileUpload.upload(imageList);
                break;
            case R.id.upload_img:
                // At most five images can be attached.
                if (imageList.size() >= 5) {
                    ToastUtils.showToast(this, getResources().getString(R.string.image_full));
                    return;
                }
                setPicDialog(this, "上传图片");
                break;
            default:
                break;
        }
    }
    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1002:
                    // 返回数据为空时使用mTempPhotoUri
                case 1001:
                    Filepaths filepath = new Filepaths();
                    Uri uri ;
                    if (data != null) {
                        if (data.getData() != null) {
                            uri = data.getData();
                            if (uri != null) {
                                if(uri.toString().indexOf("content://")==0) {
                                    String realPathFromUri = FileUtil.getRealPathFromUri(this, uri);
                                    uri = Uri.parse(realPathFromUri);
                                }
                            }
                        } else {
                            uri = mTempPhotoUri;
                        }
                    } else {
                        uri = mTempPhotoUri;
                    }
                    String checkpath = "";
                    if (uri != null){
                        checkpath = Uri.decode(uri.getPath());
                    }
                    // Rejects the pick when FileUtil.isImage refuses the decoded path.
                    if(!FileUtil.isImage(checkpath)) {
                        ToastUtils.showToast(this,"图片格式不正确，请重新选择！");
                        return;
                    }
                    String fileName ;
                    if ("".equals(checkpath)) {
                        fileName = "";
                    }else{
                        // Keeps the text after the last slash, e.g. "/sdcard/DCIM/a.jpg" gives
                        // "a.jpg".
                        fileName = checkpath.substring(checkpath.lastIndexOf("/") + 1);
                    }
                    filepath.setFile_name(fileName);
                    try {
                        if (FileUtil.isImage(fileName)){
                            // Results that carry a data URI go through ys, and results without one
                            // go through compressImage; both return a string that is parsed into
                            // the stored Uri.
                            if (data != null){
                                if (data.getData() != null){
                                    filepath.setFile_path(Uri.parse(ys(uri, fileName)));
                                }else{
                                    filepath.setFile_path(Uri.parse(compressImage(uri, fileName)));
                                }
                            }else{
                                filepath.setFile_path(Uri.parse(compressImage(uri, fileName)));
                            }
                        }else{
                            filepath.setFile_path(Uri.parse(uri.toString()));
                        }
                        // Only reached when processing succeeded, so a failed image is never added
                        // to the grid.
                        imageList.add(filepath);
                        imageAdapter.notifyDataSetChanged();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        ToastUtils.showToast(this, "图片处理失败，请重新选择！");
                    } catch (IOException e) {
                        e.printStackTrace();
                        ToastUtils.showToast(this, "图片处理失败，请重新选择！");
                    }

                    break;
            }
        }
    }

    /**
     * Continues the confirm flow once FileUpload reports: what == -1 dismisses the dialog and
     * shows an expiry toast, and then execution still goes on to build the path list and submit.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            int resultCode = msg.what;
            if (resultCode == -1){
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                ToastUtils.showToast(ConfirmOutSideSignActicity.this, "用户过期，重新登录！");
            }
            // msg.obj is expected to be a List<String> of uploaded file paths.
            List<String> filepaths = (List<String>) msg.obj;
            String idss = "";
            if(filepaths.size()>0) {
                for (String m : filepaths) {
                    // Joins with a trailing comma, e.g. ["a","b"] gives "a,b,", which is trimmed
                    // to "a,b" below; an empty list leaves "" and sends no files.
                    idss = idss + m + ",";
                }
            }
            if(!"".equals(idss)){
                idss = idss.toString().substring(0, idss.length()-1);
            }
            SubmitData(user_id,strPsonCode,strPsonName,currentTime,
                    strPoiAddr, "" + lng,  "" + lat, editContent.getText().toString(), idss);
            // Returning false lets the Handler's own handleMessage run as well.
            return false;
        }
    });


}
