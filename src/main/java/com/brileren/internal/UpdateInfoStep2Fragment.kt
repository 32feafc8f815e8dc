/*
 * Second step of a guardian-information form. It collects the guardian's name, birthday and phone
 * number, and validates them together with a terms checkbox. It then sends them, along with the
 * player's username and datetime from the fragment arguments, to the server. initData reads those
 * arguments and records step 2 in preferences. initViews builds the validators from views bound in
 * onCreateView, so it must run after onCreateView. The server response chooses the next screen: a
 * success fragment, the OTP step, or a toast with the error message.
 */
package com.brileren.internal

import android.app.Activity
import android.app.DatePickerDialog
import android.os.Bundle
import android.os.SystemClock
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import com.android.volley.Response
import com.valraren.splay.R

import java.util.Calendar

import org.json.JSONObject

class UpdateInfoStep2Fragment : BaseFragment(), View.OnClickListener {

    private lateinit var nameInput: EditText
    private lateinit var dateInput: EditText
    private lateinit var numberInput: EditText
    private lateinit var confirmButton: Button
    private lateinit var tosCheckBox: CheckBox
    private lateinit var closeButton: ImageButton
    private lateinit var backButton: ImageButton
    private lateinit var accountTitleView: TextView
    /**
     * Built in initViews; consulted only when confirm is pressed.
     */
    private lateinit var formValidator: FormValidator

    /**
     * Changed only by the date picker callback. It stays false until a picked date passes
     * SdkUtils.isValidAge, which blocks confirmation even when every validator passes.
     */
    private var dateValid = false
    private var mArguments: Bundle? = null
    /**
     * Set only from the "player_username" argument. Confirming dereferences it with !!, so a
     * missing argument throws at that point.
     */
    private var username: String? = null
    /**
     * Set only from the "player_datetime" argument and dereferenced with !! on confirm, like
     * username.
     */
    private var datetime: String? = null

