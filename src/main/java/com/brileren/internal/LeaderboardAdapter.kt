/*
 * Adapts a list of GuildRankItem into ListView rows for a guild ranking. Each getView call
 * inflates a new item_bxh row instead of reusing the passed view, then fills it from the item at
 * that index. The displayed position is the item's rank plus one, and it drives the alternating
 * background and the top-three styling. Layout depends on orientation: landscape shows medal
 * images for the top three, while portrait shows enlarged numbers. The two orientations also put
 * level and master into opposite text fields.
 */
package com.brileren.internal

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.valraren.splay.R

class LeaderboardAdapter(mContext: FragmentActivity, mListBXHBangHoi: ArrayList<GuildRankItem>) : BaseAdapter() {
    private var items: ArrayList<GuildRankItem>? = null
    private var context: Context? = null


    init {
        context = mContext
        // The caller's list is held directly, so later changes to it show up in count and rows.
        items = mListBXHBangHoi
    }

    override fun getCount(): Int {
        return items!!.size

    }

    override fun getItem(i: Int): Any {
        return items!![i]
    }

    override fun getItemId(i: Int): Long {
        // Every row reports id 0.
        return 0
    }

    override fun getView(i: Int, view: View?, viewGroup: ViewGroup?): View {
        val inflater = context!!
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val rowView = inflater.inflate(R.layout.item_bxh, viewGroup, false)

        val ivHang = rowView.findViewById(R.id.ivHang) as ImageView
        val rlIvHang = rowView.findViewById(R.id.rlIvHang) as RelativeLayout
        val txtHang = rowView.findViewById(R.id.txtHang) as TextView
        val txtMaychu = rowView.findViewById(R.id.txtMaychu) as TextView
        val txtName = rowView.findViewById(R.id.txtName) as TextView
        val txtLucChien = rowView.findViewById(R.id.txtLucChien) as TextView
        val txtCap = rowView.findViewById(R.id.txtCap) as TextView
        val txtVip = rowView.findViewById(R.id.txtVip) as TextView
        val llBXH = rowView.findViewById(R.id.llBXH) as LinearLayout
        txtHang.setVisibility(View.VISIBLE)
        // Rank is shifted by one, so rank 0 shows as 1. Odd positions get color_bxh_1 and even
        // ones get color_bxh_2; for example, rank 1 becomes position 2 and gets color_bxh_2.
        val position = items!!.get(i).getRank() + 1
        if (position % 2 == 0) {
            llBXH.setBackgroundColor(context!!.resources.getColor(R.color.color_bxh_2))
        } else {
            llBXH.setBackgroundColor(context!!.resources.getColor(R.color.color_bxh_1))


        }

        // Landscape: positions 1 to 3 hide the number and show a medal drawable in rlIvHang, while
        // other positions show the number as text.
        if (SdkUtils.getOrientation((context as Activity?)!!) == Configuration.ORIENTATION_LANDSCAPE) {
            when (position) {
                1 -> {
                    txtHang.setVisibility(View.GONE)
                    rlIvHang.setVisibility(View.VISIBLE)
                    ivHang.setBackground((context as Activity?)!!.getResources().getDrawable(R.drawable.untitled_1_03))
                }
                2 -> {
                    txtHang.setVisibility(View.GONE)
                    rlIvHang.setVisibility(View.VISIBLE)
                    ivHang.setBackground((context as Activity?)!!.getResources().getDrawable(R.drawable.untitled_1_07))
                }
                3 -> {
                    txtHang.setVisibility(View.GONE)
                    rlIvHang.setVisibility(View.VISIBLE)
                    ivHang.setBackground((context as Activity?)!!.getResources().getDrawable(R.drawable.untitled_1_05))
                }
                else -> {
                    txtHang.setText("" + position)

                }
            }
        } else {

            // Portrait: the number is always shown, at 50sp for positions 1 to 3 and 30sp
            // otherwise.
            if (position == 1 || position == 2 || position == 3) {
                txtHang.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50f)
            } else {
                txtHang.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30f)

            }
            txtHang.setText("" + position)



        }
        txtMaychu.setText(items!!.get(i).getServer())
        txtName.setText(items!!.get(i).getName())
        // Power goes through SdkUtils.formatThousands before display.
        txtLucChien.setText(SdkUtils.formatThousands(items!!.get(i).getPower()))
        // Landscape puts level in txtCap and master in txtVip.
        if (SdkUtils.getOrientation((context as Activity?)!!) == Configuration.ORIENTATION_LANDSCAPE) {
            txtCap.setText("" + items!!.get(i).getLevel())
            txtVip.setText(items!!.get(i).getMaster())

        } else {
            // Portrait swaps the fields: txtCap gets master and txtVip gets a labelled level.
            // ivIconVip is looked up and given its icon only in this branch.
            val iconVip = rowView.findViewById(R.id.ivIconVip) as ImageView
            iconVip.setBackground((context as Activity?)!!.getResources().getDrawable(R.mipmap.vector_9))

            txtCap.setText("" + items!!.get(i).getMaster())
            txtVip.setText("Cấp bang: " + items!!.get(i).getLevel())


        }

        return rowView
    }
}
