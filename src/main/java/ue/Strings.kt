package ue

/** Whether a text is missing or only blanks. */
fun String?.isEmptyText(): Boolean = this.isNullOrBlank()
