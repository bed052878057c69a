/*
 * Shows a picker list of customer options and returns the chosen text to the caller. The "flag"
 * extra selects which of three option lists to show (type, level or audit result), and the
 * "roleType" extra narrows the level list. Tapping a row puts the chosen text and the same flag
 * into a result intent with RESULT_OK and closes the screen, so the caller can tell which kind of
 * choice came back.
 */
package cn.nj.suberbtechoa.customer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.nj.suberbtechoa.R;

/**
 * 客户级别界面
 */
public class CustomerLevelActivity extends Activity implements AdapterView.OnItemClickListener {

    @BindView(R.id.imgBack)
    ImageView imgBack;
    @BindView(R.id.txt_tips)
    TextView txtTips;
    @BindView(R.id.lv_level)
    ListView lvLevel;
    private String flag;
    /**
     * Default level options; initView may replace this array by role, and onItemClick reads the
     * replaced array, so tapped positions match the rows shown.
     */
    private String[] levels = new String[]{"普通客户", "部门公有客户", "公司公有客户"};
    private String[] types = new String[]{"A级客户", "B级客户", "C级客户"};
    private String[] results = new String[]{"通过", "拒绝"};
    private String roleType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 必须放在加载内容之前
        setContentView(R.layout.activity_customer_level);
        ButterKnife.bind(this);

        Intent intent = getIntent();
        // Must be non-null, because initView and onItemClick call equalsIgnoreCase on it directly.
        flag = intent.getStringExtra("flag");
        // Only read when flag is "level", and must then be non-null.
        roleType = intent.getStringExtra("roleType");
        initView();
    }


    private void initView() {
        // Matching is case-insensitive; if flag matches none of the three values, no adapter is
        // set and the list stays empty.
        if (flag.equalsIgnoreCase("type")) {
            txtTips.setText("客户类型");
            lvLevel.setAdapter(new MyAdapter(this, types));
        } else if (flag.equalsIgnoreCase("level")) {
            txtTips.setText("客户种类");
            // Roles 01 and 02 drop the department option, 03 drops the company option, and 04
            // keeps only the ordinary option. Any other role keeps all three. For example,
            // roleType "03" shows two rows, and tapping position 1 returns "部门公有客户".
            if (roleType.equalsIgnoreCase("01") || roleType.equalsIgnoreCase("02")) {
                levels = new String[]{"普通客户", "公司公有客户"};
            } else if (roleType.equalsIgnoreCase("03")) {
                levels = new String[]{"普通客户", "部门公有客户"};
            } else if (roleType.equalsIgnoreCase("04")) {
                levels = new String[]{"普通客户"};
            }
            lvLevel.setAdapter(new MyAdapter(this, levels));
        } else if (flag.equalsIgnoreCase("result")) {
            txtTips.setText("审核结果");
            lvLevel.setAdapter(new MyAdapter(this, results));
        }
        lvLevel.setOnItemClickListener(this);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        if (flag.equalsIgnoreCase("type")) {
            // The position indexes the same array that was given to the adapter for this flag.
            intent.putExtra("name", types[position]);
        } else if (flag.equalsIgnoreCase("level")) {
            intent.putExtra("name", levels[position]);
        } else if (flag.equalsIgnoreCase("result")) {
            intent.putExtra("name", results[position]);
        }
        // The flag is echoed back so one caller can tell which of several pickers produced the
        // result.
        intent.putExtra("flag", flag);
        setResult(RESULT_OK, intent);
        finish();
    }

    @OnClick(R.id.imgBack)
    public void onViewClicked() {
        finish();
    }

    class MyAdapter extends ArrayAdapter<String> {
        private Context context;

        public MyAdapter(Context context, String[] objects) {
            // Resource id 0 is passed because getView inflates its own row layout and never relies
            // on the superclass one.
            super(context, 0, objects);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a fresh row from adapter_customer_level on each call and fills its tv_level
            // text with the item at this position.
            View view = LayoutInflater.from(context).inflate(R.layout.adapter_customer_level, null);
            TextView tv_level = (TextView) view.findViewById(R.id.tv_level);
            tv_level.setText(getItem(position));
            return view;
        }
    }

}
