/* Backend replacement of the app's server API for runs and tests on this machine (stubs/backend): an HTTP reply. */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One HTTP reply of the backend replacement: a status code and a JSON body (or bytes of a type).
 */
public final class Reply {

    final int status;
    final Object body;
    final String type;

    private Reply(int status, Object body) {
        this(status, body, "application/json; charset=utf-8");
    }

    private Reply(int status, Object body, String type) {
        this.status = status;
        this.body = body;
        this.type = type;
    }

    /** Bytes sent as they are with their content type, e.g. a stored image. */
    public static Reply raw(int httpStatus, String type, byte[] body) {
        return new Reply(httpStatus, body, type);
    }

    /** {"status":"success","data":data} */
    public static Reply success(Object data) {
        JSONObject body = new JSONObject();
        try {
            body.put("status", "success");
            body.put("data", data == null ? JSONObject.NULL : JSONObject.wrap(data));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return new Reply(200, body);
    }

    /** {"status":"fail","error":{"messages":[...]}} */
    public static Reply fail(String... messages) {
        JSONObject body = new JSONObject();
        try {
            JSONArray list = new JSONArray();
            for (String message : messages)
                list.put(message);
            body.put("status", "fail");
            body.put("error", new JSONObject().put("messages", list));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return new Reply(200, body);
    }

    /** Any body with any HTTP status, e.g. a 422 error body. */
    public static Reply json(int httpStatus, Object body) {
        return new Reply(httpStatus, JSONObject.wrap(body));
    }

    /** Adds a top-level key to a JSON object body. */
    public Reply put(String key, Object value) {
        try {
            ((JSONObject) body).put(key, JSONObject.wrap(value));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
