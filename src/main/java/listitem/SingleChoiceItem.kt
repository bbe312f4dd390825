package listitem

import od.Item

/** A row of choices (a card's commodity types): the selected one marked, a tap on another hands its index on. */
class SingleChoiceItem(private val titles: List<String>, private val selected: Int, private val onSelect: (Int) -> Unit) {
    interface OnChoiceListener {
        fun onSelected(index: Int)
    }

    constructor(titles: List<String>, selected: Int, listener: OnChoiceListener) : this(titles, selected, { i: Int -> listener.onSelected(i) })

    fun build(): Item = CardSetLimitDialogBuilder(titles, selected, onSelect, null).build()
}
