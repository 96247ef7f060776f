/*
 * Renders each DataLogger as a one-line text row labelled with a prefix and the logger's UniqueID.
 * Rows are reused through a ViewHolder kept in the row's tag.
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
import com.galnomex.solarweblive.data.DataLogger;

import java.util.List;

//######################################################################################################################
//# LoggerAdapter
public class LoggerAdapter extends ArrayAdapter<DataLogger> {

    private final int layoutResId;
    private final LayoutInflater inflater;

    //######################################################################################################################
    //# Instances
    class ViewHolder {
        TextView labelView;
    }


    //######################################################################################################################
    //# Public
    public LoggerAdapter(Context context, int layoutResourceId, List<DataLogger> objects) {
        super(context, layoutResourceId, objects);
        layoutResId = layoutResourceId;
        inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;
        DataLogger logger = getItem(position);
        // A null item gets no row at all.
        if (logger == null) {
            return null;
        }

        // A row is inflated only when none is offered for recycling. The holder caches the view
        // lookup so recycled rows skip findViewById.
        if (row == null) {
            row = inflater.inflate(layoutResId, parent, false);
            holder = new ViewHolder();
            holder.labelView = (TextView) row.findViewById(R.id.dmId);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        // If the supplied layout lacks the label view, the row is returned without text.
        if (holder.labelView != null) {
            // The label is the builder PrefixUtils returns for the prefix, with
            // LoggerInfo.UniqueID appended.
            StringBuilder builder = PrefixUtils.newBuilder("ACME_");
            builder.append(logger.LoggerInfo.UniqueID);
            holder.labelView.setText(builder.toString());
        }

        return row;
    }
}
