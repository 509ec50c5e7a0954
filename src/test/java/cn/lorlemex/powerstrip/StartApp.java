/*
 * Runs the app from the splash screen to the next screen against a Cloud instance that has one
 * account with one bound strip, made once in cloud. The start property picks the scenario, and
 * "home" stores the account first, as after a login. The test then prints the screen's class, plus
 * the fragment shown when it is a ReusingActivity, lists every visible text and saves a PNG
 * screenshot. It asserts nothing.
 */
package cn.lorlemex.powerstrip;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.lorlemex.powerstrip.ui.activity.SplashActivity;
import cn.lorlemex.powerstrip.ui.reuse.ReusingActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the cloud stand-in with an account and one bound power strip, then SplashActivity under
 * Robolectric until the screen after the splash shows. -Dstart=fresh (a fresh install, the default)
 * or -Dstart=home (the account stored, as after a login). Prints the screen and its texts and saves
 * a screenshot as target/start-&lt;scenario&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@BeforeClass
	public static void cloud() {
		AppTestSupport.accountWithStrip("13800138000", "password1", "strip0001", "Living room");
	}

	@Test
	public void start() throws Exception {
		String scenario = System.getProperty("start", "fresh");
		System.out.println("cloud: account 13800138000 / password1 with power strip strip0001; XMPP " + AppTestSupport.cloud().getXmppHost()
				+ ", HTTP " + AppTestSupport.cloud().getHttpBase());
		if ("home".equals(scenario)) AppTestSupport.storeAccount("13800138000", "password1");
		AppTestSupport.open(SplashActivity.class);
		Activity screen = AppTestSupport.follow(15000);
		// A plain 1.5 s pause so the screen settles before it is read and drawn.
		AppTestSupport.waitFor(() -> false, 1500);
		String name = screen.getClass().getSimpleName();
		if (screen instanceof ReusingActivity)
			name += " / " + ((ReusingActivity) screen).getSupportFragmentManager().findFragmentById(android.R.id.content).getClass().getSimpleName();
		System.out.println("screen after the splash: " + name);
		List<String> texts = new ArrayList<String>();
		texts(screen.getWindow().getDecorView(), texts);
		System.out.println("visible texts: " + texts);
		View decor = screen.getWindow().getDecorView();
		// Native graphics mode lets drawing the decor view produce real pixels at the window's
		// size.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target", "start-" + scenario + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png.getAbsolutePath());
	}

	private static void texts(View view, List<String> texts) {
		// A hidden view is skipped together with everything inside it.
		if (!view.isShown()) return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// Empty text falls back to the hint in parentheses, so an empty field with hint
			// "Phone" gives "(Phone)", and one with neither adds nothing.
			String shown = text.getText().length() > 0 ? text.getText().toString() : text.getHint() == null ? "" : "(" + text.getHint() + ")";
			if (shown.length() > 0) texts.add(shown);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), texts);
		}
	}
}
