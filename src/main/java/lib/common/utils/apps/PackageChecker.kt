package lib.common.utils.apps

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

/**
 * Answers which installed apps can take a payment link.
 */
class PackageChecker(private val packageManager: PackageManager) {

    /** True when some installed app handles upi:// payment links. */
    fun hasUpiApp(): Boolean = canHandle("upi://pay")

    /** True when the Paytm app is installed. */
    fun hasPaytmApp(): Boolean = try {
        // getPackageInfo throws NameNotFoundException when the package is absent, and that
        // exception is the "not installed" answer.
        packageManager.getPackageInfo(PAYTM_PACKAGE, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    /** True when some installed app opens the given link. */
    fun canHandle(url: String): Boolean =
        Intent(Intent.ACTION_VIEW, Uri.parse(url)).resolveActivity(packageManager) != null

    private companion object {
        const val PAYTM_PACKAGE = "net.one97.paytm"
    }
}
