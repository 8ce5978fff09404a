/*
 * Robolectric tests of TelvoraAutofillService, of LoginForm.parse, which finds the login fields,
 * and of AutofillActivity, which finishes a fill. screen() builds real views in a throwaway
 * activity and captures them as an AssistStructure under a chosen package. fill() hands that
 * structure to the service as a FillRequest and collects the FillResponse through a proxied binder
 * callback. started() follows a dataset's authentication IntentSender to the intent it would
 * launch. AutofillActivity is then built from that intent, and the TelvoraAutofill module reads,
 * completes or cancels its request.
 */
package dev.telvora.app.modules

import android.app.Activity
import android.app.assist.AssistStructure
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.CancellationSignal
import android.provider.Settings
import android.service.autofill.Dataset
import android.service.autofill.FillCallback
import android.service.autofill.FillContext
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.IFillCallback
import android.service.autofill.ISaveCallback
import android.service.autofill.SaveCallback
import android.service.autofill.SaveRequest
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.ViewStructure
import android.view.WindowManager
import android.view.autofill.AutofillId
import android.view.autofill.AutofillManager
import android.view.autofill.AutofillValue
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import dev.telvora.app.AutofillActivity
import dev.telvora.app.MainActivity
import dev.telvora.app.idle
import dev.telvora.app.js
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

private const val TEXT = InputType.TYPE_CLASS_TEXT
/**
 * OR-ing keeps the class bits TYPE_CLASS_TEXT and sets the password variation, the same value an
 * EditText password input reports.
 */
private const val PASSWORD = TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD

/** An input whose autofill structure is described directly, as a WebView describes its fields. */
private class Field(context: Context, val describe: ViewStructure.() -> Unit) : View(context) {
  init {
    // A bare View is not important for autofill by default, so without this the captured structure
    // could leave the field out.
    importantForAutofill = IMPORTANT_FOR_AUTOFILL_YES
  }

  /**
   * It reports itself as a text input, as an EditText does, instead of a bare View's
   * AUTOFILL_TYPE_NONE.
   */
  override fun getAutofillType() = AUTOFILL_TYPE_TEXT

  override fun onProvideAutofillStructure(structure: ViewStructure, flags: Int) {
    // super records the view's own data first, so describe can overwrite parts of it, such as the
    // class name that typed() sets.
    super.onProvideAutofillStructure(structure, flags)
    structure.describe()
  }
}

@RunWith(RobolectricTestRunner::class)
class AutofillTest {
  private val app = RuntimeEnvironment.getApplication()

  /**
   * It returns a factory rather than a view, so screen() can create each input inside the activity
   * that hosts it.
   */
  private fun edit(hint: String? = null, type: Int = TEXT) =
    { c: Context -> EditText(c).apply { this.hint = hint; inputType = type } }

  private fun field(describe: ViewStructure.() -> Unit) = { c: Context -> Field(c, describe) }

  // An EditText of a password or email type would add an autofill hint of its own ("passwordAuto").
  private fun typed(type: Int) = field { setClassName("android.widget.EditText"); setInputType(type) }

  /**
   * It attaches an HTML input element with a single attribute, the way a WebView reports a form
   * field.
   */
  private fun ViewStructure.html(name: String, value: String) =
    setHtmlInfo(newHtmlInfoBuilder("input").addAttribute(name, value).build())

  /** A screen of [pkg] as the system captures it for autofill, and its inputs' autofill ids. */
  private fun screen(vararg views: (Context) -> View, pkg: String = "com.example.shop"): Pair<AssistStructure, List<AutofillId>> {
    // The activity only hosts the views. The package the service sees is set below by
    // setActivityComponent and does not come from this activity.
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val inputs = views.map { it(activity) }
    activity.setContentView(LinearLayout(activity).apply { inputs.forEach(::addView) })
    // The structure is captured after setContentView so that the walk of the view tree includes
    // the inputs.
    val structure = AssistStructure(activity, true, 0)
    structure.setActivityComponent(ComponentName(pkg, "$pkg.LoginActivity"))
    // Ids are read in the order the factories were given, so ids[i] belongs to the i-th view.
    return structure to inputs.map { it.autofillId }
  }

  private fun parse(vararg views: (Context) -> View): Pair<LoginForm?, List<AutofillId>> {
    val (structure, ids) = screen(*views)
    // This calls the parser directly, without the service. A null form means no password field was
    // found.
    return LoginForm.parse(structure) to ids
  }

