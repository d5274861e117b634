/*
 * Entry point for the application process: it initialises Joda-Time, starts Koin with the app and
 * repository modules, and then runs the SharedPreferences-to-Room migration in the background.
 */
package `in`.miriren.tvusagelambass

import android.app.Application
import `in`.miriren.tvusagelambass.di.appModule
import `in`.miriren.tvusagelambass.di.repoModule
import `in`.miriren.tvusagelambass.migration.SharedPreferencesToRoomMigration
import `in`.miriren.tvusagelambass.purchase.PurchaseManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import net.danlew.android.joda.JodaTimeAndroid
import org.koin.android.ext.android.inject
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

class TVUsageApp :
    Application(), CoroutineScope by GlobalScope {

    private val purchaseManager: PurchaseManager by inject()
    /**
     * Koin resolves this lazily on first access, so it can only be read after startKoin in
     * onCreate has run.
     */
    private val sharedPreferencesToRoomMigration: SharedPreferencesToRoomMigration by inject()

    override fun onCreate() {
        super.onCreate()
        JodaTimeAndroid.init(this)
        startKoin {
            androidContext(this@TVUsageApp)
            modules(listOf(appModule, repoModule))
        }

        // The migration runs on the IO dispatcher in GlobalScope and is not awaited, so onCreate
        // returns, and other code may read storage, before the migration finishes.
        launch(Dispatchers.IO) {
            sharedPreferencesToRoomMigration.migrate()

        }

    }

}
