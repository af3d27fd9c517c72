package lib.base.common.events

import android.os.Bundle

/** A call's duration, coins used and balance, from a push; the main screen shows it. */
class CallDurationEvent(val bundle: Bundle)
