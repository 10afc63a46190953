/*
 * Builds one user's display list of pairs by joining pair rows with partner profiles. Inactive
 * rows and rows whose partner has no loaded profile are dropped. Each side's settings are matched
 * by user id ignoring case, and a missing entry defaults to Summary sharing and All notifications.
 */
package com.lorvinor.wordmate.domain

/**
 * A renderable view of one active pair, joined from [PairRow] + [PartnerProfile].
 */
data class PairSummary(
    val id: String,
    val type: PairType,
    val partner: PartnerProfile,
    val streak: Int,
    val bestStreak: Int,
    val myShareLevel: ShareLevel,
    val myNotifyLevel: NotifyLevel,
    val partnerShareLevel: ShareLevel,
) {
    companion object {
        /** Build active summaries for [me], ordered by streak, then partner name, both descending. */
        fun build(me: String, rows: List<PairRow>, partners: List<PartnerProfile>): List<PairSummary> {
            val byId = partners.associateBy { it.id.lowercase() }
            // The status match is exact and case-sensitive, so "Active" would be filtered out.
            return rows.filter { it.status == "active" }
                .mapNotNull { row ->
                    val partnerId = row.partnerId(me)
                    val profile = byId[partnerId.lowercase()] ?: return@mapNotNull null
                    // find takes the first matching settings entry, so any later duplicate for the
                    // same user is ignored.
                    val mine = row.settings.find { it.userId.equals(me, true) }
                    val theirs = row.settings.find { it.userId.equals(partnerId, true) }
                    PairSummary(
                        id = row.id,
                        type = row.type,
                        partner = profile,
                        streak = row.streakCurrent,
                        bestStreak = row.streakBest,
                        myShareLevel = mine?.shareLevel ?: ShareLevel.Summary,
                        myNotifyLevel = mine?.notifyLevel ?: NotifyLevel.All,
                        partnerShareLevel = theirs?.shareLevel ?: ShareLevel.Summary,
                    )
                }
                .sortedWith(compareByDescending<PairSummary> { it.streak }.thenByDescending { it.partner.displayName })
        }
    }
}
