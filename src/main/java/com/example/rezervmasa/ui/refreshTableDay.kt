/*
 * Reloads the open table's day for a chosen date; unlike fetchFreshTableDay, url is passed in and
 * the date is already parsed.
 */
package com.example.rezervmasa.ui

import com.example.rezervmasa.data.TableDay
import java.time.LocalDate

internal suspend fun StaffViewModel.refreshTableDay(
    url: String,
    token: String,
    openUlid: String,
    selected: LocalDate,
): TableDay =
    api.tableDay(url, token, openUlid, selected)
