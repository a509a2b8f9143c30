package com.garranor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import Classes.DBHelper;
import Classes.SystemContext;
import Model.Terminal;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class ListTest extends AppTest {

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listSortsByDistanceFiltersAndOpensTerminal() {
        MainActivity main = MapTest.startAt(52.515, 13.417);
        main.findViewById(R.id.mainListBtn).performClick();
        waitFor("the list", () -> main.findViewById(R.id.list) != null && ((ListView) main.findViewById(R.id.list)).getCount() == 6);
        ListView list = main.findViewById(R.id.list);
        TextView count = main.findViewById(R.id.terminal_count_lbl);

        int[] order = {2, 3, 1, 7, 5, 4};
        for (int i = 0; i < order.length; i++)
            assertEquals(order[i], ((Terminal) list.getItemAtPosition(i)).id);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Spreewechsel Exchange", text(row, R.id.txtItem));
        assertEquals("Germany, Berlin, Uferweg 3", text(row, R.id.list_place_text));
        assertEquals("0 km", text(row, R.id.list_distance_text));
        row = list.getAdapter().getView(2, null, list);
        assertEquals("5", text(row, R.id.list_like_text));
        assertEquals("1", text(row, R.id.list_dislike_text));
        row = list.getAdapter().getView(3, null, list);
        assertEquals(true, text(row, R.id.list_time_text).endsWith("00:00 - 23:59"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.list_open_text).getVisibility());
        row = list.getAdapter().getView(5, null, list);
        assertEquals(main.getString(R.string.working_hours_unknown), text(row, R.id.list_time_text));
        assertEquals(View.GONE, row.findViewById(R.id.list_open_text).getVisibility());
        assertEquals(main.getString(R.string.terminal_count) + " 6", count.getText().toString());

        main.findViewById(R.id.type2ListBtn).performClick();
        waitFor("the two-way terminals", () -> list.getCount() == 4);
        assertEquals(main.getString(R.string.terminal_count) + " 4", count.getText().toString());
        main.findViewById(R.id.type2ListBtn).performClick();
        waitFor("all terminals", () -> list.getCount() == 6);
        assertEquals(main.getString(R.string.terminal_count) + " 6", count.getText().toString());

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        waitFor("the detail screen", () -> main.getFragmentManager().findFragmentByTag("FRAGMENT_4") != null);
        Terminal t = SystemContext.getInstance().getEditedTerminal();
        assertEquals(2, t.id);
        assertEquals(102, t.infoid);
        assertNotNull(new DBHelper(main).getInfoById(102));
    }
}
