/*
 * Drives app services under Robolectric in place of the system. Live ServiceControllers are kept
 * by class name, so each service exists at most once. start hands out rising start ids and calls
 * onStartCommand. settle repeatedly idles the main looper and every IntentService worker looper,
 * destroys services that stopped themselves and delivers newly started intents, until a whole pass
 * does nothing. The constructor must run before the test builds any activity, since it clears
 * statics and registers the cache binder.
 */
package com.cyrevik.ahmed_alhajiri;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test host, not part of the app: plays the Android system's part under Robolectric. It answers
 * bindService for AudioCacheService, runs each service the app starts (created once, a start
 * command per start, destroyed once it stops itself for its last start), and waits for their
 * worker threads and the main looper until nothing more is started.
 */
final class AndroidHost {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * An entry is removed when its service is destroyed, so a later start builds a new instance.
	 */
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	/**
	 * Id of each service's latest start, matched against stopSelf's id.
	 */
	private final Map<String, Integer> lastStartIds = new HashMap<>();
	/**
	 * One counter for all services, so ids never repeat within a host.
	 */
	private int startId;

	AndroidHost() {
		// The app's statics outlive a test in Robolectric's sandbox, as they would a process.
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		// So are local receivers: an earlier test's services would still answer this one's broadcasts.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		Audio24672_PlaylistManager.setCurrentPlaylist(null);
		// AsyncTask work runs synchronously on the calling thread, leaving nothing on a pool for
		// settle to miss.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The cache service is created first and its binder registered, so the app's bindService
		// reaches this same instance, which service() also returns.
		final AudioCacheService cache = service(AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioCacheService.class), cache.onBind(null));
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = running.get(type.getName());
		if (controller == null) {
			controller = Robolectric.buildService(type).create();
			running.put(type.getName(), controller);
		}
		return (T) controller.get();
	}

	/** Delivers a start as Android does: onStartCommand on the main thread. */
	void start(Intent intent) {
		final String name = intent.getComponent().getClassName();
		try {
			service(Class.forName(name).asSubclass(Service.class));
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(name, e);
		}
		final ServiceController<? extends Service> controller = running.get(name);
		// Recorded before delivery, since reapIfStopped compares against it.
		lastStartIds.put(name, ++startId);
		controller.withIntent(intent).startCommand(0, startId);
	}

	/** Runs the started services and everything they post, until nothing more happens. */
	void settle() {
		boolean busy = true;
		while (busy) {
			busy = false;
			ShadowLooper.idleMainLooper();
			// Iterates a copy, because reapIfStopped removes entries while the loop runs.
			for (String name : new ArrayList<>(running.keySet())) {
				final Service service = running.get(name).get();
				if (service instanceof IntentService) {
					// Idling the worker looper runs every queued intent on this thread.
					final Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
					shadowOf(looper).idle();
					busy |= reapIfStopped(name);
				}
			}
			// Runs what the workers posted to the main thread before new starts are collected.
			ShadowLooper.idleMainLooper();
			for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; busy = true) {
				// Robolectric lists bindService's intent with the started ones. AudioCacheService's
				// own starts all carry an action.
				if (next.getAction() != null
						|| !next.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
					start(next);
				}
			}
		}
	}

	/** Settles until the condition holds; threads of the app's own (the activity's worker) get time. */
	void await(BooleanSupplier condition) {
		// settle drives only loopers; the 10 ms sleeps give the app's own threads real time to
		// finish, up to 10 s in all.
		final long end = System.currentTimeMillis() + 10000;
		while (true) {
			settle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in 10 s");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	// After its worker is idle: stopSelf() ends a service, stopSelf(id) only for its latest start.
	private boolean reapIfStopped(String name) {
		final ServiceController<? extends Service> controller = running.get(name);
		final ShadowService shadow = shadowOf(controller.get());
		if (!shadow.isStoppedBySelf()) {
			return false;
		}
		final int stopId = shadow.getStopSelfId();
		// E.g. starts 3 and 4, then stopSelf(3): the service stays running for start 4.
		if (stopId == 0 || stopId == lastStartIds.get(name)) {
			running.remove(name);
			controller.destroy();
			return true;
		}
		// Clears the old stop so the next pass does not reap the service for it.
		ReflectionHelpers.setField(shadow, "selfStopped", false);
		ReflectionHelpers.setField(shadow, "stopSelfId", 0);
		return false;
	}
}
