/*
 * Shows and edits the signed-in employee's profile. The user code read from the myuser preferences
 * drives an employeeDetail request, and its JSON fills the head image, name, enterprise,
 * department, job number, phone, email, remark and signature views. Tapping the signature or
 * remark row opens EmpInfoInputActivity; its 601 result is written into the view and posted at
 * once through SaveData together with the other editable fields. A new head image is cropped,
 * compressed, shown, written to a per-user file and uploaded, and the returned path is then saved
 * by a chained SaveData. Each of the three requests retries once after a 401 by exchanging the
 * token, and each tracks this with its own flag.
 */
package cn.nj.suberbtechoa.my;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.BaseActivity;
import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.utils.AndroidUtils;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.PhotoUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.CircleImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalSettingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Registered for connectivity changes in initView and unregistered in onDestroy. The two calls
     * must stay paired: unregistering a receiver that was never registered throws
     * IllegalArgumentException.
     */
    NetReceiver mReceiver = new NetReceiver();
    IntentFilter mFilter = new IntentFilter();

    CircleImageView imgHead;
    TextView txtUsrName;
    TextView txtDept;
    TextView txtWorkNumber;
    TextView txtTel;
    RelativeLayout rllTel;
    TextView txtEmail;
    RelativeLayout rllEmail;
    TextView txtBeizhu;
    RelativeLayout rllBeizhu;
    TextView txtEnterprise;
    RelativeLayout rllOK;

    private RelativeLayout layout_type2;
    private TextView tv_info,tv_qm;
    private ImageView iv_qm;
    /**
     * One-shot retry guards, one per request type. A guard is set when a 401 triggers a token
     * exchange and re-send, and cleared on success or on the next failure, so a later 401 can
     * retry again.
     */
    private boolean initRetried = false;
    private boolean saveRetried = false;
    private boolean uploadImgRetried = false;
    /**
     * Employee code from preferences, empty when none is stored. It is sent as the code parameter
     * of the detail and save requests.
     */
    String gUsrCode = "";
    /**
     * Server path of the uploaded head image. It stays empty until an upload succeeds, and
     * SaveData leaves out the img parameter while it is empty.
     */
    String gImgPath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView; requesting a window feature after content is added
        // throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_personal_setting);

        initView();
    }

    private void initView() {
        mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(mReceiver, mFilter);

        //读取共享文件
        SharedPreferences settings = getSharedPreferences("myuser", MODE_PRIVATE);
        // A missing key yields an empty string, which is still posted as the code.
        String strUsrCode = settings.getString("my_user_code", "");
        gUsrCode = strUsrCode;

        ImageView img_back = findViewById(R.id.imgBack);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        layout_type2 = findViewById(R.id.layout_type2);
        tv_info = findViewById(R.id.tv_info);
        tv_qm = findViewById(R.id.tv_qm);
        iv_qm = findViewById(R.id.iv_qm);
        iv_qm.setOnClickListener(this);
        imgHead = findViewById(R.id.img_head);
        imgHead.setOnClickListener(this);

        txtUsrName = findViewById(R.id.tv_usr_name);
        txtEnterprise = findViewById(R.id.tv_enterprise);
        txtDept = findViewById(R.id.tv_dept);
        txtWorkNumber = findViewById(R.id.tv_work_no);
        rllTel = findViewById(R.id.rll_contact);
        txtTel = findViewById(R.id.tv_contact);
        rllBeizhu = findViewById(R.id.rll_beizhu);
        rllBeizhu.setOnClickListener(this);

        txtBeizhu = findViewById(R.id.tv_beizhu);
        rllEmail = findViewById(R.id.rll_email);
        txtEmail = findViewById(R.id.tv_email);

        rllOK = findViewById(R.id.rll_ok);
        rllOK.setOnClickListener(this);

        // Loading starts only after every view is bound, because the response handler writes into
        // them.
        InitData(strUsrCode);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.img_head:
                setPicDialog(this, "设置个人头像");
                break;
            case R.id.iv_qm://打开输入窗口
                Intent it0 = new Intent(this, EmpInfoInputActivity.class);
                // Type "1" marks the signature edit, prefilled with the current text; request code
                // 501 routes the reply back in onActivityResult.
                it0.putExtra("input_type", "1");
                it0.putExtra("input_data", tv_qm.getText().toString());
                startActivityForResult(it0, 501);
                break;
            case R.id.rll_beizhu://打开输入窗口
                Intent it2 = new Intent(this, EmpInfoInputActivity.class);
                it2.putExtra("input_type", "3");
                it2.putExtra("input_data", txtBeizhu.getText().toString());
                startActivityForResult(it2, 503);
                break;
            case R.id.rll_ok:
                // The confirm row re-sends the current texts. The image path is included only if
                // an upload has already set gImgPath.
                String strSign = tv_qm.getText().toString();
                String strPhone = txtTel.getText().toString();
                String strBeizhu = txtBeizhu.getText().toString();
                SaveData(gUsrCode, gImgPath, strSign, strPhone, strBeizhu);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the photo flow depends on RESULT_OK (-1). The 501–503 checks below run separately
        // because the input screen answers with 601.
        if (resultCode == Activity.RESULT_OK) {
            Uri pickedUri = null;
            boolean pickedFromCapture = false;
            //处理结果
            switch (requestCode) {
                case 1001:
                case 1002:
                    // With no Uri in the reply, the image is taken to be a capture already written
                    // to mTempPhotoUri; otherwise the Uri points at a picked image.
                    if (data == null || data.getData() == null) {
                        pickedUri = mTempPhotoUri;
                        pickedFromCapture = true;
                    } else {
                        pickedUri = data.getData();
                        Log.i("<<", "uri=" + data.getData());
                        pickedFromCapture = false;
                    }
                    Uri uri;
                    uri = pickedUri;
                    if (pickedFromCapture) {
                        uri = pickedUri;
                    } else {
                        // A picked image is copied into mTempPhotoUri, so the crop always reads
                        // from the same place. If the source cannot be read, only a log line is
                        // written and the crop still runs on the temp Uri.
                        uri = mTempPhotoUri;
                        try {
                            PhotoUtils.savePhotoFromUriToUri(this, pickedUri, uri, false);
                        } catch (SecurityException e) {
                            Log.d("<<", "Did not have read-access to uri : " + pickedUri);
                        }
                    }
                    // The cropped output goes to mCroppedPhotoUri, and its reply comes back under
                    // request code 1003.
                    doCropPhoto(uri, mCroppedPhotoUri);
                    break;
                case 1003:
                    // The crop reply falls back to mCroppedPhotoUri when it carries no Uri.
                    if (data == null || data.getData() == null) {
                        pickedUri = mCroppedPhotoUri;
                    } else {
                        pickedUri = data.getData();
                    }
                    try {
                        // The temporary copy is removed before decoding, since only the cropped
                        // image is needed from here on.
                        getContentResolver().delete(mTempPhotoUri, null, null);
                        Bitmap newbitmap = PhotoUtils.getBitmapFromUri(this, pickedUri);
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        // JPEG at quality 75. The same bytes feed the preview and the file written
                        // below.
                        newbitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
                        byte[] imgBytes = out.toByteArray();

                        // The preview is loaded from memory, so it appears before the upload
                        // finishes. default_head_icon is shown if decoding fails.
                        Glide.with(this)
                            .load(imgBytes)
                            .error(R.drawable.default_head_icon)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(imgHead);

                        InputStream sbs = new ByteArrayInputStream(out.toByteArray());
                        // Writes the bytes to the per-user path; the same path is read back below
                        // as the File to upload.
                        AndroidUtils.inputstreamtofile(sbs, AndroidUtils.getImgPath(this, gUsrCode));

                        //执行上传
                        String picPath = AndroidUtils.getImgPath(this, gUsrCode);
                        Log.v("ttt", picPath);
                        File f = new File(picPath);
                        // A missing file is only logged, and the upload is attempted anyway.
                        if(!f.exists()){
                            Log.v("ttt", "文件不存在");
                        }

                        UploadImgData(f);
                    } catch (Exception e) {
                        ToastUtils.showToast(this, R.string.fileNotFoundText);
                    }
                    break;
                default:
                    break;
            }
        }

        // Each 601 reply copies the content extra into its view. All three editable fields are
        // then saved together, so one edit re-sends signature, phone and remark.
        if (requestCode == 501 && resultCode == 601) {//签名
            String strCnt = data.getStringExtra("content");
            tv_qm.setText(strCnt);
            SaveData(gUsrCode, gImgPath, tv_qm.getText().toString(), txtTel.getText().toString(), txtBeizhu.getText().toString());
        }
        if (requestCode == 502 && resultCode == 601) {//联系方式
            String strCnt = data.getStringExtra("content");
            txtTel.setText(strCnt);
            SaveData(gUsrCode, gImgPath, tv_qm.getText().toString(), txtTel.getText().toString(), txtBeizhu.getText().toString());
        }
        if (requestCode == 503 && resultCode == 601) {//备注
            String strCnt = data.getStringExtra("content");
            txtBeizhu.setText(strCnt);
            SaveData(gUsrCode, gImgPath, tv_qm.getText().toString(), txtTel.getText().toString(), txtBeizhu.getText().toString());
        }
    }

    /**
     * Posts the code to employeeDetail.action and copies the root object's fields into the views
     * when result matches the compared code. optString turns a JSON null into the text "null", and
     * the checks below show that case as empty text.
     */
    private void InitData(final String parmUsrCode) {
        AsyncHttpUtils client = new AsyncHttpUtils(this);

        String url = ContentLink.URL_PATH +"/phone/employeeDetail.action";
        RequestParams params = new RequestParams();
        params.put("code", parmUsrCode);
        client.post(url, params,new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                //过时token重新获取并执行
                if (statusCode==401 && !initRetried) {
                    initRetried = true;
                    AsyncHttpUtils.ExchangeToken(PersonalSettingActivity.this);
                    InitData(parmUsrCode);
                } else {
                    initRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                initRetried = false;
                if(statusCode==200) {
                    String retData = new String(responseBody);
                    try {
                        //解析返回数据
                        JSONObject jsonObject = new JSONObject(retData);
                        //执行成功状态
                        String return_status = jsonObject.getString("result");
                        if (return_status.equalsIgnoreCase("10000001")) {
                            // If root is absent, optJSONObject returns null. The resulting
                            // exception is caught below and the views stay unchanged.
                            JSONObject jsonRootObj = jsonObject.optJSONObject("root");
                            String strHeadImgUrl = jsonRootObj.optString("img");
                            String strUsrName = jsonRootObj.optString("chineseName");
                            String strQianMing = jsonRootObj.optString("sign");
                            String strEnterPrise = jsonRootObj.optString("enterpriseName");
                            String strDept = jsonRootObj.optString("deptName");
                            String strWorkNumber = jsonRootObj.optString("jobNumber");
                            String strPhone = jsonRootObj.optString("mobile");
                            String strBeizhu = jsonRootObj.optString("emp_remark");
                            String strEmail = jsonRootObj.optString("email");

                            //使用Glide加载并显示图像
                            if (!strHeadImgUrl.equalsIgnoreCase("null")) {
                                // The server returns a relative path, so it is prefixed with
                                // URL_PATH. icon_employee is shown if loading fails.
                                strHeadImgUrl = ContentLink.URL_PATH + strHeadImgUrl;
                                Glide.with(PersonalSettingActivity.this)
                                        .load(strHeadImgUrl)
                                        .error(R.drawable.icon_employee)
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .into(imgHead);
                            }

                            if (strUsrName.equalsIgnoreCase("null")) {
                                txtUsrName.setText("");
                            } else {
                                txtUsrName.setText(strUsrName);
                            }
                            if (strQianMing.equalsIgnoreCase("null")) {
                                tv_qm.setText("");
                            } else {
                                tv_qm.setText(strQianMing);
                            }
                            if (strEnterPrise.equalsIgnoreCase("null")) {
                                txtEnterprise.setText("");
                            } else {
                                txtEnterprise.setText(strEnterPrise);
                            }
                            if (strDept.equalsIgnoreCase("null")) {
                                txtDept.setText("");
                            } else {
                                txtDept.setText(strDept);
                            }
                            if (strWorkNumber.equalsIgnoreCase("null")) {
                                txtWorkNumber.setText("");
                            } else {
                                txtWorkNumber.setText(strWorkNumber);
                            }
                            // Department and job number are joined with two spaces. For example,
                            // "Sales" and "A12" give "Sales  A12", and two nulls give just the two
                            // spaces.
                            tv_info.setText((strDept.equalsIgnoreCase("null")?"":strDept)+"  "+(strWorkNumber.equalsIgnoreCase("null")?"":strWorkNumber));
                            if (strPhone.equalsIgnoreCase("null")) {
                                txtTel.setText("");
                            } else {
                                txtTel.setText(strPhone);
                            }
                            if (strBeizhu.equalsIgnoreCase("null")) {
                                txtBeizhu.setText("");
                            } else {
                                txtBeizhu.setText(strBeizhu);
                            }
                            if (strEmail.equalsIgnoreCase("null")) {
                                txtEmail.setText("");
                            } else {
                                txtEmail.setText(strEmail);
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
     * Posts code, sign, tel and remark to employeeSave.action. img is added only for a non-empty
     * path, so requests made before any upload carry no img.
     */
    private void SaveData(final String parmUsrCode, final String parmImagePath,
                          final String parmSign, final String parmPhone, final String parmBeizhu) {
        AsyncHttpUtils client = new AsyncHttpUtils(this);

        String url = ContentLink.URL_PATH +"/phone/employeeSave.action";
        RequestParams params = new RequestParams();
        params.put("code", parmUsrCode);
        if(!parmImagePath.equalsIgnoreCase("")) {
            params.put("img", parmImagePath);
        }
        params.put("sign", parmSign);
        params.put("tel", parmPhone);
        params.put("remark", parmBeizhu);
        client.post(url, params,new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                //过时token重新获取并执行
                if (statusCode==401 && !saveRetried) {
                    saveRetried = true;
                    AsyncHttpUtils.ExchangeToken(PersonalSettingActivity.this);
                    SaveData(parmUsrCode, parmImagePath, parmSign, parmPhone, parmBeizhu);
                } else {
                    saveRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                saveRetried = false;
                if(statusCode==200) {
                    String retData = new String(responseBody);
                    try {
                        //解析返回数据
                        JSONObject jsonObject = new JSONObject(retData);
                        //执行成功状态
                        String return_status = jsonObject.getString("result");
                        String return_info = jsonObject.getString("message");
                        // A non-matching result shows the server's message, while success stays
                        // silent. A response without message throws in getString and is only
                        // logged, so no toast appears.
                        if (!return_status.equalsIgnoreCase("10000001")) {
                            ToastUtils.showToast(PersonalSettingActivity.this, return_info);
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
     * Sends the file as the multipart field file to app_file_up.action. On a matching result it
     * stores the returned path and chains SaveData, so the profile record is posted only after the
     * upload.
     */
    private void UploadImgData(final File parmFile) {
        AsyncHttpUtils client = new AsyncHttpUtils(this);

        String url = ContentLink.URL_PATH +"/phone/app_file_up.action";
        RequestParams params = new RequestParams();
        // If the file is absent, put throws FileNotFoundException. This is only logged, and the
        // request is still posted without the file.
        try {
            params.put("file", parmFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        client.post(url, params,new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                //过时token重新获取并执行
                if (statusCode==401 && !uploadImgRetried) {
                    uploadImgRetried = true;
                    AsyncHttpUtils.ExchangeToken(PersonalSettingActivity.this);
                    UploadImgData(parmFile);
                } else {
                    uploadImgRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                uploadImgRetried = false;
                if(statusCode==200) {
                    String retData = new String(responseBody);
                    try {
                        //解析返回数据
                        JSONObject jsonObject = new JSONObject(retData);
                        //执行成功状态
                        String return_status = jsonObject.getString("result");
                        String return_info = jsonObject.getString("message");
                        if (return_status.equalsIgnoreCase("10000001")) {
                            // optString yields an empty string when path is absent, and SaveData
                            // then leaves out img.
                            gImgPath = jsonObject.optString("path");
                            SaveData(gUsrCode, gImgPath, tv_qm.getText().toString(), txtTel.getText().toString(), txtBeizhu.getText().toString());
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
}
