package com.rentarel.rentaRelReader;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.AdapterView;

import java.io.File;
import java.net.BindException;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import stopr.StoprServer;

/**
 * The host's part the tests play: a mounted card, an accepted EULA, the process-wide state a fresh
 * process starts with, the queued SDK work run to its end, bounded waits, context menu items and
 * the SToPR stand-in on the app's port.
 */
public final class TestHost {

	private TestHost() {
	}

	/** Mounts dir as the external storage (the card); returns it. */
	static File mountExternalStorage(File dir) {
		ShadowEnvironment.setExternalStorageDirectory(dir.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return dir;
	}

	/** Stores the privacy policy and the EULA of that version as accepted, as PrivacyFragment does. */
	static void acceptEula(int version) {
		RuntimeEnvironment.getApplication()
				.getSharedPreferences(DLReaderApplication.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean(DLReaderApplication.PREF_ACCEPTED_PRIVACY_EULA, true)
				.putInt(DLReaderApplication.EULA_VERSION, version).commit();
	}

	/**
	 * The SDK client and the executors are process-wide: leaves them as a fresh process has them, not
	 * fulfilling and running; with rereadActivation the activation records are read again from the card.
	 */
	static void resetProcessState(boolean rereadActivation) {
		DRMProcessorClient.getInstance().setFulfilling(false);
		if (rereadActivation) {
			DRMProcessorClient.getInstance().updateActivationRecords();
		}
		DLReaderApplication.resumeNonVitalExecutors();
	}

	/** Lets the RMSDK executor finish its queued work, then runs what it posted to the UI thread; rounds times. */
	static void settle(int rounds) throws Exception {
		settle(rounds, 30);
	}

	/** As settle(rounds), failing when the executor takes longer than timeoutSeconds in a round. */
	static void settle(int rounds, long timeoutSeconds) throws Exception {
		for (int i = 0; i < rounds; i++) {
			DLReaderApplication.submitRMSDKOperation(() -> { }).get(timeoutSeconds, TimeUnit.SECONDS);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** What a wait does between its looks, besides running the main looper. */
	public interface Step {
		void run() throws Exception;
	}

	/** As waitFor(what, done, step), the step letting the RMSDK executor finish its queued work. */
	static void waitFor(String what, Callable<Boolean> done) throws Exception {
		waitFor(what, done, () -> settle(1, 10));
	}

	/** Runs the main looper, then step and 20 ms of real time for the app's threads, until done holds; fails after 30 s. */
	public static void waitFor(String what, Callable<Boolean> done, Step step) throws Exception {
		long deadline = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("Timed out waiting for " + what);
			}
			step.run();
			Thread.sleep(20);
		}
	}

	/** A context menu item as the library's list hands it over: with the menu info of the row's id. */
	static RoboMenuItem contextItem(int itemId, Uri row) {
		ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, 0, ContentUris.parseId(row));
		return new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
	}

	/**
	 * Starts the SToPR stand-in serving folder on the app's port (R.integer.stopr_port, 8765, which
	 * the app's URLs name). A server stopped just before may hold the port for a moment: binding is
	 * tried again every 200 ms until patienceMillis have passed.
	 */
	static StoprServer startServerOnAppPort(File folder, long patienceMillis) throws Exception {
		int port = RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.stopr_port);
		long deadline = System.currentTimeMillis() + patienceMillis;
		while (true) {
			try {
				return StoprServer.start(port, folder);
			} catch (BindException e) {
				if (System.currentTimeMillis() > deadline) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
	}
}
