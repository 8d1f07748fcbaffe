/*
 * Small HTTP helpers shared by the stand-in servers in this folder (FleetStubServer,
 * PhotonStubServer); not part of the app. Only used by tests and for manual runs.
 */
package com.oblelia.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Great-circle distance in metres between two WGS84 points (haversine, mean earth radius). */
internal fun haversineMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    val a = sin(dLat / 2) * sin(dLat / 2) +
        cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
    return 2 * 6_371_000.0 * asin(sqrt(a.coerceIn(0.0, 1.0)))
}

/** Query parameters of the request, URL-decoded as UTF-8; the first value of a repeated name wins. */
internal fun HttpExchange.queryParams(): Map<String, String> {
    val raw = requestURI.rawQuery ?: return emptyMap()
    val out = LinkedHashMap<String, String>()
    for (pair in raw.split('&')) {
        if (pair.isEmpty()) continue
        val i = pair.indexOf('=')
        val k = URLDecoder.decode(if (i < 0) pair else pair.substring(0, i), Charsets.UTF_8)
        val v = if (i < 0) "" else URLDecoder.decode(pair.substring(i + 1), Charsets.UTF_8)
        out.putIfAbsent(k, v)
    }
    return out
}

/** Sends [body] with the given status and content type and closes the exchange. */
internal fun HttpExchange.send(status: Int, body: ByteArray, contentType: String) {
    responseHeaders.set("Content-Type", contentType)
    sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
    responseBody.use { if (body.isNotEmpty()) it.write(body) }
}

internal fun HttpExchange.sendJson(status: Int, text: String) =
    send(status, text.toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")

/** An HTTP server on the loopback address that hands every request to [handle]. */
abstract class LoopbackStubServer(port: Int) {
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** The bound port once started (stays readable after stop). */
    @Volatile var port: Int = port
        private set
    val baseUrl: String get() = "http://127.0.0.1:$port"

    protected abstract fun handle(ex: HttpExchange)

    fun start() {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        val ex = Executors.newCachedThreadPool()
        s.executor = ex
        s.createContext("/") { handle(it) }
        s.start()
        server = s; executor = ex; this.port = s.address.port
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null; executor = null
    }
}
