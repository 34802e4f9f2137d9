/* Backend replacement of the app's server API for runs and tests on this machine (stubs/backend): a refused call. */
package backend;

/**
 * A refused call (wrong api_token, missing field, unknown id). Sent as the fail envelope
 * {"status":"fail","error":{"messages":["..."]}} with HTTP 200.
 */
public class Fail extends Exception {

    public Fail(String message) {
        super(message);
    }
}
