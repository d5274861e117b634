/*
 * A four-digit PIN entry widget for a TV screen with two input modes: an on-screen number pad
 * whose buttons append digits to a masked field, and a soft-keyboard text field whose text is
 * copied into that same mask. The mode is restored from a stored boolean setting during init and
 * saved again each time the mode button switches it. Both input paths call the completion listener
 * when the mask reaches PIN_LENGTH characters, after which callers read the value with getPin.
 */
package `in`.miriren.tvusagelambass.pin

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.google.android.material.button.MaterialButton
import `in`.miriren.tvusagelambass.R
import `in`.miriren.tvusagelambass.hideKeyboard
import `in`.miriren.tvusagelambass.repo.SettingsRepository
import `in`.miriren.tvusagelambass.showKeyboard
import kotlinx.android.synthetic.main.view_pin.view.*
import org.koin.core.KoinComponent

class PinView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr), KoinComponent {

    companion object {
        const val PIN_LENGTH = 4
    }

    /**
     * Resolved lazily from the Koin root scope; the first use is during init, when the saved mode
     * is read.
     */
    private val settingsRepository by lazy { getKoin().rootScope.get<SettingsRepository>() }

    /**
     * Null until setPinCompleteListener is called, so completions that happen before then are
     * dropped.
     */
    private var pinCompleteListener:(() -> Unit)? = null

    fun setPinCompleteListener(pinCompleteListener: () -> Unit) {
        this.pinCompleteListener = pinCompleteListener
    }

    init {
        inflate(context, R.layout.view_pin, this)

        listOf(one_button, two_button, three_button,four_button, five_button, six_button, seven_button, eight_button, nine_button, zero_button).forEach {
            // Each button's label is its digit, and it is appended only while the mask is shorter
            // than PIN_LENGTH. A fifth press is ignored, and the listener fires on the press that
            // makes the length exactly 4.
            it?.setOnClickListener { button ->
                if(pin_mask?.text?.length ?: 0 < PIN_LENGTH) {
                    pin_mask.setText(pin_mask.text?.append((button as MaterialButton).text))
                    if(pin_mask.length() == PIN_LENGTH) {
                        pinCompleteListener?.invoke()
                    }
                }
            }
        }

        listOf(delete_left_button, delete_button).forEach {
            it?.setOnClickListener {
                // Removes only the last character, and does nothing when the mask is empty.
                val end = pin_mask.text?.length ?: 0
                if (end > 0) {
                    pin_mask.setText(pin_mask.text?.delete(end - 1, end))
                }
            }
        }

        // Chooses the new mode from the keyboard field's current visibility, and saves that choice
        // so the next PinView opens in the same mode.
        mode_button.setOnClickListener {
            if (edit_text_input.visibility == View.VISIBLE) {
                settingsRepository.setBooleanAppSetting("APP_SETTING_PIN_KEYBOARD_INPUT", false)
                showOnScreenInput()
            } else {
                settingsRepository.setBooleanAppSetting("APP_SETTING_PIN_KEYBOARD_INPUT", true)
                showKeyboardInput()
            }
        }

        edit_text_input.editText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Overwrites the whole mask with the field's text, so the mask stays a copy of it.
                // The listener fires after every edit that leaves exactly PIN_LENGTH characters.
                pin_mask.setText(s.toString())
                if(pin_mask.length() == PIN_LENGTH) {
                    pinCompleteListener?.invoke()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })

        // The mask's line uses the primary color while the keyboard field has focus and white
        // otherwise.
        edit_text_input.editText?.onFocusChangeListener = OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                pin_mask.setLineColor(ContextCompat.getColor(context, R.color.color_primary))
            } else {
                pin_mask.setLineColor(ContextCompat.getColor(context, R.color.white))
            }
        }

        // Gives focus to the visible input and clears it from the other, so D-pad navigation
        // starts in the restored mode.
        if(settingsRepository.isBooleanAppSettingEnabled("APP_SETTING_PIN_KEYBOARD_INPUT")) {
            showKeyboardInput()
            edit_text_input.editText?.requestFocus()

            //Free number pad's focus
            one_button.clearFocus()
        } else {
            showOnScreenInput()
            one_button.requestFocus()

            //Free Edit text's focus
            edit_text_input.editText?.clearFocus()
        }
    }

    private fun showKeyboardInput() {
        mode_button.setIconResource(R.drawable.ic_settings_remote)
        numpad_container.visibility = View.GONE
        edit_text_input.visibility = View.VISIBLE
        edit_text_input.requestFocus()
        edit_text_input.showKeyboard()
    }

    private fun showOnScreenInput() {
        mode_button.setIconResource(R.drawable.ic_keyboard)
        // INVISIBLE keeps the field's layout space, and dispatchKeyEvent relies on this visibility
        // to tell which mode is active.
        edit_text_input.visibility = View.INVISIBLE
        numpad_container.visibility = View.VISIBLE
        edit_text_input.hideKeyboard()
        one_button.requestFocus()
    }

    fun clearPin() {
        pin_mask.setText("")
        edit_text_input.editText?.setText("")
    }

    /**
     * Turns NUMPAD_0 through NUMPAD_9 key-down events into button clicks, but only in number pad
     * mode. Key-up events and all other keys go to default dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        if (edit_text_input.visibility == View.VISIBLE) {
            return super.dispatchKeyEvent(event)
        }
        if (event != null && event.action == KeyEvent.ACTION_UP) {
            return super.dispatchKeyEvent(event)
        }
        // Map the remote's numeric pad keys onto the on-screen number pad
        when (event?.keyCode) {
            KeyEvent.KEYCODE_NUMPAD_1 -> one_button.performClick()
            KeyEvent.KEYCODE_NUMPAD_2 -> two_button.performClick()
            KeyEvent.KEYCODE_NUMPAD_3 -> three_button.performClick()
            KeyEvent.KEYCODE_NUMPAD_4 -> four_button.performClick()
            KeyEvent.KEYCODE_NUMPAD_5 -> five_button.performClick()
            KeyEvent.KEYCODE_NUMPAD_6 -> six_button.performClick()
            KeyEvent.KEYCODE_NUMPAD_7 -> seven_button.performClick()
            KeyEvent.KEYCODE_NUMPAD_8 -> eight_button.performClick()
            KeyEvent.KEYCODE_NUMPAD_9 -> nine_button.performClick()
            KeyEvent.KEYCODE_NUMPAD_0 -> zero_button.performClick()
            else -> return super.dispatchKeyEvent(event)
        }

        return true
    }

    /**
     * Reads the mask when it is visible, otherwise the keyboard field's text.
     */
    fun getPin(): String {
        return if(pin_mask.isVisible) {
            pin_mask.text.toString()
        } else {
            edit_text_input.editText?.text.toString()
        }
    }
}
