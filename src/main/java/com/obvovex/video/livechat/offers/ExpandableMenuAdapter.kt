/*
 * Feeds the drawer's expandable list. Headers are the groups, and children is looked up by header
 * text, so each child list must be stored under its header's exact string. Group rows either
 * report their position or are left for the list to expand; child rows pass the group, child and
 * label to MainActivityTabs.changeLanguage.
 */
package com.obvovex.video.livechat.offers

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView
import com.obvovex.video.livechat.R
import com.obvovex.video.livechat.activities.MainActivityTabs
import com.obvovex.video.livechat.interfaces.NavigationDrawerCallbacks

/**
 * The navigation drawer's menu as an expandable list. A header without children reports its
 * position to the listener; a header with children (Language) expands, and a child picks that
 * language on the main screen.
 */
class ExpandableMenuAdapter(
    private val activity: Activity,
    private val headers: List<String>,
    private val children: HashMap<String, List<String>>
) : BaseExpandableListAdapter() {

    var listener: NavigationDrawerCallbacks? = null

    override fun getGroupCount(): Int = headers.size

    /**
     * A header with no entry in children has zero children, so it acts as a plain menu item.
     */
    override fun getChildrenCount(groupPosition: Int): Int = children[headers[groupPosition]]?.size ?: 0

    override fun getGroup(groupPosition: Int): String = headers[groupPosition]

    /**
     * Precondition: the header has an entry in children, or the !! throws.
     */
    override fun getChild(groupPosition: Int, childPosition: Int): String =
        children[headers[groupPosition]]!![childPosition]

    override fun getGroupId(groupPosition: Int): Long = groupPosition.toLong()

    /**
     * Child ids restart at 0 in every group, which is allowed because hasStableIds returns false.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long = childPosition.toLong()

    override fun hasStableIds(): Boolean = false

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = true

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: activity.layoutInflater.inflate(R.layout.item_menu_group, parent, false)
        view.findViewById<TextView>(R.id.menu_group_title).text = getGroup(groupPosition)
        // A header with children is left to the list, which expands it on a tap.
        if (getChildrenCount(groupPosition) == 0) {
            view.setOnClickListener { listener?.onNavigationDrawerItemSelected(groupPosition) }
        } else {
            // A recycled view may still carry a listener from a childless header, so it is cleared
            // here. setOnClickListener(null) does not make the view unclickable, so isClickable is
            // reset as well; a clickable group view would take the tap, and the list would not
            // expand the group.
            view.setOnClickListener(null)
            view.isClickable = false
        }
        return view
    }

    override fun getChildView(
        groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup
    ): View {
        val view = convertView ?: activity.layoutInflater.inflate(R.layout.item_menu_child, parent, false)
        view.findViewById<TextView>(R.id.menu_child_title).text = getChild(groupPosition, childPosition)
        // The tap only does something inside MainActivityTabs; in any other activity the as? cast
        // yields null and nothing happens.
        view.setOnClickListener {
            (activity as? MainActivityTabs)?.changeLanguage(groupPosition, childPosition, getChild(groupPosition, childPosition))
        }
        return view
    }
}
