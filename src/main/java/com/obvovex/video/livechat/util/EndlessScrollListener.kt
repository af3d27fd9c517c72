/*
 * Calls loadNextPage on each scroll event that leaves the last adapter item on screen, unless the
 * subclass reports the last page or a load already running. For example, 10 children from position
 * 90 of 100 items reach 100 and fire it. An empty list reports first position -1 and never fires.
 * Until isLoading turns true, every further scroll fires it again.
 */
package com.obvovex.video.livechat.util

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

abstract class EndlessScrollListener(private var layoutManager: LinearLayoutManager) : RecyclerView.OnScrollListener() {


    abstract fun isLastPage(): Boolean

    abstract fun isLoading(): Boolean

    protected abstract fun loadNextPage()

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        val visibleItemCount = layoutManager.childCount
        val totalItemCount = layoutManager.itemCount
        val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()

        if (!isLastPage() && !isLoading()) {
            if (visibleItemCount + firstVisibleItemPosition >= totalItemCount && firstVisibleItemPosition >= 0) {
                loadNextPage()
            }
        }

    }

}
