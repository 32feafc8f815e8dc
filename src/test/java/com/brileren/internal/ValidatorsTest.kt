/*
 * Checks each text rule on its own through isValid, then the two ways rules are combined on
 * screen. FieldValidator attaches rules to a TextInputLayout, and TextFieldValidator attaches them
 * to a plain EditText. Each shows the message of the first failing rule as the view's error and
 * clears it once all rules pass. FormValidator runs every field, so every failing field shows its
 * error at once rather than only the first. Expected messages are compared with the resource
 * strings each rule is built with.
 */
package com.brileren.internal

import android.content.Context
import android.view.ContextThemeWrapper
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.valraren.splay.R
import java.util.regex.Pattern
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ValidatorsTest {

    /**
     * Wrapped in the SDK's widget theme, which the Material text-field widgets built below are
     * created with.
     */
    private val context: Context =
        ContextThemeWrapper(ApplicationProvider.getApplicationContext<Context>(), R.style.SdkWidgetTheme)

    @Test
    fun notEmptyRejectsOnlyAnEmptyText() {
        val rule = NotEmptyValidator(context)
        // Both "" and null fail, while a lone space passes: whitespace counts as text for this
        // rule.
        assertFalse(rule.isValid(""))
        assertFalse(rule.isValid(null))
        assertTrue(rule.isValid(" "))
        assertEquals(context.getString(R.string.validator_not_empty), rule.errorMessage)
    }

    @Test
    fun noSpaceRejectsAnyWhitespace() {
        val rule = NoSpaceValidator(context)
        assertTrue(rule.isValid("abc123"))
        assertFalse(rule.isValid("abc 123"))
        // A tab fails just as a space does, so the rule covers whitespace in general, not only the
        // space character.
        assertFalse(rule.isValid("abc\t123"))
    }

    @Test
    fun regexNeedsTheWholeTextToMatch() {
        val rule = RegexValidator(context, R.string.validator_user_name_string_length)
        // The pattern is set after construction. "ab" fails the 4–30 length, "ab_12" fails because
        // "_" is outside the character class, and "ab12" is exactly the minimum length.
        rule.pattern = Pattern.compile("^[A-Za-z0-9]{4,30}$")
        assertTrue(rule.isValid("ab12"))
        assertFalse(rule.isValid("ab"))
        assertFalse(rule.isValid("ab_12"))
        assertEquals(context.getString(R.string.validator_user_name_string_length), rule.errorMessage)
    }

    @Test
    fun phoneTakesNineToFifteenDigitsWithAnOptionalPlus() {
        val rule = PhoneValidator(context)
        // "0912345678" has 10 digits and "+84912345678" is a plus sign and 11 digits, so both
        // pass. "12345678" has only 8 digits, and spaces or letters anywhere fail.
        assertTrue(rule.isValid("0912345678"))
        assertTrue(rule.isValid("+84912345678"))
        assertFalse(rule.isValid("12345678"))
        assertFalse(rule.isValid("0912 345 678"))
        assertFalse(rule.isValid("09123abc45"))
    }

    @Test
    fun simpleUsernamesAreRepeatsAndRuns() {
        val rule = SimpleUsernameValidator(context, R.string.validator_simple_user)
        // Rejected: a repeated character ("aaaa"), an ascending run ("1234"), a descending run
        // ("dcba"), and a run regardless of case ("AbCd"). "abce" passes because e breaks the run,
        // and "player7" passes because it is neither a repeat nor a run.
        assertFalse(rule.isValid("aaaa"))
        assertFalse(rule.isValid("1234"))
        assertFalse(rule.isValid("dcba"))
        assertFalse(rule.isValid("AbCd"))
        assertTrue(rule.isValid("abce"))
        assertTrue(rule.isValid("player7"))
    }

    @Test
    fun newPasswordMustDifferFromTheUsername() {
        // The comparison is case-sensitive, so "Player7" passes; with a null username, any
        // password passes.
        val rule = DifferentFromUsernameValidator(R.string.validator_username_different_from_pass, context, "player7")
        assertFalse(rule.isValid("player7"))
        assertTrue(rule.isValid("Player7"))
        assertTrue(DifferentFromUsernameValidator(R.string.validator_username_different_from_pass, context, null).isValid("player7"))
    }

    @Test
    fun aFieldShowsItsFirstFailingRuleAndClearsItWhenValid() {
        val layout = TextInputLayout(context)
        val edit = TextInputEditText(layout.context)
        layout.addView(edit)
        // addValidator returns the field so calls can chain. Rules are checked in the order they
        // are added, which decides whose message appears.
        val field = FieldValidator(layout).addValidator(NotEmptyValidator(context)).addValidator(NoSpaceValidator(context))

        // Empty text fails NotEmpty first, so its message shows even though NoSpace is also
        // attached.
        assertFalse(field.validate())
        assertEquals(context.getString(R.string.validator_not_empty), layout.error)

        edit.setText("a b")
        assertFalse(field.validate())
        assertEquals(context.getString(R.string.validator_no_space), layout.error)

        edit.setText("ab")
        assertTrue(field.validate())
        // A passing validate sets the layout's error back to null instead of leaving the last
        // message.
        assertNull(layout.error)
    }

    @Test
    fun theFormRunsEveryCheckSoEveryErrorShows() {
        val username = EditText(context)
        val passwordLayout = TextInputLayout(context)
        val password = TextInputEditText(passwordLayout.context)
        passwordLayout.addView(password)
        val form = FormValidator()
        form.addValidator(TextFieldValidator(username).addValidator(NotEmptyValidator(context)))
        form.addValidator(FieldValidator(passwordLayout).addValidator(NotEmptyValidator(context)))

        // Both fields are empty and both end up with an error, which shows the form does not stop
        // at the first failure.
        assertFalse(form.validate())
        // A plain EditText stores its error as a CharSequence, hence the toString before
        // comparing.
        assertEquals(context.getString(R.string.validator_not_empty), username.error?.toString())
        assertEquals(context.getString(R.string.validator_not_empty), passwordLayout.error)

        username.setText("player7")
        password.setText("secret1")
        assertTrue(form.validate())
        assertNull(username.error)
        assertNull(passwordLayout.error)
    }
}
