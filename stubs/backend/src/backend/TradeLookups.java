/* Backend replacement of the app's server API for runs and tests on this machine (stubs/backend): the current stage, next step, primary category and product lists. */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The id/name lists the distributor and retailer forms fill their spinners from: current-stages,
 * next-steps, primary-categories and other-products. Each answers {"data":[{"id","name"}, ...]}.
 */
final class TradeLookups {

    private TradeLookups() {
    }

    static void register() {
        Backend.get("/current-stages", list("current_stages"));
        Backend.get("/next-steps", list("next_steps"));
        Backend.get("/primary-categories", list("primary_categories"));
        Backend.get("/other-products", list("other_products"));
    }

    private static Handler list(final String table) {
        return call -> {
            call.user();
            JSONArray out = new JSONArray();
            for (JSONObject row : TradeData.all(table))
                out.put(new JSONObject().put("id", row.opt("id")).put("name", row.opt("name")));
            return out;
        };
    }
}
