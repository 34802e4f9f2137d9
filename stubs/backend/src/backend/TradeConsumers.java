/* Backend replacement of the app's server API for runs and tests on this machine (stubs/backend): the plumber and painter routes. */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Plumbers (pipes) and painters (putty): the lists of the caller's team and one person's details.
 * Sales are the tertiary rows of the sales table that name the person (plumber_id / painter_id);
 * workshops attended are the workshops whose influencers carry the person's mobile.
 */
final class TradeConsumers {

    private TradeConsumers() {
    }

    static void register() {
        Backend.get("/plumbers", call -> new JSONObject().put("plumbers", list(call, "plumbers", "plumber_id")));
        Backend.get("/painters", call -> new JSONObject().put("painters", list(call, "painters", "painter_id")));
        Backend.get("/plumbers/{id}", call -> plumber(visible(call, "plumbers", "plumber")));
        Backend.get("/painters/{id}", call -> painter(visible(call, "painters", "painter")));
    }

    /** The rows the caller's team looks after, with their sales (both lists use plumber_sale). */
    private static JSONArray list(Call call, String table, String saleKey) throws Exception {
        Set<String> users = TradeData.scope(call);
        JSONArray out = new JSONArray();
        for (JSONObject p : TradeData.whereIn(table, "employee_id", users)) {
            out.put(new JSONObject()
                    .put("id", p.opt("id"))
                    .put("name", p.opt("name"))
                    .put("mobile", p.opt("mobile"))
                    .put("plumber_sale", sales(saleKey, p.optString("id")))
                    .put("category", table.equals("plumbers") ? p.opt("category") : p.opt("class"))
                    .put("class", p.opt("class")));
        }
        return out;
    }

    /** The row of the path id, if the caller's team looks after it. */
    private static JSONObject visible(Call call, String table, String what) throws Fail {
        Set<String> users = TradeData.scope(call);
        JSONObject row = Store.byId(table, call.path("id"));
        if (row == null || !users.contains(row.optString("employee_id")))
            throw new Fail("The selected " + what + " is invalid.");
        return row;
    }

    /** Sum of the person's tertiary sales (plumbers: INR lakhs; painters: MT, as the app labels it). */
    private static Object sales(String key, String id) {
        double sum = 0;
        for (JSONObject s : Store.where("sales", key, id))
            if ("tertiary".equals(s.optString("kind")))
                sum += s.optDouble(key.equals("painter_id") ? "weight" : "amount", 0);
        return TradeData.plain(sum);
    }

    /** The latest tertiary sale of the person, or null. */
    private static JSONObject lastSale(String key, String id) {
        JSONObject last = null;
        for (JSONObject s : Store.where("sales", key, id))
            if ("tertiary".equals(s.optString("kind"))
                    && (last == null || s.optString("date").compareTo(last.optString("date")) > 0))
                last = s;
        return last;
    }

    /** Workshops whose influencers include the mobile, latest first not guaranteed. */
    private static List<JSONObject> workshopsOf(String mobile) {
        List<JSONObject> found = new java.util.ArrayList<>();
        if (mobile == null || mobile.isEmpty())
            return found;
        for (JSONObject w : TradeData.all("workshops")) {
            JSONArray inf = w.optJSONArray("influencers");
            for (int i = 0; inf != null && i < inf.length(); i++) {
                JSONObject person = inf.optJSONObject(i);
                if (person != null && mobile.equals(person.optString("mobile"))) {
                    found.add(w);
                    break;
                }
            }
        }
        return found;
    }

    private static JSONObject plumber(JSONObject p) throws Exception {
        String id = p.optString("id");
        Set<String> retailers = new LinkedHashSet<>();
        if (!p.isNull("retailer_id"))
            retailers.add(p.optString("retailer_id"));
        for (JSONObject s : Store.where("sales", "plumber_id", id))
            if ("tertiary".equals(s.optString("kind")) && !s.isNull("retailer_id"))
                retailers.add(s.optString("retailer_id"));

        int codes = 0;
        String lastRedeem = null;
        for (JSONObject r : Store.where("redemptions", "plumber_id", id)) {
            codes += r.optInt("codes", 1);
            String d = TradeData.text(r, "date");
            if (d != null && (lastRedeem == null || d.compareTo(lastRedeem) > 0))
                lastRedeem = d;
        }
        JSONObject last = lastSale("plumber_id", id);
        Object lastFrom = JSONObject.NULL;
        if (last != null && !last.isNull("retailer_id"))
            lastFrom = TradeData.name("retailers", last.optString("retailer_id"), "firm_name");
        else if (last != null && !last.isNull("distributor_id"))
            lastFrom = TradeData.name("distributors", last.optString("distributor_id"), "firm_name");

        return new JSONObject()
                .put("id", p.opt("id"))
                .put("name", p.opt("name"))
                .put("mobile", p.opt("mobile"))
                .put("class", p.opt("class"))
                .put("plumber_sale", sales("plumber_id", id))
                .put("last_redeem_date", TradeData.appDate(lastRedeem))
                .put("retailers_count", retailers.size())
                .put("workshops_count", workshopsOf(p.optString("mobile")).size())
                .put("total_redemptions", codes)
                .put("last_purchased_from", lastFrom);
    }

    private static JSONObject painter(JSONObject p) throws Exception {
        JSONObject lastWorkshop = null;
        for (JSONObject w : workshopsOf(p.optString("mobile")))
            if (lastWorkshop == null || w.optString("workshop_date").compareTo(lastWorkshop.optString("workshop_date")) > 0)
                lastWorkshop = w;
        JSONObject distributor = Store.byId("distributors", TradeData.text(p, "distributor_id"));
        Object state = JSONObject.NULL, city = JSONObject.NULL;
        if (distributor != null) {
            state = TradeData.name("states", distributor.optString("state_id"), "name");
            city = TradeData.name("cities", distributor.optString("city_id"), "name");
        }
        return new JSONObject()
                .put("id", p.opt("id"))
                .put("name", p.opt("name"))
                .put("mobile", p.opt("mobile"))
                .put("category", p.opt("class"))
                .put("source", p.opt("source"))
                .put("last_pws_attended_retailer", lastWorkshop == null ? JSONObject.NULL
                        : TradeData.name("retailers", lastWorkshop.optString("retailer_id"), "firm_name"))
                .put("distributor_name", distributor == null ? JSONObject.NULL : distributor.opt("firm_name"))
                .put("distributor_state", state)
                .put("distributor_city", city)
                .put("employee_mapped_to", TradeData.name("users", p.optString("employee_id"), "name"));
    }
}
