/*
 * Lets the user pick a gender option from a spinner and start a random call with it.
 * onActivityCreated fetches the option list from FindGenderViewModel, attaches the spinner's
 * listener and adapter, then wires the start button. The adapter draws each entry of genderList,
 * and the selection listener copies the chosen entry into selectedGender. startRandomCall later
 * reads that field to fill the "GENDER" extra for RandomCallActivity. genderList must be assigned
 * before either setup method runs, since both read it.
 */
package com.obvovex.video.livechat.find

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.viewModels
import lib.common.utils.hide
import lib.common.utils.show
import com.obvovex.video.livechat.R
import com.obvovex.video.livechat.R.id as ViewIds
import com.obvovex.video.livechat.activities.BaseFragment
import com.obvovex.video.livechat.activities.RandomCallActivity
import com.obvovex.video.livechat.model.find.FindGenderModel
import com.obvovex.video.livechat.prefs.AppPreferences
import com.obvovex.video.livechat.viewmodel.FindGenderViewModel

class FindFragment : BaseFragment() {

    /**
     * Set once in onActivityCreated; spinner positions index straight into it, so the adapter
     * count and selection positions stay in step.
     */
    private lateinit var genderList: ArrayList<FindGenderModel>

    /**
     * Stays null until the spinner reports a selection, and a null value sends a null "GENDER"
     * extra.
     */
    private var selectedGender: FindGenderModel? = null

    private val viewModel: FindGenderViewModel by viewModels()

    private fun setupGenderSpinner() {
        view!!.findViewById<Spinner>(ViewIds.spinner_gender).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The adapter below maps position n to genderList[n], so this lookup stays in
                // range.
                selectedGender = genderList[position]
                // The row view can be null, so the highlight is applied only when its layout is
                // found.
                val layout = view?.findViewById<LinearLayout>(ViewIds.ll_gender_item)
                if (layout != null){
                    layout.background = resources.getDrawable(R.drawable.yellow_filled_box,null)
                }
            }
        }
        view!!.findViewById<Spinner>(ViewIds.spinner_gender).adapter = object : BaseAdapter() {
            override fun getCount(): Int = genderList.size
            override fun getItem(position: Int): Any = genderList[position]
            override fun getItemId(position: Int): Long = position.toLong()

            @SuppressLint("ViewHolder")
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                // A new row is inflated on every call and convertView is never reused, which is
                // why the ViewHolder lint warning is suppressed.
                val v = LayoutInflater.from(requireContext()).inflate(R.layout.item_find_spinner,parent,false)
                v.findViewById<TextView>(ViewIds.tv_gender_name)
                        .text = genderList[position].name
                v.findViewById<AppCompatImageView>(ViewIds.iv_gender)
                        .setImageResource(genderList[position].image)
                val coins = genderList[position].coins
                // An entry with blank coins shows no coin icon or count; otherwise both are shown,
                // with the coins string as the count.
                if (coins.isBlank()){
                    v.findViewById<AppCompatImageView>(ViewIds.iv_coin).hide()
                    v.findViewById<TextView>(ViewIds.tv_find_coins).hide()
                } else {
                    v.findViewById<AppCompatImageView>(ViewIds.iv_coin).show()
                    v.findViewById<TextView>(ViewIds.tv_find_coins).show()
                    v.findViewById<TextView>(ViewIds.tv_find_coins).text = coins
                }
                return v
            }

        }
        // When the stored gender preference is 0, position 2 (the third entry) is preselected
        // instead of the first.
        if(AppPreferences.getInstance().getGender() == 0){
            view!!.findViewById<Spinner>(ViewIds.spinner_gender).setSelection(2)
        }
    }

    private fun setupStartButton() {
        view!!.findViewById<TextView>(ViewIds.tv_start_call).setOnClickListener(this::startRandomCall)
    }

    private fun startRandomCall(view: View) {
        val intent = Intent(requireActivity(), RandomCallActivity::class.java)
        // Sends the id of the current selection, or null when nothing has been selected yet.
        intent.putExtra("GENDER",selectedGender?.id)
        startActivity(intent)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        genderList = viewModel.getGenderOptions(resources)
        setupGenderSpinner()
        setupStartButton()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_find, container, false)
    }
}
