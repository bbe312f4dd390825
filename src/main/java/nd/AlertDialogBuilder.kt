package nd

import android.content.Context
import android.support.v7.app.AlertDialog

/** A list dialog built item by item: each item runs its own action when picked. */
class AlertDialogBuilder(private val context: Context) {
    private var title: String = ""
    private val items = mutableListOf<Pair<String, () -> Unit>>()

    fun title(title: String): AlertDialogBuilder {
        this.title = title
        return this
    }

    fun item(name: String, action: () -> Unit): AlertDialogBuilder {
        items.add(name to action)
        return this
    }

    fun setTitle(title: String) = title(title)
    fun addItem(name: String, action: () -> Unit) = item(name, action)
    fun create() = build()

    fun build(): AlertDialog = AlertDialog.Builder(context)
        .setTitle(title)
        .setItems(items.map { it.first }.toTypedArray()) { _, which -> items[which].second() }
        .setNegativeButton("取消", null)
        .create()

    fun addAction(name: String, action: () -> Unit) = item(name, action)
}
