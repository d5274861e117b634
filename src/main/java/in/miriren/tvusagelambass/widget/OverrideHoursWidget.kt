/*
 * Lists as buttons the package's override-hours windows that have not ended, in the widget's own
 * main-thread coroutine scope. initialise rebuilds the list from the repository on each call, and
 * a button click deletes its window and calls initialise again; detaching cancels any load still
 * running.
 */
package `in`.miriren.tvusagelambass.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.google.android.material.button.MaterialButton
import `in`.miriren.tvusagelambass.R
import `in`.miriren.tvusagelambass.repo.SettingsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import org.koin.core.KoinComponent
import org.koin.core.inject

/** The package's extra time that has not ended yet, one button a window; a click removes it. */
class OverrideHoursWidget @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle), KoinComponent {

    /**
     * cancelChildren on detach stops running loads but keeps this job active, so initialise still
     * works after the view is attached again.
     */
    private val viewJob = Job()
    private val viewScope = CoroutineScope(Dispatchers.Main + viewJob)
    private val settingsRepository: SettingsRepository by inject()

    init {
        inflate(context, R.layout.view_override_hours_widget, this)
    }

    fun initialise(packageName: String) {
        viewScope.launch {
            val container = findViewById<LinearLayout>(R.id.override_hours_container)
            // The first child is kept and every later one removed, so repeated calls do not stack
            // buttons.
            container.removeViews(1, container.childCount - 1)
            // Each window is a start and end pair in millis; one ending at 20:00 is dropped from
            // 20:00:00.000 on, since its end must be later than now.
            val overrideHours = settingsRepository.getOverrideHours(packageName).filter { it.second > DateTime.now().millis }
            overrideHours.forEach { (start, end) ->
                container.addView(MaterialButton(context).apply {
                    text = context.getString(
                        R.string.formatted_usage_hours,
                        DateTime(start).hourOfDay, DateTime(start).minuteOfHour, DateTime(end).hourOfDay, DateTime(end).minuteOfHour
                    )
                    setOnClickListener {
                        viewScope.launch {
                            settingsRepository.deleteOverrideHours(packageName, start, end)
                            initialise(packageName)
                        }
                    }
                })
            }
            // With nothing left the whole widget is hidden, not just emptied.
            visibility = if (overrideHours.isEmpty()) GONE else VISIBLE
        }
    }

    override fun onDetachedFromWindow() {
        viewScope.coroutineContext.cancelChildren()
        super.onDetachedFromWindow()
    }
}
