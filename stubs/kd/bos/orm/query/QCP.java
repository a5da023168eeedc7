// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.orm.query;

public final class QCP {
    public static final String equals = "=";
    public static final String in = "in";

    private QCP() {
    }
}
