/*
 * Shows a dialog-styled screen where the current user forwards an approval to a chosen leader and
 * hands the result back to the screen that opened it. The applicant's code comes in as the
 * "empCode" extra, and the user's own name and code are read from the "myuser" preferences.
 * Picking a leader goes through SelectLeaderActivity, and onActivityResult accepts the pick only
 * if it is neither the user nor the applicant. Submitting returns the advice text, leader name and
 * leader code under result code 2000. A connectivity receiver is registered in initView and
 * unregistered in onDestroy, so the two calls must stay paired.
 */
package cn.nj.suberbtechoa.approval;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.apply.SelectLeaderActivity;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.ToastUtils;

public class RelayDialogActivity extends Activity {


    //定义广播接收器
    NetReceiver mReceiver = new NetReceiver();

    //定义意图过滤器
    IntentFilter mFilter = new IntentFilter();

    /**
     * Request code used to launch SelectLeaderActivity; onActivityResult checks for the literal
     * 100 because its parameter hides this field, so both must change together.
     */
    private int requestCode = 100;

    /**
     * Result code the caller receives on submit; cancel finishes without setting a result.
     */
    private int resultCode = 2000;

    /**
     * Code of the accepted leader; stays empty until onActivityResult accepts a pick, and is sent
     * back as "leader_code".
     */
    String gLeaderCode = "";

    /**
     * Current user's code from preferences, used to reject choosing oneself as leader.
     */
    String gPsonCode = "";

    /**
     * Applicant's code passed in by the caller, used to reject forwarding back to the applicant.
     */
    String gEmpCode = "";

    EditText etAdvice;
    TextView txtShenpiPson;
    TextView txtLeaderName;

    RelativeLayout rllSelectLeader; //选择领导
    RelativeLayout rllCancel3;

    RelativeLayout rllSubmit3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_relay_layout);
        gEmpCode = getIntent().getStringExtra("empCode");
        initView();
    }

    private void initView(){
        // Listens for connectivity changes while the dialog is open; the receiver must be
        // unregistered in onDestroy or the activity leaks it.
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mReceiver,mFilter);

        SharedPreferences sp = getSharedPreferences("myuser", Context.MODE_PRIVATE);
        String strUsr = sp.getString("my_employee_name","");
        String strPsonCode = sp.getString("my_user_code","");
        gPsonCode = strPsonCode;
        etAdvice = (EditText)findViewById(R.id.et_shengpi_name);

        txtShenpiPson = (TextView)findViewById(R.id.txt_shengpiren_name);
        txtShenpiPson.setText(strUsr);

        // The leader TextView is empty until a pick is accepted, and submit relies on that
        // emptiness to tell whether a leader was chosen.
        txtLeaderName = (TextView)findViewById(R.id.tv_value_type);
        rllSelectLeader = (RelativeLayout)findViewById(R.id.rll_select_leader);
        rllSelectLeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(getBaseContext(), SelectLeaderActivity.class);
                startActivityForResult(it,requestCode);
            }
        });

        rllCancel3 = (RelativeLayout)findViewById(R.id.rll_cancel);
        rllCancel3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              finish();
            }
        });

        rllSubmit3 = (RelativeLayout)findViewById(R.id.rll_submit);
        rllSubmit3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String strAdvice = etAdvice.getText().toString();
                // An empty advice falls back to the default text from the string resource, so the
                // caller always gets some advice.
                if (strAdvice.equalsIgnoreCase("")){
                    strAdvice =  getResources().getString(R.string.edittext_hini_tongyi);
                }

                String strLeaderName = txtLeaderName.getText().toString();
                // Without a leader the dialog stays open and only shows a toast; the result is set
                // and the dialog closed only in the else branch.
                if (strLeaderName.equalsIgnoreCase("")){
                    ToastUtils.showToast(getBaseContext(),"审核领导不能为空!");
                }else {
                    Intent intent = new Intent();
                    intent.putExtra("pass_advice",strAdvice);
                    intent.putExtra("leader_name",strLeaderName);
                    intent.putExtra("leader_code",gLeaderCode);

                    setResult(resultCode,intent);
                    finish();
                }

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 200 from the leader picker is handled; any other result leaves the
        // current selection unchanged.
        if (requestCode == 100 && resultCode == 200) {

            String strLeaderName = data.getStringExtra("leader_name");
            // keep the previous selection until the new leader is accepted
            String strLeaderCode = data.getStringExtra("leader_code");
            // The user's own code is checked first, then the applicant's; the code and the name
            // are both updated only when the pick passes both checks.
            if (strLeaderCode.equalsIgnoreCase(gPsonCode)){
                ToastUtils.showToast(getBaseContext(),"审批领导不能是申请人，请重新选择!");
            }else {
                if (gEmpCode.equalsIgnoreCase(strLeaderCode)){
                    ToastUtils.showToast(getBaseContext(),"转发人不能是申请发起人，请重新选择!");
                }else {
                    gLeaderCode = strLeaderCode;
                    txtLeaderName.setText(strLeaderName);
                }
            }
        }

    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }
}
