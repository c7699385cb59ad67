// Stand-in for Realm Java (io.realm), see Realm.java.
package io.realm;

import java.util.List;

public interface OrderedRealmCollection<E> extends List<E> {

    RealmResults<E> sort(String fieldName, Sort sortOrder);
}
