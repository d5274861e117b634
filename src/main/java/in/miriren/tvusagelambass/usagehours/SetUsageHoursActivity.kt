/*
 * Edits one usage-hours window for the package named in the intent, using two 24-hour leanback
 * time pickers. In update mode the pickers start at the old window's times, Save deletes the old
 * window before adding the picked one, and Delete removes it; add mode hides Delete. Picked times
 * are saved as today's date at that hour and minute.
 */
package `in`.miriren.tvusagelambass.usagehours

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.leanback.widget.picker.TimePicker
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import `in`.miriren.tvusagelambass.R
import `in`.miriren.tvusagelambass.repo.SettingsRepository
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import org.koin.android.ext.android.inject

/**
 * Adds a usage-hours window for a package, or in update mode replaces or deletes the window given
 * by SET_USAGE_HOURS_MODE_UPDATE_START and _END.
 */
class SetUsageHoursActivity : AppCompatActivity(R.layout.activity_set_usage_hours) {
    private val settingsRepository: SettingsRepository by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a package name the screen closes before any view is wired.
        val packageName = intent.getStringExtra(SET_USAGE_HOURS_PACKAGE_NAME) ?: return finish()
        val isUpdate = intent.getStringExtra(SET_USAGE_HOURS_MODE) == SET_USAGE_HOURS_MODE_UPDATE
        // Both default to 0 and are read only in update mode.
        val oldStart = intent.getLongExtra(SET_USAGE_HOURS_MODE_UPDATE_START, 0)
        val oldEnd = intent.getLongExtra(SET_USAGE_HOURS_MODE_UPDATE_END, 0)
        val startPicker = findViewById<TimePicker>(R.id.start_time_picker)
        val endPicker = findViewById<TimePicker>(R.id.end_time_picker)
        listOf(startPicker, endPicker).forEach { it.setIs24Hour(true) }
        if (isUpdate) {
            // Only the hour and minute of the stored millis reach the pickers, in the device's
            // time zone.
            startPicker.setTime(DateTime(oldStart))
            endPicker.setTime(DateTime(oldEnd))
        }

        findViewById<MaterialButton>(R.id.save_button).setOnClickListener {
            lifecycleScope.launch {
                // The old window is keyed by its exact start and end millis, so it is removed
                // first and the new one added after, leaving one window rather than two.
                if (isUpdate) settingsRepository.deleteUsageHours(packageName, oldStart, oldEnd)
                // For a pick of 21:30, getTime gives today at 21:30:00.000 in milliseconds.
                settingsRepository.addUsageHours(packageName, startPicker.getTime(), endPicker.getTime())
                finish()
            }
        }
        findViewById<MaterialButton>(R.id.delete_button).apply {
            visibility = if (isUpdate) View.VISIBLE else View.GONE
            setOnClickListener {
                lifecycleScope.launch {
                    settingsRepository.deleteUsageHours(packageName, oldStart, oldEnd)
                    finish()
                }
            }
        }
    }

    private fun TimePicker.setTime(time: DateTime) {
        hour = time.hourOfDay
        minute = time.minuteOfHour
    }

    /** Today at the picked time: usage hours are compared by time of day only. */
    private fun TimePicker.getTime() = DateTime.now().withTime(hour, minute, 0, 0).millis

    companion object {
        const val SET_USAGE_HOURS_PACKAGE_NAME = "SET_USAGE_HOURS_PACKAGE_NAME"
        const val SET_USAGE_HOURS_MODE = "SET_USAGE_HOURS_MODE"
        const val SET_USAGE_HOURS_MODE_ADD = "SET_USAGE_HOURS_MODE_ADD"
        const val SET_USAGE_HOURS_MODE_UPDATE = "SET_USAGE_HOURS_MODE_UPDATE"
        const val SET_USAGE_HOURS_MODE_UPDATE_START = "SET_USAGE_HOURS_MODE_UPDATE_START"
        const val SET_USAGE_HOURS_MODE_UPDATE_END = "SET_USAGE_HOURS_MODE_UPDATE_END"
    }
}
