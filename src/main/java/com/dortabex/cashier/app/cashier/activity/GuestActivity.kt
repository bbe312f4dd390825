/*
 * Builds the walk-in ticket screen for the current order held by SessionManager. Two cells set the
 * customer's sex, and a pager shows one GuestProductFragment tab for each enabled card type,
 * Project and Product. Each fragment lists the shop's commodities of its type, grouped under
 * index-letter headers. Tapping a row adds a CartItem to the current order's cart or removes it,
 * and switching tabs empties the cart. The Next button refuses an empty cart, then opens
 * DiscountActivity for Project or Product orders and SettlementActivity for any other type.
 */
package com.dortabex.cashier.app.cashier.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.support.v7.app.AlertDialog
import android.support.v4.app.Fragment
import com.dortabex.cashier.extension.FragmentStateAdapter
import od.DividerDecoration
import od.ItemAdapter
import od.SpacerItem
import base.BaseFragment
import builder.CommodityItemBuilder
import builder.IndexHeaderBuilder
import card.CardType
import card.CardTypeChecker
import com.blankj.utilcode.util.LogUtils
import com.google.android.material.tabs.TabLayoutMediator
import com.dortabex.cashier.R
import com.dortabex.cashier.app.manage.activity.AddCommodityActivity
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.data.Commodities
import com.dortabex.cashier.extension.backgroundColorOf
import com.dortabex.cashier.extension.colorOf
import com.dortabex.cashier.extension.launch
import com.dortabex.cashier.extension.launchIntent
import com.dortabex.cashier.extension.moneyFormat
import com.dortabex.cashier.extension.setActive
import com.dortabex.cashier.extension.setColor
import databinding.ActivityGuestBinding
import databinding.FragmentGuestProductBinding
import db.CartItem
import com.dortabex.cashier.application.BaseActivity
import kd.SessionManager
import session.AppSession

/**
 * 开单页面（含项目、商品）
 */
class GuestActivity : BaseActivity() {
    /**
     * Assigned in onCreate before setupViews runs, because setupViews and refreshSexSelection read
     * it.
     */
    private lateinit var binding: ActivityGuestBinding // 视图绑定
    /**
     * The pager adapter and the tab mediator both index this list by position, so tab order
     * matches list order. The list is empty when neither card type is enabled.
     */
    private var items: List<BaseFragment> = emptyList() // tab布局对应的列表项目，含对应的标题、类型和适配器

