package cn.lorlemex.powerstrip;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import cn.lorlemex.powerstrip.helper.PreferenceManager;
import cn.lorlemex.powerstrip.ui.activity.CheckHasLoginLogActivity;
import cn.lorlemex.powerstrip.ui.activity.MainActivity;
import cn.lorlemex.powerstrip.ui.activity.SplashActivity;
import cn.lorlemex.seaingapi.AlnetroApi;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.alnetro.linkus.sdk.manager.ManagerFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.Cloud;

/**
 * The app's screens against the cloud stand-in. Loading this class starts the shared cloud and sets
 * the host settings AppApplication, NetCode and the config URLs read; CloudSettingsPlugin loads it
 * before Robolectric creates the Application of any test. Call {@link #reset()} from an @After.
 */
public final class AppTestSupport {
	/**
	 * Started once per JVM and shared by every test, so accounts and device ids from one test are
	 * still there in the next.
	 */
	private static final Cloud CLOUD;
	/**
	 * Screens opened through open(), in order; closeFinished() and reset() drive them through the
	 * rest of their lifecycle.
	 */
	private static final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	static {
		// Cloud.shared() can throw a checked exception, which a static initializer can't; if it
		// fails, every later use of this class fails too.
		try {
			CLOUD = Cloud.shared();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		// All three hosts resolve to the same HTTP base of the shared cloud.
		for (String key : new String[] { "powerstrip.host", "powerstrip.cdnHost", "powerstrip.configHost" })
			System.setProperty(key, CLOUD.getHttpBase());
		// Onboarding's broadcast and the device AP's gateway stay on this machine too.
		System.setProperty("powerstrip.broadcast", "127.0.0.1");
		System.setProperty("powerstrip.gateway", "127.0.0.1");
	}

	private AppTestSupport() {
	}

	public static Cloud cloud() {
		return CLOUD;
	}

	/** An account at the cloud with one power strip it owns, online. */
	public static Cloud.Account accountWithStrip(String phone, String password, String deviceId, String name) {
		Cloud.Account account = CLOUD.addAccount(phone, password);
		CLOUD.addDevice(deviceId, "devpass", "4006");
		CLOUD.bind(account, deviceId, 4006, 1, name);
		return account;
	}

	/** Waits up to 5 s for the condition, failing the test if it never holds. */
	public static void waitFor(BooleanSupplier condition) {
		if (!waitFor(condition, 5000)) throw new AssertionError("condition not met in time");
	}

	/** Idles the main looper, its clock keeping pace with real time, until the condition holds. */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
		// last is the previous sample, so each round moves the looper's clock by the real time
		// that passed; the first round idles for 0 ns.
		long start = System.nanoTime(), last = start;
		while (!condition.getAsBoolean()) {
			long now = System.nanoTime();
			// Milliseconds to nanoseconds: 5000 ms is 5,000,000,000 ns.
			if (now - start > timeoutMs * 1000000L) return false;
			// Services and finished screens are handled before idling, so work they post runs in
			// the same round.
			startServices();
			closeFinished();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
			last = now;
			try {
				// Real sleep lets the network threads make progress between rounds.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		// Runs whatever the last round's work left due now, before the caller looks.
		shadowOf(Looper.getMainLooper()).idle();
		return true;
	}

	/** Starts the services the app asked for, as the system would (Robolectric only records the request). */
	@SuppressWarnings("unchecked")
	public static void startServices() {
		Intent intent;
		// getNextStartedService consumes each request, so each one starts one service instance
		// exactly once.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			try {
				// The request must name its component; startCommand gets flags 0 and start id 1.
				Robolectric.buildService((Class<Service>) Class.forName(intent.getComponent().getClassName()), intent).create().startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Takes the screens that finished through pause, stop and destroy, as the system would. */
	public static void closeFinished() {
		// Iterates over a copy because matching controllers are removed from opened inside the
		// loop.
		for (ActivityController<?> controller : new ArrayList<ActivityController<?>>(opened)) {
			if (controller.get().isFinishing()) {
				// Removed before the lifecycle calls, so reset() never drives this one a second
				// time.
				opened.remove(controller);
				controller.pause().stop().destroy();
			}
		}
	}

	/** Waits for the next activity the app starts, creates it and shows it. */
	public static Activity follow(long timeoutMs) {
		// A one-element array carries the intent out of the lambda; getNextStartedActivity
		// consumes it.
		final Intent[] next = new Intent[1];
		if (!waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, timeoutMs))
			throw new AssertionError("no activity started");
		return open(next[0]);
	}

	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Intent intent) {
		Class<T> cls;
		try {
			cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		// setup() runs create, start, postCreate, resume and visible.
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		opened.add(controller);
		// Lets the work the screen posted while starting run before the caller reads it.
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	public static <T extends Activity> T open(Class<T> cls) {
		return open(new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	/** What a login leaves on the device: the stored account and the login record. */
	public static void storeAccount(String phone, String password) {
		PreferenceManager.saveUsernameAndPwd(phone, password);
		PreferenceManager.getInstance(RuntimeEnvironment.getApplication(), CheckHasLoginLogActivity.SP_NAME)
				.putSharedBoolean(CheckHasLoginLogActivity.KEY_HASLOING_LOG, true);
	}

	/** Home, logged in as the app does it at a start with a stored account: splash, auto-login, MainActivity. */
	public static MainActivity home(String phone, String password) {
		storeAccount(phone, password);
		open(SplashActivity.class);
		// 15 s covers the splash delay plus the auto-login round trip.
		Activity next = follow(15000);
		if (!(next instanceof MainActivity)) throw new AssertionError("not home: " + next);
		return (MainActivity) next;
	}

	/** Closes the screens opened here, logs out and clears what the app stored (a fresh install). */
	public static void reset() {
		// Destroys every screen still tracked, including ones the app finished that closeFinished
		// never saw.
		for (ActivityController<?> controller : opened) {
			try {
				controller.pause().stop().destroy();
			} catch (RuntimeException ignored) {
				// already finished or destroyed by the app
			}
		}
		opened.clear();
		// Drops the session so the next test logs in from scratch.
		ManagerFactory.getConnectionManager().closeConnectionAndInvoke(null);
		// The preference files the app writes; one left out would carry state into the next test.
		for (String name : new String[] { "user", CheckHasLoginLogActivity.SP_NAME, "_common" })
			PreferenceManager.getInstance(RuntimeEnvironment.getApplication(), name).removeAllShare();
		AlnetroApi.resetLocalData();
		Constants.ISLOGING = false;
		// Runs last, after the screens are destroyed and the connection closed.
		newEventBus();
	}

	/**
	 * Robolectric drops the main looper's messages when a test ends. A main-thread event that a
	 * network thread posted just before would never run, and EventBus's poster, waiting for that one
	 * message, would deliver no main-thread event again: the next test gets a new default bus.
	 */
	private static void newEventBus() {
		try {
			// Looked up by name; if the field is renamed, every reset() fails with
			// IllegalStateException.
			Field bus = EventBus.class.getDeclaredField("defaultInstance");
			bus.setAccessible(true);
			bus.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
