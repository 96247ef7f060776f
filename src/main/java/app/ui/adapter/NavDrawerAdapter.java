/*
 * Builds navigation drawer rows from NavItems. Positions 0, 6 and 9 are non-clickable separators:
 * 0 uses the empty separator layout, and 6 and 9 use the plain one. Every other position is an
 * icon-and-title row, reused through a ViewHolder tag.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnomex.solarweblive.R;

import java.util.List;

//######################################################################################################################
//# NavDrawerAdapter
public class NavDrawerAdapter extends ArrayAdapter<NavItem> {
    private final LayoutInflater inflater;
    private final int layoutResId;

    //######################################################################################################################
    //# Instances
    class ViewHolder {
        TextView titleView;
        ImageView iconView;
    }


    //######################################################################################################################
    //# Public
    public NavDrawerAdapter(Context context, int layoutResourceId, List<NavItem> objects) {
        super(context, layoutResourceId, objects);
        layoutResId = layoutResourceId;
        inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;
        // A null item gets no row at all.
        NavItem item = getItem(position);
        if (item == null) {
            return null;
        }

        // Separator rows carry no tag, so a recycled separator offered to a normal position fails
        // this check and a fresh row is inflated instead of casting a null tag.
        if (row == null || row.getTag() == null || position == 0 || position == 6 || position == 9) {
            if (position == 0) {
                // Separators are returned before any holder is made, so they never get a tag, a
                // title or an icon.
                row = inflater.inflate(R.layout.navdrawer_separator_empty, parent, false);
                row.setClickable(false);
                row.setFocusable(false);
                return row;
            }
            if (position == 6 || position == 9) {
                row = inflater.inflate(R.layout.navdrawer_separator, parent, false);
                row.setClickable(false);
                row.setFocusable(false);
                return row;
            }
            row = inflater.inflate(layoutResId, parent, false);
            holder = new ViewHolder();
            holder.iconView = (ImageView) row.findViewById(android.R.id.icon);
            holder.titleView = (TextView) row.findViewById(android.R.id.text1);
            row.setTag(holder);
        } else {
            if (position == 0 || position == 6 || position == 9) {
                return row;
            }
            holder = (ViewHolder) row.getTag();
        }

        holder.titleView.setText(item.title);
        holder.iconView.setImageResource(item.iconRes);
        // Entries above the first separator get 16sp text. Other rows get their layout's 14sp
        // back, since a recycled row may come from above.
        if (position < 6) {
            holder.titleView.setTextSize(16);
        } else {
            holder.titleView.setTextSize(14);
        }

        return row;
    }
}
