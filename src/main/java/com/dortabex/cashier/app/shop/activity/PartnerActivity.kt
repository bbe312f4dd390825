/*
 * Shows the partner page for the signed-in account, redrawn each time the screen resumes. Each
 * resume fetches the partner record, then draws either a checklist of unmet partner conditions or
 * the full page with commission, sharing and subordinate rows. Both views are rebuilt from scratch
 * in the one CellAdapter that onCreate binds to the recycler. Subordinates collect in subPartners
 * across pages, and page decides whether a resume must fetch them (page 1) or can just redraw
 * them. Load-more starts off at creation, is switched off again by the checklist, and is switched
 * on by each subordinate fetch, which advances page when a page decodes.
 */
package com.dortabex.cashier.app.shop.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import android.support.v4.app.ActivityOptionsCompat
import android.support.v7.widget.RecyclerView

import com.kaopiz.kprogresshud.KProgressHUD
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import com.dortabex.cashier.R
import com.dortabex.cashier.app.main.activity.AccountActivity
import com.dortabex.cashier.app.web.activity.BrowserActivity
import com.dortabex.cashier.application.CashierBaseActivity
import com.dortabex.cashier.data.ShopStore.ShopHolder
import com.dortabex.cashier.extension.colorOf
import com.dortabex.cashier.extension.colorStateOf
import com.dortabex.cashier.extension.shareThumb
import com.dortabex.cashier.extension.toMoney
import com.dortabex.cashier.model.Partner

import lib.cashier.common.widget.recycler.holder.CellViewHolder
import lib.cashier.common.ui.cells.BadgeLinkCell
import lib.cashier.common.ui.cells.CellAdapter
import lib.cashier.common.ui.cells.CellBinder
import lib.cashier.common.ui.cells.LinkCell as DetailLinkCell
import lib.cashier.common.ui.cells.LinkHigherCell as HigherLinkCell
import lib.cashier.common.ui.cells.ImageLinkCell
import lib.cashier.common.ui.cells.SectionCell
import lib.kit.app.util.ApiRequest
import rd.ApiJson as JsonHelper
import lib.kit.app.util.SessionUser
import lib.kit.app.util.Tip
import lib.kit.app.util.WxShare

import kotlinx.serialization.builtins.ListSerializer

class PartnerActivity : CashierBaseActivity() {
    /**
     * Set by each successful decode in fetchPartnerInfo; both list builders show an error tip and
     * draw nothing while it is null.
     */
    private var partner: Partner? = null
    private val cellAdapter = CellAdapter()
    /**
     * Read once when the activity is constructed; the !! throws if ShopHolder has no current shop
     * at that moment, so one must exist before this screen opens. Its details() length is one of
     * the three partner conditions.
     */
    private val shopData = ShopHolder.currentShop()!!
    /**
     * Grows with each fetched page and is never cleared here, so showFullList can redraw every
     * subordinate loaded so far.
     */
    private val subPartners = arrayListOf<Partner.Sub>()
    /**
     * Next page to request, starting at 1. It moves forward only after a page decodes, so a failed
     * first fetch leaves it at 1 and the next resume tries again.
     */
    private var page = 1

