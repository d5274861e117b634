/*
 * Runs the PIN screen in one of three modes read from the launching intent. A completed PinView
 * entry either stores the PIN or is compared with the stored and admin PINs, and a match, or a PIN
 * accepted by PinInputServer, ends in success, which either unlocks the locked app or returns
 * PIN_RESULT_UNLOCKED to the caller. Outside set mode the phone server gets this screen as its
 * callback on resume and loses it on pause.
 */
package `in`.miriren.tvusagelambass.pin

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import `in`.miriren.tvusagelambass.R
import `in`.miriren.tvusagelambass.applock.AppLockManager
import `in`.miriren.tvusagelambass.getAdminPin
import `in`.miriren.tvusagelambass.getDeviceIpAddress
import `in`.miriren.tvusagelambass.repo.SettingsRepository
import `in`.miriren.tvusagelambass.showShortToast
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject

/**
 * Sets the PIN (pin_mode_value_set), checks it for a result (pin_mode_value_unlock, result 1002),
 * or unlocks a locked app (pin_mode_value_unlock_app). The PIN can also come from a phone through
 * PinInputServer while this screen is in front.
 */
class PinActivity : AppCompatActivity(R.layout.activity_pin), PinInputServer.PinInputServerCallback {
    private val settingsRepository: SettingsRepository by inject()
    private val appLockManager: AppLockManager by inject()
    private val pinInputServer: PinInputServer by inject()
    /**
     * Read from the intent on every access; a missing extra behaves as check mode, since it is
     * neither SET nor UNLOCK_APP.
     */
    private val pinMode get() = intent.getStringExtra(PIN_MODE_KEY)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.pin_title).setText(if (pinMode == PIN_MODE_SET) R.string.set_pin else R.string.enter_pin)
        val pinView = findViewById<PinView>(R.id.pin_view)
        pinView.setPinCompleteListener {
            val pin = pinView.getPin()
            lifecycleScope.launch {
                when {
                    pinMode == PIN_MODE_SET -> {
                        // Set mode stores the entry without asking for the old PIN; callers such
                        // as SettingsActivity gate this screen behind the current PIN themselves.
                        settingsRepository.setProfileSetting("PIN", pin)
                        showShortToast(R.string.pin_set)
                        finish()
                    }
                    // When no PIN is stored the stored value cannot equal the entry, so only the
                    // admin PIN succeeds.
                    pin == settingsRepository.getProfileSetting("PIN") || pin == getAdminPin() -> success()
                    else -> {
                        pinView.clearPin()
                        showShortToast(R.string.wrong_pin)
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (pinMode != PIN_MODE_SET) {
            findViewById<TextView>(R.id.remote_address).text =
                getString(R.string.pin_remote_address, "http://${getDeviceIpAddress()}:$PIN_INPUT_SERVER_PORT")
            pinInputServer.addCallback(this)
            pinInputServer.startServer()
        }
    }

    override fun onPause() {
        // Dropping the callback keeps a PIN posted from the phone from reaching this screen while
        // it is not in front.
        pinInputServer.removeCallback()
        super.onPause()
    }

    /**
     * runOnUiThread lets this end on the main thread whether it is called from the coroutine or
     * from the server's callback.
     */
    override fun success() = runOnUiThread {
        if (pinMode == PIN_MODE_UNLOCK_APP) appLockManager.unlockApp() else setResult(PIN_RESULT_UNLOCKED)
        finish()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Leaving the PIN screen of a locked app goes to the TV's home screen, not back to the app.
        if (pinMode == PIN_MODE_UNLOCK_APP) {
            startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    companion object {
        const val PIN_MODE_KEY = "pin_mode_key"
        const val PIN_MODE_SET = "pin_mode_value_set"
        const val PIN_MODE_UNLOCK_APP = "pin_mode_value_unlock_app"
        const val PIN_RESULT_UNLOCKED = 1002
        const val PIN_INPUT_SERVER_PORT = 8888
    }
}
