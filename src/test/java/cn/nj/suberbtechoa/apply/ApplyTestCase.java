package cn.nj.suberbtechoa.apply;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import cn.nj.suberbtechoa.OaTestCase;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.oaserver.ApplyEndpoints;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/** Steps the apply and approval tests share: the requests in the stand-in, the form fragments, form dates. */
public abstract class ApplyTestCase extends OaTestCase {

	/** The stand-in's applications of one applicant, oldest first. */
	protected List<Map<String, Object>> applies(String empCode) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> row : new ArrayList<Map<String, Object>>(store().table(ApplyEndpoints.APPLY))) {
			if (empCode.equals(row.get("emp_code"))) {
				rows.add(row);
			}
		}
		return rows;
	}

	/** Waits until the activity's form fragment is in place (it comes after findStatusOfWorkFlow answers). */
	protected Fragment form(FragmentActivity activity) {
		waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_frame_layout) != null
				&& activity.getSupportFragmentManager().findFragmentById(R.id.main_frame_layout).getView() != null);
		return activity.getSupportFragmentManager().findFragmentById(R.id.main_frame_layout);
	}

	/** The screen's list (listView1) once it shows `rows` rows. */
	protected ListView list(Activity activity, int rows) {
		ListView lv = (ListView) activity.findViewById(R.id.listView1);
		waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == rows);
		return lv;
	}

	/** "yyyy-MM-dd" of the Monday one to two weeks ahead plus days (dates the forms accept whatever today is). */
	protected static String monday(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, 7);
		while (c.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
		c.add(Calendar.DAY_OF_MONTH, days);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}
}
