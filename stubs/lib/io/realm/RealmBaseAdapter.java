// Stand-in for Realm's android-adapters (io.realm), see Realm.java: a ListAdapter over a collection.
package io.realm;

import android.widget.BaseAdapter;

public abstract class RealmBaseAdapter<T extends RealmObject> extends BaseAdapter {

    protected OrderedRealmCollection<T> adapterData;

    /**
     * Adds no change listener, where Realm's adapter refreshes itself when the data changes.
     */
    public RealmBaseAdapter(OrderedRealmCollection<T> data) {
        this.adapterData = data;
    }

    @Override
    public int getCount() {
        return adapterData == null ? 0 : adapterData.size();
    }

    @Override
    public T getItem(int position) {
        return adapterData == null ? null : adapterData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
