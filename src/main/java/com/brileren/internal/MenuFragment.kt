package com.brileren.internal

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.valraren.splay.R

/**
 * Order of use matters: onAttach sets hostActivity, onCreateView binds the lateinit views, and
 * only then do listeners and onResume touch them. Reading any lateinit field before it is assigned
 * throws UninitializedPropertyAccessException.
 */
class MenuFragment : Fragment() {

    // UI Components
    lateinit var rootView: View
    /**
     * Assigned in onAttach and kept for work that runs later, such as colors in the tab listeners
     * and the toast, permission check and dialog in onRequestPermissionsResult.
     */
    lateinit var hostActivity: FragmentActivity

    // Buttons
    lateinit var closeButton: ImageButton
    lateinit var cskhButton: ImageButton
    lateinit var chatButton: ImageButton
    lateinit var groupButton: ImageButton
    lateinit var fanpageButton: ImageButton
    lateinit var trangChuButton: ImageButton

    // Tab labels
    lateinit var thongBaoText: TextView
    lateinit var tinTucText: TextView
    lateinit var taiKhoanText: TextView
    lateinit var bxhText: TextView

    // Button labels
    lateinit var cskhText: TextView
    lateinit var hotlineText: TextView
    lateinit var messageText: TextView
    lateinit var groupText: TextView
    lateinit var fanpageText: TextView
    lateinit var trangChuText: TextView

    // Tab Icons
    lateinit var notifyIcon: ImageView
    lateinit var tinTucIcon: ImageView
    lateinit var taiKhoanIcon: ImageView
    lateinit var bxhIcon: ImageView

    // Vertical Layout Views
    var bxhView: View? = null
    var thongBaoView: View? = null
    var tinTucView: View? = null
    var taiKhoanView: View? = null

    /**
     * Same rule as the views above: when getOrientation returns 1, the updateXxxButton methods
     * hide these whole rows instead of the separate button and label.
     */
    var trangChuLayout: LinearLayout? = null
    var fanpageLayout: LinearLayout? = null
    var groupLayout: LinearLayout? = null
    var chatLayout: LinearLayout? = null
    var mobileLayout: LinearLayout? = null

    // Constants
    val callPhoneRequestCode = 200

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // By onAttach the fragment is attached to its activity, so requireActivity returns it here
        // rather than throwing.
        hostActivity = requireActivity()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself; passing true would add it twice.
        rootView = inflater.inflate(R.layout.fragment_image_button, container, false)

        // Initialize PreferenceHelper
        if (PreferenceHelper.instance == null) {
            // Double-checked locking: the outer test skips the lock once an instance exists, and
            // the inner test stops two threads that both passed the outer test from each creating
            // a helper.
            synchronized(PreferenceHelper::class.java) {
                if (PreferenceHelper.instance == null) {
                    val helper = PreferenceHelper()
                    PreferenceHelper.instance = helper
                    // store and editor are filled only while still null, so values already present
                    // on the helper are kept.
                    if (helper.store == null) {
                        helper.store = EncryptedSharedPreferences(hostActivity)
                    }
                    if (helper.editor == null) {
                        helper.editor = EncryptedSharedPreferences.Editor()
                    }
                }
            }
        }

        // Shared instance must be loaded and a provider present
        // If provide() returns null, `!!` throws here, before any view is bound.
        NetworkHelperProvider.getApi()!!

        // Bind Views
        initializeViews()

        // The value 1 is the only case in which the per-tab views and button rows are bound, and
        // later code tests for the same value before using them.
        if (SdkUtils.getOrientation(requireActivity()) == 1) {
            bindVerticalLayoutViews()
        }

        // Setup button listeners
        setupButtonListeners()

        // Setup tab listeners
        setupTabListeners()

        // Initialize UI states
        thongBaoText.requestFocus()
        // At creation the tab content comes from this explicit call, because the focus listener on
        // thongBaoText is installed only later, in onResume.
        showThongBaoFragment()

