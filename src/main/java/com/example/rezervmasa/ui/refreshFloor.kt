/*
 * Fetches a floor snapshot from the given url rather than the base URL in state.
 */
package com.example.rezervmasa.ui

import com.example.rezervmasa.data.FloorSnapshot

internal suspend fun StaffViewModel.refreshFloor(url: String, token: String): FloorSnapshot =
    api.floor(url, token)
