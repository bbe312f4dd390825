package fd

import android.app.Activity
import android.content.Context
import com.blankj.utilcode.util.ActivityUtils
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.utils.ApiClient
import com.fenbenor.data.ShopRepository
import org.json.JSONObject

/**
 * The shop's WeChat Pay merchant applyment: the state the server keeps (GET applyment), the form
 * of materials being filled in on this device (kept per shop), a licence photo being proofread
 * (the draft), and the submission of the form (POST applyment). Screens listen for each load.
 */
object ApplymentStore {
    /** What was read from a licence photo, as proofread by the user. */
    class LicenceInfo(
        var code: String,
        var legalPerson: String,
        var name: String,
        var address: String,
        var type: String,
        var scanCode: String,
        var scanLegalPerson: String,
        var scanName: String,
        var scanAddress: String,
        var scanType: String,
        var errorCode: String,
        var errorInfo: String
    )

    /** A licence photo and what it says, while the user proofreads it. */
    class Draft(val imageUrl: String, val status: String, val info: LicenceInfo)

    /** Writes a proofread licence into the form. */
    class Saver(private val form: ApplymentForm) {
        fun save(draft: Draft) {
            form.license.imageUrl = draft.imageUrl
            form.license.code = draft.info.code
            form.license.legalPerson = draft.info.legalPerson
            form.license.name = draft.info.name
            form.license.address = draft.info.address
            form.license.type = draft.info.type
            saveForm()
        }
    }

    /** The applyment being filled in. */
    class StateInfo(private val form: ApplymentForm) {
        fun form(): ApplymentForm = form
        fun saver(): Saver? = Saver(form)
    }

    private var state: ApplymentState? = null
    private var stateSid = 0
    private var form: ApplymentForm? = null
    private var formSid = 0
    private var draft: Draft? = null
    private val listeners = mutableListOf<Pair<Activity?, () -> Unit>>()

    private var prefs: Any? = null

    /** The current shop; what was kept for another start of the app is dropped. */
    private fun sid(): Int {
        val p = CApp.preferences()
        if (p !== prefs) {
            prefs = p
            state = null
            form = null
            draft = null
            listeners.clear()
        }
        return ShopRepository.activeShop?.sid ?: 0
    }

    fun current(): ApplymentState? = if (stateSid == sid()) state else null
    fun currentApplyment(): ApplymentState? = current()

    fun merchantId(): String? = current()?.merchantId()
    fun commissionRate(): Number? = current()?.commissionRate()
    fun wxPayConfig(): JSONObject? = current()?.wxPayConfig()

    /** Loads the shop's applyment from the server; done gets null when it could not be loaded. */
    fun load(done: (ApplymentState?) -> Unit) {
        val sid = sid()
        ApiClient.instance.get("applyment", mapOf("sid" to sid.toString())) { code, _, data ->
            if (code == 0 && data is JSONObject) {
                state = ApplymentState(data)
                stateSid = sid
                // A filed applyment gives its materials to a form not yet filled on this device.
                val filed = data.optJSONObject("form")
                if (filed != null && !currentForm().isLicenseDone() && filed.optJSONObject("license") != null) {
                    currentForm().fromJson(filed)
                    saveForm()
                }
                done(state)
                notifyListeners()
            } else {
                done(null)
            }
        }
    }

    fun refresh(context: Context, done: () -> Unit) = load { done() }

    fun fetchApplyment(done: () -> Unit) = load { done() }

    /** Calls listener after every load while the screen that added it lives; loads once now. */
    fun addListener(listener: () -> Unit) {
        sid()
        listeners.add(ActivityUtils.getTopActivity() to listener)
        load { }
    }

    /** Stops calling listener: its screen is gone. */
    fun removeListener(listener: () -> Unit) {
        listeners.removeAll { it.second === listener }
    }

    private fun notifyListeners() {
        listeners.removeAll { (owner, _) -> owner != null && (owner.isFinishing || owner.isDestroyed) }
        listeners.toList().forEach { it.second() }
    }

    /** The form of this shop's applyment, as filled in so far. */
    fun currentForm(): ApplymentForm {
        val sid = sid()
        val f = form
        if (f != null && formSid == sid) return f
        val kept = CApp.preferences().getString("applyment_form_$sid", null)
        return (if (kept == null) ApplymentForm() else ApplymentForm().fromJson(JSONObject(kept))).also {
            form = it
            formSid = sid
        }
    }

    /** Keeps the form on this device. */
    fun saveForm() {
        sid()
        val f = form ?: return
        CApp.preferences().edit().putString("applyment_form_$formSid", f.toJson().toString()).apply()
    }

    /** Sends the form to the server as the shop's applyment; done tells whether it was taken. */
    fun submit(done: (Boolean) -> Unit) {
        val sid = sid()
        val body = JSONObject().put("sid", sid).put("form", currentForm().toJson())
        saveForm()
        ApiClient.instance.post("applyment", body) { code, info, data ->
            if (code == 0 && data is JSONObject) {
                state = ApplymentState(data)
                stateSid = sid
                done(true)
                notifyListeners()
            } else {
                com.dortabex.cashier.utils.DialogUtils.showGlobalToast(info)
                done(false)
            }
        }
    }

    /** The licence photo being proofread, if any. */
    fun draft(): Draft? {
        sid()
        return draft
    }

    /** Starts proofreading a licence photo, with what the form already says about the licence. */
    fun startDraft(imageUrl: String): Draft {
        val l = currentForm().license
        return Draft(imageUrl, "scanned", LicenceInfo(l.code, l.legalPerson, l.name, l.address, l.type,
            "", "", "", "", "", "", "")).also { draft = it }
    }

    /** Drops the licence draft. */
    fun reset() {
        draft = null
    }

    fun stateInfo(): StateInfo? = StateInfo(currentForm())
}
