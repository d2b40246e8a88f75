/*
 * Runs a foreground service that polls the server every five seconds while a token is stored,
 * passes each pass's requests, reservations and orders through AlertGate, and sounds the one alert
 * it returns. The first start command launches a single coroutine loop, and onDestroy cancels its
 * scope to end it. Token and address are read again on every pass, so signing out or changing the
 * address takes effect on the next pass.
 */
package com.example.rezervmasa

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.example.rezervmasa.data.AlertGate
import com.example.rezervmasa.data.RezervApi
import com.example.rezervmasa.data.SessionStore
import com.example.rezervmasa.ui.AlertSound
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Background watch: while the staff are signed in, polls the floor and the reservations and
 * announces what is new, also when the app is not on screen. Stops itself without a token.
 */
class AlertWatchService : Service() {
    /**
     * The IO dispatcher is used because the loop does network work, and the SupervisorJob keeps
     * one failing child from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * onStartCommand runs again on every start call, but only the first call launches watch(), so
     * a single polling loop ever exists.
     */
    private var started = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This runs on every start command, because a service started through
        // startForegroundService must enter the foreground promptly.
        startForeground(1, AlertSound.notification(this, "Urmăresc alertele noi."))
        if (!started) {
            started = true
            scope.launch { watch() }
        }
        return START_STICKY
    }

    private suspend fun watch() {
        val session = SessionStore(this)
        val api = RezervApi()
        val gate = AlertGate(this)
        while (scope.isActive) {
            val token = session.getToken()
            if (token.isNullOrBlank()) {
                stopSelf()
                return
            }
            try {
                val url = session.getBaseUrl()
                val floor = api.floor(url, token)
                // Both lists are fetched on each pass, and takeFresh records all of them as seen
                // but yields at most one alert, so several new items in one pass produce a single
                // sound.
                val fresh = gate.takeFresh(floor.requests, api.reservations(url, token), floor.orders)
                if (fresh != null) AlertSound.play(this, fresh.kind, fresh.message)
            } catch (e: Exception) {
                // fără legătură: încercăm din nou la următorul pas
            }
            // The wait also follows failed passes, so an unreachable server is retried every 5 s.
            // Cancelling the scope ends the loop at this suspension.
            delay(5_000)
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        fun start(context: Context) {
            context.startForegroundService(Intent(context, AlertWatchService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, AlertWatchService::class.java))
        }
    }
}
