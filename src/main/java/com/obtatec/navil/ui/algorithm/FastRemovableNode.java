package com.obtatec.navil.ui.algorithm;

/**
 * A node of FastRemovableList. The list links nodes through prev and next directly; a node whose
 * next is null is not in any list.
 */
public class FastRemovableNode {
    FastRemovableNode prev;
    FastRemovableNode next;

    public FastRemovableNode() {
    }

    /**
     * Unlinks this node from its neighbours and clears both links, so the list sees it as removed.
     */
    FastRemovableNode remove() {
        prev.next = next;
        next.prev = prev;
        prev = null;
        next = null;
        return this;
    }
}
