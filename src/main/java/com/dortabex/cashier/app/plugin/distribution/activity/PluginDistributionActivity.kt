/*
 * Builds the settings screen for three-level member distribution and handles its two actions:
 * saving the three commission percentages and turning the feature off. onCreate fills a
 * FormBuilder with a rules link, three integer rows and a save button, then binds it to the
 * recycler. Saving sends form.values to DistributionStats.savePercents. Turning off runs from the
 * options-menu button, through a confirmation dialog, to PluginManager.disablePlugin. Both paths
 * show a progress HUD, close it in the callback, and go back after a success dialog when the code
 * is 0.
 */
package com.dortabex.cashier.app.plugin.distribution.activity

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.ActivityOptionsCompat
import android.support.v7.app.AlertDialog
import android.view.Menu
import android.view.MenuItem
import app.plugin.distribution.stats.DistributionStats
import app.ui.ids.ViewIds
import com.blankj.utilcode.util.KeyboardUtils
import com.fenbenor.extension.getColor2
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.app.plugin.main.PluginManager
import com.dortabex.cashier.app.web.activity.BrowserActivity
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.FormBuilder

/**
 * 会员三级分销设置界面
 */
class PluginDistributionActivity : BaseActivity() {
    /**
     * Created with the activity at construction. Rows are added in onCreate, and submitSettings
     * reads their values.
     */
    private val form=FormBuilder(this)


    /**
     * Sends the current form values. Only code 0 leads on, to a success dialog and a back
     * navigation; for any other code the HUD is simply closed.
     */
    private fun submitSettings(){
        KeyboardUtils.hideSoftInput(this)
        val progress= KProgressHUD(this)
        progress.show()
        // The map's keys are the row keys given in onCreate (parent_1_percent, parent_2_percent,
        // parent_3_percent).
        DistributionStats.savePercents(form.values) { code ->
            progress.dismiss()
            if(code==0){
                DialogUtils.showSuccessThen(this){
                    onBackPressed()
                }
            }
        }
    }

    private fun disableFeature(){
        val progress= KProgressHUD.create(this)
        progress.show()
        // The plugin is identified by this activity's fully qualified class name, so moving or
        // renaming the class changes the id that is sent.
        PluginManager.instance.disablePlugin(PluginDistributionActivity::class.java.name) { code, msg ->
            progress.dismiss()
            if(code==0){
                DialogUtils.showSuccessThen(this){
                    onBackPressed()
                }
            }else{
                // On failure the message from the callback is shown and the screen stays open.
                DialogUtils.showAlert(this,msg)
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycler)
        title= "会员三级分销"
        // Stores the title text as a String extra named "title" on this activity's intent.
        intent.putExtra("title",title.toString())

        form.addTipRow()
        // Opens BrowserActivity with a fixed page in the "url" extra, using a scene-transition
        // animation.
        form.addActionLinkRow("运营及结算规则","点击查看"){
            startActivity(Intent(this,BrowserActivity::class.java)
                .putExtra("url","https://www.vendor.example/url/distribution_rule")
                ,ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle())
        }

        form.addTipRow("分销设置")
        // Each row is prefilled from the value currently held in DistributionStats and shows a "%"
        // suffix. Its first argument is the key it has in form.values.
        form.addIntegerRow("parent_1_percent","一级提点","填写提成百分比", DistributionStats.parent1Percent,"%")
        form.addIntegerRow("parent_2_percent","二级提点","填写提成百分比", DistributionStats.parent2Percent,"%")
        form.addIntegerRow("parent_3_percent","三级提点","填写提成百分比", DistributionStats.parent3Percent,"%")


        form.addTipRow()
        form.addButtonRow("保存",R.color.okColor){
            submitSettings()
        }

        form.addTipRow("提示")

        form.addLinkRow("返佣基于下级的实付金额计算","")
        form.addLinkRow("返佣自动充入分销专用储值卡","")
        form.addLinkRow("分销储值卡到店如何消费由店家决定","")

        // Called last, after every row has been added.
        form.bindRecyclerView(findViewById(ViewIds.recycler))
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // onOptionsItemSelected matches this button by R.id.action_text_btn.
        addWarnTextMenuButton(menu,"停用")
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // A null item fails this check and goes to super.
        if(item?.itemId==R.id.action_text_btn){
            showDisableDialog()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun showDisableDialog(){
        val builder=AlertDialog.Builder(this)
        builder.setTitle("提示")
        builder.setMessage("确定停用会员三级分销功能么？")
        builder.setNegativeButton("取消",null)
        // Only the positive button disables the feature. The negative button has a null listener,
        // so it just closes the dialog.
        builder.setPositiveButton("停用",DialogInterface.OnClickListener { dialog, which ->
            disableFeature()
        })
        val dialog=builder.show()
        // getButton is called after show(), because the dialog's buttons are only available once
        // it is shown.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor2(R.color.warnColor))
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getColor2(R.color.muted))
    }

}
