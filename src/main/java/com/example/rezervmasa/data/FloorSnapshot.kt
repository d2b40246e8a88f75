/*
 * Holds one parsed floor poll: location, alerts, tables, order flag and orders.
 */
package com.example.rezervmasa.data

data class FloorSnapshot(
    val locationId: Int,
    val requests: List<ServiceAlert>,
    val tables: List<FloorTable>,
    val localOrders: Boolean,
    val orders: List<TableOrder>,
)
