/*
 * Shows one chosen VPN server, lets the user connect or disconnect it, and keeps the screen in
 * step with the VPN library's status and traffic broadcasts. applyServerIntent picks the server
 * from the launch intent, or from currentServer, and paints the screen. The connect button runs
 * startConnection, which builds a VpnProfile from the server's Base64 config, starts the
 * ConnectWaitTask timeout and asks for VPN permission; onActivityResult then launches the tunnel.
 * Receivers registered in initViews pass broadcasts to handlers that act only while isVpnConnected
 * holds. If the timeout ends without a connected state, the server is marked failed and either a
 * fallback server is used or a retry dialog is shown.
 */
package com.talribex.app.servers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.talribex.app.R;
import com.talribex.app.adapters.ServerListAdapter;
import com.talribex.app.model.Server;
import com.talribex.app.util.ConnectionTimer;
import com.talribex.app.util.ReconnectPolicy;
import com.talribex.app.util.TrafficTotals;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ServerConnectActivity extends BaseActivity {

    private RelativeLayout parentLayout, connectButton;
    private TextView statusView, statusText;
    public ImageView trafficIcon, speedIcon;
    private TextView trafficInView;
    private TextView trafficOutView;
    TextView speedView;
    /**
     * Set true only by the LEVEL_CONNECTED case of updateConnectionState, and set false by
     * intermediate states and by onVpnDisconnected; ConnectWaitTask reads it after the timeout to
     * decide whether the attempt failed.
     */
    private boolean connected = false;
    private RelativeLayout mapLayout;
    /**
     * Shared by the rate popup and the server list popup; each new popup replaces the reference,
     * so onDestroy can dismiss only the last one created.
     */
    private PopupWindow popupWindow;
    private ProgressBar progressBar;

    private VpnProfile vpnProfile;

    /**
     * Static, so the bound service stays reachable across activity instances; it is null until
     * onServiceConnected runs after bindService in onResume, and stopVpnService checks for that.
     */
    private static OpenVPNService vpnService;

    /**
     * The pending timeout task; it is cancelled on back press and on disconnect, and AsyncTask
     * then skips onPostExecute, so no failure handling runs after cancellation.
     */
    private ConnectWaitTask connectTask;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            OpenVPNService service = ((OpenVPNService.LocalBinder) iBinder).getService();
            vpnService = service;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            vpnService = null;
        }
    };

    /**
     * Registered once in initViews and unregistered in onDestroy; the two calls must stay paired.
     */
    private BroadcastReceiver statusReceiver, trafficReceiver;
    private Server fallbackServer;
    /**
     * Holds the result of bindService so onPause unbinds only a connection that was actually made.
     */
    private boolean serviceBound = false;
    private List<Server> serverList;
    private Server selectedServer = null;
    /**
     * Only 1 makes onVpnDisconnected show the error dialog, so a disconnect the user asked for (0)
     * ends quietly.
     */
    private int pendingConnect; // 0 for disconnect 1 for connect
    /**
     * Read from each launch intent; when true, a timeout switches straight to a fallback server
     * instead of asking the user.
     */
    private boolean fastConnection;
    /**
     * True between onPause and onResume; it keeps the rate popup and the retry dialog from opening
     * while the screen is in the background.
     */
    private boolean paused;

    @Override
    protected void disableAds() {
    }

    /**
     * Full-screen, transparent, cancelable dialog offering two ways on after a failed connect:
     * retry the same server through startConnection, or open the server list.
     */
    void showErrorDialog(Activity activity) {
        final Dialog dialog = new Dialog(activity);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);

        dialog.setContentView(R.layout.jdshjds);
        dialog.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        TextView dialogButton = dialog.findViewById(R.id.tv_try_again);

        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startConnection();
                dialog.dismiss();
            }
        });

        dialogButton = dialog.findViewById(R.id.tv_select_server);
        dialogButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showServerList();

                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);

        // 70 is the same request code that prepareVpnPermission passes to startActivityForResult,
        // and prepareVpnPermission also calls this method directly when permission is already
        // granted, so this is the single point where the tunnel starts, using the vpnProfile that
        // loadProfile built.
        if (result == RESULT_OK && request == 70) {
            // Start the VPN now
            VPNLaunchHelper.startOpenVpn(vpnProfile, getBaseContext());

        }
    }


    @Override
    public void onBackPressed() {
        // Cancelling the timeout keeps a pending failure check from firing after the user leaves.
        if (connectTask != null)
            connectTask.cancel(false);
        // A first press sets exitPending and shows a toast; only a second press within 2000 ms
        // reaches super.onBackPressed, because the delayed runnable clears the flag after that.
        if (exitPending)
            super.onBackPressed();
        else {
            exitPending = true;
            Toast.makeText(this, "Click BACK again to exit", Toast.LENGTH_SHORT).show();
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPending = false;
                }
            }, 2000);

        }
    }

    boolean exitPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initBase();
        // initViews must run before applyServerIntent, since that method writes to statusText,
        // connectButton, the icons and mapLayout, which initViews looks up.
        setContentView(R.layout.dsds);
        initViews();
        applyServerIntent(getIntent());

        loadAds((ViewGroup) findViewById(R.id.fl_adLayout));
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(statusReceiver);
        unregisterReceiver(trafficReceiver);
        if (popupWindow != null && popupWindow.isShowing())
            popupWindow.dismiss();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Lets a reused instance switch to the server in the new intent; the receivers are not
        // registered a second time.
        applyServerIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        // The flag is cleared before unbinding so that a second onPause cannot unbind twice;
        // onResume binds again.
        if (serviceBound) {
            serviceBound = false;
            unbindService(serviceConnection);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;

        // Any exception here, for example when selectedServer is null, is printed and ignored so
        // the service binding below still runs.
        try{
            // loadProfile decodes this config, so a server without one must be fetched before the
            // user can connect.
            if (selectedServer.getConfig() == null) {
                fetchServerDetails(selectedServer);
            }
            if(currentServer != null){
                if(selectedServer.getKey().equals(currentServer.getKey())){
                    invalidateOptionsMenu();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        // BIND_AUTO_CREATE creates the service if needed; vpnService is filled in later by the
        // callback, not by this call.
        serviceBound =  bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        // Checks again after 1000 ms; if the tunnel has dropped by then, clearing currentServer
        // makes isVpnConnected false, so the status and traffic receivers stop updating this
        // screen.
        if(isVpnConnected()){
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isVpnConnected()) {
                        currentServer = null;
                        statusView.setText(R.string.server_not_connected);
                        statusView.setTextColor(getResources().getColor(R.color.bt_text_color1));
                    }
                }
            }, 1000);
        }
    }

    void initViews() {

        // Loaded once; showServerList builds its rows in this order and maps a clicked index
        // straight back into this list.
        serverList = serverDb.loadServers();
        statusView = findViewById(R.id.serverStatus);
        mapLayout = findViewById(R.id.rl_map_staus);
        trafficIcon = findViewById(R.id.iv_trafic_deco);
        speedIcon = findViewById(R.id.iv_network_speed_deco);
        connectButton = findViewById(R.id.rl_connecting);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The single button toggles: it disconnects when this screen's server is live and
                // connects otherwise, recording which one the user asked for in pendingConnect.
                if (isVpnConnected()) {
                    pendingConnect = 0;
                    stopVpnService();
                } else {
                    pendingConnect = 1;
                    startConnection();
                }
            }
        });
        parentLayout = findViewById(R.id.serverParentLayout);
        progressBar = findViewById(R.id.serverConnectingProgress);
        statusText = findViewById(R.id.tv_status);
        // Index 0 holds the stored incoming total and index 1 the outgoing total; both are shown
        // before any traffic broadcast arrives.
        String inPre = TrafficTotals.getTotals().get(0);
        String allIn = String.format(inPre);
        trafficInView = findViewById(R.id.serverTrafficInTotally);
        trafficInView.setText(allIn);
        String outPre = TrafficTotals.getTotals().get(1);
        String allOut = String.format(outPre);
        trafficOutView = findViewById(R.id.serverTrafficOutTotally);
        trafficOutView.setText(allOut);


        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onVpnStatusChanged(context, intent);
            }
        };
        // The status action is the VPN library's broadcast name; "traffic_action" must match
        // whatever sender posts the download_all and upload_all extras read in onTrafficUpdated.
        registerReceiver(statusReceiver, new IntentFilter("de.blinkt.openvpn.VPN_STATUS"));
        trafficReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onTrafficUpdated(context, intent);
            }
        };
        registerReceiver(trafficReceiver, new IntentFilter("traffic_action"));

        // Starts as not connected; applyServerIntent repaints the button and icons if the shown
        // server is already live.
        statusView.setText(R.string.server_not_connected);
        statusView.setTextColor(getResources().getColor(R.color.bt_text_color1));
    }

    /**
     * Connection timeout: it sleeps for the policy's number of seconds off the UI thread, then
     * checks the connected flag on the UI thread.
     */
    private class ConnectWaitTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                TimeUnit.SECONDS.sleep(ReconnectPolicy.getConnectTimeoutSeconds());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Still not connected after the full wait counts as a failure for the selected server.
            if (!connected) {
                // Failed to connect
                if (selectedServer != null)
                    serverDb.markServerFailed(selectedServer.getKey());

                // Fast mode stops the current attempt before connecting to the server that
                // pickFallbackServer returns, with no user prompt.
                if (fastConnection) {
                    stopVpnService();
                    connectToServer(pickFallbackServer(), true, true);
                } else if (ReconnectPolicy.isRetryPromptEnabled()) {
                    if (!paused)
                        showRetryDialog();
                }
            }

        }
    }

    private void prepareVpnPermission() {
        new ConnectionTimer();

        // currentServer is set before the tunnel starts so that isVpnConnected matches as soon as
        // the first status broadcast arrives.
        currentServer = selectedServer;
        Intent intent = VpnService.prepare(this);
        // VpnService.prepare returns an intent only when the user still has to grant VPN
        // permission; null means permission is already granted, so the else branch feeds the
        // result straight into onActivityResult.
        if (intent != null) {
            // Reports a waiting-for-user state while the system consent screen is open.
            VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission,
                    VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
            // Start the query
            try {
                startActivityForResult(intent, 70);
            } catch (ActivityNotFoundException ane) {
                // No activity can handle the consent intent, so the error is logged and the tunnel
                // is never started.
                VpnStatus.logError(R.string.no_vpn_support_image);
            }
        } else {
            onActivityResult(70, Activity.RESULT_OK, null);
        }
    }

    private void stopVpnService() {
        // The profile is always marked disconnected, but the stop request goes out only when the
        // service is bound and has a management interface.
        ProfileManager.setConntectedVpnProfileDisconnected(this);
        if (vpnService != null && vpnService.getManagement() != null)
            vpnService.getManagement().stopVPN(false);
    }


    /**
     * Maps library states onto the screen: LEVEL_CONNECTED sets connected, hides progress and may
     * show the rate popup; LEVEL_NOTCONNECTED only resets visuals; every other state is shown as
     * connecting and clears connected.
     */
    private void updateConnectionState(VpnStatus.ConnectionStatus state) {

        switch (state) {
            case LEVEL_CONNECTED:
                connected = true;
                progressBar.setVisibility(View.GONE);
                if (!paused)
                    showRatePopup();
                statusText.setText(getString(R.string.server_btn_disconnect));
                connectButton.setBackgroundResource(R.drawable.dis_connected_bt);
                speedIcon.setBackgroundResource(R.drawable.connect1);
                trafficIcon.setBackgroundResource(R.drawable.connect2);
                mapLayout.setBackgroundResource(R.drawable.map_conncted);
                break;
            case LEVEL_NOTCONNECTED:
                statusText.setText(getString(R.string.server_btn_connect));
                connectButton.setBackgroundResource(R.drawable.connected_bt);
                speedIcon.setBackgroundResource(R.drawable.disconnect1);
                trafficIcon.setBackgroundResource(R.drawable.disconnect2);
                mapLayout.setBackgroundResource(R.drawable.map_dissconected);
                break;
            default:
                statusText.setText("Connecting");
                connected = false;
                progressBar.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * True only when the active server has the same id as the one shown and the library reports
     * the VPN active; connected to A while viewing B gives false, so the button offers Connect.
     */
    private boolean isVpnConnected() {
        if (currentServer != null) {
            if (currentServer.getId().equals(selectedServer.getId())) {
                if (VpnStatus.isVPNActive())
                    return true;
            }
        }
        return false;
    }



    /**
     * Centered popup with a close button and a rate action that opens this package's store page
     * through ACTION_VIEW.
     */
    private void showRatePopup() {
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View popupView = inflater.inflate(R.layout.djhdjs, null);

        popupWindow = new PopupWindow(
                popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        View closeButton = popupView.findViewById(R.id.iv_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });


        View rateUs = popupView.findViewById(R.id.tv_rate_us);
        rateUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(("https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName()))));
                popupWindow.dismiss();
            }
        });

        // Finally, show the popup window on app
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(parentLayout, Gravity.CENTER, 0, 0);
    }

    /**
     * Sizes a popup as a fraction of the screen chosen by orientation, so landscape with
     * screenWidth 2000 and landRatioW 0.6 gives a width of 1200 px; it stores the window in
     * popupWindow and returns the content view, and the caller must call showAtLocation.
     */
    private View showSizedPopup(int layoutId, float landRatioW, float landRatioH, float portRatioW, float portRatioH) {
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View popupView = inflater.inflate(layoutId, null);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            popupWindow = new PopupWindow(
                    popupView, (int) (screenWidth * landRatioW), (int) (screenHeight * landRatioH));
        } else {
            popupWindow = new PopupWindow(
                    popupView, (int) (screenWidth * portRatioW), (int) (screenHeight * portRatioH));
        }
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        return popupView;
    }

    @SuppressLint("SetTextI18n")
    private void applyServerIntent(Intent launchIntent) {
        RelativeLayout listLayout = findViewById(R.id.ll_server_list);
        listLayout.setVisibility(View.VISIBLE);
        listLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showServerList();
            }
        });
        // Read anew from every intent, so a later intent without the extra turns fast mode off.
        fastConnection = launchIntent.getBooleanExtra("fastConnection", false);
        selectedServer = launchIntent.getParcelableExtra(Server.class.getCanonicalName());
        // Without a server extra, the currently connected server is shown; with neither,
        // onBackPressed is called and the rest of the setup is skipped.
        if (selectedServer == null) {
            if (currentServer != null)
                selectedServer = currentServer;
            else {
                onBackPressed();
                return;
            }
        }

        // The flag drawable is named after the lowercase country code ("US" gives "us"); "do"
        // becomes "dom" because an Android resource name cannot be the Java keyword do.
        String flag = selectedServer.getCountryCode().toLowerCase();
        if (flag.equals("do"))
            flag = "dom";

        ImageView countryFlagLarge = findViewById(R.id.iv_server_list);

        countryFlagLarge.setImageResource(getResources().getIdentifier(flag, "drawable", getPackageName()));
        // Uses the country name from the shared map when the code is known, otherwise the server's
        // own name; showServerList uses the same rule.
        String serverName = countryNames.get(selectedServer.getCountryCode()) != null ? countryNames.get(selectedServer.getCountryCode()) : selectedServer.getName();
        TextView serverTextLarge = findViewById(R.id.tv_server_name);
        serverTextLarge.setText(serverName);

        // network speed text and progress

        speedView = findViewById(R.id.circleView);
        // Integer division turns bytes into whole Mbps: "5242880" gives 5 Mbps and "1048575" gives
        // 0 Mbps.
        speedView.setText((Integer.parseInt(selectedServer.getBandwidth()) / (1024 * 1024) + " Mbps"));
        TextView usersView = findViewById(R.id.circleView2);
        usersView.setText(String.valueOf(Integer.parseInt(selectedServer.getLoad())));
        // Repaints the button, icons and map to match whether this server is the live one.
        if (isVpnConnected()) {
            statusText.setText(getString(R.string.server_btn_disconnect));
            statusView.setTextColor(getResources().getColor(R.color.bt_text_color3));
            connectButton.setBackgroundResource(R.drawable.dis_connected_bt);
            speedIcon.setBackgroundResource(R.drawable.connect1);
            trafficIcon.setBackgroundResource(R.drawable.connect2);
            mapLayout.setBackgroundResource(R.drawable.map_conncted);
            statusView.setText(VpnStatus.getLastCleanLogMessage(getApplicationContext()));
        } else {
            statusText.setText(getString(R.string.server_btn_connect));
            statusView.setTextColor(getResources().getColor(R.color.bt_text_color1));
            connectButton.setBackgroundResource(R.drawable.connected_bt);
            speedIcon.setBackgroundResource(R.drawable.disconnect1);
            trafficIcon.setBackgroundResource(R.drawable.disconnect2);
            mapLayout.setBackgroundResource(R.drawable.map_dissconected);
        }
    }

    /**
     * Decodes the Base64 config, parses it into the vpnProfile field that onActivityResult later
     * launches, names it after the server and registers it with ProfileManager; decode and parse
     * errors return false instead of throwing.
     */
    private boolean loadProfile() {
        InputStream ovpnStream;
        byte[] data;
        try {
            data = Base64.decode(selectedServer.getConfig(), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        ConfigParser cp = new ConfigParser();
        ovpnStream = new ByteArrayInputStream(data);
        InputStreamReader vpnReader = new InputStreamReader(ovpnStream);
        try {
            cp.parseConfig(vpnReader);
            vpnProfile = cp.convertProfile();
            vpnProfile.mName = selectedServer.getName();
            ProfileManager.getInstance(this).addProfile(vpnProfile);
            return true;
        } catch (IOException | ConfigParser.ConfigParseError e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Hands only the country code to ServerListActivity.
     */
    private void openCountryDetail(Server clickedServer) {

        Intent viewIntent = new Intent(getApplicationContext(), ServerListActivity.class);
        viewIntent.putExtra("country", clickedServer.getCountryCode());
        startActivity(viewIntent);
    }

    /**
     * Resets the screen after the tunnel ends; cancelling the timeout stops a later failure check,
     * and clearing currentServer makes isVpnConnected false from then on.
     */
    private void onVpnDisconnected() {
        connected = false;
        if (connectTask != null)
            connectTask.cancel(false);
        progressBar.setVisibility(View.GONE);
        statusView.setText(R.string.server_not_connected);
        statusView.setTextColor(getResources().getColor(R.color.bt_text_color1));
        statusText.setText(getString(R.string.server_btn_connect));
        connectButton.setBackgroundResource(R.drawable.connected_bt);
        speedIcon.setBackgroundResource(R.drawable.disconnect1);
        trafficIcon.setBackgroundResource(R.drawable.disconnect2);
        mapLayout.setBackgroundResource(R.drawable.map_dissconected);
        if (pendingConnect == 1) {
            showErrorDialog(this);
        }
        currentServer = null;
    }

    /**
     * The profile is loaded before anything else because onActivityResult launches vpnProfile; the
     * timeout starts before the permission request, so time spent in the consent screen counts
     * toward it.
     */
    private void startConnection() {
        progressBar.setVisibility(View.VISIBLE);
        if (loadProfile()) {
            connectTask = new ConnectWaitTask();
            connectTask.execute();
            statusText.setText("Connecting");
            prepareVpnPermission();
        } else {

            progressBar.setVisibility(View.GONE);
            loadProfile();
            Toast.makeText(this, getString(R.string.server_error_loading_profile), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Status is applied only for the server shown here; valueOf requires the status extra to name
     * an exact ConnectionStatus constant.
     */
    private void onVpnStatusChanged(Context context, final Intent intent) {
        if (isVpnConnected()) {
            VpnStatus.ConnectionStatus newStatus = VpnStatus.ConnectionStatus.valueOf(intent.getStringExtra("status"));
            updateConnectionState(newStatus);
            statusView.setText(VpnStatus.getLastCleanLogMessage(getApplicationContext()));
        }
        String detail = intent.getStringExtra("detailstatus");
        // A NOPROCESS detail is confirmed after 1000 ms, and onVpnDisconnected runs only if the
        // VPN is still inactive by then.
        if (detail.equals("NOPROCESS")) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!VpnStatus.isVPNActive())
                        onVpnDisconnected();
                }
            }, 1000);
        }
    }


    /**
     * Updates the totals only while this screen's server is live; the extras are shown as given,
     * without conversion.
     */
    private void onTrafficUpdated(Context context, Intent intent) {
        if (isVpnConnected()) {
            String allInValue, allOutValue;
            allInValue = String.format(intent.getStringExtra("download_all"));
            trafficInView.setText(allInValue);
            allOutValue = String.format(intent.getStringExtra("upload_all"));
            trafficOutView.setText(allOutValue);
        }
    }

    /**
     * Builds parallel name and code lists in serverList order, so a clicked row index is also the
     * serverList index.
     */
    private void showServerList() {
        final int popupLayout = R.layout.kdhsjds;
        View popupView = showSizedPopup(popupLayout, 0.6f, 0.8f, 0.8f, 0.7f);

        List<String> countryNamesList = new ArrayList<>();
        List<String> countryCodes = new ArrayList<>();
        for (Server s : serverList) {
            String countryName = countryNames.get(s.getCountryCode()) != null ? countryNames.get(s.getCountryCode()) : s.getName();

            String countryCode = s.getCountryCode().toLowerCase();

            countryNamesList.add(countryName);
            countryCodes.add(countryCode);
        }

        ListView homeCountryListView = popupView.findViewById(R.id.homeCountryList);
        ServerListAdapter adapter = new ServerListAdapter(this, countryNamesList, countryCodes);


        homeCountryListView.setAdapter(adapter);
        homeCountryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                // The popup is dismissed before navigating; finishServerPick runs after the detail
                // screen is started.
                popupWindow.dismiss();
                openCountryDetail(serverList.get(index));
                finishServerPick();
            }
        });

        popupWindow.showAtLocation(parentLayout, Gravity.CENTER, 0, 0);

    }

    /**
     * "Try another" stops the current attempt and looks up an alternative by the failed server's
     * name and key, connecting to it or going back if none exists; "No" starts a fresh timeout
     * while the VPN is still not connected, giving the current attempt another full wait.
     */
    private void showRetryDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.try_another_server_text));
        builder.setPositiveButton(getString(R.string.try_another_server_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                stopVpnService();
                fallbackServer = serverDb.findAlternative(selectedServer.getName(), selectedServer.getKey());
                if (fallbackServer != null)
                    connectToServer(fallbackServer, false, true);
                else
                    onBackPressed();
            }
        });
        builder.setNegativeButton(getString(R.string.try_another_server_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (!connected) {
                    connectTask = new ConnectWaitTask();
                    connectTask.execute();
                }
                dialog.cancel();
            }
        });
        AlertDialog retryServerDialog = builder.create();
        retryServerDialog.show();
    }


}
