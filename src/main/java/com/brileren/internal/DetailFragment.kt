/*
 * Shows one news item: onCreate requests the item whose id came in the arguments, and the success
 * listener renders its HTML content into a WebView with a title and date. The listener writes to
 * views bound in onCreateView, so the response only shows up if it arrives after that call.
 * onCreateView also sets up the shared PreferenceHelper and wires the contact buttons, whose
 * targets are strings read from PreferencesHelper. In portrait those buttons are bound and hidden
 * when their stored value is blank. The call button asks for CALL_PHONE first and completes in
 * onRequestPermissionsResult, and both use permissionRequestCode.
 */
package com.brileren.internal

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.android.volley.Response
import com.valraren.splay.R

import org.json.JSONObject

class DetailFragment : Fragment() {
    /**
     * The inflated layout, assigned in onCreateView and returned from it; every view lookup goes
     * through it.
     */
    var rootView: View? = null
    /**
     * Host activity captured in onAttach, so it is ready before onCreate, onCreateView and the
     * permission callback read it.
     */
    lateinit var mContext: FragmentActivity
    lateinit var mDetail_view: WebView
    lateinit var txtTitle: TextView
    lateinit var txtDate: TextView
    lateinit var iBback: ImageButton
    lateinit var ibClose: ImageButton
    /**
     * Parsed response, assigned only in the success listener; only element 0 is ever read.
     */
    lateinit var listDetail: ArrayList<NewsDetail>
    /**
     * Contact views are bound only in portrait; in other orientations they stay null, and the
     * safe-call listener setup below then attaches nothing.
     */
    private var cskhButton: ImageButton? = null
    private var chatButton: ImageButton? = null
    private var groupButton: ImageButton? = null
    private var fanpageButton: ImageButton? = null
    private var homeButton: ImageButton? = null
    private var homeTextView: TextView? = null
    private var fanpageTextView: TextView? = null
    private var groupTextView: TextView? = null
    private var messageTextView: TextView? = null
    private var cskhTextView: TextView? = null
    private var hotlineTextView: TextView? = null
    private var homeLayout: LinearLayout? = null
    private var fanpageLayout: LinearLayout? = null
    private var groupLayout: LinearLayout? = null
    private var chatLayout: LinearLayout? = null
    private var mobileLayout: LinearLayout? = null
    /**
     * Links the request made by the call button and the retry dialog to the check in
     * onRequestPermissionsResult; a result with any other code is ignored.
     */
    private val permissionRequestCode = 200

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = requireActivity()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val bundle = arguments
        if (bundle != null) {
            // A missing id key gives 0, which is still sent; with no arguments bundle at all, no
            // request is made and the views keep their inflated contents.
            val id = bundle.getInt("id", 0)
            val networkHelper = NetworkHelperProvider.getApi()!!
            // Fresh listeners are built for this request: a response goes to successListener, and
            // an error goes to an empty handler.
            networkHelper.requestNewsDetail(
                id,
                successListener(),
                errorListener()
            )
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_detail_ingame, container, false)

        val context = mContext
        // Khởi tạo instance dùng chung của PreferenceHelper nếu chưa có
        if (PreferenceHelper.instance == null) {
            // Double-checked locking: the outer test skips the lock once an instance exists, and
            // the inner test stops two threads that both saw null from each creating one.
            synchronized(PreferenceHelper::class.java) {
                if (PreferenceHelper.instance == null) {
                    val helper = PreferenceHelper()
                    PreferenceHelper.instance = helper
                    // Store and editor are filled only while still null, so any values the
                    // PreferenceHelper constructor already set are kept.
                    if (helper.store == null) {
                        helper.store = EncryptedSharedPreferences(context)
                    }
                    if (helper.editor == null) {
                        helper.editor = EncryptedSharedPreferences.Editor()
                    }
                }
            }
        }

        // The returned instance is discarded; the only effect is the !! check, which throws if no
        // API instance is available.
        NetworkHelperProvider.getApi()!!

