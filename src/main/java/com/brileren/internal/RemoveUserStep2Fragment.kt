/*
 * Runs the second account-removal screen. onCreateView binds the radio buttons and the digit
 * field, then restoreUserArguments reads the UserInfo from the arguments and hides whichever
 * contact option it lacks. initViews adds a not-empty check on the digit field. A Next click,
 * limited to one per second through timeMillis, sends either the phone digit check or the email
 * request through nwHelper. The phone listener pushes OtpConfirmFragment, and the email listener
 * shows a notice dialog. Both count a reply as success only when status is true and error_code is
 * 0.
 */
package com.brileren.internal

import android.app.Activity
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.Toast

import com.android.volley.Response
import com.google.android.material.textfield.TextInputEditText
import com.valraren.splay.R

import org.json.JSONObject

/**
 * Second step of removing an account. The user picks phone, which checks the last digits and
 * then opens the OTP screen, or picks email, which sends the deletion request by e-mail.
 */
class RemoveUserStep2Fragment : BaseFragment(), View.OnClickListener {

    /**
     * Bound in onCreateView; reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var lastDigitsInput: TextInputEditText
    lateinit var mobileRadio: RadioButton
    lateinit var emailRadio: RadioButton
    lateinit var validators: FormValidator
    /**
     * Stays null until restoreUserArguments finds the user key, and the phone path force-unwraps
     * it.
     */
    var userInfo: UserInfo? = null

    override fun initViews() {
        validators = FormValidator()
        // Wraps the already-bound lastDigitsInput, so this needs onCreateView to have run first.
        val lastDigitsValidator = TextFieldValidator(lastDigitsInput)
        lastDigitsValidator.validators.add(NotEmptyValidator(hostContext))
        validators.validators.add(lastDigitsValidator)

        showTitle(getString(R.string.lbl_title_remove_user_s2))
    }

    override fun initData() {
        AnalyticsLogger.trackScreenView(hostContext as Activity?, "forgot_password_1")
    }

    /**
     * The getter builds a new listener on each access, and it reads lastDigitsInput when the
     * response arrives rather than when the request is sent.
     */
    val lastDigitsListener: Response.Listener<JSONObject>
        get() = Response.Listener { response ->
            logger!!.log(response.toString())
            // The dialog is dismissed before parsing, so it closes even when the code below
            // throws.
            dismissProgressDialog()

            try {
                // optBoolean gives false for a missing key, so a reply without status counts as a
                // failure. optInt gives 0, so status true with no error_code counts as a success.
                val status = response.optBoolean("status")
                val errorCode = response.optInt("error_code")

                if (status && errorCode == 0) {
                    AnalyticsLogger.trackEventWithValue("api_check_last_digit", "success", "success", 0)

                    val fragment = OtpConfirmFragment()
                    val transaction = activity!!.supportFragmentManager.beginTransaction()

                    val bundle = Bundle()
                    bundle.putString("message", response.optString("message"))
                    bundle.putParcelable("com.valraren.gamesdk.user", userInfo)
                    // The trim drops leading and trailing characters at or below a space, so "
                    // 1234 " is stored as "1234".
                    bundle.putString("com.valraren.last.digits", lastDigitsInput.text.toString().trim { it <= ' ' })
                    fragment.arguments = bundle
                    transaction.replace(R.id.container, fragment)
                    // Putting this on the back stack lets Back return from the OTP screen to this
                    // step.
                    transaction.addToBackStack(null)
                    transaction.commit()

                } else {
                    val message = response.optString("message")
                    AnalyticsLogger.trackEventWithValue("api_check_last_digit", "error", SdkUtils.truncateTo100(message)!!, 0)
                    Toast.makeText(hostContext, message, Toast.LENGTH_SHORT).show()
                }

            } catch (e: Exception) {
                // Any exception in the block above, including from the force-unwraps, is recorded
                // only as a generic "error" with no detail.
                AnalyticsLogger.trackEventWithValue("api_check_last_digit", "error", "error", 0)
                e.printStackTrace()
            }
        }

    val emailResetListener: Response.Listener<JSONObject>
        get() = Response.Listener { response ->
            logger!!.log(response.toString())
            dismissProgressDialog()

            try {
                val status = response.optBoolean("status")
                val errorCode = response.optInt("error_code")

                if (status && errorCode == 0) {
                    AnalyticsLogger.trackEventWithValue("api_delete_user_by_email", "success", "success", 0)
                    // The dialog's click listener receives this fragment.
                    DialogUtils.showPositiveDialog(hostContext, getString(R.string.notice), response.optString("message"), ResetPassDialogClickListener(this))

                } else {
                    val message = response.optString("message")
                    AnalyticsLogger.trackEventWithValue("api_delete_user_by_email", "error", SdkUtils.truncateTo100(message)!!, 0)
                    Toast.makeText(hostContext, message, Toast.LENGTH_SHORT).show()
                }

            } catch (e: Exception) {
                // Analytics is recorded only when the exception has a message; otherwise only the
                // stack trace is printed.
                if (!TextUtils.isEmpty(e.message)) {
                    AnalyticsLogger.trackEventWithValue("api_delete_user_by_email", "error", SdkUtils.truncateTo100(e.message)!!, 0)
                }
                e.printStackTrace()
            }
        }

