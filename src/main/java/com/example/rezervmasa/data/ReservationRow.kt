/*
 * One reservation row with text fields, except persons, an integer count of guests.
 */
package com.example.rezervmasa.data

data class ReservationRow(
    val ulid: String, val name: String, val phone: String, val persons: Int,
    val time: String, val status: String, val tables: String, val notes: String
)
