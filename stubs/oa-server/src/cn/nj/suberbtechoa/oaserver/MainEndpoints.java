// Stand-in for the OA back end (not the real server): the main screen and the "my" pages: home counters
// and shortcuts (index.action, setEmpPhoneFunction), banner, app version, the user's chat groups and the enterprise
// group, the module-use log, personal data and password, avatar upload, feedback and help documents.
// Tables of its own: homeShortcuts (seed: the default home shortcuts, editable "0" = fixed), empPhoneFunctions,
// appVersions (seed), slideShows (seed), entGroups, phoneOperateLogs, proAsks, proAskFiles, sysHelpers (seed).
// It reads employees, maintainers, roles, enterprises and menus from the shared seed, and for the counters the
// rows of apply (with the counts of handled and archived ones), notices/noticeReads and
// customerVisits.
package cn.nj.suberbtechoa.oaserver;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

public final class MainEndpoints {

    /** Apply types whose approvals count as 行政 (apUnMoneyApply), 财务 (apMoneyApply) and 资产 (apThingApply). */
    private static final List<String> ADMIN_TYPES = Arrays.asList("01", "02", "03", "07", "08", "10", "11");
    private static final List<String> MONEY_TYPES = Arrays.asList("04", "05", "06", "09");
    private static final List<String> THING_TYPES = Arrays.asList("12", "13", "14", "15");

    private MainEndpoints() {
    }

