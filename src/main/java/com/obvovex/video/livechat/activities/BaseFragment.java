/*
 * Gives fragments a null-safe connectivity check and a readiness test for work that touches the
 * view.
 */
package com.obvovex.video.livechat.activities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.fragment.app.Fragment;

/**
 * What the main screen's tabs share: the network check and whether the tab's view is up.
 */
public class BaseFragment extends Fragment {

    public boolean isNetworkAvailable() {
        // A detached fragment has no Context, so it reports offline instead of throwing.
        Context context = getContext();
        ConnectivityManager manager = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isConnected() {
        return isNetworkAvailable();
    }

    /** Attached, with its view made. */
    public boolean isReady() {
        // getView() is null before onCreateView and after onDestroyView, so this is false outside
        // that window even when the fragment is added.
        return isAdded() && getView() != null;
    }
}
