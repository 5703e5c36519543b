/*
 * Doubly linked list of intrusive FastRemovableNode objects kept between two sentinel nodes, so
 * add appends in constant time and remove unlinks a known node without searching. The iterator
 * walks from the head sentinel to the tail sentinel, and its remove delegates to the list's remove
 * and then steps back one node so the next call to next continues from the right place. size is
 * maintained by add and remove rather than counted.
 */
package com.obtatec.navil.ui.algorithm;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class FastRemovableList<T extends FastRemovableNode> {
    private FastRemovableNode head;
    private FastRemovableNode tail;
    private int size = 0;
    public FastRemovableList() {
        // With both sentinels in place the list is empty exactly when head.next is tail, and
        // linking needs no null checks at either end.
        head = new FastRemovableNode();
        tail = new FastRemovableNode();
        head.next = tail;
        tail.prev = head;
    }

    public boolean add(FastRemovableNode node) {
        FastRemovableNode realTail = tail.prev;
        realTail.next = node;
        node.prev = realTail;
        node.next = tail;
        tail.prev = node;
        size++;
        return true;
    }

    public void clear() {
        Iterator<T> iter = iterator();
        while (iter.hasNext()) {
            iter.next();
            iter.remove();
        }
        size = 0;
    }
    
    /**suppose params is already in this list*/
    public T remove(FastRemovableNode node) {
        FastRemovableNode removedNode;
        
        /**
         * if node has just been removed, then no more remove. Note: this 
         * assumes you will not add and again remove one FastRemovableNode again
         * */
        if (node.next == null) {
            removedNode = null;
        } else {
            size--;
            removedNode = node.remove();
        }
        
        return (T) removedNode;
    }

    public int size() {
        return size;
    }
    
    public Iterator<T> iterator() {
        return new FastRemovableIterator();
    }

    private class FastRemovableIterator implements Iterator<T> {
        private FastRemovableNode current = head;

        @Override
        public boolean hasNext() {
            return current.next != tail;
        }

        @Override
        public T next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            current = current.next;
            return (T) current;
        }

        @Override
        public void remove() {
            // The previous node is captured before unlinking, because the removal detaches current
            // from its neighbours.
            FastRemovableNode prev = current.prev;
            FastRemovableList.this.remove(current);
            current = prev;
        }
    }
}
