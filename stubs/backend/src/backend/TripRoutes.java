/* Backend replacement of the app's server API for runs and tests on this machine (stubs/backend): the trip, attendance and geofence-visit routes. */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * The field user's working day: start and end of a trip, attendance, the customers with their
 * coordinates (for the geofences) and the visits the geofences record.
 */
final class TripRoutes {

    private TripRoutes() {
    }

    static void register() {
        // TripManageFragment, AlarmTrigger/AutoTrigger receivers. A refusal carries its error inside
        // data, where TripManageFragment reads it (with the trip's token only while that trip is open).
        Backend.post("/gps_location/start_trip", call -> {
            JSONObject user;
            try {
                user = self(call);
            } catch (Fail f) {
                return startRefused(null, f.getMessage());
            }
            JSONObject trip = today(user);
            if (trip != null && trip.isNull("ended_at"))
                return startRefused(trip, "Your trip for today has already started.");
            if (trip != null)
                return startRefused(null, "Your trip for today has already been Recorded.");
            trip = Rows.insert("trips", new JSONObject()
                    .put("trip_token", UUID.randomUUID().toString())
                    .put("user_id", user.opt("id"))
                    .put("date", Store.today())
                    .put("started_at", now())
                    .put("ended_at", JSONObject.NULL)
                    .put("attendance_at", JSONObject.NULL));
            return new JSONObject().put("trip_token", trip.optString("trip_token")).put("started_at", trip.optString("started_at"));
        });

        // MainActivity (logout), TripManageFragment, AlarmOffTriggerBroadcastReceiver.
        Backend.post("/gps_location/end_trip", call -> {
            JSONObject trip = openTrip(call, self(call));
            trip.put("ended_at", now());
            return new JSONArray().put("Your trip has ended at " + trip.optString("ended_at") + ".");
        });

        // TripManageFragment "Mark Attendance".
        Backend.post("/gps_location/mark/attendance", call -> {
            JSONObject trip = openTrip(call, self(call));
            if (!trip.isNull("attendance_at"))
                throw new Fail("Your attendance is already marked.");
            trip.put("attendance_at", now());
            return new JSONObject().put("trip_token", trip.optString("trip_token")).put("attendance_at", trip.optString("attendance_at"));
        });

        // TripManageFragment, AlarmTriggerBroadcastReceiver: the team's live customers with coordinates
        // (JSON null until the location is marked); category_id 1 = pipes, 2 = putty.
        Backend.get("/gps_location/trips/getCustomersDetails", call -> {
            JSONObject user = self(call);
            Set<String> team = Rows.ids(Store.team(user));
            String own = user.optString("category");
            JSONObject data = new JSONObject();
            for (String table : new String[]{"distributors", "retailers"}) {
                JSONArray list = new JSONArray();
                for (JSONObject row : Store.rows(table)) {
                    String category = null;
                    for (String c : Rows.has(row)) {
                        JSONObject part = row.getJSONObject(c);
                        if (category == null && team.contains(part.optString("employee_id"))
                                && !part.optString("status").equals("dropped") && (own.equals("all") || own.equals(c)))
                            category = c;
                    }
                    if (category == null)
                        continue;
                    list.put(new JSONObject()
                            .put("id", row.opt("id"))
                            .put("firm_name", row.opt("firm_name"))
                            .put("category_id", category.equals("putty") ? 2 : 1)
                            .put("lat", Rows.nul(row.opt("lat")))
                            .put("long", Rows.nul(row.opt("lng"))));
                }
                data.put(table, list);
            }
            return data;
        });

        // RecordVisitBroadcastReceiver: a geofence entered during an open trip records one visit per
        // customer and trip.
        Backend.get("/visits/record_visit/record_daily_visit_with_geofenc", call -> {
            JSONObject user = self(call);
            JSONObject trip = openTrip(call, user);
            String type = call.require("customer_type").toLowerCase();
            if (!type.equals("distributor") && !type.equals("retailer"))
                throw new Fail("The selected customer type is invalid.");
            String id = call.require("customer_id");
            JSONObject customer = Rows.must(type + "s", id, "customer_id");
            String category = call.require("category").toLowerCase();
            if (customer.optJSONObject(category) == null)
                throw new Fail("The selected category is invalid.");
            double lat, lng;
            try {
                lat = Double.parseDouble(call.require("lat"));
                lng = Double.parseDouble(call.require("lng"));
            } catch (NumberFormatException e) {
                throw new Fail("The lat and lng must be numbers.");
            }
            for (JSONObject v : Store.where("trip_visits", "trip_token", trip.optString("trip_token")))
                if (type.equals(v.optString("customer_type")) && id.equals(v.optString("customer_id")))
                    throw new Fail("This visit is already recorded.");
            JSONObject visit = Rows.insert("trip_visits", new JSONObject()
                    .put("trip_token", trip.optString("trip_token"))
                    .put("user_id", user.opt("id"))
                    .put("customer_type", type)
                    .put("customer_id", customer.opt("id"))
                    .put("category", category)
                    .put("lat", lat)
                    .put("lng", lng)
                    .put("date", Store.today())
                    .put("time", now()));
            return new JSONObject().put("visit_id", visit.opt("id")).put("firm_name", customer.opt("firm_name"));
        });
    }

    /** The caller, who must be the user_id sent. */
    private static JSONObject self(Call call) throws Fail {
        JSONObject user = call.user();
        if (!user.optString("id").equals(call.require("user_id")))
            throw new Fail("The selected user id is invalid.");
        return user;
    }

    private static JSONObject today(JSONObject user) {
        for (JSONObject t : Store.where("trips", "user_id", user.optString("id")))
            if (Store.today().equals(Rows.dateOf(t, "date")))
                return t;
        return null;
    }

    /** The caller's trip named by trip_token, which must not have ended. */
    private static JSONObject openTrip(Call call, JSONObject user) throws Fail {
        List<JSONObject> trips = Store.where("trips", "trip_token", call.require("trip_token"));
        if (trips.isEmpty() || !trips.get(0).optString("user_id").equals(user.optString("id")))
            throw new Fail("The selected trip token is invalid.");
        if (!trips.get(0).isNull("ended_at"))
            throw new Fail("This trip has already ended.");
        return trips.get(0);
    }

    private static Reply startRefused(JSONObject trip, String message) throws Exception {
        JSONObject error = new JSONObject().put("messages", new JSONArray().put(message));
        if (trip != null)
            error.put("trip_token", trip.optString("trip_token"));
        return Reply.json(200, new JSONObject().put("status", "fail").put("data", new JSONObject().put("error", error)));
    }

    private static String now() {
        return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
    }
}
