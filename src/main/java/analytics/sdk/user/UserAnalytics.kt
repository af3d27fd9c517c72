/*
 * Forwards a user's id, e-mail and free-form attributes to Firebase Analytics. Profile and
 * Attributes hold no state, and every setter goes straight to the shared analytics instance.
 */
package analytics.sdk.user

import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * The user's profile and attributes for analytics, handed to Firebase Analytics as its user id
 * and user properties.
 */
object UserAnalytics {
    val profile = Profile()
    val attributes = Attributes()

    /**
     * Looked up on every call. FirebaseApp.getInstance() throws IllegalStateException if the
     * default Firebase app was never initialized.
     */
    private fun analytics(): FirebaseAnalytics =
        FirebaseAnalytics.getInstance(FirebaseApp.getInstance().applicationContext)

    class Profile {
        fun setUserId(userId: String?) = analytics().setUserId(userId)
        fun setEmail(email: String?) = analytics().setUserProperty("email", email)
    }

    class Attributes {
        fun setUser(attributes: HashMap<String, String>) =
            attributes.forEach { (name, value) -> analytics().setUserProperty(name, value) }
    }
}
