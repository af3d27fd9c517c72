/*
 * Wraps one private SharedPreferences file behind typed accessors with fixed defaults: missing
 * strings read as "", booleans as false and ints as 0. Writes use apply(), so they reach memory at
 * once and disk later, and every read goes back to the store. SKU prices live under a key prefix.
 */
package com.obvovex.video.livechat.prefs

import android.content.Context
import android.content.SharedPreferences
import com.obvovex.video.livechat.activities.ObvoVexApplication

/**
 * The app's one key-value store. Every accessor name the screens use (getInstance, loginState,
 * preferences, editor, ...) returns this same object, so a value written under one name is read
 * under any other. Keys are the screens' own literals ("coin", "vip", "false" = is guest, ...).
 */
object AppPreferences {
    private const val STORE = "obvovex_prefs"
    private const val SKU_PRICE = "sku_price_"

    /** Device values that outlive a logout. */
    private val DEVICE_KEYS = setOf("gaid", "FCM_TOKEN")

    /**
     * Fetched from the application context on every access. Android caches the instance per file
     * name, so this is a lookup, not a reload, but it needs ObvoVexApplication.appContext set
     * before first use.
     */
    private val prefs: SharedPreferences
        get() = ObvoVexApplication.appContext.getSharedPreferences(STORE, Context.MODE_PRIVATE)

    @JvmStatic fun getInstance(): AppPreferences = this
    @JvmStatic fun loginState(): AppPreferences = this
    @JvmStatic val loginState: AppPreferences get() = this
    @JvmStatic fun preferences(): AppPreferences = this
    @JvmStatic val preferences: AppPreferences get() = this
    @JvmStatic fun getGlobalInstance(): AppPreferences = this
    @JvmStatic fun getDefaultInstance(): AppPreferences = this
    @JvmStatic fun getAppInstance(): AppPreferences = this
    @JvmStatic fun editor(): AppPreferences = this
    @JvmStatic fun loginFlag(): AppPreferences = this

    /**
     * Null and missing both map to "", so a caller cannot tell an empty value from an absent one;
     * hasValue makes that distinction.
     */
    fun getString(key: String): String = prefs.getString(key, null) ?: ""
    fun getValue(key: String): String = getString(key)
    /**
     * Passing null removes the key, so a later getString returns "".
     */
    fun putString(key: String, value: String?) = prefs.edit().putString(key, value).apply()
    fun put(key: String, value: String?) = putString(key, value)
    fun getBoolean(key: String): Boolean = prefs.getBoolean(key, false)
    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()
    fun getInt(key: String): Int = prefs.getInt(key, 0)
    fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()
    fun hasValue(key: String): Boolean = prefs.contains(key)
    fun isLoginState(key: String): Boolean = getBoolean(key)

    /** Values are read from the store on every call: nothing to reload. */
    fun reload() {}

    /** Logout: drops everything but the device values. */
    fun clear() {
        val editor = prefs.edit()
        // The keys come from the snapshot that prefs.all returns, so the loop never edits the map
        // it walks. With a stored gaid and coin, only gaid remains.
        prefs.all.keys.filterNot { it in DEVICE_KEYS }.forEach { editor.remove(it) }
        editor.apply()
    }

    fun getToken(): String = getString("token")
    val userToken: String get() = getToken()
    fun getUserId(): String = getString("KEY_MY_UID")
    val userName: String? get() = getString("KEY_MY_NAME")
    fun getCurrency(): String = getString("currency")
    /**
     * toIntOrNull returns null for "" or for text, so a user with no stored type has a null
     * userType.
     */
    val userType: Int? get() = getString("user_type").toIntOrNull()
    fun getGender(): Int = getString("gender").toIntOrNull() ?: 0

    /** The guest's token, handed to a login that upgrades the guest account; empty otherwise. */
    fun getGuestToken(): String = if (getBoolean("false")) getToken() else ""

    /** "vip" holds the plan name that the home reply gives. */
    fun isVip(): Boolean = getString("vip").equals("vip", ignoreCase = true)

    val availableCoinsString: String get() = getString("coin")
    /**
     * Parses the same "coin" string: "12a" or "" gives 0, while availableCoinsString returns the
     * string unparsed.
     */
    val coinBalance: Int get() = getString("coin").toIntOrNull() ?: 0

    fun setShowPopup(show: Boolean) = putBoolean("show_popup", show)
    /**
     * Defaults to true, unlike getBoolean, so the popup shows until setShowPopup(false) is stored.
     */
    fun isShowPopup(): Boolean = prefs.getBoolean("show_popup", true)

    fun getBlockedCallInfo(): String = getString("blocked_call_info")

    fun savePrices(prices: Map<String, String>) {
        val editor = prefs.edit()
        // All prices go into one editor and one apply(), so the whole batch is saved together.
        prices.forEach { (sku, price) -> editor.putString(SKU_PRICE + sku, price) }
        editor.apply()
    }

    /**
     * A null sku reads the key "sku_price_null", and an unknown sku returns null rather than "".
     */
    fun getSkuPrice(sku: String?): String? = prefs.getString(SKU_PRICE + sku, null)
}
