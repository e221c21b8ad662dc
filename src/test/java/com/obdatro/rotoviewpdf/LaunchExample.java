/*
 * Starts the help viewer and then the settings screen under Robolectric with native graphics. For
 * each one it prints the action bar title and subtitle, the options menu entries and the visible
 * texts, then draws the window into a PNG file. It asserts nothing, so its use is the printed
 * output and the images.
 */
package com.obdatro.rotoviewpdf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdatro.rotoview.settings.RotoViewPDFSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

import java.io.FileOutputStream;

/**
 * Starts the app's two screens the way Android does and prints what each shows; writes a PNG of
 * each under target/. Run with: mvn -B test -Dtest=LaunchExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchExample {

    @Test
    public void launch() throws Exception {
        show(Robolectric.buildActivity(RVHelpViewer.class).setup().get(), "help-viewer");
        show(Robolectric.buildActivity(RotoViewPDFSettings.class).setup().get(), "settings");
    }

    private static void show(Activity activity, String name) throws Exception {
        System.out.println("== " + activity.getClass().getSimpleName());
        System.out.println("title: " + activity.getActionBar().getTitle());
        System.out.println("subtitle: " + activity.getActionBar().getSubtitle());
        // A fake menu is filled by calling onCreateOptionsMenu directly, so only the items the
        // activity adds are listed.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("menu: " + menu.getItem(i).getTitle());
        }
        View root = activity.getWindow().getDecorView();
        printTexts(activity.findViewById(android.R.id.content));
        // createBitmap throws on a zero width or height, so this needs the decor view to have been
        // laid out, which the visible step of setup provides.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, as it does in a Maven build; FileOutputStream
        // throws otherwise.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/" + name + ".png");
    }

    private static void printTexts(View view) {
        // isShown is false for a hidden text view or one under a hidden parent, so those are
        // skipped. View groups are walked whatever their visibility.
        if (view instanceof TextView && view.isShown()) {
            System.out.println("text: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
