/*
 * Drives the mobile-number registration screen. onCreateView finds the views and wires the clicks,
 * initViews builds a validator chain over those views, and initData logs the screen and loads the
 * register methods from the stored config. A register click that passes validation sends the
 * username and password through nwHelper. responseListener then turns the JSON reply into either a
 * ConfirmMobileFragment in the activity's container or an error dialog. initViews dereferences
 * views with !!, so it must run after onCreateView has set them.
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

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.hbb20.CountryCodePicker
import com.valraren.splay.R

import java.util.ArrayList
import java.util.regex.Pattern

import org.json.JSONObject

/**
 * Acts as the click listener for all three buttons. The close button lives in the host activity's
 * layout, not in this fragment's.
 */
class RegisterMobileFragment : BaseFragment(), View.OnClickListener {
    var mUserNameEditText: TextInputEditText? = null
    var mPasswordEditText: TextInputEditText? = null

    var mPasswordLayout: TextInputLayout? = null
    var mConfirmPasswordLayout: TextInputLayout? = null

    var mCcp: CountryCodePicker? = null
    var mTosCheckbox: CheckBox? = null
    var mRegisterButton: Button? = null
    var mBtnClose: ImageButton? = null
    var mMobileRegisterButton: ImageButton? = null
    /**
     * Holds five checks, added in this order: username not empty, password rules, username phone
     * format, password confirmation and the terms checkbox.
     */
    var mValidatorChain: FormValidator? = null

    /**
     * Register methods read from the stored config. It stays null if loading fails, and then the
     * alternate register button does nothing.
     */
    var mFeatures: ArrayList<String>? = null
    /**
     * Copies of the form values taken when a validated register click is sent. The success
     * response forwards these submitted values even if the fields change in the meantime.
     */
    var mEnteredUsername: String = ""
    var mEnteredPassword: String = ""

    override fun initViews() {
        mValidatorChain = FormValidator()
        val usernameValidatorChain = TextFieldValidator(mUserNameEditText!!)
        usernameValidatorChain.validators.add(
            NotEmptyValidator(
                hostContext
            )
        )

        // A second chain on the same username field. It is added to the form after the password
        // chain rather than merged with the not-empty check.
        val usernamePatternValidatorChain = TextFieldValidator(mUserNameEditText!!)
        usernamePatternValidatorChain.validators.add(
            PhoneValidator(
                hostContext
            )
        )

        val passwordValidatorChain = FieldValidator(mPasswordLayout!!)
        passwordValidatorChain.validators.add(
            NotEmptyValidator(
                hostContext
            )
        )
        val validator = RegexValidator(
            hostContext,
            R.string.validator_password_length
        )
        // Needs at least one ASCII letter, at least one digit and 6 to 32 characters from the
        // listed set. "abc123" passes, "abcdef" fails for lacking a digit, and "a1b2" fails on
        // length.
        validator.pattern =
            Pattern.compile("^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d\\|!#$%&/()=?@{}.;,'<>_~`+-:\"*\\[\\]^\\\\]{6,32}\$")
        passwordValidatorChain.validators.add(validator)
        passwordValidatorChain.validators.add(
            NoSpaceValidator(
                hostContext
            )
        )

        // The mismatch error appears on the confirm layout. An empty password also fails this
        // check.
        val passwordConfirmValidatorChain = ConfirmFieldValidator(
            mPasswordLayout!!,
            mConfirmPasswordLayout!!
        )
        val tosValidatorChain = CheckBoxValidator(mTosCheckbox!!)
        mValidatorChain!!.validators.add(usernameValidatorChain)
        mValidatorChain!!.validators.add(passwordValidatorChain)
        mValidatorChain!!.validators.add(usernamePatternValidatorChain)
        mValidatorChain!!.validators.add(passwordConfirmValidatorChain)
        mValidatorChain!!.validators.add(tosValidatorChain)
    }

    override fun initData() {
        AnalyticsLogger
            .trackScreenView(hostContext as Activity?, "mobile_register")

        loadSdkConfig()
    }

