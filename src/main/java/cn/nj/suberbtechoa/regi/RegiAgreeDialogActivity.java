/*
 * Collects the department, employee type and three statistics choices for one pending
 * registration, then posts an employee signing request to the server. Each row opens
 * RegiAgreeListActivity with its own intentType, and onActivityResult uses the returned result
 * code to fill the matching text view and stored id. Submit checks that the department and
 * employee type are filled in, then RegiAgreeSubmit sends them with the fields carried by the
 * launching Intent. When the server reports success, the activity returns resultCode 2000 and
 * closes; a 401 causes one token exchange and one resend.
 */
package cn.nj.suberbtechoa.regi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.ToastUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RegiAgreeDialogActivity extends Activity {

    /**
     * Clickable rows; the first five open the picker, rllCancel closes without a result and
     * rllSubmit sends the form.
     */
    RelativeLayout rrlDepartmentName, rrlEmployeeName, rrlEmployeeType, rllAttendanceStatistics, rrlDailyReport, rrlFieldStatistics, rllCancel, rllSubmit;

    /**
     * Show the chosen values; submit validates and reads these texts, not the stored fields below.
     */
    TextView txtDepartmentName, txtEmployeeName, txtEmployeeType, txtAttendanceStatistics, txtDailyReport, txtFieldStatistics;
    private Dialog progressDialog;//加载dialog
    /**
     * Guards the 401 handling so that one failed submission leads to at most one automatic resend.
     */
    private boolean submitRetried = false;
    /**
     * Listens for connectivity broadcasts from onCreate until onDestroy; the two calls must stay
     * paired or the receiver leaks or unregistering throws.
     */
    NetReceiver mReceiver = new NetReceiver();
    IntentFilter mFilter = new IntentFilter();
    /**
     * Every row uses this same request code, so replies are told apart only by the result code the
     * picker returns, which equals the intentType sent.
     */
    private int requestCode = 100;
    /**
     * Returned to the caller when the server accepts the signing, so the caller can tell success
     * from a cancel.
     */
    private int resultCode = 2000;

    String gLeaderCode = "";
    String gPsonCode = "";

    /**
     * Set from the picker's "id" extra for a department (result 1) and sent as deptId.
     */
    String deptId = "";
    /**
     * Set from the picker's "id" extra for an employee type (result 2) and sent as role.
     */
    String roleId = "";
    String isOutAttdc = "";
    String needReport = "";
    String isCard = "";

    String registerId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be called before setContentView, otherwise Android throws when the window feature
        // is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_regi_agree_layout);

        initView();
    }

    private void initView() {

        // 设置广播接收的网络状态的改变
        mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(mReceiver, mFilter);
        getSharedPreferences("myuser", MODE_PRIVATE);

        txtDepartmentName = (TextView) findViewById(R.id.txt_department_name);
        txtEmployeeName = (TextView) findViewById(R.id.txt_employee_name);
        txtEmployeeType = (TextView) findViewById(R.id.tv_employee_type);
        txtAttendanceStatistics = (TextView) findViewById(R.id.txt_attendance_statistics);
        txtDailyReport = (TextView) findViewById(R.id.txt_daily_report);
        txtFieldStatistics = (TextView) findViewById(R.id.txt_field_statistics_type);

        rrlDepartmentName = (RelativeLayout) findViewById(R.id.rll_depart_name);
        rrlEmployeeName = (RelativeLayout) findViewById(R.id.rll_employee_name);
        rrlEmployeeType = (RelativeLayout) findViewById(R.id.rrl_employee_type);
        rllAttendanceStatistics = (RelativeLayout) findViewById(R.id.rll_attendance_statistics);
        rrlDailyReport = (RelativeLayout) findViewById(R.id.rll_daily_report);
        rrlFieldStatistics = (RelativeLayout) findViewById(R.id.rll_field_statistics);
        rllCancel = (RelativeLayout) findViewById(R.id.rll_cancel);
        rllSubmit = (RelativeLayout) findViewById(R.id.rll_submit);
        //部门
        rrlDepartmentName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the department picker gets enterpriseId, because it loads that enterprise's
                // departments from the server.
                Intent it = new Intent(getBaseContext(), RegiAgreeListActivity.class);
                it.putExtra("intentType", 1);
                it.putExtra("enterpriseId", getIntent().getStringExtra("enterpriseId"));
                startActivityForResult(it, requestCode);
            }
        });
        //员工类型
        rrlEmployeeType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The types 2 to 5 pickers need no extras; type 2 loads roles and types 3 to 5
                // show fixed lists.
                Intent it = new Intent(getBaseContext(), RegiAgreeListActivity.class);
                it.putExtra("intentType", 2);
                startActivityForResult(it, requestCode);
            }
        });
        //考勤统计
        rllAttendanceStatistics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(getBaseContext(), RegiAgreeListActivity.class);
                it.putExtra("intentType", 3);
                startActivityForResult(it, requestCode);
            }
        });
        //日报统计
        rrlDailyReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(getBaseContext(), RegiAgreeListActivity.class);
                it.putExtra("intentType", 4);
                startActivityForResult(it, requestCode);
            }
        });
        //外勤统计
        rrlFieldStatistics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(getBaseContext(), RegiAgreeListActivity.class);
                it.putExtra("intentType", 5);
                startActivityForResult(it, requestCode);
            }
        });
        rllCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing without setResult gives the caller RESULT_CANCELED.
                finish();
            }
        });
        //确定按钮
        rllSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //部门名称
                String deptName = txtDepartmentName.getText().toString();
                // The department and employee type are required and are checked in that order, so
                // only the first missing one is reported per tap.
                if (deptName.equalsIgnoreCase("")) {
                    ToastUtils.showToast(getBaseContext(), "部门不能为空!");
                } else {
                    //员工名称
                    String strLeaderName = txtEmployeeName.getText().toString();
                    //员工类型
                    String strEmployeeType = txtEmployeeType.getText().toString();
                    if (strEmployeeType.equalsIgnoreCase("")) {
                        ToastUtils.showToast(getBaseContext(), "员工类型不能为空!");
                    } else {
                        // The "my_user_id" preference is sent as loginerId, with "" when it was
                        // never saved.
                        SharedPreferences sp = getSharedPreferences("myuser", MODE_PRIVATE);
                        // The employee name text goes out as workNumber, and unset fields go out
                        // as empty strings. Each statistics flag is "1" unless its text contains
                        // "不参与", in which case it is "0". Field statistics goes to isOutAttdc,
                        // daily report to needReport and attendance to isCard.
                        RegiAgreeSubmit(getIntent().getStringExtra("enterpriseId"), deptId, roleId, strLeaderName, getIntent().getStringExtra("chineseName"), getIntent().getStringExtra("sex"), getIntent().getStringExtra("mobile"), getIntent().getStringExtra("email"), "", getIntent().getStringExtra("entryDate"), getIntent().getStringExtra("birthplace"), "", "", "",
                                "", "123456", "", "", "", "", "", txtFieldStatistics.getText().toString().contains("不参与") ? "0" : "1",
                                txtDailyReport.getText().toString().contains("不参与") ? "0" : "1",
                                txtAttendanceStatistics.getText().toString().contains("不参与") ? "0" : "1", sp.getString("my_user_id", ""),
                                getIntent().getStringExtra("registerId"));
                    }
                }
            }
        });

    }


    //员工签约
    private void RegiAgreeSubmit(String enterpriseId, String deptId, String role, String jobNumber, String chineseName, String sex,
                                 String mobile, String email, String address, String entryDate, String birthplace, String birthday,
                                 String status, String cardNo, String dutyId, String password, String img, String sign, String empRemark, String remark,
                                 String leaveDutyTime, String isOutAttdc, String needReport, String isCard, String loginerId, String registerId) {
        AsyncHttpUtils client = new AsyncHttpUtils(this);
        // Posts form parameters to the registerEmp endpoint under the base path from ContentLink.
        String url = ContentLink.URL_PATH + "/phone/registerEmp.action";
        RequestParams params = new RequestParams();
        params.put("enterpriseId", enterpriseId);
        params.put("deptId", deptId);
        params.put("role", role);
        params.put("workNumber", jobNumber);
        params.put("chineseName", chineseName);
        params.put("sex", sex);
        params.put("mobile", mobile);
        params.put("email", email);
        params.put("address", address);
        params.put("entryDate", entryDate);
        params.put("birthplace", birthplace);
        params.put("birthday", birthday);
        params.put("status", status);
        params.put("cardNo", cardNo);
        params.put("dutyId", dutyId);
        params.put("password", password);
        params.put("img", img);
        params.put("sign", sign);
        params.put("empRemark", empRemark);
        params.put("remark", remark);
        params.put("leaveDutyTime", leaveDutyTime);
        params.put("isOutAttdc", isOutAttdc);
        params.put("needReport", needReport);
        params.put("isCard", isCard);
        params.put("loginerId", loginerId);
        params.put("registerId", registerId);
        // The handler runs on the main thread, so it can dismiss dialogs, show toasts and finish
        // the activity directly.
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                //隐藏Loading
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // After a 401 the token is exchanged and the same fields are posted again, once. A
                // second 401 in a row is not resent.
                if (statusCode == 401 && !submitRetried) {
                    // Set before the resend so that a 401 on the resend reaches the else branch,
                    // which stops and resets the guard.
                    submitRetried = true;
                    // The token exchange is started before the resend, which reuses every argument
                    // unchanged.
                    AsyncHttpUtils.ExchangeToken(RegiAgreeDialogActivity.this);
                    RegiAgreeSubmit(enterpriseId, deptId, role, jobNumber, chineseName, sex, mobile, email, address, entryDate, birthplace, birthday, status, cardNo,
                            dutyId, password, img, sign, empRemark, remark, leaveDutyTime, isOutAttdc, needReport, isCard, loginerId, registerId);
                } else {
                    // Reset so that a later manual tap on submit may again retry once after a 401.
                    submitRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Any success clears the retry guard, including the success of a resend.
                submitRetried = false;
                // Other 2xx codes fall through silently, leaving the dialog open.
                if (statusCode == 200) {
                    //隐藏Loading
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // Decoded with the platform default charset.
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        // If the "success" key is missing, getBoolean throws; the JSONException is
                        // only printed, so the dialog stays open with no message.
                        Boolean return_status = jsonObject.getBoolean("success");
                        if (return_status) {

                            Intent intent = new Intent();
                            setResult(resultCode, intent);
                            finish();
                        } else {
                            // When the server rejects the signing, its "message" is shown and the
                            // dialog stays open so the user can change the choices.
                            String message = jsonObject.getString("message");
                            ToastUtils.showToast(RegiAgreeDialogActivity.this, message);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        });
    }


    //回调
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Data is null when the picker was left with back or its back icon, so nothing changes.
        if (data != null) {
            String value = data.getStringExtra("value");
            // Example: choosing a department returns result 1 with "value" as its name and "id" as
            // its code, which fill txtDepartmentName and deptId.
            if (resultCode == 1) {//部门
                txtDepartmentName.setText(value);
                deptId = data.getStringExtra("id");
            } else if (resultCode == 2) {//员工类型
                txtEmployeeType.setText(value);
                roleId = data.getStringExtra("id");
            } else if (resultCode == 3) {//考勤统计
                // For the statistics lists, only the display text comes back; there is no id.
                txtAttendanceStatistics.setText(value);
                isOutAttdc = value;
            } else if (resultCode == 4) {//日报统计
                txtDailyReport.setText(value);
                needReport = value;
            } else if (resultCode == 5) {//外勤统计
                txtFieldStatistics.setText(value);
                isOutAttdc = value;
            }

        }

    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, matching the registerReceiver call in initView.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }
}
