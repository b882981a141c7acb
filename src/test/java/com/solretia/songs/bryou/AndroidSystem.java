/*
 * Lets tests drive the app's services by hand. A service the app starts is taken from
 * Robolectric's record and run, and LocalBroadcastManager deliveries are pumped from the main
 * looper into recorded lists. reset must run before anything registers receivers in a test.
 */
package com.solretia.songs.bryou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

// Does what Android does for the tests: starts the services that the app asks for and delivers broadcasts
final class AndroidSystem {

	private AndroidSystem() {
	}

	// Forgets the receivers that earlier tests registered with the shared LocalBroadcastManager
	static void reset() throws Exception {
		// LocalBroadcastManager keeps a static singleton. Clearing the field makes the next
		// getInstance build a fresh one with no receivers.
		final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	// Created and bound, as the system does for a bound client
	@SuppressWarnings("unchecked")
	static AudioCacheService bind(ServiceController<AudioCacheService> controller) {
		final Intent intent = new Intent(context(), AudioCacheService.class);
		// create() runs onCreate before onBind, as the system would.
		return ((ServiceBinder<AudioCacheService>) controller.create().get().onBind(intent)).getService();
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	// The service that the app asked for last, started with the intent that it was given
	static <T extends Service> ServiceController<T> startNext(Class<T> type) {
		// Taking the intent removes it from the record, so each started service is run once. A
		// null intent fails the test.
		final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertNotNull("no service was started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// startCommand hands the intent to the service, and an IntentService then handles it on
		// its own worker thread.
		return Robolectric.buildService(type, intent).create().startCommand(0, 1);
	}

	// Runs the main looper until the condition holds; helper services work on their own threads
	static void await(BooleanSupplier condition) {
		final long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// LocalBroadcastManager delivers on the main looper, so nothing is recorded unless the
			// looper is idled here.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.yield();
		}
	}

	// Records the local broadcasts with the given actions
	static List<Intent> record(String... actions) {
		final List<Intent> received = new ArrayList<>();
		final IntentFilter filter = new IntentFilter();
		for (String action : actions)
			filter.addAction(action);
		// Every broadcast in the app adds CATEGORY_DEFAULT, and an intent matches only when the
		// filter has all of its categories.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		return received;
	}

}
