/*
 * Implements the voice-note operations by calling named Postgres functions through Supabase's
 * PostgREST client, and by writing and reading audio in the "voice" storage bucket. upload stores
 * raw bytes at a path the caller chooses. send, react, seenResult and delete only pass ids and
 * values to their server functions, and inbox and wordVoices decode the rows those functions
 * return. download fetches stored audio back through a short-lived signed URL. Every call runs
 * inside mapErrors.
 */
package com.lorvinor.wordmate.data

import com.lorvinor.wordmate.domain.VoiceInboxItem
import com.lorvinor.wordmate.domain.VoiceKind
import com.lorvinor.wordmate.domain.VoiceService
import com.lorvinor.wordmate.domain.VoiceVerdict
import com.lorvinor.wordmate.domain.WordVoice

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.storage.storage
import io.ktor.http.ContentType

import java.net.URL

import javax.inject.Inject

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** VoiceService backed by Supabase RPCs plus a "voice" object bucket. */
class SupabaseVoiceService @Inject constructor(
    private val client: SupabaseClient,
) : VoiceService {

    override suspend fun consent() {
        mapErrors {
            client.postgrest.rpc("consent_voice")
        }
    }

    override suspend fun upload(data: ByteArray, path: String) {
        mapErrors {
            client.storage.from("voice").upload(path, data) {
                // The content type is always set to audio/mp4, whatever bytes are passed in.
                contentType = ContentType.parse("audio/mp4")
            }
        }
    }

    override suspend fun send(
        id: String, pairId: String, termId: String, kind: VoiceKind,
        durationMs: Int, parentId: String?, shareId: String?, message: String?,
    ) {
        mapErrors {
            client.postgrest.rpc(
                function = "send_voice",
                parameters = buildJsonObject {
                    put("p_id", id)
                    put("p_pair_id", pairId)
                    put("p_term_id", termId)
                    // The kind is sent as its value string, not as the enum constant's name.
                    put("p_kind", kind.value)
                    put("p_duration_ms", durationMs)
                    // A null parentId, shareId or message is written as an explicit JSON null, so
                    // the server function still receives every parameter.
                    put("p_parent_id", parentId)
                    put("p_share_id", shareId)
                    put("p_message", message)
                },
            )
        }
    }

    override suspend fun react(id: String, verdict: VoiceVerdict) {
        mapErrors {
            client.postgrest.rpc("react_voice", buildJsonObject {
                put("p_id", id)
                put("p_verdict", verdict.value)
            })
        }
    }

    override suspend fun seenResult(id: String) {
        mapErrors {
            client.postgrest.rpc("seen_voice_result", buildJsonObject { put("p_id", id) })
        }
    }

    override suspend fun delete(id: String) {
        mapErrors {
            client.postgrest.rpc("delete_voice", buildJsonObject { put("p_id", id) })
        }
    }

    /**
     * decodeList takes its element type from the declared return type, so the rows must match the
     * fields of VoiceInboxItem.
     */
    override suspend fun inbox(explainLang: String): List<VoiceInboxItem> = mapErrors {
        client.postgrest.rpc("voice_inbox", buildJsonObject {
            put("p_explain_lang", explainLang)
        }).decodeList()
    }

    override suspend fun wordVoices(termId: String): List<WordVoice> = mapErrors {
        client.postgrest.rpc("word_voices", buildJsonObject {
            put("p_term_id", termId)
        }).decodeList()
    }

    override suspend fun download(path: String): ByteArray = mapErrors {
        // The signed URL expires after 60 seconds, so the read below has to start within that
        // window.
        val url = client.storage.from("voice").createSignedUrl(path, 60.toDuration(DurationUnit.SECONDS))
        // URL.readBytes blocks and holds the whole file in memory, which is why it runs on the IO
        // dispatcher.
        withContext(Dispatchers.IO) { URL(url).readBytes() }
    }
}
