/*
 * Feeds a ViewPager with platform fragments, each built lazily from its registered class and
 * arguments. ViewPager calls instantiateItem and destroyItem before finishUpdate, and all of them
 * share one pending FragmentTransaction: it is opened on first use and committed in finishUpdate.
 * A fragment is found again by a tag made from the container id and position, so a detached page
 * is reattached rather than rebuilt. setPrimaryItem moves the menu and user-visible hint to the
 * page in front.
 */
package com.torrira.dashboardcast.utils;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of platform fragments for a ViewPager with tabs. Each page is created from its class and
 * arguments the first time it is shown, and kept (detached) while it is off screen.
 */
public class TabsPagerAdapter extends PagerAdapter {

    private final Activity activity;
    private final FragmentManager fragmentManager;
    /**
     * getPageTitle indexes this array directly, so it needs an entry for every added page or it
     * throws ArrayIndexOutOfBoundsException.
     */
    private final String[] titles;
    /**
     * Parallel to pageArguments: index i of both lists describes the same page, which is why
     * addPage appends to each.
     */
    private final List<Class<? extends Fragment>> pages = new ArrayList<>();
    private final List<Bundle> pageArguments = new ArrayList<>();
    private FragmentTransaction transaction;
    private Fragment primaryPage;

    public TabsPagerAdapter(Activity activity, String[] titles) {
        this.activity = activity;
        this.fragmentManager = activity.getFragmentManager();
        this.titles = titles;
    }

    public void addPage(Class<? extends Fragment> fragmentClass, Bundle arguments) {
        pages.add(fragmentClass);
        pageArguments.add(arguments);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        // Example: container id 7 and position 2 give "tabs:7:2", so the same slot in the same
        // container always finds the same fragment.
        String tag = "tabs:" + container.getId() + ":" + position;
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            transaction.attach(fragment);
        } else {
            fragment = Fragment.instantiate(activity, pages.get(position).getName(), pageArguments.get(position));
            transaction.add(container.getId(), fragment, tag);
        }
        // A page that is not the front one stays out of the menu and unhinted until setPrimaryItem
        // picks it.
        if (fragment != primaryPage) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        // Detaching destroys the view but keeps the fragment in the manager, so its tag still
        // finds it when the page comes back.
        transaction.detach((Fragment) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != primaryPage) {
            if (primaryPage != null) {
                primaryPage.setMenuVisibility(false);
                primaryPage.setUserVisibleHint(false);
            }
            fragment.setMenuVisibility(true);
            fragment.setUserVisibleHint(true);
            primaryPage = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            transaction.commitAllowingStateLoss();
            transaction = null;
            // Runs the commit at once, so the fragments' views exist before the pager matches them
            // in isViewFromObject.
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
