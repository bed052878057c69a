// Stand-in for the OA back end (not the real server): notices, work logs and the address book.
// Tables of its own: notices, noticeReads, workLogs, logReads, logComments, contacts, files (notice_file_up);
// it reads enterprises, departments and employees from the shared seed, and log attachments from ApplyEndpoints'
// apply_file_up table.
package cn.nj.suberbtechoa.oaserver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class NoticeLogAddressEndpoints {

    private static final String[] NOTICE_TYPES = {"01", "02", "03", "04", "05"};

    public static void register(final OaServer s) {
        final Store st = s.store();

        // ---------------------------------------------------------------- notices
        s.on("/phone/noticeCount.action", req -> {
            Map<String, Object> me = employeeByCode(st, req.param("userCode"));
            List<Object> rows = new ArrayList<Object>();
            for (String type : NOTICE_TYPES) {
                int unread = 0;
                for (Map<String, Object> n : visibleNotices(st, me)) {
                    if (type.equals(str(n.get("noticeType"))) && !isNoticeRead(st, n, me)) {
                        unread++;
                    }
                }
                rows.add(Json.map("type", type, "noticeCount", String.valueOf(unread)));
            }
            return Json.ok(rows);
        });

        s.on("/phone/noticeMapPage.action", req -> {
            Map<String, Object> me = employeeByCode(st, req.param("userCode"));
            String type = req.param("noticeType");
            String search = req.param("searchName");
            boolean onlyUnread = "1".equals(req.param("unread"));
            List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> n : visibleNotices(st, me)) {
                if (!empty(type) && !type.equals(str(n.get("noticeType")))) {
                    continue;
                }
                if (!empty(search) && !str(n.get("noticeContent")).contains(search)) {
                    continue;
                }
                if (onlyUnread && isNoticeRead(st, n, me)) {
                    continue;
                }
                found.add(n);
            }
            Collections.sort(found, newestFirst("createTime"));
            List<Object> rows = new ArrayList<Object>();
            for (Map<String, Object> n : page(found, req.param("start"), req.param("limit"))) {
                rows.add(Json.map("READED", isNoticeRead(st, n, me) ? "1" : "0", "PK_ID", str(n.get("pkId")),
                        "NOTICE_TYPE", str(n.get("noticeType")), "CREATE_TIME", str(n.get("createTime")),
                        "DEPTNAMES", str(n.get("deptNames")), "NOTICE_CONTENT", str(n.get("noticeContent"))));
            }
            return Json.page(rows, found.size());
        });

        s.on("/phone/showNotice.action", req -> {
            Map<String, Object> n = st.find("notices", "pkId", req.param("noticeId"));
            if (n == null) {
                return Json.fail("公告不存在");
            }
            Map<String, Object> me = employeeByCode(st, req.param("empCode"));
            if (me != null && !isNoticeRead(st, n, me)) {
                st.insert("noticeReads", Json.map("noticeId", str(n.get("pkId")), "empCode", str(me.get("code"))));
            }
            Map<String, Object> author = employeeByCode(st, str(n.get("userCode")));
            return Json.ok(Json.map("noticeType", str(n.get("noticeType")), "createTime", str(n.get("createTime")),
                    "deptNames", str(n.get("deptNames")), "noticeContent", str(n.get("noticeContent")),
                    "noticeName", author == null ? "" : str(author.get("chineseName")),
                    "filepaths", filepaths(st, str(n.get("fileIds")))));
        });

        s.on("/phone/DeptList.action", req -> {
            List<Object> rows = new ArrayList<Object>();
            for (Map<String, Object> d : st.findAll("departments", "enterpriseId", req.param("enterpriseId"))) {
                rows.add(Json.map("PK_ID", str(d.get("pkId")), "DEPT_NAME", str(d.get("deptName"))));
            }
            return Json.ok(rows);
        });

        s.on("/phone/notice_file_up.action", req -> upload(st, req));

        s.on("/phone/saveNotice.action", req -> {
            Map<String, Object> me = employeeByCode(st, req.param("userCode"));
            if (me == null) {
                return Json.fail("用户不存在");
            }
            if (empty(req.param("noticeType"))) {
                return Json.fail("公告类型不能为空!");
            }
            if (empty(req.param("noticeContent")) || req.param("noticeContent").trim().isEmpty()) {
                return Json.fail("公告内容不能为空!");
            }
            List<String> names = new ArrayList<String>();
            for (String id : split(req.param("deptIds"))) {
                Map<String, Object> d = st.find("departments", "pkId", id);
                if (d != null) {
                    names.add(str(d.get("deptName")));
                }
            }
            if (names.isEmpty()) {
                return Json.fail("发送范围不能为空!");
            }
            st.insert("notices", Json.map("noticeType", req.param("noticeType"),
                    "noticeContent", req.param("noticeContent"), "deptIds", req.param("deptIds"),
                    "deptNames", join(names), "userCode", str(me.get("code")),
                    "enterpriseId", str(me.get("enterpriseId")), "createTime", now(),
                    "fileIds", req.param("notice_file") == null ? "" : req.param("notice_file")));
            return Json.ok();
        });

        // ---------------------------------------------------------------- work logs
        s.on("/phone/ownJRList.action", req -> {
            String code = req.param("emp_code");
            List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> log : st.findAll("workLogs", "emp_code", code)) {
                if (!isDraft(log) && same(log.get("report_type"), req.param("report_type"))) {
                    found.add(log);
                }
            }
            Collections.sort(found, newestFirst("create_time"));
            List<Object> rows = new ArrayList<Object>();
            for (Map<String, Object> log : page(found, req.param("start"), req.param("limit"))) {
                rows.add(logRow(st, log, readByOthers(st, log) ? "1" : "0"));
            }
            return Json.page(rows, found.size());
        });

        s.on("/phone/searchJRList.action", req -> {
            Map<String, Object> me = employeeByCode(st, req.param("emp_code"));
            String date = day(req.param("date"));
            String deptId = req.param("dept_id");
            String name = req.param("emp_name");
            List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> log : watchedLogs(st, me, req.param("report_type"))) {
                Map<String, Object> author = employeeByCode(st, str(log.get("emp_code")));
                if (date != null && !date.equals(day(str(log.get("sent_time"))))) {
                    continue;
                }
                if (!empty(deptId) && !same(author.get("deptId"), deptId)) {
                    continue;
                }
                if (!empty(name) && !str(author.get("chineseName")).contains(name)) {
                    continue;
                }
                found.add(log);
            }
            Collections.sort(found, newestFirst("create_time"));
            List<Object> rows = new ArrayList<Object>();
            for (Map<String, Object> log : page(found, req.param("start"), req.param("limit"))) {
                rows.add(logRow(st, log, readBy(st, log, me) ? "1" : "0"));
            }
            return Json.page(rows, found.size());
        });

        s.on("/phone/JRCount.action", req -> {
            Map<String, Object> me = employeeByCode(st, req.param("emp_code"));
            String type = req.param("report_type");
            String deptId = req.param("dept_id");
            List<Object> rows = new ArrayList<Object>();
            if ("02".equals(req.param("type"))) {
                String date = day(req.param("date"));
                for (Map<String, Object> d : st.findAll("departments", "enterpriseId", me == null ? null : me.get("enterpriseId"))) {
                    if (!empty(deptId) && !same(d.get("pkId"), deptId)) {
                        continue;
                    }
                    int up = 0;
                    int all = 0;
                    for (Map<String, Object> e : st.findAll("employees", "deptId", d.get("pkId"))) {
                        all++;
                        for (Map<String, Object> log : st.findAll("workLogs", "emp_code", e.get("code"))) {
                            if (!isDraft(log) && same(log.get("report_type"), type)
                                    && (date == null || date.equals(day(str(log.get("sent_time")))))) {
                                up++;
                                break;
                            }
                        }
                    }
                    rows.add(Json.map("PK_ID", str(d.get("pkId")), "DEPT_NAME", str(d.get("deptName")),
                            "upNum", String.valueOf(up), "unUpNum", String.valueOf(all - up)));
                }
            } else {
                // Days with sent logs, newest first, as the "M月d日" labels the date list shows.
                TreeMap<String, Integer> perDay = new TreeMap<String, Integer>(Collections.<String>reverseOrder());
                for (Map<String, Object> log : watchedLogs(st, me, type)) {
                    Map<String, Object> author = employeeByCode(st, str(log.get("emp_code")));
                    if (!empty(deptId) && !same(author.get("deptId"), deptId)) {
                        continue;
                    }
                    String d = day(str(log.get("sent_time")));
                    if (d != null) {
                        perDay.put(d, perDay.containsKey(d) ? perDay.get(d) + 1 : 1);
                    }
                }
                int max = parseInt(req.param("showNum"), 50);
                for (Map.Entry<String, Integer> e : perDay.entrySet()) {
                    if (rows.size() >= max) {
                        break;
                    }
                    String[] ymd = e.getKey().split("-");
                    rows.add(Json.map("date", Integer.parseInt(ymd[1]) + "月" + Integer.parseInt(ymd[2]) + "日",
                            "upNum", String.valueOf(e.getValue())));
                }
            }
            return Json.ok(rows);
        });

        s.on("/phone/downJR.action", req -> {
            Map<String, Object> draft = draftOf(st, req.param("emp_code"), req.param("report_type"));
            if (draft == null) {
                return Json.ok();
            }
            return Json.ok(Json.map("sent_time", str(draft.get("sent_time")), "report_title", str(draft.get("report_title")),
                    "report_content", str(draft.get("report_content")), "report_mrjh", str(draft.get("report_mrjh")),
                    "report_knqz", str(draft.get("report_knqz")), "emp_code", str(draft.get("emp_code")),
                    "filepaths", filepaths(st, str(draft.get("jr_file")))));
        });

        s.on("/phone/upJR.action", req -> {
            if (employeeByCode(st, req.param("emp_code")) == null) {
                return Json.fail("用户不存在");
            }
            Map<String, Object> draft = draftOf(st, req.param("emp_code"), req.param("report_type"));
            if (draft == null) {
                draft = st.insert("workLogs", Json.map("draft", "1", "emp_code", req.param("emp_code"),
                        "report_type", req.param("report_type")));
            }
            fillLog(draft, req);
            return Json.ok();
        });

        s.on("/phone/saveJR.action", req -> {
            if (employeeByCode(st, req.param("emp_code")) == null) {
                return Json.fail("用户不存在");
            }
            if (empty(req.param("report_content"))) {
                return Json.fail("内容不能为空!");
            }
            // Sending a log uses up the draft of that kind.
            Map<String, Object> draft = draftOf(st, req.param("emp_code"), req.param("report_type"));
            if (draft != null) {
                st.remove("workLogs", "pkId", draft.get("pkId"));
            }
            Map<String, Object> log = st.insert("workLogs", Json.map("draft", "0", "emp_code", req.param("emp_code"),
                    "report_type", req.param("report_type")));
            fillLog(log, req);
            return Json.ok();
        });

        s.on("/phone/updateJR.action", req -> {
            Map<String, Object> log = st.find("workLogs", "pkId", req.param("JR_Id"));
            if (log == null) {
                return Json.fail("日志不存在");
            }
            if (readByOthers(st, log) || !st.findAll("logComments", "JR_Id", log.get("pkId")).isEmpty()) {
                return Json.fail("日志已被查阅，不能修改");
            }
            fillLog(log, req);
            return Json.ok();
        });

        s.on("/phone/showJRForComment.action", req -> {
            Map<String, Object> log = st.find("workLogs", "pkId", req.param("JR_Id"));
            if (log == null) {
                return Json.fail("日志不存在");
            }
            Map<String, Object> me = employeeByCode(st, req.param("emp_code"));
            if (me != null && !same(me.get("code"), log.get("emp_code")) && !readBy(st, log, me)) {
                st.insert("logReads", Json.map("JR_Id", str(log.get("pkId")), "emp_code", str(me.get("code"))));
            }
            int unread = 0;
            for (Map<String, Object> other : watchedLogs(st, me, null)) {
                if (!readBy(st, other, me)) {
                    unread++;
                }
            }
            int[] counts = commentCounts(st, log);
            return Json.ok(Json.map("readed", readByOthers(st, log) ? "1" : "0",
                    "new_repeat", counts[0] > 0 ? "1" : "0", "emp_code", str(log.get("emp_code")),
                    "report_content", str(log.get("report_content")), "report_mrjh", str(log.get("report_mrjh")),
                    "report_knqz", str(log.get("report_knqz")), "repeat_num", String.valueOf(counts[0]),
                    "reply_num", String.valueOf(counts[1]), "jrUnReadNum", String.valueOf(unread),
                    "filepaths", filepaths(st, str(log.get("jr_file")))));
        });

        s.on("/phone/repeatJRListForComment.action", req -> {
            Map<String, Object> log = st.find("workLogs", "pkId", req.param("JR_Id"));
            if (log == null) {
                return Json.fail("日志不存在");
            }
            Map<String, Object> viewer = viewer(st, req);
            List<Object> rows = new ArrayList<Object>();
            for (Map<String, Object> c : st.findAll("logComments", "JR_Id", log.get("pkId"))) {
                Map<String, Object> sender = employeeByCode(st, str(c.get("send_emp_code")));
                Map<String, Object> receiver = employeeByCode(st, str(c.get("recive_emp_code")));
                boolean mine = viewer != null && same(viewer.get("code"), c.get("send_emp_code"));
                rows.add(Json.map("emp_name", sender == null ? "" : str(sender.get("chineseName")),
                        "emp_code", str(c.get("send_emp_code")), "emp_img", sender == null ? "" : str(sender.get("img")),
                        "create_time", str(c.get("create_time")), "repeat_content", str(c.get("repeat_content")),
                        "recive_emp_code", str(c.get("recive_emp_code")),
                        "recive_emp_name", receiver == null ? "" : str(receiver.get("chineseName")),
                        "old_content", str(c.get("old_content")), "send_type", str(c.get("send_type")),
                        "whether_button_show", mine ? "1" : "0", "pkId", str(c.get("pkId"))));
            }
            // Here repeat_num counts plain comments only; the detail shows it beside reply_num.
            int[] counts = commentCounts(st, log);
            Map<String, Object> answer = Json.ok(rows);
            answer.put("repeat_num", String.valueOf(counts[0] - counts[1]));
            answer.put("reply_num", String.valueOf(counts[1]));
            return answer;
        });

        s.on("/phone/repeatJRForComment.action", req -> {
            Map<String, Object> log = st.find("workLogs", "pkId", req.param("JR_Id"));
            if (log == null) {
                return Json.fail("日志不存在");
            }
            if (empty(req.param("repeat_content"))) {
                return Json.fail("评论内容不能为空！");
            }
            if (employeeByCode(st, req.param("send_emp_code")) == null) {
                return Json.fail("用户不存在");
            }
            st.insert("logComments", Json.map("JR_Id", str(log.get("pkId")),
                    "send_type", "2".equals(req.param("send_type")) ? "2" : "1",
                    "send_emp_code", req.param("send_emp_code"), "recive_emp_code", str(req.param("recive_emp_code")),
                    "old_content", str(req.param("old_content")), "repeat_content", req.param("repeat_content"),
                    "create_time", now()));
            return Json.map("result", Json.OK, "message", "评论成功");
        });

        s.on("/phone/deleteJRForComment.action", req -> {
            if (!st.remove("logComments", "pkId", req.param("pkId"))) {
                return Json.fail("评论不存在");
            }
            return Json.map("result", Json.OK, "message", "删除成功");
        });

        s.on("/phone/readJR.action", req -> {
            Map<String, Object> log = st.find("workLogs", "pkId", req.param("JR_Id"));
            Map<String, Object> me = employeeByCode(st, req.param("emp_code"));
            if (log == null || me == null) {
                return Json.fail("日志不存在");
            }
            if (!readBy(st, log, me)) {
                st.insert("logReads", Json.map("JR_Id", str(log.get("pkId")), "emp_code", str(me.get("code"))));
            }
            return Json.ok();
        });

        // ---------------------------------------------------------------- address book
        s.on("/phone/getadlist.action", req -> {
            String deptFilter = req.param("deptId");
            List<Object> telList = new ArrayList<Object>();
            for (Map<String, Object> d : st.findAll("departments", "enterpriseId", req.param("enterpriseId"))) {
                if (!empty(deptFilter) && !same(d.get("pkId"), deptFilter)) {
                    continue;
                }
                List<Object> people = new ArrayList<Object>();
                for (Map<String, Object> e : st.findAll("employees", "deptId", d.get("pkId"))) {
                    people.add(Json.map("usercode", str(e.get("code")), "img", str(e.get("img")),
                            "chineseName", str(e.get("chineseName")), "deptName", str(d.get("deptName")),
                            "deptId", str(d.get("pkId")), "mobile", str(e.get("mobile")), "remark", str(e.get("remark")),
                            "employeeId", str(e.get("pkId")), "workingStatus", status(e)));
                }
                telList.add(Json.map("deptId", str(d.get("pkId")), "deptname", str(d.get("deptName")), "employee", people));
            }
            Map<String, Object> answer = Json.ok();
            answer.put("telList", telList);
            return answer;
        });

        s.on("/phone/employeeDetail.action", req -> {
            Map<String, Object> e = employeeByCode(st, req.param("code"));
            if (e == null) {
                return Json.fail("员工不存在");
            }
            Map<String, Object> d = st.find("departments", "pkId", e.get("deptId"));
            Map<String, Object> ent = st.find("enterprises", "pkId", e.get("enterpriseId"));
            boolean collected = starred(st, req.param("empId"), str(e.get("pkId"))) != null;
            return Json.ok(Json.map("pkId", str(e.get("pkId")), "img", str(e.get("img")),
                    "chineseName", str(e.get("chineseName")), "sign", str(e.get("sign")),
                    "enterpriseName", ent == null ? "" : str(ent.get("enterpriseName")),
                    "deptName", d == null ? "" : str(d.get("deptName")), "jobDuty", str(e.get("jobDuty")),
                    "jobNumber", str(e.get("jobNumber")), "mobile", str(e.get("mobile")),
                    "emp_remark", str(e.get("remark")), "collected", collected ? "1" : "0",
                    "email", str(e.get("email")), "workingStatus", status(e)));
        });

        s.on("/phone/collectContacts.action", req -> {
            if (st.find("employees", "pkId", req.param("empId")) == null
                    || st.find("employees", "pkId", req.param("contactsId")) == null) {
                return Json.fail("员工不存在");
            }
            if (starred(st, req.param("empId"), req.param("contactsId")) == null) {
                st.insert("contacts", Json.map("empId", req.param("empId"), "contactsId", req.param("contactsId")));
            }
            return Json.ok();
        });

        s.on("/phone/deleteContacts.action", req -> {
            Map<String, Object> c = starred(st, req.param("empId"), req.param("contactsId"));
            if (c == null) {
                return Json.fail("未添加星标");
            }
            st.remove("contacts", "pkId", c.get("pkId"));
            return Json.ok();
        });

        s.on("/phone/collectContactsList.action", req -> {
            String search = req.param("searchName");
            List<Object> rows = new ArrayList<Object>();
            for (Map<String, Object> c : st.findAll("contacts", "empId", req.param("empId"))) {
                Map<String, Object> e = st.find("employees", "pkId", c.get("contactsId"));
                if (e == null || (!empty(search) && !str(e.get("chineseName")).contains(search))) {
                    continue;
                }
                rows.add(Json.map("code", str(e.get("code")), "img", str(e.get("img")),
                        "chineseName", str(e.get("chineseName")), "mobile", str(e.get("mobile")),
                        "pkId", str(e.get("pkId"))));
            }
            return Json.ok(rows);
        });

        s.on("/phone/findEmployee.action", req -> {
            String name = req.param("chineseName");
            String deptId = req.param("deptId");
            List<Object> rows = new ArrayList<Object>();
            for (Map<String, Object> e : st.findAll("employees", "enterpriseId", req.param("enterpriseId"))) {
                if (!empty(name) && !str(e.get("chineseName")).contains(name)) {
                    continue;
                }
                if (!empty(deptId) && !same(e.get("deptId"), deptId)) {
                    continue;
                }
                Map<String, Object> d = st.find("departments", "pkId", e.get("deptId"));
                rows.add(Json.map("code", str(e.get("code")), "chineseName", str(e.get("chineseName")),
                        "deptName", d == null ? "" : str(d.get("deptName")), "deptId", str(e.get("deptId")),
                        "mobile", str(e.get("mobile")), "remark", str(e.get("remark")), "pkId", str(e.get("pkId")),
                        "img", str(e.get("img"))));
            }
            Map<String, Object> answer = Json.ok();
            answer.put("employeeList", rows);
            return answer;
        });

        s.on("/phone/changeEmployeeTel.action", req -> {
            Map<String, Object> e = employeeByCode(st, req.param("usercode"));
            if (e == null) {
                return Json.fail("员工不存在");
            }
            if (empty(req.param("tel"))) {
                return Json.fail("电话号码不能为空!");
            }
            e.put("mobile", req.param("tel"));
            e.put("remark", req.param("remark") == null ? "" : req.param("remark"));
            return Json.map("result", Json.OK, "message", "保存成功");
        });
    }

    // ---------------------------------------------------------------- helpers

    private static Map<String, Object> employeeByCode(Store st, String code) {
        return empty(code) ? null : st.find("employees", "code", code);
    }

    /** The signed-in employee named by the request's EmployeeId header (an id or a code), or null. */
    private static Map<String, Object> viewer(Store st, Request req) {
        String id = req.header("EmployeeId");
        if (empty(id)) {
            return null;
        }
        Map<String, Object> e = st.find("employees", "pkId", id);
        return e != null ? e : st.find("employees", "code", id);
    }

    /** Notices sent to the employee's department, or written by the employee. */
    private static List<Map<String, Object>> visibleNotices(Store st, Map<String, Object> me) {
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        if (me == null) {
            return found;
        }
        for (Map<String, Object> n : new ArrayList<Map<String, Object>>(st.table("notices"))) {
            if (same(n.get("userCode"), me.get("code")) || split(str(n.get("deptIds"))).contains(str(me.get("deptId")))) {
                found.add(n);
            }
        }
        return found;
    }

    private static boolean isNoticeRead(Store st, Map<String, Object> n, Map<String, Object> me) {
        for (Map<String, Object> r : st.findAll("noticeReads", "noticeId", n.get("pkId"))) {
            if (same(r.get("empCode"), me.get("code"))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isDraft(Map<String, Object> log) {
        return "1".equals(str(log.get("draft")));
    }

    private static Map<String, Object> draftOf(Store st, String empCode, String type) {
        for (Map<String, Object> log : st.findAll("workLogs", "emp_code", empCode)) {
            if (isDraft(log) && same(log.get("report_type"), type)) {
                return log;
            }
        }
        return null;
    }

    private static void fillLog(Map<String, Object> log, Request req) {
        String[] keys = {"report_content", "report_mrjh", "report_knqz", "sent_time", "report_title", "jr_file", "create_time"};
        for (String k : keys) {
            if (req.param(k) != null) {
                log.put(k, req.param(k));
            }
        }
        if (req.param("report_type") != null) {
            log.put("report_type", req.param("report_type"));
        }
        if (log.get("create_time") == null) {
            log.put("create_time", now());
        }
    }

    /** Sent logs of the enterprise written by others than me, of the given kind (any when null). */
    private static List<Map<String, Object>> watchedLogs(Store st, Map<String, Object> me, String type) {
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        if (me == null) {
            return found;
        }
        for (Map<String, Object> log : new ArrayList<Map<String, Object>>(st.table("workLogs"))) {
            if (isDraft(log) || same(log.get("emp_code"), me.get("code"))) {
                continue;
            }
            if (type != null && !same(log.get("report_type"), type)) {
                continue;
            }
            Map<String, Object> author = employeeByCode(st, str(log.get("emp_code")));
            if (author != null && same(author.get("enterpriseId"), me.get("enterpriseId"))) {
                found.add(log);
            }
        }
        return found;
    }

    private static boolean readBy(Store st, Map<String, Object> log, Map<String, Object> me) {
        if (me == null) {
            return false;
        }
        for (Map<String, Object> r : st.findAll("logReads", "JR_Id", log.get("pkId"))) {
            if (same(r.get("emp_code"), me.get("code"))) {
                return true;
            }
        }
        return false;
    }

    private static boolean readByOthers(Store st, Map<String, Object> log) {
        for (Map<String, Object> r : st.findAll("logReads", "JR_Id", log.get("pkId"))) {
            if (!same(r.get("emp_code"), log.get("emp_code"))) {
                return true;
            }
        }
        return false;
    }

    /** {comments and replies together, replies}. */
    private static int[] commentCounts(Store st, Map<String, Object> log) {
        int all = 0;
        int replies = 0;
        for (Map<String, Object> c : st.findAll("logComments", "JR_Id", log.get("pkId"))) {
            all++;
            if ("2".equals(str(c.get("send_type")))) {
                replies++;
            }
        }
        return new int[]{all, replies};
    }

    private static Map<String, Object> logRow(Store st, Map<String, Object> log, String readed) {
        Map<String, Object> author = employeeByCode(st, str(log.get("emp_code")));
        int[] counts = commentCounts(st, log);
        return Json.map("PK_ID", str(log.get("pkId")), "EMP_IMG", author == null ? "" : str(author.get("img")),
                "EMP_NAME", author == null ? "" : str(author.get("chineseName")), "EMP_CODE", str(log.get("emp_code")),
                "REPORT_TYPE", str(log.get("report_type")), "CREATE_TIME", str(log.get("create_time")),
                "SENT_TIME", str(log.get("sent_time")), "REPORT_TITLE", str(log.get("report_title")),
                "REPORT_CONTENT", str(log.get("report_content")), "REPORT_MRJH", str(log.get("report_mrjh")),
                "REPORT_KNQZ", str(log.get("report_knqz")), "NEW_REPEAT", counts[0] > 0 ? "1" : "0",
                "REPEAT_NUM", String.valueOf(counts[0]), "REPLY_NUM", String.valueOf(counts[1]), "READED", readed);
    }

    private static Map<String, Object> starred(Store st, String empId, String contactsId) {
        for (Map<String, Object> c : st.findAll("contacts", "empId", empId)) {
            if (same(c.get("contactsId"), contactsId)) {
                return c;
            }
        }
        return null;
    }

    /** The employee's working status as the app reads it: "" when at work. */
    private static String status(Map<String, Object> e) {
        String s = str(e.get("workingStatus"));
        return "1".equals(s) ? "" : s;
    }

    /** Keeps the uploaded "file" part and answers its new record's pkId. */
    private static Object upload(Store st, Request req) {
        Upload up = req.files().get("file");
        if (up == null) {
            return Json.fail("没有上传文件");
        }
        String path = st.saveFile(up);
        String name = up.filename == null ? "" : up.filename;
        int dot = name.lastIndexOf('.');
        Map<String, Object> row = st.insert("files", Json.map("file_name", name, "file_path", path,
                "type", dot >= 0 ? name.substring(dot + 1).toLowerCase() : "", "create_time", now()));
        return Json.ok(Json.map("pkId", str(row.get("pkId")), "file_path", path, "file_name", name));
    }

    private static List<Object> filepaths(Store st, String ids) {
        List<Object> rows = new ArrayList<Object>();
        for (String id : split(ids)) {
            // Log attachments come through apply_file_up, which ApplyEndpoints keeps.
            Map<String, Object> f = st.find("files", "pkId", id);
            if (f == null) {
                f = st.find(ApplyEndpoints.FILES, "pkId", id);
            }
            if (f != null) {
                rows.add(Json.map("type", str(f.get("type")), "file_name", str(f.get("file_name")),
                        "create_time", str(f.get("create_time")), "file_path", str(f.get("file_path")),
                        "pkId", str(f.get("pkId"))));
            }
        }
        return rows;
    }

    /** Rows of one page: start is the page number the app counts from 0. */
    private static <T> List<T> page(List<T> rows, String start, String limit) {
        int size = parseInt(limit, 10);
        int from = parseInt(start, 0) * size;
        if (from >= rows.size()) {
            return new ArrayList<T>();
        }
        return new ArrayList<T>(rows.subList(from, Math.min(rows.size(), from + size)));
    }

    private static Comparator<Map<String, Object>> newestFirst(final String key) {
        return new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                int c = str(b.get(key)).compareTo(str(a.get(key)));
                return c != 0 ? c : Long.compare(parseLong(str(b.get("pkId"))), parseLong(str(a.get("pkId"))));
            }
        };
    }

    /** "yyyy-M-d" or "yyyy-MM-dd[ HH:mm:ss]" as "yyyy-MM-dd"; null when empty or not a date. */
    static String day(String text) {
        if (empty(text)) {
            return null;
        }
        String t = text.trim();
        int sp = t.indexOf(' ');
        if (sp > 0) {
            t = t.substring(0, sp);
        }
        SimpleDateFormat in = new SimpleDateFormat("yyyy-M-d");
        in.setLenient(false);
        try {
            Date d = in.parse(t);
            return new SimpleDateFormat("yyyy-MM-dd").format(d);
        } catch (ParseException e) {
            return null;
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static List<String> split(String ids) {
        List<String> out = new ArrayList<String>();
        if (ids == null) {
            return out;
        }
        for (String p : ids.split(",")) {
            if (!p.trim().isEmpty()) {
                out.add(p.trim());
            }
        }
        return out;
    }

    private static String join(List<String> parts) {
        StringBuilder b = new StringBuilder();
        for (String p : parts) {
            if (b.length() > 0) {
                b.append(",");
            }
            b.append(p);
        }
        return b.toString();
    }

    private static boolean same(Object a, Object b) {
        return a == null || b == null ? a == b : String.valueOf(a).equals(String.valueOf(b));
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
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

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (Exception e) {
            return 0;
        }
    }
}
