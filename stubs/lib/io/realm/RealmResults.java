// Stand-in for Realm Java (io.realm), see Realm.java: live results, run again when the store changes.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Unlike Realm, whose results throw IllegalStateException when read off the thread of their Realm,
 * this stub checks no thread and only synchronizes the recomputation in rows().
 */
public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {

    private final RealmQuery<E> query; // null: a sorted view of list
    private final List<E> list;
    private final String fieldName;
    private final Sort sortOrder;
    private List<E> rows;
    private int version;

    RealmResults(RealmQuery<E> query, List<E> list, String fieldName, Sort sortOrder) {
        this.query = query;
        this.list = list;
        this.fieldName = fieldName;
        this.sortOrder = sortOrder;
    }

    private synchronized List<E> rows() {
        int v = query == null ? 0 : query.version();
        if (rows != null && query != null && v == version) return rows;
        List<E> l = query == null ? new ArrayList<>(list) : query.run();
        if (fieldName != null) {
            Collections.sort(l, (a, b) -> compare(Realm.value(a, fieldName), Realm.value(b, fieldName)));
            if (sortOrder == Sort.DESCENDING) Collections.reverse(l);
        }
        version = v;
        return rows = l;
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        return ((Comparable<Object>) a).compareTo(b);
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    public E first() {
        return get(0);
    }

    @Override
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return new RealmResults<>(query, list, fieldName, sortOrder);
    }
}
