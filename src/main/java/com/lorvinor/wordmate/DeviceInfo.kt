package com.lorvinor.wordmate

/** Device context: timezone and UI language. */
interface DeviceInfo {
    /**
     * A zone id string, as produced by ZoneId.
     */
    val timezone: String
    /**
     * Language code; AppModule limits it to "vi", "zh" or "en".
     */
    val uiLang: String
}
