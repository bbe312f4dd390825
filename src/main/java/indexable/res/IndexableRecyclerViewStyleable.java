/*
 * Attribute ids for IndexableRecyclerView's index bar styling, paired with position constants that
 * pick entries out of the array.
 */
package indexable.res;

public final class IndexableRecyclerViewStyleable {
    /**
     * Order matters: each index constant below is a position in this array, so
     * IndexableRecyclerView_indexBar_textSize = 4 selects the fifth id, and reordering the entries
     * would remap every attribute.
     */
    public static final int[] IndexableRecyclerView = {2130968839, 2130968840, 2130968841, 2130968842, 2130968843, 2130968844};
    /**
     * IndexBar背景
     */
    public static final int IndexableRecyclerView_indexBar_background = 0;
    /**
     * IndexBar的宽度
     */
    public static final int IndexableRecyclerView_indexBar_layout_width = 1;
    /**
     * IndexBar选中的颜色
     */
    public static final int IndexableRecyclerView_indexBar_selectedTextColor = 2;
    /**
     * IndexBar字体颜色
     */
    public static final int IndexableRecyclerView_indexBar_textColor = 3;
    /**
     * IndexBar字体大小
     */
    public static final int IndexableRecyclerView_indexBar_textSize = 4;
    /**
     * IndexBar文字间空隙
     */
    public static final int IndexableRecyclerView_indexBar_textSpace = 5;
}
