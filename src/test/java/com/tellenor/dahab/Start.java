package com.tellenor.dahab;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import backend.Backend;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way its host does: the stand-in backend on a loopback port, MainActivity
 * under Robolectric with real drawing; prints the screen's text and saves target/screen.png.
 * Run: mvn -B test-compile exec:java
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    public static void main(String[] args) {
        // Set before the run below, because the Robolectric runner reads it as it starts.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        // The exit code carries the test result, so a caller can tell a failed start from a good
        // one.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick a free port. The app is pointed at the resulting URL before
        // launch.
        Backend backend = Backend.start(0);
        MainActivity.backendUrl = backend.url();
        AppTest app = new AppTest() {};
        MainActivity activity = app.launch();
        View screen = activity.getWindow().getDecorView();
        System.out.println(app.screen());
        // The window must already be laid out, because createBitmap throws on a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        backend.stop();
    }
}
