/*
 * Builds the home tab of the cashier: a pull-to-refresh list filled by TicketingAdapter, plus a
 * search bar and an add button that open member screens. A pull, or the automatic pull started
 * from onResume, syncs the active shop from the server; the reply rebuilds the rows and checks for
 * updates, and a sync-complete broadcast rebuilds them again. The loaded flag is shared by that
 * reply and onResume: each finished sync clears it, so the next resume starts another automatic
 * refresh. Each row is a Link whose icon value picks its layout and binding, and tapping a member
 * or ad row routes to another activity.
 */
package app.discover

import android.app.ActivityOptions
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.adapter.MessageRecyclerAdapter
import app.adapter.MessageViewHolder
import app.bluetooth.printer.MemberCardRenderer
import app.buy.bill.Bill
import app.ui.ids.ViewIds
import com.blankj.utilcode.util.SizeUtils
import com.fenbenor.data.FootprintTracker
import com.fenbenor.data.ShopRepository
import com.fenbenor.data.UserSync
import com.fenbenor.extension.getColorStateList
import com.fenbenor.extension.loadImgWithRadius
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.scwang.smart.refresh.header.ClassicsHeader
import com.dortabex.cashier.R
import com.dortabex.cashier.app.cashier.activity.ChooseBuyTypeActivity
import com.dortabex.cashier.app.cashier.activity.MemberRecordActivity
import com.dortabex.cashier.app.cashier.activity.PickMemberActivity
import com.dortabex.cashier.app.cashier.activity.RepaymentActivity
import com.dortabex.cashier.app.manage.activity.AddMemberActivity
import com.dortabex.cashier.app.shop.model.Link
import com.dortabex.cashier.app.shop.model.Reservation
import com.dortabex.cashier.app.shop.model.ShopCate
import com.dortabex.cashier.app.shop.model.ShopMenu
import com.dortabex.cashier.app.shop.model.ShopRole
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.application.ShopConfig
import com.dortabex.cashier.service.sync.SyncService
import com.dortabex.cashier.utils.BroadcastHelper
import com.dortabex.cashier.utils.DefaultValues
import com.dortabex.cashier.utils.NotificationHelper
import com.dortabex.cashier.utils.ThemeManager
import com.dortabex.cashier.utils.UpdateChecker

/**
 * Home page fragment with walk-in quick billing, reservation links and member search.
 */
class TicketingFragment : Fragment() {

    companion object {
        /**
         * Factory with no arguments; the fragment keeps no constructor state, so a plain new
         * instance is enough.
         */
        fun create(): TicketingFragment {
            return TicketingFragment()
        }
    }

    /**
     * False means the next onResume starts an automatic refresh; onResume sets it to true and the
     * sync reply sets it back to false.
     */
    private var loaded: Boolean = false
    /**
     * Created once with the fragment, so it outlives a destroyed view and is attached again to the
     * new list in onActivityCreated.
     */
    private val adapter: TicketingAdapter = TicketingAdapter()

    /**
     * Footprint opened while the page is visible to the user, and null while it is hidden.
     */
    private var pageTracker: FootprintTracker.Footprint? = null
    // The receiver is kept under this fragment's own wrapper, so removing it leaves the host's other receivers registered.
    private val receiverContext by lazy { ContextWrapper(requireContext()) }

