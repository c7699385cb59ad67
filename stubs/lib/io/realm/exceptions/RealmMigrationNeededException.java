// Stand-in for Realm Java (io.realm.exceptions), see io/realm/Realm.java: thrown when the file holds
// objects the current model classes cannot read.
package io.realm.exceptions;

public class RealmMigrationNeededException extends RuntimeException {

    public RealmMigrationNeededException(String canonicalRealmPath, String detailMessage) {
        super(detailMessage + " (" + canonicalRealmPath + ")");
    }
}
