// Stand-in for the OA back end (not the real server): customers and their review, customer visits, products and
// their documents, assets (things), asset categories and asset operations.
//
// Tables (rows use the field names the app reads):
//   customers       - a customer (customer_name, customer_man, vip, customerprofile, follower, fdeptId, ...)
//   customerChecks  - a change of a customer waiting for review: {pkId, customerId, checkerId, checkerName,
//                     applicantId, emp_name, dept_name, reason, advice, isAgree "0" waiting / "1" agreed / "2" refused,
//                     checkType "customer", customerName, contactMan, create_time, values (the changed fields)}.
//                     The approval lists (findPassApplyPage) may show these rows; CustomerInfoDetailActivity opens
//                     them by pkId (detailCustomerForPasser / passCustomer).
//   customerFiles   - files uploaded for customers and visits (good_file_up, customervisit_file_up)
//   customerVisits  - a visit of one customer by one employee; readers = codes of employees who opened it
//   products        - the product catalogue (seeded), each with its documents in "files"
//   things          - an asset; status 1 闲置 / 2 在用(领用) / 3 借用 / 4 报废, repair "2" while under repair
//   thingTypes      - asset categories {pkId, ttName, ttPid, enterpriseId, create_time}
//   thingUses       - an operation on assets (tUseType as Dictionary: 1 领用 2 借用 3 维修 4 报废 5 已维修 6 还原
//                     7 新增 8 退库 9 归还); status "2" while a repair is open, else "1"
//   thingFiles      - files uploaded for assets (thing_file_up)
package cn.nj.suberbtechoa.oaserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Registers request handlers on the server that read request parameters and read or change rows in
 * one shared Store, answering with Json maps. An update that names a checker is held as a check
 * row and reaches the customer only when passCustomer agrees to it. Asset operations go through
 * saveUse, which tests every listed asset before changing any of them and then writes a use row
 * through record. List handlers filter rows sorted newest first and return one page with the
 * total; register also turns seeded product document bodies into saved files.
 */
public class CustomerAssetsEndpoints {

    public static final String CUSTOMERS = "customers";
    public static final String CHECKS = "customerChecks";
    public static final String CUSTOMER_FILES = "customerFiles";
    public static final String VISITS = "customerVisits";
    public static final String PRODUCTS = "products";
    public static final String THINGS = "things";
    public static final String TYPES = "thingTypes";
    public static final String USES = "thingUses";
    public static final String THING_FILES = "thingFiles";

    /** Customer fields the new screens send and read back as they are. */
    private static final String[] CUSTOMER_FIELDS = {"customer_name", "customer_addr", "customer_man", "customer_tel",
            "customer_mail", "customer_qq", "customer_else", "customer_web", "customer_wei", "remark", "vip",
            "customerprofile", "province", "city", "area", "provinceName", "cityName", "areaName", "marketingUnit",
            "businessDepartment", "numberStores", "industry"};
    /** Fields the old customer screen sends. */
    private static final String[] OLD_CUSTOMER_FIELDS = {"customer_name", "customer_addr", "customer_man",
            "customer_tel", "customer_mail", "customer_qq", "customer_else", "customer_web", "customer_wei", "remark",
            "vip"};

