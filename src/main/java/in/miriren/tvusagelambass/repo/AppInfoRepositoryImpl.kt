/*
 * Answers app lookups from PackageManager, treating android_tv as a name-only entry and turning
 * any lookup failure into a default.
 */
package `in`.miriren.tvusagelambass.repo

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import `in`.miriren.tvusagelambass.R
import `in`.miriren.tvusagelambass.appcheck.AndroidTvManager

class AppInfoRepositoryImpl(private val context: Context, private val packageManager: PackageManager) : AppInfoRepository {

    /**
     * Leanback and ordinary launcher activities are both queried; distinct keeps one entry for a
     * package found in both or with several activities.
     */
    override fun getAllPackageList(): List<String> = listOf(Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER).flatMap { category ->
        packageManager.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(category), 0)
    }.map { it.activityInfo.packageName }.distinct()

    /**
     * A null name or an unknown package throws inside runCatching, so the name falls back to the
     * package name, or to an empty string for null.
     */
    override fun getAppName(packageName: String?): String =
        if (packageName == AndroidTvManager.ANDROID_TV_PACKAGE_NAME) context.getString(R.string.android_tv)
        else runCatching {
            packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName!!, 0)).toString()
        }.getOrDefault(packageName.orEmpty())

    override fun getAppIcon(packageName: String?): Drawable? =
        runCatching { packageManager.getApplicationIcon(packageName!!) }.getOrNull()

    override fun isAppInstalled(packageName: String?): Boolean =
        runCatching { packageManager.getApplicationInfo(packageName!!, 0) }.isSuccess
}
