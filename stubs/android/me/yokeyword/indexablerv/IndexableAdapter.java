/*
 * Stand-in for the unserved library IndexableRecyclerView: the adapter of an IndexableLayout. It holds the
 * items; the layout sorts them by index letter and puts a title row (onCreateTitleViewHolder /
 * onBindTitleViewHolder) before each letter's content rows.
 */
package me.yokeyword.indexablerv;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class IndexableAdapter<T extends IndexableEntity> {
    private List<T> mDatas = new ArrayList<>();
    private IndexableLayout mLayout;

    public abstract RecyclerView.ViewHolder onCreateTitleViewHolder(ViewGroup parent);

    public abstract RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent);

    public abstract void onBindTitleViewHolder(RecyclerView.ViewHolder holder, String indexTitle);

    public abstract void onBindContentViewHolder(RecyclerView.ViewHolder holder, T entity);

    public void setDatas(List<T> datas) {
        mDatas = datas == null ? new ArrayList<T>() : datas;
        notifyDataSetChanged();
    }

    List<T> getItems() {
        return mDatas;
    }

    void notifyDataSetChanged() {
        if (mLayout != null) mLayout.rebuild();
    }

    void attach(IndexableLayout layout) {
        mLayout = layout;
    }
}
