// Stand-in for Realm's RealmBaseAdapter (android-adapters): a ListView adapter over a Realm collection that redraws when it changes.
package io.realm;

import android.widget.BaseAdapter;

public abstract class RealmBaseAdapter<T> extends BaseAdapter {

    protected OrderedRealmCollection<T> adapterData;
    private final OrderedRealmCollectionChangeListener<Object> listener = (data, changes) -> notifyDataSetChanged();

    public RealmBaseAdapter(OrderedRealmCollection<T> data) {
        this.adapterData = data;
        RealmStore.listen(data, listener, true);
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
