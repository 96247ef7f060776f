/*
 * Tests SolarwebRequests against the service run by StandInRule. Each request is given a listener
 * that stores the reply in an AtomicReference, and call() polls that reference while idling the
 * main looper. A successful requestAuthenticationExtended reply is saved into AppState, and the
 * later requests for systems, live values, a week, messages and the web login all use it. Other
 * tests check that AppState.reset empties the Volley cache, and that the app renews an expired
 * token, clears refused tokens and returns to the login screen. The error listeners do nothing, so
 * a failing request shows up only as a waitFor timeout.
 */
package com.galnomex.solarweblive.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.Response;
import com.galnomex.solarweblive.R;
import com.galnomex.solarweblive.data.Authentication;
import com.galnomex.solarweblive.data.DataPacket;
import com.galnomex.solarweblive.data.Message;
import com.galnomex.solarweblive.data.PvSystem;
import com.galnomex.solarweblive.data.PvSystemsInfo;
import com.galnomex.solarweblive.data.RealTimeValues;
import com.galnomex.solarweblive.data.ServiceMessages;
import com.galnomex.solarweblive.data.SolarwebLoginRD;
import com.galnomex.solarweblive.data.Week;
import com.galnomex.solarweblive.fragment.MainFragment;
import com.galnomex.solarweblive.main.MainActivity;
import com.galnomex.solarweblive.testing.Host;
import com.galnomex.solarweblive.testing.StandInRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import app.state.AppState;

/** The request layer against the service stand-in, with the app's own Gson setup. */
@RunWith(RobolectricTestRunner.class)
public class SolarwebRequestsTest {

    @Rule
    public final StandInRule service = new StandInRule();

    /** Runs one request through SolarwebRequests and waits for its reply. */
    private static <T extends DataPacket> T call(Consumer<Response.Listener<DataPacket>> request) {
        // The reference starts as null, and the first reply stored ends the wait.
        AtomicReference<DataPacket> reply = new AtomicReference<>();
        request.accept(reply::set);
        Host.waitFor(() -> reply.get() != null, 10000);
        // The cast is unchecked, so a reply of another type fails only where the caller assigns
        // it.
        @SuppressWarnings("unchecked") T t = (T) reply.get();
        return t;
    }

    private static Authentication signIn(String user, String password) {
        return call(l -> SolarwebRequests.requestAuthenticationExtended(user, password, "dev-1", "Robo",
                "1.0", "Android", l, e -> { }));
    }

    @Test
    public void signedInAccountReadsSystemsLiveValuesAndWeek() {
        Authentication auth = signIn("viewer.sample", "DEMO_PASSWORD");
        assertTrue(auth.Success);
        assertNotNull(auth.Data.AccessToken);
        // The access and refresh tokens must differ, and the expiry date must lie in the future.
        assertNotEquals(auth.Data.AccessToken, auth.Data.RefreshToken);
        assertTrue(auth.Data.ExpiryDate.after(Calendar.getInstance()));
        // Saving the sign-in data into AppState is what lets the requests below run as this
        // account.
        AppState.getInstance().saveAuthentication(auth.Data, true);

        PvSystemsInfo info = call(l -> SolarwebRequests.requestPvSystems(l, e -> { }, true));
        List<PvSystem> systems = info.Data.PVSystems;
        // The account has two systems, in a fixed order: index 0 is in Europe/Vienna and index 1
        // in America/Los_Angeles.
        assertEquals(2, systems.size());
        assertEquals(TimeZone.getTimeZone("Europe/Vienna"), systems.get(0).Properties.TimeZone);
        PvSystem coast = systems.get(1);
        assertEquals(TimeZone.getTimeZone("America/Los_Angeles"), coast.Properties.TimeZone);
        // MinDataDate must come back as the calendar date 2021-07-15. Calendar months count from
        // 0, so the month is compared with Calendar.JULY.
        assertEquals(2021, coast.Properties.MinDataDate.get(Calendar.YEAR));
        assertEquals(Calendar.JULY, coast.Properties.MinDataDate.get(Calendar.MONTH));
        assertEquals(15, coast.Properties.MinDataDate.get(Calendar.DATE));
        assertTrue(coast.Properties.LastImport.before(Calendar.getInstance()));
        assertTrue(coast.Properties.EnergyTotal > 0);

        RealTimeValues live = call(l -> SolarwebRequests.requestRealTimeValues(l, e -> { }));
        // The live values list follows the same order as the systems, so entry 1 belongs to the
        // system at index 1.
        assertEquals(coast.PVSystemSID, live.Data.RealtimeValues.get(1).PVSystemSID);
        assertTrue(live.Data.RealtimeValues.get(1).IsOnline);
        assertTrue(live.Data.RealtimeValues.get(1).FromGenerator <= coast.Properties.PeakPower);

        // This asks for 7 days ending on 2024-03-02, with the month counted from 1.
        Week week = call(l -> SolarwebRequests.requestWeek(coast.PVSystemSID, "Energy", 2024, 3, 2, 7, l,
                e -> { }, false));
        assertEquals(7, week.Data.Parameter.DaysBefore);
        assertEquals(coast.PVSystemSID, week.Data.Parameter.PVSystemSID);
        List<Calendar> days = new ArrayList<>(week.Data.DayAggs.FromInverter.keySet());
        assertEquals(7, days.size());
        // ToBatt is keyed by the same days, in the same order, as FromInverter.
        assertEquals(days, new ArrayList<>(week.Data.DayAggs.ToBatt.keySet()));
        Calendar last = days.get(6);
        // Read in the system's own zone, the last day key is midnight of March 2.
        last.setTimeZone(coast.Properties.TimeZone);
        assertEquals(2, last.get(Calendar.DATE));
        assertEquals(0, last.get(Calendar.HOUR_OF_DAY));
        // Counting back 7 days through February's 29th gives Feb 25, 26, 27, 28, 29, Mar 1 and Mar
        // 2.
        assertEquals(Calendar.FEBRUARY, days.get(0).get(Calendar.MONTH)); // 2024-02-25 (leap year)
        assertEquals(25, days.get(0).get(Calendar.DATE));
        assertFalse(week.hasNoInverterValues());
    }

