/*
 * Provides the app-wide Supabase setup for Hilt. It builds one config from build values or
 * system-property overrides, then one client from that config with five plugins installed. It also
 * supplies device info whose properties are read again on each access.
 */
package com.lorvinor.wordmate

import android.content.Context
import com.lorvinor.wordmate.domain.SupabaseConfig
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.functions.Functions
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.realtime.Realtime
import io.github.jan.supabase.storage.Storage
import java.time.ZoneId
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    /**
     * If the otpLength property is set, toInt must parse it. A value that isn't a number throws
     * when the config is first built, instead of falling back to the build value.
     */
    @Provides
    @Singleton
    fun supabaseConfig(): SupabaseConfig = SupabaseConfig.from(
        // Each build value can be overridden by a JVM system property, so a run or a test can
        // point the app at another server without a rebuild.
        System.getProperty("wordmate.supabase.url") ?: BuildConfig.SUPABASE_URL,
        System.getProperty("wordmate.supabase.key") ?: BuildConfig.SUPABASE_PUBLISHABLE_KEY,
        System.getProperty("wordmate.supabase.otpLength")?.toInt() ?: BuildConfig.SUPABASE_OTP_LENGTH,
    )

    @Provides
    @Singleton
    fun supabaseClient(config: SupabaseConfig):
        SupabaseClient = createSupabaseClient(
            supabaseUrl = config.url,
            supabaseKey = config.publishableKey,
        ) {
        install(Auth)
        install(Postgrest)
        install(Functions)
        install(Realtime)
        install(Storage)
    }

    @Provides
    fun deviceInfo(
        @ApplicationContext context: Context,
    ): DeviceInfo = object : DeviceInfo {
        override val timezone get() = ZoneId.systemDefault().id
        // Only the vi and zh codes pass through. Any other code becomes en; for example, a locale
        // "fr" yields "en".
        override val uiLang
            get() = context.resources.configuration.locales[0].language
                .takeIf { it in setOf("vi", "zh") } ?: "en"
    }
}
