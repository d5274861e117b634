/*
 * Shows up to three of a package's usage windows as buttons, plus an add button, and passes taps
 * to callbacks set by the host. initialise loads the windows on the main thread through a
 * coroutine tied to this view, and detaching cancels any load still running. Every tap first
 * checks the premium purchase and opens the purchase screen instead when it is missing. Listeners
 * are read only when a tap happens, so they can be set before or after initialise.
 */
package `in`.miriren.tvusagelambass.usagehours

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.google.android.material.button.MaterialButton
import `in`.miriren.tvusagelambass.R
import `in`.miriren.tvusagelambass.openPurchaseScreen
import `in`.miriren.tvusagelambass.purchase.PurchaseManager
import `in`.miriren.tvusagelambass.repo.SettingsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import org.koin.core.KoinComponent
import org.koin.core.inject

class UsageHoursWidget @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle), KoinComponent {

    /**
     * Parent of every load coroutine, so onDetachedFromWindow can cancel them all together.
     */
    private val viewJob = Job();
    private val viewScope = CoroutineScope(Dispatchers.Main + viewJob);
    private val settingsRepository: SettingsRepository by inject()
    private val purchaseManager: PurchaseManager by inject()

    init {
        // Attaches the layout's views to this frame so the findViewById calls below can find them.
        inflate(context, R.layout.view_usage_hours_widget, this)

        findViewById<MaterialButton>(R.id.add_usage_hours_button)
                .setOnClickListener {
                    // Without the purchase, the add callback is never invoked.
                    if(!purchaseManager.isPremiumPurchased()) {
                        context.openPurchaseScreen();
                        return@setOnClickListener;
                    }

                    addListener?.invoke()
                }
    }

    /**
     * A window from 09:05 to 17:30 passes 9, 5, 17 and 30 to the string resource, which decides
     * the padding and layout.
     */
    private fun formatUsageHour(from: Long, to: Long): String {
        val startTime = DateTime(from)
        val endTime = DateTime(to)

        return context.getString(
            R.string.formatted_usage_hours,
            startTime.hourOfDay().get(),
            startTime.minuteOfHour().get(),
            endTime.hourOfDay().get(),
            endTime.minuteOfHour().get()
        )
    }

    /**
     * While null, taps pass the purchase check and then do nothing.
     */
    private var addListener: (() -> Unit)? = null;
    private var updateListener: ((from: Long, to: Long) -> Unit)? = null;

    /**
     * A null pair hides the button with GONE, so empty slots take no space.
     */
    private fun setUsageHour(button: MaterialButton, usageHour: Pair<Long, Long>?) {
        if(usageHour != null) {
            button.visibility = View.VISIBLE;
            button.text = formatUsageHour(usageHour.first, usageHour.second);
            // The listener captures this window's original pair, so the update callback gets the
            // exact from/to values that identify it.
            button.setOnClickListener {
                if(!purchaseManager.isPremiumPurchased()) {
                    context.openPurchaseScreen();
                    return@setOnClickListener;
                }

                updateListener?.invoke(usageHour.first, usageHour.second)
            }
        } else button.visibility = View.GONE;
    }

    /**
     * Each call launches a fresh load that rewrites all three slots, so it can be called again to
     * refresh after edits.
     */
    fun initialise(packageName: String) {
        viewScope.launch {
            val usageHours = settingsRepository.getUsageHours(packageName);
            // getOrNull gives null for slots past the end of the list, which hides those buttons.
            setUsageHour(findViewById(R.id.usage_hours_1_button), usageHours.getOrNull(0))
            setUsageHour(findViewById(R.id.usage_hours_2_button), usageHours.getOrNull(1))
            setUsageHour(findViewById(R.id.usage_hours_3_button), usageHours.getOrNull(2))

            findViewById<MaterialButton>(R.id.add_usage_hours_button).apply {
                // The add button is hidden once three windows exist; any windows past the third
                // get no button.
                visibility = if(usageHours.size >= 3) GONE else VISIBLE;
            }
        }
    }

    override fun onDetachedFromWindow() {
        // cancelChildren leaves viewJob active, so initialise still works if the view is attached
        // again.
        viewScope.coroutineContext.cancelChildren();
        super.onDetachedFromWindow()
    }

    fun setOnAddListener(addListener: () -> Unit) { this.addListener = addListener }
    fun setOnUpdateListener(updateListener: (from: Long, to: Long) -> Unit) { this.updateListener = updateListener }
}
