/*
 * Shows a message and a button for one of three special permissions, chosen by the intent's mode,
 * with energy optimisation as the fallback for any other or missing mode. The button opens the
 * matching system settings screen, or UsageAccessWarningActivity when no screen handles usage
 * access. Each onResume re-checks the permission and finishes once it is granted, so returning
 * from settings closes the screen; only the energy mode offers Skip.
 */
package `in`.miriren.tvusagelambass.usagepermission

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import `in`.miriren.tvusagelambass.R
import `in`.miriren.tvusagelambass.canStartActivityFromForegroundService
import `in`.miriren.tvusagelambass.isExcludedFromEnergyOptimisation
import `in`.miriren.tvusagelambass.isUsageAccessPermissionGranted
import `in`.miriren.tvusagelambass.repo.SettingsRepository
import `in`.miriren.tvusagelambass.usageaccesswarning.UsageAccessWarningActivity
import org.koin.android.ext.android.inject

/** Asks for one special permission, named by PERMISSION_MODE_KEY, and closes once it is granted. */
class SpecialPermissionActivity : AppCompatActivity(R.layout.activity_special_permission) {
    private val settingsRepository: SettingsRepository by inject()
    private val permissionMode get() = intent.getStringExtra(PERMISSION_MODE_KEY)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The package: URI points the overlay and battery screens at this app; the usage access
        // screen takes none.
        val packageUri = Uri.parse("package:$packageName")
        val (message, settingsIntent) = when (permissionMode) {
            PERMISSION_USAGE_ACCESS -> R.string.usage_access_message to Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
            PERMISSION_DRAW_OVER_OTHER_APPS -> R.string.draw_over_other_apps_message to Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri)
            else -> R.string.energy_optimisation_message to Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri)
        }
        findViewById<TextView>(R.id.permission_message).setText(message)
        findViewById<MaterialButton>(R.id.open_settings_button).setOnClickListener {
            // Some TVs have no usage access screen: explain how to grant it instead.
            startActivity(
                if (permissionMode == PERMISSION_USAGE_ACCESS && settingsIntent.resolveActivity(packageManager) == null)
                    Intent(this, UsageAccessWarningActivity::class.java) else settingsIntent
            )
        }
        findViewById<MaterialButton>(R.id.skip_button).apply {
            visibility = if (permissionMode == PERMISSION_EXCLUDE_ENERGY_OPTIMISATION) View.VISIBLE else View.GONE
            setOnClickListener {
                // Skip stores the ignore-energy-optimisation app setting before closing, instead
                // of waiting for the exemption.
                settingsRepository.setBooleanAppSetting(SettingsRepository.APP_SETTING_IGNORE_ENERGY_OPTIMISATION, true)
                finish()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val granted = when (permissionMode) {
            PERMISSION_USAGE_ACCESS -> isUsageAccessPermissionGranted(this)
            // Overlay mode is judged by the canStartActivityFromForegroundService helper.
            PERMISSION_DRAW_OVER_OTHER_APPS -> canStartActivityFromForegroundService()
            else -> isExcludedFromEnergyOptimisation(this)
        }
        // Also runs right after onCreate, so an already granted permission closes the screen
        // before the user acts.
        if (granted) finish()
    }

    companion object {
        /**
         * The intent extra key and its three values, set by whoever opens this screen.
         */
        const val PERMISSION_MODE_KEY = "PERMISSION_MODE_KEY"
        const val PERMISSION_USAGE_ACCESS = "PERMISSION_USAGE_ACCESS"
        const val PERMISSION_DRAW_OVER_OTHER_APPS = "PERMISSION_DRAW_OVER_OTHER_APPS"
        const val PERMISSION_EXCLUDE_ENERGY_OPTIMISATION = "PERMISSION_EXCLUDE_ENERGY_OPTIMISATION"
    }
}
