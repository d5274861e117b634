/*
 * Opens system settings screens from any Context. Each of the four functions builds an intent,
 * adds FLAG_ACTIVITY_NEW_TASK, and starts it inside runCatching. If startActivity throws, for
 * example because nothing on the device handles that action or component, the failure is caught
 * and a long toast shows the caller's message, or a default text when none was given. Nothing is
 * returned, so callers learn of a failure only through the toast.
 */
package `in`.miriren.tvusagelambass

import android.content.Context
import android.content.Intent
import android.provider.Settings

fun Context.openSecuritySettings(messageIfNotPresent: String? = null) {
    Intent("android.settings.SECURITY_SETTINGS")
        .apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }.also {
            runCatching {
                startActivity(it)
            }.onFailure {
                showLongToast(messageIfNotPresent ?: "Unable to open security settings.")
            }
        }
}

fun Context.openSystemApps(messageIfNotPresent: String? = null) {
    // Targets the TV settings component by explicit class name instead of an action, so on devices
    // without that package and activity the toast path runs.
    Intent().apply { setClassName("com.android.tv.settings", "com.android.tv.settings.device.apps.AppsActivity") }
        .apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }.also {
            runCatching {
                startActivity(it)
            }.onFailure {
                showLongToast(messageIfNotPresent ?: "Unable to open system apps.")
            }
        }
}

fun Context.openSystemSettings(messageIfNotPresent: String? = null) {
    Intent("android.settings.SETTINGS")
        .apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }.also {
            runCatching {
                startActivity(it)
            }.onFailure {
                showLongToast(messageIfNotPresent ?: "Unable to open settings.")
            }
        }
}

fun Context.openUsageAccessSettings(messageIfNotPresent: String? = null) {
    Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
        .apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }.also {
            runCatching {
                startActivity(it)
            }.onFailure {
                showLongToast(messageIfNotPresent ?: "Unable to open usage access settings.")
            }
        }
}
