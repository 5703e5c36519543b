/*
 * Holds elements through weak references so they can still be garbage collected; remove and fit
 * prune cleared entries, get may return null, and size also counts cleared entries.
 */
package com.badlogic.gdx.utils;

import com.obtatec.navil.debug.Debug;
import com.badlogic.gdx.utils.Array;

import java.lang.ref.WeakReference;

public class WeakArray<T> {

    Array<WeakReference<T>> mArray;

    public WeakArray(boolean ordered, int capacity) {
        mArray = new Array<WeakReference<T>>(ordered, capacity);
    }

    public T remove(T t) {
        Debug.asserts(t != null);

        Array<WeakReference<T>> arr = mArray;
        int n = arr.size;

        // Cleared references are dropped while searching for the element
        for (int i = 0; i < n; i++) {
            WeakReference<T> tr = arr.get(i);
            T it = tr.get();
            // Matching uses identity (==), not equals.
            if (it == null || it == t) {
                arr.removeIndex(i);
                n--;
                // Stepping i and n back revisits the slot that removal shifted down; removing
                // index 2 of 5 moves old index 3 into index 2.
                i--;
            }

            if (it != null && it == t) {
                return it;
            }
        }

        // Reached when t is absent, after every cleared entry has been pruned.
        return null;
    }

    public void add(T t) {
        Debug.asserts(t != null);

        mArray.add(new WeakReference<T>(t));
    }

    public T get(int index) {
        WeakReference<T> tr = mArray.get(index);

        // Null once the referent has been collected.
        return tr.get();
    }

    public void fit() {
        Array<WeakReference<T>> arr = mArray;
        int n = arr.size;

        for (int i = 0; i < n; i++) {
            WeakReference<T> tr = arr.get(i);
            T it = tr.get();

            if (it == null) {
                arr.removeIndex(i);
                n--;
                i--;
            }
        }
    }

    public void clear() {
        mArray.clear();
    }

    public int size() {
        return mArray.size;
    }
}
