/*
 * Marks the table with this ulid occupied at the state's current base URL.
 */
package com.example.rezervmasa.ui

internal suspend fun StaffViewModel.occupyTableRequest(token: String, ulid: String) {
    api.occupyTable(state.value.baseUrl, token, ulid)
}
