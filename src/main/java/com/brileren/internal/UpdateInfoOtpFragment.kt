/*
 * Runs the OTP step of an update-info flow. onCreateView copies the update and guardian values
 * from the arguments bundle into sdkManager, shows which phone number the code went to, starts an
 * OtpCountdownTimer and focuses the OTP field. The confirm button checks the code's length and
 * sends it to nwHelper.authenOtp, using the request id held in sdkManager as its type. A
 * successful check swaps in UpdateInfoSuccessFragment. The resend link re-sends the update request
 * from values read back out of sdkManager, and a successful reply saves a new request_id there,
 * which the next OTP check uses.
 */
package com.brileren.internal

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import com.android.volley.Response
import com.google.android.material.textfield.TextInputEditText
import com.valraren.splay.R

import org.json.JSONObject

class UpdateInfoOtpFragment : BaseFragment(), View.OnClickListener {
    lateinit var closeButton: ImageButton
    lateinit var backButton: ImageButton
    lateinit var confirmButton: Button
    lateinit var otpInput: TextInputEditText
    lateinit var sentOtpText: TextView
    lateinit var sentOtpAgainText: TextView
    lateinit var confirmNoticeText: TextView
    lateinit var titleText: TextView
    var userName: String = ""
    var dateTime: String = ""
    var phoneNumber: String = ""
    var guardianDateTime: String = ""
    var guardianPhoneNumber: String = ""

