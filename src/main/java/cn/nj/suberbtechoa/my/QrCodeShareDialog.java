/*
 * Bottom dialog that lists three share targets in a one-row grid and shares a web link through
 * ShareAction. The link gets a title built from promoteName, a fixed description and an app-logo
 * thumbnail. The constructor pins the window full-width at the bottom; onCreate then inflates the
 * layout, binds the grid and fills it from the parallel name and image arrays. A tap shares to the
 * platform at that position, the third only after storage permission is granted, and shareListener
 * reports the outcome with toasts.
 */
package cn.nj.suberbtechoa.my;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.model.ShareTypeItem;
import cn.nj.suberbtechoa.my.adapter.ShareTypeAdapter;
import cn.nj.suberbtechoa.utils.ToastUtils;

import com.tbruyelle.rxpermissions2.RxPermissions;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;

public class QrCodeShareDialog extends Dialog implements AdapterView.OnItemClickListener {
    //定义成员变量 GridView 和 适配器
    private GridView mGv;
    private ShareTypeAdapter mAdapter;

    TextView tvShareCancel;

    //填充数据
    private String[] mNames = {"微信好友", "朋友圈", "QQ好友"};
    /**
     * Parallel to mNames by index. It needs at least as many entries, because initData reads both
     * arrays with the same index up to mNames.length.
     */
    private int[] mImages = {R.drawable.qrcode_share_wx,R.drawable.qrcode_share_moments, R.drawable.qrcode_share_qq};

    private ArrayList<ShareTypeItem> mList = new ArrayList<>();

    /**
     * Cast to Activity on every tap, so callers must pass an Activity; any other Context throws
     * ClassCastException when an item is chosen.
     */
    private Context mContext;
    private UMShareAPI mShareAPI = null;
    String uid = "";
    String url = "";
    String promoteName = "";

    /**
     * Window attributes are set here, before show, so the dialog opens already docked at the
     * bottom.
     */
    public QrCodeShareDialog(Context context, String url, String promoteName) {
        super(context, R.style.BottomDialogStyle);

        mContext = context;
        this.url = url;
        this.promoteName = promoteName;

        //设置对话框参数
        Window window = getWindow();
        // Removing the decor padding lets the content reach the screen edges at full width.
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        //宽充满屏，内部控件自己处理
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        //靠下居中
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        window.setAttributes(lp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.qrcode_share_type_pop);

        initView();
        initData();
    }

    private void initView() {
        mGv = findViewById(R.id.qrcode_share_type);
        //设置列数（网格列表中有几个数据就设置几）
        int colnum = mNames.length;
        mGv.setNumColumns(colnum);
        //设置监听
        mGv.setOnItemClickListener(this);

        tvShareCancel = findViewById(R.id.tv_qrcode_share_cancel);
        tvShareCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Must run after initView, because it attaches the adapter to mGv. Each call appends to mList.
     */
    private void initData() {
        //遍历
        for (int i = 0; i < mNames.length; i++) {
            ShareTypeItem styleItem = new ShareTypeItem();
            styleItem.shareTypeText = mNames[i];
            styleItem.shareTypeImg = mImages[i];
            mList.add(styleItem);
        }

        mAdapter = new ShareTypeAdapter(getContext(), mList);
        mGv.setAdapter(mAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //配置图文分享
        UMWeb web = new UMWeb(url);
        UMImage thumb = null;
        if (((Activity)mContext).getPackageName().contains("cmcc")) {
            //缩略图
            thumb =  new UMImage(mContext, R.drawable.mis_tt_saas_app_logo);
        } else {
            //缩略图
            thumb =  new UMImage(mContext, R.drawable.mis_tt_app_logo);
        }

        //分享标题
        web.setTitle("推荐来自于" + promoteName);
        //分享图标
        web.setThumb(thumb);
        //分享内容
        web.setDescription("完善您的信息，欢迎加入我们！");

        // Positions follow the array order. Positions 0 and 1 share at once and dismiss; position
        // 2 waits for the permission result first.
        if (position == 0) {
            //微信好友
            ShareAction shareAction = new ShareAction((Activity) mContext);
            shareAction.setPlatform(SHARE_MEDIA.WEIXIN)
                    .withMedia(web)
                    .setListenerList(shareListener)
                    .share();

            mAdapter.notifyDataSetChanged();
            dismiss();
        } else if (position == 1) {
            //微信朋友圈
            ShareAction shareAction = new ShareAction((Activity) mContext);
            shareAction.setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                    .withMedia(web)
                    .setListenerList(shareListener)
                    .share();

            mAdapter.notifyDataSetChanged();
            dismiss();
        } else if (position == 2) {
            //qq好友
            RxPermissions rxPermissionCapture = new RxPermissions((Activity)mContext);
            rxPermissionCapture
                    .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean granted) throws Exception {
                            if (granted) {
                                //已授权，执行分享
                                ShareAction shareAction = new ShareAction((Activity) mContext);
                                shareAction.setPlatform(SHARE_MEDIA.QQ)
                                        .withMedia(web)
                                        .setListenerList(shareListener)
                                        .share();

                                mAdapter.notifyDataSetChanged();
                                dismiss();
                            } else {
                                ToastUtils.showToast(mContext, "未打开文件存储权限，请允许该权限以便截图");
                            }
                        }
                    });
        }
    }

    /**
     * Shared by all three share actions. onStart does nothing, and the other callbacks only show
     * long toasts.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {

        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            Toast.makeText(mContext,"成功"+"                                        "+"了",Toast.LENGTH_LONG).show();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            // The throwable's message is appended to the failure text.
            Toast.makeText(mContext,"失"+"                                            "+"败"+t.getMessage(),Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(mContext,"取消"+"                                          "+"了",Toast.LENGTH_LONG).show();
        }
    };
}
