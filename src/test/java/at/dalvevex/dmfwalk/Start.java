package at.dalvevex.dmfwalk;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, outside the default test run (mvn -q test -Dtest=Start): MainActivity in its
 * host, Robolectric, created, started and resumed as Android does, then the labels it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void start()
    {
        print(Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(android.R.id.content));
    }

    static void print(View view)
    {
        if (view instanceof TextView && view.isShown()) {
            System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
