/*
 * Fixed integer resource ids for the index bar's default text color and selected-text color.
 */
package indexable.res;

public final class DefaultIndexBarColorIds {
    /* default style*/
    /**
     * 默认indexBar选中的颜色
     */
    public static final int default_indexBar_selectedTextColor = 2131099708;

    /* default style*/
    /**
     * 默认indexBar字体颜色
     */
    public static final int default_indexBar_textColor = 2131099709;

}
