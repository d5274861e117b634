/*
 * Shows the settings screen for the whole TV and sends every change made through its widgets
 * through one PIN gate. onCreate wires the screen-time and usage-hours widgets to actions wrapped
 * in runBehindPin, onResume reloads all four widgets for the android_tv key, and a pending action
 * waits in actionAfterPin until PinActivity reports back in onActivityResult. Usage-hours edits
 * open SetUsageHoursActivity with the package, the mode and, for updates, the window's old start
 * and end.
 */
package `in`.miriren.tvusagelambass.devicescreentime

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import `in`.miriren.tvusagelambass.R
import `in`.miriren.tvusagelambass.appcheck.AndroidTvManager.Companion.ANDROID_TV_PACKAGE_NAME
import `in`.miriren.tvusagelambass.lastfewdays.LastFewDaysChartView
import `in`.miriren.tvusagelambass.pin.PinActivity
import `in`.miriren.tvusagelambass.repo.SettingsRepository
import `in`.miriren.tvusagelambass.usagehours.SetUsageHoursActivity
import `in`.miriren.tvusagelambass.usagehours.UsageHoursWidget
import `in`.miriren.tvusagelambass.widget.OverrideHoursWidget
import `in`.miriren.tvusagelambass.widget.ScreentimeWidget
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject

/**
 * The whole TV's limit, usage hours, extra time and chart, stored under the key android_tv. The
 * widgets ask for premium; a change runs after the PIN when one is set.
 */
class AndroidTvSettingsActivity : AppCompatActivity(R.layout.activity_android_tv_settings) {
    private val settingsRepository: SettingsRepository by inject()
    /**
     * Set only while PinActivity is open for REQUEST_PIN, and cleared in onActivityResult whatever
     * the result.
     */
    private var actionAfterPin: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val screentimeWidget: ScreentimeWidget = findViewById(R.id.android_tv_screentime_widget)
        screentimeWidget.setScreentimeListener { runBehindPin { screentimeWidget.setScreentime() } }
        screentimeWidget.resetScreentimeListener { runBehindPin { screentimeWidget.resetScreentime() } }
        val usageHoursWidget: UsageHoursWidget = findViewById(R.id.android_tv_usage_hours_widget)
        usageHoursWidget.setOnAddListener { runBehindPin { startActivity(usageHoursIntent(SetUsageHoursActivity.SET_USAGE_HOURS_MODE_ADD)) } }
        // The widget passes the chosen window's start and end millis, which SetUsageHoursActivity
        // later uses to delete that window before saving the new one.
        usageHoursWidget.setOnUpdateListener { start, end ->
            runBehindPin {
                startActivity(
                    usageHoursIntent(SetUsageHoursActivity.SET_USAGE_HOURS_MODE_UPDATE)
                        .putExtra(SetUsageHoursActivity.SET_USAGE_HOURS_MODE_UPDATE_START, start)
                        .putExtra(SetUsageHoursActivity.SET_USAGE_HOURS_MODE_UPDATE_END, end)
                )
            }
        }
    }

    /**
     * Widgets are reinitialised on every resume, so changes saved in SetUsageHoursActivity show up
     * when this screen comes back.
     */
    override fun onResume() {
        super.onResume()
        findViewById<LastFewDaysChartView>(R.id.android_tv_last_few_days_widget).initialise(ANDROID_TV_PACKAGE_NAME)
        findViewById<ScreentimeWidget>(R.id.android_tv_screentime_widget).initialise(ANDROID_TV_PACKAGE_NAME)
        findViewById<UsageHoursWidget>(R.id.android_tv_usage_hours_widget).initialise(ANDROID_TV_PACKAGE_NAME)
        findViewById<OverrideHoursWidget>(R.id.android_tv_override_hours_widget).initialise(ANDROID_TV_PACKAGE_NAME)
    }

    private fun usageHoursIntent(mode: String) = Intent(this, SetUsageHoursActivity::class.java)
        .putExtra(SetUsageHoursActivity.SET_USAGE_HOURS_PACKAGE_NAME, ANDROID_TV_PACKAGE_NAME)
        .putExtra(SetUsageHoursActivity.SET_USAGE_HOURS_MODE, mode)

    private fun runBehindPin(action: () -> Unit) {
        lifecycleScope.launch {
            // With no PIN stored the action runs at once; otherwise it is parked and PinActivity
            // opens in check mode, since pin_mode_value_unlock is neither its set nor its
            // unlock-app mode, so it answers with PIN_RESULT_UNLOCKED.
            if (settingsRepository.getProfileSetting("PIN") == null) {
                action()
            } else {
                actionAfterPin = action
                startActivityForResult(
                    Intent(this@AndroidTvSettingsActivity, PinActivity::class.java).putExtra("pin_mode_key", "pin_mode_value_unlock"),
                    REQUEST_PIN
                )
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The parked action runs only for this request code with result 1002; a back press on the
        // PIN screen just drops it, so the user must click again.
        if (requestCode == REQUEST_PIN && resultCode == PinActivity.PIN_RESULT_UNLOCKED) actionAfterPin?.invoke()
        actionAfterPin = null
    }

    companion object {
        private const val REQUEST_PIN = 1100
    }
}
