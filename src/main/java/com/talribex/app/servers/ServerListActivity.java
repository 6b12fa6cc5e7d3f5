/*
 * Shows the servers for the country named in the launching intent's "country" extra, read from the
 * shared `serverDb` in `BaseActivity`, and opens `ServerConnectActivity` for the tapped row.
 * `onCreate` inflates the layout and finds the views. `onResume` then rebuilds the adapter and
 * list on every return. The shared current server is cleared while no VPN is active.
 */
package com.talribex.app.servers;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.talribex.app.R;
import com.talribex.app.adapter.ServerAdapter;
import com.talribex.app.model.Server;

import de.blinkt.openvpn.core.VpnStatus;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

public class ServerListActivity extends BaseActivity {

    private ServerAdapter adapter;
    private RelativeLayout homeContext;
    private ListView listView;

    /**
     * The intent must carry a non-null "country" extra, since `toLowerCase` is called on it. Each
     * call builds a fresh adapter over a newly loaded list.
     */
    private void loadServers() {
        String country = getIntent().getStringExtra("country");
        final List<Server> servers = BaseActivity.serverDb.loadCountryServers(country);
        this.adapter = new ServerAdapter(this, servers);
        // The result of this check is not used
        if (country.toLowerCase().equals("do")) {
        }
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // The position indexes the same list given to the adapter, so the tapped row and the
            // server match. The server travels under its class's canonical name as the extra key.
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Server server = servers.get(position);
                BaseActivity.trackScreen("detailsServer");
                Intent intent = new Intent(ServerListActivity.this, ServerConnectActivity.class);
                intent.putExtra(Server.class.getCanonicalName(), server);
                ServerListActivity.this.startActivity(intent);
            }
        });
        bindList(servers);
    }

    /**
     * Walks every interface and each of its addresses and returns the first non-loopback IPv4
     * address as text. It returns null when there is none or when listing interfaces throws
     * `SocketException`.
     */
    public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements(); ) {
                NetworkInterface networkInterface = interfaces.nextElement();
                for (Enumeration<InetAddress> addresses = networkInterface.getInetAddresses(); addresses.hasMoreElements(); ) {
                    InetAddress address = addresses.nextElement();
                    if (!address.isLoopbackAddress() && (address instanceof Inet4Address)) {
                        return address.getHostAddress();
                    }
                }
            }
            return null;
        } catch (SocketException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void initViews() {
        setupToolbar(this);
        loadingView.setVisibility(View.GONE);
        titleText.setText("Select Server");
        backButton.setImageResource(R.drawable.sjhgsds);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServerListActivity.this.onBackPressed();
            }
        });
        this.homeContext = findViewById(R.id.homeContextRL);
        BaseActivity.serverDb.countServers();
        getLocalIpAddress();
        // Without an active VPN, the shared current-server selection is reset to null.
        if (!VpnStatus.isVPNActive()) {
            BaseActivity.currentServer = null;
        }
        // Assigned here in `onCreate`, before `onResume` calls `loadServers`, which sets its
        // adapter.
        this.listView = findViewById(R.id.list);
    }

    @Override
    protected void refreshAdapter() {
        // The adapter exists only after `loadServers` has run in `onResume`; before that it is
        // null.
        this.adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        initBase();
        // The content view must be set before `initViews`, because its `findViewById` lookups need
        // the inflated layout.
        setContentView(R.layout.sakhjhds);
        initViews();
        loadAds((ViewGroup) findViewById(R.id.fl_adLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar's home/up item closes this screen.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        invalidateOptionsMenu();
        // Reloading on each resume picks up database changes and replaces the adapter and click
        // listener.
        loadServers();
    }

}
