/*
 * Keeps session data (auth token, server base URL, tenant name and slug, and a remember flag) in
 * one private SharedPreferences file, and each setter writes it in the background with apply().
 * getBaseUrl and getRemember return derived fallbacks instead of the raw stored values.
 */
package com.example.rezervmasa.data

import android.content.Context
import android.content.SharedPreferences

class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("rezervmasa", Context.MODE_PRIVATE)

    fun getToken(): String? = prefs.getString("token", null)
    fun setToken(value: String?) { prefs.edit().putString("token", value).apply() }

    fun getBaseUrl(): String {
        // The trimmed value is used only if it is non-blank and not a known local URL; otherwise
        // DEFAULT_BASE_URL is returned, so a stored "  " gives the default.
        val stored = prefs.getString(KEY_BASE_URL, null)?.trim()
        return stored
            ?.takeIf { it.isNotBlank() && !isLegacyLocalUrl(it) }
            ?: DEFAULT_BASE_URL
    }
    fun setBaseUrl(value: String) { prefs.edit().putString(KEY_BASE_URL, value.trim()).apply() }

    fun getTenantName(): String = prefs.getString("tenant_name", "") ?: ""
    fun setTenantName(value: String) { prefs.edit().putString("tenant_name", value).apply() }
    fun getTenantSlug(): String = prefs.getString("tenant_slug", "") ?: ""
    fun setTenantSlug(value: String) { prefs.edit().putString("tenant_slug", value).apply() }

    /**
     * With no stored flag, remember defaults to whether a non-blank token exists.
     */
    fun getRemember(): Boolean = if (prefs.contains(KEY_REMEMBER)) prefs.getBoolean(KEY_REMEMBER, false) else getToken().isNullOrBlank().not()
    fun setRemember(value: Boolean) { prefs.edit().putBoolean(KEY_REMEMBER, value).apply() }

    fun clearAuth() {
        // The base URL and the remember flag are kept by this call.
        prefs.edit().remove("token").remove("tenant_name").remove("tenant_slug").apply()
    }

    // Local development URLs that may still be stored; these fall back to the default URL.
    private fun isLegacyLocalUrl(url: String?): Boolean {
        val known = listOf(
            "http://10.0.2.2/rezervmasa-laravel/public/api",
            "http://10.0.2.2/rezervmasa-laravel/public",
            "http://127.0.0.1/rezervmasa-laravel/public/api",
            "http://localhost/rezervmasa-laravel/public/api",
        )
        // The match is on the whole string and ignores case, so a URL with a trailing slash or an
        // extra path is not treated as legacy.
        return known.any { url.equals(it, ignoreCase = true) }
    }

    companion object {
        const val DEFAULT_BASE_URL = "https://booking-service.example/api"
        private const val KEY_BASE_URL = "base_url"
        private const val KEY_REMEMBER = "remember"
    }
}
