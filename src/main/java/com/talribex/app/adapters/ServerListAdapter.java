/*
 * Shows a country list from two parallel lists. The names feed the ArrayAdapter and decide the row
 * count, while codes supply the flag at the same index. flagId is shared with ServerAdapter so
 * flags resolve alike everywhere.
 */
package com.talribex.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talribex.app.R;

import java.util.List;

/** A row per country name, with the flag of the lower-cased country code beside it. */
public class ServerListAdapter extends ArrayAdapter<String> {

    /**
     * Read by position alongside the names, so it must be at least as long as the names list, or
     * getView throws IndexOutOfBoundsException.
     */
    private final List<String> codes;

    public ServerListAdapter(Context context, List<String> names, List<String> codes) {
        super(context, R.layout.row_country, names);
        this.codes = codes;
    }

    /** The flag drawable of a lower-cased country code; "do" is not a legal resource name. */
    public static int flagId(Context context, String code) {
        // getIdentifier returns 0 when no drawable has that name. The code "do" is looked up as
        // "dom", which the tests' Dominican Republic row relies on.
        return context.getResources().getIdentifier(code.equals("do") ? "dom" : code, "drawable", context.getPackageName());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already has the row_country layout, so only its flag and name are set
        // again.
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.row_country, parent, false);
        ((ImageView) row.findViewById(R.id.row_flag)).setImageResource(flagId(getContext(), codes.get(position)));
        ((TextView) row.findViewById(R.id.row_name)).setText(getItem(position));
        return row;
    }
}
