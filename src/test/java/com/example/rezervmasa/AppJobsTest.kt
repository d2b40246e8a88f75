/*
 * Drives every staff job end to end. Each test writes the session, builds MainActivity under
 * Robolectric, acts through Compose semantics nodes, and then checks the screen, the stored
 * session, the started or stopped service, or the requests the fake server recorded. The server
 * answers from the mutable replies map, so a test changes an answer mid-flow by overwriting an
 * entry. It can also hold a path's reply on a latch to control the order in which answers arrive.
 */
package com.example.rezervmasa

import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.rezervmasa.data.SessionStore
import com.example.rezervmasa.ui.StaffViewModel
import java.time.Duration
import java.time.LocalDate
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers

/** Each job of the app, done through MainActivity against a fake booking server. */
@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    /**
     * The rule is empty because launch builds the activity through Robolectric; the rule is only
     * used to find nodes and to wait.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Writes the same preferences the app reads, which is how tests set up a session before launch
     * and inspect it afterwards.
     */
    private val session = SessionStore(app)
    private val today = LocalDate.now()

    /** "METHOD /path" -> status and body; what was sent is kept as "METHOD /path?query body". */
    private val replies = mutableMapOf(
        "POST /api/login" to (200 to """{"token":"t1","tenant":{"name":"La Mama","slug":"la-mama"}}"""),
        "GET /api/floor" to (200 to """{"location":{"id":1},"local_orders":true,
            "requests":[{"id":7,"type":"bill","message":"Cere nota la T1","room":"Terasă","table":"T1"}],
            "tables":[{"ulid":"U1","name":"M1","seats":4,"room":"Salon","status":"free"},
                      {"ulid":"U2","name":"T1","seats":6,"room":"Terasă","status":"occupied"}],
            "orders":[{"id":5,"table":"T1","time":"12:10","notes":"","message":"Comandă la T1",
                       "lines":[{"name":"Ciorbă","qty":2,"price":18.5,"comment":"fără ceapă"}]}]}"""),
        "GET /api/reservations" to (200 to """{"data":[{"ulid":"R1","customer_name":"Ana Pop","customer_phone":"0722",
            "persons":4,"starts_at":"${today}T19:00:00+02:00","status":"confirmed"}]}"""),
        "GET /api/tables/U1/day" to (200 to """{"date":"$today","location_id":1,
            "table":{"id":1,"ulid":"U1","name":"M1","room":"Salon","seats":4},
            "hours":[{"label":"12:00 - 13:00","start":"12:00","status":"free"},
                     {"label":"19:00 - 20:00","start":"19:00","status":"taken","reservations":[{"name":"Ana Pop",
                      "persons":4,"start":"19:00","end":"21:00","phone":"0722","status_label":"Confirmată"}]}]}"""),
    )
    /**
     * Synchronized because the dispatcher appends from server threads while test code reads;
     * readers take a toList copy before iterating.
     */
    private val sent: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /** "METHOD /path" -> a latch that each such request waits on before its reply */
    private val holds = ConcurrentHashMap<String, CountDownLatch>()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Records the full path, including its query, plus the body, which is read here
                // because the body buffer can only be consumed once.
                sent += "${request.method} ${request.path} ${request.body.readUtf8()}"
                // The lookup key drops the query, so a day request for any date matches the same
                // reply.
                val key = "${request.method} ${request.path!!.substringBefore('?')}"
                // Blocks this server thread until a test counts the latch down; paths without a
                // latch reply at once.
                holds[key]?.await()
                // Unlisted paths, and entries a test has removed, get 200 with an empty object.
                val (code, body) = replies[key] ?: (200 to "{}")
                return MockResponse().setResponseCode(code).setBody(body)
            }
        }
        start()
    }
    /**
     * This is the address handed to the app; the paths it then requests, like /api/floor, match
     * the reply keys.
     */
    private val base = server.url("/api").toString()

    /**
     * Every activity a test builds is torn down in stop, so none outlives the server.
     */
    private val scenarios = mutableListOf<ActivityController<MainActivity>>()

    @After fun stop() {
        scenarios.forEach { it.pause().stop().destroy() }
        server.shutdown()
    }

    /**
     * Address, token and remember flag are written before the activity is created, so they are in
     * place when it starts.
     */
    private fun launch(signedIn: Boolean, remember: Boolean = true): ActivityController<MainActivity> {
        session.setBaseUrl(base)
        if (signedIn) session.setToken("t1")
        session.setRemember(remember)
        // the factory keeps the first test's Application in a static; each test has its own
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        // setup takes the activity through create, start and resume, and waitForIdle lets the
        // first composition settle.
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { scenarios += it; rule.waitForIdle() }
    }

    /**
     * Uses substring matching, so a fragment of a longer label is enough; the wait gives up after
     * 10 s.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitSent(prefix: String) = rule.waitUntil(10_000) { sent.toList().any { it.startsWith(prefix) } }

    /**
     * onNodeWithText needs exactly one match, so the text must pick out a single node.
     */
    private fun click(text: String) = rule.onNodeWithText(text, substring = true).performClick()

    private fun signIn(password: String) {
        rule.onNodeWithText("E-mail").performTextInput("ospatar@lamama.ro")
        rule.onNodeWithText("Parolă").performTextInput(password)
        // The address is replaced rather than typed, because the field is prefilled with the
        // stored address and typing would append to it.
        rule.onNodeWithText("Adresa serverului").performTextReplacement(base)
        click("Intră")
    }

    /**
     * The 422 answer's field error must show. The retry reuses the still-filled fields, and
     * "Alerte (1)" proves the console loaded the one request in the floor fixture.
     */
    @Test fun job1SignInOpensTheConsoleOrShowsTheServersMessage() {
        replies["POST /api/login"] = 422 to """{"message":"x","errors":{"email":["Datele nu sunt corecte."]}}"""
        launch(signedIn = false)
        signIn("gresit")
        waitFor("Datele nu sunt corecte.")
        replies["POST /api/login"] = 200 to """{"token":"t1","tenant":{"name":"La Mama","slug":"la-mama"}}"""
        click("Intră")
        waitFor("Alerte (1)")
        assertEquals("t1", session.getToken())
        assertEquals(base, session.getBaseUrl())
    }

    /**
     * A 409 answer lists the restaurants, and picking one must resend the login with that slug in
     * tenant_slug.
     */
    @Test fun job2ChoosingARestaurantSignsInWithItsSlug() {
        replies["POST /api/login"] = 409 to """{"tenants":[{"name":"La Mama","slug":"la-mama"},{"name":"Bistro","slug":"bistro"}]}"""
        launch(signedIn = false)
        signIn("parola")
        waitFor("Bistro")
        replies["POST /api/login"] = 200 to """{"token":"t2","tenant":{"name":"Bistro","slug":"bistro"}}"""
        click("Bistro")
        waitFor("Alerte (1)")
        assert(sent.last { it.startsWith("POST /api/login") }.contains(""""tenant_slug":"bistro""""))
    }

    /**
     * With a stored token but remember off, a fresh start shows sign-in and starts no service. The
     * first activity is removed from scenarios before it is destroyed, so stop does not destroy it
     * twice.
     */
    @Test fun job3ANewStartIsSignedInOnlyWhenRemembered() {
        launch(signedIn = true, remember = false)
        waitFor("Intră")
        assertNull(shadowOf(app).nextStartedService)
        scenarios.removeAt(0).pause().stop().destroy()
        launch(signedIn = true, remember = true)
        waitFor("Alerte (1)")
        assertEquals(AlertWatchService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test fun job4SaveTheServerAddressWithoutSigningIn() {
        launch(signedIn = false)
        rule.onNodeWithText("Adresa serverului").performTextReplacement("http://127.0.0.1:9000/api")
        click("Salvează adresa")
        rule.waitForIdle()
        assertEquals("http://127.0.0.1:9000/api", session.getBaseUrl())
        // An empty record proves that saving the address signs nobody in.
        assert(sent.isEmpty())
    }

    /**
     * After Ieșire, the logout must be posted, the token cleared and the watch service stopped.
     */
    @Test fun job5SignOutTellsTheServerClearsTheSessionAndStopsTheWatch() {
        launch(signedIn = true)
        waitFor("Alerte (1)")
        click("Ieșire")
        waitFor("Intră")
        waitSent("POST /api/logout")
        assertNull(session.getToken())
        assertEquals(AlertWatchService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test fun job6ConsoleFillsTheFourTabsAndA401SignsOut() {
        launch(signedIn = true)
        waitFor("Alerte (1)")
        listOf("Mese (2)", "Rezervări (1)", "Comenzi (1)").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("Terasă · T1 · vrea nota de plată").assertExists()
        // From here on the floor answers 401. The test relies on a poll within the next 6 s of the
        // Compose clock to receive it and return to sign-in.
        replies["GET /api/floor"] = 401 to """{"message":"Sesiune expirată"}"""
        rule.mainClock.advanceTimeBy(6_000)
        waitFor("Intră")
    }

    @Test fun job7NewAlertShowsABannerAndANotificationUntilOk() {
        launch(signedIn = true)
        waitFor("Cere nota la T1")
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // Exactly one notification must exist, and it must carry the first new request's message.
        assertEquals("Cere nota la T1", notifications.single().extras.getString("android.text"))
        click("OK")
        // OK dismisses the banner; the wait ends once no node with that text is left.
        rule.waitUntil { rule.onAllNodes(hasText("OK")).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun job8BackgroundWatchAnnouncesWhatIsNew() {
        session.setBaseUrl(base)
        session.setToken("t1")
        // The service is driven directly, without an activity. Its loop runs on IO threads, so the
        // wait is on real time until the notification appears.
        val service = Robolectric.buildService(AlertWatchService::class.java).create().startCommand(0, 1).get()
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        rule.waitUntil(10_000) { manager.allNotifications.any { it.extras.getString("android.text") == "Cere nota la T1" } }
        // Cancels the service's scope so the loop stops polling after the test.
        service.onDestroy()
    }

    @Test fun job9ResolveACustomerAlert() {
        launch(signedIn = true)
        waitFor("Rezolvat")
        click("Rezolvat")
        // The path carries id 7 from the floor fixture's request.
        waitSent("POST /api/service-requests/7/done")
    }

    @Test fun job10OccupyAndReleaseATable() {
        launch(signedIn = true)
        waitFor("Mese (2)")
        click("Mese (2)")
        // Ocupă must act on U1, the free table in the floor fixture, and Eliberează on U2, the
        // occupied one.
        click("Ocupă")
        waitSent("POST /api/tables/U1/occupy")
        click("Eliberează")
        waitSent("POST /api/tables/U2/release")
    }

    @Test fun job11and12OpenATablesDayMoveTheDateBookAndClose() {
        launch(signedIn = true)
        waitFor("Mese (2)")
        click("Mese (2)")
        click("M1")
        // This is the taken 19:00 slot's guest line, built from the day fixture.
        waitFor("Ana Pop · 4 persoane · 19:00-21:00 · 0722 · Confirmată")
        click("Ziua următoare")
        // The day request carries the next date as a query. The reply is still U1's fixture
        // because the key ignores the query.
        waitSent("GET /api/tables/U1/day?date=${today.plusDays(1)}")
        click("Ziua precedentă")
        // Booking is answered with a 422 first, so the field error can be checked.
        replies["POST /api/reservations"] = 422 to """{"errors":{"customer_name":["Numele este obligatoriu."]}}"""
        click("12:00 - 13:00 · liber")
        click("Rezervă 12:00 - 13:00")
        waitFor("Numele este obligatoriu.")
        // Removing the entry makes the next booking get the default 200 reply.
        replies.remove("POST /api/reservations")
        rule.onNodeWithText("Nume").performTextInput("Dan")
        click("Rezervă 12:00 - 13:00")
        waitFor("Rezervare salvată pentru M1.")
        val booking = sent.last { it.startsWith("POST /api/reservations") }
        // persons is 2 from the form default, table_id 1 comes from the day fixture's table id,
        // and date is today after moving forward and back.
        listOf(""""time":"12:00"""", """"customer_name":"Dan"""", """"persons":2""", """"table_id":1""", """"date":"$today"""")
            .forEach { assert(booking.contains(it)) { booking } }
        click("Închide")
        waitFor("Alerte (1)")
    }

    /**
     * Two loads of U1's day are held on a latch while the view model switches to U2, then
     * released; the shown day must stay U2.
     */
    @Test fun job11AnOlderLoadDoesNotReplaceTheDayOfTheTableOpenedSince() {
        val scenario = launch(signedIn = true)
        val mainLooper = shadowOf(Looper.getMainLooper())
        // The main looper is idled on each check, since the view model's main-thread work runs
        // only when the looper is idled.
        fun until(condition: () -> Boolean) = rule.waitUntil(10_000) { mainLooper.idle(); condition() }
        waitFor("Mese (2)")
        click("Mese (2)")
        // Every U1 day request blocks in the dispatcher until the latch opens.
        val held = CountDownLatch(1).also { holds["GET /api/tables/U1/day"] = it }
        click("M1")
        // Moves the main looper's clock 6 s so that a poll falls due.
        mainLooper.idleFor(Duration.ofSeconds(6))
        // the opening and the next poll both wait for M1's day
        until { sent.toList().count { it.startsWith("GET /api/tables/U1/day") } == 2 }
        // U2's day gets a reply with no hours, served without a hold.
        replies["GET /api/tables/U2/day"] = 200 to """{"date":"$today","table":{"ulid":"U2","name":"T1"},"hours":[]}"""
        // Using the same activity as owner returns the instance the screen uses.
        val viewModel = ViewModelProvider(scenario.get())[StaffViewModel::class.java]
        viewModel.closeTable()
        viewModel.openTable("U2")
        until { viewModel.state.value.tableDay?.ulid == "U2" }
        held.countDown()
        // Gives the released U1 replies time to arrive before checking that they did not replace
        // U2's day.
        Thread.sleep(500)
        mainLooper.idle()
        assertEquals("U2", viewModel.state.value.tableDay?.ulid)
    }

    @Test fun job13ChangeAReservationsStatus() {
        launch(signedIn = true)
        waitFor("Rezervări (1)")
        click("Rezervări (1)")
        waitFor("Ana Pop · 4 persoane · 0722")
        // The seat and cancel buttons are found by their symbols, and each sends a PATCH with the
        // new status.
        click("🪑")
        waitSent("PATCH /api/reservations/R1/status {\"status\":\"seated\"}")
        click("✕")
        waitSent("PATCH /api/reservations/R1/status {\"status\":\"cancelled\"}")
    }

    @Test fun job14MarkATableOrderDone() {
        launch(signedIn = true)
        waitFor("Comenzi (1)")
        click("Comenzi (1)")
        // Order lines render as quantity × name, with the comment in brackets.
        rule.onNodeWithText("• 2 × Ciorbă (fără ceapă)").assertExists()
        // Așezată must post done for order 5 from the floor fixture.
        click("Așezată")
        waitSent("POST /api/table-orders/5/done")
    }
}
