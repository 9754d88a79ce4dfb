/*
 * Shows scanned devices as two-line rows in the platform's simple_list_item_2 layout, filled from
 * the DbBluetooth list the ArrayAdapter holds.
 */
package tw.com.quametia.thermometer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import tw.com.quametia.thermometer.model.DbBluetooth;

/**
 * The rows of both device lists: name, then address and RSSI.
 */
public class BluetoothListAdapter extends ArrayAdapter<DbBluetooth> {

    public BluetoothListAdapter(Context context, List<DbBluetooth> list) {
        super(context, android.R.layout.simple_list_item_2, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; only a missing one is inflated, with attachToRoot
        // false because the ListView adds the row itself.
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        // Each call rewrites both texts, so a reused row never keeps another device's values; an
        // rssi of -60 ends the second line in "  RSSI: -60".
        DbBluetooth item = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(item.name);
        ((TextView) view.findViewById(android.R.id.text2)).setText(item.address + "  RSSI: " + item.rssi);
        return view;
    }
}
