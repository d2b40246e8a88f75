/*
 * Runs SessionStore and AlertGate against Robolectric's application context, so separate instances
 * share one stored state. One test checks how the base URL is cleaned up and how the remember flag
 * follows the token; the other feeds takeFresh successive snapshots and checks which single item
 * it announces.
 */
package com.example.rezervmasa.data

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** SessionStore's fallbacks and AlertGate's announce-once rule. */
@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test fun legacyLocalAddressFallsBackAndRememberDefaultsToHavingAToken() {
        val session = SessionStore(app)
        session.setBaseUrl("http://10.0.2.2/rezervmasa-laravel/public/api")
        assertEquals(SessionStore.DEFAULT_BASE_URL, session.getBaseUrl())
        // Surrounding spaces are trimmed; a non-legacy local address is kept.
        session.setBaseUrl(" http://127.0.0.1:8080/api ")
        assertEquals("http://127.0.0.1:8080/api", session.getBaseUrl())
        assertFalse(session.getRemember())
        session.setToken("t1")
        // With no explicit setting, remember is true only once a token exists; an explicit false
        // then wins.
        assertTrue(session.getRemember())
        session.setRemember(false)
        assertFalse(session.getRemember())
    }

    @Test fun gateAnnouncesEachNewItemOnceRequestsThenOrdersThenReservations() {
        val request = ServiceAlert(1, "bill", "Nota la T1", "")
        val order = TableOrder(5, "T2", "12:00", "", 0.0, "", emptyList())
        val reservation = ReservationRow("R1", "Ana", "", 2, "19:30", "confirmed", "M1", "")
        val gate = AlertGate(app)
        // Only the reservation is new here, so it is announced with the guest's name and time.
        assertEquals(FreshAlert("reservation", "Rezervare nouă: Ana, 19:30"), gate.takeFresh(emptyList(), listOf(reservation), emptyList()))
        assertEquals(FreshAlert("bill", "Nota la T1"), gate.takeFresh(listOf(request), listOf(reservation), listOf(order)))
        // the order was recorded with the request, so a second gate (the service's) finds nothing new
        assertNull(AlertGate(app).takeFresh(listOf(request), listOf(reservation), listOf(order)))
        gate.clear()
        // After clear the order counts as new again, and orders rank ahead of reservations.
        assertEquals(FreshAlert("order", "T2"), gate.takeFresh(emptyList(), listOf(reservation), listOf(order)))
    }
}
