// Stand-in for Realm Java (io.realm), see Realm.java: fields are read by name from the models.
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Unlike Realm, which throws IllegalStateException for use off the Realm's thread, this stub never
 * checks threads.
 */
public class RealmQuery<E> {

    private final Realm realm;
    private final Class<E> clazz;
    private final List<Object[]> conditions = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, long value) {
        conditions.add(new Object[] {fieldName, value});
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this, null, null, null);
    }

    public E findFirst() {
        List<E> list = run();
        return list.isEmpty() ? null : list.get(0);
    }

    int version() {
        return realm.version();
    }

    List<E> run() {
        List<E> list = realm.objects(clazz);
        for (Object[] c : conditions) list.removeIf(o -> !Objects.equals(Realm.value(o, (String) c[0]), c[1]));
        return list;
    }
}
