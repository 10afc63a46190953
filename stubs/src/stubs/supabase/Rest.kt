// Part of the stand-in for the app's Supabase backend: the PostgREST subset (/rest/v1) that the
// data layer uses — selects with aliases, FK-hinted embeds and counts, eq/neq/in/is/gt/lt filters
// (also on embedded tables), order, insert, update and delete — over the in-memory tables.
package stubs.supabase

import io.ktor.http.Parameters
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

class Rest(private val server: StubServer) {
    private val store get() = server.store

    /** One item of a `select=` list: a column (or `*`), or an embedded table with its own items. */
    private class Item(val alias: String?, val name: String, val hint: String?, val children: List<Item>?) {
        val key get() = alias ?: name
    }

    private class Filter(val path: List<String>, val column: String, val op: String, val value: String)

    private class Query(params: Parameters) {
        val select: List<Item> = parseSelect(params["select"] ?: "*")
        val order: String? = params["order"]
        val filters: List<Filter> = params.entries().filter { it.key !in RESERVED }.flatMap { (key, values) ->
            values.map { value ->
                val names = key.split(".")
                val op = value.substringBefore(".")
                // Only these eight operators parse. Operators such as like, ilike and fts,
                // not.-negation, and or=/and= groups all fail here with PGRST100, though PostgREST
                // accepts them.
                if (op !in OPERATORS) throw ApiError(400, pgError("PGRST100", "\"failed to parse filter ($value)\""))
                Filter(names.dropLast(1), names.last(), op, value.substringAfter("."))
            }
        }
    }

    fun select(table: String, params: Parameters, uid: String?): JsonArray {
        val query = Query(params)
        val rows = matching(table, query, emptyList(), uid)
        return JsonArray(sorted(table, rows, query.order).map { render(table, it, query.select, emptyList(), query, uid) })
    }

    fun insert(table: String, params: Parameters, body: JsonElement, uid: String?): JsonArray {
        val objects = if (body is JsonArray) body.map { it.jsonObject } else listOf(body.jsonObject)
        val columns = params["columns"]?.split(",")
        // Each object is stored as soon as it passes its checks. If a later object in the array
        // fails, the earlier ones stay inserted, whereas PostgREST runs the whole request in one
        // transaction and keeps none of them.
        val inserted = objects.map { values ->
            val given = values.filterKeys { columns == null || it in columns }.mapValues { (column, value) -> columnValue(table, column, value) }
            store.insert(table, newRow(table, given, uid))
        }
        return written(table, inserted, params, uid)
    }

    fun update(table: String, params: Parameters, body: JsonObject, uid: String?): JsonArray {
        val changes = body.map { (column, value) -> column to columnValue(table, column, value) }
        val rows = matching(table, Query(params), emptyList(), uid)
        if (rows.isNotEmpty()) writable(table, uid)
        for ((column, value) in changes) {
            if (column == "user_id" && value != uid || column == "id") throw rlsError(table)
        }
        rows.forEach { store.update(table, it, *changes.toTypedArray()) }
        return written(table, rows, params, uid)
    }

    fun delete(table: String, params: Parameters, uid: String?): JsonArray {
        val rows = matching(table, Query(params), emptyList(), uid)
        if (rows.isNotEmpty()) writable(table, uid)
        store.delete(table) { row -> rows.any { it === row } }
        return written(table, rows, params, uid)
    }

    /** POST /rpc/<name>: the function's answer, or null for the ones that return nothing. */
    fun rpc(name: String, uid: String?, params: JsonObject): JsonElement? {
        val function = RPCS[name]
            ?: throw ApiError(404, pgError("PGRST202", "Could not find the function public.$name in the schema cache"))
        val caller = uid ?: fail("not_authenticated")
        return toJson(store.function(caller, Params(params))).takeUnless { it is JsonNull }
    }

    // ---- rows ----

    /** Rows of [table] that [uid] may see and that pass the filters aimed at [path]. */
    private fun matching(table: String, query: Query, path: List<String>, uid: String?): List<Row> {
        val filters = query.filters.filter { it.path == path }
        filters.forEach { column(table, it.column) }
        return store.rows(table).filter { row -> store.visible(table, row, uid) && filters.all { it.matches(row) } }
    }

