/* Backend replacement of the app's server API for runs and tests on this machine (stubs/backend): periods and the sums of sales, targets and visits. */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A period (from..to, yyyy-MM-dd, both inclusive) and the sums over it that the dashboards, the
 * customer details, the rank and the people screen are computed from: sales, targets, visits.
 */
final class Figures {

    final String from;
    final String to;

    Figures(String from, String to) {
        this.from = from;
        this.to = to;
    }

    /** The period a dashboard asks for: from_date/to_date when sent, else time_frame (mtd by default). */
    static Figures period(Call call) throws Fail {
        String from = Rows.iso(call.param("from_date"), "from_date");
        String to = Rows.iso(call.param("to_date"), "to_date");
        if (from != null || to != null) {
            if (to == null)
                to = Store.today();
            if (from == null)
                from = to.substring(0, 8) + "01";
            if (from.compareTo(to) > 0)
                throw new Fail("The to date must be a date after or equal to from date.");
            return new Figures(from, to);
        }
        String frame = call.param("time_frame");
        return frame(frame == null || frame.isEmpty() ? "mtd" : frame.toLowerCase());
    }

    /** Month, quarter or financial year (from 1 April) to date. */
    static Figures frame(String frame) throws Fail {
        String today = Store.today();
        int year = Integer.parseInt(today.substring(0, 4));
        int month = Integer.parseInt(today.substring(5, 7));
        if (frame.equals("mtd"))
            return new Figures(today.substring(0, 8) + "01", today);
        if (frame.equals("qtd")) {
            int first = month - (month - 1) % 3;
            return new Figures(String.format("%04d-%02d-01", year, first), today);
        }
        if (frame.equals("ytd"))
            return new Figures(String.format("%04d-04-01", month >= 4 ? year : year - 1), today);
        throw new Fail("The selected time frame is invalid.");
    }

    /** The same days one month earlier (for trends). */
    Figures monthBefore() {
        return new Figures(shift(from), shift(to));
    }

    private static String shift(String date) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(5, 7)) - 1,
                Integer.parseInt(date.substring(8, 10)));
        c.add(Calendar.MONTH, -1);
        return String.format("%04d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    boolean contains(String date) {
        return date != null && date.compareTo(from) >= 0 && date.compareTo(to) <= 0;
    }

    /** The months (yyyy-MM) the period touches. */
    List<String> months() {
        List<String> months = new ArrayList<>();
        int y = Integer.parseInt(from.substring(0, 4)), m = Integer.parseInt(from.substring(5, 7));
        String last = to.substring(0, 7);
        while (true) {
            String month = String.format("%04d-%02d", y, m);
            if (month.compareTo(last) > 0)
                break;
            months.add(month);
            if (++m > 12) {
                m = 1;
                y++;
            }
        }
        return months;
    }

    /** A filter on sale rows besides kind, category, employees and period. */
    interface Rule {
        boolean test(JSONObject row);
    }

    static final Rule ALL = new Rule() {
        @Override
        public boolean test(JSONObject row) {
            return true;
        }
    };

    /** Sum of a field (amount or weight) of the sales of a kind in this period. */
    double sales(String kind, String category, Set<String> employees, Rule rule, String field) {
        double sum = 0;
        for (JSONObject s : Store.rows("sales"))
            if (kind.equals(s.optString("kind")) && category.equals(s.optString("category"))
                    && (employees == null || employees.contains(s.optString("employee_id")))
                    && contains(Rows.dateOf(s, "date")) && rule.test(s))
                sum += s.optDouble(field, 0);
        return Rows.round(sum);
    }

    /** Sum of the monthly targets (value or weight) of the employees for the months of this period. */
    double target(String kind, String category, Set<String> employees, String field) {
        List<String> months = months();
        double sum = 0;
        for (JSONObject t : Store.rows("targets"))
            if (kind.equals(t.optString("kind")) && category.equals(t.optString("category"))
                    && !t.isNull("employee_id") && employees.contains(t.optString("employee_id"))
                    && months.contains(t.optString("month")))
                sum += t.optDouble(field, 0);
        return Rows.round(sum);
    }

    /** The dates a customer was visited: geofence visits (trip_visits) and recorded visits (visits). */
    static List<String> visitDates(String type, String id) {
        List<String> dates = new ArrayList<>();
        for (JSONObject v : Store.rows("trip_visits"))
            if (type.equals(v.optString("customer_type")) && id.equals(v.optString("customer_id")))
                dates.add(Rows.dateOf(v, "date"));
        for (JSONObject v : Store.rows("visits"))
            if (id.equals(Rows.text(v, type + "_id")))
                dates.add(Rows.dateOf(v, "visit_date"));
        return dates;
    }

    static String lastVisit(String type, String id) {
        String last = null;
        for (String d : visitDates(type, id))
            if (d != null && (last == null || d.compareTo(last) > 0))
                last = d;
        return last;
    }

    boolean visited(String type, String id) {
        for (String d : visitDates(type, id))
            if (contains(d))
                return true;
        return false;
    }

    /** Sales of one customer over the month / quarter to date: {"mtd":x,"qtd":y}. */
    static JSONObject toDate(String kind, String category, final String key, final String id) throws Exception {
        Rule mine = new Rule() {
            @Override
            public boolean test(JSONObject row) {
                return id.equals(Rows.text(row, key));
            }
        };
        return new JSONObject()
                .put("mtd", frame("mtd").sales(kind, category, null, mine, "amount"))
                .put("qtd", frame("qtd").sales(kind, category, null, mine, "amount"));
    }

    /** The ids of the customers of a table in a category that the users look after. */
    static List<JSONObject> customers(String table, String category, Set<String> employees) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject row : Store.rows(table)) {
            JSONObject part = row.optJSONObject(category);
            if (part != null && employees.contains(part.optString("employee_id")))
                found.add(row);
        }
        return found;
    }

    /** Whether a customer row lies in the state_id / city_id[] the dashboard filter sends. */
    static Rule place(Call call) {
        final String state = call.param("state_id");
        final Set<String> cities = new HashSet<>(call.list("city_id"));
        return new Rule() {
            @Override
            public boolean test(JSONObject row) {
                if (row == null)
                    return state == null && cities.isEmpty();
                if (state != null && !state.isEmpty() && !state.equals(row.optString("state_id")))
                    return false;
                return cities.isEmpty() || cities.contains(row.optString("city_id"));
            }
        };
    }

    static int count(JSONArray array) {
        return array == null ? 0 : array.length();
    }
}
