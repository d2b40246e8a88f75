/*
 * Draws the staff console for one restaurant: a header with the tenant name and logout, optional
 * banner and error notices, four tab chips, and the list for the chosen tab. The screen holds no
 * data of its own; every list and message is read from the StaffState passed in, and every action
 * (resolve an alert, occupy or release a table, change a reservation status, finish an order) is
 * only forwarded through a callback. The one piece of local state is the selected tab index, which
 * the chips set and a when block reads to pick which of the four lazy lists is composed. After a
 * callback runs, the caller must supply a new StaffState for the change to appear.
 */
package com.example.rezervmasa.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.rezervmasa.data.FloorTable
import com.example.rezervmasa.data.ReservationRow
import com.example.rezervmasa.data.ServiceAlert
import com.example.rezervmasa.data.TableOrder
import com.example.rezervmasa.ui.theme.*

private val OccupiedCard = Color(0xFFF6E0D4)

/** Staff console: alerts, tables, reservations and orders. */
@Composable
fun StaffScreen(
    state: StaffState,
    onLogout: () -> Unit,
    onDismissBanner: () -> Unit,
    onResolve: (Int) -> Unit,
    onOpenTable: (String) -> Unit,
    onOccupy: (String) -> Unit,
    onRelease: (String) -> Unit,
    onStatus: (String, String) -> Unit,
    onCompleteOrder: (Int) -> Unit,
) {
    // Tab index 0..3 in chip order; rememberSaveable keeps it across configuration changes such as
    // rotation, so staff stay on the same tab.
    var tab by rememberSaveable { mutableIntStateOf(0) }

    Column(Modifier.fillMaxSize().background(Sand).statusBarsPadding()) {
        Row(
            Modifier.fillMaxWidth()
                .background(BrandDark)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Column {
                Text("RezervMasa", color = BrandSoft, fontWeight = FontWeight.Bold)
                // A blank or whitespace-only tenant name falls back to the fixed label, so the
                // header never shows an empty line.
                Text(state.tenantName.ifBlank { "Restaurant" }, color = Sand)
            }
            TextButton(onClick = onLogout) { Text("Ieșire") }
        }

        // Banner and error are independent and both can show at once, stacked above the tab chips.
        Notices(state, onDismissBanner)

        Column(
            Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Counts are the current list sizes and are recomputed on every recomposition; the
                // chips are laid out two per row with equal weight so all four fit narrow screens.
                TabChip("Alerte (${state.requests.size})", tab == 0, { tab = 0 }, Modifier.weight(1f))
                TabChip("Mese (${state.tables.size})", tab == 1, { tab = 1 }, Modifier.weight(1f))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TabChip("Rezervări (${state.reservations.size})", tab == 2, { tab = 2 }, Modifier.weight(1f))
                TabChip("Comenzi (${state.orders.size})", tab == 3, { tab = 3 }, Modifier.weight(1f))
            }
        }
        // Only tabs 0, 1 and 3 are named; index 2 and any other value fall through to the
        // reservations list.
        when (tab) {
            0 -> AlertsTab(state.requests, onResolve)
            1 -> TablesTab(state, onOpenTable, onOccupy, onRelease)
            3 -> OrdersTab(state.orders, onCompleteOrder)
            else -> ReservationsTab(state.reservations, onStatus)
        }
    }
}

/**
 * Renders nothing when both state.banner and state.error are null; the banner goes away only when
 * the caller clears it after onDismissBanner.
 */
@Composable
internal fun Notices(state: StaffState, onDismissBanner: () -> Unit) {
    // Dismissible banner message.
    state.banner?.let { msg ->
        Row(
            Modifier.fillMaxWidth()
                .background(Brand)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // Weight 1 lets a long message wrap inside the row instead of pushing the OK button
            // off screen.
            Text(
                msg,
                Modifier.weight(1f),
                color = Sand,
                fontWeight = FontWeight.Bold,
            )
            TextButton(onClick = onDismissBanner) { Text("OK", color = Sand) }
        }
    }

    state.error?.let {
        Text(
            it,
            color = Danger,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        )
    }
}

