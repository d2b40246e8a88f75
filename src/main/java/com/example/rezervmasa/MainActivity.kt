/*
 * Hosts the whole Compose UI: it reads StaffViewModel's state to show sign-in, one table's day or
 * the staff console, and wires each screen's callbacks to view model methods by reference.
 */
package com.example.rezervmasa

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.example.rezervmasa.ui.LoginScreen
import com.example.rezervmasa.ui.StaffScreen
import com.example.rezervmasa.ui.StaffViewModel
import com.example.rezervmasa.ui.TableDayScreen
import com.example.rezervmasa.ui.theme.RezervMasaTheme

class MainActivity : ComponentActivity() {
    /**
     * The view model is scoped to this activity, so the same instance outlives configuration
     * changes and is the one the tests fetch through ViewModelProvider.
     */
    private val viewModel: StaffViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            RezervMasaTheme {
                val state = viewModel.state.value
                // Branch order matters: a missing token shows sign-in even while a table is still
                // open in the state, and an open table hides the console until closeTable clears
                // it.
                when {
                    state.token == null -> LoginScreen(state, viewModel::login, viewModel::saveBaseUrl)
                    state.openTableUlid != null -> TableDayScreen(
                        state, viewModel::setTableDate, viewModel::book, viewModel::closeTable, viewModel::dismissBanner,
                    )
                    else -> StaffScreen(
                        state,
                        onLogout = viewModel::logout,
                        onDismissBanner = viewModel::dismissBanner,
                        onResolve = viewModel::resolve,
                        onOpenTable = viewModel::openTable,
                        onOccupy = viewModel::occupy,
                        onRelease = viewModel::release,
                        onStatus = viewModel::setStatus,
                        onCompleteOrder = viewModel::completeOrder,
                    )
                }
            }
        }
    }
}
