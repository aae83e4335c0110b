// Stand-in for the host platform: a named lock, in memory; tryLock fails while another holder has it.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DLock {
    private static final Map<String, DLock> HOLDERS = new ConcurrentHashMap<>();
    private final String name;

    private DLock(String name) {
        this.name = name;
    }

    public static DLock create(String name) {
        return new DLock(name);
    }

    public DLock fastMode() {
        return this;
    }

    /**
     * waitMillis is ignored here and the answer comes at once; the platform's lock waits up to
     * that long.
     */
    public boolean tryLock(long waitMillis) {
        return HOLDERS.putIfAbsent(name, this) == null || HOLDERS.get(name) == this;
    }

    public void unlock() {
        HOLDERS.remove(name, this);
    }
}
