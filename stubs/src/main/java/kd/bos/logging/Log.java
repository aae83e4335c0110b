// Stand-in for the host platform: a logger (info goes nowhere, warn and error to stderr).
package kd.bos.logging;

public interface Log {
    default void info(String msg, Object... args) {
    }

    default void warn(Object msg) {
        System.err.println("WARN " + msg);
    }

    default void error(Object msg) {
        System.err.println("ERROR " + msg);
    }

    default void error(String msg, Throwable t) {
        System.err.println("ERROR " + msg + " " + t);
    }
}
