/*
 * Shows the alliance marketing screen. On creation it loads alliance data from AllianceRepository
 * behind a progress HUD, and on success runs refreshListener, which picks the fragments, bar style
 * and menu item from login state, owner and members. The same two listeners are registered on
 * EventBus under "MarketingActivityRefresh" and "MarketingActivityCreate", and they are
 * unregistered in onDestroy. Menu selections open confirmation dialogs. These call endAlliance or
 * quitAlliance, which rerun refreshListener and show a success dialog when the repository reports
 * success.
 */
package com.dortabex.cashier.app.marketing.alliance

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.support.v7.app.AlertDialog
import androidx.core.view.WindowInsetsControllerCompat
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.app.main.activity.FragmentActivity
import com.dortabex.cashier.extension.ColorUtils
import com.dortabex.cashier.extension.startActivitySlide
import fc.AlbumFragment
import fc.AllianceInfoFragment
import fc.AllianceIntroFragment
import fc.AllianceRepository
import fc.AllianceRulesFragment
import fc.ItemsFragment
import fc.JoinAllianceFragment
import fc.MembersFragment
import fc.NoAllianceFragment
import fc.NoticeFragment
import gc.ActivityConfig
import gc.AlliancePreviewFragment
import gc.BaseActivity
import id.Feature
import jc.AlliancePreview
import nd.ConfirmDialog
import rd.DialogHelper
import rd.EventBus

class AllianceActivity : BaseActivity() {
    /**
     * The Bundle? parameter matches the EventBus listener type and is ignored. This lambda reads
     * refreshListener only when the load callback fires, after construction, so declaring it below
     * is fine.
     */
    private val createListener: (Bundle?) -> Unit = {
        val hud = KProgressHUD(this).p()
        AllianceRepository.load {
            // Runs before the success check, so it happens whether the load succeeds or fails.
            hud.i()
            // On a failed load nothing is rebuilt and the screen keeps its previous content.
            if (it) refreshListener(null)
        }
    }

