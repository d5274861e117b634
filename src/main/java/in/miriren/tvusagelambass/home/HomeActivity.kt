/*
 * Home screen of a TV usage tracker. On every resume it first sends the user through onboarding
 * and then a chain of special-permission screens. Only when all of these pass does it load daily
 * and weekly usage and fill the screen. showAppUsage does the filling: it starts the foreground
 * checker service, then sets the top-app card, the daily and weekly totals, and the two Groupie
 * sections of the grid. The top-app card keeps its package name in the icon's tag, and its
 * long-click handler reads that tag to launch the app.
 */
package `in`.miriren.tvusagelambass.home

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.leanback.widget.VerticalGridView
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.OnItemClickListener
import com.xwray.groupie.OnItemLongClickListener
import com.xwray.groupie.Section
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder
import `in`.miriren.tvusagelambass.R
import `in`.miriren.tvusagelambass.canStartActivityFromForegroundService
import `in`.miriren.tvusagelambass.createLaunchIntent
import `in`.miriren.tvusagelambass.getFormattedUsageTime
import `in`.miriren.tvusagelambass.isExcludedFromEnergyOptimisation
import `in`.miriren.tvusagelambass.isUsageAccessPermissionGranted
import `in`.miriren.tvusagelambass.showLongToast
import `in`.miriren.tvusagelambass.appcheck.AppCheckerService
import `in`.miriren.tvusagelambass.appdetail.AppDetailActivity
import `in`.miriren.tvusagelambass.devicescreentime.AndroidTvSettingsActivity
import `in`.miriren.tvusagelambass.onboarding.OnboardingActivity
import `in`.miriren.tvusagelambass.repo.AppInfoRepository
import `in`.miriren.tvusagelambass.repo.AppUsageRepository
import `in`.miriren.tvusagelambass.repo.SettingsRepository
import `in`.miriren.tvusagelambass.repo.UsageData
import `in`.miriren.tvusagelambass.settings.SettingsActivity
import `in`.miriren.tvusagelambass.usagepermission.SpecialPermissionActivity
import `in`.miriren.tvusagelambass.weeklyusage.WeeklyUsageActivity
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject

/**
 * Passing the layout id to the constructor makes super.onCreate inflate activity_home, so
 * findViewById works right after that call.
 */
class HomeActivity : AppCompatActivity(R.layout.activity_home) {
    /**
     * Koin resolves the three repositories lazily, on first access.
     */
    private val appUsageRepository: AppUsageRepository by inject()
    private val appInfoRepository: AppInfoRepository by inject()
    private val settingsRepository: SettingsRepository by inject()
    /**
     * The grid adapter holds allUsageTileSection followed by userExcludedAppSection, in the order
     * they are added in onCreate, so excluded apps come after the rest.
     */
    private val allUsageGridAdapter = GroupAdapter<GroupieViewHolder>()
    private val allUsageTileSection = Section()
    private val userExcludedAppSection = Section()

