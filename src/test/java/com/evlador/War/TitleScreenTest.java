/*
 * Tests the title screen and the screens it opens: the first start and its purchase restore, the
 * single player dialog with and without a saved game, the buttons, statistics with and without
 * premium, language and card-back settings, the premium screen and the debug menu. Tests share the
 * default preferences and the static BillingHelper.latestPurchase, which setUp resets before each
 * test. Helpers click a button and return the class of the activity started next.
 */
package com.evlador.War;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TitleScreenTest {
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Only the first-start test runs the restore thread, and it waits for its message, so no
		// thread outlives its test and delivers into another.
		prefs.edit().putBoolean("first_launch", false).commit();
		// Static state: cleared so a purchase recorded by an earlier test cannot satisfy this
		// test's checks.
		BillingHelper.latestPurchase = null;
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private War startWar() {
		return Robolectric.buildActivity(War.class).setup().get();
	}

	private Class<?> clickAndGetStarted(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// getNextStartedActivity consumes the intent, so repeated calls see the activities in the
		// order they were started.
		return classOf(shadowOf(activity).getNextStartedActivity());
	}

	private static Class<?> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			// A missing class fails the test as an assertion rather than an error.
			throw new AssertionError(e);
		}
	}

	@Test
	public void firstStartShowsTheButtonsAndRestoresThroughTheStandInWithoutPremium() throws Exception {
		// Without the first_launch key War takes its first-start path.
		prefs.edit().remove("first_launch").commit();
		War war = startWar();
		assertEquals("Single Player", ((Button) war.findViewById(R.id.single_player)).getText().toString());
		for (int id : new int[] {R.id.multi_player, R.id.statistics, R.id.settings, R.id.premium, R.id.exit}) {
			assertEquals(View.VISIBLE, war.findViewById(id).getVisibility());
		}
		assertEquals(BillingService.class, classOf(shadowOf(war).getNextStartedService()));
		// Waits up to 100 × 50 ms for the restore thread to post to the main looper; the loop
		// stops as soon as the looper has work.
		for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(50);
		}
		idle();
		assertEquals("premium", BillingHelper.latestPurchase.productId);
		// The purchase is recorded, but premium stays off and first_launch is written false.
		assertFalse(prefs.getBoolean("premium", false));
		assertFalse(prefs.getBoolean("first_launch", true));

		BillingHelper.latestPurchase = null;
		War second = startWar();
		// The second start sees first_launch false and starts no service.
		assertNull(shadowOf(second).getNextStartedService());
	}

	@Test
	public void singlePlayerOffersResumeOnlyWithASavedGame() {
		War war = startWar();
		war.findViewById(R.id.single_player).performClick();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Without a saved game the negative button, Resume, is hidden.
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		// The neutral button sets half_cards and starts the engine for a result without load_save.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(prefs.getBoolean("half_cards", false));
		Intent started = shadowOf(war).getNextStartedActivityForResult().intent;
		assertEquals(WarEngine.class, classOf(started));
		assertFalse(started.getBooleanExtra("load_save", false));

		prefs.edit().putBoolean("save", true).commit();
		war.findViewById(R.id.single_player).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Resume", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(shadowOf(war).getNextStartedActivityForResult().intent.getBooleanExtra("load_save", false));
	}

	@Test
	public void buttonsStartTheirScreensAndExitFinishes() {
		War war = startWar();
		// Enabled after start, so the multiplayer button opens the connector at once instead of
		// asking for Bluetooth.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		assertEquals(MultiplayerConnector.class, clickAndGetStarted(war, R.id.multi_player));
		assertEquals(Statistics.class, clickAndGetStarted(war, R.id.statistics));
		assertEquals(Settings.class, clickAndGetStarted(war, R.id.settings));
		assertEquals(Premium.class, clickAndGetStarted(war, R.id.premium));
		war.findViewById(R.id.exit).performClick();
		assertTrue(war.isFinishing());
	}

	@Test
	public void statisticsShowOnlyTheNoticeWithoutPremiumAndTheFiguresWithIt() {
		prefs.edit().putFloat(Statistics.KEY_GAMES_WON, 2).putFloat(Statistics.KEY_GAMES_WON_TOTAL, 3).commit();
		Statistics locked = Robolectric.buildActivity(Statistics.class).setup().get();
		assertEquals(View.VISIBLE, locked.findViewById(R.id.stat_prem_required).getVisibility());
		// Without premium the figures stay empty even with stored values.
		assertEquals("", ((TextView) locked.findViewById(R.id.games_won)).getText().toString());

		prefs.edit().putBoolean("premium", true).commit();
		Statistics stats = Robolectric.buildActivity(Statistics.class).setup().get();
		assertEquals(View.GONE, stats.findViewById(R.id.stat_prem_required).getVisibility());
		// 2 / 3 shows as 66.66, not 66.67: the percentage is cut at two decimals; with no battles
		// stored it shows 0.0 rather than failing on zero.
		assertEquals(" 2 / 3 (66.66)%", ((TextView) stats.findViewById(R.id.games_won)).getText().toString());
		assertEquals(" 0 / 0 (0.0)%", ((TextView) stats.findViewById(R.id.battles_won)).getText().toString());
	}

	@Test
	public void germanChosenInSettingsRelabelsTheTitleButtonsOnResume() {
		// War is set up before the language changes, so only the pause and resume can relabel its
		// buttons.
		ActivityController<War> controller = Robolectric.buildActivity(War.class).setup();
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		((ListPreference) settings.findPreference("language")).setValue("german");
		controller.pause().resume();
		War war = controller.get();
		assertEquals("Einzelspieler", ((Button) war.findViewById(R.id.single_player)).getText().toString());
		assertEquals("Beenden", ((Button) war.findViewById(R.id.exit)).getText().toString());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theBackColourChosenInSettingsIsTheBackWarViewDraws() {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		((ListPreference) settings.findPreference("back_color")).setValue("red");
		// A plain activity is the context for a WarView outside any game.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		WarView view = new WarView(activity);
		view.setViewType(WarView.OPPONENT);
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// The opponent's deck lies at the top left corner, ten density-scaled pixels in.
		assertEquals(Color.rgb(220, 30, 30), bitmap.getPixel(view.getDeckX() + 20, view.getDeckY() + 20));
	}

	@Test
	public void premiumPurchaseAndRestoreGoThroughTheStandInAndLeavePremiumFalse() {
		Premium premium = Robolectric.buildActivity(Premium.class).setup().get();
		assertEquals(View.GONE, premium.findViewById(R.id.purchase_registered).getVisibility());
		premium.findViewById(R.id.premium_button_purchase).performClick();
		idle();
		assertEquals("premium", BillingHelper.latestPurchase.productId);
		// Both purchase and restore are recorded as not purchased, and premium remains false.
		assertFalse(BillingHelper.latestPurchase.isPurchased());
		BillingHelper.latestPurchase = null;
		premium.findViewById(R.id.premium_button_purchased).performClick();
		idle();
		assertFalse(BillingHelper.latestPurchase.isPurchased());
		assertFalse(prefs.getBoolean("premium", false));

		prefs.edit().putBoolean("premium", true).commit();
		Premium bought = Robolectric.buildActivity(Premium.class).setup().get();
		// With premium on, the registered notice shows and all three purchase controls are gone.
		assertEquals(View.VISIBLE, bought.findViewById(R.id.purchase_registered).getVisibility());
		for (int id : new int[] {R.id.premium_button_purchase, R.id.premium_button_purchased, R.id.premium_already_purchased}) {
			assertEquals(View.GONE, bought.findViewById(id).getVisibility());
		}
	}

	@Test
	public void debugMenuWritesThePremiumFlag() {
		// App.debug is static; the finally puts it back so no other test gets the debug menu. Item
		// 1 sets premium and item 2 clears it.
		App.debug = true;
		try {
			War war = startWar();
			shadowOf(war).clickMenuItem(1);
			assertTrue(prefs.getBoolean("premium", false));
			shadowOf(war).clickMenuItem(2);
			assertFalse(prefs.getBoolean("premium", true));
		} finally {
			App.debug = false;
		}
	}
}
