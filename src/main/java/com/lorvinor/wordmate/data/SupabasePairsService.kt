/*
 * Implements PairsService on Supabase. Pair listings come from two PostgREST table selects, which
 * PairSummary.build combines in memory. Status, invites, leaving a pair and settings changes each
 * call a named database RPC with JSON object parameters. Every suspend method runs its request
 * inside mapErrors, while activityChanges returns a change flow for daily_activity from
 * client.tableChanges. The class keeps no state beyond the injected client.
 */
package com.lorvinor.wordmate.data

import com.lorvinor.wordmate.domain.Invite
import com.lorvinor.wordmate.domain.InvitePreview
import com.lorvinor.wordmate.domain.NotifyLevel
import com.lorvinor.wordmate.domain.PairRow
import com.lorvinor.wordmate.domain.PairStatus
import com.lorvinor.wordmate.domain.PairSummary
import com.lorvinor.wordmate.domain.PairType
import com.lorvinor.wordmate.domain.PairsService
import com.lorvinor.wordmate.domain.PartnerProfile
import com.lorvinor.wordmate.domain.ShareLevel

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns

import javax.inject.Inject

import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class SupabasePairsService @Inject constructor(
    private val client: SupabaseClient,
) : PairsService {

    override suspend fun fetchPairs(me: String): List<PairSummary> =
        mapErrors {
            // Only pairs whose status is "active" are selected. The embedded pair_settings
            // relation returns each pair's per-user settings rows in the same request.
            val pairs = client.postgrest.from("pairs")
                .select(
                    columns = Columns.raw(
                        "id, user_a, user_b, type, status, streak_current, streak_best, created_at, " +
                            "pair_settings(user_id, share_level, notify_level)",
                    ),
                ) { filter { eq("status", "active") } }
                .decodeList<PairRow>()
            // Returning early skips the profiles query, which would otherwise be sent with an
            // empty id list.
            if (pairs.isEmpty()) return@mapErrors emptyList()

            // Partner ids come from partnerId(me) on each row, so one query loads every partner
            // profile together with its user_languages rows.
            val partners = client.postgrest.from("profiles")
                .select(
                    columns = Columns.raw(
                        "id, display_name, native_lang, timezone, user_languages(lang, is_active)",
                    ),
                ) { filter { isIn("id", pairs.map { it.partnerId(me) }) } }
                .decodeList<PartnerProfile>()

            PairSummary.build(me, pairs, partners)
        }

    override suspend fun fetchStatus(): List<PairStatus> =
        mapErrors { client.postgrest.rpc("pairs_status").decodeList<PairStatus>() }

    override fun activityChanges(): Flow<Unit> =
        client.tableChanges("daily_activity")

    override suspend fun createInvite(type: PairType): Invite =
        mapErrors {
            client.postgrest.rpc(
                "create_invite",
                buildJsonObject {
                    // The enum constant's name is sent lowercased as p_type.
                    put("p_type", type.name.lowercase())
                },
            ).decodeAs<Invite>()
        }

    override suspend fun previewInvite(code: String): InvitePreview =
        mapErrors {
            client.postgrest.rpc(
                "preview_invite",
                buildJsonObject {
                    put("p_code", code)
                },
            ).decodeAs<InvitePreview>()
        }

    /**
     * The RPC result is discarded, so only failures reach the caller, through mapErrors.
     */
    override suspend fun acceptInvite(code: String) {
        mapErrors {
            client.postgrest.rpc(
                "accept_invite",
                buildJsonObject {
                    put("p_code", code)
                },
            )
        }
    }

    /**
     * As in acceptInvite, nothing is decoded from the response.
     */
    override suspend fun leavePair(id: String) {
        mapErrors {
            client.postgrest.rpc(
                "leave_pair",
                buildJsonObject {
                    put("p_pair_id", id)
                },
            )
        }
    }

    override suspend fun updateSettings(pairId: String, share: ShareLevel?, notify: NotifyLevel?) {
        mapErrors {
            client.postgrest.rpc(
                "update_pair_settings",
                buildJsonObject {
                    put("p_pair_id", pairId)
                    // A null share or notify level is written as a JSON null value, so both keys
                    // are sent on every call.
                    put("p_share_level", share?.wire)
                    put("p_notify_level", notify?.wire)
                },
            )
        }
    }
}
