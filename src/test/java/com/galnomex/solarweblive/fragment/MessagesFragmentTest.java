/*
 * Drives the service-messages screen in Robolectric. Each test starts the app through Host, waits
 * for AppState to report its systems loaded, and then reaches the screen through the drawer. The
 * tests check the order of the rows, the local day labels, swipe removal, the error and no-data
 * texts, and replies that arrive after the screen is gone. The helpers share the activity field
 * and the main looper, so they only work after Host.startApp has set that field. localHour changes
 * the default time zone for a test, and restoreZone puts back the zone saved in savedZone after
 * each test.
 */
package com.galnomex.solarweblive.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galnomex.solarweblive.R;
import com.galnomex.solarweblive.data.Message;
import com.galnomex.solarweblive.data.PvSystemsInfo;
import com.galnomex.solarweblive.data.PvSystemsInfoRD;
import com.galnomex.solarweblive.data.ServiceMessages;
import com.galnomex.solarweblive.data.ServiceMessagesRD;
import com.galnomex.solarweblive.main.MainActivity;
import com.galnomex.solarweblive.net.SolarwebRequests;
import com.galnomex.solarweblive.testing.Host;
import com.galnomex.solarweblive.testing.StandInRule;

import app.state.AppState;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Service messages, opened from MainActivity's drawer against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessagesFragmentTest {

    /**
     * The rule gives each test its request service; standIn() exposes per-endpoint hit counts and
     * the unavailable switch used below to force failures.
     */
    @Rule public final StandInRule service = new StandInRule();

    /**
     * Captured when JUnit builds the test instance, before any test body changes the default zone,
     * so restoreZone can always put the machine's zone back.
     */
    private final TimeZone savedZone = TimeZone.getDefault();
    private MainActivity activity;

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    /** A default zone in which it is now hour h (local); the stand-in's messages are 2, 5, 27, 80 h old. */
    private static void localHour(int h) {
        // Shifts local time so that its hour is h. For example, h = 12 at 20:00 UTC gives (12 - 20
        // + 36) % 24 - 12 = -8, and UTC-8 reads 12:00. The +36 keeps the dividend positive and the
        // -12 keeps the offset within -12..11 hours.
        int offset = ((h - ZonedDateTime.now(ZoneOffset.UTC).getHour()) + 36) % 24 - 12;
        // SimpleTimeZone takes milliseconds, hence 3600000 per hour; it has no daylight rules, so
        // the offset holds for the whole test.
        TimeZone.setDefault(new SimpleTimeZone(offset * 3600000, "test"));
    }

    /** Opens the drawer (no animation) and taps the row "service messages" (position 6). */
    private void tapServiceMessages() {
        ListView drawerList = activity.findViewById(R.id.left_drawer);
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(drawerList, false);
        drawerList.performItemClick(null, 6, 6);
    }

    private ListView openMessages() {
        activity = Host.startApp();
        // The drawer row is only tapped once AppState has its systems, so the screen starts from a
        // filled system list.
        Host.waitFor(() -> AppState.getInstance().isSystemsLoaded(), 10000);
        tapServiceMessages();
        Host.waitFor(() -> activity.findViewById(android.R.id.list) != null, 5000);
        ListView list = activity.findViewById(android.R.id.list);
        // Waits for four adapter rows and also for at least one laid-out child, because swipe
        // reads the geometry of child views.
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4 && list.getChildCount() > 0, 10000);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static boolean bold(View row) {
        TextView name = row.findViewById(R.id.pvSystem);
        // Accepts either way of drawing bold: a fake-bold paint flag, or a typeface whose style is
        // exactly BOLD (BOLD_ITALIC would not match).
        return name.getPaint().isFakeBoldText() || (name.getTypeface() != null && name.getTypeface().getStyle() == Typeface.BOLD);
    }

    private void assertRows(ListView list, String[] types, String[] labels) {
        assertEquals(types.length, list.getAdapter().getCount());
        for (int i = 0; i < types.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Only the first three characters of the type text are compared; these carry the
            // message code, e.g. "567" for the newest row.
            assertEquals(types[i], text(row, R.id.type).substring(0, 3));
            String date = text(row, R.id.date);
            // A label requires the date text to start with that word plus a space; null requires
            // it to start with neither Today nor Yesterday.
            if (labels[i] != null) {
                assertTrue(date, date.startsWith(labels[i] + " "));
            } else {
                assertFalse(date, date.startsWith("Today") || date.startsWith("Yesterday"));
            }
        }
    }

    private void pullToRefresh() {
        SwipeRefreshLayout layout = activity.findViewById(R.id.swipeLayout);
        float x = layout.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        // The drag starts 5 px from the top and moves down in 20 px steps to 405 px (twenty MOVE
        // events); the assert below proves it passes the refresh trigger. All events share one
        // timestamp.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        for (int y = 25; y <= 405; y += 20) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 405, 0));
        assertTrue(layout.isRefreshing());
        // The spinner reports the refresh to its listener (the fragment) when its view animation
        // ends, which needs a real frame; Robolectric draws none, so the listener is called here.
        ((SwipeRefreshLayout.OnRefreshListener) activity.getFragmentManager().findFragmentById(R.id.content)).onRefresh();
    }

    private static void swipe(ListView list, int row, float dx, float dy) {
        View child = list.getChildAt(row);
        // Touches start 10 px from the list's left edge, at the vertical middle of the chosen
        // child; row is a child index, which equals the adapter position only while the list is
        // scrolled to the top.
        float x = 10, y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            // Five MOVE steps cover the offset evenly; for example, dx = 300 gives x at 70, 130,
            // 190, 250 and 310, and the UP event lands at the full offset.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + dx * i / 5, y + dy * i / 5, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    @Test
    public void listsMessagesNewestFirstWithLocalDayLabelsAndPullReloads() {
        localHour(12);
        ListView list = openMessages();
        // At local noon the messages from 2 h and 5 h ago fall on 10:00 and 07:00 today, the one
        // from 27 h ago falls on 09:00 yesterday, and the one from 80 h ago is more than three
        // days back, so it has no day word.
        assertRows(list, new String[] {"567", "112", "306", "901"}, new String[] {"Today", "Today", "Yesterday", null});
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Alpine Barn", text(first, R.id.pvSystem));
        assertTrue(bold(first));
        assertFalse(bold(list.getAdapter().getView(2, null, list)));
        assertEquals(View.GONE, activity.findViewById(android.R.id.empty).getVisibility());

        // At 1 a.m. local, the messages of 2 h and 5 h ago fall on yesterday, the one of 27 h ago earlier.
        localHour(1);
        // The hit count before the pull lets the wait tell the new request from the first load;
        // the wait also needs the spinner stopped, so the list has been refilled before
        // assertRows.
        int hits = service.standIn().hits("messages");
        pullToRefresh();
        Host.waitFor(() -> service.standIn().hits("messages") > hits
                && !((SwipeRefreshLayout) activity.findViewById(R.id.swipeLayout)).isRefreshing(), 10000);
        assertRows(list, new String[] {"567", "112", "306", "901"}, new String[] {"Yesterday", "Yesterday", null, null});
    }

    @Test
    public void horizontalSwipePastThresholdRemovesTheRow() {
        ListView list = openMessages();
        int width = list.getWidth();
        // Neither a swipe of one fifth of the width nor a 60 px vertical drag on row 0 may remove
        // a row.
        swipe(list, 0, width / 5f, 0);       // too short
        swipe(list, 0, 0, 60);               // vertical drag
        assertEquals(4, list.getAdapter().getCount());

        // Row 1 (code 112) is swiped across 60% of the width; the removal is posted, so the looper
        // is idled before the count is read.
        swipe(list, 1, width * 0.6f, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.getAdapter().getCount());
        // The remaining rows keep their order: 567 stays first and 306 moves up into position 1.
        assertEquals(567, ((Message) list.getAdapter().getItem(0)).Code);
        assertEquals(306, ((Message) list.getAdapter().getItem(1)).Code);
    }

    @Test
    public void failedRequestShowsErrorTextUntilRefreshSucceeds() {
        activity = Host.startApp();
        Host.waitFor(() -> AppState.getInstance().isSystemsLoaded(), 10000);
        // The service fails before the screen is opened, so the screen's first load is the one
        // that fails.
        service.standIn().setUnavailable(true);
        tapServiceMessages();
        String error = activity.getString(R.string.error_loading_data);
        Host.waitFor(() -> activity.findViewById(android.R.id.empty) != null
                && error.equals(((TextView) activity.findViewById(android.R.id.empty)).getText().toString()), 10000);
        assertEquals(View.VISIBLE, activity.findViewById(android.R.id.empty).getVisibility());
        ListView list = activity.findViewById(android.R.id.list);
        // After a failure the list may have no adapter at all, so a null adapter counts as zero
        // rows.
        assertEquals(0, list.getAdapter() == null ? 0 : list.getAdapter().getCount());

        service.standIn().setUnavailable(false);
        // Pull to refresh is the way back from the error; a successful reload must hide the empty
        // view again.
        pullToRefresh();
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4, 10000);
        assertEquals(View.GONE, activity.findViewById(android.R.id.empty).getVisibility());

        // a reply that carries no message list empties the list
        ServiceMessages none = new ServiceMessages();
        none.Data = new ServiceMessagesRD();
        ((MessagesFragment) activity.getFragmentManager().findFragmentById(R.id.content)).onResponse(none);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.no_data_available), ((TextView) activity.findViewById(android.R.id.empty)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void repliesThatReachTheScreenAfterItIsLeftAreDropped() {
        activity = Host.startApp();
        Host.waitFor(() -> AppState.getInstance().isSystemsLoaded(), 10000);
        List<Request<?>> sent = new ArrayList<>();
        // Collects only the requests queued with the messages fragment as their error listener, so
        // other requests on the same queue are ignored.
        RequestQueue.RequestEventListener screenRequests = (request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getErrorListener() instanceof MessagesFragment) {
                sent.add(request);
            }
        };
        SolarwebRequests.getQueue().addRequestEventListener(screenRequests);
        try {
            tapServiceMessages();
            // Steps the main looper one task at a time, so the test stops right after the screen's
            // first request is queued and before any reply can be delivered.
            while (sent.isEmpty()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            // the systems request's own reply is held back; the screen is left before any reply
            sent.get(0).cancel();
            // Kept in a local so the fragment can still be called after it has left the activity.
            MessagesFragment screen = (MessagesFragment) activity.getFragmentManager().findFragmentById(R.id.content);
            activity.onBackPressed();
            // Two seconds of idle time let the back transaction and pending work finish; a null
            // getActivity() then shows the fragment is detached.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertNull(screen.getActivity());

            // a failed reply, then the systems, as Volley would hand them on: no crash, and no
            // messages are asked for a screen that is gone
            screen.onErrorResponse(new VolleyError());
            PvSystemsInfo systems = new PvSystemsInfo();
            systems.Data = new PvSystemsInfoRD();
            systems.Data.PVSystems = AppState.getInstance().getPvSystems();
            screen.onResponse(systems);
            // Still one request: the systems reply handed to the detached fragment queued no
            // messages request.
            assertEquals(1, sent.size());
        } finally {
            // Removed even when an assertion fails, so the listener does not outlive the test on
            // the queue that SolarwebRequests.getQueue() returns.
            SolarwebRequests.getQueue().removeRequestEventListener(screenRequests);
        }
    }
}