        mDetail_view = rootView!!.findViewById(R.id.txtDetail)
        val settings = mDetail_view.settings
        settings.javaScriptEnabled = true
        mDetail_view.overScrollMode = View.OVER_SCROLL_NEVER // Loại bỏ hiệu ứng line ở trên cùng
        settings.domStorageEnabled = true
        // Dùng cache nếu có, nếu không thì tải từ mạng
        settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        // Together with useWideViewPort, overview mode opens zoomed out, so a page wider than the
        // screen fits its width.
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true // Cho phép load các trang có chiều rộng lớn hơn màn hình
        mDetail_view.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        mDetail_view.setLayerType(View.LAYER_TYPE_HARDWARE, null) // Sử dụng hardware acceleration

        iBback = rootView!!.findViewById(R.id.iBback)
        ibClose = rootView!!.findViewById(R.id.ibClose)
        txtTitle = rootView!!.findViewById(R.id.txtTitle)
        txtDate = rootView!!.findViewById(R.id.txtDate)

        // Orientation is checked once, at view creation; in portrait the update calls below hide
        // the whole row for each blank setting.
        if (SdkUtils.getOrientation(requireActivity()) == Configuration.ORIENTATION_PORTRAIT) {
            homeButton = rootView!!.findViewById(R.id.btn_trangchu)
            fanpageButton = rootView!!.findViewById(R.id.btn_ib_fb)
            groupButton = rootView!!.findViewById(R.id.btn_group)
            chatButton = rootView!!.findViewById(R.id.btn_chat)
            cskhButton = rootView!!.findViewById(R.id.btn_cskh)
            homeTextView = rootView!!.findViewById(R.id.txtTrangchu)
            fanpageTextView = rootView!!.findViewById(R.id.txtFanpage)
            groupTextView = rootView!!.findViewById(R.id.txtGroup)
            messageTextView = rootView!!.findViewById(R.id.txtMessage)
            cskhTextView = rootView!!.findViewById(R.id.txtCSKH)
            hotlineTextView = rootView!!.findViewById(R.id.txtHotline)
            homeLayout = rootView!!.findViewById(R.id.llTrangchu)
            fanpageLayout = rootView!!.findViewById(R.id.llFanpage)
            groupLayout = rootView!!.findViewById(R.id.llGroup)
            chatLayout = rootView!!.findViewById(R.id.llChat)
            mobileLayout = rootView!!.findViewById(R.id.llMobile)

            updateWebsiteButton()
            updateFanpageButton()
            updateGroupButton()
            updateMessengerButton()
            updateMobileButton()
        }
        homeButton?.setOnClickListener {
            try {
                // An empty stored value gives an empty URI; any failure to start the activity is
                // swallowed, so the tap does nothing.
                val websiteUrl = PreferencesHelper.getString(activity, "websiteUrl", "")

                val intent = Intent(Intent.ACTION_VIEW, websiteUrl.toUri())
                startActivity(intent)
            } catch (e: Exception) {
            }
        }
        fanpageButton?.setOnClickListener {
            val url = PreferencesHelper.getString(activity, "fanpageUrl", "")
            try {
                // First tries the link built by SdkUtils.getFacebookPageUrl; if starting it
                // throws, for example when no app handles it, the raw stored URL is tried, and a
                // second failure is ignored.
                val fbIntent = Intent(Intent.ACTION_VIEW).apply {
                    data = SdkUtils.getFacebookPageUrl(url).toUri()
                }
                startActivity(fbIntent)
            } catch (ex: Exception) {
                try {
                    val webIntent = Intent(Intent.ACTION_VIEW, url.toUri())
                    startActivity(webIntent)
                } catch (ex1: Exception) {
                }
            }
        }
        groupButton?.setOnClickListener {
            val url = PreferencesHelper.getString(activity, "groupUrl", "")
            try {
                // Any exception from SdkUtils.openFacebookLink is swallowed.
                SdkUtils.openFacebookLink(requireActivity(), url)
            } catch (e: Exception) {
            }
        }
        chatButton?.setOnClickListener {
            val url = PreferencesHelper.getString(activity, "messagerUrl", "")
            val messageId = url.substring(url.lastIndexOf("/") + 1)
            try {
                val messageIntent = Intent(Intent.ACTION_VIEW, "fb://messaging/$messageId".toUri())
                startActivity(messageIntent)
            } catch (e: Exception) {
                try {
                    val webIntent = Intent(Intent.ACTION_VIEW, url.toUri())
                    startActivity(webIntent)
                } catch (ex1: Exception) {
                }
            }
        }
        cskhButton?.setOnClickListener {
            // Without CALL_PHONE, the permission is requested and the click ends here. The call is
            // placed later from this fragment's onRequestPermissionsResult under the same request
            // code, which a request made through the fragment reaches.
            if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                    arrayOf(Manifest.permission.CALL_PHONE), permissionRequestCode)
                return@setOnClickListener
            }
            try {
                // With permission already granted, the call starts at once; the empty default
                // means a missing number yields the URI "tel:".
                callPhone(PreferencesHelper.getString(activity, "mobile", ""))
            } catch (e: Exception) {
            }
        }

        // check xem đã từng show detail chưa. nếu có rồi thì remove all
        val oldDetailFragment = childFragmentManager.findFragmentByTag("Fragment_Detail")
        // The lookup runs in this fragment's own child manager, so it only finds a
        // "Fragment_Detail" added as a child of this one; commit schedules the removal rather than
        // running it at once.
        if (oldDetailFragment != null) {
            childFragmentManager.beginTransaction().remove(oldDetailFragment).commit()
        }

        iBback.setOnClickListener {
            // Looks the tag up in the parent's child manager, where this fragment is expected to
            // be registered as "Fragment_Detail". The !! throws if it is not there, and
            // requireParentFragment throws when there is no parent fragment.
            val detailFragment = requireParentFragment().childFragmentManager.findFragmentByTag("Fragment_Detail")!!
            val parentFragment = detailFragment.parentFragment
            if (parentFragment != null) {
                // The cast throws ClassCastException unless that parent is a DialogFragment;
                // dismissing it also takes down the child fragments it hosts.
                val dialogFragment: DialogFragment = parentFragment as DialogFragment
                dialogFragment.dismiss()
            }
        }

        ibClose.setOnClickListener {
            // The result is set before finish, so the caller receives RESULT_OK when the activity
            // closes.
            requireActivity().setResult(Activity.RESULT_OK)
            requireActivity().finish()
        }


        return rootView
    }

    /**
     * This fragment-level callback is still reached for requests made through the fragment's own
     * requestPermissions, which is how both the button and the dialog ask.
     */
    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == permissionRequestCode) {
            // Only one permission is ever requested, so index 0 holds its result; an empty array,
            // which arrives when the request is interrupted, falls to the denied branch.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    // If "mobile" is missing, the number falls back to "0000 0000" here, unlike
                    // the empty default in the click handler.
                    callPhone(PreferencesHelper.getString(mContext, "mobile", "0000 0000"))
                } catch (e: Exception) {
                }
            } else {
                Toast.makeText(mContext, "Permission Denied", Toast.LENGTH_SHORT).show()
                // Re-checks the live permission state; while it is still denied, a dialog offers
                // another request with the same code, so each new denial comes back through this
                // branch.
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    val okListener = DialogInterface.OnClickListener { _, _ ->
                        requestPermissions(
                            arrayOf(Manifest.permission.CALL_PHONE),
                            permissionRequestCode
                        )
                    }
                    AlertDialog.Builder(requireActivity())
                        .setMessage("You need to allow access permissions")
                        .setPositiveButton("OK", okListener)
                        .setNegativeButton("Cancel", null)
                        .create()
                        .show()
                }
            }
        }

    }

    // Source code cho webview
    fun successListener(): Response.Listener<JSONObject> {
        // Runs when the request completes. Any exception is swallowed and the views keep their
        // current text, including an empty parse result failing at index 0.
        return Response.Listener {
            try {
                listDetail = JsonDataParser.parseNewsDetail(it)

                // Every "emoji.php" substring is removed from the content before it is wrapped;
                // the viewport meta and zero body margin make the page match the device width with
                // no border gap.
                val html = "<!DOCTYPE html>" +
                        "<html>" +
                        "<head>" +
                        "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">" +
                        "    <style>body { margin: 0; padding: 0; }</style>" +
                        "</head>" +
                        "<body>" +
                        listDetail[0].content.replace("emoji.php", "").trim() +
                        "</body>" +
                        "</html>"

                // Loaded as it is, not URL-decoded, so '#' and '%' in the content stay; UTF-8.
                mDetail_view.loadDataWithBaseURL(null, html.trim(), "text/html; charset=utf-8", "UTF-8", null)
                txtTitle.text = listDetail[0].title
                if (listDetail[0].hasPublishDateInt()) {
                    txtDate.text = SdkUtils.formatRemainingTime(listDetail[0].publishDateInt)
                } else {
                    txtDate.text = SdkUtils.formatDateTime(listDetail[0].publishTimestamp * 1000)
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Errors are accepted and dropped, so a failed request leaves the views as inflated.
     */
    fun errorListener(): Response.ErrorListener {
        return Response.ErrorListener {
        }
    }

    /**
     * ACTION_CALL places the call directly and needs CALL_PHONE. The phone text goes into the URI
     * as it is, so null gives "tel:null". The callers catch whatever startActivity throws.
     */
    fun callPhone(phone: String?) {
        val intent = Intent(Intent.ACTION_CALL, "tel:$phone".toUri())
        startActivity(intent)
    }

    /**
     * Hides the website entry when the stored value is empty or the literal text "null". In
     * portrait it hides the row layout; in any other orientation it hides the button and label one
     * by one. The other update methods apply the same rule to their own key and views.
     */
    fun updateWebsiteButton() {
        val url = PreferencesHelper.getString(requireActivity(), "websiteUrl", "")
        if (TextUtils.isEmpty(url) || TextUtils.equals("null", url)) {
            if (SdkUtils.getOrientation(requireActivity()) == Configuration.ORIENTATION_PORTRAIT) {
                homeLayout?.visibility = View.GONE
            } else {
                homeButton?.visibility = View.GONE
                homeTextView?.visibility = View.GONE
            }
        }
    }

    /**
     * Uses the "mobile" key; outside portrait it hides the call button and both of its labels.
     */
    fun updateMobileButton() {
        val url = PreferencesHelper.getString(requireActivity(), "mobile", "")
        if (TextUtils.isEmpty(url) || TextUtils.equals("null", url)) {
            if (SdkUtils.getOrientation(requireActivity()) == Configuration.ORIENTATION_PORTRAIT) {
                mobileLayout?.visibility = View.GONE
            } else {
                cskhButton?.visibility = View.GONE
                hotlineTextView?.visibility = View.GONE
                cskhTextView?.visibility = View.GONE
            }
        }
    }

    /**
     * Uses "groupUrl", the key the group click handler passes to SdkUtils.openFacebookLink.
     */
    fun updateGroupButton() {
        val url = PreferencesHelper.getString(requireActivity(), "groupUrl", "")
        if (TextUtils.isEmpty(url) || TextUtils.equals("null", url)) {
            if (SdkUtils.getOrientation(requireActivity()) == Configuration.ORIENTATION_PORTRAIT) {
                groupLayout?.visibility = View.GONE
            } else {
                groupButton?.visibility = View.GONE
                groupTextView?.visibility = View.GONE
            }
        }
    }

    /**
     * Uses "fanpageUrl". The click handler reads this key again on each tap, so a later change
     * affects the link opened but not the visibility set here.
     */
    fun updateFanpageButton() {
        val url = PreferencesHelper.getString(requireActivity(), "fanpageUrl", "")
        if (TextUtils.isEmpty(url) || TextUtils.equals("null", url)) {
            if (SdkUtils.getOrientation(requireActivity()) == Configuration.ORIENTATION_PORTRAIT) {
                fanpageLayout?.visibility = View.GONE
            } else {
                fanpageButton?.visibility = View.GONE
                fanpageTextView?.visibility = View.GONE
            }
        }
    }

    /**
     * Uses "messagerUrl", the same key the chat click handler splits into a message id.
     */
    fun updateMessengerButton() {
        val url = PreferencesHelper.getString(requireActivity(), "messagerUrl", "")
        if (TextUtils.isEmpty(url) || TextUtils.equals("null", url)) {
            if (SdkUtils.getOrientation(requireActivity()) == Configuration.ORIENTATION_PORTRAIT) {
                chatLayout?.visibility = View.GONE
            } else {
                chatButton?.visibility = View.GONE
                messageTextView?.visibility = View.GONE
            }
        }
    }
}
