/*
 * Shows one customer visit record read-only. The SelectValue passed as the "data" extra supplies
 * the visitor, date, visit type, content, result, address, remark, customer, images and files, and
 * the add-image and add-file buttons are hidden. onCreate takes the lists from the record,
 * initView finds the views, and initData fills them before asking the server for the visit detail
 * by its pkId. That request does not change the screen: when the server's result code is
 * "10000001" it sends the "customer.broadcast.action" broadcast. A 401 reply triggers one token
 * exchange and one resend.
 */
package cn.nj.suberbtechoa.customer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.file.adapter.FileAdapter;
import cn.nj.suberbtechoa.file.adapter.ImageAdapter;
import cn.nj.suberbtechoa.model.Filepaths;
import cn.nj.suberbtechoa.model.SelectValue;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.widget.CircleImageView;
import cn.nj.suberbtechoa.widget.MyListView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class BaiFangDetailActivity extends Activity implements View.OnClickListener{
    private ImageView imgBack;
    private CircleImageView img_head;
    private TextView txt_usr_name;
    private  TextView txt_date;
    private TextView baifang_type;
    private TextView content;
    private TextView result;
    private TextView address;
    private TextView remark;
    private CircleImageView img_head2;
    private TextView txt_company;
    private TextView txt_customer;
    private GridView gv;
    private MyListView lv;
    private RelativeLayout add_image,add_file;
    //文件
    private FileAdapter fileAdapter;
    private List<Filepaths> fileList;
    //图片
    private ImageAdapter imageAdapter;
    private List<Filepaths> imageList;
    private SelectValue sv;
    /**
     * This is set while a resend after a 401 is in flight, so a second 401 in a row is not resent.
     * Any success or other failure clears it.
     */
    private boolean initRetried = false;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.baifang_detail_activity);
        // Both lists start empty, so the adapters get a list even when the record carries none.
        imageList=new ArrayList<Filepaths>();
        fileList=new ArrayList<Filepaths>();
        // The record under "data" is required, since every step below reads it.
        sv = (SelectValue) getIntent().getSerializableExtra("data");
        if (sv.getImgList()!=null){
            imageList=sv.getImgList();
        }
        if (sv.getFileList()!=null){
            fileList=sv.getFileList();
        }
        initView();
    }

    private void initView() {
        imgBack= (ImageView) findViewById(R.id.imgBack);
        imgBack.setOnClickListener(this);
        img_head= (CircleImageView) findViewById(R.id.img_head);
        txt_usr_name= (TextView) findViewById(R.id.txt_usr_name);
        txt_date= (TextView) findViewById(R.id.txt_date);
        baifang_type= (TextView) findViewById(R.id.baifang_type);
        content= (TextView) findViewById(R.id.content);
        result= (TextView) findViewById(R.id.result);
        address= (TextView) findViewById(R.id.address);
        remark= (TextView) findViewById(R.id.remark);
        img_head2= (CircleImageView) findViewById(R.id.img_head2);
        txt_company= (TextView) findViewById(R.id.txt_company);
        txt_customer= (TextView) findViewById(R.id.txt_customer);
        gv= (GridView) findViewById(R.id.gv_image);
        lv= (MyListView) findViewById(R.id.lv_file);
        add_image= (RelativeLayout) findViewById(R.id.btn_add_image);
        add_file= (RelativeLayout) findViewById(R.id.btn_add_file);
        // INVISIBLE rather than GONE keeps the buttons' space in the layout while they are hidden.
        add_image.setVisibility(View.INVISIBLE);
        add_file.setVisibility(View.INVISIBLE);
        initData();
    }

    private void initData() {
        // The visitor avatar path in zd1 is relative to the server base URL; a failed load shows
        // the employee icon.
        Glide.with(this).load(ContentLink.URL_PATH + sv.getZd1()).error(R.drawable.icon_employee).diskCacheStrategy(DiskCacheStrategy.ALL).into(img_head);
        txt_usr_name.setText(sv.getName());
        txt_date.setText(sv.getZd2());
        // Visit type codes 1 to 4 map to face-to-face, phone, chat software and other. Any other
        // code leaves the layout's own text in place.
        if (sv.getVisitType().equalsIgnoreCase("1")){
            baifang_type.setText("当面拜访");
        }else if (sv.getVisitType().equalsIgnoreCase("2")){
            baifang_type.setText("电话拜访");
        }else if (sv.getVisitType().equalsIgnoreCase("3")){
            baifang_type.setText("软件聊天拜访");
        }else if (sv.getVisitType().equalsIgnoreCase("4")){
            baifang_type.setText("其他");
        }
        content.setText(sv.getContent());
        result.setText(sv.getResult());
        // zd3 and zd4 may be null or the text "null", and both cases show as empty.
        if (sv.getZd3()!=null&&!sv.getZd3().equals("null")){
            address.setText(sv.getZd3());
        }else{
            address.setText("");
        }
        if (sv.getZd4()!=null&&!sv.getZd4().equals("null")){
            remark.setText(sv.getZd4());
        }else{
            remark.setText("");
        }
        Object obj=sv.getObj();
        // getObj must hold a list of string maps with at least one entry. Only the first map's
        // "company" and "customer" values are shown.
        Map<String, String> map=((List<Map<String, String>>) obj).get(0);
        // The customer avatar uses the default employee icon.
        Glide.with(this).load(R.drawable.icon_employee).diskCacheStrategy(DiskCacheStrategy.ALL).into(img_head2);
        txt_company.setText(map.get("company"));
        txt_customer.setText(map.get("customer"));
        imageAdapter=new ImageAdapter(this,imageList,false);
        gv.setAdapter(imageAdapter);
        fileAdapter=new FileAdapter(this,fileList,false);
        lv.setAdapter(fileAdapter);
        // The request starts after the local fields are shown, so the screen is already filled
        // before the reply arrives.
        InitData(sv.getPkId());
    }
    private void InitData(final String customerVisitId) {
        AsyncHttpUtils client = new AsyncHttpUtils(this);
        String url = ContentLink.URL_PATH + "/phone/visit/customerVisitDetail.action";
        RequestParams params = new RequestParams();
        params.put("customerVisitId",customerVisitId);
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // On 401 the token is exchanged and the same request is sent again once. A second
                // 401 in a row is not resent.
                if (statusCode == 401 && !initRetried) {
                    // The flag is set before resending, so a 401 on the resent request goes to the
                    // else branch.
                    initRetried = true;
                    AsyncHttpUtils.ExchangeToken(BaiFangDetailActivity.this);
                    InitData(customerVisitId);
                } else {
                    initRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // A success ends the retry cycle, so a later 401 may be resent again.
                initRetried = false;
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(retData);
                            String return_status = jsonObject.getString("result");
                            // getString throws when "message" is absent, so a reply without it
                            // sends no broadcast.
                            jsonObject.getString("message");
                            // Only result code "10000001" sends the broadcast; the reply is not
                            // otherwise shown.
                            if (return_status.equalsIgnoreCase("10000001")) {
                                Intent intent=new Intent("customer.broadcast.action");
                                sendBroadcast(intent);
                            }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
    @Override
    public void onClick(View v) {
        // Only the back arrow is registered with this listener, and it closes the screen.
        switch (v.getId()){
            case R.id.imgBack:
                finish();
                break;
            default:
                break;
        }
    }
}
