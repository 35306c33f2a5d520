package com.quavaren.wallaby;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.quavaren.standin.AppConfigServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The README's start: runs the app-config stand-in with the config file named by -Dappconfig
 * (default stubs/appconfig.json), launches the launcher and prints what the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppConfigServer server = AppConfigServer.start(0, new File(System.getProperty("appconfig", "stubs/appconfig.json")));
        try {
            FragmentContainerActivity home = LauncherActivityTest.startHome(server.getServerUrl());
            Toolbar toolbar = home.findViewById(R.id.toolbar);
            System.out.println("\nHome screen\nToolbar \"" + toolbar.getTitle() + "\"" + colours(toolbar.getBackground(), toolbar));
            print(home.findViewById(R.id.scrollingContainerItems), "  ");
        } finally {
            server.stop();
        }
    }

    private static void print(View view, String indent) {
        String id = view.getId() >>> 24 == 0x7f ? name(view) : "";
        System.out.println(indent + view.getClass().getSimpleName() + id
                + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "")
                + colours(view.getBackground(), view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    private static String name(View view) {
        return " #" + view.getResources().getResourceEntryName(view.getId());
    }

    private static String colours(Drawable background, View view) {
        String text = background instanceof ColorDrawable
                ? String.format(" background #%06X", 0xFFFFFF & ((ColorDrawable) background).getColor()) : "";
        if (view instanceof TextView) {
            text += String.format(" text #%06X", 0xFFFFFF & ((TextView) view).getCurrentTextColor());
        }
        return text;
    }
}
