/*
 * Converts between server codes and display names using pairs of parallel arrays searched linearly
 * by the shared lookup helper. It also has comma-list converters for transport types and weekdays.
 * All members are static except the transport array JTGJ and its two converters, which belong to
 * an instance. Single-value lookups compare with equals, so spacing and case must match exactly.
 * The comma-list converters trim each element first.
 */
package cn.nj.suberbtechoa;

import cn.nj.suberbtechoa.model.SelectValue;

/**
 * 数据字典：申请类型、操作类型、资产、设备、考勤等代码和名称的对照
 */
public class Dictionary {

	/******************** 申请类型代码 ********************/
	public static final String QINJIA = "01";// 请假申请
	public static final String JIABAN = "02";// 加班申请
	public static final String CHUCHAI = "03";// 出差申请
	public static final String JIEKUAN = "04";// 借款申请
	public static final String BAOXIAO = "05";// 报销申请
	public static final String CAIGOU = "06";// 采购申请
	public static final String QITA = "07";// 其它申请
	public static final String WAICHU = "08";// 外出申请
	public static final String FEIYONG = "09";// 费用申请
	public static final String YINZHANG = "10";// 印章申请
	public static final String BUKA = "11";// 补卡申请
	public static final String LINGYONG = "12";// 领用申请
	public static final String TUIKU = "13";// 退库申请
	public static final String JIEYONG = "14";// 借用申请
	public static final String GUIHUAN = "15";// 归还申请

	/** 申请类型代码和名称，下标一一对应 */
	private static final String[] SHENQING_CODES = { QINJIA, JIABAN, CHUCHAI, JIEKUAN, BAOXIAO, CAIGOU, QITA,
			WAICHU, FEIYONG, YINZHANG, BUKA, LINGYONG, TUIKU, JIEYONG, GUIHUAN };
	private static final String[] SHENQING_NAMES = { "请假申请", "加班申请", "出差申请", "借款申请", "报销申请", "采购申请",
			"其它申请", "外出申请", "费用申请", "印章申请", "补卡申请", "领用申请", "退库申请", "借用申请", "归还申请" };

	/******************** 申请界面的操作类型 ********************/
	public static final String SHENGQINGTYPE_ADD = "add";// 新增申请
	public static final String SHENGQINGTYPE_UPDATE = "update";// 修改（草稿、未审批）
	public static final String SHENGQINGTYPE_SHENGPI = "shengpi";// 审批
	public static final String SHENGQINGTYPE_YISHENGPI = "yishengpi";// 已审批
	public static final String SHENGQINGTYPE_CUNDANG = "cundang";// 存档

	/******************** 资产选择的操作类型 ********************/
	public static final String ZICANCAOZUO_TYPE_SELECT = "zican_select";// 选择资产
	public static final String ZICANCAOZUO_TYPE_TUIKUGUIHUANSELECT = "zican_tuiku_guihuan_select";// 选择退库、归还的资产

	/******************** 设备类型 ********************/
	public static final int SHEBEI_KAOQINJI = 1;// 考勤机
	public static final int SHEBEI_SHEXIANGTOU = 2;// 摄像头
	public static final int SHEBEI_DAYINJI = 3;// 打印机
	public static final int SHEBEI_CHEZAI = 4;// 车载设备
	public static final int SHEBEI_GENGHUANGPS = 5;// 更换GPS

	/******************** 摄像头布防时间段 ********************/
	public static final String meitian = "每天";
	public static final String gongzuori = "工作日";
	public static final String xiuxiri = "休息日";

	/******************** 注册审核：统计选项 ********************/
	public static final SelectValue[] NQTJ = { new SelectValue("1", "是", false), new SelectValue("0", "否", false) };// 考勤统计
	public static final SelectValue[] RBTJ = { new SelectValue("1", "是", false), new SelectValue("0", "否", false) };// 日报统计
	public static final SelectValue[] WQTJ = { new SelectValue("1", "是", false), new SelectValue("0", "否", false) };// 外勤统计

	/**
	 * 交通工具。每个实例一份，选中状态互不影响。
	 */
	public SelectValue[] JTGJ = { new SelectValue("1", "飞机", false), new SelectValue("2", "火车", false),
			new SelectValue("3", "汽车", false), new SelectValue("4", "轮船", false), new SelectValue("5", "自驾", false),
			new SelectValue("6", "其他", false) };

