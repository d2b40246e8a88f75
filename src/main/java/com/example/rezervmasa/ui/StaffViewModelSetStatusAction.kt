package com.example.rezervmasa.ui

import kotlinx.coroutines.CoroutineScope

/* Coroutine body that sends a reservation's new status to the server. */
internal class StaffViewModelSetStatusAction(
    private val viewModel: StaffViewModel,
    private val token: String,
    private val ulid: String,
    private val status: String,
) {
    /**
     * The base URL is read from the current state when this runs, not when it is built.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        viewModel.api.updateReservation(viewModel.state.value.baseUrl, token, ulid, status)
    }
}
