/*
 * Applies the app style Theme_App, either directly to an activity or to a fragment's views through
 * a themed copy of its layout inflater.
 */
package org.welvovan.mangawatchman.helpers;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

public class ThemeHelper {
    public static void setTheme(Activity activity) {
        activity.setTheme(org.welvovan.mangawatchman.full.R.style.Theme_App);
    }

    /**
     * Views inflated with the returned inflater take the theme from the wrapper built around the
     * fragment's activity.
     */
    public static LayoutInflater setTheme(Fragment fragment, LayoutInflater localInflater) {

        Context wrapper =
                new ContextThemeWrapper(fragment.getActivity(), org.welvovan.mangawatchman.full.R.style.Theme_App);
        return localInflater.cloneInContext(wrapper);
    }

}
