/*
 * Shows a transparent dialog whose content depends on the "KEY_VALUE_LOCAL" argument. For the
 * in-game button type it fetches the app config, and once the config parses it swaps a
 * MenuFragment into the container. The two image types show an ImagePopupFragment with type
 * "popup" or "trigger-banner". The container FrameLayout is found in onCreateView and reused by
 * the config callback, so the callback depends on onCreateView having set it. Dismissing the
 * dialog finishes the host activity with RESULT_OK.
 */
package com.brileren.internal

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.android.volley.Response
import com.valraren.splay.R
import org.json.JSONObject

class PopupImageDialogFragment : DialogFragment() {
	companion object {
		const val INITIAL_VALUE = 0
	}

	/**
	 * A missing argument becomes the text "null" through toString; it matches no branch, so the
	 * default layout is shown with nothing loaded.
	 */
	var popupType = ""
	private lateinit var frameLayout: FrameLayout

	/**
	 * Kept from onAttach so the network callback can use it after the view has been built.
	 */
	private lateinit var context: Context

	private var prefsManager: PreferenceHelper? = null

	override fun onAttach(context: Context) {
		super.onAttach(context)
		this.context = context
	}

	override fun getTheme(): Int {
		return R.style.DialogTheme
	}

	override fun onCreateView(
			inflater: LayoutInflater,
			container: ViewGroup?,
			savedInstanceState: Bundle?
	): View? {
		// Default view for an unknown type; the in-game branch inflates the same layout again.
		var view: View = inflater.inflate(R.layout.activity_image_button, container, false)
		val bundle = this.arguments
		popupType = bundle?.getString("KEY_VALUE_LOCAL").toString()
		if (TextUtils.equals(popupType, "frag_show_ingame_button")) {
			view = inflater.inflate(R.layout.activity_image_button, container, false)
			dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

			frameLayout = view.findViewById(R.id.container_button_ingame)

			frameLayout.clipToOutline = true

			// lazily create the shared preference helper (double-checked locking)
			if (PreferenceHelper.instance == null) {
				synchronized(PreferenceHelper::class.java) {
					if (PreferenceHelper.instance == null) {
						val helper = PreferenceHelper()
						PreferenceHelper.instance = helper
						// Inside the lock the helper gets an EncryptedSharedPreferences store and
						// that store's editor, so its reads and writes go through the encrypting
						// wrapper.
						if (helper.store == null) {
							helper.store = EncryptedSharedPreferences(context)
						}
						if (helper.editor == null) {
							helper.editor = helper.store!!.edit()
						}
					}
				}
			}
			prefsManager = PreferenceHelper.instance
			val api = NetworkHelperProvider.getApi()!!
			// Success goes to onConfigLoaded, and errors go to an ErrorResponseListener that holds
			// this fragment.
			api.requestConfigApp(prefsManager!!.getServiceId(), createConfigListener(), ErrorResponseListener(this))

		} else if (TextUtils.equals(popupType, "frag_show_image_login")) {
			view = inflater.inflate(R.layout.image_banner, container, false)
			dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

			frameLayout = view.findViewById(R.id.container_button_ingame)

			frameLayout.clipToOutline = true
			// An alpha of 80 out of 255 leaves the container background about a third opaque.
			frameLayout.background.alpha = 80

			// Padding is 10 px, set left and right in portrait and top and bottom otherwise.
			if (SdkUtils.getOrientation(requireActivity()) == Configuration.ORIENTATION_PORTRAIT) {
				frameLayout.setPadding(10, 0, 10, 0)
			} else {
				frameLayout.setPadding(0, 10, 0, 10)
			}
			replaceShowImageFragment("popup")

		} else if (TextUtils.equals(popupType, "frag_show_image_call")) {
			view = inflater.inflate(R.layout.image_banner, container, false)
			dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

			frameLayout = view.findViewById(R.id.container_button_ingame)

			frameLayout.clipToOutline = true
			frameLayout.background.alpha = 80


			if (SdkUtils.getOrientation(requireActivity()) == Configuration.ORIENTATION_PORTRAIT) {
				frameLayout.setPadding(10, 0, 10, 0)
			} else {
				frameLayout.setPadding(0, 10, 0, 10)
			}
			// The two image branches share layout and styling and differ only in the type passed
			// here.
			replaceShowImageFragment("trigger-banner")

		}
		return view
	}

	override fun onDismiss(dialog: DialogInterface) {
		super.onDismiss(dialog)
		// The result is set before finish, so the activity's caller gets RESULT_OK however the
		// dialog was closed.
		requireActivity().setResult(Activity.RESULT_OK)
		requireActivity().finish()
	}

	private fun createConfigListener(): Response.Listener<JSONObject?> {
		return Response.Listener { response -> onConfigLoaded(response) }
	}

	private fun onConfigLoaded(response: JSONObject?) {
		var configValid: Boolean
		try {
			// A null response or a parse failure throws into the outer catch, which leaves the
			// container as it was.
			configValid = JsonDataParser.parseConfig(context, response!!)
			if (configValid) {
				frameLayout.visibility = View.VISIBLE
				replaceButtonImageFragment()
			} else {
				//                hide frameLayout
				frameLayout.visibility = View.GONE
				try {
					// An invalid config hides the container and opens the stored review URL, or a
					// fixed default, with a view intent. If that fails the dialog is dismissed,
					// which also finishes the activity.
					val referrerUrl: String = PreferencesHelper.getString(context, "sdkReviewUrl", "https://www.google.com/")
					if (!TextUtils.isEmpty(referrerUrl)) {
						val onClick = Intent(Intent.ACTION_VIEW, Uri.parse(referrerUrl))
						context.startActivity(onClick)
					}
				} catch (exception: Exception) {
					dismiss()
				}
			}
		} catch (exception: Exception) {


		}
	}

	/**
	 * replace swaps out whatever child is already in the container instead of stacking another one
	 * on top.
	 */
	private fun replaceShowImageFragment(type: String) {
		try {
			val fragmentManager = childFragmentManager
			val transaction = fragmentManager.beginTransaction()
			val bundle = Bundle()
			bundle.putString("type", type)

			val fragment: Fragment = ImagePopupFragment()
			fragment.arguments = bundle
			transaction.replace(R.id.container_button_ingame, fragment, "FragmentShowImage")
			// The commit runs asynchronously, after onCreateView has returned the view holding the
			// container. Any exception thrown here is swallowed.
			transaction.commit()
		} catch (exception: Exception) {
		}
	}

	private fun replaceButtonImageFragment() {
		try {
			val fragmentManager = childFragmentManager
			val transaction = fragmentManager.beginTransaction()
			val fragment: Fragment = MenuFragment()
			transaction.replace(R.id.container_button_ingame, fragment, "ButtonImageFragment")
			transaction.commit()
		} catch (exception: Exception) {
		}
	}
}
