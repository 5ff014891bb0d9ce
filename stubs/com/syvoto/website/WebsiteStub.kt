// Stand-in for the hostel website, a server of the app's maker that can't be had here. It serves the
// one call that the app's own code makes of it, GET /download-app/version, for the latest release it
// is given, on a plain JDK HTTP server on 127.0.0.1 and a free port. Inside this JVM, the site's
// https URLs are routed to it, so the app keeps its own URLs.
package com.syvoto.website

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import org.json.JSONObject

object WebsiteStub {

    private const val HOST = "campus-lodge.example"

    /** The latest release's version; set by a test, or with -Dwebsite.version for a run. */
    @Volatile
    var version: String = System.getProperty("website.version", "1.0")

    /** The latest release's notes; set by a test, or with -Dwebsite.notes for a run. */
    @Volatile
    var releaseNotes: String = System.getProperty("website.notes", "")

    private val loopback = InetAddress.getLoopbackAddress()

    private val server: HttpServer =
        HttpServer.create(InetSocketAddress(loopback, 0), 0).apply {
            // Answers the same for any method and any path under this prefix; nothing here serves
            // the download_url it hands out, so that URL gets this server's 404.
            createContext("/download-app/version") { exchange ->
                val body =
                    JSONObject()
                        .put("success", true)
                        .put("version", version)
                        .put("release_notes", releaseNotes)
                        .put("download_url", "$origin/download-app/file")
                        .toString()
                        .toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }

    val origin: String = "http://${loopback.hostAddress}:${server.address.port}"

    // Made before the factory below is installed, so it keeps the JDK's own https handler for
    // every other host.
    private val jdkHttps = URL("https://$HOST/")

    init {
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") {
                null
            } else {
                object : URLStreamHandler() {
                    override fun openConnection(url: URL): URLConnection =
                        if (url.host == HOST) URL(origin + url.file).openConnection()
                        else URL(jdkHttps, url.toString()).openConnection()
                }
            }
        }
    }
}
