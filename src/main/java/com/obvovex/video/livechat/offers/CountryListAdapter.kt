/*
 * Shows a list of countries, each with its name and flag, and lets at most one row be highlighted
 * at a time. The selectedPosition field is the shared state. A row click updates it and asks the
 * adapter to rebind the affected rows, and bind then copies it into each row's selected flag.
 * After every click the listener receives the selected country's code, or an empty string once the
 * selection is cleared.
 */
package com.obvovex.video.livechat.offers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvovex.video.livechat.R
import com.obvovex.video.livechat.model.DiscoverData.Country
import com.obvovex.video.livechat.util.AppUtils
import de.hdodenhof.circleimageview.CircleImageView

class CountryListAdapter(
    val countriesList: List<Country>,
    val countrySelectionListener: CountrySelectionListener
) : RecyclerView.Adapter<CountryListAdapter.CountryViewHolder>() {

    /**
     * Index of the highlighted row, or NO_POSITION when no row is highlighted; the adapter starts
     * with nothing selected.
     */
    private var selectedPosition = RecyclerView.NO_POSITION

    interface CountrySelectionListener {
        fun onCountrySelected(countryCode: String)
    }

    inner class CountryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        
        init {
            setupClickListener()
        }
        
        private fun setupClickListener() {
            itemView.setOnClickListener { view ->
                if (adapterPosition < 0) return@setOnClickListener

                val previousPosition = selectedPosition
                
                // The view's selected flag was set by bind from selectedPosition. A click on the
                // highlighted row therefore clears the selection, and a click on any other row
                // moves it there. For example, clicking row 2 and then row 2 again leaves nothing
                // selected and reports an empty code.
                if (view.isSelected) {
                    selectedPosition = RecyclerView.NO_POSITION
                } else {
                    selectedPosition = adapterPosition
                    notifyItemChanged(selectedPosition)
                }
                
                // Rebinds the row that was highlighted before the click so its highlight matches
                // the new selectedPosition; when the same row is clicked twice, this is the row
                // being cleared.
                notifyItemChanged(previousPosition)
                
                // A selected country whose code is null is reported as an empty string, the same
                // value that is sent when nothing is selected.
                countrySelectionListener.onCountrySelected(
                    when {
                        selectedPosition != RecyclerView.NO_POSITION -> 
                            countriesList[selectedPosition].country_code ?: ""
                        else -> ""
                    }
                )
            }
        }
        
        private fun setSelectedState(isSelected: Boolean) {
            itemView.isSelected = isSelected
        }
        
        fun bind(country: Country, position: Int) {
            itemView.findViewById<TextView>(R.id.name).text = country.country
            itemView.findViewById<CircleImageView>(R.id.image)
                .setImageResource(AppUtils.getFlagResource(country.country_code))
            
            setSelectedState(selectedPosition == position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CountryViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_country, parent, false)
        return CountryViewHolder(view)
    }

    override fun onBindViewHolder(holder: CountryViewHolder, position: Int) {
        holder.bind(countriesList[position], position)
    }

    override fun getItemCount(): Int = countriesList.size
}
