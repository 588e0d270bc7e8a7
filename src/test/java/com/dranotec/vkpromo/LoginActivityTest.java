/*
 * Robolectric tests that drive the app's launcher activity through its terms dialog, connectivity
 * probe, sign-in page, load-error retry view, back handling and helper methods, checking the text
 * for three language settings. Each test writes the "language" preference into the shared "VK
 * Promo" preferences before opening the activity through open or launch, so the stored value
 * decides which strings appear. launch also accepts the terms dialog and drains the main looper,
 * and later assertions depend on that. Preferences persist across steps within a test, so later
 * steps see values written by earlier ones.
 */
package com.dranotec.vkpromo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	
	/**
	 * This is the same preferences file the activity reads. It is opened here so tests can seed
	 * the language and license values and read back the token, user id and other keys the activity
	 * writes.
	 */
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("VK Promo", Activity.MODE_PRIVATE);
	
	/** Starts the activity that the manifest's launcher intent names, as a device's launcher does. */
	private LoginActivity open(String _language) throws Exception {
		// commit writes synchronously, so the language is stored before the activity is created.
		prefs.edit().putString("language", _language).commit();
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.dranotec.vkpromo");
		// The class is resolved from the launch intent instead of naming LoginActivity, so the
		// cast fails if the manifest launches another activity. setup runs create, start and
		// resume.
		return (LoginActivity) Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
	}
	
	/** Starts the launcher activity and accepts the terms dialog by its button. */
	private LoginActivity launch(String _language) throws Exception {
		LoginActivity activity = open(_language);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs whatever the click queued on the main looper before the activity is
		// returned.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}
	
	private static void waitForToast(String _text) throws InterruptedException {
		// Polls up to 200 times at 50 ms, about 10 seconds, because the toast can arrive late.
		// Each idle runs whatever was posted to the main looper in the meantime.
		for (int i = 0; i < 200 && !ShadowToast.showedToast(_text); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The toast text doubles as the assertion message.
		assertTrue(_text, ShadowToast.showedToast(_text));
	}
	
	/**
	 * A minimal request in which only isForMainFrame varies, so the retry test can tell
	 * subresource errors from main-page errors.
	 */
	private static WebResourceRequest request(final boolean _mainFrame) {
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse("https://oauth.vk.com/authorize"); }
			public boolean isForMainFrame() { return _mainFrame; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
		};
	}
	
	@Test
	public void launch() throws Exception {
		LoginActivity activity = launch("");
		Toolbar toolbar = activity.findViewById(R.id._toolbar);
		WebView webview = activity.findViewById(R.id.webview1);
		// An empty language value yields the Russian strings.
		assertEquals("Вход", toolbar.getTitle().toString());
		assertTrue((activity.getSupportActionBar().getDisplayOptions() & androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
		assertSame(activity.findViewById(R.id.linear1), webview.getParent());
		assertTrue(webview.getSettings().getJavaScriptEnabled());
		// The first load must use the first client id.
		assertTrue(shadowOf(webview).getLastLoadedUrl().startsWith("https://oauth.vk.com/authorize?client_id=YOUR_VK_APP_ID&"));
		// Starting the activity stores the string [] under responsy.
		assertEquals("[]", prefs.getString("responsy", null));
	}
	
	@Test
	public void termsDialogSpeaksTheLanguageAndStoresAcceptance() throws Exception {
		// Each row holds the language value, dialog title and accept-button text. Any value other
		// than eng or ukr falls back to Russian.
		String[][] cases = {{"eng", "Attention!", "I accept"}, {"ukr", "Увага!", "Приймаю"}, {"other", "Внимание!", "Принимаю"}};
		for (String[] c : cases) {
			// Removing license makes the dialog show again for each case.
			prefs.edit().remove("license").commit();
			open(c[0]);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(c[1], shadowOf(dialog).getTitle().toString());
			assertFalse(shadowOf(dialog).isCancelable());
			assertEquals(c[2], dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("yes", prefs.getString("license", null));
		}
		// Acceptance is now stored. Resetting clears the recorded dialog, so the null check proves
		// that no new dialog appeared.
		ShadowAlertDialog.reset();
		open("eng");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
	
	@Test
	public void failedProbeShowsErrorInTheLanguage() throws Exception {
		// The test expects the probe to fail in this environment, so each launch ends in the error
		// toast for its language.
		launch("eng");
		waitForToast("Error connecting to internet");
		launch("ukr");
		waitForToast("Помилка з підключенням до інтернету");
		launch("");
		waitForToast("Ошибка с подключением к интернету");
	}
	
	@Test
	public void signInStoresTokenAndOpensMainActivity() throws Exception {
		LoginActivity activity = launch("");
		WebView webview = activity.findViewById(R.id.webview1);
		WebViewClient client = shadowOf(webview).getWebViewClient();
		// A finished page that is not the redirect must store no token and start nothing.
		client.onPageFinished(webview, shadowOf(webview).getLastLoadedUrl());
		assertNull(prefs.getString("token", null));
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Token and user id come from this redirect's fragment (abc123 and 42 below), and Logout
		// is set to an empty string.
		String redirect = "https://oauth.vk.com/blank.html#access_token=abc123&expires_in=0&user_id=42";
		webview.loadUrl(redirect);
		client.onPageFinished(webview, redirect);
		assertEquals("abc123", prefs.getString("token", null));
		assertEquals("42", prefs.getString("userid", null));
		assertEquals("", prefs.getString("Logout", null));
		assertEquals(View.INVISIBLE, webview.getVisibility());
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
	
	@Test
	public void loadErrorShowsRetryThatReloads() throws Exception {
		LoginActivity activity = launch("");
		LinearLayout linear1 = activity.findViewById(R.id.linear1);
		WebView webview = activity.findViewById(R.id.webview1);
		WebViewClient client = shadowOf(webview).getWebViewClient();
		// An error for a non-main-frame request leaves the web view in place. Only a main-frame
		// error swaps it for the retry layout.
		client.onReceivedError(webview, request(false), null);
		assertSame(webview, linear1.getChildAt(0));
		client.onReceivedError(webview, request(true), null);
		assertEquals(1, linear1.getChildCount());
		View button = linear1.getChildAt(0).findViewById(R.id.button1);
		assertTrue(button.getBackground() instanceof android.graphics.drawable.GradientDrawable);
		button.performClick();
		// Retry loads a different client id than the first load.
		assertTrue(shadowOf(webview).getLastLoadedUrl().startsWith("https://oauth.vk.com/authorize?client_id=YOUR_VK_RETRY_APP_ID&"));
		// onPageStarted restores the web view as linear1's only child.
		client.onPageStarted(webview, shadowOf(webview).getLastLoadedUrl(), null);
		assertEquals(1, linear1.getChildCount());
		assertSame(webview, linear1.getChildAt(0));
	}
	
	@Test
	public void backAndUpShowHintInTheLanguageAndCountStartsOver() throws Exception {
		LoginActivity activity = launch("eng");
		activity.onBackPressed();
		assertEquals("Click again to exit", ShadowToast.getTextOfLatestToast());
		// Sleeping 2.3 seconds and then idling lets delayed work from the first press run, so the
		// next press counts as a first press and shows the hint again.
		Thread.sleep(2300);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowToast.reset();
		Toolbar toolbar = activity.findViewById(R.id._toolbar);
		// The Up arrow is found by type as the toolbar's ImageButton child.
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
		}
		assertEquals("Click again to exit", ShadowToast.getTextOfLatestToast());
		launch("ukr").onBackPressed();
		assertEquals("Натисніть ще раз, щоб вийти", ShadowToast.getTextOfLatestToast());
		launch("").onBackPressed();
		assertEquals("Нажмите ещё раз, чтобы выйти", ShadowToast.getTextOfLatestToast());
	}
	
	@Test
	public void helpersKeepBoundsAndCheckedPositions() throws Exception {
		LoginActivity activity = launch("");
		Set<Integer> seen = new HashSet<>();
		// With 200 draws, both ends are almost sure to appear, which shows that both bounds are
		// inclusive.
		for (int i = 0; i < 200; i++) seen.add(activity.getRandom(1, 2));
		assertEquals(new HashSet<>(Arrays.asList(1, 2)), seen);
		ListView list = new ListView(activity);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[] {"a", "b", "c"}));
		list.setItemChecked(0, true);
		list.setItemChecked(1, true);
		// Unchecking 1 leaves positions 0 and 2, which the helper returns as doubles.
		list.setItemChecked(1, false);
		list.setItemChecked(2, true);
		assertEquals(new ArrayList<>(Arrays.asList(0.0, 2.0)), activity.getCheckedItemPositionsToArray(list));
	}
}
