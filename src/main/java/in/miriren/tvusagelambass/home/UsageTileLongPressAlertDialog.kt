/*
 * Holds a context and an app-info repository and declares no members.
 */
package `in`.miriren.tvusagelambass.home

import android.content.Context
import `in`.miriren.tvusagelambass.repo.AppInfoRepository

class UsageTileLongPressAlertDialog(private val context: Context, private val appInfoRepository: AppInfoRepository)
