/*
 * Logs in through the API, passing url directly instead of reading the base URL from state.
 */
package com.example.rezervmasa.ui

import com.example.rezervmasa.data.LoginOutcome

internal suspend fun StaffViewModel.loginOutcome(
    url: String,
    email: String,
    password: String,
    slug: String,
): LoginOutcome =
    api.login(url, email, password, slug)
