/*
 * Counts, per thread, how often each item id has been checked, and says whether the item may still
 * be processed. clearThreadLocal drops the thread's counts. Until it runs, counts persist for as
 * long as that thread lives.
 */
package com.ixsatec.platform.ext.form.trigger.exec;

import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.util.HashMap;
import java.util.Map;

public class InfiniteLoopChecker {

    private static final ThreadLocal<Map<Integer, Integer>> updateSet = new ThreadLocal<Map<Integer, Integer>>() {

        @Override
        protected Map<Integer, Integer> initialValue() {
            return new HashMap<Integer, Integer>();
        }
    };

    public static boolean check(String itemId) {

        // Counters are keyed by the id's hashCode, so ids with equal hash codes share one counter.
        if (updateSet.get().containsKey(itemId.hashCode())) {
            updateSet.get().put(itemId.hashCode(), updateSet.get().get(itemId.hashCode()) + 1);
        } else {
            updateSet.get().put(itemId.hashCode(), 1);
        }

        // With MaxInfiniteLoop set to 3, the first two checks of an id return true and the third
        // returns false. When it is unset or -1, only the first check passes.
        if (SystemConfig.getInstance().getProperty("MaxInfiniteLoop") != null
                && !"-1".equals(SystemConfig.getInstance().getProperty("MaxInfiniteLoop"))) {
            return updateSet.get().get(itemId.hashCode()) < Integer.parseInt(SystemConfig.getInstance().getProperty("MaxInfiniteLoop"));
        } else {
            return updateSet.get().get(itemId.hashCode()) == 1;
        }
    }

    public static void clearThreadLocal() {
        updateSet.remove();
    }
}