/**
 * Surface with onClick gives the whole chip a click target; selection only swaps background and
 * text colours, it does not change the tab itself.
 */
@Composable
private fun TabChip(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        onClick = onClick,
        modifier = modifier.height(44.dp),
        shape = RoundedCornerShape(12.dp),
        color = if (selected) Brand else White,
    ) {
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier.fillMaxSize().padding(horizontal = 6.dp),
        ) {
            // A single line with ellipsis keeps the 44 dp chip height fixed even when a count
            // makes the label long.
            Text(
                text,
                color = if (selected) White else BrandDark,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Lists alerts and calls onResolve with the alert id; removing the card is left to the next state.
 */
@Composable
private fun AlertsTab(requests: List<ServiceAlert>, onResolve: (Int) -> Unit) {
    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The placeholder is an extra item added before the keyed items, so with an empty list it
        // is the only row shown.
        if (requests.isEmpty()) {
            item { Text("Nu sunt alerte ale clienților.", color = Muted) }
        }
        // Lazy list keys must be unique, so two alerts with the same id in one list would fail;
        // keying also keeps each card tied to its alert as rows are removed.
        items(requests, key = { it.id }) { r ->
            Card(
                colors = CardDefaults.cardColors(containerColor = White),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Row(
                    Modifier.padding(14.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(r.message, fontWeight = FontWeight.Bold)
                        Text(
                            buildString {
                                // Blank room or table parts are skipped along with their
                                // separator; for room "Terasa", table "T4" and type "bill" the
                                // line reads "Terasa · T4 · vrea nota de plată".
                                if (r.room.isNotBlank()) append(r.room).append(" · ")
                                if (r.table.isNotBlank()) append(r.table).append(" · ")
                                // Any type other than "bill" or "assistance" falls into the
                                // generic phrase rather than showing the raw type.
                                append(
                                    when (r.type) {
                                        "bill" -> "vrea nota de plată"
                                        "assistance" -> "are nevoie de ajutor"
                                        else -> "a comandat ajutor"
                                    }
                                )
                            },
                            color = Muted,
                        )
                    }
                    Button(onClick = { onResolve(r.id) }) { Text("Rezolvat") }
                }
            }
        }
    }
}

@Composable
private fun TablesTab(
    state: StaffState,
    onOpenTable: (String) -> Unit,
    onOccupy: (String) -> Unit,
    onRelease: (String) -> Unit,
) {
    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (state.tables.isEmpty()) {
            item { Text("Nu există mese configurate.", color = Muted) }
        }
        // Tables with a blank ulid are keyed by name instead, so keys stay unique only while no
        // two such tables share a name.
        items(state.tables, key = { it.ulid.ifBlank { it.name } }) { t ->
            TableCard(t, onOpenTable, onOccupy, onRelease)
        }
    }
}

@Composable
private fun TableCard(
    t: FloorTable,
    onOpenTable: (String) -> Unit,
    onOccupy: (String) -> Unit,
    onRelease: (String) -> Unit,
) {
    // Occupied tables use the local OccupiedCard tint, free ones BrandSoft, so status shows by
    // colour before the text is read.
    Card(
        colors = CardDefaults.cardColors(
            containerColor = if (t.occupied) OccupiedCard else BrandSoft
        ),
        modifier = Modifier.fillMaxWidth()
            .clickable { if (t.ulid.isNotBlank()) onOpenTable(t.ulid) },
    ) {
        Column(
            Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(t.name, fontWeight = FontWeight.Bold, color = if (t.occupied) Bill else BrandDark)
            Text(
                buildString {
                    // For room "Salon", a free table and 4 seats this builds "Salon · liberă · 4
                    // locuri"; a seat count of 0 or less drops the seats part entirely.
                    if (t.room.isNotBlank()) append(t.room).append(" · ")
                    append(if (t.occupied) "ocupată" else "liberă")
                    if (t.seats > 0) append(" · ").append(t.seats).append(" locuri")
                },
                color = Muted,
            )
            // The guest line appears only when a non-blank guest name is present.
            if (!t.guest.isNullOrBlank()) {
                Text(t.guest, fontWeight = FontWeight.Bold, color = BrandDark)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Exactly one action shows: release for occupied tables, occupy for free ones,
                // each passing the table ulid.
                if (t.occupied) {
                    Button(onClick = { onRelease(t.ulid) }) { Text("Eliberează") }
                } else {
                    OutlinedButton(onClick = { onOccupy(t.ulid) }) { Text("Ocupă") }
                }
            }
        }
    }
}

