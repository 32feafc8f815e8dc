/*
 * Hosts the SDK's account, guest, payment, dialog and account-removal screens in one container
 * view, and picks which to show from the extras of the intent that started or reused the activity.
 * onCreate and onNewIntent run the same ordered checks over those extras. The first match decides
 * which fragment goes into R.id.container, and every screen except the default one gets the whole
 * extras Bundle as its arguments. Each screen is stored under a fixed tag so a later intent can
 * find and reuse the instance the fragment manager already holds. onActivityResult passes results
 * on to the screen in the container, and the language from LocaleHelper is applied to the context
 * before any of this runs.
 */
package com.valraren.gamesdk

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.brileren.internal.AccountSelectFragment
import com.brileren.internal.AnalyticsLogger
import com.brileren.internal.AuthenFragment
import com.brileren.internal.DialogSdkFragment
import com.brileren.internal.DialogUpdateInfoFragment
import com.brileren.internal.DetailDialogFragment
import com.brileren.internal.DialogWebviewKOLFragment
import com.brileren.internal.GuestAccountInfoFragment
import com.brileren.internal.RemoveUserStep1Fragment
import com.brileren.internal.LocaleHelper
import com.brileren.internal.LoginFragment
import com.brileren.internal.PopUpNotifyAppFragment
import com.brileren.internal.PurchaseFragment
import com.brileren.internal.RegisterGuestAccountFragment
import com.brileren.internal.RemoveUserFragment
import com.valraren.splay.R

/**
 * Holds no fields of its own; the intent extras and the fragment manager's contents carry all
 * screen state between calls.
 */
class AuthenActivity : AppCompatActivity() {

