/*
 * Drives the date search adapter with title rows and day-grid rows, then checks what each row
 * shows, which day ends up selected and where a tap leads. The helpers build the items directly:
 * title rows carry itemType 1, and each grid row holds a list of day cells whose first cell is a
 * blank placeholder. The single test taps a day without messages, then the blank cell, then a day
 * with messages. After each round it reads the selected flags on the item objects and the intent
 * the activity was asked to start.
 */
package com.chat.uikit.chat.search.date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chat.uikit.chat.ChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import a5.SearchDateItem;
import my.vipchat.app.R;

@RunWith(RobolectricTestRunner.class)
public class SearchDateAdapterTest {
    /**
     * Builds a header row; itemType 1 is the type the test expects to be bound to the title view.
     */
    private static SearchDateItem title(String title) {
        SearchDateItem item = new SearchDateItem();
        item.itemType = 1;
        item.title = title;
        return item;
    }

    /** A grid row of a blank cell and then days 1, 2, ... with these message counts (order seq = day * 1000). */
    private static SearchDateItem grid(int... counts) {
        SearchDateItem row = new SearchDateItem();
        row.days = new ArrayList<>();
        SearchDateItem blank = new SearchDateItem();
        blank.empty = true;
        row.days.add(blank);
        for (int i = 0; i < counts.length; i++) {
            SearchDateItem day = new SearchDateItem();
            day.day = String.valueOf(i + 1);
            day.count = counts[i];
            // A day with no messages keeps order seq 0, so counts 3, 0, 5 give the cells seqs
            // 1000, 0 and 5000.
            day.orderSeq = counts[i] > 0 ? (i + 1) * 1000L : 0;
            row.days.add(day);
        }
        return row;
    }

    /**
     * Reaches into the nested grid RecyclerView of the given outer row; both levels must already
     * be laid out, so callers idle the looper first.
     */
    private static TextView dayTv(RecyclerView list, int row, int cell) {
        RecyclerView grid = list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.recyclerView);
        return grid.findViewHolderForAdapterPosition(cell).itemView.findViewById(R.id.dayTv);
    }

    @Test
    public void theDateRowsShowTitlesAndDayGridsAndATappedDayWithMessagesAloneIsSelectedAndOpensTheChat() {
        ComponentActivity activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        SearchDateAdapter adapter = new SearchDateAdapter(100, "g-dates", (byte) 2);
        list.setAdapter(adapter);
        activity.setContentView(list);
        SearchDateItem may = grid(3, 0, 5);
        SearchDateItem june = grid(1);
        // June's first day starts selected so the test can check that picking a day in May clears
        // it.
        june.days.get(1).selected = true;
        adapter.setList(List.of(title("2024年5月"), may, title("2024年6月"), june));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("2024年5月", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.titleTv)).getText().toString());
        assertEquals(View.INVISIBLE, dayTv(list, 1, 0).getVisibility());
        assertEquals("2", dayTv(list, 1, 2).getText().toString());

        // Cell 2 is day 2, which has no messages, and cell 0 is the blank; tapping them must
        // select nothing and start no activity.
        dayTv(list, 1, 2).performClick();
        dayTv(list, 1, 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(may.days.get(2).selected);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Cell 3 is day 3, with five messages and order seq 3000. Tapping it selects it, clears
        // June's selection and opens the chat for the adapter's channel at that seq.
        dayTv(list, 1, 3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(may.days.get(3).selected);
        assertFalse(june.days.get(1).selected);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("g-dates", chat.getStringExtra(ChatActivity.EXTRA_CHANNEL_ID));
        assertEquals(3000, chat.getLongExtra(ChatActivity.EXTRA_ORDER_SEQ, 0));
    }
}
