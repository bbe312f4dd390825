/*
 * Retries bonding with the given device when the dialog button is clicked.
 */
package app.bluetooth.printer

import android.bluetooth.BluetoothDevice
import android.content.DialogInterface

internal class RetryBondListener(private val device: BluetoothDevice) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        device.createBond()
    }
}
