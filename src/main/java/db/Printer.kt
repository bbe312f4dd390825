package db

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.support.v7.app.AppCompatActivity
import androidx.activity.result.ActivityResultLauncher
import app.bluetooth.printer.BluetoothPrinter
import org.json.JSONObject

/**
 * The receipt printer as the other-version screens drive it: render a bill's receipt JSON; when
 * Bluetooth is off it asks the system to turn it on through the screen's launcher, and connect()
 * goes on once it is on. The receipt and the Bluetooth work are BluetoothPrinter's.
 */
class Printer(activity: AppCompatActivity, private val enableLauncher: ActivityResultLauncher<Intent>) {
    private val printer = BluetoothPrinter(activity)
    private var receipt: JSONObject? = null

    fun render(json: JSONObject) {
        receipt = json
        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (adapter != null && !adapter.isEnabled) enableLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
        else printer.print(json)
    }

    fun connect() {
        receipt?.let { printer.print(it) }
    }

    fun release() = printer.release()
}
