package batch

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Posts batches of inspector events to the session's base_url. */
class BatchTracker(private val capacity: Int) {

    /** The HTTP answer: statusCode is -1 and body null when no answer came. */
    class Response(val statusCode: Int, val body: String?)

    fun send(baseUrl: String, context: Context, token: String, body: String): Response = try {
        post("$baseUrl/events", token, body)
    } catch (e: IOException) {
        Response(-1, null)
    }

    companion object {
        /** POSTs a JSON body, with a bearer token when one is given. */
        @Throws(IOException::class)
        fun post(url: String, token: String?, body: String): Response {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.connectTimeout = 15000
                connection.readTimeout = 15000
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
                connection.outputStream.use { it.write(body.toByteArray()) }
                val status = connection.responseCode
                val stream = if (status < 400) connection.inputStream else connection.errorStream
                return Response(status, stream?.bufferedReader()?.use { it.readText() })
            } finally {
                connection.disconnect()
            }
        }
    }
}
