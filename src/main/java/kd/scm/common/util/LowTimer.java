/*
 * Measures wall-clock milliseconds elapsed since construction or the last reset call.
 */
package kd.scm.common.util;

public class LowTimer {
    private long start = System.currentTimeMillis();

    public long msValue() {
        return System.currentTimeMillis() - start;
    }

    public void reset() {
        start = System.currentTimeMillis();
    }
}
