/*
 * Holds a per-app screen-time limit as an hours/minutes picker with set and reset buttons, backed
 * by SettingsRepository. initialise must run first, because it supplies the lateinit package name
 * and builds the picker columns. Either button opens the purchase screen when premium isn't
 * purchased. Otherwise it only notifies the host's listener, and the host is expected to call
 * setScreentime or resetScreentime to persist the change. All work runs in a main-thread scope
 * whose coroutines are cancelled on detach.
 */
package `in`.miriren.tvusagelambass.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.leanback.widget.picker.Picker
import androidx.leanback.widget.picker.PickerColumn
import com.google.android.material.button.MaterialButton
import `in`.miriren.tvusagelambass.R
import `in`.miriren.tvusagelambass.openPurchaseScreen
import `in`.miriren.tvusagelambass.purchase.PurchaseManager
import `in`.miriren.tvusagelambass.repo.SettingsRepository
import `in`.miriren.tvusagelambass.showShortToast
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import org.koin.core.inject

class ScreentimeWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), KoinComponent {

    private val settingsRepository: SettingsRepository by inject()
    private val purchaseManager: PurchaseManager by inject()

    private lateinit var appPackageName: String
    private var setListener: (() -> Unit)? = null
    private var resetListener: (() -> Unit)? = null
    /**
     * Picker value captured by the set button and waiting for setScreentime; while it is still
     * null, setScreentime writes nothing.
     */
    private var tempScreenTime: Long? = null
    private val viewJob = Job()
    private val viewScope = CoroutineScope(Dispatchers.Main + viewJob)

    init {
        inflate(context, R.layout.view_screentime_widget, this)

        findViewById<MaterialButton>(R.id.set_screen_time).setOnClickListener {
            if (!purchaseManager.isPremiumPurchased()) {
                context.openPurchaseScreen()
                return@setOnClickListener
            }
            // Example: picker at 1 hr 30 m gives 3,600,000 + 1,800,000 = 5,400,000 ms.
            tempScreenTime = TimeUnit.HOURS.toMillis(findViewById<Picker>(R.id.screen_time_picker).getColumnAt(0)
                .currentValue.toLong()) +
                    TimeUnit.MINUTES.toMillis(findViewById<Picker>(R.id.screen_time_picker).getColumnAt(1).currentValue.toLong())
            setListener?.invoke()
        }

        findViewById<MaterialButton>(R.id.reset_screen_time).setOnClickListener {
            if (!purchaseManager.isPremiumPurchased()) {
                context.openPurchaseScreen()
                return@setOnClickListener
            }
            resetListener?.invoke()
        }
    }

    private fun setCurrentScreenTime() {
        viewScope.launch {
            val time = settingsRepository.getScreenTimeInMillis(appPackageName)
            val hours: Int
            val minutes: Int

            // No stored limit shows as 00:00.
            if (time == null) {
                hours = 0
                minutes = 0
            } else {
                hours = TimeUnit.MILLISECONDS.toHours(time).toInt()
                // Minutes come from the remainder after whole hours: 5,400,000 ms gives 1 hour,
                // leaving 1,800,000 ms, which is 30 minutes.
                minutes = TimeUnit.MILLISECONDS.toMinutes(time - TimeUnit.HOURS.toMillis(hours.toLong())).toInt()
            }

            findViewById<Picker>(R.id.screen_time_picker).setColumnValue(0, hours, true)
            findViewById<Picker>(R.id.screen_time_picker).setColumnValue(1, minutes, true)
        }
    }

    /**
     * Must be called before any other public method, since each one reads appPackageName.
     */
    fun initialise(appPackageName: String) {
        this.appPackageName = appPackageName
        viewScope.launch {
            findViewById<Picker>(R.id.screen_time_picker).isActivated = true
            findViewById<Picker>(R.id.screen_time_picker).setSeparators(listOf("", "hr", "m"))
            val hoursColumn = PickerColumn().apply {
                minValue = 0
                maxValue = 23
                labelFormat = "%02d"
            }
            val minutesColumn = PickerColumn().apply {
                minValue = 0
                maxValue = 59
                labelFormat = "%02d"
            }
            findViewById<Picker>(R.id.screen_time_picker).setColumns(listOf(hoursColumn, minutesColumn))
            // Runs after setColumns so the stored values land on columns that already exist.
            setCurrentScreenTime()
        }
    }

    override fun onDetachedFromWindow() {
        // Cancels only the children, not viewJob itself, so viewScope can still launch work if the
        // view is attached again.
        viewScope.coroutineContext.cancelChildren()
        super.onDetachedFromWindow()
    }

    fun resetScreentime() {
        viewScope.launch {
            settingsRepository.deleteScreenTime(appPackageName)
            // Zeroes the picker directly instead of re-reading the repository after the delete.
            findViewById<Picker>(R.id.screen_time_picker).setColumnValue(0, 0, false)
            findViewById<Picker>(R.id.screen_time_picker).setColumnValue(1, 0, false)
            context.showShortToast(R.string.screen_time_reset)
        }
    }

    fun resetScreentimeListener(resetListener: (() -> Unit)) {
        this.resetListener = resetListener
    }

    fun setScreentime() {
        viewScope.launch {
            tempScreenTime?.let {
                // The repository's first parameter keeps its default value
                settingsRepository.addScreenTime(packageName = appPackageName, screenTimeInMillis = it)
                // Reloads the picker from the repository, so it shows what was stored rather than
                // the pending tempScreenTime.
                setCurrentScreenTime()
                context.showShortToast(R.string.screen_time_set)
            }
        }
    }

    fun setScreentimeListener(setListener: (() -> Unit)) {
        this.setListener = setListener
    }
}