/**
 * Maps the status strings sent by the reservation buttons to display labels; an unknown status is
 * shown as its raw text.
 */
private fun statusLabel(status: String) = when (status) {
    "confirmed" -> "Confirmată"
    "seated" -> "La masă"
    "pending" -> "În așteptare"
    "cancelled" -> "Anulată"
    "completed" -> "Finalizată"
    "no_show" -> "No-show"
    else -> status
}

/**
 * Lists orders and calls onComplete with the order id when the "Așezată" button is pressed.
 */
@Composable
private fun OrdersTab(orders: List<TableOrder>, onComplete: (Int) -> Unit) {
    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (orders.isEmpty()) {
            item { Text("Nu sunt comenzi în lucru.", color = Muted) }
        }
        // Order ids act as lazy keys, so they must be unique within the list.
        items(orders, key = { it.id }) { o ->
            Card(
                colors = CardDefaults.cardColors(containerColor = White),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(o.table, fontWeight = FontWeight.Bold, color = Bill)
                            Text("Comanda #${o.id}", color = Muted)
                        }
                        TextButton(
                            onClick = { onComplete(o.id) },
                            colors = ButtonDefaults.textButtonColors(contentColor = Success),
                        ) { Text("Așezată") }
                    }
                    // One bullet per line item with quantity, name and an optional comment in
                    // brackets; qty 2, name "Apă", comment "rece" gives "• 2 × Apă (rece)", and a
                    // blank comment adds nothing.
                    o.lines.forEach { l -> Text("• ${l.qty} × ${l.name}" + if (l.comment.isNotBlank()) " (${l.comment})" else "") }
                    // Order notes show only when non-blank.
                    if (o.notes.isNotBlank()) {
                        Text("Notă: ${o.notes}", color = Muted)
                    }
                }
            }
        }
    }
}

/**
 * Lists reservations and reports status changes as (ulid, new status) through onStatus.
 */
@Composable
private fun ReservationsTab(rows: List<ReservationRow>, onStatus: (String, String) -> Unit) {
    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (rows.isEmpty()) {
            item { Text("Nu există rezervări azi.", color = Muted) }
        }
        // Reservation ulids are the lazy keys and must be unique and stable for cards to keep
        // their place.
        items(rows, key = { it.ulid }) { r ->
            Card(
                colors = CardDefaults.cardColors(containerColor = White),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Column(Modifier.padding(14.dp)) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(r.time, fontWeight = FontWeight.Bold,
                            modifier = Modifier.weight(1f))
                        // The status goes through statusLabel, so the buttons below use the same
                        // keys it recognises.
                        Text(statusLabel(r.status), color = Muted)
                    }
                    // Name, party size and phone are joined as is, with no check for blank fields.
                    Text("${r.name} · ${r.persons} persoane · ${r.phone}")
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Each button sends a fixed status string; none is hidden or disabled
                        // based on the current status, so any transition can be sent from any
                        // state.
                        TextButton(onClick = { onStatus(r.ulid, "seated") }) { Text("🪑") }
                        TextButton(onClick = { onStatus(r.ulid, "completed") }) { Text("✓") }
                        TextButton(onClick = { onStatus(r.ulid, "no_show") }) { Text("?") }
                        // Cancel is the only button coloured as danger, marking it apart from the
                        // other three.
                        TextButton(
                            onClick = { onStatus(r.ulid, "cancelled") },
                            colors = ButtonDefaults.textButtonColors(contentColor = Danger),
                        ) { Text("✕") }
                    }
                }
            }
        }
    }
}
