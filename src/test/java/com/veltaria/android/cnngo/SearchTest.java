/*
 * Walks through the search screen, starting from Home's menu. An empty query only gives a toast.
 * City, section and type are then picked from dialogs, and a keyword search leads to a results
 * list; one of its rows opens the story reader. The second test types the keyword testmode,
 * confirms the dialog and returns to Home. It then checks that the last banner rollup CnngoServer
 * recorded is "test". pick() chooses a dialog row and runs the looper, and row() reads a field of
 * an adapter row.
 */
package com.veltaria.android.cnngo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.CnngoServer;

/** The search form, its results, a result in the reader, and the test ad tags. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class SearchTest {

    @Test
    public void aSearchByKeywordCitySectionAndTypeListsItsStoriesAndOpensOne() throws Exception {
        AppHost.startDevice();
        HomeActivity home = AppHost.launch();
        home.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_search, 0);
        SearchNewActivity search = AppHost.follow(home, SearchNewActivity.class);
        search.findViewById(R.id.search).performClick();
        // A search with no keyword only shows this toast, and the form stays open for the picks
        // below.
        assertEquals(search.getString(R.string.enter_key_words), ShadowToast.getTextOfLatestToast());

        search.findViewById(R.id.city).performClick();
        // the picker, once the city list is in (Home's loading dialog came before it)
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        // Positions are rows of the picker dialog; the labels they give are checked below.
        pick(1);
        search.findViewById(R.id.section).performClick();
        pick(2);
        search.findViewById(R.id.type).performClick();
        pick(1);
        assertEquals("Hong Kong", ((TextView) search.findViewById(R.id.city)).getText().toString());
        assertEquals("Eat", ((TextView) search.findViewById(R.id.section)).getText().toString());
        assertEquals("Article", ((TextView) search.findViewById(R.id.type)).getText().toString());
        ((EditText) search.findViewById(R.id.editText)).setText("rice");
        search.findViewById(R.id.search).performClick();

        SearchResultActivity results = AppHost.follow(search, SearchResultActivity.class);
        AppHost.waitForIdle();
        // The count line gives the number of results and then the keyword.
        assertEquals("3 results for rice", ((TextView) results.findViewById(R.id.result_text)).getText().toString());
        ListView list = (ListView) results.findViewById(R.id.listview);
        assertEquals("Ten dim sum houses worth the queue", row(list, 0, R.id.search_title));
        assertEquals("Where to find the best roast goose", row(list, 1, R.id.search_title));
        assertEquals("Night snacks along Temple Street", row(list, 2, R.id.search_title));
        // The city line joins the section and the city.
        assertEquals("Eat in Hong Kong", row(list, 2, R.id.search_city));

        // Clicks the second row. The reader then holds just that story, as the flipper's single
        // child shows.
        list.performItemClick(list.getChildAt(1), 1, 1);
        StoriesActivity stories = AppHost.follow(results, StoriesActivity.class);
        AppHost.waitForIdle();
        ViewFlipper flipper = (ViewFlipper) stories.findViewById(R.id.viewFlipper);
        assertEquals(1, flipper.getChildCount());
        assertEquals("Where to find the best roast goose",
                ((TextView) flipper.getCurrentView().findViewById(R.id.article_title)).getText().toString());
    }

    @Test
    public void testmodeSwitchesHomeToTheTestAdTags() throws Exception {
        AppHost.startDevice();
        HomeActivity home = AppHost.launch();
        home.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_search, 0);
        SearchNewActivity search = AppHost.follow(home, SearchNewActivity.class);
        ((EditText) search.findViewById(R.id.editText)).setText("testmode");
        search.findViewById(R.id.search).performClick();
        // Confirms the dialog that the testmode keyword brings up. The looper run lets the choice
        // take effect.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Back to Home, which fetches its banner again.
        search.onBackPressed();
        assertTrue(search.isFinishing());
        // Home is still alive under search, so it is restarted in place rather than rebuilt. The
        // restart makes it fetch its banner again.
        new Instrumentation().callActivityOnRestart(home);
        AppHost.waitForIdle();
        // The server's record of banner rollups, in request order; the last entry comes from the
        // restart.
        List<String> rollups = CnngoServer.start().bannerRollups;
        assertEquals("test", rollups.get(rollups.size() - 1));
    }

    private static void pick(int position) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
        // Runs the main looper so the click's result is applied before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String row(ListView list, int position, int id) {
        // Builds a new row from the adapter, so any position can be read without scrolling the
        // list.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
