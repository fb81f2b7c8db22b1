// Stand-in for the app's backend, which can't be had here: a small HTTP server on 127.0.0.1 that
// answers the app's calls (GET categories, GET questions/{id}, POST update and promote with the
// form field "package") from one JSON data file, read again for every request, and serves the
// files beside it at /<file name>.
package backend

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder

/**
 * [port] 0 takes any free port; [url] is the base address to give the app.
 */
class Backend(private val dataFile: File, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/')
        val data = JsonParser().parse(dataFile.readText()).asJsonObject
        val answer: JsonElement? = when {
            path == "categories" -> categories(data)
            path.startsWith("questions/") -> questions(data, path.removePrefix("questions/"))
            path == "update" || path == "promote" -> data.getAsJsonObject(path)?.get(postedPackage(exchange))
            else -> return serveFile(exchange, path)
        }
        if (answer == null) {
            send(exchange, 404, "text/plain; charset=utf-8", "no $path for this package".toByteArray())
        } else {
            send(exchange, 200, "application/json; charset=utf-8", withImageUrls(answer).toString().toByteArray())
        }
    }

    /** Every base category, each child's qcount counted from the questions stored for it. */
    private fun categories(data: JsonObject): JsonArray {
        val categories = data.getAsJsonArray("categories").deepCopy()
        for (base in categories) {
            for (child in base.asJsonObject.getAsJsonArray("childs")) {
                val id = child.asJsonObject.get("id").asString
                child.asJsonObject.addProperty("qcount", questions(data, id).size().toString())
            }
        }
        return categories
    }

    private fun questions(data: JsonObject, categoryId: String): JsonArray =
        data.getAsJsonObject("questions")?.getAsJsonArray(categoryId) ?: JsonArray()

    private fun postedPackage(exchange: HttpExchange): String? {
        val form = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        return form.split('&').map { it.split('=', limit = 2) }
            .firstOrNull { URLDecoder.decode(it[0], "UTF-8") == "package" && it.size == 2 }
            ?.let { URLDecoder.decode(it[1], "UTF-8") }
    }

    /** An image field holding a bare file name becomes the address of that file here. */
    private fun withImageUrls(element: JsonElement): JsonElement {
        val copy = element.deepCopy()
        fun walk(e: JsonElement) {
            if (e.isJsonArray) e.asJsonArray.forEach { walk(it) }
            if (!e.isJsonObject) return
            for (entry in e.asJsonObject.entrySet()) {
                val value = entry.value
                if (entry.key.endsWith("image") && value.isJsonPrimitive && value.asString.isNotEmpty() && '/' !in value.asString) {
                    entry.setValue(JsonPrimitive(url + value.asString))
                } else {
                    walk(value)
                }
            }
        }
        walk(copy)
        return copy
    }

    private fun serveFile(exchange: HttpExchange, name: String) {
        val file = File(dataFile.absoluteFile.parentFile, name)
        if ('/' in name || !file.isFile) {
            send(exchange, 404, "text/plain; charset=utf-8", "no file $name".toByteArray())
        } else {
            send(exchange, 200, URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream", file.readBytes())
        }
    }

    private fun send(exchange: HttpExchange, status: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }
}
