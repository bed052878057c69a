package cn.nj.suberbtechoa.apply;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.oaserver.ApplyEndpoints;

import org.junit.Test;

import java.util.List;
import java.util.Map;

public class TmpSmokeTest extends ApplyTestCase {

	@Test
	public void everyFormAndDetailOpens() throws Exception {
		signIn("zhangsan", "zs123456");
		String[][] forms = {{"1", "请假申请"}, {"1", "加班申请"}, {"1", "补卡申请"}, {"1", "出差申请"}, {"1", "外出申请"}, {"1", "印章申请"}, {"1", "其它申请"},
				{"2", "报销申请"}, {"2", "采购申请"}, {"2", "借款申请"}, {"2", "费用申请"},
				{"3", "领用申请"}, {"3", "退库申请"}, {"3", "借用申请"}, {"3", "归还申请"}};
		for (String[] f : forms) {
			Class<? extends FragmentActivity> c = "1".equals(f[0]) ? ApplyNewActivity.class : ApplyNew2Activity.class;
			FragmentActivity a = open(c, new Intent(context(), c).putExtra("title", f[1]).putExtra("code", cn.nj.suberbtechoa.Dictionary.getShenQingCodeByName(f[1])));
			form(a);
			idle();
			// type into the reason if there is one, leave, reopen
			TextView reason = (TextView) a.findViewById(R.id.et_reason_name);
			if (reason == null) reason = (TextView) a.findViewById(R.id.et_yuanying);
			if (reason != null) reason.setText("草稿" + f[1]);
			a.findViewById(R.id.imgBack).performClick();
			idle();
			FragmentActivity b = open(c, new Intent(context(), c).putExtra("title", f[1]).putExtra("code", cn.nj.suberbtechoa.Dictionary.getShenQingCodeByName(f[1])));
			form(b);
			idle();
			TextView r2 = (TextView) b.findViewById(R.id.et_reason_name);
			if (r2 == null) r2 = (TextView) b.findViewById(R.id.et_yuanying);
			System.out.println("SMOKE form " + f[1] + " draft=" + (r2 == null ? "-" : r2.getText()));
		}
		String[] types = {"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13", "14", "15"};
		for (String t : types) {
			post("/phone/saveApply.action", "apply_type", t, "apply_name", cn.nj.suberbtechoa.Dictionary.getShenQingNameByCode(t), "emp_code", "E003",
					"apply_passer_code", "E002", "apply_main", "事由" + t, "s_time", monday(0) + " 09:00:00", "e_time", monday(0) + " 18:00:00",
					"apply_money", "10", "apply_good", "物品", "leaveApplyType", "事假", "days", "480", "hours", "8");
			List<Map<String, Object>> rows = applies("E003");
			String id = String.valueOf(rows.get(rows.size() - 1).get("pkId"));
			boolean two = "09".equals(t) || "12".equals(t) || "13".equals(t) || "14".equals(t) || "15".equals(t);
			Class<? extends FragmentActivity> c = two ? ApplyDetail2Activity.class : ApplyDetailActivity.class;
			FragmentActivity d = open(c, new Intent(context(), c).putExtra("apply_id", id).putExtra("apply_type", t).putExtra("apply_passer_code", "E002"));
			form(d);
			Thread.sleep(300);
			idle();
			Thread.sleep(300);
			idle();
			TextView reason = (TextView) d.findViewById(R.id.et_reason_name);
			if (reason == null) reason = (TextView) d.findViewById(R.id.et_yuanying);
			System.out.println("SMOKE detail " + t + " reason=" + (reason == null ? "-" : reason.getText()));
		}
		store().remove(ApplyEndpoints.APPLY, "emp_code", "E003");
	}
}
