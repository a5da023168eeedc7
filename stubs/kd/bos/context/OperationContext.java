// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.context;

/** The context of the operation a thread runs; a pool thread is handed the caller's. */
public class OperationContext {
    private static final ThreadLocal<OperationContext> CURRENT = ThreadLocal.withInitial(OperationContext::new);

    public static OperationContext get() {
        return CURRENT.get();
    }

    public static void set(OperationContext context) {
        CURRENT.set(context);
    }
}
