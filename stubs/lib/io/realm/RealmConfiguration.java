// Stand-in for Realm Java (io.realm), see Realm.java: only the file of the default Realm.
package io.realm;

import java.io.File;

public class RealmConfiguration {

    private final File file;

    RealmConfiguration(File file) {
        this.file = file;
    }

    public String getPath() {
        return file.getAbsolutePath();
    }
}
