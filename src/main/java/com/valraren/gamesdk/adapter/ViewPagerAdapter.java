/*
 * Pager adapter for two pages: position 0 is an EventFragment and position 1 is a NewsFragment,
 * each shown under a custom tab view. The two getTabView methods inflate the badge layout and
 * store its text and badge views in fields. Those fields are used afterwards by getItem, the color
 * setters and the static badge methods, so the tab views must be created before any of those are
 * called. The badge views are static, which lets showTintucGame and showTintucSuKien refresh the
 * counts from preferences without an adapter instance; the most recently created tab views are the
 * ones updated.
 */
package com.valraren.gamesdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.brileren.internal.EventFragment;
import com.brileren.internal.NewsFragment;
import com.brileren.internal.PreferencesHelper;
import com.valraren.splay.R;

public class ViewPagerAdapter extends FragmentStatePagerAdapter {

    private static TextView txt_number_tintuc;
    private static FrameLayout fl_image_tintuc;
    private static TextView txt_number_sukien;
    private static FrameLayout fl_image_sukien;

    private String tabTitles[] = new String[]{"Sự kiện", "Tin tức"};
    Context context;

    TextView txt_sukien;
    TextView txt_tintuc;

    public ViewPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;

    }

    /**
     * Shows the news badge with the stored "count_tintuc" value, or hides it when the count is 0
     * or absent.
     */
    static public void showTintucGame(Context context) {
        fl_image_tintuc.setVisibility(View.VISIBLE);
        if (PreferencesHelper.getPrefs(context).getInt("count_tintuc", 0) != 0)
            txt_number_tintuc.setText("" + PreferencesHelper.getPrefs(context).getInt("count_tintuc", 0));
        else
            fl_image_tintuc.setVisibility(View.GONE);
    }

    /**
     * Same as showTintucGame, but for the event badge and the "count_sukien" key.
     */
    static public void showTintucSuKien(Context context) {
        fl_image_sukien.setVisibility(View.VISIBLE);
        if (PreferencesHelper.getPrefs(context).getInt("count_sukien", 0) != 0)
            txt_number_sukien.setText("" +  PreferencesHelper.getPrefs(context).getInt("count_sukien", 0));
        else
            fl_image_sukien.setVisibility(View.GONE);
    }

    @Override
    public int getCount() {
        return 2;
    }




    @Override
    public Fragment getItem(int position) {

        // Both branches color the event tab as focused and the news tab as unfocused, whichever
        // page is created.
        if (position == 1) {
            NewsFragment fragment = new NewsFragment();
            txt_sukien.setTextColor(context.getResources().getColor(R.color.txt_color_focus));
            txt_tintuc.setTextColor(context.getResources().getColor(R.color.txt_unfocus));
            return fragment;
        } else if (position == 0) {
            EventFragment fragment = new EventFragment();
            txt_sukien.setTextColor(context.getResources().getColor(R.color.txt_color_focus));
            txt_tintuc.setTextColor(context.getResources().getColor(R.color.txt_unfocus));
            return fragment;
        } else {
            return null;
        }

    }

    /**
     * Returning null leaves tab labels to the custom views from getTabViewSuKien and
     * getTabViewTinTuc.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        return null;
    }

    /**
     * The position indexes tabTitles, so only 0 or 1 is valid.
     */
    public View getTabViewSuKien(int position) {
        View v = LayoutInflater.from(context).inflate(R.layout.notification_badge, null);
        txt_sukien = v.findViewById(R.id.text);
        txt_sukien.setText(tabTitles[position]);


        txt_number_sukien = v.findViewById(R.id.txt_number);
        fl_image_sukien = v.findViewById(R.id.fl_image);
        return v;
    }

    public View getTabViewTinTuc(int position) {
        View v = LayoutInflater.from(context).inflate(R.layout.notification_badge, null);
        txt_tintuc = v.findViewById(R.id.text);
        txt_tintuc.setText(tabTitles[position]);

        txt_number_tintuc = v.findViewById(R.id.txt_number);
        fl_image_tintuc = v.findViewById(R.id.fl_image);
        return v;
    }

    /**
     * Focuses the event tab's label and unfocuses the news tab's label; setTextColorTinTuc does
     * the reverse.
     */
    public void setTextColorSuKien() {
        txt_sukien.setTextColor(context.getResources().getColor(R.color.txt_color_focus));
        txt_tintuc.setTextColor(context.getResources().getColor(R.color.txt_unfocus));
    }

    public void setTextColorTinTuc() {
        txt_sukien.setTextColor(context.getResources().getColor(R.color.txt_unfocus));
        txt_tintuc.setTextColor(context.getResources().getColor(R.color.txt_color_focus));
    }
}
