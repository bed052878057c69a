package cn.nj.suberbtechoa.log;

import cn.nj.suberbtechoa.OaTestCase;
import cn.nj.suberbtechoa.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/** Steps of the work-log tests: today's date as the log screens write it, the drop-down menus, logs in the stand-in. */
public abstract class LogTestCase extends OaTestCase {

	protected static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	/** Taps an entry of the drop-down menu shown last (the new-log and filter menus). */
	protected static void choose(String item) {
		tap(popupList(R.id.lv_log_popup_menu), item);
	}

	/** A daily log of zhangsan sent today, as his app saves it; returns its row in the stand-in. */
	protected Map<String, Object> sendLog(String content) throws Exception {
		post("/phone/saveJR.action", "emp_code", "E003", "report_type", "1", "report_content", content,
				"report_mrjh", "明天继续", "report_knqz", "", "create_time", today() + " 17:30:00",
				"sent_time", today(), "report_title", today() + "_日报", "jr_file", "");
		return log(content);
	}

	protected Map<String, Object> log(String content) {
		for (Map<String, Object> row : store().table("workLogs")) {
			if (content.equals(row.get("report_content"))) {
				return row;
			}
		}
		return null;
	}

}
