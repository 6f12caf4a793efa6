package com.melnovio.meow.netproxy

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.melnovio.meow.netproxy.meowdatacfg.MeowJsonObjectRequest
import com.melnovio.meow.netproxy.meowdatacfg.MeowStringRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RequestRulesTest : BackendTest() {
    /**
     * Both requests take the outcome from the body's status field, not the HTTP code: 200, busy
     * (40017) and unlisted codes succeed with the body, 40018-40021 fail with the code as message,
     * and a body without that field (or not JSON) fails. ("44444" ends the process: not run here.)
     */
    @Test
    fun requestsJudgeReplyByTheirStatusField() {
        val url = "http://127.0.0.1/"
        // The string request reads "meo_status" and the JSON request reads "status".
        val parsers = mapOf<String, (String) -> Response<*>>(
            "meo_status" to { body -> MeowStringRequest(url, {}, null).parseNetworkResponse(NetworkResponse(body.toByteArray())) },
            "status" to { body ->
                MeowJsonObjectRequest(Request.Method.GET, url, null, {}, null).parseNetworkResponse(NetworkResponse(body.toByteArray()))
            }
        )
        for ((field, parse) in parsers) {
            for (code in listOf(200, 40017, 500)) {
                val body = """{"$field":$code,"data":"x"}"""
                val result = parse(body).result
                // A string result must be the body itself; a JSON result must print back to the
                // same text.
                assertEquals(body, if (result is JSONObject) result.toString() else result)
            }
            for (code in 40018..40021) assertEquals("$code", parse("""{"$field":$code}""").error!!.message)
            val other = if (field == "status") "meo_status" else "status"
            // The other request's status field does not count as a status.
            assertFalse(parse("""{"$other":200}""").isSuccess)
            // A body that is not JSON fails.
            assertFalse(parse("<html>busy</html>").isSuccess)
        }
    }
}
