package com.mivorio.dev130378.app326599;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The screens the screen tests run over, and what each screen test starts from: a Host running
 * the app's services, the station's server on this machine, and the screen opened from the home
 * screen as a person opens it. A screen joins the tests by its line in screens().
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public abstract class Screens {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Object[] screens() {
        return new Object[] {
                "Radio52880",
                "Radio52882",
                "Radio52883",
                "Radio52884",
                "Radio52885",
                "Radio52886",
                "Radio52887",
                "Radio52888",
                "Radio52889",
                "Radio52890",
                "Radio52891",
                "Radio52893",
                "Radio52894",
                "Radio52895",
                "Radio52896",
                "Radio52897",
                "Radio52898",
                "Radio52899",
        };
    }

    /**
     * The screens with the player's buttons, the options menu and sharing: all but the four that
     * only list the playlist, play a tapped track and show track info. Their tests extend this.
     */
    public abstract static class FullFeatured extends Screens {
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        public static Object[] screens() {
            List<Object> screens = new ArrayList<Object>(Arrays.asList(Screens.screens()));
            screens.removeAll(Arrays.asList("Radio52883", "Radio52887", "Radio52889", "Radio52894"));
            return screens.toArray();
        }
    }

    @ParameterizedRobolectricTestRunner.Parameter
    public String screen;

    protected int station;
    protected Host host;
    protected StationServer server;
    protected ActivityController<? extends Activity> controller;
    protected Activity activity;

    @Before
    public void startHostAndServer() throws Exception {
        station = Integer.parseInt(screen.substring("Radio".length()));
        host = new Host();
        server = new StationServer(station);
    }

    /** Closes the screen too, or its receivers stay with the app-wide broadcast manager. */
    @After
    public void closeScreenAndServer() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.close();
    }

    /** Opens the screen from the home screen's entry, as a person does, and lets its services run. */
    protected Activity start() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (home.getString(home.getResources().getIdentifier(screen + "_activity_title", "string",
                    home.getPackageName())).equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
            }
        }
        Intent intent = shadowOf(home).getNextStartedActivity();
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup();
        activity = controller.get();
        host.drain();
        return activity;
    }

    /** A track's title in the station's data: "relay", "live" or "tone". */
    protected String title(String track) {
        return "Station " + station + " " + track;
    }

    protected String url(String path) {
        return "http://localhost:" + server.port + path;
    }

    protected RecyclerView recycler() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /** The track rows' titles as the screen shows them. */
    protected List<String> rows() {
        List<String> titles = new ArrayList<String>();
        RecyclerView recycler = recycler();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(text(recycler.getChildAt(i), R.id.row_title));
        }
        return titles;
    }

    protected View row(int position) {
        return recycler().findViewHolderForAdapterPosition(position).itemView;
    }

    protected AudioItem item(int position) {
        return ((PlaylistAdapter) recycler().getAdapter()).getItem(position);
    }

    protected String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        host.drain();
    }

    /** Long-presses the track's row and picks the entry with that title from its menu. */
    protected void trackMenu(int position, int titleResId) {
        row(position).performLongClick();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (activity.getString(titleResId).equals(entries.getAdapter().getItem(i).toString())) {
                entries.performItemClick(null, i, i);
            }
        }
        host.drain();
    }

    protected void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.drain();
    }
}