	/**
	 * 根据申请类型代码取名称，例如 "01" 得到 "请假申请"。未知代码原样返回。
	 */
	public static String getShenQingNameByCode(String code) {
		// A null code matches nothing, because equals(null) is false, so null is returned.
		return lookup(SHENQING_CODES, SHENQING_NAMES, code, code);
	}

	/**
	 * 根据申请类型名称取代码，例如 "请假申请" 得到 "01"。未知名称原样返回。
	 */
	public static String getShenQingCodeByName(String name) {
		return lookup(SHENQING_NAMES, SHENQING_CODES, name, name);
	}

	/**
	 * value 在 from 中的下标处 to 的值；from 中没有 value 时得到 otherwise
	 */
	private static String lookup(String[] from, String[] to, String value, String otherwise) {
		// Linear search where the first matching index wins; to must be at least as long as from,
		// or to[i] goes out of range.
		for (int i = 0; i < from.length; i++) {
			if (from[i].equals(value)) {
				return to[i];
			}
		}
		return otherwise;
	}

	/**
	 * 交通工具名称（逗号分隔）转成代码（逗号分隔），例如 "飞机,火车" 得到 "1,2"。不认识的名称略去。
	 */
	public String getjtcodesByNames(String names) {
		return convertJt(names, true);
	}

	/**
	 * 交通工具代码（逗号分隔）转成名称（逗号分隔），例如 "1,2" 得到 "飞机,火车"。不认识的代码略去。
	 */
	public String getjtNamesByCodes(String codes) {
		return convertJt(codes, false);
	}

	/**
	 * 逗号分隔的交通工具名称转代码（fromNames 为 true）或代码转名称，不认识的略去
	 */
	private String convertJt(String values, boolean fromNames) {
		// Output order follows the input, e.g. " 火车, 飞机" with fromNames true gives "2,1". An empty
		// string splits into one empty element that matches nothing, giving "".
		StringBuilder sb = new StringBuilder();
		if (values == null) {
			return "";
		}
		for (String value : values.split(",")) {
			for (SelectValue jt : JTGJ) {
				if ((fromNames ? jt.getName() : jt.getCode()).equals(value.trim())) {
					// A comma is added only before the second and later matches, so skipped values
					// leave no gaps, e.g. "1,x,3" gives "飞机,汽车".
					if (sb.length() > 0) {
						sb.append(",");
					}
					sb.append(fromNames ? jt.getCode() : jt.getName());
				}
			}
		}
		return sb.toString();
	}

	/******************** 资产操作类型（tUseType） ********************/
	private static final String[] ZC_CAOZUO_CODES = { "1", "2", "3", "4", "5", "6", "7", "8", "9" };
	private static final String[] ZC_CAOZUO_NAMES = { "领用", "借用", "维修", "报废", "已维修", "还原", "新增", "退库", "归还" };

	/**
	 * 资产操作代码转名称，例如 "2" 得到 "借用"。未知代码得到 ""。
	 */
	public static String getZCCaozuo(String code) {
		return lookup(ZC_CAOZUO_CODES, ZC_CAOZUO_NAMES, code, "");
	}

	/**
	 * 资产操作名称转代码，例如 "借用" 得到 "2"；"全部" 和未知名称得到 ""。
	 */
	public static String getZCCaozuoToCode(String name) {
		return lookup(ZC_CAOZUO_NAMES, ZC_CAOZUO_CODES, name, "");
	}

	/******************** 资产状态（status） ********************/
	private static final String[] ZC_TYPE_CODES = { "1", "2", "3", "4" };
	private static final String[] ZC_TYPE_NAMES = { "闲置", "在用", "借用", "报废" };

	/**
	 * 资产状态代码转名称，例如 "1" 得到 "闲置"。未知代码得到 ""。
	 */
	public static String getZCType(String code) {
		return lookup(ZC_TYPE_CODES, ZC_TYPE_NAMES, code, "");
	}

	/**
	 * 资产状态名称转代码，例如 "闲置" 得到 "1"；"领用" 即在用，得到 "2"。已经是代码的原样返回，"全部" 和未知名称得到 ""。
	 */
	public static String getZCTypeToCode(String name) {
		if ("领用".equals(name)) {
			return "2";
		}
		for (int i = 0; i < ZC_TYPE_NAMES.length; i++) {
			// Matching either array lets a value that is already a code pass through, e.g. "3"
			// returns "3", and "借用" also returns "3".
			if (ZC_TYPE_NAMES[i].equals(name) || ZC_TYPE_CODES[i].equals(name)) {
				return ZC_TYPE_CODES[i];
			}
		}
		return "";
	}

