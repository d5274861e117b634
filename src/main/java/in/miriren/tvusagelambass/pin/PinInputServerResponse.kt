/*
 * Builds fixed HTML pages once, each wrapped by page in the same head with a phone-width viewport.
 */
package `in`.miriren.tvusagelambass.pin

/** The pages that PinInputServer sends to a phone's browser. */
class PinInputServerResponse {
    private fun page(body: String) =
        "<html><head><meta name=\"viewport\" content=\"width=device-width\"><title>TV Usage</title></head><body>$body</body></html>"

    val noActionsAvailable = page("<h2>Nothing to unlock on the TV right now.</h2>")
    /**
     * With no action attribute the form posts back to the page's own address, and maxlength
     * follows PinView.PIN_LENGTH.
     */
    val enterPinToUnlock = page(
        "<h2>Enter the PIN to unlock the TV</h2><form method=\"post\">" +
            "<input name=\"pin\" type=\"password\" inputmode=\"numeric\" maxlength=\"${PinView.PIN_LENGTH}\" autofocus> <input type=\"submit\" value=\"Unlock\"></form>"
    )
    val pinUnlockSuccessful = page("<h2>Unlocked.</h2>")
    val pinUnlockFailed = page("<h2>Wrong PIN.</h2><a href=\"/\">Try again</a>")
}
