/*
 * Robolectric tests that drive the settings screen, the web screen with its JavaScript bridge and
 * FAQ list, and the popup ad on home, all against a Cloud instance shared by the class. configs
 * runs once and serves the product config (a buy page and two FAQ entries), one static HTML page
 * per path and a generated PNG for the ad. Each test logs in a fresh account through home, reaches
 * a screen by clicking and following, and checks toasts, popups, started intents or the URL a web
 * view last loaded. reset runs after every test and clears the ad config and the app state, so an
 * ad set by one test never shows in the next.
 */
package cn.lorlemex.powerstrip;

import static cn.lorlemex.powerstrip.AppTestSupport.follow;
import static cn.lorlemex.powerstrip.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.lorlemex.powerstrip.model.ShareParams;
import cn.lorlemex.powerstrip.ui.activity.MainActivity;
import cn.lorlemex.powerstrip.ui.fragment.AdDialogFragment;
import cn.lorlemex.powerstrip.ui.fragment.WebViewFragment;
import cn.lorlemex.powerstrip.ui.widget.CommonTitleBar;
import cn.lorlemex.powerstrip.ui.widget.ShareBoardPopupWindow;
import cn.lorlemex.powerstrip.ui.widget.ShareBoardView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.Cloud;

/** A17 (settings), A18 (web screen with its JS bridge and FAQ list), A19 (popup ad on home) against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsWebAdJobsTest {
	/**
	 * Shared by all tests and set once in configs, so every test reads the same served pages and
	 * images.
	 */
	private static Cloud cloud;
	private static String base;
	/**
	 * Appended to a fixed prefix to make each new account's phone unique: the first home call adds
	 * 0, giving a number ending in 1000, and the second adds 1, giving one ending in 1001.
	 */
	private static int accounts;

	@BeforeClass
	public static void configs() throws Exception {
		cloud = AppTestSupport.cloud();
		base = cloud.getHttpBase();
		// The FAQ list's order matters: the first entry is the page opened first and the title
		// checked at row 0, and the second is the page row 1 opens.
		cloud.setConfig("/product.json", "{\"xiaomeng\":{\"tmall\":\"" + base + "/buy.html\"},\"powerstripFAQ\":["
				+ "{\"title\":\"Wi-Fi 设置\",\"url\":\"" + base + "/faq/wifi.html\"},{\"title\":\"Timers\",\"url\":\"" + base + "/faq/timers.html\"}]}");
		// Each page's body is its own path, so every served page is distinct and the checks can
		// tell pages apart by the URL loaded.
		for (String page : new String[] { "/buy.html", "/faq/wifi.html", "/faq/timers.html", "/xmeula_zh.html", "/ads/offer.html" })
			cloud.setConfig(page, "<html><body>" + page + "</body></html>");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 60 by 40 image encoded as real PNG bytes, so the ad dialog has an image it can
		// decode into a drawable.
		ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", png);
		cloud.setFile("/ads/offer.png", png.toByteArray());
	}

	@After
	public void reset() {
		// Only homeWithAd sets this config; without removing it here, the next test's home would
		// pop up the ad too.
		cloud.removeConfig("/image_ad.json");
		AppTestSupport.reset();
	}

	@Test
	public void settingsShowVersionAndOpenBuyFaqAndAgreement() {
		Activity settings = settings();
		assertEquals("1.0", ((TextView) settings.findViewById(R.id.tv_version)).getText().toString());

		// The buy link is taken from the product config after start, so tapping before
		// Constants.URL_BUY holds the served URL would open a different page.
		assertTrue(waitFor(() -> (base + "/buy.html").equals(Constants.URL_BUY), 5000)); // product config read at start
		settings.findViewById(R.id.tv_buy).performClick();
		assertTrue(loaded(follow(10000)).startsWith(base + "/buy.html"));

		settings.findViewById(R.id.tv_trouble_shooting).performClick();
		Activity faq = follow(10000);
		assertTrue(loaded(faq).startsWith(base + "/faq/wifi.html"));
		((CommonTitleBar) faq.findViewById(R.id.title_layout)).getRightButton().performClick();
		View categories = faq.findViewById(R.id.rl_probleam_category);
		assertEquals(View.VISIBLE, categories.getVisibility());
		ListView list = faq.findViewById(R.id.lv_probleam_category);
		assertEquals(2, list.getCount());
		assertEquals("Wi-Fi 设置", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_probleam_category)).getText().toString());
		// Position 1 is the second FAQ entry, so its page loads in the same screen and the
		// category list goes back to GONE.
		list.performItemClick(null, 1, 1);
		assertTrue(loaded(faq).startsWith(base + "/faq/timers.html"));
		assertEquals(View.GONE, categories.getVisibility());

		settings.findViewById(R.id.tv_user_agreement).performClick();
		assertTrue(loaded(follow(5000)).startsWith(base + "/xmeula_zh.html"));
	}

	@Test
	public void settingsRateFeedbackUpdateAndShare() {
		Activity settings = settings();
		settings.findViewById(R.id.tv_comment).performClick();
		// With nothing to resolve the market intent, the tap only toasts; once a ResolveInfo is
		// registered for that exact intent, the same tap starts it.
		assertEquals(settings.getString(R.string.comment_no_app), ShadowToast.getTextOfLatestToast());
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=cn.lorlemex.powerstrip"));
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "store.example";
		store.activityInfo.name = "store.example.Details";
		shadowOf(settings.getPackageManager()).addResolveInfoForIntent(market, store);
		settings.findViewById(R.id.tv_comment).performClick();
		assertEquals(market.getData(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());

		settings.findViewById(R.id.tv_feedback).performClick();
		// Feedback is checked only through the first log line under the FeedbackAgent tag.
		assertEquals("startFeedbackActivity", ShadowLog.getLogsForTag("FeedbackAgent").get(0).msg);

		settings.findViewById(R.id.ll_version_update).performClick();
		// A condition that is never true makes waitFor a plain 300 ms pause, long enough for the
		// update check to reply before its toast is read.
		waitFor(() -> false, 300);
		assertEquals(settings.getString(R.string.update_no_new), ShadowToast.getTextOfLatestToast());

		settings.findViewById(R.id.tv_share).performClick();
		PopupWindow board = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(board instanceof ShareBoardPopupWindow && board.isShowing());
	}

	@Test
	public void webScreenBridgeToastGoAndSharePage() throws Exception {
		settings().findViewById(R.id.tv_buy).performClick();
		Activity web = follow(10000);
		WebView webView = web.findViewById(R.id.webView);
		// The bridge is fetched from the web view's registered JavaScript interfaces under its
		// page-side name, so the test calls its methods as page script would.
		WebViewFragment.MMJSBridge bridge = (WebViewFragment.MMJSBridge) shadowOf(webView).getJavascriptInterface("MMJSBridge");

		bridge.showToast("Saved");
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());

		// After initShare gets a title and content, the title bar's right button is shown and
		// opens the share board.
		bridge.initShare("{\"shareTitle\":\"Strip offer\",\"shareContent\":\"Half price today\"}");
		waitFor(() -> false, 600); // taps closer than 500 ms are dropped
		assertTrue(web.findViewById(R.id.title_right_btn).isShown());
		web.findViewById(R.id.title_right_btn).performClick();
		PopupWindow board = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(board instanceof ShareBoardPopupWindow && board.isShowing());
		// The share params are private to ShareBoardView, so reflection reads them from the
		// popup's content view to check the URL is the current page's and the title came from the
		// JSON.
		Field params = ShareBoardView.class.getDeclaredField("mShareParams");
		params.setAccessible(true);
		ShareParams share = (ShareParams) params.get(board.getContentView());
		assertEquals(webView.getUrl(), share.mShareUrl);
		assertEquals("Strip offer", share.mTitle);
		board.getContentView().findViewById(R.id.wechat).performClick();
		// The content from initShare reaches the share call, seen in the first log line under its
		// tag.
		assertTrue(ShadowLog.getLogsForTag("UMSocialService").get(0).msg.contains("Half price today"));

		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "ps://home")); // the app's own links leave the page
		// Returning true leaves the link to the started activity, whose data is the link itself.
		assertEquals(Uri.parse("ps://home"), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());

		// go opens the given URL in a new web screen rather than in the current one.
		bridge.go(base + "/faq/wifi.html");
		assertTrue(loaded(follow(5000)).startsWith(base + "/faq/wifi.html"));
	}

	@Test
	public void popupAdShowsItsImageAndClosesAfterItsDuration() {
		AdDialogFragment ad = popupAd(homeWithAd());
		ImageView image = (ImageView) ad.getDialog().findViewById(R.id.iv_image_ad);
		// The drawable arrives only after the image is fetched, so it is awaited; the close icon
		// shows because the config sets canClose.
		assertTrue(waitFor(() -> image.getDrawable() != null, 5000));
		assertEquals(View.VISIBLE, ad.getDialog().findViewById(R.id.iv_close).getVisibility());
		// The config's duration is 3, and the 5 s wait lets the dialog close by itself, whether it
		// is gone or just hidden.
		assertTrue(waitFor(() -> ad.getDialog() == null || !ad.getDialog().isShowing(), 5000));
	}

	@Test
	public void tappingPopupAdOpensItsPage() {
		AdDialogFragment ad = popupAd(homeWithAd());
		ad.getDialog().findViewById(R.id.iv_image_ad).performClick();
		// A tap on the image closes the dialog before the ad's page opens.
		assertFalse(ad.getDialog() != null && ad.getDialog().isShowing());
		assertTrue(loaded(follow(5000)).startsWith(base + "/ads/offer.html"));
	}

	@Test
	public void popupAdWithoutImageShowsWithoutCrashing() {
		// This config has no image key, and the dialog must still show, with an empty image view.
		AdDialogFragment ad = popupAd(homeWithAd("{\"url\":\"" + base + "/ads/offer.html\",\"duration\":3}"));
		assertEquals(null, ((ImageView) ad.getDialog().findViewById(R.id.iv_image_ad)).getDrawable());
	}

	// ---- screens ----

	private static MainActivity home() {
		// Each call makes a new account, so no test sees another's login state.
		Cloud.Account account = cloud.addAccount("1380000100" + accounts++, "secret10");
		return AppTestSupport.home(account.phone, "secret10");
	}

	private static Activity settings() {
		home().findViewById(R.id.tv_setting).performClick();
		return follow(5000);
	}

	private static MainActivity homeWithAd() {
		// interval 0 and canClose true make the ad show and be closable in the test; duration 3 is
		// what the auto-close check waits on.
		return homeWithAd("{\"image\":\"" + base + "/ads/offer.png\",\"url\":\"" + base
				+ "/ads/offer.html\",\"title\":\"Offer\",\"duration\":3,\"canClose\":true,\"interval\":0}");
	}

	private static MainActivity homeWithAd(String adConfig) {
		cloud.setConfig("/image_ad.json", adConfig);
		return home();
	}

	/** The ad of the ad config, on home 5 s after the config arrives. */
	private static AdDialogFragment popupAd(MainActivity home) {
		// The dialog is looked up by the fragment tag of its class's canonical name.
		String tag = AdDialogFragment.class.getCanonicalName();
		// The ad is due about 5 s after its config arrives, so up to 10 s is allowed before
		// failing.
		assertTrue(waitFor(() -> home.getSupportFragmentManager().findFragmentByTag(tag) != null, 10000));
		AdDialogFragment ad = (AdDialogFragment) home.getSupportFragmentManager().findFragmentByTag(tag);
		assertNotNull(ad.getDialog());
		assertTrue(ad.getDialog().isShowing());
		return ad;
	}

	private static String loaded(Activity web) {
		// String.valueOf turns a null URL into "null", so a screen that loaded nothing fails
		// startsWith checks instead of throwing.
		return String.valueOf(shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
	}
}
