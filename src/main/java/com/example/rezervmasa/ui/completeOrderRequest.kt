/*
 * Marks order id complete through the API, using the state's current base URL.
 */
package com.example.rezervmasa.ui

internal suspend fun StaffViewModel.completeOrderRequest(token: String, id: Int) {
    api.completeOrder(state.value.baseUrl, token, id)
}
