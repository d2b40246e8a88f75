package com.example.rezervmasa.ui

import com.example.rezervmasa.data.TableDay
import java.time.LocalDate

/**
 * selected must be non-null here, or a NullPointerException is thrown before any request.
 */
internal suspend fun StaffViewModel.refreshTableDay(
    url: String,
    token: String,
    openUlid: String,
    selected: LocalDate?,
): TableDay =
    api.tableDay(url, token, openUlid, selected!!)
