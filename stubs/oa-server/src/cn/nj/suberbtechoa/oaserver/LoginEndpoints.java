// Stand-in for the OA back end (not the real server): log-in (account/password, SaaS code, stored token),
// token refresh, IM token, SMS code and password reset, server time for the enterprise term check.
package cn.nj.suberbtechoa.oaserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public final class LoginEndpoints {

    /** Lifetime of an access token, in seconds; expireTime is sent as epoch seconds. */
    static final long TOKEN_SECONDS = 2 * 60 * 60;

    private LoginEndpoints() {
    }

    public static void register(final OaServer s) {
        final Store store = s.store();

        s.on("/phone/login.action", req -> {
            boolean maintainer = "true".equals(req.param("isMaintainer"));
            String table = maintainer ? "maintainers" : "employees";
            String name = req.param("userName");
            Map<String, Object> person = store.find(table, "account", name);
            if (person == null) {
                person = store.find(table, "mobile", name);
            }
            if (person == null || name == null || !String.valueOf(person.get("password")).equals(req.param("password"))) {
                return Json.fail("账号或密码错误");
            }
            return Json.ok(session(store, person, maintainer, newToken(store, person)));
        });

        s.on("/phone/sassLogin.action", req -> {
            Map<String, Object> grant = store.find("sassCodes", "code", req.param("code"));
            Map<String, Object> person = grant == null ? null : store.find("employees", "account", grant.get("account"));
            if (person == null) {
                return Json.fail("授权码无效，请重新登录");
            }
            store.remove("sassCodes", "code", req.param("code"));
            return Json.ok(session(store, person, false, newToken(store, person)));
        });

        s.on("/phone/sassAutoLogin.action", req -> {
            Map<String, Object> token = liveToken(store, req.param("token"), req.param("employeeId"));
            Map<String, Object> person = token == null ? null : store.find("employees", "pkId", token.get("userId"));
            if (person == null) {
                return Json.fail("登录已失效，请重新登录");
            }
            return Json.ok(session(store, person, false, token));
        });

        // AsyncHttpUtils.ExchangeToken: headers AccessToken/EmployeeId -> success, token, expireTime
        s.on("/phone/token/trans.action", req -> {
            Map<String, Object> old = store.find("tokens", "token", req.header("AccessToken"));
            if (old == null || !String.valueOf(old.get("userId")).equals(req.header("EmployeeId"))) {
                return Json.map("success", false, "message", "登录已失效，请重新登录");
            }
            old.put("token", UUID.randomUUID().toString().replace("-", ""));
            old.put("expireTime", System.currentTimeMillis() / 1000 + TOKEN_SECONDS);
            return Json.map("success", true, "token", old.get("token"), "expireTime", old.get("expireTime"));
        });

        // GetToken: the IM token of a user code
        s.on("/phone/getToken.action", req -> {
            Map<String, Object> person = person(store, "code", req.param("emp_code"));
            if (person == null) {
                return Json.fail("用户不存在");
            }
            return Json.ok(Json.map("token", imToken(store, person)));
        });

        s.on("/phone/sendMessage.action", req -> {
            String tel = req.param("tel");
            if (person(store, "mobile", tel) == null) {
                return Json.fail("该手机号未绑定账号");
            }
            store.remove("smsCodes", "tel", tel);
            String code = String.format("%06d", new Random().nextInt(1000000));
            store.insert("smsCodes", Json.map("tel", tel, "code", code, "verified", false, "createTime", now()));
            Map<String, Object> answer = Json.ok();
            answer.put("message", "验证码已发送");
            return answer;
        });

        s.on("/phone/checkCode.action", req -> {
            Map<String, Object> sms = store.find("smsCodes", "tel", req.param("tel"));
            if (sms == null || !String.valueOf(sms.get("code")).equals(req.param("code"))) {
                return Json.fail("验证码错误");
            }
            sms.put("verified", true);
            return Json.ok();
        });

        // login.UpdatePwdActivity: a new password for the phone number that passed checkCode
        s.on("/phone/updatePwd.action", req -> {
            String tel = req.param("tel");
            String password = req.param("newpassword");
            Map<String, Object> sms = store.find("smsCodes", "tel", tel);
            Map<String, Object> person = person(store, "mobile", tel);
            if (sms == null || !Boolean.TRUE.equals(sms.get("verified")) || person == null) {
                return Json.fail("请先验证手机号");
            }
            if (password == null || password.isEmpty()) {
                return Json.fail("新密码不能为空");
            }
            person.put("password", password);
            store.remove("smsCodes", "tel", tel);
            Map<String, Object> answer = Json.ok();
            answer.put("message", "密码修改成功");
            return answer;
        });

        // GetServerTime and the apply screens: the server clock and the enterprise's monthly cut-off day
        s.on("/phone/getServerTime.action", req -> {
            Map<String, Object> ent = store.find("enterprises", "pkId", req.param("enterpriseId"));
            Map<String, Object> answer = Json.ok();
            answer.put("severTime", now());
            answer.put("lastDate", ent == null || ent.get("lastDate") == null ? "" : ent.get("lastDate"));
            return answer;
        });
    }

    /** An employee (first) or maintainer whose key equals value, or null. */
    static Map<String, Object> person(Store store, String key, Object value) {
        Map<String, Object> p = store.find("employees", key, value);
        return p != null ? p : store.find("maintainers", key, value);
    }

    private static Map<String, Object> newToken(Store store, Map<String, Object> person) {
        return store.insert("tokens", Json.map("token", UUID.randomUUID().toString().replace("-", ""),
                "userId", String.valueOf(person.get("pkId")),
                "expireTime", System.currentTimeMillis() / 1000 + TOKEN_SECONDS));
    }

    private static Map<String, Object> liveToken(Store store, String token, String userId) {
        Map<String, Object> row = store.find("tokens", "token", token);
        if (row == null || !String.valueOf(row.get("userId")).equals(userId)
                || ((Number) row.get("expireTime")).longValue() < System.currentTimeMillis() / 1000) {
            return null;
        }
        return row;
    }

    private static String imToken(Store store, Map<String, Object> person) {
        if (person.get("imToken") == null) {
            person.put("imToken", "im_" + person.get("code") + "_" + store.nextId());
        }
        return String.valueOf(person.get("imToken"));
    }

    /** What the app keeps after a log-in: the user, the enterprise, the token, levels and menu. */
    private static Map<String, Object> session(Store store, Map<String, Object> person, boolean maintainer,
                                               Map<String, Object> token) {
        Map<String, Object> ent = store.find("enterprises", "pkId", person.get("enterpriseId"));
        Map<String, Object> dept = store.find("departments", "pkId", person.get("deptId"));
        Map<String, Object> access = maintainer ? person : store.find("roles", "pkId", person.get("roleId"));
        if (access == null) {
            access = new LinkedHashMap<String, Object>();
        }
        Map<String, Object> user = Json.map("pkId", person.get("pkId"), "code", person.get("code"),
                "account", person.get("account"), "chineseName", person.get("chineseName"), "img", person.get("img"),
                "mobile", person.get("mobile"), "deptId", dept == null ? "" : dept.get("pkId"),
                "deptName", dept == null ? "" : dept.get("deptName"),
                "roleId", maintainer ? "" : person.get("roleId"), "roleName", access.get("roleName"),
                "enterpriseId", ent == null ? "" : ent.get("pkId"),
                "enterpriseName", ent == null ? "" : ent.get("enterpriseName"));
        return Json.map("sysEmployee", user,
                "enterprise", ent == null ? Json.map() : ent,
                "accessToken", Json.map("expired", false, "expireTime", token.get("expireTime"),
                        "userId", token.get("userId"), "token", token.get("token")),
                "imToken", imToken(store, person),
                "telLevel", access.get("telLevel"),
                "noticeLevel", access.get("noticeLevel"),
                "menu", menu(store, access));
    }

    /** Section code ("01".."05") -> [section header, its items the access row allows], as model.MenuEntity. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> menu(Store store, Map<String, Object> access) {
        List<Object> allowed = (List<Object>) access.get("funcIds");
        Map<String, Object> menu = new LinkedHashMap<String, Object>();
        for (Map<String, Object> section : store.findAll("menus", "funcPid", "0")) {
            List<Object> items = new ArrayList<Object>();
            items.add(entity(section, null, null));
            for (Map<String, Object> item : store.findAll("menus", "funcPid", section.get("pkId"))) {
                if (allowed == null || allowed.contains(item.get("pkId"))) {
                    List<Object> children = new ArrayList<Object>();
                    List<Object> childIds = new ArrayList<Object>();
                    for (Map<String, Object> child : store.findAll("menus", "funcPid", item.get("pkId"))) {
                        children.add(entity(child, access.get("funcLevel"), null));
                        childIds.add(child.get("pkId"));
                    }
                    Map<String, Object> e = entity(item, access.get("funcLevel"), childIds);
                    e.put("childFun", children);
                    items.add(e);
                }
            }
            menu.put(String.valueOf(section.get("pkId")), items);
        }
        return menu;
    }

    private static Map<String, Object> entity(Map<String, Object> row, Object level, List<Object> special) {
        Map<String, Object> e = Json.map("pkId", row.get("pkId"), "funcName", row.get("funcName"),
                "funcPid", row.get("funcPid"), "funcStatus", row.get("funcStatus"), "funcUrl", row.get("funcUrl"));
        if (level != null) {
            e.put("func_level", level);
        }
        if (special != null) {
            e.put("special_level", special);
        }
        return e;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
