/*
 * Wires the customer detail screen's views into a CustomerInfoDetailActivity and later tears that
 * wiring down. The constructor looks up each view by resource id under the given source view,
 * casts it to its declared widget type and stores it in a field of the target. Thirteen of those
 * views also get a click listener that forwards to the target's single onViewClicked method, and
 * they are kept in this object's own fields so that unbind can detach the listeners. The intended
 * sequence is one construction while the layout exists, then one unbind; a second unbind throws.
 */
package cn.nj.suberbtechoa.customer;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.widget.MyEditText;

/**
 * The type parameter lets one binder serve CustomerInfoDetailActivity or any subclass of it. The
 * target's fields are assigned directly from here, so they cannot be private.
 */
public class CustomerInfoDetailActivity_ViewBinding<T extends CustomerInfoDetailActivity> implements Unbinder {
    /**
     * Non-null from construction until unbind. Unbind sets it to null and relies on that null to
     * detect a repeated call.
     */
    protected T target;

    /**
     * Each of these thirteen fields holds one clickable view so that unbind can remove its
     * listener. Every one is assigned in the constructor and cleared in unbind.
     */
    private View view2131296778;
    private View view2131298430;
    private View view2131298639;
    private View view2131296590;
    private View view2131298677;
    private View view2131298514;
    private View view2131296372;
    private View view2131298455;
    private View view2131298457;
    private View view2131298459;
    private View view2131296385;
    private View view2131296384;
    private View view2131298453;

