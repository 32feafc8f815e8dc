/*
 * Shows a web page in a WebView with a close button and picks the page from the "link" argument.
 * "tos" and "privacy" load the terms or privacy page, a link containing "http" is loaded as given,
 * and any other value shows the privacy page. Terms and privacy URLs come from the
 * PreferenceHelper store that ConfigParser fills from term_info, and the R.string.language
 * resource chooses among them. When neither an English nor a Vietnamese URL is stored, bundled
 * asset pages are used instead. initViews sets a title that matches the same link values, and the
 * close handler removes the page from whatever hosts it.
 */
package com.brileren.internal

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageButton
import androidx.fragment.app.DialogFragment
import com.valraren.splay.R

internal class WebFragment : BaseFragment() {

    /**
     * Stays "" when there is no "link" argument, which gives the privacy page and the news title.
     */
    private var link = ""

    private fun readArguments() {
        if (arguments != null) {
            val bundle = requireArguments()
            if (bundle.containsKey("link")) {
                link = bundle.getString("link")!!
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_web, container, false)
        val btnClose = rootView.findViewById<ImageButton>(R.id.btn_close)

        // link must be read before the URL choice below, which depends on it.
        readArguments()
        btnClose.setOnClickListener { view -> onCloseClicked(this, view) }

        val webView = rootView.findViewById<WebView>(R.id.webview)

        webView.settings.javaScriptEnabled = true

        // url starts as the privacy page so that every link value leaves it set; the branches
        // further down only replace it.
        var url: String
        // Remote URLs are used only when the En or Vi URL is set. A config with only a Km URL
        // still loads the asset, and Khmer without a Km URL takes the En one.
        if (TextUtils.isEmpty(PreferenceHelper.getInstance(hostContext)!!.getPrivacyUrlEn()) && TextUtils.isEmpty(
                PreferenceHelper.getInstance(hostContext)!!.getPrivacyUrlVi()
            )
        ) {
            url = String.format("file:///android_asset/privacy_%s.html", getString(R.string.language))
        } else {
            if ("vi" == getString(R.string.language)) {
                url =
                    PreferenceHelper.getInstance(hostContext)!!.getPrivacyUrlVi().toString()
            } else if ("km" == getString(R.string.language) && !TextUtils.isEmpty(PreferenceHelper.getInstance(hostContext)!!.getPrivacyUrlKm())) {
                url =
                    PreferenceHelper.getInstance(hostContext)!!.getPrivacyUrlKm().toString()
            } else {
                url =
                    PreferenceHelper.getInstance(hostContext)!!.getPrivacyUrlEn().toString()
            }

        }

        // Repeats the privacy selection with the Tos URLs. For example, language "km" with no Km
        // URL but an En URL loads the En terms page.
        if (TextUtils.equals("tos", link)) {
            if (TextUtils.isEmpty(PreferenceHelper.getInstance(hostContext)!!.getTosUrlEn()) && TextUtils.isEmpty(
                    PreferenceHelper.getInstance(hostContext)!!.getTosUrlVi()
                )
            ) {
                url = String.format("file:///android_asset/tos_%s.html", getString(R.string.language))

            } else {

                if ("vi" == getString(R.string.language)) {
                    url = PreferenceHelper.getInstance(hostContext)!!.getTosUrlVi().toString()
                } else if ("km" == getString(R.string.language) && !TextUtils.isEmpty(PreferenceHelper.getInstance(hostContext)!!.getTosUrlKm())) {
                    url = PreferenceHelper.getInstance(hostContext)!!.getTosUrlKm().toString()
                } else {
                    url = PreferenceHelper.getInstance(hostContext)!!.getTosUrlEn().toString()
                }
            }
        } else if (TextUtils.equals("privacy", link)) {
            if (TextUtils.isEmpty(PreferenceHelper.getInstance(hostContext)!!.getPrivacyUrlEn()) && TextUtils.isEmpty(
                    PreferenceHelper.getInstance(hostContext)!!.getPrivacyUrlVi()
                )
            ) {
                url = String.format(
                    "file:///android_asset/privacy_%s.html",
                    getString(R.string.language)
                )
            } else {

                if ("vi" == getString(R.string.language)) {
                    url =
                        PreferenceHelper.getInstance(hostContext)!!.getPrivacyUrlVi().toString()
                } else if ("km" == getString(R.string.language) && !TextUtils.isEmpty(PreferenceHelper.getInstance(hostContext)!!.getPrivacyUrlKm())) {
                    url =
                        PreferenceHelper.getInstance(hostContext)!!.getPrivacyUrlKm().toString()
                } else {
                    url =
                        PreferenceHelper.getInstance(hostContext)!!.getPrivacyUrlEn().toString()
                }
            }
        } else if (link.contains("http")) {
            // The contains test matches "http" anywhere, so both http and https links load
            // directly. A link that does not match keeps the privacy page chosen above.
            url = link
        }

        webView.loadUrl(url)

        return rootView
    }


    /**
     * "tos" and "privacy" get their page titles; everything else, including direct links and an
     * empty link, gets the news title.
     */
    override fun initViews() {
        if (TextUtils.equals("tos", link)) {
            showTitle(getString(R.string.lbl_title_tos))
        } else if (TextUtils.equals("privacy", link)) {
            showTitle(getString(R.string.lbl_pivacy_policy))
        } else {
            showTitle(getString(R.string.lbl_news))
        }
    }

    override fun initData() {
    }

    companion object {

        /**
         * Takes the fragment explicitly; the click listener in onCreateView passes this.
         */
        fun onCloseClicked(fragment: WebFragment, view: View) {
            // Closes this page by popping it from the back stack. Off a back stack, close dismisses the
            // dialog it is shown in (a banner's page), or else ends the host activity (the web dialog).
            if (!fragment.requireFragmentManager().popBackStackImmediate()) {
                // as? gives null when there is no parent or the parent is not a DialogFragment,
                // and that case finishes the activity.
                val dialog = fragment.parentFragment as? DialogFragment
                if (dialog != null && dialog.showsDialog) dialog.dismiss() else fragment.requireActivity().finish()
            }
        }
    }
}
