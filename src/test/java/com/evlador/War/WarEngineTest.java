/*
 * Plays single-player games the way a user starts them: start() opens War, clicks the single
 * player button and one dialog button, then starts WarEngine with the intent War asked for,
 * keeping war and intent so a result can be handed back later. The overload replaces both dealt
 * decks with fixed hands, so each test can trace its battles card by card. tap() clicks the
 * player's view and idles the main looper; each battle takes one tap to lay the cards and one to
 * decide. Results are checked through the engine's counters and the statistics stored in the
 * default preferences.
 */
package com.evlador.War;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Single-player games started from War's dialog and played by taps on the player's view.
 * NATIVE graphics, because WarView lays out its positions in its first onDraw.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WarEngineTest {
	private War war;
	private Intent intent;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		// A 50 ms length with no preparation delay lets the game's media players prepare under the
		// shadow.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(50, 0));
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens War, picks a button of its single player dialog and starts the WarEngine it asks for. */
	private WarEngine start(int button) {
		war = Robolectric.buildActivity(War.class).setup().get();
		war.findViewById(R.id.single_player).performClick();
		// POSITIVE starts a normal game, NEUTRAL a quick one and NEGATIVE resumes a saved game.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
		intent = shadowOf(war).getNextStartedActivityForResult().intent;
		WarEngine engine = Robolectric.buildActivity(WarEngine.class, intent).setup().get();
		idle();
		// The system draws the views before the first tap can reach them
		for (int id : new int[] {R.id.player, R.id.opponent}) {
			View v = engine.findViewById(id);
			v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
		}
		return engine;
	}

	private WarEngine start(int button, int[] player, int[] opponent) {
		WarEngine engine = start(button);
		// The decks are replaced after setup, so the dealt cards take no part.
		engine.playerDeck = hand(engine, player);
		engine.opponentDeck = hand(engine, opponent);
		return engine;
	}

	private static Deck hand(WarEngine engine, int... numbers) {
		ArrayList<Card> cards = new ArrayList<Card>();
		for (int n : numbers)
			cards.add(new Card(n, cards.size() % 4, engine.getResources(), 320, 1f));
		return new Deck(cards);
	}

	private static void tap(WarEngine engine, int times) {
		for (int i = 0; i < times; i++) {
			engine.findViewById(R.id.player).performClick();
			idle();
		}
	}

	private float stat(String key) {
		// -1 tells a key never written apart from a stored zero.
		return prefs.getFloat(key, -1);
	}

	private static String title(AlertDialog dialog) {
		return shadowOf(dialog).getTitle().toString();
	}

	@Test
	public void normalGameIsWonByTapsAndOffersTheRateBoxOnce() {
		WarEngine engine = start(AlertDialog.BUTTON_POSITIVE, new int[] {13, 9}, new int[] {5, 3});
		// Four taps play 13 against 5 and 9 against 3; the opponent is then empty, but only the
		// fifth tap ends the game.
		tap(engine, 4);
		assertFalse(engine.end);
		assertEquals(0, engine.opponentDeck.getLength());
		tap(engine, 1);

		AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(engine.getString(R.string.victory_title), title(result));
		assertTrue(shadowOf(result).getMessage().toString().contains("Battles Won: 2 of 2"));
		assertEquals(1f, stat(Statistics.KEY_GAMES_WON), 0);
		assertEquals(1f, stat(Statistics.KEY_GAMES_WON_TOTAL), 0);
		assertEquals(2f, stat(Statistics.KEY_BATTLES_WON), 0);
		assertEquals(2f, stat(Statistics.KEY_BATTLES_WON_TOTAL), 0);
		assertEquals(0f, stat(Statistics.KEY_WARS_WON_TOTAL), 0);
		assertEquals(0f, stat(Statistics.KEY_DOUBLE_WARS_WON_TOTAL), 0);
		// One game of two battles: average, most and least are all 2, and no quick-game key is
		// written.
		assertEquals(2f, stat(Statistics.KEY_AVG_BATTLES), 0);
		assertEquals(2f, stat(Statistics.KEY_MOST_BATTLES), 0);
		assertEquals(2f, stat(Statistics.KEY_LEAST_BATTLES), 0);
		assertFalse(prefs.contains(Statistics.KEY_GAMES_WON_TOTAL_QUICK));
		assertFalse(prefs.getBoolean("save", true));

		result.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(engine.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(engine).getResultCode());

		// The first RESULT_OK makes War show the rate box; the second shows no new dialog.
		shadowOf(war).receiveResult(intent, Activity.RESULT_OK, null);
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(war.getString(R.string.rate_title), title(rate));
		shadowOf(war).receiveResult(intent, Activity.RESULT_OK, null);
		assertSame(rate, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void quickGameDealsHalfTheCardsAndKeepsItsOwnFigures() {
		WarEngine engine = start(AlertDialog.BUTTON_NEUTRAL);
		// The quick game deals 13 cards per side.
		assertEquals(13, engine.playerDeck.getLength());
		assertEquals(13, engine.opponentDeck.getLength());

		engine.playerDeck = hand(engine, 5);
		engine.opponentDeck = hand(engine, 9);
		// 5 loses to 9 in two taps; the third ends the game in defeat.
		tap(engine, 3);
		assertEquals(engine.getString(R.string.defeat_title), title(ShadowAlertDialog.getLatestAlertDialog()));
		assertEquals(1f, stat(Statistics.KEY_GAMES_WON_TOTAL_QUICK), 0);
		assertEquals(1f, stat(Statistics.KEY_BATTLES_WON_TOTAL_QUICK), 0);
		assertEquals(0f, stat(Statistics.KEY_WARS_WON_TOTAL_QUICK), 0);
		assertEquals(1f, stat(Statistics.KEY_AVG_BATTLES_QUICK), 0);
		assertEquals(1f, stat(Statistics.KEY_LEAST_BATTLES_QUICK), 0);
		// A quick game writes only the quick keys.
		assertFalse(prefs.contains(Statistics.KEY_GAMES_WON_TOTAL));
		assertFalse(prefs.contains(Statistics.KEY_GAMES_WON));
		assertFalse(prefs.contains(Statistics.KEY_AVG_BATTLES));
		assertFalse(shadowOf(engine).getResultCode() == Activity.RESULT_OK);
	}

	@Test
	public void gameLeftThroughBackComesBackFromResume() {
		WarEngine engine = start(AlertDialog.BUTTON_POSITIVE, new int[] {13, 4, 8, 2}, new int[] {5, 9, 3, 11});
		// Traced: 13 beats 5 in two taps, the third lays 4 against 9, leaving cards on the table.
		tap(engine, 3);
		assertEquals(WarEngine.CARDS_PLACED, engine.status);
		// Cards on the table go back to the front of their owner's hand
		String player = engine.playerCard + engine.playerDeck.toString();
		String opponent = engine.opponentCard + engine.opponentDeck.toString();
		((WarView) engine.findViewById(R.id.player)).stopWatch.setPauseTime(90000);

		engine.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(engine.isFinishing());
		assertTrue(prefs.getBoolean("save", false));

		WarEngine resumed = start(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(intent.getBooleanExtra("load_save", false));
		assertEquals(player, resumed.playerDeck.toString());
		assertEquals(opponent, resumed.opponentDeck.toString());
		// After winning 5 the deck was 4, 8, 2, 13, 5; the 4 on the table goes back in front.
		assertEquals("4 of Spades\n8 of Diamonds\n2 of Hearts\n13 of Clubs\n5 of Clubs\n", player);
		assertEquals(1, resumed.battleCount);
		assertEquals(1, resumed.battleWonCount);
		assertEquals(1, ((WarView) resumed.findViewById(R.id.player)).stopWatch.getMinutes());
		// The unfinished battle is not counted: the resumed game has one battle and an empty
		// table, and two taps make it two.
		assertEquals(WarEngine.TABLE_EMPTY, resumed.status);
		tap(resumed, 2);
		assertEquals(2, resumed.battleCount);
	}

	@Test
	public void equalCardsStartAWarWonOnTheFirstWarCard() {
		// Traced: 7 ties 7; each lays four more, 6 − 1 − 4 = 1; 10 beats 6 on the first war card,
		// so the player takes ten: 1 + 10 = 11, and the war counts as a single battle.
		WarEngine engine = start(AlertDialog.BUTTON_POSITIVE, new int[] {7, 10, 2, 2, 2, 5}, new int[] {7, 6, 3, 3, 3, 4});
		tap(engine, 2);
		assertEquals(WarEngine.WAR, engine.status);
		assertEquals(1, engine.playerDeck.getLength());
		tap(engine, 1);
		assertEquals(WarEngine.TABLE_EMPTY, engine.status);
		assertEquals(11, engine.playerDeck.getLength());
		assertEquals(1, engine.opponentDeck.getLength());
		assertEquals(1, engine.warWonCount);
		assertEquals(1, engine.battleCount);
	}

	@Test
	public void tieOnTheFirstWarCardStartsADoubleWar() {
		// Traced: 7 ties 7, the first war cards 6 and 6 tie again, and 9 beats 4; each side put
		// nine cards down, so the player ends with 1 + 18 = 19 and the opponent with 1.
		WarEngine engine = start(AlertDialog.BUTTON_POSITIVE,
				new int[] {7, 6, 2, 2, 2, 9, 2, 2, 2, 5}, new int[] {7, 6, 3, 3, 3, 4, 3, 3, 3, 5});
		tap(engine, 3);
		assertEquals(WarEngine.CARDS_PLACED_DOUBLE_WAR, engine.status);
		tap(engine, 1);
		assertEquals(WarEngine.TABLE_EMPTY, engine.status);
		assertEquals(19, engine.playerDeck.getLength());
		assertEquals(1, engine.opponentDeck.getLength());
		assertEquals(1, engine.warCount);
		assertEquals(1, engine.doubleWarCount);
		assertEquals(1, engine.doubleWarWonCount);
	}

	@Test
	public void aTwoStartsAWarUnderAutoWar() {
		prefs.edit().putBoolean("auto_war", true).commit();
		// Under auto_war a 2 starts a war even against an ace, and no battle is counted.
		WarEngine engine = start(AlertDialog.BUTTON_POSITIVE, new int[] {14, 5, 5, 5, 5}, new int[] {2, 4, 4, 4, 4});
		tap(engine, 2);
		assertEquals(WarEngine.WAR, engine.status);
		assertEquals(0, engine.battleCount);
	}

	@Test
	public void aThreeBeatsAFaceUnderThreesBeatFaces() {
		prefs.edit().putBoolean("three_faces", true).commit();
		// 3 beats 13: the player has 1 − 1 + 2 = 2 and the opponent 1.
		WarEngine engine = start(AlertDialog.BUTTON_POSITIVE, new int[] {3}, new int[] {13, 5});
		tap(engine, 2);
		assertEquals(2, engine.playerDeck.getLength());
		assertEquals(1, engine.opponentDeck.getLength());
		assertEquals(1, engine.battleWonCount);
	}

	@Test
	public void theLosersCardLeavesTheGameUnderInstantWar() {
		prefs.edit().putBoolean("instant_war", true).commit();
		// 10 beats 5 but only the winner's card returns: 2 − 1 + 1 = 2, where a normal battle
		// would leave 3.
		WarEngine engine = start(AlertDialog.BUTTON_POSITIVE, new int[] {10, 4}, new int[] {5, 4});
		tap(engine, 2);
		assertEquals(2, engine.playerDeck.getLength());
		assertEquals(1, engine.opponentDeck.getLength());
	}

	@Test
	public void aWarNeitherSideCanLayIsADraw() {
		// 7 ties 7 with one card left per side, so no war can be laid and the game ends drawn; the
		// game counts in the total but not as won.
		WarEngine engine = start(AlertDialog.BUTTON_POSITIVE, new int[] {7, 5}, new int[] {7, 6});
		tap(engine, 2);
		assertTrue(engine.end);
		AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Draw!", title(result));
		assertEquals(1f, stat(Statistics.KEY_GAMES_WON_TOTAL), 0);
		assertEquals(0f, stat(Statistics.KEY_GAMES_WON), 0);
		// After the end a tap opens no new dialog.
		tap(engine, 1);
		assertSame(result, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void shuffleIsRefusedWithCardsOnTheTable() {
		WarEngine engine = start(AlertDialog.BUTTON_POSITIVE, new int[] {2, 3, 4, 5, 6, 7}, new int[] {9, 9, 9});
		// One tap lays 2 against 9, so cards are on the table when shuffle is chosen.
		tap(engine, 1);
		String hand = engine.playerDeck.toString();
		shadowOf(engine).clickMenuItem(WarEngine.SHUFFLE);
		assertEquals("Please clear the table first.", ShadowToast.getTextOfLatestToast());
		assertEquals(hand, engine.playerDeck.toString());
	}
}