  /** Calls the service as the system does, and gives the response it answered with. */
  private fun fill(screen: Pair<AssistStructure, List<AutofillId>>): FillResponse? {
    // Each call sets up a fresh service, so no state carries over from one fill() to the next.
    val service = Robolectric.setupService(TelvoraAutofillService::class.java)
    val answers = mutableListOf<FillResponse?>()
    // IFillCallback is the binder the system would pass. The proxy records what onSuccess
    // receives, ignores every other method and returns null, which suits their void returns.
    val binder = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IFillCallback::class.java)) { _, method, args ->
      if (method.name == "onSuccess") answers += args[0] as FillResponse?
      null
    } as IFillCallback
    // There is one fill context with request id 1, and its focused id is the first input. The
    // remaining arguments are an empty list, flags 0 and nulls.
    val request = FillRequest(1, arrayListOf(FillContext(1, screen.first, screen.second.first())), arrayListOf(), null, 0, null, null)
    service.onFillRequest(request, CancellationSignal(), FillCallback(binder, 1))
    // single() fails the test if onSuccess was called twice or never, for example when the service
    // reported a failure instead.
    return answers.single()
  }

  /** What choosing the dataset starts: its authentication IntentSender, sent from the filled app. */
  private fun started(dataset: Dataset): Intent {
    // The IntentSender is fired from another activity, as the system does from the filled app. The
    // shadow records the resulting intent instead of starting it.
    val filledApp = Robolectric.buildActivity(Activity::class.java).setup().get()
    filledApp.startIntentSenderForResult(dataset.authentication, 1, null, 0, 0, 0, null)
    return shadowOf(filledApp).nextStartedActivityForResult.intent
  }

  @Test
  fun loginFormOfAnotherAppGetsOneDatasetThatOpensAutofillActivity() {
    val screen = screen(edit("Email"), edit(type = PASSWORD))
    val ids = screen.second

    // An email field and a password field in another package give exactly one dataset.
    val dataset = fill(screen)!!.datasets!!.single()

    // The dataset covers every detected field in screen order: the email at ids[0] and the
    // password at ids[1].
    assertEquals(ids, dataset.fieldIds)
    // The field presentation is a RemoteViews. Applying it to a parent inflates the real TextView,
    // so its label can be read.
    val label = dataset.getFieldPresentation(0)!!.apply(app, FrameLayout(app)) as TextView
    assertEquals("Telvora · fill for this app", label.text.toString())
    val intent = started(dataset)
    assertEquals(AutofillActivity::class.java.name, intent.component!!.className)
    assertEquals("com.example.shop", intent.getStringExtra(TelvoraAutofillService.EXTRA_PACKAGE))
    // A native screen carries no web domain, so this extra is absent.
    assertNull(intent.getStringExtra(TelvoraAutofillService.EXTRA_WEB_DOMAIN))
    // The email input becomes the only username id, and the password input the only password id.
    assertEquals(ids.take(1), intent.getParcelableArrayListExtra(TelvoraAutofillService.EXTRA_USERNAME_IDS, AutofillId::class.java))
    assertEquals(ids.drop(1), intent.getParcelableArrayListExtra(TelvoraAutofillService.EXTRA_PASSWORD_IDS, AutofillId::class.java))
  }

  @Test
  fun noDatasetWithoutPasswordFieldOrForThisAppAndSavingSucceeds() {
    // Without a password field the service answers null rather than an empty response.
    assertNull(fill(screen(edit("Email"))))
    // A login form in the app's own package is refused the same way.
    assertNull(fill(screen(edit("Email"), edit(type = PASSWORD), pkg = app.packageName)))

    var saved = false
    val binder = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ISaveCallback::class.java)) { _, method, _ ->
      if (method.name == "onSuccess") saved = true
      null
    } as ISaveCallback
    // SaveCallback's constructor that takes the binder is not public, so reflection opens it.
    val callback = SaveCallback::class.java.getDeclaredConstructor(ISaveCallback::class.java)
      .apply { isAccessible = true }.newInstance(binder)
    Robolectric.setupService(TelvoraAutofillService::class.java)
      .onSaveRequest(SaveRequest(arrayListOf(), null, null), callback)
    assertTrue(saved)
  }

  @Test
  fun autofillActivityFillsTheFieldsWithTheValuesGivenToComplete() {
    // The first view carries only a mixed-case web domain. It takes no part in the fill, but its
    // domain reaches the request.
    val screen = screen(field { setWebDomain("Shop.Example.com") }, edit("Email"), edit(type = PASSWORD))
    val ids = screen.second
    // The dataset's own intent starts the activity, so the extras AutofillActivity reads are the
    // ones the service put there.
    val intent = started(fill(screen)!!.datasets!!.single())
    val activity = Robolectric.buildActivity(AutofillActivity::class.java, intent).setup().get()

    // The window's flags must include FLAG_SECURE, which keeps the screen out of screenshots and
    // the recents thumbnail.
    assertEquals(WindowManager.LayoutParams.FLAG_SECURE, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
    assertEquals("autofill", activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).tag)
    // The web domain comes back lowercased. hasUsername is true because the Email field was
    // detected.
    assertEquals(
      mapOf("packageName" to "com.example.shop", "webDomain" to "shop.example.com", "hasUsername" to true),
      js().callFunction("TelvoraAutofill", "request"),
    )
    // With null values, complete answers false and the activity stays open, so the request can
    // still be answered.
    assertEquals(false, js().callAsyncFunction("TelvoraAutofill", "complete", null, null).value)
    assertFalse(activity.isFinishing)

    // With both values the activity finishes, and its result carries a dataset filled with them.
    assertEquals(true, js().callAsyncFunction("TelvoraAutofill", "complete", "alice", "pw").value)
    assertTrue(activity.isFinishing)
    assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    val filled = shadowOf(activity).resultIntent
      .getParcelableExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, Dataset::class.java)!!
    // The filled dataset covers ids[1] and ids[2], the email and password fields, but not the
    // domain-only view at ids[0]. The values follow the same order.
    assertEquals(ids.drop(1), filled.fieldIds)
    assertEquals(listOf(AutofillValue.forText("alice"), AutofillValue.forText("pw")), filled.fieldValues)
  }

  @Test
  fun autofillModuleCancelsOnlyItsOwnActivityAndKeepsTheAppOutOfAutofill() {
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // MainActivity carries no autofill request, so request is null and complete answers false
    // without finishing it.
    assertNull(js().callFunction("TelvoraAutofill", "request"))
    assertEquals(false, js().callAsyncFunction("TelvoraAutofill", "complete", "alice", "pw").value)
    assertFalse(main.isFinishing)

    // An empty Intent is enough here, since these checks use no request extras.
    val activity = Robolectric.buildActivity(AutofillActivity::class.java, Intent()).setup().get()
    for (window in listOf(main, activity)) {
      // Both windows exclude themselves and all their descendants from autofill, so neither screen
      // is offered to an autofill service.
      assertEquals(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS, window.window.decorView.importantForAutofill)
    }
    assertNull(js().callAsyncFunction("TelvoraAutofill", "forgetSession").rejection)
    // isEnabled must match whatever the system's AutofillManager reports.
    assertEquals(
      app.getSystemService(AutofillManager::class.java)!!.hasEnabledAutofillServices(),
      js().callFunction("TelvoraAutofill", "isEnabled"),
    )
    // openSettings starts the page for choosing this package as the autofill service. It is
    // started from the current activity, which here is AutofillActivity.
    assertEquals(true, js().callFunction("TelvoraAutofill", "openSettings"))
    val settings = shadowOf(activity).nextStartedActivity
    assertEquals(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE, settings.action)
    assertEquals("package:${app.packageName}", settings.dataString)

    // cancel finishes AutofillActivity with RESULT_CANCELED. It touches only that activity, and
    // MainActivity was left running above.
    js().callAsyncFunction("TelvoraAutofill", "cancel")
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    assertTrue(activity.isFinishing)
  }

  @Test
  fun passwordFieldsAreFoundByHintHtmlTypeAndInputTypeWithinItsClass() {
    // These are the ways a password field is recognised: an autofill hint, an HTML type, or a
    // password variation within the text or number class.
    val passwords = listOf(
      field { setClassName("android.widget.EditText"); setAutofillHints(arrayOf("current-password")) },
      field { html("type", "password") },
      typed(PASSWORD),
      typed(TEXT or InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD),
      typed(TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD),
      typed(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD),
    )
    // Each candidate follows a Name field, so a miss would show as a null form or as different
    // password ids.
    for (password in passwords) {
      val (form, ids) = parse(edit("Name"), password)
      assertEquals(ids.drop(1), form!!.passwordIds)
    }
    // A text variation under the number class is no password.
    assertNull(parse(edit("Name"), typed(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_TEXT_VARIATION_PASSWORD)).first)
  }

  @Test
  fun usernameFieldsAreFoundByHintHtmlInputTypeAndWordsOnTextInputs() {
    val usernames = listOf(
      field { setAutofillHints(arrayOf("emailAddress")) },
      field { html("type", "email") },
      field { html("autocomplete", "username") },
      typed(TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS),
      edit("Your login"),
      field { setClassName("android.widget.EditText"); setId(1, "com.example.shop", "id", "user_name") },
    )
    for (username in usernames) {
      // Were it missed, the fallback would take "Search", the last text input before the password.
      val (form, ids) = parse(username, edit("Search"), edit(type = PASSWORD))
      // The username must be the first view in every case.
      assertEquals(ids.take(1), form!!.usernameIds)
    }
    // Words count only on text inputs, and then no text input comes before the password.
    assertEquals(emptyList<AutofillId>(), parse(field { setHint("login") }, edit(type = PASSWORD)).first!!.usernameIds)
  }

  @Test
  fun withoutAUsernameTheLastTextInputBeforeThePasswordIsTaken() {
    // Search and Code come before the password and Note comes after it. Only the nearest earlier
    // text input, Code at ids[1], is taken.
    val (form, ids) = parse(edit("Search"), edit("Code"), edit(type = PASSWORD), edit("Note"))

    assertEquals(listOf(ids[1]), form!!.usernameIds)
    assertEquals(listOf(ids[2]), form.passwordIds)
    // The package comes from the captured activity component, which is screen()'s default.
    assertEquals("com.example.shop", form.packageName)
  }

  @Test
  fun theFirstWebDomainIsTakenLowercased() {
    // Two views name domains, and only the first is kept, in lowercase.
    val (form, _) = parse(field { setWebDomain("Accounts.Example.COM") }, field { setWebDomain("other.example") }, edit(type = PASSWORD))

    assertEquals("accounts.example.com", form!!.webDomain)
  }
}
