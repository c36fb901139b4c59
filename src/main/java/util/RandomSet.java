package util;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

public class RandomSet<T> implements Iterable<T> {
    private final List<T> items;
    private int available;

    @SafeVarargs
    public RandomSet(T... items) {
        // Backed by the passed array, so when a caller passes an array, picks reorder it.
        this.items = Arrays.asList(items);
        this.available = items.length;
    }

    /**
     * Returns a random element, not repeating any value until all others have
     * been returned at least once.
     */
    public synchronized T pick() {
        // Indices below available hold elements not yet picked in this round. An empty set makes
        // nextInt(0) throw.
        return pick(ThreadLocalRandom.current().nextInt(available));
    }

    /**
     * Returns the first element in iteration order.
     */
    public T first() {
        // Counts as a pick: the element is moved out of the unpicked range.
        return pick(0);
    }

    private synchronized T pick(int selected) {
        T picked = items.get(selected);
        // Moves the chosen element just past the shrinking unpicked range; when that range
        // empties, every element becomes available again.
        Collections.swap(items, selected, available - 1);
        if (--available == 0) {
            available = items.size();
        }
        return picked;
    }

    public synchronized int size() {
        return items.size();
    }

    @Override
    public Iterator<T> iterator() {
        // Order changes with each pick, and iteration is not synchronized.
        return items.iterator();
    }
}
