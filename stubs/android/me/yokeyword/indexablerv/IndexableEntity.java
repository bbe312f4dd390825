/*
 * Stand-in for the unserved library IndexableRecyclerView (me.yokeyword:indexablerecyclerview): an item of
 * an indexed list. getFieldIndexBy gives the text it is indexed by; the layout hands back that text and
 * its pinyin through the two setters.
 */
package me.yokeyword.indexablerv;

public interface IndexableEntity {
    String getFieldIndexBy();

    void setFieldIndexBy(String indexField);

    void setFieldPinyinIndexBy(String pinyin);
}
