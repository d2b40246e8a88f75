/*
 * Login yields either Ok with a token and tenant, or Choose listing TenantChoice options.
 */
package com.example.rezervmasa.data

sealed class LoginOutcome {
    data class Ok(val token: String, val tenantName: String, val tenantSlug: String) : LoginOutcome()
    data class Choose(val tenants: List<TenantChoice>) : LoginOutcome()
}