    private fun render(table: String, row: Row, items: List<Item>, path: List<String>, query: Query, uid: String?): JsonObject {
        val out = linkedMapOf<String, JsonElement>()
        for (item in items) {
            val children = item.children
            when {
                children != null -> out[item.key] = embed(table, row, item, children, path + item.key, query, uid)
                item.name == "*" -> COLUMNS.getValue(table).forEach { out[it] = toJson(row[it]) }
                else -> out[item.key] = toJson(row[column(table, item.name)])
            }
        }
        return JsonObject(out)
    }

    /** An embedded table: an object (or null) along a many-to-one key, an array along a one-to-many. */
    private fun embed(
        table: String, row: Row, item: Item, children: List<Item>, path: List<String>, query: Query, uid: String?,
    ): JsonElement {
        val target = item.name
        if (target !in COLUMNS) throw noRelation(table, target)
        // A hint is matched only against a key's name or column. So !inner or !left gives PGRST200
        // here, while PostgREST reads them as join modifiers.
        val keys = FOREIGN_KEYS.filter {
            (it.table == table && it.target == target || it.table == target && it.target == table) &&
                (item.hint == null || item.hint == it.name || item.hint == it.column)
        }
        if (keys.isEmpty()) throw noRelation(table, target)
        if (keys.size > 1) {
            throw ApiError(300, pgError("PGRST201", "Could not embed because more than one relationship was found for '$table' and '$target'"))
        }
        val key = keys.single()
        val candidates = matching(target, query, path, uid)
        if (key.table == table) {
            val parent = candidates.firstOrNull { it["id"] == row[key.column] } ?: return JsonNull
            return render(target, parent, children, path, query, uid)
        }
        val rows = candidates.filter { it[key.column] == row["id"] }
        if (children.size == 1 && children[0].name == "count" && children[0].children == null && "count" !in COLUMNS.getValue(target)) {
            return JsonArray(listOf(obj("count" to rows.size)))
        }
        return JsonArray(rows.map { render(target, it, children, path, query, uid) })
    }

    private fun sorted(table: String, rows: List<Row>, order: String?): List<Row> {
        if (order == null) return rows
        val comparators = order.split(",").map { term ->
            val parts = term.split(".")
            val column = column(table, parts[0])
            val descending = "desc" in parts
            val nullsFirst = if ("nullsfirst" in parts) true else if ("nullslast" in parts) false else descending
            Comparator<Row> { a, b ->
                val x = a[column] as Comparable<Any>?
                val y = b[column] as Comparable<Any>?
                when {
                    x == null && y == null -> 0
                    x == null -> if (nullsFirst) -1 else 1
                    y == null -> if (nullsFirst) 1 else -1
                    else -> if (descending) y.compareTo(x) else x.compareTo(y)
                }
            }
        }
        return rows.sortedWith { a, b -> comparators.asSequence().map { it.compare(a, b) }.firstOrNull { it != 0 } ?: 0 }
    }

    private fun written(table: String, rows: List<Row>, params: Parameters, uid: String?): JsonArray {
        val items = parseSelect(params["select"] ?: "*")
        return JsonArray(rows.map { render(table, it, items, emptyList(), Query(Parameters.Empty), uid) })
    }

    // ---- writes: only user_words takes writes over REST (each user's own cards) ----

    private fun writable(table: String, uid: String?) {
        if (table != "user_words" || uid == null) throw rlsError(table)
    }

    private fun newRow(table: String, given: Map<String, Any?>, uid: String?): Row {
        writable(table, uid)
        val termId = given["term_id"] as? String
            ?: throw ApiError(400, pgError("23502", "null value in column \"term_id\" of relation \"user_words\" violates not-null constraint"))
        if (given["user_id"] != null && given["user_id"] != uid) throw rlsError(table)
        if (store.byId("terms", termId) == null) {
            throw ApiError(409, pgError("23503", "insert or update on table \"user_words\" violates foreign key constraint \"user_words_term_id_fkey\"",
                "Key (term_id)=($termId) is not present in table \"terms\"."))
        }
        if (store.userWord(uid!!, termId) != null) {
            throw ApiError(409, pgError("23505", "duplicate key value violates unique constraint \"user_words_user_id_term_id_key\"",
                "Key (user_id, term_id)=($uid, $termId) already exists."))
        }
        return store.newUserWord(uid, termId, given["source"] as? String ?: "self").apply { putAll(given) }
    }

