/*
 * Runs one two-device game of War over Bluetooth, with each device holding both decks and
 * mirroring every draw. The side started without the ROLE extra reads the rule settings, builds
 * and splits the deck, resends BT_INITIALIZE every second until the other side answers, then sends
 * both decks as bytes. The receiving side stores those decks with owners swapped, so its player
 * deck is the sender's opponent deck. A tap on the player view calls step(), which picks dealCard,
 * evalCards, evalWar, initDoubleWar or evalDoubleWar from status, while mHandler feeds the
 * opponent's bytes into the same methods through opponentReady. Taps are gated by disabled, which
 * a pacing thread copies into managedDisabled, and the game ends in endDialog, which sends BT_END
 * and adds this game's counts to saved preferences.
 */
package com.evlador.War;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.HashMap;

/**
 * State is touched from the UI thread (taps, handler messages, posted runnables) and from two
 * background threads; the flags those threads share, end, initialized, disabled and
 * managedDisabled, are volatile.
 */
public class WarEngineMulti extends Activity{
	private final String TAG = "WarEngine";
	
	//Bluetooth Stuff
	public static final String ROLE = "ROLE";
	/**
	 * True when the ROLE extra was true; false means this side builds the deck, picks the rules
	 * and drives initialization.
	 */
	private boolean client;
	public static final int SERVER = 1, CLIENT = 0;
	
	private App app;
	//Automatic war stuff
	private static final int AUTO_WAR = 1;
	
	//Command bytes
	public static final int BT_CARD = 0, BT_SHUFFLE_START = 1, BT_SHUFFLE_END = 2;
	/**
	 * Owner tags: the first byte of each card triple in a deck transfer, and the second byte of a
	 * BT_DEAL_CARD message.
	 */
	public static final int BT_CARD_OPPONENT = 4, BT_CARD_PLAYER = 3;
	/**
	 * These frame the deck transfer; BT_SEND_DECK_END is also sent alone as the receiver's reply
	 * once it has rebuilt its decks.
	 */
	public static final int BT_SEND_DECK_START = 5, BT_SEND_DECK_END = 6;
	/**
	 * BT_INITIALIZE carries three more bytes, the sender's autoWar, threesBeatFaces and instantWar
	 * values; BT_DEAL_CARD tells the other side that the sender has drawn its card.
	 */
	public static final int BT_INITIALIZE = 7, BT_READY = 8, BT_DEAL_CARD = 9;
	/**
	 * The evaluation handshake: the first side to tap in an evaluation stage sends BT_EVAL, the
	 * second answers with BT_EVAL_ACK, and both then evaluate the same cards.
	 */
	public static final int BT_EVAL = 11, BT_EVAL_ACK = 12;
	/**
	 * TERMINATE is compared with msg.what, not a read byte. LOCAL_SEND_DECK and LOCAL_FIX share
	 * that space, so they must stay different from WarBluetoothService.MESSAGE_READ, which marks
	 * bytes read from the opponent.
	 */
	public static final int BT_END = 61, TERMINATE = 60;
	//Local Messages
	private static final int LOCAL_SEND_DECK = 10, LOCAL_FIX = 62;
	
	//Menu items
	private static final int FINISH = 0, SHUFFLE = 1, MUTE_ON = 3, MUTE_OFF = 4;
	
	//Player objects
	private WarView player, opponent;
	/**
	 * Cards drawn in the current battle; they stay on the table through a war and are paid out
	 * together with the war cards.
	 */
	Card playerCard, opponentCard;
	/**
	 * Four cards per side for a war, reallocated each war; the nine-slot temp decks hold a double
	 * war: slot 0 the tied war card, 1 to 4 four new cards, 5 the battle card, 6 to 8 the other
	 * three war cards.
	 */
	Card[] playerWarCards, opponentWarCards, playerTempDeck = new Card[9],
			opponentTempDeck = new Card[9];
	/**
	 * Both decks exist on each device; the two devices draw from them in step with each other's
	 * messages, so their tables match.
	 */
	Deck playerDeck, opponentDeck;
	
	//Conditional variables
	private final int CARDS_PLACED = 0, TABLE_EMPTY = 1, WAR = 2, DOUBLE_WAR = 3, CARDS_PLACED_DOUBLE_WAR = 4;
	/**
	 * Stage that step() dispatches on; it starts at TABLE_EMPTY and returns there after each
	 * battle or war is paid out.
	 */
	private int status;
	
	
	//Screen Dimensions
	private int screenWidth;
	
	//statistics
	private int battleCount = 0, warCount = 0, warWonCount = 0, 
				battleWonCount = 0, doubleWarWonCount = 0, doubleWarCount = 0;
	/**
	 * Kinds passed to updateCount to choose which counters grow.
	 */
	private final int TYPE_BATTLE = 0, TYPE_WAR = 1, TYPE_DOUBLE_WAR = 2;
	
	//Endgame variables
	private static final int NONE = 0, VICTORY = 0, DEFEAT = 1, TIE = 2;
	
	//Synchronization variables
	private volatile boolean end = false;
	/**
	 * Set when a BT_INITIALIZE arrives, which stops the server's resend loop and lets sendCards
	 * write the deck; onDestroy also sets it so that loop exits.
	 */
	private volatile boolean initialized = false;
	/**
	 * playerReady means this side has tapped in the current stage, opponentReady that the other
	 * side's tap for it has arrived; both must be true before a stage advances.
	 */
	private boolean playerReady = false;
	private boolean opponentReady = false;
	/**
	 * Keeps dealCard from drawing the opponent's card twice in one round when it runs again for
	 * the local tap.
	 */
	private boolean opponentDealt = false;
	/**
	 * disabled is what game code sets; managedDisabled is the copy the tap listener reads, which
	 * the pacing thread lets go false only 200 ms after disabled does, while going true at once.
	 */
	private volatile boolean disabled = true, managedDisabled = true;
	/**
	 * True once the other side's BT_EVAL has arrived for this stage, so this side answers with
	 * BT_EVAL_ACK instead of sending its own BT_EVAL.
	 */
	private boolean doneEval = false;
	
	//Condition Variables
	private final int DISABLED = 1, ENABLED = 2;
	/**
	 * Rule switches; their values 1 and 2 go out as bytes in BT_INITIALIZE, and the receiver turns
	 * a rule on only when the byte equals ENABLED.
	 */
	private int autoWar = DISABLED;
	private int threesBeatFaces = DISABLED;
	private int instantWar = DISABLED;
	
	//Pacing Thread
	private Thread paceThread;
	
	//Sound Variables
	private AudioManager mAudioManager; 
	private SoundPool mSoundPool;     
	/**
	 * Maps DEAL_SOUND, SHUFFLE_SOUND and WAR_SOUND to the ids returned by SoundPool.load.
	 */
	private HashMap<Integer, Integer> mSoundPoolMap;
	private final int DEAL_SOUND = 1, SHUFFLE_SOUND = 2, WAR_SOUND = 3;
	private float streamVolume, displayDensity;
	/**
	 * Read from and written to the "mute" preference; when true, no pool sound and no end song is
	 * played.
	 */
	private boolean mute;
	private MediaPlayer defeatSong, victorySong;
	
	//Skipping related variables
	private boolean skipping = false;
	
	//Synchronization thread
	private Thread initializeThread;
	
	//Fixing tie
	private boolean fixingReadyTie = false;
	
	//Synchronization Dialog
	private ProgressDialog synchronizeDialog = null;

