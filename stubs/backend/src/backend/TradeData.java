/* Backend replacement of the app's server API for runs and tests on this machine (stubs/backend): helpers shared by the trade routes. */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Helpers shared by the trade routes (plumbers, painters, workshops, visits, visit plans, sales
 * targets, lookups): dates, categories, customers and their names, and who may see a row.
 */
final class TradeData {

    static final List<String> CATEGORIES = Arrays.asList("pipes", "putty");

    private TradeData() {
    }

    /** dd-MM-yyyy (as the app sends it) → yyyy-MM-dd; missing → Fail "... field is required.". */
    static String isoDate(Call call, String field) throws Fail {
        String value = call.param(field);
        if (value == null || value.trim().isEmpty())
            throw new Fail("The " + label(field) + " field is required.");
        return parseDate(value, field);
    }

    /** dd-MM-yyyy → yyyy-MM-dd, or null when the param is absent or empty. */
    static String optIsoDate(Call call, String field) throws Fail {
        String value = call.param(field);
        if (value == null || value.trim().isEmpty())
            return null;
        return parseDate(value, field);
    }

    private static String parseDate(String value, String field) throws Fail {
        SimpleDateFormat in = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        in.setLenient(false);
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(in.parse(value.trim()));
        } catch (ParseException e) {
            throw new Fail("The " + label(field) + " does not match the format d-m-Y.");
        }
    }

    /** yyyy-MM-dd → dd-MM-yyyy (as the app shows it); null stays JSON null. */
    static Object appDate(String iso) {
        if (iso == null || iso.length() < 10 || iso.equals("null"))
            return JSONObject.NULL;
        return iso.substring(8, 10) + "-" + iso.substring(5, 7) + "-" + iso.substring(0, 4);
    }

    /** Whole days from the iso date to today (positive for the past). */
    static long daysSince(String iso) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Date then = f.parse(iso);
            Date today = f.parse(Store.today());
            return Math.round((today.getTime() - then.getTime()) / 86400000.0);
        } catch (ParseException e) {
            return Long.MAX_VALUE;
        }
    }

    /** "visit_date" → "visit date". */
    static String label(String field) {
        return field.replace("[", " ").replace("]", "").replace('_', ' ').trim();
    }

    /** The text of a key, or null when absent or JSON null. */
    static String text(JSONObject row, String key) {
        return row == null || row.isNull(key) ? null : row.optString(key);
    }

    static Object nul(Object value) {
        return value == null ? JSONObject.NULL : value;
    }

    /** A required id param naming a row of the table ("The selected ... is invalid." if unknown). */
    static JSONObject must(Call call, String table, String field) throws Fail {
        String id = call.param(field);
        if (id == null || id.trim().isEmpty())
            throw new Fail("The " + label(field) + " field is required.");
        JSONObject row = Store.byId(table, id.trim());
        if (row == null)
            throw new Fail("The selected " + label(field) + " is invalid.");
        return row;
    }

    /** The categories named by a category param: pipes, putty, or both for all/none/other. */
    static List<String> categories(String category) {
        if (category != null && CATEGORIES.contains(category.trim().toLowerCase()))
            return Arrays.asList(category.trim().toLowerCase());
        return CATEGORIES;
    }

    /** The categories of a user (their category field: pipes, putty or all). */
    static List<String> categoriesOf(JSONObject user) {
        return categories(text(user, "category"));
    }

    /** The ids of rows, as text. */
    static Set<String> ids(List<JSONObject> rows) {
        Set<String> ids = new LinkedHashSet<>();
        for (JSONObject r : rows)
            ids.add(r.optString("id"));
        return ids;
    }

    /** The scope's user ids (the caller's team narrowed by the hierarchy filters sent). */
    static Set<String> scope(Call call) throws Fail {
        return ids(Store.scopeUsers(call));
    }

    /**
     * Whether a distributor or retailer is looked after, in one of the categories, by one of the
     * users (its per-category part's employee_id).
     */
    static boolean customerInScope(JSONObject customer, Set<String> users, List<String> categories) {
        for (String c : categories) {
            JSONObject part = customer.optJSONObject(c);
            if (part != null && users.contains(part.optString("employee_id")))
                return true;
        }
        return false;
    }

    /** Customer types of visits and plans, their id params and tables. */
    static String table(String type) {
        switch (type) {
            case "distributor":
                return "distributors";
            case "retailer":
                return "retailers";
            default:
                return "projects";
        }
    }

    /** The name a list shows for a customer: firm name, or a project's name. */
    static Object customerName(String type, String id) {
        JSONObject row = Store.byId(table(type), id);
        if (row == null)
            return JSONObject.NULL;
        return row.opt(type.equals("distributor") || type.equals("retailer") ? "firm_name" : "project_name");
    }

    /** The customer type and id a visit or plan row is about. */
    static String[] customerOf(JSONObject row) {
        if (!row.isNull("distributor_id") && row.has("distributor_id"))
            return new String[]{"distributor", row.optString("distributor_id")};
        if (!row.isNull("retailer_id") && row.has("retailer_id"))
            return new String[]{"retailer", row.optString("retailer_id")};
        if (!row.isNull("project_id") && row.has("project_id"))
            return new String[]{"project", row.optString("project_id")};
        return new String[]{"", ""};
    }

    /**
     * The customer a visit call names: distributor_id, retailer_id or project_id (exactly as the
     * visit screens send one of them). Returns {id key, id}.
     */
    static String[] customerParam(Call call) throws Fail {
        for (String key : new String[]{"distributor_id", "retailer_id", "project_id"}) {
            String id = call.param(key);
            if (id != null && !id.trim().isEmpty()) {
                String table = key.equals("distributor_id") ? "distributors"
                        : key.equals("retailer_id") ? "retailers" : "projects";
                if (Store.byId(table, id.trim()) == null)
                    throw new Fail("The selected " + label(key) + " is invalid.");
                return new String[]{key, id.trim()};
            }
        }
        throw new Fail("The distributor id, retailer id or project id field is required.");
    }

    /** A number param ("" / absent → null; not a number → Fail). */
    static Double number(Call call, String field) throws Fail {
        String value = call.param(field);
        if (value == null || value.trim().isEmpty())
            return null;
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            throw new Fail("The " + label(field) + " must be a number.");
        }
    }

    /** The number's shortest form: 250.0 → 250, 12.5 → 12.5. */
    static Object plain(double value) {
        double r = round(value);
        if (r == Math.rint(r) && Math.abs(r) < 1e15)
            return (long) r;
        return r;
    }

    static double round(double value) {
        return Math.round(value * 100.0) / 100.0;
    }

    /** The name of the row with that id, or JSON null. */
    static Object name(String table, String id, String key) {
        JSONObject row = Store.byId(table, id);
        return row == null || row.isNull(key) ? JSONObject.NULL : row.opt(key);
    }

    /** Adds a row with the next id. */
    static JSONObject insert(String table, JSONObject row) throws JSONException {
        row.put("id", Long.parseLong(Store.nextId(table)));
        Store.table(table).put(row);
        return row;
    }

    /** Rows of a table whose key, as text, is one of the values. */
    static List<JSONObject> whereIn(String table, String key, Set<String> values) {
        List<JSONObject> found = new ArrayList<>();
        JSONArray rows = Store.table(table);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && !row.isNull(key) && values.contains(row.optString(key)))
                found.add(row);
        }
        return found;
    }

    static List<JSONObject> all(String table) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray rows = Store.table(table);
        for (int i = 0; i < rows.length(); i++)
            if (rows.optJSONObject(i) != null)
                list.add(rows.optJSONObject(i));
        return list;
    }
}