        // Update button visibility based on config
        updateWebsiteButton()
        updateFanpageButton()
        updateGroupButton()
        updateMessengerButton()
        updateCskhButton()
        updateBxhTabVisibility()

        return rootView
    }

    // ========== Lifecycle Methods ==========

    override fun onResume() {
        thongBaoText.requestFocus()
        thongBaoText.isClickable = true
        thongBaoText.isFocusable = true
        // The listener is replaced on every resume. Whenever thongBaoText gains focus, it swaps in
        // a new BannerFragment and repaints the tab bar like the click listener does, except that
        // the other labels get R.color.color_normal instead of txt_unfocus.
        thongBaoText.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                showThongBaoFragment()
                thongBaoText.setTextColor(Color.WHITE)
                bxhText.setTextColor(contextOf(this).getColor(R.color.color_normal))
                tinTucText.setTextColor(contextOf(this).getColor(R.color.color_normal))
                taiKhoanText.setTextColor(contextOf(this).getColor(R.color.color_normal))

                notifyIcon.background = contextOf(this).getDrawable(R.drawable.vector_8)
                tinTucIcon.background = contextOf(this).getDrawable(R.drawable.union_unselect)
                bxhIcon.background = contextOf(this).getDrawable(R.drawable.vector_9)
                taiKhoanIcon.background = contextOf(this).getDrawable(R.drawable.taikhoan_unselect)

                thongBaoView?.visibility = View.VISIBLE
                tinTucView?.visibility = View.GONE
                bxhView?.visibility = View.GONE
                taiKhoanView?.visibility = View.GONE
            }
        }
        super.onResume()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            // Only the CALL_PHONE request code is handled. An empty grantResults, which the
            // platform delivers when the request is interrupted, is treated the same as a denial.
            callPhoneRequestCode -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    // The fallback here is "0000 0000", while the button path uses an empty
                    // string. dialPhone builds the tel: Uri from whichever value is returned.
                    val mobile = PreferencesHelper.getString(hostActivity, "mobile", "0000 0000")
                    dialPhone(mobile)
                } catch (e: Exception) {
                }
            } else {
                Toast.makeText(hostActivity, "Permission Denied", Toast.LENGTH_SHORT).show()
                // After the toast, if the permission is still missing, a dialog offers to ask
                // again. OK calls requestPermissions with the same code, so the answer comes back
                // to this method, and Cancel only closes the dialog.
                if (ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    val dialogClickListener = DialogInterface.OnClickListener { _, _ ->
                        requestPermissions(
                            arrayOf(Manifest.permission.CALL_PHONE),
                            callPhoneRequestCode
                        )
                    }
                    AlertDialog.Builder(requireActivity())
                        .setMessage("You need to allow access permissions")
                        .setPositiveButton("OK", dialogClickListener)
                        .setNegativeButton("Cancel", null)
                        .create()
                        .show()
                }
            }
        }
    }

    // ========== Bind Views ==========

    private fun initializeViews() {
        // Tab labels
        bxhText = rootView.findViewById(R.id.txtBXH)
        thongBaoText = rootView.findViewById(R.id.txtThongBao)
        tinTucText = rootView.findViewById(R.id.txtTinTuc)
        taiKhoanText = rootView.findViewById(R.id.txtTaiKhoan)

        // Buttons
        closeButton = rootView.findViewById(R.id.btnClose)
        // Unlike the ids in bindVerticalLayoutViews, these are bound whatever getOrientation
        // returns, so the inflated layout has to contain all of them in every case.
        trangChuButton = rootView.findViewById(R.id.btn_trangchu)
        fanpageButton = rootView.findViewById(R.id.btn_ib_fb)
        groupButton = rootView.findViewById(R.id.btn_group)
        chatButton = rootView.findViewById(R.id.btn_chat)
        cskhButton = rootView.findViewById(R.id.btn_cskh)

        // Tab icons
        notifyIcon = rootView.findViewById(R.id.ivNotify)
        tinTucIcon = rootView.findViewById(R.id.ivTinTuc)
        taiKhoanIcon = rootView.findViewById(R.id.ivTaiKhoan)
        bxhIcon = rootView.findViewById(R.id.ivBXH)

        // Button labels
        trangChuText = rootView.findViewById(R.id.txtTrangchu)
        fanpageText = rootView.findViewById(R.id.txtFanpage)
        groupText = rootView.findViewById(R.id.txtGroup)
        messageText = rootView.findViewById(R.id.txtMessage)
        cskhText = rootView.findViewById(R.id.txtCSKH)
        hotlineText = rootView.findViewById(R.id.txtHotline)
    }

    /**
     * Called only when getOrientation returns 1. Any field it does not set stays null, which turns
     * the later ?. visibility changes into no-ops.
     */
    private fun bindVerticalLayoutViews() {
        bxhView = rootView.findViewById(R.id.view_bxh)
        thongBaoView = rootView.findViewById(R.id.view_thongbao)
        tinTucView = rootView.findViewById(R.id.view_tintuc)
        taiKhoanView = rootView.findViewById(R.id.view_taikhoan)

        trangChuLayout = rootView.findViewById(R.id.llTrangchu)
        fanpageLayout = rootView.findViewById(R.id.llFanpage)
        groupLayout = rootView.findViewById(R.id.llGroup)
        chatLayout = rootView.findViewById(R.id.llChat)
        mobileLayout = rootView.findViewById(R.id.llMobile)
    }

    // ========== Listener Methods ==========

    private fun setupButtonListeners() {
        closeButton.setOnClickListener {
            // The result is set before finish so that a caller which started the host activity for
            // a result receives RESULT_OK.
            requireActivity().setResult(Activity.RESULT_OK)
            requireActivity().finish()
        }

        trangChuButton.setOnClickListener {
            try {
                // updateWebsiteButton hides this button when the stored value is empty or "null",
                // so when it can be clicked a value is normally present.
                val url = PreferencesHelper.getString(activity, "websiteUrl", "")
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(intent)
            } catch (e: Exception) {
            }
        }

        fanpageButton.setOnClickListener {
            val url = PreferencesHelper.getString(activity, "fanpageUrl", "")
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(toFacebookAppUrl(url))
                startActivity(intent)
            } catch (e: Exception) {
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(intent)
                } catch (e1: Exception) {
                }
            }
        }

        groupButton.setOnClickListener {
            val url = PreferencesHelper.getString(activity, "groupUrl", "")
            try {
                // openFacebookByLink already catches its own exceptions, so this try only adds an
                // outer guard.
                openFacebookByLink(url)
            } catch (e: Exception) {
            }
        }

        chatButton.setOnClickListener {
            val url = PreferencesHelper.getString(activity, "messagerUrl", "")
            // The id is the text after the last slash: "a/b/abc" gives "abc". With no slash,
            // lastIndexOf returns -1 and +1 makes it 0, so the whole string is used; a trailing
            // slash gives an empty id.
            val idMessage = url.substring(url.lastIndexOf("/") + 1)
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("fb://messaging/$idMessage"))
                startActivity(intent)
            } catch (e: Exception) {
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(intent)
                } catch (e1: Exception) {
                }
            }
        }

        cskhButton.setOnClickListener {
            // Without CALL_PHONE the click only requests it and returns. The call then happens in
            // onRequestPermissionsResult, which reads the number again.
            if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                    arrayOf(Manifest.permission.CALL_PHONE),
                    callPhoneRequestCode
                )
                return@setOnClickListener
            }
            try {
                // ACTION_CALL needs the CALL_PHONE permission checked just above; without it,
                // startActivity throws SecurityException.
                val mobile = PreferencesHelper.getString(activity, "mobile", "")
                dialPhone(mobile)
            } catch (e: Exception) {
            }
        }
    }

    private fun setupTabListeners() {
        // Each tab listener follows one pattern: swap in its child fragment, paint its own label
        // white and the others txt_unfocus, give itself the selected icon and the others the
        // unselected ones, then show only its own view. This one skips the orientation test that
        // the other three make, relying on ?. being a no-op when the views were never bound.
        thongBaoText.setOnClickListener {
            showThongBaoFragment()
            thongBaoText.setTextColor(Color.WHITE)
            bxhText.setTextColor(hostActivity.resources.getColor(R.color.txt_unfocus))
            tinTucText.setTextColor(hostActivity.resources.getColor(R.color.txt_unfocus))
            taiKhoanText.setTextColor(hostActivity.resources.getColor(R.color.txt_unfocus))

            notifyIcon.background = hostActivity.resources.getDrawable(R.drawable.vector_8)
            tinTucIcon.background = hostActivity.resources.getDrawable(R.drawable.union_unselect)
            taiKhoanIcon.background = hostActivity.resources.getDrawable(R.drawable.taikhoan_unselect)
            bxhIcon.background = hostActivity.resources.getDrawable(R.drawable.vector_9)

            thongBaoView?.visibility = View.VISIBLE
            tinTucView?.visibility = View.GONE
            taiKhoanView?.visibility = View.GONE
            bxhView?.visibility = View.GONE
        }

        tinTucText.setOnClickListener {
            showTinTucFragment()
            thongBaoText.setTextColor(contextOf(this).getColor(R.color.txt_unfocus))
            bxhText.setTextColor(contextOf(this).getColor(R.color.txt_unfocus))
            tinTucText.setTextColor(Color.WHITE)
            taiKhoanText.setTextColor(contextOf(this).getColor(R.color.txt_unfocus))

            // notifyIcon uses vector_6 whenever another tab is chosen and vector_8 when its own
            // tab is; bxhIcon switches in the same way between vector_9 and vector_7.
            notifyIcon.background = contextOf(this).getDrawable(R.drawable.vector_6)
            tinTucIcon.background = contextOf(this).getDrawable(R.drawable.union_select)
            taiKhoanIcon.background = contextOf(this).getDrawable(R.drawable.taikhoan_unselect)
            bxhIcon.background = contextOf(this).getDrawable(R.drawable.vector_9)

            if (SdkUtils.getOrientation(requireActivity()) == 1) {
                thongBaoView?.visibility = View.GONE
                tinTucView?.visibility = View.VISIBLE
                taiKhoanView?.visibility = View.GONE
                bxhView?.visibility = View.GONE
            }
        }

        taiKhoanText.setOnClickListener {
            showTaiKhoanFragment()
            thongBaoText.setTextColor(contextOf(this).getColor(R.color.txt_unfocus))
            bxhText.setTextColor(contextOf(this).getColor(R.color.txt_unfocus))
            tinTucText.setTextColor(contextOf(this).getColor(R.color.txt_unfocus))
            taiKhoanText.setTextColor(Color.WHITE)

            notifyIcon.background = contextOf(this).getDrawable(R.drawable.vector_6)
            tinTucIcon.background = contextOf(this).getDrawable(R.drawable.union_unselect)
            bxhIcon.background = contextOf(this).getDrawable(R.drawable.vector_9)
            taiKhoanIcon.background = contextOf(this).getDrawable(R.drawable.taikhoan_select)

            if (SdkUtils.getOrientation(requireActivity()) == 1) {
                thongBaoView?.visibility = View.GONE
                tinTucView?.visibility = View.GONE
                bxhView?.visibility = View.GONE
                taiKhoanView?.visibility = View.VISIBLE
            }
        }

        // After updateBxhTabVisibility hides bxhText, this listener can no longer be reached by a
        // tap.
        bxhText.setOnClickListener {
            showBxhFragment()
            thongBaoText.setTextColor(contextOf(this).getColor(R.color.txt_unfocus))
            bxhText.setTextColor(Color.WHITE)
            tinTucText.setTextColor(contextOf(this).getColor(R.color.txt_unfocus))
            taiKhoanText.setTextColor(contextOf(this).getColor(R.color.txt_unfocus))

            notifyIcon.background = contextOf(this).getDrawable(R.drawable.vector_6)
            tinTucIcon.background = contextOf(this).getDrawable(R.drawable.union_unselect)
            taiKhoanIcon.background = contextOf(this).getDrawable(R.drawable.taikhoan_unselect)
            bxhIcon.background = contextOf(this).getDrawable(R.drawable.vector_7)

            if (SdkUtils.getOrientation(requireActivity()) == 1) {
                thongBaoView?.visibility = View.GONE
                tinTucView?.visibility = View.GONE
                taiKhoanView?.visibility = View.GONE
                bxhView?.visibility = View.VISIBLE
            }
        }
    }

    // ========== Fragment Management ==========

    fun showBxhFragment() {
        try {
            val fm = childFragmentManager
            val ft = fm.beginTransaction()
            val rankingFragment = RankingFragment()
            // replace removes whatever fragment is in R.id.contanner_main and adds a new instance,
            // so a tab's state is not kept between switches. Nothing is added to the back stack,
            // so Back does not return to the previous tab.
            ft.replace(R.id.contanner_main, rankingFragment)
            ft.commit()
        } catch (e: Exception) {
        }
    }

    fun showThongBaoFragment() {
        try {
            val fm = childFragmentManager
            val ft = fm.beginTransaction()
            val bannerFragment = BannerFragment()
            // Called from onCreateView and from the focus and click listeners, so a fresh
            // BannerFragment replaces the current one each time, even when that tab is already
            // showing.
            ft.replace(R.id.contanner_main, bannerFragment)
            ft.commit()
        } catch (e: Exception) {
        }
    }

    fun showTinTucFragment() {
        try {
            val fm = childFragmentManager
            val ft = fm.beginTransaction()
            val tinTucFragment = TinTucFragment()
            ft.replace(R.id.contanner_main, tinTucFragment)
            ft.commit()
        } catch (e: Exception) {
        }
    }

    fun showTaiKhoanFragment() {
        try {
            val fm = childFragmentManager
            val ft = fm.beginTransaction()
            val taiKhoanFragment = TaiKhoanFragment()
            ft.replace(R.id.contanner_main, taiKhoanFragment)
            ft.commit()
        } catch (e: Exception) {
        }
    }

    // ========== UI Update Methods ==========

    private fun updateBxhTabVisibility() {
        val prefs = PreferencesHelper.getPrefs(activity)
        // hasRanking defaults to false, so the tab's label and icon are hidden unless the flag was
        // stored as true. As with the buttons, nothing here shows them again.
        val hasRanking = prefs.getBoolean("hasRanking", false)
        if (!hasRanking) {
            bxhIcon.visibility = View.GONE
            bxhText.visibility = View.GONE
        }
    }

    fun updateWebsiteButton() {
        val websiteUrl = PreferencesHelper.getString(activity, "websiteUrl", "")
        // A value equal to the text "null" counts as empty. Outside orientation 1 the button and
        // its label are hidden separately; in orientation 1 the whole trangChuLayout row is
        // hidden, which does nothing if the row was never bound.
        if (TextUtils.isEmpty(websiteUrl) || TextUtils.equals("null", websiteUrl)) {
            if (SdkUtils.getOrientation(requireActivity()) != 1) {
                trangChuButton.visibility = View.GONE
                trangChuText.visibility = View.GONE
            } else {
                trangChuLayout?.visibility = View.GONE
            }
        }
    }

    fun updateFanpageButton() {
        val fanpageUrl = PreferencesHelper.getString(activity, "fanpageUrl", "")
        // Same test as updateWebsiteButton, applied to the stored fanpage URL that fanpageButton
        // later opens.
        if (TextUtils.isEmpty(fanpageUrl) || TextUtils.equals("null", fanpageUrl)) {
            if (SdkUtils.getOrientation(requireActivity()) != 1) {
                fanpageButton.visibility = View.GONE
                fanpageText.visibility = View.GONE
            } else {
                fanpageLayout?.visibility = View.GONE
            }
        }
    }

    fun updateGroupButton() {
        val groupUrl = PreferencesHelper.getString(activity, "groupUrl", "")
        // Same test, applied to the URL that groupButton passes to openFacebookByLink.
        if (TextUtils.isEmpty(groupUrl) || TextUtils.equals("null", groupUrl)) {
            if (SdkUtils.getOrientation(requireActivity()) != 1) {
                groupButton.visibility = View.GONE
                groupText.visibility = View.GONE
            } else {
                groupLayout?.visibility = View.GONE
            }
        }
    }

    fun updateMessengerButton() {
        val messengerUrl = PreferencesHelper.getString(activity, "messagerUrl", "")
        // The key is read as "messagerUrl", matching the key the chat button reads, so both see
        // the same value.
        if (TextUtils.isEmpty(messengerUrl) || TextUtils.equals("null", messengerUrl)) {
            if (SdkUtils.getOrientation(requireActivity()) != 1) {
                chatButton.visibility = View.GONE
                messageText.visibility = View.GONE
            } else {
                chatLayout?.visibility = View.GONE
            }
        }
    }

    fun updateCskhButton() {
        val mobile = PreferencesHelper.getString(activity, "mobile", "")
        if (TextUtils.isEmpty(mobile) || TextUtils.equals("null", mobile)) {
            // Outside orientation 1 three views are hidden here, hotlineText as well as the button
            // and cskhText; in orientation 1 the single mobileLayout row covers them.
            if (SdkUtils.getOrientation(requireActivity()) != 1) {
                cskhButton.visibility = View.GONE
                hotlineText.visibility = View.GONE
                cskhText.visibility = View.GONE
            } else {
                mobileLayout?.visibility = View.GONE
            }
        }
    }

    // ========== Utility Methods ==========

    fun dialPhone(phone: String) {
        // ACTION_CALL starts the call directly and needs CALL_PHONE, which every caller checks or
        // requests first. The number is placed into tel: as given, so "0000 0000" becomes tel:0000
        // 0000.
        val dialIntent = Intent(
            Intent.ACTION_CALL,
            Uri.parse("tel:$phone")
        )
        startActivity(dialIntent)
    }

    fun openFacebookByLink(url: String) {
        try {
            val facebookIntent = Intent(Intent.ACTION_VIEW)
            // resolveFacebookUrl returns null while the activity is finishing, and the check below
            // then skips startActivity.
            val facebookUrl = resolveFacebookUrl(requireActivity(), url)
            if (facebookUrl != null && facebookUrl.isNotEmpty()) {
                facebookIntent.data = Uri.parse(facebookUrl)
                startActivity(facebookIntent)
            }
        } catch (e: Exception) {
        }
    }

    companion object {
        @JvmStatic
        fun toFacebookAppUrl(facebookUrl: String): String {
            try {
                return "fb://facewebmodal/f?href=$facebookUrl"
            } catch (ignored: Exception) {
            }
            return facebookUrl
        }

        @JvmStatic
        fun resolveFacebookUrl(activity: FragmentActivity, facebookUrl: String): String? {
            // A finishing activity yields null, and the caller then opens nothing.
            if (activity.isFinishing) {
                return null
            }
            val packageManager = activity.packageManager
            return try {
                val info = packageManager.getPackageInfo("com.facebook.katana", 0)
                if (info.versionCode >= 3002850) {
                    "fb://facewebmodal/f?href=$facebookUrl"
                } else {
                    "fb://page/${extractFacebookPageId(activity, facebookUrl)}"
                }
            } catch (e: PackageManager.NameNotFoundException) {
                facebookUrl
            }
        }

        @JvmStatic
        fun extractFacebookPageId(activity: FragmentActivity?, url: String): String? {
            if (activity == null) return null
            return try {
                // The pattern is a regex, so "." matches any character
                val split = url.split(Regex(".com/")).toTypedArray()
                // Exactly two pieces means a single match: "a.com/xyz" splits into "a" and "xyz"
                // and returns "xyz". No match, or more than one, returns the input unchanged.
                if (split.size == 2) {
                    split[1]
                } else {
                    url
                }
            } catch (e: Exception) {
                url
            }
        }
    }
}
