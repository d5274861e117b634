/*
 * Shows the detail screen for one package, which is passed in under EXTRA_PACKAGE_NAME. The screen
 * shows the package's name, icon, its usage for the day, week and month, and several widgets.
 * Actions that change settings for the package first read the "PIN" profile setting. These actions
 * are setting or resetting screentime, adding or editing usage hours, and toggling the lock. When
 * the PIN setting exists, a PinActivity is started for a result under a request code, and
 * onActivityResult finishes the action only when the result is PIN_RESULT_UNLOCKED. onCreate wires
 * the listeners once, while onResume reloads the shown data on every return to the screen.
 */
package `in`.miriren.tvusagelambass.appdetail

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.switchmaterial.SwitchMaterial
import `in`.miriren.tvusagelambass.R
import `in`.miriren.tvusagelambass.createAppInfoIntent
import `in`.miriren.tvusagelambass.createLaunchIntent
import `in`.miriren.tvusagelambass.getFormattedUsageTime
import `in`.miriren.tvusagelambass.openPurchaseScreen
import `in`.miriren.tvusagelambass.openUsageAccessSettings
import `in`.miriren.tvusagelambass.showShortToast
import `in`.miriren.tvusagelambass.applock.AppLockManager
import `in`.miriren.tvusagelambass.lastfewdays.LastFewDaysChartView
import `in`.miriren.tvusagelambass.pin.PinActivity
import `in`.miriren.tvusagelambass.purchase.PurchaseManager
import `in`.miriren.tvusagelambass.repo.AppInfoRepository
import `in`.miriren.tvusagelambass.repo.AppUsageRepository
import `in`.miriren.tvusagelambass.repo.SettingsRepository
import `in`.miriren.tvusagelambass.usagehours.SetUsageHoursActivity
import `in`.miriren.tvusagelambass.usagehours.UsageHoursWidget
import `in`.miriren.tvusagelambass.widget.OverrideHoursWidget
import `in`.miriren.tvusagelambass.widget.ScreentimeWidget
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject

class AppDetailActivity : AppCompatActivity(R.layout.activity_app_detail) {

    /**
     * Assigned in onCreate from the intent extra and read by onResume and every listener, so
     * nothing here may run before onCreate has set it.
     */
    private lateinit var appPackageName: String
    /**
     * Holds the last SetUsageHoursActivity intent built by the add or update listener. It is
     * started directly when no PIN is set, or later from onActivityResult for codes 1005 and 1006
     * after the PIN screen reports an unlock.
     */
    private var usageHoursIntent: Intent? = null

    /**
     * These dependencies are resolved lazily through Koin's inject(), so each lookup happens on
     * first use rather than at construction.
     */
    private val appInfoRepository: AppInfoRepository by inject()
    private val appUsageRepository: AppUsageRepository by inject()
    private val settingsRepository: SettingsRepository by inject()
    private val purchaseManager: PurchaseManager by inject()
    private val appLockManager: AppLockManager by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without a package name none of the views can be filled, so the screen closes before any
        // setup.
        if (intent.getStringExtra(EXTRA_PACKAGE_NAME) == null) {
            finish()
            return
        }

        appPackageName = intent.getStringExtra(EXTRA_PACKAGE_NAME)

        val appName = appInfoRepository.getAppName(appPackageName)

        val appIcon: ImageView = findViewById(R.id.app_icon)
        appIcon.setImageDrawable(appInfoRepository.getAppIcon(appPackageName))
        val appNameTextView: TextView = findViewById(R.id.app_name)
        appNameTextView.text = appName
        val packageNameTextView: TextView = findViewById(R.id.package_name)
        packageNameTextView.text = appPackageName

        // Both switch setups read their stored state inside a coroutine, so the switch may show
        // its value slightly after onCreate returns.
        setAppLockSwitch()

        setExcludedAppSwitch()

        val appInfoButton: MaterialButton = findViewById(R.id.app_info)
        appInfoButton.setOnClickListener {
            startActivity(createAppInfoIntent(appPackageName))
        }

        // The open button is made visible only when a launch intent exists; otherwise it keeps the
        // visibility the layout gives it.
        val launchIntent = createLaunchIntent(packageManager, appPackageName)

