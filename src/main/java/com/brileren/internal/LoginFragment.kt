package com.brileren.internal

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.volley.Response
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.models.SplaySession
import com.valraren.splay.R
import org.json.JSONObject

/**
 * The login tab of AuthenFragment. It offers the login methods named by the activity's
 * "com.valraren.gamesdk.login.methods" extra (the configuration's methods when the extra is
 * absent): user name and password, guest (fast) login, Google and Facebook, and opens the
 * forgot-password screens. Every method ends in the same response handler.
 */
class LoginFragment : BaseFragment(), View.OnClickListener {

    lateinit var usernameLayout: TextInputLayout
    lateinit var passwordLayout: TextInputLayout
    lateinit var usernameInput: TextInputEditText
    lateinit var passwordInput: TextInputEditText
    lateinit var validatorGroup: FormValidator

    private var loginMethods: List<String?> = listOf(METHOD_ACCOUNT)
    private var callbackManager: CallbackManager? = null

    // The login method of the request in flight, used for the analytics labels and sources.
    private var loginSource = "splay_account"
    private val apiLabel: String
        get() = "api_${loginSource}_login"

    override fun initData() {
        AnalyticsLogger.trackScreenView(hostContext as Activity, "login")
        authMethods = requireActivity().intent.getStringArrayListExtra("com.valraren.gamesdk.login.methods")
        // With no methods named, user name and password remain, as in the configuration that
        // ConfigErrorListener falls back to.
        loginMethods = (authMethods ?: SdkConfig.instance.loginMethods).ifEmpty { listOf(METHOD_ACCOUNT) }
    }

    override fun initViews() {
        validatorGroup = FormValidator()
        validatorGroup.addValidator(FieldValidator(usernameLayout).addValidator(NotEmptyValidator(hostContext)))
        validatorGroup.addValidator(FieldValidator(passwordLayout).addValidator(NotEmptyValidator(hostContext)))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_login, container, false)
        usernameLayout = rootView.findViewById(R.id.username_float_label)
        passwordLayout = rootView.findViewById(R.id.password_float_label)
        usernameInput = rootView.findViewById(R.id.edt_username)
        passwordInput = rootView.findViewById(R.id.edt_password)

        // Each method's views show only when the method is offered.
        showFor(METHOD_ACCOUNT, rootView.findViewById(R.id.ll_login_account))
        showFor(METHOD_FAST, rootView.findViewById<Button>(R.id.btn_fast_login))
        showFor(METHOD_GOOGLE, rootView.findViewById<Button>(R.id.btn_login_google))
        showFor(METHOD_FACEBOOK, rootView.findViewById<Button>(R.id.btn_login_facebook))

