/*
 * Pages discover users filtered by gender and location into a DiscoverListAdapter. loadNextPage
 * raises the page number and asks the repository for that page; the caller observes the returned
 * LiveData and passes each result to onPageLoaded, which clears the loading flags and feeds the
 * adapter. The scroll listener made by createScrollListener reads the same loadingInProgress and
 * endReached fields to decide when to load more. createAdapter must run before onPageLoaded,
 * because the adapter is lateinit.
 */
package com.obvovex.video.livechat.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.recyclerview.widget.GridLayoutManager
import com.obvovex.video.livechat.model.DiscoverData.Country
import com.obvovex.video.livechat.model.DiscoverData.DiscoverBean
import com.obvovex.video.livechat.offers.DiscoverListAdapter
import com.obvovex.video.livechat.repository.DiscoverRepository
import com.obvovex.video.livechat.util.EndlessScrollListener

class DiscoverViewModel : ViewModel() {

    private lateinit var discoverListAdapter: DiscoverListAdapter
    val refreshingLiveData = MutableLiveData<Boolean>()
    val loadingMoreLiveData = MutableLiveData<Boolean>()
    val loadingLiveData = MutableLiveData<Boolean>()
    val emptyLiveData = MutableLiveData<Boolean>()
    private val repository = DiscoverRepository()
    /**
     * Zero before any load; incremented before each fetch, so the first request asks for page 1.
     */
    private var pageNumber = 0
    private var loadingInProgress = false
    private var endReached = false
    var gender: String = ""
    var location: String = ""

    private fun resetPaging() {
        pageNumber = 0
        loadingInProgress = false
        endReached = false
    }

    fun loadFirstPage(): LiveData<Pair<Int, DiscoverBean?>> {
        resetPaging()
        return loadNextPage()
    }

    fun loadNextPage(): LiveData<Pair<Int, DiscoverBean?>> {
        loadingInProgress = true
        pageNumber++

        if (pageNumber != 1) {
            // Only pages after the first raise loadingLiveData; onPageLoaded clears it.
            loadingLiveData.setValue(true)
        }

        return repository.fetchDiscover(pageNumber, gender, location)
    }

    fun getCountries(): LiveData<List<Country>?> {
        return repository.fetchCountries()
    }

    fun createAdapter(ctaClickListener: DiscoverListAdapter.DiscoverActionListener): DiscoverListAdapter {
        discoverListAdapter = DiscoverListAdapter(ArrayList(), ctaClickListener)
        return discoverListAdapter
    }

    val isLoading: Boolean
        get() = loadingInProgress

    fun createScrollListener(layoutManager: GridLayoutManager): EndlessScrollListener {
        return object : EndlessScrollListener(layoutManager) {
            override fun isLoading(): Boolean {
                return this@DiscoverViewModel.isLoading
            }

            override fun isLastPage(): Boolean {
                return endReached
            }

            protected override fun loadNextPage() {
                this@DiscoverViewModel.loadNextPage()
            }
        }
    }

    /**
     * response.first carries the page number the result belongs to.
     */
    fun onPageLoaded(response: Pair<Int, DiscoverBean?>) {
        loadingInProgress = false
        loadingLiveData.setValue(false)
        loadingMoreLiveData.setValue(false)
        refreshingLiveData.setValue(true)

        if (response.first == 1) {
            val users = response.second?.users
            // An empty first page shows the empty state and clears the adapter, without setting
            // endReached.
            if (users.isNullOrEmpty()) {
                emptyLiveData.setValue(true)
                discoverListAdapter.updateData(true, ArrayList())
                return
            } else {
                emptyLiveData.setValue(false)
            }
        }

        val discoverBean = response.second
        // A null body or user list on a later page returns with the adapter and endReached
        // unchanged.
        val items = discoverBean?.users ?: return

        if (items.isEmpty()) {
            // Example: page 3 returns an empty list, so endReached becomes true and the scroll
            // listener stops asking for more.
            endReached = true
        }

        discoverListAdapter.updateData(response.first == 1, items)
    }
}
