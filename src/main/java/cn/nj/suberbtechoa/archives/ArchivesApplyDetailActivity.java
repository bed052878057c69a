/*
 * Shows the archived detail of one application by placing a type-specific fragment in the main
 * frame. initView converts the "apply_type" code from the intent into a Chinese title: "01" to
 * "10" and Dictionary.BUKA map to fixed titles, and any other code is looked up with
 * Dictionary.getShenQingNameByCode. InitFragment then chooses a fragment by that title and passes
 * it the application id and the user code from preferences. A title that matches no fixed type
 * falls back to the generic ShenQing_F, which also gets the title, the code mapped back from it,
 * and the archive operation type. A connectivity receiver is registered in initView and
 * unregistered in onDestroy.
 */
package cn.nj.suberbtechoa.archives;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import cn.nj.suberbtechoa.Dictionary;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.apply.fragment.ShenQing_F;
import cn.nj.suberbtechoa.archives.fragment.ABaoxiaoDetail_F;
import cn.nj.suberbtechoa.archives.fragment.ABukaDetail_F;
import cn.nj.suberbtechoa.archives.fragment.ACaigouDetail_F;
import cn.nj.suberbtechoa.archives.fragment.AChuchaiDetail_F;
import cn.nj.suberbtechoa.archives.fragment.AFeeDetail_F;
import cn.nj.suberbtechoa.archives.fragment.AJiabanDetail_F;
import cn.nj.suberbtechoa.archives.fragment.AJiekuanDetail_F;
import cn.nj.suberbtechoa.archives.fragment.AOtherDetail_F;
import cn.nj.suberbtechoa.archives.fragment.AQingJiaDetail_F;
import cn.nj.suberbtechoa.archives.fragment.AWaichuDetail_F;
import cn.nj.suberbtechoa.archives.fragment.AYinzhangDetail_F;
import cn.nj.suberbtechoa.utils.NetReceiver;

public class ArchivesApplyDetailActivity extends FragmentActivity {

    /**
     * Each detail fragment field is created on first use in InitFragment; since initView runs once
     * per onCreate, at most one of them is set on an instance.
     */
    private AQingJiaDetail_F qingjia_detail_f;
    private AJiabanDetail_F jiaban_detail_f;
    private AChuchaiDetail_F chuchai_detail_f;
    private AJiekuanDetail_F jiekuan_detail_f;
    private ABaoxiaoDetail_F baoxiao_detail_f;
    private ACaigouDetail_F caigou_detail_f;
    private AOtherDetail_F other_detail_f;
    private AWaichuDetail_F waichu_detail_f;
    private AFeeDetail_F fee_detail_f;
    private ShenQing_F shenqing_f;
    private AYinzhangDetail_F yinzhang_detail_f;

