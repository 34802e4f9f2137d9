/* Backend replacement of the app's server API for runs and tests on this machine (stubs/backend): the trade routes. */
package backend;

/**
 * The trade routes of the backend replacement: plumbers and painters, plumber workshops, visits
 * and visit plans, distributors' sales targets, and the lookup lists of the customer forms. Their
 * seed data is stubs/backend/seed/trade.json.
 */
final class TradeRoutes {

    private TradeRoutes() {
    }

    static void register() {
        TradeLookups.register();
        TradeConsumers.register();
        TradeWorkshops.register();
        TradeVisits.register();
        TradeTargets.register();
    }
}
