package com.melbezo.newtoplib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import apistub.CategoryApiServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The category grid, filled by the API replacement in stubs/ (reached as api.example). */
@RunWith(RobolectricTestRunner.class)
public class CategoryGridTest {

    @After
    public void tearDown() {
        Constant.donation = true;
        Constant.infaticaOn = true;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(true, condition.getAsBoolean());
    }

    private MainActivity launchWith(Path dataFile) throws Exception {
        CategoryApiServer.start(dataFile);
        Constant.donation = false;
        Constant.infaticaOn = false;
        MainActivity activity = MainActivityTest.launch();
        waitFor(() -> activity.adapter != null);
        return activity;
    }

    @Test
    public void gridFillsFromTheApiAndSearchFiltersIt() throws Exception {
        MainActivity activity = launchWith(Paths.get("stubs/api/categories.tsv"));

        assertEquals(4, activity.adapter.getItemCount());
        assertEquals("movies-stream-token", activity.mListItem.get(2).getToken1());
        assertEquals(View.VISIBLE, activity.recyclerView.getVisibility());
        activity.recyclerView.measure(0, 0);
        activity.recyclerView.layout(0, 0, 1080, 1920);
        assertEquals("News", ((TextView) activity.recyclerView.getChildAt(0)).getText().toString());

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();
        search.setQuery("mov", false);
        waitFor(() -> activity.adapter.getItemCount() == 1);
        search.setQuery("", false);
        waitFor(() -> activity.adapter.getItemCount() == 4);
    }

    @Test
    public void statusOnlyOrFailedReplyShowsNotFound() throws Exception {
        MainActivity activity = launchWith(Files.createTempFile("categories", ".tsv"));
        assertEquals(0, activity.adapter.getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lyt_not_found).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());

        // A server error (the replacement answers 500 without a data file) ends the same way.
        MainActivity failed = launchWith(Paths.get("no-such-file.tsv"));
        assertEquals(View.VISIBLE, failed.findViewById(R.id.lyt_not_found).getVisibility());
        assertEquals(View.GONE, failed.findViewById(R.id.progressBar).getVisibility());
    }
}