	/******************** 考勤 ********************/
	/**
	 * 部门考勤报表的类型代码和名称，下标一一对应
	 */
	private static final String[] ATTDC_REPORT_CODES = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10" };
	private static final String[] ATTDC_REPORT_NAMES = { "缺卡", "迟到", "早退", "旷工", "外勤", "补卡", "加班", "请假", "出差",
			"外出" };

	/**
	 * 部门考勤报表类型代码转名称，例如 "2" 得到 "迟到"。未知代码得到 ""。
	 */
	public static String getAttdcReport(String type) {
		return lookup(ATTDC_REPORT_CODES, ATTDC_REPORT_NAMES, type, "");
	}

	/**
	 * 个人考勤汇总的分类：字段名、名称和代码（PeopleInfoActivity 里的 "1" 到 "10"），下标一一对应
	 */
	private static final String[] CHUQIN_KEYS = { "onDutyDays", "leaveDays", "lateDays", "earlyDays", "vacancyDays",
			"unworkDays", "outDays", "extraDays", "chuchaiTime", "waichuTime" };
	/**
	 * This order differs from ATTDC_REPORT_NAMES, so one word has two numbers: 迟到 is report type
	 * "2" but summary code "3".
	 */
	private static final String[] CHUQIN_NAMES = { "出勤", "请假", "迟到", "早退", "缺卡", "旷工", "外勤", "加班", "出差", "外出" };
	private static final String[] CHUQIN_CODES = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10" };

	/**
	 * 个人考勤汇总字段名转名称，例如 "lateDays" 得到 "迟到"。未知字段得到 ""。
	 */
	public static String getChuQinType(String key) {
		return lookup(CHUQIN_KEYS, CHUQIN_NAMES, key, "");
	}

	/**
	 * 考勤报表名称转个人考勤汇总的分类代码，例如 "迟到" 得到 "3"。没有对应分类的得到 ""。
	 */
	public static String getXiangqingTypeForNum(String name) {
		// 迟到 sits at index 2 of CHUQIN_NAMES, giving CHUQIN_CODES[2] = "3"; 补卡 appears only among
		// the report names and gives "".
		return lookup(CHUQIN_NAMES, CHUQIN_CODES, name, "");
	}

	/******************** 星期 ********************/
	/**
	 * 企业考勤日代码（逗号分隔，"1" 是星期日，"2" 到 "7" 是星期一到星期六）转名称（逗号分隔），
	 * 例如 "2,4" 得到 "星期一,星期三"。不认识的代码略去。
	 */
	public static String getWeekByNum(String nums) {
		// A fresh name array is created on each call; its index is the code minus one.
		return weekNames(nums, new String[] { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" });
	}

	/**
	 * 摄像头布防周期代码（逗号分隔，与 WeekListActivity 的代码和名称相同："1" 是星期日，"2" 到 "7" 是星期一到星期六）
	 * 转名称（逗号分隔），例如 "2,3" 得到 "星期一,星期二"。不认识的代码略去。
	 */
	public static String getWeekByNum2(String nums) {
		return getWeekByNum(nums);
	}

	/**
	 * 星期代码（逗号分隔，"1" 到 "7"）转 names 中的名称（逗号分隔），不认识的代码略去
	 */
	private static String weekNames(String nums, String[] names) {
		StringBuilder sb = new StringBuilder();
		// A null input returns an empty string instead of throwing.
		if (nums == null) {
			return "";
		}
		for (String num : nums.split(",")) {
			try {
				// Non-integers throw NumberFormatException and are skipped silently, as are
				// numbers outside 1 to 7, e.g. "2,x,9,7" gives "星期一,星期六".
				int n = Integer.parseInt(num.trim());
				if (n >= 1 && n <= 7) {
					if (sb.length() > 0) {
						sb.append(",");
					}
					// n - 1 turns the 1-based code into the array index, so "1" picks index 0.
					sb.append(names[n - 1]);
				}
			} catch (NumberFormatException e) {
			}
		}
		return sb.toString();
	}
}
