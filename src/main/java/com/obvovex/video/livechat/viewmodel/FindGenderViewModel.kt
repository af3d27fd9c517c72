/*
 * Builds the three gender choices, in the order women, men, anybody, each with a localized label
 * and drawable. The first two carry "10" and codes 2 and 1; anybody carries an empty string and
 * code 0.
 */
package com.obvovex.video.livechat.viewmodel

import android.content.res.Resources
import androidx.lifecycle.ViewModel
import com.obvovex.video.livechat.R
import com.obvovex.video.livechat.model.find.FindGenderModel

class FindGenderViewModel : ViewModel() {

    fun getGenderOptions(resources: Resources): ArrayList<FindGenderModel> {
        val options = ArrayList<FindGenderModel>()
        options.add(
            FindGenderModel(
                resources.getString(R.string.women),
                R.drawable.ic_woman,
                "10",
                2
            )
        )
        options.add(
            FindGenderModel(
                resources.getString(R.string.men),
                R.drawable.ic_man,
                "10",
                1
            )
        )
        options.add(
            FindGenderModel(
                resources.getString(R.string.anybody),
                R.drawable.ic_anyone,
                "",
                0
            )
        )
        return options
    }
}