        if (launchIntent != null) {

            val openAppButton: MaterialButton = findViewById(R.id.open_app)
            openAppButton.visibility = View.VISIBLE

            openAppButton.setOnClickListener {
                // FLAG_ACTIVITY_NEW_TASK makes the other package's activity start in its own task
                // rather than on top of this one.
                startActivity(launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }

        val appScreentimeWidget: ScreentimeWidget = findViewById(R.id.app_screentime_widget)
        // With no PIN, screentime is set on the widget at once; otherwise the action waits for
        // request code 1000 in onActivityResult.
        appScreentimeWidget.setScreentimeListener {
            lifecycleScope.launch {
                val pinSetting = settingsRepository.getProfileSetting("PIN")
                if (pinSetting == null) {
                    appScreentimeWidget.setScreentime()
                } else {
                    val pinScreenIntent = Intent(this@AppDetailActivity, PinActivity::class.java)
                    pinScreenIntent.putExtra("pin_mode_key", "pin_mode_value_unlock")
                    startActivityForResult(pinScreenIntent, 1000)
                }
            }
        }
        // With no PIN, only the widget is reset here; with a PIN, request code 1001 also deletes
        // the stored screen time and reloads the chart.
        appScreentimeWidget.resetScreentimeListener {
            lifecycleScope.launch {
                val pinSetting = settingsRepository.getProfileSetting("PIN")
                if (pinSetting == null) {
                    appScreentimeWidget.resetScreentime()
                } else {
                    val pinScreenIntent = Intent(this@AppDetailActivity, PinActivity::class.java)
                    pinScreenIntent.putExtra("pin_mode_key", "pin_mode_value_unlock")
                    startActivityForResult(pinScreenIntent, 1001)
                }
            }
        }

        val usageHoursWidget: UsageHoursWidget = findViewById(R.id.app_usage_hours_widget)
        // Builds an intent in ADD mode and stores it in usageHoursIntent before the PIN check, so
        // onActivityResult can start it under code 1005.
        usageHoursWidget.setOnAddListener {
            val addHoursIntent = Intent(this, SetUsageHoursActivity::class.java)
            addHoursIntent.putExtra("SET_USAGE_HOURS_PACKAGE_NAME", appPackageName)
            addHoursIntent.putExtra("SET_USAGE_HOURS_MODE", "SET_USAGE_HOURS_MODE_ADD")
            usageHoursIntent = addHoursIntent
            lifecycleScope.launch {
                val pinSetting = settingsRepository.getProfileSetting("PIN")
                if (pinSetting == null) {
                    startActivity(usageHoursIntent)
                } else {
                    val pinScreenIntent =
                        Intent(this@AppDetailActivity, PinActivity::class.java)
                    pinScreenIntent.putExtra(
                        "pin_mode_key",
                        "pin_mode_value_unlock"
                    )
                    startActivityForResult(pinScreenIntent, 1005)
                }
            }
        }
        // Routes D-pad down focus from both hour buttons to the usage access button.
        setUsageAccessFocusDown()
        findViewById<MaterialButton>(R.id.usage_access_button).setOnClickListener { openUsageAccessSettings() }
        // Edits an existing range. The range's start and end hours go into the intent as extras,
        // and with a PIN set the stored intent is started from onActivityResult under code 1006.
        usageHoursWidget.setOnUpdateListener(
            updateListener = { startHour, endHour ->
                val addHoursIntent = Intent(this, SetUsageHoursActivity::class.java)
                addHoursIntent.putExtra("SET_USAGE_HOURS_PACKAGE_NAME", appPackageName)
                addHoursIntent.putExtra("SET_USAGE_HOURS_MODE", "SET_USAGE_HOURS_MODE_UPDATE")
                addHoursIntent.putExtra("SET_USAGE_HOURS_MODE_UPDATE_START", startHour)
                addHoursIntent.putExtra("SET_USAGE_HOURS_MODE_UPDATE_END", endHour)
                usageHoursIntent = addHoursIntent
                lifecycleScope.launch {
                    val pinSetting = settingsRepository.getProfileSetting("PIN")
                    if (pinSetting == null) {
                        startActivity(usageHoursIntent)
                    } else {
                        val pinScreenIntent =
                            Intent(this@AppDetailActivity, PinActivity::class.java)
                        pinScreenIntent.putExtra(
                            "pin_mode_key",
                            "pin_mode_value_unlock"
                        )
                        startActivityForResult(pinScreenIntent, 1006)
                    }
                }
        })
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, before the installed check.
        appLockManager.lockRecentlyUnlockedApp()
        // The package can disappear while this screen is in the background, for example through
        // the app info screen opened from here. When it is gone the screen closes instead of
        // loading data for it.
        if (!appInfoRepository.isAppInstalled(appPackageName)) {
            finish()
        } else {
            // Reloading here rather than in onCreate lets changes made in SetUsageHoursActivity or
            // PinActivity show when the user comes back.
            setScreenData(appPackageName)
        }
    }

    private fun setUsageAccessFocusDown() {
        val usageHours3Button: MaterialButton = findViewById(R.id.usage_hours_3_button)
        usageHours3Button.nextFocusDownId = R.id.usage_access_button
        val addHoursButton: MaterialButton = findViewById(R.id.add_usage_hours_button)
        addHoursButton.nextFocusDownId = R.id.usage_access_button
    }

    /**
     * Refreshes the three usage totals and re-initialises each widget with the package. It is
     * called on every resume, so widget initialise calls must cope with being repeated.
     */
    private fun setScreenData(packageName: String) {
        setDailyUsage(packageName)
        setWeeklyUsage(packageName)
        setMonthlyUsage(packageName)

        val lastFewDaysChart: LastFewDaysChartView = findViewById(R.id.app_last_few_days_widget)
        lastFewDaysChart.initialise(packageName)

        val screentimeWidget: ScreentimeWidget = findViewById(R.id.app_screentime_widget)
        screentimeWidget.initialise(packageName)

        val overrideHoursWidget: OverrideHoursWidget = findViewById(R.id.app_override_hours_widget)
        overrideHoursWidget.initialise(packageName)

        val usageHoursWidget: UsageHoursWidget = findViewById(R.id.app_usage_hours_widget)
        usageHoursWidget.initialise(packageName)
    }

    /**
     * Each total is fetched in its own coroutine, so the day, week and month buttons fill in
     * independently. The duration is formatted into the string resource's placeholder.
     */
    private fun setDailyUsage(packageName: String) {
        lifecycleScope.launch {
            val usageStats =
                appUsageRepository.getUsageTime(AppUsageRepository.UsageStatsDuration.DAILY, packageName)
            val appDailyUsageButton: MaterialButton = findViewById(R.id.daily_app_usage_time)
            appDailyUsageButton.text =
                getString(R.string.today_usage, getFormattedUsageTime(usageStats))
        }
    }

    private fun setWeeklyUsage(packageName: String) {
        lifecycleScope.launch {
            val usageStats =
                appUsageRepository.getUsageTime(AppUsageRepository.UsageStatsDuration.WEEK, packageName)
            val appWeeklyUsageButton: MaterialButton = findViewById(R.id.weekly_app_usage_time)
            appWeeklyUsageButton.text =
                getString(R.string.weekly, getFormattedUsageTime(usageStats))
        }
    }

    private fun setMonthlyUsage(packageName: String) {
        lifecycleScope.launch {
            val usageStats =
                appUsageRepository.getUsageTime(AppUsageRepository.UsageStatsDuration.MONTH, packageName)
            val appMonthlyUsageButton: MaterialButton = findViewById(R.id.monthly_app_usage_time)
            appMonthlyUsageButton.text =
                getString(R.string.monthly, getFormattedUsageTime(usageStats))
        }
    }

    /**
     * Tapping the container flips the switch, and the checked-change listener below saves the new
     * state. The listener is attached after isChecked is set from the repository, so loading the
     * stored state does not write it back.
     */
    private fun setExcludedAppSwitch() {
        lifecycleScope.launch {
            val switch: SwitchMaterial = findViewById(R.id.exclude_app_switch)
            val isExcluded = settingsRepository.isAppExcluded(appPackageName)
            switch.isChecked = isExcluded

            val switchContainer: FrameLayout = findViewById(R.id.exclude_app_switch_container)
            switchContainer.setOnClickListener {
                switch.isChecked = !switch.isChecked
            }

            switch.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    lifecycleScope.launch {
                        settingsRepository.addToExcludedApps(appPackageName)
                    }
                } else {
                    lifecycleScope.launch {
                        settingsRepository.deleteFromExcludedApps(appPackageName)
                    }
                }
                // The toast is shown on every change, whether the package was added to or removed
                // from the excluded list.
                applicationContext.showShortToast(R.string.excluded_app_moved_to_bottom)
            }
        }
    }

    /**
     * Unlike the exclude switch, tapping this container never flips the switch directly.
     * Non-premium users are sent to the purchase screen. Premium users with no PIN get a dialog
     * offering to set one, and the switch stays as it was. With a PIN, the flip happens only after
     * an unlock under code 1004. As with the exclude switch, the listener is attached after the
     * stored state is applied.
     */
    private fun setAppLockSwitch() {
        lifecycleScope.launch {
            val switch: SwitchMaterial = findViewById(R.id.lock_app_switch)
            val isLocked = settingsRepository.isAppLocked(appPackageName)
            switch.isChecked = isLocked

            val switchContainer: FrameLayout = findViewById(R.id.lock_app_switch_container)
            switchContainer.setOnClickListener {
                if (purchaseManager.isPremiumPurchased()) {
                    lifecycleScope.launch {
                        val pinSetting = settingsRepository.getProfileSetting("PIN")
                        if (pinSetting == null) {
                            // Focus is moved to the positive button after show(), so a
                            // remote-control user lands on "set" by default.
                            MaterialAlertDialogBuilder(
                                this@AppDetailActivity,
                                R.style.ThemeOverlay_MaterialComponents_Dark
                            )
                                .setTitle(resources.getString(R.string.set_pin_dialog_title))
                                .setMessage(resources.getString(R.string.set_pin_dialog_message))
                                .setPositiveButton(resources.getString(R.string.set)) { _, _ ->
                                    startActivity(
                                        Intent(
                                            applicationContext,
                                            PinActivity::class.java
                                        ).putExtra("pin_mode_key", "pin_mode_value_set")
                                    )
                                }
                                .setNegativeButton(resources.getString(R.string.cancel)) { dialog, _ ->
                                    dialog.dismiss()
                                }.show().getButton(AlertDialog.BUTTON_POSITIVE).requestFocus()
                        } else {
                            val pinScreenIntent =
                                Intent(this@AppDetailActivity, PinActivity::class.java)
                            pinScreenIntent.putExtra(
                                "pin_mode_key",
                                "pin_mode_value_unlock"
                            )
                            // Only the unlock result decides the flip; the checked-change listener
                            // below then saves it.
                            startActivityForResult(pinScreenIntent, 1004)
                        }
                    }
                } else {
                    openPurchaseScreen()
                }
            }

            // The only path that writes the lock state. It fires both when the switch is flipped
            // from onActivityResult and on any other change to isChecked.
            switch.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    lifecycleScope.launch {
                        settingsRepository.addToLockedApps(appPackageName)
                    }
                } else {
                    lifecycleScope.launch {
                        settingsRepository.deleteFromLockedApps(appPackageName)
                    }
                }
            }
        }
    }

    /**
     * Results other than PIN_RESULT_UNLOCKED, such as a cancelled PIN screen, are ignored, so the
     * pending action is dropped. Request codes not listed below are also ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == PinActivity.PIN_RESULT_UNLOCKED) {
            when (requestCode) {
                // Applies the screentime the user asked for and reloads the chart so it reflects
                // the change.
                1000 -> {
                    val appScreentimeWidget: ScreentimeWidget = findViewById(R.id.app_screentime_widget)
                    appScreentimeWidget.setScreentime()

                    val lastFewDaysChart: LastFewDaysChartView = findViewById(
                        R.id.app_last_few_days_widget
                    )
                    lastFewDaysChart.initialise(appPackageName)
                }
                // Deletes the stored screen time in a coroutine, then resets the widget and
                // reloads the chart on the main thread.
                1001 -> {
                    lifecycleScope.launch {
                        settingsRepository.deleteScreenTime(appPackageName)
                    }
                    val appScreentimeWidget: ScreentimeWidget = findViewById(R.id.app_screentime_widget)
                    appScreentimeWidget.resetScreentime()

                    val lastFewDaysChart: LastFewDaysChartView = findViewById(
                        R.id.app_last_few_days_widget
                    )
                    lastFewDaysChart.initialise(appPackageName)
                }
                // Flipping the switch here triggers its checked-change listener, which adds the
                // package to or removes it from the locked apps.
                1004 -> {
                    val switch: SwitchMaterial = findViewById(R.id.lock_app_switch)
                    switch.isChecked = !switch.isChecked
                }
                // Waits 300 ms, then starts the stored usage-hours intent; if usageHoursIntent is
                // null nothing starts. The wait runs in lifecycleScope, so if the activity is
                // destroyed during it, the launch is cancelled.
                1005, 1006 -> {
                    lifecycleScope.launch {
                        delay(300)
                        usageHoursIntent?.let { usageIntent ->
                            startActivity(usageIntent)
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Callers must put the package name under this key; onCreate closes the screen when it is
         * absent.
         */
        const val EXTRA_PACKAGE_NAME = "extra_package_name"
    }
}
