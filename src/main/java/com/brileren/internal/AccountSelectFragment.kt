/*
 * Lets a user whose requested name was taken pick one of the server's suggested names and send the
 * request again. onCreateView reads the taken name, password, guest flag and suggestion list from
 * the arguments and builds the radio group through showSuggestions. onClick sends the checked name
 * either as a guest profile update or as a username registration, and both requests are answered
 * by onRegisterResponse. Another -30 answer rebuilds the same group in place, and chosenName, set
 * in onClick, carries the name that was sent into the success screen's arguments.
 */
package com.brileren.internal

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.volley.Response
import com.valraren.gamesdk.models.SplaySession
import com.valraren.splay.R
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shown when the server answers -30 (the user name is taken): the user picks one of the free
 * names the server suggested, and the registration (or, for a guest, the binding) is sent again
 * with that name and the typed password.
 */
class AccountSelectFragment : BaseFragment(), View.OnClickListener {

    lateinit var contentView: TextView
    lateinit var accountGroup: RadioGroup

    private var userName: String? = null
    private var password: String = ""
    private var isGuest = false
    private var chosenName: String = ""

    /**
     * Used both as the analytics event label and as the label of the error listener, so guest
     * bindings and account registrations are counted apart.
     */
    private val apiLabel: String
        get() = if (isGuest) "api_register_guest_login" else "api_register_account"

    override fun initViews() {
        showTitle(getString(if (isGuest) R.string.title_bind_account else R.string.register_account))
    }

    override fun initData() {
        AnalyticsLogger.trackScreenView(hostContext as Activity, "account_suggest")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_account_select, container, false)
        contentView = rootView.findViewById(R.id.lbl_content)
        accountGroup = rootView.findViewById(R.id.rg_accounts)
        rootView.findViewById<Button>(R.id.btn_next).setOnClickListener(this)
        rootView.findViewById<ImageButton>(R.id.btn_close).setOnClickListener(this)

