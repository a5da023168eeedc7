// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.db.tx;

public class TX {
    /** Starts a transaction on the store; closing it after markRollback puts the store back as it was. */
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
