// Stand-in for Realm Java (io.realm): the served library needs native libraries and a build-time
// processor on an Android device. This one is a small object store: the objects given to
// copyToRealm are kept in memory, written whole (Java serialization) to the Realm file on each
// commit, and read again whenever the file changed on disk (a restored backup).
package io.realm;

import android.content.Context;

import io.realm.exceptions.RealmMigrationNeededException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm implements Closeable {

    public static final String DEFAULT_REALM_NAME = "default.realm";

    private static Context context;
    // One store per file, shared by every instance asked for it.
    private static final Map<String, Realm> stores = new HashMap<>();

    private final File file;
    private long length = -1, modified = -1;
    private ArrayList<RealmObject> objects = new ArrayList<>();
    private int version;

    private Realm(File file) {
        this.file = file;
    }

    public static void init(Context context) {
        Realm.context = context.getApplicationContext();
    }

    public static RealmConfiguration getDefaultConfiguration() {
        if (context == null) throw new IllegalStateException("Call Realm.init(Context) first");
        return new RealmConfiguration(new File(context.getFilesDir(), DEFAULT_REALM_NAME));
    }

    public static Realm getDefaultInstance() {
        Realm realm = store(getDefaultConfiguration().getPath());
        realm.version(); // reads the file now, so an unreadable one fails here
        return realm;
    }

    /**
     * Hands every thread the same instance, where Realm gives each thread its own and rejects use
     * across threads.
     */
    private static synchronized Realm store(String path) {
        Realm realm = stores.get(path);
        if (realm == null) stores.put(path, realm = new Realm(new File(path)));
        return realm;
    }

    /**
     * Clears and deletes even while instances are open, where Realm throws IllegalStateException.
     */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        Realm realm = store(configuration.getPath());
        synchronized (realm) {
            realm.objects = new ArrayList<>();
            realm.length = -1;
            realm.version++;
            return !realm.file.exists() || realm.file.delete();
        }
    }

    public String getPath() {
        return file.getAbsolutePath();
    }

    /**
     * Only rereads the file: no write lock is taken and nesting is not checked, where Realm blocks
     * other writers and throws when already in a transaction.
     */
    public synchronized void beginTransaction() {
        load();
    }

    /**
     * Writes even without beginTransaction, where Realm throws IllegalStateException.
     */
    public synchronized void commitTransaction() {
        write(file);
        length = file.length();
        modified = file.lastModified();
    }

    @SuppressWarnings("unchecked")
    public synchronized <E extends RealmObject> E copyToRealm(E object) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(object);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                E copy = (E) in.readObject();
                copy.realm = this;
                objects.add(copy);
                version++;
                return copy;
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("Cannot store " + object, e);
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /**
     * Overwrites an existing destination, where Realm refuses one.
     */
    public synchronized void writeCopyTo(File destination) {
        load();
        write(destination);
    }

    @Override
    public void close() {
        // The store is shared by every instance of its file and already written: nothing to release.
    }

    synchronized int version() {
        load();
        return version;
    }

    synchronized <E> List<E> objects(Class<E> clazz) {
        load();
        List<E> list = new ArrayList<>();
        for (RealmObject o : objects) if (clazz.isInstance(o)) list.add(clazz.cast(o));
        return list;
    }

    synchronized void remove(RealmObject object) {
        if (objects.removeIf(o -> o == object)) version++;
    }

    static Object value(Object object, String field) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                return f.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("Invalid field name: " + field);
    }

    @SuppressWarnings("unchecked")
    private void load() {
        long len = file.length(), mod = file.lastModified();
        if (len == length && mod == modified) return;
        ArrayList<RealmObject> read = new ArrayList<>();
        if (len > 0) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                read = (ArrayList<RealmObject>) in.readObject();
                for (RealmObject o : read) o.realm = this;
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                // Written by other model classes (or not a store at all).
                throw new RealmMigrationNeededException(getPath(), "Cannot read the stored objects: " + e);
            }
        }
        objects = read;
        length = len;
        modified = mod;
        version++;
    }

    private void write(File destination) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(destination))) {
            out.writeObject(objects);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + destination, e);
        }
    }
}
