// Part of the stand-in for the app's Supabase backend: Realtime (/realtime/v1/websocket), the
// Phoenix protocol (vsn 1.0.0) subset that supabase-kt speaks — joins, heartbeats, token updates,
// leaves — and postgres_changes events for the rows each subscriber may see. Subscriptions with a
// row filter get no events (the app sets none).
package stubs.supabase

import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class Realtime(private val server: StubServer) {
    /** One `postgres_changes` entry of a join, with the id the server gave it. */
    internal class Subscription(val id: Int, val schema: String, val table: String?, val event: String, val filter: String?)

    internal class Topic(@Volatile var uid: String?, val subscriptions: List<Subscription>)

    /** One socket: frames to send, and its joined topics. */
    class Connection {
        val outgoing = Channel<String>(Channel.UNLIMITED)
        internal val topics = ConcurrentHashMap<String, Topic>()
    }

    private val connections = ConcurrentHashMap.newKeySet<Connection>()
    private val ids = AtomicInteger(1)

    init {
        server.store.onChange = ::publish
    }

    fun open(): Connection = Connection().also { connections += it }

    fun close(connection: Connection) {
        connections -= connection
        connection.outgoing.close()
    }

    fun closeAll() = connections.toList().forEach(::close)

    fun receive(connection: Connection, text: String) {
        val message = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
        val topic = message.text("topic") ?: return
        val ref = message.text("ref")
        val payload = message["payload"] as? JsonObject ?: JsonObject(emptyMap())
        when (message.text("event")) {
            "heartbeat" -> reply(connection, topic, ref, JsonObject(emptyMap()))
            "phx_join" -> {
                val config = payload["config"] as? JsonObject
                val subscriptions = (config?.get("postgres_changes") as? JsonArray).objects().map {
                    Subscription(ids.getAndIncrement(), it.text("schema") ?: "public", it.text("table"), it.text("event") ?: "*", it.text("filter"))
                }
                connection.topics[topic] = Topic(userOf(payload.text("access_token")), subscriptions)
                val changes = subscriptions.map {
                    obj("id" to it.id, "schema" to it.schema, "table" to it.table, "filter" to it.filter, "event" to it.event)
                }
                reply(connection, topic, ref, obj("postgres_changes" to changes))
            }
            "access_token" -> connection.topics[topic]?.uid = userOf(payload.text("access_token"))
            "phx_leave" -> {
                connection.topics.remove(topic)
                reply(connection, topic, ref, JsonObject(emptyMap()))
            }
        }
    }

    /** Sends a row change to every subscription of its table whose user may see the row. */
    private fun publish(change: Change) {
        val row = change.record ?: change.old ?: return
        // Every column is reported with the type "text" in this stub, unlike Supabase Realtime,
        // which gives each column its actual Postgres type.
        val columns = COLUMNS.getValue(change.table).map { obj("name" to it, "type" to "text") }
        for (connection in connections) {
            for ((name, topic) in connection.topics) {
                val matched = topic.subscriptions.filter {
                    it.schema == "public" && it.table == change.table && it.filter == null && (it.event == "*" || it.event == change.type)
                }
                if (matched.isEmpty() || !server.store.visible(change.table, row, topic.uid)) continue
                // commit_timestamp is the moment this stub publishes the change, whereas Supabase
                // Realtime sends the commit time of the transaction that made it.
                val data = obj(
                    "schema" to "public", "table" to change.table, "type" to change.type,
                    "commit_timestamp" to Instant.now(), "columns" to columns,
                    "record" to change.record?.let(server.store::rowJson), "old_record" to change.old?.let(server.store::rowJson),
                    "errors" to null,
                )
                send(connection, name, "postgres_changes", null, obj("ids" to matched.map { it.id }, "data" to data))
            }
        }
    }

    private fun userOf(token: String?): String? = token?.let { runCatching { server.auth.userOf(it) }.getOrNull() }

    private fun reply(connection: Connection, topic: String, ref: String?, response: JsonObject) =
        send(connection, topic, "phx_reply", ref, obj("status" to "ok", "response" to response))

    private fun send(connection: Connection, topic: String, event: String, ref: String?, payload: JsonObject) {
        connection.outgoing.trySend(obj("topic" to topic, "event" to event, "payload" to payload, "ref" to ref).toString())
    }
}
