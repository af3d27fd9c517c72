/*
 * Shows a popup of recommended partners when the launching intent carries a JSON payload under
 * "NO_PARTNER_DATA", and finishes at once when that payload is missing or lists no partners.
 * onCreate parses the payload with Gson, waits 200 ms in lifecycleScope, then builds the dialog,
 * whose two-column grid is filled by the inner adapter. Tapping a partner's image checks
 * connectivity, then opens that user's profile. Tapping the surrounding layout requests video
 * details through the view model; the first result is handed on, and then the dialog is dismissed
 * and the activity finishes. The dialog field is shared by both tap paths and by back handling.
 */
package com.obvovex.video.livechat.activities

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvovex.video.livechat.NetworkChecker
import com.obvovex.video.livechat.R
import com.obvovex.video.livechat.model.Call.VideoDetailsModel
import com.obvovex.video.livechat.model.NoPartnerData.NoPartnerBean
import com.obvovex.video.livechat.model.NoPartnerData.NoPartnerInfo
import com.obvovex.video.livechat.util.AppUtils
import com.obvovex.video.livechat.viewmodel.VideoCallViewModel
import com.google.gson.Gson
import app.common.ImageLoader
import java.net.URLDecoder
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class NoPartnerAvailableActivity: BaseActivity() {

    private val viewModel: VideoCallViewModel by viewModels()
    /**
     * Set only by showNoPartnerPopup, so it stays null if the activity finishes before the popup
     * appears; every use goes through a safe call.
     */
    private var dialog: Dialog?=null

    /**
     * A null id returns before anything is observed. The observer is bound to this activity as
     * lifecycle owner.
     */
    private fun requestVideoDetails(chUserId: String?) {
        chUserId ?: return
        viewModel.getVideoDetails(chUserId).observe(this) { detailsModel ->
            onVideoDetailsLoaded(this, chUserId, detailsModel)
        }
    }

    /**
     * The id is stored on the view model before the details are handled. The screen then closes,
     * so the first emitted result ends it.
     */
    private fun onVideoDetailsLoaded(activity: NoPartnerAvailableActivity, chUserId : String, detailsModel: VideoDetailsModel) {
            activity.viewModel.setChUserId(chUserId)
            activity.viewModel.handleVideoDetails(activity, detailsModel)
            activity.dialog?.dismiss()
            activity.finish()
    }

    /**
     * Each call builds a new Dialog and replaces the field. Touches outside the popup do not
     * dismiss it, so the close icon or back is the way out.
     */
    private fun showNoPartnerPopup(message: String,recommendedPartners: List<NoPartnerInfo>?) {
        dialog = Dialog(this)
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.setContentView(R.layout.no_video_partner_found_popup)
        dialog?.setCanceledOnTouchOutside(false)

        // These casts throw if the popup layout lacks any of the three ids.
        val popup_close = dialog?.findViewById<ImageView>(R.id.close_popup) as ImageView
        val no_video_msg = dialog?.findViewById<TextView>(R.id.no_video_msg) as TextView
        no_video_msg.text = message
        val partner_recyclerView = dialog?.findViewById<RecyclerView>(R.id.partner_recyclerView) as RecyclerView
        partner_recyclerView.layoutManager = GridLayoutManager(this, 2)
        // A null list gives an empty grid rather than a crash.
        val partnerAdapter = PartnerAdapter(recommendedPartners ?: emptyList())
        partner_recyclerView.adapter = partnerAdapter
        popup_close.setOnClickListener {
            onPopupCloseClicked(this,it)
        }
        dialog?.show()
    }


    /**
     * Goes through onBackPressed so the close icon and the back key share one path: dismiss, then
     * finish.
     */
    private fun onPopupCloseClicked(activity: NoPartnerAvailableActivity, view: View) {
        activity.onBackPressed();
    }

    /**
     * Inner so the item handlers can reach the activity's dialog and requestVideoDetails.
     */
    private inner class PartnerAdapter(private val partners: List<NoPartnerInfo>) :
        RecyclerView.Adapter<PartnerAdapter.PartnerViewHolder>() {
        override fun getItemCount(): Int = partners.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PartnerViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.no_video_partner_found_layout, parent, false)
            return PartnerViewHolder(view)
        }

        override fun onBindViewHolder(holder: PartnerViewHolder, position: Int) {
            val partner = partners[position]
            // The stored URL is percent-decoded as UTF-8 before loading. A null partner or
            // imageUrl falls through to the bundled avatar.
            partner?.imageUrl?.let {
                val decodedPartnerImageUrl = URLDecoder.decode(it, "UTF-8")
                ImageLoader.load(holder.imageView, decodedPartnerImageUrl)
            }?: run {
                holder.imageView.setImageResource(R.drawable.guy_avatars)
            }

            // The position is stored as a tag on both views but is not read in this file.
            holder.imageView?.tag = position
            holder.imageView?.setOnClickListener {
                startChatWithPartner(this@NoPartnerAvailableActivity,partner, it)
            }
            holder.layout?.tag = position
            holder.layout?.setOnClickListener {
                requestPartnerDetails(this@NoPartnerAvailableActivity, partner, it)
            }
        }

        /**
         * When offline, a toast is shown and the dialog stays open. When online, the dialog is
         * dismissed first, so a null userId leaves it closed with no navigation.
         */
        private fun startChatWithPartner(activity: NoPartnerAvailableActivity, partner : NoPartnerInfo?, view: View){
            if (!NetworkChecker(activity.applicationContext).isConnected()) {
                Toast.makeText(activity.applicationContext, activity.getString(R.string.internet),
                    Toast.LENGTH_LONG
                ).show()
                return
            }
            dialog?.dismiss()
            partner?.userId?.let {
                AppUtils.startProfile(activity.applicationContext,null,null,null,null,null,
                    it)
            }
        }
        /**
         * The dialog is not dismissed here; onVideoDetailsLoaded does that once details arrive. A
         * null userId makes the tap do nothing.
         */
        private fun requestPartnerDetails(activity: NoPartnerAvailableActivity, partner : NoPartnerInfo?, view: View){
            if (!isInternetAvailable()) {
                Toast.makeText(
                    activity.applicationContext,
                    activity.getString(R.string.internet),
                    Toast.LENGTH_LONG
                ).show()
                return
            }
            partner?.userId?.let {
                activity.requestVideoDetails(it)
            }
        }

        /**
         * Both views are looked up once per holder, and the casts throw if the item layout lacks
         * either id.
         */
        inner class PartnerViewHolder(item: View) : RecyclerView.ViewHolder(item) {
            val imageView = itemView.findViewById<View>(R.id.chat_partner_img) as ImageView
            val layout = itemView.findViewById<View>(R.id.video_chat_lyt) as LinearLayout
        }
    }

    /**
     * Dismissing the dialog here keeps it from outliving the finishing activity.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        dialog?.dismiss()
        this.finish()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_no_partner)

        // A missing extra reaches the trailing elvis and finishes the activity with no popup.
        val noPartnerDataJson = intent.getStringExtra("NO_PARTNER_DATA")
        noPartnerDataJson?.let {
            val noPartnerData = Gson().fromJson(it, NoPartnerBean::class.java)

            // Example: recommended is null or empty, so size is 0 and the activity finishes
            // without a popup. Otherwise the popup appears after 200 ms, unless the activity is
            // destroyed first, which cancels the coroutine.
            lifecycleScope.launch {
              val size  : Int= (noPartnerData.recommended?.size)?: 0
              if (size == 0){
                  finish()
                  return@launch
              }
              delay(200)
              showNoPartnerPopup(noPartnerData.message, noPartnerData.recommended)
            }
        } ?: finish()
    }
}
