/*
 * Checks RezervApi's parsing and error mapping against a local mock server, queueing canned
 * answers that are served in request order.
 */
package com.example.rezervmasa.data

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test

class RezervApiTest {
    /**
     * The server starts in the constructor, and JUnit builds a new instance per test, so each test
     * gets a fresh server.
     */
    private val server = MockWebServer().apply { start() }
    private val base = server.url("/api").toString()
    private val api = RezervApi()

    @After fun stop() = server.shutdown()

    /**
     * Replies queue up and are served first in, first out, one per request.
     */
    private fun reply(code: Int, body: String) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    /**
     * An empty slug meets the 409 and yields the list to choose from; resending with a slug yields
     * the token and tenant.
     */
    @Test fun loginReadsTokenOrTheTenantsToChooseFrom() {
        reply(409, """{"tenants":[{"name":"La Mama","slug":"la-mama"},{"name":"Bistro","slug":"bistro"}]}""")
        reply(200, """{"token":"t1","tenant":{"name":"Bistro","slug":"bistro"}}""")
        assertEquals(
            LoginOutcome.Choose(listOf(TenantChoice("La Mama", "la-mama"), TenantChoice("Bistro", "bistro"))),
            api.login(base, "a@b.ro", "p", ""),
        )
        assertEquals(LoginOutcome.Ok("t1", "Bistro", "bistro"), api.login(base, "a@b.ro", "p", "bistro"))
        // Discards the first recorded request, so the next one is the login sent with the slug.
        server.takeRequest()
        assertEquals("bistro", org.json.JSONObject(server.takeRequest().body.readUtf8()).getString("tenant_slug"))
    }

    /**
     * The message comes from the first field error if there is one, otherwise from message,
     * otherwise "Eroare" plus the status code. The code is kept in every case.
     */
    @Test fun errorMessageComesFromErrorsThenMessageThenCode() {
        reply(422, """{"message":"general","errors":{"email":["Parolă greșită"]}}""")
        reply(401, """{"message":"Sesiune expirată"}""")
        reply(500, "oops")
        // The same call runs three times, each time consuming the next queued reply.
        for ((message, code) in listOf("Parolă greșită" to 422, "Sesiune expirată" to 401, "Eroare 500" to 500)) {
            try {
                api.floor(base, "t")
                fail("no exception")
            } catch (e: ApiException) {
                assertEquals(message, e.message)
                assertEquals(code, e.code)
            }
        }
    }

    @Test fun floorParsesTablesRequestsAndOrders() {
        reply(200, """{"location":{"id":3},"local_orders":true,
            "requests":[{"id":7,"type":"bill","message":"Nota","ago":"1 min","payment":"card","room":"Terasă","table":"T1"}],
            "tables":[{"ulid":"U1","name":"M1","seats":4,"room":"Salon","status":"occupied","reservation":{"customer_name":"Ana"}},
                      {"ulid":"U2","name":"M2","seats":2,"room":"Salon","status":"free"}],
            "orders":[{"id":5,"table":"T1","time":"12:10","notes":"n","total":37,"message":"m",
                       "lines":[{"name":"Ciorbă","qty":2,"price":18.5,"comment":"fără ceapă"}]}]}""")
        val floor = api.floor(base, "t")
        assertEquals(3, floor.locationId)
        // The sixth field is absent from the JSON and comes back as an empty string.
        assertEquals(listOf(ServiceAlert(7, "bill", "Nota", "1 min", "card", "", "Terasă", "T1")), floor.requests)
        // status "occupied" maps to true, and the reservation's customer name is kept, or is null
        // when the table has none.
        assertEquals(
            listOf(FloorTable("U1", "M1", 4, "Salon", true, "Ana"), FloorTable("U2", "M2", 2, "Salon", false, null)),
            floor.tables,
        )
        assertEquals(listOf(OrderLine("Ciorbă", 2, 18.5, "fără ceapă")), floor.orders.single().lines)
        // The token is sent as a Bearer Authorization header.
        assertEquals("Bearer t", server.takeRequest().getHeader("Authorization"))
    }

    /**
     * A bare array is accepted. Rows come back sorted by start time rather than in reply order,
     * with times cut to hours and minutes as written in the timestamp and the offset left
     * unconverted.
     */
    @Test fun reservationsReadATopLevelArrayWithHourMinuteTimes() {
        reply(200, """[{"ulid":"R2","customer_name":"Dan","persons":2,"starts_at":"2026-12-16T20:15:00+02:00",
                        "status":"confirmed","tables":[{"name":"M1"},{"name":"M2"}]},
                       {"ulid":"R1","customer_name":"Ana","persons":4,"starts_at":"2026-12-16T19:30:00+02:00","status":"seated"}]""")
        val rows = api.reservations(base, "t")
        assertEquals(listOf("R1" to "19:30", "R2" to "20:15"), rows.map { it.ulid to it.time })
        // A reservation's table names are joined with a comma and a space.
        assertEquals("M1, M2", rows[1].tables)
    }
}
