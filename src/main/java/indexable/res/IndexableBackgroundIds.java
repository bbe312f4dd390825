/*
 * Fixed integer resource ids for the center and md overlay backgrounds and for the default index
 * bar background.
 */
package indexable.res;

public final class IndexableBackgroundIds {
    /**
     * 中心背景图片
     */
    public static final int indexable_bg_center_overlay = 2131230841;
    public static final int indexable_bg_md_overlay = 2131230842;

    /**
     * indexbar背景图片
     */
    public static final int dafault_indexBar_background = 2131230814;
}
