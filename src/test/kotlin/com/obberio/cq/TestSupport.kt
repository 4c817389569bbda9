package com.obberio.cq

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/** Where .ci/run (scripts/murmur.sh) started murmurd: a plain server and one with a password. */
object TestServers {
    val mumbleHost: String = System.getProperty("cq.mumble.host", "127.0.0.1")
    val mumblePort: Int = System.getProperty("cq.mumble.port", "64738").toInt()
    val passwordPort: Int = System.getProperty("cq.mumble.passwordPort", "64739").toInt()
    val serverPassword: String = System.getProperty("cq.mumble.password", "sekrit")
}

/**
 * A directory stand-in on loopback: serves each given path (e.g. "/servers", "/update") with its
 * body, and 404 for anything else. Returns the base address to store as the directory setting.
 */
class DirectoryStandIn(private val files: Map<String, ByteArray>) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = files[exchange.requestURI.path]
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { out -> body?.let { out.write(it) } }
        }
        start()
    }
    val address: String = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)
}
