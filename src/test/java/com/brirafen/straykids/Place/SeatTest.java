package com.brirafen.straykids.Place;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.brirafen.straykids.AppTestBase;
import com.brirafen.straykids.Common.Service.BLEService;
import com.brirafen.straykids.Main.MainActivity;
import com.brirafen.straykids.R;
import com.brirafen.straykids.Stadium.StadiumActivity;
import com.brirafen.straykids.Stadium.StadiumActivity.ConcertAllData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import stubs.AppHost;

public class SeatTest extends AppTestBase {

    /** Connects, waits for the seat file, and opens the seat choice from the menu with MainActivity in the background. */
    private <T extends Activity> T openSeatChoice(Class<T> type) throws Exception {
        MainActivity main = connectedApp();
        // The menu is opened only after the latest dialog shows the new-seat-file success message.
        AppHost.idleUntil("the seat file", () -> AppHost.dialog() != null
                && main.getString(R.string.kSTRING_ALERT_INTERACTIVIE_DATA_NEW_JSON_SUCCESS).equals(message(AppHost.dialog())));
        // The scan screen is expected only once this preference is 1; for the zone list it is left
        // as it is.
        if (type == PlaceActivity.class) {
            prefs().setAppUseQRcode(1);
        }
        menu(main, 2);
        // MainActivity is paused so it sits in the background while the started screen is built;
        // nextStarted throws if that screen was never started.
        mainController.pause();
        return Robolectric.buildActivity(type, AppHost.nextStarted(main, type)).setup().get();
    }

    private static PlaceResultActivity openResult(Intent intent) {
        PlaceResultActivity result = Robolectric.buildActivity(PlaceResultActivity.class, intent).setup().get();
        // Gives the result screen's delayed work two seconds of looper time before anything is
        // read from it.
        AppHost.idleFor(2000);
        return result;
    }

    private static String ticketInfo(PlaceResultActivity result) throws InterruptedException {
        // The wait below ends only on a dialog other than this one, so an older dialog with
        // similar text is not mistaken for the answer.
        AlertDialog before = AppHost.dialog();
        result.findViewById(R.id.place_result_ticketinfo_button).performClick();
        AppHost.idleUntil("the ticket info", () -> AppHost.dialog() != before && message(AppHost.dialog()).contains("Light stick interactive data"));
        String text = message(AppHost.dialog());
        // Dismisses the dialog so the next call begins from a closed dialog.
        AppHost.click(AppHost.dialog(), DialogInterface.BUTTON_POSITIVE);
        return text;
    }

    @Test
    public void seatChosenFromTheMenuIsSavedWrittenAndShown() throws Exception {
        StadiumActivity stadium = openSeatChoice(StadiumActivity.class);
        ListView list = stadium.findViewById(R.id.stadium_listview);
        assertEquals("Zone B", list.getAdapter().getItem(1));
        // The three clicks pick zone index 0, row index 0 and seat index 1, giving Zone A, Row 1,
        // Seat 2.
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(1);
        // The stick gets sector, row, then the seat index split by 100: index 200 becomes 2 and 0.
        AppHost.idleUntil("the seat on the stick", () -> Arrays.equals(new int[]{1, 1, 2, 0}, stick.seat));
        assertEquals("2027-05-01", prefs().getConcertDate());
        assertEquals(200, prefs().getConcertAllData().getSeatIndex());

        PlaceResultActivity result = openResult(AppHost.nextStarted(stadium, PlaceResultActivity.class));
        // The stored date 2027-05-01 is shown as May 1, 2027.
        assertEquals("May 1, 2027", ((TextView) result.findViewById(R.id.place_result_dateview)).getText().toString());
        assertEquals("Zone A Row 1 Seat 2", ((TextView) result.findViewById(R.id.place_result_ticketview)).getText().toString());
        assertEquals(result.getString(R.string.kSTRING_TICKET_SUCCESS), ((TextView) result.findViewById(R.id.place_titleview)).getText().toString());
    }

