/*
 * Lists vehicles held as maps of string fields, showing plate, device number, a colored online
 * status and a locate type, and turns taps on a row's areas into navigation. Each click listener
 * holds its row position and, on click, copies that row into the adapter's shared fields.
 * requestLocationPermissions then snapshots those fields, asks for both location permissions, and
 * initializes the Baidu map SDK and the location helper. It then either opens the GPS info screen
 * or hands off to jumpPage, which opens the location or track search screen when
 * GetServerTime.isGuoqi allows it. The warning area opens the warning list directly, with no
 * permission request.
 */
package cn.nj.suberbtechoa.vehicle.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.EzvizApplication;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.utils.BDLocation;
import cn.nj.suberbtechoa.utils.CalendarUtil;
import cn.nj.suberbtechoa.utils.GetServerTime;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.vehicle.GpsStatus;
import cn.nj.suberbtechoa.vehicle.VehicleGPSInfoActivity;
import cn.nj.suberbtechoa.vehicle.VehicleLocationSrchActivity;
import cn.nj.suberbtechoa.vehicle.VehicleTrackSrchActivity;
import cn.nj.suberbtechoa.vehicle.VehicleWarnningInfoActivity;

import com.baidu.mapapi.SDKInitializer;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.util.List;
import java.util.Map;

/**
 *
 * 车辆管理
 *
 */
public class VehicleListAdapter extends BaseAdapter {
    /**
     * These fields are shared by all rows. getView and the click listener overwrite them, so they
     * carry the most recently bound or clicked row. The permission request copies them when it starts.
     */
    String strVehicleNo = "";
    String strVehicleOwner = "";
    String strVehicleGPSNo = "";
    String vehicle_isline = "";
    String vehicle_status = "";
    String lastTime = "";
    String carCode = "";

    /**
     * Filled only by the click listener, never by getView.
     */
    String gpsFactoryType = "";
    String gpsPasscode = "";

    private Context mContext;
    private List<Map<String, String>> list;
    /**
     * Passed to GetServerTime.isGuoqi in jumpPage; the adapter does nothing else with it.
     */
    private int type;

    public VehicleListAdapter(Context mContext,
                              List<Map<String, String>> list, int type) {
        super();
        this.mContext = mContext;
        this.list = list;
        this.type = type;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the ListView shows no rows.
        return list != null ? list.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they do not stay tied to a vehicle when the list changes.
        return position;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A new row is inflated against parent without being attached, and its views are cached in
        // a ViewHolder tag; recycled rows read that tag back instead of searching again.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext)
                    .inflate(R.layout.item_list_vehicle_complex, parent, false);
            holder = new ViewHolder();

            holder.layout_content = (RelativeLayout) convertView.findViewById(R.id.layout_content);
            holder.ivVehicle = (ImageView) convertView
                    .findViewById(R.id.img_vehicle);

            holder.txtVehicleNo = (TextView) convertView
                    .findViewById(R.id.vehicle_number);
            holder.txtVehicleGPSNo = (TextView) convertView
                    .findViewById(R.id.vehicle_gps_number);
            holder.vehicle_isline = (TextView) convertView
                    .findViewById(R.id.vehicle_isline);
            holder.vehicle_status = (TextView) convertView
                    .findViewById(R.id.vehicle_status);
            holder.layout_track = (RelativeLayout) convertView.findViewById(R.id.layout_track);
            holder.layout_trajectory = (RelativeLayout) convertView.findViewById(R.id.layout_trajectory);
            holder.layout_details = (RelativeLayout) convertView.findViewById(R.id.layout_details);
            holder.layout_warnning = (RelativeLayout) convertView.findViewById(R.id.layout_warnning);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // 复用的行也要绑定当前位置
        holder.layout_content.setOnClickListener(new MyOnClickListener(position));
        holder.layout_track.setOnClickListener(new MyOnClickListener(position));
        holder.layout_trajectory.setOnClickListener(new MyOnClickListener(position));
        holder.layout_details.setOnClickListener(new MyOnClickListener(position));
        holder.layout_warnning.setOnClickListener(new MyOnClickListener(position));

        // These writes overwrite the shared fields with the row just bound, so after scrolling
        // they hold the last bound row, not the clicked one.
        strVehicleNo = list.get(position).get("vehicle_number");
        strVehicleOwner = list.get(position).get("vehicle_owner");
        strVehicleGPSNo = list.get(position).get("vehicle_gps_number");
        vehicle_isline = list.get(position).get("status");
        vehicle_status = list.get(position).get("locateType");
        lastTime = list.get(position).get("lastTime");
        carCode = list.get(position).get("carCode");

        holder.ivVehicle.setBackgroundResource(R.drawable.icon_vehicle);

        holder.txtVehicleNo.setText("车牌号: " + strVehicleNo);
        holder.txtVehicleGPSNo.setText("设备编号: " + strVehicleGPSNo);
        //状态
        setStatus(holder.vehicle_isline, vehicle_isline,lastTime);

        // Both null and the literal string "null" from the data show as empty.
        holder.vehicle_status.setText((vehicle_status==null || "null".equalsIgnoreCase(vehicle_status) ) ? "" : vehicle_status);

        return convertView;
    }

