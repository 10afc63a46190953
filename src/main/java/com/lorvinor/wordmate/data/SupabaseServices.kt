package com.lorvinor.wordmate.data

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime
import java.util.UUID
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

// Emits Unit whenever any row of the given public table changes.
fun SupabaseClient.tableChanges(table: String): Flow<Unit> = callbackFlow {
    // A random suffix gives each collection its own channel, so two watchers of one table never
    // remove each other's channel.
    val channelId = table + "-" + UUID.randomUUID()
    val channel = realtime.channel(channelId)
    val events = channel.postgresChangeFlow<PostgresAction>(schema = "public") {
        this.table = table
    }
    val collector = launch {
        events.collect {
            trySend(Unit)
        }
    }

    // Subscribe only after postgresChangeFlow is registered.
    channel.subscribe()
    awaitClose {
        collector.cancel()
        // removeChannel suspends and the awaitClose block cannot, so the removal runs in its own
        // coroutine. This scope is already cancelled when the collector stops, so the removal
        // must not be its child.
        launch(NonCancellable) {
            realtime.removeChannel(channel)
        }
    }
}

val json = Json { ignoreUnknownKeys = true }
