/*
 * Supplies banner pages to a ViewPager, with one inflated image view per BannerItem.
 * instantiateItem loads the banner image with Glide and attaches a tap handler. destroyItem
 * removes that same view, and isViewFromObject matches by identity because the view itself is
 * returned as the page key. A tap resolves the link in order: a numeric link opens a detail dialog
 * by id, a web-view type opens the dialog with the link text, and any other link goes to an
 * ACTION_VIEW intent.
 */
package com.valraren.gamesdk.adapter

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.brileren.internal.BannerBitmapTarget
import com.brileren.internal.BannerItem
import com.brileren.internal.SdkUtils
import com.valraren.splay.R

class CustomPagerAdapter(
    private val context: Context,
    private val banners: ArrayList<BannerItem>,
    private val fragmentManager: FragmentManager,
    private val width: Int,
    private val height: Int
) : PagerAdapter() {
    override fun isViewFromObject(view: View, o: Any): Boolean {
        return view === o
    }

    override fun getCount(): Int {
        return banners.size
    }

    override fun getItemPosition(`object`: Any): Int {
        return super.getItemPosition(`object`)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view: View = LayoutInflater.from(context).inflate(R.layout.pager_item, container, false)
        val ivBanner: ImageView = view.findViewById(R.id.ivBanner)
        ivBanner.clipToOutline = true
        var url = banners[position].imageUrl
        // A scheme-relative address ("//host/...") is loaded over https
        if (url.startsWith("//")) {
            url = "https:$url"
        }
        // BannerBitmapTarget receives the larger of width and height; for example, 720 by 1280
        // gives 1280.
        var maxWidth = width
        if (maxWidth < height) maxWidth = height
        // A banner without a link never shows its own image; the default drawable is loaded
        // instead. A failed remote load also falls back to that drawable.
        if (!TextUtils.isEmpty(banners[position].link)) {
            Glide.with(ivBanner.context)
                .asBitmap()
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .error(R.drawable.banner_default)
                .into(BannerBitmapTarget(maxWidth, ivBanner))
        } else {
            Glide.with(ivBanner.context)
                .load(R.drawable.banner_default)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .error(R.drawable.banner_default)
                .into(ivBanner)
        }
        container.addView(view)
        // The listener reads banners[position] at tap time, so it sees the list as it is then, not
        // as it was when the page was built.
        ivBanner.setOnClickListener {
            if (!TextUtils.isEmpty(banners[position].link)) {
                try {
                    // For non-numeric text, toInt throws NumberFormatException, which sends
                    // control to the fallback branch. For example, "42" opens item 42, while a URL
                    // falls through.
                    val id: Int = banners[position].link.toInt()
                    SdkUtils.showDetailDialog(id, "", context, fragmentManager)
                } catch (e: Exception) {
                    // Failures here, such as no activity being able to handle the URI, are caught
                    // and ignored.
                    try {
                        if ("web-view" == banners[position].type) {
                            SdkUtils.showDetailDialog(0, banners[position].link, context, fragmentManager)
                        } else {
                            val uri: Uri = Uri.parse(banners[position].link)
                            val intent = Intent(Intent.ACTION_VIEW, uri)
                            context.startActivity(intent)
                        }
                    } catch (ex: Exception) {
                    }
                }
            }
        }
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
