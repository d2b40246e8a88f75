package com.example.rezervmasa.ui

import com.example.rezervmasa.data.TableDay
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

/* Coroutine body that loads a table's reservations for the given day. */
internal class StaffViewModelSetTableDateDayAction(
    private val viewModel: StaffViewModel,
    private val token: String,
    private val ulid: String,
    private val date: LocalDate,
) {
    /**
     * Reads baseUrl at call time, so the fetch targets whatever server the state holds then.
     */
    suspend operator fun invoke(scope: CoroutineScope): TableDay =
        viewModel.api.tableDay(viewModel.state.value.baseUrl, token, ulid, date)
}
