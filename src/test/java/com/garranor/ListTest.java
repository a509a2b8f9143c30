/*
 * Robolectric tests for the terminal list screen. Each test starts MainActivity at a fixed Berlin
 * position through MapTest.startAt, opens the list, waits for six rows, and then reads rows the
 * adapter binds. The first test checks the sort by distance, the row texts, the two-way filter,
 * and a tap opening the detail screen. The second test rewrites today's opening hours on three
 * terminals against the current clock, then checks the hours label and the open or closed text.
 * The helpers text, row and at are also used by ScreensTest.
 */
package com.garranor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import Classes.DBHelper;
import Classes.SystemContext;
import Model.Terminal;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class ListTest extends AppTest {

    /**
     * Reads the text of the TextView with the given id inside a bound row; the cast fails if that
     * view is not a TextView.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A new bind of terminal id's row. */
    static View row(ListView list, int id) {
        // Walks the adapter positions to find the terminal's position, then binds it with a null
        // convertView so a new view is inflated. Returns null when no row holds that id.
        for (int i = 0; i < list.getCount(); i++)
            if (((Terminal) list.getItemAtPosition(i)).id == id)
                return list.getAdapter().getView(i, null, list);
        return null;
    }

    @Test
    public void listSortsByDistanceFiltersAndOpensTerminal() {
        MainActivity main = MapTest.startAt(52.515, 13.417);
        main.findViewById(R.id.mainListBtn).performClick();
        // The list view exists only after the list screen is shown, so both conditions are polled;
        // six is the full set of loaded terminals.
        waitFor("the list", () -> main.findViewById(R.id.list) != null && ((ListView) main.findViewById(R.id.list)).getCount() == 6);
        ListView list = main.findViewById(R.id.list);
        TextView count = main.findViewById(R.id.terminal_count_lbl);

        // Expected ids ordered by distance from 52.515, 13.417; terminal 2 is at the device
        // position, so its row shows "0 km".
        int[] order = {2, 3, 1, 7, 5, 4};
        for (int i = 0; i < order.length; i++)
            assertEquals(order[i], ((Terminal) list.getItemAtPosition(i)).id);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Spreewechsel Exchange", text(row, R.id.txtItem));
        assertEquals("Germany, Berlin, Uferweg 3", text(row, R.id.list_place_text));
        assertEquals("0 km", text(row, R.id.list_distance_text));
        // that row recycled for terminal 5, which has no country: no place
        assertEquals("", text(list.getAdapter().getView(4, row, list), R.id.list_place_text));
        row = list.getAdapter().getView(2, null, list);
        assertEquals("5", text(row, R.id.list_like_text));
        assertEquals("1", text(row, R.id.list_dislike_text));
        row = list.getAdapter().getView(3, null, list);
        // Only the end of the label is checked, because its start is the weekday label, which
        // depends on the current day.
        assertEquals(true, text(row, R.id.list_time_text).endsWith("00:00 - 23:59"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.list_open_text).getVisibility());
        row = list.getAdapter().getView(5, null, list);
        assertEquals(main.getString(R.string.working_hours_unknown), text(row, R.id.list_time_text));
        assertEquals(View.GONE, row.findViewById(R.id.list_open_text).getVisibility());
        assertEquals(main.getString(R.string.terminal_count) + " 6", count.getText().toString());

        // The first tap limits the list to two-way terminals (6 becomes 4) and the second tap
        // restores all of them. The count label follows each change.
        main.findViewById(R.id.type2ListBtn).performClick();
        waitFor("the two-way terminals", () -> list.getCount() == 4);
        assertEquals(main.getString(R.string.terminal_count) + " 4", count.getText().toString());
        main.findViewById(R.id.type2ListBtn).performClick();
        waitFor("all terminals", () -> list.getCount() == 6);
        assertEquals(main.getString(R.string.terminal_count) + " 6", count.getText().toString());

        // Position 0 is terminal 2. The tap makes it the edited terminal, and its info 102 is
        // stored in the database before the detail fragment is tagged FRAGMENT_4.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        waitFor("the detail screen", () -> main.getFragmentManager().findFragmentByTag("FRAGMENT_4") != null);
        Terminal t = SystemContext.getInstance().getEditedTerminal();
        assertEquals(2, t.id);
        assertEquals(102, t.infoid);
        assertNotNull(new DBHelper(main).getInfoById(102));

        // The activity ends while a tapped row's info downloads: the late answer is dropped.
        ScreensTest.back(main, Fragments.ListFragment.class);
        ((ListView) main.findViewById(R.id.list)).performItemClick(null, 1, 0);
        // started is the controller that MapTest.startAt kept, so this ends the same activity that
        // is being tested.
        MapTest.started.pause().stop().destroy();
        answered(main.retrofit);
    }

    /** Minute m of the day (wrapped) as the server writes it. */
    static String at(int m) {
        // floorMod keeps negative and overlong minutes inside one day, e.g. at(-60) gives 1380,
        // "23:00", and at(1500) gives 60, "01:00".
        return String.format("%02d:%02d", Math.floorMod(m, 1440) / 60, Math.floorMod(m, 1440) % 60);
    }

    @Test
    @Config(qualifiers = "h1000dp") // a screen high enough to show the first three rows
    public void todaysHoursAndOpenStateFollowTheClock() throws InterruptedException {
        // From 23:58 on, no closed minute is left before midnight: start in the new day.
        while (!LocalTime.now().isBefore(LocalTime.of(23, 58)))
            Thread.sleep(1000);
        // Read the clock once, right after the start, so every expected string below uses the same
        // minute m.
        MainActivity main = MapTest.startAt(52.515, 13.417);
        Calendar now = Calendar.getInstance();
        // Calendar counts Sunday as 1 and Monday as 2, so adding 5 and taking mod 7 maps Monday to
        // 0 and Sunday to 6. That index picks the day label below and the day in the week list.
        int m = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE), today = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        String label = main.getString(new int[] {R.string.calendar_m, R.string.calendar_t, R.string.calendar_w,
                R.string.calendar_th, R.string.calendar_f, R.string.calendar_s, R.string.calendar_sa}[today]);
        // Terminal id, today's opening and closing, open now: a closing at noon, an interval over
        // midnight that is open now (after its opening or before its closing), and one that is closed now.
        Object[][] cases = {
                {2, m < 720 ? "12:00" : "01:00", m < 720 ? "23:00" : "12:00", false},
                {3, at(m < 720 ? m + 120 : m - 60), at(m < 720 ? m + 60 : m - 120), true},
                {1, at(Math.min(m + 30, 1439)), at(Math.max(m - 30, 0)), false}};
        // Replaces each case terminal's open_hours with a seven-day list that is empty on every
        // day except today, which holds one [opening, closing] pair. The terminals are changed in
        // SystemContext before the list is opened, so the rows are built from these hours.
        for (Object[] c : cases) {
            List<List<List<String>>> week = new ArrayList<>();
            for (int day = 0; day < 7; day++)
                week.add(day == today ? List.of(List.of((String) c[1], (String) c[2])) : List.of());
            DataTest.byId(SystemContext.getInstance().getTerminals(), (int) c[0]).open_hours = week;
        }
        main.findViewById(R.id.mainListBtn).performClick();
        waitFor("the list", () -> main.findViewById(R.id.list) != null && ((ListView) main.findViewById(R.id.list)).getCount() == 6);
        ListView list = main.findViewById(R.id.list);
        // Worked case at m = 600 (10:00): terminal 2 shows "12:00 - 23:00" and is closed, terminal
        // 3 shows "12:00 - 11:00" and is open because it is before the closing, and terminal 1
        // shows "10:30 - 09:30" and is closed.
        for (int i = 0; i < list.getCount(); i++)
            for (Object[] c : cases)
                if (((Terminal) list.getItemAtPosition(i)).id == (int) c[0])
                    // the row as the list shows it (the first check), then a new bind (a later check)
                    for (View row : new View[] {list.getChildAt(i - list.getFirstVisiblePosition()), list.getAdapter().getView(i, null, list)}) {
                        // The expected label is the weekday label, a space, then "opening -
                        // closing", all built from the case row.
                        assertEquals(label + " " + c[1] + " - " + c[2], text(row, R.id.list_time_text));
                        // The failure message names the terminal and the minute, so a failure near
                        // a minute boundary can be traced.
                        assertEquals(c[0] + " at " + at(m), main.getString((boolean) c[3] ? R.string.status_open : R.string.status_closed),
                                text(row, R.id.list_open_text));
                    }
    }
}
