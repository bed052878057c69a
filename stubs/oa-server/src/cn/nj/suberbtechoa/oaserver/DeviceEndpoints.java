// Stand-in for the OA back end (not the real server): devices (attendance terminals, printers, vehicles with
// their GPS units, cameras and camera groups), their change history, the vehicles' positions, trips and alarms,
// and people-flow totals. Also plays the camera cloud (a device service the app and the camera SDK stand-in
// reach through ContentLink.URL_EZ_CAMERA, which tests point at this server): access tokens, devices and their
// settings, firmware, alarms, recordings and the people-flow counter, all kept in the store.
package cn.nj.suberbtechoa.oaserver;

import cn.nj.suberbtechoa.ContentLink;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class DeviceEndpoints {

    static final String TERMINALS = "sysTerminals";
    static final String PRINTERS = "sysPrinters";
    static final String CARS = "sysCars";
    static final String CAMERAS = "sysEyeCameras";
    static final String GROUPS = "deviceGroups";
    static final String TERMINAL_HIS = "terminalHis";
    static final String PRINTER_HIS = "printerHis";
    static final String CAMERA_HIS = "cameraHis";
    static final String GPS_REPLACE = "gpsReplaceHis";
    static final String GPS_POINTS = "gpsPoints";
    static final String GPS_WAYS = "gpsWays";
    static final String GPS_WARNS = "gpsWarns";
    static final String PFS_FLOWS = "pfsFlows";
    static final String EZ_APPS = "ezApps";
    static final String EZ_TOKENS = "ezTokens";
    static final String EZ_DEVICES = "ezDevices";
    static final String EZ_ALARMS = "ezAlarms";
    static final String EZ_RECORDS = "ezRecords";

    /** The 28-character device code: type(3) factory(2) model(4) platform(4) serial(15). */
    static final int CODE_LENGTH = 28;
    static final int SERIAL_START = 13;

    private DeviceEndpoints() {
    }

    public static void register(OaServer s) {
        final Store st = s.store();

        // ---------- attendance terminals, printers, vehicles: lists ----------
        s.on("/phone/SysTerminal/searchSysTerminalPage.action", req ->
                page(req, byEnterprise(st, TERMINALS, req.param("enterpriseId"))));
        s.on("/phone/SysPrinter/searchSysPrinterPage.action", req ->
                page(req, byEnterprise(st, PRINTERS, req.param("enterpriseID"))));
        // the vehicle list sends no enterprise: it is the signed-in employee's
        s.on("/phone/searchCarPage.action", req -> page(req, byEnterprise(st, CARS, enterpriseOf(st, req))));

        // ---------- validate the device code before saving: validateResult "" = accepted ----------
        s.on("/phone/validateTerminal.action", req -> validate(st, TERMINALS, "terminalNum", "TML", req.param("deviceSerial")));
        s.on("/phone/validatePrinter.action", req -> validate(st, PRINTERS, "printerNum", "PRT", req.param("deviceSerial")));
        s.on("/phone/validateGps.action", req -> validate(st, CARS, "gpsNo", "GPS", req.param("deviceSerial")));
        s.on("/phone/validateCamera.action", req -> Json.map("validateResult", cameraProblem(st, req.param("deviceSerial"))));

        // ---------- save ----------
        s.on("/phone/saveSysTerminal.action", req -> {
            String problem = codeProblem(st, TERMINALS, "terminalNum", "TML", req.param("deviceSerial"));
            if (!problem.isEmpty() || empty(req.param("setName"))) {
                return Json.map("validateResult", problem.isEmpty() ? "请输入设备名称！" : problem);
            }
            Map<String, Object> row = st.insert(TERMINALS, Json.map("enterpriseId", req.param("enterprisePkId"),
                    "terminalNum", serial(req.param("deviceSerial"), 13), "setName", req.param("setName"), "model", str(req.param("model")),
                    "isOnline", "0", "startTime", now(), "endTime", ""));
            history(st, TERMINAL_HIS, "terminalNum", row.get("terminalNum"), "A", "", row.get("setName"), str(row.get("model")), req);
            return Json.map("validateResult", "");
        });
        s.on("/phone/saveSysPrinter.action", req -> {
            String problem = codeProblem(st, PRINTERS, "printerNum", "PRT", req.param("deviceSerial"));
            if (!problem.isEmpty() || empty(req.param("setName"))) {
                return Json.map("validateResult", problem.isEmpty() ? "请输入设备名称！" : problem);
            }
            Map<String, Object> row = st.insert(PRINTERS, Json.map("enterpriseID", req.param("enterprisePkId"),
                    "printerNum", serial(req.param("deviceSerial"), 9), "setName", req.param("setName"),
                    "printerType", str(req.param("printerType")), "isOnline", "0"));
            history(st, PRINTER_HIS, "printerNum", row.get("printerNum"), "A", "", row.get("setName"), str(row.get("printerType")), req);
            return Json.map("validateResult", "");
        });
        s.on("/phone/saveSysGps.action", req -> {
            String problem = codeProblem(st, CARS, "gpsNo", "GPS", req.param("deviceSerial"));
            if (!problem.isEmpty() || empty(req.param("plateNo"))) {
                return Json.map("validateResult", problem.isEmpty() ? "请输入车牌号！" : problem);
            }
            String gpsNo = serial(req.param("deviceSerial"), 15);
            st.insert(CARS, Json.map("enterpriseId", req.param("enterprisePkId"), "no", gpsNo,
                    "carNo", req.param("plateNo"), "carUser", str(req.param("owner")), "carNumber", str(req.param("engineNo")),
                    "gpsNo", gpsNo, "gpsName", req.param("setName"), "phone", str(req.param("phone")),
                    "gpsFactoryType", empty(req.param("gpsFactoryType")) ? "1" : req.param("gpsFactoryType"),
                    "gpsPasscode", "", "status", "0", "locateType", "", "lastTime", "", "end_time", ""));
            return Json.map("validateResult", "");
        });

        // ---------- update ----------
        s.on("/phone/SysTerminal/updateSysTerminal.action", req -> {
            Map<String, Object> row = st.find(TERMINALS, "pkId", req.param("PK_ID"));
            if (row == null) {
                return Json.fail("设备不存在");
            }
            Object old = row.get("setName");
            row.put("setName", req.param("setName"));
            if (!empty(req.param("model"))) {
                row.put("model", req.param("model"));
            }
            history(st, TERMINAL_HIS, "terminalNum", row.get("terminalNum"), "U", old, row.get("setName"), str(row.get("model")), req);
            return Json.ok();
        });
        s.on("/phone/SysPrinter/updateSysPrinter.action", req -> {
            Map<String, Object> row = st.find(PRINTERS, "pkId", req.param("PK_ID"));
            if (row == null) {
                return Json.fail("设备不存在");
            }
            Object old = row.get("setName");
            row.put("setName", req.param("setName"));
            if (!empty(req.param("printerType"))) {
                row.put("printerType", req.param("printerType"));
            }
            history(st, PRINTER_HIS, "printerNum", row.get("printerNum"), "U", old, row.get("setName"), str(row.get("printerType")), req);
            return Json.ok();
        });
        s.on("/phone/updateSysGps.action", req -> {
            Map<String, Object> row = st.find(CARS, "pkId", req.param("PK_ID"));
            if (row == null) {
                return Json.fail("车辆不存在");
            }
            row.put("gpsName", req.param("gpsName"));
            row.put("carNo", req.param("plateNo"));
            row.put("carUser", req.param("owner"));
            row.put("carNumber", req.param("engineNo"));
            return Json.ok();
        });

        // ---------- delete ----------
        s.on("/phone/SysTerminal/deleteSysTerminal.action", req -> {
            Map<String, Object> row = st.find(TERMINALS, "pkId", req.param("PK_ID"));
            if (row == null) {
                return Json.fail("设备不存在");
            }
            st.remove(TERMINALS, "pkId", row.get("pkId"));
            history(st, TERMINAL_HIS, "terminalNum", row.get("terminalNum"), "D", row.get("setName"), row.get("setName"), str(row.get("model")), req);
            return Json.ok();
        });
        s.on("/phone/SysPrinter/deleteSysPrinter.action", req -> {
            Map<String, Object> row = st.find(PRINTERS, "pkId", req.param("PK_ID"));
            if (row == null) {
                return Json.fail("设备不存在");
            }
            st.remove(PRINTERS, "pkId", row.get("pkId"));
            history(st, PRINTER_HIS, "printerNum", row.get("printerNum"), "D", row.get("setName"), row.get("setName"), str(row.get("printerType")), req);
            return Json.ok();
        });
        s.on("/phone/deleteCar.action", req ->
                st.remove(CARS, "pkId", req.param("PK_ID")) ? Json.ok() : Json.fail("车辆不存在"));

        // ---------- a vehicle gets a new GPS unit ----------
        s.on("/phone/replaceSysGps.action", req -> {
            Map<String, Object> car = st.find(CARS, "pkId", req.param("PK_ID"));
            if (car == null) {
                return Json.fail("车辆不存在");
            }
            String problem = codeProblem(st, CARS, "gpsNo", "GPS", req.param("deviceSerial"));
            if (!problem.isEmpty()) {
                return Json.fail(problem);
            }
            String newGpsNo = serial(req.param("deviceSerial"), 15);
            String newPhone = empty(req.param("phone")) ? str(car.get("phone")) : req.param("phone");
            st.insert(GPS_REPLACE, Json.map("carId", car.get("pkId"), "plateNo", car.get("carNo"), "owner", car.get("carUser"),
                    "engineNo", car.get("carNumber"), "gpsName", car.get("gpsName"), "gpsFactoryType", car.get("gpsFactoryType"),
                    "originalGpsNo", car.get("gpsNo"), "originalPhone", car.get("phone"), "newGpsNo", newGpsNo,
                    "newPhone", newPhone, "userName", userName(st, req), "create_time", now()));
            car.put("gpsNo", newGpsNo);
            car.put("no", newGpsNo);
            car.put("phone", newPhone);
            return Json.ok();
        });
        s.on("/phone/searchGpsReplacePage.action", req -> page(req, newestFirst(st.table(GPS_REPLACE))));
        s.on("/phone/searchGpsReplaceByCar.action", req ->
                Json.ok(newestFirst(st.findAll(GPS_REPLACE, "carId", req.param("PK_ID")))));

        // ---------- change history (newest first, optionally of one device) ----------
        s.on("/phone/searchTerminalHis.action", req -> page(req, history(st, TERMINAL_HIS, "terminalNum", req.param("terminalNum"))));
        s.on("/phone/searchPrinterHis.action", req -> page(req, history(st, PRINTER_HIS, "printerNum", req.param("printerNum"))));
        s.on("/phone/searchCameraHis.action", req -> page(req, history(st, CAMERA_HIS, "cameraNum", req.param("cameraNum"))));

        // ---------- camera groups ----------
        s.on("/phone/deviceGroup/getAllGroupsByEntId.action", req -> Json.ok(st.findAll(GROUPS, "entId", req.param("entId"))));
        s.on("/phone/deviceGroup/saveGroup.action", req -> {
            String name = str(req.param("groupName")).trim();
            if (name.isEmpty()) {
                return Json.fail("请输入分组名称");
            }
            for (Map<String, Object> g : st.findAll(GROUPS, "entId", req.param("entId"))) {
                if (name.equals(g.get("groupName"))) {
                    return Json.fail("该分组名称已存在");
                }
            }
            st.insert(GROUPS, Json.map("entId", req.param("entId"), "empId", req.param("empId"), "groupName", name, "gLevel", "1"));
            return Json.ok();
        });

        // ---------- cameras ----------
        // groupId "" (the 全部 tab) lists every camera of the enterprise
        s.on("/phone/deviceGroup/findCarmraByGroupId.action", req -> {
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> c : st.findAll(CAMERAS, "enterpriseId", req.param("entId"))) {
                if (empty(req.param("groupId")) || req.param("groupId").equals(str(c.get("groupId")))) {
                    rows.add(Json.map("groupname", c.get("groupName"), "groupid", c.get("groupId"), "cameraNum", c.get("cameraNum"),
                            "capture", str(c.get("capture")), "setName", c.get("setName")));
                }
            }
            return Json.ok(rows);
        });
        s.on("/phone/saveSysEyeCameraWithGroupInfo.action", req -> saveCamera(st, req, true));
        s.on("/phone/saveSysEyeCamera.action", req -> saveCamera(st, req, false));
        s.on("/phone/updateSysEyeCameraWithGroupInfo.action", req -> {
            Map<String, Object> c = st.find(CAMERAS, "cameraNum", req.param("deviceSerial"));
            if (c == null) {
                return Json.fail("摄像头不存在");
            }
            Object old = c.get("setName");
            c.put("setName", req.param("setName"));
            if (!empty(req.param("groupId"))) {
                c.put("groupId", req.param("groupId"));
                c.put("groupName", req.param("groupName"));
            }
            history(st, CAMERA_HIS, "cameraNum", c.get("cameraNum"), "U", old, c.get("setName"), "", req);
            return Json.ok();
        });
        s.on("/phone/deleteSysEyeCamera.action", req -> {
            Map<String, Object> c = st.find(CAMERAS, "cameraNum", req.param("deviceSerial"));
            if (c == null) {
                return Json.fail("摄像头不存在");
            }
            st.remove(CAMERAS, "cameraNum", c.get("cameraNum"));
            st.remove(EZ_DEVICES, "deviceSerial", c.get("cameraNum"));
            history(st, CAMERA_HIS, "cameraNum", c.get("cameraNum"), "D", c.get("setName"), c.get("setName"), "", req);
            return Json.ok();
        });
        s.on("/phone/SysEye/ENTSysEyeCamera.action", req -> {
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> c : st.findAll(CAMERAS, "enterpriseId", req.param("enterpriseId"))) {
                rows.add(Json.map("cameraNum", c.get("cameraNum"), "cameraCode", c.get("cameraCode"), "setName", c.get("setName")));
            }
            return Json.ok(rows);
        });
        s.on("/phone/getValidateCode.action", req -> {
            Map<String, Object> c = st.find(CAMERAS, "cameraNum", req.param("cameraNum"));
            if (c == null) {
                return Json.fail("摄像头不存在");
            }
            Map<String, Object> answer = Json.ok();
            answer.put("validateCode", c.get("cameraCode"));
            return answer;
        });

        // ---------- people flow totals per day (the cloud's counts, summed by the OA server) ----------
        s.on("/phone/passengerflow/weekly.action", req -> flowDays(st, req.param("deviceSerial"), req.param("startDate"), req.param("endDate")));
        s.on("/phone/passengerflow/monthly.action", req -> {
            Calendar c = Calendar.getInstance();
            c.setTime(new SimpleDateFormat("yyyy-MM").parse(req.param("month")));
            String first = day(c.getTime());
            c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
            return flowDays(st, req.param("deviceSerial"), first, day(c.getTime()));
        });

        // ---------- vehicles: positions, trips, alarms ----------
        s.on("/phone/GPS/newLatestGPS.action", req -> {
            Map<String, Object> car = st.find(CARS, "pkId", req.param("carID"));
            Map<String, Object> p = latest(st, req.param("carID"));
            if (car == null || p == null) {
                return Json.fail("暂无定位数据");
            }
            return Json.ok(Json.map("speed", p.get("speed"), "status", car.get("status"), "locateType", p.get("locateType"),
                    "createTime", p.get("createTime"), "latiTude", p.get("latiTude"), "longiTude", p.get("longiTude")));
        });
        s.on("/phone/GPS/rectifyGPSList.action", req -> {
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> p : byTime(st.findAll(GPS_POINTS, "carID", req.param("carID")), "createTime")) {
                String t = str(p.get("createTime"));
                if (t.compareTo(str(req.param("startTime"))) >= 0 && t.compareTo(str(req.param("endTime"))) <= 0) {
                    rows.add(Json.map("speed", p.get("speed"), "latiTude", p.get("latiTude"), "longiTude", p.get("longiTude"),
                            "createTime", t, "locateType", p.get("locateType")));
                }
            }
            return Json.ok(rows);
        });
        s.on("/phone/GPS/newGPSWay.action", req -> {
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> w : byTime(st.findAll(GPS_WAYS, "carID", req.param("carID")), "startTime")) {
                if (empty(req.param("searchDate")) || str(w.get("startTime")).startsWith(req.param("searchDate"))) {
                    // times to the minute ("yyyy-MM-dd HH:mm"), as VehicleTrackSrchActivity takes them
                    Map<String, Object> trip = new LinkedHashMap<String, Object>(w);
                    trip.put("startTime", minute(str(w.get("startTime"))));
                    trip.put("endTime", minute(str(w.get("endTime"))));
                    rows.add(trip);
                }
            }
            return page(req, rows);
        });
        s.on("/phone/GPS/GPSDetail.action", req -> {
            Map<String, Object> car = st.find(CARS, "pkId", req.param("carID"));
            if (car == null) {
                return Json.fail("车辆不存在");
            }
            Map<String, Object> p = latest(st, req.param("carID"));
            return Json.ok(Json.map("carNO", car.get("carNo"), "phone", car.get("phone"), "gpsName", car.get("gpsName"),
                    "end_time", str(car.get("end_time")), "status", car.get("status"), "gpsFactoryType", car.get("gpsFactoryType"),
                    "gpsNo", car.get("gpsNo"), "latiTude", p == null ? "" : p.get("latiTude"),
                    "longiTude", p == null ? "" : p.get("longiTude"), "createTime", p == null ? "" : p.get("createTime"),
                    "speed", p == null ? "0" : p.get("speed")));
        });
        s.on("/phone/GPS/newGPSWarn.action", req -> {
            List<Map<String, Object>> rows = byTime(st.findAll(GPS_WARNS, "carID", req.param("carID")), "warnTime");
            Collections.reverse(rows);
            return page(req, rows);
        });

        registerCloud(s, st);
    }

    // ======================================================================================
    // The camera cloud (paths below ContentLink.URL_EZ_CAMERA); answers {code, msg, data}, code "200" = ok.
    // ======================================================================================

    private static void registerCloud(OaServer s, final Store st) {
        // app token from the app key and secret saved when the enterprise was bound
        s.on("/api/lapp/token/get", req -> {
            Map<String, Object> app = st.find(EZ_APPS, "appKey", req.param("appKey"));
            if (app == null || !str(app.get("appSecret")).equals(req.param("appSecret"))) {
                return cloud("10017", "appKey或appSecret错误", null);
            }
            return cloud("200", "操作成功", token(st, "", str(app.get("appKey"))));
        });
        // sub-account (enterprise) token from an app token
        s.on("/api/lapp/ram/token/get", req -> {
            Map<String, Object> app = st.find(EZ_TOKENS, "accessToken", req.param("accessToken"));
            if (app == null || !empty(str(app.get("accountId")))) {
                return cloud("10002", "accessToken异常或过期", null);
            }
            if (st.find("ezAccounts", "accountId", req.param("accountId")) == null) {
                return cloud("10031", "子账户不存在", null);
            }
            return cloud("200", "操作成功", token(st, req.param("accountId"), str(app.get("appKey"))));
        });

        s.on("/api/lapp/device/info", req -> device(st, req, d -> cloud("200", "操作成功", Json.map("deviceSerial", d.get("deviceSerial"),
                "deviceName", d.get("deviceName"), "model", d.get("model"), "status", d.get("status"), "defence", d.get("defence"),
                "isEncrypt", d.get("isEncrypt"), "alarmSoundMode", d.get("alarmSoundMode")))));
        s.on("/api/lapp/device/fullday/record/switch/status", req -> device(st, req, d ->
                cloud("200", "操作成功", Json.map("enable", d.get("fullDayRecord")))));
        s.on("/api/lapp/device/fullday/record/switch/set", req -> device(st, req, d -> set(d, "fullDayRecord", req.param("enable"), "0", "1")));
        s.on("/api/lapp/device/encrypt/on", req -> device(st, req, d -> set(d, "isEncrypt", "1", "1")));
        s.on("/api/lapp/device/encrypt/off", req -> device(st, req, d -> {
            if (!str(d.get("validateCode")).equals(req.param("validateCode"))) {
                return cloud("10011", "设备验证码错误", null);
            }
            return set(d, "isEncrypt", "0", "0");
        }));
        s.on("/api/lapp/device/ptz/mirror", req -> device(st, req, d -> {
            d.put("mirror", "1".equals(str(d.get("mirror"))) ? "0" : "1");
            return cloud("200", "操作成功", null);
        }));
        s.on("/api/lapp/device/format/disk", req -> device(st, req, d -> {
            st.remove(EZ_RECORDS, "deviceSerial", d.get("deviceSerial"));
            return cloud("200", "操作成功", null);
        }));
        s.on("/api/lapp/device/algorithm/config/get", req -> device(st, req, d ->
                cloud("200", "操作成功", Json.map("value", d.get("sensitivity")))));
        s.on("/api/lapp/device/algorithm/config/set", req -> device(st, req, d ->
                set(d, "sensitivity", req.param("value"), "0", "1", "2", "3", "4", "5", "6")));
        s.on("/api/lapp/device/alarm/sound/set", req -> device(st, req, d -> set(d, "alarmSoundMode", req.param("type"), "0", "1", "2")));
        // firmware: the device runs "version"; "latestVersion", when it differs, is an upgrade waiting. An upgrade
        // ("upgradeStatus" 1 = running, 2 = done) moves on by half with each status query; when done the device runs it.
        s.on("/api/lapp/device/version/info", req -> device(st, req, d -> cloud("200", "操作成功", Json.map(
                "currentVersion", str(d.get("version")), "latestVersion", str(d.get("latestVersion")),
                "isNeedUpgrade", needsUpgrade(d) ? 1 : 0, "isUpgrading", "1".equals(str(d.get("upgradeStatus"))) ? 1 : 0))));
        s.on("/api/lapp/device/upgrade", req -> device(st, req, d -> {
            if ("1".equals(str(d.get("upgradeStatus")))) {
                return cloud("20018", "设备正在升级", null);
            }
            if (!needsUpgrade(d)) {
                return cloud("20019", "已是最新版本", null);
            }
            d.put("upgradeStatus", "1");
            d.put("upgradeProgress", 0L);
            return cloud("200", "操作成功", null);
        }));
        s.on("/api/lapp/device/upgrade/status", req -> device(st, req, d -> {
            if ("1".equals(str(d.get("upgradeStatus")))) {
                // In this stub, an upgrade's progress changes only when its status is queried, and
                // it completes on the second query after the upgrade starts, at which point
                // version takes latestVersion. A real device's upgrade instead advances with its
                // own download and install, however often the status is polled.
                long progress = Math.min(100, num(d.get("upgradeProgress")) + 50);
                d.put("upgradeProgress", progress);
                if (progress == 100) {
                    d.put("upgradeStatus", "2");
                    d.put("version", d.get("latestVersion"));
                }
            }
            Map<String, Object> m = cloud("200", "操作成功", null);
            m.put("progress", num(d.get("upgradeProgress")));
            m.put("status", num(d.get("upgradeStatus")));
            return m;
        }));
        s.on("/api/lapp/device/defence/set", req -> device(st, req, d -> set(d, "defence", req.param("isDefence"), "0", "1")));
        s.on("/api/lapp/device/defence/plan/get", req -> device(st, req, d -> cloud("200", "操作成功", Json.map(
                "enable", d.get("planEnable"), "startTime", d.get("planStart"), "stopTime", d.get("planStop"), "period", d.get("planPeriod")))));
        s.on("/api/lapp/device/defence/plan/set", req -> device(st, req, d -> {
            String start = str(req.param("startTime"));
            String stop = str(req.param("stopTime"));
            if ("1".equals(req.param("enable")) && (!start.matches("\\d\\d:\\d\\d") || !stop.matches("n?\\d\\d:\\d\\d"))) {
                return cloud("10001", "时间段格式错误", null);
            }
            d.put("planEnable", str(req.param("enable")));
            d.put("planStart", start);
            d.put("planStop", stop);
            d.put("planPeriod", str(req.param("period")));
            return cloud("200", "保存成功", null);
        }));
        s.on("/api/lapp/alarm/device/list", req -> device(st, req, d -> {
            List<Map<String, Object>> rows = byTime(st.findAll(EZ_ALARMS, "deviceSerial", d.get("deviceSerial")), "alarmTime");
            Collections.reverse(rows);
            return cloud("200", "操作成功", rows);
        }));
        s.on("/api/lapp/video/by/time", req -> device(st, req, d -> {
            long from = Long.parseLong(req.param("startTime"));
            long to = Long.parseLong(req.param("endTime"));
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> r : byTime(st.findAll(EZ_RECORDS, "deviceSerial", d.get("deviceSerial")), "startTime")) {
                if (num(r.get("endTime")) >= from && num(r.get("startTime")) <= to) {
                    rows.add(r);
                }
            }
            return cloud("200", "操作成功", rows);
        }));

        // people-flow counter of the device (paths are the app's ContentLink.PFS_* constants, inlined at compile time)
        s.on(ContentLink.PFS_SWITCH_STATUS, req -> device(st, req, d -> cloud("200", "操作成功", Json.map("enable", num(d.get("pfsEnable"))))));
        s.on(ContentLink.PFS_SWITCH_SET, req -> device(st, req, d -> set(d, "pfsEnable", req.param("enable"), "0", "1")));
        s.on(ContentLink.PFS_GET_CONFIG, req -> device(st, req, d -> {
            Gson gson = new Gson();
            Object line = d.get("pfsLine") == null ? Json.map("x1", 0.1, "y1", 0.5, "x2", 0.9, "y2", 0.5)
                    : gson.fromJson(str(d.get("pfsLine")), Map.class);
            Object direction = d.get("pfsDirection") == null ? Json.map("x1", 0.5, "y1", 0.5, "x2", 0.5, "y2", 0.3)
                    : gson.fromJson(str(d.get("pfsDirection")), Map.class);
            return cloud("200", "操作成功", Json.map("line", line, "direction", direction));
        }));
        s.on(ContentLink.PFS_SAVE_CONFIG, req -> device(st, req, d -> {
            Gson gson = new Gson();
            Map<?, ?> line = gson.fromJson(str(req.param("line")), Map.class);
            Map<?, ?> direction = gson.fromJson(str(req.param("direction")), Map.class);
            if (line == null || direction == null || !line.keySet().containsAll(Arrays.asList("x1", "y1", "x2", "y2"))) {
                return cloud("10001", "统计线参数错误", null);
            }
            d.put("pfsLine", gson.toJson(line));
            d.put("pfsDirection", gson.toJson(direction));
            return cloud("200", "保存成功", null);
        }));
        s.on(ContentLink.PFS_HOUR, req -> device(st, req, d -> {
            String date = day(new Date(Long.parseLong(req.param("date"))));
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> f : st.findAll(PFS_FLOWS, "deviceSerial", d.get("deviceSerial"))) {
                if (date.equals(f.get("date"))) {
                    rows.add(Json.map("hourIndex", num(f.get("hourIndex")), "inFlow", num(f.get("inFlow")), "outFlow", num(f.get("outFlow"))));
                }
            }
            return cloud("200", "操作成功", rows);
        }));
    }

    interface DeviceAction {
        Object on(Map<String, Object> device) throws Exception;
    }

    /** Runs the action on the device named by deviceSerial, after the access token check. */
    private static Object device(Store st, Request req, DeviceAction action) throws Exception {
        Map<String, Object> t = st.find(EZ_TOKENS, "accessToken", req.param("accessToken"));
        if (t == null || num(t.get("expireTime")) < System.currentTimeMillis()) {
            return cloud("10002", "accessToken异常或过期", null);
        }
        Map<String, Object> d = st.find(EZ_DEVICES, "deviceSerial", req.param("deviceSerial"));
        if (d == null) {
            return cloud("20002", "设备不存在", null);
        }
        if (!"1".equals(str(d.get("status")))) {
            return cloud("20007", "设备不在线", null);
        }
        return action.on(d);
    }

    /** Stores value under key when it is one of the allowed values. */
    private static Object set(Map<String, Object> d, String key, String value, String... allowed) {
        for (String a : allowed) {
            if (a.equals(value)) {
                d.put(key, value);
                return cloud("200", "设置成功", null);
            }
        }
        return cloud("10001", "参数错误", null);
    }

    private static boolean needsUpgrade(Map<String, Object> d) {
        return !empty(str(d.get("latestVersion"))) && !str(d.get("latestVersion")).equals(str(d.get("version")));
    }

    private static Map<String, Object> cloud(String code, String msg, Object data) {
        Map<String, Object> m = Json.map("code", code, "msg", msg);
        if (data != null) {
            m.put("data", data);
        }
        return m;
    }

    private static Map<String, Object> token(Store st, String accountId, String appKey) {
        long expire = System.currentTimeMillis() + 7L * 24 * 3600 * 1000;
        Map<String, Object> t = st.insert(EZ_TOKENS, Json.map("accessToken", "at." + UUID.randomUUID().toString().replace("-", ""),
                "accountId", accountId, "appKey", appKey, "expireTime", expire));
        return Json.map("accessToken", t.get("accessToken"), "expireTime", expire);
    }

    // ======================================================================================
    // helpers
    // ======================================================================================

    /**
     * Camera add: the serial must be new, a verification code given; the camera joins the cloud account, running the
     * newest firmware the cloud has.
     */
    private static Map<String, Object> saveCamera(Store st, Request req, boolean withGroup) {
        String serial = str(req.param("deviceSerial")).trim();
        String problem = cameraProblem(st, serial);
        if (problem.isEmpty() && empty(req.param("validateCode"))) {
            problem = "请输入设备验证码！";
        }
        if (!problem.isEmpty()) {
            return Json.map("validateResult", problem);
        }
        Map<String, Object> group = withGroup ? st.find(GROUPS, "pkId", req.param("groupId")) : null;
        String name = empty(req.param("setName")) ? serial : req.param("setName");
        st.insert(CAMERAS, Json.map("enterpriseId", req.param("enterprisePkId"), "cameraNum", serial,
                "cameraCode", req.param("validateCode"), "setName", name, "cameraType", str(req.param("cameraType")),
                "groupId", group == null ? "" : group.get("pkId"), "groupName", group == null ? "" : group.get("groupName"),
                "capture", "", "userPkId", req.param("userPkId")));
        if (st.find(EZ_DEVICES, "deviceSerial", serial) == null) {
            String firmware = firmware(st, str(req.param("cameraType")));
            st.insert(EZ_DEVICES, Json.map("deviceSerial", serial, "deviceName", name, "model", str(req.param("cameraType")),
                    "status", "1", "validateCode", req.param("validateCode"), "defence", "0", "isEncrypt", "0",
                    "alarmSoundMode", "0", "fullDayRecord", "0", "sensitivity", "3", "planEnable", "0", "planStart", "00:00",
                    "planStop", "00:00", "planPeriod", "", "pfsEnable", "0", "version", firmware, "latestVersion", firmware));
        }
        Map<String, Object> answer = Json.map("validateResult", "");
        history(st, CAMERA_HIS, "cameraNum", serial, "A", "", name, str(req.param("cameraType")), req);
        return answer;
    }

    /** The newest firmware the cloud has for the model (for any model when it has none of that one): a new device runs it. */
    private static String firmware(Store st, String model) {
        String newest = "";
        for (Map<String, Object> d : model.isEmpty() ? new ArrayList<Map<String, Object>>(st.table(EZ_DEVICES))
                : st.findAll(EZ_DEVICES, "model", model)) {
            if (str(d.get("latestVersion")).compareTo(newest) > 0) {
                newest = str(d.get("latestVersion"));
            }
        }
        return newest.isEmpty() && !model.isEmpty() ? firmware(st, "") : newest;
    }

    private static String cameraProblem(Store st, String serial) {
        if (empty(serial)) {
            return "请输入设备序列号！";
        }
        if (st.find(CAMERAS, "cameraNum", serial.trim()) != null) {
            return "该摄像头已被添加";
        }
        return "";
    }

    private static Map<String, Object> validate(Store st, String table, String key, String type, String code) {
        return Json.map("validateResult", codeProblem(st, table, key, type, code));
    }

    /** Why a 28-character device code is refused, or "" when it is accepted. */
    static String codeProblem(Store st, String table, String key, String type, String code) {
        if (code == null || code.length() != CODE_LENGTH) {
            return "条码格式错误！";
        }
        if (!code.startsWith(type) || !"D002".equals(code.substring(9, SERIAL_START))) {
            return "非该平台设备！";
        }
        int keep = "PRT".equals(type) ? 9 : "TML".equals(type) ? 13 : 15;
        if (st.find(table, key, serial(code, keep)) != null) {
            return "该设备已被添加！";
        }
        return "";
    }

    /** The last `keep` characters of the code's 15-character serial part. */
    static String serial(String code, int keep) {
        String part = code.length() >= CODE_LENGTH ? code.substring(SERIAL_START) : code;
        return part.substring(Math.max(0, part.length() - keep));
    }

    private static void history(Store st, String table, String numKey, Object num, String op, Object originalName,
                                Object newName, String model, Request req) {
        Map<String, Object> emp = employee(st, req);
        Map<String, Object> ent = emp == null ? null : st.find("enterprises", "pkId", emp.get("enterpriseId"));
        st.insert(table, Json.map(numKey, num, "operationType", op, "originalSetName", originalName, "newSetName", newName,
                "model", model, "printerType", model, "type", model, "userName", userName(st, req), "userId", emp == null ? "" : emp.get("pkId"),
                "his_create_time", now(), "create_time", now(), "enterpriseName", ent == null ? "" : ent.get("enterpriseName"),
                "enterpriseId", ent == null ? "" : ent.get("pkId"), "enterpriseID", ent == null ? "" : ent.get("pkId"), "remark", ""));
    }

    private static List<Map<String, Object>> history(Store st, String table, String numKey, String num) {
        return newestFirst(empty(num) ? st.table(table) : st.findAll(table, numKey, num));
    }

    private static Map<String, Object> flowDays(Store st, String serial, String from, String to) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        Calendar c = Calendar.getInstance();
        c.setTime(f.parse(from));
        Date end = f.parse(to);
        List<Map<String, Object>> days = new ArrayList<Map<String, Object>>();
        long total = 0;
        String today = day(new Date());
        while (!c.getTime().after(end)) {
            String d = f.format(c.getTime());
            long in = 0;
            long out = 0;
            for (Map<String, Object> row : st.findAll(PFS_FLOWS, "deviceSerial", serial)) {
                // days are totalled once they are over; today's count comes from the camera's hourly figures
                if (d.equals(row.get("date")) && d.compareTo(today) < 0) {
                    in += num(row.get("inFlow"));
                    out += num(row.get("outFlow"));
                }
            }
            total += in;
            days.add(Json.map("date", d, "inFlow", in, "outFlow", out));
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        Map<String, Object> m = Json.map("code", "200", "msg", "操作成功", "data", days);
        m.put("totalInFlow", total);
        return m;
    }

    private static Map<String, Object> latest(Store st, String carId) {
        List<Map<String, Object>> points = byTime(st.findAll(GPS_POINTS, "carID", carId), "createTime");
        return points.isEmpty() ? null : points.get(points.size() - 1);
    }

    private static List<Map<String, Object>> byEnterprise(Store st, String table, String enterpriseId) {
        return empty(enterpriseId) ? new ArrayList<Map<String, Object>>(st.table(table)) : st.findAll(table, enterpriseKey(table), enterpriseId);
    }

    private static String enterpriseKey(String table) {
        return PRINTERS.equals(table) ? "enterpriseID" : "enterpriseId";
    }

    private static Map<String, Object> employee(Store st, Request req) {
        String id = req.header("EmployeeId");
        return empty(id) ? null : LoginEndpoints.person(st, "pkId", id);
    }

    private static String enterpriseOf(Store st, Request req) {
        Map<String, Object> emp = employee(st, req);
        return emp == null ? null : str(emp.get("enterpriseId"));
    }

    private static String userName(Store st, Request req) {
        Map<String, Object> emp = employee(st, req);
        return emp == null ? "" : str(emp.get("chineseName"));
    }

    /** "start" is the page number, "limit" the page size (10 when absent). */
    private static Map<String, Object> page(Request req, List<Map<String, Object>> rows) {
        int limit = (int) num(req.param("limit"), 10);
        int start = (int) num(req.param("start"), 0) * limit;
        List<Map<String, Object>> page = new ArrayList<Map<String, Object>>();
        for (int i = start; i < rows.size() && i < start + limit; i++) {
            page.add(rows.get(i));
        }
        return Json.page(page, rows.size());
    }

    private static List<Map<String, Object>> newestFirst(List<Map<String, Object>> rows) {
        List<Map<String, Object>> copy = new ArrayList<Map<String, Object>>(rows);
        Collections.reverse(copy);
        return copy;
    }

    private static List<Map<String, Object>> byTime(List<Map<String, Object>> rows, final String key) {
        List<Map<String, Object>> copy = new ArrayList<Map<String, Object>>(rows);
        copy.sort((a, b) -> str(a.get(key)).compareTo(str(b.get(key))));
        return copy;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static String minute(String time) {
        return time.length() > 16 ? time.substring(0, 16) : time;
    }

    private static String day(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd").format(d);
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    private static long num(Object o) {
        return num(o, 0);
    }

    private static long num(Object o, long dflt) {
        try {
            return o == null ? dflt : (long) Double.parseDouble(String.valueOf(o));
        } catch (NumberFormatException e) {
            return dflt;
        }
    }
}
