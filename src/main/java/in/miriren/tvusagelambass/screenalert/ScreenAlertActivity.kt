/*
 * Shows a full-screen alert when an app or the whole device is past its screen-time or usage-hours
 * limit, and lets the user add extra time. onCreate fills the two text views from the launching
 * intent or from saved state. It then starts a once-a-second check that closes the alert when the
 * limit stops applying, and wires four add-time buttons. Each button either records an override
 * window at once through addOverrideHours or, when a "PIN" profile setting exists, opens
 * PinActivity with a request code; onActivityResult maps that code back to a number of minutes.
 * appPackageName is the shared state read by the app-mode checks and overrides.
 */
package `in`.miriren.tvusagelambass.screenalert

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import `in`.miriren.tvusagelambass.R
import `in`.miriren.tvusagelambass.appcheck.AndroidTvManager
import `in`.miriren.tvusagelambass.applock.AppLockManager
import `in`.miriren.tvusagelambass.home.HomeActivity
import `in`.miriren.tvusagelambass.pin.PinActivity
import `in`.miriren.tvusagelambass.repo.SettingsRepository
import `in`.miriren.tvusagelambass.screentime.ScreenTimeManager
import `in`.miriren.tvusagelambass.usagehours.UsageHoursManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import org.koin.android.ext.android.inject

class ScreenAlertActivity : AppCompatActivity(R.layout.activity_screen_alert) {
    /**
     * Set from the intent, the saved bundle or onNewIntent; the app-mode checks and overrides
     * dereference it with !!, so those modes need EXTRA_PACKAGE_NAME present.
     */
    private var appPackageName: String? = null
    private val settingsRepository: SettingsRepository by inject()
    private val appLockManager: AppLockManager by inject()
    private val usageHoursManager: UsageHoursManager by inject()
    private val screenTimeManager: ScreenTimeManager by inject()
    private val androidTVManager: AndroidTvManager by inject()

    companion object {
        // These keys name intent extras and are reused as bundle keys in onSaveInstanceState.
        const val EXTRA_MESSAGE = "EXTRA_MESSAGE"
        const val EXTRA_HELP_MESSAGE = "EXTRA_HELP_MESSAGE"
        const val EXTRA_PACKAGE_NAME = "EXTRA_PACKAGE_NAME"
        const val EXTRA_MODE = "EXTRA_MODE"
    }

    // Mode in which alert can be launched
    enum class ScreenAlertMode {
        AppUsageHours,
        AppScreentime,
        DeviceScreentime,
        DeviceUsageHours
    }