    public static void register(final OaServer s) {
        final Store st = s.store();
        makeFiles(st);

        // home and work tabs: counters, and the home shortcuts (fixed ones first)
        s.on("/phone/index.action", req -> {
            Map<String, Object> me = st.find("employees", "code", req.param("emp_code"));
            if (me == null) {
                if (st.find("maintainers", "code", req.param("emp_code")) == null) {
                    return Json.fail("用户不存在");
                }
                Map<String, Object> answer = Json.ok();
                answer.put("indexpage2", new ArrayList<Object>());
                return answer;
            }
            return index(st, me);
        });

        s.on("/phone/setEmpPhoneFunction.action", req -> {
            Map<String, Object> me = st.find("employees", "pkId", req.param("empId"));
            if (me == null) {
                return Json.fail("用户不存在");
            }
            String funcIds = str(req.param("funcIds"));
            List<Object> allowed = allowed(st, me);
            for (String id : split(funcIds)) {
                Map<String, Object> menu = st.find("menus", "pkId", id);
                if (menu == null || "0".equals(str(menu.get("funcPid"))) || allowed != null && !allowed.contains(id)) {
                    return Json.fail("没有该模块的权限");
                }
            }
            st.remove("empPhoneFunctions", "empId", me.get("pkId"));
            st.insert("empPhoneFunctions", Json.map("empId", str(me.get("pkId")), "type", str(req.param("type")),
                    "funcIds", funcIds));
            Map<String, Object> answer = Json.ok();
            answer.put("message", "设置成功");
            answer.put("success", true);
            return answer;
        });

        s.on("/phone/shows/SlideShowPage.action", req -> {
            Map<String, Object> me = st.find("employees", "pkId", req.param("EMP_ID"));
            List<Object> rows = new ArrayList<Object>();
            for (Map<String, Object> r : new ArrayList<Map<String, Object>>(st.table("slideShows"))) {
                if (me != null && !same(r.get("enterpriseId"), me.get("enterpriseId"))) {
                    continue;
                }
                rows.add(Json.map("pkId", str(r.get("pkId")), "imgPath", str(r.get("imgPath")),
                        "imgLink", str(r.get("imgLink")), "pressable", str(r.get("pressable")),
                        "roundTime", Integer.parseInt(str(r.get("roundTime")).isEmpty() ? "3" : str(r.get("roundTime")))));
            }
            return Json.page(rows, rows.size());
        });

        // no result field: the app reads the version fields only
        s.on("/phone/appVersion.action", req -> {
            Map<String, Object> v = st.find("appVersions", "type", req.param("type") == null ? "0" : req.param("type"));
            if (v == null) {
                return Json.map("android_app_version", "0", "android_app_type", "0");
            }
            String path = str(v.get("androidpath"));
            return Json.map("android_app_version", str(v.get("android_app_version")),
                    "androidpath", path.startsWith("/") ? s.baseUrl() + path : path,
                    "android_app_change", str(v.get("android_app_change")),
                    "android_app_type", str(v.get("android_app_type")));
        });

        // the chat groups the user is a member of (groups of the chat area's table chatGroups)
        s.on("/phone/showGroup.action", req -> {
            String code = str(req.param("emp_code"));
            List<Object> rows = new ArrayList<Object>();
            for (Map<String, Object> g : new ArrayList<Map<String, Object>>(st.table("chatGroups"))) {
                if (same(g.get("emp_code"), code) || split(str(g.get("userCodes"))).contains(code)) {
                    rows.add(Json.map("pkId", str(g.get("pkId")), "group_name", str(g.get("group_name"))));
                }
            }
            return Json.ok(rows);
        });

        // the enterprise-wide chat group, made when first asked for
        s.on("/phone/enterprise/entGroup.action", req -> {
            Map<String, Object> ent = st.find("enterprises", "pkId", req.param("pkId"));
            if (ent == null) {
                return Json.fail("企业不存在");
            }
            Map<String, Object> group;
            synchronized (st) {
                group = st.find("entGroups", "enterpriseId", ent.get("pkId"));
                if (group == null) {
                    group = st.insert("entGroups", Json.map("enterpriseId", str(ent.get("pkId")),
                            "group_name", str(ent.get("enterpriseName"))));
                }
            }
            return Json.ok(Json.map("pkId", str(group.get("pkId")), "group_name", str(group.get("group_name"))));
        });

        s.on("/phone/savePhoneOperatelog.action", req -> {
            if (st.find("employees", "pkId", req.param("empId")) == null
                    && st.find("maintainers", "pkId", req.param("empId")) == null) {
                return Json.fail("用户不存在");
            }
            st.insert("phoneOperateLogs", Json.map("appType", str(req.param("appType")),
                    "parentId", str(req.param("parentId")), "childId", str(req.param("childId")),
                    "empId", str(req.param("empId")), "operateTime", str(req.param("operateTime"))));
            return Json.ok();
        });

        // personal settings (employeeDetail is answered by the address book's endpoints, from the same row)
        s.on("/phone/employeeSave.action", req -> {
            Map<String, Object> e = st.find("employees", "code", req.param("code"));
            if (e == null) {
                return Json.fail("员工不存在");
            }
            synchronized (st) {
                if (req.param("img") != null) {
                    e.put("img", req.param("img"));
                }
                if (req.param("sign") != null) {
                    e.put("sign", req.param("sign"));
                }
                if (req.param("tel") != null && !req.param("tel").isEmpty()) {
                    e.put("mobile", req.param("tel"));
                }
                if (req.param("remark") != null) {
                    e.put("remark", req.param("remark"));
                }
            }
            Map<String, Object> answer = Json.ok();
            answer.put("message", "保存成功");
            return answer;
        });

        s.on("/phone/app_file_up.action", req -> {
            Upload up = req.files().get("file");
            if (up == null || up.bytes.length == 0) {
                return Json.fail("文件上传失败");
            }
            Map<String, Object> answer = Json.ok();
            answer.put("path", st.saveFile(up));
            return answer;
        });

        s.on("/phone/employeeSavePass.action", req -> {
            Map<String, Object> e = st.find("employees", "code", req.param("code"));
            if (e == null) {
                return Json.fail("员工不存在");
            }
            if (!str(e.get("password")).equals(req.param("oldpassword"))) {
                return Json.fail("原始密码错误");
            }
            if (str(req.param("newpassword")).isEmpty()) {
                return Json.fail("新密码不能为空");
            }
            e.put("password", req.param("newpassword"));
            Map<String, Object> answer = Json.ok();
            answer.put("message", "密码修改成功，请重新登录");
            return answer;
        });

        // maintainers: reads success, message
        s.on("/phone/updateMaintainer.action", req -> {
            Map<String, Object> m = st.find("maintainers", "pkId", req.param("pkId"));
            if (m == null) {
                return Json.map("success", false, "message", "维护人员不存在");
            }
            if (str(req.param("maintainerPwd")).isEmpty()) {
                return Json.map("success", false, "message", "新密码不能为空");
            }
            m.put("password", req.param("maintainerPwd"));
            return Json.map("success", true, "message", "密码修改成功，请重新登录");
        });

        // feedback: the files first (FileUpload, one request each), then the text with their ids
        s.on("/phone/proask_file_up.action", req -> {
            Upload up = req.files().get("file");
            if (up == null) {
                return Json.fail("文件上传失败");
            }
            Map<String, Object> f = st.insert("proAskFiles", Json.map("file_name", str(up.filename),
                    "file_path", st.saveFile(up), "create_time", now()));
            return Json.ok(Json.map("pkId", str(f.get("pkId")), "file_name", f.get("file_name"),
                    "file_path", f.get("file_path")));
        });

        s.on("/phone/saveProAsk.action", req -> {
            if (str(req.param("ProAskContent")).isEmpty()) {
                return Json.fail("请输入要描述的问题和意见！");
            }
            List<Object> files = new ArrayList<Object>();
            for (String id : split(str(req.param("notice_file")))) {
                Map<String, Object> f = st.find("proAskFiles", "pkId", id);
                if (f == null) {
                    return Json.fail("附件不存在");
                }
                files.add(f);
            }
            st.insert("proAsks", Json.map("empId", str(req.header("EmployeeId")),
                    "ProAskContent", req.param("ProAskContent"), "contact", str(req.param("contact")),
                    "notice_file", str(req.param("notice_file")), "files", files, "createTime", now()));
            Map<String, Object> answer = Json.ok();
            answer.put("message", "提交成功，感谢您的反馈！");
            return answer;
        });

        // help documents by type (0101..0202); type 0 = all
        s.on("/phone/helper/getHelperInfo.action", req -> {
            String type = str(req.param("type"));
            List<Object> rows = new ArrayList<Object>();
            for (Map<String, Object> h : new ArrayList<Map<String, Object>>(st.table("sysHelpers"))) {
                if ("0".equals(type) || type.isEmpty() || same(h.get("type"), type)) {
                    rows.add(Json.map("pkId", str(h.get("pkId")), "fileName", str(h.get("fileName")),
                            "filePath", str(h.get("filePath")), "fileType", str(h.get("fileType")),
                            "createTime", str(h.get("createTime"))));
                }
            }
            Map<String, Object> answer = Json.ok();
            answer.put("sysHelper", rows);
            return answer;
        });
    }

