// Stand-in for Realm Java (io.realm), see Realm.java: models are serialized into the store file.
package io.realm;

import java.io.Serializable;

public abstract class RealmObject implements Serializable {

    private static final long serialVersionUID = 1L;

    // The store holding this object; null while unmanaged (also for objects inside its lists).
    transient Realm realm;

    public final void deleteFromRealm() {
        if (realm == null) throw new IllegalStateException("This object is not managed by Realm");
        realm.remove(this);
        realm = null;
    }
}
