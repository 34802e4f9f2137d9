/* Backend replacement of the app's server API for runs and tests on this machine (stubs/backend): the distributor and retailer routes. */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Distributors and retailers: the lists (existing and pipeline, filtered by status[],
 * global_categories[] and the hierarchy ids), details with sales to date, store, update and the
 * marked shop location. A customer deals in pipes and/or putty; each category has its own part
 * (status, employee, potential ...) under the key "pipes" / "putty" of the row.
 */
final class CustomerRoutes {

    private static final List<String> DISTRIBUTOR_STATUS = Arrays.asList("converted", "hot", "warm", "dropped");
    private static final List<String> RETAILER_STATUS = Arrays.asList("converted", "onboarded", "worth_following", "identified", "dropped");
    private static final List<String> TYPES = Arrays.asList("distributor", "wholesaler", "builder", "customer");
    /** Per-category fields of a distributor, as sent by the APD fragments with a "<category>_" prefix. */
    private static final List<String> DISTRIBUTOR_FIELDS = Arrays.asList("type", "status", "current_stage_id", "next_step_id",
            "potential_per_month", "existing_retailers_count", "current_monthly_turnover", "primary_category_id",
            "brands_dealing_in", "remarks");

    private CustomerRoutes() {
    }

    /** The screens that store, update or mark a location read refusals as a 422 body. */
    private interface Write {
        Object run(Call call) throws Exception;
    }

    private static Handler write(final Write write) {
        return call -> {
            try {
                return write.run(call);
            } catch (Fail f) {
                return Reply.json(422, new JSONObject().put("status", "fail")
                        .put("error", new JSONObject().put("messages", new JSONArray().put(f.getMessage()))));
            }
        };
    }

    static void register() {
        Backend.get("/distributors", call -> list(call, "distributors"));
        Backend.get("/retailers", call -> list(call, "retailers"));
        Backend.get("/distributors/{id}", CustomerRoutes::distributor);
        Backend.get("/retailers/{id}", CustomerRoutes::retailer);
        // APD fragments, AddPrespDistActivity (flat fields), EditPrespDistActivity (flat fields).
        Backend.get("/distributors/store", write(call -> storeDistributor(call)));
        Backend.get("/distributors/{id}/update", write(call -> updateDistributor(call, null)));
        Backend.get("/distributors/{id}/{category}/update", write(call -> updateDistributor(call, call.path("category"))));
        // AddPrspRetailerActivity, EditPrespRetailerActivity.
        Backend.get("/retailers/store", write(call -> storeRetailer(call)));
        Backend.get("/retailers/{id}/update", write(call -> updateRetailer(call, Rows.must("retailers", call.path("id"), "retailer"))));
        // ViewDistDetailsActivity / ViewRetailerDetailsActivity "mark location".
        Backend.post("/distributors/location_update", write(call -> locate(call, "distributors", "distributor")));
        Backend.post("/retailers/location_update", write(call -> locate(call, "retailers", "retailer")));
    }

    // ---------------------------------------------------------------- lists

    private static Object list(Call call, String table) throws Exception {
        Set<String> scope = Rows.ids(Store.scopeUsers(call));
        List<String> categories = Rows.categories(call);
        Set<String> statuses = new LinkedHashSet<>();
        for (String s : call.list("status"))
            statuses.add(s.toLowerCase());
        boolean distributors = table.equals("distributors");
        JSONArray list = new JSONArray();
        for (JSONObject row : Store.rows(table)) {
            List<String> kept = new ArrayList<>();
            for (String c : categories) {
                JSONObject part = row.optJSONObject(c);
                if (part != null && scope.contains(part.optString("employee_id"))
                        && (statuses.isEmpty() || statuses.contains(part.optString("status"))))
                    kept.add(c);
            }
            if (kept.isEmpty())
                continue;
            JSONObject first = row.getJSONObject(kept.get(0));
            JSONObject item = new JSONObject()
                    .put("id", row.opt("id"))
                    .put("firm_name", row.opt("firm_name"))
                    .put("name", row.opt("name"))
                    .put("mobile", row.opt("mobile"))
                    .put("address", row.opt("address"))
                    .put("state_id", row.opt("state_id"))
                    .put("city_id", row.opt("city_id"))
                    .put("state", Rows.name("states", Rows.text(row, "state_id")))
                    .put("city", Rows.name("cities", Rows.text(row, "city_id")))
                    .put("category", Rows.categoryName(kept))
                    .put("status", first.opt("status"))
                    .put("location_flag", Rows.locationFlag(row));
            if (distributors)
                item.put("type", first.opt("type"));
            else
                item.put("type", "retailer").put("points", row.optInt("points")).put("slab", Rows.nul(first.opt("slab")));
            list.put(item);
        }
        return new JSONObject().put(table, list);
    }

