/*
 * Renders one table's day from StaffState and reports every action back through callbacks: moving
 * the date, booking a slot, closing, and dismissing notices. The only state the screen keeps is
 * which free slot has its form open. Each hour is a card, and the selected free card grows a small
 * form whose values go to onBook together with the slot's start.
 */
package com.example.rezervmasa.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.rezervmasa.data.HourSlot
import com.example.rezervmasa.ui.theme.*
import java.time.LocalDate

/** One table's day: its hour grid with the guests, and a booking form under a free slot. */
@Composable
fun TableDayScreen(
    state: StaffState,
    onDate: (LocalDate) -> Unit,
    onBook: (String, String, Int, String, String) -> Unit,
    onClose: () -> Unit,
    onDismissBanner: () -> Unit,
) {
    val day = state.tableDay
    // An empty or malformed date falls back to today, and the day arrows then step from today.
    val date = runCatching { LocalDate.parse(state.tableDate) }.getOrDefault(LocalDate.now())
    // Holds the start of the slot whose form is open. Because cards compare by start, at most one
    // form shows, and it stays on the same hour after a date change.
    var selected by rememberSaveable { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxSize().background(Sand).statusBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().background(BrandDark).padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Column {
                Text(day?.name ?: "Masa", color = BrandSoft, fontWeight = FontWeight.Bold)
                if (day != null) Text("${day.room} · ${day.seats} locuri", color = Sand)
            }
            TextButton(onClick = onClose) { Text("Închide", color = Sand) }
        }
        Notices(state, onDismissBanner)
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The date row is drawn before the loading check, so the day can still be changed
            // while a load is running.
            TextButton(onClick = { onDate(date.minusDays(1)) }) { Text("‹ Ziua precedentă") }
            Text(date.toString(), fontWeight = FontWeight.Bold)
            TextButton(onClick = { onDate(date.plusDays(1)) }) { Text("Ziua următoare ›") }
        }
        // Until the day arrives, only the header, notices and date row are shown.
        if (day == null) {
            Text("Se încarcă…", color = Muted, modifier = Modifier.padding(16.dp))
            return@Column
        }
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Cards are keyed by start, so each one keeps its saved form state when the list
            // reloads. Starts must be unique within a day, because duplicate keys make LazyColumn
            // throw.
            items(day.hours, key = { it.start }) { slot ->
                SlotCard(slot, selected == slot.start, state.busy, { selected = slot.start }, onBook)
            }
        }
    }
}

/**
 * Draws one hour slot; open tells whether this card's booking form is shown.
 */
@Composable
private fun SlotCard(
    slot: HourSlot,
    open: Boolean,
    busy: Boolean,
    onSelect: () -> Unit,
    onBook: (String, String, Int, String, String) -> Unit,
) {
    // Only free slots react to taps and use the brand colour; taken slots are plain and list their
    // guests.
    Card(
        colors = CardDefaults.cardColors(containerColor = if (slot.free) BrandSoft else White),
        modifier = Modifier.fillMaxWidth().clickable(enabled = slot.free, onClick = onSelect),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                "${slot.label} · ${if (slot.free) "liber" else "ocupat"}",
                fontWeight = FontWeight.Bold,
                color = if (slot.free) BrandDark else Bill,
            )
            // Blank parts are dropped before joining, so a guest without a phone gives "name · 4
            // persoane · 19:00-21:00 · status". The persons and time parts always contain literal
            // text, so they are never dropped.
            slot.reservations.forEach { g ->
                Text(
                    listOf(g.name, "${g.persons} persoane", "${g.start}-${g.end}", g.phone, g.statusLabel)
                        .filter(String::isNotBlank).joinToString(" · "),
                )
                if (g.notes.isNotBlank()) Text("Notă: ${g.notes}", color = Muted)
            }
            // The form also requires the slot to be free, so it disappears if a reload marks the
            // slot taken. Leaving composition discards typed text, and reopening starts again with
            // 2 persons.
            if (slot.free && open) {
                var name by rememberSaveable { mutableStateOf("") }
                var phone by rememberSaveable { mutableStateOf("") }
                var persons by rememberSaveable { mutableStateOf("2") }
                var notes by rememberSaveable { mutableStateOf("") }
                OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Nume") })
                OutlinedTextField(phone, { phone = it }, Modifier.fillMaxWidth(), label = { Text("Telefon") })
                OutlinedTextField(persons, { persons = it }, Modifier.fillMaxWidth(), label = { Text("Persoane") })
                OutlinedTextField(notes, { notes = it }, Modifier.fillMaxWidth(), label = { Text("Note") })
                // Non-numeric or empty persons text is sent as 0. The arguments are name, phone,
                // persons, slot start and notes.
                Button(
                    onClick = { onBook(name, phone, persons.toIntOrNull() ?: 0, slot.start, notes) },
                    enabled = !busy,
                ) { Text("Rezervă ${slot.label}") }
            }
        }
    }
}