    public static void register(OaServer s) {
        final Store st = s.store();
        seedProductFiles(st);

        // ------------------------------------------------------------ customers
        s.on("/phone/new/customerPage.action", req -> customerPage(st, req));
        s.on("/phone/new/detailCustomer.action", req -> {
            Map<String, Object> c = st.find(CUSTOMERS, "pkId", req.param("customerId"));
            return c == null ? Json.fail("客户不存在") : Json.ok(customerDetail(st, c, null));
        });
        s.on("/phone/new/saveCustomer.action", req -> {
            Map<String, Object> c = new LinkedHashMap<String, Object>();
            copy(req, c, CUSTOMER_FIELDS);
            copyFollower(req, c);
            return saveCustomer(st, req, c);
        });
        s.on("/phone/new/updateCustomer.action", req -> {
            Map<String, Object> c = st.find(CUSTOMERS, "pkId", req.param("customer_id"));
            if (c == null) {
                return Json.fail("客户不存在");
            }
            Map<String, Object> values = new LinkedHashMap<String, Object>();
            copy(req, values, CUSTOMER_FIELDS);
            copyFollower(req, values);
            values.put("customer_file", str(req.param("customer_file")));
            if (empty(req.param("checkId"))) {
                c.putAll(values);
                return Json.map("result", Json.OK, "message", "修改成功");
            }
            // A change that names a checker waits for the checker's review; the customer stays as it is.
            Map<String, Object> checker = st.find("employees", "pkId", req.param("checkId"));
            if (checker == null) {
                return Json.fail("审核人不存在");
            }
            Map<String, Object> me = viewer(st, req);
            Map<String, Object> dept = me == null ? null : st.find("departments", "pkId", me.get("deptId"));
            st.insert(CHECKS, Json.map("customerId", str(c.get("pkId")), "checkerId", str(checker.get("pkId")),
                    "checkerName", str(checker.get("chineseName")), "applicantId", me == null ? "" : str(me.get("pkId")),
                    "emp_name", me == null ? "" : str(me.get("chineseName")),
                    "dept_name", dept == null ? "" : str(dept.get("deptName")), "reason", str(req.param("reason")),
                    "advice", "", "isAgree", "0", "checkType", "customer",
                    "customerName", str(values.get("customer_name")), "contactMan", str(values.get("customer_man")),
                    "create_time", now(), "values", values));
            return Json.map("result", Json.OK, "message", "已提交审核");
        });
        s.on("/phone/detailCustomerForPasser.action", req -> {
            Map<String, Object> check = st.find(CHECKS, "pkId", req.param("customerId"));
            Map<String, Object> c = check == null ? null : st.find(CUSTOMERS, "pkId", check.get("customerId"));
            if (c == null) {
                return Json.fail("审核记录不存在");
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> root = customerDetail(st, c, (Map<String, Object>) check.get("values"));
            root.put("checkRecordId", str(check.get("pkId")));
            root.put("reason", str(check.get("reason")));
            root.put("checkerName", str(check.get("checkerName")));
            root.put("checkerId", str(check.get("checkerId")));
            root.put("advice", str(check.get("advice")));
            root.put("isAgree", str(check.get("isAgree")));
            return Json.ok(root);
        });
        s.on("/phone/new/passCustomer.action", req -> {
            Map<String, Object> check = st.find(CHECKS, "pkId", req.param("applyId"));
            if (check == null) {
                return Json.fail("审核记录不存在");
            }
            if (!"0".equals(str(check.get("isAgree")))) {
                return Json.fail("该修改已审核");
            }
            String pass = str(req.param("pass"));
            if (!"1".equals(pass) && !"2".equals(pass)) {
                return Json.fail("请选择审核结果");
            }
            check.put("isAgree", pass);
            check.put("advice", str(req.param("advice")));
            check.put("passTime", now());
            if ("1".equals(pass)) {
                Map<String, Object> c = st.find(CUSTOMERS, "pkId", check.get("customerId"));
                if (c != null) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> values = (Map<String, Object>) check.get("values");
                    c.putAll(values);
                }
            }
            return Json.map("result", Json.OK, "message", "审核完成");
        });
        s.on("/phone/searchFollowOrPasserEmployee.action", req -> {
            Map<String, Object> me = st.find("employees", "pkId", req.param("empId"));
            List<Object> rows = new ArrayList<Object>();
            for (Map<String, Object> e : new ArrayList<Map<String, Object>>(st.table("employees"))) {
                if (me != null && !same(e.get("enterpriseId"), me.get("enterpriseId"))) {
                    continue;
                }
                if ("2".equals(req.param("type"))) {
                    // checkers: the managers (roles "01" and "02"), never the one asking
                    if (same(e.get("pkId"), req.param("empId")) || !isManager(e)) {
                        continue;
                    }
                } else if (!empty(req.param("deptId")) && !same(e.get("deptId"), req.param("deptId"))) {
                    continue;
                }
                rows.add(Json.map("pkId", str(e.get("pkId")), "chineseName", str(e.get("chineseName"))));
            }
            return Json.ok(rows);
        });
        s.on("/phone/department/findAllDepartment.action", req -> {
            List<Object> rows = new ArrayList<Object>();
            for (Map<String, Object> d : st.findAll("departments", "enterpriseId", req.param("enterpriseId"))) {
                rows.add(Json.map("pkId", str(d.get("pkId")), "id", str(d.get("pkId")), "deptName", str(d.get("deptName"))));
            }
            return Json.ok(rows);
        });
        s.on("/phone/good_file_up.action", req -> upload(st, req, CUSTOMER_FILES));

        // the older customer screen
        s.on("/phone/detailCustomer.action", req -> {
            Map<String, Object> c = st.find(CUSTOMERS, "pkId", req.param("customer_id"));
            if (c == null) {
                return Json.fail("客户不存在");
            }
            Map<String, Object> root = customerDetail(st, c, null);
            Map<String, Object> follower = st.find("employees", "pkId", c.get("follower"));
            Map<String, Object> dept = follower == null ? null : st.find("departments", "pkId", follower.get("deptId"));
            root.put("emp_name", follower == null ? "" : str(follower.get("chineseName")));
            root.put("emp_deptname", dept == null ? "" : str(dept.get("deptName")));
            return Json.ok(root);
        });
        s.on("/phone/saveCustomer.action", req -> {
            Map<String, Object> c = new LinkedHashMap<String, Object>();
            copy(req, c, OLD_CUSTOMER_FIELDS);
            oldFollower(st, req, c);
            return saveCustomer(st, req, c);
        });
        s.on("/phone/updateCustomer.action", req -> {
            Map<String, Object> c = st.find(CUSTOMERS, "pkId", req.param("customer_id"));
            if (c == null) {
                return Json.fail("客户不存在");
            }
            copy(req, c, OLD_CUSTOMER_FIELDS);
            oldFollower(st, req, c);
            c.put("customer_file", str(req.param("customer_file")));
            return Json.map("result", Json.OK, "message", "修改成功");
        });

        // ------------------------------------------------------------ visits
        s.on("/phone/customervisit_file_up.action", req -> upload(st, req, CUSTOMER_FILES));
        s.on("/phone/visit/saveCustomerVisit.action", req -> {
            Map<String, Object> emp = st.find("employees", "pkId", req.param("empId"));
            if (emp == null) {
                return Json.fail("用户不存在");
            }
            List<String> customers = split(req.param("customerId"));
            if (customers.isEmpty()) {
                return Json.fail("请选择拜访客户");
            }
            for (String id : customers) {
                if (st.find(CUSTOMERS, "pkId", id) == null) {
                    return Json.fail("客户不存在");
                }
            }
            String time = now();
            for (String id : customers) {
                st.insert(VISITS, Json.map("empId", str(emp.get("pkId")), "empCode", str(emp.get("code")),
                        "enterpriseId", str(emp.get("enterpriseId")), "customerId", id,
                        "visit_type", str(req.param("visit_type")), "content", str(req.param("content")),
                        "result", str(req.param("result")), "remark", str(req.param("remark")),
                        "visit_file", str(req.param("visit_file")), "locationArea", str(req.param("locationArea")),
                        "longitude", str(req.param("longitude")), "latitude", str(req.param("latitude")),
                        "createTime", time, "readers", new ArrayList<Object>()));
            }
            return Json.map("result", Json.OK, "message", "保存成功");
        });
        s.on("/phone/visit/CustomerVisitPage.action", req -> {
            List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> v : newestFirst(st.table(VISITS), "createTime")) {
                if (!empty(req.param("employeeId")) && !same(v.get("empId"), req.param("employeeId"))) {
                    continue;
                }
                if (!empty(req.param("customerId")) && !same(v.get("customerId"), req.param("customerId"))) {
                    continue;
                }
                if (!empty(req.param("month")) && !str(v.get("createTime")).startsWith(req.param("month"))) {
                    continue;
                }
                found.add(v);
            }
            return page(found, req, v -> visitRow(st, v));
        });
        s.on("/phone/unReadCustomerVisitList.action", req -> {
            String code = req.param("empCode");
            Map<String, Object> me = st.find("employees", "code", code);
            List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> v : newestFirst(st.table(VISITS), "createTime")) {
                if (same(v.get("empCode"), code) || readers(v).contains(code)
                        || (me != null && !same(v.get("enterpriseId"), me.get("enterpriseId")))) {
                    continue;
                }
                found.add(v);
            }
            return page(found, req, v -> visitRow(st, v));
        });
        s.on("/phone/visit/customerVisitDetail.action", req -> {
            Map<String, Object> v = st.find(VISITS, "pkId", req.param("customerVisitId"));
            if (v == null) {
                return Json.fail("拜访记录不存在");
            }
            Map<String, Object> me = viewer(st, req);
            if (me != null && !readers(v).contains(str(me.get("code")))) {
                readers(v).add(str(me.get("code")));
            }
            return Json.ok(visitRow(st, v));
        });

        // ------------------------------------------------------------ products
        s.on("/phone/goodPage.action", req -> {
            List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> p : new ArrayList<Map<String, Object>>(st.table(PRODUCTS))) {
                if (empty(req.param("good_name")) || str(p.get("good_name")).contains(req.param("good_name"))) {
                    found.add(p);
                }
            }
            return page(found, req, p -> Json.map("pkId", str(p.get("pkId")), "good_name", str(p.get("good_name")),
                    "good_type", str(p.get("good_type"))));
        });
        s.on("/phone/goodDetail.action", req -> {
            Map<String, Object> p = st.find(PRODUCTS, "pkId", req.param("good_id"));
            if (p == null) {
                return Json.fail("产品不存在");
            }
            List<Object> files = new ArrayList<Object>();
            for (Object f : list(p.get("files"))) {
                @SuppressWarnings("unchecked")
                Map<String, Object> file = (Map<String, Object>) f;
                files.add(Json.map("file_name", str(file.get("file_name")), "file_path", str(file.get("file_path"))));
            }
            return Json.ok(Json.map("pkId", str(p.get("pkId")), "good_name", str(p.get("good_name")),
                    "good_type", str(p.get("good_type")), "good_remark", str(p.get("good_remark")),
                    "filepaths", files));
        });

        // ------------------------------------------------------------ asset categories
        s.on("/phone/ThingTreeList.action", req -> Json.ok(typeTree(st, req.param("enterpriseId"), "")));
        s.on("/phone/saveThingTree.action", req -> {
            String name = str(req.param("ttName")).trim();
            String parent = str(req.param("ttPid"));
            if (name.isEmpty()) {
                return Json.fail("类别名称不能为空");
            }
            if (!parent.isEmpty() && st.find(TYPES, "pkId", parent) == null) {
                return Json.fail("上级类别不存在");
            }
            for (Map<String, Object> t : st.findAll(TYPES, "enterpriseId", req.param("enterpriseId"))) {
                if (same(t.get("ttPid"), parent) && name.equals(str(t.get("ttName")))) {
                    return Json.fail("类别名称已存在");
                }
            }
            st.insert(TYPES, Json.map("ttName", name, "ttPid", parent, "enterpriseId", str(req.param("enterpriseId")),
                    "create_time", now()));
            return Json.map("result", Json.OK, "message", "保存成功");
        });
        s.on("/phone/updateThingTree.action", req -> {
            Map<String, Object> t = st.find(TYPES, "pkId", req.param("ttId"));
            if (t == null) {
                return Json.fail("类别不存在");
            }
            if (empty(req.param("ttName"))) {
                return Json.fail("类别名称不能为空");
            }
            t.put("ttName", req.param("ttName").trim());
            return Json.map("result", Json.OK, "message", "修改成功");
        });
        s.on("/phone/deleteThingTree.action", req -> {
            String id = req.param("ttId");
            if (st.find(TYPES, "pkId", id) == null) {
                return Json.fail("类别不存在");
            }
            if (st.find(TYPES, "ttPid", id) != null) {
                return Json.fail("该类别下还有子类别，不能删除");
            }
            if (st.find(THINGS, "tType", id) != null) {
                return Json.fail("该类别下还有资产，不能删除");
            }
            st.remove(TYPES, "pkId", id);
            return Json.map("result", Json.OK, "message", "删除成功");
        });

        // ------------------------------------------------------------ assets
        s.on("/phone/thing_file_up.action", req -> upload(st, req, THING_FILES));
        s.on("/phone/searchTUPage.action", req -> {
            Set<String> types = empty(req.param("tType")) ? null : typeAndBelow(st, req.param("tType"));
            List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> t : newestFirst(st.table(THINGS), "create_time")) {
                if (!empty(req.param("enterpriseId")) && !same(t.get("enterpriseId"), req.param("enterpriseId"))) {
                    continue;
                }
                if (!empty(req.param("userId")) && !same(t.get("tUserId"), req.param("userId"))) {
                    continue;
                }
                if (!empty(req.param("searchName")) && !str(t.get("tName")).contains(req.param("searchName"))
                        && !str(t.get("tNumber")).contains(req.param("searchName"))
                        && !req.param("searchName").equals(str(t.get("tSNCode")))) {
                    continue;
                }
                if (types != null && !types.contains(str(t.get("tType")))) {
                    continue;
                }
                if (!empty(req.param("status")) && !same(t.get("status"), req.param("status"))) {
                    continue;
                }
                // the older asset search
                if (!empty(req.param("tName")) && !str(t.get("tName")).contains(req.param("tName"))) {
                    continue;
                }
                if (!empty(req.param("tNumber")) && !str(t.get("tNumber")).contains(req.param("tNumber"))) {
                    continue;
                }
                if (!empty(req.param("tUserName")) && !str(t.get("tUserName")).contains(req.param("tUserName"))) {
                    continue;
                }
                if (!empty(req.param("tCode")) && !req.param("tCode").equals(code(t))) {
                    continue;
                }
                found.add(t);
            }
            return page(found, req, t -> {
                Map<String, Object> row = thingRow(st, t);
                row.put("PK_ID", str(t.get("pkId")));
                row.put("T_NAME", str(t.get("tName")));
                row.put("T_USER_NAME", str(t.get("tUserName")));
                row.put("T_NUMBER", str(t.get("tNumber")));
                row.put("T_USE", empty(str(t.get("tUse"))) ? statusName(str(t.get("status"))) : str(t.get("tUse")));
                row.put("T_REMARK", str(t.get("tRemark")));
                row.put("T_CODE", code(t));
                return row;
            });
        });
        s.on("/phone/thingsDetail.action", req -> {
            Map<String, Object> t = st.find(THINGS, "pkId", req.param("PK_ID"));
            if (t == null) {
                return Json.fail("资产不存在");
            }
            Map<String, Object> root = thingRow(st, t);
            List<Object> files = new ArrayList<Object>();
            for (String id : split(str(t.get("thing_file")))) {
                Map<String, Object> f = st.find(THING_FILES, "pkId", id);
                if (f != null) {
                    files.add(Json.map("pkId", str(f.get("pkId")), "type", str(f.get("type")),
                            "file_name", str(f.get("file_name")), "file_path", str(f.get("file_path")),
                            "create_time", str(f.get("create_time")), "deptId", "", "enterpriseId",
                            str(t.get("enterpriseId")), "emp_code", ""));
                }
            }
            root.put("filepaths", files);
            return Json.ok(root);
        });
        s.on("/phone/saveThings.action", req -> {
            String error = checkThing(st, req);
            if (error != null) {
                return Json.fail(error);
            }
            Map<String, Object> admin = st.find("employees", "pkId", req.param("adminId"));
            Map<String, Object> t = new LinkedHashMap<String, Object>();
            t.put("tNumber", nextNumber(st));
            t.put("enterpriseId", admin == null ? "" : str(admin.get("enterpriseId")));
            t.put("adminId", str(req.param("adminId")));
            t.put("repair", "1");
            t.put("create_time", now());
            putThing(st, req, t, true);
            t.put("status", empty(str(t.get("tUserId"))) ? "1" : empty(str(t.get("tUseTime"))) ? "2" : "3");
            st.insert(THINGS, t);
            Map<String, String> use = new LinkedHashMap<String, String>();
            use.put("tUseType", "7");
            use.put("tDate", str(req.param("buy_time")));
            use.put("adminId", str(req.param("adminId")));
            use.put("thingIds", str(t.get("pkId")));
            record(st, use, "1");
            return Json.map("result", Json.OK, "message", "保存成功");
        });
        s.on("/phone/updateThings.action", req -> {
            Map<String, Object> t = st.find(THINGS, "pkId", req.param("PK_ID"));
            if (t == null) {
                return Json.fail("资产不存在");
            }
            if (req.param("tType") == null) {
                // the older asset detail: only what it sends is changed
                for (String[] f : new String[][]{{"tName", "tName"}, {"tNumber", "tNumber"}, {"tUser", "tUserName"},
                        {"tUse", "tUse"}, {"tRemark", "tRemark"}, {"tCode", "tCode"}}) {
                    if (req.param(f[0]) != null) {
                        t.put(f[1], req.param(f[0]));
                    }
                }
                return Json.map("result", Json.OK, "message", "修改成功");
            }
            String error = checkThing(st, req);
            if (error != null) {
                return Json.fail(error);
            }
            putThing(st, req, t, false);
            return Json.map("result", Json.OK, "message", "修改成功");
        });
        s.on("/phone/thingsNames.action", req -> {
            Set<String> names = new LinkedHashSet<String>();
            for (Map<String, Object> t : st.findAll(THINGS, "enterpriseId", req.param("enterpriseId"))) {
                names.add(str(t.get("tName")));
            }
            List<Object> rows = new ArrayList<Object>();
            for (String n : names) {
                rows.add(Json.map("T_NAME", n));
            }
            return Json.ok(rows);
        });

        // ------------------------------------------------------------ asset operations
        s.on("/phone/saveThingsUse.action", req -> {
            Map<String, String> use = new LinkedHashMap<String, String>();
            for (String k : new String[]{"tUseType", "tDate", "adminId", "tCost", "tContent", "tRemark", "tUserId",
                    "returnTime", "thingIds"}) {
                use.put(k, str(req.param(k)));
            }
            String error = saveUse(st, use);
            return error == null ? Json.map("result", Json.OK, "message", "操作成功") : Json.fail(error);
        });
        s.on("/phone/searchTUsePage.action", req -> {
            Set<String> types = empty(req.param("tType")) ? null : typeAndBelow(st, req.param("tType"));
            List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> u : newestFirst(st.table(USES), "create_time")) {
                List<String> ids = split(str(u.get("thingIds")));
                List<Map<String, Object>> things = things(st, ids);
                if (!empty(req.param("enterpriseId")) && !same(u.get("enterpriseId"), req.param("enterpriseId"))) {
                    continue;
                }
                if (!empty(req.param("tID")) && !ids.contains(req.param("tID"))) {
                    continue;
                }
                if (!empty(req.param("userId")) && !same(u.get("tUserId"), req.param("userId"))
                        && !same(u.get("tAdminId"), req.param("userId"))) {
                    continue;
                }
                if (!empty(req.param("tUseType")) && !same(u.get("tUseType"), req.param("tUseType"))) {
                    continue;
                }
                if (!empty(req.param("searchDate")) && !str(u.get("tDate")).startsWith(req.param("searchDate"))
                        && !str(u.get("create_time")).startsWith(req.param("searchDate"))) {
                    continue;
                }
                if (!empty(req.param("searchName")) && !anyThing(things, "tName", req.param("searchName"))
                        && !anyThing(things, "tNumber", req.param("searchName"))) {
                    continue;
                }
                if (types != null) {
                    boolean hit = false;
                    for (Map<String, Object> t : things) {
                        hit |= types.contains(str(t.get("tType")));
                    }
                    if (!hit) {
                        continue;
                    }
                }
                found.add(u);
            }
            return page(found, req, u -> useRow(st, u));
        });
        s.on("/phone/thingsUseDetail.action", req -> {
            Map<String, Object> u = st.find(USES, "pkId", req.param("tUseId"));
            if (u == null) {
                return Json.fail("操作记录不存在");
            }
            Map<String, Object> root = useRow(st, u);
            List<Object> things = new ArrayList<Object>();
            for (Map<String, Object> t : things(st, split(str(u.get("thingIds"))))) {
                things.add(Json.map("pkId", str(t.get("pkId")), "tName", str(t.get("tName")),
                        "tNumber", str(t.get("tNumber"))));
            }
            root.put("things", things);
            return Json.ok(root);
        });
        s.on("/phone/updateThingsUse.action", req -> {
            Map<String, Object> u = st.find(USES, "pkId", req.param("tUseId"));
            if (u == null) {
                return Json.fail("操作记录不存在");
            }
            for (String k : new String[]{"tCost", "tContent", "tRemark", "status", "returnTime"}) {
                if (req.param(k) != null) {
                    u.put(k, req.param(k));
                }
            }
            // a repair marked done frees its assets again
            if ("3".equals(str(u.get("tUseType"))) && "1".equals(str(u.get("status")))) {
                for (Map<String, Object> t : things(st, split(str(u.get("thingIds"))))) {
                    t.put("repair", "1");
                }
            }
            return Json.map("result", Json.OK, "message", "操作成功");
        });
        s.on("/phone/backThingsUse.action", req -> {
            Map<String, Object> u = st.find(USES, "pkId", req.param("tUseId"));
            if (u == null) {
                return Json.fail("操作记录不存在");
            }
            if (!"4".equals(str(u.get("tUseType")))) {
                return Json.fail("只有报废的资产可以还原");
            }
            Map<String, String> use = new LinkedHashMap<String, String>();
            use.put("tUseType", "6");
            use.put("tDate", today());
            use.put("adminId", str(u.get("tAdminId")));
            use.put("thingIds", str(u.get("thingIds")));
            String error = saveUse(st, use);
            return error == null ? Json.map("result", Json.OK, "message", "操作成功") : Json.fail(error);
        });
    }

    // ---------------------------------------------------------------- asset operations

    /**
     * Applies one operation (fields as saveThingsUse sends them) to its assets and records it; returns null, or the
     * reason it was refused. Public so that other areas (approval of 领用/退库/借用/归还 applications) can use it.
     */
    public static String saveUse(Store st, Map<String, String> use) {
        String type = str(use.get("tUseType"));
        List<String> ids = split(use.get("thingIds"));
        if (ids.isEmpty()) {
            return "请选择资产";
        }
        List<Map<String, Object>> things = things(st, ids);
        if (things.size() != ids.size()) {
            return "资产不存在";
        }
        Map<String, Object> user = st.find("employees", "pkId", use.get("tUserId"));
        for (Map<String, Object> t : things) {
            String status = str(t.get("status"));
            boolean repairing = "2".equals(str(t.get("repair")));
            String name = str(t.get("tName"));
            if (("1".equals(type) || "2".equals(type)) && (!"1".equals(status) || repairing)) {
                return name + "不是闲置状态";
            }
            if (("1".equals(type) || "2".equals(type)) && user == null) {
                return "请选择使用人";
            }
            if (("3".equals(type) || "4".equals(type)) && ("4".equals(status) || repairing)) {
                return name + "不能" + ("3".equals(type) ? "维修" : "报废");
            }
            if ("5".equals(type) && !repairing) {
                return name + "不在维修中";
            }
            if ("6".equals(type) && !"4".equals(status)) {
                return name + "没有报废";
            }
            if ("8".equals(type) && !"2".equals(status)) {
                return name + "不是领用状态";
            }
            if ("9".equals(type) && !"3".equals(status)) {
                return name + "不是借用状态";
            }
            if (!Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9").contains(type)) {
                return "操作类型不正确";
            }
        }
        for (Map<String, Object> t : things) {
            if ("1".equals(type) || "2".equals(type)) {
                t.put("status", "1".equals(type) ? "2" : "3");
                t.put("tUserId", str(user.get("pkId")));
                t.put("tUserName", str(user.get("chineseName")));
                t.put("tUseTime", "2".equals(type) ? str(use.get("returnTime")) : "");
            } else if ("3".equals(type)) {
                t.put("repair", "2");
            } else if ("4".equals(type)) {
                t.put("status", "4");
            } else if ("5".equals(type)) {
                t.put("repair", "1");
                for (Map<String, Object> open : st.findAll(USES, "tUseType", "3")) {
                    if ("2".equals(str(open.get("status"))) && split(str(open.get("thingIds"))).contains(str(t.get("pkId")))) {
                        open.put("status", "1");
                        open.put("returnTime", empty(use.get("returnTime")) ? today() : use.get("returnTime"));
                    }
                }
            } else if ("6".equals(type) || "8".equals(type) || "9".equals(type)) {
                t.put("status", "1");
                t.put("tUserId", "");
                t.put("tUserName", "");
                t.put("tUseTime", "");
            }
        }
        record(st, use, "3".equals(type) ? "2" : "1");
        return null;
    }

    /** A use record; names and tNumbers end with their separator ("A,B,"), as CaozuoListActivity cuts the last one. */
    private static Map<String, Object> record(Store st, Map<String, String> use, String status) {
        List<Map<String, Object>> things = things(st, split(use.get("thingIds")));
        Map<String, Object> admin = st.find("employees", "pkId", use.get("adminId"));
        Map<String, Object> user = st.find("employees", "pkId", use.get("tUserId"));
        List<String> names = new ArrayList<String>();
        List<String> numbers = new ArrayList<String>();
        for (Map<String, Object> t : things) {
            names.add(str(t.get("tName")));
            numbers.add(str(t.get("tNumber")));
        }
        return st.insert(USES, Json.map("tUseType", str(use.get("tUseType")), "tDate", str(use.get("tDate")),
                "tCost", str(use.get("tCost")), "tContent", str(use.get("tContent")),
                "tRemark", str(use.get("tRemark")), "returnTime", str(use.get("returnTime")),
                "thingIds", str(use.get("thingIds")), "names", join(names) + ",", "tNumbers", join(numbers) + ",",
                "tAdminId", str(use.get("adminId")), "tAdminName", admin == null ? "" : str(admin.get("chineseName")),
                "tUserId", str(use.get("tUserId")), "tUserName", user == null ? "" : str(user.get("chineseName")),
                "enterpriseId", things.isEmpty() ? "" : str(things.get(0).get("enterpriseId")),
                "status", status, "create_time", now()));
    }

    private static Map<String, Object> useRow(Store st, Map<String, Object> u) {
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        for (String k : new String[]{"pkId", "status", "tDate", "tCost", "tContent", "returnTime", "tNumbers", "names",
                "tRemark", "tAdminName", "tUserName", "tUseType", "tAdminId", "tUserId", "create_time",
                "enterpriseId"}) {
            row.put(k, str(u.get(k)));
        }
        return row;
    }

    // ---------------------------------------------------------------- assets

    private static String checkThing(Store st, Request req) {
        if (empty(req.param("tName"))) {
            return "资产名称不能为空";
        }
        if (st.find(TYPES, "pkId", req.param("tType")) == null) {
            return "资产类别不存在";
        }
        if (!empty(req.param("tUserId")) && st.find("employees", "pkId", req.param("tUserId")) == null) {
            return "使用人不存在";
        }
        return null;
    }

    private static void putThing(Store st, Request req, Map<String, Object> t, boolean add) {
        for (String[] f : new String[][]{{"tType", "tType"}, {"tName", "tName"}, {"tModel", "tModel"},
                {"tSNCode", "tSNCode"}, {"tUnit", "tUnit"}, {"buy_num", "buy_num"}, {"buy_time", "buy_time"},
                {"getFrom", "getFrom"}, {"Supplier", "supplier"}, {"tRemark", "tRemark"}, {"tLocate", "tLocate"},
                {"thing_file", "thing_file"}}) {
            t.put(f[1], str(req.param(f[0])));
        }
        if (add) {
            // the user and the end of use are set when an asset is added; later they change by operations only
            Map<String, Object> user = st.find("employees", "pkId", req.param("tUserId"));
            t.put("tUserId", user == null ? "" : str(user.get("pkId")));
            t.put("tUserName", user == null ? "" : str(user.get("chineseName")));
            t.put("tUseTime", user == null ? "" : str(req.param("tUseTime")));
        }
    }

    private static Map<String, Object> thingRow(Store st, Map<String, Object> t) {
        Map<String, Object> type = st.find(TYPES, "pkId", t.get("tType"));
        Map<String, Object> admin = st.find("employees", "pkId", t.get("adminId"));
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        for (String k : new String[]{"pkId", "tName", "tNumber", "tType", "tModel", "tSNCode", "tUnit", "buy_num",
                "buy_time", "getFrom", "supplier", "tRemark", "tUseTime", "tLocate", "status", "repair", "tUserId",
                "tUserName", "adminId", "enterpriseId", "create_time"}) {
            row.put(k, str(t.get(k)));
        }
        row.put("tTypeName", type == null ? "" : str(type.get("ttName")));
        row.put("tAdminName", admin == null ? "" : str(admin.get("chineseName")));
        return row;
    }

    /** The asset's QR code: what the older screen saved, else its number. */
    private static String code(Map<String, Object> t) {
        return empty(str(t.get("tCode"))) ? str(t.get("tNumber")) : str(t.get("tCode"));
    }

    private static String statusName(String status) {
        int i = Arrays.asList("1", "2", "3", "4").indexOf(status);
        return i < 0 ? "" : new String[]{"闲置", "在用", "借用", "报废"}[i];
    }

    private static String nextNumber(Store st) {
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        int n = 1;
        for (Map<String, Object> t : new ArrayList<Map<String, Object>>(st.table(THINGS))) {
            if (str(t.get("tNumber")).startsWith("ZC" + day)) {
                n++;
            }
        }
        return String.format("ZC%s%03d", day, n);
    }

    private static List<Map<String, Object>> things(Store st, List<String> ids) {
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        for (String id : ids) {
            Map<String, Object> t = st.find(THINGS, "pkId", id);
            if (t != null) {
                found.add(t);
            }
        }
        return found;
    }

    private static boolean anyThing(List<Map<String, Object>> things, String key, String text) {
        for (Map<String, Object> t : things) {
            if (str(t.get(key)).contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> typeTree(Store st, String enterpriseId, String parent) {
        List<Object> nodes = new ArrayList<Object>();
        for (Map<String, Object> t : new ArrayList<Map<String, Object>>(st.table(TYPES))) {
            if (same(t.get("ttPid"), parent) && (empty(enterpriseId) || same(t.get("enterpriseId"), enterpriseId))) {
                List<Object> children = typeTree(st, enterpriseId, str(t.get("pkId")));
                Map<String, Object> node = Json.map("pkId", str(t.get("pkId")), "ttName", str(t.get("ttName")),
                        "ttPid", str(t.get("ttPid")), "create_time", str(t.get("create_time")));
                if (!children.isEmpty()) {
                    node.put("thingTree", children);
                }
                nodes.add(node);
            }
        }
        return nodes;
    }

    private static Set<String> typeAndBelow(Store st, String id) {
        Set<String> ids = new LinkedHashSet<String>();
        ids.add(id);
        for (Map<String, Object> t : st.findAll(TYPES, "ttPid", id)) {
            ids.addAll(typeAndBelow(st, str(t.get("pkId"))));
        }
        return ids;
    }

    // ---------------------------------------------------------------- customers and visits

    private static Map<String, Object> customerPage(Store st, Request req) {
        String text = req.param("searchstr");
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> c : newestFirst(st.table(CUSTOMERS), "create_time")) {
            if (!empty(req.param("vip")) && !same(c.get("vip"), req.param("vip"))) {
                continue;
            }
            if (!empty(text) && !str(c.get("customer_name")).contains(text) && !str(c.get("customer_man")).contains(text)) {
                continue;
            }
            found.add(c);
        }
        return page(found, req, c -> Json.map("pkId", str(c.get("pkId")), "customer_name", str(c.get("customer_name")),
                "customer_man", str(c.get("customer_man")), "vip", str(c.get("vip"))));
    }

    /** A customer as the detail screens read it, with the given changed values laid over it. */
    private static Map<String, Object> customerDetail(Store st, Map<String, Object> c, Map<String, Object> changes) {
        Map<String, Object> all = new LinkedHashMap<String, Object>(c);
        if (changes != null) {
            all.putAll(changes);
        }
        Map<String, Object> root = new LinkedHashMap<String, Object>();
        root.put("pkId", str(c.get("pkId")));
        for (String k : CUSTOMER_FIELDS) {
            root.put(k, str(all.get(k)));
        }
        for (String k : new String[]{"follower", "followerName", "fdeptId", "fdeptName"}) {
            root.put(k, str(all.get(k)));
        }
        List<Object> files = new ArrayList<Object>();
        for (String id : split(str(all.get("customer_file")))) {
            Map<String, Object> f = st.find(CUSTOMER_FILES, "pkId", id);
            if (f != null) {
                files.add(Json.map("pkId", str(f.get("pkId")), "file_name", str(f.get("file_name")),
                        "file_path", str(f.get("file_path"))));
            }
        }
        root.put("filepaths", files);
        return root;
    }

    /** Stores a new customer c (the fields the screen sent) with its files, creator and time; needs a name. */
    private static Map<String, Object> saveCustomer(Store st, Request req, Map<String, Object> c) {
        if (empty(req.param("customer_name"))) {
            return Json.fail("客户名称不能为空");
        }
        Map<String, Object> me = viewer(st, req);
        c.put("customer_file", str(req.param("customer_file")));
        c.put("creatorId", me == null ? "" : str(me.get("pkId")));
        c.put("enterpriseId", me == null ? "" : str(me.get("enterpriseId")));
        c.put("create_time", now());
        st.insert(CUSTOMERS, c);
        return Json.map("result", Json.OK, "message", "保存成功");
    }

    private static void copyFollower(Request req, Map<String, Object> c) {
        // only an ordinary (kind A) customer has a follower
        c.put("follower", str(req.param("followerId")));
        c.put("followerName", str(req.param("followerName")));
        c.put("fdeptId", str(req.param("fDeptId")));
        c.put("fdeptName", str(req.param("fDeptName")));
    }

    private static void oldFollower(Store st, Request req, Map<String, Object> c) {
        Map<String, Object> e = empty(req.param("emp_code")) ? null : st.find("employees", "code", req.param("emp_code"));
        if (e != null) {
            Map<String, Object> d = st.find("departments", "pkId", e.get("deptId"));
            c.put("follower", str(e.get("pkId")));
            c.put("followerName", str(e.get("chineseName")));
            c.put("fdeptId", str(e.get("deptId")));
            c.put("fdeptName", d == null ? "" : str(d.get("deptName")));
        }
    }

    private static Map<String, Object> visitRow(Store st, Map<String, Object> v) {
        Map<String, Object> emp = st.find("employees", "pkId", v.get("empId"));
        Map<String, Object> c = st.find(CUSTOMERS, "pkId", v.get("customerId"));
        List<Object> files = new ArrayList<Object>();
        for (String id : split(str(v.get("visit_file")))) {
            Map<String, Object> f = st.find(CUSTOMER_FILES, "pkId", id);
            if (f != null) {
                files.add(Json.map("file_name", str(f.get("file_name")), "file_path", str(f.get("file_path"))));
            }
        }
        return Json.map("pkId", str(v.get("pkId")), "employeeName", emp == null ? "" : str(emp.get("chineseName")),
                "employeeImg", emp == null ? "" : str(emp.get("img")), "createTime", str(v.get("createTime")),
                "locationArea", str(v.get("locationArea")), "remark", str(v.get("remark")),
                "result", str(v.get("result")), "visit_type", str(v.get("visit_type")),
                "content", str(v.get("content")),
                "customer", Json.map("pkId", str(v.get("customerId")),
                        "customer_name", c == null ? "" : str(c.get("customer_name")),
                        "customer_man", c == null ? "" : str(c.get("customer_man"))),
                "filepaths", files);
    }

    @SuppressWarnings("unchecked")
    private static List<Object> readers(Map<String, Object> v) {
        Object r = v.get("readers");
        if (!(r instanceof List)) {
            r = new ArrayList<Object>();
            v.put("readers", r);
        }
        return (List<Object>) r;
    }

    private static boolean isManager(Map<String, Object> e) {
        String role = str(e.get("roleId"));
        return "01".equals(role) || "02".equals(role);
    }

    // ---------------------------------------------------------------- products

    /** Products in the seed list their documents with a text body; they are kept as files to download. */
    private static void seedProductFiles(Store st) {
        for (Map<String, Object> p : new ArrayList<Map<String, Object>>(st.table(PRODUCTS))) {
            for (Object o : list(p.get("files"))) {
                @SuppressWarnings("unchecked")
                Map<String, Object> f = (Map<String, Object>) o;
                if (f.get("file_path") == null) {
                    byte[] body = str(f.get("content")).getBytes(java.nio.charset.StandardCharsets.UTF_8);
                    f.put("file_path", st.saveFile(new Upload(str(f.get("file_name")), null, body)));
                }
            }
        }
    }

    // ---------------------------------------------------------------- helpers

    private static Map<String, Object> upload(Store st, Request req, String table) {
        Upload up = req.files().get("file");
        if (up == null) {
            return Json.fail("没有上传文件");
        }
        String name = up.filename == null ? "" : up.filename;
        int dot = name.lastIndexOf('.');
        Map<String, Object> file = st.insert(table, Json.map("file_name", name, "file_path", st.saveFile(up),
                "type", dot >= 0 ? name.substring(dot + 1).toLowerCase() : "", "create_time", now()));
        return Json.ok(Json.map("pkId", file.get("pkId"), "file_path", file.get("file_path")));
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

    private static void copy(Request req, Map<String, Object> row, String[] fields) {
        for (String f : fields) {
            row.put(f, str(req.param(f)));
        }
    }

    private static List<Map<String, Object>> newestFirst(List<Map<String, Object>> rows, final String timeKey) {
        List<Map<String, Object>> copy = new ArrayList<Map<String, Object>>(rows);
        Collections.reverse(copy);
        Collections.sort(copy, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return str(b.get(timeKey)).compareTo(str(a.get(timeKey)));
            }
        });
        return copy;
    }

    /**
     * The page the request asks for (start: the page number the app counts from 0, limit: rows a page) of found,
     * each made a row by toRow, with the total of found.
     */
    private static Map<String, Object> page(List<Map<String, Object>> found, Request req,
            Function<Map<String, Object>, Object> toRow) {
        int size = parseInt(req.param("limit"), 10);
        int from = parseInt(req.param("start"), 0) * size;
        List<Object> rows = new ArrayList<Object>();
        for (int i = from; i >= 0 && i < found.size() && i < from + size; i++) {
            rows.add(toRow.apply(found.get(i)));
        }
        return Json.page(rows, found.size());
    }

    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<Object>();
    }

    private static List<String> split(String s) {
        List<String> out = new ArrayList<String>();
        if (s != null) {
            for (String part : s.split(",")) {
                if (!part.trim().isEmpty()) {
                    out.add(part.trim());
                }
            }
        }
        return out;
    }

    private static String join(List<String> parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(p);
        }
        return sb.toString();
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static boolean same(Object a, Object b) {
        return str(a).equals(str(b));
    }

    static String str(Object o) {
        if (o == null) {
            return "";
        }
        if (o instanceof Double && ((Double) o) == Math.floor((Double) o)) {
            return String.valueOf(((Double) o).longValue());
        }
        return String.valueOf(o);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }
}
