/*
 * Binds each Server to a row_server row, reusing a recycled row when one is given. The flag comes
 * from ServerListAdapter.flagId so both lists resolve flags the same way, and the key fills the
 * host text.
 */
package com.talribex.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talribex.app.R;
import com.talribex.app.adapters.ServerListAdapter;
import com.talribex.app.model.Server;

import java.util.List;

/** A row per server, in list order: flag, name and host. */
public class ServerAdapter extends ArrayAdapter<Server> {

    public ServerAdapter(Context context, List<Server> servers) {
        super(context, R.layout.row_server, servers);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already has this layout, so only its three views are refilled. Inflating
        // with attachToRoot false leaves adding the row to the list.
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.row_server, parent, false);
        // The code is lower-cased because Android drawable names must be lower case; for example,
        // "US" is looked up as "us".
        Server server = getItem(position);
        ((ImageView) row.findViewById(R.id.row_flag)).setImageResource(
                ServerListAdapter.flagId(getContext(), server.getCountryCode().toLowerCase()));
        ((TextView) row.findViewById(R.id.row_name)).setText(server.getName());
        ((TextView) row.findViewById(R.id.row_host)).setText(server.getKey());
        return row;
    }
}
