/*
 * Holds the staff screen's state as one immutable value, covering session, tenant, busy and error
 * flags, alerts, floor tables, the open table's day, reservations and orders.
 */
package com.example.rezervmasa.ui

import com.example.rezervmasa.data.FloorTable
import com.example.rezervmasa.data.ReservationRow
import com.example.rezervmasa.data.ServiceAlert
import com.example.rezervmasa.data.TableDay
import com.example.rezervmasa.data.TableOrder
import com.example.rezervmasa.data.TenantChoice

/**
 * Every field has a default, so StaffState() is the starting state: booting true, no token, empty
 * lists, locationId 0 and no open table. As a data class, it yields an updated state through
 * copy(), naming only the fields that change.
 */
data class StaffState(
    val booting: Boolean = true,
    val token: String? = null,
    val baseUrl: String = "https://booking.example/api",
    val tenantName: String = "",
    val tenantSlug: String = "",
    val busy: Boolean = false,
    val error: String? = null,
    val choices: List<TenantChoice> = emptyList(),
    val requests: List<ServiceAlert> = emptyList(),
    val tables: List<FloorTable> = emptyList(),
    val locationId: Int = 0,
    val openTableUlid: String? = null,
    val tableDate: String = "",
    val tableDay: TableDay? = null,
    val reservations: List<ReservationRow> = emptyList(),
    val orders: List<TableOrder> = emptyList(),
    val localOrders: Boolean = false,
    val banner: String? = null,
    val remember: Boolean = false,          // „ține-mă minte" activ
)