    fun responseListener(): com.android.volley.Response.Listener<JSONObject> {

        return com.android.volley.Response.Listener{ response ->

            logger!!.log(response.toString())
            // Closes the progress dialog opened at submit before any branch runs, so a response
            // that throws below still leaves no spinner.
            dismissProgressDialog()
            try {
                val status = response.optBoolean("status")
                val errorCode = response.optInt("error_code")
                // Success needs both a true status and error code 0. A true status with any other
                // code falls through to the later branches.
                if (status && errorCode == 0) {
                    AnalyticsLogger
                        .trackEventWithValue("api_register_mobile", "success", "success", 0L)

                    val registerMobileConfirmFragment: Fragment =
                        ConfirmMobileFragment()
                    val fragmentManager = requireActivity().supportFragmentManager
                    val transaction = fragmentManager.beginTransaction()
                    val args = Bundle().apply {
                        putString("com.valraren.gamesdk.user_name", mEnteredUsername)
                        putString("com.valraren.gamesdk.user_pw", mEnteredPassword)
                        // Forwards the selected country code along with the values captured at
                        // submit time.
                        putString("com.valraren.gamesdk.user_phone.cpp", mCcp!!.selectedCountryCode)
                    }
                    registerMobileConfirmFragment.arguments = args
                    transaction.replace(R.id.container, registerMobileConfirmFragment)
                    transaction.addToBackStack(null)
                    transaction.commit()
                } else if (errorCode == -701) {
                    AnalyticsLogger
                        .trackEventWithValue("api_register_mobile", "error", "error: -701", 0L)
                    val confirmMobileFragment: Fragment = ConfirmMobileFragment()
                    val fragmentManager = requireActivity().supportFragmentManager
                    val transaction = fragmentManager.beginTransaction()
                    val args = Bundle().apply {
                        putString(
                            "com.valraren.gamesdk.user_name",
                            mUserNameEditText!!.text.toString()
                        )
                        putString(
                            "com.valraren.gamesdk.user_pw",
                            mPasswordEditText!!.text.toString()
                        )
                    }

                    confirmMobileFragment.arguments = args
                    transaction.replace(R.id.container, confirmMobileFragment)
                    transaction.addToBackStack(null)
                    transaction.commit()
                } else {
                    val message = response.optString("message")
                    AnalyticsLogger
                        .trackEventWithValue(
                            "api_register_mobile",
                            "error",
                            SdkUtils.truncateTo100(message).toString(), 0L
                        )

                    // Any other reply shows the server message in a dialog. The analytics label is
                    // that message passed through truncateTo100.
                    DialogUtils.showPositiveDialog(
                        hostContext,
                        hostContext.resources.getString(R.string.title_register_err),
                        message,
                        DialogClickListener()
                    )
                }
            } catch (e: Exception) {
                val message = e.message
                // Exceptions without a message are only printed and not tracked.
                if (!TextUtils.isEmpty(message)) {
                    AnalyticsLogger
                        .trackEventWithValue(
                            "api_register_mobile",
                            "error",
                            SdkUtils.truncateTo100(message).toString(), 0L
                        )
                }
                e.printStackTrace()
            }
        }

    }

    // Reads the feature list from the stored SDK config
    fun loadSdkConfig() {
        try {
            val decrypt = SdkUtils.decryptPbkdf2Text(
                hostContext,
                "config.sdk"
            )
            // A decryption failure, or text that is not JSON, throws here and is swallowed below.
            // mFeatures then keeps its previous value.
            val jMainResponse = JSONObject(decrypt)
            ConfigParser.parseConfiguration(
                hostContext,
                jMainResponse
            )
            mFeatures = SdkConfig.registerMethods
        } catch (e: Exception) {
        }
    }

