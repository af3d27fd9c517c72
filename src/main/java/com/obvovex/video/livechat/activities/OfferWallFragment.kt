/*
 * Shows a paged list of offers from OfferViewModel, switching between a progress bar, the
 * swipe-refresh list and a no-data text. When the activity is created, it wires pull-to-refresh
 * and subscribes to the view model's empty, refresh, success, load-more and message LiveData. It
 * then attaches the view model's adapter and scroll listener and requests the first page. Each
 * page arrives as an (Int, list) pair on the LiveData returned by loadNextPage and goes straight
 * back to the view model, which drives the other LiveData. Every view lookup goes through
 * requireView, so all methods here need the fragment's view to exist.
 */
package com.obvovex.video.livechat.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.obvovex.video.livechat.R
import com.obvovex.video.livechat.R.id as ViewIds
import com.obvovex.video.livechat.model.offer.OfferListModel
import com.obvovex.video.livechat.viewmodel.OfferViewModel
import lib.common.utils.hide
import lib.common.utils.setVisible
import lib.common.utils.show

class OfferWallFragment : BaseFragment() {

    private val viewModel: OfferViewModel by viewModels()
    /**
     * Holds the LiveData returned by the first loadNextPage call; later calls keep this one
     * instead of replacing it.
     */
    private var offersLiveData: LiveData<Pair<Int, ArrayList<OfferListModel>?>>? = null

    /**
     * Looked up again on every access, so it works only while the fragment's view exists.
     */
    private val offersView: RecyclerView
        get() = this.requireView().findViewById(ViewIds.rv_offers)

    /**
     * Puts the message into the no-data text, shows that text and hides the offer list; a null
     * message is set as the text as it stands.
     */
    private fun showEmptyMessage(message: String?) {
        (requireView().findViewById<View>(ViewIds.tv_no_data) as TextView).apply {
            show()
            this.text = message
        }
        requireView().findViewById<View>(ViewIds.rv_offers).hide()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_offer_wall, container, false)

    /**
     * Pull-to-refresh and all observers are set up before the recycler is bound and the first page
     * is requested.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupRefresh()
        observeProgress()
        observeEmptyState()
        observeLoading()
        observeRefreshing()
        observeError()
        setupRecycler()
        loadOffers()
    }

    private fun setupRefresh() {
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.offer_swipe_refresh).setOnRefreshListener {
            onRefreshTriggered()
        }
    }

    /**
     * A pull is ignored when the fragment is not ready or a load is already running, and the
     * spinner is cleared at once. Otherwise the spinner stays on and the view model reloads;
     * stopRefreshing clears it later.
     */
    private fun onRefreshTriggered() {
        if (isReady()) {
            if (viewModel.loading) {
                requireView().findViewById<SwipeRefreshLayout>(ViewIds.offer_swipe_refresh).isRefreshing = false
            } else {
                requireView().findViewById<SwipeRefreshLayout>(ViewIds.offer_swipe_refresh).isRefreshing = true
                viewModel.reload()
            }
        } else {
            requireView().findViewById<SwipeRefreshLayout>(ViewIds.offer_swipe_refresh).isRefreshing = false
        }
    }

    /**
     * Shows the progress bar and hides the refresh container until updateLoading reverses this.
     * Only the first call stores the returned LiveData; later calls request the next page, discard
     * the return value and observe the stored one again.
     */
    private fun loadOffers() {
        requireView().findViewById<View>(ViewIds.progress_bar).show()
        requireView().findViewById<View>(ViewIds.offer_swipe_refresh).hide()
        if (offersLiveData == null) {
            offersLiveData = viewModel.loadNextPage()
        } else {
            viewModel.loadNextPage()
        }
        offersLiveData?.observe(viewLifecycleOwner) { dispatchOffers(it) }
    }

    /**
     * The pair is passed on unchanged, so handleResponse alone reads the Int and the nullable
     * list.
     */
    private fun dispatchOffers(pair: Pair<Int, ArrayList<OfferListModel>?>) =
        viewModel.handleResponse(pair)

    private fun setupRecycler() {
        val manager = LinearLayoutManager(requireContext())
        offersView.apply {
            layoutManager = manager
            adapter = viewModel.offerAdapter
            addOnScrollListener(viewModel.createScrollListener(manager))
        }
    }

    private fun observeEmptyState() {
        viewModel.emptyLiveData.observe(viewLifecycleOwner) { updateEmptyView(it) }
    }

    /**
     * true shows the no-data text and hides the list; false does the reverse.
     */
    private fun updateEmptyView(visible: Boolean) {
        requireView().findViewById<View>(ViewIds.tv_no_data).setVisible(visible)
        requireView().findViewById<View>(ViewIds.rv_offers).setVisible(!visible)
    }

    private fun observeLoading() {
        viewModel.refreshLiveData.observe(viewLifecycleOwner) { updateLoading(it) }
    }

    /**
     * Every emission, whatever its value, hides the progress bar and reveals the refresh
     * container.
     */
    private fun updateLoading(loading: Boolean) {
        requireView().findViewById<View>(ViewIds.progress_bar).hide()
        requireView().findViewById<View>(ViewIds.offer_swipe_refresh).show()
    }

    private fun observeRefreshing() {
        viewModel.successLiveData.observe(viewLifecycleOwner) { stopRefreshing(it) }
    }

    /**
     * Any success value, true or false, ends the refresh spinner.
     */
    private fun stopRefreshing(success: Boolean) {
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.offer_swipe_refresh).isRefreshing = false
    }

    private fun observeProgress() {
        viewModel.loadMoreLiveData.observe(viewLifecycleOwner) { updateProgress(it) }
    }

    /**
     * Shows the progress bar while more pages load and hides it afterwards.
     */
    private fun updateProgress(visible: Boolean) {
        requireView().findViewById<View>(ViewIds.progress_bar).setVisible(visible)
    }

    /**
     * A message from the view model replaces the list with that text.
     */
    private fun observeError() {
        viewModel.messageLiveData.observe(viewLifecycleOwner) { showEmptyMessage(it) }
    }
}
