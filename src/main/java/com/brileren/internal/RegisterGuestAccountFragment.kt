/*
 * Runs the form that turns a guest account into a registered one. onCreateView binds the views and
 * builds the terms-and-privacy checkbox text, and initViews chains the field validators into one
 * FormValidator. onClick checks that form, then calls nwHelper.updateProfile with the trimmed
 * username and password. The reply goes through createResponseListener into the companion
 * onRegisterResponse, which saves the session and opens RegisterSuccessFragment, lists existing
 * accounts in AccountSelectFragment, or shows the server message in a dialog. userName and
 * password carry state from the click to the reply.
 */
package com.brileren.internal

import android.app.Activity
import android.os.Bundle
import android.os.SystemClock
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.android.volley.Response
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.valraren.gamesdk.models.SplaySession
import com.valraren.splay.R
import org.json.JSONArray
import org.json.JSONObject
import java.util.regex.Pattern

class RegisterGuestAccountFragment : BaseFragment(), View.OnClickListener {
    /**
     * View references stay null until onCreateView binds them, and initViews dereferences them
     * with !!, so onCreateView must run first.
     */
    var usernameEditText: TextInputEditText? = null
    var passwordEditText: TextInputEditText? = null
    var confirmPasswordLayout: TextInputLayout? = null
    var passwordLayout: TextInputLayout? = null
    var registerButton: Button? = null
    var closeButton: ImageButton? = null
    var tosCheckBox: CheckBox? = null
    var formValidator: FormValidator? = null
    /**
     * Filled only on a validated register click, then read by openBindAccount and the -30 branch
     * of onRegisterResponse.
     */
    var userName: String = ""
    var password: String = ""

    override fun initViews() {
        // Each field validator is added to this aggregate, and its validate() result in onClick
        // decides whether any request is sent.
        formValidator = FormValidator()
        // Username
        val usernameValidator = TextFieldValidator(usernameEditText!!)
        // Not empty validation
        val notBlankValidator1: Validator =
            NotEmptyValidator(hostContext)
        usernameValidator.addValidator(notBlankValidator1)
        // String Length Validation
        val lengthValidator = RegexValidator(hostContext, R.string.validator_user_name_string_length)
        // Allows only 4 to 30 ASCII letters or digits: "ab1" fails on length, "player_1" fails on
        // the underscore, "player1" passes.
        lengthValidator.pattern = Pattern.compile("^[A-Za-z0-9]{4,30}$")
        usernameValidator.addValidator(lengthValidator)

        // Username must not consist of digits only
        val numberValidator = RegexValidator(hostContext, R.string.validator_user_name_only_number)
        // The negative lookahead rejects a value made only of digits: "12345" fails, while
        // "12345a" passes.
        numberValidator.pattern = Pattern.compile("(?!^\\d+$)^.+$")

        usernameValidator.addValidator(numberValidator)
        // Username simple validation
        val usernameSimpleValidator = SimpleUsernameValidator(
            hostContext, R.string.validator_simple_user
        )
        usernameValidator.addValidator(usernameSimpleValidator)

        // Password
        val passwordValidator = FieldValidator(passwordLayout!!)
        // Not empty validation
        val notBlankValidator: Validator =
            NotEmptyValidator(hostContext)
        passwordValidator.addValidator(notBlankValidator)
        val lengthPwdValidator = RegexValidator(hostContext, R.string.validator_password_length)
        // The two lookaheads require at least one letter and at least one digit, and the bracket
        // limits the length to 6 to 32 characters from the listed set. For example, "abcdef" fails
        // for having no digit, and "abc123" passes.
        lengthPwdValidator.pattern = Pattern.compile("^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d\\|!#\$%&/()=?@{}.;,'<>_~`+-:\"*\\[\\]^\\\\]{6,32}$")
        passwordValidator.addValidator(lengthPwdValidator)
        val noSpaceValidator: Validator = NoSpaceValidator(hostContext)
        passwordValidator.addValidator(noSpaceValidator)
        // Confirm password
        val confirmPasswordValidator = ConfirmFieldValidator(passwordLayout!!, confirmPasswordLayout!!)
        val differentFromUsernameValidator = UsernameDifferentFromPasswordValidator(usernameEditText!!, passwordLayout!!)

        // checkbox TOS validation
        val tosValidator = CheckBoxValidator(tosCheckBox!!)
        // Added in this order: username, password, confirm, username-versus-password, then the
        // terms checkbox.
        formValidator!!.addValidator(usernameValidator)
        formValidator!!.addValidator(passwordValidator)
        formValidator!!.addValidator(confirmPasswordValidator)
        formValidator!!.addValidator(differentFromUsernameValidator)
        formValidator!!.addValidator(tosValidator)
        showTitle(getString(R.string.title_bind_account))
    }

