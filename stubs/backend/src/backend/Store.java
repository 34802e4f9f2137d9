/* Backend replacement of the app's server API for runs and tests on this machine (stubs/backend): its in-memory data, loaded from the seed files. */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The data of the backend replacement: tables of JSON rows, loaded from every seed file
 * (stubs/backend/seed/*.json, one object of table name → array of rows each). Seed strings
 * "@today", "@today-N", "@today+N" become dates (yyyy-MM-dd) and "@month", "@month-N" months
 * (yyyy-MM), counted from the day the data is loaded, so the seed stays current.
 */
public final class Store {

    private static final Pattern RELATIVE = Pattern.compile("@(today|month)([+-]\\d+)?");
    private static JSONObject tables = new JSONObject();

    private Store() {
    }

    /** Replaces all data by the seed files of the folder. */
    static synchronized void load(File folder) throws IOException, JSONException {
        JSONObject loaded = new JSONObject();
        File[] seeds = folder.listFiles();
        if (seeds == null)
            throw new IOException("No seed folder: " + folder.getAbsolutePath());
        Arrays.sort(seeds);
        for (File seed : seeds) {
            if (!seed.getName().endsWith(".json"))
                continue;
            JSONObject file = new JSONObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));
            Iterator<String> names = file.keys();
            while (names.hasNext()) {
                String name = names.next();
                JSONArray rows = file.getJSONArray(name);
                if (!loaded.has(name))
                    loaded.put(name, new JSONArray());
                for (int i = 0; i < rows.length(); i++)
                    loaded.getJSONArray(name).put(resolve(rows.get(i)));
            }
        }
        tables = loaded;
    }

    private static Object resolve(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject o = (JSONObject) value;
            Iterator<String> keys = o.keys();
            List<String> names = new ArrayList<>();
            while (keys.hasNext())
                names.add(keys.next());
            for (String k : names)
                o.put(k, resolve(o.get(k)));
        } else if (value instanceof JSONArray) {
            JSONArray a = (JSONArray) value;
            for (int i = 0; i < a.length(); i++)
                a.put(i, resolve(a.get(i)));
        } else if (value instanceof String) {
            Matcher m = RELATIVE.matcher((String) value);
            if (m.matches()) {
                int offset = m.group(2) == null ? 0 : Integer.parseInt(m.group(2).replace("+", ""));
                Calendar c = Calendar.getInstance();
                if (m.group(1).equals("today")) {
                    c.add(Calendar.DAY_OF_MONTH, offset);
                    return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
                }
                c.set(Calendar.DAY_OF_MONTH, 1);
                c.add(Calendar.MONTH, offset);
                return new SimpleDateFormat("yyyy-MM", Locale.US).format(c.getTime());
            }
        }
        return value;
    }

    /** The rows of a table (made empty if absent). */
    public static synchronized JSONArray table(String name) {
        JSONArray rows = tables.optJSONArray(name);
        if (rows == null) {
            rows = new JSONArray();
            try {
                tables.put(name, rows);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return rows;
    }

    /** All rows of a table as a list. */
    static synchronized List<JSONObject> rows(String name) {
        JSONArray rows = table(name);
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++)
            list.add(rows.optJSONObject(i));
        return list;
    }

    /** The row whose "id" equals the given id (as text), or null. */
    public static synchronized JSONObject byId(String table, String id) {
        if (id == null)
            return null;
        for (JSONObject row : rows(table))
            if (id.equals(row.optString("id")))
                return row;
        return null;
    }

    /** The rows whose key equals the value (as text). */
    public static synchronized List<JSONObject> where(String table, String key, String value) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject row : rows(table))
            if (row.has(key) && !row.isNull(key) && row.optString(key).equals(value))
                found.add(row);
        return found;
    }

    /** Highest numeric id of the table + 1. */
    public static synchronized String nextId(String table) {
        long max = 0;
        for (JSONObject row : rows(table)) {
            try {
                max = Math.max(max, Long.parseLong(row.optString("id")));
            } catch (NumberFormatException ignored) {
            }
        }
        return String.valueOf(max + 1);
    }

    public static synchronized JSONObject user(String id) {
        return byId("users", id);
    }

    /** The user and everyone reporting to them, directly or through others. */
    public static synchronized List<JSONObject> team(JSONObject user) {
        List<JSONObject> team = new ArrayList<>();
        Set<String> ids = new LinkedHashSet<>();
        if (user == null)
            return team;
        team.add(user);
        ids.add(user.optString("id"));
        for (int i = 0; i < team.size(); i++) {
            String boss = team.get(i).optString("id");
            for (JSONObject u : rows("users"))
                if (boss.equals(u.optString("reports_to")) && ids.add(u.optString("id")))
                    team.add(u);
        }
        return team;
    }

    /**
     * The caller's team, narrowed to the team of each hierarchy filter the screens send
     * (associate_id, mdo_id, asm_id, rsm_id, state_head_id) that is non-empty.
     */
    public static synchronized List<JSONObject> scopeUsers(Call call) throws Fail {
        List<JSONObject> scope = team(call.user());
        for (String key : new String[]{"associate_id", "mdo_id", "asm_id", "rsm_id", "state_head_id"}) {
            String id = call.param(key);
            if (id == null || id.isEmpty())
                continue;
            JSONObject head = user(id);
            if (head == null)
                throw new Fail("The selected " + key.replace('_', ' ') + " is invalid.");
            Set<String> ids = new LinkedHashSet<>();
            for (JSONObject u : team(head))
                ids.add(u.optString("id"));
            List<JSONObject> narrowed = new ArrayList<>();
            for (JSONObject u : scope)
                if (ids.contains(u.optString("id")))
                    narrowed.add(u);
            scope = narrowed;
        }
        return scope;
    }

    /** Today as yyyy-MM-dd. */
    public static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }
}