    // ---------------------------------------------------------------- details

    private static Object distributor(Call call) throws Exception {
        call.user();
        JSONObject d = Rows.must("distributors", call.path("id"), "distributor");
        String id = d.optString("id");
        JSONObject data = new JSONObject()
                .put("id", d.opt("id"))
                .put("firm_name", d.opt("firm_name"))
                .put("name", d.opt("name"))
                .put("mobile", d.opt("mobile"))
                .put("alternative_mobile", Rows.nul(d.opt("alternate_mobile")))
                .put("address", d.opt("address"))
                .put("state", Rows.name("states", Rows.text(d, "state_id")))
                .put("city", Rows.name("cities", Rows.text(d, "city_id")))
                .put("state_id", d.opt("state_id"))
                .put("city_id", d.opt("city_id"))
                .put("date_of_birth", Rows.app(Rows.text(d, "date_of_birth")))
                .put("anniversary_date", Rows.app(Rows.text(d, "anniversary_date")))
                .put("location_flag", Rows.locationFlag(d));
        for (String c : shown(call, d)) {
            JSONObject part = d.getJSONObject(c);
            Object retailers = part.isNull("existing_retailers_count") ? mappedRetailers(id, c) : part.opt("existing_retailers_count");
            data.put(c, new JSONObject()
                    .put("retailers_count", retailers)
                    .put("potential_per_month", Rows.nul(part.opt("potential_per_month")))
                    .put("type", Rows.cap(Rows.text(part, "type")))
                    .put("status", Rows.cap(Rows.text(part, "status")))
                    .put("current_stage_id", Rows.nul(part.opt("current_stage_id")))
                    .put("current_stage", Rows.name("current_stages", Rows.text(part, "current_stage_id")))
                    .put("next_step_id", Rows.nul(part.opt("next_step_id")))
                    .put("next_step", Rows.name("next_steps", Rows.text(part, "next_step_id")))
                    .put("primary_category_id", Rows.nul(part.opt("primary_category_id")))
                    .put("primary_category", Rows.name("primary_categories", Rows.text(part, "primary_category_id")))
                    .put("primary_brands_dealing_in", Rows.nul(part.opt("brands_dealing_in")))
                    .put("current_monthly_turnover", Rows.nul(part.opt("current_monthly_turnover")))
                    .put("remarks", Rows.nul(part.opt("remarks")))
                    .put("last_visit_date", Rows.app(Figures.lastVisit("distributor", id)))
                    .put("employee_id", Rows.nul(part.opt("employee_id")))
                    .put("employee_name", Rows.name("users", Rows.text(part, "employee_id")))
                    .put("primary_sale", Figures.toDate("primary", c, "distributor_id", id))
                    .put("secondary_sale", Figures.toDate("secondary", c, "distributor_id", id)));
        }
        return data;
    }

    /** Retailer details. Its primary sale is what it bought (secondary sales to it), its secondary
     *  sale what it sold on (tertiary sales from it). */
    private static Object retailer(Call call) throws Exception {
        call.user();
        JSONObject r = Rows.must("retailers", call.path("id"), "retailer");
        String id = r.optString("id");
        JSONObject data = new JSONObject()
                .put("id", r.opt("id"))
                .put("outlet_name", r.opt("firm_name"))
                .put("proprietor_name", r.opt("name"))
                .put("primary_mobile", r.opt("mobile"))
                .put("secondary_mobile", Rows.nul(r.opt("secondary_mobile")))
                .put("address", r.opt("address"))
                .put("state", Rows.name("states", Rows.text(r, "state_id")))
                .put("city", Rows.name("cities", Rows.text(r, "city_id")))
                .put("state_id", r.opt("state_id"))
                .put("city_id", r.opt("city_id"))
                .put("pincode", Rows.number(Rows.text(r, "pincode")))
                .put("location_flag", Rows.locationFlag(r));
        for (String c : shown(call, r)) {
            JSONObject part = r.getJSONObject(c);
            data.put(c, new JSONObject()
                    .put("potential", Rows.nul(part.opt("potential_per_month")))
                    .put("distributor_id", Rows.nul(part.opt("distributor_id")))
                    .put("status", Rows.cap(Rows.text(part, "status")))
                    .put("slab", Rows.nul(part.opt("slab")))
                    .put("distributors_count", suppliers(r, c).size())
                    .put("plumbers_count", buyers(id, c).size())
                    .put("last_workshop_date", Rows.app(lastWorkshop(id, c)))
                    .put("employee_name", Rows.name("users", Rows.text(part, "employee_id")))
                    .put("primary_sale", Figures.toDate("secondary", c, "retailer_id", id))
                    .put("secondary_sale", Figures.toDate("tertiary", c, "retailer_id", id)));
        }
        return data;
    }

