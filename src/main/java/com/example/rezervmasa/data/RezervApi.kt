/*
 * Wraps a restaurant booking REST API in blocking methods: each one builds a URL and optional JSON
 * body, sends it through the private call helper and maps the JSON reply into model objects. Every
 * method takes the base URL, and all but login also take the bearer token that login returns. call
 * attaches headers, wraps a top-level array reply under "data" and throws ApiException on failed
 * statuses, with messageOf choosing the text. Parsing relies on the optX getters, so missing
 * fields become empty strings, zero, false or empty lists instead of errors. OkHttp's execute()
 * blocks the calling thread for up to the configured timeouts.
 */
package com.example.rezervmasa.data

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * Client HTTP pentru API-ul de rezervari; cererile autentificate trimit tokenul
 * intr-un header Bearer.
 */
class RezervApi {

    /**
     * Keeps the status code next to the parsed body so login can tell an allowed 409 apart from a
     * success.
     */
    private data class HttpJson(val code: Int, val json: JSONObject)

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * One client is shared by all requests; a connect past 15 s or a read past 20 s ends with an
     * exception from execute().
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    fun login(baseUrl: String, email: String, password: String, tenantSlug: String): LoginOutcome {
        val body = JSONObject()
            .put("email", email.trim())
            .put("password", password)
            .put("device_name", "android-restaurant")
        /**
         * tenant_slug is sent only when non-blank, so a login without it can end in the 409 branch
         * below.
         */
        if (tenantSlug.isNotBlank()) body.put("tenant_slug", tenantSlug.trim())

        /**
         * allow409 stops call from throwing on 409 and hands back that reply's body.
         */
        val (code, json) = call("POST", "$baseUrl/login", token = null, body, allow409 = true)
        if (code == 409) {
            // A missing "tenants" array yields an empty Choose list rather than an error.
            val arr = json.optJSONArray("tenants") ?: JSONArray()
            return LoginOutcome.Choose((0 until arr.length()).map {
                val o = arr.getJSONObject(it)
                TenantChoice(o.optString("name"), o.optString("slug"))
            })
        }
        val tenant = json.optJSONObject("tenant")
        /**
         * Unlike the other fields, getString makes a reply without "token" throw JSONException; a
         * missing tenant object gives empty name and slug.
         */
        return LoginOutcome.Ok(
            token = json.getString("token"),
            tenantName = tenant?.optString("name").orEmpty(),
            tenantSlug = tenant?.optString("slug").orEmpty(),
        )
    }

    fun logout(baseUrl: String, token: String) {
        // Every exception, network failures included, is swallowed, so logout never fails for its
        // caller.
        try {
            call("POST", "$baseUrl/logout", token, JSONObject())
        } catch (e: Exception) {
            // erorile la logout sunt ignorate
        }
    }

    fun floor(baseUrl: String, token: String): FloorSnapshot {
        // The status code is dropped because call has already thrown for any failed response.
        val (_, json) = call("GET", "$baseUrl/floor", token, null)
        val alerts = json.optJSONArray("requests") ?: JSONArray()
        val tables = json.optJSONArray("tables") ?: JSONArray()
        return FloorSnapshot(
            locationId = json.optJSONObject("location")?.optInt("id") ?: 0,
            requests = alerts.toAlerts(),
            tables = tables.toTables(),
            localOrders = json.optBoolean("local_orders"),
            orders = json.optJSONArray("orders").toTableOrders(),
        )
    }

    fun tableDay(baseUrl: String, token: String, ulid: String,
                 date: LocalDate = LocalDate.now()): TableDay {
        // LocalDate interpolates in ISO year-month-day form, and the same format is used by
        // reservations.
        val (_, json) = call("GET", "$baseUrl/tables/$ulid/day?date=$date", token, null)
        // A missing table object is replaced by an empty one, so its fields default to "" and 0.
        val t = json.optJSONObject("table") ?: JSONObject()
        return TableDay(
            date = json.optString("date"),
            locationId = json.optInt("location_id"),
            tableId = t.optInt("id"),
            ulid = t.optString("ulid"),
            name = t.optString("name"),
            room = t.optString("room"),
            seats = t.optInt("seats"),
            hours = json.optJSONArray("hours").toSlots(),
            reservations = json.optJSONArray("reservations").toGuests(),
        )
    }

