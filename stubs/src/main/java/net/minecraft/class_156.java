// Stand-in for Minecraft's Util.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class class_156 {
    /** memoize(function): each argument is computed once and then answered from the cache. */
    public static <T, R> Function<T, R> method_34866(Function<T, R> f) {
        Map<T, R> cache = new HashMap<>();
        return t -> {
            synchronized (cache) {
                R r = cache.get(t);
                if (r == null) {
                    r = f.apply(t);
                    cache.put(t, r);
                }
                return r;
            }
        };
    }
}
