package app.signin

import psycho.wids.naka.startup.SignUpAct
import java.net.HttpURLConnection
import java.net.URL

/**
 * Tests internet reachability by connecting to the URL from string resource 2131886143;
 * returns true on HTTP 200.
 */
suspend fun internetCheckCoroutine(activity: SignUpAct): Boolean {
    var isConnected = false
    try {
        val url = URL(activity.getString(2131886143))
        val connection = url.openConnection() as HttpURLConnection
        // Only the connect is bounded at 3 seconds; reading the response code has no timeout set
        // here.
        connection.connectTimeout = 3000
        connection.connect()
        // Any status other than 200, including redirects, counts as offline.
        isConnected = connection.responseCode == HttpURLConnection.HTTP_OK
        connection.disconnect()
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return isConnected
}
