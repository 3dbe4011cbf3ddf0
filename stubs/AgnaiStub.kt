// A stand-in for the agnai web app, not agnai: it serves the pages ChatConnector drives and
// answers each message with "<name> heard: <message>" in place of agnai's AI.
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

class AgnaiStub(port: Int, names: List<String>) {
    val characters = names.associateBy { UUID.randomUUID().toString() }
    // Chat id to its character's name and its messages as HTML.
    val chats = HashMap<String, Pair<String, ArrayList<String>>>()
    val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        server.createContext("/") { handle(it) }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.split("/")
        val post = exchange.requestMethod == "POST"
        val character = characters[path.getOrNull(2)]
        val chat = chats[path.last()]
        val body = when {
            path.size < 3 -> "agnai stand-in"
            path[2] == "list" -> characters.entries.joinToString("") {
                "<a href=\"/character/${it.key}/chats\"><span class=\"font-bold\">${escape(it.value)}</span></a>"
            }
            character != null && path.getOrNull(3) == "chats" -> if (post) {
                val id = UUID.randomUUID().toString()
                chats[id] = character to ArrayList()
                return redirect(exchange, id)
            } else "<button onclick=\"f.hidden=false\">Chat</button><form id=f hidden method=post><input name=name><button>Create</button></form>"
            path[1] == "chat" && chat != null -> if (post) {
                val text = URLDecoder.decode(exchange.requestBody.reader().readText().substringAfter("text="), "UTF-8")
                chat.second.add("<div class=rendered-markdown data-user-message=true>${escape(text)}</div>")
                // The reply is stored during the same POST as the message, so the next page load
                // already holds it and never shows the .dot-flashing element ChatConnector waits
                // out, unlike agnai, whose AI reply takes time to arrive.
                chat.second.add("<div class=rendered-markdown data-bot-message=true>${escape("${chat.first} heard: $text")}</div>")
                return redirect(exchange, path[2])
            } else chat.second.joinToString("") + "<form method=post><textarea name=text onkeydown=\"if(event.key=='Enter'){event.preventDefault();form.submit()}\"></textarea></form>"
            else -> null
        }
        val bytes = "<html><body>${body ?: "not found"}</body></html>".toByteArray()
        exchange.sendResponseHeaders(if (body == null) 404 else 200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun redirect(exchange: HttpExchange, chatID: String) {
        exchange.responseHeaders.add("Location", "/chat/$chatID")
        exchange.sendResponseHeaders(303, -1)
        exchange.close()
    }

    private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;")
}

// Runs the stand-in alone: <port> <character name>...
fun main(args: Array<String>) {
    AgnaiStub(args[0].toInt(), args.drop(1))
    println("agnai stand-in at http://127.0.0.1:${args[0]}/")
}
