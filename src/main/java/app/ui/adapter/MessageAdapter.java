/*
 * Renders service messages as list rows. Each row shows a day label and time, the name of the
 * message's PV system (looked up through the AppState singleton), an optional device name, and the
 * code with its text. The day label is today, yesterday or a long date. It is chosen by comparing
 * calendar fields in the device's default time zone against a reference time, which starts as the
 * UTC instant at construction and can be replaced with setCurrentTime.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.state.AppState;

import com.galnomex.solarweblive.R;
import com.galnomex.solarweblive.data.Message;
import com.galnomex.solarweblive.data.PvSystem;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

//######################################################################################################################
//# MessageAdapter
public class MessageAdapter extends ArrayAdapter<Message> {
    private final Context context;
    private final int layoutResId;
    private final LayoutInflater inflater;
    private final DateFormat timeFormat;
    private final DateFormat dateFormat;
    /**
     * This is not refreshed automatically, so rows compare against the construction time until
     * setCurrentTime supplies a newer calendar.
     */
    private Calendar now;

    //######################################################################################################################
    //# Instances
    class ViewHolder {
        TextView dateView;
        TextView pvSystemView;
        TextView deviceView;
        TextView typeView;
    }


    //######################################################################################################################
    //# Public
    public MessageAdapter(Context context, int layoutResourceId, List<Message> objects) {
        super(context, layoutResourceId, objects);
        layoutResId = layoutResourceId;
        inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        dateFormat = android.text.format.DateFormat.getLongDateFormat(context);
        now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;
        AppState state = AppState.getInstance();
        Message message = getItem(position);
        if (message == null) {
            return null;
        }

        if (row == null) {
            row = inflater.inflate(layoutResId, parent, false);
            holder = new ViewHolder();
            holder.dateView = (TextView) row.findViewById(R.id.date);
            holder.pvSystemView = (TextView) row.findViewById(R.id.pvSystem);
            holder.deviceView = (TextView) row.findViewById(R.id.device);
            holder.typeView = (TextView) row.findViewById(R.id.type);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        // the current time itself is switched to the local time zone
        Calendar today = now;
        // Cloned before any change, so subtracting a day below does not move the shared reference
        // time.
        Calendar yesterday = (Calendar) now.clone();
        // Cloned so that switching the zone for the field comparison leaves the message's own
        // calendar untouched.
        Calendar messageDate = (Calendar) message.LogTimestamp.clone();
        messageDate.setTimeZone(TimeZone.getDefault());
        today.setTimeZone(TimeZone.getDefault());
        String dateString;
        // Fields are compared in local time, so a message logged at 23:30 UTC and viewed in a
        // UTC+2 zone falls on the next local day.
        if (today.get(Calendar.YEAR) == messageDate.get(Calendar.YEAR) &&
                today.get(Calendar.MONTH) == messageDate.get(Calendar.MONTH) &&
                today.get(Calendar.DAY_OF_MONTH) == messageDate.get(Calendar.DAY_OF_MONTH)) {
            dateString = context.getString(R.string.today);
        } else {
            messageDate = (Calendar) message.LogTimestamp.clone();
            messageDate.setTimeZone(TimeZone.getDefault());
            yesterday.setTimeZone(TimeZone.getDefault());
            // add rolls the month and year over, so 1 March minus one day gives the last day of
            // February.
            yesterday.add(Calendar.DAY_OF_MONTH, -1);
            if (yesterday.get(Calendar.YEAR) == messageDate.get(Calendar.YEAR) &&
                    yesterday.get(Calendar.MONTH) == messageDate.get(Calendar.MONTH) &&
                    yesterday.get(Calendar.DAY_OF_MONTH) == messageDate.get(Calendar.DAY_OF_MONTH)) {
                dateString = context.getString(R.string.yesterday);
            } else {
                // When the message is from neither today nor yesterday, it gets the long date
                // format from the device settings.
                dateString = dateFormat.format(message.LogTimestamp.getTime());
            }
        }

        // The time of day is appended in every case, following the device's 12 or 24 hour setting.
        dateString += " " + timeFormat.format(message.LogTimestamp.getTime());
        holder.dateView.setText(dateString);

        PvSystem pvSystem = state.findPvSystem(message.PVSystemSID);
        holder.pvSystemView.setText(pvSystem.Name);
        // Unread messages show the system name in bold. Both branches set the style because the
        // row may be recycled.
        if (message.Read) {
            holder.pvSystemView.setTypeface(null, Typeface.NORMAL);
        } else {
            holder.pvSystemView.setTypeface(null, Typeface.BOLD);
        }

        // A null or empty device name hides the view, and the other branch makes it visible again
        // for recycled rows.
        if (message.DeviceName != null && !message.DeviceName.equals("")) {
            holder.deviceView.setText(message.DeviceName);
            holder.deviceView.setVisibility(View.VISIBLE);
        } else {
            holder.deviceView.setVisibility(View.GONE);
        }

        holder.typeView.setText(message.Code + ": " + message.Text);

        return row;
    }

    /**
     * Replaces the reference used as today on the next getView call. The adapter keeps the given
     * calendar object itself and will change its time zone.
     */
    public void setCurrentTime(Calendar calendar) {
        now = calendar;
    }
}