    /**
     * Inflated without attaching, because the fragment manager adds the view to container itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_ticketing, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A footer drag rate of zero keeps the bottom of the list from being pulled; only the
        // header pull is used.
        view!!.findViewById<SmartRefreshLayout>(ViewIds.f_ticketing_refresh)
                .setFooterMaxDragRate(0f)
        view!!.findViewById<SmartRefreshLayout>(ViewIds.f_ticketing_refresh).setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(it: RefreshLayout) {
                // The three values passed to the reply are ignored, and the rows are rebuilt only
                // inside the reply, after the server sync has run.
                ShopRepository.activeShop!!.syncFromServer { _, _, _ ->
                    // A reply that comes after this screen was closed (a shop switch closes it) does nothing.
                    (view ?: return@syncFromServer).findViewById<SmartRefreshLayout>(ViewIds.f_ticketing_refresh).finishRefresh()
                    // Clearing the flag makes the next onResume trigger another automatic refresh.
                    loaded = false
                    // An empty key selects the default home rows instead of a member search.
                    adapter.loadItems("")
                    UpdateChecker.instance.checkUpdate(DefaultValues.updateUrl())
                }
                // Called right after the sync starts, without waiting for its reply.
                NotificationHelper.instance.fetchAppMessages()
            }
        }
        )
        // The last-updated line is hidden because the header text is replaced with the shop name
        // and role.
        view!!.findViewById<ClassicsHeader>(ViewIds.f_ticketing_refresh_header).setEnableLastTime(false)
        view!!.findViewById<RecyclerView>(ViewIds.f_ticketing_list).layoutManager = LinearLayoutManager(activity)
        // Rows are built from the local database before the adapter is attached, so the list has
        // content while the first refresh is still running.
        adapter.loadItems("")
        view!!.findViewById<RecyclerView>(ViewIds.f_ticketing_list).adapter = adapter
        initClickListeners()
        // Registered on each view creation and removed in onDestroyView through the same wrapper,
        // so one view holds one receiver.
        BroadcastHelper.instance.registerReceiver(receiverContext,
                BroadcastHelper.BroadcastActions.syncShopDataCompleteAction) { _ ->
            adapter.loadItems("")
            UpdateChecker.instance.checkUpdate(DefaultValues.updateUrl())
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the registration in onActivityCreated; it must use the same receiverContext
        // instance.
        BroadcastHelper.instance.unregisterReceiver(receiverContext)
    }

    override fun onResume() {
        super.onResume()
        // Recomputed on every resume so the header follows whichever shop is active at that
        // moment.
        refreshHeaderText()
        if (!loaded) {
            loaded = true
            // autoRefresh shows the header and fires the OnRefreshListener set in
            // onActivityCreated, which does the server sync.
            view!!.findViewById<SmartRefreshLayout>(ViewIds.f_ticketing_refresh).autoRefresh()
        }
        // The background sync service is started on every resume for the active shop, apart from
        // the pull-to-refresh.
        SyncService.launch(CApp.instance, ShopRepository.activeShop!!)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // When the page becomes visible a new footprint is opened; when it is hidden the current
        // one is marked left and dropped.
        pageTracker = if (isVisibleToUser) {
            refreshHeaderText()
            activity?.setTitle("首页")
            FootprintTracker.instance.createFootprint("首页")
        } else {
            pageTracker?.markLeft()
            null
        }
    }

    /**
     * 刷新下拉列表顶部的文字（店名 + 当前身份）。
     */
    private fun refreshHeaderText() {
        // Role 1 reads as 老板; any other role looks the user up by sid and role, and privilegeData
        // above 0 gives 股东, otherwise 收银员, with a missing user counted as 0.
        val shop = ShopRepository.activeShop!!
        val userName = when (shop.role) {
            1 -> "老板"
            else -> {
                val me = CApp.database.userDao().findUser(shop.sid, shop.role)
                if ((me?.privilegeData ?: 0) > 0) "股东" else "收银员"
            }
        }
        val text = "${shop.shopName}\n身份：$userName"
        // These ClassicsHeader texts are static, so they apply to every ClassicsHeader in the
        // process; all five states show the same two lines, such as "ShopA\n身份：老板".
        ClassicsHeader.REFRESH_HEADER_PULLING = text
        ClassicsHeader.REFRESH_HEADER_REFRESHING = text
        ClassicsHeader.REFRESH_HEADER_LOADING = text
        ClassicsHeader.REFRESH_HEADER_RELEASE = text
        ClassicsHeader.REFRESH_HEADER_FINISH = text
    }

    private fun initClickListeners() {
        //设置搜索框的样式
        view!!.findViewById<TextView>(ViewIds.cell_ts_tip).isClickable = true
        // The search icon is tinted with the theme's primary color.
        view!!.findViewById<ImageView>(ViewIds.cell_ts_search)
            .imageTintList = getColorStateList(ThemeManager.primaryColor)
        // The tip text and the whole search layer below both open PickMemberActivity with the open
        // extra set to true.
        view!!.findViewById<TextView>(ViewIds.cell_ts_tip).setOnClickListener {
            startActivity(
                Intent(requireActivity(), PickMemberActivity::class.java)
                    .putExtra("open", true),
                ActivityOptions.makeSceneTransitionAnimation(requireActivity()).toBundle()
            )
        }
        view!!.findViewById<ConstraintLayout>(ViewIds.cell_ts_search_layer).setOnClickListener {
            startActivity(
                Intent(requireActivity(), PickMemberActivity::class.java)
                    .putExtra("open", true),
                ActivityOptions.makeSceneTransitionAnimation(requireActivity()).toBundle()
            )
        }
        // The add button opens AddMemberActivity with a scene transition.
        view!!.findViewById<Button>(ViewIds.cell_ts_add_btn).setOnClickListener {
            startActivity(
                Intent(requireActivity(), AddMemberActivity::class.java),
                ActivityOptions.makeSceneTransitionAnimation(requireActivity()).toBundle()
            )
        }
    }

