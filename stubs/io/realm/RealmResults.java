// Stand-in for Realm (io.realm), whose native library is Android-only: the rows a query found, or
// the owners of a row (a @LinkingObjects field). It is a snapshot taken when the query ran.
package io.realm;

import java.util.AbstractList;
import java.util.List;
import java.util.stream.Stream;

public class RealmResults<E> extends AbstractList<E> {
    private final List<E> rows;

    RealmResults(List<E> rows) {
        this.rows = rows;
    }

    @Override
    public E get(int index) {
        return rows.get(index);
    }

    @Override
    public int size() {
        return rows.size();
    }

    /** The results are already a snapshot that later writes don't change. */
    public RealmResults<E> freeze() {
        return this;
    }

    /**
     * Sequential, as the Collection contract allows: the callers fill plain maps from it, which a
     * parallel stream would race on.
     */
    @Override
    public Stream<E> parallelStream() {
        return stream();
    }
}
