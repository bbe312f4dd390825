/*
 * Stand-in for the unserved library IndexableRecyclerView: rows shown above the indexed list, under their
 * own index (and an optional title row when indexTitle is not null).
 */
package me.yokeyword.indexablerv;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class IndexableHeaderAdapter<T> {
    private final String mIndex;
    private final String mIndexTitle;
    private final List<T> mDatas;

    public IndexableHeaderAdapter(String index, String indexTitle, List<T> datas) {
        mIndex = index;
        mIndexTitle = indexTitle;
        mDatas = datas == null ? new ArrayList<T>() : datas;
    }

    /** The view type of the content rows; must differ from other adapters' types. */
    public abstract int getItemViewType();

    public abstract RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent);

    public abstract void onBindContentViewHolder(RecyclerView.ViewHolder holder, T entity);

    String getIndex() {
        return mIndex;
    }

    String getIndexTitle() {
        return mIndexTitle;
    }

    List<T> getItems() {
        return mDatas;
    }
}
