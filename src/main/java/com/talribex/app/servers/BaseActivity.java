/*
 * Base for the app's screens. It keeps process-wide state in static fields so every screen shares
 * one store, one set of failed-server marks and one map of country names. initBase must run before
 * these are used: it builds them only on its first call and registers traffic totals every time.
 * connectToServer hands a server to ServerConnectActivity as a Parcelable extra with two flags,
 * and pickFallbackServer and fetchServerDetails read the shared store.
 */
package com.talribex.app.servers;

import android.app.Activity;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talribex.app.R;
import com.talribex.app.model.Server;
import com.talribex.app.model.ServerStore;
import com.talribex.app.util.TrafficTotals;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * What the screens share: the server store, the server the VPN was last started for, localized
 * country names, the toolbar views, the ad slot and the way to open the connect screen.
 */
public abstract class BaseActivity extends Activity {

    /**
     * Static so it outlives each screen; the tests set it to null to start afresh.
     */
    protected static ServerStore serverDb;
    protected static Server currentServer;
    /** ISO country code to the country's name in the default locale. */
    protected static Map<String, String> countryNames;

    /**
     * In pixels, read from the display in initBase.
     */
    protected int screenWidth, screenHeight;
    protected View loadingView;
    protected TextView titleText;
    protected ImageView backButton;
    /**
     * Set by loadAds; disableAds dereferences it, so calling disableAds before loadAds throws
     * NullPointerException.
     */
    private ViewGroup adContainer;

    protected void initBase() {
        if (serverDb == null)
            serverDb = new ServerStore(getApplicationContext());
        // Built once per process from every ISO code, for example "DO" to "Dominican Republic" in
        // an English locale.
        if (countryNames == null) {
            countryNames = new HashMap<>();
            for (String code : Locale.getISOCountries())
                countryNames.put(code, new Locale("", code).getDisplayCountry());
        }
        // Called on every screen start; TrafficTotals adds its listener only the first time.
        TrafficTotals.register(this);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    protected void setupToolbar(Activity activity) {
        loadingView = activity.findViewById(R.id.toolbar_loading);
        titleText = activity.findViewById(R.id.toolbar_title);
        backButton = activity.findViewById(R.id.toolbar_back);
    }

    /** No analytics service here: the screen name is logged. */
    protected static void trackScreen(String name) {
        Log.i("Screen", name);
    }

    /** No ad network here: every request ends unfilled. */
    protected void loadAds(ViewGroup container) {
        adContainer = container;
        disableAds();
    }

    protected void disableAds() {
        adContainer.setVisibility(View.GONE);
    }

    protected void bindList(List<Server> servers) {
        // An empty list, such as for an unknown country code, shows the server_list_empty toast
        // but still refreshes.
        if (servers.isEmpty())
            Toast.makeText(this, R.string.server_list_empty, Toast.LENGTH_SHORT).show();
        refreshAdapter();
    }

    /**
     * Empty here, so bindList only shows its toast unless a subclass overrides this.
     */
    protected void refreshAdapter() {
    }

    /** Fills a missing config from the store's server with the same key. */
    protected void fetchServerDetails(Server server) {
        // Scans every server and copies the config of each key match, so with duplicate keys the
        // last in file order wins.
        for (Server stored : serverDb.loadServers()) {
            if (stored.getKey().equals(server.getKey()))
                server.setConfig(stored.getConfig());
        }
    }

    protected void connectToServer(Server server, boolean fast, boolean auto) {
        Intent intent = new Intent(this, ServerConnectActivity.class);
        // The canonical class name is the key the server is read back with, as the tests do.
        intent.putExtra(Server.class.getCanonicalName(), server);
        intent.putExtra("fastConnection", fast);
        intent.putExtra("autoConnection", auto);
        startActivity(intent);
    }

    /** The server with the highest bandwidth that has not failed, or null. */
    protected Server pickFallbackServer() {
        Server best = null;
        for (Server server : serverDb.loadServers()) {
            if (!serverDb.isFailed(server.getKey()) && (best == null
                    || Integer.parseInt(server.getBandwidth()) > Integer.parseInt(best.getBandwidth())))
                best = server;
        }
        // Null only when the store is empty or every server has failed.
        return best;
    }

    protected void finishServerPick() {
        finish();
    }
}