    /**
     * Holds the rows as Link entries whose icon is the view type: 0 section title, 1 member card,
     * 2 member card with its own texts, 3 ad card, 4 closing section; any other type gets an empty
     * View.
     */
    inner class TicketingAdapter : MessageRecyclerAdapter() {
        private val items = ArrayList<Link<Any>>()

        override fun getItemCount(): Int = items.size

        override fun getItemViewType(position: Int): Int {
            // A row with a null icon is shown as a type 0 section title.
            return items[position].icon ?: 0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
            return when (viewType) {
                0 -> MessageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.cell_section, parent, false))
                1 -> MessageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.card_member_4_ticketing, parent, false))
                2 -> MessageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.card_member_4_ticketing, parent, false))
                3 -> MessageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.card_member_4_ticketing, parent, false))
                4 -> MessageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.cell_section_2, parent, false))
                else -> MessageViewHolder(View(context))
            }
        }

        override fun onBindViewHolder(vh: MessageViewHolder, position: Int) {
            val item = items[position]
            when (vh.itemViewType) {
                0 -> {
                    vh.itemView.findViewById<TextView>(R.id.cell_section_title).text = item.title
                }
                1 -> {
                    // Rows whose obj is not a UserSync.User are left unbound.
                    val user = item.obj as? UserSync.User
                    if (user != null) {
                        val card = vh.itemView.findViewById<CardView>(R.id.card_member)
                        MemberCardRenderer.bindMemberInfo(card, user)
                        card.cardElevation = SizeUtils.dp2px(2f).toFloat()
                        vh.itemView.setOnClickListener {
                            openMemberDetail(card, user)
                        }
                    }
                }
                2 -> {
                    val user = item.obj as? UserSync.User
                    if (user != null) {
                        val card = vh.itemView.findViewById<CardView>(R.id.card_member)
                        MemberCardRenderer.bindMemberInfo(card, user)
                        card.cardElevation = SizeUtils.dp2px(2f).toFloat()
                        vh.itemView.setOnClickListener {
                            openMemberDetail(card, user)
                        }
                        // Type 2 binds like type 1, then writes title into the phone field and
                        // detail into the name field, over the renderer's text.
                        card.findViewById<TextView>(R.id.card_member_phone_text).text = item.title
                        card.findViewById<TextView>(R.id.card_member_name_text).text = item.detail
                    }
                }
                3 -> {
                    // A row whose obj is not a Reservation.Ad returns here without binding.
                    val ad = item.obj as? Reservation.Ad ?: return
                    val card = vh.itemView.findViewById<CardView>(R.id.card_member)
                    card.cardElevation = SizeUtils.dp2px(2f).toFloat()
                    card.findViewById<TextView>(R.id.card_member_edit_flag).visibility = View.GONE
                    val phoneTxt = card.findViewById<TextView>(R.id.card_member_phone_text)
                    val nameTxt = card.findViewById<TextView>(R.id.card_member_name_text)
                    val sexIcon = card.findViewById<ImageView>(R.id.card_member_sex_icon)
                    phoneTxt.setTextColor(getColorStateList(ThemeManager.darkColor))
                    nameTxt.setTextColor(getColorStateList(ThemeManager.darkColor))
                    phoneTxt.text = item.title
                    nameTxt.text = item.detail
                    // A fresh drawable with 3dp corners and the theme background color is made for
                    // each bind.
                    val shape = GradientDrawable()
                    shape.cornerRadius = SizeUtils.dp2px(3f).toFloat()
                    shape.setColor(getColorStateList(ThemeManager.backgroundColor))
                    card.findViewById<ConstraintLayout>(R.id.card_member_base).background = shape
                    // The icon resource is set first and is then passed to loadImgWithRadius along
                    // with item.img, an 8dp radius and the context; a null img is passed as an
                    // empty string.
                    sexIcon.setImageResource(R.mipmap.invoic_icon)
                    sexIcon.loadImgWithRadius(requireContext(), item.img ?: "", SizeUtils.dp2px(8f).toInt(), R.mipmap.invoic_icon)
                    vh.itemView.setOnClickListener { openAdTarget(ad) }
                }
                4 -> {
                    vh.itemView.findViewById<TextView>(R.id.cell_section_2_title).text = item.title
                }
            }
        }

        /**
         * Rebuilds every row. With an empty key, a section title and two walk-in drafts are added
         * only when the Project or Product category is enabled, followed by the Reservation links;
         * any other key adds a title and each user that findUsers matches. Both paths end with a
         * type 4 row holding the member count. For example, an empty key with both categories
         * disabled gives only the Reservation links and the count row.
         */
        fun loadItems(key: String) {
            val shop = ShopRepository.activeShop!!
            items.clear()
            if (key.isEmpty()) {
                if (ShopMenu.isCateEnabled(ShopCate.Project) || ShopMenu.isCateEnabled(ShopCate.Product)) {
                    items.add(Link(0, "散客快速开单", "", ""))
                    val female = newMemberDraft().apply {
                        sex = 2
                        // The sex label is kept in phoneNumber; the two drafts differ only in sex
                        // and this label.
                        phoneNumber = "女"
                    }
                    items.add(Link(1, female.realName, female.phoneNumber, female))

                    val male = newMemberDraft().apply {
                        sex = 1
                        phoneNumber = "男"
                    }
                    items.add(Link(1, male.realName, male.phoneNumber, male))
                }
                items.addAll(Reservation.buildLinks())
            } else {
                items.add(Link(0, "匹配到的会员：", "", ""))
                CApp.database.userDao().findUsers(shop.sid, key).forEach { member ->
                    items.add(Link(1, member.realName, member.phoneNumber, member))
                }
            }
            // Counts members of the whole shop, whatever the search key.
            val memberCount = CApp.database.userDao().countUsers(shop.sid, ShopRole.Member.raw)
            items.add(Link(4, "本店共有：${memberCount}位会员", "", ""))
            // The whole list is replaced, so every row is rebound.
            notifyDataSetChanged()
        }

        /**
         * Each call returns a new User for the active shop with the walk-in name and the female
         * label preset.
         */
        private fun newMemberDraft(): UserSync.User {
            val shop = ShopRepository.activeShop!!
            return UserSync.User().apply {
                nk = "a0"
                sex = 2
                sid = shop.sid
                realName = "散客"
                phoneNumber = "女"
            }
        }

        /**
         * Stores Bill(user) in ShopRepository.cachedAlbum, then picks one screen: arrears above 0
         * opens repayment, else a uid above 0 opens the member record, else buying starts; null
         * arrears counts as 0. For example, arrears 12.5 with uid 0 opens RepaymentActivity. The
         * tapped card is shared under the name "member".
         */
        private fun openMemberDetail(view: View, user: UserSync.User) {
            ShopRepository.cachedAlbum = Bill(user)
            if ((user.arrears?.toDouble() ?: 0.0) > 0.0) {
                startActivity(
                    Intent(requireActivity(), RepaymentActivity::class.java),
                    ActivityOptions.makeSceneTransitionAnimation(requireActivity(), view, "member").toBundle()
                )
            } else if (user.uid > 0) {
                startActivity(
                    Intent(requireActivity(), MemberRecordActivity::class.java),
                    ActivityOptions.makeSceneTransitionAnimation(requireActivity(), view, "member").toBundle()
                )
            } else {
                startActivity(
                    Intent(requireActivity(), ChooseBuyTypeActivity::class.java),
                    ActivityOptions.makeSceneTransitionAnimation(requireActivity(), view, "member").toBundle()
                )
            }
        }

        private fun openAdTarget(ad: Reservation.Ad) {
            // The target activity is looked up by ad.key, and a key with no entry does nothing;
            // only the "link" key with a non-empty url passes that url as an extra.
            val clazz = ShopConfig.instance.featureActivities[ad.key] ?: return
            if (ad.key == "link" && ad.url.isNotEmpty()) {
                startActivity(
                    Intent(requireActivity(), clazz).putExtra("url", ad.url),
                    ActivityOptions.makeSceneTransitionAnimation(requireActivity()).toBundle()
                )
            } else {
                startActivity(
                    Intent(requireActivity(), clazz),
                    ActivityOptions.makeSceneTransitionAnimation(requireActivity()).toBundle()
                )
            }
        }
    }
}
