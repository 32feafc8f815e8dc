/*
 * Runs the screen where a user types a six-digit SMS code to confirm a mobile account, then logs
 * in with the session the server returns. One text field holds the typed code, and six
 * single-digit boxes only mirror it: the text watcher copies each character into its box, and the
 * key listener handles delete by trimming that field. Arguments supply the user name, password and
 * an optional phone number, and `loadArguments` must run after the views are bound because it
 * writes into them. When no phone number is passed, a mobile registration request is sent at once,
 * and its answer is only recorded for analytics. Pressing confirm sends the code, and a successful
 * reply saves the session, broadcasts it and closes the host activity with `RESULT_OK`.
 */
package com.brileren.internal

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.Html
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

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.volley.Response
import com.facebook.login.LoginManager
import com.google.android.material.textfield.TextInputEditText
import com.valraren.gamesdk.models.SplaySession
import com.valraren.splay.R

import org.json.JSONException
import org.json.JSONObject

/**
 * The fragment is its own click, text, focus and key listener, so each callback below tells its
 * source apart by view id.
 */
class ConfirmMobileFragment : BaseFragment(), View.OnClickListener, TextWatcher,
    View.OnFocusChangeListener, View.OnKeyListener {

    /**
     * These three stay null until `loadArguments` finds the matching bundle keys; the user name
     * and password are then read with `!!` in both network calls.
     */
    private var userName: String? = null
    private var userPassword: String? = null
    private var phoneNumber: String? = null

    /**
     * The six boxes are display only: focus on any of them is moved to `otpFullInput`, which holds
     * the whole code.
     */
    private lateinit var otpDigit1Input: TextInputEditText
    private lateinit var otpDigit2Input: TextInputEditText
    private lateinit var otpDigit3Input: TextInputEditText
    private lateinit var otpDigit4Input: TextInputEditText
    private lateinit var otpDigit5Input: TextInputEditText
    private lateinit var otpDigit6Input: TextInputEditText
    private lateinit var otpFullInput: TextInputEditText
    private lateinit var noticeStartView: TextView
    private lateinit var noticeEndView: TextView
    private lateinit var sendSmsButton: Button

    override fun initViews() {
        showTitle(hostContext.getString(R.string.confirmation))
    }

    /**
     * Unlike `initViews`, this also records a screen view, casting `hostContext` to `Activity` for
     * the analytics call.
     */
    override fun initData() {
        AnalyticsLogger.trackScreenView(
            (hostContext as Activity), "confirm_mobile"
        )
        showTitle(hostContext.getString(R.string.confirmation))
    }

    /**
     * Both listener factories close over this fragment and pass it into a companion handler, which
     * reaches the fragment's views and helpers only through that parameter.
     */
    fun confirmListener(): Response.Listener<JSONObject> {
        return Response.Listener { response -> handleConfirmResponse(this, response) }
    }

    fun registerListener(): Response.Listener<JSONObject> {
        return Response.Listener { response -> handleRegisterResponse(this, response) }
    }

    companion object {
        /**
         * Success needs both `status` true and `error_code` 0. If either key is missing,
         * `getBoolean` or `getInt` throws, the catch below takes it, and no dialog is shown.
         * `optInt` gives 0 when `first_login` is absent, so such a reply is recorded as a login,
         * not a registration.
         */
        private fun handleConfirmResponse(
            fragment: ConfirmMobileFragment,
            response: JSONObject
        ) {
            fragment.logger!!.log(response.toString())
            fragment.dismissProgressDialog()
            try {
                val status = response.getBoolean("status")
                val errorCode = response.getInt("error_code")
                val firstLogin = response.optInt("first_login")
                // This Facebook logout runs after both required keys have been read, whatever the
                // result.
                LoginManager.getInstance().logOut()
                if (status && errorCode == 0) {
                    AnalyticsLogger.trackCategoryEvent(
                        "api_confirm_mobile", "success",
                        "success"
                    )
                    // If `parseSession` returns null, `!!` throws into the catch, so the session
                    // is not saved, the broadcast is not sent and the activity stays open.
                    val session = SplaySession.parseSession(response)!!
                    fragment.sdkManager!!.saveSession(session)
                    // A `first_login` of 0 counts as a returning login. Any other value, for
                    // example 1, is recorded as a registration, and the user id is set for
                    // analytics.
                    if (firstLogin == 0) {
                        AnalyticsLogger.trackLogin("splay_mobile")
                    } else {
                        AnalyticsLogger.trackRegistration(
                            firstLogin,
                            "splay_mobile"
                        )
                        AnalyticsLogger.setUserAndRegistrationSource(
                            "splay_mobile",
                            session.userId
                        )
                    }
                    // Listeners for "com.brileren.login.success" receive the session under the key
                    // "com.valraren.gamesdk.user".
                    val loginIntent = Intent("com.brileren.login.success")
                    val bundle = Bundle()
                    bundle.putParcelable("com.valraren.gamesdk.user", session)
                    loginIntent.putExtras(bundle)
                    LocalBroadcastManager.getInstance(fragment.hostContext)
                        .sendBroadcast(loginIntent)
                    SdkUtils.onLoginSuccess(fragment.hostContext, session.userName)
                    // If the activity is already finishing, setting the result and calling finish
                    // again is skipped.
                    if ((fragment.hostContext as Activity).isFinishing) {
                        return
                    }
                    fragment.requireActivity().setResult(Activity.RESULT_OK)
                    (fragment.hostContext as Activity).finish()
                } else {
                    // `optString` returns an empty string when `message` is missing, so the error
                    // dialog can show an empty body.
                    val message = response.optString("message")
                    AnalyticsLogger.trackCategoryEvent(
                        "api_confirm_mobile",
                        "error", "error: $message"
                    )
                    DialogUtils.showPositiveDialog(
                        fragment.hostContext,
                        fragment.hostContext.resources.getString(R.string.title_login_err),
                        message,
                        DialogClickListener()
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * The registration reply only feeds analytics. Apart from dismissing the progress dialog,
         * it changes nothing on screen, and the user still confirms with the SMS code. Only
         * `JSONException` is caught here, while the confirm handler catches every `Exception`.
         */
        private fun handleRegisterResponse(
            fragment: ConfirmMobileFragment,
            response: JSONObject
        ) {
            fragment.logger!!.log(response.toString())
            fragment.dismissProgressDialog()
            try {
                val status = response.getBoolean("status")
                val errorCode = response.getInt("error_code")
                if (status && errorCode == 0) {
                    AnalyticsLogger.trackEventWithValue(
                        "api_register_mobile", "success",
                        "success", 0
                    )
                } else if (errorCode == -701) {
                    AnalyticsLogger.trackEventWithValue(
                        "api_register_mobile", "error",
                        "error: -701", 0
                    )
                } else {
                    // Other failures log the server message after it is passed through
                    // `SdkUtils.truncateTo100`.
                    val message = response.optString("message")
                    AnalyticsLogger.trackEventWithValue(
                        "api_register_mobile", "error",
                        SdkUtils.truncateTo100(message).toString(), 0
                    )
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }


    }

    /**
     * Does nothing when the fragment has no arguments. It writes to `noticeStartView`,
     * `noticeEndView` and `sendSmsButton`, so it must run after `onCreateView` has bound them.
     */
    fun loadArguments() {
        if (arguments != null) {
            val bundle = requireArguments()
            if (bundle.containsKey("com.valraren.gamesdk.user_name")) {
                userName = bundle.getString("com.valraren.gamesdk.user_name")
            }
            if (bundle.containsKey("com.valraren.gamesdk.user_pw")) {
                userPassword = bundle.getString("com.valraren.gamesdk.user_pw")
            }
            // The user name is wrapped in `<b>` tags and parsed by `Html.fromHtml`, so it shows in
            // bold inside the localized notice. A null name is printed as the text "null".
            val noticeStart = hostContext.getString(R.string.send_sms_confirm_otp_start, "<b>${userName}</b>")
            noticeStartView.text = Html.fromHtml(noticeStart)

            // The send-SMS button label is built from the user name, so the text the user sends
            // matches the account being confirmed.
            sendSmsButton.text = "MID OTP $userName g\u1eedi 8030 "

            val noticeEnd = hostContext.getString(R.string.send_sms_confirm_otp_end)
            noticeEndView.text = noticeEnd

            // A phone number in the arguments means registration has already happened. Without
            // one, registration is requested now, and the confirm call later sends an empty phone
            // string through `orEmpty()`.
            if (bundle.containsKey("com.valraren.gamesdk.user_phone.cpp")) {
                phoneNumber = bundle.getString("com.valraren.gamesdk.user_phone.cpp")
            } else {
                nwHelper.registerByMobile(
                    requestTag, userName!!, userPassword!!,
                    registerListener(),
                    (createErrorListener("api_register_mobile", ""))
                )
            }
        }
    }

    /**
     * Every exception inside this handler is swallowed, so a failed `!!` or a failed network setup
     * leaves the screen as it was, without a message.
     */
    override fun onClick(v: View) {
        try {
            val id = v.id
            if (id == R.id.btn_confirm) {
                // Confirm taps closer together than 1000 ms are refused. For example, a tap at
                // 5000 ms after a tap at 4400 ms gives 600 < 1000, so a toast is shown.
                // `timeMillis` is updated only when a tap gets through, so refused taps do not
                // push the window forward.
                if (SystemClock.elapsedRealtime() - timeMillis < 1000) {
                    val message = hostContext.getString(R.string.message_click_too_fast)
                    Toast.makeText(hostContext, message, Toast.LENGTH_SHORT).show()
                    return
                }
                timeMillis = SystemClock.elapsedRealtime()

                val otp = otpFullInput.text.toString()
                // kiểm tra nếu otp < 6 kỹ tự sẽ k xử lý
                if (otp.length != 6) {
                    Toast.makeText(
                        hostContext,
                        hostContext.getString(R.string.must_input_otp),
                        Toast.LENGTH_SHORT
                    ).show()

                    return;
                }

                // Loading is shown before the connectivity check, so the no-network branch must
                // dismiss it again.
                showLoading("", true)
                if (!SdkUtils.isNetworkConnected(activity)) {
                    dismissProgressDialog()
                    Toast.makeText(
                        hostContext,
                        hostContext.getString(R.string.network_error_message),
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                nwHelper.registerMobileActive(
                    requestTag, userName!!, userPassword!!,
                    phoneNumber.orEmpty(), otpFullInput.text.toString(),
                    confirmListener(),
                    createErrorListener(
                        "api_confirm_mobile",
                        hostContext.getString(R.string.maintain_error_message)
                    )
                )
            } else if (id == R.id.btn_close) {
                // Closing also reports `RESULT_OK`, so the caller gets the same result code as
                // after a confirmed login.
                requireActivity().setResult(Activity.RESULT_OK)
                requireActivity().finish()
            }else if (id == R.id.btn_send_sms) {
                SdkUtils.sendOtpSms(requireActivity(),userName)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Every view must be bound before `loadArguments` runs. The text watcher goes only on
     * `otpFullInput`, focus listeners only on the digit boxes, and key listeners on all seven
     * fields, though `onKey` acts only for the full field.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_confirm_mobile, container, false)
        otpDigit1Input = root.findViewById<TextInputEditText>(R.id.edt_otp1)
        otpDigit2Input = root.findViewById<TextInputEditText>(R.id.edt_otp2)
        otpDigit3Input = root.findViewById<TextInputEditText>(R.id.edt_otp3)
        otpDigit4Input = root.findViewById<TextInputEditText>(R.id.edt_otp4)
        otpDigit5Input = root.findViewById<TextInputEditText>(R.id.edt_otp5)
        otpDigit6Input = root.findViewById<TextInputEditText>(R.id.edt_otp6)
        otpFullInput = root.findViewById<TextInputEditText>(R.id.edt_otp_full)
        noticeStartView = root.findViewById<TextView>(R.id.tv_confirm_notice_start)
        noticeEndView = root.findViewById<TextView>(R.id.tv_confirm_notice_end)
        sendSmsButton = root.findViewById<Button>(R.id.btn_send_sms);
        loadArguments()
        otpFullInput.addTextChangedListener(this)
        otpDigit1Input.onFocusChangeListener = this
        otpDigit2Input.onFocusChangeListener = this
        otpDigit3Input.onFocusChangeListener = this
        otpDigit4Input.onFocusChangeListener = this
        otpDigit5Input.onFocusChangeListener = this
        otpDigit6Input.onFocusChangeListener = this
        otpDigit1Input.setOnKeyListener(this)
        otpDigit2Input.setOnKeyListener(this)
        otpDigit3Input.setOnKeyListener(this)
        otpDigit4Input.setOnKeyListener(this)
        otpDigit5Input.setOnKeyListener(this)
        otpDigit6Input.setOnKeyListener(this)
        otpFullInput.setOnKeyListener(this)
        otpDigit1Input.requestFocus()

        val confirmButton = root.findViewById<Button>(R.id.btn_confirm)
        val closeButton = root.findViewById<ImageButton>(R.id.btn_close)
        confirmButton.setOnClickListener(this)
        closeButton.setOnClickListener(this)
        sendSmsButton.setOnClickListener(this)
        return root
    }

    /**
     * Any digit box that gains focus hands focus to `otpFullInput` and opens the soft keyboard on
     * it, so typing always reaches the field that holds the whole code.
     */
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        val viewId = v.id
        if ((viewId == R.id.edt_otp1 || viewId == R.id.edt_otp2 || viewId == R.id.edt_otp3 ||
                    viewId == R.id.edt_otp4 || viewId == R.id.edt_otp5 || viewId == R.id.edt_otp6) && hasFocus
        ) {
            // The full field is made focusable first, so the `requestFocus` call below can
            // succeed.
            otpFullInput.isFocusable = true
            otpFullInput.isFocusableInTouchMode = true
            otpFullInput.requestFocus()
            val imm: InputMethodManager =
                requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(otpFullInput, 0)
        }
    }

    /**
     * Only key-down events on `otpFullInput` are handled, and any other key or view returns false
     * so normal handling goes on.
     */
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN && v.id == R.id.edt_otp_full) {
            // Delete clears the box at the current length and drops the last character itself.
            // Returning true stops the field's own delete from removing a second character. For
            // example, with "1234" box 4 is cleared and the text becomes "123", which
            // `onTextChanged` then shows with box 4 highlighted.
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                // With six characters, box 6 is cleared here. The else-if chain below matches none
                // of its cases, and the trim still runs.
                if (otpFullInput.text!!.length == 6) {
                    otpDigit6Input.setText("")
                }
                if (otpFullInput.text!!.length == 5) {
                    otpDigit5Input.setText("")
                } else if (otpFullInput.text!!.length == 4) {
                    otpDigit4Input.setText("")
                } else if (otpFullInput.text!!.length == 3) {
                    otpDigit3Input.setText("")
                } else if (otpFullInput.text!!.length == 2) {
                    otpDigit2Input.setText("")
                } else if (otpFullInput.text!!.length == 1) {
                    otpDigit1Input.setText("")
                }
                // On an empty field, delete changes nothing but is still consumed.
                if (otpFullInput.length() > 0) {
                    otpFullInput.setText(
                        otpFullInput.text!!
                            .subSequence(0, otpFullInput.length() - 1)
                    )
                }
                return true
            }
        }
        return false
    }

    /**
     * Both empty methods are required by `TextWatcher`; the box updates are done in
     * `onTextChanged`.
     */
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun afterTextChanged(s: Editable) {
    }

    /**
     * All boxes go back to the normal background, then the box at index s.length - 1 receives its
     * character and later boxes are cleared. For "12", box 2 shows '2', box 3 is highlighted and
     * boxes 3 to 6 are emptied. Earlier boxes keep the text from earlier calls, but a whole code
     * fills all six.
     */
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // Resetting every box first leaves exactly one highlighted box after each change, or none
        // once all six digits are in.
        resetBoxBackground(otpDigit1Input)
        resetBoxBackground(otpDigit2Input)
        resetBoxBackground(otpDigit3Input)
        resetBoxBackground(otpDigit4Input)
        resetBoxBackground(otpDigit5Input)
        resetBoxBackground(otpDigit6Input)
        // An empty code highlights and clears only box 1. The other boxes were already cleared
        // when the text first went below their positions.
        if (s.length == 0) {
            otpDigit1Input
                .setBackground(
                    hostContext.resources
                        .getDrawable(R.drawable.edt_fix_bg_focus)
                )
            otpDigit1Input.setText("")
        } else if (s.length == 1) {
            otpDigit2Input
                .setBackground(
                    hostContext.resources
                        .getDrawable(R.drawable.edt_fix_bg_focus)
                )
            otpDigit1Input.setText("" + s[0])
            otpDigit2Input.setText("")
            otpDigit3Input.setText("")
            otpDigit4Input.setText("")
            otpDigit5Input.setText("")
            otpDigit6Input.setText("")
        } else if (s.length == 2) {
            otpDigit3Input
                .setBackground(
                    hostContext.resources
                        .getDrawable(R.drawable.edt_fix_bg_focus)
                )
            otpDigit2Input.setText("" + s[1])
            otpDigit3Input.setText("")
            otpDigit4Input.setText("")
            otpDigit5Input.setText("")
            otpDigit6Input.setText("")
        } else if (s.length == 3) {
            otpDigit4Input
                .setBackground(
                    hostContext.resources
                        .getDrawable(R.drawable.edt_fix_bg_focus)
                )
            otpDigit3Input.setText("" + s[2])
            otpDigit4Input.setText("")
            otpDigit5Input.setText("")
            otpDigit6Input.setText("")
        } else if (s.length == 4) {
            otpDigit5Input
                .setBackground(
                    hostContext.resources
                        .getDrawable(R.drawable.edt_fix_bg_focus)
                )
            otpDigit4Input.setText("" + s[3])
            otpDigit5Input.setText("")
            otpDigit6Input.setText("")
        } else if (s.length == 5) {
            otpDigit6Input.setBackground(hostContext.resources.getDrawable(R.drawable.edt_fix_bg_focus))
            otpDigit5Input.setText("" + s[4])
            otpDigit6Input.setText("")
        } else if (s.length == 6) {
            resetBoxBackground(otpDigit5Input)
            otpDigit6Input.setText("" + s[5])
            // A pasted or autofilled code arrives at once, so the earlier boxes take their digits too
            listOf(otpDigit1Input, otpDigit2Input, otpDigit3Input, otpDigit4Input, otpDigit5Input).forEachIndexed { i, box -> box.setText("" + s[i]) }
            // Once six digits are in, the keyboard is closed, so the confirm button is not
            // covered.
            val inputManager = requireActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(otpDigit6Input.windowToken, 0)
        }
    }

    /**
     * The normal background is set only when both the box and the drawable are non-null; otherwise
     * the box keeps its current background.
     */
    fun resetBoxBackground(edt: TextInputEditText?) {
        val drawable = hostContext.resources
            .getDrawable(R.drawable.edt_fix_bg_normal)
        if ((edt != null && drawable != null)) {
            edt.setBackground(drawable)
        }
    }
}