    /**
     * Must run on the UI thread because it reads the view hierarchy and installs click listeners.
     * Every lookup is required: if an id is missing under source, or a view is not of the expected
     * class, the library call throws IllegalStateException and the later fields stay unset. The
     * description string passed with each lookup names the field, so the exception message says
     * which binding failed.
     */
    @UiThread
    public CustomerInfoDetailActivity_ViewBinding(final T target, View source) {
        this.target = target;

        // Reused scratch variable. For each clickable view it holds the raw View long enough to
        // cast it into the target field, keep it in the matching field here and attach the
        // listener.
        View view;
        // This uses findRequiredView followed by castView rather than the one-step typed lookup.
        // The untyped View is still needed afterwards for the listener and the kept reference.
        view = Utils.findRequiredView(source, R.id.imgBack, "field 'imgBack' and method 'onViewClicked'");
        target.imgBack = Utils.castView(view, R.id.imgBack, "field 'imgBack'", ImageView.class);
        view2131296778 = view;
        // The debouncing listener routes a click into doClick, which passes the clicked view to
        // onViewClicked. Because all thirteen listeners call the same method, the activity has to
        // tell the sources apart by the view it receives, for example by its id.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        // Display-only fields like this one use the one-step typed lookup, since they need no
        // listener and no kept reference.
        target.txtTips = Utils.findRequiredViewAsType(source, R.id.txt_tips, "field 'txtTips'", TextView.class);
        view = Utils.findRequiredView(source, R.id.txt_edit, "field 'txtEdit' and method 'onViewClicked'");
        target.txtEdit = Utils.castView(view, R.id.txt_edit, "field 'txtEdit'", TextView.class);
        view2131298430 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.txt_submit, "field 'txtSubmit' and method 'onViewClicked'");
        target.txtSubmit = Utils.castView(view, R.id.txt_submit, "field 'txtSubmit'", TextView.class);
        view2131298639 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        // Despite its prefix, this field is bound as a plain TextView and is clickable. That
        // differs from etCustomerName and the other MyEditText fields bound below.
        view = Utils.findRequiredView(source, R.id.et_customer_area, "field 'etCustomerArea' and method 'onViewClicked'");
        target.etCustomerArea = Utils.castView(view, R.id.et_customer_area, "field 'etCustomerArea'", TextView.class);
        view2131296590 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        // Text entry fields are bound as the app's MyEditText widget. None of them gets a listener
        // from this binder.
        target.etCustomerName = Utils.findRequiredViewAsType(source, R.id.et_customer_name, "field 'etCustomerName'", MyEditText.class);
        target.etCustomerAddr = Utils.findRequiredViewAsType(source, R.id.et_customer_addr, "field 'etCustomerAddr'", MyEditText.class);
        view = Utils.findRequiredView(source, R.id.txt_type, "field 'txtType' and method 'onViewClicked'");
        target.txtType = Utils.castView(view, R.id.txt_type, "field 'txtType'", TextView.class);
        view2131298677 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        // layoutType and layoutLevel are bound as LinearLayout containers with no listener. Only
        // the TextViews txtType and txtLevel next to them receive clicks.
        target.layoutType = Utils.findRequiredViewAsType(source, R.id.layout_type, "field 'layoutType'", LinearLayout.class);
        view = Utils.findRequiredView(source, R.id.txt_level, "field 'txtLevel' and method 'onViewClicked'");
        target.txtLevel = Utils.castView(view, R.id.txt_level, "field 'txtLevel'", TextView.class);
        view2131298514 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        target.layoutLevel = Utils.findRequiredViewAsType(source, R.id.layout_level, "field 'layoutLevel'", LinearLayout.class);
        target.etCustomerPson = Utils.findRequiredViewAsType(source, R.id.et_customer_pson, "field 'etCustomerPson'", MyEditText.class);
        target.etCustomerDanyuan = Utils.findRequiredViewAsType(source, R.id.et_customer_danyuan, "field 'etCustomerDanyuan'", MyEditText.class);
        target.etCustomerPoint = Utils.findRequiredViewAsType(source, R.id.et_customer_point, "field 'etCustomerPoint'", MyEditText.class);
        target.etCustomerNum = Utils.findRequiredViewAsType(source, R.id.et_customer_num, "field 'etCustomerNum'", MyEditText.class);
        target.etCustomerIndustry = Utils.findRequiredViewAsType(source, R.id.et_customer_industry, "field 'etCustomerIndustry'", MyEditText.class);
        target.rllSection2 = Utils.findRequiredViewAsType(source, R.id.rll_section_2, "field 'rllSection2'", RelativeLayout.class);
        target.etPhone = Utils.findRequiredViewAsType(source, R.id.et_phone, "field 'etPhone'", MyEditText.class);
        target.ivTel = Utils.findRequiredViewAsType(source, R.id.iv_tel, "field 'ivTel'", ImageView.class);
        target.ivShortMessage = Utils.findRequiredViewAsType(source, R.id.iv_short_message, "field 'ivShortMessage'", ImageView.class);
        target.etQq = Utils.findRequiredViewAsType(source, R.id.et_qq, "field 'etQq'", MyEditText.class);
        target.etWeichat = Utils.findRequiredViewAsType(source, R.id.et_weichat, "field 'etWeichat'", MyEditText.class);
        target.etOther = Utils.findRequiredViewAsType(source, R.id.et_other, "field 'etOther'", MyEditText.class);
        target.etMailbox = Utils.findRequiredViewAsType(source, R.id.et_mailbox, "field 'etMailbox'", MyEditText.class);
        target.etWebsite = Utils.findRequiredViewAsType(source, R.id.et_website, "field 'etWebsite'", MyEditText.class);
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
        target.tvDownload = Utils.findRequiredViewAsType(source, R.id.tv_download, "field 'tvDownload'", TextView.class);
        // The add-image control is a RelativeLayout rather than a Button, so castView checks it
        // against RelativeLayout. Changing this id's widget type in the layout would make binding
        // throw.
        view = Utils.findRequiredView(source, R.id.btn_add_image, "field 'btnAddImage' and method 'onViewClicked'");
        target.btnAddImage = Utils.castView(view, R.id.btn_add_image, "field 'btnAddImage'", RelativeLayout.class);
        view2131296372 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        // The grid receives no item or click listener from this binder.
        target.gvImage = Utils.findRequiredViewAsType(source, R.id.gv_image, "field 'gvImage'", GridView.class);
        target.etBeizhu = Utils.findRequiredViewAsType(source, R.id.et_beizhu, "field 'etBeizhu'", MyEditText.class);
        view = Utils.findRequiredView(source, R.id.txt_follow_genjin, "field 'txtFollowGenjin' and method 'onViewClicked'");
        target.txtFollowGenjin = Utils.castView(view, R.id.txt_follow_genjin, "field 'txtFollowGenjin'", TextView.class);
        view2131298455 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        target.etCustomerReason = Utils.findRequiredViewAsType(source, R.id.et_customer_reason, "field 'etCustomerReason'", MyEditText.class);
        view = Utils.findRequiredView(source, R.id.txt_follow_pson, "field 'txtFollowPson' and method 'onViewClicked'");
        target.txtFollowPson = Utils.castView(view, R.id.txt_follow_pson, "field 'txtFollowPson'", TextView.class);
        view2131298457 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.txt_follow_result, "field 'txtFollowResult' and method 'onViewClicked'");
        target.txtFollowResult = Utils.castView(view, R.id.txt_follow_result, "field 'txtFollowResult'", TextView.class);
        view2131298459 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        target.etBeizhu2 = Utils.findRequiredViewAsType(source, R.id.et_beizhu2, "field 'etBeizhu2'", MyEditText.class);
        target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'scrollView'", ScrollView.class);
        target.shenheLayout = Utils.findRequiredViewAsType(source, R.id.shenhe_layout, "field 'shenheLayout'", LinearLayout.class);
        // btnConfirm and btnClose are bound as Button and both forward to onViewClicked. The
        // surrounding shenheLayout and commitLayout containers are bound without listeners.
        view = Utils.findRequiredView(source, R.id.btn_confirm, "field 'btnConfirm' and method 'onViewClicked'");
        target.btnConfirm = Utils.castView(view, R.id.btn_confirm, "field 'btnConfirm'", Button.class);
        view2131296385 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_close, "field 'btnClose' and method 'onViewClicked'");
        target.btnClose = Utils.castView(view, R.id.btn_close, "field 'btnClose'", Button.class);
        view2131296384 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        target.commitLayout = Utils.findRequiredViewAsType(source, R.id.commit_layout, "field 'commitLayout'", LinearLayout.class);
        // This is the last clickable view. Like the others, its listener captures the final target
        // parameter rather than this.target. That means it keeps calling the activity even after
        // unbind nulls the field, until unbind also removes the listener.
        view = Utils.findRequiredView(source, R.id.txt_follow_dept, "field 'txtFollowDept' and method 'onViewClicked'");
        target.txtFollowDept = Utils.castView(view, R.id.txt_follow_dept, "field 'txtFollowDept'", TextView.class);
        view2131298453 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
    }

    @CallSuper
    @Override
    public void unbind() {
        // Reads the field into a local once, so the null check and all the clearing below act on
        // the same reference.
        T target = this.target;
        // A second call finds target already null and throws. Each binder must therefore be
        // unbound exactly once.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        // Nulls the same 41 target fields the constructor filled, in the same order. A field added
        // to the constructor has to be cleared here too.
        target.imgBack = null;
        target.txtTips = null;
        target.txtEdit = null;
        target.txtSubmit = null;
        target.etCustomerArea = null;
        target.etCustomerName = null;
        target.etCustomerAddr = null;
        target.txtType = null;
        target.layoutType = null;
        target.txtLevel = null;
        target.layoutLevel = null;
        target.etCustomerPson = null;
        target.etCustomerDanyuan = null;
        target.etCustomerPoint = null;
        target.etCustomerNum = null;
        target.etCustomerIndustry = null;
        target.rllSection2 = null;
        target.etPhone = null;
        target.ivTel = null;
        target.ivShortMessage = null;
        target.etQq = null;
        target.etWeichat = null;
        target.etOther = null;
        target.etMailbox = null;
        target.etWebsite = null;
        target.tvTitle = null;
        target.tvDownload = null;
        target.btnAddImage = null;
        target.gvImage = null;
        target.etBeizhu = null;
        target.txtFollowGenjin = null;
        target.etCustomerReason = null;
        target.txtFollowPson = null;
        target.txtFollowResult = null;
        target.etBeizhu2 = null;
        target.scrollView = null;
        target.shenheLayout = null;
        target.btnConfirm = null;
        target.btnClose = null;
        target.commitLayout = null;
        target.txtFollowDept = null;

        // Each listener is removed before its reference is dropped. If the field were nulled
        // first, the view could no longer be reached, and its listener would keep the target
        // reachable.
        view2131296778.setOnClickListener(null);
        view2131296778 = null;
        view2131298430.setOnClickListener(null);
        view2131298430 = null;
        view2131298639.setOnClickListener(null);
        view2131298639 = null;
        view2131296590.setOnClickListener(null);
        view2131296590 = null;
        view2131298677.setOnClickListener(null);
        view2131298677 = null;
        view2131298514.setOnClickListener(null);
        view2131298514 = null;
        view2131296372.setOnClickListener(null);
        view2131296372 = null;
        view2131298455.setOnClickListener(null);
        view2131298455 = null;
        view2131298457.setOnClickListener(null);
        view2131298457 = null;
        view2131298459.setOnClickListener(null);
        view2131298459 = null;
        view2131296385.setOnClickListener(null);
        view2131296385 = null;
        view2131296384.setOnClickListener(null);
        view2131296384 = null;
        // Last of the thirteen pairs; the count matches the thirteen listeners installed in the
        // constructor.
        view2131298453.setOnClickListener(null);
        view2131298453 = null;

        // Cleared last; this null is what makes a later unbind call throw.
        this.target = null;
    }
}
