/* Backend replacement of the app's server API for runs and tests on this machine (stubs/backend): the visit and visit-plan routes. */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Recorded customer visits (with their remarks) and the visit plans they are measured against.
 * <p>
 * A visit row: id, employee_id, category, visit_date, next_visit_date (yyyy-MM-dd), one of
 * distributor_id / retailer_id / project_id, remarks {objective, discussion, outcome,
 * competitor_information}, contact_ids (ids of project_contacts met, for projects).
 * A plan row: id, employee_id, plan_date, one of distributor_id / retailer_id / project_id,
 * activity, category. Projects (b2b / trade) have id, type, project_name, partner_name, address,
 * city_id, category, employee_id; their contacts are rows of project_contacts.
 */
final class TradeVisits {

    static final String[] REMARKS = {"objective", "discussion", "outcome", "competitor_information"};

    private TradeVisits() {
    }

    static void register() {
        Backend.get("/visits", TradeVisits::list);
        Backend.get("/visits/show", TradeVisits::show);
        Backend.post("/visits/store", TradeVisits::store);
        Backend.post("/visits/{id}/update", TradeVisits::update);
        Backend.get("/visit-plan/show", TradeVisits::plans);
    }

    /** The list key of a customer: distributors, retailers, b2b_projects or trade_projects. */
    private static String group(String[] customer) {
        if (customer[0].equals("distributor"))
            return "distributors";
        if (customer[0].equals("retailer"))
            return "retailers";
        JSONObject project = Store.byId("projects", customer[1]);
        return project != null && "trade".equals(project.optString("type")) ? "trade_projects" : "b2b_projects";
    }

    private static String key(String[] customer) {
        return customer[0] + "_id";
    }

    /** The plan of a user for a customer on a day, or null. */
    private static JSONObject plan(String userId, String[] customer, String date) {
        for (JSONObject p : Store.where("visit_plans", key(customer), customer[1]))
            if (userId.equals(p.optString("employee_id")) && date.equals(p.optString("plan_date")))
                return p;
        return null;
    }

    /** GET visits: the day's visits of the scope, per customer kind. */
    private static Object list(Call call) throws Exception {
        Set<String> users = TradeData.scope(call);
        String date = TradeData.isoDate(call, "visit_date");
        List<String> categories = TradeData.categories(call.param("category"));
        Map<String, JSONArray> groups = new LinkedHashMap<>();
        for (String g : new String[]{"distributors", "retailers", "b2b_projects", "trade_projects"})
            groups.put(g, new JSONArray());
        List<String> seen = new ArrayList<>();
        for (JSONObject v : TradeData.whereIn("visits", "employee_id", users)) {
            if (!date.equals(v.optString("visit_date")))
                continue;
            if (!v.isNull("category") && v.has("category") && !categories.contains(v.optString("category")))
                continue;
            String[] customer = TradeData.customerOf(v);
            if (customer[0].isEmpty() || seen.contains(customer[0] + customer[1]))
                continue;
            seen.add(customer[0] + customer[1]);
            JSONObject plan = plan(v.optString("employee_id"), customer, date);
            groups.get(group(customer)).put(new JSONObject()
                    .put("id", v.opt("id"))
                    .put("name", TradeData.customerName(customer[0], customer[1]))
                    .put("customer_id", customer[1])
                    .put("activity", plan == null ? "Unplanned visit" : plan.opt("activity"))
                    .put("as_per_plan", plan != null)
                    .put("employee_name", TradeData.name("users", v.optString("employee_id"), "name")));
        }
        JSONObject data = new JSONObject();
        for (Map.Entry<String, JSONArray> e : groups.entrySet())
            data.put(e.getKey(), e.getValue());
        return data;
    }

    /** The visit of the scope to the customer on the day (the caller's own first), or null. */
    private static JSONObject find(Set<String> users, String userId, String[] param, String date) {
        JSONObject found = null;
        for (JSONObject v : Store.where("visits", param[0], param[1])) {
            if (!date.equals(v.optString("visit_date")) || !users.contains(v.optString("employee_id")))
                continue;
            if (found == null || userId.equals(v.optString("employee_id")))
                found = v;
        }
        return found;
    }

