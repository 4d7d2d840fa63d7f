/*
 * Builds small read-only maps and sets, either from fixed arguments or from arrays. newMap and
 * newSet pick the backing collection by size: an array-backed ArrayMap or ArraySet for 256 entries
 * or fewer, and a HashMap or HashSet with load factor 1.0 above that. Each public method fills
 * such a collection and wraps it with Collections.unmodifiableMap or unmodifiableSet. The array
 * and varargs forms return the shared empty or singleton collections for sizes 0 and 1 instead.
 */
package com.google.android.gms.common.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class CollectionUtils {

    /**
     * Duplicate keys are not rejected: a later put replaces the earlier value, so if key1 equals
     * key3 the result has two entries and key1 maps to value3.
     */
    public static <K, V> Map<K, V> mapOf(K key1, V value1, K key2, V value2, K key3, V value3) {
        Map map = newMap(3, false);
        map.put(key1, value1);
        map.put(key2, value2);
        map.put(key3, value3);
        return Collections.unmodifiableMap(map);
    }

    public static <K, V> Map<K, V> mapOf(K key1, V value1, K key2, V value2, K key3, V value3, K key4, V value4, K key5, V value5, K key6, V value6) {
        Map map = newMap(6, false);
        map.put(key1, value1);
        map.put(key2, value2);
        map.put(key3, value3);
        map.put(key4, value4);
        map.put(key5, value5);
        map.put(key6, value6);
        return Collections.unmodifiableMap(map);
    }

    /**
     * Keys and values are paired by index. For example, arrays of lengths 3 and 2 throw
     * IllegalArgumentException with "Key and values array lengths not equal: 3 != 2".
     */
    public static <K, V> Map<K, V> mapOfKeyValueArrays(K[] keyArray, V[] valueArray) {
        if (keyArray.length != valueArray.length) {
            StringBuilder builder = new StringBuilder(66);
            builder.append("Key and values array lengths not equal: ");
            builder.append(keyArray.length);
            builder.append(" != ");
            builder.append(valueArray.length);
            throw new IllegalArgumentException(builder.toString());
        } else {
            switch (keyArray.length) {
                case 0:
                    return Collections.emptyMap();
                case 1:
                    return Collections.singletonMap(keyArray[0], valueArray[0]);
                default:
                    // Only lengths of 2 or more reach here, and the length check above guarantees
                    // newMapOf finds a value for every key.
                    return Collections.unmodifiableMap(newMapOf(keyArray.length, false, keyArray, valueArray));
            }
        }
    }

    public static <T> Set<T> setOf(T ... values) {
        switch (values.length) {
            case 0:
                return Collections.emptySet();
            case 1:
                return Collections.singleton(values[0]);
            // Equal values collapse, so setOf(x, x) gives a one-element set even though this
            // branch sized the set for two.
            case 2:
                Set pair = newSet(2, false);
                pair.add(values[0]);
                pair.add(values[1]);
                return Collections.unmodifiableSet(pair);
            case 3:
                // With exactly three elements this call resolves to the fixed three-parameter
                // overload below, so it does not re-enter the varargs method.
                return setOf(values[0], values[1], values[2]);
            case 4:
                Set quad = newSet(4, false);
                quad.add(values[0]);
                quad.add(values[1]);
                quad.add(values[2]);
                quad.add(values[3]);
                return Collections.unmodifiableSet(quad);
            default:
                // Five or more values are sized to the array length, so a HashSet is used only
                // past 256 values.
                Set set = newSet(values.length, false);
                Collections.addAll(set, values);
                return Collections.unmodifiableSet(set);
        }
    }

    public static <T> Set<T> setOf(T item1, T item2, T item3) {
        Set set = newSet(3, false);
        set.add(item1);
        set.add(item2);
        set.add(item3);
        return Collections.unmodifiableSet(set);
    }

    /**
     * The loop runs over keys.length and indexes values with the same index, so values must be at
     * least as long as keys.
     */
    private static <K, V> Map<K, V> newMapOf(int size, boolean ignored, K[] keys, V[] values) {
        Map map = newMap(size, false);
        for (int index = 0; index < keys.length; ++index) {
            map.put(keys[index], values[index]);
        }
        return map;
    }

    private static <K, V> Map<K, V> newMap(int mapSize, boolean ignored) {
        // Above 256 entries the HashMap gets load factor 1.0, so its table is rounded up to a
        // power of two at least mapSize and holds all entries without resizing; for example, 300
        // entries get a 512-slot table.
        return (mapSize <= 256) ? new android.support.v4.util.ArrayMap(mapSize) : new HashMap(mapSize, 1.0F);
    }

    private static <T> Set<T> newSet(int setSize, boolean ignored) {
        return (setSize <= 256) ? new android.support.v4.util.ArraySet(setSize) : new HashSet(setSize, 1.0F);
    }
}