    /**
     * Each bundle key overwrites both the field and the sdkManager value only when present, so
     * missing keys leave earlier stored values in place.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_update_info_s3, container, false)
        closeButton = view.findViewById(R.id.btn_close)
        backButton = view.findViewById(R.id.btn_back)
        confirmButton = view.findViewById(R.id.btn_confirm_info)
        titleText = view.findViewById(R.id.title)
        val title2Text = view.findViewById<TextView>(R.id.title2)
        title2Text.visibility = View.GONE
        titleText.text = getHostContext().getString(R.string.txt_confirm_info)
        otpInput = view.findViewById(R.id.edt_otp1)
        // Account mode 1 hides the close button, which leaves back as the only way out of this
        // screen.
        if (sdkManager!!.getAccountMode() == 1) {
            closeButton.visibility = View.GONE
        }
        confirmButton.setOnClickListener(this)
        backButton.setOnClickListener(this)
        closeButton.setOnClickListener(this)
        sentOtpText = view.findViewById(R.id.tv_sent_otp)
        sentOtpAgainText = view.findViewById(R.id.tv_sent_otp_again)
        confirmNoticeText = view.findViewById(R.id.tv_confirm_notice_end)
        sentOtpText.setOnClickListener(this)
        if (arguments != null) {
            val bundle = requireArguments()
            if (bundle.containsKey("user_name_update")) {
                // The !! throws if a key is present but mapped to null, and the same holds for
                // each key below.
                userName = bundle.getString("user_name_update")!!
                sdkManager!!.setUserNameUpdate(userName)
            }
            if (bundle.containsKey("date_time_update")) {
                dateTime = bundle.getString("date_time_update")!!
                sdkManager!!.setDateTimeUpdate(dateTime)
            }
            if (bundle.containsKey("phone_number_update")) {
                phoneNumber = bundle.getString("phone_number_update")!!
                sdkManager!!.setPhoneNumberUpdate(phoneNumber)
            }
            if (bundle.containsKey("guardian_user_name")) {
                val guardianUserName = bundle.getString("guardian_user_name")!!
                val manager = sdkManager!!
                // Stores the guardian user name passed in, which the resend reads back
                synchronized(manager) {
                    manager.editor!!.putString(
                        "com.valraren.gamesdk.pref.guardian_username",
                        guardianUserName
                    )
                    manager.editor!!.commit()
                }
            }
            if (bundle.containsKey("guardian_date_time")) {
                guardianDateTime = bundle.getString("guardian_date_time")!!
                sdkManager!!.setGuardianDateTime(guardianDateTime)
            }
            if (bundle.containsKey("guardian_phone_number")) {
                guardianPhoneNumber = bundle.getString("guardian_phone_number")!!
                sdkManager!!.setGuardianPhoneNumber(guardianPhoneNumber)
            }

            // The main phone number wins whenever it is non-empty. For example, "" for the main
            // number and "0901" for the guardian puts the guardian's "0901" into the notice.
            if (!TextUtils.isEmpty(sdkManager!!.getPhoneNumber())) {
                confirmNoticeText.text = getString(
                    R.string.confirm_otp_2,
                    sdkManager!!.getPhoneNumber()
                )
            } else {
                confirmNoticeText.text = getString(
                    R.string.confirm_otp_2,
                    sdkManager!!.getGuardianPhoneNumber()
                )
            }
        }
        // The resend link is hidden and the countdown text shown. The timer is given this
        // fragment, so it can act on these views later.
        sentOtpText.visibility = View.GONE
        sentOtpAgainText.visibility = View.VISIBLE
        val phoneTimer = OtpCountdownTimer(this)
        phoneTimer.start()
        otpInput.requestFocus()
        if (otpInput != null) {
            // showSoftInput with flags 0 asks for the keyboard on the field that just took focus.
            val imm =
                requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(otpInput, 0)
        }
        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun initViews() {
        val manager = sdkManager!!
        // Saves this step as the current position of the update-info flow
        synchronized(manager) {
            manager.editor!!.putInt("com.valraren.gamesdk.position_update_info", 3)
            manager.editor!!.commit()
        }
    }

    override fun initData() {}
    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_confirm_info -> {
                // timeMillis is updated only on an accepted tap. With an accepted tap at 5000 ms,
                // a tap at 5600 ms is rejected, and one at 6100 ms is accepted.
                val elapsedRealtime = SystemClock.elapsedRealtime()
                if (elapsedRealtime - timeMillis < 1000)
                {
                    ToastUtils.showToast(
                        getHostContext(), R.string.message_click_too_fast,
                        getHostContext(), Toast.LENGTH_SHORT
                    )
                    return
                }
                timeMillis = SystemClock.elapsedRealtime()

                // The check counts characters, not digits: "1234" and "123456" pass, while "123"
                // or "1234567" show the toast.
                if (otpInput.text.toString().length < 4 || otpInput.text.toString().length > 6) {
                    Toast.makeText(
                        getHostContext(),
                        getString(R.string.must_input_otp),
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }

                callApiCheckOtp(otpInput.text.toString())
            }
            R.id.btn_back ->
                requireFragmentManager().popBackStackImmediate()
            R.id.btn_close -> {
                // The lookup uses this fragment's tag in the parent's child manager, and the !!
                // throws if the tag is missing. The login popup is shown whether or not a parent
                // dialog was found and dismissed.
                val f1 =
                    requireParentFragment().childFragmentManager.findFragmentByTag("FragmentUpdateInfoS3")
                val parentFragment = f1!!.parentFragment
                if (parentFragment != null) {
                    (parentFragment as DialogFragment).dismiss()
                    requireActivity().setResult(Activity.RESULT_OK)
                    requireActivity().finish()
                }

                SdkUtils.showLoginPopup(getHostContext())
            }
            R.id.tv_sent_otp -> {
                // The countdown restarts before the network check, so an offline tap still resets
                // the timer.
                sentOtpText.visibility = View.GONE
                sentOtpAgainText.visibility = View.VISIBLE
                val phoneTimer = OtpCountdownTimer(this)
                phoneTimer.start()

                if (SdkUtils.isNetworkConnected(activity)) {
                    val manager = sdkManager!!
                    // The guardian date-time is read straight from store under the manager's lock.
                    // A missing key gives "" rather than null.
                    val savedGuardianDateTime = synchronized(manager) {
                        manager.store!!.getString("com.valraren.gamesdk.pref.guardian_datetime", "")
                    }!!
                    // Every getter result is forced with !!, so any null stored value throws
                    // before the request is sent.
                    nwHelper.updateInformation(
                        requestTag,
                        sdkManager!!.getUserNameUpdate()!!,
                        sdkManager!!.getPhoneNumber()!!,
                        sdkManager!!.getDateTimeUpdate()!!,
                        sdkManager!!.getGuardianUserName()!!,
                        sdkManager!!.getGuardianPhoneNumber()!!,
                        savedGuardianDateTime,
                        createUpdateInfoListener(),
                        createErrorListener(requestTag, getString(R.string.unknown_error))
                    )
                } else {
                    Toast.makeText(
                        getHostContext(),
                        getString(R.string.network_error_message),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            else -> {
            }
        }
    }

    /**
     * The saved request id is sent as the OTP type. This ties the check to the latest update
     * request whose id was saved. Failures use the "api_register_account" tag with the maintenance
     * message.
     */
    private fun callApiCheckOtp(otp: String) {
        val otpType = sdkManager!!.getRequestId()
        if (SdkUtils.isNetworkConnected(activity)) {
            nwHelper.authenOtp(
                requestTag,
                otp,
                otpType.toString(),
                createOtpListener(),
                createErrorListener("api_register_account", getHostContext().getString(R.string.maintain_error_message))
            )
        } else {
            Toast.makeText(
                getHostContext(),
                getString(R.string.network_error_message),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * The listener forwards each JSON reply to handleOtpCheckResponse for this fragment.
     */
    fun createOtpListener(): Response.Listener<JSONObject> {
        return Response.Listener { jsonObject: JSONObject ->
            handleOtpCheckResponse(
                this@UpdateInfoOtpFragment, jsonObject
            )
        }
    }
    /**
     * Missing fields default through opt*: status to false and error_code to 0. So {"status":true}
     * alone counts as success, while {"error_code":0} alone fails. On failure a missing message
     * shows an empty toast, and exceptions are only logged.
     */
    private  fun handleOtpCheckResponse(fragment: UpdateInfoOtpFragment, response: JSONObject) {
        val tag = fragment.requestTag
        Logger.d(tag, "response =$response")
        fragment.dismissProgressDialog()
        try {
            val status = response.optBoolean("status")
            val errorCode = response.optInt("error_code")

            if (status && errorCode == 0) {
                val updateInfoSuccessFragment = UpdateInfoSuccessFragment()
                val fragTransaction = fragment.requireFragmentManager().beginTransaction()
                // Adding to the back stack lets back return to this OTP screen from the success
                // screen.
                fragTransaction.addToBackStack(null)
                fragTransaction.replace(
                    R.id.frag_dialog_info,
                    updateInfoSuccessFragment,
                    "FragmentUpdateInfoSuccess"
                )
                fragTransaction.commit()
            } else {
                val message = response.optString("message")
                Toast.makeText(fragment.getHostContext(), message, Toast.LENGTH_SHORT).show()
                Logger.d(tag, "message = $message")
            }
        } catch (e: Exception) {
            Logger.e(tag, "onCheckOTPSuccess#Exception: " + e.message)
        }
    }

    /**
     * The listener forwards each JSON reply to handleUpdateInfoResponse for this fragment.
     */
    fun createUpdateInfoListener(): Response.Listener<JSONObject> {
        return Response.Listener { jsonObject: JSONObject ->
            handleUpdateInfoResponse(
                this@UpdateInfoOtpFragment, jsonObject
            )
        }
    }

    /**
     * On success the reply's request_id is saved, and a missing id saves 0 because optInt defaults
     * to 0. A failure is only logged and shows nothing to the user.
     */
    private  fun handleUpdateInfoResponse(fragment: UpdateInfoOtpFragment, response: JSONObject) {
        val tag = fragment.requestTag
        Logger.d(tag, "response =$response")
        fragment.dismissProgressDialog()
        try {
            val status = response.optBoolean("status")
            val errorCode = response.optInt("error_code")
            val requestId = response.optInt("request_id")

            if (status && errorCode == 0) {
                fragment.sdkManager!!.saveRequestId(requestId)
            } else {
                val message = response.optString("message")
                Logger.d(tag, "message = $message")
            }
        } catch (e: Exception) {
            Logger.e(tag, "onRegisterSuccess#Exception: " + e.message)
        }
    }
}
