// Stand-in for another application's code: an iterator over an array.
package kd.fi.bd.util.iterators.impl;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ArrayIterator<T> implements Iterator<T> {
    private final Object[] items;
    private int next;

    public ArrayIterator(Object[] items) {
        this.items = items == null ? new Object[0] : items;
    }

    @Override
    public boolean hasNext() {
        return next < items.length;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return (T) items[next++];
    }
}
