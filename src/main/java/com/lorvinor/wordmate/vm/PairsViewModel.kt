/*
 * Keeps the user's pairs and a map of their statuses, keyed by pair id, in one state flow for the
 * UI to observe. load passes the id set by configure to fetchPairs and replaces both the list and
 * the statuses. refreshStatus, and the live job that startLive launches on each activity change,
 * replace only the statuses. Each action calls the service first, then reloads, removes the pair
 * locally, or applies an optimistic edit that is rolled back if the service throws AppError.
 */
package com.lorvinor.wordmate.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorvinor.wordmate.domain.AppError
import com.lorvinor.wordmate.domain.Invite
import com.lorvinor.wordmate.domain.InviteCode
import com.lorvinor.wordmate.domain.InvitePreview
import com.lorvinor.wordmate.domain.NotifyLevel
import com.lorvinor.wordmate.domain.PairStatus
import com.lorvinor.wordmate.domain.PairSummary
import com.lorvinor.wordmate.domain.PairType
import com.lorvinor.wordmate.domain.PairsService
import com.lorvinor.wordmate.domain.ShareLevel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Pairs list with per-pair status. Reads and writes go through [PairsService];
 * its activity changes drive the live status refresh.
 */
@HiltViewModel
class PairsViewModel @Inject constructor(
    private val service: PairsService
) : ViewModel() {

    /**
     * errorKey is set only when a load fails while no pairs are shown yet.
     */
    data class State(
        val pairs: List<PairSummary> = emptyList(),
        val statuses: Map<String, PairStatus> = emptyMap(),
        val loaded: Boolean = false,
        val errorKey: String? = null
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    var me: String = ""
        private set
    private var live: Job? = null

    fun configure(me: String) { this.me = me }
    fun status(pair: PairSummary): PairStatus? = _state.value.statuses[pair.id]

    suspend fun load() {
        try {
            val pairs = service.fetchPairs(me)
            // status is non-fatal
            val statuses = buildMap {
                // A failed status fetch gives an empty map, so the pair list still loads. If two
                // statuses share a pairId, the later one wins.
                runCatching { service.fetchStatus() }.getOrDefault(emptyList())
                    .forEach { put(it.pairId, it) }
            }
            _state.update {
                it.copy(pairs = pairs, statuses = statuses, loaded = true, errorKey = null)
            }
        } catch (e: AppError) {
            // Pairs already shown stay in place. For example, if the first load fails, pairs is
            // empty, so errorKey becomes e.messageKey. Exceptions other than AppError pass to the
            // caller.
            _state.update { it.copy(loaded = true, errorKey = if (it.pairs.isEmpty()) e.messageKey else null) }
        }
    }

    suspend fun refreshStatus() {
        // On any failure this returns early and leaves the previous statuses as they were.
        val statuses = runCatching { service.fetchStatus() }.getOrElse { return }
        _state.update { it.copy(statuses = statuses.associateBy(PairStatus::pairId)) }
    }

    /** Debounced live status refresh. Idempotent. */
    fun startLive() {
        // Once the flow ends or throws, the next startLive call starts it again.
        if (live?.isActive == true) return
        live = viewModelScope.launch {
            // runCatching swallows whatever ends the collection, including cancellation, so the
            // job simply completes.
            runCatching {
                service.activityChanges().collect {
                    // collect handles one emission at a time, so refreshes run at least 800 ms
                    // apart.
                    delay(800) // debounce bursts
                    refreshStatus()
                }
            }
        }
    }

    // ---- Actions; failures propagate to the caller. ----

    suspend fun createInvite(type: PairType): Invite = service.createInvite(type)

    suspend fun preview(code: String): InvitePreview =
        service.previewInvite(InviteCode.normalize(code))

    suspend fun accept(code: String) {
        service.acceptInvite(InviteCode.normalize(code))
        // If acceptInvite throws, the reload is skipped.
        load() // the new pair appears
    }

    suspend fun leave(pair: PairSummary) {
        service.leavePair(pair.id)
        // The pair is removed from the list locally without a reload, and its status entry stays
        // in the map.
        _state.update { s -> s.copy(pairs = s.pairs.filterNot { it.id == pair.id }) }
    }

    @Throws(AppError::class)
    suspend fun update(pair: PairSummary, share: ShareLevel? = null, notify: NotifyLevel? = null) {
        // optimistic, rollback on AppError
        val prev = _state.value.pairs
        _state.update { s ->
            s.copy(pairs = s.pairs.map {
                // A null argument keeps the current level. For example, update(pair, share = X)
                // changes only myShareLevel.
                if (it.id == pair.id) it.copy(
                    myShareLevel = share ?: it.myShareLevel,
                    myNotifyLevel = notify ?: it.myNotifyLevel
                ) else it
            })
        }
        try {
            service.updateSettings(pair.id, share, notify)
        } catch (e: AppError) {
            _state.update { it.copy(pairs = prev) }
            throw e
        }
    }
}