    /**
     * Requests page `page` of the account's subordinates and appends the result. The callback runs
     * for every state, and whether or not decoding succeeds.
     */
    private fun fetchSubordinates(callback: () -> Unit) {
        // Switched on here because onCreate and showPrepareList leave load-more off; the first
        // subordinate fetch is what makes paging available.
        findViewById<SmartRefreshLayout>(R.id.refresh_refresh).setEnableLoadMore(true)

        // Each request owns its HUD and closes it first in the callback, whatever the state.
        val hud = KProgressHUD(this)
        hud.show()

        val req = ApiRequest("partner/subordinates")
        req.param("aid", SessionUser.accountId())
        req.param("p", page.toString())
        req.send { state, _, data ->
            hud.dismiss()
            when (state) {
                // Only state 0 carries a list to decode; every other state just ends the load-more
                // animation before the callback.
                0 -> {
                    try {
                        val result =
                            JsonHelper.decode(ListSerializer(Partner.Sub.serializer()), data.toString())
                        // Appended, not replaced, so earlier pages stay. Example: a first page of
                        // 50 moves page to 2 and keeps load-more open; a second page of 12 brings
                        // the list to 62 and moves page to 3.
                        subPartners.addAll(result)
                        // a page shorter than 50 entries means there is nothing more to load
                        if (result.size < 50) findViewById<SmartRefreshLayout>(R.id.refresh_refresh).finishLoadMoreWithNoMoreData()
                        else findViewById<SmartRefreshLayout>(R.id.refresh_refresh).finishLoadMore()
                        page++
                    } catch (e: Exception) {
                        // A decode failure shows the message, stops the load-more spinner and
                        // leaves page unchanged, so the next load-more asks for the same page
                        // again.
                        e.printStackTrace()
                        Tip.show(e.message)
                        findViewById<SmartRefreshLayout>(R.id.refresh_refresh).finishLoadMore()
                    }
                    callback()
                }
                else -> {
                    findViewById<SmartRefreshLayout>(R.id.refresh_refresh).finishLoadMore()
                    callback()
                }
            }
        }
    }

