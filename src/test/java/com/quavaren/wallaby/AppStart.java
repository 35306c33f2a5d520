package com.quavaren.wallaby;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.quavaren.standin.AppConfigServer;
import com.quavaren.standin.WeatherServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: runs the app-config stand-in with the config file named by -Dappconfig
 * (default stubs/appconfig.json), launches the launcher and prints what the home screen shows.
 * The weather stand-in serves -Dweather (default stubs/weather.json) where the app's weather
 * formats point (127.0.0.1:8480); Play services answer as on a phone, at the location -Dlocation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FakePlayServices.Availability.class, FakePlayServices.Builder.class})
public class AppStart {

    @Test
    public void start() throws Exception {
        AppConfigServer server = AppConfigServer.start(0, new File(System.getProperty("appconfig", "stubs/appconfig.json")));
        WeatherServer weather = WeatherServer.start(8480, new File(System.getProperty("weather", "stubs/weather.json")));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.RECORD_AUDIO);
        try {
            FragmentContainerActivity home = LauncherActivityTest.startHome(server.getServerUrl());
            if (WeatherFragmentTest.find(home.getSupportFragmentManager()) != null) {
                // The location is "latitude,longitude"; a value without a comma fails with an
                // index error and a non-number with NumberFormatException.
                String[] at = System.getProperty("location", "33.68,-117.87").split(",");
                WeatherFragmentTest.locate(home, Double.parseDouble(at[0]), Double.parseDouble(at[1]));
                // Printing before the progress view leaves would show the screen before the
                // weather has loaded.
                TestViews.idleUntil(() -> home.findViewById(R.id.weatherProgress).getVisibility() != View.VISIBLE);
            }
            Toolbar toolbar = home.findViewById(R.id.toolbar);
            System.out.println("\nHome screen\nToolbar \"" + toolbar.getTitle() + "\"" + colours(toolbar.getBackground(), toolbar));
            print(home.findViewById(R.id.scrollingContainerItems), "  ");
        } finally {
            server.stop();
            weather.stop();
        }
    }

    private static void print(View view, String indent) {
        // A GONE view is skipped together with its whole subtree; INVISIBLE views are still
        // printed.
        if (view.getVisibility() == View.GONE) {
            return;
        }
        // Only ids whose top byte is 0x7f, the app's own resource package, get a name looked up;
        // other ids print none.
        String id = view.getId() >>> 24 == 0x7f ? name(view) : "";
        System.out.println(indent + view.getClass().getSimpleName() + id
                + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "")
                + colours(view.getBackground(), view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each level down adds two spaces of indent, so the output shows the nesting.
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    private static String name(View view) {
        return " #" + view.getResources().getResourceEntryName(view.getId());
    }

    private static String colours(Drawable background, View view) {
        // Only a plain ColorDrawable background is reported; the mask drops the alpha byte, so
        // 0x802196F3 prints as #2196F3.
        String text = background instanceof ColorDrawable
                ? String.format(" background #%06X", 0xFFFFFF & ((ColorDrawable) background).getColor()) : "";
        if (view instanceof TextView) {
            text += String.format(" text #%06X", 0xFFFFFF & ((TextView) view).getCurrentTextColor());
        }
        return text;
    }
}
