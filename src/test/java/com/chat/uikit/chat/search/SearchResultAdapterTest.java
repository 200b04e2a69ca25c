/*
 * Checks that the search result adapter puts an item's text into the row's content view and
 * colours it with the cached theme colour. The test starts a real activity under Robolectric and
 * hosts a vertical RecyclerView with a one-item adapter. It then drains the main looper so layout
 * runs and a view holder exists before the test looks it up.
 */
package com.chat.uikit.chat.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import cache.ConfigCacheManager;
import my.vipchat.app.R;
import q3.SearchResultItem;

@RunWith(RobolectricTestRunner.class)
public class SearchResultAdapterTest {
    @Test
    public void aResultRowShowsItsTextInTheThemeColour() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        SearchResultItem item = new SearchResultItem();
        item.text = "周五的会议纪要";
        list.setAdapter(new SearchResultAdapter(List.of(item)));
        activity.setContentView(list);
        // Layout is posted to the main looper; without draining it,
        // findViewHolderForAdapterPosition returns null and the row lookup throws.
        shadowOf(Looper.getMainLooper()).idle();
        TextView row = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.contentTv);
        assertEquals("周五的会议纪要", row.getText().toString());
        assertEquals(ConfigCacheManager.themeColor, row.getCurrentTextColor());
    }
}
