/*
 * Adds a finish() shortcut to DialogFragment.
 */
package base.core.common.ui

import androidx.fragment.app.DialogFragment

/**
 * Base of the app's dialog screens: shown with show(FragmentManager, tag); finish() closes it.
 */
open class CoreFragment : DialogFragment() {

    fun finish() {
        // Unlike dismiss(), this does not throw after the host's state was saved.
        dismissAllowingStateLoss()
    }
}
