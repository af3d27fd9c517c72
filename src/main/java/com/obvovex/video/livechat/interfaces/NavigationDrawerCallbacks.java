/*
 * A single-method callback; positions are plain indexes, and their meaning is left to the
 * implementer.
 */
package com.obvovex.video.livechat.interfaces;

/**
 * A tap on an entry of the navigation drawer, by its position in the drawer's list. The main
 * screen acts on it; the drawer fragment forwards its adapters' taps through it too.
 */
public interface NavigationDrawerCallbacks {
    void onNavigationDrawerItemSelected(int position);
}
