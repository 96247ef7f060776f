/*
 * Shows inverter search results as single-label rows, reused through a ViewHolder tag. Each result
 * is labelled from its data logger when one is present, and otherwise from its scan result's SSID.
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
import com.galnomex.solarweblive.data.InverterSearchResult;

import java.util.List;

//######################################################################################################################
//# SearchResultAdapter
public class SearchResultAdapter extends ArrayAdapter<InverterSearchResult> {

    private final int layoutResId;
    private final LayoutInflater inflater;

    //######################################################################################################################
    //# Instances
    class ViewHolder {
        TextView labelView;
    }


    //######################################################################################################################
    //# Public
    public SearchResultAdapter(Context context, int layoutResourceId, List<InverterSearchResult> objects) {
        super(context, layoutResourceId, objects);
        layoutResId = layoutResourceId;
        inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    }

    /**
     * An item with neither a scan result nor a data logger has nothing to show, so its row is left
     * blank: the list can't lay out a missing row.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;
        InverterSearchResult result = getItem(position);

        if (row == null) {
            row = inflater.inflate(layoutResId, parent, false);
            holder = new ViewHolder();
            holder.labelView = (TextView) row.findViewById(R.id.dmId);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        if (holder.labelView != null) {
            String label;
            // Unlike the other adapters, a null item still gets a row here, with the same empty
            // label as a result that has neither source. When both a data logger and a scan result
            // are set, the data logger wins.
            if (result == null || (result.m_scanResult == null && result.m_dataLogger == null)) {
                label = "";
            } else if (result.m_dataLogger != null) {
                StringBuilder builder = PrefixUtils.newBuilder("ACME_");
                builder.append(result.m_dataLogger.LoggerInfo.UniqueID);
                label = builder.toString();
            } else {
                // Reached only with a scan result and no data logger, so m_scanResult is non-null
                // here.
                label = result.m_scanResult.SSID;
            }
            // The label is set on every call, blank included, so a recycled row never keeps the
            // previous item's text.
            holder.labelView.setText(label);
        }
        return row;
    }
}
