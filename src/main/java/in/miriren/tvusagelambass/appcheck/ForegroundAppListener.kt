package `in`.miriren.tvusagelambass.appcheck

interface ForegroundAppListener {
    /** Returns true when it acted on the app, such as showing an alert or the PIN screen. */
    fun onForegroundAppChanged(packageName: String): Boolean

    fun clear()
}
