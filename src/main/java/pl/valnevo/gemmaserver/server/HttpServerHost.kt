/*
 * Starts and stops one embedded Ktor CIO server that listens on all interfaces at the configured
 * port and serves llmModule.
 */
package pl.valnevo.gemmaserver.server

import io.ktor.server.cio.CIO
import io.ktor.server.cio.CIOApplicationEngine
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer

/** Owns the Ktor CIO engine lifecycle. */
class HttpServerHost(private val deps: ServerDeps) {

    private var server: EmbeddedServer<CIOApplicationEngine, CIOApplicationEngine.Configuration>? = null

    fun start() {
        // Calls to start are ignored while a server is already running.
        if (server != null) return
        val s = embeddedServer(CIO, port = deps.settings().port, host = "0.0.0.0") {
            llmModule(deps)
        }
        s.start(wait = false)
        server = s
    }

    fun stop() {
        // Clearing the field after stop lets start launch a fresh server.
        server?.stop(gracePeriodMillis = 500, timeoutMillis = 1500)
        server = null
    }
}
