/* Backend replacement of the app's server API for runs and tests on this machine (stubs/backend): the plumber workshop routes. */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plumber workshops (PWS) held at retailers: the day's list, one retailer's workshop of a day, the
 * ageing report (days since each retailer's last workshop), and recording / updating a workshop
 * with its photos, expense bills and attendees (influencers).
 * <p>
 * A workshop row: id, retailer_id, workshop_date (yyyy-MM-dd), category, employee_id, expense,
 * workshop_image, workshop_image_2 (URLs), expense_details {food|hall|gift|equipments|miscellaneous:
 * {value, image}}, influencers [{name, mobile, class, type}]. Uploaded files are kept in the table
 * workshop_files (workshop_id, field, data as base64) and named by a URL of this server.
 */
final class TradeWorkshops {

    static final String[] EXPENSES = {"food", "hall", "gift", "equipments", "miscellaneous"};
    static final String FILE_URL = "https://api.example/api/android/v/1.0/workshops/";

    private TradeWorkshops() {
    }

    static void register() {
        Backend.get("/workshops", TradeWorkshops::list);
        Backend.get("/workshops/ageing", TradeWorkshops::ageing);
        Backend.get("/workshops/show", nested(TradeWorkshops::show));
        Backend.post("/workshops/store", nested(TradeWorkshops::store));
        Backend.post("/workshops/{id}/update", nested(TradeWorkshops::replace));
        Handler patch = TradeWorkshops::patch;
        Backend.get("/workshops/{id}/update", patch);
        Backend.get("/mdo/workshops/{id}/update", patch);
        Backend.get("/workshops/{id}/images/{field}", TradeWorkshops::file);
    }

    /** GET workshops/{id}/images/{field}: the stored file of that field (the URL the rows hold). */
    private static Reply file(Call call) throws Exception {
        for (JSONObject f : Store.where("workshop_files", "workshop_id", call.path("id")))
            if (call.path("field").equals(f.optString("field"))) {
                byte[] bytes = Base64.getDecoder().decode(f.optString("data"));
                String type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(bytes));
                return Reply.raw(200, type == null ? "application/octet-stream" : type, bytes);
            }
        return Reply.raw(404, "text/plain", "No such image".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The record-workshop screen reads a refusal of these calls under data.error (the other one
     * under error), so the fail envelope carries both.
     */
    private static Handler nested(final Handler handler) {
        return call -> {
            try {
                return handler.handle(call);
            } catch (Fail fail) {
                JSONObject error = new JSONObject().put("messages", new JSONArray().put(fail.getMessage()));
                return Reply.fail(fail.getMessage()).put("data", new JSONObject().put("error", error));
            }
        };
    }

    /** GET workshops: the workshops of a day recorded by the scope's users. */
    private static Object list(Call call) throws Exception {
        Set<String> users = TradeData.scope(call);
        String date = TradeData.isoDate(call, "workshop_date");
        List<String> categories = TradeData.categories(call.param("category"));
        JSONArray out = new JSONArray();
        for (JSONObject w : TradeData.whereIn("workshops", "employee_id", users)) {
            if (!date.equals(w.optString("workshop_date")) || !categories.contains(w.optString("category")))
                continue;
            JSONArray influencers = w.optJSONArray("influencers");
            out.put(new JSONObject()
                    .put("id", w.opt("id"))
                    .put("retailer_id", w.opt("retailer_id"))
                    .put("firm_name", TradeData.name("retailers", w.optString("retailer_id"), "firm_name"))
                    .put("workshop_date", TradeData.appDate(date))
                    .put("category", w.opt("category"))
                    .put("plumbers_count", influencers == null ? 0 : influencers.length()));
        }
        return new JSONObject().put("workshops", out);
    }

    /** A retailer the caller's team looks after in one of the categories. */
    private static JSONObject retailer(Call call, List<String> categories) throws Fail {
        JSONObject retailer = TradeData.must(call, "retailers", "retailer_id");
        if (!TradeData.customerInScope(retailer, TradeData.ids(Store.team(call.user())), categories))
            throw new Fail("The selected retailer id is invalid.");
        return retailer;
    }

    private static JSONObject find(String retailerId, String date, List<String> categories) {
        for (JSONObject w : Store.where("workshops", "retailer_id", retailerId))
            if (date.equals(w.optString("workshop_date")) && categories.contains(w.optString("category")))
                return w;
        return null;
    }

    /** GET workshops/show: the workshop of a retailer on a day, or {"workshops":[]} if none. */
    private static Object show(Call call) throws Exception {
        call.user();
        List<String> categories = TradeData.categories(call.param("category"));
        JSONObject retailer = retailer(call, categories);
        String date = TradeData.isoDate(call, "workshop_date");
        JSONObject w = find(retailer.optString("id"), date, categories);
        if (w == null)
            return new JSONObject().put("workshops", new JSONArray()).put("id", "");
        JSONObject details = new JSONObject();
        JSONObject stored = w.optJSONObject("expense_details");
        for (String e : EXPENSES) {
            JSONObject part = stored == null ? null : stored.optJSONObject(e);
            boolean filled = part != null && !part.isNull("value");
            details.put(e, new JSONObject()
                    .put("filled", filled)
                    .put("value", filled ? part.opt("value") : JSONObject.NULL)
                    .put("image", filled ? part.opt("image") : JSONObject.NULL));
        }
        JSONArray influencers = new JSONArray();
        JSONArray people = w.optJSONArray("influencers");
        for (int i = 0; people != null && i < people.length(); i++) {
            JSONObject p = people.getJSONObject(i);
            influencers.put(new JSONObject().put("name", p.opt("name")).put("mobile", p.opt("mobile"))
                    .put("class", p.opt("class")).put("type", p.opt("type")));
        }
        return new JSONObject()
                .put("id", w.opt("id"))
                .put("retailer_id", w.opt("retailer_id"))
                .put("firm_name", retailer.opt("firm_name"))
                .put("workshop_date", TradeData.appDate(w.optString("workshop_date")))
                .put("category", w.opt("category"))
                .put("workshop_image", w.opt("workshop_image"))
                .put("workshop_image_2", w.has("workshop_image_2") ? w.opt("workshop_image_2") : JSONObject.NULL)
                .put("expense", w.isNull("expense") ? JSONObject.NULL : String.valueOf(TradeData.plain(w.optDouble("expense", 0))))
                .put("expense_details", details)
                .put("influencers", influencers);
    }

    /** The one category a workshop is recorded for. */
    private static String category(Call call) throws Fail {
        String category = call.param("category");
        if (category == null || category.trim().isEmpty())
            throw new Fail("The category field is required.");
        if (!TradeData.CATEGORIES.contains(category.trim().toLowerCase()))
            throw new Fail("The selected category is invalid.");
        return category.trim().toLowerCase();
    }

    /** POST workshops/store (multipart): records a new workshop. */
    private static Object store(Call call) throws Exception {
        JSONObject user = call.user();
        String category = category(call);
        List<String> categories = new ArrayList<>();
        categories.add(category);
        JSONObject retailer = retailer(call, categories);
        String date = TradeData.isoDate(call, "workshop_date");
        if (find(retailer.optString("id"), date, categories) != null)
            throw new Fail("A workshop is already recorded for this retailer on this date.");
        if (!call.files().containsKey("workshop_image") && !given(call.param("workshop_image")))
            throw new Fail("The workshop image field is required.");
        List<JSONObject> influencers = influencers(call);
        Double expense = TradeData.number(call, "expense");
        checkBills(call, null);

        JSONObject w = new JSONObject()
                .put("retailer_id", retailer.opt("id"))
                .put("workshop_date", date)
                .put("category", category)
                .put("employee_id", user.opt("id"));
        TradeData.insert("workshops", w);
        String id = w.optString("id");
        w.put("workshop_image", image(call, id, "workshop_image", null));
        w.put("workshop_image_2", image(call, id, "workshop_image_2", null));
        w.put("expense_details", expenses(call, id, null));
        w.put("expense", expense != null ? TradeData.plain(expense) : total(w.getJSONObject("expense_details")));
        JSONArray list = new JSONArray();
        for (JSONObject p : influencers)
            list.put(p);
        w.put("influencers", list);
        return new JSONObject().put("id", w.opt("id"));
    }

    /** A workshop of the path id that the caller's team may change. */
    private static JSONObject workshop(Call call) throws Fail {
        JSONObject w = Store.byId("workshops", call.path("id"));
        Set<String> team = TradeData.ids(Store.team(call.user()));
        if (w == null)
            throw new Fail("The selected workshop is invalid.");
        JSONObject retailer = Store.byId("retailers", w.optString("retailer_id"));
        List<String> categories = new ArrayList<>();
        categories.add(w.optString("category"));
        if (!team.contains(w.optString("employee_id"))
                && (retailer == null || !TradeData.customerInScope(retailer, team, categories)))
            throw new Fail("The selected workshop is invalid.");
        return w;
    }

    /** POST workshops/{id}/update (multipart): the whole form again; replaces what it carries. */
    private static Object replace(Call call) throws Exception {
        JSONObject w = workshop(call);
        String id = w.optString("id");
        String date = TradeData.optIsoDate(call, "workshop_date");
        if (date != null && !date.equals(w.optString("workshop_date"))) {
            List<String> categories = new ArrayList<>();
            categories.add(w.optString("category"));
            if (find(w.optString("retailer_id"), date, categories) != null)
                throw new Fail("A workshop is already recorded for this retailer on this date.");
        }
        List<JSONObject> influencers = influencers(call);
        Double expense = TradeData.number(call, "expense");
        checkBills(call, w.optJSONObject("expense_details"));
        if (date != null)
            w.put("workshop_date", date);
        w.put("workshop_image", image(call, id, "workshop_image", TradeData.text(w, "workshop_image")));
        w.put("workshop_image_2", image(call, id, "workshop_image_2", TradeData.text(w, "workshop_image_2")));
        w.put("expense_details", expenses(call, id, w.optJSONObject("expense_details")));
        w.put("expense", expense != null ? TradeData.plain(expense) : total(w.getJSONObject("expense_details")));
        if (!influencers.isEmpty()) {
            JSONArray list = new JSONArray();
            for (JSONObject p : influencers)
                list.put(p);
            w.put("influencers", list);
        }
        return new JSONObject().put("id", w.opt("id"));
    }

    /** GET (_method PATCH) workshops/{id}/update: adds the new attendees, sets the expense. */
    private static Object patch(Call call) throws Exception {
        JSONObject w = workshop(call);
        List<JSONObject> influencers = influencers(call);
        String expense = call.param("expense");
        if (expense != null && !expense.trim().isEmpty() && !expense.equals("N/A"))
            w.put("expense", TradeData.plain(TradeData.number(call, "expense")));
        JSONArray list = w.optJSONArray("influencers");
        if (list == null) {
            list = new JSONArray();
            w.put("influencers", list);
        }
        for (JSONObject p : influencers) {
            boolean known = false;
            for (int i = 0; i < list.length(); i++)
                if (p.optString("mobile").equals(list.getJSONObject(i).optString("mobile")))
                    known = true;
            if (!known)
                list.put(p);
        }
        return new JSONObject().put("id", w.opt("id"));
    }

    /** influencers[i][name|mobile|class|type]; name and mobile required for each. */
    private static List<JSONObject> influencers(Call call) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        List<Map<String, String>> sent = call.objects("influencers");
        for (int i = 0; i < sent.size(); i++) {
            Map<String, String> p = sent.get(i);
            for (String key : new String[]{"name", "mobile"})
                if (!given(p.get(key)))
                    throw new Fail("The influencers." + i + "." + key + " field is required.");
            out.add(new JSONObject()
                    .put("name", p.get("name").trim())
                    .put("mobile", p.get("mobile").trim())
                    .put("class", TradeData.nul(p.get("class")))
                    .put("type", p.get("type") == null ? JSONObject.NULL : p.get("type").toLowerCase()));
        }
        return out;
    }

    private static boolean given(String value) {
        return value != null && !value.trim().isEmpty() && !value.equals("N/A") && !value.equals("null");
    }

    /**
     * The URL of an image field: an uploaded file is kept and named by a new URL; a text field
     * (the stored URL sent back unchanged) is kept as it is; otherwise the old value.
     */
    private static Object image(Call call, String workshopId, String field, String old) throws Exception {
        byte[] bytes = call.files().get(field);
        if (bytes != null && bytes.length > 0) {
            JSONObject file = null;
            for (JSONObject f : Store.where("workshop_files", "workshop_id", workshopId))
                if (field.equals(f.optString("field")))
                    file = f;
            if (file == null) {
                file = new JSONObject().put("workshop_id", Long.parseLong(workshopId)).put("field", field);
                TradeData.insert("workshop_files", file);
            }
            file.put("data", Base64.getEncoder().encodeToString(bytes));
            file.put("version", file.optInt("version", 0) + 1);
            return FILE_URL + workshopId + "/images/" + field + "?v=" + file.optInt("version");
        }
        String text = call.param(field);
        if (given(text))
            return text.trim();
        return TradeData.nul(old);
    }

    /** The expense categories the call carries (<name>_value with <name>_bill). */
    private static JSONObject expenses(Call call, String workshopId, JSONObject old) throws Exception {
        JSONObject out = new JSONObject();
        for (String e : EXPENSES) {
            Double value = TradeData.number(call, e + "_value");
            if (value == null)
                continue;
            JSONObject before = old == null ? null : old.optJSONObject(e);
            Object image = image(call, workshopId, e + "_bill", before == null ? null : TradeData.text(before, "image"));
            if (image == JSONObject.NULL)
                throw new Fail("The " + e + " bill field is required.");
            out.put(e, new JSONObject().put("value", TradeData.plain(value)).put("image", image));
        }
        return out;
    }

    /** Each expense value sent needs its bill (a file, the stored URL, or one stored before). */
    private static void checkBills(Call call, JSONObject old) throws Fail {
        for (String e : EXPENSES) {
            if (TradeData.number(call, e + "_value") == null)
                continue;
            JSONObject before = old == null ? null : old.optJSONObject(e);
            if (!call.files().containsKey(e + "_bill") && !given(call.param(e + "_bill"))
                    && (before == null || TradeData.text(before, "image") == null))
                throw new Fail("The " + e + " bill field is required.");
        }
    }

    private static Object total(JSONObject details) {
        double sum = 0;
        for (String e : EXPENSES) {
            JSONObject part = details.optJSONObject(e);
            if (part != null)
                sum += part.optDouble("value", 0);
        }
        return TradeData.plain(sum);
    }

    /**
     * GET workshops/ageing: each existing (converted) retailer the scope looks after, in the
     * caller's categories, by days since its last workshop: green under 30, yellow 30-60, red over
     * 60, grey none.
     */
    private static Object ageing(Call call) throws Exception {
        JSONObject user = call.user();
        Set<String> users = TradeData.scope(call);
        List<String> categories = TradeData.categoriesOf(user);
        List<JSONObject> green = new ArrayList<>(), yellow = new ArrayList<>(), red = new ArrayList<>(),
                grey = new ArrayList<>();
        for (JSONObject r : TradeData.all("retailers")) {
            String distributorId = null;
            boolean existing = false;
            for (String c : categories) {
                JSONObject part = r.optJSONObject(c);
                if (part != null && users.contains(part.optString("employee_id"))
                        && "converted".equals(part.optString("status"))) {
                    existing = true;
                    if (distributorId == null)
                        distributorId = TradeData.text(part, "distributor_id");
                }
            }
            if (!existing)
                continue;
            String last = null;
            for (JSONObject w : Store.where("workshops", "retailer_id", r.optString("id")))
                if (categories.contains(w.optString("category")) && w.optString("workshop_date").compareTo(Store.today()) <= 0
                        && (last == null || w.optString("workshop_date").compareTo(last) > 0))
                    last = w.optString("workshop_date");
            JSONObject row = new JSONObject()
                    .put("retailer_id", r.opt("id"))
                    .put("retailer_name", r.opt("firm_name"))
                    .put("distributor_name", distributorId == null ? JSONObject.NULL
                            : TradeData.name("distributors", distributorId, "firm_name"))
                    .put("workshop_date", TradeData.appDate(last))
                    .put("sort", last == null ? "" : last);
            if (last == null)
                grey.add(row);
            else if (TradeData.daysSince(last) < 30)
                green.add(row);
            else if (TradeData.daysSince(last) <= 60)
                yellow.add(row);
            else
                red.add(row);
        }
        return new JSONObject().put("green", sorted(green)).put("yellow", sorted(yellow))
                .put("red", sorted(red)).put("grey", sorted(grey));
    }

    /** Oldest workshop first (then by retailer name), without the sort key. */
    private static JSONArray sorted(List<JSONObject> rows) {
        Collections.sort(rows, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                int c = a.optString("sort").compareTo(b.optString("sort"));
                return c != 0 ? c : a.optString("retailer_name").compareToIgnoreCase(b.optString("retailer_name"));
            }
        });
        JSONArray out = new JSONArray();
        for (JSONObject r : rows) {
            r.remove("sort");
            out.put(r);
        }
        return out;
    }
}
