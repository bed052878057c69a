// Stand-in for the OA back end (not the real server): the applications area. Every application is a
// row of the store table "apply" with the field names /phone/applyDetail.action returns, so the approval and
// archive endpoints can read and change the same rows:
//   pkId, apply_name, apply_type, emp_code, emp_name, emp_id, dept_name, deptId, enterpriseId, create_time,
//   s_time, e_time, days / hours (the length as the form sends it), leaveApplyType, s_adr, e_adr, transport,
//   apply_money, apply_good, apply_goodIds, apply_goodNames, apply_main, apply_remark, apply_file (upload ids),
//   pass "0" pending (set by save; revoke removes the row; "4" after sendApply), apply_passer_code (first approver),
//   passers[] {apply_passer_code, apply_passer_name, apply_dept_name, apply_passer_main, update_time, pass},
//   readers[] (sendApply), filepaths[], readed, sended, sender, sender_code, forward_object_name,
//   groupId (a loan and its renewals share it), isWorkFlow "1" when saved through userDefined/saveApply.
// applyDetail adds leaveLeftDays/Hours/Mins (leave), lastE_time and multBorrow (loans), and day/hour/miniute:
// the working time of the s_time..e_time span.
package cn.nj.suberbtechoa.oaserver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ApplyEndpoints {

    /** Application rows. */
    public static final String APPLY = "apply";
    /** Uploaded attachments by pkId (apply_file_up), referenced by an application's apply_file list. */
    public static final String FILES = "applyFiles";
    /** Enterprise workflows: rows {enterpriseId, applyType, passerCodes (comma list, in order)}. */
    public static final String WORKFLOWS = "applyWorkflows";

    /** The passes of an approved application: passed "1", then archived "4" or answered by a reader "5". */
    static final List<String> APPROVED = Arrays.asList("1", "4", "5");

    /** Minutes of one working day, as the app counts leave (QinjiaUtil: a day is 8 hours). */
    static final int DAY_MINUTES = 8 * 60;

    /** Fields an application takes from saveApply / updateApply as they are sent. */
    private static final String[] FIELDS = {"apply_name", "apply_type", "s_time", "e_time", "days", "hours",
            "leaveApplyType", "s_adr", "e_adr", "transport", "apply_money", "apply_good", "apply_goodIds",
            "apply_main", "apply_remark"};

    public static void register(OaServer s) {
        final Store st = s.store();
        s.on("/phone/findStatusOfWorkFlow.action", req -> {
            Map<String, Object> wf = workflow(st, req.param("enterpriseId"), req.param("applyType"));
            return Json.map("success", wf != null, "message", wf != null ? "已设置审批流程" : "未设置审批流程");
        });
        s.on("/phone/saveApply.action", req -> save(st, req, false));
        s.on("/phone/userDefined/saveApply.action", req -> save(st, req, true));
        s.on("/phone/updateApply.action", req -> update(st, req, false));
        s.on("/phone/userDefined/updateApply.action", req -> update(st, req, true));
        s.on("/phone/findOwnApplyPage.action", req -> ownPage(st, req));
        s.on("/phone/applyDetail.action", req -> detail(st, req.param("apply_Id")));
        s.on("/phone/applyRevoke.action", req -> {
            Map<String, Object> row = st.find(APPLY, "pkId", req.param("applyId"));
            if (row == null) {
                return Json.fail("该申请已撤销");
            }
            if (!"0".equals(str(row.get("pass")))) {
                return Json.fail("申请已审批，不能撤销");
            }
            st.remove(APPLY, "pkId", row.get("pkId"));
            return Json.map("result", Json.OK, "message", "撤销成功");
        });
        s.on("/phone/sendApply.action", req -> send(st, req));
        s.on("/phone/apply_file_up.action", req -> {
            Upload up = req.files().get("file");
            if (up == null) {
                return Json.fail("没有上传文件");
            }
            String name = up.filename == null ? "" : up.filename;
            int dot = name.lastIndexOf('.');
            Map<String, Object> file = st.insert(FILES, Json.map("file_name", name, "file_path", st.saveFile(up),
                    "type", dot >= 0 ? name.substring(dot + 1).toLowerCase() : "", "create_time", now()));
            return Json.ok(Json.map("pkId", file.get("pkId")));
        });
        s.on("/phone/leaveApplyTime.action", req -> {
            Map<String, Object> emp = st.find("employees", "pkId", req.param("EMP_ID"));
            long total;
            try {
                total = minutes(st, emp, req.param("startTime"), req.param("endTime"));
            } catch (ParseException e) {
                return Json.fail("时间格式不正确");
            }
            Map<String, Object> m = Json.ok();
            m.putAll(split(total, req.param("applyType")));
            m.put("totalMiniutes", total);
            return m;
        });
        s.on("/phone/leaveApplyList.action", req -> {
            Map<String, Object> emp = st.find("employees", "pkId", req.param("EMP_ID"));
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> type : snapshot(st, "leaveTypes")) {
                String name = str(type.get("leave_name"));
                long[] left = leaveLeft(st, emp, name, null);
                rows.add(Json.map("leave_name", name, "leave_days", String.valueOf(left[0]),
                        "leave_hours", String.valueOf(left[1]), "leave_mins", String.valueOf(left[2]),
                        "remark", str(type.get("remark"))));
            }
            return Json.ok(rows);
        });
        s.on("/phone/checkExtraTime.action", req -> {
            Map<String, Object> emp = st.find("employees", "pkId", req.param("EMP_ID"));
            Date begin;
            Date end;
            try {
                begin = parse(req.param("startTime"));
                end = parse(req.param("endTime"));
            } catch (ParseException e) {
                return Json.fail("时间格式不正确");
            }
            if (!begin.before(end)) {
                return Json.fail("开始时间必须早于结束时间");
            }
            // only approved overtime (passed, archived or answered) counts: the app sends no id, so a pending request
            // being edited must not meet itself
            for (Map<String, Object> row : snapshot(st, APPLY)) {
                if (emp != null && "02".equals(str(row.get("apply_type"))) && str(emp.get("code")).equals(str(row.get("emp_code")))
                        && APPROVED.contains(str(row.get("pass")))) {
                    try {
                        if (parse(str(row.get("s_time"))).before(end) && begin.before(parse(str(row.get("e_time"))))) {
                            return Json.fail("该时间段已有加班申请");
                        }
                    } catch (ParseException ignored) {
                        // a row without times overlaps nothing
                    }
                }
            }
            return Json.ok();
        });
        s.on("/phone/gettietongadlist.action", req -> {
            List<Map<String, Object>> telList = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> dept : st.findAll("departments", "enterpriseId", req.param("enterpriseId"))) {
                List<Map<String, Object>> people = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> emp : st.findAll("employees", "deptId", dept.get("pkId"))) {
                    people.add(Json.map("usercode", emp.get("code"), "chineseName", emp.get("chineseName"),
                            "img", str(emp.get("img")), "employeeId", emp.get("pkId"), "deptId", dept.get("pkId")));
                }
                telList.add(Json.map("deptname", dept.get("deptName"), "deptId", dept.get("pkId"), "employee", people));
            }
            Map<String, Object> m = Json.ok();
            m.put("telList", telList);
            return m;
        });
    }

    // ---- save / update ----

    private static Map<String, Object> save(Store st, Request req, boolean workflow) {
        Map<String, Object> emp = st.find("employees", "code", req.param("emp_code"));
        if (emp == null) {
            return Json.fail("申请人不存在");
        }
        String type = str(req.param("apply_type"));
        String passers = approvers(st, req, emp, type, workflow);
        if (passers.isEmpty()) {
            return Json.fail(workflow ? "未设置审批流程" : "请选择审批人");
        }
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        for (String f : FIELDS) {
            row.put(f, str(req.param(f)));
        }
        Map<String, Object> dept = st.find("departments", "pkId", emp.get("deptId"));
        row.put("emp_code", emp.get("code"));
        row.put("emp_name", emp.get("chineseName"));
        row.put("emp_id", emp.get("pkId"));
        row.put("dept_name", dept == null ? "" : dept.get("deptName"));
        row.put("deptId", emp.get("deptId"));
        row.put("enterpriseId", emp.get("enterpriseId"));
        row.put("create_time", now());
        row.put("pass", "0");
        row.put("readed", "1");
        row.put("sended", "0");
        row.put("isWorkFlow", workflow ? "1" : "0");
        row.put("forward_object_name", "");
        setPassers(st, row, passers);
        row.put("apply_goodNames", goodNames(st, str(req.param("apply_goodIds"))));
        row.put("apply_file", str(req.param("apply_file")));
        row.put("filepaths", files(st, str(req.param("apply_file")), emp));
        row.put("readers", new ArrayList<Map<String, Object>>());
        // ChuchaiDetail_F's "修改" sends the record it changes as pkId: the changed trip replaces it, pending again
        Map<String, Object> old = req.param("pkId") == null ? null : st.find(APPLY, "pkId", req.param("pkId"));
        if (old != null) {
            row.put("pkId", old.get("pkId"));
            row.put("groupId", old.get("groupId"));
            synchronized (st) {
                old.clear();
                old.putAll(row);
            }
            return Json.ok();
        }
        row.put("pkId", st.nextId());
        // a renewal (续借) joins the loan it renews; a new loan starts its own group
        row.put("groupId", req.param("groupId") != null && !req.param("groupId").isEmpty() ? req.param("groupId") : row.get("pkId"));
        st.insert(APPLY, row);
        return Json.ok();
    }

    private static Map<String, Object> update(Store st, Request req, boolean workflow) {
        Map<String, Object> row = st.find(APPLY, "pkId", req.param("apply_Id"));
        if (row == null) {
            return Json.fail("该申请已撤销");
        }
        if (!"0".equals(str(row.get("pass")))) {
            return Json.fail("申请已审批，不能修改");
        }
        Map<String, Object> emp = st.find("employees", "code", row.get("emp_code"));
        String passers = workflow ? "" : str(req.param("apply_passer_code"));
        if (!workflow && passers.isEmpty()) {
            return Json.fail("请选择审批人");
        }
        synchronized (st) {
            for (String f : FIELDS) {
                if (req.param(f) != null) {
                    row.put(f, req.param(f));
                }
            }
            if (!workflow) {
                setPassers(st, row, passers);
            }
            if (req.param("apply_goodIds") != null) {
                row.put("apply_goodNames", goodNames(st, req.param("apply_goodIds")));
            }
            if (req.param("apply_file") != null) {
                row.put("apply_file", req.param("apply_file"));
                row.put("filepaths", files(st, req.param("apply_file"), emp));
            }
        }
        return Json.ok();
    }

    /** The approver codes: chosen in the form, or the workflow's for userDefined requests. */
    private static String approvers(Store st, Request req, Map<String, Object> emp, String type, boolean workflow) {
        if (!workflow) {
            return str(req.param("apply_passer_code"));
        }
        Map<String, Object> wf = workflow(st, str(emp.get("enterpriseId")), type);
        return wf == null ? "" : str(wf.get("passerCodes"));
    }

    private static Map<String, Object> workflow(Store st, String enterpriseId, String applyType) {
        for (Map<String, Object> wf : st.findAll(WORKFLOWS, "enterpriseId", enterpriseId)) {
            if (str(wf.get("applyType")).equals(applyType)) {
                return wf;
            }
        }
        return null;
    }

    /** passers[] as the details read them; the row's apply_passer_code is the first approver's. */
    private static void setPassers(Store st, Map<String, Object> row, String codes) {
        List<Map<String, Object>> passers = new ArrayList<Map<String, Object>>();
        for (String code : codes.split(",")) {
            if (code.trim().isEmpty()) {
                continue;
            }
            Map<String, Object> p = st.find("employees", "code", code.trim());
            Map<String, Object> d = p == null ? null : st.find("departments", "pkId", p.get("deptId"));
            passers.add(Json.map("apply_passer_code", code.trim(), "apply_passer_name", p == null ? "" : p.get("chineseName"),
                    "apply_dept_name", d == null ? "" : d.get("deptName"), "apply_passer_main", "", "update_time", "",
                    "pass", "0"));
        }
        row.put("passers", passers);
        row.put("apply_passer_code", passers.isEmpty() ? "" : passers.get(0).get("apply_passer_code"));
    }

    /** filepaths[] of the uploaded files named by a comma list of their ids. */
    private static List<Map<String, Object>> files(Store st, String ids, Map<String, Object> emp) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (String id : ids.split(",")) {
            Map<String, Object> f = id.trim().isEmpty() ? null : st.find(FILES, "pkId", id.trim());
            if (f != null) {
                out.add(Json.map("pkId", f.get("pkId"), "type", f.get("type"), "file_name", f.get("file_name"),
                        "create_time", f.get("create_time"), "file_path", f.get("file_path"),
                        "deptId", emp == null ? "" : emp.get("deptId"), "enterpriseId", emp == null ? "" : emp.get("enterpriseId"),
                        "emp_code", emp == null ? "" : emp.get("code")));
            }
        }
        return out;
    }

    /** Names of the assets whose ids are listed (comma lists in the same order). */
    private static String goodNames(Store st, String ids) {
        StringBuilder sb = new StringBuilder();
        for (String id : ids.split(",")) {
            if (id.trim().isEmpty()) {
                continue;
            }
            Map<String, Object> a = st.find("things", "pkId", id.trim()); // the assets of CustomerAssetsEndpoints
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(a == null ? id.trim() : str(a.get("tName")));
        }
        return sb.toString();
    }

    // ---- lists and detail ----

    private static Map<String, Object> ownPage(Store st, Request req) {
        List<String> types = req.param("apply_type") == null ? null : Arrays.asList(req.param("apply_type").split(","));
        String pass = req.param("pass");
        String groupId = req.param("groupId");
        String from = req.param("startTime");
        String to = req.param("endTime");
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> row : snapshot(st, APPLY)) {
            String created = str(row.get("create_time"));
            if (!str(req.param("emp_code")).equals(str(row.get("emp_code")))
                    || types != null && !types.contains(str(row.get("apply_type")))
                    || pass != null && !pass.isEmpty() && !pass.equals(str(row.get("pass")))
                    || groupId != null && !groupId.isEmpty() && !groupId.equals(str(row.get("groupId")))
                    || from != null && !from.isEmpty() && created.compareTo(from) < 0
                    || to != null && !to.isEmpty() && created.compareTo(to) > 0) {
                continue;
            }
            rows.add(row);
        }
        Collections.reverse(rows); // newest first
        int limit = parseInt(req.param("limit"), 10);
        int start = parseInt(req.param("start"), 0) * limit; // "start" is the page number
        List<Map<String, Object>> page = new ArrayList<Map<String, Object>>();
        for (int i = start; i < rows.size() && i < start + limit; i++) {
            Map<String, Object> r = rows.get(i);
            page.add(Json.map("pkId", r.get("pkId"), "create_time", r.get("create_time"), "dept_name", r.get("dept_name"),
                    "emp_name", r.get("emp_name"), "apply_type", r.get("apply_type"), "apply_main", r.get("apply_main"),
                    "pass", r.get("pass"), "apply_passer_code", r.get("apply_passer_code"),
                    "leaveApplyType", r.get("leaveApplyType"), "sended", r.get("sended"), "readed", r.get("readed"),
                    "s_time", r.get("s_time"), "e_time", r.get("e_time"), "groupId", r.get("groupId")));
        }
        return Json.page(page, rows.size());
    }

    /** applyDetail: the row as root; day/hour/miniute split the length of its time span. */
    static Map<String, Object> detail(Store st, String applyId) {
        Map<String, Object> row = st.find(APPLY, "pkId", applyId);
        if (row == null) {
            return Json.fail("该申请已撤销");
        }
        Map<String, Object> root;
        synchronized (st) {
            root = new LinkedHashMap<String, Object>(row);
        }
        String type = str(root.get("apply_type"));
        if ("01".equals(type)) {
            Map<String, Object> emp = st.find("employees", "code", root.get("emp_code"));
            long[] left = leaveLeft(st, emp, str(root.get("leaveApplyType")), str(root.get("pkId")));
            root.put("leaveLeftDays", String.valueOf(left[0]));
            root.put("leaveLeftHours", String.valueOf(left[1]));
            root.put("leaveLeftMins", String.valueOf(left[2]));
        }
        if ("14".equals(type)) {
            // a renewal group: the latest return date of the loan and whether this row is one of its renewals
            String last = "";
            for (Map<String, Object> r : st.findAll(APPLY, "groupId", root.get("groupId"))) {
                String e = str(r.get("e_time")).split(" ")[0];
                if (e.compareTo(last) > 0) {
                    last = e;
                }
            }
            root.put("lastE_time", last.isEmpty() ? "0" : last);
            root.put("multBorrow", str(root.get("groupId")).equals(str(root.get("pkId"))) ? "0" : "1");
        }
        Map<String, Object> m = Json.ok(root);
        m.putAll(split(length(st, row), type));
        return m;
    }

    private static Map<String, Object> send(Store st, Request req) {
        Map<String, Object> row = st.find(APPLY, "pkId", req.param("apply_id"));
        if (row == null) {
            return Json.fail("该申请已撤销");
        }
        String codes = str(req.param("reader_code"));
        if (codes.isEmpty()) {
            return Json.fail("请选择存档人");
        }
        synchronized (st) {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> readers = (List<Map<String, Object>>) row.get("readers");
            if (readers == null) {
                readers = new ArrayList<Map<String, Object>>();
                row.put("readers", readers);
            }
            for (String code : codes.split(",")) {
                Map<String, Object> p = st.find("employees", "code", code.trim());
                if (p == null) {
                    continue;
                }
                readers.add(Json.map("reader_code", p.get("code"), "readerName", p.get("chineseName"), "create_time", now(),
                        "readed", "0", "replyContent", "", "replyStatus", "0", "reply_time", ""));
            }
            // the forms send the chosen archivers' names under sender_name: the sender is the employee of sender_code
            Map<String, Object> sender = st.find("employees", "code", str(req.param("sender_code")));
            row.put("sender_code", str(req.param("sender_code")));
            row.put("sender", sender == null ? "" : str(sender.get("chineseName")));
            row.put("sended", "1");
            row.put("pass", "4");
        }
        return Json.ok();
    }

    // ---- durations ----

    /**
     * Working minutes between two times: on each working day (the enterprise's attdcDays, 1 = Sunday .. 7 = Saturday
     * as the app numbers them, which is Calendar.DAY_OF_WEEK) the overlap with
     * onTime-offTime less the sWaitTime-eWaitTime break. Two plain dates (00:00:00) count whole days, both ends
     * included, at a working day each.
     */
    static long minutes(Store st, Map<String, Object> emp, String startTime, String endTime) throws ParseException {
        Date begin = parse(startTime);
        Date end = parse(endTime);
        if (end.before(begin)) {
            return 0;
        }
        if (startTime.trim().endsWith("00:00:00") && endTime.trim().endsWith("00:00:00")) {
            return ((end.getTime() - begin.getTime()) / (24L * 3600 * 1000) + 1) * DAY_MINUTES;
        }
        Map<String, Object> ent = emp == null ? null : st.find("enterprises", "pkId", emp.get("enterpriseId"));
        String on = ent == null ? "09:00" : str(ent.get("onTime"));
        String off = ent == null ? "18:00" : str(ent.get("offTime"));
        String breakFrom = ent == null ? "12:00" : str(ent.get("sWaitTime"));
        String breakTo = ent == null ? "13:00" : str(ent.get("eWaitTime"));
        List<String> workDays = workDays(ent);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        Calendar c = Calendar.getInstance();
        c.setTime(day.parse(day.format(begin)));
        long total = 0;
        while (!c.getTime().after(end)) {
            if (workDays.contains(String.valueOf(c.get(Calendar.DAY_OF_WEEK)))) {
                String d = day.format(c.getTime());
                total += overlap(begin, end, at(d, on), at(d, off)) - overlap(begin, end, at(d, breakFrom), at(d, breakTo));
            }
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return total;
    }

    /** The enterprise's working days (attdcDays) as Calendar.DAY_OF_WEEK numbers; Monday to Friday without one. */
    static List<String> workDays(Map<String, Object> ent) {
        return Arrays.asList((ent == null ? "2,3,4,5,6" : str(ent.get("attdcDays"))).split(","));
    }

    /**
     * Working minutes of an application's span (the forms send its length in days/hours as they show it, e.g.
     * "2天" for a trip, or as minutes for leave, so the length is taken from the times themselves).
     */
    static long length(Store st, Map<String, Object> row) {
        try {
            return minutes(st, st.find("employees", "code", row.get("emp_code")), str(row.get("s_time")), str(row.get("e_time")));
        } catch (ParseException e) {
            return 0;
        }
    }

    /** day/hour/miniute of a total in minutes; a trip (03) counts its days with the fraction. */
    static Map<String, Object> split(long total, String applyType) {
        Object day = "03".equals(applyType) ? (Object) (Math.round(total * 10.0 / DAY_MINUTES) / 10.0) : (Object) (total / DAY_MINUTES);
        return Json.map("day", day, "hour", String.valueOf(total % DAY_MINUTES / 60), "miniute", String.valueOf(total % 60));
    }

    /**
     * Leave left of a type for an employee as {days, hours, minutes}: the employee's days of it (as 假期调整 set them,
     * else the enterprise's or the type's allowance: ChatQiyeEndpoints.leaveDays) less what the employee's pending
     * and passed leave of that type takes (except the application "except").
     * Types counted in whole days (婚假 ...) and types without an allowance show their allowance.
     */
    static long[] leaveLeft(Store st, Map<String, Object> emp, String leaveName, String except) {
        Map<String, Object> type = st.find("leaveTypes", "leave_name", leaveName);
        double days = emp != null ? ChatQiyeEndpoints.leaveDays(st, emp, leaveName).doubleValue()
                : parseDouble(type == null ? "0" : str(type.get("leave_days")));
        long allowance = (long) days;
        if (!"年假".equals(leaveName) && !"调休".equals(leaveName)) {
            return new long[]{allowance, 0, 0};
        }
        long left = Math.round(days * DAY_MINUTES);
        for (Map<String, Object> row : snapshot(st, APPLY)) {
            if (emp != null && "01".equals(str(row.get("apply_type"))) && leaveName.equals(str(row.get("leaveApplyType")))
                    && str(emp.get("code")).equals(str(row.get("emp_code"))) && !"2".equals(str(row.get("pass")))
                    && !str(row.get("pkId")).equals(except)) {
                left -= length(st, row);
            }
        }
        left = Math.max(left, 0);
        return new long[]{left / DAY_MINUTES, left % DAY_MINUTES / 60, left % 60};
    }

    private static long overlap(Date a1, Date a2, Date b1, Date b2) {
        long from = Math.max(a1.getTime(), b1.getTime());
        long to = Math.min(a2.getTime(), b2.getTime());
        return to > from ? (to - from) / 60000 : 0;
    }

    private static Date at(String day, String hhmm) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(day + " " + hhmm);
    }

    private static Date parse(String time) throws ParseException {
        if (time == null) {
            throw new ParseException("no time", 0);
        }
        String t = time.trim();
        return new SimpleDateFormat(t.length() > 16 ? "yyyy-MM-dd HH:mm:ss" : t.length() > 10 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd").parse(t);
    }

    // ---- helpers ----

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static List<Map<String, Object>> snapshot(Store st, String table) {
        synchronized (st) {
            List<Map<String, Object>> rows = st.table(table);
            synchronized (rows) {
                return new ArrayList<Map<String, Object>>(rows);
            }
        }
    }

    private static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    private static int parseInt(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return dflt;
        }
    }

    private static double parseDouble(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
