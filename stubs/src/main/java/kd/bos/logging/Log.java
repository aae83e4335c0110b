// Stand-in for the host platform: a logger (info goes nowhere, warn to stderr).
package kd.bos.logging;

public interface Log {
    default void info(String msg, Object... args) {
    }

    default void warn(Object msg) {
        System.err.println("WARN " + msg);
    }
}
