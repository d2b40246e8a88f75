/*
 * Holds one floor table's identifier, name, seat count, room, occupancy and optional guest.
 */
package com.example.rezervmasa.data

data class FloorTable(
    val ulid: String,
    val name: String,
    val seats: Int,
    val room: String,
    val occupied: Boolean,
    val guest: String?
)
