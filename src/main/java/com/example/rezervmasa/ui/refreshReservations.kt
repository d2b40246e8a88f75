/*
 * Fetches reservation rows from the given url rather than the state's base URL.
 */
package com.example.rezervmasa.ui

import com.example.rezervmasa.data.ReservationRow

internal suspend fun StaffViewModel.refreshReservations(url: String, token: String): List<ReservationRow> =
    api.reservations(url, token)
