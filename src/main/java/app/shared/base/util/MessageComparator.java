package app.shared.base.util;

import com.galnomex.solarweblive.data.Message;

import java.util.Comparator;

/**
 * Orders service messages by their LogTimestamp, newest first.
 */
public class MessageComparator implements Comparator<Message> {

    @Override
    public int compare(Message lhs, Message rhs) {
        // Comparing rhs against lhs reverses the natural order, which puts the newest first.
        return rhs.LogTimestamp.compareTo(lhs.LogTimestamp);
    }
}
