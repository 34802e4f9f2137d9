/* Backend replacement of the app's server API for runs and tests on this machine (stubs/backend): the interface of a route. */
package backend;

/**
 * Answers one route. The return value is the "data" of the success envelope, unless it is a Reply,
 * which is sent as it is.
 */
public interface Handler {

    Object handle(Call call) throws Exception;
}