    /**
     * Builds only the empty shell; content arrives from fetchPartnerInfo in onResume, which runs
     * right after the first creation too.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycler_refresh)

        setTitle("合伙人")
        intent.putExtra("title", title!!)

        // Pull-to-refresh stays off for good, which is why onRefresh below is empty; load-more
        // stays off until a subordinate fetch enables it.
        findViewById<SmartRefreshLayout>(R.id.refresh_refresh).setEnableRefresh(false)
        findViewById<SmartRefreshLayout>(R.id.refresh_refresh).setEnableLoadMore(false)
        findViewById<SmartRefreshLayout>(R.id.refresh_refresh).setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // the page fetched shows below the subordinates loaded before
                fetchSubordinates {
                    showFullList()
                }
            }

            override fun onRefresh(refreshLayout: RefreshLayout) {
            }
        })
        // The empty-state tip is hidden, so an empty subordinate list shows just its section
        // header.
        findViewById<TextView>(R.id.refresh_none_tip).visibility = View.GONE
        cellAdapter.bind(findViewById<RecyclerView>(R.id.refresh_recycler))


    }

    /**
     * Builds the checklist shown while any partner condition is unmet. It has a promo link taken
     * from the partner record, then one row per condition. A met condition gets a check tinted
     * okColor and no click; an unmet one gets a muted check and opens the screen where it can be
     * completed.
     */
    private fun showPrepareList() {
        if (partner == null) {
            Tip.show("数据错误")
            return
        }
        val partnerInstance = partner!!

        // Load-more is disabled because this list has no pages; a later fetchSubordinates turns it
        // back on.
        findViewById<SmartRefreshLayout>(R.id.refresh_refresh).setEnableLoadMore(false)
        cellAdapter.clear()

        cellAdapter.add(ImageLinkCell(partnerInstance.prepare_link.title, partnerInstance.prepare_link.desc).apply {
            setImage(R.mipmap.welfare, partnerInstance.prepare_link.img_url)
            onClick(View.OnClickListener {
                startActivity(
                    Intent(this@PartnerActivity, BrowserActivity::class.java).apply {
                        putExtra("url", partnerInstance.prepare_link.link)
                    },
                    ActivityOptionsCompat.makeSceneTransitionAnimation(this@PartnerActivity).toBundle()
                )
            })
        }.build())


        cellAdapter.add(SectionCell("合伙人条件").build())


        // These three checks must match the gate in fetchPartnerInfo; if they drift apart, this
        // list can show every row as done, or the full page can show while a condition is unmet.
        if (SessionUser.phone().length == 11) {
            cellAdapter.add(
                HigherLinkCell("绑定手机号", "完成").apply {
                    setIcon(R.mipmap.check)
                    setBinder(object : CellBinder {
                        // The tint is applied inside onBind, so it is set again each time the row
                        // is bound rather than once at build.
                        override fun onBind(rvh: CellViewHolder, index: Int) {
                            rvh.itemView.findViewById<ImageView?>(R.id.cell_link_higher_icon)
                                ?.imageTintList = colorStateOf(R.color.okColor)
                        }
                    })
                }.build()
            )
        } else {
            cellAdapter.add(
                HigherLinkCell("手机号未绑定", "点击绑定").apply {
                    setIcon(R.mipmap.check_alt)
                    setBinder(object : CellBinder {
                        override fun onBind(rvh: CellViewHolder, index: Int) {
                            rvh.itemView.findViewById<ImageView?>(R.id.cell_link_higher_icon)
                                ?.imageTintList = colorStateOf(R.color.muted)
                        }
                    })
                    onClick(View.OnClickListener {
                        startActivity(
                            Intent(this@PartnerActivity, AccountActivity::class.java),
                            ActivityOptionsCompat.makeSceneTransitionAnimation(this@PartnerActivity).toBundle()
                        )
                    })
                }.build()
            )

        }
        // Shop details shorter than 10 characters count as unmet, matching the >= 10 test in
        // fetchPartnerInfo.
        if (shopData.details().length < 10) {
            cellAdapter.add(
                HigherLinkCell("欠缺门店信息", "点击完善").apply {
                    setIcon(R.mipmap.check_alt)
                    setBinder(object : CellBinder {
                        override fun onBind(rvh: CellViewHolder, index: Int) {
                            rvh.itemView.findViewById<ImageView?>(R.id.cell_link_higher_icon)
                                ?.imageTintList = colorStateOf(R.color.muted)
                        }
                    })
                    onClick(View.OnClickListener {
                        startActivity(
                            Intent(this@PartnerActivity, ShopEditActivity::class.java),
                            ActivityOptionsCompat.makeSceneTransitionAnimation(this@PartnerActivity).toBundle()
                        )
                    })
                }.build()
            )
        } else {
            cellAdapter.add(
                HigherLinkCell("完善门店信息", "完成").apply {
                    setIcon(R.mipmap.check)
                    setBinder(object : CellBinder {
                        override fun onBind(rvh: CellViewHolder, index: Int) {
                            rvh.itemView.findViewById<ImageView?>(R.id.cell_link_higher_icon)
                                ?.imageTintList = colorStateOf(R.color.okColor)
                        }
                    })
                }.build()
            )
        }


        // The tech-service condition is read from ShopHolder, not from the decoded partner record.
        if (ShopHolder.hasTechService()) {
            cellAdapter.add(
                HigherLinkCell("购买技术服务", "完成").apply {
                    setIcon(R.mipmap.check)
                    setBinder(object : CellBinder {
                        override fun onBind(rvh: CellViewHolder, index: Int) {
                            rvh.itemView.findViewById<ImageView?>(R.id.cell_link_higher_icon)
                                ?.imageTintList = colorStateOf(R.color.okColor)
                        }
                    })
                }.build()
            )
        } else {
            cellAdapter.add(
                HigherLinkCell("未购买技术服务", "点击购买").apply {
                    setIcon(R.mipmap.check_alt)
                    setBinder(object : CellBinder {
                        override fun onBind(rvh: CellViewHolder, index: Int) {
                            rvh.itemView.findViewById<ImageView?>(R.id.cell_link_higher_icon)
                                ?.imageTintList = colorStateOf(R.color.muted)
                        }
                    })
                    onClick(View.OnClickListener {
                        startActivity(
                            Intent(this@PartnerActivity, TechServiceFeeActivity::class.java),
                            ActivityOptionsCompat.makeSceneTransitionAnimation(this@PartnerActivity).toBundle()
                        )
                    })
                }.build()
            )
        }


        cellAdapter.refresh()
    }

    /**
     * Runs on first show and on every return, so coming back from any screen opened here
     * re-evaluates the gate and can switch the page from checklist to full view.
     */
    override fun onResume() {
        super.onResume()
        fetchPartnerInfo()
    }