    /**
     * 初始化视图
     */
    private fun setupViews() {
        refreshSexSelection()
        // 加载商品分类标签
        items = listOf(CardType.Project, CardType.Product)
            .filter { CardTypeChecker.isEnabled(it) }
            .map {
                // The type chooses which commodities the fragment queries. The title becomes the
                // tab text through the mediator below.
                GuestProductFragment().apply {
                    this.type = it
                    this.title = it.label()
                }
            }

        // 适配器
        binding.viewPager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int {
                return items.size
            }

            // Returns the fragment instances stored in items rather than building new ones.
            override fun createFragment(position: Int): Fragment {
                return items[position]
            }
        }
        // 列表数据联动
        TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab, position ->
            tab.text = items[position].title
        }.attach()
        // Each tab selection empties the order's cart, so items picked under one card type are not
        // kept when the user switches to another.
        binding.tabLayout.addOnTabSelectedListener(TabSelectionClearer())

        // 按钮文字与点击事件
        binding.cgButton.setActive(true)
        binding.cgButton.text = "下一步"
        // The order of checks matters. An empty cart shows a dialog and the screen stays put.
        // Otherwise, a Project or Product order goes to the discount step, and every other card
        // type goes straight to settlement.
        binding.cgButton.setOnClickListener { s ->
            // 基础验证，检测是否已选择购买项，并弹窗警告
            if (SessionManager.currentOrder()!!.cartItems().size == 0) {
                AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("请先选择购买项！")
                    .setPositiveButton("确定") { d, _ -> d.dismiss() }
                    .show()
            } else if (SessionManager.currentOrder()!!.cardType() == CardType.Project || SessionManager.currentOrder()!!
                    .cardType() == CardType.Product
            ) {
                // 项目或商品
                launch(this@GuestActivity, DiscountActivity::class.java)
            } else {
                // 其他类型直接结算
                launch(this, SettlementActivity::class.java)
            }
        }
    }

    /**
     * 刷新性别选择
     */
    private fun refreshSexSelection() {
        // Nothing is drawn when there is no current order or customer. onCreate only calls
        // setupViews when a customer exists.
        SessionManager.currentOrder()?.customer()?.let {
            // If sex is 1, box0 gets the man background and box1 stays white. If sex is 2, the
            // colours are reversed. Any other value leaves both boxes white.
            if (it.sex() == 1)
                binding.cgDoubleCell.box0.setColor(backgroundColorOf(R.color.sexManBackground))
            else
                binding.cgDoubleCell.box0.setColor(backgroundColorOf(R.color.white))
            binding.cgDoubleCell.image0.setImageResource(R.mipmap.sex_man)
            binding.cgDoubleCell.text0.text = "男"
            binding.cgDoubleCell.label0.text = "散客"
            // Writes the sex to both the customer and the ticket and sets the name, then redraws.
            // The redraw recolours both cells and sets their listeners again.
            binding.cgDoubleCell.box0.setOnClickListener { v ->
                SessionManager.currentOrder()?.customer()?.setSex(1)
                SessionManager.currentOrder()?.ticket()?.setSex(1)
                SessionManager.currentOrder()?.customer()?.setName("男")
                refreshSexSelection()
            }

            if (it.sex() == 2)
                binding.cgDoubleCell.box1.setColor(backgroundColorOf(R.color.sexWomanBackground))
            else
                binding.cgDoubleCell.box1.setColor(backgroundColorOf(R.color.white))
            binding.cgDoubleCell.image1.setImageResource(R.mipmap.sex_woman)
            binding.cgDoubleCell.text1.text = "女"
            binding.cgDoubleCell.label1.text = "散客"
            binding.cgDoubleCell.box1.setOnClickListener { v ->
                SessionManager.currentOrder()?.customer()?.setSex(2)
                SessionManager.currentOrder()?.ticket()?.setSex(2)
                SessionManager.currentOrder()?.customer()?.setName("女")
                refreshSexSelection()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGuestBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Without a customer the activity backs out at once and setupViews never runs, so no tabs
        // or listeners are set.
        if (SessionManager.currentOrder()?.customer() != null) {
            title = "开散客票"
            // Also stores the title under the "title" extra of this activity's own intent.
            intent.putExtra("title", title)

            setupViews() // 开始初始化视图
        } else {
            onBackPressed()
        }
    }

    /**
     * 按卡类型显示可选购买项的列表
     */
    class GuestProductFragment : BaseFragment() {
        /***
         * 绑定卡类型（项目、商品）
         */
        var type = CardType.Project

        private lateinit var binding: FragmentGuestProductBinding // 视图绑定

        /**
         * One adapter per fragment, kept across resumes. loadCommodities clears it and fills it
         * again.
         */
        private val indexAdapter: ItemAdapter = ItemAdapter()

        /**
         * 加载商品列表
         */
        private fun loadCommodities() {
            // Filters by the signed-in user's shop id and this fragment's type code.
            val commodities =
                CApp.database().commodityDao().query(AppSession.user().shop().id(), type.code(), "")
            // Starting from an empty string makes the first commodity with a non-empty letter open
            // a header. For example, letters A, A, B give spacer A, two rows, spacer B, one row.
            // A, B, A would give two A headers, so the grouping depends on the query order.
            var lastIndex: String? = ""
            indexAdapter.clear()

            // The header row always comes first, even when the list is empty. Tapping it opens
            // AddCommodityActivity with this fragment's type as the "type" extra.
            indexAdapter.add(
                IndexHeaderBuilder().onClick {
                    launchIntent(
                        requireActivity(),
                        Intent(
                            activity,
                            AddCommodityActivity::class.java
                        ).putExtra("type", type)
                    )
                }.build()
            )

            for (commodity in commodities) {
                // 首字母变化时插入分组标题
                if (commodity.indexLetter() != lastIndex) {
                    indexAdapter.add(SpacerItem(commodity.indexLetter()).build())
                    lastIndex = commodity.indexLetter()
                }

                // The listener is set on bind, so each bound row toggles its own commodity and
                // holder.
                indexAdapter.add(
                    CommodityItemBuilder(commodity)
                        .onBind { ids ->
                            ids.itemView
                                .setOnClickListener { toggleItem(commodity, ids) }
                        }.build()
                )
            }

            // Called once, after all rows and spacers have been added.
            indexAdapter.refresh()
        }

        /**
         * 点击项，切换项目是否已买
         */
        @SuppressLint("SetTextI18n")
        private fun toggleItem(c: Commodities.Commodity, ids: CommodityItemBuilder.Holder) {
            // A new CartItem is built on every tap. contains and remove find the one already in
            // the cart through CartItem's equals.
            val item = CartItem(c)
            val cartItems = SessionManager.currentOrder()!!.cartItems()
            // If the item is already in the cart, it is removed and the label goes back to the
            // plain, unclickable price. Otherwise it is added and the label turns white, active
            // and clickable, with an edit marker after the price.
            if (cartItems.contains(item)) {
                ids.icon.setImageResource(R.mipmap.check_alt)
                cartItems.remove(item)

                ids.label.background = null
                ids.label.setTextColor(colorOf(R.color.text))

                ids.label.isClickable = false
                ids.label.text = moneyFormat(c.price())
            } else {
                ids.icon.setImageResource(R.mipmap.check)
                cartItems.add(item)

                ids.label.setTextColor(colorOf(R.color.white))

                ids.label.setActive(true)
                ids.label.isClickable = true
                ids.label.text = moneyFormat(c.price()) + " ✍️"
            }
        }

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View {
            binding = FragmentGuestProductBinding.inflate(inflater)
            return binding.root
        }

        /**
         * Reloads on every resume, so commodities added from the header's screen appear when the
         * user returns.
         */
        override fun onResume() {
            super.onResume()
            LogUtils.i(type)
            loadCommodities()
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            // Links the adapter to the list, the index bar and the bubble. This happens in
            // onViewCreated, before onResume first loads data.
            indexAdapter.attach(
                binding.recyclerIndexRecycler,
                binding.recyclerIndexBar,
                binding.recyclerIndexBubble.bubbleBox
            )
            binding.recyclerIndexRecycler.addItemDecoration(DividerDecoration(view.context, 1))
        }
    }
}
