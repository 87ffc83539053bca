/*
 * Keeps key-value entries in insertion order as a doubly linked list of immutable nodes, and put
 * never replaces the value of a key that is already present. Every iterator handed out is
 * registered in a weak map. remove calls each registered iterator's onRemove while the node is
 * still linked, so an iterator can step off a removed node using its links. Lookup is a linear
 * scan in findNode, which subclasses may override with an index; addNode returns the new node for
 * that purpose.
 */
package collect.linkedmap;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class LinkedEntryMap implements Iterable {
    /**
     * head and tail are both null when the map is empty, and both point to the same node when it
     * holds one entry.
     */
    Node head;
    private Node tail;
    /**
     * Weak keys let iterators that are no longer referenced drop out without being unregistered;
     * the Boolean values are never read.
     */
    private final WeakHashMap iterators = new WeakHashMap();
    private int count = 0;

    /**
     * onRemove receives a node that is still linked, before remove detaches it.
     */
    public static abstract class RemovalListener {
        abstract void onRemove(Node node);
    }

    // Walks from current towards end; the subclass decides the direction.
    private static abstract class BaseIterator extends RemovalListener implements Iterator {
        /**
         * current is the next node to return and end is the last one, inclusive; when both are
         * null, iteration is over.
         */
        Node current;
        Node end;

        /**
         * stepBack moves against the direction of iteration and is used only to pull end back when
         * the end node is removed.
         */
        abstract Node stepBack(Node node);

        abstract Node stepForward(Node node);

        BaseIterator(Node current, Node end) {
            this.end = end;
            this.current = current;
        }

        private Node advance() {
            // Returning null once current reaches end makes end the last node handed out; a null
            // end means nothing remains.
            if (this.current == this.end || this.end == null) {
                return null;
            }
            return stepForward(this.current);
        }

        public void onRemove(Node node) {
            // Removing the only node left to visit ends iteration, and the later checks then see
            // nulls and do nothing. Otherwise a removed end moves back one node and a removed
            // current moves forward one, both through the removed node's own links. Example:
            // forward over A, B, C with current B and end C, removing C sets end to B; removing B
            // next clears both.
            if (this.end == node && node == this.current) {
                this.current = null;
                this.end = null;
            }
            if (this.end == node) {
                this.end = stepBack(this.end);
            }
            if (this.current == node) {
                this.current = advance();
            }
        }

        public boolean hasNext() {
            return this.current != null;
        }

        public Map.Entry next() {
            Node oldCurrent = this.current;
            this.current = advance();
            return oldCurrent;
        }
    }

    static class ForwardIterator extends BaseIterator {
        ForwardIterator(Node current, Node end) {
            super(current, end);
        }

        Node stepForward(Node current) {
            return current.next;
        }

        Node stepBack(Node current) {
            return current.prev;
        }
    }

    private static class ReverseIterator extends BaseIterator {
        ReverseIterator(Node current, Node end) {
            super(current, end);
        }

        Node stepForward(Node current) {
            return current.prev;
        }

        Node stepBack(Node current) {
            return current.next;
        }
    }

    /**
     * Tracks the last node returned rather than the next one, and reads head and current.next at
     * call time, so nodes appended later are still reached.
     */
    public class SafeIterator extends RemovalListener implements Iterator {
        private Node current;
        private boolean atStart = true;

        SafeIterator() {
        }

        /**
         * When the last returned node is removed, current falls back to that node's predecessor,
         * so the next call returns the removed node's successor. Removing the head sets atStart,
         * so iteration restarts at the new head. Example: with A, B, C and B just returned,
         * removing B leaves current on A, and next returns C.
         */
        void onRemove(Node node) {
            if (node == this.current) {
                this.atStart = (this.current = this.current.prev) == null;
            }
        }

        public Map.Entry next() {
            Node node;
            if (this.atStart) {
                this.atStart = false;
                node = LinkedEntryMap.this.head;
            } else {
                node = this.current != null ? this.current.next : null;
            }
            this.current = node;
            return this.current;
        }

        public boolean hasNext() {
            if (this.atStart) {
                return LinkedEntryMap.this.head != null;
            }
            if (this.current == null || this.current.next == null) {
                return false;
            }
            return true;
        }
    }

    /**
     * equals, hashCode and toString call methods on key and value, so both must be non-null.
     * hashCode is the key hash XOR the value hash, but equals accepts only other Node objects.
     */
    static class Node implements Map.Entry {
        Node next;
        Node prev;
        final Object key;
        final Object value;

        Node(Object key, Object value) {
            this.key = key;
            this.value = value;
        }

        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof Node)) {
                return false;
            }
            Node node = (Node) obj;
            if (this.key.equals(node.key) && this.value.equals(node.value)) {
                return true;
            }
            return false;
        }

        public Object getKey() {
            return this.key;
        }

        public Object getValue() {
            return this.value;
        }

        public int hashCode() {
            return this.key.hashCode() ^ this.value.hashCode();
        }

        public Object setValue(Object object) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        public String toString() {
            return this.key + "=" + this.value;
        }
    }

    public Map.Entry firstEntry() {
        return this.head;
    }

    public Iterator descendingIterator() {
        ReverseIterator iterator = new ReverseIterator(this.tail, this.head);
        this.iterators.put(iterator, Boolean.valueOf(false));
        return iterator;
    }

    /**
     * Walks from head using each stored key's equals and returns null when no node matches.
     */
    protected Node findNode(Object key) {
        Node current;
        for (current = this.head; current != null && !current.key.equals(key); current = current.next) {
        }
        return current;
    }

    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof LinkedEntryMap)) {
            return false;
        }
        LinkedEntryMap that = (LinkedEntryMap) object;
        if (size() != that.size()) {
            return false;
        }
        // Entries are compared pairwise, so the same entries in a different order make the maps
        // unequal; each call also registers two iterators.
        Iterator thisIterator = iterator();
        Iterator thatIterator = that.iterator();
        while (thisIterator.hasNext() && thatIterator.hasNext()) {
            Map.Entry entry1 = (Map.Entry) thisIterator.next();
            Object entry2 = thatIterator.next();
            if ((entry1 == null && entry2 != null) || (entry1 != null && !entry1.equals(entry2))) {
                return false;
            }
        }
        if (thisIterator.hasNext() || thatIterator.hasNext()) {
            return false;
        }
        return true;
    }

    public SafeIterator safeIterator() {
        SafeIterator safeIterator = new SafeIterator();
        this.iterators.put(safeIterator, Boolean.valueOf(false));
        return safeIterator;
    }

    public Map.Entry lastEntry() {
        return this.tail;
    }

    public int hashCode() {
        // A sum does not depend on order, so maps that are equal under equals always get the same
        // hash.
        int code = 0;
        Iterator iterator = iterator();
        while (iterator.hasNext()) {
            code += ((Map.Entry) iterator.next()).hashCode();
        }
        return code;
    }

    /**
     * Appends without checking for a duplicate key, so callers look the key up first.
     */
    Node addNode(Object key, Object value) {
        Node current = new Node(key, value);
        this.count++;
        Node lastNode = this.tail;
        if (lastNode == null) {
            this.head = current;
        } else {
            lastNode.next = current;
            current.prev = lastNode;
        }
        this.tail = current;
        return current;
    }

    public Iterator iterator() {
        // end is fixed to the tail at this call, so entries appended afterwards are not visited.
        ForwardIterator forwardIterator = new ForwardIterator(this.head, this.tail);
        this.iterators.put(forwardIterator, Boolean.valueOf(false));
        return forwardIterator;
    }

    public Object put(Object key, Object value) {
        Node node = findNode(key);
        if (node != null) {
            return node.value;
        }
        addNode(key, value);
        return null;
    }

    public Object remove(Object object) {
        Node oldNode = findNode(object);
        if (oldNode == null) {
            return null;
        }
        this.count--;
        // Listeners run before unlinking because they step off the removed node through its prev
        // and next.
        if (!this.iterators.isEmpty()) {
            for (RemovalListener removalListener : (Set<RemovalListener>) this.iterators.keySet()) {
                removalListener.onRemove(oldNode);
            }
        }
        Node prev = oldNode.prev;
        Node next = oldNode.next;
        if (prev != null) {
            prev.next = next;
        } else {
            this.head = next;
        }
        if (oldNode.next != null) {
            oldNode.next.prev = prev;
        } else {
            this.tail = prev;
        }
        oldNode.next = null;
        oldNode.prev = null;
        return oldNode.value;
    }

    public int size() {
        return this.count;
    }

    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("[");
        Iterator iterator = iterator();
        while (iterator.hasNext()) {
            stringBuilder.append(((Map.Entry) iterator.next()).toString());
            if (iterator.hasNext()) {
                stringBuilder.append(", ");
            }
        }
        stringBuilder.append("]");
        return stringBuilder.toString();
    }
}