    override fun onClick(v: View) {
        val now = SystemClock.elapsedRealtime()
        // Debounces every button on this screen. For example, with the last accepted click at 5000
        // ms, a click at 5800 gives 800 < 1000 and is rejected with a toast. A click at 6100 is
        // accepted and becomes the new reference time.
        if (now - this.timeMillis < 1000) {
            ToastUtils.showToast(getHostContext(), R.string.message_click_too_fast, getHostContext(), Toast.LENGTH_SHORT)
            return
        } else {
            // elapsedRealtime is monotonic, so changing the wall clock cannot defeat the debounce.
            this.timeMillis = SystemClock.elapsedRealtime()
            when (v.id) {
                R.id.btn_confirm -> {
                    if (formValidator.validate()) {
                        var name = nameInput.getText().toString()
                        var date = dateInput.getText().toString()
                        var number = numberInput.getText().toString()
                        // The age check is separate from formValidator, so a filled but
                        // unacceptable date gets its own message here.
                        if (!dateValid) {
                            dismissProgressDialog()
                            ToastUtils.showToast(getHostContext(), R.string.text_info, getHostContext(), Toast.LENGTH_SHORT)
                            return
                        } else {
                            if (SdkUtils.isNetworkConnected(activity)) {
                                val userName = username!!
                                // The player's own mobile is not collected on this screen and is
                                // sent empty.
                                val mobile = ""
                                val dateTime = datetime!!
                                // Trimmed values go to the server, while showUpdateInfoStep3 later
                                // forwards the untrimmed field text.
                                val guardianName = name.trim()
                                val guardianMobile = number.trim()
                                val guardianBirthday = date.trim()
                                // This only starts the request; navigation happens in
                                // createUpdateInfoListener once the response arrives.
                                nwHelper.updateInformation(requestTag, userName, mobile, dateTime, guardianName, guardianMobile, guardianBirthday, createUpdateInfoListener(), createErrorListener(requestTag, getString(R.string.unknown_error)))
                                return
                            } else {
                                dismissProgressDialog()
                                Toast.makeText(getHostContext(), getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
                                return
                            }
                        }
                    } else {
                        return
                    }
                }
                R.id.btn_close -> {
                    // Finds this fragment by its tag in the parent's child manager; !! throws if
                    // it was added under another tag. A non-null parent is cast to DialogFragment,
                    // then dismissed, and the activity finishes with RESULT_OK. The login popup is
                    // shown whether or not a parent was found.
                    val fragment = requireParentFragment().childFragmentManager
                        .findFragmentByTag("FragmentUpdateInfoS2")!!
                    val dialogFragment = fragment.parentFragment
                    if (dialogFragment != null) {
                        (dialogFragment as DialogFragment).dismiss()
                        requireActivity().setResult(Activity.RESULT_OK)
                        requireActivity().finish()
                    }
                    SdkUtils.showLoginPopup(getHostContext())
                    return
                }
                R.id.btn_back -> { requireFragmentManager().popBackStackImmediate();return}
                else -> {}
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root: View = inflater.inflate(R.layout.fragment_update_info_s2, container, false)
        closeButton = root.findViewById(R.id.btn_close)
        accountTitleView = root.findViewById(R.id.txt_title_account)
        backButton = root.findViewById(R.id.btn_back)
        nameInput = root.findViewById(R.id.ed_name)
        dateInput = root.findViewById(R.id.ed_date)
        numberInput = root.findViewById(R.id.ed_number)
        confirmButton = root.findViewById(R.id.btn_confirm)
        tosCheckBox = root.findViewById(R.id.chbox_tos)
        val updateInfoTitle: TextView = root.findViewById(R.id.title)
        updateInfoTitle.setText(getHostContext().getString(R.string.title_info_gra))
        // When the manager reports update step 1, the close button is hidden, leaving only back
        // and confirm.
        if (sdkManager!!.getUpdateInfoStep() == 1) {
            closeButton.setVisibility(View.GONE)
        }
        closeButton.setOnClickListener(this)
        backButton.setOnClickListener(this)
        confirmButton.setOnClickListener(this)
        accountTitleView.setText(sdkManager!!.getTitleText())
        // The date is meant to be entered through the picker, which is also the only code that
        // sets dateValid.
        dateInput.setOnClickListener { openDatePicker(it) }
        val tosClickableSpan = TosSpan(this)
        val privacyClickableSpan = PrivacySpan(this)
        var tos = SpannableString(getString(R.string.tos_2))
        tos.setSpan(tosClickableSpan, 0, tos.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        var privacy = SpannableString(getString(R.string.lbl_pivacy_policy))
        privacy.setSpan(privacyClickableSpan, 0, privacy.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // expandTemplate substitutes the two spanned strings into the template's placeholders and
        // keeps their spans. LinkMovementMethod is needed so that taps on those spans reach the
        // clickable spans instead of only toggling the checkbox.
        var expandTemplate = TextUtils.expandTemplate(getString(R.string.tos_and_privacy_2), tos, privacy)
        this.tosCheckBox.setText(expandTemplate)
        this.tosCheckBox.setMovementMethod(LinkMovementMethod.getInstance())
        return root
    }

    override fun initData() {
        // Each key is checked separately; a present value is stored both in the field and in
        // sdkManager.
        if (getArguments() != null) {
            mArguments = getArguments()
            if (mArguments!!.containsKey("player_username")) {
                this.username = mArguments!!.getString("player_username")
                sdkManager!!.saveUsername(this.username)
            }
            if (mArguments!!.containsKey("player_datetime")) {
                this.datetime = mArguments!!.getString("player_datetime")
                sdkManager!!.saveDatetime(this.datetime)
            }
        }
        val manager = sdkManager!!
        // Records position 2 under the update-info position key, holding the manager's lock so
        // other code that synchronises on the manager cannot interleave its edits. commit writes
        // the change before returning.
        synchronized(manager) {
            manager.editor!!.putInt("com.valraren.gamesdk.position_update_info", 2)
            manager.editor!!.commit()
        }
    }

    override fun initViews() {
        // A fresh FormValidator on each call keeps validators from piling up if the views are
        // initialised again.
        formValidator = FormValidator()

        val name: TextFieldValidator =
            TextFieldValidator(nameInput)
        name.validators.add(
            NotEmptyValidator(
                getHostContext()
            )
        )
        val number_notEmpty: TextFieldValidator =
            TextFieldValidator(numberInput)
        number_notEmpty.validators.add(
            NotEmptyValidator(
                getHostContext()
            )
        )
        // The phone field gets two validators, one for emptiness and one for format.
        val number_pattern: TextFieldValidator =
            TextFieldValidator(numberInput)
        number_pattern.validators.add(
            PhoneValidator(getHostContext())
        )
        val date: TextFieldValidator =
            TextFieldValidator(dateInput)
        date.validators.add(
            NotEmptyValidator(
                getHostContext()
            )
        )
        // Requires the terms checkbox to be ticked.
        val agree: CheckBoxValidator =
            CheckBoxValidator(tosCheckBox)

        formValidator.validators!!.add(name)
        formValidator.validators!!.add(date)
        formValidator.validators!!.add(number_notEmpty)
        formValidator.validators!!.add(number_pattern)
        formValidator.validators!!.add(agree)
    }

    private fun openDatePicker(view: View) {
        // The picker opens on today's date.
        val calendar = Calendar.getInstance()
        val year: Int = calendar.get(Calendar.YEAR)
        val month: Int = calendar.get(Calendar.MONTH)
        val day: Int = calendar.get(Calendar.DAY_OF_MONTH)
        val datePickerDialog: DatePickerDialog =
            DatePickerDialog(
                getHostContext(),
                DatePickerDialog.THEME_HOLO_LIGHT,
                { datePicker, year, month, dayOfMonth ->
                    val dateText = String.format("%02d/%02d/%04d", dayOfMonth, month + 1, year)
                    dateInput.setText(dateText)
                    // Recomputed on every pick, so choosing an invalid date after a valid one
                    // clears the flag.
                    dateValid = SdkUtils.isValidAge(dateText)
                },
                year,
                month,
                day
            )

        datePickerDialog.show()
    }

    private fun createUpdateInfoListener(): Response.Listener<JSONObject> {
        return object : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject) {
                logger!!.log(response.toString())
                dismissProgressDialog()
                try {
                    // The opt getters default to false and 0, so a missing status counts as
                    // failure, while a missing request_id counts as 0.
                    val status: Boolean = response.optBoolean("status")
                    val errorCode: Int = response.optInt("error_code")
                    val requestId: Int = response.optInt("request_id")
                    if (status && errorCode == 0) {
                        // The request ID is saved before branching, so it is stored on both
                        // success paths.
                        sdkManager!!.saveRequestId(requestId)
                        // A request_id of 0 goes straight to the success screen. Any other value
                        // goes to the OTP step.
                        if (requestId == 0) {
                            val transaction: FragmentTransaction =
                                requireFragmentManager().beginTransaction()
                            // Adding to the back stack lets the back button return to this form.
                            transaction.addToBackStack(null)
                            val successFragment: Fragment = UpdateInfoSuccessFragment()
                            transaction.replace(
                                R.id.frag_dialog_info,
                                successFragment,
                                "FragmentUpdateInfoSuccess"
                            )
                            transaction.commit()
                            return
                        }
                        showUpdateInfoStep3()
                    } else {
                        // On failure the server's message is shown as is; an absent message gives
                        // an empty toast.
                        val message = response.optString("message")
                        Toast.makeText(getHostContext(), message, Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                }
            }
        }
    }

    private fun showUpdateInfoStep3() {
        val fragment = UpdateInfoOtpFragment()
        val transaction = requireFragmentManager().beginTransaction()
        val bundle = Bundle()
        // These keys hand the form values, as typed, to the OTP step fragment.
        bundle.putString("guardian_user_name", nameInput.text.toString())
        bundle.putString("guardian_date_time", dateInput.text.toString())
        bundle.putString("guardian_phone_number", numberInput.text.toString())
        fragment.setArguments(bundle)
        transaction.addToBackStack(null)
        transaction.replace(R.id.frag_dialog_info, fragment, "FragmentUpdateInfoS3")
        transaction.commit()
    }

    override fun onResume() {
        super.onResume()
    }

}
