/*
 * Shared helpers for the app's screens and services. They cover Android version and permission
 * checks, intent builders for launching or inspecting other apps, keyboard and toast shortcuts,
 * usage-time formatting and device IP lookup. A date-based admin PIN is built by reducing each
 * date field to one digit with sum.
 */
package `in`.miriren.tvusagelambass

import android.app.Activity
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.annotation.StringRes
import com.android.billingclient.api.BillingClient
import `in`.miriren.tvusagelambass.purchase.PurchaseManager
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.concurrent.TimeUnit
import org.joda.time.DateTime

/**
 * Returns true on any release before Q, whatever the overlay permission; from Q onward the result
 * depends on whether the app may draw overlays.
 */
fun Context.canStartActivityFromForegroundService() =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this) || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

fun Resources.convertDpToPx(dp: Int): Int {
    // The float result is truncated by toInt, so a value of 1.5 px becomes 1.
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dp.toFloat(), displayMetrics
    ).toInt()
}

fun createAppInfoIntent(packageName: String) =
    Uri.parse("package:$packageName").let { uri ->
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

fun createLaunchIntent(packageManager: PackageManager, packageName: String) =
    (packageManager.getLeanbackLaunchIntentForPackage(packageName)
        ?: packageManager.getLaunchIntentForPackage(packageName))?.apply {
        addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK
        )
    }

fun Activity.finishWithTransition(enterAnim: Int = 0, exitAnim: Int = 0) {
    finish()
    // This call must follow finish so that the given animations replace the default transition; 0
    // means no animation.
    overridePendingTransition(enterAnim, exitAnim)
}

// PIN built from the digit sums of today's year, month, day of month and day of week
fun getAdminPin(): String {
    // Each date field is reduced to one digit, so the PIN is always four digits. It depends only
    // on the current date in the default time zone.
    val dateTime = DateTime.now()
    return "${sum(dateTime.year.toString())}${sum(dateTime.monthOfYear.toString())}${
        sum(
            dateTime.dayOfMonth.toString()
        )
    }${sum(dateTime.dayOfWeek.toString())}"
}

fun getDeviceIpAddress(): String? = try {
    // Returns the first non-loopback IPv4 address across all interfaces, in enumeration order. The
    // result is null when there is no such address or when enumeration throws.
    NetworkInterface.getNetworkInterfaces()?.asSequence()?.flatMap { intf ->
        intf.inetAddresses.asSequence()
    }?.find { inetAddress ->
        !inetAddress.isLoopbackAddress && inetAddress is Inet4Address
    }?.hostAddress
} catch (e: Exception) {
    null
}

fun getFormattedUsageTime(timeInMillis: Long?): String {
    // A null input yields "0 m" with a space, while a value under one minute yields "0m".
    return if (timeInMillis == null) "0 m" else {
        val time: Pair<Long, Long> = run {
            val numOfMinutes: Long = TimeUnit.MILLISECONDS.toMinutes(timeInMillis)
            // Minutes are truncated and then split into hours and minutes. For example, 5,400,000
            // ms is 90 minutes and gives "1h 30m", while 59,999 ms gives "0m".
            Pair(numOfMinutes / 60, numOfMinutes % 60)
        }
        val hours = time.first
        val minutes = time.second
        return if (hours > 0) {
            "${hours}h ${minutes}m"
        } else {
            "${minutes}m"
        }
    }
}

fun View.hideKeyboard() {
    with(context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager) {
        // If the service is missing or is not an InputMethodManager, the cast yields null and
        // nothing happens.
        this?.hideSoftInputFromWindow(this@hideKeyboard.windowToken, 0)
    }
}

fun isExcludedFromEnergyOptimisation(context: Context) =
    with(context.getSystemService(Context.POWER_SERVICE) as PowerManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            // Android versions before M have no battery-optimisation exemption, so the function
            // reports true there.
            isIgnoringBatteryOptimizations(context.packageName) else true
    }

fun isUsageAccessPermissionGranted(context: Context) =
    with(context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager) {
        val mode = checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS,
            Process.myUid(), context.packageName
        );
        // Only MODE_ALLOWED counts as granted; MODE_DEFAULT and MODE_IGNORED both report false.
        mode == AppOpsManager.MODE_ALLOWED;
    }

fun View.showKeyboard() {
    with(context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager) {
        this?.showSoftInput(this@showKeyboard, InputMethodManager.SHOW_IMPLICIT)
    }
}

fun Context.showLongToast(@StringRes stringRes: Int) =
    Toast.makeText(this, getString(stringRes), Toast.LENGTH_LONG).show()

fun Context.showLongToast(text: String) =
    Toast.makeText(this, text, Toast.LENGTH_LONG).show()

fun Context.showShortToast(@StringRes stringRes: Int) =
    Toast.makeText(this, getString(stringRes), Toast.LENGTH_SHORT).show()

fun Context.showShortToast(text: String) =
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

// Adds up the digits repeatedly until a single digit is left
fun sum(str: String): String {
    var digits = str
    // Single-digit input is returned unchanged. For example, "99" sums to 18 and then to 9, giving
    // "9". Empty input sums to 0 and returns "0".
    while (digits.length != 1) {
        var sum = 0
        for (i in digits.indices) {
            sum += Character.getNumericValue(digits[i])
        }
        digits = sum.toString()
    }
    return digits
}

/**
 * The JVM name prevents a clash with the top-level getFormattedUsageTime(Long?), because both
 * would compile to static methods with the same parameter type.
 */
@JvmName("getFormattedUsageTimeOf")
fun Long?.getFormattedUsageTime() = getFormattedUsageTime(this)

/**
 * Creates a BillingClient from this context and launches the billing flow for PurchaseManager's
 * premium product id.
 */
fun Context.openPurchaseScreen() = BillingClient(this).launchBillingFlow(PurchaseManager.PREMIUM_PRODUCT_ID)
