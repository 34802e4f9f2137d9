/* Backend replacement of the app's server API for runs and tests on this machine (stubs/backend): status, version check, login, password reset and rank. */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Server status, app version check, login, password reset by OTP and the user's rank.
 */
final class SessionRoutes {

    private static final SecureRandom RANDOM = new SecureRandom();

    private SessionRoutes() {
    }

    static void register() {
        // SplashActivity: any delivered reply lets the app go on; while settings.maintenance is set
        // the server answers 503, which sends the app to ServerDownActivity.
        Backend.get("/status", call -> {
            JSONObject settings = Store.byId("settings", "1");
            if (settings != null && settings.optBoolean("maintenance"))
                return Reply.json(503, new JSONObject().put("status", "fail")
                        .put("error", new JSONObject().put("messages", new JSONArray().put("The server is down for maintenance."))));
            return Reply.json(200, new JSONObject()
                    .put("status", "success")
                    .put("data", new JSONObject().put("date", Store.today()).put("users", Store.table("users").length())));
        });

        // SplashActivity: data.check_status is false when the app is older than settings.min_app_version.
        Backend.get("/mobile_version/check_version/{version}", call -> {
            String version = call.path("version");
            if (!version.matches("\\d+(\\.\\d+)*"))
                throw new Fail("The version is invalid.");
            JSONObject settings = Store.byId("settings", "1");
            String min = settings == null ? "0" : settings.optString("min_app_version", "0");
            return new JSONObject().put("version", version).put("check_status", compare(version, min) >= 0);
        });

        // LoginActivity: user = e-mail or mobile. A missing field gets the 422 body it reads (errors.user).
        Backend.post("/login", call -> {
            JSONObject errors = new JSONObject();
            for (String field : new String[]{"user", "password"})
                if (call.param(field) == null || call.param(field).isEmpty())
                    errors.put(field, new JSONArray().put("The " + field + " field is required."));
            if (errors.length() > 0)
                return Reply.json(422, new JSONObject().put("message", "The given data was invalid.").put("errors", errors));
            String login = call.param("user").trim();
            for (JSONObject u : Store.rows("users")) {
                if ((login.equalsIgnoreCase(u.optString("email")) || login.equals(u.optString("mobile")))
                        && call.param("password").equals(u.optString("password"))) {
                    String category = u.optString("category");
                    return new JSONObject()
                            .put("user_id", u.opt("id"))
                            .put("user_name", u.optString("name"))
                            .put("user_role", u.optString("role"))
                            .put("api_token", u.optString("api_token"))
                            .put("profile_id", u.optInt("profile_id"))
                            .put("pipes", category.equals("pipes") || category.equals("all"))
                            .put("putty", category.equals("putty") || category.equals("all"));
                }
            }
            throw new Fail("These credentials do not match our records.");
        });

        // VerifyMobileActivity: makes a 4-digit OTP for the user with that mobile; the app checks it.
        Backend.get("/password-reset/send-otp", call -> {
            String mobile = call.require("mobile").trim();
            if (Store.where("users", "mobile", mobile).isEmpty())
                throw new Fail("We can't find a user with that mobile number.");
            String otp = String.format("%04d", RANDOM.nextInt(10000));
            JSONObject row = otpOf(mobile);
            if (row == null) {
                row = new JSONObject().put("mobile", mobile);
                Store.table("otps").put(row);
            }
            row.put("otp", otp);
            return new JSONObject().put("mobile", mobile).put("otp", otp);
        });

        // PasswordChangeActivity: sets the password of the user whose mobile was sent an OTP.
        Backend.post("/password-reset/set-password", call -> {
            String mobile = call.require("mobile").trim();
            String password = call.require("password");
            List<JSONObject> users = Store.where("users", "mobile", mobile);
            if (users.isEmpty())
                throw new Fail("We can't find a user with that mobile number.");
            JSONObject otp = otpOf(mobile);
            if (otp == null)
                throw new Fail("Please verify your mobile number with an OTP first.");
            if (password.length() < 6)
                throw new Fail("The password must be at least 6 characters.");
            for (JSONObject u : users)
                u.put("password", password);
            JSONArray otps = Store.table("otps");
            for (int i = otps.length() - 1; i >= 0; i--)
                if (mobile.equals(otps.getJSONObject(i).optString("mobile")))
                    otps.remove(i);
            return new JSONObject().put("mobile", mobile);
        });

        // MainActivity: position of the user among the users of the same role by month-to-date
        // primary sales achievement of their teams.
        Backend.get("/my-rank", call -> {
            final JSONObject me = call.user();
            final List<JSONObject> peers = Store.where("users", "role", me.optString("role"));
            final List<double[]> scores = new ArrayList<>();
            for (JSONObject u : peers)
                scores.add(achievement(u));
            List<Integer> order = new ArrayList<>();
            for (int i = 0; i < peers.size(); i++)
                order.add(i);
            Collections.sort(order, new Comparator<Integer>() {
                @Override
                public int compare(Integer a, Integer b) {
                    int c = Double.compare(scores.get(b)[0], scores.get(a)[0]);
                    return c != 0 ? c : Double.compare(scores.get(b)[1], scores.get(a)[1]);
                }
            });
            int rank = 0;
            for (int i = 0; i < order.size(); i++)
                if (peers.get(order.get(i)) == me)
                    rank = i + 1;
            return new JSONObject().put("rank", String.valueOf(rank)).put("out_of", peers.size());
        });
    }

    /** {achievement percent, actual} of the MTD primary sales of a user's team, both categories. */
    static double[] achievement(JSONObject user) throws Fail {
        Figures mtd = Figures.frame("mtd");
        Set<String> team = Rows.ids(Store.team(user));
        double actual = 0, target = 0;
        for (String c : Rows.CATEGORIES) {
            actual += mtd.sales("primary", c, team, Figures.ALL, "amount");
            target += mtd.target("primary", c, team, "value");
        }
        return new double[]{target > 0 ? actual * 100 / target : 0, actual, target};
    }

    private static JSONObject otpOf(String mobile) {
        List<JSONObject> rows = Store.where("otps", "mobile", mobile);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length && !x[i].isEmpty() ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0;
            if (p != q)
                return Integer.compare(p, q);
        }
        return 0;
    }
}
