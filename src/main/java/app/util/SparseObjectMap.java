/*
 * Maps int keys to objects using two parallel arrays kept sorted by key and searched by binary
 * search. Removed entries are marked with the DELETED sentinel instead of shifting the arrays.
 * While needsCompaction is set, size and the index accessors compact first, so indices cover only
 * live entries. put appends when the key is larger than every stored key and otherwise defers to
 * insert. insert overwrites, reuses a deleted slot or shifts to make room, growing the arrays when
 * full.
 */
package app.util;

public class SparseObjectMap implements Cloneable {
    /**
     * Compared by identity; its key stays in place so keys remains sorted.
     */
    private static final Object DELETED = new Object();
    private boolean needsCompaction = false;
    private int[] keys;
    private Object[] values;
    /**
     * Number of used slots, including those marked DELETED until compaction.
     */
    private int count;

    public SparseObjectMap() {
        this(10);
    }

    /**
     * Example: keys [1,3,5], values [a,DELETED,c] and count 3 become keys [1,5,5], values
     * [a,c,null] and count 2. Order is kept, so keys stays sorted.
     */
    private void compact() {
        int n = this.count;
        int[] keys = this.keys;
        Object[] values = this.values;
        int o = 0;

        for (int i = 0; i < n; ++i) {
            Object val = values[i];
            if (val != DELETED) {
                if (i != o) {
                    keys[o] = keys[i];
                    values[o] = val;
                    values[i] = null;
                }

                ++o;
            }
        }

        this.needsCompaction = false;
        this.count = o;
    }

    public void put(int key, Object value) {
        int i = count;
        // Example: with keys [2,5], putting 7 appends at index 2, while 4 or a repeated 5 goes
        // through insert.
        if (i == 0 || key > keys[i - 1]) {
            // Compaction is tried only when the arrays are full, where it may free room and avoid
            // growing them.
            if (needsCompaction && count >= keys.length) {
                compact();
            }

            i = this.count;
            if (i >= keys.length) {
                int n = ArrayUtils.idealArraySize(i + 1);
                int[] nkeys = new int[n];
                Object[] nvalues = new Object[n];

                System.arraycopy(keys, 0, nkeys, 0, keys.length);
                System.arraycopy(values, 0, nvalues, 0, values.length);

                keys = nkeys;
                values = nvalues;
            }

            keys[i] = key;
            values[i] = value;
            ++i;
            count = i;
        } else {
            insert(key, value);
        }
    }

    public void clear() {
        int n = count;
        Object[] values = this.values;

        // Values are nulled to drop references; the arrays and their capacity are kept.
        for (int i = 0; i < n; ++i) {
            values[i] = null;
        }

        this.count = 0;
        this.needsCompaction = false;
    }

    @Override
    public SparseObjectMap clone() {
        try {
            SparseObjectMap clone = (SparseObjectMap) super.clone();
            // The arrays are copied so the clone's structure is independent; the stored values are
            // shared.
            clone.keys = keys.clone();
            clone.values = values.clone();
            return clone;
        } catch (CloneNotSupportedException cnse) {
            throw new AssertionError(cnse);
        }
    }

    public Object get(int key) {
        return getOrDefault(key, null);
    }

    public Object getOrDefault(int key, Object valueIfKeyNotFound) {
        int i = ArrayUtils.binarySearch(keys, this.count, key);
        Object value;
        if (i >= 0 && (value = values[i]) != DELETED) {
            return value;
        } else {
            return valueIfKeyNotFound;
        }
    }

    /**
     * Matches by identity, not equals, and returns -1 when the value is absent.
     */
    public int indexOfValue(Object value) {
        if (this.needsCompaction) {
            compact();
        }

        for (int i = 0; i < count; ++i) {
            if (values[i] == value) {
                return i;
            }
        }

        return -1;
    }

    /**
     * index must be below size(); it is not checked against count.
     */
    public int keyAt(int index) {
        if (this.needsCompaction) {
            compact();
        }
        return this.keys[index];
    }

    public void insert(int key, Object value) {
        int i = ArrayUtils.binarySearch(keys, this.count, key);
        if (i >= 0) {
            values[i] = value;
        } else {
            i = ~i;
            // A DELETED slot at the insertion point is reused. Example: with keys [2,5,9] and 5
            // deleted, inserting 4 lands at index 1 and keeps 2 < 4 < 9.
            if (i < this.count && values[i] == DELETED) {
                keys[i] = key;
                values[i] = value;
                return;
            }

            if (this.needsCompaction && this.count >= this.keys.length) {
                compact();
                // Search again because indices may have changed.
                i = ~ArrayUtils.binarySearch(keys, this.count, key);
            }

            if (this.count >= this.keys.length) {
                int n = ArrayUtils.idealArraySize(this.count + 1);
                int[] nkeys = new int[n];
                Object[] nvalues = new Object[n];

                System.arraycopy(this.keys, 0, nkeys, 0, this.keys.length);
                System.arraycopy(this.values, 0, nvalues, 0, this.values.length);

                this.keys = nkeys;
                this.values = nvalues;
            }

            // Shifts the tail right by one to open index i.
            if (this.count - i != 0) {
                System.arraycopy(this.keys, i, this.keys, i + 1, this.count - i);
                System.arraycopy(this.values, i, this.values, i + 1, this.count - i);
            }

            keys[i] = key;
            values[i] = value;
            ++this.count;
        }
    }

    public int size() {
        if (this.needsCompaction) {
            compact();
        }

        return count;
    }

    public Object valueAt(int index) {
        if (this.needsCompaction) {
            compact();
        }

        return this.values[index];
    }

    @Override
    public String toString() {
        if (this.size() <= 0) {
            return "{}";
        } else {
            StringBuilder buffer = new StringBuilder(this.count * 28);
            buffer.append('{');

            for (int i = 0; i < this.count; ++i) {
                if (i > 0) {
                    buffer.append(", ");
                }

                buffer.append(this.keyAt(i));
                buffer.append('=');
                Object value = this.valueAt(i);
                // A map holding itself prints a placeholder instead of recursing forever.
                if (value != this) {
                    buffer.append(value);
                } else {
                    buffer.append("(this Map)");
                }
            }

            buffer.append('}');
            return buffer.toString();
        }
    }

    public SparseObjectMap(int initialCapacity) {
        // Zero capacity shares the empty arrays, and the first put grows them.
        if (initialCapacity == 0) {
            keys = ArrayUtils.EMPTY_INTS;
            values = ArrayUtils.EMPTY_OBJECTS;
        } else {
            initialCapacity = ArrayUtils.idealArraySize(initialCapacity);
            keys = new int[initialCapacity];
            values = new Object[initialCapacity];
        }
    }
}