    /** The categories of global_categories[] the customer deals in. */
    private static List<String> shown(Call call, JSONObject row) {
        List<String> shown = new ArrayList<>();
        for (String c : Rows.categories(call))
            if (row.optJSONObject(c) != null)
                shown.add(c);
        return shown;
    }

    private static int mappedRetailers(String distributorId, String category) {
        int n = 0;
        for (JSONObject r : Store.rows("retailers")) {
            JSONObject part = r.optJSONObject(category);
            if (part != null && distributorId.equals(Rows.text(part, "distributor_id")))
                n++;
        }
        return n;
    }

    /** Distributors a retailer buys from: its mapped one and those that sold to it. */
    private static Set<String> suppliers(JSONObject r, String category) {
        Set<String> ids = new LinkedHashSet<>();
        String mapped = Rows.text(r.optJSONObject(category), "distributor_id");
        if (mapped != null)
            ids.add(mapped);
        for (JSONObject s : Store.where("sales", "retailer_id", r.optString("id")))
            if (s.optString("kind").equals("secondary") && category.equals(s.optString("category")) && !s.isNull("distributor_id"))
                ids.add(s.optString("distributor_id"));
        return ids;
    }

    /** Plumbers (pipes) or painters (putty) buying from a retailer, or mapped to it. */
    private static Set<String> buyers(String retailerId, String category) {
        String key = category.equals("pipes") ? "plumber_id" : "painter_id";
        Set<String> ids = new LinkedHashSet<>();
        for (JSONObject s : Store.where("sales", "retailer_id", retailerId))
            if (s.optString("kind").equals("tertiary") && category.equals(s.optString("category")) && !s.isNull(key))
                ids.add(s.optString(key));
        for (JSONObject p : Store.where(category.equals("pipes") ? "plumbers" : "painters", "retailer_id", retailerId))
            ids.add(p.optString("id"));
        return ids;
    }

    private static String lastWorkshop(String retailerId, String category) {
        String last = null;
        for (JSONObject w : Store.where("workshops", "retailer_id", retailerId)) {
            String date = Rows.dateOf(w, "workshop_date");
            if ((w.isNull("category") || category.equals(w.optString("category"))) && date != null
                    && (last == null || date.compareTo(last) > 0))
                last = date;
        }
        return last;
    }

    // ---------------------------------------------------------------- store / update

    private static Object storeDistributor(Call call) throws Exception {
        JSONObject user = call.user();
        JSONObject row = new JSONObject()
                .put("firm_name", call.require("firm_name"))
                .put("name", call.require("name"))
                .put("mobile", call.require("mobile"))
                .put("alternate_mobile", Rows.given(call.param("alternate_mobile")) ? call.param("alternate_mobile") : JSONObject.NULL)
                .put("address", Rows.nul(call.param("address")))
                .put("date_of_birth", Rows.nul(Rows.iso(call.param("date_of_birth"), "date_of_birth")))
                .put("anniversary_date", Rows.nul(Rows.iso(call.param("anniversary_date"), "anniversary_date")))
                .put("lat", JSONObject.NULL)
                .put("lng", JSONObject.NULL)
                .put("owner_id", user.opt("id"))
                .put("created_on", Store.today());
        unique("distributors", row.optString("mobile"), null);
        place(call, row, true);
        products(call, row);
        List<String> categories = categoriesSent(call);
        boolean flat = categories.isEmpty();
        if (flat)
            categories = ownCategories(user);
        for (String c : categories)
            row.put(c, distributorPart(call, c, flat, null, user));
        Rows.insert("distributors", row);
        return new JSONObject().put("id", row.opt("id")).put("firm_name", row.opt("firm_name"));
    }

