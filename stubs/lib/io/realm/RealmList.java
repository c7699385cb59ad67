// Stand-in for Realm Java (io.realm), see Realm.java: a plain list owned by its parent object.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> implements OrderedRealmCollection<E> {

    private static final long serialVersionUID = 1L;

    public boolean deleteAllFromRealm() {
        boolean had = !isEmpty();
        clear();
        return had;
    }

    @Override
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return new RealmResults<>(null, this, fieldName, sortOrder);
    }
}
