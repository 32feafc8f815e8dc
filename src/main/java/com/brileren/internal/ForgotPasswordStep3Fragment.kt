/*
 * Third step of the mobile forgot-password flow: it collects a new password, validates it, and
 * submits it with the user, OTP and last digits passed in the fragment arguments. onCreateView
 * binds the views and reads those arguments. initViews builds the validators from passwordLayout
 * and user!!.userName, so it needs both to be set first. A tap on reset is throttled, validated
 * and sent through nwHelper with the listener from createResponseListener. On success, a dialog's
 * LoginRedirectListener finishes the host activity and starts AuthenActivity with
 * fragment.authMethods and request code 10024.
 */
package com.brileren.internal

import android.app.Activity
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.Toast
import com.android.volley.Response
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.valraren.splay.R
import org.json.JSONObject
import java.util.regex.Pattern

class ForgotPasswordStep3Fragment : BaseFragment(), View.OnClickListener {
    private var passwordLayout: TextInputLayout? = null

    private var confirmPasswordLayout: TextInputLayout? = null

    private var passwordInput: TextInputEditText? = null

    private var closeButton: ImageButton? = null

    private var validators: FormValidator? = null

    private var args: Bundle? = null

    /**
     * otp, lastDigits and user stay null when their argument key is missing, and the reset call
     * dereferences all three with !!.
     */
    private var otp: String? = null

    private var  lastDigits: String? = null



    private var user: UserInfo? = null


    override fun initViews() {
        validators = FormValidator()
        //password
        val fieldValidator = FieldValidator(passwordLayout!!)
        fieldValidator.validators.add(NotEmptyValidator(hostContext))
        fieldValidator.validators.add(RegexValidator(hostContext, R.string.validator_password_length).apply {
            // Accepts 6 to 32 characters with at least one letter and one digit, drawn only from
            // letters, digits and the listed symbols. Inside the class, "+-:" is a range from '+'
            // through ':'. Example: "abc123" passes, "abcdef" fails for lack of a digit, and "ab1"
            // fails on length.
            pattern = Pattern.compile("^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d\\|!#$%&/()=?@{}.;,'<>_~`+-:\"*\\[\\]^\\\\]{6,32}\$")
        })
        fieldValidator.validators.add(
            DifferentFromUsernameValidator(
                R.string.validator_username_different_from_pass,
                hostContext,
                user!!.userName
            )
        )
        fieldValidator.validators.add(NoSpaceValidator(hostContext))
        //confirm password
        val validator = ConfirmFieldValidator(passwordLayout!!, confirmPasswordLayout!!)

        // The password rules are registered before the confirm-match check on the same
        // FormValidator.
        validators!!.validators.add(fieldValidator)
        validators!!.validators.add(validator)

        showTitle(getString(R.string.lbl_title_forgot_pass_s3))


    }

    override fun initData() {
        AnalyticsLogger.instance.trackScreenView(hostContext as Activity?, "forgot_password_3")
    }

    fun createResponseListener(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.log(response.toString())
            // The progress dialog opened by showLoading is dismissed first on every response,
            // before parsing.
            dismissProgressDialog()
            try {
                val status = response.optBoolean("status")
                val errorCode = response.optInt("error_code")
                // Success needs both status true and error_code 0. Missing keys read as false and
                // 0, so they count as failure.
                if (status && errorCode == 0) {
                    AnalyticsLogger.instance.trackEventWithValue(
                        "api_reset_pass_mobile",
                        "success",
                        "success",
                        0
                    )
                    // OK in this dialog runs LoginRedirectListener, which finishes this activity
                    // and opens AuthenActivity.
                    DialogUtils.showPositiveDialog(
                        hostContext, getString(R.string.notice), getString(R.string.update_password_successfully), LoginRedirectListener(this))
                } else {
                    val message = response.optString("message")
                    AnalyticsLogger.instance.trackEventWithValue(
                        "api_reset_pass_mobile",
                        "error",
                        SdkUtils.truncateTo100(message)!!,
                        0
                    )
                    Toast.makeText(hostContext, message, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                AnalyticsLogger.instance.trackEventWithValue(
                    "api_reset_pass_mobile",
                    "error",
                    "error",
                    0
                )
                e.printStackTrace()
            }
        }
    }

    override fun onClick(v: View) {
        val id = v.id
        if (id == R.id.btn_close) {
            // Closing also returns RESULT_OK to the caller.
            requireActivity().setResult(Activity.RESULT_OK)
            requireActivity().finish()
        } else if (id == R.id.btn_reset_pw) {

            // Taps count only if at least 1000 ms have passed since the stored timeMillis. For
            // example, taps at 5000 and 5600 ms toast "too fast", while a tap at 6000 proceeds.
            // The stamp is updated before validation, so a failed validation also starts the
            // window.
            if (SystemClock.elapsedRealtime() - timeMillis >= 1000L) {
                timeMillis = SystemClock.elapsedRealtime()
                if (validators!!.validate()) {

                    // Loading is shown before the network check, which is why the offline branch
                    // has to dismiss it again.
                    showLoading("", true)

                    if (SdkUtils.isNetworkConnected(activity)) {
                        // The password is trimmed of leading and trailing characters at or below '
                        // ', meaning spaces and control characters.
                        nwHelper.forgotPasswordByMobileStep3(
                            requestTag,
                            user!!.userName!!,
                            otp!!,
                            lastDigits!!,
                            passwordInput!!.text.toString().trim { it <= ' ' },
                            createResponseListener(),
                            createErrorListener(
                                "api_reset_pass_mobile",
                                hostContext.getString(R.string.maintain_error_message)
                            )
                        )
                    } else {
                        dismissProgressDialog()
                        Toast.makeText(hostContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
                    }
                }

            } else {
                ToastUtils.showToast(hostContext, R.string.message_click_too_fast, hostContext, Toast.LENGTH_SHORT)
            }




        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        parent: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_forgot_pw_3, parent, false)

        passwordLayout = rootView.findViewById(R.id.password_float_label)
        confirmPasswordLayout = rootView.findViewById(R.id.password_confirm_float_label)
        passwordInput = rootView.findViewById(R.id.edt_password)
        closeButton = rootView.findViewById(R.id.btn_close)
        val resetPasswordBtn = rootView.findViewById<Button>(R.id.btn_reset_pw)
        resetPasswordBtn.setOnClickListener(this)
        closeButton!!.setOnClickListener(this)

        // Arguments
        if (getArguments() != null) {
           // Argument keys are read one by one; any key that is absent leaves its field null.
           args = getArguments()
            if (args!!.containsKey("com.valraren.gamesdk.user")) {
                user = args!!.getParcelable("com.valraren.gamesdk.user")
            }
            if (args!!.containsKey("com.valraren.last.digits")) {
                lastDigits = args!!.getString("com.valraren.last.digits")
            }
            if (args!!.containsKey("com.valraren.otp")) {
                otp = args!!.getString("com.valraren.otp")
            }
        }
        return rootView
    }
}