    @Test
    public void messagesAndWebSignInAddress() throws Exception {
        AppState.getInstance().saveAuthentication(signIn("jane.roe", "sunshine1").Data, true);

        ServiceMessages messages = call(l -> SolarwebRequests.requestServiceMessages(l, e -> { }, true));
        Message message = messages.Data.Messages.get(0);
        assertEquals(1, messages.Data.Messages.size());
        assertEquals(306, message.Code);
        // Integer division by 3,600,000 ms gives whole hours, so a message logged 29.5 hours ago
        // counts as 29.
        long hoursAgo = (Calendar.getInstance().getTimeInMillis() - message.LogTimestamp.getTimeInMillis()) / 3600000;
        assertTrue(hoursAgo >= 29 && hoursAgo <= 30);
        assertTrue(messages.Data.Maintenance.get(0).End.after(messages.Data.Maintenance.get(0).Begin));

        SolarwebLoginRD login = call(l -> SolarwebRequests.requestLogin(l, e -> { }));
        // The returned address has to open a page that is already signed in as the account.
        try (InputStream in = new URL(login.Data.Url).openStream()) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(page, page.contains("Signed in as jane.roe"));
        }
    }

    @Test
    public void wrongPasswordIsRefusedAndResetDropsCachedReplies() {
        Authentication auth = signIn("jane.roe", "sunshine2");
        // A refused sign-in still produces a reply: Success is false, it carries an error code and
        // it has no Data.
        assertFalse(auth.Success);
        assertEquals("InvalidCredentials", auth.Error.Code);
        assertNull(auth.Data);

        // A successful sign-in is needed so that a reply is in the cache when AppState is reset.
        signIn("jane.roe", "sunshine1");
        // the sign-in is a POST, which Volley caches under "1-" and its URL
        String key = "1-" + SolarWebUrls.getInstance().getLoginUrl("dev-1", "Robo", "1.0", "Android");
        assertNotNull(SolarwebRequests.getQueue().getCache().get(key));
        AppState.getInstance().reset();
        // Resetting AppState has to remove the cached sign-in reply.
        assertNull(SolarwebRequests.getQueue().getCache().get(key));
    }

    @Test
    public void errorHandlerRenewsAnExpiredTokenClearsARefusedOneAndAsksForLogin() {
        MainActivity activity = Host.startApp();
        AppState state = AppState.getInstance();
        Host.waitFor(() -> state.isSystemsLoaded() && state.getMainFragment() != null
                && state.getRtValue(state.getPvSystems().get(0).PVSystemSID) != null, 15000);
        // The old token is kept so the wait below can tell when a renewed one has replaced it.
        String token = state.getAccessToken();
        MainFragment main = state.getMainFragment();

        // the main screen's requests still on their way would each renew the token once more
        SolarwebRequests.getQueue().cancelAll(request -> true);
        service.standIn().expireAccessTokens();
        main.requestData();
        Host.waitFor(() -> state.isSystemsLoaded() && !token.equals(state.getAccessToken()), 15000);
        // Only one renewal may happen. That is why requests still queued were cancelled
        // beforehand.
        assertEquals(1, service.standIn().hits("auth/renew"));
        assertEquals(2, state.getPvSystems().size());

        service.standIn().expireAccessTokens();
        // With both tokens expired the renewal fails too, and the app clears both tokens.
        service.standIn().expireRefreshTokens();
        main.requestData();
        Host.waitFor(() -> state.getAccessToken() == null, 15000);
        assertNull(state.getRefreshToken());

        // replies of the refused session still on their way must not reach the next one
        SolarwebRequests.getQueue().cancelAll(request -> true);
        main.requestData(); // signs the demo account in again; then the service forgets the token
        Host.waitFor(() -> state.getAccessToken() != null, 15000);
        // Resetting the service makes it forget the token the app holds, so the next requests are
        // refused.
        service.standIn().reset();
        main.requestData();
        String login = activity.getString(R.string.preferences_caption);
        // A refused token with nothing to renew must clear the token and switch the title to the
        // preferences caption, that is, the login screen.
        Host.waitFor(() -> state.getAccessToken() == null
                && login.contentEquals(activity.getSupportActionBar().getTitle()), 15000);
    }
}
