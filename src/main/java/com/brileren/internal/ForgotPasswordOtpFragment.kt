/*
 * Collects a six-character one-time code for the second step of password recovery, sends it for
 * checking, and on success opens the next step. The user types into a single full-code field, and
 * the six single-digit boxes only mirror it. Focus on any box is sent to the full field.
 * onTextChanged copies each character into its box and highlights the box that takes the next one,
 * and onKey handles delete on the full field by clearing the last box and trimming one character.
 * The next button sends the user name, the code and lastDigits through nwHelper, and
 * handleVerifyOtpResponse then either opens ForgotPasswordStep3Fragment with those values or shows
 * the server's message.
 */
package com.brileren.internal

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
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

import androidx.fragment.app.Fragment

import com.android.volley.Response
import com.google.android.material.textfield.TextInputEditText
import com.valraren.splay.R

import org.json.JSONObject

/**
 * The class is its own click, text, focus and key listener, so each callback switches on the view
 * id to tell its sources apart.
 */
class ForgotPasswordOtpFragment : BaseFragment(), View.OnClickListener, TextWatcher, View.OnFocusChangeListener, View.OnKeyListener {

    /**
     * The six boxes each show one character of otpFullField; only onTextChanged and onKey write
     * them, and submission never reads them.
     */
    var otpDigit1: TextInputEditText? = null
    var otpDigit2: TextInputEditText? = null
    var otpDigit3: TextInputEditText? = null
    var otpDigit4: TextInputEditText? = null
    var otpDigit5: TextInputEditText? = null
    var otpDigit6: TextInputEditText? = null
    /**
     * Its text is the code that is checked, submitted and passed to the next step, and its length
     * decides which box is filled.
     */
    var otpFullField: TextInputEditText? = null
    var confirmNotice: TextView? = null
    /**
     * Read from the arguments under the user key; later code dereferences it with !!, so the
     * arguments must carry it.
     */
    var userInfo: UserInfo? = null
    /**
     * Passed through unchanged, both to the verification request and to the next step's arguments.
     */
    var lastDigits: String? = null
    var sendSmsButton: Button? = null

    /**
     * afterTextChanged and beforeTextChanged both keep the cursor at the end, so each typed
     * character is appended and the per-length mapping in onTextChanged lines up with the box
     * positions.
     */
    override fun afterTextChanged(s: Editable) {
        otpFullField!!.setSelection(otpFullField!!.text!!.length)
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        otpFullField!!.setSelection(otpFullField!!.text!!.length)
    }

    override fun initViews() {
        showTitle(getString(R.string.lbl_title_forgot_pass_s2))
    }

    override fun initData() {
        AnalyticsLogger.getInstance()
            .trackScreenView(hostContext as Activity, "forgot_password_2")
    }

    /**
     * Wraps the static response handler in a Volley listener that captures this fragment, so the
     * handler can read its fields.
     */
    fun createVerifyListener(): Response.Listener<JSONObject> {
        return Response.Listener { response -> handleVerifyOtpResponse(this, response) }
    }

