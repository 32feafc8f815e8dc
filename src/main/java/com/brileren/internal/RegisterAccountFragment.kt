/*
 * Shows the account registration form, validates it, sends a username registration request and,
 * depending on the server reply, opens a success, account-choice or error screen. onCreateView
 * binds the views, initViews builds the validator chain and initData loads the config that decides
 * whether mobile registration is offered. All three share the lateinit view fields and
 * accountTypes. A register click stores the typed credentials in fields, which the response
 * handler later puts into the next screen's arguments.
 */
package com.brileren.internal

import android.app.Activity
import android.content.Intent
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
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.volley.Response
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.models.SplaySession
import com.valraren.splay.R
import java.util.regex.Pattern
import org.json.JSONObject

class RegisterAccountFragment : BaseFragment(), View.OnClickListener {

    /**
     * Bound in onCreateView. Reading these, or validatorGroup (built in initViews), before that
     * point throws UninitializedPropertyAccessException.
     */
    lateinit var usernameEdit: TextInputEditText
    lateinit var passwordEdit: TextInputEditText
    lateinit var confirmPasswordLayout: TextInputLayout
    lateinit var passwordLayout: TextInputLayout
    lateinit var registerButton: Button
    lateinit var closeButton: ImageButton
    lateinit var mobileRegisterButton: ImageButton
    lateinit var tosCheckBox: CheckBox
    lateinit var validatorGroup: FormValidator