	/**
	 * Reads role and settings, wires both views and the Bluetooth handler, starts the background
	 * threads, and on the server builds and sends the decks; the client waits behind a progress
	 * dialog until the decks arrive.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Check to see what Role we are.
		Intent gameIntent = getIntent();
		// A missing extra gives false, so the activity then acts as the server.
		client = gameIntent.getBooleanExtra(ROLE, false);
		setContentView(R.layout.war_layout);
		
		//Get app object
		app = (App) getApplicationContext();
		
		//Get mute preference from saved preferences
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mute = sharedPrefs.getBoolean("mute", false);
		
		//Ad stuff
		boolean premium = sharedPrefs.getBoolean("premium", false);
		// The ad loads only when the premium preference is false.
		if(!premium) {
			AdView adView = (AdView) findViewById(R.id.war_ad);
			AdRequest request = new AdRequest();
			// Test-device entries are added only while app.adTesting is set.
			if(app.adTesting){
				request.addTestDevice(AdRequest.TEST_EMULATOR);
				request.addTestDevice("D39110A379F4DC755DCBF1BCEB1C0B50");
			}
			adView.loadAd(request);
		}
		
		// Only the server reads its rule preferences; the client takes them from the bytes of the
		// first BT_INITIALIZE it gets.
		if(!client){
			boolean auto_war = sharedPrefs.getBoolean("auto_war_multi", false);
			boolean three_beats_face = sharedPrefs.getBoolean("three_faces_multi", false);
			boolean instant_war = sharedPrefs.getBoolean("instant_war_multi", false);
			if(auto_war)
				autoWar = ENABLED;
			if(three_beats_face)
				threesBeatFaces = ENABLED;
			if(instant_war)
				instantWar = ENABLED;
		}
		
		player = (WarView) findViewById(R.id.player);
		player.setViewType(WarView.PLAYER);
		player.invalidate();
		player.multiplayer = true;
		// The opponent's name shown on the player view comes from the device the Bluetooth service
		// is connected to.
		player.opponentDevice = app.warBluetoothService.connectedDevice.getName();
		
		opponent = (WarView) findViewById(R.id.opponent);
		opponent.setViewType(WarView.OPPONENT);
		opponent.invalidate();
		
		// From here on, every byte read from the opponent arrives as a MESSAGE_READ on mHandler.
		app.warBluetoothService.setHandler(mHandler);
		
		initSounds();
		
		// The resend loop runs about once a second until initialized is true, which happens when
		// the client's reply arrives or onDestroy runs; an interrupt only cuts a sleep short and
		// is logged.
		if(!client){
			//Make server send a message to client in order to find out when to send cards.
			initializeThread = new Thread(){
				public void run(){
					while(!initialized){
						app.warBluetoothService.write(new byte[] {BT_INITIALIZE, (byte) autoWar, 
								(byte) threesBeatFaces, (byte) instantWar});
						Log.i(TAG, "Sending initialize request. Client: "+client);
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							Log.w(TAG, "Initialize Thread Interrupted.", e);
						}
					}
				}
			};
			initializeThread.start();
		}
		
		// While disabled is false the loop sleeps 200 ms and clears managedDisabled only if
		// disabled is still false, so no tap lands in the first 200 ms after play is enabled;
		// while disabled is true it sets managedDisabled at once and loops without sleeping.
		paceThread = new Thread(){
			public void run(){
				while(!end){
					if(!disabled){
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							Log.w(TAG, "PacingThread Woken Up!", e);
						}
						if(!disabled)
							managedDisabled = false;
					}else if(disabled){
						managedDisabled = true;
					}
				}
			}
		};
		
		paceThread.start();
		
		Display mDisplay = getWindowManager().getDefaultDisplay();
		// Screen width and density are passed to every Card and Deck built here and when decks
		// arrive by Bluetooth.
		screenWidth = mDisplay.getWidth();
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		displayDensity = metrics.density;
		
		if(!client){
			//Get option for decks or joker deck here
			boolean half_deck = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("multi_half_deck", false);
			Deck deck;
			
			// Half-deck mode shuffles a full deck, takes the first deck getPlayerDecks returns and
			// splits that one again, giving each side a part of it.
			if(half_deck){
				deck = new Deck(getResources(), screenWidth, displayDensity);
				deck.shuffle();
				
				Deck[] decks = deck.getPlayerDecks()[0].getPlayerDecks();
				playerDeck = decks[0];
				opponentDeck = decks[1];
			}else{
				deck = new Deck(getResources(), screenWidth, displayDensity);
				deck.shuffle();
				Deck[] decks = deck.getPlayerDecks();
				
				playerDeck = decks[0];
				opponentDeck = decks[1];
			}
			
			//Joker Cards here
			boolean hasJokers = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("jokers", false);
			// With jokers on, each side gets one card of number 15, which beats 14 in any plain
			// comparison, and both decks are reshuffled afterwards.
			if(hasJokers){
				playerDeck.addCard(new Card(15, "joker", 
						BitmapFactory.decodeResource(getResources(), R.drawable.joker), 
						screenWidth, displayDensity));
				opponentDeck.addCard(new Card(15, "joker",
						 BitmapFactory.decodeResource(getResources(), R.drawable.joker),
						 	screenWidth, displayDensity));
				playerDeck.shuffle();
				opponentDeck.shuffle();
			}
			
			//Send hand to client
			sendCards();
			
			// Card counts shown on the views; they are refreshed after each deal, payout and deck
			// transfer.
			player.numberOfCards = String.valueOf(playerDeck.getLength());
			opponent.numberOfCards = String.valueOf(opponentDeck.getLength());
		}else{
			// The client's decks start empty and are filled when BT_SEND_DECK_START is parsed in
			// mHandler.
			playerDeck = new Deck(); opponentDeck = new Deck();
		}
			
		// A tap counts only while managedDisabled is false. If both sides are already marked ready
		// but taps are blocked, the stage is stuck, so a LOCAL_FIX is posted 500 ms later to rerun
		// the evaluation for the current status.
		player.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(app.debug)
					Log.i(TAG, "Player Ready: "+playerReady+" -> "+(true));
					// The if above guards only the log call; this check always runs.
					if(managedDisabled == false){
						playerReady = true;
						player.playerReady = true;
						step();
					}else if(playerReady && opponentReady){
						mHandler.sendMessageDelayed(mHandler.obtainMessage(LOCAL_FIX), 500);
					}
				
			}
		});
		
		// The dialog is cancelable and stays up until the deck arrives and the handler dismisses
		// it.
		if(client){
			synchronizeDialog = ProgressDialog.show(WarEngineMulti.this, "Synchronizing", "Synchronizing with opponent! This could take up to 30 seconds.",
					true, true);
		}
		
		// Play starts at the deal stage.
		status = TABLE_EMPTY;
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	/**
	 * The menu is rebuilt each time it opens so the sound item matches mute: with sound on it
	 * shows the MUTE_OFF item, whose selection turns mute on.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		MenuItem shuffleBtn, muteOnBtn, muteOffBtn;
			shuffleBtn = menu.add(Menu.NONE, SHUFFLE, 1, R.string.shuffle);
				shuffleBtn.setIcon(R.drawable.ic_menu_chat_dashboard);
		if(app.debug)
			Log.i(TAG, "Mute status: "+mute);
		if(mute == false){
			muteOnBtn = menu.add(Menu.NONE, MUTE_OFF, 3, R.string.sound_off);
				muteOnBtn.setIcon(android.R.drawable.ic_lock_silent_mode);
		}
		else {
			muteOffBtn = menu.add(Menu.NONE, MUTE_ON, 3, R.string.sound_on);
				muteOffBtn.setIcon(android.R.drawable.ic_lock_silent_mode_off);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	//On Menu item selected
	public boolean onMenuItemSelected(int featureId, MenuItem item){
		
		// Mute choices are saved at once so onCreate of the next game reads the same value.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		
		switch(item.getItemId()){
		case MUTE_ON:
			if(app.debug)
				Log.i(TAG, "Received turn mute off.");
			mute = false;
			editor.putBoolean("mute", mute);
			editor.commit();
			break;
		case MUTE_OFF:
			if(app.debug)
				Log.i(TAG, "Received turn mute on.");
			mute = true;
			editor.putBoolean("mute", mute);
			editor.commit();
			break;
		// Shuffling goes through shuffleCards, which refuses unless the table is empty.
		case SHUFFLE:
			if(!skipping)
				if(!mute)
					playSound(SHUFFLE_SOUND);
			shuffleCards();
			break;
		default:
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onBackPressed() {
		// Back asks for confirmation; only the positive button finishes the activity.
		AlertDialog.Builder alert_box = new AlertDialog.Builder(this);
		
		alert_box.setMessage(R.string.exit_dialog_body);
		alert_box.setPositiveButton(R.string.exit_dialog_yes, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				WarEngineMulti.this.finish();
			}
		});
		alert_box.setNegativeButton(R.string.exit_dialog_no, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				return;
			}
		});
		
		alert_box.show();
	}

	//on resume, pause, invalidate, display
	public void onResume() {
		// onPause releases the pool and sets mSoundPool to null, so a resume after a pause
		// rebuilds the sounds, while the first resume after onCreate keeps the ones it made.
		super.onResume();
		//Resume timer
		player.stopWatch.resume();
		//Resume sound stuff, unless onCreate has just built it
		if(mSoundPool == null)
			initSounds();
		
	}
	/**
	 * Pausing stops the timer and frees all audio; the songs are stopped and released here, and
	 * initSounds on resume creates new ones.
	 */
	public void onPause() {
		super.onPause();
		
		//Pause timer
		player.stopWatch.pause();
		
		//Pause sound stuff
		mSoundPool.release();
		mSoundPool = null;
		defeatSong.stop(); defeatSong.release();
		victorySong.stop(); victorySong.release();

	}
	
