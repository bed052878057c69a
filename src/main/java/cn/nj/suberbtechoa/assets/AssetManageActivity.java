/*
 * Offers four ways into the asset list: search by number, by a goods name picked on another
 * screen, by user, or by scanning a code with the camera. Each text search starts
 * AssetListActivity with a "search_flag" ("1" number, "2" name, "3" user) and a "search_key". The
 * number and user searches can be started from the keyboard's search action or from their icons,
 * and both routes run the same steps. The name is filled in through startActivityForResult with
 * request 601 and is copied back in onActivityResult. A network broadcast receiver is registered
 * in initView and unregistered in onDestroy.
 */
package cn.nj.suberbtechoa.assets;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.SearchEditText;
import cn.nj.suberbtechoa.widget.shebeiscanner.CaptureActivity;

import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

public class AssetManageActivity extends Activity implements View.OnClickListener {
    /**
     * The receiver and filter are created in the constructor, so they already exist when initView
     * registers them and when onDestroy unregisters the same receiver instance.
     */
    NetReceiver mReceiver;
    IntentFilter mFilter;

    private SearchEditText etSrchByNo;
    private SearchEditText etSrchByUser;
    private TextView txtSrchByName;
    private RelativeLayout rllScan;
    ImageView ivSrch1,ivSrch2,ivSrch3;

    public AssetManageActivity() {
        mReceiver = new NetReceiver();
        mFilter = new IntentFilter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects a window feature request made
        // after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_asset_manage);

        initView();
    }

    private void initView() {

        // 注册网络状态广播
        mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // This registration is paired with unregisterReceiver in onDestroy; keep the two in step
        // if the registration moves to another lifecycle method.
        registerReceiver(mReceiver, mFilter);

        ImageView img_back = (ImageView) findViewById(R.id.imgBack);
        img_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AssetManageActivity.this.finish();
            }
        });

        etSrchByNo = (SearchEditText) findViewById(R.id.searchEditText1);

        txtSrchByName = (TextView) findViewById(R.id.searchText2);
        // The name is not typed; tapping this text opens the picker through the searchText2 case
        // in onClick.
        txtSrchByName.setOnClickListener(this);

        etSrchByUser = (SearchEditText) findViewById(R.id.searchEditText3);

        rllScan = (RelativeLayout) findViewById(R.id.rll_scan);

        // Handles only IME_ACTION_SEARCH and returns true for it, so the editor treats the action
        // as consumed; any other action returns false and keeps its default behaviour.
        etSrchByNo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    //搜索实现
                    InputMethodManager imm = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etSrchByNo.getWindowToken(), 0);

                    String strInput = etSrchByNo.getText().toString();

                    // equalsIgnoreCase("") matches only a zero-length string, so input of spaces
                    // is still sent. Empty input shows a toast and returns true, so the action is
                    // consumed without opening the list.
                    if(strInput.equalsIgnoreCase("")){
                        ToastUtils.showToast(getBaseContext(), "搜索内容不能为空！");
                        return true;
                    }

                    Intent it = new Intent(getBaseContext(), AssetListActivity.class);
                    // Flag "1" marks a search by number; the img_search1 case in onClick sends the
                    // same pair.
                    it.putExtra("search_flag","1");
                    it.putExtra("search_key",strInput);
                    startActivity(it);

                    result = true;
                }
                return result;
            }
        });

        // Same steps as the number field, but sends flag "3" with the user text; img_search3 in
        // onClick repeats it.
        etSrchByUser.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    //搜索实现
                    InputMethodManager imm = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etSrchByUser.getWindowToken(), 0);

                    String strInput = etSrchByUser.getText().toString();

                    if(strInput.equalsIgnoreCase("")){
                        ToastUtils.showToast(getBaseContext(), "搜索内容不能为空！");
                        return true;
                    }

                    Intent it = new Intent(getBaseContext(), AssetListActivity.class);
                    it.putExtra("search_flag","3");
                    it.putExtra("search_key",strInput);
                    startActivity(it);

                    result = true;
                }
                return result;
            }
        });

        rllScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for the camera permission each time the scan row is tapped; the result
                // arrives in accept.
                RxPermissions rxPermission = new RxPermissions(AssetManageActivity.this);
                rxPermission.request(Manifest.permission.CAMERA).subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean granted) throws Exception {
                        if (granted) {
                            Intent it = new Intent(getBaseContext(), CaptureActivity.class);
                            startActivity(it);
                        } else {
                            ToastUtils.showToast(AssetManageActivity.this, "请务必允许拍照权限,扫描二维码");
                            // A refusal closes this whole search screen, not just the scan
                            // attempt.
                            finish();
                        }
                    }
                });
            }
        });

        // All three icons share this activity's onClick, which tells them apart by view id.
        ivSrch1 = (ImageView) findViewById(R.id.img_search1);
        ivSrch1.setOnClickListener(this);
        ivSrch2 = (ImageView) findViewById(R.id.img_search2);
        ivSrch2.setOnClickListener(this);
        ivSrch3 = (ImageView) findViewById(R.id.img_search3);
        ivSrch3.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // 取消广播注册
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        String strInput;
        Intent it;
        switch (v.getId()) {

            case R.id.img_search1:
                InputMethodManager imm = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etSrchByNo.getWindowToken(), 0);

                strInput = etSrchByNo.getText().toString();

                if(strInput.equalsIgnoreCase("")){
                    ToastUtils.showToast(getBaseContext(), "搜索内容不能为空！");
                    return;
                }

                it = new Intent(getBaseContext(), AssetListActivity.class);
                it.putExtra("search_flag","1");
                it.putExtra("search_key",strInput);
                startActivity(it);
                break;

            case R.id.img_search2:
                // Reads whatever name the picker last wrote into txtSrchByName and sends it with
                // flag "2".
                String strInput2 = txtSrchByName.getText().toString();

                it = new Intent(getBaseContext(), AssetListActivity.class);
                it.putExtra("search_flag","2");
                it.putExtra("search_key",strInput2);
                startActivity(it);
                break;

            case R.id.img_search3:
                InputMethodManager imm3 = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                imm3.hideSoftInputFromWindow(etSrchByUser.getWindowToken(), 0);

                strInput = etSrchByUser.getText().toString();

                if(strInput.equalsIgnoreCase("")){
                    ToastUtils.showToast(getBaseContext(), "搜索内容不能为空！");
                    return;
                }

                it = new Intent(getBaseContext(), AssetListActivity.class);
                it.putExtra("search_flag","3");
                it.putExtra("search_key",strInput);
                startActivity(it);
                break;

            case R.id.searchText2:
                it = new Intent();
                it.setClass(getBaseContext(), GoodsNameListActivity.class);
                it.putExtra("goods_name",txtSrchByName.getText().toString());
                // Request code 601 is the value onActivityResult checks before taking "goods_name"
                // from the result.
                startActivityForResult(it, 601);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        String strGoodsName;
        // The name is copied only when the request is 601 and the result code is 10001; any other
        // result leaves the shown name as it was.
        if (resultCode == 10001 && requestCode == 601) {

            strGoodsName = data.getStringExtra("goods_name");

            txtSrchByName.setText(strGoodsName);

        }



    }
}
