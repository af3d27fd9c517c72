/*
 * Binds a growable list of user cards. Each card shows a flag, a rating or new badge, a photo, the
 * name and age, a per-minute video charge, a status line and call or chat buttons. Data arrives
 * through updateData, which either replaces or appends to the list and sends the matching change
 * notification. Each bind routes the card's fields through the public helper methods, which set
 * both the shown and the hidden state because holders are reused between rows. Clicks on a card,
 * its video button or its chat button are resolved by the holder's current adapter position and
 * handed to openProfile or to the DiscoverActionListener.
 */
package com.obvovex.video.livechat.offers

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.obvovex.video.livechat.R
import com.obvovex.video.livechat.model.DiscoverData.DiscoverInfo
import com.obvovex.video.livechat.prefs.AppPreferences
import com.obvovex.video.livechat.util.AppUtils
import app.common.ImageLoader
import java.net.URLDecoder

class DiscoverListAdapter(
    private var discoverList: MutableList<DiscoverInfo>?,
    val userCtaClickListener: DiscoverActionListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * One animation instance is shared by every row. Alpha fades from 0 to 1 over 300 ms after a
     * 20 ms offset, then reverses, and repeats without end until it is cleared.
     */
    private val blinkAnimation: AlphaAnimation = AlphaAnimation(0.0f, 1.0f).apply {
        duration = 300
        startOffset = 20
        repeatMode = Animation.REVERSE
        repeatCount = Animation.INFINITE
    }

    interface DiscoverActionListener {
        fun onVideoCallClick(userInfo: DiscoverInfo, isFromNotification: Boolean)
        fun onChatClick(userInfo: DiscoverInfo, isFromNotification: Boolean)
    }

    /**
     * AppPreferences.loginState is reloaded here and again at the start of updateData, so both
     * happen before rows are bound with new data.
     */
    init {
        AppPreferences.loginState.reload()
    }

    private fun startBlink(view: TextView) {
        view.startAnimation(blinkAnimation)
    }

    private fun stopBlink(view: TextView) {
        view.clearAnimation()
    }

    public fun getDiscoverList(): MutableList<DiscoverInfo>? = discoverList

    fun updateData(clear: Boolean, discoverdata: List<DiscoverInfo>) {
        AppPreferences.loginState.reload()
        if (clear) discoverList?.clear()
        // The size is read after the optional clear and before addAll, so the inserted range
        // starts at the old end. With 10 cards and 5 new ones, this reports 5 items inserted at
        // position 10. A clear triggers a full refresh instead. When discoverList is null nothing
        // is stored, but the notifications are still sent.
        val currentSize = discoverList?.size ?: 0
        discoverList?.addAll(discoverdata)
        if (clear) {
            notifyDataSetChanged()
        } else {
            notifyItemRangeInserted(currentSize, discoverdata.size)
        }
    }

    /** Opens the profile of the user at [position]. */
    fun openProfile(context: Context, position: Int) {
        // adapterPosition is NO_POSITION, which is negative, while a holder is not tied to a row,
        // so such clicks are ignored; a null list also ends the call.
        if (position < 0) return
        val user = discoverList?.get(position) ?: return
        AppUtils.startProfile(
            context,
            user.firstName,
            user.age,
            user.gender,
            user.location,
            user.imageUrl,
            user.userId
        )
    }

    fun setFlag(imageView: ImageView, code: String?) {
        imageView.setImageResource(AppUtils.getFlagResource(code))
    }

    /**
     * Chooses the status text, its color, the chat-type label, and which of the video button, chat
     * button and label are visible. An isLive value of 1 takes precedence over callType. Otherwise
     * callType 1, 2 and 3 select the online, on-call and away styles, and any other value, null
     * included, selects offline.
     */
    fun setStatusAndButtons(
        chatType: TextView,
        statusTv: TextView,
        videoCallBtn: View,
        chatButton: View,
        callType: Int?,
        isLive: Int?,
        sendMessage: Boolean
    ) {
        val ctx = statusTv.context
        if (isLive != null && isLive == 1) {
            statusTv.text = ctx.resources.getString(R.string.live)
            statusTv.setTextColor(ContextCompat.getColor(statusTv.context, R.color.online))
            chatType.text = ctx.resources.getString(R.string.video_call)
            ImageLoader.show(videoCallBtn)
            ImageLoader.hide(chatButton)
            ImageLoader.show(chatType)
            startBlink(statusTv)
        } else {
            // Clearing the animation matters because a recycled holder that last showed a live
            // user would otherwise keep blinking.
            stopBlink(statusTv)
            // When sendMessage is true, the label is shown in every case and only status 1 offers
            // the video button; every other status offers the chat button instead.
            if (sendMessage) {
                when (callType) {
                    1 -> {
                        statusTv.text = ctx.resources.getString(R.string.online)
                        statusTv.setTextColor(ContextCompat.getColor(statusTv.context, R.color.online))
                        chatType.text = ctx.resources.getString(R.string.video_call)
                        ImageLoader.show(videoCallBtn)
                        ImageLoader.show(chatType)
                        ImageLoader.hide(chatButton)
                    }
                    2 -> {
                        statusTv.text = ctx.resources.getString(R.string.oncall)
                        statusTv.setTextColor(ContextCompat.getColor(statusTv.context, R.color.oncall))
                        chatType.text = ctx.resources.getString(R.string.chat)
                        ImageLoader.hide(videoCallBtn)
                        ImageLoader.show(chatType)
                        ImageLoader.show(chatButton)
                    }
                    3 -> {
                        statusTv.text = ctx.resources.getString(R.string.away)
                        statusTv.setTextColor(ContextCompat.getColor(statusTv.context, R.color.away))
                        chatType.text = ctx.resources.getString(R.string.chat)
                        ImageLoader.hide(videoCallBtn)
                        ImageLoader.show(chatType)
                        ImageLoader.show(chatButton)
                    }
                    else -> {
                        // offline
                        statusTv.text = ctx.resources.getString(R.string.offline)
                        statusTv.setTextColor(ContextCompat.getColor(statusTv.context, R.color.offline))
                        chatType.text = ctx.resources.getString(R.string.chat)
                        ImageLoader.hide(videoCallBtn)
                        ImageLoader.show(chatType)
                        ImageLoader.show(chatButton)
                    }
                }
            } else {
                // When sendMessage is false, the chat button is never shown. Statuses 1 and 3
                // offer the video button with its label, while status 2 and the offline case hide
                // all three views.
                when (callType) {
                    1 -> {
                        statusTv.text = ctx.resources.getString(R.string.online)
                        statusTv.setTextColor(ContextCompat.getColor(statusTv.context, R.color.online))
                        chatType.text = ctx.resources.getString(R.string.video_call)
                        ImageLoader.show(videoCallBtn)
                        ImageLoader.show(chatType)
                        ImageLoader.hide(chatButton)
                    }
                    2 -> {
                        statusTv.text = ctx.resources.getString(R.string.oncall)
                        statusTv.setTextColor(ContextCompat.getColor(statusTv.context, R.color.oncall))
                        chatType.text = ctx.resources.getString(R.string.chat)
                        ImageLoader.hide(videoCallBtn)
                        ImageLoader.hide(chatType)
                        ImageLoader.hide(chatButton)
                    }
                    3 -> {
                        statusTv.text = ctx.resources.getString(R.string.away)
                        statusTv.setTextColor(ContextCompat.getColor(statusTv.context, R.color.away))
                        chatType.text = ctx.resources.getString(R.string.video_call)
                        ImageLoader.show(videoCallBtn)
                        ImageLoader.show(chatType)
                        ImageLoader.hide(chatButton)
                    }
                    else -> {
                        statusTv.text = ctx.resources.getString(R.string.offline)
                        statusTv.setTextColor(ContextCompat.getColor(statusTv.context, R.color.offline))
                        chatType.text = ctx.resources.getString(R.string.video_call)
                        ImageLoader.hide(videoCallBtn)
                        ImageLoader.hide(chatType)
                        ImageLoader.hide(chatButton)
                    }
                }
            }
        }
    }

    /**
     * A null score hides both views. Otherwise the score is truncated to an int, so any value
     * below 1, such as 0.7, shows the new badge, while 3.5 shows the stars set to 3.5.
     */
    fun setRating(ratingBar: RatingBar, newBadge: TextView, rate: Float?) {
        if (rate == null) {
            ImageLoader.hide(newBadge)
            ImageLoader.hide(ratingBar)
        } else {
            if (rate.toInt() == 0) {
                ImageLoader.hide(ratingBar)
                ImageLoader.show(newBadge)
            } else {
                ImageLoader.hide(newBadge)
                ImageLoader.show(ratingBar)
                ratingBar.rating = rate
            }
        }
    }

    override fun getItemCount(): Int = discoverList?.size ?: 0

    fun loadProfileImage(imageView: ImageView, url: String?) {
        if (url == null) {
            imageView.setImageResource(R.drawable.caller_bg_image)
        } else {
            // The stored URL is percent-decoded before loading, so %2F becomes / and + becomes a
            // space. A malformed escape makes URLDecoder throw IllegalArgumentException, which
            // this method does not catch.
            val decodedUrl = URLDecoder.decode(url, "UTF-8")
            ImageLoader.loadImage(imageView, decodedUrl)
        }
    }

    fun setNameAndAge(nameTv: TextView, firstName: String?, age: String?) {
        if (ImageLoader.isNullOrEmpty(firstName)) {
            ImageLoader.hide(nameTv)
        } else {
            ImageLoader.show(nameTv)
            val safeAge = age ?: ""
            // The age is appended only when it is non-empty and parses to 18 or more. "25" gives
            // "name, 25", "17" gives the name alone, and text that is not a whole number makes
            // toInt throw NumberFormatException.
            if (!ImageLoader.isNullOrEmpty(safeAge) && safeAge.toInt() >= 18) {
                nameTv.text = "$firstName, $safeAge"
            } else {
                nameTv.text = firstName
            }
        }
    }

    fun setVideoCharges(videoChargesTv: TextView, videoCharges: String?) {
        if (ImageLoader.isNullOrEmpty(videoCharges)) {
            ImageLoader.hide(videoChargesTv)
        } else {
            ImageLoader.show(videoChargesTv)
            val perMinText = videoChargesTv.context.getString(R.string.per_min)
            // per_min is used as a format string, and the charge text is substituted into it
            // unchanged.
            videoChargesTv.text = String.format(perMinText, videoCharges)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // A null list binds nothing. The cast holds because onCreateViewHolder creates only
        // DiscoverViewHolder, since the adapter has a single view type.
        val userInfo = discoverList?.get(position) ?: return
        (holder as DiscoverViewHolder).bind(userInfo)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.discover_list_item, parent, false)
        return DiscoverViewHolder(itemView)
    }

    inner class DiscoverViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            setupClickListeners()
        }

        /**
         * Listeners are attached once per holder rather than on every bind, and they read
         * adapterPosition at click time, so a reused holder acts on the row it currently shows.
         */
        private fun setupClickListeners() {
            // Item click - open profile
            itemView.setOnClickListener {
                // openProfile performs the negative-position check for this listener.
                openProfile(itemView.context, adapterPosition)
            }

            // Video call click
            itemView.findViewById<ImageView>(R.id.iv_video_call).setOnClickListener { view ->
                if (adapterPosition < 0) return@setOnClickListener
                // The video call button reports onVideoCallClick and the chat button reports
                // onChatClick, both with isFromNotification false.
                discoverList?.get(adapterPosition)?.let { userCtaClickListener.onVideoCallClick(it, false) }
            }

            // Chat click
            itemView.findViewById<ImageView>(R.id.iv_chat).setOnClickListener { view ->
                if (adapterPosition < 0) return@setOnClickListener
                discoverList?.get(adapterPosition)?.let { userCtaClickListener.onChatClick(it, false) }
            }
        }

        /**
         * Every view is looked up by id on each bind, and every field is written on each call so
         * that values from the holder's previous row do not remain.
         */
        fun bind(userInfo: DiscoverInfo) {
            // Bind flag
            val flag = itemView.findViewById<ImageView>(R.id.dis_flag)
            setFlag(flag, userInfo.countryCode)

            // Bind rating and new badge
            val ratingBar = itemView.findViewById<AppCompatRatingBar>(R.id.rating_bar)
            val newBadge = itemView.findViewById<TextView>(R.id.tv_new)
            setRating(ratingBar, newBadge, userInfo.getFeedbackScore())

            // Bind profile image
            val profileImg = itemView.findViewById<ImageView>(R.id.dis_profile_img)
            loadProfileImage(profileImg, userInfo.imageUrl)

            // Bind name and age
            val nameText = itemView.findViewById<TextView>(R.id.dis_profile_name)
            setNameAndAge(nameText, userInfo.firstName, userInfo.age)

            // Bind video charges
            val videoCharges = itemView.findViewById<TextView>(R.id.dis_video_count)
            setVideoCharges(videoCharges, userInfo.video)

            // Bind status and buttons
            val chatTypeText = itemView.findViewById<TextView>(R.id.tv_chat_type)
            val statusText = itemView.findViewById<TextView>(R.id.dis_active_status)
            val videoCallBtn = itemView.findViewById<ImageView>(R.id.iv_video_call)
            val chatBtn = itemView.findViewById<ImageView>(R.id.iv_chat)

            val callType = userInfo.status
            val isLive = userInfo.isLive
            val sendMessage = userInfo.sendMessage()

            setStatusAndButtons(
                chatTypeText,
                statusText,
                videoCallBtn,
                chatBtn,
                callType,
                isLive,
                sendMessage
            )

            // Bind caution
            val caution = itemView.findViewById<TextView>(R.id.tv_caution)
            // The empty case hides the view explicitly because a reused holder may still show an
            // earlier row's caution.
            if (ImageLoader.isNullOrEmpty(userInfo.caution)) {
                ImageLoader.hide(caution)
            } else {
                ImageLoader.show(caution)
                caution.text = userInfo.caution
            }
        }
    }
}