    /**
     * Swaps a card's background between the primary colour and the normal card colour as D-pad
     * focus moves.
     */
    private inner class HighlightBlockFocusListener : View.OnFocusChangeListener {
        override fun onFocusChange(view: View?, hasFocus: Boolean) {
            // It is only attached to MaterialCardView instances here; the unchecked cast would
            // throw for any other view.
            val cardView = (view as MaterialCardView)
            if (hasFocus) {
                cardView.setCardBackgroundColor(
                    ContextCompat.getColor(
                        cardView.context, R.color.color_primary
                    )
                )
            } else {
                cardView.setCardBackgroundColor(
                    ContextCompat.getColor(
                        cardView.context, R.color.card_color_on_screen_background
                    )
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The flag is saved before onboarding starts, so onboarding shows once. The return skips
        // the permission checks for now; they run on the next resume, after onboarding closes.
        if (!settingsRepository.isBooleanAppSettingEnabled("welcome_screen_shown")) {
            settingsRepository.setBooleanAppSetting("welcome_screen_shown", true)
            startActivity(Intent(this, OnboardingActivity::class.java))
            return
        }
        // At most one permission screen opens per resume, in this order: usage access, draw over
        // other apps, energy optimisation. Coming back re-runs the chain from the top until every
        // check passes.
        if (!isUsageAccessPermissionGranted(this)) {
            val intent = Intent(this, SpecialPermissionActivity::class.java)
            intent.putExtra("PERMISSION_MODE_KEY", "PERMISSION_USAGE_ACCESS")
            startActivity(intent)
        } else if (!canStartActivityFromForegroundService()) {
            val intent = Intent(this, SpecialPermissionActivity::class.java)
            intent.putExtra("PERMISSION_MODE_KEY", "PERMISSION_DRAW_OVER_OTHER_APPS")
            startActivity(intent)
        } else if (!isExcludedFromEnergyOptimisation(this) &&
            !settingsRepository.isBooleanAppSettingEnabled(
                "APP_SETTING_IGNORE_ENERGY_OPTIMISATION"
            )
        ) {
            val intent = Intent(this, SpecialPermissionActivity::class.java)
            intent.putExtra("PERMISSION_MODE_KEY", "PERMISSION_EXCLUDE_ENERGY_OPTIMISATION")
            startActivity(intent)
        } else {
            // Daily and then weekly data are fetched one after the other in lifecycleScope, so the
            // work is cancelled if the activity is destroyed.
            lifecycleScope.launch {
                appUsageRepository.getUsageData(AppUsageRepository.UsageStatsDuration.DAILY)
                    .let { dailyUsageData ->
                        appUsageRepository.getUsageData(AppUsageRepository.UsageStatsDuration.WEEK)
                            .let { weeklyUsageData ->
                                showAppUsage(dailyUsageData, weeklyUsageData)
                            }
                    }
            }
        }
    }

    /**
     * This runs on each successful resume. ContextCompat picks startForegroundService on API 26+
     * and plain startService on older versions.
     */
    private fun startAppCheckerService() {
        ContextCompat.startForegroundService(
            applicationContext,
            Intent(this, AppCheckerService::class.java)
        )
    }

    /**
     * "Top" means the first entry, in the repository's order, that has nonzero time and is in
     * packageNames. For example, with entries [(A,0), (B,500), (C,900)] and all three allowed, B
     * is picked.
     */
    private fun setTopUsageTiles(packageNames: List<String>, usageData: List<UsageData>) {
        val topUsageData = usageData.firstOrNull {
            it.timeUsed != 0L && packageNames.contains(it.packageName)
        }
        if (topUsageData != null) {
            // The match required packageNames, a list of non-null Strings, to contain this name,
            // so the name cannot be null here.
            val packageName = topUsageData.packageName!!
            val timeSpent = getFormattedUsageTime(topUsageData.timeUsed)
            findViewById<TextView>(R.id.app_name).text =
                appInfoRepository.getAppName(packageName)
            findViewById<ImageView>(R.id.app_icon).setImageDrawable(
                appInfoRepository.getAppIcon(packageName)
            )
            // The tag is what the card's long-click handler in onCreate launches.
            findViewById<ImageView>(R.id.app_icon).tag = packageName
            findViewById<MaterialButton>(R.id.app_usage_time).visibility = View.VISIBLE
            findViewById<MaterialButton>(R.id.app_usage_time).text = timeSpent
            findViewById<MaterialCardView>(R.id.top_app).setOnClickListener {
                val intent = Intent(it.context, AppDetailActivity::class.java)
                intent.putExtra("extra_package_name", packageName)
                startActivity(intent)
            }
            // getScreenTimeInMillis is a suspend call, so the colour is set in its own coroutine.
            // For example, a limit of 3,600,000 ms against 3,700,000 ms used turns the stroke and
            // icon to the error colour. No limit (null) or usage at or below it keeps them white.
            lifecycleScope.launch {
                val screenTimeLimitInMillis = settingsRepository.getScreenTimeInMillis(packageName)
                if (screenTimeLimitInMillis != null && topUsageData.timeUsed > screenTimeLimitInMillis) {
                    findViewById<MaterialButton>(R.id.app_usage_time).setStrokeColorResource(
                        R.color.color_error
                    )
                    findViewById<MaterialButton>(
                        R.id.app_usage_time
                    ).setIconTintResource(R.color.color_error)
                } else {
                    findViewById<MaterialButton>(R.id.app_usage_time).setStrokeColorResource(
                        R.color.tv_white
                    )
                    findViewById<MaterialButton>(
                        R.id.app_usage_time
                    ).setIconTintResource(R.color.tv_white)
                }
            }
        } else {
            // Clearing the tag makes the long-click handler return false, and the click listener
            // is removed, so the empty card does nothing.
            findViewById<TextView>(R.id.app_name).text = getString(R.string.no_usage_yet)
            findViewById<ImageView>(R.id.app_icon).setImageResource(R.drawable.ic_smile_24dp)
            findViewById<ImageView>(R.id.app_icon).tag = null
            findViewById<MaterialButton>(R.id.app_usage_time).visibility = View.GONE
            findViewById<MaterialCardView>(R.id.top_app).setOnClickListener(null)
        }
    }

    private fun setTotalDailyUsageTime(usageData: List<UsageData>) {
        // This sums every entry in the daily data, whether or not the app is excluded or in the
        // installed package list.
        val totalTimeUsedInAndroidTV = usageData.sumOf { it.timeUsed }
        findViewById<MaterialButton>(R.id.android_tv_time_used).text =
            getString(R.string.android_tv_usage, getFormattedUsageTime(totalTimeUsedInAndroidTV))
    }

    private fun setTotalWeeklyUsageTime(usageData: List<UsageData>) {
        // This is the same sum over the weekly data; the button opens WeeklyUsageActivity.
        val totalTimeUsedInWeek = usageData.sumOf { it.timeUsed }
        findViewById<MaterialButton>(R.id.total_weekly_app_usage_time).text =
            getString(
                R.string.total_weekly_usage_time,
                getFormattedUsageTime(totalTimeUsedInWeek)
            )
    }

    private fun openApp(packageName: String) {
        // A null intent means the package has no launchable screen, so only a toast is shown.
        val launchIntent = createLaunchIntent(packageManager, packageName)
        if (launchIntent != null) {
            startActivity(launchIntent)
        } else {
            Toast.makeText(this, "No launch screen available.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The app picked here is the one setTopUsageTiles shows, since both filter by the excluded
     * list the same way. Leaving it out keeps it from appearing twice.
     */
    suspend fun setAllUsageTiles(packageNames: List<String>, usageData: List<UsageData>) {
        val userExcludedPackageNames = settingsRepository.getAllExcludedPackageNames()
        val filteredPackageNames = packageNames.minus(userExcludedPackageNames)
        val topUsageData = usageData.firstOrNull {
            it.timeUsed != 0L && filteredPackageNames.contains(it.packageName)
        }
        // Weekly data is fetched again here instead of being passed in from showAppUsage.
        val weeklyUsageData =
            appUsageRepository.getUsageData(AppUsageRepository.UsageStatsDuration.WEEK)
        // Kotlin sorts are stable, so the last sort wins: daily time descending, ties by weekly
        // time descending, then by name. For example, tiles A(0 daily, 10 weekly), Beta(0, 5) and
        // Cat(0, 5) come out as A, Beta, Cat.
        val updatedList = filteredPackageNames.distinct()
            .filter { it != topUsageData?.packageName }.map { packageName ->
                UsageTileItem(
                    id = packageName.hashCode().toLong(),
                    itemPackageName = packageName,
                    appName = appInfoRepository.getAppName(packageName),
                    appIcon = appInfoRepository.getAppIcon(packageName),
                    timeVisible = usageData.find { it.packageName == packageName }?.timeUsed
                        ?: 0L,
                    screenTimeLimitInMs = settingsRepository.getScreenTimeInMillis(packageName)
                )
            }.sortedBy { it.appName }.sortedByDescending { usageTile ->
                weeklyUsageData.find {
                    it.packageName == usageTile.itemPackageName
                }?.timeUsed ?: 0L
            }.sortedByDescending{ it.timeVisible }
        // distinctBy keeps the first tile for each id. Section.update diffs against the current
        // items rather than rebuilding the grid.
        allUsageTileSection.update(updatedList.distinctBy { it.id })
    }

    suspend fun setUserExcludedApps(usageData: List<UsageData>) {
        // Excluded packages that are no longer installed are dropped, so only installed excluded
        // apps get tiles in the second section.
        val userExcludedPackageNames = settingsRepository.getAllExcludedPackageNames()
            .distinct().filter { appInfoRepository.isAppInstalled(it) }
        val updatedList = userExcludedPackageNames.map { packageName ->
            UsageTileItem(
                id = packageName.hashCode().toLong(),
                itemPackageName = packageName,
                appName = appInfoRepository.getAppName(packageName),
                appIcon = appInfoRepository.getAppIcon(packageName),
                timeVisible = usageData.find { it.packageName == packageName }?.timeUsed
                    ?: 0L,
                screenTimeLimitInMs = settingsRepository.getScreenTimeInMillis(packageName)
            )
        }
        userExcludedAppSection.update(updatedList)
    }

    /**
     * Every call needs the permissions checked in onResume, and all views must already be
     * inflated.
     */
    suspend fun showAppUsage(dailyUsageData: List<UsageData>, weeklyUsageData: List<UsageData>) {
        startAppCheckerService()
        val packageNames = appInfoRepository.getAllPackageList()
        val userExcludedPackageNames = settingsRepository.getAllExcludedPackageNames()
        // The top card ignores excluded apps, but both totals below still count them.
        setTopUsageTiles(packageNames.minus(userExcludedPackageNames), dailyUsageData)
        setTotalDailyUsageTime(dailyUsageData)
        setTotalWeeklyUsageTime(weeklyUsageData)
        setAllUsageTiles(packageNames, dailyUsageData)
        setUserExcludedApps(dailyUsageData)
        // The banner is hidden only while it is visible, so the 800 ms pause happens on the first
        // load, not on later resumes.
        if (findViewById<ImageView>(R.id.loading_banner).visibility == View.VISIBLE) {
            delay(800)
            findViewById<ImageView>(R.id.loading_banner).visibility = View.GONE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so it applies when the layout is inflated.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        // The suppression covers the whole grid setup block.
        @Suppress("DEPRECATION")
        findViewById<VerticalGridView>(R.id.all_usage_recycler_view).also { gridView ->
            gridView.setNumColumns(GRID_COLUMNS)
            allUsageGridAdapter.apply {
                // Stable ids need unique item ids per tile, which setAllUsageTiles enforces with
                // distinctBy.
                setHasStableIds(true)
                add(allUsageTileSection)
                add(userExcludedAppSection)
                // A long press launches the app itself, while a click (below) opens its detail
                // screen. Items that are not usage tiles are not consumed.
                setOnItemLongClickListener(OnItemLongClickListener { item, _ ->
                    if (item is UsageTileItem) {
                        openApp(item.itemPackageName)
                        return@OnItemLongClickListener true
                    }
                    return@OnItemLongClickListener false
                })
                setOnItemClickListener(OnItemClickListener { item, _ ->
                    if (item is UsageTileItem) {
                        val intent = Intent(this@HomeActivity, AppDetailActivity::class.java)
                        intent.putExtra("extra_package_name", item.itemPackageName)
                        startActivity(intent)
                    }
                })
            }
            gridView.adapter = allUsageGridAdapter
        }

        findViewById<MaterialCardView>(R.id.android_tv).setOnClickListener {
            startActivity(Intent(this, AndroidTvSettingsActivity::class.java))
        }

        findViewById<MaterialButton>(R.id.settings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        findViewById<MaterialButton>(R.id.total_weekly_app_usage_time).setOnClickListener {
            startActivity(Intent(this, WeeklyUsageActivity::class.java))
        }

        // The top card cannot capture a package at creation time, so it reads the tag that
        // setTopUsageTiles sets or clears.
        findViewById<MaterialCardView>(R.id.top_app).let { topAppCard ->
            topAppCard.setOnLongClickListener {
                val packageName = findViewById<ImageView>(R.id.app_icon).tag
                if (packageName != null) {
                    // Only setTopUsageTiles writes this tag, and always as a String, so the cast
                    // holds.
                    openApp(packageName as String)
                    return@setOnLongClickListener true
                }
                return@setOnLongClickListener false
            }
            topAppCard.onFocusChangeListener = HighlightBlockFocusListener()
        }

        findViewById<MaterialCardView>(R.id.android_tv).onFocusChangeListener =
            HighlightBlockFocusListener()


        // On focus the rate card shows its text and hides the QR code; off focus it swaps them
        // back. INVISIBLE keeps the card's size steady.
        findViewById<MaterialCardView>(R.id.rate_card).onFocusChangeListener =
            View.OnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    findViewById<TextView>(R.id.rate_text).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.rate_qr_code).visibility = View.INVISIBLE
                } else {
                    findViewById<TextView>(R.id.rate_text).visibility = View.INVISIBLE
                    findViewById<ImageView>(R.id.rate_qr_code).visibility = View.VISIBLE
                }
            }

        findViewById<MaterialCardView>(R.id.rate_card).setOnClickListener {
            showLongToast(R.string.please_rate_us_messae)
        }
    }

    companion object {
        /**
         * Column count of the usage grid.
         */
        private const val GRID_COLUMNS = 5
    }
}