    /**
     * Builds 23:59:59 today and subtracts now, and toMinutes truncates: at 22:30:00 the gap is 89
     * minutes 59 seconds, giving 89.
     */
    private fun getMinutesTillEndOfDay(): Int {
        val now = DateTime.now()
        val millisTillEndOfDay = DateTime.now()
                .withHourOfDay(23)
                .withMinuteOfHour(59)
                .withSecondOfMinute(59).millis - now.millis

        return TimeUnit.MILLISECONDS.toMinutes(millisTillEndOfDay).toInt()
    }
    /**
     * EXTRA_MODE picks the override key: the app package for app modes, the fixed "android_tv" key
     * for device modes. The window runs from now to now plus minutes. A missing or other mode
     * records nothing.
     */
    private suspend fun addOverrideHours(minutes: Int){
        val mode = intent.getSerializableExtra(EXTRA_MODE)
        // track session of plus minutes
        if (mode == ScreenAlertMode.AppUsageHours || mode == ScreenAlertMode.AppScreentime) {
            settingsRepository.addOverrideHours(
                appPackageName!!,
                DateTime.now().millis,
                DateTime.now().plusMinutes(minutes).millis
            )
        } else if (mode == ScreenAlertMode.DeviceUsageHours || mode == ScreenAlertMode.DeviceScreentime) {
            settingsRepository.addOverrideHours(
                "android_tv",
                DateTime.now().millis,
                DateTime.now().plusMinutes(minutes).millis
            )
        }
    }
    /**
     * Acts only on a PIN_RESULT_UNLOCKED result. The request code chosen by the button picks the
     * minutes: 1007 is 15, 1008 is 30, 1009 is 60 and 1010 is the rest of the day.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        if(resultCode == PinActivity.PIN_RESULT_UNLOCKED){
            // Runs before the override is written. An unrecognised request code still unlocks the
            // app and finishes without adding time.
            appLockManager.unlockApp(appPackageName)

            GlobalScope.launch {
                when (requestCode) {
                    1007 -> {
                        addOverrideHours(15)
                    }
                    1008 -> {
                        addOverrideHours(30)
                    }
                    1009 -> {
                        addOverrideHours(60)
                    }
                    1010 -> {
                        addOverrideHours(getMinutesTillEndOfDay())
                    }
                }
                // Called from the coroutine, so the alert closes only after the override write has
                // returned.
                finish()
            }
        }
    }

    /**
     * After the default back handling, a MAIN/HOME intent brings up the launcher and the activity
     * finishes.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        val homeIntent = Intent(Intent.ACTION_MAIN)
        homeIntent.addCategory(Intent.CATEGORY_HOME)
        startActivity(homeIntent)
        finish()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        // FLAG_SECURE is set before super.onCreate, so the window content is excluded from
        // screenshots and non-secure displays.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        super.onCreate(savedInstanceState)
        // A fresh launch reads the intent. A recreation reads the bundle that onSaveInstanceState
        // filled from the intent.
        if (savedInstanceState == null) {
            appPackageName = intent.getStringExtra(EXTRA_PACKAGE_NAME)
            // Update Views
            findViewById<TextView>(R.id.time_used).text = intent.getStringExtra(EXTRA_MESSAGE)
            findViewById<TextView>(R.id.help_message).text = intent.getStringExtra(EXTRA_HELP_MESSAGE)
        } else {
            appPackageName = savedInstanceState.getString(EXTRA_PACKAGE_NAME)
            // Update Views
            findViewById<TextView>(R.id.time_used).text = savedInstanceState.getString(EXTRA_MESSAGE)
            findViewById<TextView>(R.id.help_message).text =
                savedInstanceState.getString(EXTRA_HELP_MESSAGE)
        }
        findViewById<MaterialButton>(R.id.open_tvusage_app).setOnClickListener {
            startActivity(Intent(this, HomeActivity::class.java))
            finish()
        }
        // Polls every second inside lifecycleScope, which cancels the loop when the activity is
        // destroyed. When the matching manager reports that the limit no longer applies, the alert
        // finishes. A missing or unknown mode starts no loop.
        lifecycleScope.launch {
            // Dismiss once the limit no longer applies
            val mode = intent.getSerializableExtra(EXTRA_MODE)
            when {
                mode == ScreenAlertMode.AppUsageHours -> {
                    while (isActive) {
                        delay(1000)
                        if (!usageHoursManager.isOutsideUsageHours(appPackageName!!)) {
                            finish()
                        }
                    }
                }
                mode == ScreenAlertMode.AppScreentime -> {
                    while (isActive) {
                        delay(1000)
                        if (!screenTimeManager.isScreenTimeOver(appPackageName!!)) {
                            finish()
                        }
                    }
                }
                mode == ScreenAlertMode.DeviceScreentime -> {
                    while (isActive) {
                        delay(1000)
                        if (!androidTVManager.isScreentimeOver()) {
                            finish()
                        }
                    }
                }
                mode == ScreenAlertMode.DeviceUsageHours -> {
                    while (isActive) {
                        delay(1000)
                        if (!androidTVManager.isOutsideUsageHours()) {
                            finish()
                        }
                    }
                }
            }
        }
        // Each add-time button follows one pattern: look up the "PIN" profile setting off the main
        // thread. If it exists, open PinActivity in unlock mode, passing the request code both as
        // an extra and as the result code, and add time later in onActivityResult. Otherwise
        // record the override and close at once. This button is 1007, 15 minutes.
        findViewById<MaterialButton>(R.id.add_15_mins_button).setOnClickListener {
            GlobalScope.launch {
                val pin = settingsRepository.getProfileSetting("PIN")
                if (pin != null) {
                    // Set as request code
                    val intent = Intent(this@ScreenAlertActivity, PinActivity::class.java)
                    intent.putExtra("pin_mode_key", "pin_mode_value_unlock")
                    intent.putExtra("pin_mode_request_key", 1007)
                    intent.putExtra("pin_mode_package_name", appPackageName)
                    startActivityForResult(intent, 1007)
                } else {
                    addOverrideHours(15)
                    finish()
                }
            }
        }
        // Request code 1008 pairs with 30 minutes in onActivityResult.
        findViewById<MaterialButton>(R.id.add_30_mins_button).setOnClickListener {
            GlobalScope.launch {
                val pin = settingsRepository.getProfileSetting("PIN")
                if (pin != null) {
                    // Set as request code
                    val intent = Intent(this@ScreenAlertActivity, PinActivity::class.java)
                    intent.putExtra("pin_mode_key", "pin_mode_value_unlock")
                    intent.putExtra("pin_mode_request_key", 1008)
                    intent.putExtra("pin_mode_package_name", appPackageName)
                    startActivityForResult(intent, 1008)
                } else {
                    addOverrideHours(30)
                    finish()
                }
            }
        }
        // Request code 1009 pairs with 60 minutes in onActivityResult.
        findViewById<MaterialButton>(R.id.add_1_hour_button).setOnClickListener {
            GlobalScope.launch {
                val pin = settingsRepository.getProfileSetting("PIN")
                if (pin != null) {
                    // Set as request code
                    val intent = Intent(this@ScreenAlertActivity, PinActivity::class.java)
                    intent.putExtra("pin_mode_key", "pin_mode_value_unlock")
                    intent.putExtra("pin_mode_request_key", 1009)
                    intent.putExtra("pin_mode_package_name", appPackageName)
                    startActivityForResult(intent, 1009)
                } else {
                    addOverrideHours(60)
                    finish()
                }
            }
        }
        // Request code 1010 pairs with getMinutesTillEndOfDay. On the PIN path it is computed when
        // the result arrives, not when the button is pressed.
        findViewById<MaterialButton>(R.id.add_unlimited).setOnClickListener {
            GlobalScope.launch {
                val pin = settingsRepository.getProfileSetting("PIN")
                if (pin != null) {
                    // Set as request code
                    val intent = Intent(this@ScreenAlertActivity, PinActivity::class.java)
                    intent.putExtra("pin_mode_key", "pin_mode_value_unlock")
                    intent.putExtra("pin_mode_request_key", 1010)
                    intent.putExtra("pin_mode_package_name", appPackageName)
                    startActivityForResult(intent, 1010)
                } else {
                    addOverrideHours(getMinutesTillEndOfDay())
                    finish()
                }
            }
        }

    }

    /**
     * Updates the package and the texts but does not replace the stored intent. EXTRA_MODE reads
     * and onSaveInstanceState therefore still use the original launch intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        appPackageName = intent.getStringExtra(EXTRA_PACKAGE_NAME)
        // Update Views
        findViewById<TextView>(R.id.time_used).text = intent.getStringExtra(EXTRA_MESSAGE)
        findViewById<TextView>(R.id.help_message).text = intent.getStringExtra(EXTRA_HELP_MESSAGE)
    }

    /**
     * Copies from the current intent rather than from appPackageName or the views, so values set
     * by onNewIntent are not the ones saved.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(EXTRA_PACKAGE_NAME, intent.getStringExtra(EXTRA_PACKAGE_NAME))
        outState.putString(EXTRA_MESSAGE, intent.getStringExtra(EXTRA_MESSAGE))
        outState.putString(EXTRA_HELP_MESSAGE, intent.getStringExtra(EXTRA_HELP_MESSAGE))
        super.onSaveInstanceState(outState)
    }


}
