/*
 * Reads an autofill request's view tree and reduces it to the requesting package, an optional web
 * domain, and the autofill ids of the username and password fields. parse walks every window into
 * one flat node list and keeps the text-type nodes. It then classifies them with isPassword and
 * isUsername, which check autofill hints, HTML attributes, input-type bits and id or name text in
 * that order. A form without any password field yields null.
 */
package dev.telvora.app.modules

import android.app.assist.AssistStructure
import android.text.InputType
import android.view.View
import android.view.autofill.AutofillId

// Parses an AssistStructure into the lightweight metadata Telvora actually
// uses: which package / web domain we're attaching to, and which autofillIds
// correspond to username + password fields.
internal data class LoginForm(
  val packageName: String,
  val webDomain: String?,
  val usernameIds: List<AutofillId>,
  val passwordIds: List<AutofillId>,
) {
  companion object {
    fun parse(structure: AssistStructure): LoginForm? {
      // Nodes from all windows are gathered depth-first in document order, which the
      // before-password fallback relies on.
      val all = mutableListOf<AssistStructure.ViewNode>()
      val windowCount = structure.windowNodeCount
      for (i in 0 until windowCount) {
        val window = structure.getWindowNodeAt(i)
        collect(window.rootViewNode, all)
      }

      val textNodes = all.filter { it.autofillId != null && it.autofillType == View.AUTOFILL_TYPE_TEXT }

      val passwordNodes = textNodes.filter { isPassword(it) }
      // A form with no password field is not treated as a login form.
      if (passwordNodes.isEmpty()) return null

      // Username candidates: non-password fields that look like usernames.
      // If there are none, fall back to the last text input that appears
      // before the first password field.
      val usernameNodes = textNodes
        .filterNot { isPassword(it) }
        .filter { it.isUsername() }
        .ifEmpty {
          // The first password node is always in textNodes, so its index is at least 0. For
          // example, with text nodes [search, nickname, pw], take(2) keeps [search, nickname], and
          // the reversed search picks nickname.
          val beforePw = textNodes.take(textNodes.indexOf(passwordNodes.first()))
          listOfNotNull(beforePw.asReversed().firstOrNull { it.isTextInput() && !isPassword(it) })
        }

      // The first non-blank web domain in tree order wins, lowercased, so "Example.COM" becomes
      // "example.com".
      val domain = all
        .mapNotNull { it.webDomain?.lowercase()?.takeIf(String::isNotBlank) }
        .firstOrNull()

      return LoginForm(
        packageName = structure.activityComponent.packageName,
        webDomain = domain,
        usernameIds = usernameNodes.mapNotNull { it.autofillId },
        passwordIds = passwordNodes.mapNotNull { it.autofillId },
      )
    }

    /**
     * Adds the node before its children, giving a pre-order traversal.
     */
    private fun collect(node: AssistStructure.ViewNode, out: MutableList<AssistStructure.ViewNode>) {
      out += node
      for (i in 0 until node.childCount) collect(node.getChildAt(i), out)
    }

    private fun AssistStructure.ViewNode.hints(): List<String> =
      autofillHints?.map { hint -> hint.lowercase() } ?: emptyList()

    private fun AssistStructure.ViewNode.html(name: String): String? =
      htmlInfo?.attributes
        ?.firstOrNull { a -> a.first.equals(name, ignoreCase = true) }
        ?.second
        ?.lowercase()

    private fun AssistStructure.ViewNode.isTextInput(): Boolean =
      className?.contains("EditText") == true || htmlInfo?.tag.equals("input", ignoreCase = true)

    /**
     * A field counts as a password if any one signal matches: a hint containing "password", an
     * HTML type of password, or a password variation within the text or number class.
     */
    fun isPassword(node: AssistStructure.ViewNode): Boolean {
      if (node.hints().any { it.contains("password") }) return true
      if (node.html("type") == "password") return true
      // The variation bits only mean something together with the class bits, because the same
      // variation values are reused across classes.
      val variation = node.inputType and InputType.TYPE_MASK_VARIATION
      val inputClass = node.inputType and InputType.TYPE_MASK_CLASS
      return (inputClass == InputType.TYPE_CLASS_TEXT &&
        (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
          variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD ||
          variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) ||
        (inputClass == InputType.TYPE_CLASS_NUMBER &&
          variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD)
    }

    private val USERNAME_WORDS = listOf("user", "email", "e-mail", "login", "account", "phone", "mobile")

    private fun AssistStructure.ViewNode.isUsername(): Boolean {
      // Hints are lowercased first. "phone" must match exactly, while "username" and "email" may
      // appear anywhere in the hint.
      if (hints().any { it.contains("username") || it.contains("email") || it == "phone" }) {
        return true
      }
      if (html("type") == "email") return true
      if (html("autocomplete")?.contains("username") == true) return true
      val variation = inputType and InputType.TYPE_MASK_VARIATION
      val inputClass = inputType and InputType.TYPE_MASK_CLASS
      if (inputClass == InputType.TYPE_CLASS_TEXT &&
        (variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS || variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS)
      ) return true
      // Joins resource id, hint and HTML name or id into one string. For example, idEntry
      // "login_field" matches the word "login".
      val haystack = listOfNotNull(
        idEntry,
        hint,
        html("name"),
        html("id"),
      ).joinToString(" ").lowercase()
      // The word match only applies to EditText-like or HTML input nodes, to limit false hits from
      // plain text-type views.
      if (isTextInput() && USERNAME_WORDS.any { it in haystack }) return true
      return false
    }
  }
}
