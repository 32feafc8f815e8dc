/*
 * Base class for the SDK's fragments: it holds the host activity, shared helpers and one loading
 * dialog. onAttach must run before onCreate because it sets mContext. onCreate then sets up
 * analytics, the logger, the shared PreferenceHelper and the network API, and only after that
 * calls the subclass's initData. initViews runs later, from onActivityCreated. showLoading creates
 * the dialog on first use and dismissProgressDialog drops it, and error listeners from
 * createErrorListener close it again. onDetach cancels the queued requests tagged with this
 * fragment's class name.
 */
package com.brileren.internal

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.android.volley.Response
import com.android.volley.VolleyError
import com.valraren.gamesdk.AuthenActivity
import com.valraren.splay.R

@Suppress("DEPRECATION")
abstract class BaseFragment : Fragment() {
    lateinit var rootView: View
    var sdkManager: PreferenceHelper? = null
    var logger: DebugLogger? = null
    lateinit var nwHelper: SplayApi
    var progressDialog: ProgressDialog? = null
    var progressView: View? = null
    var titleView: TextView? = null
    var timeMillis = 0L
    /**
     * Both the getter and the setter lock on this fragment, so threads read and replace the list
     * reference under one monitor.
     */
    @get:Synchronized
    @set:Synchronized
    var authMethods: ArrayList<String>? = null
    lateinit var mContext: Context
    /**
     * The tag is the concrete subclass's simple name, so a subclass LoginFragment tags as
     * "LoginFragment". onDetach cancels every queued request that carries this tag.
     */
    val requestTag: String = this.javaClass.simpleName

    // The screens reach mContext under these names too.
    @get:JvmName("hostContextOf")
    val hostContext: Context
        get() = mContext

    /**
     * The property's getter is renamed hostContextOf on the JVM. Otherwise it would have the same
     * JVM signature as this function.
     */
    fun getHostContext(): Context = mContext

    /**
     * mContext is already set by onAttach. initData runs last, so subclasses can use sdkManager
     * and nwHelper inside it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AnalyticsLogger.instance.initialize(mContext)
        logger = DebugLogger(mContext)
        val context = mContext
        // The null check is repeated inside the lock, so fragments created at the same time build
        // only one PreferenceHelper. Its store and editor are filled only while they are still
        // null.
        if (PreferenceHelper.instance == null) {
            synchronized(PreferenceHelper::class.java) {
                if (PreferenceHelper.instance == null) {
                    val helper = PreferenceHelper()
                    PreferenceHelper.instance = helper
                    if (helper.store == null) {
                        helper.store = EncryptedSharedPreferences(context)
                    }
                    if (helper.editor == null) {
                        helper.editor = EncryptedSharedPreferences.Editor()
                    }
                }
            }
        }
        sdkManager = PreferenceHelper.instance
        // The !! throws if the provider returns null, and the fragment's creation then fails.
        nwHelper = NetworkHelperProvider.getApi()!!
        initData()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        titleView = view.findViewById(R.id.title)
        super.onViewCreated(view, savedInstanceState)
        // requireActivity returns the same host activity that onAttach stored.
        mContext = requireActivity()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        retainInstance = true

        // Views are built only after onCreate has already run initData.
        initViews()
    }

    override fun onDestroy() {
        // Closing a showing dialog before destruction keeps it from outliving the fragment. This
        // is skipped while the activity is finishing.
        if (!(mContext as Activity).isFinishing && progressDialog != null && progressDialog!!.isShowing)
            progressDialog!!.dismiss()
        super.onDestroy()
    }

    /**
     * Init all the views of fragment
     */
    abstract fun initViews()

    /**
     * Init data of fragment
     */
    abstract fun initData()

    fun showTitle(title: String?) {
        titleView?.let {
            // The title is parsed as HTML, and the underline flag is added to the paint flags
            // already set.
            it.text = (Html.fromHtml(title))
            it.paintFlags = it.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        }
    }

