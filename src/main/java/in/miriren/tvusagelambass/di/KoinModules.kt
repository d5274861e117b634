/*
 * Koin definitions that build the app's object graph: Android system services, a private
 * preferences file, the feature managers, a Room database and the repositories. Every definition
 * is a single, so Koin creates each object once, on first request, and hands the same instance to
 * every consumer. Each get() is resolved by the type the constructor expects, from whichever
 * loaded module defines that type. A dependency on a repository interface therefore resolves only
 * when repoModule is loaded together with appModule. Declaration order inside a module does not
 * matter.
 */
package `in`.miriren.tvusagelambass.di

import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager

import com.rvalerio.fgchecker.AppChecker

import `in`.miriren.tvusagelambass.appcheck.AndroidTvManager
import `in`.miriren.tvusagelambass.applock.AppLockManager
import `in`.miriren.tvusagelambass.database.AppDatabase
import `in`.miriren.tvusagelambass.database.RoomMigrationsKt.MIGRATION_1_2
import `in`.miriren.tvusagelambass.home.UsageTileLongPressAlertDialog
import `in`.miriren.tvusagelambass.migration.SharedPreferencesToRoomMigration
import `in`.miriren.tvusagelambass.pin.PinInputServer
import `in`.miriren.tvusagelambass.purchase.PurchaseManager
import `in`.miriren.tvusagelambass.repo.AppInfoRepository
import `in`.miriren.tvusagelambass.repo.AppInfoRepositoryImpl
import `in`.miriren.tvusagelambass.repo.AppUsageRepository
import `in`.miriren.tvusagelambass.repo.AppUsageRepositoryImpl
import `in`.miriren.tvusagelambass.repo.SettingsRepository
import `in`.miriren.tvusagelambass.repo.SettingsRepositoryImpl
import `in`.miriren.tvusagelambass.screenalert.ScreenAlert
import `in`.miriren.tvusagelambass.screentime.ScreenTimeManager
import `in`.miriren.tvusagelambass.usagehours.UsageHoursManager

import androidx.room.Room

import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

/**
 * Main application module containing core dependencies and specialized services
 */
val appModule = module {
    
    // System Services and Preferences
    single<UsageStatsManager> { 
        // androidContext() reads the Context given to Koin at startup, so it must be set before
        // any of these singletons is first requested.
        androidContext().getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
    }
    
    single<PackageManager> { 
        androidContext().packageManager 
    }
    
    single<SharedPreferences> { 
        // This is the only SharedPreferences definition here, so every consumer asking for
        // SharedPreferences gets this one private "settings" file.
        androidContext().getSharedPreferences("settings", Context.MODE_PRIVATE) 
    }

    // Core Managers and Services
    single { PurchaseManager(get()) }
    single { PinInputServer(get(), get()) }
    // AppChecker is built with no arguments, so it needs nothing else from the graph.
    single { AppChecker() }
    single { ScreenAlert(get()) }
    
    // Activity Tracking and Management
    single { ScreenTimeManager(get(), get(), get(), get(), get()) }
    single { AppLockManager(get(), get()) }
    single { UsageHoursManager(get(), get(), get(), get()) }
    
    // Database Layer
    single {
        // The first get() resolves the Context. Only the 1-to-2 migration is registered, and Room
        // throws when it must upgrade along a path it was not given.
        Room.databaseBuilder(
            get(),
            AppDatabase::class.java,
            "tvusage_db"
        ).addMigrations(MIGRATION_1_2).build()
    }
    
    // Migration Utilities
    single { 
        SharedPreferencesToRoomMigration(get(), get()) 
    }

    // UI Components
    single { UsageTileLongPressAlertDialog(get(), get()) }
    
    // TV-specific Functionality
    single { AndroidTvManager(get(), get(), get(), get()) }
}

/**
 * Repository implementations with interface bindings
 */
val repoModule = module {
    // Usage Statistics Repository
    single<AppUsageRepository> { AppUsageRepositoryImpl(get()) }
    
    // Application Information Repository
    single<AppInfoRepository> { AppInfoRepositoryImpl(get(), get()) }
    
    // User Settings Repository
    single<SettingsRepository> { SettingsRepositoryImpl(get(), get()) }
}
