/*
 * Shows device categories in two grids and sends each tap to a list screen for that category,
 * passing a Dictionary type code as the "type" extra. The activity's own onItemClick handles the
 * upper grid, built from items. An anonymous listener handles the lower grid, built from items2,
 * and opens the change-record screens; the GPS entry has its own activity. Both handlers turn a
 * position back into a label by indexing the array the adapter was built from, so reordering an
 * array changes both the tiles and their routes. A camera tap may first fetch an access token
 * asynchronously before the camera screen opens.
 */
package cn.nj.suberbtechoa.shebei;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.Dictionary;
import cn.nj.suberbtechoa.EzvizApplication;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.camera.EZCameraMainActivity;
import cn.nj.suberbtechoa.camera.TokenControllerTest;
import cn.nj.suberbtechoa.model.EnterpriceInfo;
import cn.nj.suberbtechoa.utils.SharedPerferenceUtil;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.utils.UIUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.hitomi.cslibrary.CrazyShadow;

public class AssetsSettingMainActivity extends Activity implements AdapterView.OnItemClickListener {
    private GridView gridView;
    private GridView gridView2;
    private TextView txt_title2;
    private TextView txt_title3;

    /**
     * These labels are also routing keys: the adapters choose icons and the click handlers choose
     * destinations by comparing against these exact strings, so renaming a label needs the same
     * change in every comparison. The two arrays differ only at index 2, which decides whether
     * that tile opens the vehicle list or the GPS change list.
     */
    private String[] items = {"考勤机", "摄像头", "车辆管理", "打印机"};
    private String[] items2 = {"考勤机", "摄像头", "车载GPS", "打印机"};

    private ItemAdapter adapter;
    private ItemAdapter2 adapter2;

    /**
     * Read once in onCreate from stored preferences; only its account id is used, when the camera
     * tile needs a token.
     */
    EnterpriceInfo mEnterpriceInfo;

    private String gUsrCode;
    private String gEmployeeRoleID;

    /**
     * Empty when the preference is absent; together with EzvizApplication.accessToken it decides
     * whether a token fetch must come before the camera screen.
     */
    String ezAppKey;

