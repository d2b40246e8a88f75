/*
 * Refetches day's table for the same date, using the state's current base URL.
 */
package com.example.rezervmasa.ui

import com.example.rezervmasa.data.TableDay
import java.time.LocalDate

internal suspend fun StaffViewModel.fetchFreshTableDay(token: String, day: TableDay): TableDay {
    // A date that ISO parsing rejects falls back to today's date, so the refetch still runs.
    val date = runCatching { LocalDate.parse(day.date) }.getOrElse { LocalDate.now() }
    return api.tableDay(state.value.baseUrl, token, day.ulid, date)
}