    override fun onClick(v: View) {
        // Ignore clicks that come less than a second after the previous one
        val elapsedRealtime = SystemClock.elapsedRealtime()
        // Example: an accepted click at 5000 ms and another at 5600 ms give 600 < 1000, so the
        // second click only shows a toast. timeMillis is not updated on a rejected click, so the
        // one-second window counts from the last accepted click.
        if (elapsedRealtime - timeMillis < 1000L) {
            ToastUtils.showToast(hostContext, R.string.message_click_too_fast, hostContext, Toast.LENGTH_SHORT)
            return
        }
        timeMillis = SystemClock.elapsedRealtime()
        when (v.id) {
            R.id.btn_register -> {
                if (mValidatorChain!!.validate()) {
                    // The loading indicator appears before the connectivity check, so the offline
                    // branch has to dismiss it again.
                    showLoading("",true)

                    mEnteredUsername = mUserNameEditText!!.text.toString()
                    mEnteredPassword = mPasswordEditText!!.text.toString()

                    if (SdkUtils.isNetworkConnected(activity)) {
                        nwHelper.registerByMobile(
                            requestTag,
                            mEnteredUsername.trim { it <= ' ' },
                            mEnteredPassword,
                            responseListener(),
                            createErrorListener(
                                "api_register_mobile",
                                getString(R.string.unknown_error)
                            )
                        )
                    } else {
                        dismissProgressDialog()
                        Toast.makeText(
                            hostContext,
                            getString(R.string.network_error_message),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
            R.id.btn_mobile_register -> {
                // Opens the account-name registration in container_1 only when the loaded config
                // lists "USERNAME". Otherwise the click does nothing.
                if (mFeatures != null) {
                    if (mFeatures!!.contains("USERNAME")) {
                        val fm = requireFragmentManager()
                        val ft = fm.beginTransaction()
                        val registerAccountFragment: Fragment =
                            RegisterAccountFragment()
                        ft.replace(R.id.container_1, registerAccountFragment)
                        ft.addToBackStack(null)
                        ft.commit()
                    }
                }
            }
            R.id.btn_close -> {
                // Closing finishes the host activity with RESULT_OK and then broadcasts
                // "com.brileren.login.cancel".
                requireActivity().setResult(Activity.RESULT_OK)
                requireActivity().finish()
                val cancelIntent = Intent("com.brileren.login.cancel")
                LocalBroadcastManager.getInstance(hostContext).sendBroadcast(cancelIntent)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_register_mobile, container, false)
        mUserNameEditText = rootView!!.findViewById(R.id.edt_username)
        mPasswordEditText = rootView!!.findViewById(R.id.edt_password)
        mPasswordLayout = rootView!!.findViewById(R.id.password_float_label);
        mConfirmPasswordLayout = rootView!!.findViewById(R.id.password_confirm_float_label)
        mCcp = rootView!!.findViewById(R.id.ccp)
        mTosCheckbox = rootView!!.findViewById(R.id.chbox_tos)
        // Both link texts are built as spannables and put into the tos_and_privacy template
        // through expandTemplate's ^1 and ^2 placeholders, which keeps their spans.
        val tosSpan = TosSpan(this)
        val privacySpan = PrivacySpan(this)
        val tos = SpannableString(getString(R.string.tos_2))
        tos.setSpan(tosSpan, 0, tos.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val privacy = SpannableString(getString(R.string.lbl_pivacy_policy))
        privacy.setSpan(privacySpan, 0, privacy.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val spannable = TextUtils.expandTemplate(getString(R.string.tos_and_privacy), tos, privacy)
        mTosCheckbox!!.text = spannable
        // LinkMovementMethod passes taps on the checkbox text through to the clickable spans
        // inside it.
        mTosCheckbox!!.movementMethod = LinkMovementMethod.getInstance()
        mRegisterButton = rootView!!.findViewById(R.id.btn_register)
        mMobileRegisterButton = rootView!!.findViewById(R.id.btn_mobile_register)
        // Looked up in the activity, so the activity layout must contain btn_close or the !! below
        // throws.
        mBtnClose = requireActivity().findViewById(R.id.btn_close)
        mRegisterButton!!.setOnClickListener(this)
        mMobileRegisterButton!!.setOnClickListener(this)
        mBtnClose!!.setOnClickListener(this)
        return rootView
    }
}