        // With no arguments, userName stays null, password is empty and isGuest is false, so the
        // screen acts as an account registration with no suggestions.
        val args = arguments
        var suggestions: String? = null
        if (args != null) {
            userName = args.getString("com.valraren.gamesdk.user_name")
            password = args.getString("com.valraren.gamesdk.user_pw").orEmpty()
            isGuest = args.getBoolean("com.valraren.gamesdk.view.fast.login.profile")
            suggestions = args.getString("com.valraren.gamesdk.user_name.list")
        }
        showSuggestions(userName, if (suggestions != null) JSONArray(suggestions) else JSONArray())
        return rootView
    }

    /**
     * The suggestions are the server's "data": an array of free user names, one radio button each.
     */
    private fun showSuggestions(takenName: String?, names: JSONArray) {
        contentView.text = getString(R.string.account_select_message, takenName)
        // Clearing first means a repeated -30 answer replaces the old buttons instead of adding to
        // them.
        accountGroup.removeAllViews()
        for (i in 0 until names.length()) {
            val button = RadioButton(hostContext)
            // Each button gets its own id so that checkedRadioButtonId in onClick leads back to
            // the button and its text.
            button.id = View.generateViewId()
            button.text = names.optString(i)
            accountGroup.addView(button)
        }
    }

    override fun onClick(v: View) {
        val id = v.id
        if (id == R.id.btn_close) {
            // The host gets RESULT_OK even though the user left. finish() only schedules the
            // close, so the broadcast below is still sent.
            requireActivity().setResult(Activity.RESULT_OK)
            requireActivity().finish()
            // As on the register screen, leaving the registration is a cancelled login.
            if (!isGuest) {
                LocalBroadcastManager.getInstance(hostContext).sendBroadcast(Intent("com.brileren.login.cancel"))
            }
        } else if (id == R.id.btn_next) {
            // A click within 1000 ms of the last accepted one is dropped. For example, a last
            // click at 5000 and a new one at 5600 gives 600, which shows the toast. Only accepted
            // clicks move timeMillis, so rapid tapping does not keep pushing the window forward.
            if (SystemClock.elapsedRealtime() - timeMillis < 1000) {
                ToastUtils.showToast(hostContext, R.string.message_click_too_fast, hostContext, Toast.LENGTH_SHORT)
                return
            }
            timeMillis = SystemClock.elapsedRealtime()

            // When nothing is checked, the id is -1 and the lookup finds no view, which leads to
            // the must-choose toast.
            val checked = accountGroup.findViewById<RadioButton>(accountGroup.checkedRadioButtonId)
            if (checked == null) {
                Toast.makeText(hostContext, getString(R.string.must_choose_account), Toast.LENGTH_SHORT).show()
                return
            }
            chosenName = checked.text.toString()
            // The loading dialog opens before the network check, so the offline branch has to
            // dismiss it itself.
            showLoading("", true)
            if (!SdkUtils.isNetworkConnected(activity)) {
                dismissProgressDialog()
                Toast.makeText(hostContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
                return
            }
            // A guest keeps the stored userId and gets the chosen name and password bound to it. A
            // new user registers under the chosen name. Each path shows a different fallback error
            // text.
            if (isGuest) {
                nwHelper.updateProfile(
                    requestTag, sdkManager!!.userId, chosenName, password,
                    createResponseListener(), createErrorListener(apiLabel, getString(R.string.unknown_error))
                )
            } else {
                nwHelper.registerByUsername(
                    requestTag, chosenName, password,
                    createResponseListener(), createErrorListener(apiLabel, getString(R.string.maintain_error_message))
                )
            }
        }
    }

    fun createResponseListener(): Response.Listener<JSONObject> {
        return Response.Listener { response -> onRegisterResponse(response) }
    }

    /**
     * Success saves the session and goes on as the register (or bind) screen does after its own
     * success; another -30 shows the new suggestions; anything else shows the server's message.
     */
    private fun onRegisterResponse(response: JSONObject) {
        logger?.log(response.toString())
        // The dialog is dismissed before any parsing, so it closes on every answer, including one
        // that throws below.
        dismissProgressDialog()
        try {
            // The opt getters fall back to false and 0, so a missing status counts as failure,
            // while status true with no error_code counts as success.
            val status = response.optBoolean("status")
            val errorCode = response.optInt("error_code")
            if (status && errorCode == 0) {
                AnalyticsLogger.trackEventWithValue(apiLabel, "success", "success", 0)
                // If parseSession returns null, this throws. The catch at the end only prints the
                // error, so the screen stays put with the dialog already closed.
                val session = SplaySession.parseSession(response)!!
                sdkManager!!.saveSession(session)
                if (!isGuest) {
                    AnalyticsLogger.trackRegistration(response.optInt("first_login"), "splay_account")
                }
                // After a binding too, the same success screen follows.
                val fragment: Fragment = RegisterSuccessFragment()
                val bundle = Bundle()
                // The success screen receives the suggested name that was actually sent, not the
                // name first typed.
                bundle.putString("com.valraren.gamesdk.user_name", chosenName)
                bundle.putString("com.valraren.gamesdk.user_pw", password)
                bundle.putParcelable("com.valraren.gamesdk.user", session)
                fragment.arguments = bundle
                val transaction = requireActivity().supportFragmentManager.beginTransaction()
                transaction.replace(R.id.container, fragment)
                // With the back stack entry, going back returns to this screen.
                transaction.addToBackStack(null)
                transaction.commit()
            } else if (errorCode == -30) {
                AnalyticsLogger.trackEventWithValue(apiLabel, "error", "error: -30", 0)
                // The name just tried becomes the taken name in the message, and the new
                // suggestions replace the old ones.
                showSuggestions(chosenName, response.optJSONArray("data") ?: JSONArray())
            } else {
                val message = response.optString("message")
                AnalyticsLogger.trackEventWithValue(apiLabel, "error", SdkUtils.truncateTo100(message).toString(), 0)
                DialogUtils.showPositiveDialog(
                    hostContext, getString(R.string.title_register_err), message, DialogClickListener()
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
