/*
 * Launches the app's launcher activity under Robolectric, follows the first activity it starts,
 * and reports that screen by printing its class name and each visible non-empty text, then
 * rendering it to a PNG. The tablet system property sets the sw600dp qualifier, switches the
 * render size from 720x1280 to 1280x800 and picks the file name. The screens it reaches work
 * against the server that ServerTestBase provides.
 */
package com.valvoza.soh;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, not a test: starts the stub server, launches the launcher activity (phone, or
 * tablet with -Dtablet=true), prints the texts of the screen it lands on and writes a screenshot.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends ServerTestBase {

    @Test
    public void start() throws Exception {
        // Boolean.getBoolean reads a system property, so only -Dtablet=true turns it on; an absent
        // or other value means phone.
        boolean tablet = Boolean.getBoolean("tablet");
        // Qualifiers must be set before the activity is built so its resources resolve to the
        // sw600dp variants.
        if (tablet) RuntimeEnvironment.setQualifiers("sw600dp");
        ShowOfHands launcher = Robolectric.buildActivity(ShowOfHands.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // The launcher only forwards, so the intent it started names the real screen; that class
        // is loaded by name and built with the same intent so any extras reach it.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
        waitFor(() -> true);
        System.out.println("Screen: " + screen.getClass().getName());
        View root = screen.getWindow().getDecorView();
        printTexts(root);
        // EXACTLY specs force the decor view to the chosen pixel size whatever its window reports,
        // e.g. 720 wide by 1280 high on phone.
        root.measure(View.MeasureSpec.makeMeasureSpec(tablet ? 1280 : 720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(tablet ? 800 : 1280, View.MeasureSpec.EXACTLY));
        // Layout has to follow measure; without it getWidth and getHeight below stay zero and the
        // bitmap cannot be made.
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The result of mkdirs is ignored, since an existing folder is fine; the path is relative
        // to the working directory.
        new File("target").mkdirs();
        String file = "target/start-" + (tablet ? "tablet" : "phone") + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 is ignored by compress.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }

    /**
     * Depth-first walk printing texts in child order, each indented by two spaces; a view that is
     * INVISIBLE or GONE ends the walk for its whole subtree.
     */
    private static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
        }
    }
}
