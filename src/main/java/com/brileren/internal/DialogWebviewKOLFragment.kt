package com.brileren.internal

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.valraren.gamesdk.core.SplayGameSDK

/**
 * AuthenActivity's "frag_dialog_kol" screen, opened when the role-exist check answers 1: the KOL
 * code entry. The code dialog is the SDK's own (DialogUtils.showKolInputDialog), shown over the
 * game's activity like the other KOL dialogs, and its answer goes through the KOL callback, which
 * saves the code and sends it (SplayGameSDK.createKolSuccessListener / onSendDataKOLError). This
 * screen only opens it, so the activity closes at once and the dialog stays with the game.
 */
class DialogWebviewKOLFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a game activity to show it on, the dialog stays over this one.
        var owner = SplayGameSDK.currentActivity
        if (owner == null || owner.isFinishing) owner = requireActivity()
        DialogUtils.showKolInputDialog(owner, KolRetryCallback(SplayGameSDK.getInstance()))
        if (owner !== requireActivity()) requireActivity().finish()
    }
}
