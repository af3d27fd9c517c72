/*
 * Account helpers that share the AppPreferences stores: caching the advertising id under "gaid",
 * saving login fields, logging out, and sending the home profile to analytics. saveLoginData
 * writes the "token" key that logout checks, so logout does nothing until a login has been saved.
 * checkGoogleAdId never blocks: it answers from the cache and, on a miss, starts a background
 * fetch whose result only later calls can see. trackUserDetails is the public entry point for
 * analytics and hands the profile to trackUserAttributes.
 */
package com.obvovex.video.livechat.util

import analytics.sdk.user.UserAnalytics
import android.app.Activity
import android.content.Intent
import base.sdk.call.manager.CallManagerProvider
import app.common.ImageLoader
import com.obvovex.video.livechat.activities.ObvoVexApplication
import com.obvovex.video.livechat.activities.Login
import com.obvovex.video.livechat.model.UserHomeData.UserHomeBean
import com.obvovex.video.livechat.model.loginData.LoginBean
import com.obvovex.video.livechat.prefs.AppPreferences
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import java.util.HashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object UserUtils {
    /**
     * Runs on the IO dispatcher because start() and info block. Any exception they throw is not
     * caught here and reaches the launching coroutine.
     */
    private suspend fun fetchGoogleAdId(): String? {
        return withContext(Dispatchers.IO) {
            val adIdClient by lazy {
                AdvertisingIdClient(ObvoVexApplication.appContext)
            }
            adIdClient.start()
            val adInfo = adIdClient.info
            adInfo.id
        }
    }

    /**
     * Returns true only when a non-blank id is already cached. On a miss it returns false at once,
     * even if the fetch later succeeds, and the new scope is not tied to any lifecycle.
     */
    fun checkGoogleAdId(): Boolean {
        val gaid = AppPreferences.preferences.getString("gaid")
        if (!gaid.isNullOrBlank()) {
            return true
        }
        // Fetch the ad id in the background and store it for later checks
        CoroutineScope(Dispatchers.Main).launch {
            val adId = async {
                fetchGoogleAdId()
            }.await()
            // A null id leaves the cache empty, so the next check starts another fetch.
            if (adId != null) {
                AppPreferences.preferences.putString("gaid", adId)
            }
        }
        return false
    }

    fun logout(activity: Activity) {
        // Without a stored token, nothing happens and the activity stays open. Otherwise the login
        // state is cleared before the engine is released and sign-out starts.
        if (ImageLoader.isNotEmpty(AppPreferences.loginState.getString("token")) ) {
            AppPreferences.loginState.clear()
            val rtcEngineWrapper = CallManagerProvider.instance.getRtcEngineHelper(ObvoVexApplication.instance)
            rtcEngineWrapper?.release()
            // Signs out a client built with email-requesting options. The returned task is not
            // awaited before the Login screen opens.
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).also { gso ->
                val revoke = GoogleSignIn.getClient(activity, gso.requestEmail().build())
                revoke?.run {
                    signOut()
                }
            }

            val intent = Intent(activity, Login::class.java)
            intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
            // CLEAR_TASK together with NEW_TASK removes every activity in the task, so Login
            // becomes the root and Back cannot return to the old screens.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra("logout", "logout")
            activity.startActivity(intent)
            activity.finish()
        }
    }

    /**
     * "token" written here is the key logout checks. The "email" key read by trackUserAttributes
     * is not written here.
     */
    fun saveLoginData(loginData: LoginBean) {
        AppPreferences.loginState.run {
            putString("KEY_MY_UID", loginData.myId)
            putString("token", loginData.token)
            putString("currency", loginData.currency)
            putString("redirect", loginData.redirect)
            putString("user_type", loginData.userType)
        }
    }

    /**
     * Null name or id becomes an empty string and the other fields are stringified, so the map
     * always has the same ten snake_case keys. The profile email is read from the stored login
     * state.
     */
    private fun trackUserAttributes(userData: UserHomeBean) {
        val userProperties = HashMap<String, String>().apply {
            put("name", userData.name ?: "")
            put("user_id", userData.userId ?: "")
            put("coin_balance", userData.coin.toString())
            put("premium_user", userData.premium.toString())
            put("vip_user", userData.vip.toString())
            put("guest_user", userData.isGuest.toString())
            put("total_purchases", userData.totalPurchases.toString())
            put("purchases_value", userData.purchasesValue.toString())
            put("promo_coins_received", userData.promoCoinsReceived.toString())
            put("promo_coins_used", userData.promoCoinsUsed.toString())
        }
        UserAnalytics.profile.run {
            setUserId(userData.userId)
            setEmail(AppPreferences.loginState.getString("email"))
        }
        UserAnalytics.attributes.setUser(userProperties)
    }

    fun trackUserDetails(userData: UserHomeBean) {
        val userProperties = HashMap<String, String>().apply {
            put("Name", userData.name ?: "")
            put("User Id", userData.userId ?: "")
            put("Coin Balance", userData.coin.toString())
            put("Premium User", userData.premium.toString())
            put("VIP User", userData.vip.toString())
            put("Guest User", userData.isGuest.toString())
            put("Total Purchases", userData.totalPurchases.toString())
            put("Purchases Value", userData.purchasesValue.toString())
            put("Promo Coins Received", userData.promoCoinsReceived.toString())
            put("Promo Coins Used", userData.promoCoinsUsed.toString())
        }
        // Analytics receives the snake_case attributes from trackUserAttributes, together with the
        // user id and the stored email.
        trackUserAttributes(userData)
    }

}
