/*
 * addPage keeps two parallel lists the same length, one for title resource IDs and one for
 * fragment classes. getCount follows their size, getItem builds a fragment from the class name,
 * and titles are resolved from resources each time they are requested.
 */
package com.zalvedor.views;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * One page per added fragment class, titled by its string resource.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {
    private final Context context;
    private final List<Integer> titles = new ArrayList<>();
    private final List<Class<? extends Fragment>> fragmentClasses = new ArrayList<>();

    public TabPagerAdapter(FragmentManager fm, Context context) {
        // With this behavior, only the page on screen reaches the resumed state, and the others
        // stop at started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.context = context;
    }

    public void addPage(int titleRes, Class<? extends Fragment> fragmentClass) {
        titles.add(titleRes);
        fragmentClasses.add(fragmentClass);
        // The change notice lets an attached pager pick up the new count.
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        // The class must have a public no-argument constructor for instantiation by name to work.
        return Fragment.instantiate(context, fragmentClasses.get(position).getName());
    }

    @Override
    public int getCount() {
        return fragmentClasses.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(titles.get(position));
    }
}
