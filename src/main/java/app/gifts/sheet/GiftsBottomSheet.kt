/*
 * Bottom sheet that lists gifts in a grid and shows the coin balance, reading both and the click
 * listener from companion fields set by newInstance. Once the activity is created it binds the
 * coin text and then the grid, handing the shared listener to the adapter. With no gift list it
 * dismisses itself.
 */
package app.gifts.sheet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.common.ImageLoader
import com.obvovex.video.livechat.R.id as GiftIds
import com.obvovex.video.livechat.R.layout as GiftLayouts
import com.obvovex.video.livechat.R.string as GiftStrings
import app.gifts.adapter.GiftsAdapter
import com.obvovex.gifts.models.Gift
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class GiftsBottomSheet : BottomSheetDialogFragment() {

    private var adapter: GiftsAdapter? = null

    companion object {
        /**
         * These are kept in the companion rather than in arguments, so the latest newInstance call
         * applies to every instance, including one the system recreates. The listener is let go
         * when a sheet is destroyed, so that it does not keep its host alive.
         */
        private var availableCoins: String? = null
        private var gifts: List<Gift>? = null
        private var listener: GiftsAdapter.OnGiftClickListener? = null

        fun newInstance(availableCoins: String, gifts: List<Gift>?, listener: GiftsAdapter.OnGiftClickListener): GiftsBottomSheet {
            Companion.availableCoins = availableCoins
            Companion.gifts = gifts
            Companion.listener = listener
            return GiftsBottomSheet()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(GiftLayouts.fragment_gifts, container, false)
    }

    /**
     * Runs after onCreateView, so requireView in the bind methods returns the inflated layout.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        bindCoins()
        bindGifts()
    }

    override fun onDestroy() {
        super.onDestroy()
        listener = null
    }

    private fun bindCoins() {
        // With a balance, tv_coins is passed to ImageLoader.show and filled from the
        // available_coins format string; with none it goes to ImageLoader.hide instead.
        availableCoins?.let {
            ImageLoader.show(requireView().findViewById(GiftIds.tv_coins))
            val tv: AppCompatTextView = requireView().findViewById(GiftIds.tv_coins)
            tv.text = String.format(getString(GiftStrings.available_coins), it)
        } ?: run {
            ImageLoader.hide(requireView().findViewById(GiftIds.tv_coins))
        }
    }

    private fun bindGifts() {
        gifts?.let {
            val recycler = requireView().findViewById<RecyclerView>(GiftIds.rv_gifts)
            // Four columns; for example, ten gifts fill rows of 4, 4 and 2.
            recycler.layoutManager = GridLayoutManager(requireContext(), 4)
            // The adapter keeps the listener it gets here, so clearing the companion field in
            // onDestroy does not reach an adapter already built.
            adapter = GiftsAdapter(it, listener)
            requireView().findViewById<RecyclerView>(GiftIds.rv_gifts).adapter = adapter
        } ?: dismiss()
    }
}