        rootView.findViewById<Button>(R.id.btn_login).setOnClickListener(this)
        rootView.findViewById<Button>(R.id.btn_fast_login).setOnClickListener(this)
        rootView.findViewById<Button>(R.id.btn_login_google).setOnClickListener(this)
        rootView.findViewById<Button>(R.id.btn_login_facebook).setOnClickListener(this)
        rootView.findViewById<TextView>(R.id.tv_forgot_password).setOnClickListener(this)
        // The close button belongs to the activity's layout, as on the register tab.
        requireActivity().findViewById<ImageButton>(R.id.btn_close).setOnClickListener(this)
        return rootView
    }

    private fun showFor(method: String, view: View) {
        view.visibility = if (loginMethods.contains(method)) View.VISIBLE else View.GONE
    }

    override fun onClick(v: View) {
        val id = v.id
        if (id == R.id.btn_close) {
            requireActivity().setResult(Activity.RESULT_OK)
            requireActivity().finish()
            LocalBroadcastManager.getInstance(hostContext).sendBroadcast(Intent("com.brileren.login.cancel"))
            return
        }
        // Taps less than a second after the last accepted one are rejected.
        if (SystemClock.elapsedRealtime() - timeMillis < 1000) {
            ToastUtils.showToast(hostContext, R.string.message_click_too_fast, hostContext, Toast.LENGTH_SHORT)
            return
        }
        timeMillis = SystemClock.elapsedRealtime()

        when (id) {
            R.id.btn_login -> if (validatorGroup.validate()) {
                loginSource = "splay_account"
                if (startRequest()) {
                    nwHelper.login(
                        requestTag, usernameInput.text.toString().trim { it <= ' ' }, passwordInput.text.toString(),
                        createLoginListener(), createLoginErrorListener()
                    )
                }
            }
            R.id.btn_fast_login -> {
                loginSource = "fast_login"
                if (startRequest()) {
                    nwHelper.guestLogin(requestTag, createLoginListener(), createLoginErrorListener())
                }
            }
            R.id.btn_login_google -> {
                val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build()
                val client = GoogleSignIn.getClient(requireActivity(), gso)
                // Started from the activity, which hands the result to this tab.
                requireActivity().startActivityForResult(client.signInIntent, RC_GOOGLE_SIGN_IN)
            }
            R.id.btn_login_facebook -> {
                if (callbackManager == null) {
                    callbackManager = CallbackManager.Factory.create()
                    LoginManager.getInstance().registerCallback(callbackManager, FacebookResultCallback())
                }
                LoginManager.getInstance().logInWithReadPermissions(requireActivity(), listOf("email", "public_profile"))
            }
            R.id.tv_forgot_password -> {
                val transaction = requireActivity().supportFragmentManager.beginTransaction()
                transaction.replace(R.id.container, ForgotPasswordFragment())
                transaction.addToBackStack(null)
                transaction.commit()
            }
        }
    }

    /**
     * Shows the loading dialog when the network is up; otherwise tells the user and returns false.
     */
    private fun startRequest(): Boolean {
        showLoading("", true)
        if (!SdkUtils.isNetworkConnected(activity)) {
            dismissProgressDialog()
            Toast.makeText(hostContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    /**
     * The Google and Facebook results, forwarded by AuthenActivity.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_GOOGLE_SIGN_IN) {
            try {
                loginGoogle(GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException::class.java))
            } catch (e: ApiException) {
                AnalyticsLogger.trackCategoryEvent("api_google_login", "error", "error: ${e.statusCode}")
            }
        } else {
            callbackManager?.onActivityResult(requestCode, resultCode, data)
        }
    }

    fun loginGoogle(account: GoogleSignInAccount) {
        loginSource = "google"
        if (startRequest()) {
            nwHelper.loginGoogle(
                requestTag, account.id.orEmpty(), account.email.orEmpty(), account.displayName.orEmpty(),
                createLoginListener(), createLoginErrorListener()
            )
        }
    }

    /**
     * A Facebook login asks the Graph API for the user, whose callback logs in to the server.
     */
    fun loginFacebook(result: LoginResult) {
        loginSource = "facebook"
        val request = GraphRequest.newMeRequest(result.accessToken, FacebookUserInfoCallback(this, result))
        val parameters = Bundle()
        parameters.putString("fields", "id,email,name,gender,token_for_business")
        request.parameters = parameters
        request.executeAsync()
    }

    private inner class FacebookResultCallback : FacebookCallback<LoginResult> {
        override fun onSuccess(result: LoginResult) {
            loginFacebook(result)
        }

        override fun onCancel() {
            AnalyticsLogger.trackCategoryEvent("api_facebook_login", "error", "cancel")
        }

        override fun onError(error: FacebookException) {
            AnalyticsLogger.trackCategoryEvent("api_facebook_login", "error", SdkUtils.truncateTo100(error.message).toString())
            Toast.makeText(hostContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
        }
    }

    fun createLoginListener(): Response.Listener<JSONObject> {
        return Response.Listener { response -> onLoginResponse(response) }
    }

    fun createLoginErrorListener(): Response.ErrorListener {
        return createErrorListener(apiLabel, hostContext.getString(R.string.maintain_error_message))
    }

    /**
     * Success needs status true and error_code 0. The session is saved and tracked, the purchase
     * sync starts as after the device check, and the activity closes with RESULT_OK. An account
     * then goes through the account-link check, which broadcasts the login success (or first shows
     * the link reminder); a guest is offered to bind the account, as the device check does. Any
     * other answer shows the server's message.
     */
    private fun onLoginResponse(response: JSONObject) {
        logger?.log(response.toString())
        dismissProgressDialog()
        try {
            val status = response.optBoolean("status")
            val errorCode = response.optInt("error_code")
            val firstLogin = response.optInt("first_login")
            if (status && errorCode == 0) {
                AnalyticsLogger.trackCategoryEvent(apiLabel, "success", "success")
                val session = SplaySession.parseSession(response)!!
                sdkManager!!.saveSession(session)
                if (firstLogin == 0) {
                    AnalyticsLogger.trackLogin(loginSource)
                } else {
                    AnalyticsLogger.trackRegistration(firstLogin, loginSource)
                    AnalyticsLogger.setUserAndRegistrationSource(loginSource, session.userId)
                }
                val sdk = SplayGameSDK.getInstance()
                nwHelper.requestAdsLpm(SplayGameSDK.TAG, sdkManager!!.token, sdk.onGetPurchaseSuccess(), sdk.onGetPurchaseError())

                requireActivity().setResult(Activity.RESULT_OK)
                requireActivity().finish()

                if (session.accountType == 0) {
                    nwHelper.getUserInfo(sdk.onGetUserInfoSuccess(session), sdk.onGetUserInfoError(session))
                } else {
                    AnalyticsLogger.trackCategoryEvent("guest_account_dialog", "click", "show")
                    DialogUtils.showBindAccountDialog(SplayGameSDK.currentActivity, LoginDialogClickListener(session))
                }
            } else {
                val message = response.optString("message")
                AnalyticsLogger.trackCategoryEvent(apiLabel, "error", SdkUtils.truncateTo100(message).toString())
                DialogUtils.showPositiveDialog(
                    hostContext, getString(R.string.title_login_err), message, DialogClickListener()
                )
            }
        } catch (e: Exception) {
            if (!TextUtils.isEmpty(e.message)) {
                AnalyticsLogger.trackCategoryEvent(apiLabel, "error", SdkUtils.truncateTo100(e.message).toString())
            }
            e.printStackTrace()
        }
    }

    companion object {
        // The login method names of the configuration's "loginMethods".
        const val METHOD_ACCOUNT = "LOGIN_SCOIN"
        const val METHOD_FAST = "LOGIN_GUEST"
        const val METHOD_GOOGLE = "LOGIN_GOOGLE"
        const val METHOD_FACEBOOK = "LOGIN_FACEBOOK"

        const val RC_GOOGLE_SIGN_IN = 10026
    }
}
