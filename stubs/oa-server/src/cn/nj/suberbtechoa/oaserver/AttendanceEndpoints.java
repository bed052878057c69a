// Stand-in for the OA back end (not the real server): attendance. Clock-in and office places, field sign-ins,
// the attendance statistics worked out from the punches, make-up punches, staff locations and the daily report.
// Tables of its own: officePlaces (seed), attendPunches, attdcDays (one row per employee and day: on/off and
// overtime times), attdcChanges (make-up punch records), outSignIns, outSignFiles; it reads enterprises
// (onTime/offTime, attdcDays), departments, roles and employees from the shared seed, approved applications (ApplyEndpoints'
// "apply", pass "1") for leave "01", trips "03" and outings "08", and sent work logs ("workLogs").
package cn.nj.suberbtechoa.oaserver;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AttendanceEndpoints {

    static final String OFFICES = "officePlaces";
    static final String PUNCHES = "attendPunches";
    static final String DAYS = "attdcDays";
    static final String CHANGES = "attdcChanges";
    static final String OUT_SIGNS = "outSignIns";
    static final String OUT_FILES = "outSignFiles";

    /** Punch kinds (sDutyType etc.): 1 in an office range, 2 outside every range (外勤), 3 make-up (补卡). */
    static final String NORMAL = "1", OUTSIDE = "2", MAKE_UP = "3";

    public static void register(OaServer s) {
        final Store st = s.store();

        // ---------------------------------------------------------------- clock-in
        s.on("/phone/getOfficePlace.action", req -> {
            Map<String, Object> emp = st.find("employees", "pkId", req.param("employeeId"));
            if (emp == null) {
                return Json.fail("用户不存在");
            }
            List<Object> places = new ArrayList<Object>();
            for (Map<String, Object> o : st.findAll(OFFICES, "enterpriseId", emp.get("enterpriseId"))) {
                places.add(Json.map("officeName", str(o.get("officeName")), "lat", o.get("lat"), "lng", o.get("lng"),
                        "precisionRange", o.get("precisionRange")));
            }
            Map<String, Object> answer = Json.ok();
            answer.put("officePlace", places);
            return answer;
        });

        s.on("/phone/addattendbycode.action", req -> {
            Map<String, Object> emp = st.find("employees", "code", req.param("code"));
            if (emp == null) {
                return Json.fail("用户不存在");
            }
            if (empty(req.param("area"))) {
                return Json.fail("地址不能为空!");
            }
            double lat = num(req.param("latitude")), lng = num(req.param("longitude"));
            String time = isTime(req.param("time")) ? req.param("time") : now();
            String kind = inOffice(st, emp, lat, lng) ? NORMAL : OUTSIDE;
            synchronized (st) {
                Map<String, Object> punch = punch(st, emp, time, str(req.param("area")), kind);
                punch.put("latitude", str(req.param("latitude")));
                punch.put("longitude", str(req.param("longitude")));
                punch.put("remark", str(req.param("remark")));
                punch.put("customerIDs", str(req.param("customerIDs")));
                Map<String, Object> day = day(st, emp, time.substring(0, 10));
                Map<String, Object> answer = Json.ok();
                if (empty(str(day.get("sDutyTime")))) {
                    setPunch(day, "sDuty", punch);
                    day.put("onAttendId", punch.get("pkId"));
                    answer.put("message", "签到成功");
                } else {
                    setPunch(day, "eDuty", punch);
                    day.put("offAttendId", punch.get("pkId"));
                    answer.put("message", "签退成功");
                }
                return answer;
            }
        });

        // ---------------------------------------------------------------- staff locations
        s.on("/phone/AttdcList.action", req -> {
            List<Map<String, Object>> found = matching(st.table(PUNCHES), req, "attdcTime");
            List<Object> rows = new ArrayList<Object>();
            for (Map<String, Object> p : page(found, req)) {
                rows.add(Json.map("empName", p.get("empName"), "deptName", p.get("deptName"),
                        "attdcTime", p.get("attdcTime"), "terminalName", p.get("area"), "latitude", str(p.get("latitude")),
                        "longitude", str(p.get("longitude")), "remark", str(p.get("remark"))));
            }
            return Json.page(rows, found.size());
        });

        s.on("/phone/LocationList.action", req -> {
            List<Map<String, Object>> found = matching(st.table(OUT_SIGNS), req, "signInTime");
            List<Object> rows = new ArrayList<Object>();
            for (Map<String, Object> o : page(found, req)) {
                rows.add(Json.map("employeeName", o.get("empName"), "deptName", o.get("deptName"),
                        "locationTime", o.get("signInTime"), "locationArea", o.get("signInArea"),
                        "latitude", o.get("latitude"), "longitude", o.get("longitude"), "remark", o.get("remark")));
            }
            return Json.page(rows, found.size());
        });

        s.on("/phone/findEmployeByCondition.action", req -> {
            String dept = empty(req.param("deptId")) ? req.param("dept_id") : req.param("deptId");
            List<Object> rows = new ArrayList<Object>();
            for (Map<String, Object> e : st.findAll("employees", "enterpriseId", req.param("enterpriseId"))) {
                if (empty(dept) || same(e.get("deptId"), dept)) {
                    rows.add(Json.map("chineseName", e.get("chineseName"), "code", e.get("code"),
                            "deptId", e.get("deptId"), "pkId", e.get("pkId"), "enterpriseId", e.get("enterpriseId")));
                }
            }
            return Json.ok(rows);
        });

        // ---------------------------------------------------------------- field sign-in
        s.on("/phone/saveSysGoOutSignIn_file_up.action", req -> {
            Upload file = req.files().get("file");
            if (file == null) {
                return Json.fail("没有上传文件");
            }
            Map<String, Object> row = st.insert(OUT_FILES, Json.map("path", st.saveFile(file),
                    "fileName", str(file.filename)));
            return Json.ok(Json.map("pkId", row.get("pkId"), "path", row.get("path")));
        });

        s.on("/phone/SysGoOutSignIn/saveSysGoOutSignIn.action", req -> {
            Map<String, Object> emp = st.find("employees", "pkId", req.param("employeeId"));
            if (emp == null) {
                return Json.fail("用户不存在");
            }
            if (empty(req.param("signInArea"))) {
                return Json.fail("地址不能为空!");
            }
            List<String> files = new ArrayList<String>();
            for (String id : str(req.param("signInFile")).split(",")) {
                Map<String, Object> f = id.trim().isEmpty() ? null : st.find(OUT_FILES, "pkId", id.trim());
                if (f != null) {
                    files.add(str(f.get("path")));
                }
            }
            Map<String, Object> row = person(st, emp);
            row.put("signInTime", isTime(req.param("signInTime")) ? req.param("signInTime") : now());
            row.put("signInArea", req.param("signInArea"));
            row.put("latitude", str(req.param("latitude")));
            row.put("longitude", str(req.param("longitude")));
            row.put("remark", str(req.param("remark")));
            row.put("signInFile", files);
            st.insert(OUT_SIGNS, row);
            Map<String, Object> answer = Json.ok();
            answer.put("message", "签到成功");
            return answer;
        });

        s.on("/phone/SysGoOutSignIn/selectSysGoOutSignIn.action", req -> {
            List<Map<String, Object>> found = matching(st.table(OUT_SIGNS), req, "signInTime");
            List<Object> rows = new ArrayList<Object>();
            for (Map<String, Object> o : page(found, req)) {
                Map<String, Object> row = Json.map("employeeId", o.get("empId"), "employeeName", o.get("empName"),
                        "signInTime", o.get("signInTime"), "signInArea", o.get("signInArea"),
                        "signInFile", o.get("signInFile"));
                if (!empty(str(o.get("remark")))) {
                    row.put("remark", o.get("remark"));
                }
                rows.add(row);
            }
            return Json.page(rows, found.size());
        });

        // ---------------------------------------------------------------- statistics
        // Company report: per report type (Dictionary's attendance report codes 1..10) the number of people
        s.on("/phone/entAttdcUserDefinedReport.action", req -> {
            String[] range = range(req);
            List<Map<String, Object>> people = staff(st, req.param("EMP_ID"), req.param("dept_id"));
            List<Object> rows = new ArrayList<Object>();
            for (int type = 1; type <= 10; type++) {
                int men = 0;
                for (Map<String, Object> e : people) {
                    if (!companyItems(st, e, range, type).isEmpty()) {
                        men++;
                    }
                }
                rows.add(Json.map("dept_id", str(req.param("dept_id")), "searchDate", range[0],
                        "type", String.valueOf(type), "manCount", String.valueOf(men)));
            }
            return Json.ok(rows);
        });

        s.on("/phone/entAttdcDefinedDetail.action", req -> {
            String[] range = range(req);
            int type = (int) num(req.param("type"));
            List<Object> rows = new ArrayList<Object>();
            for (Map<String, Object> e : staff(st, req.param("EMP_ID"), req.param("dept_id"))) {
                List<Map<String, Object>> items = companyItems(st, e, range, type);
                if (items.isEmpty()) {
                    continue;
                }
                double minutes = 0;
                for (Map<String, Object> item : items) {
                    minutes += num(str(item.get("minutes")));
                }
                Map<String, Object> d = st.find("departments", "pkId", e.get("deptId"));
                rows.add(Json.map("EMP_ID", e.get("pkId"), "EMP_NAME", e.get("chineseName"), "EMP_IMG", str(e.get("img")),
                        "DEPT_NAME", d == null ? "" : d.get("deptName"), "DAYS", String.valueOf(items.size()),
                        "DETAILTIME", String.valueOf((long) minutes)));
            }
            Map<String, Object> answer = Json.ok(rows);
            return answer;
        });

        // One person's summary: the ten categories of PeopleInfoActivity
        s.on("/phone/empAttdcDefinedReport.action", req -> {
            Map<String, Object> e = st.find("employees", "pkId", req.param("EMP_ID"));
            if (e == null) {
                return Json.fail("用户不存在");
            }
            String[] range = range(req);
            Map<String, Object> root = Json.map("empId", e.get("pkId"), "enterpriseId", e.get("enterpriseId"),
                    "dept_id", e.get("deptId"), "dutyDays", String.valueOf(workdays(st, e, range[0], range[1]).size()));
            String[] keys = {"onDutyDays", "leaveDays", "lateDays", "earlyDays", "vacancyDays", "unworkDays", "outDays",
                    "extraDays", "chuchaiTime", "waichuTime"};
            for (int type = 1; type <= 10; type++) {
                root.put(keys[type - 1], String.valueOf(personItems(st, e, range, type).size()));
            }
            root.put("lateTime", String.valueOf(minutes(personItems(st, e, range, 3), "lateTime")));
            root.put("earlyTime", String.valueOf(minutes(personItems(st, e, range, 4), "earlyTime")));
            root.put("extraTime", String.valueOf(minutes(personItems(st, e, range, 8), "extraTime")));
            root.put("leaveDays", String.valueOf(spanDays(personItems(st, e, range, 2), range)));
            root.put("chuchaiTime", String.valueOf(spanDays(personItems(st, e, range, 9), range)));
            root.put("actualTravelTime", travelDays(st, e, range));
            Map<String, Object> d = st.find("departments", "pkId", e.get("deptId"));
            Map<String, Object> answer = Json.ok(root);
            answer.put("name", e.get("chineseName"));
            answer.put("img", str(e.get("img")));
            answer.put("deptname", d == null ? "" : d.get("deptName"));
            return answer;
        });

        s.on("/phone/empAttdcDefinedReportList.action", req -> {
            Map<String, Object> e = st.find("employees", "pkId", req.param("EMP_ID"));
            if (e == null) {
                return Json.fail("用户不存在");
            }
            return Json.ok(personItems(st, e, range(req), (int) num(req.param("type"))));
        });

        // Daily punches of one person: the month searchDate ("yyyy-MM") or else the range
        s.on("/phone/empAttdcDefinedDetail.action", req -> {
            Map<String, Object> e = st.find("employees", "pkId", req.param("EMP_ID"));
            if (e == null) {
                return Json.fail("用户不存在");
            }
            String month = str(req.param("searchDate"));
            String[] range = month.matches("\\d{4}-\\d{2}") ? new String[]{month + "-01", month + "-31"} : range(req);
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> day : records(st, e, range)) {
                rows.add(dayRow(st, e, day));
            }
            Collections.sort(rows, newestFirst("reportDay"));
            return Json.ok(rows);
        });

        // ---------------------------------------------------------------- make-up punches
        s.on("/phone/attdcrecord/changeAttdc.action", req -> {
            Map<String, Object> operator = st.find("employees", "pkId", req.param("EMP_ID"));
            Map<String, Object> emp = st.find("employees", "pkId", req.param("empId"));
            if (operator == null || emp == null) {
                return Json.fail("用户不存在");
            }
            String level = level(st, operator);
            if (!"1".equals(level) && !("2".equals(level) && same(operator.get("deptId"), emp.get("deptId")))) {
                return Json.fail("您没有权限补签卡");
            }
            String date = str(req.param("date"));
            if (!isDay(date) || date.compareTo(today()) >= 0) {
                return Json.fail("请补签昨天及更早！");
            }
            String[] fields = {"sDuty", "eDuty", "sExtra", "eExtra"};
            String[] times = {req.param("starttime"), req.param("endtime"), req.param("estarttime"), req.param("eendtime")};
            for (String t : times) {
                if (t == null || !t.matches("\\d{2}:\\d{2}")) {
                    return Json.fail("时间不能为空");
                }
            }
            if (times[0].compareTo(times[1]) >= 0 || times[2].compareTo(times[3]) >= 0) {
                return Json.fail("时间错误！");
            }
            synchronized (st) {
                Map<String, Object> day = day(st, emp, date);
                Map<String, Object> opDept = st.find("departments", "pkId", emp.get("deptId"));
                for (int i = 0; i < 4; i++) {
                    String after = date + " " + times[i] + ":00";
                    String before = str(day.get(fields[i] + "Time"));
                    Map<String, Object> punch = punch(st, emp, after, "补签卡", MAKE_UP);
                    setPunch(day, fields[i], punch);
                    if (i == 0) {
                        day.put("onAttendId", punch.get("pkId"));
                    } else if (i == 1) {
                        day.put("offAttendId", punch.get("pkId"));
                    }
                    st.insert(CHANGES, Json.map("empId", emp.get("pkId"), "empName", emp.get("chineseName"),
                            "deptName", opDept == null ? "" : opDept.get("deptName"), "operatorId", operator.get("pkId"),
                            "operatorName", operator.get("chineseName"), "operatorType", "1".equals(level) ? "1" : "0",
                            "createTime", now(), "beforeTime", before, "affterTime", after, "dateTime", date,
                            "type", String.valueOf(i)));
                }
            }
            Map<String, Object> answer = Json.ok();
            answer.put("message", "补签卡成功");
            return answer;
        });

        s.on("/phone/attdcrecord/attdcChangeDefinedPage.action", req -> {
            String month = str(req.param("searchDate"));
            String[] range = month.matches("\\d{4}-\\d{2}") ? new String[]{month + "-01", month + "-31"} : range(req);
            List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> c : st.table(CHANGES)) {
                if ((empty(req.param("empId")) || same(c.get("empId"), req.param("empId")))
                        && inRange(str(c.get("dateTime")), range)) {
                    found.add(c);
                }
            }
            Collections.sort(found, newestFirst("createTime"));
            return Json.page(page(found, req), found.size());
        });

        // ---------------------------------------------------------------- one day and its remarks
        s.on("/phone/getDayAttendByCode.action", req -> {
            Map<String, Object> e = st.find("employees", "code", req.param("code"));
            if (e == null) {
                return Json.fail("用户不存在");
            }
            String date = str(req.param("date"));
            Map<String, Object> day = null;
            for (Map<String, Object> d : st.findAll(DAYS, "empId", e.get("pkId"))) {
                if (same(d.get("reportDay"), date)) {
                    day = d;
                }
            }
            Map<String, Object> on = day == null ? null : st.find(PUNCHES, "pkId", day.get("onAttendId"));
            Map<String, Object> off = day == null ? null : st.find(PUNCHES, "pkId", day.get("offAttendId"));
            Map<String, Object> dept = st.find("departments", "pkId", e.get("deptId"));
            Map<String, Object> answer = Json.ok();
            answer.put("attentMap", Json.map("deptName", dept == null ? "" : dept.get("deptName"),
                    "name", e.get("chineseName"), "date", date,
                    "onTime", on == null ? "" : on.get("attdcTime"), "offTime", off == null ? "" : off.get("attdcTime"),
                    "onRemark", on == null ? "" : str(on.get("remark")), "offRemark", off == null ? "" : str(off.get("remark")),
                    "onAttendId", on == null ? "" : on.get("pkId"), "offAttendId", off == null ? "" : off.get("pkId")));
            return answer;
        });

        s.on("/phone/updateDayAttendByCode.action", req -> {
            Map<String, Object> punch = st.find(PUNCHES, "pkId", req.param("attendId"));
            if (punch == null || empty(req.param("attendId"))) {
                return Json.fail("打卡记录不存在");
            }
            punch.put("remark", str(req.param("remark")));
            Map<String, Object> answer = Json.ok();
            answer.put("message", "备注已提交");
            return answer;
        });

        // ---------------------------------------------------------------- daily report (日志统计)
        s.on("/phone/report.action", req -> {
            Map<String, Object> me = st.find("employees", "code", req.param("emp_code"));
            if (me == null) {
                return Json.fail("用户不存在");
            }
            String date = str(req.param("date"));
            List<Map<String, Object>> people = scope(st, me, req.param("func_level"));
            Map<String, Object> report = new LinkedHashMap<String, Object>();
            for (int type = 1; type <= 3; type++) {
                int up = 0;
                for (Map<String, Object> e : people) {
                    if (sentLog(st, e, date, type)) {
                        up++;
                    }
                }
                report.put("up" + type + "Num", String.valueOf(up));
                report.put("unUp" + type + "Num", String.valueOf(people.size() - up));
            }
            Map<String, Object> answer = Json.ok();
            answer.put("report", report);
            return answer;
        });

        s.on("/phone/reportEarlyPage.action", req -> reportPage(st, req, "early"));
        s.on("/phone/reportLatePage.action", req -> reportPage(st, req, "late"));
        s.on("/phone/reportOwnOutPage.action", req -> reportPage(st, req, "out"));
        s.on("/phone/reportUnCardmanPage.action", req -> reportPage(st, req, "uncard"));
        s.on("/phone/reportLeavePage.action", req -> reportPage(st, req, "01"));
        s.on("/phone/reportTravelPage.action", req -> reportPage(st, req, "03"));
        s.on("/phone/reportUpmanPage.action", req -> reportPage(st, req, "up"));
        s.on("/phone/reportUnUpmanPage.action", req -> reportPage(st, req, "unup"));
    }

    // -------------------------------------------------------------------- punches and days

    private static Map<String, Object> person(Store st, Map<String, Object> emp) {
        Map<String, Object> d = st.find("departments", "pkId", emp.get("deptId"));
        return Json.map("empId", str(emp.get("pkId")), "empCode", str(emp.get("code")),
                "empName", emp.get("chineseName"), "deptId", str(emp.get("deptId")),
                "deptName", d == null ? "" : d.get("deptName"), "enterpriseId", str(emp.get("enterpriseId")));
    }

    private static Map<String, Object> punch(Store st, Map<String, Object> emp, String time, String area, String kind) {
        Map<String, Object> p = person(st, emp);
        p.put("attdcTime", time);
        p.put("area", area);
        p.put("dutyType", kind);
        p.put("remark", "");
        return st.insert(PUNCHES, p);
    }

    /** The day row of an employee, made when first needed. */
    private static Map<String, Object> day(Store st, Map<String, Object> emp, String date) {
        for (Map<String, Object> d : st.findAll(DAYS, "empId", emp.get("pkId"))) {
            if (same(d.get("reportDay"), date)) {
                return d;
            }
        }
        return st.insert(DAYS, Json.map("empId", str(emp.get("pkId")), "enterpriseId", str(emp.get("enterpriseId")),
                "dept_id", str(emp.get("deptId")), "reportDay", date, "create_time", now()));
    }

    private static void setPunch(Map<String, Object> day, String field, Map<String, Object> punch) {
        day.put(field + "Time", punch.get("attdcTime"));
        day.put(field + "Type", punch.get("dutyType"));
        day.put(field + "Setname", punch.get("area"));
    }

    /** An attdcDays row as the app reads it, with late, early and overtime minutes worked out. */
    private static Map<String, Object> dayRow(Store st, Map<String, Object> e, Map<String, Object> day) {
        String[] hours = hours(st, e);
        Map<String, Object> row = new LinkedHashMap<String, Object>(day);
        for (String f : new String[]{"sDuty", "eDuty", "sExtra", "eExtra"}) {
            for (String part : new String[]{"Time", "Type", "Setname"}) {
                if (row.get(f + part) == null) {
                    row.put(f + part, "");
                }
            }
        }
        String on = clock(str(day.get("sDutyTime"))), off = clock(str(day.get("eDutyTime")));
        row.put("lateTime", String.valueOf(on.isEmpty() ? 0 : Math.max(0, mins(on) - mins(hours[0]))));
        row.put("earlyTime", String.valueOf(off.isEmpty() ? 0 : Math.max(0, mins(hours[1]) - mins(off))));
        String es = clock(str(day.get("sExtraTime"))), ee = clock(str(day.get("eExtraTime")));
        row.put("extraTime", String.valueOf(es.isEmpty() || ee.isEmpty() ? 0 : Math.max(0, mins(ee) - mins(es))));
        row.put("dutyType", "1");
        row.put("leaveType", "");
        row.put("empCode", e.get("code"));
        return row;
    }

    private static List<Map<String, Object>> records(Store st, Map<String, Object> e, String[] range) {
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> d : st.findAll(DAYS, "empId", e.get("pkId"))) {
            if (inRange(str(d.get("reportDay")), range)) {
                found.add(d);
            }
        }
        Collections.sort(found, newestFirst("reportDay"));
        Collections.reverse(found);
        return found;
    }

    /**
     * One person's items of a PeopleInfoActivity category: 1 出勤, 2 请假, 3 迟到, 4 早退, 5 缺卡, 6 旷工, 7 外勤,
     * 8 加班, 9 出差, 10 外出 (Dictionary's CHUQIN codes), each a row of empAttdcDefinedReportList.
     */
    static List<Map<String, Object>> personItems(Store st, Map<String, Object> e, String[] range, int type) {
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        String today = today();
        if (type == 2 || type == 9 || type == 10) {
            String applyType = type == 2 ? "01" : type == 9 ? "03" : "08";
            for (Map<String, Object> a : approved(st, e, applyType, range)) {
                Map<String, Object> row = Json.map("reportDay", str(a.get("s_time")).length() >= 10
                                ? str(a.get("s_time")).substring(0, 10) : "", "empId", e.get("pkId"),
                        "enterpriseId", e.get("enterpriseId"), "sDutyTime", str(a.get("s_time")),
                        "eDutyTime", str(a.get("e_time")), "leaveType", str(a.get("leaveApplyType")), "dutyType", "");
                items.add(row);
            }
            return items;
        }
        if (type == 6) {
            for (String day : workdays(st, e, range[0], range[1])) {
                if (day.compareTo(today) >= 0 || hasRecord(st, e, day) || onApplication(st, e, day)) {
                    continue;
                }
                items.add(Json.map("reportDay", day, "empId", e.get("pkId"), "enterpriseId", e.get("enterpriseId"),
                        "sDutyTime", "", "eDutyTime", ""));
            }
            return items;
        }
        if (type == 7) {
            for (Map<String, Object> o : st.findAll(OUT_SIGNS, "empId", e.get("pkId"))) {
                String time = str(o.get("signInTime"));
                if (inRange(time.length() >= 10 ? time.substring(0, 10) : time, range)) {
                    items.add(Json.map("reportDay", time.substring(0, 10), "empId", e.get("pkId"),
                            "enterpriseId", e.get("enterpriseId"), "sDutyTime", time, "sDutyType", OUTSIDE,
                            "eDutyTime", "", "sExtraTime", "", "eExtraTime", ""));
                }
            }
            return items;
        }
        for (Map<String, Object> day : records(st, e, range)) {
            Map<String, Object> row = dayRow(st, e, day);
            boolean hasOn = !empty(str(day.get("sDutyTime"))), hasOff = !empty(str(day.get("eDutyTime")));
            boolean take;
            switch (type) {
                case 1:
                    take = true;
                    break;
                case 3:
                    take = num(str(row.get("lateTime"))) > 0;
                    break;
                case 4:
                    take = hasOff && num(str(row.get("earlyTime"))) > 0;
                    break;
                case 5:
                    take = hasOn != hasOff && str(day.get("reportDay")).compareTo(today) < 0;
                    break;
                case 8:
                    take = num(str(row.get("extraTime"))) > 0;
                    break;
                default:
                    take = false;
            }
            if (take) {
                items.add(row);
            }
        }
        return items;
    }

    /**
     * One person's items of a company report type: 1 缺卡, 2 迟到, 3 早退, 4 旷工, 5 外勤, 6 补卡, 7 加班, 8 请假,
     * 9 出差, 10 外出 (Dictionary's attendance report codes); "minutes" carries the length where one applies.
     */
    static List<Map<String, Object>> companyItems(Store st, Map<String, Object> e, String[] range, int type) {
        int[] personType = {0, 5, 3, 4, 6, 7, 0, 8, 2, 9, 10};
        List<Map<String, Object>> items;
        if (type == 6) {
            Set<String> days = new LinkedHashSet<String>();
            for (Map<String, Object> c : st.findAll(CHANGES, "empId", e.get("pkId"))) {
                if (inRange(str(c.get("dateTime")), range)) {
                    days.add(str(c.get("dateTime")));
                }
            }
            items = new ArrayList<Map<String, Object>>();
            for (String d : days) {
                items.add(Json.map("reportDay", d));
            }
            return items;
        }
        if (type < 1 || type > 10) {
            return new ArrayList<Map<String, Object>>();
        }
        items = personItems(st, e, range, personType[type]);
        String key = type == 2 ? "lateTime" : type == 3 ? "earlyTime" : type == 7 ? "extraTime" : null;
        for (Map<String, Object> item : items) {
            item.put("minutes", key == null ? "0" : str(item.get(key)));
        }
        return items;
    }

    /** The calendar days within the range that the requests (sDutyTime..eDutyTime) cover, each day once. */
    private static int spanDays(List<Map<String, Object>> items, String[] range) {
        Set<String> days = new LinkedHashSet<String>();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        for (Map<String, Object> item : items) {
            String from = str(item.get("sDutyTime")), to = str(item.get("eDutyTime"));
            from = from.substring(0, 10).compareTo(range[0]) < 0 ? range[0] : from.substring(0, 10);
            to = to.length() < 10 ? from : to.substring(0, 10).compareTo(range[1]) > 0 ? range[1] : to.substring(0, 10);
            try {
                Calendar c = Calendar.getInstance();
                for (c.setTime(f.parse(from)); f.format(c.getTime()).compareTo(to) <= 0; c.add(Calendar.DATE, 1)) {
                    days.add(f.format(c.getTime()));
                }
            } catch (ParseException ignored) {
                // a request without a day covers none
            }
        }
        return days.size();
    }

    /** Working days of the approved trips within the range, to a tenth ("0" without any). */
    private static String travelDays(Store st, Map<String, Object> e, String[] range) {
        long total = 0;
        for (Map<String, Object> trip : personItems(st, e, range, 9)) {
            String from = str(trip.get("sDutyTime")), to = str(trip.get("eDutyTime"));
            try {
                total += ApplyEndpoints.minutes(st, e, from.compareTo(range[0]) < 0 ? range[0] + " 00:00" : from,
                        to.compareTo(range[1] + " 23:59") > 0 ? range[1] + " 23:59" : to);
            } catch (ParseException ignored) {
                // a trip without times takes no time
            }
        }
        long tenths = Math.round(total * 10.0 / ApplyEndpoints.DAY_MINUTES);
        return BigDecimal.valueOf(tenths, 1).stripTrailingZeros().toPlainString();
    }

    private static long minutes(List<Map<String, Object>> items, String key) {
        long sum = 0;
        for (Map<String, Object> i : items) {
            sum += (long) num(str(i.get(key)));
        }
        return sum;
    }

    private static boolean hasRecord(Store st, Map<String, Object> e, String day) {
        for (Map<String, Object> d : st.findAll(DAYS, "empId", e.get("pkId"))) {
            if (same(d.get("reportDay"), day)) {
                return true;
            }
        }
        return false;
    }

    private static boolean onApplication(Store st, Map<String, Object> e, String day) {
        for (String type : new String[]{"01", "03", "08"}) {
            if (!approved(st, e, type, new String[]{day, day}).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** Approved applications (pass "1", archived "4" or answered "5") of a type whose s_time..e_time meets the range. */
    private static List<Map<String, Object>> approved(Store st, Map<String, Object> e, String type, String[] range) {
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> a : new ArrayList<Map<String, Object>>(st.table("apply"))) {
            String from = str(a.get("s_time")), to = str(a.get("e_time"));
            if (!same(a.get("emp_code"), e.get("code")) || !type.equals(str(a.get("apply_type")))
                    || !ApplyEndpoints.APPROVED.contains(str(a.get("pass"))) || from.length() < 10) {
                continue;
            }
            String end = to.length() >= 10 ? to.substring(0, 10) : from.substring(0, 10);
            if (from.substring(0, 10).compareTo(range[1]) <= 0 && end.compareTo(range[0]) >= 0) {
                found.add(a);
            }
        }
        return found;
    }

    private static boolean inOffice(Store st, Map<String, Object> emp, double lat, double lng) {
        for (Map<String, Object> o : st.findAll(OFFICES, "enterpriseId", emp.get("enterpriseId"))) {
            if (distance(lat, lng, num(str(o.get("lat"))), num(str(o.get("lng")))) <= num(str(o.get("precisionRange")))) {
                return true;
            }
        }
        return false;
    }

    /** Metres between two points (great-circle). */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double r = 6378137.0;
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }

    // -------------------------------------------------------------------- people and scope

    private static String level(Store st, Map<String, Object> emp) {
        Map<String, Object> role = st.find("roles", "pkId", emp.get("roleId"));
        return role == null ? "3" : str(role.get("funcLevel"));
    }

    /** The viewer's enterprise, narrowed to one department when deptId is given (not "", "-1" or "null"). */
    private static List<Map<String, Object>> staff(Store st, String viewerId, String deptId) {
        Map<String, Object> me = st.find("employees", "pkId", viewerId);
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        if (me == null) {
            return found;
        }
        boolean anyDept = empty(deptId) || "-1".equals(deptId) || "null".equalsIgnoreCase(deptId);
        for (Map<String, Object> e : st.findAll("employees", "enterpriseId", me.get("enterpriseId"))) {
            if (anyDept || same(e.get("deptId"), deptId)) {
                found.add(e);
            }
        }
        return found;
    }

    /** Who a viewer sees at a function level: 1 the enterprise, 2 the department, otherwise only oneself. */
    private static List<Map<String, Object>> scope(Store st, Map<String, Object> me, String level) {
        if (empty(level)) {
            level = level(st, me);
        }
        if ("1".equals(level)) {
            return staff(st, str(me.get("pkId")), null);
        }
        if ("2".equals(level)) {
            return staff(st, str(me.get("pkId")), str(me.get("deptId")));
        }
        List<Map<String, Object>> self = new ArrayList<Map<String, Object>>();
        self.add(me);
        return self;
    }

    /** The list filters the app sends: enterpriseId, deptId, employeeId (or employeeName), date prefix. */
    /** The rows of a table that the request's filters select, newest first by timeKey. */
    private static List<Map<String, Object>> matching(List<Map<String, Object>> table, Request req, String timeKey) {
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> row : table) {
            if (matches(req, row, timeKey)) {
                found.add(row);
            }
        }
        Collections.sort(found, newestFirst(timeKey));
        return found;
    }

    private static boolean matches(Request req, Map<String, Object> row, String timeKey) {
        if (!empty(req.param("enterpriseId")) && !same(row.get("enterpriseId"), req.param("enterpriseId"))) {
            return false;
        }
        if (!empty(req.param("deptId")) && !same(row.get("deptId"), req.param("deptId"))) {
            return false;
        }
        if (!empty(req.param("employeeId"))) {
            if (!same(row.get("empId"), req.param("employeeId"))) {
                return false;
            }
        } else if (!empty(req.param("employeeName")) && !str(row.get("empName")).contains(req.param("employeeName"))) {
            return false;
        }
        return empty(req.param("date")) || str(row.get(timeKey)).startsWith(req.param("date"));
    }

    // -------------------------------------------------------------------- daily report pages

    private static Object reportPage(Store st, Request req, String kind) {
        Map<String, Object> me = st.find("employees", "code", req.param("emp_code"));
        if (me == null) {
            return Json.fail("用户不存在");
        }
        String date = str(req.param("date"));
        String[] day = {date, date};
        int type = (int) num(req.param("report_type"));
        List<Object> rows = new ArrayList<Object>();
        for (Map<String, Object> e : scope(st, me, req.param("funcLevel"))) {
            Map<String, Object> d = st.find("departments", "pkId", e.get("deptId"));
            Object dept = d == null ? "" : d.get("deptName");
            if ("01".equals(kind) || "03".equals(kind)) {
                for (Map<String, Object> a : approved(st, e, kind, day)) {
                    rows.add(Json.map("S_TIME", str(a.get("s_time")), "E_TIME", str(a.get("e_time")),
                            "APPLY_MAIN", str(a.get("apply_main")), "DEPT_NAME", dept, "CHINESE_NAME", e.get("chineseName")));
                }
                continue;
            }
            if ("up".equals(kind) || "unup".equals(kind)) {
                if (sentLog(st, e, date, type) == "up".equals(kind)) {
                    rows.add(Json.map("chineseName", e.get("chineseName"), "deptName", dept));
                }
                continue;
            }
            List<Map<String, Object>> recs = records(st, e, day);
            Map<String, Object> row = recs.isEmpty() ? null : dayRow(st, e, recs.get(0));
            if ("uncard".equals(kind)) {
                if (row == null && !onApplication(st, e, date)) {
                    rows.add(Json.map("chineseName", e.get("chineseName"), "deptName", dept));
                }
            } else if (row != null && ("late".equals(kind) && num(str(row.get("lateTime"))) > 0
                    || "early".equals(kind) && !empty(str(row.get("eDutyTime"))) && num(str(row.get("earlyTime"))) > 0)) {
                rows.add(Json.map("ON_TIME", row.get("sDutyTime"), "OFF_TIME", row.get("eDutyTime"),
                        "DEPT_NAME", dept, "CHINESE_NAME", e.get("chineseName")));
            } else if (row != null && "out".equals(kind)
                    && (OUTSIDE.equals(str(row.get("sDutyType"))) || OUTSIDE.equals(str(row.get("eDutyType"))))) {
                rows.add(Json.map("DEPT_NAME", dept, "CHINESE_NAME", e.get("chineseName")));
            }
        }
        return Json.page(page(rows, req), rows.size());
    }

    /** Whether a person sent a work log of the kind (1 daily, 2 weekly, 3 monthly) for the day, week or month of date. */
    private static boolean sentLog(Store st, Map<String, Object> e, String date, int type) {
        if (!isDay(date)) {
            return false;
        }
        for (Map<String, Object> log : new ArrayList<Map<String, Object>>(st.findAll("workLogs", "emp_code", e.get("code")))) {
            String sent = empty(str(log.get("sent_time"))) ? str(log.get("create_time")) : str(log.get("sent_time"));
            if ("1".equals(str(log.get("draft"))) || !String.valueOf(type).equals(str(log.get("report_type")))
                    || sent.length() < 10) {
                continue;
            }
            sent = sent.substring(0, 10);
            if (type == 1 && sent.equals(date) || type == 3 && sent.substring(0, 7).equals(date.substring(0, 7))
                    || type == 2 && weekOf(sent).equals(weekOf(date))) {
                return true;
            }
        }
        return false;
    }

    // -------------------------------------------------------------------- dates and values

    /** The range the app sends (startSearchDate, endSearchDate) as two "yyyy-MM-dd" days; the end defaults to today. */
    private static String[] range(Request req) {
        String from = str(req.param("startSearchDate")).trim(), to = str(req.param("endSearchDate")).trim();
        from = from.length() >= 10 ? from.substring(0, 10) : "0000-00-00";
        to = to.length() >= 10 ? to.substring(0, 10) : today();
        return new String[]{from, to};
    }

    private static boolean inRange(String day, String[] range) {
        return day.length() >= 10 && day.substring(0, 10).compareTo(range[0]) >= 0
                && day.substring(0, 10).compareTo(range[1]) <= 0;
    }

    /** The working days of the employee's enterprise (its attdcDays) from..to, both "yyyy-MM-dd". */
    static List<String> workdays(Store st, Map<String, Object> emp, String from, String to) {
        List<String> workDays = ApplyEndpoints.workDays(st.find("enterprises", "pkId", emp.get("enterpriseId")));
        List<String> days = new ArrayList<String>();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Calendar c = Calendar.getInstance();
            c.setTime(f.parse(from));
            Date end = f.parse(to);
            for (int i = 0; i < 400 && !c.getTime().after(end); i++, c.add(Calendar.DATE, 1)) {
                if (workDays.contains(String.valueOf(c.get(Calendar.DAY_OF_WEEK)))) {
                    days.add(f.format(c.getTime()));
                }
            }
        } catch (ParseException e) {
            return days;
        }
        return days;
    }

    private static String weekOf(String day) {
        try {
            Calendar c = Calendar.getInstance();
            c.setFirstDayOfWeek(Calendar.MONDAY);
            c.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(day));
            return c.getWeekYear() + "-" + c.get(Calendar.WEEK_OF_YEAR);
        } catch (ParseException e) {
            return day;
        }
    }

    /** The enterprise's on- and off-duty times, "HH:mm". */
    private static String[] hours(Store st, Map<String, Object> e) {
        Map<String, Object> ent = st.find("enterprises", "pkId", e.get("enterpriseId"));
        String on = ent == null || empty(str(ent.get("onTime"))) ? "09:00" : str(ent.get("onTime"));
        String off = ent == null || empty(str(ent.get("offTime"))) ? "18:00" : str(ent.get("offTime"));
        return new String[]{on, off};
    }

    /** "HH:mm" of a "yyyy-MM-dd HH:mm[:ss]" time, or "". */
    private static String clock(String time) {
        return time.length() >= 16 ? time.substring(11, 16) : "";
    }

    private static int mins(String hhmm) {
        return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3, 5));
    }

    private static boolean isTime(String s) {
        return s != null && s.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}(:\\d{2})?");
    }

    private static boolean isDay(String s) {
        return s != null && s.matches("\\d{4}-\\d{2}-\\d{2}");
    }

    private static List<Map<String, Object>> page(List<?> rows, Request req) {
        int start = Math.max(0, (int) num(req.param("start")));
        int limit = (int) num(req.param("limit"));
        if (limit <= 0) {
            limit = rows.size();
        }
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (int i = start; i < rows.size() && i < start + limit; i++) {
            @SuppressWarnings("unchecked")
            Map<String, Object> row = (Map<String, Object>) rows.get(i);
            out.add(row);
        }
        return out;
    }

    private static Comparator<Map<String, Object>> newestFirst(final String key) {
        return new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return str(b.get(key)).compareTo(str(a.get(key)));
            }
        };
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static double num(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static boolean same(Object a, Object b) {
        return str(a).equals(str(b));
    }
}