    /** A JSON value as the column stores it: timestamps as instants, FSRS weights as doubles. */
    private fun columnValue(table: String, column: String, value: JsonElement): Any? {
        column(table, column)
        val plain = fromJson(value)
        return when {
            plain == null -> null
            column.endsWith("_at") || column == "due" || column == "last_review" || column == "reviewed_at" ->
                runCatching { parseInstant(plain.toString()) }.getOrElse {
                    throw ApiError(400, pgError("22007", "invalid input syntax for type timestamp with time zone: \"$plain\""))
                }
            column == "stability" || column == "difficulty" -> (plain as Number).toDouble()
            else -> plain
        }
    }

    private fun column(table: String, name: String): String {
        if (name !in COLUMNS.getValue(table)) throw ApiError(400, pgError("42703", "column $table.$name does not exist"))
        return name
    }

    private fun rlsError(table: String) =
        ApiError(403, pgError("42501", "new row violates row-level security policy for table \"$table\""))

    private fun noRelation(table: String, target: String) =
        ApiError(400, pgError("PGRST200", "Could not find a relationship between '$table' and '$target' in the schema cache"))

    private fun Filter.matches(row: Row): Boolean {
        val actual = row[column]
        // Filters compare the column's text form with the raw value. So eq.2.0 misses a stored 2.0
        // (printed as 2), and a timestamp written with +00:00 misses one printed with Z. gt and lt
        // on text use Kotlin string order, whereas Postgres compares typed values and uses the
        // column's collation for text.
        val text = actual?.let { if (it is Double && it % 1.0 == 0.0) it.toLong().toString() else it.toString() }
        return when (op) {
            "eq" -> text == value
            "neq" -> text != null && text != value
            "in" -> text in parseList(value)
            "is" -> when (value) {
                "null" -> actual == null
                "true" -> actual == true
                "false" -> actual == false
                else -> false
            }
            else -> {
                if (text == null) return false
                val order = if (actual is Number) actual.toDouble().compareTo(value.toDouble()) else text.compareTo(value)
                when (op) {
                    "gt" -> order > 0
                    "gte" -> order >= 0
                    "lt" -> order < 0
                    else -> order <= 0
                }
            }
        }
    }

    private companion object {
        /**
         * limit and offset are kept out of the filters but never applied, so every matching row is
         * returned; PostgREST pages the result by them.
         */
        val RESERVED = setOf("select", "order", "limit", "offset", "columns", "on_conflict", "apikey")
        val OPERATORS = setOf("eq", "neq", "in", "is", "gt", "gte", "lt", "lte")

        /** `(a,"b,c",d)` -> [a, b,c, d]. */
        fun parseList(value: String): List<String> {
            val inner = value.removePrefix("(").removeSuffix(")")
            if (inner.isEmpty()) return emptyList()
            val out = mutableListOf<String>()
            val current = StringBuilder()
            var quoted = false
            var index = 0
            while (index < inner.length) {
                val c = inner[index]
                when {
                    c == '\\' && quoted && index + 1 < inner.length -> current.append(inner[++index])
                    c == '"' -> quoted = !quoted
                    c == ',' && !quoted -> { out += current.toString(); current.clear() }
                    else -> current.append(c)
                }
                index++
            }
            out += current.toString()
            return out
        }

        /** `id,term:terms!fk(id,glosses(*))` -> items; whitespace is ignored. */
        fun parseSelect(text: String): List<Item> = splitTop(text.filterNot(Char::isWhitespace)).map { part ->
            val open = part.indexOf('(')
            val head = if (open < 0) part else part.substring(0, open)
            // A cast such as id::text splits at its first colon into alias id and column :text. It
            // then fails as a missing column once a row is rendered, where PostgREST would apply
            // the cast.
            val alias = head.substringBefore(":", "").ifEmpty { null }
            val name = head.substringAfter(":")
            val children = if (open < 0) null else parseSelect(part.substring(open + 1, part.lastIndexOf(')')))
            Item(alias, name.substringBefore("!"), name.substringAfter("!", "").ifEmpty { null }, children)
        }

        private fun splitTop(text: String): List<String> {
            val parts = mutableListOf<String>()
            var depth = 0
            var start = 0
            text.forEachIndexed { index, c ->
                when (c) {
                    '(' -> depth++
                    ')' -> depth--
                    ',' -> if (depth == 0) { parts += text.substring(start, index); start = index + 1 }
                }
            }
            parts += text.substring(start)
            return parts.filter { it.isNotEmpty() }
        }
    }
}
