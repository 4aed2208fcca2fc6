/*
 * Launches the app as a user would, with Robolectric drawing natively. It starts a local
 * RadioServer on the default port and sets up the launcher activity found in the manifest. It then
 * idles the main looper until at least three icons show or about ten seconds pass, prints the
 * visible texts and icons, and draws the decor view into a PNG. The recursive icons walk serves
 * both the wait loop and the final listing. The server is stopped in a finally block even when the
 * launch fails.
 */
package com.calvonor.ahsanstudio.app354;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.RadioServer;

/**
 * The app's start (README): `mvn -B test -Dtest=StartApp`. As the host, it starts the stand-in radio server,
 * launches the manifest's launcher activity to resumed, prints what the screen shows and saves a screenshot
 * to target/home-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        RadioServer server = new RadioServer(RadioServer.DEFAULT_PORT);
        server.start();
        try {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            // Limiting the query to the app's package and taking the first match picks the
            // launcher activity; with no match, get(0) throws.
            ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
            Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class),
                    main).setup().get();
            View decor = activity.getWindow().getDecorView();
            // Each pass sleeps 100 ms for background work and then idles the main looper so that
            // posted results land; after 100 passes the wait ends even with fewer than three
            // icons, and the scratch builder's text is thrown away.
            for (int i = 0; i < 100 && icons(decor, new StringBuilder()) < 3; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            StringBuilder shown = new StringBuilder();
            icons(decor, shown);
            System.out.println("Launched " + launcher.activityInfo.name + "; the screen shows:\n" + shown);
            // The bitmap takes the decor's laid-out size; createBitmap throws if either side is
            // zero.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File("target/home-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /** Appends the texts and icons of the shown views under view; returns the number of icons. */
    private static int icons(View view, StringBuilder shown) {
        // isShown is false when the view or any ancestor is not visible, so a hidden subtree adds
        // no text and no icons.
        if (!view.isShown()) {
            return 0;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            shown.append("  text: ").append(((TextView) view).getText()).append('\n');
        }
        int n = 0;
        // Only images with the id R.id.icon count, each listed with its drawable class and
        // intrinsic width, for example "icon: BitmapDrawable 48px".
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null && view.getId() == R.id.icon) {
            shown.append("  icon: ").append(((ImageView) view).getDrawable().getClass().getSimpleName()).append(' ')
                    .append(((ImageView) view).getDrawable().getIntrinsicWidth()).append("px\n");
            n++;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                n += icons(((ViewGroup) view).getChildAt(i), shown);
            }
        }
        return n;
    }
}
