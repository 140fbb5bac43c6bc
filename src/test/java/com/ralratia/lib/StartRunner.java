/*
 * Renders two app screens against a local StubServer and saves each as a PNG, at 360x640 dp xhdpi
 * with native graphics. newUser draws the login screen, and signedInUser draws the main screen
 * after sign-up and launch. save() draws the window's decor view into a bitmap and writes it to
 * the directory in screens.dir, which defaults to target/screens.
 */
package com.ralratia.lib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ralratia.lib.ui.login.LoginActivity;
import com.ralratia.stub.server.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command, not a test: starts the stand-in server, launches the app from its
 * launcher as Android does, for a new user and for a signed-in user, and saves what each screen
 * shows as a PNG in app/target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartRunner {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer();
        server.start(StubServer.DEFAULT_PORT);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void newUser() throws IOException {
        // setup() takes the activity through to resumed; settle() then lets its background
        // requests finish before drawing.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestHost.settle();
        save(login, "new-user-login-options.png");
    }

    @Test
    public void signedInUser() throws IOException {
        save(TestHost.startSignedIn(), "signed-in-user-map.png");
    }

    private static void save(Activity activity, String name) throws IOException {
        View view = activity.getWindow().getDecorView();
        // The bitmap matches the laid-out decor view; at xhdpi's 2x density, 360x640 dp becomes
        // 720x1280 px.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("screens.dir", "target/screens"));
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }
}
