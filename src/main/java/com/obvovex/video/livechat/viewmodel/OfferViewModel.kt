package com.obvovex.video.livechat.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.obvovex.video.livechat.model.offer.OfferListModel
import com.obvovex.video.livechat.offers.OfferListAdapter
import com.obvovex.video.livechat.repository.OfferRepository
import com.obvovex.video.livechat.util.BaseAdapter2
import com.obvovex.video.livechat.util.BasePagingViewModel
import com.obvovex.video.livechat.util.BaseViewHolder

/**
 * ViewModel that powers the offers list. It fetches the offer pages from the
 * repository and exposes messages from the adapter through a live data
 * stream.
 */
class OfferViewModel : BasePagingViewModel<OfferListModel>() {

    val messageLiveData = MutableLiveData<String>()
    /**
     * The adapter is built on first access. Its messages go to messageLiveData, with null sent as
     * an empty string.
     */
    private val lazyOfferAdapter: OfferListAdapter by lazy {
        OfferListAdapter(object : OfferListAdapter.OfferInteractionListener {
            override fun showMessage(message: String?) {
                messageLiveData.setValue(message ?: "")
            }
        })
    }

    private val offerRepository = OfferRepository()

    /**
     * Both adapter and offerAdapter return the same lazily created instance.
     */
    override val adapter: BaseAdapter2<OfferListModel, out BaseViewHolder<OfferListModel>>
        get() = offerAdapter

    /**
     * The page number is passed unchanged to the repository.
     */
    public override fun fetchPage(page: Int): LiveData<Pair<Int, ArrayList<OfferListModel>?>> {
        return offerRepository.fetchOffers(page)
    }

    val offerAdapter: OfferListAdapter
        get() = lazyOfferAdapter
}