    private static Map<String, Object> index(Store st, Map<String, Object> me) {
        String code = str(me.get("code"));
        int unApply = 0;
        int adminApply = 0;
        int moneyApply = 0;
        int thingApply = 0;
        int selfUnApply = 0;
        for (Map<String, Object> a : new ArrayList<Map<String, Object>>(st.table("apply"))) {
            if (!"0".equals(str(a.get("pass")))) {
                continue;
            }
            if (code.equals(str(a.get("emp_code")))) {
                selfUnApply++;
            }
            if (code.equals(str(a.get("apply_passer_code")))) {
                unApply++;
                String type = str(a.get("apply_type"));
                if (ADMIN_TYPES.contains(type)) {
                    adminApply++;
                } else if (MONEY_TYPES.contains(type)) {
                    moneyApply++;
                } else if (THING_TYPES.contains(type)) {
                    thingApply++;
                }
            }
        }
        int unReadNotices = unreadNotices(st, me);
        int unReadVisits = unreadVisits(st, me);

        Map<String, Object> answer = Json.ok();
        answer.put("unApply", String.valueOf(unApply));
        answer.put("apUnMoneyApply", String.valueOf(adminApply));
        answer.put("apMoneyApply", String.valueOf(moneyApply));
        answer.put("apThingApply", String.valueOf(thingApply));
        answer.put("sum", String.valueOf(unApply));
        answer.put("selfUnApply", String.valueOf(selfUnApply));
        answer.put("paApply", String.valueOf(ApprovalEndpoints.unreadHandled(st, code)));
        answer.put("sended", String.valueOf(ApprovalEndpoints.unreadArchives(st, code)));
        answer.put("unRead", String.valueOf(unReadNotices));
        answer.put("customerVisitUnRead", String.valueOf(unReadVisits));
        answer.put("messageUnRead", String.valueOf(unReadNotices + unReadVisits));
        answer.put("indexpage2", shortcuts(st, me));
        return answer;
    }

