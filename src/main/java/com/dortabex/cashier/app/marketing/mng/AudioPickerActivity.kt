/*
 * Shows a list of audio tracks passed in as JSON, lets the user preview each one with its own
 * looping MediaPlayer, and returns the chosen track as the activity result. onCreate decodes the
 * list, creates one player per track, reads any preselected track and then calls rebuildList to
 * render the rows. Tapping a row records the selection in the intent and sets it as the result.
 * Tapping a row's icon toggles playback: currentUrl marks the track that is playing or being
 * prepared, and the player field holds its player so the previous one can be stopped. Each state
 * change rebuilds every row, and all players are released in onDestroy.
 */
package com.dortabex.cashier.app.marketing.mng

import android.app.Activity
import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.blankj.utilcode.util.LogUtils
import com.dortabex.cashier.R
import com.dortabex.cashier.application.CashierBaseActivity
import com.dortabex.cashier.extension.colorStateListOf
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.builtins.ListSerializer
import lib.shared.core.base.model.marketing.MarketingAudio
import lib.shared.core.base.view.holder.RowViewHolder
import lib.shared.core.ui.rows.RowAdapter
import lib.shared.core.ui.rows.RowBinder
import lib.shared.core.ui.rows.RowBuilder
import lib.shared.core.util.JsonUtil
import lib.shared.core.util.MessageUtil
import lib.shared.core.util.ThemeUtil

class AudioPickerActivity : CashierBaseActivity() {
    /**
     * Serializable copy of a track that also carries its preview player; the player is Transient,
     * so serialization skips it.
     */
    @Serializable
    data class AudioItem(
        val post: String,
        val singer: String,
        val title: String,
        val url: String,
        @Transient var player: MediaPlayer? = null,
        val prepared: Boolean
    ) {
        override fun toString(): String =
            "MAudio(post=$post, singer=$singer, title=$title, url=$url, mp=$player, prepared=$prepared)"
    }

    private var player: MediaPlayer? = null
    private var currentUrl: String = ""
    private var selectedItem: AudioItem? = null
    private val adapter = RowAdapter()
    private var items: List<AudioItem> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycler)
        title = "选择音乐"
        // The launching intent is reused as the result intent, so this title and the "current"
        // extra set on selection go back to the caller together.
        intent.putExtra("title", title.toString())
        adapter.attach(findViewById(R.id.recycler))
        try {
            items = JsonUtil.decode(
                ListSerializer(MarketingAudio.serializer()),
                intent.getStringExtra("audios_json") ?: ""
            ).map { AudioItem(it.post, it.singer, it.title, it.url, null, false) }.toMutableList()
        } catch (ex: Exception) {
            ex.printStackTrace()
            MessageUtil.showMessage(ex.message)
            // A list that cannot be decoded closes the screen after showing the error, and
            // onCreate stops here.
            onBackPressed()
            return
        }
        // An empty list also closes the screen, since there is nothing to pick.
        if (items.size < 1) {
            onBackPressed()
            return
        }
        // Every track gets its own looping player with its data source set but not prepared;
        // preparation waits until its first preview.
        for (item in items) {
            item.player = MediaPlayer()
            item.player?.setDataSource(item.url)
            item.player?.isLooping = true
        }
        // The preselected track becomes a separate AudioItem without a player, so later checks
        // compare it to list items by url rather than by identity.
        selectedItem =
            (intent.getSerializableExtra("current") as? MarketingAudio)?.run {
                AudioItem(
                    this.post,
                    this.singer,
                    this.title,
                    this.url,
                    null,
                    false
                )
            }

        rebuildList()
    }

    override fun onDestroy() {
        super.onDestroy()
        for (item in items) {
            item.player?.release()
        }
    }

    /**
     * Clears the adapter and rebuilds every row from items, so the play/stop icons and the check
     * mark always reflect the current values of currentUrl and selectedItem.
     */
    private fun rebuildList() {
        adapter.clear()
        items.forEachIndexed { i, item ->
            LogUtils.k(i, currentUrl == item.url)
            val cell = RowBuilder(item.title, item.singer)
            cell.setIcon(if (currentUrl == item.url) R.mipmap.stop else R.mipmap.play)
            cell.setOnClick(View.OnClickListener {
                // Selecting a row writes it back as "current" with RESULT_OK, so the caller
                // receives it whenever this screen finishes.
                selectedItem = items[i]
                selectedItem!!.run {
                    intent.putExtra(
                        "current",
                        MarketingAudio(
                            this.post,
                            this.singer,
                            this.title,
                            this.url
                        )
                    )
                    setResult(Activity.RESULT_OK, intent)
                }
                rebuildList()
            })
            cell.setOnBind(object : RowBinder {
                override fun onBind(rvh: RowViewHolder, position: Int) {
                    rvh.itemView.findViewById<ImageView>(R.id.cell_check_check).run {
                        imageTintList = colorStateListOf(ThemeUtil.primaryColor())
                        // The check mark appears only on the row whose url matches the selected
                        // track.
                        visibility = if (item.url == selectedItem?.url) View.VISIBLE else View.GONE
                    }
                    rvh.itemView.findViewById<ImageView>(R.id.cell_check_icon).apply {
                        isClickable = true
                        setOnClickListener {
                            if (item.player!!.isPlaying) {
                                item.player?.stop()
                                currentUrl = ""
                                setImageResource(R.mipmap.play)
                            } else {
                                // Still current but not playing means preparation is under way.
                                if (currentUrl == item.url) return@setOnClickListener
                                // Stops whichever track was previewing before; runCatching absorbs
                                // the IllegalStateException that MediaPlayer.stop can throw when
                                // the player is in a state that does not allow stopping.
                                runCatching { player?.stop() }
                                player = item.player
                                currentUrl = item.url
                                if (item.prepared) {
                                    item.player?.start()
                                    setImageResource(R.mipmap.stop)
                                } else {
                                    // Shows the waiting icon while prepareAsync runs in the
                                    // background.
                                    setImageResource(R.mipmap.waiting)
                                    item.player?.prepareAsync()
                                    // Start only if this item is still the current one once preparation finishes
                                    item.player?.setOnPreparedListener {
                                        if (currentUrl == item.url) {
                                            item.player?.start()
                                        }
                                        // Rebuilds after preparation so the icon changes from
                                        // waiting to stop or play.
                                        rebuildList()
                                    }
                                }
                                // Rebuilds the rows so the icon of any track that was stopped
                                // reverts to play.
                                rebuildList()
                            }
                        }

                    }
                }
            })
            adapter.add(cell.build())
        }
        adapter.reload()
    }
}
