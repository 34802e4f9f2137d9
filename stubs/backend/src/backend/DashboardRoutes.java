/* Backend replacement of the app's server API for runs and tests on this machine (stubs/backend): the dashboard routes. */
package backend;

import org.json.JSONObject;

import java.util.Calendar;
import java.util.Set;

/**
 * The dashboard tabs (finance, customer, operation) for pipes and, under /putty, for putty. Each
 * figure is summed over the period (time_frame mtd/qtd/ytd or from_date..to_date), the caller's
 * team narrowed by the hierarchy ids, and the customers in state_id / city_id[].
 */
final class DashboardRoutes {

    private DashboardRoutes() {
    }

    static void register() {
        Backend.get("/dashboards/finance", call -> finance(call, "pipes"));
        Backend.get("/dashboards/putty/finance", call -> finance(call, "putty"));
        Backend.get("/dashboards/customer", call -> customer(call, "pipes"));
        Backend.get("/dashboards/putty/customer", call -> customer(call, "putty"));
        Backend.get("/dashboards/operation", call -> operation(call, "pipes"));
        Backend.get("/dashboards/putty/operations", call -> operation(call, "putty"));
    }

    /** The customer a sale row belongs to for the place filter: the buyer, else the seller. */
    private static JSONObject customerOf(JSONObject sale) {
        if (!sale.optString("kind").equals("primary") && !sale.isNull("retailer_id"))
            return Store.byId("retailers", sale.optString("retailer_id"));
        return Store.byId("distributors", sale.optString("distributor_id"));
    }

    private static String typeOf(JSONObject sale, String category) {
        JSONObject d = Store.byId("distributors", sale.optString("distributor_id"));
        JSONObject part = d == null ? null : d.optJSONObject(category);
        return part == null ? "" : part.optString("type");
    }

    private static boolean project(String type) {
        return type.equals("builder") || type.equals("customer");
    }

    private static Object finance(Call call, final String category) throws Exception {
        Figures p = Figures.period(call);
        Set<String> team = Rows.ids(Store.scopeUsers(call));
        final Figures.Rule place = Figures.place(call);
        Figures.Rule here = sale -> place.test(customerOf(sale));
        Figures.Rule channel = sale -> place.test(customerOf(sale)) && !project(typeOf(sale, category));
        Figures.Rule b2b = sale -> place.test(customerOf(sale)) && project(typeOf(sale, category));
        boolean putty = category.equals("putty");
        // Putty's channel figures are in MT, pipes' in INR lakhs (the screen's units).
        String measure = putty ? "weight" : "amount";
        JSONObject data = new JSONObject()
                .put("secondary_sales", new JSONObject()
                        .put("target", p.target("secondary", category, team, "value"))
                        .put("actual", p.sales("secondary", category, team, here, "amount")))
                .put("distributor_sales", p.sales("primary", category, team, channel, measure))
                .put("trade_sales", p.sales("secondary", category, team, here, measure))
                .put("b2b_sales", p.sales("primary", category, team, b2b, measure));
        if (!putty) {
            data.put("primary_sales", new JSONObject()
                    .put("actual", p.sales("primary", category, team, here, "amount"))
                    .put("target", p.target("primary", category, team, "value")));
            data.put("tertiary_sales", new JSONObject()
                    .put("target", p.target("tertiary", category, team, "value"))
                    .put("actual", p.sales("tertiary", category, team, here, "amount")));
            double pipes = p.sales("primary", category, team, sale -> place.test(customerOf(sale)) && !"fittings".equals(sale.optString("line")), "amount");
            double fittings = p.sales("primary", category, team, sale -> place.test(customerOf(sale)) && "fittings".equals(sale.optString("line")), "amount");
            data.put("pipes_fitting_ratio", pipes > 0 ? Rows.round(fittings / pipes) : 0);
        } else {
            data.put("primary_sales", new JSONObject()
                    .put("amount", new JSONObject()
                            .put("actual", p.sales("primary", category, team, here, "amount"))
                            .put("target", p.target("primary", category, team, "value")))
                    .put("weight", new JSONObject()
                            .put("actual", p.sales("primary", category, team, here, "weight"))
                            .put("target", p.target("primary", category, team, "weight"))));
            data.put("tertiary_sales", new JSONObject()
                    .put("target", p.target("tertiary", category, team, "value"))
                    .put("actual", new JSONObject()
                            .put("distributor", p.sales("tertiary", category, team, sale -> place.test(customerOf(sale)) && sale.isNull("painter_id"), "amount"))
                            .put("painter", p.sales("tertiary", category, team, sale -> place.test(customerOf(sale)) && !sale.isNull("painter_id"), "amount"))));
            // Share (percent of primary weight) of each pack size.
            double total = p.sales("primary", category, team, here, "weight");
            JSONObject ratio = new JSONObject();
            for (final String sku : new String[]{"one", "five", "twenty", "fourty"}) {
                double w = p.sales("primary", category, team, sale -> place.test(customerOf(sale)) && sku.equals(sale.optString("sku")), "weight");
                ratio.put(sku, total > 0 ? (int) Math.round(w * 100 / total) : 0);
            }
            data.put("sku_ratio", ratio);
        }
        return data;
    }

