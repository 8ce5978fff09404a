/*
 * Drives the TelvoraPasskey module the way JavaScript would: it names the module and function
 * through js(), passes a JSON request, calls idle(), then reads the promise's value or rejection.
 * The helpers build create and get request bodies. challengeOf reads the challenge back out of a
 * response's URL-safe Base64 clientDataJSON. Each test sets the activity up first, then checks
 * that a new credential signs in, that requests echo their challenge, and which codes reject a
 * missing passkey or a missing activity.
 */
package dev.telvora.app.modules

import android.util.Base64
import dev.telvora.app.MainActivity
import dev.telvora.app.idle
import dev.telvora.app.js
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PasskeyTest {
  private fun registration(rpId: String, challenge: String) = JSONObject()
    .put("challenge", challenge)
    .put("rp", JSONObject().put("id", rpId).put("name", "Telvora"))
    .put("user", JSONObject().put("id", "dXNlci0x").put("name", "ana@telvora.in").put("displayName", "Ana"))
    .put("pubKeyCredParams", org.json.JSONArray().put(JSONObject().put("type", "public-key").put("alg", -7)))
    .toString()

  private fun assertion(rpId: String, challenge: String) =
    JSONObject().put("challenge", challenge).put("rpId", rpId).toString()

  private fun call(function: String, json: String) =
    js().callAsyncFunction("TelvoraPasskey", function, json).also { idle() }

  private fun challengeOf(response: JSONObject): String {
    val clientData = response.getJSONObject("response").getString("clientDataJSON")
    return JSONObject(String(Base64.decode(clientData, Base64.URL_SAFE))).getString("challenge")
  }

  @Test
  fun aPasskeyCreatedForTelvoraSignsIn() {
    // The stub ReactHost starts the modules with the first surface view, so no module call works
    // before setup().
    Robolectric.buildActivity(MainActivity::class.java).setup()
    assertEquals(true, js().callFunction("TelvoraPasskey", "isSupported"))

    val created = JSONObject(call("create", registration("telvora.in", "Y3JlYXRl")).value as String)
    assertEquals("public-key", created.getString("type"))
    assertEquals("Y3JlYXRl", challengeOf(created))

    val signedIn = JSONObject(call("get", assertion("telvora.in", "c2lnbi1pbg")).value as String)
    assertEquals(created.getString("id"), signedIn.getString("id"))
    assertEquals("c2lnbi1pbg", challengeOf(signedIn))
    // A second create for the same site gives a new credential id rather than reusing the first
    // one.
    assertNotEquals(created.getString("id"), JSONObject(call("create", registration("telvora.in", "YWdhaW4")).value as String).getString("id"))
  }

  @Test
  fun noPasskeyForTheSiteAndNoActivityInFrontAreRejectedWithTheirCodes() {
    val main = Robolectric.buildActivity(MainActivity::class.java).setup()

    val none = call("get", assertion("nowhere.example", "bm9uZQ")).rejection!!
    assertEquals("ERR_NO_PASSKEY", none.code)
    assertEquals("No passkey for Telvora on this phone. Use a code, or add a passkey here.", none.message)

    // Destroying the activity makes the stub host drop it as currentActivity, so the create and
    // get calls after it reject.
    main.pause().stop().destroy()
    assertEquals("ERR_NO_ACTIVITY", call("get", assertion("telvora.in", "Z2V0")).rejection!!.code)
    assertEquals("ERR_NO_ACTIVITY", call("create", registration("telvora.in", "Y3JlYXRl")).rejection!!.code)
  }
}
