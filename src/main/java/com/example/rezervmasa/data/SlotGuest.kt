/*
 * Holds one reservation's display details: guest name, party size, start, end, phone, status label
 * and notes.
 */
package com.example.rezervmasa.data

data class SlotGuest(
    val name: String,
    val persons: Int,
    val start: String,
    val end: String,
    val phone: String,
    val statusLabel: String,
    val notes: String,
)
