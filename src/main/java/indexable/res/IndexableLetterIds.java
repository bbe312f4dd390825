/*
 * Holds a single fixed integer resource id, indexable_letter.
 */
package indexable.res;

public final class IndexableLetterIds {
    public static final int indexable_letter = 2130903040;
}
