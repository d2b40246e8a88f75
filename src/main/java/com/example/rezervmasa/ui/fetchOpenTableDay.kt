/*
 * Loads the table with this ulid for today's date, using the state's base URL.
 */
package com.example.rezervmasa.ui

import com.example.rezervmasa.data.TableDay
import java.time.LocalDate

internal suspend fun StaffViewModel.fetchOpenTableDay(token: String, ulid: String): TableDay =
    api.tableDay(state.value.baseUrl, token, ulid, LocalDate.now())
