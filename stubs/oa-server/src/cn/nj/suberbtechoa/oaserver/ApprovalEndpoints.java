// Stand-in for the OA back end (not the real server): approvals, archives and registration review.
//
// Approvals and archives work on the rows of the table "apply" that the applications area (ApplyEndpoints) keeps:
//   pass               "0" waiting, "1" passed, "2" refused, "4" archived (sent to readers), "5" a reader replied
//   apply_passer_code  the approver the row waits for (the home counter counts pass "0" rows by this code)
//   passers[]          {apply_passer_code, apply_passer_name, apply_dept_name, apply_passer_main, update_time,
//                       pass "0" waiting / "1" agreed / "2" refused / "3" forwarded, readed "1" seen since the row
//                       last changed} in order; forwarding appends the new approver
//   readers[]          the archive readers {reader_code, readerName, create_time, readed, replyContent,
//                       replyStatus "0"/"1", reply_time}; sender / sender_code / sended as sendApply sets them
//   isWorkFlow         "1" for applications under the enterprise workflow (userDefined/saveApply)
// Customer changes waiting for review (CustomerAssetsEndpoints' customerChecks) show in the same lists.
//
// Table of its own: registers - people who registered and wait for review {pkId, enterpriseId, chineseName, sex,
// birthplace, mobile, email, entryDate, promoterName, createTime, tagRead "true" once opened, auditStatus "0"
// waiting / "2" agreed (an employee was created) / "3" refused, refuseReason}.
package cn.nj.suberbtechoa.oaserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ApprovalEndpoints {

    public static final String REGISTERS = "registers";
    private static final String APPLY = ApplyEndpoints.APPLY;
    private static final String CHECKS = "customerChecks";

    /** Application types of the archive groups (findSendCount): 行政, 财务, 资产. */
    private static final List<String> ADMIN_TYPES = Arrays.asList("01", "02", "03", "07", "08", "10", "11");
    private static final List<String> MONEY_TYPES = Arrays.asList("04", "05", "06", "09");
    private static final List<String> THING_TYPES = Arrays.asList("12", "13", "14", "15");

    private ApprovalEndpoints() {
    }

    public static void register(OaServer s) {
        final Store st = s.store();

        // ---- approvals ----
        s.on("/phone/new/findPassApplyPage.action", req -> passPage(st, req));
        s.on("/phone/findStatusOfWorkFlowApply.action", req -> {
            Map<String, Object> row = st.find(APPLY, "pkId", req.param("applyId"));
            if (row == null) {
                return Json.map("success", false, "message", "该申请已撤销");
            }
            Map<String, Object> viewer = st.find("employees", "pkId", req.header("employeeid"));
            synchronized (st) {
                // opening the detail marks the viewer's handled entries seen
                for (Map<String, Object> p : passers(row)) {
                    if (viewer != null && same(p.get("apply_passer_code"), viewer.get("code"))) {
                        p.put("readed", "1");
                    }
                }
            }
            boolean workflow = "1".equals(str(row.get("isWorkFlow")));
            return Json.map("success", workflow, "message", workflow ? "审批流程中的申请" : "非审批流程申请");
        });
        s.on("/phone/passApply.action", req -> pass(st, req, false));
        s.on("/phone/userDefined/passApply.action", req -> pass(st, req, true));

        // ---- archives ----
        s.on("/phone/findSendCount.action", req -> {
            String code = str(req.param("emp_code"));
            return Json.ok(Arrays.asList(
                    Json.map("name", "行政申请", "number", String.valueOf(unreadArchives(st, code, ADMIN_TYPES)), "type", "1"),
                    Json.map("name", "财务申请", "number", String.valueOf(unreadArchives(st, code, MONEY_TYPES)), "type", "2"),
                    Json.map("name", "资产申请", "number", String.valueOf(unreadArchives(st, code, THING_TYPES)), "type", "3")));
        });
        s.on("/phone/findSendApplyPage.action", req -> sendPage(st, req));
        s.on("/phone/sendDetail.action", req -> {
            String id = req.param("apply_Id") != null ? req.param("apply_Id") : req.param("apply_id");
            Map<String, Object> row = st.find(APPLY, "pkId", id);
            Map<String, Object> reader = row == null ? null : reader(row, req.param("emp_code"));
            if (reader != null) {
                synchronized (st) {
                    reader.put("readed", "1");
                }
            }
            return ApplyEndpoints.detail(st, id);
        });
        s.on("/phone/replyApplyReader.action", req -> {
            Map<String, Object> row = st.find(APPLY, "pkId", req.param("apply_id"));
            if (row == null) {
                return Json.fail("该申请已撤销");
            }
            Map<String, Object> reader = reader(row, req.param("reader_code"));
            if (reader == null) {
                return Json.fail("您不是该申请的存档人");
            }
            if (empty(req.param("reader_content"))) {
                return Json.fail("请输入回执内容");
            }
            synchronized (st) {
                reader.put("replyContent", req.param("reader_content"));
                reader.put("replyStatus", "1");
                reader.put("reply_time", now());
                reader.put("readed", "1");
                row.put("pass", "5");
                changed(row, null);
            }
            return Json.map("result", Json.OK, "message", "回执成功");
        });

        // ---- registration review ----
        s.on("/phone/seachAudits.action", req -> {
            boolean reviewed = "1".equals(req.param("auditStatus"));
            Map<String, Object> viewer = st.find("employees", "pkId", req.header("employeeid"));
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            int unread = 0;
            for (Map<String, Object> r : snapshot(st, REGISTERS)) {
                if (viewer != null && !same(r.get("enterpriseId"), viewer.get("enterpriseId"))
                        || reviewed == "0".equals(str(r.get("auditStatus")))) {
                    continue;
                }
                rows.add(r);
                if (!"true".equals(str(r.get("tagRead")))) {
                    unread++;
                }
            }
            Collections.reverse(rows);
            List<Object> page = new ArrayList<Object>();
            for (Map<String, Object> r : page(rows, req)) {
                page.add(Json.map("pkId", str(r.get("pkId")), "createTime", str(r.get("createTime")),
                        "chineseName", str(r.get("chineseName")), "mobile", str(r.get("mobile")),
                        "tagRead", str(r.get("tagRead")), "auditStatus", str(r.get("auditStatus"))));
            }
            Map<String, Object> answer = Json.page(page, rows.size());
            answer.put("unreadcount", unread);
            return answer;
        });
        s.on("/phone/auditDetail.action", req -> {
            Map<String, Object> r = st.find(REGISTERS, "pkId", req.param("pkId"));
            if (r == null) {
                return Json.map("success", false, "message", "注册信息不存在");
            }
            Map<String, Object> root;
            synchronized (st) {
                r.put("tagRead", "true");
                root = new LinkedHashMap<String, Object>(r);
            }
            Map<String, Object> answer = Json.map("success", true, "message", "");
            answer.put("root", root);
            return answer;
        });
        s.on("/phone/registerEmp.action", req -> registerEmp(st, req));
        s.on("/phone/auditRefused.action", req -> {
            Map<String, Object> r = st.find(REGISTERS, "pkId", req.param("registerId"));
            if (r == null) {
                return Json.map("success", false, "message", "注册信息不存在");
            }
            synchronized (st) {
                if (!"0".equals(str(r.get("auditStatus")))) {
                    return Json.map("success", false, "message", "该注册已审核");
                }
                r.put("auditStatus", "3");
                r.put("refuseReason", str(req.param("content")));
                r.put("auditTime", now());
            }
            return Json.map("success", true, "message", "已拒绝");
        });
        s.on("/phone/role/findByPage.action", req -> {
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> r : snapshot(st, "roles")) {
                if (!empty(req.param("pkId")) && !same(r.get("pkId"), req.param("pkId"))
                        || !empty(req.param("roleName")) && !str(r.get("roleName")).contains(req.param("roleName"))) {
                    continue;
                }
                rows.add(r);
            }
            List<Object> page = new ArrayList<Object>();
            for (Map<String, Object> r : page(rows, req)) {
                page.add(Json.map("pkId", str(r.get("pkId")), "roleName", str(r.get("roleName"))));
            }
            return Json.page(page, rows.size());
        });
    }

    // ---- approvals ----

    private static Map<String, Object> passPage(Store st, Request req) {
        boolean handled = "1".equals(req.param("pass"));
        String code = str(req.param("emp_code"));
        String from = str(req.param("startTime"));
        String to = str(req.param("endTime"));
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> a : snapshot(st, APPLY)) {
            Map<String, Object> mine;
            synchronized (st) {
                mine = handled ? handledEntry(a, code) : null;
                if (handled ? mine == null : !"0".equals(str(a.get("pass"))) || !code.equals(str(a.get("apply_passer_code")))) {
                    continue;
                }
            }
            // a handled row shows what became of it, or what I did while it still waits (a forward, a workflow step)
            String shown = "0".equals(str(a.get("pass"))) && mine != null ? str(mine.get("pass")) : str(a.get("pass"));
            rows.add(Json.map("pkId", str(a.get("pkId")), "create_time", str(a.get("create_time")),
                    "customerName", "", "contactMan", "", "dept_name", str(a.get("dept_name")),
                    "deptId", str(a.get("deptId")), "emp_name", str(a.get("emp_name")),
                    "apply_type", str(a.get("apply_type")), "apply_main", str(a.get("apply_main")),
                    "leaveApplyType", str(a.get("leaveApplyType")), "checkType", "apply", "pass", shown,
                    "readed", mine == null ? "1" : str(mine.get("readed"))));
        }
        for (Map<String, Object> c : snapshot(st, CHECKS)) {
            if (!same(c.get("checkerId"), req.param("emp_id")) || handled == "0".equals(str(c.get("isAgree")))) {
                continue;
            }
            rows.add(Json.map("pkId", str(c.get("pkId")), "create_time", str(c.get("create_time")),
                    "customerName", str(c.get("customerName")), "contactMan", str(c.get("contactMan")),
                    "dept_name", str(c.get("dept_name")), "deptId", "", "emp_name", str(c.get("emp_name")),
                    "apply_type", "", "apply_main", str(c.get("reason")), "leaveApplyType", "",
                    "checkType", "customer", "pass", str(c.get("isAgree")), "readed", "1"));
        }
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> r : rows) {
            String created = str(r.get("create_time"));
            if (!empty(req.param("dept_id")) && !same(r.get("deptId"), req.param("dept_id"))
                    || !empty(req.param("passed")) && !same(r.get("pass"), req.param("passed"))
                    || !from.isEmpty() && created.compareTo(from) < 0
                    || !to.isEmpty() && created.compareTo(to) > 0) {
                continue;
            }
            found.add(r);
        }
        Collections.sort(found, (x, y) -> str(y.get("create_time")).compareTo(str(x.get("create_time"))));
        return Json.page(page(found, req), found.size());
    }

    /**
     * Agree (1), refuse (2) or forward (3) by the approver the row waits for. Agreeing with archive readers
     * (apply_passer_code) archives the application; under a workflow an agreement moves it to the next approver.
     */
    private static Map<String, Object> pass(Store st, Request req, boolean workflow) {
        Map<String, Object> row = st.find(APPLY, "pkId", req.param("apply_Id"));
        if (row == null) {
            return Json.fail("该申请已撤销");
        }
        String me = str(req.param("emp_code"));
        String pass = str(req.param("pass"));
        String codes = str(req.param("apply_passer_code"));
        String applicant = str(row.get("emp_code"));
        synchronized (st) {
            if (!"0".equals(str(row.get("pass"))) || !me.equals(str(row.get("apply_passer_code")))) {
                return Json.fail("该申请已审批");
            }
            List<String> picked = new ArrayList<String>();
            for (String c : codes.split(",")) {
                if (!c.trim().isEmpty()) {
                    picked.add(c.trim());
                }
            }
            Map<String, Object> forwardTo = null;
            if ("1".equals(pass)) {
                if (picked.contains(me)) {
                    return Json.fail("存档人不能选择自己");
                }
                if (picked.contains(applicant)) {
                    return Json.fail("存档人不能选择申请人");
                }
                for (String c : picked) {
                    if (st.find("employees", "code", c) == null) {
                        return Json.fail("存档人不存在");
                    }
                }
            } else if ("3".equals(pass)) {
                forwardTo = picked.size() == 1 ? st.find("employees", "code", picked.get(0)) : null;
                if (forwardTo == null) {
                    return Json.fail("请选择转发人");
                }
                if (me.equals(str(forwardTo.get("code"))) || applicant.equals(str(forwardTo.get("code")))) {
                    return Json.fail("转发人不能是自己或申请人");
                }
            } else if (!"2".equals(pass)) {
                return Json.fail("审批结果不正确");
            }

            Map<String, Object> entry = null;
            for (Map<String, Object> p : passers(row)) {
                if (me.equals(str(p.get("apply_passer_code"))) && "0".equals(str(p.get("pass")))) {
                    entry = p;
                    break;
                }
            }
            // under a workflow an agreement passes the row to the next waiting approver after mine
            Map<String, Object> next = null;
            if (workflow && entry != null) {
                List<Map<String, Object>> list = passers(row);
                for (int i = list.indexOf(entry) + 1; i < list.size() && next == null; i++) {
                    if ("0".equals(str(list.get(i).get("pass")))) {
                        next = list.get(i);
                    }
                }
            }
            if ("1".equals(pass) && next == null) {
                String refused = useAssets(st, row, me, req);
                if (refused != null) {
                    return Json.fail(refused);
                }
            }
            if (entry == null) {
                entry = passer(st, me);
                passers(row).add(entry);
            }
            entry.put("pass", pass);
            entry.put("apply_passer_main", str(req.param("apply_passer_main")));
            entry.put("update_time", now());
            changed(row, me);
            if (!empty(req.param("apply_goodIds")) && !"2".equals(pass)) {
                row.put("apply_goodIds", req.param("apply_goodIds")); // the assets an asset request's approver settled on
            }

            if ("2".equals(pass)) {
                row.put("pass", "2");
            } else if ("3".equals(pass)) {
                passers(row).add(passer(st, str(forwardTo.get("code"))));
                row.put("apply_passer_code", forwardTo.get("code"));
                row.put("forward_object_name", forwardTo.get("chineseName"));
            } else {
                if (next != null) {
                    row.put("apply_passer_code", next.get("apply_passer_code"));
                } else if (!picked.isEmpty()) {
                    archive(st, row, picked, req);
                } else {
                    row.put("pass", "1");
                }
            }
        }
        return Json.map("result", Json.OK, "message", "审批成功");
    }

    /**
     * The final agreement of an asset request (12 领用, 13 退库, 14 借用, 15 归还) applies that operation to its assets
     * (those the approver settled on, else the applicant's) with the applicant as user and the approver as admin;
     * returns null, or why the assets refuse it.
     */
    private static String useAssets(Store st, Map<String, Object> row, String approver, Request req) {
        int kind = Arrays.asList("12", "13", "14", "15").indexOf(str(row.get("apply_type")));
        if (kind < 0) {
            return null;
        }
        Map<String, Object> user = st.find("employees", "code", row.get("emp_code"));
        Map<String, Object> admin = st.find("employees", "code", approver);
        String returnTime = str(row.get("e_time"));
        Map<String, String> use = new LinkedHashMap<String, String>();
        use.put("tUseType", new String[]{"1", "8", "2", "9"}[kind]);
        use.put("tDate", now().substring(0, 10));
        use.put("adminId", admin == null ? "" : str(admin.get("pkId")));
        use.put("tUserId", user == null ? "" : str(user.get("pkId")));
        use.put("returnTime", returnTime.length() >= 10 ? returnTime.substring(0, 10) : "");
        use.put("thingIds", empty(req.param("apply_goodIds")) ? str(row.get("apply_goodIds")) : req.param("apply_goodIds"));
        return CustomerAssetsEndpoints.saveUse(st, use);
    }

    /** Sends the passed application to the archive readers, as sendApply does for the applicant. */
    @SuppressWarnings("unchecked")
    private static void archive(Store st, Map<String, Object> row, List<String> codes, Request req) {
        List<Map<String, Object>> readers = (List<Map<String, Object>>) row.get("readers");
        if (readers == null) {
            readers = new ArrayList<Map<String, Object>>();
            row.put("readers", readers);
        }
        for (String code : codes) {
            Map<String, Object> p = st.find("employees", "code", code);
            readers.add(Json.map("reader_code", p.get("code"), "readerName", p.get("chineseName"), "create_time", now(),
                    "readed", "0", "replyContent", "", "replyStatus", "0", "reply_time", ""));
        }
        row.put("sender_code", empty(req.param("sender_code")) ? str(row.get("emp_code")) : req.param("sender_code"));
        row.put("sender", empty(req.param("sender_name")) ? str(row.get("emp_name")) : req.param("sender_name"));
        row.put("sended", "1");
        row.put("pass", "4");
    }

    /** A new waiting passers[] entry for an employee. */
    private static Map<String, Object> passer(Store st, String code) {
        Map<String, Object> p = st.find("employees", "code", code);
        Map<String, Object> d = p == null ? null : st.find("departments", "pkId", p.get("deptId"));
        return Json.map("apply_passer_code", code, "apply_passer_name", p == null ? "" : p.get("chineseName"),
                "apply_dept_name", d == null ? "" : d.get("deptName"), "apply_passer_main", "", "update_time", "",
                "pass", "0", "readed", "1");
    }

    /** The row changed: every approver who handled it, except the one acting, has news to see. */
    private static void changed(Map<String, Object> row, String actor) {
        for (Map<String, Object> p : passers(row)) {
            if (!"0".equals(str(p.get("pass")))) {
                p.put("readed", str(p.get("apply_passer_code")).equals(actor) ? "1" : "0");
            }
        }
    }

    /** My last handled passers[] entry of a row, or null. */
    private static Map<String, Object> handledEntry(Map<String, Object> row, String code) {
        Map<String, Object> mine = null;
        for (Map<String, Object> p : passers(row)) {
            if (code.equals(str(p.get("apply_passer_code"))) && !"0".equals(str(p.get("pass")))) {
                mine = p;
            }
        }
        return mine;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> passers(Map<String, Object> row) {
        List<Map<String, Object>> list = (List<Map<String, Object>>) row.get("passers");
        if (list == null) {
            list = new ArrayList<Map<String, Object>>();
            row.put("passers", list);
        }
        return list;
    }

    // ---- archives ----

    private static Map<String, Object> sendPage(Store st, Request req) {
        String code = str(req.param("emp_code"));
        List<String> types = empty(req.param("apply_type")) ? null : Arrays.asList(req.param("apply_type").split(","));
        String from = str(req.param("startTime"));
        String to = str(req.param("endTime"));
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> a : snapshot(st, APPLY)) {
            Map<String, Object> mine = reader(a, code);
            if (mine == null) {
                continue;
            }
            String shown = "1".equals(str(mine.get("replyStatus"))) ? "5" : "4";
            String created = str(a.get("create_time"));
            if (types != null && !types.contains(str(a.get("apply_type")))
                    || !empty(req.param("applyerCode")) && !same(a.get("emp_code"), req.param("applyerCode"))
                    || !empty(req.param("pass")) && !shown.equals(req.param("pass"))
                    || !from.isEmpty() && created.compareTo(from) < 0
                    || !to.isEmpty() && created.compareTo(to) > 0) {
                continue;
            }
            rows.add(Json.map("pkId", str(a.get("pkId")), "create_time", created, "dept_name", str(a.get("dept_name")),
                    "emp_code", str(a.get("emp_code")), "emp_name", str(a.get("emp_name")),
                    "apply_type", str(a.get("apply_type")), "apply_main", str(a.get("apply_main")), "pass", shown,
                    "leaveApplyType", str(a.get("leaveApplyType")), "readed", str(mine.get("readed"))));
        }
        Collections.sort(rows, (x, y) -> str(y.get("create_time")).compareTo(str(x.get("create_time"))));
        return Json.page(page(rows, req), rows.size());
    }

    /** Handled applications that changed since the employee last opened them (index.action's paApply). */
    public static int unreadHandled(Store st, String code) {
        int n = 0;
        for (Map<String, Object> a : snapshot(st, APPLY)) {
            synchronized (st) {
                Map<String, Object> mine = handledEntry(a, code);
                if (mine != null && "0".equals(str(mine.get("readed")))) {
                    n++;
                }
            }
        }
        return n;
    }

    /** Archived applications the employee has not opened yet (index.action's sended). */
    public static int unreadArchives(Store st, String code) {
        List<String> all = new ArrayList<String>(ADMIN_TYPES);
        all.addAll(MONEY_TYPES);
        all.addAll(THING_TYPES);
        return unreadArchives(st, code, all);
    }

    /** Archived applications of these types the employee has not opened yet. */
    static int unreadArchives(Store st, String code, List<String> types) {
        int n = 0;
        for (Map<String, Object> a : snapshot(st, APPLY)) {
            Map<String, Object> mine = reader(a, code);
            if (mine != null && types.contains(str(a.get("apply_type"))) && !"1".equals(str(mine.get("readed")))) {
                n++;
            }
        }
        return n;
    }

    /** The employee's entry among the archive readers of a row, or null. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> reader(Map<String, Object> row, String code) {
        List<Map<String, Object>> readers = (List<Map<String, Object>>) row.get("readers");
        if (readers != null && code != null) {
            for (Map<String, Object> r : new ArrayList<Map<String, Object>>(readers)) {
                if (code.equals(str(r.get("reader_code")))) {
                    return r;
                }
            }
        }
        return null;
    }

    // ---- registration review ----

    private static Map<String, Object> registerEmp(Store st, Request req) {
        Map<String, Object> r = st.find(REGISTERS, "pkId", req.param("registerId"));
        if (r == null) {
            return Json.map("success", false, "message", "注册信息不存在");
        }
        Map<String, Object> dept = st.find("departments", "pkId", req.param("deptId"));
        if (dept == null) {
            return Json.map("success", false, "message", "部门不能为空");
        }
        if (st.find("roles", "pkId", req.param("role")) == null) {
            return Json.map("success", false, "message", "员工类型不能为空");
        }
        String mobile = empty(req.param("mobile")) ? str(r.get("mobile")) : req.param("mobile");
        synchronized (st) {
            if (!"0".equals(str(r.get("auditStatus")))) {
                return Json.map("success", false, "message", "该注册已审核");
            }
            if (st.find("employees", "mobile", mobile) != null || st.find("employees", "account", mobile) != null) {
                return Json.map("success", false, "message", "该手机号已是员工");
            }
            String id = st.nextId();
            Map<String, Object> emp = Json.map("pkId", id, "code", "E" + id, "account", mobile,
                    "password", empty(req.param("password")) ? "123456" : req.param("password"),
                    "chineseName", empty(req.param("chineseName")) ? str(r.get("chineseName")) : req.param("chineseName"),
                    "mobile", mobile, "email", str(req.param("email")), "sex", "女".equals(req.param("sex")) ? "0" : "1",
                    "jobNumber", str(req.param("workNumber")), "jobDuty", "", "deptId", str(dept.get("pkId")),
                    "roleId", req.param("role"), "enterpriseId", str(dept.get("enterpriseId")), "img", "", "sign", "",
                    "workingStatus", "1", "entryDate", str(req.param("entryDate")),
                    "birthplace", str(req.param("birthplace")), "isOutAttdc", str(req.param("isOutAttdc")),
                    "needReport", str(req.param("needReport")), "isCard", str(req.param("isCard")));
            st.insert("employees", emp);
            r.put("auditStatus", "2");
            r.put("employeeId", id);
            r.put("auditTime", now());
        }
        return Json.map("success", true, "message", "审核通过");
    }

    // ---- helpers ----

    /** One page: "start" is the page number (SwipyRefreshLayout's index), "limit" its size. */
    private static <T> List<T> page(List<T> rows, Request req) {
        int limit = parseInt(req.param("limit"), 10);
        int start = parseInt(req.param("start"), 0) * limit;
        List<T> page = new ArrayList<T>();
        for (int i = Math.max(start, 0); i < rows.size() && i < start + limit; i++) {
            page.add(rows.get(i));
        }
        return page;
    }

    private static List<Map<String, Object>> snapshot(Store st, String table) {
        synchronized (st) {
            List<Map<String, Object>> rows = st.table(table);
            synchronized (rows) {
                return new ArrayList<Map<String, Object>>(rows);
            }
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static boolean same(Object a, Object b) {
        return a != null && b != null && String.valueOf(a).equals(String.valueOf(b));
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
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
}
