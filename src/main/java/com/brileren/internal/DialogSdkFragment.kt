package com.brileren.internal

import android.os.Bundle
import androidx.fragment.app.Fragment

/**
 * AuthenActivity's "frag_dialog" screen. AuthenActivity places its screens in a container, where a
 * DialogFragment gets no dialog window, so this screen shows PopupImageDialogFragment as a real
 * dialog and hands it the kind it was opened for ("type_dialog_frag") as its "KEY_VALUE_LOCAL".
 * Closing that dialog finishes the activity.
 */
class DialogSdkFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a re-creation the child manager restores the dialog itself.
        if (savedInstanceState == null) {
            val bundle = Bundle()
            bundle.putString("KEY_VALUE_LOCAL", arguments?.getString("type_dialog_frag"))
            val dialogFragment = PopupImageDialogFragment()
            dialogFragment.arguments = bundle
            dialogFragment.show(childFragmentManager, "TAG_DIALOG")
        }
    }
}
