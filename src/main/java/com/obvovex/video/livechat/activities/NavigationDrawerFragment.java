/*
 * Hosts a navigation drawer with two menus built from string resources: a RecyclerView of labeled
 * icons, and an expandable list whose language header holds the language names. onCreateView
 * builds both menus and then selects the saved or default position. Later, the host activity,
 * which must implement NavigationDrawerCallbacks, calls setUp to bind the DrawerLayout and the
 * toolbar toggle. Selections pass through selectItem, which records currentPosition, closes the
 * drawer, informs the host and highlights the row. currentPosition survives recreation through the
 * saved-instance Bundle, and the profile picture is reloaded from preferences on each resume.
 */
package com.obvovex.video.livechat.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvovex.video.livechat.R;
import com.obvovex.video.livechat.interfaces.NavigationDrawerCallbacks;
import com.obvovex.video.livechat.items.LabeledIcon;
import com.obvovex.video.livechat.offers.DrawerItemAdapter;
import com.obvovex.video.livechat.offers.ExpandableMenuAdapter;
import com.obvovex.video.livechat.prefs.AppPreferences;
import app.common.ImageLoader;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment implements NavigationDrawerCallbacks,View.OnClickListener,AdapterView.OnItemSelectedListener {
    /**
     * The host activity, cast in onAttach and cleared in onDetach. It is null outside that span,
     * which is why selectItem checks it.
     */
    private NavigationDrawerCallbacks callbacks;
    private ActionBarDrawerToggle drawerToggle;
    private RecyclerView drawerList;
    private View drawerView;
    private DrawerLayout drawerLayout;
    /**
     * True only when onCreate received a saved Bundle; setUp then skips opening the drawer.
     */
    private boolean hasSavedState;

    //Current Fragment position;
    public int currentPosition;
    private ImageView profileImage;

    public ExpandableListView expandableListView;
    /**
     * This list and the child map are handed to the expandable adapter by reference before
     * prepareListData fills them.
     */
    private List<String> listDataHeader;
    private HashMap<String, List<String>> listDataChild;
    ExpandableMenuAdapter expandableAdapter;

    /**
     * Fills the expandable menu from the lists built in onCreateView. Only the language header
     * gets children, keyed by its own title text. Rate-us comes before login here, as in
     * getDrawerItems.
     */
    private void prepareListData() {
        listDataHeader.add(getString(R.string.nav_my_account));
        listDataHeader.add(getString(R.string.nav_language));
        listDataHeader.add(getString(R.string.nav_purchase));
        listDataHeader.add(getString(R.string.nav_rate_us));
        // The login header is added only when this preference check passes, so the header count is
        // four or five.
        if(AppPreferences.getInstance().isLoginState("false")) {
            listDataHeader.add(getString(R.string.nav_login_with_fb));
        }

        // Adding child data

        List<String> language = new ArrayList<>();
        String[] languageArr = getResources().getStringArray(R.array.nav_language);

        for(String  eachLang: languageArr) {
            language.add(eachLang);
        }

        listDataChild.put(getString(R.string.nav_language), language); // Header, Child data

        // Needed because the adapter already holds these collections and was set on the list while
        // they were still empty.
        expandableAdapter.notifyDataSetChanged();
    }

    private void loadProfileImage() {
        try {
            String imageUrl = AppPreferences.getInstance().getString("image_url");
            // A null or empty stored URL falls back to the bundled avatar; otherwise the value is
            // percent-decoded first, so a stored %2F reaches the loader as a slash.
            if (imageUrl != null && !imageUrl.equalsIgnoreCase("")) {
                String refinedImageUrl = URLDecoder.decode(imageUrl, "UTF-8");
                ImageLoader.loadImage(profileImage, refinedImageUrl);
            }
            else {
                profileImage.setImageResource(R.drawable.guy_avatars);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void closeDrawer() {
        // drawerLayout and drawerView are assigned only in setUp, so this relies on setUp having
        // run.
        drawerLayout.closeDrawer(drawerView);
    }

    /**
     * Rate-us sits at index 3 and the login entry, added only when the login state check passes,
     * at index 4: the positions the host acts on.
     */
    public List<LabeledIcon> getDrawerItems() {
        List<LabeledIcon> items = new ArrayList<>();
        items.add(new LabeledIcon(getString(R.string.nav_my_account), androidx.core.content.ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.attachment)));
        items.add(new LabeledIcon(getString(R.string.nav_language), androidx.core.content.ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.attachment)));
        items.add(new LabeledIcon(getString(R.string.nav_purchase), androidx.core.content.ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.attachment)));
        items.add(new LabeledIcon(getString(R.string.nav_rate_us), androidx.core.content.ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.attachment)));
        if(AppPreferences.getInstance().isLoginState("false")) {
            items.add(new LabeledIcon(getString(R.string.nav_login_with_fb), androidx.core.content.ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.attachment)));
        }
        return items;
    }

    public boolean isDrawerOpen() {
        // Returns false until setUp has assigned the layout.
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
    }

    /**
     * Runs once on view creation and again on every selection. The drawerLayout check matters
     * because onCreateView calls this before the host has called setUp. The final cast assumes the
     * RecyclerView still holds the DrawerItemAdapter set in onCreateView.
     */
    void selectItem(int position) {
        currentPosition = position;
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
        if (callbacks != null) {
            callbacks.onNavigationDrawerItemSelected(position);
        }
        ((DrawerItemAdapter) drawerList.getAdapter()).setSelectedPosition(position);
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        drawerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        drawerToggle = new ActionBarDrawerToggle(getActivity(), this.drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                // The drawer can finish animating after the fragment is detached, when getActivity
                // would return null.
                if (!isAdded()) {
                    return;
                }

                getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                if (!isAdded()) {
                    return;
                }

                getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };
        // Opens the drawer only on a fresh start; after recreation it is not opened here.
        if (!hasSavedState) {
            this.drawerLayout.openDrawer(drawerView);
        }

        // Sync the toggle once the drawer layout has been posted.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });

        // Without this registration, the toggle's indicator and the menu invalidation above would
        // not follow drawer movement.
        this.drawerLayout.setDrawerListener(drawerToggle);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the interface fails here at attach time, with a clearer
        // message than the bare cast error.
        try {
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onClick(View view){
        // Tapping the profile header only closes the drawer.
        if(view.getId()==R.id.profileLayout) {
            closeDrawer();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the toggle can refresh its indicator; relies on setUp having created
        // drawerToggle.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the position written by onSaveInstanceState before onCreateView passes it
            // to selectItem.
            currentPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
            hasSavedState = true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate, so a recreated drawer keeps the picked entry.
        outState.putInt("selected_navigation_drawer_position", currentPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        drawerList=view.findViewById(R.id.drawerList);
        RelativeLayout profileDetails=view.findViewById(R.id.profileLayout);
        TextView userName=view.findViewById(R.id.text_user_name);
        profileImage=view.findViewById(R.id.profileimage);
        RelativeLayout versionLayout=view.findViewById(R.id.profileLayout1);
        TextView versionNo=view.findViewById(R.id.version_no);

        try {
            String versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            int versionCode = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
            // For example, name "1.2" with code 5 displays "1.2.5"; a null or empty name or a zero
            // code hides the whole version row instead.
            if (versionName == null || versionName.equals("") || versionCode == 0) {
                versionLayout.setVisibility(View.GONE);
            } else {
                versionNo.setText(versionName + "." + versionCode);
            }
        } catch (Exception e) {
            // A failed package lookup also hides the row.
            versionLayout.setVisibility(View.GONE);
            e.printStackTrace();
        }

        profileDetails.setOnClickListener(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        drawerList.setLayoutManager(layoutManager);
        drawerList.setHasFixedSize(true);

        List<LabeledIcon> icons = getDrawerItems();
        DrawerItemAdapter drawerAdapter = new DrawerItemAdapter(icons);
        // This fragment is passed as the listener, since it implements NavigationDrawerCallbacks,
        // View.OnClickListener and AdapterView.OnItemSelectedListener.
        drawerAdapter.setListener(this);
        drawerList.setAdapter(drawerAdapter);

        /*
        * Expandable list menu*/

        expandableListView = view.findViewById(R.id.expandableListView);

        // preparing list data
        listDataHeader = new ArrayList<>();
        listDataChild = new HashMap<>();

        // The adapter keeps references to the still-empty header list and child map, which
        // prepareListData fills afterwards.
        expandableAdapter = new ExpandableMenuAdapter(getActivity(), listDataHeader, listDataChild);
        expandableAdapter.setListener(this);

        // setting list adapter
        expandableListView.setAdapter(expandableAdapter);

        prepareListData();
        // Highlights the restored position, or 0 on a fresh start. It also reports that position
        // to the host at once, because callbacks was already set in onAttach.
        selectItem(currentPosition);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, selectItem no longer notifies the old activity.
        callbacks = null;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up any change to the stored image URL since the view was
        // built.
        loadProfileImage();
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // Entries reach selectItem through this interface method, which updates the highlight and
        // forwards the position to the host.
        selectItem(position);
    }
}