    /**
     * Maps status codes to a label and color: "0" is not activated in orange, "2" is offline text
     * from GpsStatus in grey, "3" is moving in green and "4" is stationary in red. Any other
     * value, null included, clears the text and leaves the color unchanged.
     */
    private void setStatus(TextView vehicle_isline, String status,String loctime) {
        if ("0".equals(status)) {
            vehicle_isline.setText("未激活");
            vehicle_isline.setTextColor(Color.parseColor("#FF8030"));
        } else if ("2".equals(status)) {

            // If this throws, for example on an unparseable loctime, the text is cleared while the
            // color is still set.
            try {
                // Passes GpsStatus.OFFLINE, together with the CalendarUtil.getDays4 result for the
                // current time (formatted yyyy-MM-dd HH:mm:ss) and loctime, to GpsStatus.go, and
                // shows what it returns.
                vehicle_isline.setText(
                        new GpsStatus().go(GpsStatus.OFFLINE, CalendarUtil.getDays4(
                                new CalendarUtil().getNowTime("yyyy-MM-dd HH:mm:ss"),
                                loctime
                                )
                        )
                );
            } catch (Exception e) {
                e.printStackTrace();
                vehicle_isline.setText("");
            }
            // Grey is applied whether or not the text could be computed.
            vehicle_isline.setTextColor(Color.parseColor("#646363"));
        } else if ("3".equals(status)) {
            vehicle_isline.setText("行驶中");
            vehicle_isline.setTextColor(Color.parseColor("#2ca701"));
        } else if ("4".equals(status)) {
            vehicle_isline.setText("静止中");
            vehicle_isline.setTextColor(Color.parseColor("#dd140f"));
        } else {
            vehicle_isline.setText("");
        }

    }

    /**
     * One instance is made per clickable area on each bind, and it holds only the row position.
     */
    class MyOnClickListener implements View.OnClickListener {
        private int position;

        public MyOnClickListener(int position) {
            this.position = position;
        }