    /**
     * Example: with an empty maskedEmail and a maskedMobile of "***12", the email option is hidden
     * and the phone option is checked with the label phone_hint plus ": ***12". If both values are
     * empty, both options are hidden and email is the one checked last.
     */
    fun restoreUserArguments() {
        if (arguments != null) {
            val bundle = arguments

            if (bundle!!.containsKey("com.valraren.gamesdk.user")) {
                userInfo = bundle.getParcelable("com.valraren.gamesdk.user")
                if (TextUtils.isEmpty(userInfo!!.maskedEmail)) {
                    emailRadio.visibility = View.GONE
                    mobileRadio.isChecked = true
                } else {
                    emailRadio.text = getString(R.string.email) + " " + userInfo!!.maskedEmail
                    emailRadio.visibility = View.VISIBLE
                }

                if (TextUtils.isEmpty(userInfo!!.maskedMobile)) {
                    mobileRadio.visibility = View.GONE
                    lastDigitsInput.visibility = View.GONE

                    emailRadio.isChecked = true
                } else {
                    mobileRadio.text = getString(R.string.phone_hint) + ": " + userInfo!!.maskedMobile
                    mobileRadio.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_close -> {
                requireActivity().setResult(Activity.RESULT_OK)
                requireActivity().finish()
            }

            R.id.btn_next -> {
                // Example: clicks at 5000 ms and 5600 ms differ by 600, so the second one only
                // shows the too-fast toast. timeMillis is updated only on accepted clicks, so a
                // click at 6000 passes.
                if (SystemClock.elapsedRealtime() - timeMillis >= 1000) {
                    timeMillis = SystemClock.elapsedRealtime()

                    // This only warns; with neither option checked, neither branch below runs.
                    if (!mobileRadio.isChecked && !emailRadio.isChecked) {
                        Toast.makeText(hostContext, getString(R.string.must_provide_info), Toast.LENGTH_SHORT).show()
                    }

                    // The phone and email checks are separate ifs, so each one that is checked
                    // sends its own request.
                    if (mobileRadio.isChecked) {
                        if (validators.validate()) {
                            // The loading view is shown before the connectivity check, so the
                            // offline branch has to dismiss it.
                            showLoading("", true)

                            if (SdkUtils.isNetworkConnected(activity)) {
                                // userInfo and its userName must be non-null. The digits are
                                // sent untrimmed, unlike the bundle value.
                                nwHelper.forgotPasswordByMobileStep1(tag, userInfo!!.userName!!,
                                        lastDigitsInput.text.toString(),
                                        lastDigitsListener,
                                        createErrorListener("api_check_last_digit", hostContext.getString(R.string.maintain_error_message)))
                            } else {
                                dismissProgressDialog()
                                Toast.makeText(hostContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
                            }
                        }
                    }

                    if (emailRadio.isChecked) {
                        // The email path skips the form validator and shows no loading view, and
                        // the digit field is not used here.
                        if (SdkUtils.isNetworkConnected(activity)) {
                            // The server mails the address of the account that the access token names.
                            nwHelper.deleteByEmail(tag, sdkManager!!.accessToken, emailResetListener,
                                    createErrorListener("api_reset_pass_email", hostContext.getString(R.string.maintain_error_message)))
                        } else {
                            Toast.makeText(hostContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
                        }
                    }

                } else {
                    ToastUtils.showToast(hostContext, R.string.message_click_too_fast, hostContext, Toast.LENGTH_SHORT)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_forgot_pw_1, container, false)
        lastDigitsInput = rootView.findViewById(R.id.edt_last_digit)
        mobileRadio = rootView.findViewById(R.id.radio_mobile)
        emailRadio = rootView.findViewById(R.id.radio_email)
        val nextButton = rootView.findViewById<Button>(R.id.btn_next)
        val closeButton = rootView.findViewById<ImageButton>(R.id.btn_close)
        nextButton.setOnClickListener(this@RemoveUserStep2Fragment)
        closeButton.setOnClickListener(this@RemoveUserStep2Fragment)

        // This runs after the views are bound, because it sets the radios' text, visibility and
        // checked state.
        restoreUserArguments()

        return rootView
    }
}
