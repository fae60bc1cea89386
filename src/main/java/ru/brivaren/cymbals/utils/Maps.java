/*
 * Builds a two-entry LinkedHashMap, so iteration and serialized output follow argument order. A
 * repeated key keeps one entry holding the second value.
 */
package ru.brivaren.cymbals.utils;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Maps {

    private Maps() {
    }

    public static <K, V> Map<K, V> of(K k1, V v1, K k2, V v2) {
        Map<K, V> map = new LinkedHashMap<>();
        map.put(k1, v1);
        map.put(k2, v2);
        return map;
    }

}
