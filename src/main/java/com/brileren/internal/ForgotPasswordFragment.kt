/*
 * Lets a user start password recovery by entering a username. onCreateView wires the next and
 * close buttons, and initViews attaches a not-empty check to the username field. A next tap that
 * passes the throttle and the validator asks the server for that user's info.
 * createResponseListener then routes by the returned contact fields to ForgotPassStep1Fragment or
 * LinkAccountFragment. Either one replaces the container and is added to the back stack, so back
 * returns here.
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
import android.widget.Toast
import com.android.volley.Response
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.valraren.splay.R
import org.json.JSONObject

class ForgotPasswordFragment : BaseFragment(), View.OnClickListener {

    var usernameField: TextInputEditText? = null
    var usernameLayout: TextInputLayout? = null

    /**
     * Holds one field validator for the username layout; validate() gates the next button.
     */
    var formValidator: FormValidator? = null

    /**
     * Needs onCreateView to have run first, because usernameLayout!! throws while the field is
     * still null.
     */
    override fun initViews() {
        formValidator = FormValidator()
        formValidator!!.addValidator(
            FieldValidator(usernameLayout!!).addValidator(NotEmptyValidator(hostContext))
        )
        showTitle(getString(R.string.lbl_title_forgot_pass))
    }

    override fun initData() {
        // hostContext is cast to Activity; a non-null context of any other type throws
        // ClassCastException here.
        AnalyticsLogger.trackScreenView(hostContext as Activity?, "forgot_password")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_forgot_pw, container, false)
        val nextButton = rootView.findViewById<Button>(R.id.btn_next)
        val closeButton = rootView.findViewById<ImageButton>(R.id.btn_close)
        usernameField = rootView.findViewById(R.id.edt_username)
        usernameLayout = rootView.findViewById(R.id.username_float_label)
        nextButton.setOnClickListener(this)
        closeButton.setOnClickListener(this)
        return rootView
    }

    /**
     * Handles the user-info lookup. If userName is empty, nothing follows beyond closing the
     * dialog. If maskedMobile or maskedEmail is set, ForgotPassStep1Fragment opens with the user. If
     * both are empty, LinkAccountFragment opens.
     */
    fun createResponseListener(): Response.Listener<JSONObject> {
        return Response.Listener<JSONObject> { response ->
            logger!!.log(response.toString())
            // Closed before parsing, so the branches below don't need to close it.
            dismissProgressDialog()
            try {
                val success = response.optBoolean("status")
                val errorCode = response.optInt("error_code")
                // Success needs status true and error_code 0. A missing status reads as false and
                // a missing error_code as 0, so {"status":true} passes while
                // {"status":true,"error_code":5} shows the not-exist toast.
                if (success && errorCode == 0) {
                    AnalyticsLogger.trackCategoryEvent("api_user_info", "success", "success")

                    val user = UserInfoParser.parse(response)!!
                    if (user != null) {
                        if (!TextUtils.isEmpty(user.userName)) {
                            if (!TextUtils.isEmpty(user.maskedMobile) || !TextUtils.isEmpty(user.maskedEmail)) {

                                // Skips the push if a fragment tagged forgot_pw_local is already
                                // present, including a LinkAccountFragment added below under the
                                // same tag.
                                if (requireFragmentManager().findFragmentByTag("forgot_pw_local") == null) {

                                    val fragment = ForgotPassStep1Fragment()
                                    val fragmentTransaction = requireFragmentManager().beginTransaction()
                                    fragmentTransaction.replace(R.id.container, fragment, "forgot_pw_local")
                                    fragmentTransaction.addToBackStack(null)

                                    val bundle = Bundle()
                                    bundle.putParcelable("com.valraren.gamesdk.user", user)
                                    fragment.arguments = bundle

                                    fragmentTransaction.commit()
                                }
                            } else {
                                // Unlike the branch above, this replace runs without checking for
                                // an existing forgot_pw_local fragment.
                                val f = LinkAccountFragment()
                                val transaction = requireFragmentManager().beginTransaction()
                                transaction.replace(R.id.container, f, "forgot_pw_local")
                                transaction.addToBackStack(null)
                                transaction.commit()
                                AnalyticsLogger.trackCategoryEvent("api_user_info", "error", "Tài khoản chưa liên kết thông tin")
                            }
                        }
                    }
                } else {
                    AnalyticsLogger.trackCategoryEvent("api_user_info", "error", "Không tồn tại user")
                    Toast.makeText(hostContext, hostContext.getString(R.string.account_not_exist), Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                AnalyticsLogger.trackCategoryEvent("api_user_info", "error", "error")
                e.printStackTrace()
            }
        }
    }

    override fun onClick(v: View) {
        val id = v.id
        if (id == R.id.btn_close) {
            // Close finishes the host activity with RESULT_OK.
            requireActivity().setResult(Activity.RESULT_OK)
            requireActivity().finish()
        } else if (id == R.id.btn_next) {
            // Taps less than 1000 ms apart are rejected. For example, a tap 600 ms after an
            // accepted one shows a toast and leaves timeMillis unchanged.
            if (SystemClock.elapsedRealtime() - timeMillis >= 1000) {
                // timeMillis is updated before validation, so a tap the validator rejects still
                // starts a new 1000 ms window.
                timeMillis = SystemClock.elapsedRealtime()
                if (formValidator!!.validate()) {
                    // Loading is shown before the connectivity check, so the offline branch has to
                    // dismiss it.
                    showLoading("", true)
                    if (SdkUtils.isNetworkConnected(activity)) {
                        // Errors go to createErrorListener under the api_user_info event, with the
                        // maintenance message.
                        nwHelper.getUserInfoByName(
                            tag,
                            usernameField!!.text.toString(),
                            createResponseListener(),
                            createErrorListener("api_user_info", hostContext.getString(R.string.maintain_error_message))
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
}
