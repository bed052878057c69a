/*
 * Shows a grid of request kinds for one category picked by the "type" extra (1, 2 or 3), opens the
 * matching new-request screen when a cell is tapped, and keeps a pending-count badge for that
 * category. onCreate fills the parallel arrays items and codeItems and hands items to ItemAdapter,
 * which picks an icon for each label. onItemClick later reads both arrays by the tapped label.
 * Each onResume clears tokenRetried and calls GetUnApprovalNums, whose response handler updates
 * the badge using the type chosen in onCreate. The header icon and the "my list" text both go
 * through onClick to the category's own list screen.
 */
package cn.nj.suberbtechoa.apply;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.Dictionary;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.main.MainActivity;
import cn.nj.suberbtechoa.main.adapter.AdapterGridView;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.utils.UIUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.hitomi.cslibrary.CrazyShadow;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the grid cells and for the header views, so onClick and
 * onItemClick both branch on the same type field.
 */
public class ApplyListActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
    private GridView gridView;
    private ImageView iv;
    private ItemAdapter adapter;
    private TextView txt_title;
    private TextView txt_title2;
    private TextView txt_title3;

    private TextView tv_myList;
    private TextView tv_budge_approval;
    /**
     * Labels shown in the grid, where index i matches codeItems[i]. For an unknown type this is an
     * empty array and codeItems stays null; the empty grid then has no cell whose click would read
     * it.
     */
    private String[] items;
    private String[] codeItems;
    private String gUsrCode;
    /**
     * Category from the intent extra, -1 when absent; 1, 2 and 3 select the three request sets,
     * and any other value leaves the grid empty.
     */
    private int type;
    private CrazyShadow drawCrazyShadow;
    /**
     * Limits the 401 token exchange in GetUnApprovalNums to one retry. It is cleared on every
     * onResume, so each visit to the screen may retry once.
     */
    private boolean tokenRetried;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_apply_list);
        String title = TextUtils.getNotEmptyString(getIntent().getStringExtra("title"));

        // A title passed in is shown first, but types 1 to 3 overwrite txt_title below with their
        // fixed category heading, so it only remains for other types.
        if (!TextUtils.isEmptyString(title)) {
            ((TextView) findViewById(R.id.txt_title)).setText(title);
        }
        ImageView img_back = (ImageView) findViewById(R.id.imgBack);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The stored user code, or an empty string when none is saved, is what GetUnApprovalNums
        // later sends as emp_code.
        SharedPreferences sp = getSharedPreferences("myuser", MODE_PRIVATE);
        String strUsrCode = sp.getString("my_user_code", "");
        gUsrCode = strUsrCode;

        txt_title = (TextView) findViewById(R.id.txt_title);

        gridView = (GridView) findViewById(R.id.gridview);

        iv = (ImageView) findViewById(R.id.iv);
        tv_myList = (TextView) findViewById(R.id.tv_my_list);
        iv.setOnClickListener(this);
        tv_myList.setOnClickListener(this);
        tv_budge_approval = (TextView) findViewById(R.id.tv_budge_approval);
        type = getIntent().getIntExtra("type", -1);

        txt_title2 = (TextView) findViewById(R.id.txt_title2);
        txt_title3 = (TextView) findViewById(R.id.txt_title3);


        LinearLayout main_top_layout = (LinearLayout) findViewById(R.id.main_top_layout);

        // Draws a white rounded card shadow behind main_top_layout; the radius and the corner are
        // converted from 6 dp to pixels for the screen density.
        drawCrazyShadow = new CrazyShadow.Builder()
                .setContext(this) //context
                .setDirection(2048)//shadow direction
                .setShadowRadius( UIUtil.dip2px(this, 6)  )//shadow Radius
                .setCorner(UIUtil.dip2px(this, 6))//corner radius
                .setBackground(Color.WHITE)//background color
                .setBaseShadowColor(Color.parseColor("#CCCCCC"))//shadow color
                .setImpl("drawer")//shadow implementation
                .action(main_top_layout);//set change shadow view

        if ("WEB".equals("")) {
            txt_title2.setBackgroundColor(Color.parseColor("#ffffff"));
            txt_title3.setBackgroundColor(Color.parseColor("#ffffff"));
        }
        // Each branch sets the header image, the heading and the two parallel arrays. The arrays
        // must keep the same order and length, because onItemClick maps a label to its code by
        // index.
        if (type == 1) {
            if ("WEB".equals("")) {
                Glide.with(this).load(R.drawable.xz_my).error(
                        R.drawable.icon_employee).diskCacheStrategy(
                        DiskCacheStrategy.ALL).into(iv);
            } else {
                Glide.with(this).load(R.drawable.my_sq).error(
                        R.drawable.icon_employee).diskCacheStrategy(
                        DiskCacheStrategy.ALL).into(iv);
            }

            txt_title.setText("行政申请");
            items = new String[]{"请假申请", "加班申请", "补卡申请", "出差申请", "外出申请", "印章申请", "其它申请"};
            codeItems = new String[]{Dictionary.QINJIA, Dictionary.JIABAN, Dictionary.BUKA, Dictionary.CHUCHAI, Dictionary.WAICHU, Dictionary.YINZHANG, Dictionary.QITA};
        } else if (type == 2) {
            if ("WEB".equals("")) {
                Glide.with(this).load(R.drawable.cw_my).error(
                        R.drawable.icon_employee).diskCacheStrategy(
                        DiskCacheStrategy.ALL).into(iv);
            } else {
                Glide.with(this).load(R.drawable.my_sq).error(
                        R.drawable.icon_employee).diskCacheStrategy(
                        DiskCacheStrategy.ALL).into(iv);
            }
            txt_title.setText("财务申请");
            items = new String[]{"报销申请", "采购申请", "借款申请", "费用申请"};
            codeItems = new String[]{Dictionary.BAOXIAO, Dictionary.CAIGOU, Dictionary.JIEKUAN, Dictionary.FEIYONG};
        } else if (type == 3) {
            txt_title.setText("资产申请");
            if ("WEB".equals("")) {
                Glide.with(this).load(R.drawable.xz_my).error(
                        R.drawable.icon_employee).diskCacheStrategy(
                        DiskCacheStrategy.ALL).into(iv);
            } else {
                Glide.with(this).load(R.drawable.my_sq).error(
                        R.drawable.icon_employee).diskCacheStrategy(
                        DiskCacheStrategy.ALL).into(iv);
            }
            items = new String[]{"领用申请", "退库申请", "借用申请", "归还申请"};
            codeItems = new String[]{Dictionary.LINGYONG, Dictionary.TUIKU, Dictionary.JIEYONG, Dictionary.GUIHUAN};
        } else {
            items = new String[]{};
        }
        // The adapter is built from the same array instance that onItemClick indexes, so grid
        // positions and items positions agree.
        adapter = new ItemAdapter(this, items);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reset before the request so that a 401 seen on an earlier visit does not block the retry
        // now.
        tokenRetried = false;
        GetUnApprovalNums(gUsrCode);
    }

    @Override
    public void onClick(View v) {
        // The header icon and the my-list text share one branch. Type 1 opens ApplyActivity with
        // type 0, while types 2 and 3 open Apply2Activity with their own type. The operation log
        // is written even when type matches none of them.
        switch (v.getId()) {
            case R.id.iv:
            case R.id.tv_my_list:
                if (type == 1) {
                    Intent it = new Intent(ApplyListActivity.this, ApplyActivity.class);
                    it.putExtra("type", 0);
                    startActivity(it);
                } else if (type == 2) {
                    Intent it = new Intent(ApplyListActivity.this, Apply2Activity.class);
                    it.putExtra("type", type);
                    startActivity(it);
                } else if (type == 3) {
                    Intent it = new Intent(ApplyListActivity.this, Apply2Activity.class);
                    it.putExtra("type", type);
                    startActivity(it);
                }
                MainActivity.savePhoneOperatelog(ApplyListActivity.this, txt_title.getText().toString(), "我的申请");
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes items directly. The loop below then finds the first label equal to it,
        // which for the distinct labels set in onCreate is that same index, so the code sent is
        // codeItems[position].
        String item = items[position];
        Intent intent = new Intent();

        if (type == 1) {
            // Type 1 requests use ApplyNewActivity. Types 2 and 3 share ApplyNew2Activity, which
            // chooses its form from the title extra added below.
            intent.setClass(getBaseContext(), ApplyNewActivity.class);
        } else if (type == 2) {
            intent.setClass(getBaseContext(), ApplyNew2Activity.class);
        } else if (type == 3) {
            intent.setClass(getBaseContext(), ApplyNew2Activity.class);
        }

        intent.putExtra("title", item);
        for (int i = 0; i < items.length; i++) {
            if (item.equals(items[i])) {
                intent.putExtra("code", codeItems[i]);
                break;
            }
        }
        startActivity(intent);
        // Logged with the category heading and the tapped label.
        MainActivity.savePhoneOperatelog(ApplyListActivity.this, txt_title.getText().toString(), item);
    }

    class ItemAdapter extends ArrayAdapter<String> {
        private Context context;

        public ItemAdapter(Context context, String[] objects) {
            // Passes 0 as the layout resource because getView inflates item_list_apply2 itself
            // instead of relying on ArrayAdapter's default view.
            super(context, 0, objects);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled cells reuse the ViewHolder stored in their tag, so findViewById runs only
            // when a new cell is inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_list_apply2, parent, false);
                holder = new ViewHolder();
                holder.iv = (ImageView) convertView.findViewById(R.id.iv);
                holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            String item = getItem(position);
            holder.tv_title.setText(item);
            // The icon is chosen by matching the label text. A label not listed here keeps
            // icon_arrow_down, so renaming an entry in onCreate without updating this chain
            // changes its icon.
            int drawable = R.drawable.icon_arrow_down;
            if ("请假申请".equals(item)) {
                drawable = R.drawable.xz_qj;
            } else if ("加班申请".equals(item)) {
                drawable = R.drawable.xz_jb;
            } else if ("补卡申请".equals(item)) {
                drawable = R.drawable.xz_bk;
            } else if ("出差申请".equals(item)) {
                drawable = R.drawable.xz_cc;
            } else if ("外出申请".equals(item)) {
                drawable = R.drawable.xz_wc;
            } else if ("印章申请".equals(item)) {
                drawable = R.drawable.xz_yz;
            } else if ("其它申请".equals(item)) {
                drawable = R.drawable.xz_qt;
            }

            else if ("借款申请".equals(item)) {
                drawable = R.drawable.cw_jk;
            } else if ("报销申请".equals(item)) {
                drawable = R.drawable.cw_bx;
            } else if ("采购申请".equals(item)) {
                drawable = R.drawable.cw_cg;
            } else if ("费用申请".equals(item)) {
                drawable = R.drawable.cw_fy;
            } else if ("领用申请".equals(item)) {
                drawable = R.drawable.zc_linyong;
            } else if ("退库申请".equals(item)) {
                drawable = R.drawable.zc_tuiku;
            } else if ("借用申请".equals(item)) {
                drawable = R.drawable.zc_jieyong;
            } else if ("归还申请".equals(item)) {
                drawable = R.drawable.zc_guihuan;
            }

            // If loading the drawable fails, Glide shows icon_employee instead.
            Glide.with(context).load(
                    drawable).error(
                    R.drawable.icon_employee).diskCacheStrategy(
                    DiskCacheStrategy.ALL).into(holder.iv);
            return convertView;
        }

        class ViewHolder {
            ImageView iv;
            TextView tv_title;
        }
    }

    //读取所有未审批借款，请假等个数
    private void GetUnApprovalNums(final String parmEmpCode) {
        // Posts the user code to the index endpoint. The response carries pending counts for all
        // three categories, and only the count for the current type is shown.
        AsyncHttpUtils client = new AsyncHttpUtils(this);
        String url = ContentLink.URL_PATH + "/phone/index.action";
        RequestParams params = new RequestParams();

        params.put("emp_code", parmEmpCode);
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Failures other than the first 401 are only printed, and the badge stays as it
                // was.
                error.printStackTrace();
                // On 401 the token is exchanged and the same request is sent again once with the
                // same user code.
                if (statusCode == 401 && !tokenRetried) {
                    tokenRetried = true;
                    AsyncHttpUtils.ExchangeToken(ApplyListActivity.this);
                    GetUnApprovalNums(parmEmpCode);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == 200) {
                    String retData = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(retData);
                        // Counts are read only when the result field equals "10000001"; any other
                        // value leaves the badge untouched.
                        if (jsonObject.getString("result").equalsIgnoreCase("10000001")) {
                            String strApUnMoneyApplyNums = jsonObject.optString("apUnMoneyApply");
                            String strApMoneyApplyNums = jsonObject.optString("apMoneyApply");
                            String strApUnZiChanApplyNums   = jsonObject.optString("apThingApply");
                            // Hidden first, so the badge only reappears when the current type's
                            // count is non-empty and not "0". A missing key yields "" through
                            // optString and keeps the badge hidden.
                            tv_budge_approval.setVisibility(View.GONE);
                            if (type == 1) {
                                // Counts above 99 are capped for display: "150" parses to 150 and
                                // becomes "99+", while "42" is shown as it is. A non-numeric value
                                // throws NumberFormatException, which is caught below and leaves
                                // the badge hidden.
                                if (!"".equalsIgnoreCase(strApUnMoneyApplyNums) && Integer.parseInt(strApUnMoneyApplyNums) > 99) {
                                    strApUnMoneyApplyNums = "99+";
                                }
                                if (!"".equals(strApUnMoneyApplyNums) && !"0".equals(strApUnMoneyApplyNums)) {
                                    tv_budge_approval.setText(strApUnMoneyApplyNums);

                                    AdapterGridView.setTextViewSize(tv_budge_approval, strApUnMoneyApplyNums, 8, 6);

                                    tv_budge_approval.setVisibility(View.VISIBLE);
                                }
                            } else if (type == 2) {
                                if (!"".equalsIgnoreCase(strApMoneyApplyNums) && Integer.parseInt(strApMoneyApplyNums) > 99) {
                                    strApMoneyApplyNums = "99+";
                                }
                                if (!"".equals(strApMoneyApplyNums) && !"0".equals(strApMoneyApplyNums)) {
                                    tv_budge_approval.setText(strApMoneyApplyNums);
                                    AdapterGridView.setTextViewSize(tv_budge_approval, strApMoneyApplyNums, 8, 6);
                                    tv_budge_approval.setVisibility(View.VISIBLE);
                                }
                            } else if (type == 3) {
                                if (!"".equalsIgnoreCase(strApUnZiChanApplyNums) && Integer.parseInt(strApUnZiChanApplyNums) > 99) {
                                    strApUnZiChanApplyNums = "99+";
                                }
                                if (!"".equals(strApUnZiChanApplyNums) && !"0".equals(strApUnZiChanApplyNums)) {
                                    tv_budge_approval.setText(strApUnZiChanApplyNums);
                                    AdapterGridView.setTextViewSize(tv_budge_approval, strApUnZiChanApplyNums, 8, 6);
                                    tv_budge_approval.setVisibility(View.VISIBLE);
                                }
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


}
