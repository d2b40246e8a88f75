/*
 * Holds one table order's id, table, time, notes, total, message and order lines.
 */
package com.example.rezervmasa.data

data class TableOrder(
    val id: Int,
    val table: String,
    val time: String,
    val notes: String,
    val total: Double,
    val message: String,
    val lines: List<OrderLine>,
)