    private static Object updateDistributor(Call call, String pathCategory) throws Exception {
        JSONObject user = call.user();
        JSONObject d = Rows.must("distributors", call.path("id"), "distributor");
        for (String f : new String[]{"firm_name", "name", "address"})
            if (call.param(f) != null && !call.param(f).isEmpty())
                d.put(f, call.param(f));
        if (call.param("alternate_mobile") != null)
            d.put("alternate_mobile", Rows.given(call.param("alternate_mobile")) ? call.param("alternate_mobile") : JSONObject.NULL);
        if (call.param("mobile") != null && !call.param("mobile").isEmpty()) {
            unique("distributors", call.param("mobile"), d.optString("id"));
            d.put("mobile", call.param("mobile"));
        }
        for (String date : new String[]{"date_of_birth", "anniversary_date"})
            if (Rows.given(call.param(date)))
                d.put(date, Rows.iso(call.param(date), date));
        place(call, d, false);
        products(call, d);
        List<String> categories;
        boolean flat = false;
        if (pathCategory != null) {
            if (!Rows.CATEGORIES.contains(pathCategory.toLowerCase()))
                throw new Fail("The selected category is invalid.");
            categories = Arrays.asList(pathCategory.toLowerCase());
        } else {
            categories = categoriesSent(call);
            if (categories.isEmpty()) {
                flat = true;
                categories = Rows.has(d);
            }
        }
        for (String c : categories)
            d.put(c, distributorPart(call, c, flat, d.optJSONObject(c), user));
        return new JSONObject().put("id", d.opt("id")).put("firm_name", d.opt("firm_name"));
    }

    /**
     * Makes (old == null) or changes one category part of a distributor from "<category>_<field>"
     * params, or from the plain field names when the request names no category (flat).
     */
    private static JSONObject distributorPart(Call call, String c, boolean flat, JSONObject old, JSONObject user) throws Exception {
        JSONObject part = old != null ? old : new JSONObject().put("employee_id", user.opt("id")).put("converted_on", JSONObject.NULL);
        for (String f : DISTRIBUTOR_FIELDS) {
            String v = distributorValue(call, c, f, flat);
            if (v == null)
                continue;
            if (f.equals("status") || f.equals("type"))
                v = v.toLowerCase();
            if (f.equals("status") && !DISTRIBUTOR_STATUS.contains(v))
                throw new Fail("The selected " + c + " status is invalid.");
            if (f.equals("type") && !TYPES.contains(v))
                throw new Fail("The selected " + c + " type is invalid.");
            if (f.equals("current_stage_id"))
                known("current_stages", v, c + " current stage id");
            if (f.equals("next_step_id"))
                known("next_steps", v, c + " next step id");
            if (f.equals("primary_category_id"))
                known("primary_categories", v, c + " primary category id");
            part.put(f, f.endsWith("_id") || f.equals("potential_per_month") || f.equals("existing_retailers_count")
                    || f.equals("current_monthly_turnover") ? Rows.number(v) : v);
        }
        if (old == null)
            for (String f : new String[]{"type", "status", "current_stage_id", "next_step_id", "potential_per_month"})
                if (part.isNull(f))
                    throw new Fail("The " + c + "_" + f + " field is required.");
        for (String f : DISTRIBUTOR_FIELDS)
            if (!part.has(f))
                part.put(f, JSONObject.NULL);
        if (part.optString("status").equals("converted") && part.isNull("converted_on"))
            part.put("converted_on", Store.today());
        return part;
    }

    private static String distributorValue(Call call, String c, String f, boolean flat) {
        List<String> names = new ArrayList<>();
        names.add(c + "_" + f);
        if (f.equals("primary_category_id"))
            names.add(c + "_primary_category");
        if (flat) {
            if (f.equals("status")) {
                List<String> status = call.list("status");
                if (!status.isEmpty() && Rows.given(status.get(0)))
                    return status.get(0);
            }
            names.add(f.equals("brands_dealing_in") ? "primary_brands_dealing_in" : f);
            if (f.equals("current_stage_id"))
                names.add("current_status");
        }
        for (String n : names)
            if (Rows.given(call.param(n)))
                return call.param(n);
        return null;
    }

