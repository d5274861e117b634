/*
 * Runs a small HTTP server on PinActivity's port that accepts the screen-time PIN and reports a
 * correct entry to a registered callback. A GET or other non-POST request gets a prompt page. A
 * POST with a matching "pin" field fires the callback. While no callback is set, every request
 * gets a page saying no action is available.
 */
package `in`.miriren.tvusagelambass.pin

import android.content.Context
import fi.iki.elonen.NanoHTTPD
import `in`.miriren.tvusagelambass.repo.SettingsRepository
import kotlinx.coroutines.runBlocking
import java.net.BindException

class PinInputServer(context: Context, private val settingsRepository: SettingsRepository) :
    NanoHTTPD(PinActivity.PIN_INPUT_SERVER_PORT) {

    interface PinInputServerCallback {
        fun success()
    }

    private val pinInputServerResponse = PinInputServerResponse()

    fun addCallback(pinInputServerCallback: PinInputServerCallback) {
        this.pinInputServerCallback = pinInputServerCallback
    }

    fun removeCallback() {
        pinInputServerCallback = null
    }

    /**
     * The PIN is read from the repository on each POST, blocking the server thread until it
     * returns. Only the first value of the "pin" field is compared.
     */
    override fun serve(session: IHTTPSession?): Response? {
        if (pinInputServerCallback == null) {
            return newFixedLengthResponse(pinInputServerResponse.noActionsAvailable)
        }

        when (session?.method) {
            Method.POST -> {
                session.parseBody(HashMap<String, String>())

                return runBlocking {
                    val screenTimePin = settingsRepository.getProfileSetting("PIN")
                    if (session.parameters["pin"]?.get(0) == screenTimePin) {
                        pinInputServerCallback?.success()
                        session.parameters.clear()
                        newFixedLengthResponse(pinInputServerResponse.pinUnlockSuccessful)
                    } else {
                        newFixedLengthResponse(pinInputServerResponse.pinUnlockFailed)
                    }
                }
            }

            else -> {
                return newFixedLengthResponse(pinInputServerResponse.enterPinToUnlock)
            }
        }
    }

    private var pinInputServerCallback: PinInputServerCallback? = null

    /**
     * A BindException from start() is swallowed, so calling this while the port is already bound
     * leaves that binding in place instead of failing.
     */
    fun startServer() {
        try {
            start()
        } catch (e: BindException) {
            // Ignore: the port is already bound
        }
    }
}
