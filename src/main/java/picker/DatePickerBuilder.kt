package picker

import android.app.DatePickerDialog
import android.content.Context
import android.view.View
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * A day picker: opens on the selected day, lets the user pick between the range's ends, and hands
 * the picked day (at the time of day of the selected one) and the picker's view to onPicked.
 */
class DatePickerBuilder(private val context: Context, private val onPicked: (Date, View?) -> Unit) {
    private var selected: Calendar = Calendar.getInstance(Locale.CHINA)
    private var start: Calendar? = null
    private var end: Calendar? = null

    fun selected(day: Calendar): DatePickerBuilder {
        selected = day
        return this
    }

    fun range(start: Calendar, end: Calendar): DatePickerBuilder {
        this.start = start
        this.end = end
        return this
    }

    fun setDate(day: Calendar) = selected(day)
    fun setRange(start: Calendar, end: Calendar) = range(start, end)

    fun build(): DatePickerDialog {
        val dialog = DatePickerDialog(context, { view, year, month, day ->
            val c = selected.clone() as Calendar
            c.set(year, month, day)
            onPicked(c.time, view)
        }, selected.get(Calendar.YEAR), selected.get(Calendar.MONTH), selected.get(Calendar.DAY_OF_MONTH))
        start?.let { dialog.datePicker.minDate = it.timeInMillis }
        end?.let { dialog.datePicker.maxDate = it.timeInMillis }
        return dialog
    }
}
