package com.dortabex.cashier.extension

import android.arch.lifecycle.GenericLifecycleObserver
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleOwner
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.app.ActivityOptionsCompat

/**
 * androidx's registerForActivityResult for the support-library screens: launch() starts the
 * contract's intent from a headless fragment of the screen, whose result is parsed by the
 * contract and handed to callback.
 */
fun <I, O> FragmentActivity.registerForActivityResult(contract: ActivityResultContract<I, O>, callback: ActivityResultCallback<O>): ActivityResultLauncher<I> {
    val activity = this
    ResultFragment.handlers[activity] = { code, data -> callback.onActivityResult(contract.parseResult(code, data)) }
    // the callback holds the screen: its entry goes when the screen does
    lifecycle.addObserver(object : GenericLifecycleObserver {
        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            if (event == Lifecycle.Event.ON_DESTROY) ResultFragment.handlers.remove(activity)
        }
    })
    return object : ActivityResultLauncher<I>() {
        override fun launch(input: I, options: ActivityOptionsCompat?) {
            val fm = activity.supportFragmentManager
            val host = fm.findFragmentByTag(ResultFragment.TAG) as? ResultFragment
                ?: ResultFragment().also { fm.beginTransaction().add(it, ResultFragment.TAG).commitNow() }
            host.startActivityForResult(contract.createIntent(activity, input), ResultFragment.REQUEST)
        }

        override fun unregister() {}

        override fun getContract(): ActivityResultContract<I, *> = contract
    }
}

/** Receives the result of the activity a launcher started, for the screen it is attached to now. */
class ResultFragment : Fragment() {
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST) handlers[requireActivity()]?.invoke(resultCode, data) else super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
    }

    companion object {
        const val TAG = "activity-results"
        const val REQUEST = 0x4e1
        /** Each screen's launcher callback; a recreated screen registers its own. */
        val handlers = HashMap<android.app.Activity, (Int, Intent?) -> Unit>()
    }
}