    /**
     * Registered in initView and unregistered in onDestroy, so the registration lasts for the
     * whole life of the activity.
     */
    NetReceiver mReceiver = new NetReceiver();
    IntentFilter mFilter = new IntentFilter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);            //去掉标题
        setContentView(R.layout.activity_archives_apply_detail);
        initView();
    }

    private void initView() {
        // Receives the platform broadcast sent when network connectivity changes.
        mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(mReceiver, mFilter);
        SharedPreferences sp = getSharedPreferences("myuser", MODE_PRIVATE);
        // Passed to every fragment as "person_code"; an empty string when no user is stored.
        String strUsrCode = sp.getString("my_user_code", "");

        Intent intent = getIntent();
        // Passed through unchanged as "apply_id" to whichever fragment is chosen.
        String strApplyId = intent.getStringExtra("apply_id");
        String strType = intent.getStringExtra("apply_type");

        // The "apply_type" extra must be present, since a null value would throw here. For
        // example, "05" becomes "报销申请", which later selects ABaoxiaoDetail_F.
        if (strType.equalsIgnoreCase("01")) {
            strType = "请假申请";
        } else if (strType.equalsIgnoreCase("02")) {
            strType = "加班申请";
        } else if (strType.equalsIgnoreCase("03")) {
            strType = "出差申请";
        } else if (strType.equalsIgnoreCase("04")) {
            strType = "借款申请";
        } else if (strType.equalsIgnoreCase("05")) {
            strType = "报销申请";
        } else if (strType.equalsIgnoreCase("06")) {
            strType = "采购申请";
        } else if (strType.equalsIgnoreCase("07")) {
            strType = "其它申请";
        } else if (strType.equalsIgnoreCase("08")) {
            strType = "外出申请";
        } else if (strType.equalsIgnoreCase("09")) {
            strType = "费用申请";
        } else if (strType.equalsIgnoreCase("10")) {
            strType = "印章申请";
        } else if (strType.equalsIgnoreCase(Dictionary.BUKA)) {
            strType = "补卡申请";
        }else {
            // Codes not listed above get their title from Dictionary, and InitFragment then sends
            // them to the generic ShenQing_F branch.
            strType = Dictionary.getShenQingNameByCode(strType);
        }
        InitFragment(strType, strApplyId, strUsrCode);

    }

    /**
     * 该方法中 strApplyType 为 title
     */
    private void InitFragment(String strApplyType, String strApplyId, String strUsrCode) {
        // Exactly one replace is added on the single path taken, and the one commit at the end
        // applies it.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The titles here must match those set in initView exactly (apart from case), or the type
        // falls through to the generic fragment.
        if (strApplyType.equalsIgnoreCase("请假申请")) {
            if (qingjia_detail_f == null) {
                qingjia_detail_f = new AQingJiaDetail_F();
            }
            Bundle bundle = new Bundle();
            bundle.putString("apply_id", strApplyId);
            bundle.putString("person_code", strUsrCode);
            qingjia_detail_f.setArguments(bundle);
            transaction.replace(R.id.main_frame_layout, qingjia_detail_f);
        } else if (strApplyType.equalsIgnoreCase("加班申请")) {
            if (jiaban_detail_f == null) {
                jiaban_detail_f = new AJiabanDetail_F();
            }
            Bundle bundle = new Bundle();
            bundle.putString("apply_id", strApplyId);
            bundle.putString("person_code", strUsrCode);
            jiaban_detail_f.setArguments(bundle);
            transaction.replace(R.id.main_frame_layout, jiaban_detail_f);
        } else if (strApplyType.equalsIgnoreCase("出差申请")) {
            if (chuchai_detail_f == null) {
                chuchai_detail_f = new AChuchaiDetail_F();
            }
            Bundle bundle = new Bundle();
            bundle.putString("apply_id", strApplyId);
            bundle.putString("person_code", strUsrCode);
            chuchai_detail_f.setArguments(bundle);
            transaction.replace(R.id.main_frame_layout, chuchai_detail_f);
        } else if (strApplyType.equalsIgnoreCase("借款申请")) {
            if (jiekuan_detail_f == null) {
                jiekuan_detail_f = new AJiekuanDetail_F();
            }
            Bundle bundle = new Bundle();
            bundle.putString("apply_id", strApplyId);
            bundle.putString("person_code", strUsrCode);
            jiekuan_detail_f.setArguments(bundle);
            transaction.replace(R.id.main_frame_layout, jiekuan_detail_f);
        } else if (strApplyType.equalsIgnoreCase("报销申请")) {
            if (baoxiao_detail_f == null) {
                baoxiao_detail_f = new ABaoxiaoDetail_F();
            }
            Bundle bundle = new Bundle();
            bundle.putString("apply_id", strApplyId);
            bundle.putString("person_code", strUsrCode);
            baoxiao_detail_f.setArguments(bundle);
            transaction.replace(R.id.main_frame_layout, baoxiao_detail_f);
        } else if (strApplyType.equalsIgnoreCase("采购申请")) {
            if (caigou_detail_f == null) {
                caigou_detail_f = new ACaigouDetail_F();
            }
            Bundle bundle = new Bundle();
            bundle.putString("apply_id", strApplyId);
            bundle.putString("person_code", strUsrCode);
            caigou_detail_f.setArguments(bundle);
            transaction.replace(R.id.main_frame_layout, caigou_detail_f);
        } else if (strApplyType.equalsIgnoreCase("其它申请")) {
            if (other_detail_f == null) {
                other_detail_f = new AOtherDetail_F();
            }
            Bundle bundle = new Bundle();
            bundle.putString("apply_id", strApplyId);
            bundle.putString("person_code", strUsrCode);
            other_detail_f.setArguments(bundle);
            transaction.replace(R.id.main_frame_layout, other_detail_f);
        } else if (strApplyType.equalsIgnoreCase("外出申请")) {
            if (waichu_detail_f == null) {
                waichu_detail_f = new AWaichuDetail_F();
            }
            Bundle bundle = new Bundle();
            bundle.putString("apply_id", strApplyId);
            bundle.putString("person_code", strUsrCode);
            waichu_detail_f.setArguments(bundle);
            transaction.replace(R.id.main_frame_layout, waichu_detail_f);
        } else if (strApplyType.equalsIgnoreCase("费用申请")) {
            if (fee_detail_f == null) {
                fee_detail_f = new AFeeDetail_F();
            }
            Bundle bundle = new Bundle();
            bundle.putString("apply_id", strApplyId);
            bundle.putString("person_code", strUsrCode);
            fee_detail_f.setArguments(bundle);
            transaction.replace(R.id.main_frame_layout, fee_detail_f);
        } else if (strApplyType.equalsIgnoreCase("印章申请")) {
            if (yinzhang_detail_f == null) {
                yinzhang_detail_f = new AYinzhangDetail_F();
            }
            Bundle bundle = new Bundle();
            bundle.putString("apply_id", strApplyId);
            bundle.putString("person_code", strUsrCode);
            yinzhang_detail_f.setArguments(bundle);
            transaction.replace(R.id.main_frame_layout, yinzhang_detail_f);
        }else if (strApplyType.equalsIgnoreCase("补卡申请")) {
            if (buka_detail_f == null) {
                buka_detail_f = new ABukaDetail_F();
            }
            Bundle bundle = new Bundle();
            bundle.putString("apply_id", strApplyId);
            bundle.putString("person_code", strUsrCode);
            buka_detail_f.setArguments(bundle);
            transaction.replace(R.id.main_frame_layout, buka_detail_f);
        }else {
            // Fallback for any other title. The code is recovered from the title with
            // getShenQingCodeByName, which reverses the lookup made in initView, and caozuo_type
            // marks the fragment as opened from the archive.
            if (shenqing_f == null) {
                shenqing_f = new ShenQing_F();
            }
            Bundle bundle = new Bundle();
            bundle.putString("apply_id", strApplyId);
            bundle.putString("person_code", strUsrCode);
            bundle.putString("person_code", strUsrCode);
            bundle.putString("title", strApplyType);
            bundle.putString("code", Dictionary.getShenQingCodeByName(strApplyType));
            bundle.putString("caozuo_type", Dictionary.SHENGQINGTYPE_CUNDANG);

            shenqing_f.setArguments(bundle);
            transaction.replace(R.id.main_frame_layout, shenqing_f);
        }
        transaction.commit();
    }

    /**
     * Created on first use by the "补卡申请" branch, in the same way as the fields above.
     */
    private ABukaDetail_F buka_detail_f;

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in initView; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }
}
