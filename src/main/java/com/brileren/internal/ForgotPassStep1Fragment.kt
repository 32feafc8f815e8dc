/*
 * Runs the first step of password recovery for a user passed in the fragment arguments: the user
 * picks mobile or email, and Next sends the matching request through nwHelper. onCreateView binds
 * the views and calls restoreUserArgs, which shows only the channels the user has. initViews then
 * builds the validator over the last-digit input. Responses come back through lastDigitListener
 * and resetEmailListener, which forward to the companion extension handlers. Those handlers
 * dismiss the progress dialog, then move to the OTP fragment, show a notice dialog, or toast the
 * server message, reading the shared user field and last-digit input.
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
import androidx.fragment.app.Fragment
import com.android.volley.Response
import com.google.android.material.textfield.TextInputEditText
import com.valraren.splay.R
import org.json.JSONObject

class ForgotPassStep1Fragment : BaseFragment(), View.OnClickListener {

    companion object {
        /**
         * Success needs status true and error_code 0; the opt calls turn missing keys into false
         * and 0, so a reply without them counts as an error. On success the container is replaced
         * by the OTP fragment and the transaction goes on the back stack, so Back returns to this
         * step. Any other reply toasts the server message, and an exception is only tracked and
         * printed.
         */
        fun ForgotPassStep1Fragment.handleLastDigitResponse(response: JSONObject) {
            logger!!.log(response.toString())
            dismissProgressDialog()

            try {
                val status: Boolean = response.optBoolean("status")
                val errorCode: Int = response.optInt("error_code")

                if (status && errorCode == 0) {
                    AnalyticsLogger.trackEventWithValue("api_check_last_digit", "success", "success", 0)
                    val fragment: Fragment = ForgotPasswordOtpFragment()
                    val transaction = activity!!.supportFragmentManager.beginTransaction()
                    val args = Bundle()
                    args.putString("message", response.optString("message"))
                    args.putParcelable("com.valraren.gamesdk.user", user)
                    // Read when the response arrives, not when the request was sent, so edits made
                    // meanwhile are what get passed on; trimming drops leading and trailing
                    // characters up to space, e.g. " 1234 " becomes "1234".
                    args.putString("com.valraren.last.digits", lastDigitInput!!.text.toString().trim { it <= ' ' })
                    fragment.arguments = args
                    transaction.replace(R.id.container, fragment)
                    transaction.addToBackStack(null)
                    transaction.commit()
                } else {
                    val msg: String = response.optString("message")
                    AnalyticsLogger.trackEventWithValue("api_check_last_digit", "error", SdkUtils.truncateTo100(msg)!!, 0)
                    Toast.makeText(hostContext, msg, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                AnalyticsLogger.trackEventWithValue("api_check_last_digit", "error", "error", 0)
                e.printStackTrace()
            }

        }

        /**
         * Uses the same success test as handleLastDigitResponse, but stays on this screen and
         * shows a notice dialog whose button is handled by LoginMethodsClickListener. An exception
         * with an empty message is printed but not tracked.
         */
        fun ForgotPassStep1Fragment.handleResetEmailResponse(response: JSONObject) {
            logger!!.log(response.toString())
            dismissProgressDialog()
            try {
                val status: Boolean = response.optBoolean("status")
                val errorCode: Int = response.optInt("error_code")

                if (status && errorCode == 0) {
                    AnalyticsLogger.trackEventWithValue("api_reset_pass_email", "success", "success", 0)
                    DialogUtils.showPositiveDialog(hostContext, getString(R.string.notice), response.optString("message"), LoginMethodsClickListener(this))
                } else {
                    val msg: String = response.optString("message")
                    AnalyticsLogger.trackEventWithValue("api_reset_pass_email", "error", SdkUtils.truncateTo100(msg)!!, 0)
                    Toast.makeText(hostContext, msg, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                if (!TextUtils.isEmpty(e.message)) {
                    AnalyticsLogger.trackEventWithValue("api_reset_pass_email", "error", SdkUtils.truncateTo100(e.message)!!, 0)
                }
                e.printStackTrace()
            }

        }

    }

    /**
     * Created in initViews and holds only the last-digit field chain, whose one rule is
     * NotEmptyValidator.
     */
    var validators: FormValidator? = null

    var lastDigitInput: TextInputEditText? = null
    var mobileRadio: RadioButton? = null
    var emailRadio: RadioButton? = null

    /**
     * Taken from the arguments in restoreUserArgs; both request paths read its userName, and the
     * OTP step receives it again as an argument.
     */
    var user: UserInfo? = null

    /**
     * Dereferences lastDigitInput, so it must run after onCreateView has bound the views.
     */
    override fun initViews() {
        validators = FormValidator()
        val lastDigitValidator = TextFieldValidator(lastDigitInput!!)
        lastDigitValidator.validators.add(NotEmptyValidator(hostContext))
        validators!!.validators.add(lastDigitValidator)
        showTitle(getString(R.string.lbl_title_forgot_pass_s1))
    }

    override fun initData() {
        AnalyticsLogger.trackScreenView(hostContext as Activity?, "forgot_password_1")
    }

    /**
     * Each call builds a new listener that runs the companion handler with this fragment as its
     * receiver.
     */
    fun lastDigitListener(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
           handleLastDigitResponse(response)
        }
    }

    fun resetEmailListener(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
           handleResetEmailResponse(response)
        }
    }

    /**
     * Shows only the contact options the user has. Blank maskedEmail hides email and checks mobile.
     * Blank maskedMobile hides mobile and its input and checks email. If both are blank, email ends
     * up checked because that step runs last.
     */
    fun restoreUserArgs() {
        if (arguments != null) {
            if (arguments!!.containsKey("com.valraren.gamesdk.user")) {
                user = arguments!!.getParcelable("com.valraren.gamesdk.user")

                if (TextUtils.isEmpty(user!!.maskedEmail)) {
                    emailRadio!!.visibility = View.GONE
                    mobileRadio!!.isChecked = true
                } else {
                    emailRadio!!.text = getString(R.string.email) + " " + user!!.maskedEmail
                    emailRadio!!.visibility = View.VISIBLE
                }

                if (TextUtils.isEmpty(user!!.maskedMobile)) {
                    mobileRadio!!.visibility = View.GONE
                    lastDigitInput!!.visibility = View.GONE

                    emailRadio!!.isChecked = true
                } else {
                    mobileRadio!!.text = getString(R.string.phone_hint) + ": " + user!!.maskedMobile
                    mobileRadio!!.visibility = View.VISIBLE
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
            // A click less than 1000 ms after the last accepted one only shows the too-fast toast,
            // and timeMillis moves only on accepted clicks. E.g. clicks at 5000 and 5600 ms: the
            // second is rejected, while a third at 6100 ms passes.
            R.id.btn_next ->

                //validate inputs
                if (SystemClock.elapsedRealtime() - timeMillis >= 1000) {
                    timeMillis = SystemClock.elapsedRealtime()
                    // With neither radio checked only this toast appears, because each block below
                    // sends its request only when its own radio is checked.
                    if (!mobileRadio!!.isChecked && !emailRadio!!.isChecked) {
                        Toast.makeText(hostContext, getString(R.string.must_provide_info), Toast.LENGTH_SHORT).show()
                    }
                    if (mobileRadio!!.isChecked) {
                        // Only the mobile path runs the validators. The email path sends just the
                        // user's name.
                        if (validators!!.validate()) {
                            // The loading dialog is closed by the response handler; the offline
                            // branch below closes it at once, since no response will come.
                            showLoading("", true)
                            //call forgot pw api
                            if (SdkUtils.isNetworkConnected(activity)) {
                                // Sends the input untrimmed; only the copy handed to the OTP step
                                // is trimmed.
                                nwHelper.forgotPasswordByMobileStep1(tag, user!!.userName!!, lastDigitInput!!.text.toString(),
                                        lastDigitListener(),
                                        createErrorListener("api_check_last_digit", hostContext.getString(R.string.maintain_error_message)))
                            } else {
                                dismissProgressDialog()
                                Toast.makeText(hostContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                    // Offline, this path only toasts, as it opened no loading dialog that would
                    // need closing.
                    if (emailRadio!!.isChecked) {
                        if (SdkUtils.isNetworkConnected(activity)) {
                            nwHelper.forgotPasswordByEmail(tag,
                                    user!!.userName!!, resetEmailListener(),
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

    /**
     * The fields must be bound before restoreUserArgs runs, because it sets their text, visibility
     * and checked state.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_forgot_pw_1, container, false)
        lastDigitInput = rootView.findViewById(R.id.edt_last_digit)
        mobileRadio = rootView.findViewById(R.id.radio_mobile)
        emailRadio = rootView.findViewById(R.id.radio_email)

        val nextButton: Button = rootView.findViewById(R.id.btn_next)
        val closeButton: ImageButton = rootView.findViewById(R.id.btn_close)

        nextButton.setOnClickListener(this)
        closeButton.setOnClickListener(this)

        restoreUserArgs()
        return rootView
    }
}
