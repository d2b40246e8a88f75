/*
 * Releases the table with this ulid at the state's current base URL.
 */
package com.example.rezervmasa.ui

internal suspend fun StaffViewModel.releaseTableRequest(token: String, ulid: String) {
    api.releaseTable(state.value.baseUrl, token, ulid)
}