        /**
         * Loads the clicked row into the shared fields first, since the permission request reads
         * them rather than taking the position.
         */
        public void onClick(View v) {
            strVehicleNo = list.get(position).get("vehicle_number");
            strVehicleGPSNo = list.get(position).get("vehicle_gps_number");
            gpsFactoryType = list.get(position).get("gpsFactoryType");
            gpsPasscode = list.get(position).get("gpsPasscode");
            carCode = list.get(position).get("carCode");
            vehicle_isline = list.get(position).get("status");
            // layout_content and layout_track both go to location search, and trajectory goes to
            // track search. Details goes to the GPS info screen by passing a null class, and the
            // warning area skips the permission request.
            switch (v.getId()) {
                case R.id.layout_content: // 实时监控
                case R.id.layout_track: // 实时监控
                    // mContext must be an Activity here; the cast fails for any other Context.
                    requestLocationPermissions((Activity) mContext,VehicleLocationSrchActivity.class,"车辆管理模块需要开启定位权限,允许后可以使用");
                    break;

                case R.id.layout_trajectory: // 轨迹查询
                    requestLocationPermissions((Activity) mContext,VehicleTrackSrchActivity.class,"车辆管理模块需要开启定位权限,允许后可以使用");
                    break;

                case R.id.layout_details:
                    requestLocationPermissions((Activity) mContext,null,"车辆管理模块需要开启定位权限,允许后可以使用");
                    break;

                case R.id.layout_warnning: { // 报警信息
                    // These extra names match the ones VehicleWarnningInfoActivity reads.
                    Intent i = new Intent(mContext, VehicleWarnningInfoActivity.class);
                    i.putExtra("car_code", carCode);
                    i.putExtra("car_no", strVehicleNo);
                    mContext.startActivity(i);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Caches a row's views so recycled rows skip findViewById.
     */
    class ViewHolder {
        RelativeLayout layout_content;
        ImageView ivVehicle;
        TextView txtVehicleNo;
        TextView txtVehicleGPSNo;
        RelativeLayout layout_track;
        RelativeLayout layout_trajectory;
        RelativeLayout layout_details;
        RelativeLayout layout_warnning;
        private TextView vehicle_isline;
        private TextView vehicle_status;
    }

    /**
     * The screen is picked by substring match on the class name, and any other name launches
     * nothing. Either screen opens only when GetServerTime.isGuoqi returns true for the adapter's
     * type.
     */
    private void jumpPage(String className, String status,
                          String strVehicleNo, String strVehicleGPSNo, String gpsFactoryType, String vId,
                          String key, String carCode) {
        if (className.contains("VehicleLocationSrchActivity")) {
            if (GetServerTime.isGuoqi(mContext, type)) {
                Intent i = new Intent(mContext,
                        VehicleLocationSrchActivity.class);
                // 通过intent传递数据
                i.putExtra("vehicle_card_no", strVehicleNo);
                // The only caller passes empty strings for vId and key.
                i.putExtra("vehicle_vid",vId);
                i.putExtra("vehicle_vkey",key);
                i.putExtra("vehicle_device_remark", gpsFactoryType);
                i.putExtra("vehicle_gps_no", strVehicleGPSNo);
                // Only the location screen gets status; the track screen's extras leave it out.
                i.putExtra("status", status);
                i.putExtra("car_code", carCode);
                mContext.startActivity(i);
            }
        } else if (className.contains("VehicleTrackSrchActivity")) {
            if (GetServerTime.isGuoqi(mContext, type)) {
                Intent i = new Intent(mContext, VehicleTrackSrchActivity.class);
                // 通过intent传递数据
                i.putExtra("vehicle_card_no", strVehicleNo);
                i.putExtra("vehicle_vid",vId);
                i.putExtra("vehicle_vkey",key);
                i.putExtra("vehicle_device_remark", gpsFactoryType);
                i.putExtra("vehicle_gps_no", strVehicleGPSNo);
                i.putExtra("car_code", carCode);
                mContext.startActivity(i);
            }
        }
    }

    public void requestLocationPermissions(Activity context, Class ObjActivity, String message) {
        RxPermissions rxPermission = new RxPermissions(context);
        // Copies the shared fields now, so getView calls made while the permission dialog is open
        // cannot change what is launched.
        final String fStatus = vehicle_isline;
        final String fVehicleNo = strVehicleNo;
        final String fVehicleGPSNo = strVehicleGPSNo;
        final String fGpsFactoryType = gpsFactoryType;
        final String fCarCode = carCode;
        rxPermission
                .request(Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean granted) throws Exception {
                        if (granted) {
                            // The Baidu map SDK and the location helper are set up on every
                            // granted request, before any screen starts.
                            SDKInitializer.initialize(EzvizApplication.getInstance());
                            BDLocation bdlocation = BDLocation.getInstance();
                            bdlocation.init(context);

                            // A null target means the details area, so the GPS info screen gets
                            // only the car code.
                            if (ObjActivity==null)
                            {
                                Intent i = new Intent(mContext, VehicleGPSInfoActivity.class);
                                // 通过intent传递数据
                                i.putExtra("car_code", fCarCode);
                                mContext.startActivity(i);
                            }else if (ObjActivity.getName().contains("VehicleLocationSrchActivity") ||  ObjActivity.getName().contains("VehicleTrackSrchActivity")) {
                                // Status, plate, device number, factory type and car code all come
                                // from the snapshot.
                                jumpPage(ObjActivity.getName(), fStatus, fVehicleNo, fVehicleGPSNo, fGpsFactoryType, "", "",fCarCode);
                            }

                        } else {
                            // On denial the given message is toasted and nothing is opened.
                            ToastUtils.showToast(context, message);
                        }
                    }
                });
    }

}
