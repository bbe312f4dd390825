/*
 * Stand-in for the unserved library IndexableRecyclerView: a FrameLayout holding a RecyclerView and an
 * index bar of letters on its right. The adapter's items are grouped by the first letter of the pinyin of
 * getFieldIndexBy() (other characters go under "#", last), sorted by it, each group under a title row;
 * header adapters come first. Tapping a letter scrolls to its group.
 */
package me.yokeyword.indexablerv;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class IndexableLayout extends FrameLayout {
    static final int TYPE_TITLE = Integer.MAX_VALUE;
    static final int TYPE_CONTENT = Integer.MAX_VALUE - 1;
    private static final String INDEX_SIGN = "#";

    private final RecyclerView mRecycler;
    private final LinearLayout mIndexBar;
    private IndexableAdapter<? extends IndexableEntity> mAdapter;
    private final List<IndexableHeaderAdapter<?>> mHeaders = new ArrayList<>();
    private final List<Row> mRows = new ArrayList<>();
    private final InnerAdapter mInner = new InnerAdapter();
    private int mOverlayColor = Color.GRAY;

    private static final class Row {
        final int type;
        final String index;
        final Object data;
        final IndexableHeaderAdapter<?> header;

        Row(int type, String index, Object data, IndexableHeaderAdapter<?> header) {
            this.type = type;
            this.index = index;
            this.data = data;
            this.header = header;
        }
    }

    public IndexableLayout(Context context) {
        this(context, null);
    }

    public IndexableLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndexableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mRecycler = new RecyclerView(context);
        mRecycler.setLayoutManager(new LinearLayoutManager(context));
        mRecycler.setAdapter(mInner);
        addView(mRecycler, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mIndexBar = new LinearLayout(context);
        mIndexBar.setOrientation(LinearLayout.VERTICAL);
        mIndexBar.setGravity(Gravity.CENTER);
        addView(mIndexBar, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.END | Gravity.CENTER_VERTICAL));
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        mRecycler.setLayoutManager(layoutManager);
    }

    public <T extends IndexableEntity> void setAdapter(IndexableAdapter<T> adapter) {
        mAdapter = adapter;
        adapter.attach(this);
        rebuild();
    }

    public <T> void addHeaderAdapter(IndexableHeaderAdapter<T> adapter) {
        mHeaders.add(adapter);
        rebuild();
    }

    /** The overlay colour; here it colours the index bar's letters. */
    public void setOverlayStyle_MaterialDesign(int color) {
        mOverlayColor = color;
        rebuildIndexBar();
    }

    /** The pinyin of a text: Han characters become their Latin spelling (ICU), others stay. */
    static String pinyinOf(String text) {
        if (text == null) return "";
        try {
            android.icu.text.Transliterator t = android.icu.text.Transliterator.getInstance("Han-Latin; Latin-ASCII");
            return t.transliterate(text);
        } catch (Throwable e) {
            return text;
        }
    }

    static String indexOf(String pinyin) {
        String s = pinyin.trim();
        if (s.length() > 0) {
            char c = Character.toUpperCase(s.charAt(0));
            if (c >= 'A' && c <= 'Z') return String.valueOf(c);
        }
        return INDEX_SIGN;
    }

    void rebuild() {
        mRows.clear();
        for (IndexableHeaderAdapter<?> header : mHeaders) {
            if (header.getIndexTitle() != null) mRows.add(new Row(TYPE_TITLE, header.getIndex(), header.getIndexTitle(), header));
            for (Object item : header.getItems()) {
                mRows.add(new Row(header.getItemViewType(), header.getIndex(), item, header));
            }
        }
        if (mAdapter != null) {
            final List<Object[]> entries = new ArrayList<>();
            for (IndexableEntity item : mAdapter.getItems()) {
                String field = item.getFieldIndexBy();
                String pinyin = pinyinOf(field);
                item.setFieldIndexBy(field);
                item.setFieldPinyinIndexBy(pinyin);
                entries.add(new Object[]{indexOf(pinyin), pinyin.toUpperCase(Locale.ROOT), item});
            }
            Collections.sort(entries, new Comparator<Object[]>() {
                @Override
                public int compare(Object[] a, Object[] b) {
                    String ia = (String) a[0], ib = (String) b[0];
                    if (!ia.equals(ib)) {
                        if (INDEX_SIGN.equals(ia)) return 1;
                        if (INDEX_SIGN.equals(ib)) return -1;
                        return ia.compareTo(ib);
                    }
                    return ((String) a[1]).compareTo((String) b[1]);
                }
            });
            String current = null;
            for (Object[] e : entries) {
                String index = (String) e[0];
                if (!index.equals(current)) {
                    mRows.add(new Row(TYPE_TITLE, index, index, null));
                    current = index;
                }
                mRows.add(new Row(TYPE_CONTENT, index, e[2], null));
            }
        }
        mInner.notifyDataSetChanged();
        rebuildIndexBar();
    }

    private void rebuildIndexBar() {
        mIndexBar.removeAllViews();
        List<String> seen = new ArrayList<>();
        for (Row row : mRows) {
            if (row.index != null && !seen.contains(row.index)) seen.add(row.index);
        }
        for (final String index : seen) {
            TextView tv = new TextView(getContext());
            tv.setText(index);
            tv.setTextSize(12);
            tv.setTextColor(mOverlayColor);
            tv.setGravity(Gravity.CENTER);
            int pad = (int) (4 * getResources().getDisplayMetrics().density);
            tv.setPadding(pad, 0, pad, 0);
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    scrollToIndex(index);
                }
            });
            mIndexBar.addView(tv);
        }
    }

    private void scrollToIndex(String index) {
        for (int i = 0; i < mRows.size(); i++) {
            if (index.equals(mRows.get(i).index)) {
                RecyclerView.LayoutManager lm = mRecycler.getLayoutManager();
                if (lm instanceof LinearLayoutManager) ((LinearLayoutManager) lm).scrollToPositionWithOffset(i, 0);
                else mRecycler.scrollToPosition(i);
                return;
            }
        }
    }

    private class InnerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() {
            return mRows.size();
        }

        @Override
        public int getItemViewType(int position) {
            return mRows.get(position).type;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_TITLE) return mAdapter.onCreateTitleViewHolder(parent);
            if (viewType == TYPE_CONTENT) return mAdapter.onCreateContentViewHolder(parent);
            for (IndexableHeaderAdapter<?> header : mHeaders) {
                if (header.getItemViewType() == viewType) return header.onCreateContentViewHolder(parent);
            }
            throw new IllegalStateException("no adapter for view type " + viewType);
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Row row = mRows.get(position);
            if (row.type == TYPE_TITLE) {
                ((IndexableAdapter) mAdapter).onBindTitleViewHolder(holder, (String) row.data);
            } else if (row.type == TYPE_CONTENT) {
                ((IndexableAdapter) mAdapter).onBindContentViewHolder(holder, (IndexableEntity) row.data);
            } else {
                ((IndexableHeaderAdapter) row.header).onBindContentViewHolder(holder, row.data);
            }
        }
    }
}
