/*
 * Pairs a tenant's display name with its slug.
 */
package com.example.rezervmasa.data

data class TenantChoice(
    val name: String,
    val slug: String,
)
