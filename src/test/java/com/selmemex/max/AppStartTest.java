/*
 * Robolectric tests of the app's start. Each test first binds MaxBLEService through TestHost, so
 * the activities that bind to it get a binder. One test opens the manifest's launcher, checks the
 * splash views and the goal ring at 75, and writes a PNG of the window. One follows Skip into
 * MainActivity's first-start profile page. One checks that back asks to quit on both screens.
 */
package com.selmemex.max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;

import com.mibevik.wristband.R;
import com.selmemex.max.main.MainActivity;
import com.selmemex.max.splash.BluetoothActivity;
import com.selmemex.max.view.GoalProgressbar;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app's start: the manifest's launcher activity, as Android opens it. Also the README's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

	@Test
	public void launcherShowsSplashAndWritesScreenshot() throws Exception {
		TestHost.bindService();
		Context context = RuntimeEnvironment.getApplication();
		// The activity class comes from the package's launch intent rather than being named, so
		// the test follows whichever activity the manifest marks as launcher.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
		TestHost.idle();

		assertTrue(splash instanceof BluetoothActivity);
		assertTrue(splash.findViewById(R.id.image_circle).isShown());
		assertTrue(splash.findViewById(R.id.layout_skip).isShown());
		assertEquals(75, ((GoalProgressbar) splash.findViewById(R.id.progress_goal)).getProgress());

		View screen = splash.getWindow().getDecorView();
		// Native graphics mode makes drawing the decor view into this window-sized bitmap a real
		// rendering.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The "screenshot" system property picks the output path, with target/start.png as the
		// default. Parent folders are made first because FileOutputStream does not create them.
		File png = new File(System.getProperty("screenshot", "target/start.png"));
		png.getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void skipOpensProfileInFirstStart() {
		TestHost.bindService();
		BluetoothActivity splash = TestHost.startSplash().get();
		MainActivity main = TestHost.skipToMain(splash).get();

		// Skip finishes the splash and marks the first start in two places: the static
		// MainActivity flag and the KEY_IS_NEW_START_UP intent extra.
		assertTrue(splash.isFinishing());
		assertTrue(MainActivity.getIsNewStartup());
		assertTrue(main.getIntent().getBooleanExtra("KEY_IS_NEW_START_UP", false));
		assertTrue(((android.widget.RadioButton) main.findViewById(R.id.radio_settings)).isChecked());
		Fragment profile = main.getSupportFragmentManager().findFragmentByTag("FRAGMENT_SETTINGS_PROFILE");
		assertTrue(profile != null && profile.isVisible());
	}

	/** A back press, key down then up as Android delivers it, asks whether to quit; exit finishes. */
	private void backThenExit(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		TestHost.idle();
		// The quit dialog must be up while the activity is still running; its negative button is
		// the one that makes it finish.
		assertTrue(!activity.isFinishing() && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestHost.idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backAsksToQuitOnSplashAndMain() {
		TestHost.bindService();
		backThenExit(TestHost.startSplash().get());
		backThenExit(TestHost.startMain().get());
	}
}
