/*
 * One fixed profile that the preview account service returns for reads and bases its updates on.
 */
package com.lorvinor.wordmate

import com.lorvinor.wordmate.domain.Profile

internal val sampleProfile = Profile(
    "00000000-0000-0000-0000-000000000001",
    "Lan Anh",
    "vi",
    "vi",
    "Asia/Ho_Chi_Minh",
    10,
    "20:00:00",
    2,
    "2026-09-29T11:58:50Z",
)
