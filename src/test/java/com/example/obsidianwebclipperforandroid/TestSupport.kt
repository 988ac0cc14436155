package com.example.obsidianwebclipperforandroid

import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpServer
import org.robolectric.Shadows.shadowOf
import stubs.LocalDocumentsProvider
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration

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

/** Lets posted work, layout passes and animations run on the main looper. */
fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

/** Drags the row at [from] by its handle onto the row at [to], as a finger does, and lets go. */
fun drag(list: RecyclerView, from: Int, to: Int) {
    settle()
    val row = list.findViewHolderForAdapterPosition(from)!!.itemView
    val handle = row.findViewById<View>(R.id.dragHandle)
    val x = row.left + handle.left + handle.width / 2f
    val y = row.top + handle.top + handle.height / 2f
    // A finger goes a little past the target row's edge.
    val endY = y + (list.findViewHolderForAdapterPosition(to)!!.itemView.top - row.top) * 1.25f
    fun touch(action: Int, atY: Float) {
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, atY, 0))
        // Lays out the moved rows as the next frame would. The looper stays still while the finger
        // is down, since ItemTouchHelper's edge scroll reposts itself at the same moment.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(list.height, View.MeasureSpec.EXACTLY))
        list.layout(list.left, list.top, list.right, list.bottom)
    }
    touch(MotionEvent.ACTION_DOWN, y)
    for (step in 1..10) touch(MotionEvent.ACTION_MOVE, y + (endY - y) * step / 10)
    touch(MotionEvent.ACTION_UP, endY)
    settle()
}