	//Initialize and use SoundPool and SoundPoolMap
	public void initSounds(){
		// Set the hardware buttons to control the music
		mSoundPool = new SoundPool(16, AudioManager.STREAM_MUSIC, 0);
		// Each effect is loaded once and its pool id stored under its own sound constant, which
		// playSound looks up.
		mSoundPoolMap = new HashMap<Integer, Integer>();
		mAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		
		//Deal card
		mSoundPoolMap.put(DEAL_SOUND, mSoundPool.load(this, R.raw.deal_card, 1));
		//Shuffle Sound
		mSoundPoolMap.put(SHUFFLE_SOUND, mSoundPool.load(this, R.raw.shuffle, 1));
		//War Sound
		mSoundPoolMap.put(WAR_SOUND, mSoundPool.load(this, R.raw.drums, 1));
		
		
		// The two end songs are separate media players, started only by endDialog.
		defeatSong = MediaPlayer.create(this, R.raw.taps);
		victorySong = MediaPlayer.create(this, R.raw.army_song);
		
		// Lets the hardware volume keys adjust the music stream, the same stream the pool plays
		// on.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	/**
	 * This function is the main loop of the engine. 
	 */
	public void step() {
		//Change condition set first
		
		if(playerDeck.getLength() == 0 && status == TABLE_EMPTY){
			// Game over is checked only at the deal stage: an empty player deck means DEFEAT,
			// otherwise an empty opponent deck means VICTORY.
			Log.i(TAG, "End Called. Player Victorious.");
			player.triggerDefeat();
			opponent.triggerDefeat();
			endDialog(DEFEAT);
		}else
		if(opponentDeck.getLength() == 0 && status == TABLE_EMPTY){
			Log.i(TAG, "End Called. Player Defeated.");
			player.triggerVictory();
			opponent.triggerVictory();
			endDialog(VICTORY);
		}else{
			// Each stage method either advances status or leaves it for the next tap or message.
			switch(status){
				case CARDS_PLACED://Stage 0
					if(app.debug)
						Log.i(TAG, "Cards Placed, evaluating...");
					evalCards();
					break;
				case TABLE_EMPTY://Stage 1(Start condition)
					if(app.debug)
						Log.i(TAG, "Table empty, dealing cards...");
					dealCard();
					break;
				case WAR://Stage 2
					evalWar();
					break;
				// initDoubleWar is also called straight from evalWar when a war ties.
				case DOUBLE_WAR://Stage 3
					initDoubleWar();
					break;
				case CARDS_PLACED_DOUBLE_WAR://Stage 4
					evalDoubleWar();
					break;
			}
		}
	}
	
	/**
	 * This function deals the cards and waits for the user to place them.
	 */
	private void dealCard() {
		//Deal player card
		if(app.debug)
			Log.i(TAG, "dealCard() playerReady: "+playerReady+" disabled: "+disabled);
		// The local card is drawn only for a tap taken while play was enabled; disabling
		// afterwards ignores more taps until both cards are out. If the opponent's BT_DEAL_CARD
		// came first, this call draws the local card and advances the stage at once.
		if(playerReady && !disabled){
			if(app.debug)
				Log.i(TAG, "Dealing player card.");
			if(!skipping)
				if(!mute)
					playSound(DEAL_SOUND);
			//Set the variable
			playerCard = playerDeck.getCard();
			//Deal a card
			player.dealCard(playerCard);
			player.numberOfCards = String.valueOf(playerDeck.getLength());
			
			
			//send bluetooth distribution
			app.warBluetoothService.write(new byte[] {BT_DEAL_CARD, BT_CARD_PLAYER});
			
			disabled = true;
		}
		
		// When the local tap calls this again after the opponent's card was drawn, opponentDealt
		// stops the opponent deck from losing a second card.
		if(opponentReady && !opponentDealt){
			if(app.debug)
				Log.i(TAG, "Dealing opponent card.");
			//Get card
			opponentCard = opponentDeck.getCard();
			
			//Set card count (also handled by eval)
			opponent.numberOfCards = String.valueOf(opponentDeck.getLength());
			
			//Set opponent's card to dealt
			opponent.dealCard(opponentCard);
			opponentDealt = true;
		}
		
		// Both cards are down: move to evaluation, clear the round's flags and re-enable taps.
		if(playerReady && opponentReady){
			status = CARDS_PLACED;
			playerReady = false;
			player.playerReady = false;
			opponentReady = false;
			player.opponentReady = false;
			opponentDealt = false;
			disabled = false;
		}

		return;
	}

	/**
	 * Called for each tap and each BT_EVAL_ACK in this stage, and compares only when both sides
	 * are ready. Example: A taps first and sends BT_EVAL; B marks A ready and sets doneEval; B's
	 * tap then finds both ready, sends BT_EVAL_ACK and evaluates; A gets the ack, marks B ready
	 * and evaluates the same two cards.
	 */
	private void evalCards() {
		/*Evaluate cards has 3 endpoints:
		 * 1. Condition 1: game is over. aka a player has no cards left in their deck
		 * 2. Condition 2: war
		 * 3. Condition 3: single battle
		 */
		
		//When an evaluation (stage 0) is occurring, handle synchronization
		if(playerReady && !disabled && !doneEval){
			//tell server our evaluation isn't done.
			app.warBluetoothService.write(new byte[] {BT_EVAL});
			disabled = true;
		}
		
		if(playerReady && opponentReady){
			if(doneEval){
				//Send evalDone message.
				app.warBluetoothService.write(new byte[]{BT_EVAL_ACK});
			}
			int currentPlayerCard = playerCard.getNumber();
			int currentOpponentCard = opponentCard.getNumber();
			
			// Auto war: when either card is a 2 both plain comparisons are skipped, so unless a
			// three-beats-face override applies the battle becomes a war.
			boolean auto_war = false;
			boolean overridePlayer = false;
			boolean overrideOpponent = false;
			
			//Check if auto-war is enabled
			if(autoWar == ENABLED && (currentPlayerCard == 2 || currentOpponentCard == 2))
				auto_war = true;
			
			//Check if three Beats Face is enabled.
			if(threesBeatFaces == ENABLED){
				// A 3 beats any card above 10 except 14, so it also beats a joker of 15. Example:
				// player 3 against opponent 12 sets overridePlayer and the player wins; against 14
				// the plain comparison gives the opponent the battle.
				if((currentOpponentCard > 10) && (currentOpponentCard != 14) && 
						(currentPlayerCard == 3)){
					if(app.debug)
						Log.i(TAG, "Threes Beat Faces condition detected - Opponent Card: "+currentOpponentCard+" Player Card: "+currentPlayerCard);
					overridePlayer = true;
				}
				if((currentPlayerCard > 10) && (currentPlayerCard != 14) && 
						(currentOpponentCard == 3)){
					if(app.debug)
						Log.i(TAG, "Threes Beat Faces condition detected - Opponent Card: "+currentOpponentCard+" Player Card: "+currentPlayerCard);
					overrideOpponent = true;
				}
			}
			
			//Condition 3: if player wins (no war)
			if((currentPlayerCard > currentOpponentCard && auto_war != true && overrideOpponent != true) || overridePlayer == true){
				//init cards
				int xTovel, yTovel;
				//Vel the Cards
				xTovel = player.getDeckX();
				yTovel = player.getDeckY();
				//Take cards from opposing deck
				playerDeck.addCard(playerCard);
				// In instant-war mode the winner keeps only its own card; the loser's card goes
				// into no deck and is animated off the top of the screen (y -50), so it leaves the
				// game.
				if(instantWar == DISABLED)
					playerDeck.addCard(opponentCard);
				//Vel the card
				player.sendCardsToDeck(xTovel, yTovel);
				if(instantWar == ENABLED){
					xTovel = playerCard.getX();
					yTovel = -50;
					
				}
				opponent.sendCardsToDeck(xTovel, yTovel);
				player.numberOfCards = String.valueOf(playerDeck.getLength());
				opponent.numberOfCards = String.valueOf(opponentDeck.getLength());
				status =  TABLE_EMPTY;
				updateCount(TYPE_BATTLE, true);
			}
			else if((currentPlayerCard < currentOpponentCard && auto_war != true) || overrideOpponent == true){
				//Vel the Cards first
				int xTovel, yTovel;
				xTovel = opponent.getDeckX();
				yTovel = opponent.getDeckY();
				opponentDeck.addCard(opponentCard);
				if(instantWar == DISABLED)
					opponentDeck.addCard(playerCard);
				
				//Vel the card here
				opponent.sendCardsToDeck(xTovel, yTovel);
				// Same rule for the opponent's win: the player's card isn't kept and slides off
				// the bottom (y 3000).
				if(instantWar == ENABLED){
					xTovel = playerCard.getX();
					yTovel = 3000;
					
				}
				player.sendCardsToDeck(xTovel, yTovel);
				player.numberOfCards = String.valueOf(playerDeck.getLength());
				opponent.numberOfCards = String.valueOf(opponentDeck.getLength());
				status = TABLE_EMPTY;
				updateCount(TYPE_BATTLE, false);
			}
			//Condition 2 - War!
			//Both decks need 4 cards for the war, otherwise the game ends. (End)
			else{
				//Init cards
				playerWarCards = new Card[4];
				// A war draws four more cards from each side, so a deck with fewer than four ends
				// the game: both short is a tie, only one short loses for that side.
				opponentWarCards = new Card[4];
				//if there are 4 cards left in either deck
				
				if(playerDeck.getLength() < 4 && opponentDeck.getLength() < 4){
					// end is set before endDialog in these branches, so endDialog writes no
					// BT_END; the other device evaluates the same cards with the roles swapped.
					Log.i(TAG, "End Called. Player tied.");
					end = true;
					endDialog(TIE);
				}else
				if(playerDeck.getLength() < 4){
					Log.i(TAG, "End Called. Player Victorious.");
					player.triggerDefeat();
					opponent.triggerDefeat();
					end = true;
					endDialog(DEFEAT);
				}else
				if(opponentDeck.getLength() < 4){
					Log.i(TAG, "End Called. Player Defeated.");
					player.triggerVictory();
					opponent.triggerVictory();
					end = true;
					endDialog(VICTORY);
				}
				
				//Pop warCards out of deck
				if(!end){
					// Four cards come off each deck; the opponent's come from this device's copy
					// of its deck.
					if(app.debug)
						if(app.verbose)
							Log.i(TAG, "WAR CARDS: ");
					for(int i = 0; i < playerWarCards.length; i++){
						playerWarCards[i] = playerDeck.getCard();
						if(app.debug)
							if(app.verbose)
								Log.i(TAG, "playerWarCards["+i+"]: "+playerWarCards[i].verbose());
					}
					for(int i = 0; i < opponentWarCards.length; i++){
						opponentWarCards[i] = opponentDeck.getCard();
						if(app.debug)
							if(app.verbose)
								Log.i(TAG, "opponentWarCards["+i+"]: "+opponentWarCards[i].verbose());
					}
					
					//Play war sound here.
					if(!skipping)
						if(!mute)
							playSound(WAR_SOUND);
					
					//Slide the cards to simulate war
					player.initiateWar(playerWarCards);
					opponent.initiateWar(opponentWarCards);
					
					player.numberOfCards = String.valueOf(playerDeck.getLength());
					opponent.numberOfCards = String.valueOf(opponentDeck.getLength());
					
					// playerCard and opponentCard stay on the table and are paid out with the war
					// cards in evalWar.
					status = WAR;
				}
			}
			
			//Reset all the boolean semaphores
			player.opponentReady = false;
			// Flags are cleared in every outcome so the next stage starts with neither side ready.
			player.playerReady = false;
			playerReady = false;
			opponentReady = false;
			disabled = false;
			doneEval = false;
		}
	}

	/**
	 * Uses the same EVAL/EVAL_ACK handshake as evalCards, then the first war card of each side
	 * decides the war under the same auto-war and three-beats-face rules.
	 */
	private void evalWar() {
		//When an evaluation (stage 2) is occurring, handle the standard synchronization
		if(playerReady && !disabled && !doneEval){
			//tell server we don't have our evaluation done
			app.warBluetoothService.write(new byte[] {BT_EVAL});
			disabled = true;
		}
		if(playerReady && opponentReady){
			if(doneEval){
				//Send evalDone message.
				app.warBluetoothService.write(new byte[]{BT_EVAL_ACK});
			}
			int currentPlayerCard = playerWarCards[0].getNumber();
			int currentOpponentCard = opponentWarCards[0].getNumber();
			
			boolean auto_war = false;
			boolean overridePlayer = false;
			boolean overrideOpponent = false;
			
			//Check if auto-war is enabled
			if(autoWar == ENABLED && (currentPlayerCard == 2 || currentOpponentCard == 2))
				auto_war = true;
			
			//Check if three Beats Face is enabled.
			if(threesBeatFaces == ENABLED){
				if((currentOpponentCard > 10) && (currentOpponentCard != 14) && 
						(currentPlayerCard == 3))
					overridePlayer = true;
				if((currentPlayerCard > 10) && (currentPlayerCard != 14) && 
						(currentOpponentCard == 3))
					overrideOpponent = true;
			}
			
			//If the player wins
			if((currentPlayerCard > currentOpponentCard && auto_war != true && overrideOpponent != true) || overridePlayer == true){
				
				// The winner takes both battle cards and all eight war cards; a war card whose
				// number is 0 is skipped.
				playerDeck.addCard(opponentCard);
				playerDeck.addCard(playerCard);
				//war cards
				for(int i = 0; i < 4; i++){
					if(playerWarCards[i].getNumber() != 0)
						playerDeck.addCard(playerWarCards[i]);
					if(opponentWarCards[i].getNumber() != 0)
						playerDeck.addCard(opponentWarCards[i]);
				}
				int xTovel = player.getDeckX(), yTovel = player.getDeckY();
				player.endWar(xTovel, yTovel);
				opponent.endWar(xTovel, yTovel);
				status = TABLE_EMPTY;
				updateCount(TYPE_WAR, true);
			}//if the opponent wins
			else{
				if((currentPlayerCard < currentOpponentCard && auto_war != true) || overrideOpponent == true){
					
					opponentDeck.addCard(playerCard);
					opponentDeck.addCard(opponentCard);
					//war cards
					for(int i = 0; i < 4; i++){
						if(playerWarCards[i].getNumber() != 0)
							opponentDeck.addCard(opponentWarCards[i]);
						if(opponentWarCards[i].getNumber() != 0)
							opponentDeck.addCard(playerWarCards[i]);
					}
					int xTovel = opponent.getDeckX(), yTovel = opponent.getDeckY();
					player.endWar(xTovel, yTovel);
					opponent.endWar(xTovel, yTovel);
					status = TABLE_EMPTY;
					updateCount(TYPE_WAR, false);
				}//war!
				else{
					// A tied first war card goes straight to a double war, which either ends the
					// game or sets status to CARDS_PLACED_DOUBLE_WAR; status isn't set to
					// TABLE_EMPTY here, so the table stays full.
					initDoubleWar();
				}
			}
			player.opponentReady = false;
			player.playerReady = false;
			playerReady = false;
			opponentReady = false;
			disabled = false;
			doneEval = false;
			
			//Update card counts
			player.numberOfCards = String.valueOf(playerDeck.getLength());
			opponent.numberOfCards = String.valueOf(opponentDeck.getLength());
			
		}
	}

	/**
	 * Checks that both sides can draw four more cards, then builds each nine-slot temp deck from
	 * the tied war card, four new cards, the battle card and the other three war cards, and starts
	 * the double-war animation.
	 */
	private void initDoubleWar() {
		
		if(playerDeck.getLength() < 4 && opponentDeck.getLength() < 4){
			Log.i(TAG, "End Called. Player tied.");
			end = true;
			endDialog(TIE);
		}else
		if(playerDeck.getLength() < 4){
			Log.i(TAG, "End Called. Player Victorious.");
			player.triggerDefeat();
			opponent.triggerDefeat();
			end = true;
			endDialog(DEFEAT);
		}else
		if(opponentDeck.getLength() < 4){
			Log.i(TAG, "End Called. Player Defeated.");
			player.triggerVictory();
			opponent.triggerVictory();
			end = true;
			endDialog(VICTORY);
		}
		
		if(!end){
			//Remove the cards from the WinCards, add to the playerTempDeck
			playerTempDeck[0] = playerWarCards[0];
			// Slot 5 takes the battle card so slots 1 to 4 stay contiguous for the new draws; slot
			// 1, the first new card, is the one evalDoubleWar compares.
			playerTempDeck[5] = playerCard;
			//Get four more cards from player Deck
			for(int i = 0; i < 4; i++)
				playerTempDeck[i + 1] = playerDeck.getCard();
			//Set war cards
			for(int i = 0; i < 3; i++)
				playerTempDeck[i + 6] = playerWarCards[i + 1];
			
			//Remove the cards from oppWinCards, add to the  opponentTempDeck
			opponentTempDeck[0] = opponentWarCards[0];
			opponentTempDeck[5] = opponentCard;
			//Get four more cards from opponent Deck
			for(int i = 0; i < 4; i++)
				opponentTempDeck[i + 1] = opponentDeck.getCard();
			//Set war cards
			for(int i = 0; i < 3; i++)
				opponentTempDeck[i + 6] = opponentWarCards[i + 1];
			
			//Play war sound here.
			if(!skipping)
				if(!mute)
					playSound(WAR_SOUND);
			
			//Slide the cards to simulate a second war.
			player.doubleWar(playerTempDeck);
			opponent.doubleWar(opponentTempDeck);
			
			// The next tap and EVAL handshake go to evalDoubleWar.
			status = CARDS_PLACED_DOUBLE_WAR;
		}
		
		return;
	}

	/**
	 * Uses the same handshake as the other evaluations. Slot 1 decides under the usual rules; if
	 * those tie, the sums of all nine numbers decide, and an equal sum is settled by Math.random()
	 * on this device.
	 */
	private void evalDoubleWar() {
		//When an evaluation (stage 4) is occurring, handle the standard synchronization
		if(playerReady && !disabled && !doneEval){
			//Send evaluate message to server
			app.warBluetoothService.write(new byte[]{BT_EVAL});
			disabled = true;
		}
		if(playerReady && opponentReady){
			if(doneEval){
				//Send evalDone message.
				app.warBluetoothService.write(new byte[]{BT_EVAL_ACK});
			}
			
			boolean auto_war = false;
			boolean overridePlayer = false;
			boolean overrideOpponent = false;
			if(autoWar == ENABLED && (playerTempDeck[1].getNumber() == 2 || opponentTempDeck[1].getNumber() == 2))
				auto_war = true;
			
			//Check if three Beats Face is enabled.
			if(threesBeatFaces == ENABLED){
				if((opponentTempDeck[1].getNumber() > 10) && (opponentTempDeck[1].getNumber() != 14) && 
						(playerTempDeck[1].getNumber() == 3))
					overridePlayer = true;
				if((playerTempDeck[1].getNumber() > 10) && (playerTempDeck[1].getNumber() != 14) && 
						(opponentTempDeck[1].getNumber() == 3))
					overrideOpponent = true;
			}
			
			if((playerTempDeck[1].getNumber() > opponentTempDeck[1].getNumber() && auto_war != true && overrideOpponent != true) || overridePlayer == true){
				
				// All nine slots of both temp decks go to the winner, skipping cards whose number
				// is 0.
				for(int i = 0; i < 9; i++){
					if(playerTempDeck[i].getNumber() != 0)
						playerDeck.addCard(playerTempDeck[i]);
					if(opponentTempDeck[i].getNumber() != 0)
						playerDeck.addCard(opponentTempDeck[i]);
				}
				int xTovel = player.getDeckX(), yTovel = player.getDeckY();
				player.endWar(xTovel, yTovel);
				opponent.endWar(xTovel, yTovel);
				updateCount(TYPE_DOUBLE_WAR, true);
			}else 
			if((playerTempDeck[1].getNumber() < opponentTempDeck[1].getNumber() && auto_war != true) || overrideOpponent == true){
				
				for(int i = 0; i < 9; i++){
					if(playerTempDeck[i].getNumber() != 0)
						opponentDeck.addCard(playerTempDeck[i]);
					if(opponentTempDeck[i].getNumber() != 0)
						opponentDeck.addCard(opponentTempDeck[i]);
				}
				int xTovel = opponent.getDeckX(), yTovel = opponent.getDeckY();
				player.endWar(xTovel, yTovel);
				opponent.endWar(xTovel, yTovel);
				updateCount(TYPE_DOUBLE_WAR, false);
			}else{
				
				//Adding up war total
				int playerTotal = 0, opponentTotal = 0;
				// Example: sums of 64 against 58 give the table to the player; 58 against 58 falls
				// through to the random draw.
				for(int i = 0; i < 9; i++){
					playerTotal += playerTempDeck[i].getNumber();
					opponentTotal += opponentTempDeck[i].getNumber();
				}
				
				if(playerTotal > opponentTotal){
					for(int i = 0; i < 9; i++){
						if(playerTempDeck[i].getNumber() != 0)
							playerDeck.addCard(playerTempDeck[i]);
						if(opponentTempDeck[i].getNumber() != 0)
							playerDeck.addCard(opponentTempDeck[i]);
					}
					int xTovel = player.getDeckX(), yTovel = player.getDeckY();
					player.endWar(xTovel, yTovel);
					opponent.endWar(xTovel, yTovel);
					updateCount(TYPE_DOUBLE_WAR, true);
				}else
				if(playerTotal < opponentTotal){
					for(int i = 0; i < 9; i++){
						if(playerTempDeck[i].getNumber() != 0)
							opponentDeck.addCard(playerTempDeck[i]);
						if(opponentTempDeck[i].getNumber() != 0)
							opponentDeck.addCard(opponentTempDeck[i]);
					}
					int xTovel = opponent.getDeckX(), yTovel = opponent.getDeckY();
					player.endWar(xTovel, yTovel);
					opponent.endWar(xTovel, yTovel);
					updateCount(TYPE_DOUBLE_WAR, false);
				}else
				if((Math.random() * 2) <= 1){
					for(int i = 0; i < 9; i++){
						if(playerTempDeck[i].getNumber() != 0)
							playerDeck.addCard(playerTempDeck[i]);
						if(opponentTempDeck[i].getNumber() != 0)
							playerDeck.addCard(opponentTempDeck[i]);
					}
					int xTovel = player.getDeckX(), yTovel = player.getDeckY();
					player.endWar(xTovel, yTovel);
					opponent.endWar(xTovel, yTovel);
					updateCount(TYPE_DOUBLE_WAR, true);
				}else{
					for(int i = 0; i < 9; i++){
						if(playerTempDeck[i].getNumber() != 0)
							opponentDeck.addCard(playerTempDeck[i]);
						if(opponentTempDeck[i].getNumber() != 0)
							opponentDeck.addCard(opponentTempDeck[i]);
					}
					int xTovel = opponent.getDeckX(), yTovel = opponent.getDeckY();
					player.endWar(xTovel, yTovel);
					opponent.endWar(xTovel, yTovel);
					updateCount(TYPE_DOUBLE_WAR, false);
				}
			}
			
			//Update card counts
			player.numberOfCards = String.valueOf(playerDeck.getLength());
			opponent.numberOfCards = String.valueOf(opponentDeck.getLength());
			
			// Every outcome of a double war returns to an empty table.
			status = TABLE_EMPTY;
			
			//Change booleans
			player.opponentReady = false;
			player.playerReady = false;
			playerReady = false;
			opponentReady = false;
			disabled = false;
			doneEval = false;
		}
	}
	
	/**
	 * Shows the synchronizing dialog if none is up, then either writes both decks in one message
	 * or, before initialization, retries through LOCAL_SEND_DECK every 500 ms.
	 */
	private void sendCards(){
		//Handles deck transmission.
		//If the opponent isn't initialized yet, the send is retried after a delay.
		
		if(synchronizeDialog == null)
			synchronizeDialog = ProgressDialog.show(WarEngineMulti.this, "Synchronizing", "Synchronizing with opponent! This could take up to 30 seconds.",
					true, true);
		
		if(initialized){
			// Drops any pending retry so the deck isn't sent a second time once initialization has
			// arrived.
			mHandler.removeMessages(LOCAL_SEND_DECK);
			//Start byte, three bytes per card, end byte
			byte[] deckByteArray = new byte[Math.max(158, (playerDeck.getLength() + opponentDeck.getLength()) * 3 + 2)];
			
			//Each card is sent as {owner, number, suite}
			int writeIndex = 0;
			// The buffer is at least 158 bytes: 52 cards give 52*3+2 = 158, two jokers make it
			// 164, and unused tail bytes stay 0.
			deckByteArray[writeIndex] = BT_SEND_DECK_START; writeIndex++;
			
			//First add player's deck
			for(int i = 0; i < playerDeck.getLength(); i++){
				Card temp = playerDeck.viewCard(i);
				deckByteArray[writeIndex] = BT_CARD_PLAYER; writeIndex++;
				deckByteArray[writeIndex] = (byte) temp.getNumber(); writeIndex++;
				deckByteArray[writeIndex] = (byte) temp.getSuiteNumber(); writeIndex++;
			}
			
			//Add opponent's deck
			for(int i = 0; i < opponentDeck.getLength(); i++){
				Card temp = opponentDeck.viewCard(i);
				deckByteArray[writeIndex] = BT_CARD_OPPONENT; writeIndex++;
				deckByteArray[writeIndex] = (byte) temp.getNumber(); writeIndex++;
				deckByteArray[writeIndex] = (byte) temp.getSuiteNumber(); writeIndex++;
			}
			
			// The end marker follows the last triple; the receiver stops at it or at the end of
			// the buffer.
			deckByteArray[writeIndex] = BT_SEND_DECK_END;
			
			if(app.debug)
				Log.i(TAG, "Sending Deck. Bytes: "+(writeIndex + 1)+" Client: "+client);
			app.warBluetoothService.write(deckByteArray);
		}else{
			if(app.debug)
				Log.i(TAG, "Not initialized! Trying to send deck again in 500 ms");
			// The retry arrives in mHandler as LOCAL_SEND_DECK and calls this method again.
			mHandler.sendEmptyMessageDelayed(LOCAL_SEND_DECK, 500);
		}
	}
	
	private void shuffleCards(){
		// Shuffling only with an empty table keeps cards on the table out of the deck transfer.
		// Otherwise it disables taps, tells the other side to show its dialog with
		// BT_SHUFFLE_START, shuffles both local decks and resends them; the other side's
		// BT_SEND_DECK_END reply re-enables play here.
		if(status != TABLE_EMPTY){
			Toast.makeText(this, "Please clear the table first.", Toast.LENGTH_SHORT).show();
		}else{
			disabled = true;
			if(!skipping)
				if(!mute)
					playSound(SHUFFLE_SOUND);
			app.warBluetoothService.write(new byte[]{BT_SHUFFLE_START});
			playerDeck.shuffle();
			opponentDeck.shuffle();
			
			sendCards();
		}
	}
	
	@Override
	public void onDestroy (){
		if(app.debug)
			Log.i(TAG, "Ending WarEngineMulti...");
		//boolean
		initialized = true;
		// Setting initialized and end stops the initialization and pacing loops and keeps a late
		// deck message from being parsed.
		end = true;
		
		//Interrupt Initialize Thread
		if(initializeThread != null)
			initializeThread.interrupt();
		
		//defuse handler
		if(app.warBluetoothService != null)
			app.warBluetoothService.setHandler(null);
		if(mHandler != null)
			mHandler = null;
		
		//defuse PacingThread
		if(paceThread != null){
			// The interrupt only cuts a sleep short; the loop stops because end is true.
			paceThread.interrupt();
			paceThread = null;
		}
		
		super.onDestroy();
	}
	
        //handler - handles all of the game messages when he hears back w/ bluetooth
        private Handler mHandler = new Handler() {
            // Created with the no-argument constructor while the activity is built, so it runs on
            // the same thread as the tap listener, and the stage methods it calls never run at
            // once with a tap.
            @Override
            public void handleMessage(Message msg) {
                // obj is cast for every message, but only MESSAGE_READ (bytes read from the opponent)
                // uses it.
                byte[] readBuf = (byte[]) msg.obj;
                switch (msg.what) {
	            	// Retry posted by sendCards while not yet initialized.
	            	case LOCAL_SEND_DECK: // send deck
	            		sendCards();
	            		break;
                    case LOCAL_FIX: //fix lock-ups on ready
                    	// Marks that LOCAL_FIX ran, so the next BT_EVAL or BT_EVAL_ACK clears this
                    	// flag instead of marking the opponent ready again.
                    	fixingReadyTie = true;
                    	// Reruns whichever evaluation matches status; at the deal stage nothing
                    	// runs.
                    	if (status == CARDS_PLACED)
                    		evalCards();
                    	else
                    		if(status == WAR)
                    			evalWar();
                    		else
                    			if(status == CARDS_PLACED_DOUBLE_WAR)
                    				evalDoubleWar();
                    	break;
                    // Finishing also sets end, which stops the pacing loop.
                    case TERMINATE:
                    	end = true;
                    	finish();
                        break;
                    // The first byte is the command; msg.arg1 is treated as the number of bytes
                    // read, which the merged-message check below relies on.
                    case WarBluetoothService.MESSAGE_READ: //Bluetooth read message
                        switch(readBuf[0]) {
                            case BT_INITIALIZE:
                            	// Only the first BT_INITIALIZE counts. The client replies with
                            	// {BT_INITIALIZE, 0, 0, 0}; the server, still uninitialized, takes
                            	// that reply and answers once more with zeros, which the client
                            	// ignores. Zero bytes never equal ENABLED, so the reply turns no
                            	// rule on.
                            	if(!initialized){
                            		if(app.debug)
                            			Log.i(TAG, "Received initialize request! Initialized: "+initialized);
                            		initialized = true;
                            		if(app.warBluetoothService != null)
                            			app.warBluetoothService.write(new byte[]{BT_INITIALIZE, 0, 0, 0});
                            		if(readBuf.length > 3){
                            			if (readBuf[1] == ENABLED)
                            				autoWar = ENABLED;
                            			if (readBuf[2] == ENABLED)
                            				threesBeatFaces = ENABLED;
                            			if(readBuf[3] == ENABLED)
                            				instantWar = ENABLED;
                            		}
                            	}
                            	//Check if the deck is in the same message as initialization
                            	if(msg.arg1 > 20 && msg.arg1 <= readBuf.length){
                            		// A read longer than 20 bytes that starts with BT_INITIALIZE
                            		// also holds the deck: the four init bytes are dropped and the
                            		// rest is reposted. Example: arg1 162 gives a 158-byte buffer.
                            		if(app.debug)
                            			Log.w(TAG, "Initialization and Deck messages merged! Sending deck via local loop.");
                            		//create byte array.
                            		byte[] buffer = new byte[msg.arg1 - 4];
                            		for(int i = 0; i < buffer.length; i++)
                            			buffer[i] = readBuf[i+4];
                            		
                            		// Posted as MESSAGE_READ, so it goes back through this switch and
                            		// reaches BT_SEND_DECK_START through its first byte.
                            		Message deckMessage = obtainMessage(WarBluetoothService.MESSAGE_READ, buffer.length, -1, buffer);
                            		deckMessage.sendToTarget();
                            	}
                                break;
                            // The shuffling side sends this before its new decks; the dialog stays
                            // until those decks are parsed.
                            case BT_SHUFFLE_START:
                            	if(synchronizeDialog == null)
                            		synchronizeDialog = ProgressDialog.show(WarEngineMulti.this, "Synchronizing", "Synchronizing with opponent! This could take up to 30 seconds.",
                							true, true);
                            	break;
                            case BT_SEND_DECK_START:
                            	if(app.debug)
                            		Log.i(TAG, "Start: Receiving Deck. Initialized: "+initialized);
                            	// Once the game has ended, a late deck is ignored.
                            	if(!end){
	                            	//Parse out our/their cards.
	                            	playerDeck.clearDeck();
	                            	opponentDeck.clearDeck();
	                            	// i steps over triples; readBuf[i + 1] is an owner byte, 3 or
	                            	// 4 for cards from sendCards, so a card number of 6 is never
	                            	// taken for BT_SEND_DECK_END. Example: {5, 3, 14, 2, 6, 0, 0}
	                            	// adds one card of number 14 and suit 2 to opponentDeck, then
	                            	// stops at the marker.
	                            	for(int i = 0; i + 3 < readBuf.length && readBuf[i + 1] != BT_SEND_DECK_END; i += 3){
	                            		int owner = readBuf[i + 1], number = readBuf[i + 2], suite = readBuf[i + 3];
	                            		
	                            		if(app.debug)
	                            			Log.i(TAG, "Adding card to deck from BT. Owner: "+owner+" Number: "+number+" Suite: "+suite);
	                            		// Owners are swapped: the sender's own cards
	                            		// (BT_CARD_PLAYER) become this side's opponent deck, and
	                            		// its opponent cards become this side's player deck.
	                            		switch(owner){
		                            		case BT_CARD_PLAYER:
		                            				opponentDeck.addCard(new Card(number, suite, getResources(), screenWidth, displayDensity));
		                            			break;
		                            		case BT_CARD_OPPONENT:
		                            				playerDeck.addCard(new Card(number, suite, getResources(), screenWidth, displayDensity));
		                            			break;
		                            		default:
		                            			break;
	                            		}
	                            	}
	                            	player.numberOfCards = String.valueOf(playerDeck.getLength());
	                            	opponent.numberOfCards = String.valueOf(opponentDeck.getLength());
	                            	//We're initialized, let's syncronize.
	            					if(app.warBluetoothService != null){
	            						// The reply tells the sender its decks arrived, which
	            						// dismisses its dialog and re-enables its taps.
	            						app.warBluetoothService.write(new byte[] {BT_SEND_DECK_END});
	            					}
	            					
	                            	// Taps are enabled on the receiving side as soon as its decks
	                            	// are rebuilt.
	                            	disabled = false;
	            					if(synchronizeDialog != null){
	                            		synchronizeDialog.dismiss();
	                            		synchronizeDialog = null;
	                            	}
	            					Toast.makeText(app, "Synchronized!", Toast.LENGTH_SHORT).show();
                            	}
                            	break;
                            // On the sending side this reply ends synchronization and re-enables
                            // taps.
                            case BT_SEND_DECK_END:
                            	if(!end)
                            		Toast.makeText(app, "Synchronized!", Toast.LENGTH_SHORT).show();
                            	
                            	if(synchronizeDialog != null){
                            		synchronizeDialog.dismiss();
                            		synchronizeDialog = null;
                            	}
                            	disabled = false;
                            	break;
                            // The opponent has drawn: mark it ready and run dealCard, which draws
                            // its card from the local copy and advances the stage if this side has
                            // also drawn.
                            case BT_DEAL_CARD:
                            	if(app.debug)
                            		Log.i(TAG, "Received Opponent dealt card. Dealing card locally.");
                            	if(readBuf.length > 1 && readBuf[1] == BT_CARD_PLAYER){
                            		player.opponentReady = true; opponentReady = true;
                            		dealCard();
                            	}
                            	break;
                            case BT_EVAL:
                            	//Opponent is waiting on the evaluation; set it to ready
                            	if(app.debug)
                            		Log.i(TAG, "Received EVAL - setting opponent to ready.");
                            	// After a LOCAL_FIX, the next EVAL only clears fixingReadyTie and
                            	// leaves opponentReady alone.
                            	if(!fixingReadyTie){
                            		player.opponentReady = true; opponentReady = true;
                            	}else{
                            		fixingReadyTie = false;
                            	}
                            	// doneEval makes this side's next tap send BT_EVAL_ACK instead of
                            	// its own BT_EVAL.
                            	doneEval = true;
                            	break;
                            // The ack comes from the second side to tap, which has already
                            // evaluated; running the stage method here evaluates the same cards on
                            // this side, whose own tap set playerReady earlier.
                            case BT_EVAL_ACK:
                            	//Opponent acknowledged the evaluation
                            	if(app.debug)
                            		Log.i(TAG, "Received EVAL_ACK - running evalCards()");
                            	if(!fixingReadyTie){
                            		player.opponentReady = true; opponentReady = true;
                            	}else{
                            		fixingReadyTie = false;
                            	}
                            	//evaluate cards depending on what stage we're at.
                            	if(status == CARDS_PLACED)
                            		evalCards();
                            	else
                            		if(status == WAR)
                            			evalWar();
                            		else
                            			if(status == CARDS_PLACED_DOUBLE_WAR)
                            				evalDoubleWar();
                            	break;
                            // The byte after BT_END is the sender's result, VICTORY 0, DEFEAT 1 or
                            // TIE 2; any other value, or no second byte, shows a tie.
                            case BT_END:
                            	// A side that has already ended takes no BT_END, so the
                            	// opponent's answer to ours shows no second dialog.
                            	if(end)
                            		break;
                            	//The opponent's result is the reverse of ours
                            	if(readBuf.length > 1 && readBuf[1] == VICTORY)
                            		endDialog(DEFEAT);
                            	else
                            	if(readBuf.length > 1 && readBuf[1] == DEFEAT)
                            		endDialog(VICTORY);
                            	else
                            		endDialog(TIE);
                            	break;
                        }
                        break;
                    default:
                    	break;
                }
            }
        };

	/**
	 * Counts one battle for every call; wars and double wars each also count as one war, and a
	 * double war also counts in the double-war totals that endDialog subtracts. The strings set on
	 * the player view are what endDialog prints.
	 */
	private void updateCount(int type, boolean win) {
		if(type == TYPE_WAR){
			warCount++;
			player.numberOfWars  = String.valueOf(warCount);
			battleCount++;
			player.numberOfBattles  = String.valueOf(battleCount);
			if(win == true){
				warWonCount++;
				battleWonCount++;
				player.battlesWon  = String.valueOf(battleWonCount);
				player.warsWon  = String.valueOf(warWonCount);
			}
		}else
		if(type == TYPE_DOUBLE_WAR){
			warCount++; doubleWarCount++;
			player.numberOfWars  = String.valueOf(warCount);
			battleCount++;
			player.numberOfBattles  = String.valueOf(battleCount);
			if(win == true){
				warWonCount++;
				battleWonCount++;
				doubleWarWonCount++;
				player.battlesWon  = String.valueOf(battleWonCount);
				player.warsWon  = String.valueOf(warWonCount);
			}
		}else
		if(type == TYPE_BATTLE){
			battleCount++;
			player.numberOfBattles = String.valueOf(battleCount);
			if(win == true){
				battleWonCount++;
				player.battlesWon  = String.valueOf(battleWonCount);
			}
		}
		
		//Every 100 battles the client reshuffles; the server waits for the new decks. Both run
		//after the caller has cleared the table and re-enabled play.
		if(battleCount % 100 == 0){
			// Example: the 100th call makes battleCount 100, so the client reshuffles and resends
			// while the server disables play until the new decks arrive.
			player.post(new Runnable(){
				public void run(){
					if(client)
						shuffleCards();
					if(!client)
						disabled = true;
				}
			});
		}
	}
	
	private void endDialog(int condition){
		//This here is the EndGameDialog. Handles when the loser looses and the awards to the winner.
		//First tell our opponent of external condition.
		if(!end){
			// Only a call made while end is still false writes BT_END with this side's result.
			app.warBluetoothService.write(new byte[]{BT_END, (byte) condition});
		}
		end = true;
		
		// Each result shows its battle and war counts and the elapsed time; the Ok button finishes
		// the activity.
		if(condition == VICTORY){
			AlertDialog.Builder alert_box = new AlertDialog.Builder(this);
			alert_box.setTitle(R.string.victory_title);
				String victoryMessage = getString(R.string.victory_text);
				victoryMessage += "\nBattles Won: "+player.battlesWon+" of "+player.numberOfBattles;
				victoryMessage += "\nWars Won: "+player.warsWon+" of "+player.numberOfWars;
				victoryMessage += "\nTotal Time: "+player.stopWatch.getMinutes()+" min "+player.stopWatch.getSeconds()+" sec";
				alert_box.setMessage(victoryMessage);
			alert_box.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					WarEngineMulti.this.finish();
				}
			});
			
			AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);
			// The song plays only when not muted, while the pool exists (not paused) and with the
			// ringer in normal mode.
			if(!mute && mSoundPool != null)
				if(manager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
					victorySong.start();
			
			alert_box.show();
		}else
		if(condition == DEFEAT){
			AlertDialog.Builder alert_box = new AlertDialog.Builder(this);
			alert_box.setTitle(R.string.defeat_title);
				String defeatMessage = getString(R.string.defeat_body);
				defeatMessage += "\nBattles Won: "+player.battlesWon+" of "+player.numberOfBattles;
				defeatMessage += "\nWars Won: "+player.warsWon+" of "+player.numberOfWars;
				defeatMessage += "\nTotal Time: "+player.stopWatch.getMinutes()+" min "+player.stopWatch.getSeconds()+" sec";
				alert_box.setMessage(defeatMessage);
			alert_box.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					WarEngineMulti.this.finish();
				}
			});
			AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);
			if(!mute && mSoundPool != null)
				if(manager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
					defeatSong.start();
			
			alert_box.show();
		}else{
			AlertDialog.Builder alert_box = new AlertDialog.Builder(this);
			alert_box.setTitle("Draw!");
				String tieMessage = "Neither player could complete the war, so a tie has occurred.";
				tieMessage += "\nBattles Won: "+player.battlesWon+" of "+player.numberOfBattles;
				tieMessage += "\nWars Won: "+player.warsWon+" of "+player.numberOfWars;
				tieMessage += "\nTotal Time: "+player.stopWatch.getMinutes()+" min "+player.stopWatch.getSeconds()+" sec";
				alert_box.setMessage(tieMessage);
			alert_box.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					WarEngineMulti.this.finish();
				}
			});
			alert_box.show();
		}
		//Record data
		//First, load data
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Lifetime totals are kept as floats in the default preferences, starting from 0.
		float gamesWon = sharedPrefs.getFloat("mGamesWon", 0);
		float gamesWonTotal = sharedPrefs.getFloat("mGamesWonTotal", 0);
		float battlesWon = sharedPrefs.getFloat("mBattlesWon", 0);
		float battlesWonTotal = sharedPrefs.getFloat("mBattlesWonTotal", 0);
		float warsWon = sharedPrefs.getFloat("mWarsWon", 0);
		float warsWonTotal = sharedPrefs.getFloat("mWarsWonTotal", 0);
		float doubleWarsWon = sharedPrefs.getFloat("mDoubleWarsWon", 0);
		float doubleWarsWonTotal = sharedPrefs.getFloat("mDoubleWarsWonTotal", 0);
		
		//Modify values
		if(condition == VICTORY)
			gamesWon++;
		// Every finished game counts in the total, whether won, lost or tied.
		gamesWonTotal++;
		//Double wars are recorded separately from wars
		warsWon  = warsWon + (warWonCount - doubleWarWonCount);
		// warCount and warWonCount include double wars, so those are taken out: 5 wars of which 2
		// were double add 3 to mWarsWonTotal and 2 to mDoubleWarsWonTotal.
		warsWonTotal  = warsWonTotal + (warCount - doubleWarCount);
		battlesWon += battleWonCount;
		battlesWonTotal += battleCount;
		doubleWarsWon  = doubleWarsWon + doubleWarWonCount;
		doubleWarsWonTotal  = doubleWarsWonTotal + doubleWarCount;
		
		//Get editor
		SharedPreferences.Editor editor = sharedPrefs.edit();
		
		//Place Values
		editor.putFloat("mGamesWon", gamesWon);
		editor.putFloat("mGamesWonTotal", gamesWonTotal);
		editor.putFloat("mBattlesWon", battlesWon);
		editor.putFloat("mBattlesWonTotal", battlesWonTotal);
		editor.putFloat("mWarsWon", warsWon);
		editor.putFloat("mWarsWonTotal", warsWonTotal);
		editor.putFloat("mDoubleWarsWon", doubleWarsWon);
		editor.putFloat("mDoubleWarsWonTotal", doubleWarsWonTotal);
		editor.commit();
	}
	
	private void playSound(int sound) {
		
	
		// Sounds play only with the ringer in normal mode.
		AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// onPause releases the sounds and nulls mSoundPool; a game message handled while paused
		// plays none.
		if(mSoundPool != null && manager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL){
			// Volume is the music stream's current level over its maximum, e.g. 6 of 15 gives 0.4
			// on both channels.
			streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// Priority 1, no loop, normal playback rate.
			mSoundPool.play(mSoundPoolMap.get(sound), streamVolume, streamVolume, 1, 0, 1f);
			
		}
	}
}