    fun createReservation(baseUrl: String, token: String, locationId: Int, tableId: Int,
                          date: String, time: String, persons: Int,
                          name: String, phone: String, notes: String) {
        // The status is always sent as "confirmed", and the reply body is not read.
        call("POST", "$baseUrl/reservations", token, JSONObject()
            .put("location_id", locationId).put("table_id", tableId)
            .put("date", date).put("time", time).put("persons", persons)
            .put("customer_name", name).put("customer_phone", phone).put("notes", notes)
            .put("status", "confirmed"))
    }

    fun reservations(baseUrl: String, token: String,
                     date: LocalDate = LocalDate.now()): List<ReservationRow> {
        // Reads only one page, asking for 100 rows per page.
        val (_, json) = call("GET", "$baseUrl/reservations?date=$date&per_page=100", token, null)
        val rows = json.optJSONArray("data") ?: JSONArray()
        return (0 until rows.length()).map {
            val r = rows.getJSONObject(it)
            // Table names are joined with ", " and blanks are dropped, e.g. "T1", "", "T3" becomes
            // "T1, T3"; no array gives "".
            val tables = r.optJSONArray("tables")?.let { arr ->
                (0 until arr.length()).map { i -> arr.getJSONObject(i).optString("name") }
                    .filter(String::isNotBlank).joinToString(", ")
            }.orEmpty()
            // Rows are sorted by the formatted string; zero-padded "HH:mm" sorts in time order,
            // while unparsed raw values sort as plain text among them.
            ReservationRow(
                ulid = r.optString("ulid"),
                name = r.optString("customer_name"),
                phone = r.optString("customer_phone"),
                persons = r.optInt("persons"),
                time = prettyTime(r.optString("starts_at")),
                status = r.optString("status"),
                tables = tables,
                notes = r.optString("notes"),
            )
        }.sortedBy { it.time }
    }

    fun completeRequest(baseUrl: String, token: String, id: Int) {
        call("POST", "$baseUrl/service-requests/$id/done", token, JSONObject())
    }

    fun completeOrder(baseUrl: String, token: String, id: Int) {
        call("POST", "$baseUrl/table-orders/$id/done", token, JSONObject())
    }

    fun occupyTable(baseUrl: String, token: String, ulid: String) {
        call("POST", "$baseUrl/tables/$ulid/occupy", token, JSONObject())
    }

    fun releaseTable(baseUrl: String, token: String, ulid: String) {
        call("POST", "$baseUrl/tables/$ulid/release", token, JSONObject())
    }

    /**
     * Unlike the POST actions, a status change is a PATCH carrying only the new status.
     */
    fun updateReservation(baseUrl: String, token: String, ulid: String, status: String) {
        call("PATCH", "$baseUrl/reservations/$ulid/status", token,
            JSONObject().put("status", status))
    }

    private fun JSONArray.toTables(): List<FloorTable> = (0 until length()).map {
        val t = getJSONObject(it)
        val res = t.optJSONObject("reservation")
        FloorTable(
            ulid = t.optString("ulid"),
            name = t.optString("name"),
            seats = t.optInt("seats"),
            room = t.optString("room"),
            occupied = t.optString("status") == "occupied",
            guest = t.optString("occupied_label")
                .takeIf { it.isNotBlank() } ?: res?.optString("customer_name"),
        )
    }

    /**
     * When the receiver is null the range is empty, so the !! is reached only for a non-null
     * array.
     */
    private fun JSONArray?.toSlots(): List<HourSlot> = (0 until (this?.length() ?: 0)).map {
        val h = this!!.getJSONObject(it)
        HourSlot(
            label = h.optString("label"),
            start = h.optString("start"),
            free = h.optString("status") == "free",
            reservations = h.optJSONArray("reservations").toGuests(),
        )
    }

