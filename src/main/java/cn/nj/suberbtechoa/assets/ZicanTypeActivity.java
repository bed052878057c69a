/*
 * Shows a server-loaded tree of ZiCanMenu categories up to three levels deep, in one of two modes
 * chosen by the "type" extra. With EDITTYPE, tapping a name offers add-child, edit or delete
 * actions. These open EditZiCanTypeDialogActivity or call the delete endpoint, and a 101 result
 * from that screen or a successful delete reloads the tree through InitData. In any other mode
 * each row has a checkbox that allows one choice at a time, and the submit button returns the
 * checked node under "type" with result code 101. InitData parses the reply into the list field
 * and reStart redraws it through addPatientItem; expansion is stored in each node's selected flag,
 * set from checkBoxMenu or editMenu on each reload.
 */
package cn.nj.suberbtechoa.assets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.model.ZiCanMenu;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.SelectItemDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for the new and submit buttons itself through onClick, while every tree row gets
 * its own listeners built in addPatientItem.
 */
public class ZicanTypeActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Set while a token-exchange retry of deleteData is pending, so a second 401 ends the retries
     * instead of looping; any success or other failure clears it again.
     */
    private boolean deleteRetried = false;
    /* 声明网络变化广播及其参数过滤 */
    NetReceiver mReceiver = new NetReceiver();
    /**
     * Filled with CONNECTIVITY_ACTION in initView; the receiver registered with it there is
     * unregistered in onDestroy.
     */
    IntentFilter mFilter = new IntentFilter();
    /*布局控件*/
    private RelativeLayout rl_submit;
    /**
     * Container for the root rows only; each row inflates its own layout_content for its children,
     * and that local name hides this field inside addPatientItem.
     */
    private LinearLayout layout_content;

    /**
     * Confirmation dialog for a delete, dismissed by its cancel button, by either deleteData
     * callback and in onDestroy.
     */
    private Dialog dialog;
    /**
     * When no checkBoxMenu was passed, the node whose code is expanded after the next reload: the
     * node being added to or edited, or a stub carrying the parent code of a deleted node.
     */
    private ZiCanMenu editMenu;

    /**
     * Root nodes of the current tree, each reaching its children through getChildMenu; InitData
     * fills it and reStart draws it.
     */
    private List<ZiCanMenu> list;

    /**
     * Both are read from the myuser preferences in initView; gEnterpriseId is posted as
     * enterpriseId by InitData.
     */
    private String gUsrCode = "", gEnterpriseId;
    /**
     * Action labels for the dialog opened by the last name tap in edit mode; rebuilt on each tap
     * from the node's level and children.
     */
    String[] items;
    String gEmployeeRoleID;
    /**
     * Values compared with the "type" extra; only EDITTYPE is tested, so any other value, null
     * included, gives selection mode.
     */
    private String SELECTTYPE = "SELECTTYPE", EDITTYPE = "EDITTYPE";
    /**
     * Request code for EditZiCanTypeDialogActivity; onActivityResult reloads only when this code
     * comes back with result 101.
     */
    private int EDITZICANTYPE = 100;
    private String type;
    /**
     * Set while a token-exchange retry of InitData is pending, so a repeated 401 does not retry again.
     */
    private boolean initRetried = false;
    /**
     * In selection mode, the node whose checkbox is checked, or null when none is; submit returns
     * it even when null. In edit mode, the node last tapped.
     */
    private ZiCanMenu menu;
    /**
     * Node passed in the "menu" extra; when present, the node with the same code is checked and
     * expanded on each reload, and editMenu no longer decides expansion.
     */
    private ZiCanMenu checkBoxMenu;
    /**
     * Checkbox of the last checked row, kept so it can be unchecked when another row's box is
     * checked.
     */
    private CheckBox cb;
    RelativeLayout rllNew;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_zican_type);
        // The extras must be read before initView, which uses type for the button visibility and
        // then starts the load that compares codes with checkBoxMenu.
        Intent intent = getIntent();
        type = intent.getStringExtra("type");
        checkBoxMenu = (ZiCanMenu) intent.getSerializableExtra("menu");
        initView();
    }

    private void initView() {
        /* 注册网络变化广播 */
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered once per onCreate and unregistered in onDestroy, keeping the two calls
        // balanced.
        registerReceiver(mReceiver, mFilter);
        SharedPreferences spf = getSharedPreferences("myuser", MODE_PRIVATE);
        // Missing keys give empty strings, so InitData then posts an empty enterpriseId.
        gUsrCode = spf.getString("my_user_code", "");
        gEnterpriseId = spf.getString("my_enterprise_id", "");
        ImageView img_back = (ImageView) findViewById(R.id.imgBack);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        rllNew = (RelativeLayout) findViewById(R.id.rl_new);
        rllNew.setOnClickListener(this);
        rl_submit = (RelativeLayout) findViewById(R.id.rl_submit);
        rl_submit.setOnClickListener(this);
        layout_content = (LinearLayout) findViewById(R.id.layout_content);

        list = new ArrayList<>();

        // Edit mode shows the new button and hides submit; selection mode does the reverse, so
        // submit only exists where a node can be checked.
        if (EDITTYPE.equals(type)) {
            rllNew.setVisibility(View.VISIBLE);
            rl_submit.setVisibility(View.GONE);
        } else {
            rllNew.setVisibility(View.GONE);
            rl_submit.setVisibility(View.VISIBLE);
        }
        InitData();
    }

    /**
     * Redraws the tree from list without a request; the old rows are removed first, otherwise
     * every node would be drawn twice.
     */
    private void reStart() {
        layout_content.removeAllViews();
        addPatientItem(layout_content, list);
    }

    /**
     * Marks a node expanded when one of its children ends up selected, recursing into each child
     * before testing it so the flag climbs from a deep match up to the root. Children are visited
     * in order and the walk stops at the first selected one. Example: a selected level-2 node
     * makes its level-1 parent selected, which then makes the root selected, so both rows open
     * when drawn.
     */
    private void checkIsSelected(ZiCanMenu menu) {
        List<ZiCanMenu> list = menu.getChildMenu();
        boolean flag = false;
        for (ZiCanMenu z : list) {
            checkIsSelected(z);
            if (z.isSelected()) {
                flag = true;
                break;
            }
        }
        if (flag) {
            menu.setSelected(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_new:
                // A top-level add sends isAdd true and type "0", the same type a root edit sends
                // from the row dialog; every other add or edit sends "1".
                Intent intent = new Intent(this, EditZiCanTypeDialogActivity.class);
                intent.putExtra("isAdd", true);
                intent.putExtra("type", "0");
                startActivityForResult(intent, EDITZICANTYPE);
                break;
            case R.id.rl_submit:
                // Returns the checked node with code 101, the same code this screen waits for from
                // EditZiCanTypeDialogActivity; menu is null here when no box is checked.
                Intent intent1 = new Intent();
                intent1.putExtra("type", menu);
                setResult(101, intent1);
                finish();
                break;
        }
    }

    /**
     * Inflates one row per node and then recurses into that row's own layout_content with the
     * node's children, so the view nesting mirrors the tree and collapsing a row hides its whole
     * subtree. Listeners capture the row's views and node through final locals, so each one acts
     * on its own row. Example: a root with two children yields one root row whose layout_content
     * holds two child rows.
     */
    private void addPatientItem(LinearLayout layout, List<ZiCanMenu> list) {
        for (int i = 0; i < list.size(); i++) {
            final int position = i;
            View view = LayoutInflater.from(this).inflate(R.layout.activity_zican_item, null);
            RelativeLayout layout1 = (RelativeLayout) view.findViewById(R.id.layout_item);
            RelativeLayout layout_tree = (RelativeLayout) view.findViewById(R.id.layout_tree);
            final LinearLayout layout_content = (LinearLayout) view.findViewById(R.id.layout_content);
            TextView txt_type = (TextView) view.findViewById(R.id.txt_type);
            final ImageView iv_show = (ImageView) view.findViewById(R.id.iv_show);
            final ImageView iv_show2 = (ImageView) view.findViewById(R.id.iv_show2);
            final ImageView iv_show3 = (ImageView) view.findViewById(R.id.iv_show3);
            RelativeLayout line1 = (RelativeLayout) view.findViewById(R.id.line1);
            RelativeLayout line2 = (RelativeLayout) view.findViewById(R.id.line2);
            RelativeLayout line3 = (RelativeLayout) view.findViewById(R.id.line3);
            final CheckBox cb_sel = (CheckBox) view.findViewById(R.id.cb_sel);
            final ZiCanMenu zcMenu = list.get(position);
            // INVISIBLE rather than GONE keeps the checkbox's space in edit-mode rows.
            if (EDITTYPE.equals(type)) {
                cb_sel.setVisibility(View.INVISIBLE);
            } else {
                cb_sel.setVisibility(View.VISIBLE);

                // The saved choice is checked before the listener below is attached, so restoring
                // it fires no callback; cb and menu are pointed at it so submit and the next check
                // work without the user touching it.
                if (zcMenu.isCheckboxSelected()) {
                    cb_sel.setChecked(true);
                    cb = cb_sel;
                    menu = zcMenu;
                }
            }


            // Keeps one box checked across the whole tree. Example: with A checked, checking B
            // unchecks A, whose own callback sets menu to null; B's callback then sets menu to B's
            // node and cb to B's box. Unchecking a box sets menu to null.
            cb_sel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (cb != null && isChecked) {
                        cb.setChecked(false);
                    }
                    if (isChecked) {
                        menu = zcMenu;
                    } else {
                        menu = null;
                    }
                    cb = cb_sel;
                    cb_sel.setChecked(isChecked);
                }
            });

            // Indentation comes from the line views: level 0 shows none, level 1 shows line1, and
            // level 2 shows line1 and line2. Each level then has one INVISIBLE spacer that keeps
            // the next slot's width. A level 0 or 1 row shows its expand icon only when it has
            // children, and a level 2 row never shows one. Levels above 2 keep the layout's own
            // visibilities.
            if (zcMenu.getLevel() == 0) {
                if (zcMenu.getChildMenu().size() > 0) {
                    line1.setVisibility(View.INVISIBLE);
                    line2.setVisibility(View.GONE);
                    line3.setVisibility(View.GONE);

                    iv_show.setVisibility(View.VISIBLE);
                    iv_show2.setVisibility(View.GONE);
                    iv_show3.setVisibility(View.GONE);
                } else {
                    line1.setVisibility(View.INVISIBLE);
                    line2.setVisibility(View.GONE);
                    line3.setVisibility(View.GONE);

                    iv_show.setVisibility(View.INVISIBLE);
                    iv_show2.setVisibility(View.GONE);
                    iv_show3.setVisibility(View.GONE);
                }
            } else if (zcMenu.getLevel() == 1) {
                if (zcMenu.getChildMenu().size() > 0) {
                    line1.setVisibility(View.VISIBLE);
                    line2.setVisibility(View.INVISIBLE);
                    line3.setVisibility(View.GONE);

                    iv_show.setVisibility(View.INVISIBLE);
                    iv_show2.setVisibility(View.VISIBLE);
                    iv_show3.setVisibility(View.GONE);
                } else {
                    line1.setVisibility(View.VISIBLE);
                    line2.setVisibility(View.INVISIBLE);
                    line3.setVisibility(View.GONE);

                    iv_show.setVisibility(View.INVISIBLE);
                    iv_show2.setVisibility(View.INVISIBLE);
                    iv_show3.setVisibility(View.GONE);
                }
            } else if (zcMenu.getLevel() == 2) {
                line1.setVisibility(View.VISIBLE);
                line2.setVisibility(View.VISIBLE);
                line3.setVisibility(View.INVISIBLE);

                iv_show.setVisibility(View.INVISIBLE);
                iv_show2.setVisibility(View.INVISIBLE);
                iv_show3.setVisibility(View.INVISIBLE);
            }

            // Applies the stored expansion: an expanded row shows its child container and
            // icon_jian, and a collapsed row hides it and shows icon_jia. Icons are loaded only
            // for level 0 and 1 rows with children, the rows whose icon is visible.
            if (zcMenu.isSelected()) {
                layout_content.setVisibility(View.VISIBLE);
                if (zcMenu.getChildMenu() != null && zcMenu.getChildMenu().size() > 0) {
                    if (zcMenu.getLevel() == 0) {
                        Glide.with(this).load(R.drawable.icon_jian).
                                error(R.drawable.icon_employee).
                                diskCacheStrategy(DiskCacheStrategy.ALL).into(iv_show);
                    } else if (zcMenu.getLevel() == 1) {
                        Glide.with(this).load(R.drawable.icon_jian).
                                error(R.drawable.icon_employee).
                                diskCacheStrategy(DiskCacheStrategy.ALL).into(iv_show2);
                    }
                }
            } else {
                layout_content.setVisibility(View.GONE);
                if (zcMenu.getChildMenu() != null && zcMenu.getChildMenu().size() > 0) {
                    if (zcMenu.getLevel() == 0) {
                        Glide.with(this).load(R.drawable.icon_jia).
                                error(R.drawable.icon_employee).
                                diskCacheStrategy(DiskCacheStrategy.ALL).into(iv_show);
                    } else if (zcMenu.getLevel() == 1) {
                        Glide.with(this).load(R.drawable.icon_jia).
                                error(R.drawable.icon_employee).
                                diskCacheStrategy(DiskCacheStrategy.ALL).into(iv_show2);
                    }
                }
            }
            // In edit mode a name tap selects this node and opens an action dialog; in selection
            // mode it toggles the row, as the tree area and icons do.
            txt_type.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (EDITTYPE.equals(type)) {
                        // Moves the selected flag from the previous node to this one without
                        // redrawing; a later reload sets the flags again from editMenu.
                        if (menu != null) {
                            menu.setSelected(false);
                        }
                        menu = zcMenu;
                        menu.setSelected(true);
                        // Options depend on level and children. Level 2 rows get no add-child
                        // entry, so the tree stops at three levels, and rows with children get no
                        // delete entry. Example: a level-1 row without children offers all four
                        // entries, and a level-2 row with children offers only edit and cancel.
                        if (zcMenu.getLevel() == 2) {
                            if (menu.getChildMenu() != null && menu.getChildMenu().size() > 0) {
                                items = new String[2];
                                items[0] = "编辑";
                                items[1] = "取消";
                            } else {
                                items = new String[3];
                                items[0] = "编辑";
                                items[1] = "删除";
                                items[2] = "取消";
                            }
                        } else {
                            if (menu.getChildMenu() != null && menu.getChildMenu().size() > 0) {
                                items = new String[3];
                                items[0] = "新增下级";
                                items[1] = "编辑";
                                items[2] = "取消";
                            } else {
                                items = new String[4];
                                items[0] = "新增下级";
                                items[1] = "编辑";
                                items[2] = "删除";
                                items[3] = "取消";
                            }
                        }

                        // The callback's type parameter is the chosen label and hides the mode
                        // field of the same name. Only "新增下级" sets isAdd, and the cancel label
                        // matches no branch here, so nothing runs for it.
                        SelectItemDialog itemDialog = new SelectItemDialog(items, new SelectItemDialog.ItemSelect() {
                            @Override
                            public void onItemClickListener(String type) {
                                boolean isAdd = false;
                                if ("新增下级".equals(type)) {
                                    isAdd = true;
                                } else if ("编辑".equals(type)) {
                                    isAdd = false;
                                }
                                if (("新增下级".equals(type) || "编辑".equals(type))) {
                                    // Storing the node here lets the reload that follows a 101
                                    // result reopen it, when no checkBoxMenu is set.
                                    editMenu = zcMenu;
                                    Intent intent = new Intent(ZicanTypeActivity.this, EditZiCanTypeDialogActivity.class);
                                    intent.putExtra("menu", zcMenu);
                                    intent.putExtra("isAdd", isAdd);
                                    // Sends "0" only when editing a root; adding under a root, or
                                    // any action on a deeper node, sends "1".
                                    intent.putExtra("type", (zcMenu.getLevel() == 0 && "编辑".equals(type)) ? "0" : "1");
                                    startActivityForResult(intent, EDITZICANTYPE);

                                } else if ("删除".equals(type)) {
                                    View view5 = LayoutInflater.from(ZicanTypeActivity.this).inflate(R.layout.title_view5, null);
                                    final AlertDialog.Builder builder2 = new AlertDialog.Builder(ZicanTypeActivity.this, R.style.Theme_Transparent);
                                    builder2.setView(view5);
                                    TextView tv_ts = (TextView) view5.findViewById(R.id.tv_ts);
                                    tv_ts.setText("提示");
                                    TextView tv_message = (TextView) view5.findViewById(R.id.tv_message);
                                    tv_message.setText("确定要删除该类别吗？");
                                    // Kept in the dialog field so the cancel button, deleteData's
                                    // callbacks and onDestroy can all dismiss it.
                                    dialog = builder2.show();
                                    RelativeLayout rllOk = (RelativeLayout) view5.findViewById(R.id.rll_ok);
                                    rllOk.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // A stub with the deleted node's parent code goes into
                                            // editMenu before the request, so the reload after a
                                            // successful delete reopens that parent. Example:
                                            // deleting a node whose parent code is P expands the
                                            // node with code P, and checkIsSelected then expands
                                            // its ancestors.
                                            editMenu = new ZiCanMenu();
                                            editMenu.setCode(zcMenu.getParentCode());
                                            deleteData(zcMenu.getCode());
                                        }
                                    });
                                    RelativeLayout rll_cancel = (RelativeLayout) view5.findViewById(R.id.rll_cancel);
                                    rll_cancel.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog.dismiss();
                                        }
                                    });
                                }
                            }
                        });
                        itemDialog.show(getSupportFragmentManager(), "all");
                    } else {
                        openItem(zcMenu, layout_content, iv_show, iv_show2, iv_show3);
                    }
                }
            });
            // The tree area and the first two icons toggle the row; iv_show3 gets no listener.
            layout_tree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openItem(zcMenu, layout_content, iv_show, iv_show2, iv_show3);
                }
            });
            iv_show.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openItem(zcMenu, layout_content, iv_show, iv_show2, iv_show3);
                }
            });
            iv_show2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openItem(zcMenu, layout_content, iv_show, iv_show2, iv_show3);
                }
            });


            txt_type.setText(list.get(position).getName());
            // The row is attached before its children are built into its own container, so the
            // tree is drawn depth first.
            layout.addView(view);

            addPatientItem(layout_content, zcMenu.getChildMenu());
        }
    }

    /**
     * Flips the node's expanded flag and updates only this row's child container, so no redraw is
     * needed and a later reStart keeps the state. The matching icon is loaded into all three icon
     * views, and the visibilities set in addPatientItem decide which one is seen. A leaf row also
     * toggles, opening an empty container.
     */
    private void openItem(ZiCanMenu zcMenu, LinearLayout layout_content, ImageView iv_show, ImageView iv_show2, ImageView iv_show3) {
        zcMenu.setSelected(!zcMenu.isSelected());
        if (zcMenu.isSelected()) {
            layout_content.setVisibility(View.VISIBLE);

            Glide.with(this).load(R.drawable.icon_jian).
                    error(R.drawable.icon_employee).
                    diskCacheStrategy(DiskCacheStrategy.ALL).into(iv_show);
            Glide.with(this).load(R.drawable.icon_jian).
                    error(R.drawable.icon_employee).
                    diskCacheStrategy(DiskCacheStrategy.ALL).into(iv_show2);
            Glide.with(this).load(R.drawable.icon_jian).
                    error(R.drawable.icon_employee).
                    diskCacheStrategy(DiskCacheStrategy.ALL).into(iv_show3);
        } else {
            layout_content.setVisibility(View.GONE);

            Glide.with(this).load(R.drawable.icon_jia).
                    error(R.drawable.icon_employee).
                    diskCacheStrategy(DiskCacheStrategy.ALL).into(iv_show);
            Glide.with(this).load(R.drawable.icon_jia).
                    error(R.drawable.icon_employee).
                    diskCacheStrategy(DiskCacheStrategy.ALL).into(iv_show2);
            Glide.with(this).load(R.drawable.icon_jia).
                    error(R.drawable.icon_employee).
                    diskCacheStrategy(DiskCacheStrategy.ALL).into(iv_show3);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only when this screen's request comes back with 101; any other result, such as
        // backing out with RESULT_CANCELED, leaves the tree unchanged.
        if (requestCode == EDITZICANTYPE && resultCode == 101) {
            InitData();
        }
    }

    /**
     * Rebuilds the whole tree from the server. list is cleared before the request, so the views
     * only change once a successful reply calls reStart. A 401 exchanges the token and retries the
     * same request once.
     */
    private void InitData() {
        list.clear();
        // Posts enterpriseId to ThingTreeList.action; the reply's root array holds the root nodes,
        // and each node's nested thingTree array holds its children.
        AsyncHttpUtils client = new AsyncHttpUtils(this);
        String url = ContentLink.URL_PATH + "/phone/ThingTreeList.action";
        RequestParams params = new RequestParams();
        params.put("enterpriseId", gEnterpriseId);
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // Clearing the flag on the else branch, which also covers a retry that fails again
                // with 401, lets a later InitData call retry once more.
                if (statusCode == 401 && !initRetried) {
                    initRetried = true;
                    AsyncHttpUtils.ExchangeToken(ZicanTypeActivity.this);
                    InitData();
                } else {
                    initRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Cleared on any reply, so the next 401 may retry again.
                initRetried = false;
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(retData);
                        // getString and getJSONArray throw when a key is missing, so a reply
                        // without result, message or root goes to the catch below and the rows
                        // already shown stay as they were.
                        String return_status = jsonObject.getString("result");
                        jsonObject.getString("message");


                        JSONArray rootArray = jsonObject.getJSONArray("root");
                        // Only result 10000001 builds and draws the tree; any other code draws
                        // nothing and shows no message.
                        if (return_status.equalsIgnoreCase("10000001")) {
                            for (int i = 0; i < rootArray.length(); i++) {
                                JSONObject itemObject = rootArray.optJSONObject(i);
                                String ttName = itemObject.optString("ttName");
                                String create_time = itemObject.optString("create_time");
                                String ttPid = itemObject.optString("ttPid");
                                String pkId = itemObject.optString("pkId");
                                ZiCanMenu zicanMenu = new ZiCanMenu();
                                zicanMenu.setCode(pkId);
                                zicanMenu.setName(ttName);
                                zicanMenu.setParentName("");
                                zicanMenu.setParentCode(ttPid);
                                zicanMenu.setCreateTime(create_time);
                                if (pkId == null) {
                                    pkId = "";
                                }
                                zicanMenu.setLevel(0);
                                // With a checkBoxMenu, the node with the same code is both checked
                                // and expanded. Without one, each node is expanded exactly when
                                // its code equals editMenu's, and editMenu being null collapses
                                // every node.
                                if (checkBoxMenu != null) {
                                    if (pkId.equals(checkBoxMenu.getCode())) {
                                        zicanMenu.setCheckboxSelected(true);
                                        zicanMenu.setSelected(true);
                                    }
                                } else {
                                    zicanMenu.setSelected(editMenu != null && pkId.equals(editMenu.getCode()));
                                }

                                // The list declared here hides the field only inside this block;
                                // addZiCanMenu stores it as the root's children, and the add below
                                // goes to the field.
                                JSONArray thingTree = itemObject.optJSONArray("thingTree");
                                if (thingTree != null) {
                                    List<ZiCanMenu> list = new ArrayList<>();
                                    addZiCanMenu(thingTree, list, zicanMenu, 0, ttName);
                                }
                                // Runs after the whole subtree is built, so a match found at any
                                // depth opens the path down to it.
                                checkIsSelected(zicanMenu);
                                list.add(zicanMenu);
                            }
                            // Drawn once, after every root is parsed; a throw part way through
                            // skips it.
                            reStart();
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
     * Posts ttId to deleteThingTree.action. Result 10000001 reloads the tree, and any other result
     * shows the server's message as a toast.
     */
    private void deleteData(String id) {
        AsyncHttpUtils client = new AsyncHttpUtils(this);
        String url = ContentLink.URL_PATH + "/phone/deleteThingTree.action";
        RequestParams params = new RequestParams();
        params.put("ttId", id);
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // The confirmation dialog is closed before any retry, so a retried request runs
                // with no dialog on screen.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // A first 401 exchanges the token and posts the same id again; deleteRetried stops
                // a second 401 from looping, and any other outcome clears it.
                if (statusCode == 401 && !deleteRetried) {
                    deleteRetried = true;
                    AsyncHttpUtils.ExchangeToken(ZicanTypeActivity.this);
                    deleteData(id);
                } else {
                    deleteRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                deleteRetried = false;
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.getString("result");
                        String return_info = jsonObject.getString("message");
                        if (return_status.equalsIgnoreCase("10000001")) {
                            // The reload reads editMenu, which the OK button set to the parent
                            // stub, to reopen the deleted node's parent.
                            InitData();
                        } else {
                            ToastUtils.showToast(ZicanTypeActivity.this, return_info);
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
     * Builds children one level below parentLevel, so a root's children get level 1 and their children level
     * 2. Nesting follows the JSON, and the parent's child list is replaced even when the array is
     * empty.
     */
    private void addZiCanMenu(JSONArray rootArray, List<ZiCanMenu> list, ZiCanMenu menu, int parentLevel, String ttName) throws JSONException {
        int level = parentLevel + 1;
        for (int j = 0; j < rootArray.length(); j++) {
            JSONObject itemObject = rootArray.optJSONObject(j);
            String ttName1 = itemObject.optString("ttName");
            String create_time = itemObject.optString("create_time");
            String ttPid = itemObject.optString("ttPid");
            String pkId = itemObject.optString("pkId");
            ZiCanMenu zicanMenu = new ZiCanMenu();
            zicanMenu.setCode(pkId);
            zicanMenu.setName(ttName1);
            // Children carry their parent's name, while roots get an empty parent name.
            zicanMenu.setParentName(ttName);
            zicanMenu.setParentCode(ttPid);
            zicanMenu.setCreateTime(create_time);
            zicanMenu.setLevel(level);
            if (pkId == null) {
                pkId = "";
            }
            // The check and expansion rules match the ones for roots, so checkBoxMenu or editMenu
            // can match a node at any depth.
            if (checkBoxMenu != null) {
                if (pkId.equals(checkBoxMenu.getCode())) {
                    zicanMenu.setCheckboxSelected(true);
                    zicanMenu.setSelected(true);
                }
            } else {
                zicanMenu.setSelected(editMenu != null && pkId.equals(editMenu.getCode()));
            }

            // Grandchildren are built into a fresh list and attached to zicanMenu before zicanMenu
            // is added, so each node is complete when its parent receives it.
            JSONArray thingTree = itemObject.optJSONArray("thingTree");
            if (thingTree != null) {
                List<ZiCanMenu> list1 = new ArrayList<>();
                addZiCanMenu(thingTree, list1, zicanMenu, level, ttName1);
            }
            list.add(zicanMenu);
        }
        menu.setChildMenu(list);
    }


    @Override
    protected void onDestroy() {
        // Undoes the registration made in initView; leaving a receiver registered past onDestroy
        // leaks it.
        unregisterReceiver(mReceiver);
        super.onDestroy();
        // Dismisses a confirmation dialog that is still showing, so no window outlives the
        // activity.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
