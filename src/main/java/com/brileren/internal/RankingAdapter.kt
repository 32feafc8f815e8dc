/*
 * Renders leaderboard rows from a list of RankItem, inflating a new item_bxh row on each getView
 * call without reusing convertView. Row colour alternates with the parity of the item's rank, not
 * its list position. Layout depends on the orientation read from the context, which must be an
 * Activity. Landscape shows images for ranks 1 to 3 and bare values. Portrait enlarges the top
 * three numbers and adds text prefixes, with displayMode choosing which field shows combat power.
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

class RankingAdapter(mContext: FragmentActivity, mListBXH: ArrayList<RankItem>, val displayMode: Int) : BaseAdapter() {

    val items: ArrayList<RankItem> = mListBXH
    val context: Context = mContext

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    /**
     * Every row reports id 0, so rows cannot be told apart by id.
     */
    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        val mInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view: View = mInflater.inflate(R.layout.item_bxh, parent, false)
        val ivHang: ImageView = view.findViewById(R.id.ivHang)
        val rlIvHang: RelativeLayout = view.findViewById(R.id.rlIvHang)
        val txtHang: TextView = view.findViewById(R.id.txtHang)
        val txtMaychu: TextView = view.findViewById(R.id.txtMaychu)
        val txtName: TextView = view.findViewById(R.id.txtName)
        val txtLucChien: TextView = view.findViewById(R.id.txtLucChien)
        val txtCap: TextView = view.findViewById(R.id.txtCap)
        val vip: TextView = view.findViewById(R.id.txtVip)
        val llBXH: LinearLayout = view.findViewById(R.id.llBXH)

        // Visible by default; only the landscape branch for ranks 1 to 3 hides it.
        txtHang.visibility = View.VISIBLE


        val rank: Int = items[position].rank()
        // Even ranks get color_bxh_2 and odd ranks color_bxh_1, e.g. rank 4 uses color_bxh_2 and
        // rank 5 uses color_bxh_1.
        if (rank % 2 == 0) {
            llBXH.setBackgroundColor(context.resources.getColor(R.color.color_bxh_2))
        } else {
            llBXH.setBackgroundColor(context.resources.getColor(R.color.color_bxh_1))
        }

        // In landscape, ranks 1 to 3 show an image instead of the number text.
        // Every other rank shows its number.
        if (SdkUtils.getOrientation(context as Activity) == Configuration.ORIENTATION_LANDSCAPE) {
            when (rank) {
                1 -> {
                    txtHang.visibility = View.GONE
                    rlIvHang.visibility = View.VISIBLE
                    ivHang.background = context.resources.getDrawable(R.drawable.untitled_1_03)
                }
                2 -> {
                    txtHang.visibility = View.GONE
                    rlIvHang.visibility = View.VISIBLE
                    ivHang.background = context.resources.getDrawable(R.drawable.untitled_1_07)
                }
                3 -> {
                    txtHang.visibility = View.GONE
                    rlIvHang.visibility = View.VISIBLE
                    ivHang.background = context.resources.getDrawable(R.drawable.untitled_1_05)
                }
                else -> txtHang.text = "" + rank
            }
        } else {
            // Portrait always shows the number: ranks 1 to 3 at 50sp and all others at 30sp.
            if (rank == 1 || rank == 2 || rank == 3) {
                txtHang.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50f)
            } else {
                txtHang.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30f)
            }

            txtHang.text = rank.toString() + ""
        }
        txtMaychu.text = items[position].serverName()
        txtName.text = items[position].playerName()

        // Landscape shows bare values; portrait adds the VIP icon and the "LC: ", "Cấp " and "VIP
        // " prefixes.
        if (SdkUtils.getOrientation(context) == Configuration.ORIENTATION_LANDSCAPE) {
            txtLucChien.text = SdkUtils.formatThousands(items[position].combatPower())
            txtCap.text = "" + items[position].level()
            vip.text = "" + items[position].vipLevel()

        } else {
            // Looked up only in portrait, where the VIP icon is set.
            val ivIconVip: ImageView = view.findViewById(R.id.ivIconVip)
            ivIconVip.background = context.resources.getDrawable(R.mipmap.vector_bxh)

            // Mode 1 puts combat power in txtLucChien and level in txtCap; any other value swaps
            // them, e.g. mode 0 shows level in txtLucChien.
            if (displayMode == 1) {
                txtLucChien.text = "LC: " + SdkUtils.formatThousands(items[position].combatPower())
                txtCap.text = "Cấp " + items[position].level()
            } else {
                txtLucChien.text = "Cấp " + items[position].level()
                txtCap.text = "LC: " + SdkUtils.formatThousands(items[position].combatPower())
            }
            vip.text = "VIP " + items[position].vipLevel()
        }
        return view
    }


}