    override fun initData() {
        AnalyticsLogger.trackScreen(activity, "guest_login_register")
    }

    fun createResponseListener(): Response.Listener<JSONObject> {
        // Forwards each successful reply to the companion handler, passing this fragment as the
        // target.
        return Response.Listener<JSONObject> { response -> onRegisterResponse(this@RegisterGuestAccountFragment, response) }
    }

    override fun onClick(v: View) {
        // Debounces both buttons: timeMillis moves only on an accepted click. A click at 5000 ms
        // is accepted, one at 5600 ms is refused, and one at 6100 ms is accepted because 1100 ≥
        // 1000.
        if (SystemClock.elapsedRealtime() - timeMillis < 1000L) {
            Toast.makeText(
                hostContext,
                hostContext.resources.getString(R.string.message_click_too_fast), Toast.LENGTH_SHORT
            ).show()
            return
        } else {
            timeMillis = SystemClock.elapsedRealtime()
        }
        when (v.id) {
            R.id.btn_register -> if (formValidator!!.validate()) {
                showLoading( "", true)
                // Trimming with it <= ' ' strips leading and trailing spaces and control
                // characters. It happens after validation, and these values are what the request
                // and later screens receive.
                userName = usernameEditText!!.text.toString().trim { it <= ' ' }
                password = passwordEditText!!.text.toString().trim { it <= ' ' }
                // showLoading was called before this check, so the offline branch calls
                // dismissProgressDialog before showing its toast.
                if (SdkUtils.isNetworkConnected(activity)) {
                    // Failures go to the error listener, tagged with the same analytics name used
                    // in onRegisterResponse and with the unknown_error text as the fallback
                    // message.
                    nwHelper.updateProfile(
                        requestTag,
                        sdkManager!!.userId,
                        userName,
                        password,
                        createResponseListener(),
                        createErrorListener(
                            "api_register_guest_login",
                            getString(R.string.unknown_error)
                        )
                    )
                } else {
                    dismissProgressDialog()
                    Toast.makeText(hostContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
                }
            }
            R.id.btn_close -> {
                // Closing reports RESULT_OK to the caller and ends the hosting activity.
                requireActivity().setResult(Activity.RESULT_OK)
                requireActivity().finish()
            }
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_register_guest_account, container, false)
        passwordLayout = rootView!!.findViewById<TextInputLayout>(R.id.password_float_label)
        confirmPasswordLayout = rootView!!.findViewById<TextInputLayout>(R.id.password_confirm_float_label)
        usernameEditText = rootView!!.findViewById<TextInputEditText>(R.id.edt_username)
        passwordEditText = rootView!!.findViewById<TextInputEditText>(R.id.edt_password)
        registerButton = rootView!!.findViewById<Button>(R.id.btn_register)
        tosCheckBox = rootView!!.findViewById<CheckBox>(R.id.chbox_tos)
        closeButton = rootView!!.findViewById<ImageButton>(R.id.btn_close)
        registerButton!!.setOnClickListener(this)
        closeButton!!.setOnClickListener(this)
        val termsClickable: TosSpan = TosSpan(this)
        val privacyClickable: PrivacySpan = PrivacySpan(this)
        val terms: SpannableString = SpannableString(getString(R.string.tos_2))
        // Each span covers its whole string, so the full terms label and the full privacy label
        // are clickable.
        terms.setSpan(termsClickable, 0, terms.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val privacy: SpannableString = SpannableString(getString(R.string.lbl_pivacy_policy))
        privacy.setSpan(privacyClickable, 0, privacy.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // expandTemplate puts the two spanned strings into the ^1 and ^2 placeholders of the
        // template and keeps their spans.
        val termsAndPrivacy: CharSequence = TextUtils.expandTemplate(getString(R.string.tos_and_privacy), terms, privacy)
        tosCheckBox!!.text = termsAndPrivacy
        // Without LinkMovementMethod the spans inside the checkbox text would not receive taps.
        tosCheckBox!!.movementMethod = LinkMovementMethod.getInstance()
        return rootView
    }

    /**
     * Passes the entered username, password and returned session to RegisterSuccessFragment.
     * Because the transaction uses replace with addToBackStack, Back returns to this form.
     */
    fun openBindAccount(session: SplaySession?) {
        val fragment: Fragment = RegisterSuccessFragment()
        val transaction: FragmentTransaction = requireActivity().getSupportFragmentManager().beginTransaction()
        val args: Bundle = Bundle()
        args.putString("com.valraren.gamesdk.user_name", userName)
        args.putString("com.valraren.gamesdk.user_pw", password)
        args.putParcelable("com.valraren.gamesdk.user", session)
        fragment.setArguments(args)
        transaction.replace(R.id.container, fragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    companion object {
        /**
         * optBoolean defaults to false and optInt defaults to 0, so a reply without "status" never
         * counts as success. For example, {"status":false,"error_code":0} reaches the last branch,
         * and a reply with error_code -30 reaches the middle branch whatever its status.
         */
        fun onRegisterResponse(fragment: RegisterGuestAccountFragment, response: JSONObject) {
            fragment.logger!!.log(response.toString())
            fragment.dismissProgressDialog()

            try {
                val status = response.optBoolean("status")
                val errorCode = response.optInt("error_code")
                if (status && errorCode == 0) {
                    AnalyticsLogger.trackCategoryEvent(
                        "api_register_guest_login",
                        "success",
                        "success"
                    )
                    val session: SplaySession = SplaySession.parseSession(response)!!
                    fragment.sdkManager!!.saveSession(session)
                    fragment.openBindAccount(session)
                } else if (errorCode == -30) {
                    // Account already exists: let the user pick one of the returned accounts
                    AnalyticsLogger.trackCategoryEvent(
                        "api_register_guest_login",
                        "error",
                        "error: -30"
                    )
                    // The returned account list travels as its JSON string, together with the
                    // typed username and password and a fast-login-profile flag set to true.
                    val listUserName: JSONArray = response.optJSONArray("data")
                    val accountSelectFragment: Fragment = AccountSelectFragment()
                    val transaction = fragment.requireActivity().getSupportFragmentManager().beginTransaction()
                    val args = Bundle()
                    args.putString("com.valraren.gamesdk.user_name", fragment.userName)
                    args.putString("com.valraren.gamesdk.user_name.list", listUserName.toString())
                    args.putBoolean("com.valraren.gamesdk.view.fast.login.profile", true)
                    args.putString("com.valraren.gamesdk.user_pw", fragment.password)
                    accountSelectFragment.arguments = args
                    transaction.replace(R.id.container, accountSelectFragment)
                    transaction.addToBackStack(null)
                    transaction.commit()
                } else {
                    // optString yields an empty string when "message" is absent. The text is
                    // truncated only for analytics, and the dialog shows it in full.
                    val message = response.optString("message")
                    AnalyticsLogger.trackCategoryEvent(
                        "api_register_guest_login",
                        "error",
                        SdkUtils.truncateTo100(message)!!
                    )
                    DialogUtils.showPositiveDialog(
                        fragment.hostContext, fragment.hostContext.resources.getString(R.string.title_register_err), message, DialogClickListener()
                    )
                }
            } catch (e: Exception) {
            }
        }
    }
}
