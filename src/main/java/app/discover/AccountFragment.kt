/*
 * Shows an account tab as a list of menu links whose entries depend on the role of the active
 * shop. Broadcast receivers for shop swaps and finished shop-data syncs are registered once the
 * activity exists and removed with the view; each rebuilds the menu. Each resume also rebuilds it,
 * after refreshing the remaining-days text on the cloud-storage entry. Showing the tab starts a
 * footprint record, clears the activity title and, at most once per instance, warns after a short
 * delay when no phone number is bound; hiding the tab closes the record.
 */
package app.discover

import android.annotation.SuppressLint
import android.app.ActivityOptions
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import app.shop.menu.ShopMenuAdapter
import com.blankj.utilcode.util.LogUtils
import com.fenbenor.data.FootprintTracker
import com.fenbenor.data.ShopRepository
import com.fenbenor.extension.getColor2
import com.dortabex.cashier.R
import com.dortabex.cashier.app.analysis.activity.SettleAccountActivity
import com.dortabex.cashier.app.ec.activity.EcActivity
import com.dortabex.cashier.app.main.activity.AboutUsActivity
import com.dortabex.cashier.app.main.activity.AccountActivity
import com.dortabex.cashier.app.shop.activity.AnalysisActivity
import com.dortabex.cashier.app.shop.activity.CloudStorageActivity
import com.dortabex.cashier.app.shop.activity.OfficialWelfareActivity
import com.dortabex.cashier.app.shop.model.Link
import com.dortabex.cashier.utils.AccountPrefs
import com.dortabex.cashier.utils.BroadcastHelper
import kotlinx.android.synthetic.main.fragment_account.*
import java.util.Date

class AccountFragment : Fragment() {
    private var store: FootprintTracker.Footprint? = null
    /**
     * Set on the first warning and never reset, so the dialog appears at most once per fragment
     * instance.
     */
    private var warningShown = false
    // The receivers are kept under this fragment's own wrapper, so removing them leaves the host's other receivers registered.
    private val receiverContext by lazy { ContextWrapper(context!!) }
    /**
     * This one instance sits in both menu arrays, so setting its detail updates whichever menu is
     * showing.
     */
    private val cloudLink = Link(R.mipmap.upgrade, "云存储", "", CloudStorageActivity::class.java)
    /**
     * Starts empty and stays that way until updateMenu first runs.
     */
    private val adapter = ShopMenuAdapter(this, arrayOf())

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The synthetic lookup needs the view inflated in onCreateView, which has already run by
        // this callback.
        val listView: ListView = account_list

        listView.adapter = adapter

        BroadcastHelper.instance.registerReceiver(receiverContext, BroadcastHelper.BroadcastActions.instance.shopSwapAction) {
            updateMenu()
        }
        BroadcastHelper.instance.registerReceiver(receiverContext, BroadcastHelper.BroadcastActions.instance.syncShopDataCompleteAction) {
            updateMenu()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = arguments
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_account, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        BroadcastHelper.instance.unregisterReceiver(receiverContext)
    }

    override fun onResume() {
        super.onResume()
        // Remaining days come from integer division of milliseconds, so fractions are dropped: an
        // expiration 3 days and 5 hours ahead gives 277,200,000 ms, then 277,200 s, then 77 h,
        // then "剩余:3天".
        cloudLink.detail = if (ShopRepository.isActive) {
            val cloudRaw = ShopRepository.activeShop
            "剩余:${(cloudRaw!!.expiration.time - Date().time) / 1000 / 3600 / 24}天"
        } else "未购买"
        updateMenu()
    }

    override fun setMenuVisibility(visible: Boolean) {
        super.setMenuVisibility(visible)
        // A true value starts a footprint and schedules the checks; a false value closes the
        // current footprint.
        if (visible) {
            Handler().postDelayed({
                LogUtils.d(AccountPrefs.instance.devicePhoneNumber, activity, warningShown)
                // Runs 500 ms after becoming visible; the activity is checked again because the
                // fragment may have been detached during the delay.
                if (AccountPrefs.instance.devicePhoneNumber == "" && activity != null) {
                    if (!warningShown) {
                        warningShown = true
                        AlertDialog.Builder(activity!!).apply {
                            setTitle("安全警告")
                            setMessage("您的账号未绑定手机号，换手机将导致无法登录您的门店。")
                            setNegativeButton("稍后再说", null)
                            setPositiveButton("前往绑定") { dialog: DialogInterface, which: Int ->
                                startActivity(Intent(activity, AccountActivity::class.java),
                                        ActivityOptions.makeSceneTransitionAnimation(activity).toBundle())
                            }
                        }.show().apply {
                            // Buttons exist only after show(), so their colors are set on the
                            // returned dialog.
                            getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getColor2(R.color.okColor))
                            getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getColor2(R.color.muted))
                        }
                    }
                }

            }, 500)
            // The title is cleared now and again after 500 ms, so a title set during that delay is
            // cleared as well.
            Handler().postDelayed({
                activity?.title = ""
            }, 500)
            activity?.title = ""
            store = FootprintTracker.instance.createFootprint("门店")
        } else {
            store?.markLeft()
            store = null // as the other tabs do: a repeated hide must not upload (or keep) the same footprint twice
        }
    }

    @SuppressLint("SetTextI18n")
    private fun updateMenu() {
        val activeShop = ShopRepository.activeShop
        // Any role other than 1, or no active shop at all, falls back to the guest menu.
        if (activeShop != null && activeShop.role == 1) adapter.menus = merchantMenuLinks
        else adapter.menus = guestMenuLinks
        // Replacing the array alone does not refresh the list; the adapter has to be notified.
        adapter.notifyDataSetChanged()
    }

    // Menu for role 1; only this one offers the settlement entry
    private val merchantMenuLinks: Array<Link<out AppCompatActivity>> = arrayOf(
            Link(-1, "", null as (() -> Unit)?),
            cloudLink,
            Link(0, "", null as (() -> Unit)?),
            Link(R.mipmap.menu_data, "报表", "", AnalysisActivity::class.java),
            Link(R.mipmap.settlement_icon, "代收款结算", "", SettleAccountActivity::class.java),
            Link(0, "", null as (() -> Unit)?),
            Link(R.mipmap.consumables_icon, "耗材", "选购", EcActivity::class.java),
            Link(R.mipmap.welfare, "官方福利", "", OfficialWelfareActivity::class.java),
            Link(R.mipmap.invoic_icon, "关于管店宝", "", AboutUsActivity::class.java)
    )

    /**
     * Identical to the merchant menu except that it leaves out the settlement entry.
     */
    private val guestMenuLinks: Array<Link<out AppCompatActivity>> = arrayOf(
            Link(-1, "", null as (() -> Unit)?),
            cloudLink,
            Link(0, "", null as (() -> Unit)?),
            Link(R.mipmap.menu_data, "报表", "", AnalysisActivity::class.java),
            Link(0, "", null as (() -> Unit)?),
            Link(R.mipmap.consumables_icon, "耗材", "选购", EcActivity::class.java),
            Link(R.mipmap.welfare, "官方福利", "", OfficialWelfareActivity::class.java),
            Link(R.mipmap.invoic_icon, "关于管店宝", "", AboutUsActivity::class.java)
    )

    companion object Factory {
        // Delegates to newInstance, so both return a fragment with an empty argument bundle.
        fun create() = newInstance()
        fun newInstance(): AccountFragment {
            val fragment = AccountFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
