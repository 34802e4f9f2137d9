/* Backend replacement of the app's server API for runs and tests on this machine (stubs/backend): the employee, location and people routes. */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The caller's team by role (filter dialogs), states and cities, and the people screen's
 * incentive and trend texts.
 */
final class PeopleRoutes {

    private PeopleRoutes() {
    }

    static void register() {
        // FilterDialog / FilterDialogX: the members of the caller's team with that role.
        team("/employees/associates", "associate", "associates");
        team("/employees/mdos", "mdo", "mdos");
        team("/employees/asms", "asm", "asms");
        team("/employees/rsms", "rsm", "rsms");
        team("/employees/state-heads", "state-head", "state_heads");

        Backend.get("/locations/states", call -> {
            call.user();
            return new JSONObject().put("states", idNames(Store.rows("states")));
        });

        Backend.get("/locations/cities", call -> {
            call.user();
            String state = Rows.must("states", call.require("state_id"), "state_id").optString("id");
            return new JSONObject().put("cities", idNames(Store.where("cities", "state_id", state)));
        });

        // FilterDialogX: the states the caller's team works in. The dialog also reads "cities" from
        // this reply: those of the first state, which its spinner selects.
        Backend.get("/locations/employee-states", call -> {
            Set<String> ids = new LinkedHashSet<>();
            for (JSONObject u : Store.team(call.user()))
                if (!u.isNull("state_id"))
                    ids.add(u.optString("state_id"));
            List<JSONObject> states = new ArrayList<>();
            for (String id : ids)
                if (Store.byId("states", id) != null)
                    states.add(Store.byId("states", id));
            JSONArray list = idNames(states);
            JSONArray cities = list.length() == 0 ? new JSONArray()
                    : idNames(Store.where("cities", "state_id", list.getJSONObject(0).optString("id")));
            return new JSONObject().put("states", list).put("cities", cities);
        });

        // PeopleFragment: incentive earned by the month-to-date primary sales achievement of the
        // (filtered) team, and the trend against the same days of last month.
        Backend.get("/people", call -> {
            List<JSONObject> scope = Store.scopeUsers(call);
            String rdo = call.param("rdo_id");
            if (rdo != null && !rdo.isEmpty()) {
                Set<String> under = Rows.ids(Store.team(Rows.must("users", rdo, "rdo_id")));
                List<JSONObject> narrowed = new ArrayList<>();
                for (JSONObject u : scope)
                    if (under.contains(u.optString("id")))
                        narrowed.add(u);
                scope = narrowed;
            }
            Set<String> ids = Rows.ids(scope);
            Figures mtd = Figures.frame("mtd");
            Figures before = mtd.monthBefore();
            double actual = 0, target = 0, earlier = 0;
            for (String c : Rows.CATEGORIES) {
                actual += mtd.sales("primary", c, ids, Figures.ALL, "amount");
                target += mtd.target("primary", c, ids, "value");
                earlier += before.sales("primary", c, ids, Figures.ALL, "amount");
            }
            actual = Rows.round(actual);
            earlier = Rows.round(earlier);
            long percent = target > 0 ? Math.round(actual * 100 / target) : 0;
            JSONObject reached = null, next = null;
            for (JSONObject slab : Store.rows("incentive_slabs")) {
                double min = slab.optDouble("min_achievement");
                if (percent >= min && (reached == null || min > reached.optDouble("min_achievement")))
                    reached = slab;
                if (percent < min && (next == null || min < next.optDouble("min_achievement")))
                    next = slab;
            }
            String sales = "MTD primary sales " + actual + " of " + Rows.round(target) + " lakhs (" + percent + "%)";
            String incentive = reached != null
                    ? "Rs " + reached.optLong("amount") + " earned. " + sales + "."
                    : "No incentive yet. " + sales + "."
                    + (next != null ? " " + next.optLong("min_achievement") + "% earns Rs " + next.optLong("amount") + "." : "");
            String trend;
            if (earlier == 0)
                trend = "Primary sales " + actual + " lakhs this month to date; none in the same days of last month.";
            else {
                long change = Math.round((actual - earlier) * 100 / earlier);
                trend = "Primary sales " + actual + " lakhs this month to date against " + earlier
                        + " lakhs in the same days of last month (" + (change >= 0 ? "+" : "") + change + "%).";
            }
            return new JSONObject().put("incentive", incentive).put("trends", trend);
        });
    }

    private static void team(String path, final String role, final String key) {
        Backend.get(path, call -> {
            JSONObject me = call.user();
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject u : Store.team(me))
                if (u != me && role.equals(u.optString("role")))
                    found.add(u);
            return new JSONObject().put(key, idNames(found));
        });
    }

    /** [{"id","name"}] sorted by name. */
    static JSONArray idNames(List<JSONObject> rows) throws Exception {
        List<JSONObject> sorted = new ArrayList<>(rows);
        Collections.sort(sorted, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return a.optString("name").compareTo(b.optString("name"));
            }
        });
        JSONArray list = new JSONArray();
        for (JSONObject r : sorted)
            list.put(new JSONObject().put("id", r.opt("id")).put("name", r.opt("name")));
        return list;
    }
}
