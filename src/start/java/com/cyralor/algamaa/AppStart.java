/*
 * Sets up the server and the service binding before the activity, so any bindService call made
 * during setup receives the service's binder. The window is then walked, printing only visible,
 * non-empty texts, and the drawn window is saved as a lossless PNG.
 */
package com.cyralor.algamaa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyralor.services.Player_Download_Service;

import contentserver.ContentServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (mvn -Pstart test): runs the app under Robolectric, its host here. The content
 * stand-in server is started, the player service is created and handed to bindService as the
 * host would, and the manifest's launcher activity is launched. It prints the texts on screen and
 * writes target/start-main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        ContentServer.start(8089);
        Application app = RuntimeEnvironment.getApplication();
        // create runs onCreate; onBind(null) supplies the binder the shadow hands out.
        Player_Download_Service service = Robolectric.buildService(Player_Download_Service.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, Player_Download_Service.class), service.onBind(null));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work that activity setup posted to the main thread, so the printed texts and
        // the picture reflect it.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = main.getWindow().getDecorView();
        System.out.println("=== " + main.getClass().getSimpleName() + " ===");
        print_texts(screen);

        // Sized from the laid-out window; ARGB_8888 keeps transparency.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start-main.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static void print_texts(View view) {
        // A hidden view's whole subtree is skipped, for INVISIBLE as well as GONE.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are visited in index order, depth first.
            for (int i = 0; i < group.getChildCount(); i++) {
                print_texts(group.getChildAt(i));
            }
        }
    }
}
