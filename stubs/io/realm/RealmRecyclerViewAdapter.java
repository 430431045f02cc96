// Stand-in for Realm's RealmRecyclerViewAdapter (android-adapters): a RecyclerView adapter over a Realm collection that redraws when it changes.
package io.realm;

import androidx.recyclerview.widget.RecyclerView;

public abstract class RealmRecyclerViewAdapter<T, S extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<S> {

    private final OrderedRealmCollection<T> adapterData;
    private final boolean autoUpdate;
    /**
     * Redraws the whole list on every change, while Realm's adapter notifies the inserted, deleted
     * and changed ranges of each change set.
     */
    private final OrderedRealmCollectionChangeListener<Object> listener = (data, changes) -> notifyDataSetChanged();

    public RealmRecyclerViewAdapter(OrderedRealmCollection<T> data, boolean autoUpdate) {
        this.adapterData = data;
        this.autoUpdate = autoUpdate;
    }

    // Listens while attached to a RecyclerView.
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (autoUpdate) RealmStore.listen(adapterData, listener, true);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (autoUpdate) RealmStore.listen(adapterData, listener, false);
    }

    @Override
    public int getItemCount() {
        return adapterData == null ? 0 : adapterData.size();
    }

    public T getItem(int index) {
        return adapterData == null ? null : adapterData.get(index);
    }

    public OrderedRealmCollection<T> getData() {
        return adapterData;
    }
}
