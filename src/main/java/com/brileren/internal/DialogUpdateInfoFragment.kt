package com.brileren.internal

import android.app.Activity
import android.app.DatePickerDialog
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.android.volley.Response
import com.valraren.splay.R
import org.json.JSONObject
import java.util.Calendar

/**
 * AuthenActivity's "frag_update_information" screen: hosts the update-info wizard in frag_dialog_info
 * and is its first step, the player's own name, date of birth and phone. A player old enough
 * (SdkUtils.isValidAge) sends these at once and confirms the phone with an OTP, or goes straight to
 * the success screen when the server asks for none (request_id 0). A younger player goes on to step 2,
 * UpdateInfoStep2Fragment, where the guardian does that. The steps find this fragment as their parent
 * and close the wizard by dismissing it.
 */
class DialogUpdateInfoFragment : DialogFragment(), View.OnClickListener {

    private lateinit var formLayout: LinearLayout
    private lateinit var nameInput: EditText
    private lateinit var dateInput: EditText
    private lateinit var numberInput: EditText
    private lateinit var formValidator: FormValidator
    private lateinit var phoneValidator: TextFieldValidator
    private var sdkManager: PreferenceHelper? = null
    private var timeMillis = 0L
    private val requestTag = "DialogUpdateInfoFragment"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The form shows only while no later step is on the child back stack, so back from step 2
        // or 3 brings it back.
        childFragmentManager.addOnBackStackChangedListener { showForm() }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_update_info_s1, container, false)
        sdkManager = PreferenceHelper.getInstance(requireActivity())
        formLayout = root.findViewById(R.id.ll_update_info_s1)
        val closeButton = root.findViewById<ImageButton>(R.id.btn_close)
        nameInput = root.findViewById(R.id.ed_name)
        dateInput = root.findViewById(R.id.ed_date)
        numberInput = root.findViewById(R.id.ed_number)
        val confirmButton = root.findViewById<Button>(R.id.btn_confirm)
        // As in step 2, the close button is hidden when the update-info step is 1.
        if (sdkManager!!.getUpdateInfoStep() == 1) {
            closeButton.visibility = View.GONE
        }
        closeButton.setOnClickListener(this)
        confirmButton.setOnClickListener(this)
        dateInput.setOnClickListener { openDatePicker() }

        formValidator = FormValidator()
        val name = TextFieldValidator(nameInput)
        name.validators.add(NotEmptyValidator(requireActivity()))
        val date = TextFieldValidator(dateInput)
        date.validators.add(NotEmptyValidator(requireActivity()))
        formValidator.validators.add(name)
        formValidator.validators.add(date)
        // The phone is checked only on the adult path; a younger player's guardian gives one.
        phoneValidator = TextFieldValidator(numberInput)
        phoneValidator.validators.add(NotEmptyValidator(requireActivity()))
        phoneValidator.validators.add(PhoneValidator(requireActivity()))
        showForm()
        return root
    }

    private fun showForm() {
        if (!::formLayout.isInitialized) return
        formLayout.visibility = if (childFragmentManager.backStackEntryCount == 0) View.VISIBLE else View.GONE
    }

    override fun onClick(v: View) {
        val now = SystemClock.elapsedRealtime()
        // The same 1000 ms guard as the other steps.
        if (now - timeMillis < 1000) {
            Toast.makeText(requireActivity(), R.string.message_click_too_fast, Toast.LENGTH_SHORT).show()
            return
        }
        timeMillis = now
        when (v.id) {
            R.id.btn_confirm -> confirm()
            R.id.btn_close -> {
                dismiss()
                requireActivity().setResult(Activity.RESULT_OK)
                requireActivity().finish()
                SdkUtils.showLoginPopup(requireActivity())
            }
        }
    }

    private fun confirm() {
        if (!formValidator.validate()) return
        val name = nameInput.text.toString().trim()
        val date = dateInput.text.toString().trim()
        if (!SdkUtils.isValidAge(date)) {
            val bundle = Bundle()
            bundle.putString("player_username", name)
            bundle.putString("player_datetime", date)
            showStep(UpdateInfoStep2Fragment(), bundle, "FragmentUpdateInfoS2")
            return
        }
        if (!phoneValidator.validate()) return
        if (!SdkUtils.isNetworkConnected(activity)) {
            Toast.makeText(requireActivity(), getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
            return
        }
        val phone = numberInput.text.toString().trim()
        NetworkHelperProvider.getApi()!!.updateInformation(
            requestTag, name, phone, date, "", "", "",
            createUpdateListener(name, date, phone), createErrorListener()
        )
    }

    /**
     * As in step 2: status true and error_code 0 store the request id; request_id 0 means done,
     * any other leads to the OTP step, which is handed what was sent so that it can send it again.
     */
    private fun createUpdateListener(name: String, date: String, phone: String): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            if (!isAdded) return@Listener
            val status = response.optBoolean("status")
            val errorCode = response.optInt("error_code")
            val requestId = response.optInt("request_id")
            if (status && errorCode == 0) {
                sdkManager!!.saveRequestId(requestId)
                if (requestId == 0) {
                    showStep(UpdateInfoSuccessFragment(), null, "FragmentUpdateInfoSuccess")
                    return@Listener
                }
                val bundle = Bundle()
                bundle.putString("user_name_update", name)
                bundle.putString("date_time_update", date)
                bundle.putString("phone_number_update", phone)
                showStep(UpdateInfoOtpFragment(), bundle, "FragmentUpdateInfoS3")
            } else {
                Toast.makeText(requireActivity(), response.optString("message"), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun createErrorListener(): Response.ErrorListener {
        return Response.ErrorListener {
            if (isAdded) {
                Toast.makeText(requireActivity(), getString(R.string.unknown_error), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showStep(fragment: Fragment, arguments: Bundle?, tag: String) {
        fragment.arguments = arguments
        val transaction = childFragmentManager.beginTransaction()
        transaction.addToBackStack(null)
        transaction.replace(R.id.frag_dialog_info, fragment, tag)
        transaction.commit()
    }

    private fun openDatePicker() {
        // The picker opens on today's date and fills dd/MM/yyyy, as in step 2.
        val calendar = Calendar.getInstance()
        DatePickerDialog(
            requireActivity(),
            DatePickerDialog.THEME_HOLO_LIGHT,
            { _, year, month, dayOfMonth ->
                dateInput.setText(String.format("%02d/%02d/%04d", dayOfMonth, month + 1, year))
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        ).show()
    }
}
