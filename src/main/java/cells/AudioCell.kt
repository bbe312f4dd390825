package cells

import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import com.dortabex.cashier.R
import kb.ViewHolder
import od.CellBinder
import od.Item

/**
 * A track row of the music picker: its title and singer, a play/stop icon (icon) and a check mark
 * (cell_check_check); onClick picks the track, binder restyles the row after it is filled.
 */
class AudioCell(private val title: String, private val singer: String) {
    private var iconRes = 0
    private var click: (() -> Unit)? = null
    private var binder: CellBinder? = null

    fun icon(res: Int): AudioCell {
        iconRes = res
        return this
    }

    fun onClick(click: () -> Unit): AudioCell {
        this.click = click
        return this
    }

    fun binder(binder: CellBinder): AudioCell {
        this.binder = binder
        return this
    }

    fun build(): Item = Item("cells.AudioCell", { parent ->
        LayoutInflater.from(parent.context).inflate(R.layout.cell_audio, parent, false)
    }, { view ->
        view.findViewById<TextView>(R.id.cell_audio_title).text = title
        view.findViewById<TextView>(R.id.cell_audio_singer).text = singer
        if (iconRes != 0) view.findViewById<ImageView>(R.id.cell_check_icon).setImageResource(iconRes)
        view.setOnClickListener { click?.invoke() }
        binder?.bind(ViewHolder(view), 0)
    })
}
