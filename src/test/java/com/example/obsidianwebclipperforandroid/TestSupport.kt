package com.example.obsidianwebclipperforandroid

import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import com.sun.net.httpserver.HttpServer
import org.robolectric.Shadows.shadowOf
import stubs.LocalDocumentsProvider
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

/** Serves [html] on this machine's loopback address at a free port and returns the page's URL. */
fun servePage(html: String): String {
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    server.createContext("/") { exchange ->
        val body = html.toByteArray()
        exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
    server.start()
    return "http://${server.address.address.hostAddress}:${server.address.port}/page"
}

/** A folder below [root] as the system's folder picker hands it over: a tree URI of the stub provider. */
fun treeUri(root: File, name: String): Uri {
    File(root, name).mkdirs()
    return DocumentsContract.buildTreeDocumentUri(LocalDocumentsProvider.AUTHORITY, "primary:$name")
}

/** Runs the main looper until [done], while work on other threads (fetches, writes) goes on. */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
