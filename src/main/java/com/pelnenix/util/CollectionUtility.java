package com.pelnenix.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Collection helpers.
 */
public class CollectionUtility {

    private CollectionUtility() {
    }

    /** Decides whether an item is kept. */
    public interface Predicate<T> {
        boolean apply(T item);
    }

    /** The items the predicate keeps, in the collection's order. A null collection gives an empty list. */
    public static <T> List<T> filter(Collection<? extends T> items, Predicate<? super T> predicate) {
        // A new list each time; the input collection is not changed.
        List<T> kept = new ArrayList<T>();
        if (items == null) {
            return kept;
        }
        for (T item : items) {
            // Null items reach the predicate too. A null predicate fails only when there are
            // items.
            if (predicate.apply(item)) {
                kept.add(item);
            }
        }
        return kept;
    }
}
