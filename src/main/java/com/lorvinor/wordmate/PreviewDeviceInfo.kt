/*
 * Fixed timezone and UI language for previews, matching the sample profile.
 */
package com.lorvinor.wordmate

/** Preview device info. */
object PreviewDeviceInfo : DeviceInfo {
    override val timezone = "Asia/Ho_Chi_Minh"
    override val uiLang = "vi"
}
