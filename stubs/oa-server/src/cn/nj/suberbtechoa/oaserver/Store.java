// Stand-in for the OA back end (not the real server): in-memory tables of rows (ordered maps), seeded from
// stubs/oa-server/seed.json (relative to the working directory, or the file named by system property oa.seed),
// and the uploaded files, served back under /smeimp/upload/.
package cn.nj.suberbtechoa.oaserver;

import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Store {

    private final Map<String, List<Map<String, Object>>> tables = new LinkedHashMap<String, List<Map<String, Object>>>();
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private long lastId = 10000;

    /** A store holding the rows of the seed file. */
    public static Store seeded() {
        File seed = new File(System.getProperty("oa.seed", "stubs/oa-server/seed.json"));
        Store store = new Store();
        try (Reader in = Files.newBufferedReader(seed.toPath(), StandardCharsets.UTF_8)) {
            Map<String, List<LinkedHashMap<String, Object>>> data = new GsonBuilder()
                    .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
                    .fromJson(in, new TypeToken<LinkedHashMap<String, List<LinkedHashMap<String, Object>>>>() {
                    }.getType());
            for (Map.Entry<String, List<LinkedHashMap<String, Object>>> e : data.entrySet()) {
                for (Map<String, Object> row : e.getValue()) {
                    store.insert(e.getKey(), row);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("OA stand-in: cannot read seed " + seed.getAbsolutePath(), e);
        }
        return store;
    }

    /** The live rows of a table (created empty when first named). */
    public synchronized List<Map<String, Object>> table(String name) {
        List<Map<String, Object>> rows = tables.get(name);
        if (rows == null) {
            rows = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
            tables.put(name, rows);
        }
        return rows;
    }

    /** Adds a row, giving it a new unique "pkId" when it has none; returns the row. */
    public synchronized Map<String, Object> insert(String table, Map<String, Object> row) {
        if (row.get("pkId") == null) {
            row.put("pkId", nextId());
        }
        table(table).add(row);
        return row;
    }

    /** The first row whose key equals value (compared as text), or null. */
    public synchronized Map<String, Object> find(String table, String key, Object value) {
        for (Map<String, Object> row : table(table)) {
            if (same(row.get(key), value)) {
                return row;
            }
        }
        return null;
    }

    public synchronized List<Map<String, Object>> findAll(String table, String key, Object value) {
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> row : table(table)) {
            if (same(row.get(key), value)) {
                found.add(row);
            }
        }
        return found;
    }

    /** Removes every row whose key equals value; true if any was removed. */
    public synchronized boolean remove(String table, String key, Object value) {
        boolean removed = false;
        for (Iterator<Map<String, Object>> it = table(table).iterator(); it.hasNext(); ) {
            if (same(it.next().get(key), value)) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    public synchronized String nextId() {
        return String.valueOf(++lastId);
    }

    /** Keeps an uploaded file; returns its path below the context, e.g. "/upload/10005.jpg". */
    public synchronized String saveFile(Upload upload) {
        String name = upload.filename == null ? "" : upload.filename;
        int dot = name.lastIndexOf('.');
        String ext = dot >= 0 && name.substring(dot).matches("\\.[A-Za-z0-9]{1,8}") ? name.substring(dot) : "";
        String path = "/upload/" + nextId() + ext;
        files.put(path, upload.bytes);
        return path;
    }

    /** The bytes of a saved file by its path, or null. */
    public synchronized byte[] file(String path) {
        return files.get(path);
    }

    private static boolean same(Object a, Object b) {
        return a == null || b == null ? a == b : String.valueOf(a).equals(String.valueOf(b));
    }
}
