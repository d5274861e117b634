/*
 * Lets the user set or remove the PIN, toggle uninstall protection, and open the TV's system,
 * security and app settings. Every change to existing protection goes through runBehindPin, which
 * runs the suspend action at once when no PIN is stored, or parks it and asks PinActivity first,
 * resuming it from onActivityResult. showState redraws the remove button and the switch from the
 * repository on resume and after each change.
 */
package `in`.miriren.tvusagelambass.settings

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.switchmaterial.SwitchMaterial
import `in`.miriren.tvusagelambass.R
import `in`.miriren.tvusagelambass.openPurchaseScreen
import `in`.miriren.tvusagelambass.openSecuritySettings
import `in`.miriren.tvusagelambass.openSystemApps
import `in`.miriren.tvusagelambass.openSystemSettings
import `in`.miriren.tvusagelambass.pin.PinActivity
import `in`.miriren.tvusagelambass.purchase.PurchaseManager
import `in`.miriren.tvusagelambass.repo.SettingsRepository
import `in`.miriren.tvusagelambass.showShortToast
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject

/** The PIN, uninstall protection, and shortcuts to the TV's own settings. */
class SettingsActivity : AppCompatActivity(R.layout.activity_settings) {
    private val settingsRepository: SettingsRepository by inject()
    private val purchaseManager: PurchaseManager by inject()
    /**
     * Suspend because the parked actions call repository methods; it is launched in lifecycleScope
     * after the PIN check.
     */
    private var actionAfterPin: (suspend () -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<MaterialButton>(R.id.set_pin_button).setOnClickListener {
            // Changing an existing PIN needs the current one first; with none stored, set mode
            // opens straight away.
            runBehindPin { startActivity(pinIntent(PinActivity.PIN_MODE_SET)) }
        }
        findViewById<MaterialButton>(R.id.remove_pin_button).setOnClickListener {
            runBehindPin {
                settingsRepository.deleteProfileSetting("PIN")
                // A lock cannot be opened without a PIN.
                settingsRepository.deleteAllLockedApps()
                showShortToast(R.string.pin_removed)
                // Hides the remove button now that no PIN is stored.
                showState()
            }
        }
        findViewById<FrameLayout>(R.id.uninstall_protection_switch_container).setOnClickListener {
            // Premium is checked before the PIN, so a free user is sent to purchase without being
            // asked for a PIN.
            if (!purchaseManager.isPremiumPurchased()) {
                openPurchaseScreen()
                return@setOnClickListener
            }
            lifecycleScope.launch {
                // Protection is not offered without a PIN: the user is asked to set one and the
                // switch stays as it was; focus goes to Set so the remote lands on it.
                if (settingsRepository.getProfileSetting("PIN") == null) {
                    MaterialAlertDialogBuilder(this@SettingsActivity, R.style.ThemeOverlay_MaterialComponents_Dark)
                        .setTitle(R.string.set_pin_dialog_title)
                        .setMessage(R.string.set_pin_dialog_message)
                        .setPositiveButton(R.string.set) { _, _ -> startActivity(pinIntent(PinActivity.PIN_MODE_SET)) }
                        .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
                        .show().getButton(AlertDialog.BUTTON_POSITIVE).requestFocus()
                } else {
                    runBehindPin {
                        // Flips whatever the repository holds, not the switch's drawn state.
                        if (settingsRepository.isUninstallProtectionEnabled()) settingsRepository.disableUninstallProtection()
                        else settingsRepository.enableUninstallProtection()
                        showState()
                    }
                }
            }
        }
        findViewById<MaterialButton>(R.id.system_settings_button).setOnClickListener { openSystemSettings() }
        findViewById<MaterialButton>(R.id.security_settings_button).setOnClickListener { openSecuritySettings() }
        findViewById<MaterialButton>(R.id.system_apps_button).setOnClickListener { openSystemApps() }
    }

    override fun onResume() {
        super.onResume()
        // Also runs after returning from PinActivity, so a newly set PIN reveals the remove
        // button.
        lifecycleScope.launch { showState() }
    }

    private suspend fun showState() {
        findViewById<MaterialButton>(R.id.remove_pin_button).visibility =
            if (settingsRepository.getProfileSetting("PIN") == null) View.GONE else View.VISIBLE
        findViewById<SwitchMaterial>(R.id.uninstall_protection_switch).isChecked = settingsRepository.isUninstallProtectionEnabled()
    }

    private fun pinIntent(mode: String) = Intent(this, PinActivity::class.java).putExtra(PinActivity.PIN_MODE_KEY, mode)

    private fun runBehindPin(action: suspend () -> Unit) {
        lifecycleScope.launch {
            if (settingsRepository.getProfileSetting("PIN") == null) {
                action()
            } else {
                actionAfterPin = action
                // The literal pin_mode_value_unlock is none of PinActivity's named modes, so that
                // screen checks the PIN and answers with PIN_RESULT_UNLOCKED.
                startActivityForResult(pinIntent("pin_mode_value_unlock"), REQUEST_PIN)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The action is taken and cleared before the check, so a cancelled result never leaves a
        // stale action for a later one; it is launched anew because this callback cannot suspend.
        val action = actionAfterPin
        actionAfterPin = null
        if (requestCode == REQUEST_PIN && resultCode == PinActivity.PIN_RESULT_UNLOCKED && action != null) {
            lifecycleScope.launch { action() }
        }
    }

    companion object {
        private const val REQUEST_PIN = 1200
    }
}
