/*
 * Exercises the multiplayer screens and the Bluetooth game under Robolectric, with the test acting
 * as the other phone. A connection comes either from accept(), which makes a peer connect to the
 * service's listening server socket, or from a tap on a paired row, after which connected() picks
 * up the service's reading thread and its socket. feed() writes into that socket's input feeder
 * and waits for the app to handle the bytes, while expect() and read() take what the app wrote
 * from the output sink in order. Because sock and reader are set only by connected(), a connection
 * must come before any feed or expect. Every helper that waits goes through until(), which idles
 * the main looper between checks for up to ten seconds.
 */
package com.evlador.War;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Multiplayer over Bluetooth under Robolectric's shadows. The test plays the other phone: it
 * feeds the bytes the app reads and checks the bytes the app writes on the connected socket.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the legacy canvas fails on WarView's boxes
public class MultiplayerTest {
	/**
	 * Two distinct hardware addresses, so a test can tell from connectedDevice which of two peers
	 * the service ended up connected to.
	 */
	private static final String PEER = "00:11:22:33:44:55", OTHER = "66:77:88:99:AA:BB";
	private App app;
	private BluetoothAdapter bt;
	private SharedPreferences prefs;
	/**
	 * Set by connected() from the service's current reading thread; null until the first
	 * connection, so feed, expect and read need one first.
	 */
	private BluetoothSocket sock;
	private Thread reader;
	/**
	 * Every controller start() builds is kept here so tearDown can destroy it, whatever the test's
	 * outcome.
	 */
	private final List<ActivityController<?>> started = new ArrayList<>();

	/**
	 * The check until() polls; it may throw so that a check can read private fields by reflection.
	 */
	interface Cond { boolean ok() throws Exception; }

	@Before
	public void setUp() {
		// Gives every media source a 50 ms length and no preparation delay, so the players the
		// game creates can be prepared under the shadow.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(50, 0));
		app = (App) RuntimeEnvironment.getApplication();
		bt = BluetoothAdapter.getDefaultAdapter();
		shadowOf(bt).setEnabled(true);
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// The first-start path of War is kept out of these tests.
		prefs.edit().putBoolean("first_launch", false).commit();
	}

	@After
	public void tearDown() {
		// Destroying each activity and stopping the service ends the threads a test opened, so
		// none reads or writes during the next test.
		for (ActivityController<?> c : started) c.destroy();
		if (app.warBluetoothService != null) app.warBluetoothService.stop();
	}