    private static Object storeRetailer(Call call) throws Exception {
        JSONObject user = call.user();
        // AddPrspRetailerActivity saves its edit mode here too, without the retailer's id: the
        // retailer of the caller's team with the mobile sent is updated, not added again.
        Set<String> team = Rows.ids(Store.team(user));
        for (JSONObject r : Store.where("retailers", "mobile", call.param("primary_mobile")))
            for (String c : Rows.has(r))
                if (team.contains(r.getJSONObject(c).optString("employee_id")))
                    return updateRetailer(call, r);
        JSONObject row = new JSONObject()
                .put("firm_name", call.require("outlet_name"))
                .put("name", call.require("name"))
                .put("mobile", call.require("primary_mobile"))
                .put("secondary_mobile", Rows.given(call.param("secondary_mobile")) ? call.param("secondary_mobile") : JSONObject.NULL)
                .put("address", Rows.nul(call.param("address")))
                .put("pincode", Rows.given(call.param("pincode")) ? call.param("pincode") : JSONObject.NULL)
                .put("date_of_birth", Rows.nul(Rows.iso(call.param("date_of_birth"), "date_of_birth")))
                .put("anniversary_date", Rows.nul(Rows.iso(call.param("anniversary_date"), "anniversary_date")))
                .put("lat", JSONObject.NULL)
                .put("lng", JSONObject.NULL)
                .put("points", 0)
                .put("products_dealing_in", new JSONArray())
                .put("owner_id", user.opt("id"))
                .put("created_on", Store.today());
        unique("retailers", row.optString("mobile"), null);
        place(call, row, true);
        products(call, row);
        List<String> categories = categoriesSent(call);
        if (categories.isEmpty())
            throw new Fail("The sales organization type field is required.");
        for (String c : categories) {
            JSONObject part = new JSONObject().put("status", "identified").put("employee_id", user.opt("id"))
                    .put("slab", JSONObject.NULL).put("converted_on", JSONObject.NULL);
            retailerPart(call, c, false, part);
            if (part.isNull("potential_per_month"))
                throw new Fail("The " + c + "_potential_per_month field is required.");
            row.put(c, part);
        }
        Rows.insert("retailers", row);
        return new JSONObject().put("id", row.opt("id")).put("outlet_name", row.opt("firm_name"));
    }

    private static Object updateRetailer(Call call, JSONObject r) throws Exception {
        call.user();
        if (call.param("outlet_name") != null && !call.param("outlet_name").isEmpty())
            r.put("firm_name", call.param("outlet_name"));
        if (call.param("name") != null && !call.param("name").isEmpty())
            r.put("name", call.param("name"));
        if (call.param("primary_mobile") != null && !call.param("primary_mobile").isEmpty()) {
            unique("retailers", call.param("primary_mobile"), r.optString("id"));
            r.put("mobile", call.param("primary_mobile"));
        }
        if (call.param("secondary_mobile") != null)
            r.put("secondary_mobile", Rows.given(call.param("secondary_mobile")) ? call.param("secondary_mobile") : JSONObject.NULL);
        for (String f : new String[]{"address", "pincode"})
            if (call.param(f) != null)
                r.put(f, call.param(f));
        place(call, r, false);
        products(call, r);
        List<String> categories = categoriesSent(call);
        boolean flat = categories.isEmpty();
        if (flat)
            categories = Rows.has(r);
        for (String c : categories) {
            JSONObject part = r.optJSONObject(c);
            if (part == null) {
                part = new JSONObject().put("status", "identified").put("employee_id", call.user().opt("id"))
                        .put("slab", JSONObject.NULL).put("converted_on", JSONObject.NULL);
                r.put(c, part);
            }
            retailerPart(call, c, flat, part);
        }
        return new JSONObject().put("id", r.opt("id")).put("outlet_name", r.opt("firm_name"));
    }