    /**
     * The dialog and its view are built once and reused, so later calls only change the message.
     * Passing true for isCancelable leaves the current setting as it is; it does not restore
     * cancelling.
     */
    fun showLoading(msg: String?, isCancelable: Boolean) {
        try {
            if (progressDialog == null) {
                progressDialog = ProgressDialog(mContext)
                val li = requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                progressView = li.inflate(R.layout.progress_dialog_with_bg, null)
                progressDialog!!.window!!.setBackgroundDrawable(
                    ColorDrawable(Color.TRANSPARENT)
                )
            }
            if (!isCancelable) progressDialog!!.setCancelable(false)

            if (!(mContext as Activity).isFinishing) {
                progressDialog!!.show()
                // A null or empty msg shows the loading string instead. The content view is set
                // after show().
                progressView!!.findViewById<TextView>(R.id.progress_dialog_msg).text = if (TextUtils.isEmpty(msg)) mContext.getString(R.string.loading) else msg
                progressDialog!!.setContentView(progressView!!)
            }
        } catch (e: Exception) {
            // A loading dialog that cannot be shown is ignored
        }
    }

    /**
     * The field is cleared even when no dialog is showing, so the next showLoading builds a new
     * one. Nothing happens if mContext is not an Activity.
     */
    fun dismissProgressDialog() {
        if (mContext is Activity) {
            if (!(mContext as Activity).isFinishing && progressDialog != null && progressDialog!!.isShowing)
                progressDialog!!.dismiss()
            progressDialog = null
        }
    }

    /**
     * logLabel becomes the analytics action and toastMessage becomes the toast text. A null or
     * empty toastMessage shows no toast.
     */
    fun createErrorListener(logLabel: String?, toastMessage: String?): Response.ErrorListener {
        return Response.ErrorListener { error ->
            handleConnectionError(this, toastMessage, logLabel, error)
        }
    }

    /**
     * A null languageCode becomes the text "null" through toString(). The host activity is
     * finished before the authentication screen is started, with the method list under the extra
     * key.
     */
    fun switchToAuthen(languageCode: String?, authMethods: ArrayList<String>?) {
        LocaleHelper.setLanguage(mContext, languageCode.toString())
        (mContext as Activity).finish()
        val intent = Intent(mContext, AuthenActivity::class.java)
        val extras = Bundle()
        extras.putStringArrayList("com.valraren.gamesdk.login.methods", authMethods)
        intent.putExtras(extras)
        (mContext as Activity).startActivityForResult(intent, 10024)
    }

    companion object {
        // Hides the loading dialog, shows the message and reports the failed request
        private fun handleConnectionError(fragment: BaseFragment, message: String?, trackAction: String?, error: VolleyError?) {
            fragment.dismissProgressDialog()
            if (!TextUtils.isEmpty(message))
                Toast.makeText(fragment.mContext, message, Toast.LENGTH_SHORT).show()
            // The error message becomes the event label, after truncateTo100, only when the error
            // has a cause and a non-empty message. In every other case the label is
            // connection_error, and a null trackAction is logged as "null".
            if (null != error && null != error.cause && !TextUtils.isEmpty(error.message)) {
                AnalyticsLogger.trackEventWithValue(
                    trackAction.toString(),
                    "connection_error",
                    SdkUtils.truncateTo100(error.message).toString(),
                    0L
                )
            } else {
                AnalyticsLogger.trackEventWithValue(trackAction.toString(), "connection_error", "connection_error", 0L)
            }
        }
    }

    /**
     * Final, so no subclass can skip setting mContext, which onCreate and the dialog methods
     * depend on.
     */
    final override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = requireActivity()
    }

    final override fun onDetach() {
        // Cancels every request in the shared queue tagged with requestTag, and does nothing when
        // the queue is null.
        nwHelper.let { SplayApi.requestQueue?.cancelAll(requestTag) }
        super.onDetach()
    }
}