    private com.hitomi.cslibrary.CrazyShadow drawCrazyShadow;
    private Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_assets_setting_main);

        // The title extra is optional; when the resulting string is empty the layout's own title
        // text is left in place.
        String title = TextUtils.getNotEmptyString(getIntent().getStringExtra("title"));
        if (!TextUtils.isEmptyString(title)) {
            ((TextView) findViewById(R.id.txt_title)).setText(title);
        }

        mEnterpriceInfo = (EnterpriceInfo) SharedPerferenceUtil.readObject(this, SharedPerferenceUtil.QIYEINFO,
                SharedPerferenceUtil.QIYEINFO_OBJ);

        ImageView img_back = (ImageView) findViewById(R.id.imgBack);
        img_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        txt_title2 = (TextView) findViewById(R.id.txt_title2);
        txt_title3 = (TextView) findViewById(R.id.txt_title3);
        if ("WEB".equals("")) {
            txt_title2.setBackgroundColor(Color.parseColor("#ffffff"));
            txt_title3.setBackgroundColor(Color.parseColor("#ffffff"));
        }

        LinearLayout main_top_layout = (LinearLayout) findViewById(R.id.main_top_layout);
        // The shadow radius and corner are both 6dp converted to pixels, so the shadow keeps the
        // same size across screen densities.
        drawCrazyShadow = new com.hitomi.cslibrary.CrazyShadow.Builder()
                .setContext(this)
                .setDirection(2048)
                .setShadowRadius(UIUtil.dip2px(this, 6.0))
                .setCorner(UIUtil.dip2px(this, 6.0))
                .setBackground(Color.WHITE)
                .setBaseShadowColor(Color.parseColor("#CCCCCC"))
                .setImpl("drawer")
                .action(main_top_layout);
        // Built once per activity with a transparent window background; it is dismissed through
        // closeProgressDialog.
        progressDialog = new Dialog(this, R.style.progress_dialog);
        progressDialog.setContentView(R.layout.dialog_progress);
        progressDialog.setCancelable(true);
        progressDialog.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);
        TextView msg = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
        msg.setText("登录中");

        // User code, role id and app key come from the private "myuser" preferences, each
        // defaulting to "" so later emptiness checks need no null test.
        SharedPreferences sp = getSharedPreferences("myuser", Context.MODE_PRIVATE);
        gUsrCode = sp.getString("my_user_code", "");
        gEmployeeRoleID = sp.getString("my_employee_role_id", "");
        ezAppKey = sp.getString("appKey", "");

        gridView = (GridView) findViewById(R.id.gridview);
        adapter = new ItemAdapter(this, items);
        gridView.setAdapter(adapter);
        // Taps on this grid are handled by the activity's own onItemClick.
        gridView.setOnItemClickListener(this);

        gridView2 = (GridView) findViewById(R.id.gridview2);
        adapter2 = new ItemAdapter2(this, items2);
        gridView2.setAdapter(adapter2);
        gridView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Indexing items2 matches the tapped tile because adapter2 was built from the same
                // array.
                if ("车载GPS".equals(items2[position])) {
                    Intent intent = new Intent(AssetsSettingMainActivity.this, ChangeGpsListActivity.class);
                    startActivity(intent);
                } else {
                    // The remaining labels share one list screen and differ only by the "type"
                    // extra; a label not matched below would start it with no type at all.
                    Intent intent = new Intent(AssetsSettingMainActivity.this, ChangeOtherListActivity.class);
                    if ("考勤机".equals(items2[position])) {
                        intent.putExtra("type", Dictionary.SHEBEI_KAOQINJI);
                    } else if ("摄像头".equals(items2[position])) {
                        intent.putExtra("type", Dictionary.SHEBEI_SHEXIANGTOU);
                    } else if ("打印机".equals(items2[position])) {
                        intent.putExtra("type", Dictionary.SHEBEI_DAYINJI);
                    }
                    startActivity(intent);
                }
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // For example, position 1 gives "摄像头" and takes the camera branch.
        String item = items[position];
        if ("考勤机".equals(item)) {
            Intent toIntent = new Intent(this, OtherListActivity.class);
            toIntent.putExtra("type", Dictionary.SHEBEI_KAOQINJI);
            startActivity(toIntent);
        } else if ("摄像头".equals(item)) {
            // A token is fetched only when both the stored app key and the cached access token are
            // empty. With ezAppKey "" and accessToken "", the fetch runs. With either value
            // non-empty, the camera screen opens at once.
            if (TextUtils.isEmptyString(ezAppKey) && TextUtils.isEmptyString(EzvizApplication.accessToken)) {
                TokenControllerTest tokenControllerTest = new TokenControllerTest();
                // The token request is asynchronous. The camera screen is started from onSucess,
                // once the token request has finished.
                tokenControllerTest.getAccessToken(this, mEnterpriceInfo.getHikAccountId(), new TokenControllerTest.GetTokenAfter() {
                    @Override
                    public void onSucess() {
                        // Only a non-empty token is pushed to the SDK, and only when an SDK
                        // instance exists; the camera screen starts in either case, even if the
                        // token is still empty.
                        if (EzvizApplication.accessToken != null && !"".equals(EzvizApplication.accessToken)) {
                            if (EzvizApplication.getOpenSDK() != null) {
                                EzvizApplication.getOpenSDK().setAccessToken(EzvizApplication.accessToken);
                            }
                        }
                        startCameraScreen();
                    }
                });
                // Returning here keeps the direct start below from running before the token
                // arrives, which would otherwise open the camera screen a second time.
                return;
            }
            startCameraScreen();
        } else if ("车辆管理".equals(item)) {
            Intent toIntent = new Intent(this, OtherListActivity.class);
            toIntent.putExtra("type", Dictionary.SHEBEI_CHEZAI);
            startActivity(toIntent);
        } else if ("打印机".equals(item)) {
            Intent toIntent = new Intent(this, OtherListActivity.class);
            toIntent.putExtra("type", Dictionary.SHEBEI_DAYINJI);
            startActivity(toIntent);
        }
    }

    /**
     * Both the direct path and the token callback open the camera screen through this method, so
     * they use the same flag and extra.
     */
    private void startCameraScreen() {
        Intent toIntent = new Intent(this, EZCameraMainActivity.class);
        toIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        toIntent.putExtra("fragmentType", 1);
        startActivity(toIntent);
    }

    /**
     * Every message posted here shows the no-permission toast, whatever its contents; returning
     * false lets the Handler's own handleMessage run as well.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            ToastUtils.showToast(AssetsSettingMainActivity.this,"该企业没有相关权限！");
            return false;
        }
    });

    /**
     * Any message posted here dismisses the progress dialog on the looper of the thread that
     * created the activity.
     */
    Handler closeProgressHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            closeProgressDialog();
            return false;
        }
    });


    // 关闭进度条对话框
    private void closeProgressDialog() {
        // The isShowing check makes this a no-op when the dialog was never shown or is already
        // gone, so onDestroy can call it unconditionally.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a visible dialog from outliving the activity window it belongs to.
        closeProgressDialog();
    }

    /**
     * Resource id 0 is passed to ArrayAdapter because getView is overridden and inflates
     * item_assets_main itself, so the default row layout is never used.
     */
    class ItemAdapter extends ArrayAdapter<String> {
        private Context context;

        public ItemAdapter(Context context, String[] objects) {
            super(context, 0, objects);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled tile carries its holder in the view tag, so findViewById runs only once
            // per inflated view.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_assets_main, parent, false);
                holder = new ViewHolder();
                holder.iv = convertView.findViewById(R.id.iv);
                holder.tv_title = convertView.findViewById(R.id.tv_title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String item = getItem(position);
            holder.tv_title.setText(item);
            // A label outside the four falls back to icon_arrow_down; if loading the resource
            // fails, Glide shows icon_employee instead.
            int drawable = R.drawable.icon_arrow_down;
            if ("考勤机".equals(item)) {
                drawable = R.drawable.icon_main_kaoqinji;
            } else if ("摄像头".equals(item)) {
                drawable = R.drawable.icon_main_shexiangtou;
            } else if ("车辆管理".equals(item)) {
                drawable = R.drawable.icon_main_chezai;
            } else if ("打印机".equals(item)) {
                drawable = R.drawable.icon_main_dayinji;
            }
            Glide.with(context).load(Integer.valueOf(drawable)).error(R.drawable.icon_employee)
                    .diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.iv);
            return convertView;
        }

        class ViewHolder {
            ImageView iv;
            TextView tv_title;
        }
    }

    /**
     * Uses the same tile layout as ItemAdapter but maps "车载GPS" to the vehicle icon and has no
     * fallback icon.
     */
    class ItemAdapter2 extends ArrayAdapter<String> {
        private Context context;

        public ItemAdapter2(Context context, String[] objects) {
            super(context, 0, objects);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_assets_main, parent, false);
                holder = new ViewHolder();
                holder.iv = convertView.findViewById(R.id.iv);
                holder.tv_title = convertView.findViewById(R.id.tv_title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String item = getItem(position);
            holder.tv_title.setText(item);
            // Each branch loads its own icon; a label that matches none leaves the image view
            // showing whatever it held before.
            if ("考勤机".equals(item)) {
                int drawable = R.drawable.icon_main_kaoqinji;
                Glide.with(context).load(Integer.valueOf(drawable)).error(R.drawable.icon_employee)
                        .diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.iv);
            } else if ("摄像头".equals(item)) {
                int drawable = R.drawable.icon_main_shexiangtou;
                Glide.with(context).load(Integer.valueOf(drawable)).error(R.drawable.icon_employee)
                        .diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.iv);
            } else if ("车载GPS".equals(item)) {
                int drawable = R.drawable.icon_main_chezai;
                Glide.with(context).load(Integer.valueOf(drawable)).error(R.drawable.icon_employee)
                        .diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.iv);
            } else if ("打印机".equals(item)) {
                int drawable = R.drawable.icon_main_dayinji;
                Glide.with(context).load(Integer.valueOf(drawable)).error(R.drawable.icon_employee)
                        .diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.iv);
            }
            return convertView;
        }

        class ViewHolder {
            ImageView iv;
            TextView tv_title;
        }
    }
}
