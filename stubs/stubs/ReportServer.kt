/*
 * Stand-in for the crash-report server, which can't be had here. It takes error.php's version and
 * error parameters, appends each report to the file it was given and answers "ok". Runs reach it
 * through the JVM's proxy setting (http.proxyHost and http.proxyPort at 127.0.0.1).
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder

class ReportServer(private val reports: File) {
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        server.createContext("/") { exchange ->
            val uri = URI(exchange.requestURI.toString())
            val answer = if (uri.path.endsWith("/error.php")) {
                val parameters = uri.rawQuery.orEmpty().split('&').filter { '=' in it }
                    .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "utf-8") }
                reports.appendText("version ${parameters["version"]}\n${parameters["error"]}\n")
                "ok"
            } else "unknown"
            val body = answer.toByteArray()
            exchange.sendResponseHeaders(if (answer == "ok") 200 else 404, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    /** Points the JVM's HTTP proxy at this server. */
    fun useAsProxy(): ReportServer {
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.address.port.toString())
        return this
    }

    fun stop() {
        server.stop(0)
    }
}
