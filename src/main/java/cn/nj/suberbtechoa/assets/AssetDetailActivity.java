/*
 * Shows one asset passed in through the launching Intent, lets a user whose module level is 1
 * switch the fields to editable, and posts the edited values back to the server. initView copies
 * the Intent extras into the EditTexts and sets the edit button's visibility. onClick moves from
 * view mode to edit mode and, on save, reads every field and calls SavaData. SavaData posts the
 * non-empty fields together with the PK_ID from the Intent, and it closes the screen when the
 * server's result matches the value it checks. mTokenRetried is shared by the save click and the
 * failure handler, so one press leads to at most one token exchange and resend.
 */
package cn.nj.suberbtechoa.assets;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.main.fragment.MainFragment;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.ToastUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AssetDetailActivity extends Activity implements View.OnClickListener
{
    private RelativeLayout btn_print;
    RelativeLayout rllEdit;
    RelativeLayout rllSave;

    EditText etGoodsName;
    EditText etGoodsNumber;
    EditText etGoodsOwner;
    EditText etBeizhu;
    EditText etGoodsQRCode;
    EditText etUseCondition;

    /**
     * Listens for connectivity changes. It is registered in initView and must be unregistered in
     * onDestroy, so the two calls stay paired for the life of the activity.
     */
    NetReceiver mReceiver = new NetReceiver();
    IntentFilter mFilter = new IntentFilter();

    private  int iEmployeeRoleID = 0;

    /**
     * Primary key of the shown asset, taken from the "pk_id" extra. Every save sends it as PK_ID
     * so the server knows which record to update.
     */
    String gPkID = "";

    /**
     * Cleared on each save click and set by the first 401. A second 401 for the same click is then
     * only logged and does not trigger another token exchange.
     */
    private boolean mTokenRetried = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_asset_detail);
        initView();
    }

    private void initView()
    {
        // The filter has to carry the connectivity action before registerReceiver is called, or
        // the receiver gets no network broadcasts.
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mReceiver, mFilter);

        getSharedPreferences("myuser", MODE_PRIVATE);

        // Reads the level for module "03", function "0303". An empty string leaves the level at
        // -1, which matches none of the branches below, so the layout's own visibility for the
        // edit button stays in effect.
        String strTmp = MainFragment.getModuleFunLev(this,"03","0303");
        int iEmployeeRoleID = -1;
        if(!strTmp.equalsIgnoreCase("")){
            iEmployeeRoleID = Integer.parseInt(strTmp);
        }


        Intent i = getIntent();
        String strPKId = i.getStringExtra("pk_id");
        // Kept in the field because onClick runs later and needs the key for the save request.
        gPkID = strPKId;
        String strGoodsName = i.getStringExtra("goods_name");
        String strGoodsNumber = i.getStringExtra("goods_number");
        String strGoodsOwner = i.getStringExtra("goods_owner");
        String strGoodsUseConditon = i.getStringExtra("goods_use_condition");
        String strBeizhu = i.getStringExtra("goods_beizhu");
        String strQrCode = i.getStringExtra("goods_qrcode");

        ImageView img_back = (ImageView)this.findViewById(R.id.imgBack);
        img_back.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                finish();
            }});

        rllEdit = (RelativeLayout) this.findViewById(R.id.rl_edit);
        rllEdit.setOnClickListener(this);
        rllSave = (RelativeLayout) this.findViewById(R.id.rll_ok);
        rllSave.setOnClickListener(this);

        etGoodsName = (EditText) this.findViewById(R.id.et_goods_name);
        etGoodsNumber = (EditText) this.findViewById(R.id.et_goods_number);
        etGoodsOwner = (EditText) this.findViewById(R.id.et_goods_owner);
        etGoodsQRCode = (EditText) this.findViewById(R.id.et_goods_qrcode);
        etUseCondition = (EditText) this.findViewById(R.id.et_use_condition);

        etBeizhu = (EditText) this.findViewById(R.id.et_checkin_beizhu);

        btn_print = (RelativeLayout) this.findViewById(R.id.btn_print);
        btn_print.setOnClickListener(this);


        etGoodsName.setText(strGoodsName);
        etGoodsNumber.setText(strGoodsNumber);
        etGoodsOwner.setText(strGoodsOwner);
        etGoodsQRCode.setText(strQrCode);
        // The text is shown as plain text so line breaks and markup characters survive an edit.
        etUseCondition.setText(strGoodsUseConditon);
        // The remark box is filled only when the extra is not the text "null". For example, an
        // asset with no remark whose list entry holds "null" opens with an empty remark field
        // instead of the word.
        if (!strBeizhu.equalsIgnoreCase("null"))
        {
            etBeizhu.setText(strBeizhu);
        }

        // Level 1 shows the edit button and levels 2 and 3 hide it. For example, a stored level of
        // "2" parses to 2 and hides the button, so the fields stay read-only.
        if(iEmployeeRoleID == 1) {
            rllEdit.setVisibility(View.VISIBLE);
        }else if ((iEmployeeRoleID == 2)||(iEmployeeRoleID == 3)){
            rllEdit.setVisibility(View.GONE);

        }

        // The print button is hidden whatever the level, and entering edit mode hides it again.
        btn_print.setVisibility(View.GONE);


    }

    @Override
    public void onClick(View v) {
        switch(v.getId())
        {


            // Edit mode swaps the edit button for the save button and enables all six fields.
            // Nothing switches them back here, because a successful save closes the screen.
            case R.id.rl_edit:
                btn_print.setVisibility(View.GONE);
                rllEdit.setVisibility(View.GONE);
                rllSave.setVisibility(View.VISIBLE);

                etGoodsName.setEnabled(true);
                etGoodsNumber.setEnabled(true);
                etGoodsOwner.setEnabled(true);
                etGoodsQRCode.setEnabled(true);
                etUseCondition.setEnabled(true);
                etBeizhu.setEnabled(true);
                break;
            // Save reads the current text of all six fields and clears the retry flag, so each
            // press may make one token exchange of its own.
            case R.id.rll_ok:
            {
                String strGoodsName = etGoodsName.getText().toString();
                String strGoodsNumber = etGoodsNumber.getText().toString();
                String strGoodsOwner = etGoodsOwner.getText().toString();
                String strUseConditon = etUseCondition.getText().toString();
                String strBeizhu = etBeizhu.getText().toString();
                String strQrCode = etGoodsQRCode.getText().toString();
                mTokenRetried = false;
                SavaData(gPkID, strGoodsName, strGoodsNumber, strGoodsOwner,
                        strUseConditon, strBeizhu, strQrCode);

            }
                break;

            // A blank or whitespace-only code shows a toast and returns. Any other code falls
            // through to break, and nothing more happens in this method.
            case R.id.btn_print:
            {
                final String code = etGoodsQRCode.getText().toString().trim();
                if("".equals(code)){
                    ToastUtils.showToast(this, "无法生成二维码！");
                    return;
                }

                break;
            }
            default:
                break;
        }
    }


    /**
     * Posts the asset update and closes the activity on success. An empty parameter is left out of
     * the request rather than sent as an empty value, so clearing a field in the form sends
     * nothing for it.
     */
    private void SavaData(final String parmPkID, final String parmName, final String parmNuber, final String parmUser,
                         final String parmUse, final String parmBeizhu, final String parmQrCode)
    {
        AsyncHttpUtils client = new AsyncHttpUtils(this);
        String url = ContentLink.URL_PATH + "/phone/updateThings.action";




        RequestParams params = new RequestParams();
        // PK_ID is the one parameter that is always sent, even when it is empty.
        params.put("PK_ID", parmPkID);
        if (!parmName.equalsIgnoreCase(""))
        {
            params.put("tName", parmName);
        }

        if(!parmNuber.equalsIgnoreCase("")){
            params.put("tNumber", parmNuber);
        }
        if(!parmUser.equalsIgnoreCase("")){
            params.put("tUser", parmUser);
        }
        if(!parmUse.equalsIgnoreCase("")){
            params.put("tUse", parmUse);
        }
        if(!parmBeizhu.equalsIgnoreCase("")){
            params.put("tRemark", parmBeizhu);
        }
        if(!parmQrCode.equalsIgnoreCase("")){
            params.put("tCode", parmQrCode);
        }


        // These copies hold the original arguments so the 401 handler can repeat the call with
        // exactly the same values.
        final String finalPkId = parmPkID;
        final String finalStrGoodsName = parmName;
        final String finalStrGoodsNumber = parmNuber;
        final String finalStrGoodsOwner = parmUser;
        final String finalStrUseConditon = parmUse;
        final String finalStrBeizhu = parmBeizhu;
        final String finalStrQrCode = parmQrCode;

        client.post(url, params, new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
            {
                // Only a 200 response is parsed. Any other status that reaches onSuccess is
                // ignored, and the screen stays open.
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.getString("result");
                        jsonObject.getString("message");
                        // Only this result value finishes the activity. Any other result, a
                        // missing "result" or "message" key, or unparsable JSON leaves the screen
                        // open with the edits in place and only a stack trace logged.
                        if (return_status.equalsIgnoreCase("10000001"))
                        {

                            finish();

                        }


                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
            {
                // Every failure is logged. Failures other than the first 401 for a click end here,
                // with no message shown to the user.
                error.printStackTrace();

                // The first 401 of a save triggers a token exchange followed by one fresh save
                // with the same values.
                if(statusCode == 401 && !mTokenRetried){
                    mTokenRetried = true;
                    AsyncHttpUtils.ExchangeToken(AssetDetailActivity.this);
                    SavaData(finalPkId, finalStrGoodsName, finalStrGoodsNumber, finalStrGoodsOwner, finalStrUseConditon, finalStrBeizhu, finalStrQrCode);
                }

            }
        });

    }


    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in initView. super.onDestroy runs afterwards.
        this.unregisterReceiver(mReceiver);
        super.onDestroy();
    }


}