    /**
     * Runs before onCreate. The language from LocaleHelper.getLanguage is applied to the base
     * context, and super receives the resulting context, so layouts and strings loaded later in
     * this activity resolve through it rather than the device default.
     */
    override fun attachBaseContext(base: Context) {
        val language = LocaleHelper.getLanguage(base)
        val newContext = LocaleHelper.applyLanguage(base, language)
        super.attachBaseContext(newContext)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must supply a view with id container, since every branch below replaces into
        // R.id.container.
        setContentView(R.layout.activity_authen)
        // ADJUST_RESIZE shrinks the window when the keyboard opens so input fields stay visible,
        // and STATE_HIDDEN keeps the keyboard closed when the activity first appears.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        try {
            // The !! throws when the intent carries no extras. The catch below then only prints
            // the trace, so no fragment is placed and the container stays empty.
            val getIntentResume = intent.extras!!
            // Branches are tested top to bottom and only the first true one runs. The two boolean
            // flags are checked before fragment_name, so extras with fast_login set to true and
            // fragment_name equal to frag_payment show the guest registration screen, not the
            // purchase screen.
            when {
                // Needs both the key and a true value; the key present with false falls through to
                // the next checks.
                getIntentResume.containsKey("com.valraren.gamesdk.create.fast_login") && getIntentResume.getBoolean("com.valraren.gamesdk.create.fast_login") -> {
                    val fragmentManager = supportFragmentManager
                    val transaction = fragmentManager.beginTransaction()

                    // A fragment already stored under this tag is reused instead of creating a
                    // second one. Either way it receives the current extras as arguments before it
                    // goes into the container.
                    var registerGuestAccountFragment = fragmentManager.findFragmentByTag("RegisterGuestAccountFragment")
                    if (registerGuestAccountFragment == null)
                        registerGuestAccountFragment = RegisterGuestAccountFragment()
                    registerGuestAccountFragment.arguments = getIntentResume
                    // replace removes whatever the container held, and the tag given here is what
                    // the lookup above and onNewIntent search for next time. No addToBackStack
                    // call is made, so Back does not return to the replaced screen.
                    transaction.replace(R.id.container, registerGuestAccountFragment, "RegisterGuestAccountFragment").commit()
                }

                // Shows the guest account information screen, stored under the tag
                // GuestUserInfoFragment, which the matching branch in onNewIntent looks up.
                getIntentResume.containsKey("com.valraren.gamesdk.view.fast.login.profile") && getIntentResume.getBoolean("com.valraren.gamesdk.view.fast.login.profile") -> {
                    val fragmentManager = supportFragmentManager
                    val trans = fragmentManager.beginTransaction()
                    var guestUserInformationFragment = fragmentManager.findFragmentByTag("GuestUserInfoFragment")
                    if (guestUserInformationFragment == null)
                        guestUserInformationFragment = GuestAccountInfoFragment()
                    guestUserInformationFragment.arguments = getIntentResume
                    trans.replace(R.id.container, guestUserInformationFragment, "GuestUserInfoFragment").commit()
                }

                // TextUtils.equals accepts null, so a fragment_name key holding null matches none
                // of the string branches and ends at the default screen.
                getIntentResume.containsKey("fragment_name") && TextUtils.equals(getIntentResume.getString("fragment_name"), "frag_payment") -> {
                    val fm1 = supportFragmentManager
                    val trans1 = fm1.beginTransaction()
                    // The purchase screen lives under the tag InApp1PurchaseFragment;
                    // onActivityResult finds it by its place in the container, not by this tag.
                    var purchaseFragment = fm1.findFragmentByTag("InApp1PurchaseFragment")
                    if (purchaseFragment == null) {
                        purchaseFragment = PurchaseFragment()
                    }
                    purchaseFragment.arguments = getIntentResume
                    trans1.replace(R.id.container, purchaseFragment, "InApp1PurchaseFragment").commit()

                }
                // The value frag_dialog shows DialogSdkFragment; the next branch, frag_dialog_kol,
                // is a separate exact match, so neither value can select the other's screen.
                getIntentResume.containsKey("fragment_name") && TextUtils.equals(getIntentResume.getString("fragment_name"), "frag_dialog") -> {
                    val fm1 = supportFragmentManager
                    val trans1 = fm1.beginTransaction()
                    var dialogSdkFragment = fm1.findFragmentByTag("DialogSdkFragment")
                    if (dialogSdkFragment == null) {
                        dialogSdkFragment = DialogSdkFragment()
                    }
                    dialogSdkFragment.arguments = getIntentResume
                    trans1.replace(R.id.container, dialogSdkFragment, "DialogSdkFragment").commit()
                }
                getIntentResume.containsKey("fragment_name") && TextUtils.equals(getIntentResume.getString("fragment_name"), "frag_dialog_kol") -> {
                    val fm1 = supportFragmentManager
                    val trans1 = fm1.beginTransaction()
                    var dialogWebviewKOLFragment = fm1.findFragmentByTag("DialogWebviewKOLFragment")
                    if (dialogWebviewKOLFragment == null) {
                        dialogWebviewKOLFragment = DialogWebviewKOLFragment()
                    }
                    dialogWebviewKOLFragment.arguments = getIntentResume
                    trans1.replace(R.id.container, dialogWebviewKOLFragment, "DialogWebviewKOLFragment").commit()
                }

                // The value frag_dialog_webview shows a DetailDialogFragment kept under the tag
                // DialogWebviewFragment. A change to either name must keep this lookup and the
                // replace call below in step, here and in onNewIntent.
                getIntentResume.containsKey("fragment_name") && TextUtils.equals(getIntentResume.getString("fragment_name"), "frag_dialog_webview") -> {
                    val fm1 = supportFragmentManager
                    val tran = fm1.beginTransaction()

                    var dialogWebviewFragment = fm1.findFragmentByTag("DialogWebviewFragment")
                    if (dialogWebviewFragment == null) {
                        dialogWebviewFragment = DetailDialogFragment()
                    }
                    dialogWebviewFragment.arguments = getIntentResume
                    tran.replace(R.id.container, dialogWebviewFragment, "DialogWebviewFragment").commit()
                }
                // Shows DialogUpdateInfoFragment with the full extras as arguments, under a tag
                // that matches its class name.
                getIntentResume.containsKey("fragment_name") && TextUtils.equals(getIntentResume.getString("fragment_name"), "frag_update_information") -> {
                    val fm1 = supportFragmentManager
                    val tran = fm1.beginTransaction()
                    var f = fm1.findFragmentByTag("DialogUpdateInfoFragment")
                    if (f == null)
                        f = DialogUpdateInfoFragment()
                    f.arguments = getIntentResume
                    tran.replace(R.id.container, f, "DialogUpdateInfoFragment").commit()
                }

                // Leads to the same RegisterGuestAccountFragment and tag as the fast_login flag at
                // the top, so both paths share one stored instance.
                getIntentResume.containsKey("fragment_name") && TextUtils.equals(getIntentResume.getString("fragment_name"), "frag_guest_register") -> {
                    val fm1 = supportFragmentManager
                    val trans1 = fm1.beginTransaction()
                    var registerGuestAccountFragment = fm1.findFragmentByTag("RegisterGuestAccountFragment")
                    if (registerGuestAccountFragment == null) {
                        registerGuestAccountFragment = RegisterGuestAccountFragment()
                    }
                    registerGuestAccountFragment.arguments = getIntentResume
                    trans1.replace(R.id.container, registerGuestAccountFragment, "RegisterGuestAccountFragment").commit()
                }

                // The value frag_delete_user_input_password shows RemoveUserFragment, while
                // frag_delete_user_info in the next branch shows RemoveUserStep1Fragment.
                getIntentResume.containsKey("fragment_name") && TextUtils.equals(getIntentResume.getString("fragment_name"), "frag_delete_user_input_password") -> {
                    val fm1 = supportFragmentManager
                    val trans1 = fm1.beginTransaction()
                    var removeUserFragment = fm1.findFragmentByTag("RemoveUserFragment")
                    if (removeUserFragment == null)
                        removeUserFragment = RemoveUserFragment()
                    removeUserFragment.arguments = getIntentResume
                    trans1.replace(R.id.container, removeUserFragment, "RemoveUserFragment").commit()
                }

                getIntentResume.containsKey("fragment_name") && TextUtils.equals(getIntentResume.getString("fragment_name"), "frag_delete_user_info") -> {
                    val fm1 = supportFragmentManager
                    val trans1 = fm1.beginTransaction()
                    var removeUserStep1Fragment = fm1.findFragmentByTag("RemoveUserStep1Fragment")
                    if (removeUserStep1Fragment == null)
                        removeUserStep1Fragment = RemoveUserStep1Fragment()
                    removeUserStep1Fragment.arguments = getIntentResume
                    trans1.replace(R.id.container, removeUserStep1Fragment, "RemoveUserStep1Fragment").commit()
                }

                getIntentResume.containsKey("fragment_name") && TextUtils.equals(getIntentResume.getString("fragment_name"), "popup_notify_app") -> {
                    val fm1 = supportFragmentManager
                    val trans1 = fm1.beginTransaction()
                    var popUpNotifyAppFragment = fm1.findFragmentByTag("PopUpNotifyAppFragment")
                    if (popUpNotifyAppFragment == null)
                        popUpNotifyAppFragment = PopUpNotifyAppFragment()
                    popUpNotifyAppFragment.arguments = getIntentResume
                    trans1.replace(R.id.container, popUpNotifyAppFragment, "PopUpNotifyAppFragment").commit()
                }
                else -> {
                    // Reached when neither flag is true and fragment_name is missing or holds any
                    // other value, such as frag_unknown.
                    val fm1 = supportFragmentManager
                    val trans1 = fm1.beginTransaction()
                    var loginFragment = fm1.findFragmentByTag("LoginFragment")
                    if (loginFragment == null)
                        // The default screen is an AuthenFragment stored under the tag
                        // LoginFragment. Unlike the other branches it gets no arguments, and
                        // onActivityResult relies on it holding its own child LoginFragment.
                        loginFragment = AuthenFragment()
                    trans1.replace(R.id.container, loginFragment, "LoginFragment").commit()
                }
            }
        } catch (e: Exception) {
            // Any exception from reading the extras or committing the transaction ends screen
            // selection here and is only printed, so the activity stays open with whatever the
            // container already held.
            e.printStackTrace()
        }
    }

    /**
     * Results reach only the two fragment kinds checked below; other screens in the container get
     * nothing through this method.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val fm = supportFragmentManager
        // Found by container id, so it returns the screen now shown, whatever tag it was stored
        // under.
        val currentFragment = fm.findFragmentById(R.id.container)

        // Forward results to the login screen nested inside the authentication container
        if (currentFragment != null && currentFragment is AuthenFragment) {
            // The tag LoginFragment is searched in the AuthenFragment's child fragment manager,
            // not in this activity's manager, where the AuthenFragment itself carries the same
            // tag. Results with any request code go to that child.
            val f = currentFragment.childFragmentManager.findFragmentByTag("LoginFragment")
            if (f != null && f is LoginFragment) {
                f.onActivityResult(requestCode, resultCode, data)
            }
        }
        // The purchase screen only gets results whose request code is 10001; a result with another
        // code, say 10002, reaches no fragment while a PurchaseFragment is shown.
        if (requestCode == 10001 && currentFragment is PurchaseFragment) {
            currentFragment.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Logs the event vtc_suggest_cancel only when the container holds an AccountSelectFragment,
     * then always continues to the default back handling.
     */
    override fun onBackPressed() {
        val currentFragment = supportFragmentManager.findFragmentById(R.id.container)
        if (currentFragment != null) {
            if (currentFragment is AccountSelectFragment) {
                AnalyticsLogger.trackGenericEvent(this, "vtc_suggest_cancel")
            }
        }
        // Called after the analytics call, so the event is sent before the default back handling
        // runs.
        super.onBackPressed()
    }


    /**
     * Runs when an intent is delivered to an instance already running, and repeats the selection
     * from onCreate against the new extras.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent must come first: this.intent below reads the activity's stored intent, which
        // without this call would still be the one that first created the activity.
        setIntent(intent)
        try {
            // The parameter intent shadows the activity property, so this.intent names the stored
            // intent, which after setIntent is the same object.
            val getIntentResume = this.intent.extras!!
            // Same checks as onCreate, so the same extras lead to the same screen, and the
            // fragment found under a matched tag is the one given the new extras.
            when {
                getIntentResume.containsKey("com.valraren.gamesdk.create.fast_login") && getIntentResume.getBoolean("com.valraren.gamesdk.create.fast_login") -> {
                    val fragmentManager = supportFragmentManager
                    val transaction = fragmentManager.beginTransaction()
                    var registerGuestAccountFragment = fragmentManager.findFragmentByTag("RegisterGuestAccountFragment")
                    if (registerGuestAccountFragment == null)
                        registerGuestAccountFragment = RegisterGuestAccountFragment()
                    registerGuestAccountFragment.arguments = getIntentResume
                    transaction.replace(R.id.container, registerGuestAccountFragment, "RegisterGuestAccountFragment").commit()
                }
                getIntentResume.containsKey("com.valraren.gamesdk.view.fast.login.profile") && getIntentResume.getBoolean("com.valraren.gamesdk.view.fast.login.profile") -> {
                    val fragmentManager = supportFragmentManager
                    val trans = fragmentManager.beginTransaction()
                    var guestUserInfoFragment = fragmentManager.findFragmentByTag("GuestUserInfoFragment")
                    if (guestUserInfoFragment == null) {
                        guestUserInfoFragment = GuestAccountInfoFragment()
                    }
                    guestUserInfoFragment.arguments = getIntentResume
                    trans.replace(R.id.container, guestUserInfoFragment, "GuestUserInfoFragment").commit()
                }

                // The purchase branch shares its tag with onCreate, so a PurchaseFragment shown by
                // the first intent is the one a later frag_payment intent looks up.
                getIntentResume.containsKey("fragment_name") && TextUtils.equals(getIntentResume.getString("fragment_name"), "frag_payment") -> {
                    val fm1 = supportFragmentManager
                    val trans1 = fm1.beginTransaction()
                    var purchaseFragment = fm1.findFragmentByTag("InApp1PurchaseFragment")
                    if (purchaseFragment == null) {
                        purchaseFragment = PurchaseFragment()
                    }
                    purchaseFragment.arguments = getIntentResume
                    trans1.replace(R.id.container, purchaseFragment, "InApp1PurchaseFragment").commit()
                }

                getIntentResume.containsKey("fragment_name") && TextUtils.equals(getIntentResume.getString("fragment_name"), "frag_dialog") -> {
                    val fm1 = supportFragmentManager
                    val trans1 = fm1.beginTransaction()
                    var dialogSdkFragment = fm1.findFragmentByTag("DialogSdkFragment")
                    if (dialogSdkFragment == null) {
                        dialogSdkFragment = DialogSdkFragment()
                    }
                    dialogSdkFragment.arguments = getIntentResume
                    trans1.replace(R.id.container, dialogSdkFragment, "DialogSdkFragment").commit()
                }

                getIntentResume.containsKey("fragment_name") && TextUtils.equals(getIntentResume.getString("fragment_name"), "frag_dialog_kol") -> {
                    val fm1 = supportFragmentManager
                    val trans1 = fm1.beginTransaction()
                    var dialogWebviewKOLFragment = fm1.findFragmentByTag("DialogWebviewKOLFragment")
                    if (dialogWebviewKOLFragment == null) {
                        dialogWebviewKOLFragment = DialogWebviewKOLFragment()
                    }
                    dialogWebviewKOLFragment.arguments = getIntentResume
                    trans1.replace(R.id.container, dialogWebviewKOLFragment, "DialogWebviewKOLFragment").commit()
                }
                getIntentResume.containsKey("fragment_name") && TextUtils.equals(getIntentResume.getString("fragment_name"), "frag_dialog_webview") -> {
                    val fm1 = supportFragmentManager
                    val tran = fm1.beginTransaction()
                    var dialogWebviewFragment = fm1.findFragmentByTag("DialogWebviewFragment")
                    if (dialogWebviewFragment == null) {
                        dialogWebviewFragment = DetailDialogFragment()
                    }
                    dialogWebviewFragment.arguments = getIntentResume
                    tran.replace(R.id.container, dialogWebviewFragment, "DialogWebviewFragment").commit()
                }

                // Checked here before frag_update_information, unlike in onCreate. Each string
                // branch compares fragment_name with a different value, so this order does not
                // change which screen is chosen.
                getIntentResume.containsKey("fragment_name") && TextUtils.equals(getIntentResume.getString("fragment_name"), "frag_guest_register") -> {
                    val fm1 = supportFragmentManager
                    val trans1 = fm1.beginTransaction()
                    var registerGuestAccountFragment = fm1.findFragmentByTag("RegisterGuestAccountFragment")
                    if (registerGuestAccountFragment == null) {
                        registerGuestAccountFragment = RegisterGuestAccountFragment()
                    }
                    registerGuestAccountFragment.arguments = getIntentResume
                    trans1.replace(R.id.container, registerGuestAccountFragment, "RegisterGuestAccountFragment").commit()
                }

                getIntentResume.containsKey("fragment_name") && TextUtils.equals(getIntentResume.getString("fragment_name"), "frag_update_information") -> {
                    val fm1 = supportFragmentManager
                    val tran = fm1.beginTransaction()
                    var f = fm1.findFragmentByTag("DialogUpdateInfoFragment")
                    if (f == null)
                        f = DialogUpdateInfoFragment()
                    f.arguments = getIntentResume
                    tran.replace(R.id.container, f, "DialogUpdateInfoFragment").commit()
                }

                getIntentResume.containsKey("fragment_name") && TextUtils.equals(getIntentResume.getString("fragment_name"), "frag_delete_user_input_password") -> {
                    val fm1 = supportFragmentManager
                    val trans1 = fm1.beginTransaction()
                    var removeUserFragment = fm1.findFragmentByTag("RemoveUserFragment")
                    if (removeUserFragment == null)
                        removeUserFragment = RemoveUserFragment()
                    removeUserFragment.arguments = getIntentResume
                    trans1.replace(R.id.container, removeUserFragment, "RemoveUserFragment").commit()
                }

                getIntentResume.containsKey("fragment_name") && TextUtils.equals(getIntentResume.getString("fragment_name"), "frag_delete_user_info") -> {
                    val fm1 = supportFragmentManager
                    val trans1 = fm1.beginTransaction()
                    // This lookup uses the "RemoveUserStep1Fragment" tag, which onCreate gives to
                    // the RemoveUserStep1Fragment it creates.
                    var removeUserStep1Fragment = fm1.findFragmentByTag("RemoveUserStep1Fragment")
                    if (removeUserStep1Fragment == null)
                        removeUserStep1Fragment = RemoveUserStep1Fragment()
                    removeUserStep1Fragment.arguments = getIntentResume
                    trans1.replace(R.id.container, removeUserStep1Fragment, "RemoveUserStep1Fragment").commit()
                }

                // popup_notify_app is the only fragment_name value here without the frag_ prefix;
                // the comparison is exact, so frag_popup_notify_app would fall to the default
                // screen.
                getIntentResume.containsKey("fragment_name") && TextUtils.equals(getIntentResume.getString("fragment_name"), "popup_notify_app") -> {
                    val fm1 = supportFragmentManager
                    val trans1 = fm1.beginTransaction()
                    var popUpNotifyAppFragment = fm1.findFragmentByTag("PopUpNotifyAppFragment")
                    if (popUpNotifyAppFragment == null)
                        popUpNotifyAppFragment = PopUpNotifyAppFragment()
                    popUpNotifyAppFragment.arguments = getIntentResume
                    trans1.replace(R.id.container, popUpNotifyAppFragment, "PopUpNotifyAppFragment").commit()
                }
                else -> {
                    val fm1 = supportFragmentManager
                    val trans1 = fm1.beginTransaction()
                    var loginFragment = fm1.findFragmentByTag("LoginFragment")
                    if (loginFragment == null)
                        // As in onCreate, the default screen gets no arguments from the new
                        // intent, so an AuthenFragment already stored keeps whatever arguments it
                        // had.
                        loginFragment = AuthenFragment()
                    trans1.replace(R.id.container, loginFragment, "LoginFragment").commit()
                }
            }
        } catch (e: Exception) {
            // Failures while switching screens are ignored
        }
    }
}
