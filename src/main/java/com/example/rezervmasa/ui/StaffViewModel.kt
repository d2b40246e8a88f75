/*
 * Holds the staff screen's state and drives it from a reservation server. Public actions read the
 * token from `state`, do their network calls on `Dispatchers.IO`, then write the result back
 * through `update`. Most actions end with `refresh(false)`. A background loop calls
 * `refresh(true)` every few seconds, and that call also announces new alerts. Sign-in persists the
 * session and starts both the loop and `AlertWatchService`; logout cancels both and clears local
 * state before telling the server. Day grids that load late are discarded when the user has since
 * moved to another table or date.
 */
package com.example.rezervmasa.ui

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.rezervmasa.AlertWatchService
import com.example.rezervmasa.data.AlertGate
import com.example.rezervmasa.data.ApiException
import com.example.rezervmasa.data.LoginOutcome
import com.example.rezervmasa.data.ReservationRow
import com.example.rezervmasa.data.RezervApi
import com.example.rezervmasa.data.ServiceAlert
import com.example.rezervmasa.data.SessionStore
import com.example.rezervmasa.data.TableDay
import com.example.rezervmasa.data.TableOrder
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StaffViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Persistent storage for the base URL, the remember flag, the token and the tenant name and
     * slug; the initial `state` below is built from it.
     */
    private val session = SessionStore(app)
    internal val api = RezervApi()
    /**
     * Decides which alerts count as new; it is cleared on logout.
     */
    private val gate = AlertGate(app)
    /**
     * Firul de poll trăiește la nivel de ViewModel, nu la nivel de ecran.
     */
    private var pollJob: Job? = null

    /**
     * The stored token is used only when the remember flag is set. A token saved by `signedIn`
     * without that flag therefore does not restore the session after the view model is recreated.
     */
    var state: MutableState<StaffState> = mutableStateOf(
        StaffState(
            false,
            if (session.getRemember()) session.getToken() else null,
            session.getBaseUrl(),
            session.getTenantName(),
            session.getTenantSlug(),
            remember = session.getRemember(),
        ),
    )
        private set

    init {
        // Deja logat (sesiune salvată cu „ține-mă minte") -> pornim direct
        // firul de poll și garda în fundal.
        if (session.getRemember() && !session.getToken().isNullOrBlank()) {
            startPoll()
            AlertWatchService.start(getApplication())
        }
    }

    fun login(email: String, password: String, slug: String, baseUrl: String, remember: Boolean) {
        // A blank or whitespace-only address falls back to the built-in default. The same rule is
        // used in `saveBaseUrl`.
        val cleaned = baseUrl.trim().ifBlank { "https://reservations.example/api" }
        session.setBaseUrl(cleaned)
        session.setRemember(remember)
        // The tenant choices from any earlier attempt are cleared, so a new `Choose` outcome
        // replaces them rather than adding to them.
        update { it.copy(baseUrl = cleaned, busy = true, error = null, choices = emptyList(), remember = remember) }
        viewModelScope.launch {
            try {
                // `Choose` only publishes the tenant list and ends the busy state. Only `Ok` signs
                // in.
                when (val outcome = withContext(Dispatchers.IO) {
                    api.login(cleaned, email, password, slug)
                }) {
                    is LoginOutcome.Choose -> update { it.copy(busy = false, choices = outcome.tenants) }
                    is LoginOutcome.Ok -> signedIn(outcome.token, outcome.tenantName, outcome.tenantSlug)
                }
            } catch (e: Exception) {
                update { it.copy(busy = false, error = e.message ?: "Nu m-am putut conecta.") }
            }
        }
    }

    fun logout() {
        // The token and base URL are captured first, because the `update` below sets the token to
        // null and the server call at the end still needs both.
        val token = state.value.token
        val base = state.value.baseUrl
        // When `logout` is reached from `refresh` inside the poll loop, this cancels that same
        // loop. The loop then stops at its next suspension point, the delay.
        pollJob?.cancel()
        // Garda în fundal se oprește o dată cu sesiunea.
        AlertWatchService.stop(getApplication())
        session.clearAuth()
        gate.clear()
        update {
            it.copy(
                token = null,
                tenantName = "",
                tenantSlug = "",
                error = null,
                requests = emptyList(),
                tables = emptyList(),
                openTableUlid = null,
                tableDay = null,
                reservations = emptyList(),
                orders = emptyList(),
                localOrders = false,
                banner = null,
            )
        }
        if (!token.isNullOrBlank()) {
            // The server logout runs after local state is already cleared and is not awaited, so
            // the UI signs out even while the network is slow.
            viewModelScope.launch(Dispatchers.IO) { api.logout(base, token) }
        }
    }

    fun openTable(ulid: String) {
        val token = state.value.token ?: return
        // A table always opens on today's date; `setTableDate` moves it to another day.
        val today = LocalDate.now().toString()
        update {
            it.copy(
                openTableUlid = ulid,
                tableDate = today,
                tableDay = null,
                error = null,
            )
        }
        viewModelScope.launch {
            try {
                val day = withContext(Dispatchers.IO) { fetchOpenTableDay(token, ulid) }
                // `showDay` drops this result if the user opened another table or changed the date
                // while it loaded.
                showDay(ulid, today, day)
            } catch (e: Exception) {
                update { it.copy(error = e.message ?: "Nu am putut deschide masa.") }
            }
        }
    }

    fun setTableDate(date: LocalDate) {
        val token = state.value.token ?: return
        // Does nothing when no table is open.
        val ulid = state.value.openTableUlid ?: return
        update { it.copy(tableDate = date.toString(), error = null) }
        viewModelScope.launch {
            try {
                val day = withContext(Dispatchers.IO) {
                    // The action object is built with this view model and the chosen date, then
                    // invoked with the IO block's scope. Its return value is the day to show.
                    StaffViewModelSetTableDateDayAction(this@StaffViewModel, token, ulid, date)(this)
                }
                showDay(ulid, date.toString(), day)
            } catch (e: Exception) {
                update { it.copy(error = e.message ?: "Nu am putut încărca ziua.") }
            }
        }
    }

    /** Shows a loaded day only while its table and date are still the open ones. */
    private fun showDay(ulid: String, date: String, day: TableDay) = update {
        // Example: open table A, then table B before A's day arrives. When A's result comes back,
        // `openTableUlid` is B, so the state is returned unchanged.
        if (it.openTableUlid != ulid || it.tableDate != date) it
        else it.copy(tableDay = day, locationId = day.locationId)
    }

    fun closeTable() {
        update { it.copy(openTableUlid = null, tableDay = null) }
    }

    fun dismissBanner() {
        update { it.copy(banner = null) }
    }

    /**
     * Salvează o rezervare nouă pe masa deschisă, în intervalul ales din grilă.
     * Reîmprospătează grila și reținerile după salvare.
     */
    fun book(name: String, phone: String, persons: Int, time: String, notes: String) {
        val token = state.value.token ?: return
        // `day` is a snapshot of the open grid. Both the booking and the refetch use its table and
        // date, even if the user navigates away meanwhile.
        val day = state.value.tableDay ?: return
        viewModelScope.launch {
            update { it.copy(busy = true, error = null) }
            try {
                withContext(Dispatchers.IO) {
                    bookReservation(
                        token = token, day = day, time = time, persons = persons,
                        phone = phone, name = name, notes = notes,
                    )
                }
                val refreshed = withContext(Dispatchers.IO) {
                    fetchFreshTableDay(token, day)
                }
                update {
                    it.copy(
                        busy = false,
                        tableDay = if (it.tableDay?.ulid == day.ulid && it.tableDay?.date == day.date) refreshed
                            else it.tableDay,
                        banner = "Rezervare salvată pentru ${day.name}.",
                    )
                }
                // `false` reloads the lists without announcing alerts.
                refresh(false)
            } catch (e: Exception) {
                update { it.copy(busy = false, error = e.message ?: "Nu am putut salva rezervarea.") }
            }
        }
    }

    fun occupy(ulid: String) {
        val token = state.value.token ?: return
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { api.occupyTable(state.value.baseUrl, token, ulid) }
                // The floor and reservation lists are reloaded, but no alert is announced.
                refresh(false)
            } catch (e: Exception) {
                update { it.copy(error = e.message ?: "Nu am putut marca masa.") }
            }
        }
    }

    fun release(ulid: String) {
        val token = state.value.token ?: return
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { api.releaseTable(state.value.baseUrl, token, ulid) }
                refresh(false)
            } catch (e: Exception) {
                update { it.copy(error = e.message ?: "Nu am putut elibera masa.") }
            }
        }
    }

    fun resolve(id: Int) {
        val token = state.value.token ?: return
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { resolveRequest(token, id) }
                refresh(false)
            } catch (e: Exception) {
                update { it.copy(error = e.message) }
            }
        }
    }

    fun completeOrder(id: Int) {
        val token = state.value.token ?: return
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { api.completeOrder(state.value.baseUrl, token, id) }
                refresh(false)
            } catch (e: Exception) {
                update { it.copy(error = e.message) }
            }
        }
    }

    fun setStatus(ulid: String, status: String) {
        val token = state.value.token ?: return
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { StaffViewModelSetStatusAction(this@StaffViewModel, token, ulid, status)(this) }
                refresh(false)
            } catch (e: Exception) {
                update { it.copy(error = e.message) }
            }
        }
    }

    fun saveBaseUrl(baseUrl: String) {
        // Only stores the address. The next `refresh` picks it up, because `refresh` reads
        // `baseUrl` from `state` on each call.
        val cleaned = baseUrl.trim().ifBlank { "https://reservations.example/api" }
        session.setBaseUrl(cleaned)
        update { it.copy(baseUrl = cleaned) }
    }

    private fun signedIn(token: String, name: String, slug: String) {
        // The token is stored whatever the remember flag says; the flag decides only whether it is
        // read back at construction.
        session.setToken(token)
        session.setTenantName(name)
        session.setTenantSlug(slug)
        update {
            it.copy(
                busy = false, token = token, tenantName = name, tenantSlug = slug,
                error = null, choices = emptyList(),
            )
        }
        startPoll()
        AlertWatchService.start(getApplication())
    }

    /** Repornește polling-ul, anulând firul anterior. Apelat după login sau la pornire. */
    private fun startPoll() {
        // Cancelling first keeps this method from leaving two loops running, for example after
        // signing in twice.
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            while (isActive) {
                // The first refresh runs at once. After that, each pass waits 5 seconds after the
                // previous refresh ends, so the period is 5 seconds plus the refresh time.
                refresh(true)
                delay(5_000)
            }
        }
    }

    private suspend fun refresh(play: Boolean) {
        // Returns without any call while signed out, which also makes the poll loop do nothing
        // after logout.
        val token = state.value.token ?: return
        val url = state.value.baseUrl
        try {
            // The floor and reservation calls run one after the other; a failure in either skips
            // the rest of the refresh.
            val floor = withContext(Dispatchers.IO) { api.floor(url, token) }
            val reservations = withContext(Dispatchers.IO) { api.reservations(url, token) }
            if (play) {
                announce(floor.requests, reservations, floor.orders)
            }
            // Dacă o masă e deschisă, reîmprospătează grila ei pentru ziua aleasă
            // (sau pentru azi, dacă data nu se poate citi).
            val openUlid = state.value.openTableUlid
            val openDate = state.value.tableDate
            // An empty or malformed `tableDate` falls back to today's date.
            val currentDate = runCatching { LocalDate.parse(openDate) }
                .getOrDefault(LocalDate.now())
            val day = if (!openUlid.isNullOrBlank()) {
                withContext(Dispatchers.IO) { refreshTableDay(url, token, openUlid, currentDate) }
            } else {
                null
            }
            // All lists are replaced together. `tableDay` takes the refetched grid only if the
            // open table and date are still the ones read before the network calls. With no table
            // open, `day` is null and `tableDay` is cleared.
            update {
                it.copy(
                    requests = floor.requests,
                    tables = floor.tables,
                    locationId = floor.locationId,
                    error = null,
                    reservations = reservations,
                    orders = floor.orders,
                    localOrders = floor.localOrders,
                    tableDay = if (it.openTableUlid == openUlid && it.tableDate == openDate) day else it.tableDay,
                )
            }
        } catch (e: ApiException) {
            // A 401 means the token is no longer accepted, so the whole session is ended. Other
            // server errors only show their message.
            if (e.code == 401) logout() else update { it.copy(error = e.message) }
        } catch (e: Exception) {
            update { it.copy(error = e.message ?: "Fără legătură cu serverul.") }
        }
    }

    private fun announce(
        requests: List<ServiceAlert>,
        reservations: List<ReservationRow>,
        orders: List<TableOrder>,
    ) {
        // `takeFresh` returns null when nothing is new, so repeated polls with the same data stay
        // silent.
        val alert = gate.takeFresh(requests, reservations, orders) ?: return
        // Bannerul și sunetul pornesc la fiecare alertă nouă.
        update { it.copy(banner = alert.message) }
        AlertSound.play(getApplication(), alert.kind, alert.message)
    }

    private fun update(block: (StaffState) -> StaffState) {
        // This is a read-modify-write without locking. The calls in this class reach it from the
        // public methods or from `viewModelScope` coroutines after their IO blocks have returned.
        state.value = block(state.value)
    }
}
