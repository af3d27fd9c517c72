/*
 * Loads a list page by page and tracks the loading state for a RecyclerView. loadNextPage raises a
 * 1-based page counter and asks the subclass's fetchPage for that page. The caller then passes
 * each result to handleResponse, which clears the loading flag, updates the LiveData flags and
 * sends the items to the adapter. The listener from createScrollListener reads the same loading
 * and endReached fields to decide when to request more. Since LiveData.setValue is used, these
 * calls belong on the main thread.
 */
package com.obvovex.video.livechat.util

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.recyclerview.widget.LinearLayoutManager

abstract class BasePagingViewModel<T> : ViewModel() {
    /**
     * Last page number requested; 0 means none yet, so the first loadNextPage asks for page 1.
     */
    private var page: Int = 0
    var loading: Boolean = false
        private set
    /**
     * Set when a later page comes back as an empty, non-null list; only resetState clears it.
     */
    private var endReached: Boolean = false
    val successLiveData = MutableLiveData<Boolean>()
    val refreshLiveData = MutableLiveData<Boolean>()
    val loadMoreLiveData = MutableLiveData<Boolean>()
    val emptyLiveData = MutableLiveData<Boolean>()

    /**
     * handleResponse reads first as the page number the items belong to and second as the items,
     * where null means no usable data.
     */
    abstract fun fetchPage(page: Int): LiveData<Pair<Int, ArrayList<T>?>>
    abstract val adapter: BaseAdapter2<T, out BaseViewHolder<T>>

    /**
     * Handles the response data from the server.
     * */
    fun handleResponse(pair: Pair<Int, ArrayList<T>?>) {
        loading = false
        loadMoreLiveData.setValue(false)
        refreshLiveData.setValue(false)
        successLiveData.setValue(true)
        // Page 1 replaces the whole list; an empty first page shows the empty state, clears the
        // adapter and returns before endReached is touched.
        if (pair.first == 1) {
            if (pair.second?.isEmpty() == true) {
                emptyLiveData.setValue(true)
                adapter.updateItems(arrayListOf(), true)
                return
            } else {
                emptyLiveData.setValue(false)
            }
        }
        // A null list leaves both the adapter and endReached unchanged. For example, page 3 with
        // zero items sets endReached and appends nothing.
        if (pair.second != null) {
            if (pair.second!!.isEmpty()) {
                endReached = true
            }
            adapter.updateItems(pair.second!!, pair.first == 1)
        }
    }

    /**
     * Reset The pagination state.
     * */
    private fun resetState() {
        page = 0
        loading = false
        endReached = false
    }

    /**
     * Load the next page of data.
     * */
    fun loadNextPage(): LiveData<Pair<Int, ArrayList<T>?>> {
        loading = true
        page += 1
        // Page 1 is the first load or a reload, so only pages 2 and up raise the load-more
        // indicator.
        if (page != 1) {
            loadMoreLiveData.setValue(true)
        }
        return fetchPage(page)
    }

    /**
     * Reload the pagination.
     * */
    fun reload(): LiveData<Pair<Int, ArrayList<T>?>> {
        // Resetting first makes the next request page 1, which handleResponse treats as a full
        // replacement.
        resetState()
        return loadNextPage()
    }

    /**
     * Create a scroll listener.
     * */
    fun createScrollListener(layoutManager: LinearLayoutManager): EndlessScrollListener {
        return object : EndlessScrollListener(layoutManager) {
            override fun isLoading(): Boolean {
                return this@BasePagingViewModel.loading
            }

            override fun isLastPage(): Boolean {
                return endReached
            }

            override fun loadNextPage() {
                this@BasePagingViewModel.loadNextPage()
            }
        }
    }
}