    private static void retailerPart(Call call, String c, boolean flat, JSONObject part) throws Exception {
        String potential = first(call, c + "_potential_per_month", flat ? "potential_per_month" : null);
        if (potential != null)
            part.put("potential_per_month", Rows.number(potential));
        else if (!part.has("potential_per_month"))
            part.put("potential_per_month", JSONObject.NULL);
        String distributor = first(call, c + "_distributor_id", flat ? "distributor_id" : null);
        if (distributor != null) {
            JSONObject d = Rows.must("distributors", distributor, c + "_distributor_id");
            if (d.optJSONObject(c) == null)
                throw new Fail("The selected " + c + " distributor id is invalid.");
            part.put("distributor_id", d.opt("id"));
        } else if (!part.has("distributor_id"))
            part.put("distributor_id", JSONObject.NULL);
        List<String> status = call.list("status");
        String s = first(call, c + "_status", null);
        if (s == null && flat && !status.isEmpty() && Rows.given(status.get(0)))
            s = status.get(0);
        if (s != null) {
            s = s.toLowerCase();
            if (!RETAILER_STATUS.contains(s))
                throw new Fail("The selected status is invalid.");
            part.put("status", s);
            if (s.equals("converted") && part.isNull("converted_on"))
                part.put("converted_on", Store.today());
        }
        String remarks = first(call, c + "_remarks", flat ? "remarks" : null);
        if (remarks != null)
            part.put("remarks", remarks);
    }

    private static String first(Call call, String name, String fallback) {
        if (Rows.given(call.param(name)))
            return call.param(name);
        return fallback != null && Rows.given(call.param(fallback)) ? call.param(fallback) : null;
    }

    // ---------------------------------------------------------------- location

    private static Object locate(Call call, String table, String prefix) throws Exception {
        call.user();
        JSONObject row = Rows.must(table, call.require(prefix + "_id"), prefix + "_id");
        double lat, lng;
        try {
            lat = Double.parseDouble(call.require(prefix + "_lat"));
            lng = Double.parseDouble(call.require(prefix + "_long"));
        } catch (NumberFormatException e) {
            throw new Fail("The " + prefix + " lat and long must be numbers.");
        }
        if (Math.abs(lat) > 90 || Math.abs(lng) > 180)
            throw new Fail("The " + prefix + " lat and long are out of range.");
        row.put("lat", lat).put("lng", lng);
        return new JSONObject().put("id", row.opt("id")).put("lat", lat).put("long", lng).put("location_flag", 1);
    }

    // ---------------------------------------------------------------- shared checks

    /** sales_organization_type[] as sent (pipes / putty). */
    private static List<String> categoriesSent(Call call) {
        List<String> sent = new ArrayList<>();
        for (String c : call.list("sales_organization_type"))
            if (Rows.CATEGORIES.contains(c.toLowerCase()) && !sent.contains(c.toLowerCase()))
                sent.add(c.toLowerCase());
        return sent;
    }

    private static List<String> ownCategories(JSONObject user) {
        String c = user.optString("category");
        return Rows.CATEGORIES.contains(c) ? Arrays.asList(c) : new ArrayList<>(Rows.CATEGORIES);
    }

    /** state_id / city_id: the city must exist and lie in the state sent. */
    private static void place(Call call, JSONObject row, boolean required) throws Exception {
        String cityId = call.param("city_id");
        if (!Rows.given(cityId)) {
            if (required)
                throw new Fail("The city id field is required.");
            return;
        }
        JSONObject city = Rows.must("cities", cityId, "city_id");
        String stateId = call.param("state_id");
        if (Rows.given(stateId) && !stateId.equals(city.optString("state_id")))
            throw new Fail("The selected city id is not in the selected state.");
        row.put("city_id", city.opt("id")).put("state_id", city.opt("state_id"));
    }

    private static void products(Call call, JSONObject row) throws Exception {
        List<String> products = call.list("products_dealing_in");
        if (products.isEmpty())
            return;
        JSONArray ids = new JSONArray();
        for (String p : products) {
            if (Store.table("other_products").length() > 0)
                Rows.must("other_products", p, "products dealing in");
            ids.put(Rows.number(p));
        }
        row.put("products_dealing_in", ids);
    }

    private static void unique(String table, String mobile, String except) throws Fail {
        for (JSONObject r : Store.where(table, "mobile", mobile))
            if (!r.optString("id").equals(except))
                throw new Fail("The mobile has already been taken.");
    }

    /** An id of one of the lookup tables that TradeLookups serves (when that table has rows). */
    private static void known(String table, String id, String field) throws Fail {
        if (Store.table(table).length() > 0)
            Rows.must(table, id, field);
    }
}
