/*
 * Holds one table's details for a date and location, with its hour slots and the reservations
 * booked on it.
 */
package com.example.rezervmasa.data

data class TableDay(
    val date: String,
    val locationId: Int,
    val tableId: Int,
    val ulid: String,
    val name: String,
    val room: String,
    val seats: Int,
    val hours: List<HourSlot>,
    val reservations: List<SlotGuest>,
)
