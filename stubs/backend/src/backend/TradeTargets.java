/* Backend replacement of the app's server API for runs and tests on this machine (stubs/backend): the distributor sales-target route. */
package backend;

import org.json.JSONObject;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A distributor's monthly sales target against its sales (mdo/sales-target/show): the targets
 * table's rows with distributor_id (kind primary / secondary, month yyyy-MM) and the sales rows of
 * that distributor in the month, in the categories the caller works in. Shortfall = target -
 * actual (INR lakhs).
 */
final class TradeTargets {

    private TradeTargets() {
    }

    static void register() {
        Backend.get("/mdo/sales-target/show", TradeTargets::show);
    }

    /** "march" (or "3") → 3. */
    private static int month(String value) throws Fail {
        if (value == null || value.trim().isEmpty())
            throw new Fail("The month field is required.");
        String v = value.trim();
        try {
            int m = Integer.parseInt(v);
            if (m >= 1 && m <= 12)
                return m;
        } catch (NumberFormatException ignored) {
        }
        for (Locale locale : new Locale[]{Locale.getDefault(), Locale.ENGLISH}) {
            String[] names = new DateFormatSymbols(locale).getMonths();
            for (int i = 0; i < 12; i++)
                if (names[i].equalsIgnoreCase(v))
                    return i + 1;
        }
        throw new Fail("The selected month is invalid.");
    }

    private static Object show(Call call) throws Exception {
        JSONObject user = call.user();
        JSONObject distributor = TradeData.must(call, "distributors", "distributor_id");
        int month = month(call.param("month"));
        String yearText = call.param("year");
        if (yearText == null || yearText.trim().isEmpty())
            throw new Fail("The year field is required.");
        int year;
        try {
            year = Integer.parseInt(yearText.trim());
        } catch (NumberFormatException e) {
            throw new Fail("The year must be a number.");
        }
        Set<String> team = TradeData.ids(Store.team(user));
        List<String> categories = new ArrayList<>();
        for (String c : TradeData.categoriesOf(user))
            if (distributor.optJSONObject(c) != null)
                categories.add(c);
        if (categories.isEmpty() || !TradeData.customerInScope(distributor, team, categories))
            throw new Fail("The selected distributor id is invalid.");
        String period = String.format(Locale.US, "%04d-%02d", year, month);
        return new JSONObject()
                .put("distributor_id", distributor.opt("id"))
                .put("firm_name", distributor.opt("firm_name"))
                .put("primary_sales", figures(distributor.optString("id"), "primary", period, categories))
                .put("secondary_sales", figures(distributor.optString("id"), "secondary", period, categories));
    }

    private static JSONObject figures(String distributorId, String kind, String period, List<String> categories)
            throws Exception {
        double target = 0, actual = 0;
        for (JSONObject t : Store.where("targets", "distributor_id", distributorId))
            if (kind.equals(t.optString("kind")) && period.equals(t.optString("month"))
                    && categories.contains(t.optString("category")))
                target += t.optDouble("value", 0);
        for (JSONObject s : Store.where("sales", "distributor_id", distributorId))
            if (kind.equals(s.optString("kind")) && s.optString("date").startsWith(period)
                    && categories.contains(s.optString("category")))
                actual += s.optDouble("amount", 0);
        return new JSONObject()
                .put("target", TradeData.plain(target))
                .put("actual", TradeData.plain(actual))
                .put("shortfall", TradeData.plain(target - actual));
    }
}
