/*
 * Keeps a hash index from key to list node next to the inherited linked list, so key lookups skip
 * the linear walk. put appends a new key at the tail and leaves an existing key's value unchanged.
 */
package collect.linkedmap;

import java.util.HashMap;
import java.util.Map;

public class HashIndexedMap extends LinkedEntryMap {
    private final HashMap index = new HashMap();

    public boolean contains(Object key) {
        return this.index.containsKey(key);
    }

    protected Node findNode(Object key) {
        return (Node) this.index.get(key);
    }

    public Object put(Object key, Object value) {
        Node node = findNode(key);
        if (node != null) {
            return node.value;
        }
        this.index.put(key, addNode(key, value));
        return null;
    }

    public Object remove(Object key) {
        Object result = super.remove(key);
        // The index entry is dropped only after super.remove, because that call finds the node
        // through this index.
        this.index.remove(key);
        return result;
    }

    // Returns the entry linked before the one stored under the given key, or null.
    public Map.Entry getEntry(Object o) {
        return contains(o) ? ((Node) this.index.get(o)).prev : null;
    }
}
