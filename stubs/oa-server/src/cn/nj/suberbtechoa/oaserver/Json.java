// Stand-in for the OA back end (not the real server): the JSON envelopes the app reads
// (result "10000001" = success, message, root, totalProperty).
package cn.nj.suberbtechoa.oaserver;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Json {

    public static final String OK = "10000001";
    public static final String FAIL = "10000002";

    private Json() {
    }

    public static Map<String, Object> ok() {
        return map("result", OK, "message", "操作成功");
    }

    public static Map<String, Object> ok(Object root) {
        Map<String, Object> m = ok();
        m.put("root", root);
        return m;
    }

    public static Map<String, Object> page(List<?> rows, int total) {
        Map<String, Object> m = ok(rows);
        m.put("totalProperty", total);
        return m;
    }

    public static Map<String, Object> fail(String message) {
        return map("result", FAIL, "message", message);
    }

    /** An ordered row from key/value pairs: map("pkId", "1", "name", "x"). */
    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            m.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        }
        return m;
    }
}
