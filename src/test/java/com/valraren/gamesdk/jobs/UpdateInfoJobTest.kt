/*
 * End-to-end tests of the SDK's update-information wizard, which the game opens after player1 logs
 * in. Step 1 takes the player's name, birth date and phone; here, a 2015 birth date leads to step
 * 2, which asks for a guardian's name, birth date from a date picker, phone and the ticked terms.
 * Submitting sends the update request, and the server's answer leads either to the OTP screen,
 * whose code the test reads with lastOtp, or straight to UpdateInfoSuccessFragment. The results
 * checked are the account's stored info JSON, RESULT_OK on close, toasts and the request list.
 */
package com.valraren.gamesdk.jobs

import android.app.Activity
import android.app.DatePickerDialog
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.brileren.internal.UpdateInfoOtpFragment
import com.brileren.internal.UpdateInfoStep2Fragment
import com.brileren.internal.UpdateInfoSuccessFragment
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.testing.StandInTest
import com.valraren.splay.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpdateInfoJobTest : StandInTest() {

    private val updatePath = "/accountapiv4/server/update_infomation.aspx"
    private val otpPath = "/accountapiv4/server/authen_otp_myvtc.aspx"

    /** Logs player1 in, then the game opens the update-info screen. */
    private fun openWizard() {
        playerLoggedIn()
        SplayGameSDK.getInstance().showDialogUpdateInformationFragment()
        openScreen()
    }

    /**
     * Searches only the top fragment, not the whole screen as find does; the later steps use the
     * same ids as step 1 (ed_name, ed_date, ed_number, btn_confirm).
     */
    private fun <T : View> inTop(id: Int): T = topFragment()!!.requireView().findViewById(id)

    private fun step1(name: String, date: String, phone: String) {
        type(R.id.ed_name, name)
        type(R.id.ed_date, date)
        type(R.id.ed_number, phone)
        click(R.id.btn_confirm)
    }

    /** A young player, then the guardian with [phone] on step 2. */
    private fun guardianStep(phone: String) {
        openWizard()
        // The young player's own phone is left empty; for the adult in the last test, an empty
        // phone is refused.
        step1("Minh An", "01/02/2015", "")
        assertTrue(topFragment() is UpdateInfoStep2Fragment)
        inTop<EditText>(R.id.ed_name).setText("Tran Binh")
        click(inTop<View>(R.id.ed_date))
        (dialog() as DatePickerDialog).updateDate(1980, 4, 10)
        clickDialogButton()
        inTop<EditText>(R.id.ed_number).setText(phone)
        inTop<CheckBox>(R.id.chbox_tos).isChecked = true
        click(inTop<View>(R.id.btn_confirm))
        awaitRequest(updatePath)
    }

    private fun toGuardianOtp() {
        guardianStep("0987654321")
        awaitTop(UpdateInfoOtpFragment::class.java)
    }

    private fun confirmOtp(otp: String) {
        inTop<EditText>(R.id.edt_otp1).setText(otp)
        click(inTop<View>(R.id.btn_confirm_info))
    }

    private fun info() = server.account("player1")!!.getJSONObject("info")

    @Test
    fun guardianConfirmsWithTheOtpAndFinishClosesWithResultOk() {
        toGuardianOtp()
        // The OTP screen names the guardian's number through the confirm_otp_2 string.
        assertTrue(screenTexts().toString(), screenTexts().contains(app.getString(R.string.confirm_otp_2, "0987654321")))

        confirmOtp(server.lastOtp("update_info", "player1")!!)
        awaitTop(UpdateInfoSuccessFragment::class.java)
        // Step 1's empty phone is stored as an empty mobile; both birthdays keep the dd/MM/yyyy
        // form.
        assertEquals(listOf("Minh An", "", "01/02/2015", "Tran Binh", "0987654321", "10/05/1980"),
            listOf("full_name", "mobile", "birthday", "guardian_name", "guardian_mobile", "guardian_birthday").map { info().optString(it) })

        click(inTop<View>(R.id.btn_confirm_info))
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }

    @Test
    fun resendRestartsTheCountdownAndSendsWhatStep2Gave() {
        toGuardianOtp()
        val first = server.lastOtp("update_info", "player1")!!
        val again = inTop<TextView>(R.id.tv_sent_otp_again)
        // A minute of clock later, the resend countdown line is hidden.
        idleFor(60_000)
        assertEquals(View.GONE, again.visibility)

        // Tapping resend shows the countdown line again.
        click(inTop<View>(R.id.tv_sent_otp))
        assertEquals(View.VISIBLE, again.visibility)
        idleFor(2_000)
        // startsWith accepts any count that begins with 5, so the exact tick does not matter.
        assertTrue(again.text.toString(), again.text.toString().startsWith("Resend OTP in 5"))
        // The resend is a second update request, and the server makes a new code for it.
        awaitRequest(updatePath, 2)
        val second = server.lastOtp("update_info", "player1")!!
        assertNotEquals(first, second)

        // The request id of the resent request is the one the check sends.
        confirmOtp(second)
        awaitTop(UpdateInfoSuccessFragment::class.java)
        assertEquals("Tran Binh", info().optString("guardian_name"))
    }

    @Test
    fun aWrongOtpShowsTheServersMessage() {
        openWizard()
        step1("Le Hoa", "01/02/1990", "0987654321")
        awaitTop(UpdateInfoOtpFragment::class.java)

        // Uses 000000, or 111111 if 000000 is the real code, so the code is always wrong.
        confirmOtp(if (server.lastOtp("update_info", "player1") == "000000") "111111" else "000000")
        awaitRequest(otpPath)
        waitUntil("the server's message") { toast() == "The OTP is incorrect or has expired" }
        assertTrue(topFragment() is UpdateInfoOtpFragment)
        // A refused code leaves the stored info untouched: full_name stays empty.
        assertEquals("", info().optString("full_name"))
    }

    @Test
    fun aRefusedGuardianStepShowsTheServersMessage() {
        // failNext makes the next update request answer status false with a message; that message
        // must appear as a toast while the wizard stays on step 2.
        server.failNext(updatePath, 200, """{"status":false,"error_code":-2,"message":"The guardian's phone is not valid"}""")
        guardianStep("0987654321")
        waitUntil("the server's message") { toast() == "The guardian's phone is not valid" }
        assertTrue(topFragment() is UpdateInfoStep2Fragment)
    }

    @Test
    fun requestIdZeroGoesStraightToSuccessAndCloseClosesWithResultOk() {
        // The account's own verified phone needs no OTP.
        guardianStep("0912345678")
        awaitTop(UpdateInfoSuccessFragment::class.java)
        assertEquals("Tran Binh", info().optString("guardian_name"))
        // On this path no OTP check request is made at all.
        assertTrue(server.requests.none { it.endsWith(otpPath) })

        click(inTop<View>(R.id.btn_close))
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }

    @Test
    fun anEmptyOrMalformedPhoneIsCaughtBeforeAnyRequest() {
        openWizard()
        step1("Le Hoa", "01/02/1990", "")
        // An empty phone gets the not-empty error and a malformed one the phone-format error, both
        // set on the field itself, and neither sends a request.
        assertEquals(app.getString(R.string.validator_not_empty), (find(R.id.ed_number) as EditText).error?.toString())
        step1("Le Hoa", "01/02/1990", "09-12")
        assertEquals(app.getString(R.string.validator_phone), (find(R.id.ed_number) as EditText).error?.toString())
        idleFor(1000)
        assertTrue(server.requests.none { it.endsWith(updatePath) })
    }
}