    private fun JSONArray?.toGuests(): List<SlotGuest> = (0 until (this?.length() ?: 0)).map {
        val g = this!!.getJSONObject(it)
        SlotGuest(
            name = g.optString("name"), persons = g.optInt("persons"),
            start = g.optString("start"), end = g.optString("end"),
            phone = g.optString("phone"), statusLabel = g.optString("status_label"),
            notes = g.optString("notes"),
        )
    }

    private fun JSONArray.toAlerts(): List<ServiceAlert> = (0 until length()).map {
        val r = getJSONObject(it)
        ServiceAlert(
            id = r.optInt("id"),
            type = r.optString("type"),
            message = r.optString("message", r.optString("label")),
            ago = r.optString("ago"),
            payment = r.optString("payment"),
            note = r.optString("note"),
            room = r.optString("room"),
            table = r.optString("table"),
        )
    }

    private fun JSONArray?.toTableOrders(): List<TableOrder> =
        (0 until (this?.length() ?: 0)).map {
            val o = this!!.getJSONObject(it)
            val lines = o.optJSONArray("lines")
            TableOrder(
                id = o.optInt("id"),
                table = o.optString("table"),
                time = o.optString("time"),
                notes = o.optString("notes"),
                total = o.optDouble("total"),
                message = o.optString("message"),
                lines = (0 until (lines?.length() ?: 0)).map { i ->
                    val l = lines!!.getJSONObject(i)
                    OrderLine(
                        name = l.optString("name"),
                        qty = l.optInt("qty"),
                        price = l.optDouble("price"),
                        comment = l.optString("comment"),
                    )
                },
            )
        }

    /**
     * Blank input gives "", and unparsable text is returned unchanged; a timestamp ending
     * T19:30:00+02:00 becomes "19:30" in its own offset, not converted to the device zone.
     */
    private fun prettyTime(iso: String): String = if (iso.isBlank()) "" else
        try {
            OffsetDateTime.parse(iso).format(DateTimeFormatter.ofPattern("HH:mm"))
        } catch (e: Exception) {
            iso
        }

    /**
     * Trimite cererea si intoarce raspunsul ca JSON. Un raspuns fara succes arunca
     * ApiException, cu exceptia lui 409 cand allow409 este activ.
     */
    private fun call(method: String, url: String, token: String?,
                     body: JSONObject?, allow409: Boolean = false): HttpJson {
        // The Authorization header is added only for a non-blank token, so login goes out without
        // it.
        val req = Request.Builder().url(url).header("Accept", "application/json").apply {
            if (!token.isNullOrBlank()) header("Authorization", "Bearer $token")
        }.method(
            method,
            if (method == "GET") null else (body ?: JSONObject()).toString().toRequestBody(jsonMediaType),
        ).build()
        // GET is sent with no body, which OkHttp requires; other methods send the body, or "{}"
        // when it is null. use closes the response after reading.
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // Text starting with "{" that is not valid JSON throws JSONException, while any other
            // non-JSON body, such as an HTML error page, becomes an empty object.
            val parsed = when {
                text.startsWith("{") -> JSONObject(text)
                text.startsWith("[") -> JSONObject().put("data", JSONArray(text)) // lista pusa sub "data"
                else -> JSONObject()
            }
            // This check has to come before isSuccessful, because 409 is not a success code and
            // would throw otherwise.
            if (resp.code == 409 && allow409) return HttpJson(409, parsed)
            if (!resp.isSuccessful) throw ApiException(messageOf(parsed, resp.code), resp.code)
            return HttpJson(resp.code, parsed)
        }
    }

    /** Primul mesaj din "errors", altfel "message" sau "Eroare <cod>". */
    private fun messageOf(json: JSONObject, code: Int): String {
        // Reads a map from field names to message lists and returns the first message of the first
        // key in JSONObject's iteration order.
        val errors = json.optJSONObject("errors")
        if (errors != null) {
            val keys = errors.keys()
            if (keys.hasNext()) {
                val list = errors.optJSONArray(keys.next())
                // If the first key's value is not a non-empty array, the other keys are not tried
                // and the method falls through to "message".
                if (list != null && list.length() > 0) return list.getString(0)
            }
        }
        // With no usable message, e.g. a 500 reply with an empty body, the text is "Eroare 500".
        return json.optString("message").ifBlank { "Eroare $code" }
    }
}
