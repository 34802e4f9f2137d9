/* Backend replacement of the app's server API for runs and tests on this machine (stubs/backend): helpers for the customer and user rows. */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Small helpers shared by the route classes: dates, categories, names and the customer rows'
 * per-category parts.
 */
final class Rows {

    static final List<String> CATEGORIES = Arrays.asList("pipes", "putty");

    private Rows() {
    }

    /** dd-MM-yyyy (as the app sends) → yyyy-MM-dd; null or "" → null. */
    static String iso(String appDate, String field) throws Fail {
        if (appDate == null || appDate.trim().isEmpty())
            return null;
        SimpleDateFormat in = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        in.setLenient(false);
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(in.parse(appDate.trim()));
        } catch (ParseException e) {
            throw new Fail("The " + field.replace('_', ' ') + " does not match the format d-m-Y.");
        }
    }

    /** yyyy-MM-dd → dd-MM-yyyy (as the app shows); null stays null. */
    static Object app(String isoDate) {
        if (isoDate == null || isoDate.length() < 10 || isoDate.equals("null"))
            return JSONObject.NULL;
        return isoDate.substring(8, 10) + "-" + isoDate.substring(5, 7) + "-" + isoDate.substring(0, 4);
    }

    /** A date field of a row as yyyy-MM-dd, accepting dd-MM-yyyy too; null when absent. */
    static String dateOf(JSONObject row, String key) {
        String v = text(row, key);
        if (v == null)
            return null;
        if (v.matches("\\d{2}-\\d{2}-\\d{4}.*"))
            return v.substring(6, 10) + "-" + v.substring(3, 5) + "-" + v.substring(0, 2);
        return v.length() >= 10 ? v.substring(0, 10) : v;
    }

    /** The text of a key, or null when absent or JSON null. */
    static String text(JSONObject row, String key) {
        return row == null || row.isNull(key) ? null : row.optString(key);
    }

    static Object nul(Object value) {
        return value == null ? JSONObject.NULL : value;
    }

    /** "worth_following" → "Worth Following". */
    static Object cap(String value) {
        if (value == null)
            return JSONObject.NULL;
        StringBuilder out = new StringBuilder();
        for (String word : value.replace('_', ' ').split(" ")) {
            if (word.isEmpty())
                continue;
            if (out.length() > 0)
                out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    /** The ids of rows, as text. */
    static Set<String> ids(List<JSONObject> rows) {
        Set<String> ids = new LinkedHashSet<>();
        for (JSONObject r : rows)
            ids.add(r.optString("id"));
        return ids;
    }

    /** The categories asked for by global_categories[] (both when none). */
    static List<String> categories(Call call) {
        List<String> asked = new ArrayList<>();
        for (String c : call.list("global_categories"))
            if (CATEGORIES.contains(c.toLowerCase()) && !asked.contains(c.toLowerCase()))
                asked.add(c.toLowerCase());
        return asked.isEmpty() ? new ArrayList<>(CATEGORIES) : asked;
    }

    /** The categories a customer row deals in (its "pipes" / "putty" parts). */
    static List<String> has(JSONObject row) {
        List<String> found = new ArrayList<>();
        for (String c : CATEGORIES)
            if (row.optJSONObject(c) != null)
                found.add(c);
        return found;
    }

    /** "all", "pipes" or "putty" for a list of categories. */
    static Object categoryName(List<String> categories) {
        if (categories.size() > 1)
            return "all";
        return categories.isEmpty() ? JSONObject.NULL : categories.get(0);
    }

    static int locationFlag(JSONObject row) {
        return row.isNull("lat") || row.isNull("lng") ? 0 : 1;
    }

    /** The name of the row with that id, or null. */
    static Object name(String table, String id) {
        JSONObject row = Store.byId(table, id);
        return row == null ? JSONObject.NULL : row.opt("name");
    }

    /** The row of that id, or Fail "The selected <field> is invalid.". */
    static JSONObject must(String table, String id, String field) throws Fail {
        JSONObject row = Store.byId(table, id);
        if (row == null)
            throw new Fail("The selected " + field.replace('_', ' ') + " is invalid.");
        return row;
    }

    /** Adds a row with the next id. */
    static JSONObject insert(String table, JSONObject row) throws JSONException {
        row.put("id", Long.parseLong(Store.nextId(table)));
        Store.table(table).put(row);
        return row;
    }

    /** A number as written, or the text when it is not one. */
    static Object number(String value) {
        if (value == null)
            return JSONObject.NULL;
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            try {
                return Double.parseDouble(value.trim());
            } catch (NumberFormatException e2) {
                return value;
            }
        }
    }

    /** Whether the field holds a real value ("", "0", "null" and "N/A" do not). */
    static boolean given(String value) {
        return value != null && !value.trim().isEmpty() && !value.equals("0") && !value.equals("null")
                && !value.equals("N/A");
    }

    static JSONArray array(List<?> items) {
        JSONArray a = new JSONArray();
        for (Object o : items)
            a.put(o);
        return a;
    }

    static double round(double value) {
        return Math.round(value * 100.0) / 100.0;
    }
}