    /**
     * Fetches the partner record and chooses which list to draw. The full page needs all three
     * conditions; otherwise the checklist is shown.
     */
    private fun fetchPartnerInfo() {
        val hud = KProgressHUD(this)
        hud.show()

        val req = ApiRequest("partner/info")
        req.param("aid", SessionUser.accountId())
        req.send { state, _, data ->
            hud.dismiss()
            // Only state 0 is handled; for any other state the HUD closes and the screen keeps
            // whatever it showed before.
            when (state) {
                0 -> {
                    try {
                        partner =
                            JsonHelper.decode(
                                Partner.serializer(),
                                data.toString()
                            )

                        // all partner conditions met: show the full partner page
                        if (SessionUser.phone().length == 11 && shopData.details().length >= 10 && ShopHolder.hasTechService()) {
                            // page 1 means no subordinate page has decoded yet, so they are
                            // fetched before the first full draw. Later resumes redraw from
                            // subPartners without fetching again.
                            if (page == 1) {
                                fetchSubordinates {
                                    showFullList()
                                }
                            } else
                                showFullList()
                        } else
                            showPrepareList()

                    } catch (e: Exception) {
                        // A record that fails to decode shows the error and leaves the screen
                        // through onBackPressed.
                        e.printStackTrace()
                        Tip.show(e.message)
                        onBackPressed()
                    }
                }
            }
        }
    }


