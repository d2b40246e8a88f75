/*
 * Creates a reservation on the server whose base URL is read from state at call time.
 */
package com.example.rezervmasa.ui

import com.example.rezervmasa.data.TableDay

internal suspend fun StaffViewModel.bookReservation(
    token: String,
    day: TableDay,
    time: String,
    persons: Int,
    name: String,
    phone: String,
    notes: String,
) {
    // Location, table and date come from day; time, party size and guest details come from the
    // caller.
    api.createReservation(
        state.value.baseUrl,
        token,
        day.locationId,
        day.tableId,
        day.date,
        time,
        persons,
        name,
        phone,
        notes,
    )
}
