package com.selmemex.max;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.selmemex.max.main.MainActivity;
import com.selmemex.max.service.MaxBLEService;
import com.selmemex.max.splash.BluetoothActivity;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Android's part of a run: the service behind bindService, and the main looper's time. */
public final class TestHost {

	private TestHost() {
	}

	/** Creates MaxBLEService and hands its binder to every bindService for it, as Android does. */
	public static MaxBLEService bindService() {
		Application app = RuntimeEnvironment.getApplication();
		MaxBLEService service = Robolectric.setupService(MaxBLEService.class);
		Intent intent = new Intent(app, MaxBLEService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, MaxBLEService.class), service.onBind(intent));
		return service;
	}

	/** The app's start: the launcher activity, its service bound. */
	public static ActivityController<BluetoothActivity> startSplash() {
		return Robolectric.buildActivity(BluetoothActivity.class).setup();
	}

	/** Skip on the splash, then MainActivity from the intent the splash started. */
	public static ActivityController<MainActivity> skipToMain(BluetoothActivity splash) {
		splash.findViewById(com.mibevik.wristband.R.id.layout_skip).performClick();
		Intent next = shadowOf(splash).getNextStartedActivity();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
		idle();
		return main;
	}

	/** MainActivity as the launcher would open it after a first start. */
	public static ActivityController<MainActivity> startMain() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return main;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; timers and the service post from threads. */
	public static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		idle();
		return condition.getAsBoolean();
	}
}
