/*
 * Opens the settings activity under Robolectric and checks the PIN buttons, the premium gate on
 * uninstall protection and the shortcuts to the TV's own settings screens. open builds a fresh
 * activity after stored settings change, so each one starts from the state as it then is.
 */
package `in`.miriren.tvusagelambass.settings

import android.view.View
import com.android.billingclient.api.BillingActivity
import com.google.android.material.switchmaterial.SwitchMaterial
import `in`.miriren.tvusagelambass.AppTest
import `in`.miriren.tvusagelambass.R
import `in`.miriren.tvusagelambass.pin.PinActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class SettingsActivityTest : AppTest() {
    private lateinit var activity: SettingsActivity

    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get().also { activity = it }

    private fun click(id: Int) = activity.findViewById<View>(id).performClick()

    @Test
    fun thePinIsSetAndRemovedBehindItself() {
        open()
        // With no PIN stored, the remove button ends up hidden, and the test waits for that rather
        // than reading it right after setup.
        waitUntil { activity.findViewById<View>(R.id.remove_pin_button).visibility == View.GONE }
        click(R.id.set_pin_button)
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        // Setting a PIN starts PinActivity in set mode, passed as the pin_mode_key extra.
        assertEquals(PinActivity.PIN_MODE_SET, nextStartedActivity()!!.getStringExtra("pin_mode_key"))

        runBlocking {
            settings.setProfileSetting("PIN", "1234")
            // A locked app is stored too, so the last assert shows that removing the PIN also
            // clears locks.
            settings.addToLockedApps("a")
        }
        open()
        waitUntil { activity.findViewById<View>(R.id.remove_pin_button).visibility == View.VISIBLE }
        click(R.id.remove_pin_button)
        givePin(activity, 1200)
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.pin_removed) }
        assertNull(runBlocking { settings.getProfileSetting("PIN") })
        assertFalse(runBlocking { settings.isAppLocked("a") })
    }

    @Test
    fun uninstallProtectionNeedsPremiumAndThePin() {
        open()
        click(R.id.uninstall_protection_switch_container)
        // Without premium, the switch starts the billing activity.
        assertEquals(BillingActivity::class.java.name, nextStartedActivity()!!.component!!.className)

        buyPremium()
        runBlocking { settings.setProfileSetting("PIN", "1234") }
        open()
        click(R.id.uninstall_protection_switch_container)
        // With premium and a PIN stored, giving the PIN is what lets protection turn on and the
        // switch show checked.
        givePin(activity, 1200)
        waitUntil { runBlocking { settings.isUninstallProtectionEnabled() } }
        waitUntil { activity.findViewById<SwitchMaterial>(R.id.uninstall_protection_switch).isChecked }
    }

    @Test
    fun theShortcutsOpenTheTvsOwnScreens() {
        open()
        click(R.id.system_settings_button)
        assertEquals("android.settings.SETTINGS", nextStartedActivity()!!.action)
        click(R.id.security_settings_button)
        assertEquals("android.settings.SECURITY_SETTINGS", nextStartedActivity()!!.action)
        click(R.id.system_apps_button)
        assertEquals("com.android.tv.settings", nextStartedActivity()!!.component!!.packageName)
        // Each shortcut starts exactly one activity, so none is left queued.
        assertNull(nextStartedActivity())
        assertTrue(activity.findViewById<View>(R.id.uninstall_protection_switch).isShown)
    }
}
