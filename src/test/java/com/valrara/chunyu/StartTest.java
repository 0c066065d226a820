package com.valrara.chunyu;

import android.app.Activity;

import com.valrara.chunyu.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertFalse;

/**
 * The app's start, as the README's start command runs it: the server stand-in, the launcher
 * activity, the main looper until the app settles; prints the screen and saves a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    /**
     * Native graphics mode on the class lets AppHost.screenshot draw real pixels. The only check
     * is that the screen reached is still open; the rest is printed for a person to read.
     */
    @Test
    public void appStartsToItsFirstScreen() throws Exception {
        AppHost.startServer();
        Activity top = AppHost.start();
        System.out.println("On screen: " + top.getClass().getName());
        System.out.println("Texts: " + AppHost.texts(top));
        File png = new File("target/start-screen.png");
        AppHost.screenshot(top, png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
        assertFalse(top.isFinishing());
    }
}
