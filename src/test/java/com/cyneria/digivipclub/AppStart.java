package com.cyneria.digivipclub;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: runs the app from its launcher under Robolectric (mvn test -Pstart [-Dtablet=true]),
 * saves a screenshot of the screen reached and prints its class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		boolean tablet = Boolean.getBoolean("tablet");
		AppRun.prepare(tablet);
		Activity reached = AppRun.launch();
		File shot = new File("target/start-" + (tablet ? "tablet" : "phone") + ".png");
		AppRun.screenshot(reached, shot);
		System.out.println("Screen reached: " + reached.getClass().getName() + " (screenshot " + shot + ")");
	}
}