    /**
     * Register methods from the SDK config. It stays null when loadConfig fails, which hides the
     * mobile button and makes its click do nothing.
     */
    private var accountTypes: ArrayList<String>? = null
    /**
     * Set from the form only after validation passes. It is stored untrimmed and later put into
     * the argument bundles of the next screens.
     */
    private var userName: String = ""
    private var password: String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_register_account, container, false)
        passwordLayout = rootView!!.findViewById(R.id.password_float_label)
        confirmPasswordLayout = rootView!!.findViewById(R.id.password_confirm_float_label)
        usernameEdit = rootView!!.findViewById(R.id.edt_username)
        passwordEdit = rootView!!.findViewById(R.id.edt_password)
        registerButton = rootView!!.findViewById(R.id.btn_register)
        mobileRegisterButton = rootView!!.findViewById(R.id.btn_mobile_register)
        tosCheckBox = rootView!!.findViewById(R.id.chbox_tos)
        // The close button belongs to the hosting activity's layout, not to this fragment's view,
        // so the fragment must be attached here.
        closeButton = requireActivity().findViewById(R.id.btn_close)
        registerButton.setOnClickListener(this)
        closeButton.setOnClickListener(this)

        // The mobile button is shown only when the register methods include MOBILE. Its listener
        // is set either way, and onClick checks the same condition again.
        if (accountTypes != null && accountTypes!!.contains("MOBILE")) {
            mobileRegisterButton.visibility = View.VISIBLE
        } else {
            mobileRegisterButton.visibility = View.GONE
        }
        mobileRegisterButton.setOnClickListener(this)

        // Each span covers its whole word. expandTemplate puts both spanned words into the
        // template's placeholders, and LinkMovementMethod makes them tappable inside the checkbox
        // label.
        val clickableSpan = TosSpan(this)
        val clickableSpan2 = PrivacySpan(this)
        val underlineTerm = SpannableString(getString(R.string.tos_2))
        underlineTerm.setSpan(clickableSpan, 0, underlineTerm.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val underlinePrivacy = SpannableString(getString(R.string.lbl_pivacy_policy))
        underlinePrivacy.setSpan(clickableSpan2, 0, underlinePrivacy.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val fullText = TextUtils.expandTemplate(getString(R.string.tos_and_privacy), underlineTerm, underlinePrivacy)
        tosCheckBox.text = fullText
        tosCheckBox.movementMethod = LinkMovementMethod.getInstance()
        return rootView
    }

    override fun initViews() {
        // Validators are added to the group in this order: username, password, confirmation,
        // username-versus-password, then the terms checkbox.
        validatorGroup = FormValidator()

        // validator for username
        val usernameValidator = TextFieldValidator(usernameEdit)
        usernameValidator.validators.add(NotEmptyValidator(hostContext))
        // The first username regex accepts only 4 to 30 ASCII letters or digits, so "ab1" and
        // "ab_12" fail. The second uses a negative lookahead to reject all-digit names such as
        // "123456", while "abc123" passes.
        val regexValidator = RegexValidator(hostContext, R.string.validator_user_name_string_length)
        regexValidator.pattern = Pattern.compile("^[A-Za-z0-9]{4,30}$")
        usernameValidator.validators.add(regexValidator)
        val numberValidator = RegexValidator(hostContext, R.string.validator_user_name_only_number)
        numberValidator.pattern = Pattern.compile("(?!^\\d+$)^.+$")
        usernameValidator.validators.add(numberValidator)
        val validator = SimpleUsernameValidator(hostContext, R.string.validator_simple_user)
        usernameValidator.validators.add(validator)

        // validator for password
        val passwordValidator = FieldValidator(passwordLayout)
        passwordValidator.validators.add(NotEmptyValidator(hostContext))
        val passwordRegexValidator = RegexValidator(hostContext, R.string.validator_password_length)
        // The two lookaheads require at least one ASCII letter and one digit, and the whole value
        // must be 6 to 32 characters from the listed set. So "abcdef" fails and "abc123" passes.
        passwordRegexValidator.pattern = Pattern.compile("^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d\\|!#$%&/()=?@{}.;,'<>_~`+-:\"*\\[\\]^\\\\]{6,32}$")
        passwordValidator.validators.add(passwordRegexValidator)
        passwordValidator.validators.add(NoSpaceValidator(hostContext))

        // validator for confirm password
        val confirmPassValidator = ConfirmFieldValidator(passwordLayout, confirmPasswordLayout)

        // validator for password different from username
        val differentFromUsernameValidator = UsernameDifferentFromPasswordValidator(usernameEdit, passwordLayout)

        // validator for tos checkbox
        val checkboxValidator = CheckBoxValidator(tosCheckBox)

        validatorGroup.validators.add(usernameValidator)
        validatorGroup.validators.add(passwordValidator)
        validatorGroup.validators.add(confirmPassValidator)
        validatorGroup.validators.add(differentFromUsernameValidator)
        validatorGroup.validators.add(checkboxValidator)
    }

    override fun onClick(v: View) {
        // All three buttons share this debounce. A click less than 1000 ms after the last accepted
        // click only shows a toast, and only accepted clicks move timeMillis. For example, after
        // an accepted click at 0 ms, clicks at 600 and 1100 ms are rejected and accepted.
        if (SystemClock.elapsedRealtime() - timeMillis < 1000) {
            ToastUtils.showToast(hostContext, R.string.message_click_too_fast, hostContext, Toast.LENGTH_SHORT)
            return
        } else {
            timeMillis = SystemClock.elapsedRealtime()
        }

        val id = v.id
        if (id == R.id.btn_register) {
            // register button clicked
            SplayGameSDK.getInstance().sentEventToServer(hostContext, "vtc_complete_registration_click")
            if (validatorGroup.validate()) {
                // The loading dialog is shown before the network check, so the offline branch must
                // dismiss it again.
                showLoading("", isCancelable = true)
                userName = usernameEdit.text.toString()
                password = passwordEdit.text.toString()

                val connected = SdkUtils.isNetworkConnected(activity)
                if (connected) {
                    // The username is sent with leading and trailing characters up to space
                    // stripped, while the stored userName keeps them. The error listener is given
                    // the analytics event name and the maintenance error string.
                    nwHelper.registerByUsername(tag, userName.trim { it <= ' ' }, password,
                        createSuccessListener(),
                        createErrorListener("api_register_account", getString(R.string.maintain_error_message))
                    )
                } else {
                    dismissProgressDialog()
                    Toast.makeText(hostContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
                }
            }
        } else if (id == R.id.btn_mobile_register) {
            if (accountTypes != null && accountTypes!!.contains("MOBILE")) {
                val transaction = requireFragmentManager().beginTransaction()
                val registerMobileFragment = RegisterMobileFragment()
                // This replaces container_1, while the response screens use container. Adding the
                // transaction to the back stack lets Back return to this form.
                transaction.replace(R.id.container_1, registerMobileFragment)
                transaction.addToBackStack(null)
                transaction.commit()
            }
        } else if (id == R.id.btn_close) {
            // Sets the result and finishes the hosting activity, then notifies local listeners
            // through the cancel broadcast action.
            requireActivity().setResult(Activity.RESULT_OK)
            requireActivity().finish()
            val intent = Intent("com.brileren.login.cancel")
            LocalBroadcastManager.getInstance(hostContext).sendBroadcast(intent)
        }
    }

    override fun initData() {
        // track screen view
        AnalyticsLogger.trackScreenView(activity, "account_register")
        loadConfig()
    }

    private fun loadConfig() {
        try {
            // Decrypts the bundled config file, parses it into the shared SdkConfig instance and
            // then reads the register methods. Any exception leaves accountTypes unchanged.
            val content = SdkUtils.decryptPbkdf2Text(hostContext, "config.sdk")
            val configJson = JSONObject(content)
            ConfigParser.parseConfiguration(hostContext, configJson)
            accountTypes = SdkConfig.instance.registerMethods
        } catch (ex: Exception) {
        }
    }

    fun createSuccessListener(): Response.Listener<JSONObject> {
        // Binds the reply to this fragment instance; Volley delivers it on the main thread.
        return Response.Listener { response ->
            onRegisterResponse(this@RegisterAccountFragment, response)
            }
    }

    /**
     * Chooses the outcome from the reply. Status true with error_code 0 is success, error_code -30
     * opens account selection, and anything else shows the server message. Missing fields read as
     * false or 0, so an empty reply {} falls into the failure branch.
     */
    private fun onRegisterResponse(fragment: RegisterAccountFragment, obj: JSONObject) {
        fragment.logger!!.log(obj.toString())
        fragment.dismissProgressDialog()
        try {
            val status = obj.optBoolean("status")
            val errorCode = obj.optInt("error_code")
            val firstLogin = obj.optInt("first_login")
            if (status && errorCode == 0) {
                /* Successful.
                 * Save the new Account information as Session
                 */
                AnalyticsLogger.trackEventWithValue("api_register_account", "success", "success", 0)
                val session = SplaySession.parseSession(obj)!!
                // The session is saved before navigation, so the success screen receives it both
                // stored and in its arguments.
                fragment.sdkManager!!.saveSession(session)
                AnalyticsLogger.trackRegistration(firstLogin, "splay_account")
                fragment.navigateToAccount(session)
            } else if (errorCode == -30) {
                /* Username existed.
                 * User will choose Account to Login with
                 */
                AnalyticsLogger.trackEventWithValue("api_register_account", "error", "error: -30", 0)
                // The data array is passed as JSON text, together with the typed credentials,
                // under fixed argument keys.
                val array = obj.optJSONArray("data")
                val accountSelectFragment: Fragment = AccountSelectFragment()
                val transaction = fragment.requireActivity().supportFragmentManager.beginTransaction()
                val bundle = Bundle()
                bundle.putString("com.valraren.gamesdk.user_name", fragment.userName)
                bundle.putString("com.valraren.gamesdk.user_name.list", array.toString())
                bundle.putString("com.valraren.gamesdk.user_pw", fragment.password)
                accountSelectFragment.arguments = bundle
                transaction.replace(R.id.container, accountSelectFragment)
                transaction.addToBackStack(null)
                transaction.commit()
            } else {
                // failed
                val message = obj.optString("message")
                // Only the analytics event gets the truncated message; the dialog shows the full
                // server message.
                val truncated = SdkUtils.truncateTo100(message)!!
                AnalyticsLogger.trackEventWithValue("api_register_account", "error", truncated, 0)
                DialogUtils.showPositiveDialog(
                    fragment.hostContext,
                    fragment.hostContext.resources.getString(R.string.title_register_err),
                    message,
                    DialogClickListener()
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds the success screen's arguments from the stored credentials and the parsed session. It
     * replaces the main container and keeps this form on the back stack.
     */
    private fun navigateToAccount(session: SplaySession) {
        val fragment: Fragment = RegisterSuccessFragment()
        val transaction = requireActivity().supportFragmentManager.beginTransaction()
        val bundle = Bundle()
        bundle.putString("com.valraren.gamesdk.user_name", userName)
        bundle.putString("com.valraren.gamesdk.user_pw", password)
        bundle.putParcelable("com.valraren.gamesdk.user", session)
        fragment.arguments = bundle
        transaction.replace(R.id.container, fragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }

}
