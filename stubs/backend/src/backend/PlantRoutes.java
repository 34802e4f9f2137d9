/* Backend replacement of the app's server API for runs and tests on this machine (stubs/backend): the plant (coupon) routes. */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The plant (dispatcher) screens: coupon counts, the coupon finder, and activating or deactivating
 * coupons by scanned QR code or by serial number (range and/or list).
 */
final class PlantRoutes {

    private static final int MAX_RANGE = 10000;

    private PlantRoutes() {
    }

    static void register() {
        // PlantDashboardFragment: counts over all time, or of the events between from_date and to_date.
        Backend.get("/scan-coupon/dashboard", call -> {
            dispatcher(call);
            String from = Rows.iso(call.param("from_date"), "from_date");
            String to = Rows.iso(call.param("to_date"), "to_date");
            if (from != null && to != null && from.compareTo(to) > 0)
                throw new Fail("The to date must be a date after or equal to from date.");
            Figures range = new Figures(from == null ? "0000-01-01" : from, to == null ? "9999-12-31" : to);
            int activated = 0, dispatched = 0, remaining = 0, deactivated = 0;
            for (JSONObject c : Store.rows("coupons")) {
                String status = c.optString("status");
                if (range.contains(Rows.dateOf(c, "activated_on"))) {
                    activated++;
                    if (status.equals("activated"))
                        remaining++;
                }
                if (range.contains(Rows.dateOf(c, "dispatched_on")))
                    dispatched++;
                if (status.equals("deactivated") && range.contains(Rows.dateOf(c, "deactivated_on")))
                    deactivated++;
            }
            return new JSONObject()
                    .put("activatedCount", activated)
                    .put("dispatchedCount", dispatched)
                    .put("remainingCount", remaining)
                    .put("deactivatedCount", deactivated);
        });

        // PlantTrackCouponsFragment: one coupon by serial number (or QR code).
        Backend.get("/coupon-finder", call -> {
            dispatcher(call);
            String serial = call.require("serial_no").trim();
            JSONObject c = coupon(serial);
            if (c == null)
                throw new Fail("No coupon found with serial number " + serial + ".");
            return new JSONObject()
                    .put("serial_number", c.opt("serial_no"))
                    .put("sku_mapped", c.opt("sku"))
                    .put("status", Rows.cap(c.optString("status")))
                    .put("city", Rows.name("cities", Rows.text(c, "city_id")))
                    .put("state", Rows.name("states", Rows.text(c, "state_id")))
                    .put("redeemed_by_painter", c.optBoolean("redeemed_by_painter"))
                    .put("redeemed_by_distributor", c.optBoolean("redeemed_by_distributor"));
        });

        // SubPlantScanQRFragment / SubPlantScanQRActivity: the codes that were changed come back.
        Backend.get("/scan-coupon/activate-scanned", call -> scanned(call, true));
        Backend.get("/scan-coupon/deactivate-scanned", call -> scanned(call, false));

        // SubPlantManualEntryFragment / SubPlantManualEntryActivity.
        Backend.post("/scan-coupon/activate-serials", call -> serials(call, true));
        Backend.post("/scan-coupon/deactivate-serials", call -> serials(call, false));
    }

    private static JSONObject dispatcher(Call call) throws Fail {
        JSONObject user = call.user();
        if (!user.optString("role").equals("dispatcher"))
            throw new Fail("Only plant dispatchers can use the coupon screens.");
        return user;
    }

    private static Object scanned(Call call, boolean activate) throws Exception {
        dispatcher(call);
        String codes = call.param("scanned_codes");
        if (codes == null || codes.trim().isEmpty())
            return Reply.json(422, new JSONObject().put("errors", new JSONArray().put("The scanned codes field is required.")));
        List<String> done = new ArrayList<>();
        for (String code : codes.split(","))
            if (!code.trim().isEmpty() && change(coupon(code.trim()), activate))
                done.add(code);
        return new JSONObject().put(activate ? "activated" : "deactivated", Rows.array(done));
    }

    private static Object serials(Call call, boolean activate) throws Exception {
        dispatcher(call);
        String from = call.param("from_serial_no"), to = call.param("to_serial_no");
        String list = call.param("serial_numbers");
        boolean range = from != null && !from.trim().isEmpty() && to != null && !to.trim().isEmpty();
        if (!range && (list == null || list.trim().isEmpty()))
            throw new Fail("Please enter a serial number.");
        List<String> done = new ArrayList<>();
        if (range) {
            long first, last;
            try {
                first = Long.parseLong(from.trim());
                last = Long.parseLong(to.trim());
            } catch (NumberFormatException e) {
                throw new Fail("The serial numbers of a range must be numbers.");
            }
            if (first > last)
                throw new Fail("The to serial no must be greater than or equal to the from serial no.");
            if (last - first >= MAX_RANGE)
                throw new Fail("A range may hold at most " + MAX_RANGE + " serial numbers.");
            for (long n = first; n <= last; n++)
                if (change(coupon(String.valueOf(n)), activate))
                    done.add(String.valueOf(n));
        }
        if (list != null)
            for (String serial : list.split(","))
                if (!serial.trim().isEmpty() && change(coupon(serial.trim()), activate))
                    done.add(serial);
        return new JSONObject().put(activate ? "activated" : "deactivated", Rows.array(done));
    }

    /** Generated or deactivated → activated; activated → deactivated. False when it can't change. */
    private static boolean change(JSONObject coupon, boolean activate) throws Exception {
        if (coupon == null)
            return false;
        String status = coupon.optString("status");
        if (activate && (status.equals("generated") || status.equals("deactivated"))) {
            coupon.put("status", "activated").put("activated_on", Store.today()).put("deactivated_on", JSONObject.NULL);
            return true;
        }
        if (!activate && status.equals("activated")) {
            coupon.put("status", "deactivated").put("deactivated_on", Store.today());
            return true;
        }
        return false;
    }

    /** The coupon with that serial number or QR code. */
    private static JSONObject coupon(String key) {
        for (JSONObject c : Store.rows("coupons"))
            if (key.equals(c.optString("serial_no")) || key.equalsIgnoreCase(c.optString("code")))
                return c;
        return null;
    }
}
