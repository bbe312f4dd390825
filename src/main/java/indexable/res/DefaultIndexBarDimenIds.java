/*
 * Fixed integer resource ids for the index bar's default width, text size and spacing between
 * letters.
 */
package indexable.res;

public final class DefaultIndexBarDimenIds {
    /* default style*/
    /**
     * 默认indexBar的宽度
     */
    public static final int default_indexBar_layout_width = 2131165273;

    /* default style*/
    /**
     * 默认indexBar字体大小
     */
    public static final int default_indexBar_textSize = 2131165274;
    /**
     * 默认indexBar文字间空隙
     */
    public static final int default_indexBar_textSpace = 2131165275;
}
