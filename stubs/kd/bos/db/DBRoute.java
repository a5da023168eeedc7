// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.db;

/** The database of a route; every route leads to the one store of the process. */
public class DBRoute {
    private DBRoute() {
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}
