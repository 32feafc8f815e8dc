package com.brileren.internal

import android.os.CountDownTimer
import android.view.View
import com.valraren.splay.R

/**
 * The wait before an OTP can be sent again: counts down 60 s in the fragment's "sent again" text,
 * then hides it and shows the resend link again.
 */
class OtpCountdownTimer(private val fragment: UpdateInfoOtpFragment) : CountDownTimer(60000, 1000) {

    override fun onTick(millisUntilFinished: Long) {
        if (!fragment.isAdded) return
        fragment.sentOtpAgainText.text =
            fragment.getString(R.string.otp_resend_countdown, ((millisUntilFinished + 999) / 1000).toInt())
    }

    override fun onFinish() {
        if (!fragment.isAdded) return
        fragment.sentOtpAgainText.visibility = View.GONE
        fragment.sentOtpText.visibility = View.VISIBLE
    }
}
