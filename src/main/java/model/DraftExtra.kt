package model

import kotlinx.serialization.Serializable

/**
 * The texts of a voucher's card as the customer receives it: title, subtitle, the goods name and a note.
 */
@Serializable
class DraftExtra(
    var title: String = "",
    var subtitle: String = "",
    var name: String = "",
    var note: String = ""
) {
    fun title() = title
    fun subtitle() = subtitle
    fun name() = name
    fun note() = note
}