    private static Object customer(Call call, String category) throws Exception {
        Figures p = Figures.period(call);
        Set<String> team = Rows.ids(Store.scopeUsers(call));
        Figures.Rule place = Figures.place(call);
        int[] existing = new int[4], added = new int[4];
        for (JSONObject d : Figures.customers("distributors", category, team)) {
            JSONObject part = d.getJSONObject(category);
            if (!part.optString("status").equals("converted") || !place.test(d))
                continue;
            int k = project(part.optString("type")) ? 1 : 0;
            existing[k]++;
            if (p.contains(Rows.dateOf(part, "converted_on")))
                added[k]++;
        }
        for (JSONObject r : Figures.customers("retailers", category, team)) {
            JSONObject part = r.getJSONObject(category);
            if (!part.optString("status").equals("converted") || !place.test(r))
                continue;
            existing[2]++;
            if (p.contains(Rows.dateOf(part, "converted_on")))
                added[2]++;
        }
        for (JSONObject m : Store.rows(category.equals("pipes") ? "plumbers" : "painters")) {
            if (!team.contains(m.optString("employee_id")) || (m.has("state_id") && !place.test(m)))
                continue;
            existing[3]++;
            if (p.contains(Rows.dateOf(m, "created_on")))
                added[3]++;
        }
        // Unpaid invoices of the team's distributors by age today.
        int[] age = new int[3];
        String today = Store.today();
        for (JSONObject o : Store.rows("outstandings")) {
            JSONObject d = Store.byId("distributors", o.optString("distributor_id"));
            JSONObject part = d == null ? null : d.optJSONObject(category);
            if (o.optBoolean("paid") || !category.equals(o.optString("category")) || part == null
                    || !team.contains(part.optString("employee_id")) || !place.test(d))
                continue;
            long days = days(Rows.dateOf(o, "invoice_date"), today);
            age[days < 30 ? 0 : days <= 60 ? 1 : 2]++;
        }
        return new JSONObject()
                .put("existing", counts(existing))
                .put("added", counts(added))
                .put("out_standing", new JSONObject().put("less_than_30", age[0]).put("_60", age[1]).put("greater_than_60", age[2]));
    }

    private static JSONObject counts(int[] n) throws Exception {
        return new JSONObject().put("channel_distributors", n[0]).put("project_distributors", n[1])
                .put("retailers", n[2]).put("plumbers", n[3]);
    }

    private static Object operation(Call call, String category) throws Exception {
        Figures p = Figures.period(call);
        Set<String> team = Rows.ids(Store.scopeUsers(call));
        Figures.Rule place = Figures.place(call);
        int workshops = 0, inWorkshops = 0;
        for (JSONObject w : Store.rows("workshops")) {
            if ((!w.isNull("category") && !category.equals(w.optString("category"))) || !team.contains(w.optString("employee_id"))
                    || !p.contains(Rows.dateOf(w, "workshop_date")) || !place.test(Store.byId("retailers", w.optString("retailer_id"))))
                continue;
            workshops++;
            inWorkshops += Figures.count(w.optJSONArray("influencers"));
        }
        int meets = 0, inMeets = 0;
        for (JSONObject m : Store.rows("plumber_meets"))
            if (category.equals(m.optString("category")) && team.contains(m.optString("employee_id")) && p.contains(Rows.dateOf(m, "date"))) {
                meets++;
                inMeets += m.optInt("attended");
            }
        int[] existing = new int[2], prospective = new int[2];
        for (JSONObject r : Figures.customers("retailers", category, team)) {
            String status = r.getJSONObject(category).optString("status");
            if (status.equals("dropped") || !place.test(r))
                continue;
            int[] n = status.equals("converted") ? existing : prospective;
            n[0]++;
            if (p.visited("retailer", r.optString("id")))
                n[1]++;
        }
        int boards = 0;
        for (JSONObject b : Store.rows("shop_boards"))
            if (category.equals(b.optString("category")) && team.contains(b.optString("employee_id"))
                    && p.contains(Rows.dateOf(b, "date")) && place.test(Store.byId("retailers", b.optString("retailer_id"))))
                boards++;
        return new JSONObject()
                .put("pws", new JSONObject().put("actual", workshops).put("target", p.target("pws", category, team, "value")))
                .put("pm", new JSONObject().put("actual", meets).put("target", p.target("pm", category, team, "value")))
                .put("existing_retailers", new JSONObject().put("mapped", existing[0]).put("visited", existing[1]))
                .put("prospective_retailers", new JSONObject().put("mapped", prospective[0]).put("visited", prospective[1]))
                .put("shop_boards", new JSONObject().put("actual", boards).put("target", p.target("shop_boards", category, team, "value")))
                .put("plumbers_in_pws", new JSONObject().put("attended", inWorkshops))
                .put("plumbers_in_pm", new JSONObject().put("attended", inMeets));
    }

    private static long days(String from, String to) {
        if (from == null)
            return 0;
        Calendar a = Calendar.getInstance(), b = Calendar.getInstance();
        a.clear();
        b.clear();
        a.set(Integer.parseInt(from.substring(0, 4)), Integer.parseInt(from.substring(5, 7)) - 1, Integer.parseInt(from.substring(8, 10)));
        b.set(Integer.parseInt(to.substring(0, 4)), Integer.parseInt(to.substring(5, 7)) - 1, Integer.parseInt(to.substring(8, 10)));
        return Math.round((b.getTimeInMillis() - a.getTimeInMillis()) / 86400000.0);
    }
}