    @Test
    public void ticketCodePicksTheSeatAndAnUnknownCodeIsRefused() throws Exception {
        PlaceActivity place = openSeatChoice(PlaceActivity.class);
        Intent scan = shadowOf(place).getNextStartedActivityForResult().intent;
        // The scanner is asked for through the SCAN action, and the test answers it with a
        // SCAN_RESULT extra.
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        shadowOf(place).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "TICKET-212"));
        // TICKET-212 yields sector 2, row 1 and a seat index whose hundreds are 2 and remainder 0.
        AppHost.idleUntil("the seat on the stick", () -> Arrays.equals(new int[]{2, 1, 2, 0}, stick.seat));
        AppHost.nextStarted(place, PlaceResultActivity.class);

        // A fresh scan screen gets the same request intent; an unknown code shows the no-seat
        // message and the screen stays open for another try.
        PlaceActivity again = Robolectric.buildActivity(PlaceActivity.class).setup().get();
        shadowOf(again).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "TICKET-999"));
        assertEquals(again.getString(R.string.kSTRING_TICKET_NO_SEAT), message(AppHost.dialog()));
        assertFalse(again.isFinishing());
    }

    @Test
    public void ticketInfoComparesTheAppsSeatWithTheSticks() throws Exception {
        StadiumActivity stadium = openSeatChoice(StadiumActivity.class);
        ListView list = stadium.findViewById(R.id.stadium_listview);
        for (int item : new int[]{0, 0, 1}) {
            shadowOf(list).performItemClick(item);
        }
        // The stick's groups are set directly, so the dialog's stick values come from these
        // arrays; interactive3 filled with 4 shows as the trailing run of 4s.
        System.arraycopy(new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12}, 0, stick.interactive1, 0, 12);
        Arrays.fill(stick.interactive3, 4);
        PlaceResultActivity result = openResult(AppHost.nextStarted(stadium, PlaceResultActivity.class));

        String info = ticketInfo(result);
        assertTrue(info, info.contains("App seat: 1,1,2,0\nLight stick seat: 1,1,2,0"));
        assertTrue(info, info.contains("App interactive data: " + prefs().getConcertAllData().getControlData()));
        assertTrue(info, info.contains("Light stick interactive data: 1,2,3,4,5,6,7,8,9,10,11,0,"));
        assertTrue(info, info.endsWith(",4,4,4,4,4,4,4,4,4,4,4,4,4,4"));
        // App seat and stick seat agree, so no check-fail text appears.
        assertFalse(info, info.contains(result.getString(R.string.kSTRING_DATA_CHECK_FAIL)));

        // Changing the stick's row to 2 makes the two seats differ, which brings the check-fail
        // text.
        stick.seat[1] = 2;
        assertTrue(ticketInfo(result).contains(result.getString(R.string.kSTRING_DATA_CHECK_FAIL)));
    }

    @Test
    public void seatArithmeticAndAZeroRow() throws Exception {
        StadiumActivity stadium = openSeatChoice(StadiumActivity.class);
        // Empty row name with row 0, and seat index 3 split into 0 and 3, so the stick holds
        // 1,0,0,3 and the text has no row part.
        prefs().setConcertAllData(new ConcertAllData("2027-05-01", "Zone A", 1, "", 0, "Seat 3", 3, "0"));
        System.arraycopy(new int[]{1, 0, 0, 3}, 0, stick.seat, 0, 4);
        // Built without an intent, the result screen reads the seat from the preferences.
        String info = ticketInfo(openResult(null));
        assertTrue(info, info.contains("Zone A \\ Seat 3"));
        assertFalse(info, info.contains(stadium.getString(R.string.kSTRING_DATA_CHECK_FAIL)));

        // Seat index 105 splits into 1 and 5; the row and seat names are joined with no space
        // between them.
        prefs().setConcertAllData(new ConcertAllData("2027-05-01", "Zone A", 1, "Row 2", 2, "Seat 105", 105, "0"));
        System.arraycopy(new int[]{1, 2, 1, 5}, 0, stick.seat, 0, 4);
        info = ticketInfo(openResult(null));
        assertTrue(info, info.contains("Zone A \\ Row 2Seat 105"));
        assertFalse(info, info.contains(stadium.getString(R.string.kSTRING_DATA_CHECK_FAIL)));
    }

    @Test
    public void retryClearsTheSeatAndReopensTheChoice() throws Exception {
        prefs().setConcertAllData(new ConcertAllData("2027-05-01", "Zone A", 1, "Row 1", 1, "Seat 1", 100, "0"));
        MainActivity main = connectedApp();
        prefs().setConcertAllData(new ConcertAllData("2027-05-01", "Zone A", 1, "Row 1", 1, "Seat 1", 100, "0"));
        // With a seat already stored, the menu goes straight to the result screen, whose title
        // says the ticket is already set.
        menu(main, 2);
        PlaceResultActivity result = openResult(AppHost.nextStarted(main, PlaceResultActivity.class));
        assertEquals(result.getString(R.string.kSTRING_TICKET_ALREADY), ((TextView) result.findViewById(R.id.place_titleview)).getText().toString());

        // Retry asks first; accepting clears the stored date, starts the zone list and finishes
        // this screen.
        result.findViewById(R.id.place_result_retrybutton).performClick();
        AppHost.click(AppHost.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("", prefs().getConcertDate());
        AppHost.nextStarted(result, StadiumActivity.class);
        assertTrue(result.isFinishing());
    }

    @Test
    public void ticketInfoWithoutAConnectionAsksToConnectFirst() {
        prefs().setConcertAllData(new ConcertAllData("2027-05-01", "Zone A", 1, "Row 1", 1, "Seat 1", 100, "0"));
        PlaceResultActivity result = Robolectric.buildActivity(PlaceResultActivity.class).setup().get();
        result.findViewById(R.id.place_result_ticketinfo_button).performClick();
        // With no stick connected, ticket info asks the user to connect instead of reading the
        // stick.
        assertEquals(result.getString(R.string.kSTRING_ALERT_FIRST_CONNECT), message(AppHost.dialog()));
        AppHost.click(AppHost.dialog(), DialogInterface.BUTTON_POSITIVE);
        AppHost.idleFor(100);
        result.findViewById(R.id.place_result_ticketinfo_button).performClick();
        // After the first dialog is dismissed, a second click still brings up a dialog.
        assertTrue(AppHost.dialog().isShowing());

        // Once BLEService can't be bound, a new result screen still answers with the same
        // ask-to-connect message.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(result, BLEService.class));
        PlaceResultActivity unbound = Robolectric.buildActivity(PlaceResultActivity.class).setup().get();
        unbound.findViewById(R.id.place_result_ticketinfo_button).performClick();
        assertEquals(result.getString(R.string.kSTRING_ALERT_FIRST_CONNECT), message(AppHost.dialog()));
    }
}
