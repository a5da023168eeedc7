// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.logging;

public interface Log {
    void info(String message, Object... args);

    void error(String message, Object... args);

    default void error(Throwable t) {
        error(String.valueOf(t), t);
    }
}
