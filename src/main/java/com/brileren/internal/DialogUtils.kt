/*
 * Builds and shows the app's modal AlertDialogs, each one through a static entry point that Java
 * can call directly. Every method follows the same path: make a builder, inflate a layout (or set
 * a title and message), turn off back-key cancel, and show the dialog only when the activity is
 * not finishing, all inside a try that swallows any exception. After show(), the custom-layout
 * dialogs clear their window background and wire their buttons to small private helpers. Most
 * helpers dismiss the dialog and then pass the clicked view to the caller's callback. No state is
 * kept between calls; each dialog owns its own builder and inflated layout.
 */
package com.brileren.internal

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.valraren.splay.R

object DialogUtils {
    @JvmStatic
    fun showPositiveDialog(context: Context, title: String?, message: String?, clickListener: DialogInterface.OnClickListener?) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setPositiveButton(R.string.ok, clickListener)
        builder.setCancelable(false)
        try {
            // A Context that is not an Activity makes this cast throw. The catch below swallows
            // it, so no dialog appears and the caller is not told.
            if (!(context as Activity).isFinishing) {
                builder.show()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Shows the remove-user layout with the given message and a single OK button. It also starts
     * RemoveUserDialogThread, which gets the same button, dialog, callback and layout.
     */
    @JvmStatic
    fun showRemoveUserDialog(context: Context, message: String?, callback: ClickCallback?) {
        val builder = AlertDialog.Builder(context)
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflating with a null parent means the root layout's own layout params are not applied;
        // the builder's view container holds the view instead.
        val dialogLayout: View = inflater.inflate(R.layout.dialog_remove_user, null)
        builder.setView(dialogLayout)
        // Set before show(), which builds the dialog from the builder, so back does not close it
        builder.setCancelable(false)
        try {
            if (!(context as Activity).isFinishing) {
                // show() both creates and displays the dialog, so the window and the click wiring
                // below can only be reached after this call.
                val removeUserDialog = builder.show()
                val window = removeUserDialog.window
                // A transparent window background lets the inflated layout's own shape show
                // instead of the default dialog frame.
                window!!.setBackgroundDrawableResource(android.R.color.transparent)
                removeUserDialog.setCanceledOnTouchOutside(false)
                val btn_ok = dialogLayout.findViewById<Button>(R.id.btn_ok)
                val lbl_content = dialogLayout.findViewById<TextView>(R.id.lbl_content)
                // A null message shows as the text "null", because Kotlin's toString() on a null
                // receiver returns that string.
                lbl_content.text = message.toString()
                btn_ok.setOnClickListener { v -> removeUserConfirmClick(callback, removeUserDialog, v) }
                // Started only after the OK listener is set, and only when the dialog was actually
                // shown.
                RemoveUserDialogThread(btn_ok, context, callback, removeUserDialog, dialogLayout).start()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * With a null callback the click does nothing at all, not even dismiss. Otherwise the dialog
     * is closed first, then the callback runs with the clicked button.
     */
    private fun removeUserConfirmClick(callback: ClickCallback?, dialog: AlertDialog?, view: View) {
        if (callback != null) {
            if (dialog != null) {
                dialog.dismiss()
            }
            callback.onClick(view)
        }
    }

    @JvmStatic
    fun showUpdateInfoDialog(context: Activity?, callback: ClickCallback?) {
        val builder = AlertDialog.Builder(context)
        // context must be non-null. The !! sits outside the try, so a null context throws to the
        // caller instead of being swallowed.
        val inflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogLayout: View = inflater.inflate(R.layout.dialog_update_info, null)
        builder.setView(dialogLayout)
        builder.setCancelable(false)
        try {
            if (!context.isFinishing) {
                val updateInfoDialog = builder.show()
                val window = updateInfoDialog.window
                window!!.setBackgroundDrawableResource(android.R.color.transparent)
                updateInfoDialog.setCanceledOnTouchOutside(false)
                val btn_ok = dialogLayout.findViewById<Button>(R.id.btn_ok)
                val btn_guest = dialogLayout.findViewById<Button>(R.id.btn_guest_login)
                // Both buttons go through helpers with the same effect, dismiss and then
                // callback.onClick. Only the view passed, OK or guest button, tells the callback
                // which one was pressed.
                btn_ok.setOnClickListener { v -> updateOkClick(callback, updateInfoDialog, v) }
                btn_guest.setOnClickListener { v -> updateGuestClick(callback, updateInfoDialog, v) }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Same contract as removeUserConfirmClick: a null callback leaves the dialog open and ignores
     * the click.
     */
    private fun updateOkClick(callback: ClickCallback?, dialog: AlertDialog?, view: View) {
        if (callback != null) {
            if (dialog != null) {
                dialog.dismiss()
            }
            callback.onClick(view)
        }
    }

    private fun updateGuestClick(callback: ClickCallback?, dialog: AlertDialog?, view: View) {
        if (callback != null) {
            if (dialog != null) {
                dialog.dismiss()
            }
            callback.onClick(view)
        }
    }

    /**
     * Standard title/message dialog with one OK button. It returns silently when the activity is
     * finishing or already destroyed, so no window is added to a dead activity.
     */
    @JvmStatic
    fun showConfirmDialog(context: Activity, title: String?, message: String?, callback: DialogClickListener?) {
        if (context !is Activity) {
            return
        }
        if (context.isFinishing || context.isDestroyed) {
            return
        }
        try {
            val builder = AlertDialog.Builder(context)
            builder.setTitle(title)
            builder.setMessage(message)
            builder.setCancelable(false)
            // With a callback, the dialog and button id go to it. Without one, the dialog is
            // dismissed here. Either way the builder's button also dismisses it by default.
            builder.setPositiveButton(R.string.ok) { dialog, which ->
                if (callback != null) {
                    callback.onClick(dialog, which)
                } else {
                    dialog.dismiss()
                }
            }
            builder.show()
        } catch (e: Exception) {
        }
    }

    /**
     * Lists server names and reports the picked server's id as a string, together with the
     * dialog's root layout and the dialog itself.
     */
    @JvmStatic
    fun showServerListDialog(context: Activity?, listServer: ArrayList<ServerItem>, callback: ServerSelectCallback?) {
        val builder = AlertDialog.Builder(context)
        val inflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogLayout: View = inflater.inflate(R.layout.dialog_show_list_server, null)
        builder.setView(dialogLayout)
        builder.setCancelable(false)
        try {
            if (!context.isFinishing) {
                val showListServerDialog = builder.show()
                val window = showListServerDialog.window
                window!!.setBackgroundDrawableResource(android.R.color.transparent)
                showListServerDialog.setCanceledOnTouchOutside(false)
                // Names are copied in listServer order, so a ListView row position indexes the
                // same ServerItem. For example, tapping row 2 reads listServer[2].id.
                val serverNames: MutableList<String> = ArrayList()
                for (item in listServer) {
                    serverNames.add(item.name)
                }
                val simpleListView = dialogLayout.findViewById<ListView>(R.id.lvListServer)
                val btnClose = dialogLayout.findViewById<ImageButton>(R.id.btnclose)
                val arrayAdapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, serverNames)
                simpleListView.adapter = arrayAdapter
                simpleListView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
                    val sid = listServer[position].id
                    // The dialog's root layout is handed over, not the clicked row
                    callback!!.onSelected(dialogLayout, sid.toString() + "", showListServerDialog)
                    showListServerDialog?.dismiss()
                }
                // Closing through this button dismisses the dialog without calling the callback,
                // so the caller gets no selection.
                btnClose.setOnClickListener { v -> dismissDialog(showListServerDialog, v) }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * The view argument is unused; only the dialog is dismissed.
     */
    private fun dismissDialog(dialog: AlertDialog?, view: View) {
        if (dialog != null) {
            dialog.dismiss()
        }
    }

    /**
     * Input dialog for a user name. It reports the trimmed text through callback.onSelected and
     * shows an error label when the text is blank.
     */
    @JvmStatic
    fun showKolInputDialog(context: Activity?, callback: ServerSelectCallback?) {
        val builder = AlertDialog.Builder(context)
        val inflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogLayout: View = inflater.inflate(R.layout.dialog_input_kol, null)
        builder.setView(dialogLayout)
        builder.setCancelable(false)
        try {
            if (!context.isFinishing) {
                val inputKOLDialog = builder.show()
                val window = inputKOLDialog.window
                window!!.setBackgroundDrawableResource(android.R.color.transparent)
                inputKOLDialog.setCanceledOnTouchOutside(false)
                val btn_ok = dialogLayout.findViewById<Button>(R.id.btn_ok)
                val btnClose = dialogLayout.findViewById<ImageButton>(R.id.btnclose)
                val editText = dialogLayout.findViewById<TextInputEditText>(R.id.edt_username_kol)
                val tv_code_invail = dialogLayout.findViewById<TextView>(R.id.tv_code_invail)
                // With a null callback, OK does nothing. With a callback, the dialog is not
                // dismissed here and is handed to the callback, which must close it on success.
                btn_ok.setOnClickListener { v ->
                    if (callback != null) {
                        val value_editText = editText.text.toString()
                        // A whitespace-only entry counts as empty, as the callback gets the
                        // trimmed text.
                        if (TextUtils.isEmpty(value_editText.trim())) {
                            // The dialog stays open with the error label visible, so the user can
                            // correct the entry and press OK again.
                            tv_code_invail.visibility = View.VISIBLE
                            return@setOnClickListener
                        } else {
                            // Hiding the label again clears an error shown by an earlier blank
                            // attempt.
                            tv_code_invail.visibility = View.GONE
                        }
                        callback.onSelected(v, editText.text.toString().trim(), inputKOLDialog)
                    }
                }
                // Closes without calling the callback, so the caller is never told the input was
                // abandoned.
                btnClose.setOnClickListener { v -> dismissDialogOnClick(inputKOLDialog, v) }
            }
        } catch (e: Exception) {
        }
    }

    private fun dismissDialogOnClick(dialog: AlertDialog?, view: View) {
        if (dialog != null) {
            dialog.dismiss()
        }
    }

    /**
     * Locked-account notice. A cancel button dismisses the dialog and forwards the click; the call
     * button is hidden.
     */
    @JvmStatic
    fun showLockedAccountDialog(context: Context?, message: String?, callback: ClickCallback?) {
        val builder = AlertDialog.Builder(context)
        val inflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogLayout: View = inflater.inflate(R.layout.dialog_locked_account, null)
        builder.setView(dialogLayout)
        builder.setCancelable(false)
        try {
            if (!(context as Activity).isFinishing) {
                val lockedAccountDialog = builder.show()
                val window = lockedAccountDialog.window
                window!!.setBackgroundDrawableResource(android.R.color.transparent)
                // When message is null or empty, the label keeps whatever text the layout defines.
                if (!TextUtils.isEmpty(message)) {
                    val lbl_content = dialogLayout.findViewById<TextView>(R.id.lbl_content)
                    lbl_content.text = message
                }
                val btn_cancel = dialogLayout.findViewById<Button>(R.id.btn_cancel)
                val btn_call = dialogLayout.findViewById<Button>(R.id.btn_call)
                // INVISIBLE keeps the button's space in the layout. A view in this state does not
                // receive touches, so the listener set below does not fire while it stays hidden.
                btn_call.visibility = View.INVISIBLE
                btn_cancel.setOnClickListener { v -> lockedCancelClick(callback, lockedAccountDialog, v) }
                btn_call.setOnClickListener { v -> lockedCallClick(callback, lockedAccountDialog, v) }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Dismisses and then calls back only when a callback exists; otherwise the click is ignored
     * and the dialog stays up.
     */
    private fun lockedCancelClick(callback: ClickCallback?, dialog: AlertDialog?, view: View) {
        if (callback != null) {
            if (dialog != null) {
                dialog.dismiss()
            }
            callback.onClick(view)
        }
    }

    private fun lockedCallClick(callback: ClickCallback?, dialog: AlertDialog?, view: View) {
        if (callback != null) {
            if (dialog != null) {
                dialog.dismiss()
            }
            callback.onClick(view)
        }
    }

    /**
     * Reuses the update-info layout and changes the label text and OK button text for binding an
     * account. The guest button keeps the layout's own text.
     */
    @JvmStatic
    fun showBindAccountDialog(context: Activity?, callback: ClickCallback?) {
        val builder = AlertDialog.Builder(context)
        val inflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogLayout: View = inflater.inflate(R.layout.dialog_update_info, null)
        builder.setView(dialogLayout)
        builder.setCancelable(false)
        try {
            if (!context.isFinishing) {
                val bindAccountDialog = builder.show()
                bindAccountDialog.setCanceledOnTouchOutside(false)
                val window = bindAccountDialog.window
                window!!.setBackgroundDrawableResource(android.R.color.transparent)
                val lbl_content = dialogLayout.findViewById<TextView>(R.id.lbl_content)
                lbl_content.text = context.getString(R.string.fast_login_account)
                val btnOk = dialogLayout.findViewById<Button>(R.id.btn_ok)
                btnOk.setText(R.string.btn_bind_account)
                val btn_guest = dialogLayout.findViewById<Button>(R.id.btn_guest_login)
                btnOk.setOnClickListener { v -> bindAccountClick(callback, bindAccountDialog, v) }
                btn_guest.setOnClickListener { v -> guestLoginClick(callback, bindAccountDialog, v) }
            }
        } catch (e: java.lang.Exception) {
        }
    }

    /**
     * dialog?.dismiss() does the same as the explicit null check in the other helpers: dismiss
     * first, then callback.onClick with the pressed view.
     */
    private fun bindAccountClick(callback: ClickCallback?, dialog: AlertDialog?, view: View) {
        if (callback != null) {
            dialog?.dismiss()
            callback.onClick(view)
        }
    }

    private fun guestLoginClick(callback: ClickCallback?, dialog: AlertDialog?, view: View) {
        if (callback != null) {
            dialog?.dismiss()
            callback.onClick(view)
        }
    }

    /**
     * Same layout as showBindAccountDialog, but every text is chosen by the current language, and
     * the activity parameter is non-null so no !! is needed.
     */
    @JvmStatic
    fun showFastLoginDialog(context: Activity, callback: GuestPaymentClickListener?) {
        val builder = AlertDialog.Builder(context)
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogLayout: View = inflater.inflate(R.layout.dialog_update_info, null)
        builder.setView(dialogLayout)
        builder.setCancelable(false)
        try {
            if (!context.isFinishing) {
                val alertFastLoginDialog = builder.show()
                val window = alertFastLoginDialog.window
                window!!.setBackgroundDrawableResource(android.R.color.transparent)
                val lbl_content = dialogLayout.findViewById<TextView>(R.id.lbl_content)
                val btnOk = dialogLayout.findViewById<Button>(R.id.btn_ok)
                val btn_guest = dialogLayout.findViewById<Button>(R.id.btn_guest_login)
                // TextUtils.equals is null-tolerant. A language of "vi" picks the _vi strings,
                // while "en", any other code or null falls through to the default strings.
                if (TextUtils.equals(LocaleHelper.getLanguage(context), "vi")) {
                    btnOk.text = context.getText(R.string.btn_bind_account_vi)
                    btn_guest.text = context.getText(R.string.cancel_vi)
                    lbl_content.text = context.getString(R.string.lbl_fast_login_warning_vi)
                } else {
                    lbl_content.text = context.getString(R.string.lbl_fast_login_warning)
                    btnOk.text = context.getText(R.string.btn_bind_account)
                    btn_guest.text = context.getText(R.string.cancel)
                }
                // OK and guest clicks both dismiss and forward the view; the callback tells bind
                // from cancel by that view.
                btnOk.setOnClickListener { v -> fastLoginOkClick(callback, alertFastLoginDialog, v) }
                btn_guest.setOnClickListener { v -> fastLoginCancelClick(callback, alertFastLoginDialog, v) }
            }
        } catch (e: java.lang.Exception) {
        }
    }

    private fun fastLoginOkClick(callback: ClickCallback?, dialog: AlertDialog?, view: View) {
        if (callback != null) {
            dialog?.dismiss()
            callback.onClick(view)
        }
    }

    private fun fastLoginCancelClick(callback: ClickCallback?, dialog: AlertDialog?, view: View) {
        if (callback != null) {
            dialog?.dismiss()
            callback.onClick(view)
        }
    }

    /**
     * const val in an object compiles to a public static final field, so Java reads
     * DialogUtils.DEFAULT_STATE directly without a getter.
     */
    const val DEFAULT_STATE = 0
}
