// Stand-in for the OA back end (not the real server): chat groups (create, detail, rename, members,
// leave, delete) and the company settings a maintainer or administrator keeps (enterprise list and binding,
// enterprise attendance days, attendance rules, adjusted work/rest days, leave policies, employees' leave days
// and the log of their changes).
// Tables of its own: chatGroups (pkId, group_name, emp_code = owner, userCodes = member codes, comma-separated;
// also read by MainEndpoints' showGroup), attdcRules, entAttdcSets, leaveSets (per enterprise and leave name),
// empLeaveDays (per employee and leave name), empLeaveChanges, and "tokens" rows like LoginEndpoints' for a bind.
// It reads employees, maintainers, departments, enterprises, leaveTypes, ezApps and ezAccounts from the shared seed
// and changes only the enterprise's attendance fields and the maintainer's bound enterprise.
package cn.nj.suberbtechoa.oaserver;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class ChatQiyeEndpoints {

    static final String GROUPS = "chatGroups";
    static final String RULES = "attdcRules";
    static final String ENT_SETS = "entAttdcSets";
    static final String LEAVE_SETS = "leaveSets";
    static final String LEAVE_DAYS = "empLeaveDays";
    static final String LEAVE_CHANGES = "empLeaveChanges";

    /** Days ahead an adjusted day must be set (enterpriseAttdcSet "days"), as the app's own default of 7. */
    static final String LEAD_DAYS = "7";

    private ChatQiyeEndpoints() {
    }

    public static void register(OaServer s) {
        final Store st = s.store();
        registerChat(s, st);
        registerEnterprise(s, st);
        registerLeave(s, st);
    }

    // ---------------------------------------------------------------- chat groups

    private static void registerChat(OaServer s, final Store st) {
        s.on("/phone/createGroup.action", req -> {
            String name = str(req.param("group_name")).trim();
            String owner = str(req.param("emp_code"));
            if (name.isEmpty()) {
                return Json.fail("群组名称不能为空");
            }
            if (LoginEndpoints.person(st, "code", owner) == null) {
                return Json.fail("用户不存在");
            }
            Set<String> members = new LinkedHashSet<String>();
            members.add(owner);
            members.addAll(split(req.param("userCodes")));
            if (members.size() < 2) {
                return Json.fail("群组成员不能为空");
            }
            Map<String, Object> g = st.insert(GROUPS, Json.map("group_name", name, "emp_code", owner,
                    "userCodes", join(members), "createTime", now()));
            Map<String, Object> answer = Json.ok();
            answer.put("group_id", str(g.get("pkId")));
            return answer;
        });

        s.on("/phone/groupDetail.action", req -> {
            Map<String, Object> g = st.find(GROUPS, "pkId", req.param("group_id"));
            if (g == null) {
                return Json.fail("群组不存在");
            }
            List<Object> users = new ArrayList<Object>();
            for (String code : members(g)) {
                Map<String, Object> p = LoginEndpoints.person(st, "code", code);
                users.add(Json.map("user_code", code, "user_name", p == null ? code : str(p.get("chineseName")),
                        "user_img", p == null ? "" : str(p.get("img"))));
            }
            return Json.ok(Json.map("pkId", str(g.get("pkId")), "group_name", str(g.get("group_name")),
                    "emp_code", str(g.get("emp_code")), "users", users));
        });

        s.on("/phone/groupNameChange.action", req -> {
            Map<String, Object> g = st.find(GROUPS, "pkId", req.param("group_id"));
            String name = str(req.param("group_name")).trim();
            if (g == null) {
                return Json.fail("群组不存在");
            }
            if (name.isEmpty()) {
                return Json.fail("群组名称不能为空");
            }
            g.put("group_name", name);
            return Json.ok();
        });

        // the owner sends the whole new member list
        s.on("/phone/updateGroup.action", req -> {
            Map<String, Object> g = st.find(GROUPS, "pkId", req.param("group_id"));
            if (g == null) {
                return Json.fail("群组不存在");
            }
            if (!same(g.get("emp_code"), req.param("emp_code"))) {
                return Json.fail("只有群主可以修改群成员");
            }
            Set<String> members = new LinkedHashSet<String>();
            members.add(str(g.get("emp_code")));
            members.addAll(split(req.param("userCodes")));
            g.put("userCodes", join(members));
            return Json.ok();
        });

        s.on("/phone/leaveGroup.action", req -> {
            Map<String, Object> g = st.find(GROUPS, "pkId", req.param("group_id"));
            String code = str(req.param("emp_code"));
            if (g == null) {
                return Json.fail("群组不存在");
            }
            if (same(g.get("emp_code"), code)) {
                return Json.fail("群主不能退出群组");
            }
            List<String> members = members(g);
            if (!members.remove(code)) {
                return Json.fail("您不在该群组中");
            }
            g.put("userCodes", join(members));
            return Json.ok();
        });

        s.on("/phone/delGroup.action", req -> {
            Map<String, Object> g = st.find(GROUPS, "pkId", req.param("group_id"));
            if (g == null) {
                return Json.fail("群组不存在");
            }
            if (!same(g.get("emp_code"), req.param("emp_code"))) {
                return Json.fail("只有群主可以删除群组");
            }
            st.remove(GROUPS, "pkId", g.get("pkId"));
            return Json.ok();
        });
    }

    /** The owner first, then the other members, each once. */
    private static List<String> members(Map<String, Object> g) {
        Set<String> members = new LinkedHashSet<String>();
        members.add(str(g.get("emp_code")));
        members.addAll(split(str(g.get("userCodes"))));
        return new ArrayList<String>(members);
    }

    // ---------------------------------------------------------------- enterprise, attendance

    private static void registerEnterprise(OaServer s, final Store st) {
        // maintainer: enterprises by name, a page at a time
        s.on("/phone/enterprise/findByPage.action", req -> {
            String name = str(req.param("enterpriseName")).trim();
            List<Object> rows = new ArrayList<Object>();
            for (Map<String, Object> e : new ArrayList<Map<String, Object>>(st.table("enterprises"))) {
                if (name.isEmpty() || str(e.get("enterpriseName")).contains(name)) {
                    rows.add(enterpriseRow(st, e));
                }
            }
            return Json.page(page(rows, req.param("start"), req.param("limit")), rows.size());
        });

        // maintainer binds an enterprise: from then on the app works as the enterprise's administrator
        s.on("/phone/maintainer/bind.action", req -> {
            Map<String, Object> maintainer = st.find("maintainers", "pkId", req.header("employeeid"));
            Map<String, Object> ent = st.find("enterprises", "pkId", req.param("pkId"));
            if (maintainer == null) {
                return Json.fail("只有维护人员可以绑定企业");
            }
            if (ent == null) {
                return Json.fail("企业不存在");
            }
            Map<String, Object> admin = admin(st, ent);
            if (admin == null) {
                return Json.fail("该企业没有管理员");
            }
            maintainer.put("enterpriseId", str(ent.get("pkId")));
            Map<String, Object> token = st.insert("tokens", Json.map("token", UUID.randomUUID().toString().replace("-", ""),
                    "userId", str(admin.get("pkId")),
                    "expireTime", System.currentTimeMillis() / 1000 + LoginEndpoints.TOKEN_SECONDS));
            List<Object> camera = new ArrayList<Object>();
            Map<String, Object> account = st.find("ezAccounts", "enterpriseId", ent.get("pkId"));
            List<Map<String, Object>> apps = st.table("ezApps");
            if (account != null && !apps.isEmpty()) {
                camera.add(Json.map("appType", "1", "linkAccount", str(account.get("accountId")), "linkPass", "",
                        "appKey", str(apps.get(0).get("appKey")), "appSecret", str(apps.get(0).get("appSecret"))));
            }
            Map<String, Object> answer = Json.ok();
            answer.put("camera", camera);
            answer.put("sysEmployee", Json.map("pkId", str(admin.get("pkId")), "code", str(admin.get("code")),
                    "chineseName", str(admin.get("chineseName")), "img", str(admin.get("img"))));
            answer.put("accessToken", Json.map("expired", false, "expireTime", token.get("expireTime"),
                    "userId", token.get("userId"), "token", token.get("token")));
            return answer;
        });

        s.on("/phone/enterpriseDetail.action", req -> {
            Map<String, Object> ent = enterpriseOf(st, req.param("EMP_ID"));
            if (ent == null) {
                return Json.fail("企业不存在");
            }
            return Json.ok(Json.map("enterpriseName", str(ent.get("enterpriseName")), "contact", str(ent.get("contact")),
                    "tel", str(ent.get("tel")), "attdcDays", str(ent.get("attdcDays")), "onTime", str(ent.get("onTime")),
                    "offTime", str(ent.get("offTime")), "sWaitTime", str(ent.get("sWaitTime")),
                    "eWaitTime", str(ent.get("eWaitTime")), "sApTime", str(ent.get("sApTime")),
                    "lastDate", str(ent.get("lastDate"))));
        });

        // the working days; a time or cut-off day left empty keeps the enterprise's value
        s.on("/phone/enterpriseAttdcDaySet.action", req -> {
            Map<String, Object> ent = enterpriseOf(st, req.param("EMP_ID"));
            if (ent == null) {
                return Json.fail("企业不存在");
            }
            List<String> days = split(req.param("attdcDays"));
            if (days.isEmpty()) {
                return Json.fail("请设置考勤日期");
            }
            for (String d : days) {
                if (!d.matches("[1-7]")) {
                    return Json.fail("考勤日期不正确");
                }
            }
            ent.put("attdcDays", join(days));
            for (String key : new String[]{"onTime", "offTime", "sWaitTime", "eWaitTime", "sApTime", "lastDate"}) {
                if (!str(req.param(key)).isEmpty()) {
                    ent.put(key, req.param(key));
                }
            }
            return Json.ok();
        });

        s.on("/phone/attdcrecord/attdcRuleList.action", req -> {
            String year = str(req.param("year"));
            List<Map<String, Object>> rules = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> r : st.findAll(RULES, "enterpriseId", req.param("enterpriseId"))) {
                if (str(r.get("useDate")).startsWith(year + "-")) {
                    rules.add(r);
                }
            }
            Collections.sort(rules, byKey("useDate"));
            List<Object> rows = new ArrayList<Object>();
            for (Map<String, Object> r : rules) {
                rows.add(Json.map("pkId", str(r.get("pkId")), "attdcName", str(r.get("attdcName")),
                        "useDate", str(r.get("useDate"))));
            }
            return Json.ok(rows);
        });

        s.on("/phone/attdcrecord/saveAttdcRule.action", req -> {
            Map<String, Object> ent = st.find("enterprises", "pkId", req.param("enterpriseId"));
            if (ent == null) {
                return Json.fail("企业不存在");
            }
            Map<String, Object> rule = Json.map("enterpriseId", str(ent.get("pkId")));
            String bad = fillRule(st, rule, req, null);
            if (bad != null) {
                return Json.fail(bad);
            }
            rule.put("createTime", now());
            st.insert(RULES, rule);
            return Json.ok();
        });

        s.on("/phone/attdcrecord/updateAttdcRule.action", req -> {
            Map<String, Object> rule = st.find(RULES, "pkId", req.param("pkId"));
            if (rule == null) {
                return Json.fail("考勤规则不存在");
            }
            Map<String, Object> changed = Json.map("enterpriseId", rule.get("enterpriseId"));
            String bad = fillRule(st, changed, req, str(rule.get("pkId")));
            if (bad != null) {
                return Json.fail(bad);
            }
            rule.putAll(changed);
            return Json.ok();
        });

        s.on("/phone/attdcrecord/DeleteAttdcRule.action", req -> {
            if (!st.remove(RULES, "pkId", req.param("pkId"))) {
                return Json.fail("考勤规则不存在");
            }
            return Json.ok();
        });

        s.on("/phone/attdcrecord/attdcRuleDetail.action", req -> {
            Map<String, Object> rule = st.find(RULES, "pkId", req.param("pkId"));
            if (rule == null) {
                return Json.fail("考勤规则不存在");
            }
            Map<String, Object> ent = st.find("enterprises", "pkId", rule.get("enterpriseId"));
            Map<String, Object> root = Json.map("pkId", str(rule.get("pkId")));
            for (String key : RULE_KEYS) {
                root.put(key, str(rule.get(key)));
            }
            root.put("enterpriseName", ent == null ? "" : str(ent.get("enterpriseName")));
            root.put("contact", ent == null ? "" : str(ent.get("contact")));
            root.put("tel", ent == null ? "" : str(ent.get("tel")));
            root.put("attdcDays", ent == null ? "" : str(ent.get("attdcDays")));
            return Json.ok(root);
        });

        // adjusted work days (type 1) and rest days (type 2) of a year, with the server date and the lead time
        s.on("/phone/enterpriseAttdcSet.action", req -> {
            Map<String, Object> ent = enterpriseOf(st, req.param("EMP_ID"));
            if (ent == null) {
                return Json.fail("企业不存在");
            }
            String year = str(req.param("year"));
            List<Map<String, Object>> sets = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> r : st.findAll(ENT_SETS, "enterpriseID", ent.get("pkId"))) {
                if (same(r.get("type"), req.param("type")) && str(r.get("attdcDay")).startsWith(year + "-")) {
                    sets.add(r);
                }
            }
            Collections.sort(sets, byKey("attdcDay"));
            List<Object> rows = new ArrayList<Object>();
            for (Map<String, Object> r : sets) {
                rows.add(Json.map("pkId", str(r.get("pkId")), "attdcDayName", str(r.get("attdcDayName")),
                        "attdcDay", str(r.get("attdcDay")), "attdcDayTime", str(r.get("attdcDayTime")),
                        "remark", str(r.get("remark")), "type", str(r.get("type")),
                        "createTime", str(r.get("createTime")), "enterpriseID", str(r.get("enterpriseID"))));
            }
            Map<String, Object> answer = Json.ok(rows);
            answer.put("sysTime", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
            answer.put("days", LEAD_DAYS);
            return answer;
        });

        s.on("/phone/saveEntAttdcSet.action", req -> {
            Map<String, Object> ent = enterpriseOf(st, req.param("EMP_ID"));
            String type = str(req.param("type"));
            String day = str(req.param("attdcDay"));
            if (ent == null) {
                return Json.fail("企业不存在");
            }
            if (!"1".equals(type) && !"2".equals(type)) {
                return Json.fail("调休类型不正确");
            }
            if (str(req.param("attdcDayName")).trim().isEmpty()) {
                return Json.fail("请输入名称！");
            }
            if (!isDate(day)) {
                return Json.fail("请选择日期！");
            }
            for (Map<String, Object> r : st.findAll(ENT_SETS, "enterpriseID", ent.get("pkId"))) {
                if (same(r.get("attdcDay"), day)) {
                    return Json.fail(day + "已设置过调休");
                }
            }
            st.insert(ENT_SETS, Json.map("enterpriseID", str(ent.get("pkId")), "type", type,
                    "attdcDayName", req.param("attdcDayName").trim(), "attdcDay", day,
                    "attdcDayTime", str(req.param("attdcDayTime")), "remark", str(req.param("remark")),
                    "createTime", now()));
            return Json.ok();
        });

        s.on("/phone/delEntAttdcSet.action", req -> {
            Map<String, Object> ent = enterpriseOf(st, req.param("EMP_ID"));
            List<String> ids = split(req.param("pkIds"));
            if (ent == null) {
                return Json.fail("企业不存在");
            }
            if (ids.isEmpty()) {
                return Json.fail("请选择要删除的调休");
            }
            for (String id : ids) {
                Map<String, Object> r = st.find(ENT_SETS, "pkId", id);
                if (r != null && same(r.get("enterpriseID"), ent.get("pkId"))) {
                    st.remove(ENT_SETS, "pkId", id);
                }
            }
            return Json.ok();
        });
    }

    static final String[] RULE_KEYS = {"attdcName", "useDate", "onTime", "offTime", "sWaitTime", "eWaitTime",
            "sApTime", "lastDate"};

    /** Copies the rule's fields from the request into rule; the reason it can't be saved, or null. */
    private static String fillRule(Store st, Map<String, Object> rule, Request req, String ownId) {
        for (String key : RULE_KEYS) {
            rule.put(key, str(req.param(key)).trim());
        }
        if (str(rule.get("attdcName")).isEmpty()) {
            return "请设置规则名称";
        }
        if (!isDate(str(rule.get("useDate")))) {
            return "请设置执行日期";
        }
        for (String key : new String[]{"onTime", "offTime", "sWaitTime", "eWaitTime", "sApTime"}) {
            if (!str(rule.get(key)).matches("([01]\\d|2[0-3]):[0-5]\\d")) {
                return "考勤时间不正确";
            }
        }
        int last = parseInt(str(rule.get("lastDate")), -1);
        if (last < 5 || last > 25) {
            return "考勤截止时间请设置在[5-25]日期段";
        }
        for (Map<String, Object> r : st.findAll(RULES, "enterpriseId", rule.get("enterpriseId"))) {
            if (same(r.get("useDate"), rule.get("useDate")) && !same(r.get("pkId"), ownId)) {
                return rule.get("useDate") + "已有考勤规则";
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- leave policies and leave days

    private static void registerLeave(OaServer s, final Store st) {
        // 年假/调休/事假/病假/工伤假: the description and when the days are reset
        s.on("/phone/empLeaveDetail.action", req -> {
            Map<String, Object> ent = enterpriseOf(st, req.param("EMP_ID"));
            if (ent == null) {
                return Json.fail("企业不存在");
            }
            Map<String, Object> set = leaveSet(st, ent, req.param("leave_name"), false);
            return Json.ok(Json.map("pkId", str(set.get("pkId")), "leave_name", str(set.get("leave_name")),
                    "emp_id", str(req.param("EMP_ID")), "resetType", str(set.get("resetType")),
                    "resetTime", str(set.get("resetTime")), "remark", str(set.get("remark")),
                    "leave_days", str(set.get("leave_days")), "leave_hours", "0", "leave_mins", "0",
                    "createTime", str(set.get("createTime")), "update_time", str(set.get("update_time"))));
        });

        s.on("/phone/saveEmpLeaveSet.action", req -> {
            Map<String, Object> ent = enterpriseOf(st, req.param("EMP_ID"));
            String resetType = str(req.param("resetType"));
            String resetTime = str(req.param("resetTime"));
            if (ent == null) {
                return Json.fail("企业不存在");
            }
            if (str(req.param("leave_name")).isEmpty()) {
                return Json.fail("假期类型不能为空");
            }
            if ("1".equals(resetType) && !isDate(resetTime)) {
                return Json.fail("请选择清零时间！");
            }
            Map<String, Object> set = leaveSet(st, ent, req.param("leave_name"), true);
            set.put("resetType", "1".equals(resetType) ? "1" : "0");
            set.put("resetTime", "1".equals(resetType) ? resetTime : "");
            set.put("remark", str(req.param("remark")));
            set.put("update_time", now());
            return Json.ok();
        });

        // 婚假/丧假/产假/陪产假: the days granted and the description
        s.on("/phone/entLeaveDetail.action", req -> {
            Map<String, Object> ent = enterpriseOf(st, req.param("EMP_ID"));
            if (ent == null) {
                return Json.fail("企业不存在");
            }
            Map<String, Object> set = leaveSet(st, ent, req.param("leave_name"), false);
            return Json.ok(Json.map("pkId", str(set.get("pkId")), "leave_name", str(set.get("leave_name")),
                    "ent_id", str(ent.get("pkId")), "leave_days", str(set.get("leave_days")), "leave_hours", "0",
                    "leave_mins", "0", "remark", str(set.get("remark")), "createTime", str(set.get("createTime")),
                    "update_time", str(set.get("update_time"))));
        });

        s.on("/phone/saveEntLeaveSet.action", req -> {
            Map<String, Object> ent = enterpriseOf(st, req.param("EMP_ID"));
            if (ent == null) {
                return Json.fail("企业不存在");
            }
            if (str(req.param("leave_name")).isEmpty()) {
                return Json.fail("假期类型不能为空");
            }
            String days = req.param("days");
            if (days != null && parseInt(days, -1) < 0) {
                return Json.fail("天数不正确");
            }
            Map<String, Object> set = leaveSet(st, ent, req.param("leave_name"), true);
            if (days != null) {
                set.put("leave_days", String.valueOf(parseInt(days, 0)));
            }
            set.put("remark", str(req.param("remark")));
            set.put("update_time", now());
            return Json.ok();
        });

        // an administrator adds to, takes from or resets the leave days of chosen employees; each change is logged
        s.on("/phone/changeEmpLeaveDays.action", req -> {
            Map<String, Object> operator = LoginEndpoints.person(st, "pkId", req.param("EMP_ID"));
            String type = str(req.param("type"));
            String leaveName = str(req.param("leave_name"));
            List<String> ids = split(req.param("empIds"));
            BigDecimal days;
            try {
                days = new BigDecimal(str(req.param("days")).trim());
            } catch (NumberFormatException e) {
                return Json.fail("请输入正确的天数！");
            }
            if (operator == null) {
                return Json.fail("用户不存在");
            }
            if (!type.matches("[012]")) {
                return Json.fail("调整类型不正确");
            }
            if (leaveName.isEmpty()) {
                return Json.fail("假期类型不能为空");
            }
            if (ids.isEmpty()) {
                return Json.fail("请选择人员!");
            }
            if (days.signum() < 0) {
                return Json.fail("天数不能小于0");
            }
            List<Map<String, Object>> people = new ArrayList<Map<String, Object>>();
            for (String id : ids) {
                Map<String, Object> e = st.find("employees", "pkId", id);
                if (e == null) {
                    return Json.fail("员工不存在");
                }
                BigDecimal before = leaveDays(st, e, leaveName);
                if ("2".equals(type) && before.compareTo(days) < 0) {
                    return Json.fail(e.get("chineseName") + "的" + leaveName + "不足" + plain(days) + "天");
                }
                people.add(e);
            }
            for (Map<String, Object> e : people) {
                BigDecimal before = leaveDays(st, e, leaveName);
                BigDecimal after = "0".equals(type) ? days : "1".equals(type) ? before.add(days) : before.subtract(days);
                Map<String, Object> row = null;
                for (Map<String, Object> r : st.findAll(LEAVE_DAYS, "empId", e.get("pkId"))) {
                    if (same(r.get("leave_name"), leaveName)) {
                        row = r;
                    }
                }
                if (row == null) {
                    row = st.insert(LEAVE_DAYS, Json.map("empId", str(e.get("pkId")), "leave_name", leaveName));
                }
                row.put("days", plain(after));
                Map<String, Object> dept = st.find("departments", "pkId", e.get("deptId"));
                st.insert(LEAVE_CHANGES, Json.map("enterpriseId", str(e.get("enterpriseId")), "type", type,
                        "empId", str(e.get("pkId")), "empName", str(e.get("chineseName")),
                        "deptId", str(e.get("deptId")), "deptName", dept == null ? "" : str(dept.get("deptName")),
                        "operatorId", str(operator.get("pkId")), "operatorName", str(operator.get("chineseName")),
                        "beforeDays", plain(before), "affterDays", plain(after),
                        "changeDays", plain("0".equals(type) ? after.subtract(before) : days),
                        "leave_name", leaveName, "createTime", now()));
            }
            return Json.ok();
        });

        // the change log of the operator's enterprise, newest first, by month (yyyy-MM), type and department
        s.on("/phone/empLeaveChangePage.action", req -> {
            Map<String, Object> ent = enterpriseOf(st, req.param("EMP_ID"));
            if (ent == null) {
                return Json.fail("企业不存在");
            }
            String date = str(req.param("date"));
            String type = str(req.param("type"));
            String dept = str(req.param("dept_id"));
            List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> r : st.findAll(LEAVE_CHANGES, "enterpriseId", ent.get("pkId"))) {
                if ((date.isEmpty() || str(r.get("createTime")).startsWith(date))
                        && (type.isEmpty() || same(r.get("type"), type))
                        && (dept.isEmpty() || same(r.get("deptId"), dept))) {
                    found.add(r);
                }
            }
            Collections.sort(found, Collections.reverseOrder(byKey("createTime", "pkId")));
            List<Object> rows = new ArrayList<Object>();
            for (Map<String, Object> r : found) {
                Map<String, Object> row = Json.map("pkId", str(r.get("pkId")));
                for (String key : new String[]{"type", "empId", "deptName", "empName", "operatorId", "createTime",
                        "operatorName", "beforeDays", "affterDays", "changeDays", "leave_name"}) {
                    row.put(key, str(r.get(key)));
                }
                rows.add(row);
            }
            return Json.page(page(rows, req.param("start"), req.param("limit")), rows.size());
        });
    }

    /** The enterprise's setting of a leave; when it has none, the leave type's defaults (stored if create). */
    private static Map<String, Object> leaveSet(Store st, Map<String, Object> ent, String leaveName, boolean create) {
        synchronized (st) {
            for (Map<String, Object> r : st.findAll(LEAVE_SETS, "enterpriseId", ent.get("pkId"))) {
                if (same(r.get("leave_name"), leaveName)) {
                    return r;
                }
            }
            Map<String, Object> type = st.find("leaveTypes", "leave_name", leaveName);
            Map<String, Object> set = Json.map("enterpriseId", str(ent.get("pkId")), "leave_name", str(leaveName),
                    "leave_days", type == null ? "0" : str(type.get("leave_days")),
                    "remark", type == null ? "" : str(type.get("remark")),
                    "resetType", "0", "resetTime", "", "createTime", now(), "update_time", "");
            return create ? st.insert(LEAVE_SETS, set) : set;
        }
    }

    /** An employee's days of a leave: the last change, else the enterprise's or the leave type's allowance. */
    static BigDecimal leaveDays(Store st, Map<String, Object> e, String leaveName) {
        for (Map<String, Object> r : st.findAll(LEAVE_DAYS, "empId", e.get("pkId"))) {
            if (same(r.get("leave_name"), leaveName)) {
                return new BigDecimal(str(r.get("days")));
            }
        }
        Map<String, Object> ent = st.find("enterprises", "pkId", e.get("enterpriseId"));
        String days = ent == null ? "0" : str(leaveSet(st, ent, leaveName, false).get("leave_days"));
        return new BigDecimal(days.isEmpty() ? "0" : days);
    }

    // ---------------------------------------------------------------- helpers

    /** The enterprise of an employee or maintainer pkId, or null. */
    private static Map<String, Object> enterpriseOf(Store st, String personId) {
        Map<String, Object> p = LoginEndpoints.person(st, "pkId", personId);
        return p == null ? null : st.find("enterprises", "pkId", p.get("enterpriseId"));
    }

    /** The enterprise's administrator: its first employee with role "01". */
    private static Map<String, Object> admin(Store st, Map<String, Object> ent) {
        for (Map<String, Object> e : st.findAll("employees", "enterpriseId", ent.get("pkId"))) {
            if (same(e.get("roleId"), "01")) {
                return e;
            }
        }
        return null;
    }

    private static Map<String, Object> enterpriseRow(Store st, Map<String, Object> e) {
        Map<String, Object> admin = admin(st, e);
        Map<String, Object> row = Json.map("pkId", str(e.get("pkId")));
        for (String key : new String[]{"enterpriseName", "enterpriseNO", "address", "contact", "tel", "net", "shen",
                "shi", "qu", "remark", "status", "createTime", "areaId", "areaName", "corporation", "onTime", "offTime",
                "sWaitTime", "eWaitTime", "hikAccountId"}) {
            row.put(key, str(e.get(key)));
        }
        row.put("adminCode", admin == null ? "" : str(admin.get("code")));
        return row;
    }

    private static <T> List<T> page(List<T> rows, String start, String limit) {
        int from = Math.max(0, parseInt(start, 0));
        int size = parseInt(limit, rows.size());
        if (from >= rows.size()) {
            return new ArrayList<T>();
        }
        return new ArrayList<T>(rows.subList(from, Math.min(rows.size(), from + Math.max(size, 0))));
    }

    private static Comparator<Map<String, Object>> byKey(final String... keys) {
        return new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                for (String key : keys) {
                    int c = "pkId".equals(key)
                            ? Long.compare(parseLong(str(a.get(key))), parseLong(str(b.get(key))))
                            : str(a.get(key)).compareTo(str(b.get(key)));
                    if (c != 0) {
                        return c;
                    }
                }
                return 0;
            }
        };
    }

    private static boolean isDate(String text) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        f.setLenient(false);
        try {
            return text.matches("\\d{4}-\\d{2}-\\d{2}") && f.parse(text) != null;
        } catch (ParseException e) {
            return false;
        }
    }

    private static String plain(BigDecimal d) {
        return d.signum() == 0 ? "0" : d.stripTrailingZeros().toPlainString();
    }

    private static List<String> split(String ids) {
        List<String> parts = new ArrayList<String>();
        if (ids == null) {
            return parts;
        }
        for (String p : ids.split(",")) {
            if (!p.trim().isEmpty() && !parts.contains(p.trim())) {
                parts.add(p.trim());
            }
        }
        return parts;
    }

    private static String join(Iterable<String> parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(p);
        }
        return sb.toString();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static boolean same(Object a, Object b) {
        return a != null && b != null && String.valueOf(a).equals(String.valueOf(b));
    }

    private static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    private static int parseInt(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
