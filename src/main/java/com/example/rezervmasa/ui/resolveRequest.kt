/*
 * Completes request id through completeRequest, not completeOrder, which completeOrderRequest
 * uses.
 */
package com.example.rezervmasa.ui

internal suspend fun StaffViewModel.resolveRequest(token: String, id: Int) {
    api.completeRequest(state.value.baseUrl, token, id)
}