    /**
     * Requires a loaded alliance: if current is null, the !! throws before any UI work.
     */
    private val refreshListener: (Bundle?) -> Unit = {
        setFeature(Feature.Kind.Alliance)
        val alliance = AllianceRepository.current!!
        setTitleText(alliance.name)
        AllianceRepository.current?.apply {
            // Posting to the main looper keeps the menu, window and fragment changes on the main
            // thread, whatever thread invoked the listener.
            Handler(Looper.getMainLooper()).post {
                // Cleared first so repeated refreshes do not stack another id-3 item on the menu.
                optionsMenu()?.clear()
                // There are three cases: logged out with no owner shows NoAllianceFragment, no
                // members shows the join screen, and anything else falls through to the member or
                // owner views.
                if (!ActivityConfig.isLoggedIn() && owner == null) {
                    supportActionBar?.l()
                    WindowInsetsControllerCompat(window, window.decorView).b(false)
                    showFragments(listOf(NoAllianceFragment()))
                } else if (members.isEmpty()) {
                    supportActionBar?.C()
                    WindowInsetsControllerCompat(window, window.decorView).b(true)
                    window.setStatusBarColor(Color.WHITE)
                    showFragments(listOf(JoinAllianceFragment()))
                } else {
                    // With members but no owner, the same five fragments are shown either way;
                    // only the menu item's title depends on whether status equals info.type.
                    if (owner == null) {
                        supportActionBar?.C()
                        WindowInsetsControllerCompat(window, window.decorView).b(true)
                        window.setStatusBarColor(Color.WHITE)
                        if (status == info.type) {
                            showFragments(
                                listOf(
                                    AllianceInfoFragment(),
                                    ItemsFragment(),
                                    AlbumFragment(),
                                    MembersFragment(),
                                    NoticeFragment()
                                )
                            )
                            // onOptionsItemSelected matches on this title text, not on id 3, so
                            // the strings must stay identical.
                            optionsMenu()?.add(0, 3, 1, "放弃活动")
                        } else {
                            showFragments(
                                listOf(
                                    AllianceInfoFragment(),
                                    ItemsFragment(),
                                    AlbumFragment(),
                                    MembersFragment(),
                                    NoticeFragment()
                                )
                            )
                            optionsMenu()?.add(0, 3, 1, "退出活动")
                        }
                    } else {
                        // With an owner set, a single preview fragment is built from settings and
                        // tags, with intro and rules tabs and a preview path that appends name and
                        // info.type.
                        supportActionBar?.C()
                        WindowInsetsControllerCompat(window, window.decorView).b(true)
                        window.setStatusBarColor(Color.WHITE)
                        showFragments(
                            listOf(
                                AlliancePreviewFragment(
                                    AlliancePreview.Info(
                                        info.tags.joinToString(","),
                                        settings.title,
                                        settings.logo,
                                        settings.intro,
                                        "https://worker.host.example/alliance/preview/" + name + "/" + info.type,
                                        settings.banner,
                                        settings.rules
                                    ),
                                    arrayOf(
                                        AllianceIntroFragment(),
                                        AllianceRulesFragment()
                                    )
                                )
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * On success it rebuilds the screen and hands the HUD to the success dialog for 3000 ms; on
     * failure it only calls hud.i().
     */
    private fun endAlliance() {
        val hud = KProgressHUD(this).p()
        AllianceRepository.end {
            if (it) {
                refreshListener(null)
                DialogHelper.showSuccess(this, hud, "中止成功", 3000) {}
            } else hud.i()
        }
    }

    private fun quitAlliance() {
        // Returns before creating a HUD when nothing is loaded, because the quit request needs
        // info.type.
        val alliance = AllianceRepository.current ?: return
        val hud = KProgressHUD(this).p()
        AllianceRepository.quit(alliance.info.type) {
            if (it) {
                refreshListener(null)
                DialogHelper.showSuccess(this, hud, "成功退出", 3000) {}
            } else hud.i()
        }
    }

    private fun showDiscardDialog() {
        val dialog = AlertDialog.Builder(this)
            .setTitle("确定放弃本活动吗？")
            .f("放弃后不可恢复，只能开启新活动。")
            .i("放弃") { _, _ -> endAlliance() }
            .g("取消", null)
            .k()
        // Gives the confirm button the danger colour and the cancel button the muted colour. The
        // buttons are looked up on the dialog that k() returns.
        dialog.i(DialogInterface.BUTTON_POSITIVE).setTextColor(ColorUtils.getColor(R.color.dangerColor))
        dialog.i(DialogInterface.BUTTON_NEGATIVE).setTextColor(ColorUtils.getColor(R.color.muted))
    }

    private fun showQuitDialog() {
        val dialog = AlertDialog.Builder(this)
            .setTitle("确定退出本活动吗？")
            .i("退出") { _, _ -> quitAlliance() }
            .g("取消", null)
            .k()
        dialog.i(DialogInterface.BUTTON_POSITIVE).setTextColor(ColorUtils.getColor(R.color.dangerColor))
        dialog.i(DialogInterface.BUTTON_NEGATIVE).setTextColor(ColorUtils.getColor(R.color.muted))
    }

    private fun showEarlyQuitDialog() {
        // The lambda fills in the dialog's icon, title and message; the red button runs
        // quitAlliance and the green cancel button does nothing.
        ConfirmDialog(this, {
            it.icon.imageTintList = ColorUtils.getColorStateList(R.color.mainAlert)
            it.icon.visibility = View.VISIBLE
            it.icon.setImageResource(R.mipmap.warning)
            it.title.text = "提前退出"
            it.message.text = "确定提前结束活动吗？"
        }).addButton(
            "退出", ColorUtils.getColorStateList(R.color.enRed)
        ) { quitAlliance() }.addButton("取消", ColorUtils.getColorStateList(R.color.mainGreen)) {}.show()
    }

    private fun showEarlyEndDialog() {
        // Same layout as the early-quit dialog, but the red button runs endAlliance instead.
        ConfirmDialog(this, {
            it.icon.imageTintList = ColorUtils.getColorStateList(R.color.mainAlert)
            it.icon.visibility = View.VISIBLE
            it.icon.setImageResource(R.mipmap.warning)
            it.title.text = "提前结束"
            it.message.text = "确定提前结束活动吗？"
        }).addButton(
            "结束", ColorUtils.getColorStateList(R.color.enRed)
        ) { endAlliance() }.addButton("取消", ColorUtils.getColorStateList(R.color.mainGreen)) {}.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "商圈拓客同盟"
        // Writes the title under the same "title" extra key that the menu handlers use when
        // launching FragmentActivity.
        intent.putExtra("title", title.toString())
        ActivityConfig.prepare()
        supportActionBar?.l()
        ActivityConfig.setFullScreen(false)

        // The first load runs directly; the registrations below let later bus events rerun the
        // same listeners.
        createListener(null)
        EventBus.register(this, "MarketingActivityRefresh", refreshListener)
        EventBus.register(this, "MarketingActivityCreate", createListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops every registration for this activity, so the bus stops calling lambdas that
        // capture a destroyed activity.
        EventBus.unregister(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.title) {
            "项目、商品" -> {
                // The fragment is stored statically on FragmentActivity before the intent starts
                // it.
                FragmentActivity.setFragment(ItemsFragment())
                val i = Intent(this, FragmentActivity::class.java)
                    .putExtra("title", "商圈拓客同盟 项目、商品")
                startActivitySlide(this, i)
            }
            "配图" -> {
                FragmentActivity.setFragment(AlbumFragment())
                val i = Intent(this, FragmentActivity::class.java)
                    .putExtra("action", "商圈拓客同盟 配图")
                startActivitySlide(this, i)
            }
            "提前结束" -> {
                showEarlyEndDialog()
            }
            "放弃活动" -> {
                showDiscardDialog()
            }
            "退出活动" -> {
                showQuitDialog()
            }
            "提前退出" -> {
                showEarlyQuitDialog()
            }
        }
        // Always returns the superclass result, even for titles handled above.
        return super.onOptionsItemSelected(item)
    }
}