    /** Fixed shortcuts, then the user's chosen ones (or the default editable ones), each if the user may use it. */
    private static List<Object> shortcuts(Store st, Map<String, Object> me) {
        List<Object> allowed = allowed(st, me);
        List<String> fixed = new ArrayList<String>();
        List<String> chosen = new ArrayList<String>();
        for (Map<String, Object> h : new ArrayList<Map<String, Object>>(st.table("homeShortcuts"))) {
            ("0".equals(str(h.get("editable"))) ? fixed : chosen).add(str(h.get("funcId")));
        }
        Map<String, Object> saved = st.find("empPhoneFunctions", "empId", me.get("pkId"));
        if (saved != null) {
            chosen = split(str(saved.get("funcIds")));
        }
        List<Object> rows = new ArrayList<Object>();
        for (int i = 0; i < fixed.size() + chosen.size(); i++) {
            boolean editable = i >= fixed.size();
            String id = editable ? chosen.get(i - fixed.size()) : fixed.get(i);
            Map<String, Object> menu = st.find("menus", "pkId", id);
            if (menu == null || allowed != null && !allowed.contains(id) || editable && fixed.contains(id)) {
                continue;
            }
            rows.add(Json.map("pkId", id, "funcName", str(menu.get("funcName")), "funcPid", str(menu.get("funcPid")),
                    "funcStatus", str(menu.get("funcStatus")), "editable", editable ? "1" : "0"));
        }
        return rows;
    }

    /** The function ids the employee's role allows; null = all. */
    @SuppressWarnings("unchecked")
    private static List<Object> allowed(Store st, Map<String, Object> me) {
        Map<String, Object> role = st.find("roles", "pkId", me.get("roleId"));
        return role == null ? null : (List<Object>) role.get("funcIds");
    }

    /** Notices sent to the employee's department or written by the employee, not yet read by the employee. */
    private static int unreadNotices(Store st, Map<String, Object> me) {
        int count = 0;
        for (Map<String, Object> n : new ArrayList<Map<String, Object>>(st.table("notices"))) {
            if (!same(n.get("userCode"), me.get("code")) && !split(str(n.get("deptIds"))).contains(str(me.get("deptId")))) {
                continue;
            }
            boolean read = false;
            for (Map<String, Object> r : st.findAll("noticeReads", "noticeId", n.get("pkId"))) {
                read |= same(r.get("empCode"), me.get("code"));
            }
            if (!read) {
                count++;
            }
        }
        return count;
    }

    /** Visits of the enterprise by others that the employee has not opened. */
    private static int unreadVisits(Store st, Map<String, Object> me) {
        int count = 0;
        for (Map<String, Object> v : new ArrayList<Map<String, Object>>(st.table("customerVisits"))) {
            Object readers = v.get("readers");
            if (same(v.get("empCode"), me.get("code")) || !same(v.get("enterpriseId"), me.get("enterpriseId"))
                    || readers instanceof List && ((List<?>) readers).contains(str(me.get("code")))) {
                continue;
            }
            count++;
        }
        return count;
    }

    /** Files the seed names without content: banner pictures and help documents get one, served under /upload/. */
    private static void makeFiles(Store st) {
        for (Map<String, Object> r : st.table("slideShows")) {
            if (str(r.get("imgPath")).isEmpty()) {
                r.put("imgPath", st.saveFile(new Upload("banner.png", "image/png", png(str(r.get("color"))))));
            }
        }
        for (Map<String, Object> h : st.table("sysHelpers")) {
            if (str(h.get("filePath")).isEmpty()) {
                byte[] bytes = "pdf".equalsIgnoreCase(str(h.get("fileType"))) ? pdf(str(h.get("fileName")))
                        : str(h.get("fileName")).getBytes(StandardCharsets.UTF_8);
                h.put("filePath", st.saveFile(new Upload(h.get("fileName") + "." + h.get("fileType"), null, bytes)));
            }
        }
    }

    private static byte[] png(String rgb) {
        BufferedImage image = new BufferedImage(360, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(Integer.parseInt(rgb.isEmpty() ? "1E88E5" : rgb, 16)));
        g.fillRect(0, 0, 360, 160);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** A one-page PDF whose page shows the title. */
    private static byte[] pdf(String title) {
        String text = "BT /F1 18 Tf 72 720 Td (" + title.replaceAll("[^\\x20-\\x7E]", "?") + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R"
                        + " /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = sb.length();
            sb.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = sb.length();
        sb.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            sb.append(String.format("%010d 00000 n \n", offset));
        }
        sb.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static List<String> split(String ids) {
        List<String> out = new ArrayList<String>();
        for (String p : ids.split(",")) {
            if (!p.trim().isEmpty()) {
                out.add(p.trim());
            }
        }
        return out;
    }

    private static boolean same(Object a, Object b) {
        return a != null && b != null && String.valueOf(a).equals(String.valueOf(b));
    }

    private static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
