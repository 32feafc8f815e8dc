package com.brileren.internal

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

/**
 * Puts a downloaded banner into its ImageView, scaled down so that its larger side is at most
 * maxWidth and its shape is kept, e.g. 2560 by 1440 with maxWidth 1280 gives 1280 by 720. A smaller
 * bitmap, or a maxWidth of 0 (the pager not laid out yet), is used as it is. A failed load shows the
 * request's error image.
 */
class BannerBitmapTarget(private val maxWidth: Int, private val ivBanner: ImageView) : CustomTarget<Bitmap>() {

    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        val larger = maxOf(resource.width, resource.height)
        if (maxWidth <= 0 || larger <= maxWidth) {
            ivBanner.setImageBitmap(resource)
            return
        }
        val width = maxOf(1, resource.width * maxWidth / larger)
        val height = maxOf(1, resource.height * maxWidth / larger)
        ivBanner.setImageBitmap(Bitmap.createScaledBitmap(resource, width, height, true))
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
        ivBanner.setImageDrawable(errorDrawable)
    }

    override fun onLoadCleared(placeholder: Drawable?) {
        ivBanner.setImageDrawable(placeholder)
    }
}
