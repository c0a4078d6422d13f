// Stand-in for io.realm.OrderedCollectionChangeSet, coarse: rows kept by a commit all count as changed.
package io.realm;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

public class OrderedCollectionChangeSet {
    private final int[] deletions;
    private final int[] insertions;
    private final int[] changes;

    OrderedCollectionChangeSet(List<Object> before, List<Object> after) {
        deletions = indexes(before, after, false);
        insertions = indexes(after, before, false);
        changes = indexes(after, before, true);
    }

    private static int[] indexes(List<Object> list, List<Object> other, boolean inOther) {
        Set<Object> set = Collections.newSetFromMap(new IdentityHashMap<>());
        set.addAll(other);
        // Rows are matched by identity. Before [a, b] and after [b, c] give deletions [0],
        // insertions [1] and changes [0], even if b was not modified; Realm would not count an
        // unmodified row as changed.
        return IntStream.range(0, list.size()).filter(i -> set.contains(list.get(i)) == inOther).toArray();
    }

    /** Positions in the list before the commit. */
    public int[] getDeletions() {
        return deletions;
    }

    /** Positions in the list after the commit. */
    public int[] getInsertions() {
        return insertions;
    }

    /** Positions in the list after the commit. */
    public int[] getChanges() {
        return changes;
    }
}