    /**
     * Rebuilds the full partner page from partner and all of subPartners. The clear() below is
     * what keeps a redraw after each loaded page from duplicating rows.
     */
    private fun showFullList() {
        if (partner == null) {
            Tip.show("数据错误")
            return
        }
        val partnerInstance = partner!!



        cellAdapter.clear()


        // The header shows the level name with a badge from levelBadge() and opens an info page in
        // BrowserActivity.
        cellAdapter.add(
            BadgeLinkCell(
                "账户状态【${partner!!.levelName}】",
                "三级返佣，一级最高返30%"
            ).apply {
                setBadge(R.mipmap.welfare, partnerInstance.levelBadge())
                onClick(View.OnClickListener {
                    startActivity(
                        Intent(this@PartnerActivity, BrowserActivity::class.java).apply {
                            putExtra("url", "https://www.partner-portal.example/agent/info.html")
                        },
                        ActivityOptionsCompat.makeSceneTransitionAnimation(this@PartnerActivity).toBundle()
                    )
                })
            }.build()
        )
        // The rule row's title, text, icon and target all come from the partner record's
        // rule_link, with rule_icon as the local fallback image.
        cellAdapter.add(
            HigherLinkCell(
                partnerInstance.rule_link.title,
                partnerInstance.rule_link.desc
            ).apply {
                setRemoteIcon(R.mipmap.rule_icon, partnerInstance.rule_link.img_url)
                onClick(View.OnClickListener {
                    startActivity(
                        Intent(this@PartnerActivity, BrowserActivity::class.java).apply {
                            putExtra("url", partnerInstance.rule_link.link)
                        },
                        ActivityOptionsCompat.makeSceneTransitionAnimation(this@PartnerActivity).toBundle()
                    )
                })
            }.build()
        )


        cellAdapter.add(SectionCell("佣金").build())
        // The binder restyles the detail text (text colour, 20sp, fake bold) on every bind, so the
        // amount stays large even when the row view is reused.
        cellAdapter.add(
            DetailLinkCell(
                "总佣金", partnerInstance.amount.toMoney()
            ).apply {
                setBinder(object : CellBinder {
                    override fun onBind(rvh: CellViewHolder, index: Int) {
                        rvh.itemView.findViewById<TextView>(R.id.cell_link_detail).apply {
                            setTextColor(colorOf(R.color.text))
                            textSize = 20f
                            paint.isFakeBoldText = true
                        }
                    }
                })
            }.build()
        )
        // Same enlarged style as the total, but in okColor, and the row opens the withdrawal page.
        cellAdapter.add(
            HigherLinkCell(
                "余额", partnerInstance.balance.toMoney()
            ).apply {
                setBinder(object : CellBinder {
                    override fun onBind(rvh: CellViewHolder, index: Int) {
                        rvh.itemView.findViewById<TextView>(R.id.cell_link_higher_detail).apply {
                            setTextColor(
                                colorOf(R.color.okColor)
                            )
                            textSize = 20f
                            paint.isFakeBoldText = true
                        }
                    }
                })
                onClick(View.OnClickListener {
                    startActivity(
                        Intent(this@PartnerActivity, BrowserActivity::class.java).apply {
                            putExtra(
                                "url", "https://www.partner-portal.example/agent/withdraw.html"
                            )
                        },
                        ActivityOptionsCompat.makeSceneTransitionAnimation(this@PartnerActivity).toBundle()
                    )
                })
            }.build()
        )


        cellAdapter.add(SectionCell("我的分享链接").build())

        // The two WeChat rows differ only in the last argument to WxShare.shareLink, 0 here and 1
        // below; the empty trailing lambda ignores the result.
        cellAdapter.add(
            HigherLinkCell(
                "发送给微信好友", "点击发送"
            ).apply {
                setIcon(R.mipmap.icon64_wx_logo)
                setBinder(object : CellBinder {
                    override fun onBind(rvh: CellViewHolder, index: Int) {
                        // Clearing the tint lets the logo show in its drawn colours instead of a
                        // tint set elsewhere.
                        rvh.itemView.findViewById<ImageView>(R.id.cell_link_higher_icon).imageTintList =
                            null
                    }
                })
                onClick(View.OnClickListener {
                    WxShare.shareLink(
                        this@PartnerActivity,
                        partnerInstance.share_link.link,
                        partnerInstance.share_link.title,
                        partnerInstance.share_link.desc,
                        shareThumb(partnerInstance.share_link.img_url),
                        0
                    ) {}
                })
            }.build()
        )
        cellAdapter.add(
            HigherLinkCell(
                "发表到微信朋友圈", "点击发表"
            ).apply {
                setIcon(R.mipmap.icon_res_download_moments)
                setBinder(object : CellBinder {
                    override fun onBind(rvh: CellViewHolder, index: Int) {
                        rvh.itemView.findViewById<ImageView>(R.id.cell_link_higher_icon).imageTintList =
                            null
                    }
                })
                onClick(View.OnClickListener {
                    WxShare.shareLink(
                        this@PartnerActivity,
                        partnerInstance.share_link.link,
                        partnerInstance.share_link.title,
                        partnerInstance.share_link.desc,
                        shareThumb(partnerInstance.share_link.img_url),
                        1
                    ) {}
                })
            }.build()
        )
        // Hands share_string to the system share sheet as plain text, so any app that takes
        // ACTION_SEND can receive it.
        cellAdapter.add(
            HigherLinkCell(
                "分享到QQ或微博", "点击分享"
            ).apply {
                setIcon(R.mipmap.share)
                onClick(View.OnClickListener {
                    val sendIntent = Intent()
                    sendIntent.action = Intent.ACTION_SEND
                    sendIntent.type = "text/plain"

                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "")
                    sendIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        partnerInstance.share_string
                    )

                    // The chooser is given an empty title, as the subject above is empty.
                    startActivity(Intent.createChooser(sendIntent, ""))
                })

            }.build()
        )


        cellAdapter.add(SectionCell("我的下级").build())


        // One row per loaded subordinate in fetch order, each opening a page keyed by its id. With
        // none loaded, only the section header shows.
        for (sub in subPartners) {
            cellAdapter.add(
                DetailLinkCell(
                    sub.shop_name, sub.purchase.toMoney()
                ).apply {
                    setLeftIcon(R.drawable.ic_store_black_24dp)
                    setBinder(object : CellBinder {
                        override fun onBind(rvh: CellViewHolder, index: Int) {
                            // The nullable lookup makes this a no-op if the row's layout has no
                            // view with that id.
                            rvh.itemView.findViewById<ImageView?>(R.id.cell_link_higher_icon)
                                ?.imageTintList = colorStateOf(R.color.muted)
                        }
                    })
                    onClick(View.OnClickListener {
                        startActivity(
                            Intent(this@PartnerActivity, BrowserActivity::class.java).apply {
                                putExtra(
                                    "url",
                                    "https://www.partner-portal.example/agent/shop_info.html?id=${sub.id}"
                                )
                            },
                            ActivityOptionsCompat.makeSceneTransitionAnimation(this@PartnerActivity).toBundle()
                        )
                    })
                }.build()
            )
        }



        // Called once after all adds, so the recycler receives the whole rebuilt list at once.
        cellAdapter.refresh()
    }


}
