/*
 * Drives PinActivity in the mode given by the "pin_mode_key" extra. "set" mode stores the typed
 * PIN. "unlock" mode finishes with result code 1002 on the right PIN and shows the wrong_pin toast
 * otherwise. "unlock_app" mode also puts the package that AppLockManager is unlocking into
 * AppCheckerService.APP_RECENTLY_UNLOCKED. Input comes from numpad buttons, from a keyboard field
 * that is remembered as an app setting, or from an HTTP POST to a server the activity runs on port
 * 8888.
 */
package `in`.miriren.tvusagelambass.pin

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import `in`.miriren.tvusagelambass.AppTest
import `in`.miriren.tvusagelambass.R
import `in`.miriren.tvusagelambass.appcheck.AppCheckerService
import `in`.miriren.tvusagelambass.applock.AppLockManager
import `in`.miriren.tvusagelambass.getAdminPin
import `in`.miriren.tvusagelambass.repo.SettingsRepository
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class PinActivityTest : AppTest() {
    /**
     * The list index equals the digit on the button, which is what type relies on.
     */
    private val digitButtons = listOf(
        R.id.zero_button, R.id.one_button, R.id.two_button, R.id.three_button, R.id.four_button,
        R.id.five_button, R.id.six_button, R.id.seven_button, R.id.eight_button, R.id.nine_button
    )

    private fun open(mode: String) = Robolectric.buildActivity(
        PinActivity::class.java, Intent(app, PinActivity::class.java).putExtra("pin_mode_key", mode)
    ).setup().get()

    /**
     * it - '0' turns a digit character into its index, so '7' selects seven_button. Any character
     * that is not a digit falls outside the list and throws.
     */
    private fun PinActivity.type(pin: String) = pin.forEach { findViewById<View>(digitButtons[it - '0']).performClick() }

    private fun PinActivity.unlockedWith(pin: String): Boolean {
        type(pin)
        // The test waits for either outcome: the activity finishing, or the wrong-PIN toast. It
        // counts as unlocked only when the activity finished with result code 1002.
        waitUntil { isFinishing || ShadowToast.getTextOfLatestToast() == getString(R.string.wrong_pin) }
        return isFinishing && shadowOf(this).resultCode == 1002
    }

    @Test
    fun aNewPinIsStoredAndThenUnlocks() {
        open("pin_mode_value_set").apply {
            type("1234")
            waitUntil { isFinishing }
        }
        assertEquals("1234", runBlocking { settings.getProfileSetting("PIN") })
        // A fresh activity in unlock mode accepts the PIN that was just stored.
        assertTrue(open("pin_mode_value_unlock").unlockedWith("1234"))
    }

    @Test
    fun aWrongPinIsClearedAndGivesNoResult() {
        runBlocking { settings.setProfileSetting("PIN", "1234") }
        val activity = open("pin_mode_value_unlock")
        assertFalse(activity.unlockedWith("4321"))
        // After a wrong PIN, the typed digits are cleared.
        assertEquals("", activity.findViewById<PinView>(R.id.pin_view).getPin())
    }

    @Test
    fun todaysAdminPinUnlocks() {
        runBlocking { settings.setProfileSetting("PIN", "0000") }
        // getAdminPin's result unlocks even though the stored PIN is "0000".
        assertTrue(open("pin_mode_value_unlock").unlockedWith(getAdminPin()))
    }

    @Test
    fun unlockingALockedAppLetsItGoOn() {
        runBlocking { settings.setProfileSetting("PIN", "1234") }
        // The Koin AppLockManager is marked as unlocking this package before the screen opens.
        koin<AppLockManager>().appUnlockCurrentlyInProgress = "com.example.locked"
        open("pin_mode_value_unlock_app").apply {
            type("1234")
            waitUntil { isFinishing }
        }
        // After the right PIN, that package appears in the static APP_RECENTLY_UNLOCKED.
        assertEquals("com.example.locked", AppCheckerService.APP_RECENTLY_UNLOCKED)
    }

    @Test
    fun keyboardInputIsRememberedAndTyped() {
        runBlocking { settings.setProfileSetting("PIN", "1234") }
        open("pin_mode_value_unlock").apply {
            findViewById<View>(R.id.mode_button).performClick()
            // The mode button switches to keyboard input and stores that choice as an app setting.
            assertTrue(settings.isBooleanAppSettingEnabled(SettingsRepository.APP_SETTING_PIN_KEYBOARD_INPUT))
        }
        // A new PinActivity reads the stored setting and starts with the text field shown and the
        // numpad hidden.
        open("pin_mode_value_unlock").apply {
            val input = findViewById<TextInputLayout>(R.id.edit_text_input)
            assertEquals(View.VISIBLE, input.visibility)
            assertEquals(View.GONE, findViewById<View>(R.id.numpad_container).visibility)
            // Setting the text is enough to check the PIN; no button is pressed.
            input.editText!!.setText("1234")
            waitUntil { isFinishing }
            assertEquals(1002, shadowOf(this).resultCode)
        }
    }

    /**
     * Posts a form body "pin=<value>" to the activity's server on the loopback address and returns
     * the response body as text.
     */
    private fun post(pin: String): String {
        val connection = URL("http://127.0.0.1:8888/").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write("pin=$pin".toByteArray()) }
        return connection.inputStream.bufferedReader().use { it.readText() }
    }

    @Test
    fun aPinPostedFromAPhoneUnlocks() {
        runBlocking { settings.setProfileSetting("PIN", "1234") }
        val activity = open("pin_mode_value_unlock")
        // The shown address ends with the server's port, 8888.
        assertTrue(activity.findViewById<TextView>(R.id.remote_address).text.endsWith(":8888"))
        assertTrue(post("9999").contains("Wrong PIN"))
        // A wrong PIN is rejected in the response, and the activity stays open.
        assertFalse(activity.isFinishing)
        assertTrue(post("1234").contains("Unlocked"))
        // The activity may finish after the response has already been sent, so the test polls for
        // it.
        waitUntil { activity.isFinishing }
        assertEquals(1002, shadowOf(activity).resultCode)
    }
}
