package com.mivorio.dev130378.app326599;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The program's start on this host: launches the home screen under Robolectric, or the screen
 * named by -Dscreen=RadioNNNNN, with the app's services run by a Host, and prints what it shows on
 * a tall screen once the services it started are done.
 * Run with: mvn -q test -Dtest=Start [-Dscreen=Radio52880]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class Start {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "HomeActivity");
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + screen)
                .asSubclass(Activity.class);
        Host host = new Host();
        Activity activity = Robolectric.buildActivity(type).setup().get();
        host.drain();
        System.out.println("== " + activity.getTitle());
        print(activity.getWindow().getDecorView());
    }

    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
