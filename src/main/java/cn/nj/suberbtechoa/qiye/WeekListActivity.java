/*
 * Lets the user pick weekdays from a fixed seven-entry list and returns the picks to the calling
 * screen. The incoming "value" extra is a comma-separated list of day names that preselects
 * matching rows. Tapping a row or its checkbox toggles the selected flag in weekList, the only
 * state the adapter renders. Confirming requires at least four selected days and returns them as a
 * serializable list with result code 101.
 */
package cn.nj.suberbtechoa.qiye;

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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.model.SelectValue;
import cn.nj.suberbtechoa.utils.ToastUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 选择星期
 * 
 */
public class WeekListActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener{
	private ImageView imgBack;
	private TextView tv_title;
	private ListView listview;
	private Adapter adapter;
    private TextView btn_selected;
    /**
     * Passed to setResult in place of RESULT_OK, so the caller has to check for 101.
     */
    private int resultKQCode = 101;
    
	/**
	 * Holds display order, Monday to Sunday. Each entry has a code string, a name and a selected
	 * flag. The adapter wraps this same array, so toggled flags show after notifyDataSetChanged.
	 */
	private SelectValue[] weekList = {
			new SelectValue("2","星期一",false),
			new SelectValue("3","星期二",false),
			new SelectValue("4","星期三",false),
			new SelectValue("5","星期四",false),
			new SelectValue("6","星期五",false),
			new SelectValue("7","星期六",false),
			new SelectValue("1","星期日",false)
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_jiaotong);
		initView();
	}
	
	private void initView() {
		
		// Null when the extra is absent; the check below handles that before split is called.
		String value = getIntent().getStringExtra("value");

		imgBack = (ImageView) findViewById(R.id.imgBack);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("日期选择");
		listview = (ListView) findViewById(R.id.listview);
		
        btn_selected = (TextView)findViewById(R.id.btn_selected);
		
		imgBack.setOnClickListener(this);
		btn_selected.setOnClickListener(this);
		
		// Matching is by display name. For example, "星期一,星期三" selects the first and third rows.
		// Names that match no entry are ignored.
		if(!"".equals(value) && value!=null)
		{
			String[] valueList = value.split(",");
			for (String v : valueList) {
				for (SelectValue week : weekList) {
					if(v.equals(week.getName())){
						week.setSelected(true);
					}
				}
			}
		}	

		adapter = new Adapter(this, weekList);		
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(this);
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
        case R.id.btn_selected:
		    // Collected in array order, Monday first, whatever order the days were tapped in.
		    List<SelectValue> list = new ArrayList<SelectValue>();
	        for (SelectValue week : weekList) {
                if(week.isSelected()){
                    list.add(week);
                }
            }
	        // With three or fewer days picked, a toast is shown and the screen stays open without
	        // setting a result.
	        if(list.size()<4){
	        	ToastUtils.showToast(WeekListActivity.this, "工作天数不够");
	        	return;
	        }
	        Intent intent = new Intent();//创建Intent对象
	        Bundle bundle = new Bundle();//创建Bundle对象
	        // ArrayList implements Serializable, so the cast succeeds.
	        bundle.putSerializable("value", (Serializable)list);//装入数据　
	        intent.putExtras(bundle);//把bundle对象装入intent对象
	        setResult(resultKQCode, intent);//回传数据;
	        finish();//关闭窗口
	        break;
		case R.id.imgBack:
			finish();
			break;

		default:
			break;
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
       // The position indexes weekList directly because the adapter holds the same array in the
       // same order.
       weekList[position].setSelected(!weekList[position].isSelected());
	   adapter.notifyDataSetChanged();
	}
	
	class Adapter extends ArrayAdapter<SelectValue> {
		
		private Context context;
		public Adapter(Context context, SelectValue[] objects) {
			super(context, 0, objects);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call instead of reusing convertView, so each
			// checkbox listener is bound to exactly one item.
			final View view = LayoutInflater.from(context).inflate(R.layout.activity_jiaotong_item, null);
			final CheckBox cb = (CheckBox) view.findViewById(R.id.cb_sel);
			final TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
			final SelectValue jt = getItem(position);
			// The checked state is set before the listener is attached, so restoring it is not
			// written back.
			cb.setChecked(jt.isSelected());
			tv_name.setText(jt.getName());

			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					// Writes straight into the shared array entry. No notify is needed because the
					// checkbox already shows the new state.
					jt.setSelected(isChecked);
				}
			});
			return view;
		}
	}
}