    /**
     * When the arguments are null nothing runs and both labels keep their layout text. When they
     * are present, userInfo must be set, because maskedMobile and userName are read with !!.
     */
    fun populateFromArguments() {
        val args = arguments
        if (args != null) {
            if (args.containsKey("com.valraren.gamesdk.user")) {
                userInfo = args.getParcelable("com.valraren.gamesdk.user")
            }
            if (args.containsKey("com.valraren.last.digits")) {
                lastDigits = args.getString("com.valraren.last.digits")
            }
            confirmNotice!!.text =
                getString(R.string.send_sms_confirm_otp_start, userInfo!!.maskedMobile)
            sendSmsButton!!.text =
                "MID OTP " + userInfo!!.userName + " gửi 8030 "
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_next -> {
                // A press within 1000 ms of the last accepted press is rejected, and timeMillis is
                // only updated once a press passes. With taps at 0, 400 and 900 ms, only the first
                // sends; a further tap at 1100 ms passes again.
                if (SystemClock.elapsedRealtime() - timeMillis < 1000L) {
                    ToastUtils.showToast(
                        hostContext,
                        R.string.message_click_too_fast,
                        hostContext,
                        Toast.LENGTH_SHORT
                    )
                    return
                }
                timeMillis = SystemClock.elapsedRealtime()
                // Only the length is checked, so any six characters are sent. Shorter input shows
                // a prompt and makes no request.
                if (otpFullField!!.text.toString().length == 6) {
                    // The loading indicator is shown before the connectivity check, which is why
                    // the offline branch has to dismiss it.
                    showLoading("", true)
                    if (SdkUtils.isNetworkConnected(activity)) {
                        // On a reply, createVerifyListener hands the JSON to
                        // handleVerifyOtpResponse, which dismisses the loading indicator itself.
                        nwHelper.forgotPasswordByMobileStep2(
                            tag,
                            userInfo!!.userName!!,
                            otpFullField!!.text.toString(),
                            lastDigits!!,
                            createVerifyListener(),
                            createErrorListener(
                                "api_register_account",
                                hostContext.getString(R.string.maintain_error_message)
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
                } else {
                    Toast.makeText(
                        hostContext,
                        getString(R.string.must_input_otp),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            R.id.btn_close -> {
                // Close ends the whole hosting activity with RESULT_OK rather than popping this
                // step.
                requireActivity().setResult(Activity.RESULT_OK)
                requireActivity().finish()
            }
            R.id.btn_back -> requireActivity().onBackPressed()
            R.id.btn_send_sms -> {
                // Sends an SMS through SdkUtils using the user name; this does not submit the
                // code.
                SdkUtils.sendOtpSms(requireActivity(), userInfo!!.userName)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_forgot_pw_2, container, false)
        otpDigit1 = rootView.findViewById(R.id.edt_otp1)
        otpDigit2 = rootView.findViewById(R.id.edt_otp2)
        otpDigit3 = rootView.findViewById(R.id.edt_otp3)
        otpDigit4 = rootView.findViewById(R.id.edt_otp4)
        otpDigit5 = rootView.findViewById(R.id.edt_otp5)
        otpDigit6 = rootView.findViewById(R.id.edt_otp6)
        otpFullField = rootView.findViewById(R.id.edt_otp_full)
        confirmNotice = rootView.findViewById(R.id.tv_confirm_notice_start)
        sendSmsButton = rootView.findViewById(R.id.btn_send_sms)
        // Must run after confirmNotice and sendSmsButton are found, since it writes to both.
        populateFromArguments()
        // The watcher is added after the arguments are read, so only user typing reaches
        // onTextChanged.
        otpFullField!!.addTextChangedListener(this)
        otpDigit1!!.onFocusChangeListener = this
        otpDigit2!!.onFocusChangeListener = this
        otpDigit3!!.onFocusChangeListener = this
        otpDigit4!!.onFocusChangeListener = this
        otpDigit5!!.onFocusChangeListener = this
        otpDigit6!!.onFocusChangeListener = this
        // The boxes get the key listener too, but onKey returns false for them, so their keys fall
        // through to default handling.
        otpDigit1!!.setOnKeyListener(this)
        otpDigit2!!.setOnKeyListener(this)
        otpDigit3!!.setOnKeyListener(this)
        otpDigit4!!.setOnKeyListener(this)
        otpDigit5!!.setOnKeyListener(this)
        otpDigit6!!.setOnKeyListener(this)
        otpFullField!!.setOnKeyListener(this)
        // The focus listeners are already attached, so this request is redirected at once to the
        // full field and raises the keyboard.
        otpDigit1!!.requestFocus()
        val next = rootView.findViewById<Button>(R.id.btn_next)
        val back = rootView.findViewById<Button>(R.id.btn_back)
        val close = rootView.findViewById<ImageButton>(R.id.btn_close)
        next.setOnClickListener(this)
        close.setOnClickListener(this)
        back.setOnClickListener(this)
        sendSmsButton!!.setOnClickListener(this)
        return rootView
    }

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        when (v.id) {
            // Focus on any digit box is redirected to the full OTP field
            R.id.edt_otp1, R.id.edt_otp2, R.id.edt_otp3, R.id.edt_otp4, R.id.edt_otp5, R.id.edt_otp6 -> if (hasFocus) {
                // The cursor is moved to the end before focus moves, so the next character is
                // appended.
                otpFullField!!.setSelection(otpFullField!!.text!!.length)
                if (otpFullField != null) {
                    otpFullField!!.isFocusable = true
                    otpFullField!!.isFocusableInTouchMode = true
                    otpFullField!!.requestFocus()
                }
                if (otpFullField != null) {
                    val imm: InputMethodManager =
                        activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(otpFullField, 0)
                }
            }
        }
    }

    /**
     * Only the ACTION_DOWN of delete on the full field is consumed; every other key and view
     * returns false. Returning true suppresses the default delete, so exactly one character is
     * removed. For example, with text "1234", box 4 is cleared and the text is set to "123". That
     * triggers onTextChanged with length 3, which rewrites box 3 and clears boxes 4 to 6.
     */
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_DEL -> {
                if (event.action != KeyEvent.ACTION_DOWN) {
                    return false
                }
                return if (v.id == R.id.edt_otp_full) {
                    if (otpFullField!!.text!!.length == 6) {
                        otpDigit6!!.setText("")
                    } else if (otpFullField!!.text!!.length == 5) {
                        otpDigit5!!.setText("")
                    } else if (otpFullField!!.text!!.length == 4) {
                        otpDigit4!!.setText("")
                    } else if (otpFullField!!.text!!.length == 3) {
                        otpDigit3!!.setText("")
                    } else if (otpFullField!!.text!!.length == 2) {
                        otpDigit2!!.setText("")
                    } else if (otpFullField!!.text!!.length == 1) {
                        otpDigit1!!.setText("")
                    }
                    // With empty text nothing is trimmed, but the key is still consumed.
                    if (otpFullField!!.text!!.length > 0) {
                        otpFullField!!.setText(
                            otpFullField!!.text!!.subSequence(
                                0,
                                otpFullField!!.text!!.length - 1
                            )
                        )
                    }
                    true
                } else {
                    false
                }
            }
            else -> false
        }
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Every call first resets all six backgrounds. It then, by length, writes the newest character
     * into its box, clears the later boxes and highlights the box that takes the next character.
     * For example, text "12" puts '2' in box 2, clears boxes 3 to 6 and highlights box 3. A length
     * above six matches no branch, so the boxes keep their contents.
     */
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        setNormalBackground(otpDigit1)
        setNormalBackground(otpDigit2)
        setNormalBackground(otpDigit3)
        setNormalBackground(otpDigit4)
        setNormalBackground(otpDigit5)
        setNormalBackground(otpDigit6)
        // Empty text leaves box 1 highlighted and cleared, ready for the first character.
        if (s.isEmpty()) {
            if (otpDigit1 != null) {
                val background: Drawable? =
                    resources.getDrawable(R.drawable.edt_fix_bg_focus)
                if (otpDigit1 != null && background != null) {
                    otpDigit1!!.background = background
                }
            }
            otpDigit1!!.setText("")
        } else if (s.length == 1) {
            if (otpDigit2 != null) {
                val background: Drawable? =
                    resources.getDrawable(R.drawable.edt_fix_bg_focus)
                if (background != null) {
                    otpDigit2!!.background =
                        background
                }
            }
            // Text taken from s by index is wrapped as a string because setText is given one
            // character at a time.
            otpDigit1!!.setText("" + s[0])
            otpDigit2!!.setText("")
            otpDigit3!!.setText("")
            otpDigit4!!.setText("")
            otpDigit5!!.setText("")
            otpDigit6!!.setText("")
        } else if (s.length == 2) {
            if (otpDigit3 != null) {
                val background: Drawable? =
                    resources.getDrawable(R.drawable.edt_fix_bg_focus)
                if (otpDigit3 != null && background != null) {
                    otpDigit3!!.setBackground(background)
                }
            }
            otpDigit2!!.setText("" + s[1])
            otpDigit3!!.setText("")
            otpDigit4!!.setText("")
            otpDigit5!!.setText("")
            otpDigit6!!.setText("")
        } else if (s.length == 3) {
            if (otpDigit4 != null) {
                val background: Drawable? =
                    resources.getDrawable(R.drawable.edt_fix_bg_focus)
                if (otpDigit4 != null && background != null) {
                    otpDigit4!!.background = background
                }
            }
            otpDigit3!!.setText("" + s[2])
            otpDigit4!!.setText("")
            otpDigit5!!.setText("")
            otpDigit6!!.setText("")
        } else if (s.length == 4) {
            if (otpDigit5 != null) {
                val background: Drawable? =
                    resources.getDrawable(R.drawable.edt_fix_bg_focus)
                if (otpDigit5 != null && background != null) {
                    otpDigit5!!.background = background
                }
            }
            otpDigit4!!.setText("" + s[3])
            otpDigit5!!.setText("")
            otpDigit6!!.setText("")
        } else if (s.length == 5) {
            // At five characters box 6, which takes the next digit, is highlighted.
            otpDigit6!!.background = resources.getDrawable(R.drawable.edt_fix_bg_focus)
            otpDigit5!!.setText("" + s[4])
            otpDigit6!!.setText("")
        } else if (s.length == 6) {
            // At six characters no box follows, so box 6 is shown as normal and the keyboard is
            // hidden.
            setNormalBackground(otpDigit6)
            otpDigit6!!.setText("" + s[5])
            // A pasted or autofilled code arrives at once, so the earlier boxes take their digits too
            listOf(otpDigit1, otpDigit2, otpDigit3, otpDigit4, otpDigit5).forEachIndexed { i, box -> box!!.setText("" + s[i]) }
            if (otpDigit6 != null) {
                val imm: InputMethodManager =
                    activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(otpDigit6!!.windowToken, 0)
            }
        }
    }

    /**
     * Loads the normal drawable on every call and skips a null box or a missing drawable.
     */
    fun setNormalBackground(textInputEditText: TextInputEditText?) {
        val drawable: Drawable? = resources.getDrawable(R.drawable.edt_fix_bg_normal)
        if (textInputEditText != null && drawable != null) {
            textInputEditText.background = drawable
        }
    }

    companion object {
        @JvmStatic
        fun handleVerifyOtpResponse(fragment: ForgotPasswordOtpFragment, response: JSONObject) {
            fragment.logger!!.log(response.toString())
            fragment.dismissProgressDialog()
            try {
                val status = response.optBoolean("status")
                val errorCode = response.optInt("error_code")
                if (status && errorCode == 0) {
                    AnalyticsLogger.getInstance().trackEventWithValue(
                        "api_verify_otp",
                        "success",
                        "success",
                        0
                    )
                    // The next step gets the server message, the user info, lastDigits and the
                    // entered code. addToBackStack lets back return to this screen.
                    val nextFragment: Fragment = ForgotPasswordStep3Fragment()
                    val fm = fragment.activity!!.supportFragmentManager
                    val trans = fm.beginTransaction()
                    val bundle = Bundle()
                    bundle.putString("message", response.optString("message"))
                    bundle.putParcelable("com.valraren.gamesdk.user", fragment.userInfo)
                    bundle.putString("com.valraren.last.digits", fragment.lastDigits)
                    bundle.putString("com.valraren.otp", fragment.otpFullField!!.text.toString())
                    nextFragment.arguments = bundle
                    trans.replace(R.id.container, nextFragment)
                    trans.addToBackStack(null)
                    trans.commit()
                } else {
                    // On failure the server message is shown in a dialog and sent to analytics cut
                    // down by SdkUtils.truncateTo100.
                    val msg = response.optString("message")
                    AnalyticsLogger.getInstance().trackEventWithValue(
                        "api_verify_otp",
                        "error",
                        SdkUtils.truncateTo100(msg)!!,
                        0
                    )
                    DialogUtils.showPositiveDialog(
                        fragment.hostContext,
                        fragment.hostContext.resources.getString(R.string.notice),
                        msg,
                        DialogClickListener()
                    )
                }
            } catch (e: Exception) {
                // Any exception raised while building the next step or the dialog is only recorded
                // in analytics and printed. The loading indicator was already dismissed, so the
                // screen stays as it was.
                AnalyticsLogger.getInstance().trackEventWithValue(
                    "api_verify_otp",
                    "error",
                    "error",
                    0
                )
                e.printStackTrace()
            }
        }

    }
}
