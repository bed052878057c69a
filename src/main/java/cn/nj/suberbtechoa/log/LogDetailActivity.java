/*
 * Shows one work report (daily, weekly or monthly) and its comments, and lets the user post
 * comments or replies to it. The header and report text are first filled from Intent extras in
 * initView. Each onResume rebuilds the attachment lists, then fires GetCommentData and
 * GetInitData, whose callbacks overwrite the text, counters, attachments and comment list with
 * server data. The keyboard listener, the comment-list click handler and onClick share isRepeat,
 * sendType, reciveEmpCode, old_content and the two drafts, which together decide what
 * SubmitComment sends. Each request retries once after a 401, and a connectivity receiver is
 * registered in initView and unregistered in onDestroy.
 */
package cn.nj.suberbtechoa.log;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.file.adapter.FileAdapter;
import cn.nj.suberbtechoa.file.adapter.ImageAdapter;
import cn.nj.suberbtechoa.log.adapter.CommentListAdapter;
import cn.nj.suberbtechoa.model.Filepaths;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.ImageType;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.CircleImageView;
import cn.nj.suberbtechoa.widget.MyListView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the send button and the edit button; both are routed through
 * onClick by view id.
 */
public class LogDetailActivity extends Activity implements View.OnClickListener {
    /**
     * Registered for connectivity broadcasts in initView and unregistered in onDestroy, so the two
     * calls must stay paired once per instance.
     */
    NetReceiver mReceiver = new NetReceiver();
    IntentFilter mFilter = new IntentFilter();

    /**
     * Both are set once in initView and then reused by every request made from onResume and from
     * the send button.
     */
    String gLogID = "", gUsrCode = "";
    CircleImageView imgHead;
    TextView txtUsrName, txtUsrDate, txtTitle, txtToday, txtTomorrow, txtHard, txtPageTitle;
    TextView txtPinlun, txtHuifu;
    /**
     * Hold the report sections from the Intent after newlines have been turned into <br> tags for
     * Html.fromHtml.
     */
    String strLogToday = "", strLogTomorrow = "", strLogHard = "";
    RelativeLayout rll_ok;
    LinearLayout rllPinlun;
    RelativeLayout rllSend;
    LinearLayout huifuLayout;
    LinearLayout pinglunLayout;

    /**
     * Arrives as the raw code "1", "2" or "3" and is replaced by the matching label; any other
     * code is left as is and the section headings stay empty.
     */
    String strType = ""; //日报，周报，月报
    /**
     * Filled by GetInitData; together with new_repeat it decides whether the owner sees the edit
     * button.
     */
    String readed = "";

    String new_repeat = "";
    /**
     * Report author's employee code from the Intent; a plain comment is always addressed to this
     * code.
     */
    private String strEmpCode;

    /**
     * Builds new empty lists and adapters each time it runs, so attachments added by an earlier
     * GetInitData are dropped rather than shown twice after a resume. The add buttons are made
     * INVISIBLE, which hides them but keeps their layout space.
     */
    private void initFileView() {
        imageList = new ArrayList<Filepaths>();
        gv = (GridView) findViewById(R.id.gv_image);
        imageAdapter = new ImageAdapter(this, imageList, false);
        gv.setAdapter(imageAdapter);

        fileList = new ArrayList<Filepaths>();
        lv_fujian = (MyListView) findViewById(R.id.lv_file);
        fileAdapter = new FileAdapter(this, fileList, false);
        lv_fujian.setAdapter(fileAdapter);

        add_image = (RelativeLayout) findViewById(R.id.btn_add_image);
        add_file = (RelativeLayout) findViewById(R.id.btn_add_file);
        add_image.setVisibility(View.INVISIBLE);
        add_file.setVisibility(View.INVISIBLE);
    }

    /**
     * Broadcast action name taken from the Intent; it is sent after a successful comment and
     * handed to every CommentListAdapter.
     */
    private String action;


    MyListView lvComment;

    EditText etComment;
    InputMethodManager imm;
    RelativeLayout rllCnt;


    private List<Filepaths> imageList;
    private ImageAdapter imageAdapter;


