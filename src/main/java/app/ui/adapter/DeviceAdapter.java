/*
 * Renders each DeviceResponse as a one-line text row labelled with a prefix and the response's Id.
 * Rows are reused through a ViewHolder stored as the row's tag.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.lib.text.PrefixUtils;

import com.galnomex.solarweblive.R;
import com.galnomex.solarweblive.data.DeviceResponse;

import java.util.List;

//######################################################################################################################
//# DeviceAdapter
public class DeviceAdapter extends ArrayAdapter<DeviceResponse> {

    private final int layoutResId;
    private final LayoutInflater inflater;

    //######################################################################################################################
    //# Instances
    class ViewHolder {
        TextView nameView;
    }


    //######################################################################################################################
    //# Public
    public DeviceAdapter(Context context, int layoutResourceId, List<DeviceResponse> objects) {
        super(context, layoutResourceId, objects);
        layoutResId = layoutResourceId;
        inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;
        DeviceResponse response = getItem(position);
        // A null item gets no row at all.
        if (response == null) {
            return null;
        }

        // A row is inflated only when none is offered for recycling. The holder caches the view
        // lookup so recycled rows skip findViewById.
        if (row == null) {
            row = inflater.inflate(layoutResId, parent, false);
            holder = new ViewHolder();
            holder.nameView = (TextView) row.findViewById(R.id.ohmpilotId);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        // If the supplied layout lacks the label view, the row is returned without text.
        if (holder.nameView != null) {
            // The label is the builder PrefixUtils returns for the prefix, with the response's Id
            // appended.
            StringBuilder builder = PrefixUtils.newBuilder("Ohmpilot_");
            builder.append(response.Response.Id);
            holder.nameView.setText(builder.toString());
        }

        return row;
    }
}
