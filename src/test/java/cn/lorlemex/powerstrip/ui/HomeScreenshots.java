/*
 * Renders home and then the open left menu, for an account with two strips, to target/home.png and
 * target/menu.png. Each shot waits on the same conditions as HomeJobsTest and draws the window's
 * decor view into a bitmap. Native graphics mode makes Robolectric draw real pixels rather than
 * empty canvases.
 */
package cn.lorlemex.powerstrip.ui;

import static cn.lorlemex.powerstrip.AppTestSupport.cloud;
import static cn.lorlemex.powerstrip.AppTestSupport.waitFor;
import static cn.lorlemex.powerstrip.ui.HomeJobsTest.texts;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import cn.lorlemex.powerstrip.AppTestSupport;
import cn.lorlemex.powerstrip.R;
import cn.lorlemex.powerstrip.helper.PreferenceManager;
import cn.lorlemex.powerstrip.ui.activity.MainActivity;
import cn.lorlemex.powerstrip.ui.fragment.MainFragment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.Cloud;

/**
 * Screenshots of home and of the open left menu, target/home.png and target/menu.png. Not part of
 * the plain test run (its name does not end in Test): mvn -q test -Dtest=HomeScreenshots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreenshots {
	@After
	public void tearDown() {
		AppTestSupport.reset();
	}

	@Test
	public void homeAndMenu() throws Exception {
		// Sets up the same two strips as HomeJobsTest, but with fixed ids, because this class runs
		// on its own.
		Cloud.Account account = AppTestSupport.accountWithStrip("13900000701", "secret7", "shot1", "Desk");
		cloud().addDevice("shot2", "devpass", "4006");
		cloud().bind(account, "shot2", 4006, 1, "Kitchen");
		PreferenceManager.getInstance().putSharedLong(MainFragment.PopupAdDialogNextTime, Long.MAX_VALUE);
		MainActivity home = AppTestSupport.home(account.phone, "secret7");
		// The shot is taken only once Desk is shown online, so the image shows a loaded home.
		assertTrue(waitFor(() -> texts(home.findViewById(R.id.tb_main)).contains("Desk") && !home.findViewById(R.id.tv_device_offline).isShown(), 10000));
		save(home.getWindow().getDecorView(), "home");
		((ViewGroup) home.findViewById(R.id.tb_main)).getChildAt(0).performClick();
		// Waits for both menu rows before the second shot.
		assertTrue(waitFor(() -> texts(home.findViewById(R.id.list_left_menu)).equals("Desk|Kitchen|"), 5000));
		save(home.getWindow().getDecorView(), "menu");
	}

	private static void save(View root, String name) throws Exception {
		// The size comes from the laid-out decor view. A width or height of 0 would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The folder and files are relative to the working directory of the test run.
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			// PNG is lossless, so the quality value 100 does not change the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