    /** The visit as the visit screens read it. */
    private static JSONObject visit(JSONObject v) throws Exception {
        String[] customer = TradeData.customerOf(v);
        JSONObject remarks = new JSONObject();
        JSONObject stored = v.optJSONObject("remarks");
        for (String r : REMARKS)
            remarks.put(r, stored == null ? JSONObject.NULL : TradeData.nul(TradeData.text(stored, r)));
        JSONArray contacts = new JSONArray();
        JSONArray ids = v.optJSONArray("contact_ids");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject c = Store.byId("project_contacts", ids.optString(i));
            if (c != null)
                contacts.put(new JSONObject().put("id", c.opt("id")).put("name", c.opt("name"))
                        .put("mobile", c.opt("mobile")).put("type", c.opt("type")));
        }
        return new JSONObject()
                .put("id", v.opt("id"))
                .put("firm_name", TradeData.customerName(customer[0], customer[1]))
                .put("customer_type", customer[0])
                .put("customer_id", customer[1])
                .put("category", TradeData.nul(TradeData.text(v, "category")))
                .put("employee_name", TradeData.name("users", v.optString("employee_id"), "name"))
                .put("visit_date", TradeData.appDate(TradeData.text(v, "visit_date")))
                .put("next_visit_date", TradeData.appDate(TradeData.text(v, "next_visit_date")))
                .put("remarks", remarks)
                .put("contacts", contacts);
    }

    /** GET visits/show: {"visit":{...}}, or {"visit":[]} when none is recorded. */
    private static Object show(Call call) throws Exception {
        JSONObject user = call.user();
        Set<String> users = TradeData.scope(call);
        String[] param = TradeData.customerParam(call);
        String date = TradeData.isoDate(call, "visit_date");
        JSONObject v = find(users, user.optString("id"), param, date);
        return new JSONObject().put("visit", v == null ? new JSONArray() : visit(v));
    }

    /** Whether the caller's team looks after the customer. */
    private static boolean mine(Set<String> team, String[] param) {
        String table = param[0].equals("distributor_id") ? "distributors"
                : param[0].equals("retailer_id") ? "retailers" : "projects";
        JSONObject row = Store.byId(table, param[1]);
        if (table.equals("projects"))
            return row != null && team.contains(row.optString("employee_id"));
        return row != null && TradeData.customerInScope(row, team, TradeData.CATEGORIES);
    }

    /** The category of a new visit: the one sent, else the customer's (in the user's categories). */
    private static Object category(Call call, JSONObject user, String[] param) {
        String sent = call.param("category");
        if (sent != null && TradeData.CATEGORIES.contains(sent.trim().toLowerCase()))
            return sent.trim().toLowerCase();
        if (param[0].equals("project_id"))
            return TradeData.name("projects", param[1], "category");
        JSONObject row = Store.byId(param[0].equals("distributor_id") ? "distributors" : "retailers", param[1]);
        for (String c : TradeData.categoriesOf(user))
            if (row != null && row.optJSONObject(c) != null)
                return c;
        return JSONObject.NULL;
    }

    /** The remarks, next visit date and contacts of a store / update call, checked. */
    private static void fill(Call call, JSONObject v, String visitDate, String[] param) throws Exception {
        JSONObject remarks = new JSONObject();
        for (String r : REMARKS) {
            String value = call.param("remarks[" + r + "]");
            if (value == null || value.trim().isEmpty())
                throw new Fail("The remarks." + r + " field is required.");
            remarks.put(r, value.trim());
        }
        String next = TradeData.isoDate(call, "next_visit_date");
        if (next.compareTo(visitDate) <= 0)
            throw new Fail("The next visit date must be a date after visit date.");
        JSONArray contacts = new JSONArray();
        for (String id : call.list("contacts")) {
            JSONObject c = Store.byId("project_contacts", id);
            if (c == null || !param[0].equals("project_id") || !param[1].equals(c.optString("project_id")))
                throw new Fail("The selected contacts is invalid.");
            contacts.put(c.opt("id"));
        }
        v.put("remarks", remarks);
        v.put("next_visit_date", next);
        v.put("contact_ids", contacts);
    }

    /** POST visits/store: records the caller's visit to a customer on a day. */
    private static Object store(Call call) throws Exception {
        JSONObject user = call.user();
        Set<String> team = TradeData.ids(Store.team(user));
        String[] param = TradeData.customerParam(call);
        if (!mine(team, param))
            throw new Fail("The selected " + TradeData.label(param[0]) + " is invalid.");
        String date = TradeData.isoDate(call, "visit_date");
        for (JSONObject v : Store.where("visits", param[0], param[1]))
            if (date.equals(v.optString("visit_date")) && user.optString("id").equals(v.optString("employee_id")))
                throw new Fail("A visit is already recorded for this date.");
        JSONObject v = new JSONObject()
                .put("employee_id", user.opt("id"))
                .put("category", category(call, user, param))
                .put("visit_date", date)
                .put(param[0], Long.parseLong(param[1]));
        fill(call, v, date, param);
        TradeData.insert("visits", v);
        return new JSONObject().put("visit", visit(v));
    }

    /** POST visits/{id}/update: new remarks, next visit date and contacts for a visit. */
    private static Object update(Call call) throws Exception {
        JSONObject user = call.user();
        Set<String> team = TradeData.ids(Store.team(user));
        JSONObject v = Store.byId("visits", call.path("id"));
        if (v == null || !team.contains(v.optString("employee_id")))
            throw new Fail("The selected visit is invalid.");
        String[] customer = TradeData.customerOf(v);
        String[] param = {key(customer), customer[1]};
        String date = TradeData.optIsoDate(call, "visit_date");
        if (date == null)
            date = v.optString("visit_date");
        if (!date.equals(v.optString("visit_date")))
            for (JSONObject other : Store.where("visits", param[0], param[1]))
                if (other != v && date.equals(other.optString("visit_date"))
                        && v.optString("employee_id").equals(other.optString("employee_id")))
                    throw new Fail("A visit is already recorded for this date.");
        JSONObject changed = new JSONObject();
        fill(call, changed, date, param);
        v.put("visit_date", date);
        v.put("remarks", changed.get("remarks"));
        v.put("next_visit_date", changed.get("next_visit_date"));
        v.put("contact_ids", changed.get("contact_ids"));
        String category = call.param("category");
        if (category != null && TradeData.CATEGORIES.contains(category.trim().toLowerCase()))
            v.put("category", category.trim().toLowerCase());
        return new JSONObject().put("visit", visit(v));
    }

    /** Whether the user visited the customer on the day (a recorded or a geofence visit). */
    private static boolean visited(String userId, String[] customer, String date) {
        for (JSONObject v : Store.where("visits", key(customer), customer[1]))
            if (userId.equals(v.optString("employee_id")) && date.equals(v.optString("visit_date")))
                return true;
        for (JSONObject t : Store.where("trip_visits", "customer_id", customer[1]))
            if (customer[0].equals(t.optString("customer_type")) && userId.equals(t.optString("user_id"))
                    && date.equals(t.optString("date")))
                return true;
        return false;
    }

    /**
     * GET visit-plan/show: the scope's planned distributor and retailer visits of plan_date (or,
     * without it, of from_date..to_date, or today), narrowed to state_id and city_id[] when sent;
     * status = visited as planned.
     */
    private static Object plans(Call call) throws Exception {
        Set<String> users = TradeData.scope(call);
        String from = TradeData.optIsoDate(call, "plan_date");
        String to = from;
        if (from == null) {
            from = TradeData.optIsoDate(call, "from_date");
            to = TradeData.optIsoDate(call, "to_date");
            if (from == null)
                from = to != null ? to : Store.today();
            if (to == null)
                to = from.compareTo(Store.today()) > 0 ? from : Store.today();
        }
        String state = call.param("state_id");
        List<String> cities = new ArrayList<>();
        for (String c : call.list("city_id"))
            if (!c.isEmpty() && !c.equals("0"))
                cities.add(c);
        JSONArray distributors = new JSONArray(), retailers = new JSONArray();
        for (JSONObject p : TradeData.whereIn("visit_plans", "employee_id", users)) {
            String date = p.optString("plan_date");
            if (date.compareTo(from) < 0 || date.compareTo(to) > 0)
                continue;
            String[] customer = TradeData.customerOf(p);
            if (!customer[0].equals("distributor") && !customer[0].equals("retailer"))
                continue;
            JSONObject row = Store.byId(TradeData.table(customer[0]), customer[1]);
            if (row == null)
                continue;
            if (state != null && !state.isEmpty() && !state.equals("0") && !state.equals(row.optString("state_id")))
                continue;
            if (!cities.isEmpty() && !cities.contains(row.optString("city_id")))
                continue;
            JSONObject out = new JSONObject()
                    .put("id", p.opt("id"))
                    .put("customer_id", customer[1])
                    .put("name", row.opt("firm_name"))
                    .put("activity", p.opt("activity"))
                    .put("status", visited(p.optString("employee_id"), customer, date))
                    .put("plan_date", TradeData.appDate(date))
                    .put("employee_name", TradeData.name("users", p.optString("employee_id"), "name"));
            (customer[0].equals("distributor") ? distributors : retailers).put(out);
        }
        return new JSONObject().put("distributors", distributors).put("retailers", retailers);
    }
}
