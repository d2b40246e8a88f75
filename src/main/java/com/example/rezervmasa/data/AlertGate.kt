/*
 * Deduplicates alerts across polls by keeping the keys of everything already seen in a private
 * preferences file. Callers pass the three current lists and announce whatever comes back.
 */
package com.example.rezervmasa.data

import android.content.Context

/**
 * Remembers which requests, orders and reservations were already announced. The ids live in
 * SharedPreferences, so the ViewModel and AlertWatchService share them.
 */
class AlertGate(context: Context) {
    private val prefs = context.getSharedPreferences("rezervmasa_alerts", Context.MODE_PRIVATE)

    /** Records every item given and returns the first one not seen before, or null. */
    @Synchronized
    fun takeFresh(
        requests: List<ServiceAlert>,
        reservations: List<ReservationRow>,
        orders: List<TableOrder>,
    ): FreshAlert? {
        // The stored set is copied into a mutable set, because the set returned by
        // SharedPreferences must not be modified.
        val seen = prefs.getStringSet(KEY_SEEN, emptySet()).orEmpty().toMutableSet()
        // Keys are prefixed by kind so that ids from different lists never clash. The order
        // (requests, then orders, then reservations) decides which new item wins.
        val items = requests.map { "request:${it.id}" to FreshAlert(it.type, it.message) } +
            orders.map { "order:${it.id}" to FreshAlert("order", it.message.ifBlank { it.table }) } +
            reservations.map {
                "reservation:${it.ulid}" to FreshAlert("reservation", "Rezervare nouă: ${it.name}, ${it.time}")
            }
        // For example, if seen holds request:7 and the lists give request:7, order:5 and
        // reservation:R1, then order:5 is returned and all three keys are stored, so R1 is never
        // announced.
        val fresh = items.firstOrNull { it.first !in seen }?.second
        seen += items.map { it.first }
        prefs.edit().putStringSet(KEY_SEEN, seen).apply()
        return fresh
    }

    /**
     * Forgets every key, so the next takeFresh treats all current items as new.
     */
    fun clear() {
        prefs.edit().remove(KEY_SEEN).apply()
    }

    private companion object {
        const val KEY_SEEN = "seen"
    }
}