	@Test
	public void multiplayerButtonAsksToEnableBluetoothThenOpensConnector() {
		// With Bluetooth off, the button has to ask the system to enable it first.
		shadowOf(bt).setEnabled(false);
		War war = start(War.class, null);
		war.findViewById(R.id.multi_player).performClick();
		ShadowActivity.IntentForResult ask = shadowOf(war).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
		// Answering the enable request with RESULT_OK is what leads War on to the connector.
		shadowOf(war).receiveResult(ask.intent, Activity.RESULT_OK, null);
		assertEquals(MultiplayerConnector.class.getName(),
				shadowOf(war).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void multiplayerButtonWithoutBluetoothHardwareOnlyTellsSo() {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		War war = start(War.class, null);
		war.findViewById(R.id.multi_player).performClick();
		assertEquals("Bluetooth is not available on this device.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(war).getNextStartedActivity());
	}

	@Test
	public void connectorWithoutPairedDevicesShowsRowThatTapIgnores() throws Exception {
		MultiplayerConnector c = start(MultiplayerConnector.class, null);
		ListView paired = c.findViewById(R.id.paired_devices);
		// With no bonded devices the list still holds one row, the notice text; tapping it must
		// start no connect thread and leave the service listening.
		assertEquals(1, paired.getCount());
		assertEquals("No devices found!", tapRow(paired));
		assertNull(get(app.warBluetoothService, "mConnectThread"));
		assertEquals(WarBluetoothService.STATE_LISTEN, get(app.warBluetoothService, "mState"));
	}

	@Test
	public void scanListsFoundDevicesAndHidesSpinnerWhenDiscoveryEnds() {
		MultiplayerConnector c = start(MultiplayerConnector.class, null);
		View spinner = c.findViewById(R.id.scanning);
		c.findViewById(R.id.scan).performClick();
		assertEquals(View.VISIBLE, spinner.getVisibility());
		assertTrue(bt.isDiscovering());
		c.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device("Peer", PEER)));
		// Both broadcasts are only delivered once the main looper is idled.
		c.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		idle();
		ListView scanned = c.findViewById(R.id.scanned_devices);
		assertEquals(1, scanned.getCount());
		assertEquals("Peer\n" + PEER, scanned.getItemAtPosition(0));
		assertEquals(View.GONE, spinner.getVisibility());
	}

	@Test
	public void discoverableAsksTheSystem() {
		MultiplayerConnector c = start(MultiplayerConnector.class, null);
		c.findViewById(R.id.discoverable).performClick();
		Intent ask = shadowOf(c).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, ask.getAction());
		// The discoverable request asks for 180 seconds.
		assertEquals(180, ask.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
	}

	@Test
	public void hostWithoutPremiumOnBothClearsRulesAndStartsGameAsServer() throws Exception {
		// All three rules are set first, so the test can see that the host clears them when the
		// guest lacks premium.
		prefs.edit().putBoolean("premium", true).putBoolean("auto_war_multi", true)
				.putBoolean("three_faces_multi", true).putBoolean("instant_war_multi", true).commit();
		MultiplayerConnector c = start(MultiplayerConnector.class, null);
		accept(device("Guest", PEER));
		feed(88, 2);                     // the client has no premium
		expect(86);                      // BT_START
		// The host starts the game with ROLE false, that is as the server.
		assertGameStarted(c, false);
		for (String rule : new String[] {"auto_war_multi", "three_faces_multi", "instant_war_multi"})
			assertFalse(rule, prefs.getBoolean(rule, true));
	}

	@Test
	public void hostWithPremiumOnBothChoosesRulesAndBackListensAgain() throws Exception {
		prefs.edit().putBoolean("premium", true).commit();
		MultiplayerConnector c = start(MultiplayerConnector.class, null);
		accept(device("Guest", PEER));
		feed(88, 1);
		expect(87);                      // BT_CHOOSING
		// Backing out of the rule screen drops the guest and listens again, so a second phone can
		// connect and becomes connectedDevice.
		choose(c, false);                // back: listens again, another phone connects
		accept(device("Other", OTHER));
		assertEquals(OTHER, app.warBluetoothService.connectedDevice.getAddress());
		feed(88, 1);
		expect(87);
		choose(c, true);                 // submit
		expect(86);
		assertGameStarted(c, false);
	}

	@Test
	public void clientTapOnHostConnectsSendsPremiumAndStartsOnBtStart() throws Exception {
		prefs.edit().putBoolean("premium", true).commit();
		// The bonded device is what fills the paired list with the row the test taps.
		shadowOf(bt).setBondedDevices(Collections.singleton(device("Host", PEER)));
		MultiplayerConnector c = start(MultiplayerConnector.class, null);
		assertEquals("Host\n" + PEER, tapRow(c.findViewById(R.id.paired_devices)));
		connected();
		assertEquals(PEER, app.warBluetoothService.connectedDevice.getAddress());
		// The second byte 1 is the client's premium flag, as the host tests send it.
		expect(88, 1);                   // BT_PREMIUM, ENABLED
		feed(87);                        // the host is choosing
		// While the host chooses, the connecting dialog shows the connected message; BT_START then
		// dismisses it and starts the game as client.
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(c.getString(R.string.multi_conn_connected), shadowOf(dialog).getMessage());
		feed(86);
		assertFalse(dialog.isShowing());
		assertGameStarted(c, true);
	}

	@Test
	public void failedConnectToastsAndKeepsListening() throws Exception {
		BluetoothDevice host = device("Host", PEER);
		shadowOf(bt).setBondedDevices(Collections.singleton(host));
		host.createRfcommSocketToServiceRecord(UUID.randomUUID()).close(); // the shared socket: connect fails
		MultiplayerConnector c = start(MultiplayerConnector.class, null);
		tapRow(c.findViewById(R.id.paired_devices));
		// The connect runs on a background thread, so the toast only appears after some polling.
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(c.getString(R.string.multi_conn_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// After the failed connect the service still accepts, so a guest can connect.
		accept(device("Guest", OTHER));
		assertEquals(OTHER, app.warBluetoothService.connectedDevice.getAddress());
	}

	@Test
	public void gameAsServerPlaysBattleAndWarToBtEndAndStatistics() throws Exception {
		prefs.edit().putBoolean("premium", true).putBoolean("three_faces_multi", true).commit();
		WarEngineMulti game = game(false);
		// Traced: 13 beats 5 (server 7 cards, client 5); the nines tie and each side lays four
		// more; the first of them, queen against four, decides, and the server takes all ten: 2 +
		// 10 = 12.
		int[] server = {13, 9, 12, 6, 7, 8}, client = {5, 9, 4, 10, 11, 2};
		game.playerDeck = hand(game, server);
		game.opponentDeck = hand(game, client);
		// The server opens with its request carrying the rules; the test answers with the client's
		// reply.
		expect(7, 1, 2, 1);              // BT_INITIALIZE with the rules: threes beat faces
		feed(7, 0, 0, 0);
		Thread init = (Thread) get(game, "initializeThread");
		until(() -> !init.isAlive());
		// The output is read in four-byte chunks: each must be either a repeat of the server's
		// request or its answer, and the answer must appear exactly once.
		byte[] replies = read(shadowOf(sock).getOutputStreamSink().available());
		int acks = 0;                    // the server's answer, among repeats of its request
		for (int i = 0; i < replies.length; i += 4)
			if (Arrays.equals(Arrays.copyOfRange(replies, i, i + 4), bytes(7, 0, 0, 0))) acks++;
			else assertArrayEquals(bytes(7, 1, 2, 1), Arrays.copyOfRange(replies, i, i + 4));
		assertEquals(1, acks);
		// Moving the main looper's clock on by 500 ms lets the server's delayed sending of the
		// hands run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		ByteArrayOutputStream hands = new ByteArrayOutputStream();
		hands.write(5);
		for (int n : server) hands.write(new byte[] {3, (byte) n, Card.HEARTS});
		for (int n : client) hands.write(new byte[] {4, (byte) n, Card.HEARTS});
		hands.write(6);
		// Expected hands: a leading 5, one three-byte record per card (owner tag 3 for the
		// server's cards, 4 for the client's, then number and suit), and a closing 6; only that
		// many leading bytes of the 158 read are compared.
		assertArrayEquals(hands.toByteArray(), Arrays.copyOf(read(158), hands.size()));
		// The client's 6 closes the server's waiting dialog.
		feed(6);                         // hands received
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// Each tap waits until the game enables the player's view again.
		tap(game); expect(9, 3);         // the server deals first
		feed(9, 3);
		assertEquals(13, game.playerCard.getNumber());
		assertEquals(5, game.opponentCard.getNumber());
		tap(game); expect(11);           // the server evaluates first, the client acknowledges
		feed(12);
		assertEquals(7, game.playerDeck.getLength());
		assertEquals(5, game.opponentDeck.getLength());

		feed(9, 3);                      // the client deals first
		tap(game); expect(9, 3);
		feed(11);                        // the client evaluates first: nine against nine, war
		tap(game); expect(12);
		assertEquals(2, game.playerDeck.getLength());
		assertEquals(0, game.opponentDeck.getLength());
		tap(game); expect(11);           // queen against four
		feed(12);
		assertEquals(12, game.playerDeck.getLength());

		// The server sees the client has no cards left and sends the end message itself.
		tap(game); expect(61, 0);        // the client is out of cards: BT_END, victory
		feed(61, 1);                     // its answer ends nothing twice
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.contains("Battles Won: 2 of 2\nWars Won: 1 of 1"));
		// Multiplayer figures are kept as floats, hence the one decimal in each shown value.
		Statistics stats = start(Statistics.class, null);
		assertEquals(" 1.0 / 1.0 (100.0)%", text(stats, R.id.mp_games_won));
		assertEquals(" 2.0 / 2.0 (100.0)%", text(stats, R.id.mp_battles_won));
		assertEquals(" 1.0 / 1.0 (100.0)%", text(stats, R.id.mp_wars_won));
	}

	@Test
	public void pausedGameStillTakesTheOpponentsWarAndEnd() throws Exception {
		// The client side: the test plays the server and sends the hands.
		WarEngineMulti game = game(true);
		ByteArrayOutputStream hands = new ByteArrayOutputStream();
		hands.write(5);
		// Five nines per side, so the second battle is a war.
		for (int owner = 3; owner <= 4; owner++)
			for (int i = 0; i < 5; i++) hands.write(new byte[] {(byte) owner, 9, Card.HEARTS});
		hands.write(6);
		feed(hands.toByteArray());
		expect(6);
		feed(9, 3);
		tap(game); expect(9, 3);
		tap(game); expect(11);
		// The last started controller is the game's; pausing it releases its sounds before the
		// opponent's messages arrive.
		started.get(started.size() - 1).pause();
		shadowOf((MediaPlayer) get(game, "victorySong")) // as a device: no use after release
				.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		// Traced: the client had five nines, laid one and put four into the war, 5 − 1 − 4 = 0.
		feed(12);                        // nine against nine: war, with the sounds released
		assertEquals(0, game.playerDeck.getLength());
		feed(61, 1);
		// The end dialog must still show although the game is paused.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void lostConnectionEndsTheGame() throws Exception {
		WarEngineMulti game = game(true);
		// Closing the feeder ends the reading thread's stream, as a lost connection does.
		shadowOf(sock).getInputStreamFeeder().close();
		until(game::isFinishing);
		assertEquals(WarBluetoothService.STATE_NONE, get(app.warBluetoothService, "mState"));
	}

	// Helpers

	private <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup() takes the activity through create, start and resume; idling then runs what those
		// steps posted.
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		started.add(c);
		idle();
		return c.get();
	}

	/**
	 * A fresh service is created and started, and a peer connects, before the game activity
	 * starts, so the game finds an open connection.
	 */
	private WarEngineMulti game(boolean client) throws Exception {
		app.warBluetoothService = new WarBluetoothService(app);
		app.warBluetoothService.start();
		accept(device("Rival", PEER));
		// ROLE true starts the game as the client, false as the server.
		WarEngineMulti game = start(WarEngineMulti.class,
				new Intent(app, WarEngineMulti.class).putExtra(WarEngineMulti.ROLE, client));
		for (int id : new int[] {R.id.player, R.id.opponent}) { // as the screen would: places the decks
			View v = game.findViewById(id);
			v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
		}
		return game;
	}

	private void assertGameStarted(MultiplayerConnector c, boolean client) {
		Intent game = shadowOf(c).getNextStartedActivity();
		assertEquals(WarEngineMulti.class.getName(), game.getComponent().getClassName());
		// The default is the opposite of the expected role, so a missing extra fails the check.
		assertEquals(client, game.getBooleanExtra(WarEngineMulti.ROLE, !client));
	}

	/** Opens the MultiplayerPreferences the connector asked for, submits or backs out, returns. */
	private void choose(MultiplayerConnector c, boolean submit) {
		// The connector opened the rule screen for a result; that result is handed back below with
		// the code the rule screen set.
		ShadowActivity.IntentForResult asked = shadowOf(c).getNextStartedActivityForResult();
		assertEquals(MultiplayerPreferences.class.getName(), asked.intent.getComponent().getClassName());
		MultiplayerPreferences p = start(MultiplayerPreferences.class, asked.intent);
		if (submit) p.findViewById(R.id.multi_pref_submit).performClick();
		else p.onBackPressed();
		assertTrue(p.isFinishing());
		shadowOf(c).receiveResult(asked.intent, shadowOf(p).getResultCode(), null);
		idle();
	}

	private String tapRow(ListView list) {
		// The row view is built from the adapter directly and is taken to be a TextView for its
		// text.
		View row = list.getAdapter().getView(0, null, list);
		list.performItemClick(row, 0, 0);
		idle();
		return ((TextView) row).getText().toString();
	}

	private void tap(WarEngineMulti game) throws Exception {
		// managedDisabled is read by reflection; taps made while it is set would be lost.
		until(() -> !(Boolean) get(game, "managedDisabled"));
		game.findViewById(R.id.player).performClick();
		idle();
	}

	private static Deck hand(WarEngineMulti game, int... numbers) {
		ArrayList<Card> cards = new ArrayList<>();
		for (int n : numbers) cards.add(new Card(n, Card.HEARTS, game.getResources(), 480, 1f));
		return new Deck(cards);
	}

	private BluetoothDevice device(String name, String address) {
		// getRemoteDevice gives a device for the address; the shadow name shows up in the lists.
		BluetoothDevice d = bt.getRemoteDevice(address);
		shadowOf(d).setName(name);
		return d;
	}

	/** A peer connects to the server socket the service listens on. */
	private void accept(BluetoothDevice peer) throws Exception {
		// mAcceptThread's server socket is the one the shadow lets a device connect to.
		Object listener = get(app.warBluetoothService, "mAcceptThread");
		shadowOf((BluetoothServerSocket) get(listener, "mmServerSocket")).deviceConnected(peer);
		connected();
	}

	private void connected() throws Exception {
		// Waiting for a reading thread other than the previous one keeps a reconnection from
		// returning the old thread and socket.
		Thread old = reader;
		until(() -> get(app.warBluetoothService, "mConnectedThread") != null
				&& get(app.warBluetoothService, "mConnectedThread") != old);
		reader = (Thread) get(app.warBluetoothService, "mConnectedThread");
		sock = (BluetoothSocket) get(reader, "mmSocket");
	}

	/** Sends bytes to the app and waits until its reading thread has passed them on and they are handled. */
	private void feed(int... b) throws Exception {
		feed(bytes(b));
	}

	private void feed(byte[] b) throws Exception {
		shadowOf(sock).getInputStreamFeeder().write(b);
		shadowOf(sock).getInputStreamFeeder().flush();
		InputStream in = sock.getInputStream();
		// The stream being drained and the reading thread being in a timed wait are taken together
		// as the sign that the bytes were handled; until() idles the main looper meanwhile so
		// posted messages run.
		until(() -> in.available() == 0 && reader.getState() == Thread.State.TIMED_WAITING);
	}

	private void expect(int... b) throws Exception {
		// Exactly b.length bytes are consumed, so the next expect starts right after them.
		assertArrayEquals(bytes(b), read(b.length));
	}

	private byte[] read(int n) throws Exception {
		InputStream out = shadowOf(sock).getOutputStreamSink();
		byte[] got = new byte[n];
		for (int i = 0; i < n; i++) {
			// Waiting on available() keeps the test thread from blocking in read().
			until(() -> out.available() > 0);
			got[i] = (byte) out.read();
		}
		return got;
	}

	private void until(Cond c) throws Exception {
		// The check runs before the deadline assertion, so a condition that turns true at the
		// deadline still passes; each round sleeps 5 ms.
		for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(5)) {
			idle();
			if (c.ok()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static byte[] bytes(int... b) {
		byte[] out = new byte[b.length];
		// Values above 127 wrap to negative bytes.
		for (int i = 0; i < b.length; i++) out[i] = (byte) b[i];
		return out;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static Object get(Object o, String name) throws Exception {
		// getDeclaredField sees only fields declared on the object's own class, not inherited
		// ones.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