    private RelativeLayout add_image;
    CommentListAdapter adapterComment;


    private RelativeLayout add_file;
    private FileAdapter fileAdapter;
    private List<Filepaths> fileList;
    private GridView gv;
    private MyListView lv_fujian;

    /**
     * Replaced with a new list on each successful GetCommentData; the item click reads it by
     * position, so it must match the rows the adapter currently shows.
     */
    private List<Map<String, String>> commentData;
    ScrollView scrollView;

    /**
     * Unread count taken from GetInitData and rebroadcast to other listeners.
     */
    String strUnReadNums;
    /**
     * "1" sends a plain comment and "2" a reply, matching the send_type parameter in
     * SubmitComment.
     */
    private String sendType = "1";
    /**
     * Set by the comment-list click to the tapped comment's author, or overwritten with strEmpCode
     * in onClick when a plain comment is sent.
     */
    private String reciveEmpCode = "";
    /**
     * Short summary of the comment being replied to, sent to the server only with send type "2".
     */
    private String old_content = "";

    /**
     * Reply mode flag; commentStr and repeatStr keep a separate draft for each mode while the
     * keyboard is hidden.
     */
    private boolean isRepeat = false;
    private String commentStr = "";
    private String repeatStr = "";
    /**
     * Tracks whether the soft keyboard is currently shown, as reported by KeyboardChangeListener.
     */
    private boolean mIsShow = false;
    /**
     * One retry guard per request type, so a second 401 for the same request stops instead of
     * looping.
     */
    private boolean submitCommentRetried = false;
    private boolean getInitRetried = false;
    private boolean getCommentRetried = false;
    private boolean setReadedRetried = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE); //去掉标题栏

        setContentView(cn.nj.suberbtechoa.R.layout.activity_log_detail);

        KeyboardChangeListener softKeyboardStateHelper = new KeyboardChangeListener(this);
        softKeyboardStateHelper.setKeyBoardListener(new KeyboardChangeListener.KeyBoardListener() {
            @Override
            public void onKeyboardChange(boolean isShow, int keyboardHeight) {
                // Stored so the touch listener on the input can tell whether the keyboard was
                // hidden when the field was tapped.
                mIsShow = isShow;
                if (isShow) {
                    // On show, the draft for the current mode is put back, or only the hint is set
                    // when that draft is empty; setting the text fires the TextWatcher, which
                    // moves the caret to the end.
                    if (isRepeat) {
                        if (repeatStr.equalsIgnoreCase(""))
                            etComment.setHint("回复");
                        else
                            etComment.setText(repeatStr);
                        sendType = "2";
                    } else {
                        if (commentStr.equalsIgnoreCase(""))
                            etComment.setHint("我也要发表评论");
                        else
                            etComment.setText(commentStr);
                        sendType = "1";
                    }
                } else {
                    // On hide, the trimmed text is saved into the draft of the mode in effect,
                    // then the field is cleared and reset to plain comment mode. isRepeat itself
                    // is not reset here, so reopening the keyboard through a list click restores
                    // the reply draft.
                    if (isRepeat) {
                        repeatStr = etComment.getText().toString().trim();
                    } else {
                        commentStr = etComment.getText().toString().trim();
                    }
                    etComment.setText("");
                    etComment.setHint("我也要发表评论");
                    sendType = "1";
                }
            }
        });

        // View setup happens after the keyboard listener is attached; etComment is only looked up
        // inside initView, and the listener's callbacks run later.
        initView();
    }

    private void initView() {
        //注册广播接收器
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registration is done here rather than in onResume, so it happens once per onCreate and
        // matches the single unregister in onDestroy.
        registerReceiver(mReceiver, mFilter);

        // Logged-in user's code from the "myuser" preferences; an empty string is used when it was
        // never stored.
        String strUsrCode = getSharedPreferences("myuser", Activity.MODE_PRIVATE).getString("my_user_code", "");
        gUsrCode = strUsrCode;

        TextView tv_title_now = (TextView) findViewById(R.id.tv_title_now);
        TextView tv_title_next = (TextView) findViewById(R.id.tv_title_next);

        ImageView img_back = (ImageView) findViewById(R.id.imgBack);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before finish so it does not stay open over the previous
                // screen.
                hideSoftInput(etComment);
                finish();
            }
        });

        Intent intent2 = getIntent();
        String strTitleToday = "";
        String strTitleTomorrow = "";
        // Code "1" maps to daily report with today/tomorrow headings, "2" to weekly with this/next
        // week headings, and "3" to monthly with this/next month headings.
        strType = intent2.getStringExtra("title_type");
        if (strType.equalsIgnoreCase("1")) {
            strType = "日报";
            strTitleToday = "今日总结";
            strTitleTomorrow = "明日计划";
        } else if (strType.equalsIgnoreCase("2")) {
            strType = "周报";
            strTitleToday = "本周总结";
            strTitleTomorrow = "下周计划";
        } else if (strType.equalsIgnoreCase("3")) {
            strType = "月报";
            strTitleToday = "本月总结";
            strTitleTomorrow = "下月计划";
        }
        tv_title_now.setText(strTitleToday);
        tv_title_next.setText(strTitleTomorrow);

        String strHeadImgUrl = intent2.getStringExtra("head_img_url");
        String strEmpName = intent2.getStringExtra("log_detail_emp_name");
        // Kept in a field because onClick needs it later as the receiver of plain comments.
        strEmpCode = intent2.getStringExtra("log_emp_code");
        String strCreateTime = intent2.getStringExtra("log_detail_create_time");
        String strLogTitle = intent2.getStringExtra("log_detail_title");
        strLogToday = intent2.getStringExtra("log_detail_today");
        strLogTomorrow = intent2.getStringExtra("log_detail_tomorrow");
        strLogHard = intent2.getStringExtra("log_detail_hard");
        String strLogID = intent2.getStringExtra("log_detail_id");
        gLogID = strLogID;

        // The action extra may be absent; it is used later as the broadcast action after a comment
        // is posted.
        action = intent2.getStringExtra("action");

        scrollView = (ScrollView) findViewById(R.id.scrollView1);


        txtPageTitle = (TextView) findViewById(R.id.txt_tips);
        imgHead = (CircleImageView) findViewById(R.id.img_head);
        txtUsrName = (TextView) findViewById(R.id.txt_usr_name);
        txtUsrDate = (TextView) findViewById(R.id.txt_usr_date);
        txtTitle = (TextView) findViewById(R.id.txt_usr_title);
        txtToday = (TextView) findViewById(R.id.txt_usr_today);
        txtTomorrow = (TextView) findViewById(R.id.txt_usr_tomorrow);
        txtHard = (TextView) findViewById(R.id.txt_usr_hard);
        txtPinlun = (TextView) findViewById(R.id.txt_pinglun);
        txtHuifu = (TextView) findViewById(R.id.txt_huifu);
        rllPinlun = (LinearLayout) findViewById(R.id.rll_pinglun);
        rll_ok = (RelativeLayout) findViewById(R.id.rll_ok);
        rll_ok.setOnClickListener(this);

        pinglunLayout = (LinearLayout) findViewById(R.id.pinglun_layout);
        huifuLayout = (LinearLayout) findViewById(R.id.huifu_layout);


        // Page title is the report type label followed by "详情" (details), for example "周报详情" for
        // code "2".
        txtPageTitle.setText(strType + "详情");

        // The server sends the literal text "null" when there is no avatar; otherwise the value is
        // a relative path that is prefixed with ContentLink.URL_PATH, and Glide shows the employee
        // icon if loading fails.
        if (!strHeadImgUrl.equalsIgnoreCase("null")) {
            strHeadImgUrl = ContentLink.URL_PATH + strHeadImgUrl;
            Glide.with(this)
                    .load(strHeadImgUrl)
                    .error(R.drawable.icon_employee)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(imgHead);

        }

        txtUsrName.setText(strEmpName);
        txtUsrDate.setText(strCreateTime);
        txtTitle.setText(strLogTitle);

        // Newlines are turned into <br> because Html.fromHtml treats a raw newline as whitespace;
        // for example "a\nb" becomes "a<br>b" and shows on two lines. A null section becomes empty
        // text.
        if (strLogToday != null) {
            strLogToday = strLogToday.replace("\n", "<br>");
        } else {
            strLogToday = "";
        }
        txtToday.setText(Html.fromHtml(strLogToday));

        // Tomorrow's plan also treats the literal string "null" as empty before the <br>
        // conversion.
        if (strLogTomorrow == null || strLogTomorrow.equals("null")) {
            strLogTomorrow = "";
        }
        if (strLogTomorrow != null) {
            strLogTomorrow = strLogTomorrow.replace("\n", "<br>");
        }
        txtTomorrow.setText(Html.fromHtml(strLogTomorrow));

        // The difficulties section follows the same rule: null or "null" becomes empty, then
        // newlines become <br>.
        if (strLogHard == null || strLogHard.equals("null")) {
            strLogHard = "";
        }

        if (strLogHard != null) {
            strLogHard = strLogHard.replace("\n", "<br>");
        }
        txtHard.setText(Html.fromHtml(strLogHard));

        etComment = (EditText) findViewById(R.id.et_comment);
        etComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps the caret after the last character on every change, including text
                // restored by the keyboard listener.
                etComment.setSelection(s.toString().length());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        etComment.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Tapping the field while the keyboard is hidden switches back to plain comment
                // mode; returning false lets the EditText still handle the touch and take focus.
                if (!mIsShow) {
                    isRepeat = false;
                }
                return false;
            }
        });
        // Shared by openKeyBord and hideSoftInput; it is obtained after etComment exists because
        // the context comes from that view.
        imm = (InputMethodManager) etComment.getContext().getSystemService(INPUT_METHOD_SERVICE);

        rllSend = (RelativeLayout) findViewById(R.id.rll_send);
        rllSend.setOnClickListener(this);
        // Comment list and rllCnt swap visibility in GetCommentData: rllCnt is shown only when
        // there are no comments.
        lvComment = (MyListView) findViewById(R.id.listview_comment);
        rllCnt = (RelativeLayout) findViewById(R.id.rll_cnt);

        lvComment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a comment enters reply mode, focuses the input and forces the keyboard
                // open, which makes the keyboard listener restore the reply draft.
                isRepeat = true;
                etComment.setHint("回复");
                etComment.setFocusable(true);
                etComment.setFocusableInTouchMode(true);
                etComment.requestFocus();
                openKeyBord(etComment);
                sendType = "2";
                // The misspelled "commemnt_" keys must match exactly the keys put into each map in
                // GetCommentData, or these lookups return null.
                String reciveStr = commentData.get(position).get("commemnt_recive_emp_name");
                String timeStr = commentData.get(position).get("commemnt_time");
                String contentStr = commentData.get(position).get("commemnt_content");
                // Content longer than five characters is cut to five plus "..."; for "Good job
                // today" this gives "Good ...", and old_content becomes name（time Good ...） with
                // full-width brackets.
                if (contentStr != null && contentStr.length() > 5) {
                    contentStr = contentStr.substring(0, 5) + "...";
                }
                old_content = reciveStr + "（" + timeStr + " " + contentStr + "）";
                // The recipient of a reply is the author of the tapped comment, since
                // GetCommentData stores the author's code under this key.
                reciveEmpCode = commentData.get(position).get("commemnt_recive_emp_code");
            }
        });
    }

    private void openKeyBord(EditText editText) {
        // A forced show followed by a toggle is used to make the keyboard appear even when focus
        // was gained programmatically.
        imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including the return from the edit screen, so edited content and
        // attachments are reloaded; the lists are rebuilt first so GetInitData fills fresh ones.
        initFileView();
        // Both requests run asynchronously and can finish in either order; both write the comment
        // and reply labels, so whichever finishes last decides their text.
        GetCommentData(gLogID);
        GetInitData(gLogID, gUsrCode);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rll_send:
                // The text is captured and trimmed before the keyboard is hidden, because hiding
                // it makes the keyboard listener save and clear the field.
                String strCommentCnt = etComment.getText().toString().trim();
                // Blank or whitespace-only text is rejected with a toast saying the comment cannot
                // be empty, and nothing is sent.
                if (TextUtils.isEmptyString(strCommentCnt)) {
                    ToastUtils.showToast(getBaseContext(), "评论内容不能为空！");
                    return;
                }
                // A plain comment always goes to the report author; a reply keeps the recipient
                // set by the comment-list click.
                if (sendType.equalsIgnoreCase("1")) {
                    reciveEmpCode = strEmpCode;
                }
                hideSoftInput(etComment);
                SubmitComment(gLogID, sendType, gUsrCode, reciveEmpCode, old_content, strCommentCnt);
                break;
            case R.id.rll_ok:
                // Opens the editor in edit mode with the visible text of each section; TextView
                // text from Html.fromHtml turns <br> back into newlines, and the current
                // attachment lists are passed along.
                Intent intent = new Intent(LogDetailActivity.this, NewLogActivity.class);
                intent.putExtra("nowContent", txtToday.getText().toString());
                intent.putExtra("nextContent", txtTomorrow.getText().toString());
                intent.putExtra("hardContent", txtHard.getText().toString());
                intent.putExtra("fileList", (Serializable) fileList);
                intent.putExtra("imageList", (Serializable) imageList);
                intent.putExtra("type", "edit");
                intent.putExtra("title", strType);
                intent.putExtra("JRId", gLogID);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    public void hideSoftInput(EditText etWigdet) {
        // Hiding is skipped when the input method is not active for any view.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(etWigdet.getWindowToken(), 0);
        }
    }


    /**
     * Posts a comment or reply; on a matching result the draft is cleared, the comment list is
     * reloaded and a broadcast tells other screens whether a comment or a reply was added.
     */
    private void SubmitComment(final String parmLogID, final String mSendType, final String parmEmpCode, final String reciveEmpCode, final String oldContent, final String parmCnt) {
        AsyncHttpUtils client = new AsyncHttpUtils(this);
        String url = ContentLink.URL_PATH + "/phone/repeatJRForComment.action";
        RequestParams params = new RequestParams();

        params.put("JR_Id", parmLogID);
        params.put("send_type", mSendType);//1：普通2：回复
        params.put("send_emp_code", parmEmpCode);//发送人员工编号
        params.put("recive_emp_code", reciveEmpCode);//接收人员工编号
        // The summary of the quoted comment is sent only for replies.
        if (mSendType.equalsIgnoreCase("2")) {
            params.put("old_content", oldContent);//回复原数据
        }
        params.put("repeat_content", parmCnt);//评论或回复内容

        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // A 401 exchanges the token and then sends the identical request again once with the
                // same arguments. The same pattern is used by every request in this class.
                if (statusCode == 401 && !submitCommentRetried) {
                    submitCommentRetried = true;
                    AsyncHttpUtils.ExchangeToken(LogDetailActivity.this);
                    SubmitComment(parmLogID, mSendType, parmEmpCode, reciveEmpCode, oldContent, parmCnt);
                } else {
                    submitCommentRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Reset on any success so a later 401 on a new submit can again retry once.
                submitCommentRetried = false;
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.getString("result");
                        final String return_info = jsonObject.getString("message");
                        // The server message is shown whatever the result code, so failures
                        // reported in the body still reach the user.
                        ToastUtils.showToast(getBaseContext(), return_info);
                        if (return_status.equalsIgnoreCase("10000001")) {
                            // The draft cleared is chosen by isRepeat at response time, which is
                            // the mode the user is in when the reply arrives.
                            if (isRepeat) {
                                repeatStr = "";
                            } else {
                                commentStr = "";
                            }
                            sendType = "1";
                            etComment.setText("");

                            // Reloading comments refreshes both the list and the counters;
                            // scrolling to the bottom brings the list area into view.
                            GetCommentData(gLogID);
                            Intent intent = new Intent(action);
                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                            // isPJ is 1 for a plain comment and 2 for a reply, following the send
                            // type of this request rather than the current field value.
                            if (mSendType.equalsIgnoreCase("1")) {

                                intent.putExtra("isPJ", 1);//1评论
                            } else if (mSendType.equalsIgnoreCase("2")) {
                                intent.putExtra("isPJ", 2);//2回复
                            }
                            sendBroadcast(intent);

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
     * Loads the full report for this user: ownership and edit rights, section texts, counters,
     * unread count and attachments.
     */
    private void GetInitData(final String parmLogID, final String parmUserCode) {
        AsyncHttpUtils client = new AsyncHttpUtils(this);
        String url = ContentLink.URL_PATH + "/phone/showJRForComment.action";
        RequestParams params = new RequestParams();
        params.put("JR_Id", parmLogID);
        params.put("emp_code", parmUserCode);
        client.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                if (statusCode == 401 && !getInitRetried) {
                    getInitRetried = true;
                    AsyncHttpUtils.ExchangeToken(LogDetailActivity.this);
                    GetInitData(parmLogID, parmUserCode);
                } else {
                    getInitRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                getInitRetried = false;
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.getString("result");
                        if (return_status.equalsIgnoreCase("10000001")) {
                            JSONObject jsonObj = jsonObject.getJSONObject("root");
                            readed = jsonObj.optString("readed");
                            new_repeat = jsonObj.optString("new_repeat");
                            // Only the report owner can see the edit button, and only while readed
                            // is not "1" and new_repeat is "0"; for example an owner with readed
                            // "0" and new_repeat "0" sees it, and readed "1" hides it.
                            final String ownerEmpCode = jsonObj.optString("emp_code");
                            SharedPreferences sp = getSharedPreferences("myuser", MODE_PRIVATE);
                            if (!ownerEmpCode.equals(sp.getString("my_user_code", ""))) {
                                rll_ok.setVisibility(View.GONE);
                            } else {
                                if (!readed.equals("1") && new_repeat.equals("0")) {
                                    rll_ok.setVisibility(View.VISIBLE);
                                } else {
                                    rll_ok.setVisibility(View.GONE);
                                }
                            }
                            // getString throws when report_content is missing, which jumps to the
                            // catch and skips the counters, text and attachments below; the other
                            // fields use optString and fall back to empty.
                            String strLogToday = jsonObj.getString("report_content");//今日总结
                            String strLogTomorrow = jsonObj.optString("report_mrjh");//明日计划
                            String strLogHard = jsonObj.optString("report_knqz");//遇到的困难
                            String strAll = jsonObj.optString("repeat_num");//总的评论
                            String strHuifu = jsonObj.optString("reply_num");//评论中的回复

                            strUnReadNums = jsonObj.optString("jrUnReadNum");//未读消息
                            // The unread count is broadcast on a fixed action, unlike the comment
                            // broadcast, which uses the action from the Intent.
                            Intent intent = new Intent("log.broadcast.action");
                            intent.putExtra("jrUnReadNum", strUnReadNums);
                            sendBroadcast(intent);

                            // With both counts non-zero the comment label shows total minus
                            // replies, for example repeat_num "7" and reply_num "2" give 评论(5) and
                            // 回复(2); with only replies at "0" it shows the total; with a total of
                            // "0" the labels stay unchanged.
                            if (!TextUtils.isEmptyString(strAll) && !TextUtils.isEmptyString(strHuifu)) {
                                if (!strAll.equalsIgnoreCase("0") && !strHuifu.equalsIgnoreCase("0")) {
                                    // A non-numeric count makes Integer.valueOf throw, which the
                                    // generic catch below absorbs and which stops the rest of this
                                    // handler.
                                    int pinglun = Integer.valueOf(strAll) - Integer.valueOf(strHuifu);
                                    txtHuifu.setText("回复(" + strHuifu + ")");
                                    txtPinlun.setText("评论(" + pinglun + ")");
                                } else if (!strAll.equalsIgnoreCase("0") && strHuifu.equalsIgnoreCase("0")) {
                                    txtPinlun.setText("评论(" + strAll + ")");
                                }
                            }
                            if (strLogToday != null) {
                                strLogToday = strLogToday.replace("\n", "<br>");
                            } else {
                                strLogToday = "";
                            }
                            txtToday.setText(Html.fromHtml(strLogToday));

                            // The server text replaces what initView showed from the Intent, using
                            // the same null, "null" and <br> handling.
                            if (strLogTomorrow.equals("null") || strLogTomorrow == null) {
                                strLogTomorrow = "";
                            }
                            if (strLogTomorrow != null) {
                                strLogTomorrow = strLogTomorrow.replace("\n", "<br>");
                            }
                            txtTomorrow.setText(Html.fromHtml(strLogTomorrow));

                            if (strLogHard.equals("null") || strLogHard == null) {
                                strLogHard = "";
                            }
                            if (strLogHard != null) {
                                strLogHard = strLogHard.replace("\n", "<br>");
                            }
                            txtHard.setText(Html.fromHtml(strLogHard));

                            // Each attachment's path is prefixed with ContentLink.URL_PATH and
                            // sorted by extension: the text after the last dot is compared
                            // case-insensitively with ImageType.images, so "a.JPG" is an image if
                            // "jpg" is listed, and a name with no dot is compared whole.
                            JSONArray jsonPathArray = jsonObj.optJSONArray("filepaths");
                            if (jsonPathArray != null) {
                                for (int i = 0; i < jsonPathArray.length(); i++) {
                                    JSONObject jsonPathObj = jsonPathArray.getJSONObject(i);
                                    String type = jsonPathObj.optString("type");
                                    String file_name = jsonPathObj.optString("file_name");
                                    String create_time = jsonPathObj.optString("create_time");
                                    String file_path = jsonPathObj.optString("file_path");
                                    String deptId = jsonPathObj.optString("deptId");
                                    String enterpriseId = jsonPathObj.optString("enterpriseId");
                                    String emp_code = jsonPathObj.optString("emp_code");
                                    String pkId = jsonPathObj.optString("pkId");
                                    Filepaths filePath = new Filepaths();
                                    filePath.setType(type);
                                    filePath.setFile_name(file_name);
                                    filePath.setCreate_time(create_time);
                                    filePath.setFile_path(ContentLink.URL_PATH + file_path);
                                    filePath.setDeptId(deptId);
                                    filePath.setEnterpriseId(enterpriseId);
                                    filePath.setEmp_code(emp_code);
                                    filePath.setPkId(pkId);
                                    boolean isImage = false;
                                    for (String s : ImageType.images) {
                                        try {
                                            String fileType = file_name.substring(file_name.lastIndexOf(".") + 1);
                                            if (s.equalsIgnoreCase(fileType)) {
                                                isImage = true;
                                                break;
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                    if (isImage) {
                                        // Images go to the grid and everything else to the file
                                        // list; both lists were rebuilt empty by initFileView on
                                        // resume.
                                        imageList.add(filePath);
                                    } else {
                                        fileList.add(filePath);
                                    }
                                }
                                // Both adapters are notified once after the loop rather than per
                                // item.
                                imageAdapter.notifyDataSetChanged();
                                fileAdapter.notifyDataSetChanged();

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
     * Loads the comment list for the report, rebuilds commentData and a new adapter, and updates
     * the counters and the empty-state view.
     */
    private void GetCommentData(final String parmLogID) {
        AsyncHttpUtils client = new AsyncHttpUtils(this);
        String url = ContentLink.URL_PATH + "/phone/repeatJRListForComment.action";
        RequestParams params = new RequestParams();
        params.put("JR_Id", parmLogID);
        client.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                if (statusCode == 401 && !getCommentRetried) {
                    getCommentRetried = true;
                    AsyncHttpUtils.ExchangeToken(LogDetailActivity.this);
                    GetCommentData(parmLogID);
                } else {
                    getCommentRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                getCommentRetried = false;
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.getString("result");
                        if (return_status.equalsIgnoreCase("10000001")) {
                            // If root is missing, optJSONArray returns null and the length call
                            // throws, which is caught below and leaves the old list on screen.
                            JSONArray jsonArray = jsonObject.optJSONArray("root");
                            int iArrSize = jsonArray.length();
                            commentData = new ArrayList<Map<String, String>>();
                            String strPinglun = jsonObject.optString("repeat_num");
                            String strHuifu = jsonObject.optString("reply_num");
                            // Unlike GetInitData, the comment label here shows repeat_num
                            // directly; when reply_num is "0" it shows the array size instead, so
                            // three returned items give 评论(3).
                            if (!strPinglun.equalsIgnoreCase("0") && !strHuifu.equalsIgnoreCase("0")) {
                                txtPinlun.setText("评论(" + strPinglun + ")");
                                txtHuifu.setText("回复(" + strHuifu + ")");
                            } else if (!strPinglun.equalsIgnoreCase("0") && strHuifu.equalsIgnoreCase("0")) {
                                txtPinlun.setText("评论(" + iArrSize + ")");
                            }
                            // A non-empty result shows the comment header and list and hides
                            // rllCnt; an empty one hides the list and shows rllCnt, but leaves the
                            // header as it was.
                            if (iArrSize != 0) {
                                rllPinlun.setVisibility(View.VISIBLE);
                                lvComment.setVisibility(View.VISIBLE);
                                rllCnt.setVisibility(View.GONE);
                                for (int i = 0; i < iArrSize; i++) {
                                    JSONObject jsonItemObj = jsonArray.optJSONObject(i);
                                    String strEmpName = jsonItemObj.optString("emp_name");
                                    String strEmpCode = jsonItemObj.optString("emp_code");
                                    String strEmpImgUrl = jsonItemObj.optString("emp_img");
                                    String strCommentTime = jsonItemObj.optString("create_time");
                                    String strCommentCnt = jsonItemObj.optString("repeat_content");
                                    jsonItemObj.optString("recive_emp_code");
                                    jsonItemObj.optString("recive_emp_name");
                                    String strOldContent = jsonItemObj.optString("old_content");
                                    String strSendType = jsonItemObj.optString("send_type");
                                    String isDelete = jsonItemObj.optString("whether_button_show");
                                    String pkId = jsonItemObj.optString("pkId");
                                    Map<String, String> map = new HashMap<String, String>();
                                    map.put("commemnt_emp_name", strEmpName);
                                    map.put("commemnt_emp_img", strEmpImgUrl);
                                    map.put("commemnt_time", strCommentTime);
                                    map.put("commemnt_content", strCommentCnt);
                                    // The recipient keys hold the comment author's own code and
                                    // name, so replying to a row addresses its author.
                                    map.put("commemnt_recive_emp_code", strEmpCode);
                                    map.put("commemnt_recive_emp_name", strEmpName);
                                    map.put("commemnt_old_content", strOldContent);
                                    map.put("commemnt_send_type", strSendType);
                                    map.put("commemnt_is_delete", isDelete);
                                    map.put("commemnt_pk_id", pkId);
                                    commentData.add(map);
                                }
                                // A new adapter is created on each refresh and given the broadcast
                                // action from the Intent.
                                adapterComment = new CommentListAdapter(LogDetailActivity.this, commentData, action);
                                lvComment.setAdapter(adapterComment);
                            } else {
                                lvComment.setVisibility(View.GONE);
                                rllCnt.setVisibility(View.VISIBLE);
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
     * Marks the report as read for the given employee; a matching result triggers no further
     * change here, and other outcomes are only logged.
     */
    private void SetLogReaded(final String parmLogID, final String parmEmpCode) {
        AsyncHttpUtils client = new AsyncHttpUtils(this);
        String url = ContentLink.URL_PATH + "/phone/readJR.action";
        RequestParams params = new RequestParams();

        params.put("JR_Id", parmLogID);
        params.put("emp_code", parmEmpCode);

        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // Same single retry after a 401 as the other requests, with its own guard flag.
                if (statusCode == 401 && !setReadedRetried) {
                    setReadedRetried = true;
                    AsyncHttpUtils.ExchangeToken(LogDetailActivity.this);
                    SetLogReaded(parmLogID, parmEmpCode);
                } else {
                    setReadedRetried = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                setReadedRetried = false;
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(retData);
                        String return_status = jsonObject.getString("result");

                        if (return_status.equalsIgnoreCase("10000001")) {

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
        // Unregisters the receiver registered in initView before the Activity is torn down.
        unregisterReceiver(mReceiver);//注销广播接收器
        super.onDestroy();
    }


}
