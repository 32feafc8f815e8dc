/*
 * Collects a six-digit one-time code and submits it to delete the user's account by mobile number.
 * Typing goes into the single full-length field otpFullField. Its TextWatcher copies each digit
 * into six display boxes and moves a focus highlight. Focusing any box sends input back to the
 * full field, and the backspace key on the full field is intercepted to trim the last character.
 * onCreateView must bind every view before loadArguments and the listeners run, since both read
 * the lateinit fields.
 */
package com.brileren.internal

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import com.android.volley.Response
import com.google.android.material.textfield.TextInputEditText
import com.valraren.splay.R
import org.json.JSONObject

class OtpConfirmFragment : BaseFragment(), View.OnClickListener, TextWatcher,
    View.OnFocusChangeListener, View.OnKeyListener {
    /**
     * Display boxes, one per digit; onFocusChange routes typing away from them, so their text is
     * set by onTextChanged and onKey.
     */
    lateinit var otpField1: TextInputEditText
    lateinit var otpField2: TextInputEditText
    lateinit var otpField3: TextInputEditText
    lateinit var otpField4: TextInputEditText
    lateinit var otpField5: TextInputEditText
    lateinit var otpField6: TextInputEditText
    lateinit var otpFullField: TextInputEditText
    lateinit var noticeText: TextView

    /**
     * Read from the arguments by loadArguments; it is dereferenced with !! there and by the
     * send-SMS button, so the argument is required.
     */
    var user: UserInfo? = null

    /**
     * Passed with !! to deleteByMobile, so a missing argument fails only when Next is tapped.
     */
    var lastDigits: String? = null

    lateinit var sendSmsButton: Button

    override fun beforeTextChanged(
        s: CharSequence, start: Int, count: Int,
        after: Int
    ) {
        // Keeps the cursor at the end so each keystroke appends rather than inserting mid-code.
        otpFullField.setSelection(otpFullField.text!!.length)
    }

    // Mirrors the hidden full OTP field into the six single-digit boxes
    override fun onTextChanged(
        s: CharSequence, start: Int, before: Int,
        count: Int
    ) {
        // Every box is reset to the normal background first, so only the box chosen below shows
        // the focus drawable.
        setNormalBackground(otpField1)
        setNormalBackground(otpField2)
        setNormalBackground(otpField3)
        setNormalBackground(otpField4)
        setNormalBackground(otpField5)
        setNormalBackground(otpField6)
        // Only the first box needs clearing here, because the length-1 step has already emptied
        // boxes two to six.
        if (s.isEmpty()) {
            otpField1.background = resources.getDrawable(R.drawable.edt_fix_bg_focus)
            otpField1.setText("")
        } else if (s.length == 1) {
            otpField2.background = resources.getDrawable(R.drawable.edt_fix_bg_focus)
            otpField1.setText("" + s[0])
            otpField2.setText("")
            otpField3.setText("")
            otpField4.setText("")
            otpField5.setText("")
            otpField6.setText("")
        } else if (s.length == 2) {
            otpField3.background = resources.getDrawable(R.drawable.edt_fix_bg_focus)
            otpField2.setText("" + s[1])
            otpField3.setText("")
            otpField4.setText("")
            otpField5.setText("")
            otpField6.setText("")
        } else if (s.length == 3) {
            otpField4.background = resources.getDrawable(R.drawable.edt_fix_bg_focus)
            otpField3.setText("" + s[2])
            otpField4.setText("")
            otpField5.setText("")
            otpField6.setText("")
        } else if (s.length == 4) {
            otpField5.background = resources.getDrawable(R.drawable.edt_fix_bg_focus)
            otpField4.setText("" + s[3])
            otpField5.setText("")
            otpField6.setText("")
        } else if (s.length == 5) {
            otpField6.background = resources.getDrawable(R.drawable.edt_fix_bg_focus)
            otpField5.setText("" + s[4])
            otpField6.setText("")
        } else if (s.length == 6) {
            // With all six digits entered no box is highlighted, and the keyboard is hidden.
            setNormalBackground(otpField6)
            otpField6.setText("" + s[5])
            // A pasted or autofilled code arrives at once, so the earlier boxes take their digits too
            listOf(otpField1, otpField2, otpField3, otpField4, otpField5).forEachIndexed { i, box -> box.setText("" + s[i]) }
            val imm = requireActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(otpField6.windowToken, 0)
        }
    }

    override fun afterTextChanged(s: Editable) {
        // Repeats the cursor move after the change, because setText on the boxes can run in
        // between.
        otpFullField.setSelection(otpFullField.text!!.length)
    }

    /**
     * Applies the normal drawable and skips a null field.
     */
    fun setNormalBackground(textField: TextInputEditText?) {
        val drawable = resources.getDrawable(R.drawable.edt_fix_bg_normal)
        if (textField != null && drawable != null) {
            textField.background = drawable
        }
    }

    override fun initViews() {
        showTitle(getString(R.string.lbl_title_remove_user_s3))
    }

    override fun initData() {
        AnalyticsLogger.instance.trackScreenView(hostContext as Activity, "forgot_password_2")
    }

    /**
     * Builds the Volley success callback for the delete request. optBoolean and optInt return
     * false and 0 for missing keys, so a response without "status" counts as a failure. On success
     * it shows the remove-user dialog, whose LogoutClickListener holds this fragment. Otherwise it
     * shows the server message in a notice dialog. A thrown exception is only logged to analytics.
     */
    fun createSuccessListener(): Response.Listener<JSONObject> {
        return Response.Listener { response: JSONObject ->
            logger!!.log(response.toString())
            // The progress dialog is closed before any result dialog opens.
            dismissProgressDialog()
            try {
                val status = response.optBoolean("status")
                val errorCode = response.optInt("error_code")
                if (status && errorCode == 0) {
                    AnalyticsLogger.instance.trackEventWithValue("api_delete_user_by_mobile", "success",
                        "success", 0)
                    AnalyticsLogger.instance.trackGenericEvent(this.hostContext, "vtc_complete_delete_account")
                    getString(R.string.notice)
                    DialogUtils.showRemoveUserDialog(
                        hostContext,
                        response.optString("message"), LogoutClickListener(
                            this
                        )
                    )
                } else {
                    val msg = response.optString("message")
                    AnalyticsLogger.instance.trackEventWithValue(
                        "api_delete_user_by_mobile",
                        "error",
                        SdkUtils.truncateTo100(msg)!!, 0
                    )
                    DialogUtils.showPositiveDialog(
                        hostContext,
                        hostContext.resources.getString(R.string.notice),
                        msg, DialogClickListener()
                    )
                }
            } catch (e: Exception) {
                AnalyticsLogger.instance.trackEventWithValue("api_delete_user_by_mobile", "error",
                    "error", 0)
                e.printStackTrace()
            }
        }
    }

    /**
     * Runs from onCreateView after noticeText and sendSmsButton are bound; each key is read only
     * if present, but user is then required by the !! below.
     */
    private fun loadArguments() {
        if (arguments != null) {
            val bundle = requireArguments()
            if (bundle.containsKey("com.valraren.gamesdk.user")) {
                user = bundle.getParcelable("com.valraren.gamesdk.user")
            }
            if (bundle.containsKey("com.valraren.last.digits")) {
                lastDigits = bundle.getString("com.valraren.last.digits")
            }
            // The masked mobile number is shown in the notice, not the full one.
            noticeText.text = getString(R.string.send_sms_confirm_otp_start, user!!.maskedMobile)

            sendSmsButton.text = "MID OTP " + user!!.userName + " gửi 8030 "

        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_next -> {
                // Example: if the last accepted tap was at 5000 ms, a tap at 5600 ms is rejected
                // (600 < 1000). timeMillis changes only on accepted taps, so rejected taps do not
                // extend the wait.
                if (SystemClock.elapsedRealtime() - timeMillis < 1000) {
                    ToastUtils.showToast(
                        hostContext, R.string.message_click_too_fast, this.hostContext,
                        Toast.LENGTH_SHORT
                    )
                    return
                } else {
                    timeMillis = SystemClock.elapsedRealtime()
                }
                // Validation runs after the throttle, so a too-short code still counts as an
                // accepted tap.
                if (otpFullField.text.toString().length != 6) {
                    Toast.makeText(hostContext, getString(R.string.must_input_otp), Toast.LENGTH_SHORT)
                        .show()
                    return
                }
                // The loading indicator is shown before the network check, so the offline branch
                // must dismiss it.
                showLoading("", true)
                if (SdkUtils.isNetworkConnected(activity)) {
                    // Sends the access token, the six-digit code and lastDigits; failures are
                    // reported under the "api_register_account" tag.
                    nwHelper.deleteByMobile(requestTag, sdkManager!!.accessToken, otpFullField.text.toString(), lastDigits!!, createSuccessListener(),
                        createErrorListener(
                            "api_register_account", hostContext.getString(
                                R.string.maintain_error_message
                            )
                        )
                    )
                } else {
                    dismissProgressDialog()
                    Toast.makeText(hostContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT)
                        .show()
                }
            }
            R.id.btn_close -> {
                // Closing finishes the host activity with RESULT_OK.
                requireActivity().setResult(Activity.RESULT_OK)
                requireActivity().finish()
                return
            }
            R.id.btn_back -> {
                requireActivity().onBackPressed()
                return
            }
            R.id.btn_send_sms -> {
                SdkUtils.sendOtpSms(requireActivity(), user!!.userName)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // All views are looked up before loadArguments and the listener wiring, because both read
        // these lateinit fields.
        val view = inflater.inflate(R.layout.fragment_forgot_pw_2, container, false)
        rootView = view
        otpField1 = view.findViewById(R.id.edt_otp1)
        otpField2 = view.findViewById(R.id.edt_otp2)
        otpField3 = view.findViewById(R.id.edt_otp3)
        otpField4 = view.findViewById(R.id.edt_otp4)
        otpField5 = view.findViewById(R.id.edt_otp5)
        otpField6 = view.findViewById(R.id.edt_otp6)
        otpFullField = view.findViewById(R.id.edt_otp_full)
        noticeText = view.findViewById(R.id.tv_confirm_notice_start)
        sendSmsButton = view.findViewById(R.id.btn_send_sms)

        loadArguments()
        // Only the full field drives the boxes; the boxes themselves have no text watcher.
        otpFullField.addTextChangedListener(this)
        otpField1.onFocusChangeListener = this
        otpField2.onFocusChangeListener = this
        otpField3.onFocusChangeListener = this
        otpField4.onFocusChangeListener = this
        otpField5.onFocusChangeListener = this
        otpField6.onFocusChangeListener = this
        otpField1.setOnKeyListener(this)
        otpField2.setOnKeyListener(this)
        otpField3.setOnKeyListener(this)
        otpField4.setOnKeyListener(this)
        otpField5.setOnKeyListener(this)
        otpField6.setOnKeyListener(this)
        otpFullField.setOnKeyListener(this)
        // Focusing box one triggers onFocusChange, which moves focus to the full field and opens
        // the keyboard.
        otpField1.requestFocus()
        val nextButton = view.findViewById<Button>(R.id.btn_next)
        val backButton = view.findViewById<Button>(R.id.btn_back)
        val closeButton = view.findViewById<ImageButton>(R.id.btn_close)
        nextButton.setOnClickListener(this)
        closeButton.setOnClickListener(this)
        backButton.setOnClickListener(this)
        sendSmsButton.setOnClickListener(this)
        return view
    }

    /**
     * Redirects focus from any display box to the full field, so typing always lands there with
     * the cursor at the end.
     */
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        when (v.id) {
            R.id.edt_otp1, R.id.edt_otp2, R.id.edt_otp3, R.id.edt_otp4, R.id.edt_otp5, R.id.edt_otp6 ->
                if (hasFocus) {
                    otpFullField.setSelection(otpFullField.text!!.length)
                    // requestFocus fails on a non-focusable view, so focusability is set first.
                    otpFullField.isFocusable = true
                    otpFullField.isFocusableInTouchMode = true
                    otpFullField.requestFocus()
                    val mgr = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    mgr.showSoftInput(otpFullField, 0)
                }
        }
    }

    /**
     * Only ACTION_DOWN is handled, so one key press removes one character. Delete is consumed
     * (true) so the default deletion does not also run. All other keys return false and reach the
     * field.
     */
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (v.id) {
                R.id.edt_otp_full -> if (keyCode == KeyEvent.KEYCODE_DEL) { //this is for backspace
                    // At length six, box six is cleared here; the chain below does not match
                    // because the text is still six long.
                    if (otpFullField.text!!.length == 6) {
                        otpField6.setText("")
                    }
                    if (otpFullField.text!!.length == 5) {
                        otpField5.setText("")
                    } else if (otpFullField.text!!.length == 4) {
                        otpField4.setText("")
                    } else if (otpFullField.text!!.length == 3) {
                        otpField3.setText("")
                    } else if (otpFullField.text!!.length == 2) {
                        otpField2.setText("")
                    } else if (otpFullField.text!!.length == 1) {
                        otpField1.setText("")
                    }
                    // Trims the last character. Example: "1234" becomes "123", and onTextChanged
                    // then clears boxes four to six and highlights box four.
                    if (otpFullField.length() > 0) {
                        otpFullField.setText(otpFullField.text!!.subSequence(0, otpFullField.length() - 1))
                    }
                    return true
                }
            }
        }
        return false
    }

    override fun onPause() {
        super.onPause()
    }
}
