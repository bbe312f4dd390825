/*
 * Provides shared setup and helpers for the app's screens. onCreate applies ThemeManager's style,
 * a right-side slide entry, portrait lock and a white status bar and action bar, and getResources
 * pins the font scale to 1 so the system text size is ignored. Screens add one text button to
 * their options menu, and its clicks are routed into onOptionsItemSelected, where the home item
 * leads to onBackPressed. A single HUD field is shared by showLoading and the hide, done and
 * failed calls. There are also helpers for an unsaved-changes dialog and for finishing open
 * activities.
 */
package com.dortabex.cashier.application

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.content.res.Resources
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.transition.Slide
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import com.blankj.utilcode.util.ActivityUtils
import com.dortabex.cashier.R
import com.fenbenor.extension.getColor2
import com.fenbenor.extension.getColorStateList
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.InstalledAppCache
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.utils.ThemeManager
import me.imid.swipebacklayout.lib.app.SwipeBackActivity

@SuppressLint("Registered")
open class BaseActivity : SwipeBackActivity() {

    /**
     * Adapts a Kotlin lambda to the dialog click interface and ignores which dialog and button
     * fired, so showUnsavedDialog's negative button can run the caller's quit action.
     */
    class QuitClickListener(private val quit: () -> Unit) : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface?, i: Int) {
            quit()
        }
    }

    protected fun navigateToBoot() {
        // 重启进入Boot页面
        InstalledAppCache.restartApp()
    }

    /**
     * Matches by exact runtime class through `in`, so a subclass of a listed class is not
     * finished; an empty array finishes nothing.
     */
    protected fun finishActivities(activities: Array<Class<out AppCompatActivity>>) {
        ActivityUtils.getActivityList().forEach {
            if ((it.javaClass as Class<*>) in activities)
                it.finish()
        }
    }

    /**
     * 显示未保存提示
     */
    protected fun showUnsavedDialog(quit: () -> Unit) {
        // The positive button has no listener, so it only dismisses the dialog and keeps the
        // screen open; only the negative button runs quit.
        AlertDialog.Builder(this)
            .setTitle("没有保存")
            .setPositiveButton("返回保存", null)
            .setNegativeButton("不保存并退出", QuitClickListener(quit)).show().run {
                // getButton returns the buttons only after show(), which is why the colours are
                // applied in run on the shown dialog.
                getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor2(R.color.okColor))
                getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getColor2(R.color.warnColor))
            }
    }

    protected fun confirmLeave(quit: () -> Unit) = showUnsavedDialog(quit)

    /**
     * 添加文字按钮
     */
    protected fun addTextMenuButton(menu: Menu?, title: String) {
        // Inflating menu_text_btn adds action_text_btn, and the title goes on the Button inside
        // its action view; with a null menu, the safe calls skip every later step.
        menuInflater.inflate(R.menu.menu_text_btn, menu)
        val item = menu?.findItem(R.id.action_text_btn)
        val btn = item?.actionView?.findViewById<Button>(R.id.menu_text_btn)
        btn?.text = title
        // The action view takes its own clicks, so the button forwards them with its menu item and
        // the item's id reaches the same handler as ordinary menu items.
        btn?.setOnClickListener { onOptionsItemSelected(item) }
    }

    /** The text menu button under the name the other-version screens call. */
    protected fun addMenuItem(menu: Menu?, title: String) = addTextMenuButton(menu, title)
    protected fun addTextMenu(menu: Menu?, title: String) = addTextMenuButton(menu, title)
    protected fun addTextButton(menu: Menu?, title: String) = addTextMenuButton(menu, title)

    /** The progress HUD of the other-version screens: shown while a save runs, then done or failed. */
    private var loadingHud: KProgressHUD? = null

    /**
     * Any HUD still showing is dismissed before the new one is created, so repeated calls leave
     * one HUD on screen and keep a reference to it.
     */
    fun showLoading() {
        loadingHud?.dismiss()
        loadingHud = KProgressHUD.create(this).show()
    }

    /**
     * Clearing the field makes a second call a no-op.
     */
    fun hideLoading() {
        loadingHud?.dismiss()
        loadingHud = null
    }

    /**
     * Both the done and failed paths drop the spinner first, so the success HUD or the failure
     * toast replaces it.
     */
    fun loadingDone() {
        hideLoading()
        DialogUtils.showSuccessHud(this)
    }

    fun loadingFailed() {
        hideLoading()
        DialogUtils.showGlobalToast("保存失败")
    }
    fun showSuccess() = loadingDone()
    fun showError() = loadingFailed()
    fun onSaveSuccess() = loadingDone()
    fun onSaveFailed() = loadingFailed()

    /**
     * 添加警告文字按钮
     */
    protected fun addWarnTextMenuButton(menu: Menu?, title: String) {
        menuInflater.inflate(R.menu.menu_text_btn, menu)
        val item = menu?.findItem(R.id.action_text_btn)
        val btn = item?.actionView?.findViewById<Button>(R.id.menu_text_btn)
        btn?.text = title
        // Same steps as addTextMenuButton, except that the button background is tinted with
        // warnColor.
        btn?.backgroundTintList = R.color.warnColor.getColorStateList()
        btn?.setOnClickListener { onOptionsItemSelected(item) }
    }

    // 忽略系统字体大小设置
    override fun getResources(): Resources {
        // Writes 1.0 into the shared Configuration and pushes it with updateConfiguration. For
        // example, a system scale of 1.15 is reset on the first call, and later calls see 1.0 and
        // return at once.
        val resources = super.getResources()
        if (resources != null && resources.getConfiguration().fontScale != 1.0f) {
            resources.getConfiguration().fontScale = 1.0f
            @Suppress("DEPRECATION")
            resources.updateConfiguration(resources.getConfiguration(), resources.getDisplayMetrics())
        }
        return resources
    }

    override fun onBackPressed() {
        // Colours the window background before the back transition runs, so the area behind the
        // exiting screen shows activityAnimationBackground.
        window.decorView.setBackgroundColor(R.color.activityAnimationBackground.getColor2())
        super.onBackPressed()
    }

    /**
     * setTheme runs before super.onCreate so the ThemeManager style applies to everything the
     * activity inflates; the RtlHardcoded suppression covers Gravity.RIGHT in the slide.
     */
    @SuppressLint("RtlHardcoded")
    override fun onCreate(savedInstanceState: Bundle?) {
        // 设置Theme
        setTheme(ThemeManager.themeStyle)

        // 设置transition特效
        super.onCreate(savedInstanceState)
        window.enterTransition = Slide(Gravity.RIGHT).setDuration(200)

        requestedOrientation = SCREEN_ORIENTATION_PORTRAIT

        // 设置状态栏颜色
        window.statusBarColor = R.color.white.getColor2()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setBackgroundDrawable(ColorDrawable(R.color.white.getColor2()))
        supportActionBar?.setElevation(0f)
        // From API 23 the light-status-bar flag draws dark icons on the white bar; below that, the
        // bar takes ThemeManager.backgroundColor instead. The assignment replaces any other
        // visibility flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decor = window.decorView
            decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        else {
            window.statusBarColor = ThemeManager.backgroundColor.getColor2()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val id = item?.itemId
        // The up arrow enabled in onCreate arrives as android.R.id.home and acts as back; the item
        // still goes to super, which supplies the return value.
        if (id == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
