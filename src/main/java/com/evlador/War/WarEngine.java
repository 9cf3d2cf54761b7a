package com.evlador.War;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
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
 * Activity for a one-phone game of War against the phone. It plays WarEngineMulti's game with the
 * same layout, rules and dialogs, but both hands are dealt here and every stage waits only for a
 * tap on the player's view. Started with the extra "load_save" true, it resumes the game that the
 * back dialog saved.
 */
public class WarEngine extends Activity{
	private final String TAG = "WarEngine";
	
	//Menu items
	static final int SHUFFLE = 1, MUTE_ON = 3, MUTE_OFF = 4;
	
	//Player objects
	private WarView player, opponent;
	Card playerCard, opponentCard;
	/**
	 * Nine slots per side hold a double war's cards; see initDoubleWar for the layout.
	 */
	Card[] playerWarCards, opponentWarCards, playerTempDeck = new Card[9],
			opponentTempDeck = new Card[9];
	Deck playerDeck, opponentDeck;
	
	//Conditional variables
	static final int CARDS_PLACED = 0, TABLE_EMPTY = 1, WAR = 2, CARDS_PLACED_DOUBLE_WAR = 4;
	/**
	 * Flow: TABLE_EMPTY, then CARDS_PLACED, then back to TABLE_EMPTY or on to WAR; WAR ends in
	 * TABLE_EMPTY or CARDS_PLACED_DOUBLE_WAR, which ends in TABLE_EMPTY.
	 */
	int status;
	
	//Screen Dimensions
	private int screenWidth;
	
	//statistics
	int battleCount = 0, warCount = 0, warWonCount = 0, 
				battleWonCount = 0, doubleWarWonCount = 0, doubleWarCount = 0;
	private final int TYPE_BATTLE = 0, TYPE_WAR = 1, TYPE_DOUBLE_WAR = 2;
	
	//Endgame variables
	static final int VICTORY = 0, DEFEAT = 1, TIE = 2;
	/**
	 * Set once a result dialog has been shown; later taps do nothing and leaving saves nothing.
	 */
	boolean end = false;
	
	//Rules, from the preferences Settings writes
	private boolean autoWar, threesBeatFaces, instantWar;
	
	//Sound Variables
	private AudioManager mAudioManager; 
	private SoundPool mSoundPool;     
	private HashMap<Integer, Integer> mSoundPoolMap;
	private final int DEAL_SOUND = 1, SHUFFLE_SOUND = 2, WAR_SOUND = 3;
	private float streamVolume, displayDensity;
	private boolean mute;
	private MediaPlayer defeatSong, victorySong;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.war_layout);
		
		//Get mute preference from saved preferences
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mute = sharedPrefs.getBoolean("mute", false);
		
		//Ad stuff
		boolean premium = sharedPrefs.getBoolean("premium", false);
		if(!premium) {
			AdView adView = (AdView) findViewById(R.id.war_ad);
			AdRequest request = new AdRequest();
			if(App.adTesting){
				request.addTestDevice(AdRequest.TEST_EMULATOR);
				request.addTestDevice("D33D8850D781611A07B3BD2C07E60F24");
			}
			adView.loadAd(request);
		}
		
		autoWar = sharedPrefs.getBoolean("auto_war", false);
		threesBeatFaces = sharedPrefs.getBoolean("three_faces", false);
		instantWar = sharedPrefs.getBoolean("instant_war", false);
		
		player = (WarView) findViewById(R.id.player);
		player.setViewType(WarView.PLAYER);
		player.invalidate();
		
		opponent = (WarView) findViewById(R.id.opponent);
		opponent.setViewType(WarView.OPPONENT);
		opponent.invalidate();
		
		Display mDisplay = getWindowManager().getDefaultDisplay();
		screenWidth = mDisplay.getWidth();
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		displayDensity = metrics.density;
		
		if(getIntent().getBooleanExtra("load_save", false)){
			loadGame(sharedPrefs);
		}else{
			Deck deck = new Deck(getResources(), screenWidth, displayDensity);
			deck.shuffle();
			Deck[] decks = deck.getPlayerDecks();
			// A quick game splits the first of the two player decks again, so both hands come
			// from that one half.
			if(sharedPrefs.getBoolean("half_cards", false))
				decks = decks[0].getPlayerDecks();
			playerDeck = decks[0];
			opponentDeck = decks[1];
			
			//Joker Cards here
			// A joker is numbered 15, above 14, so it beats every card unless the threes rule
			// applies.
			if(sharedPrefs.getBoolean("jokers", false)){
				playerDeck.addCard(new Card(15, "joker", 
						BitmapFactory.decodeResource(getResources(), R.drawable.joker), 
						screenWidth, displayDensity));
				opponentDeck.addCard(new Card(15, "joker",
						 BitmapFactory.decodeResource(getResources(), R.drawable.joker),
						 	screenWidth, displayDensity));
				playerDeck.shuffle();
				opponentDeck.shuffle();
			}
		}
		player.numberOfCards = String.valueOf(playerDeck.getLength());
		opponent.numberOfCards = String.valueOf(opponentDeck.getLength());
			
		player.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!end)
					step();
			}
		});
		
		status = TABLE_EMPTY;
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		MenuItem shuffleBtn, muteOnBtn, muteOffBtn;
			shuffleBtn = menu.add(Menu.NONE, SHUFFLE, 1, R.string.shuffle);
				shuffleBtn.setIcon(R.drawable.ic_menu_chat_dashboard);
		if(mute == false){
			// MUTE_OFF is the item shown while sound is on; choosing it mutes.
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
		
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		
		switch(item.getItemId()){
		// MUTE_ON is the item shown while muted; choosing it turns sound back on.
		case MUTE_ON:
			mute = false;
			editor.putBoolean("mute", mute);
			editor.commit();
			break;
		case MUTE_OFF:
			mute = true;
			editor.putBoolean("mute", mute);
			editor.commit();
			break;
		case SHUFFLE:
			shuffleCards();
			break;
		default:
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onBackPressed() {
		AlertDialog.Builder alert_box = new AlertDialog.Builder(this);
		
		alert_box.setMessage(R.string.exit_dialog_body);
		alert_box.setPositiveButton(R.string.exit_dialog_yes, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// An unfinished game is kept for War's Resume button.
				if(!end)
					saveGame();
				WarEngine.this.finish();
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

	//on resume, pause
	public void onResume() {
		super.onResume();
		//Resume timer
		player.stopWatch.resume();
		//Resume sound stuff
		initSounds();
	}
	/**
	 * Releases the sound objects that onResume builds again through initSounds.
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
		mSoundPool = new SoundPool(16, AudioManager.STREAM_MUSIC, 0);
		mSoundPoolMap = new HashMap<Integer, Integer>();
		mAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		
		//Deal card
		mSoundPoolMap.put(DEAL_SOUND, mSoundPool.load(this, R.raw.deal_card, 1));
		//Shuffle Sound
		mSoundPoolMap.put(SHUFFLE_SOUND, mSoundPool.load(this, R.raw.shuffle, 1));
		//War Sound
		mSoundPoolMap.put(WAR_SOUND, mSoundPool.load(this, R.raw.drums, 1));
		
		defeatSong = MediaPlayer.create(this, R.raw.taps);
		victorySong = MediaPlayer.create(this, R.raw.army_song);
		
		// Hardware volume keys then adjust the music stream that the sounds play on.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	/**
	 * This function is the main loop of the engine; each tap on the player's view runs one stage.
	 */
	public void step() {
		if(playerDeck.getLength() == 0 && status == TABLE_EMPTY){
			// An empty deck ends the game only while the table is empty, so cards still in play
			// can change the outcome.
			Log.i(TAG, "End Called. Player Defeated.");
			player.triggerDefeat();
			opponent.triggerDefeat();
			endDialog(DEFEAT);
		}else
		if(opponentDeck.getLength() == 0 && status == TABLE_EMPTY){
			Log.i(TAG, "End Called. Player Victorious.");
			player.triggerVictory();
			opponent.triggerVictory();
			endDialog(VICTORY);
		}else{
			switch(status){
				case CARDS_PLACED://Stage 0
					evalCards();
					break;
				case TABLE_EMPTY://Stage 1(Start condition)
					dealCard();
					break;
				case WAR://Stage 2
					evalWar();
					break;
				case CARDS_PLACED_DOUBLE_WAR://Stage 4
					evalDoubleWar();
					break;
			}
		}
	}
	
	/**
	 * Deals one card from each hand onto the table.
	 */
	private void dealCard() {
		if(!mute)
			playSound(DEAL_SOUND);
		playerCard = playerDeck.getCard();
		player.dealCard(playerCard);
		player.numberOfCards = String.valueOf(playerDeck.getLength());
		
		opponentCard = opponentDeck.getCard();
		opponent.dealCard(opponentCard);
		opponent.numberOfCards = String.valueOf(opponentDeck.getLength());
		
		status = CARDS_PLACED;
	}
	
	/**
	 * Compares two cards under the rules: 1 when the player's wins, -1 when the opponent's wins, 0
	 * for a war. A 2 from either side forces a war under auto war, but a threes-beat-faces
	 * override still decides the battle.
	 */
	private int compare(int currentPlayerCard, int currentOpponentCard) {
		boolean auto_war = autoWar && (currentPlayerCard == 2 || currentOpponentCard == 2);
		// A 3 beats numbers above 10 except 14. Jokers are numbered 15, so under this rule a 3
		// also beats a joker.
		boolean overridePlayer = threesBeatFaces && currentOpponentCard > 10 && currentOpponentCard != 14 
				&& currentPlayerCard == 3;
		boolean overrideOpponent = threesBeatFaces && currentPlayerCard > 10 && currentPlayerCard != 14 
				&& currentOpponentCard == 3;
		
		if((currentPlayerCard > currentOpponentCard && !auto_war && !overrideOpponent) || overridePlayer)
			return 1;
		if((currentPlayerCard < currentOpponentCard && !auto_war) || overrideOpponent)
			return -1;
		return 0;
	}

	private void evalCards() {
		/*Evaluate cards has 3 endpoints:
		 * 1. Condition 1: game is over. aka a player has no cards left in their deck
		 * 2. Condition 2: war
		 * 3. Condition 3: single battle
		 */
		int result = compare(playerCard.getNumber(), opponentCard.getNumber());
		
		//Condition 3: a single battle
		if(result != 0){
			WarView winner = result > 0 ? player : opponent, loser = result > 0 ? opponent : player;
			Deck winnerDeck = result > 0 ? playerDeck : opponentDeck;
			winnerDeck.addCard(result > 0 ? playerCard : opponentCard);
			// With instant war off the winner takes both cards. With it on only the winner's own
			// card returns; the loser's card joins no deck and slides off-screen.
			if(!instantWar)
				winnerDeck.addCard(result > 0 ? opponentCard : playerCard);
			int xTovel = winner.getDeckX(), yTovel = winner.getDeckY();
			winner.sendCardsToDeck(xTovel, yTovel);
			if(instantWar)
				loser.sendCardsToDeck(playerCard.getX(), result > 0 ? -50 : 3000);
			else
				loser.sendCardsToDeck(xTovel, yTovel);
			player.numberOfCards = String.valueOf(playerDeck.getLength());
			opponent.numberOfCards = String.valueOf(opponentDeck.getLength());
			status = TABLE_EMPTY;
			updateCount(TYPE_BATTLE, result > 0);
		}
		//Condition 2 - War!
		//Both decks need 4 cards for the war, otherwise the game ends. (End)
		else if(enoughForWar()){
			playerWarCards = new Card[4];
			opponentWarCards = new Card[4];
			for(int i = 0; i < 4; i++){
				playerWarCards[i] = playerDeck.getCard();
				opponentWarCards[i] = opponentDeck.getCard();
			}
			
			//Play war sound here.
			if(!mute)
				playSound(WAR_SOUND);
			
			//Slide the cards to simulate war
			player.initiateWar(playerWarCards);
			opponent.initiateWar(opponentWarCards);
			
			player.numberOfCards = String.valueOf(playerDeck.getLength());
			opponent.numberOfCards = String.valueOf(opponentDeck.getLength());
			
			status = WAR;
		}
	}
	
	/**
	 * Each side needs 4 cards for a war. Both short is a tie, one short loses; either way the game
	 * ends here and false is returned.
	 */
	private boolean enoughForWar() {
		if(playerDeck.getLength() < 4 && opponentDeck.getLength() < 4){
			Log.i(TAG, "End Called. Player tied.");
			endDialog(TIE);
		}else
		if(playerDeck.getLength() < 4){
			Log.i(TAG, "End Called. Player Defeated.");
			player.triggerDefeat();
			opponent.triggerDefeat();
			endDialog(DEFEAT);
		}else
		if(opponentDeck.getLength() < 4){
			Log.i(TAG, "End Called. Player Victorious.");
			player.triggerVictory();
			opponent.triggerVictory();
			endDialog(VICTORY);
		}
		return !end;
	}

	private void evalWar() {
		// Only the first of the four war cards decides the war. The other three go to the winner
		// with it.
		int result = compare(playerWarCards[0].getNumber(), opponentWarCards[0].getNumber());
		if(result != 0){
			takeCards(result > 0, 
					new Card[]{playerCard, playerWarCards[0], playerWarCards[1], playerWarCards[2], playerWarCards[3]}, 
					new Card[]{opponentCard, opponentWarCards[0], opponentWarCards[1], opponentWarCards[2], opponentWarCards[3]},
					TYPE_WAR);
			status = TABLE_EMPTY;
		}else{
			// Called directly here; the double war needs no extra tap before its cards are laid
			// out.
			initDoubleWar();
		}
		
		//Update card counts
		player.numberOfCards = String.valueOf(playerDeck.getLength());
		opponent.numberOfCards = String.valueOf(opponentDeck.getLength());
	}

	private void initDoubleWar() {
		// Same rule as a war: each side needs 4 more cards, otherwise the game ends here.
		if(enoughForWar()){
			// Slot layout per side: 0 first war card, 1 to 4 four new cards from the deck, 5 the
			// battle card, 6 to 8 the other three war cards, 9 in all. evalDoubleWar compares slot
			// 1.
			playerTempDeck[0] = playerWarCards[0];
			playerTempDeck[5] = playerCard;
			opponentTempDeck[0] = opponentWarCards[0];
			opponentTempDeck[5] = opponentCard;
			for(int i = 0; i < 4; i++){
				playerTempDeck[i + 1] = playerDeck.getCard();
				opponentTempDeck[i + 1] = opponentDeck.getCard();
			}
			for(int i = 0; i < 3; i++){
				playerTempDeck[i + 6] = playerWarCards[i + 1];
				opponentTempDeck[i + 6] = opponentWarCards[i + 1];
			}
			
			//Play war sound here.
			if(!mute)
				playSound(WAR_SOUND);
			
			//Slide the cards to simulate a second war.
			player.doubleWar(playerTempDeck);
			opponent.doubleWar(opponentTempDeck);
			
			status = CARDS_PLACED_DOUBLE_WAR;
		}
	}

	private void evalDoubleWar() {
		int result = compare(playerTempDeck[1].getNumber(), opponentTempDeck[1].getNumber());
		if(result == 0){
			// A second tie on slot 1 is settled by the sum of all nine numbers per side. If the
			// sums are equal too, Math.random()*2 <= 1 picks the player about half the time.
			int playerTotal = 0, opponentTotal = 0;
			for(int i = 0; i < 9; i++){
				playerTotal += playerTempDeck[i].getNumber();
				opponentTotal += opponentTempDeck[i].getNumber();
			}
			result = playerTotal > opponentTotal || (playerTotal == opponentTotal && (Math.random() * 2) <= 1) ? 1 : -1;
		}
		takeCards(result > 0, playerTempDeck, opponentTempDeck, TYPE_DOUBLE_WAR);
		
		//Update card counts
		player.numberOfCards = String.valueOf(playerDeck.getLength());
		opponent.numberOfCards = String.valueOf(opponentDeck.getLength());
		
		status = TABLE_EMPTY;
	}
	
	/**
	 * Gives every card of a war to the winner's deck, sends them to the winner's pile on screen
	 * and counts the war.
	 */
	private void takeCards(boolean win, Card[] playerCards, Card[] opponentCards, int type) {
		Deck winnerDeck = win ? playerDeck : opponentDeck;
		for(int i = 0; i < playerCards.length; i++){
			winnerDeck.addCard(playerCards[i]);
			winnerDeck.addCard(opponentCards[i]);
		}
		WarView winner = win ? player : opponent;
		int xTovel = winner.getDeckX(), yTovel = winner.getDeckY();
		player.endWar(xTovel, yTovel);
		opponent.endWar(xTovel, yTovel);
		updateCount(type, win);
	}
	
	private void shuffleCards(){
		// Reshuffling is allowed only with an empty table, because cards in play are held outside
		// the decks.
		if(status != TABLE_EMPTY){
			Toast.makeText(this, "Please clear the table first.", Toast.LENGTH_SHORT).show();
		}else{
			if(!mute)
				playSound(SHUFFLE_SOUND);
			playerDeck.shuffle();
			opponentDeck.shuffle();
		}
	}

	/**
	 * Wars count as battles too. TYPE_DOUBLE_WAR adds to both the war and double-war counts.
	 */
	private void updateCount(int type, boolean win) {
		battleCount++;
		if(win)
			battleWonCount++;
		if(type != TYPE_BATTLE){
			warCount++;
			if(win)
				warWonCount++;
		}
		if(type == TYPE_DOUBLE_WAR){
			doubleWarCount++;
			if(win)
				doubleWarWonCount++;
		}
		showCounts();
	}
	
	private void showCounts() {
		player.numberOfBattles = String.valueOf(battleCount);
		player.battlesWon = String.valueOf(battleWonCount);
		player.numberOfWars = String.valueOf(warCount);
		player.warsWon = String.valueOf(warWonCount);
	}
	
	private void endDialog(int condition){
		//This here is the EndGameDialog. Handles when the loser looses and the awards to the winner.
		end = true;
		
		AlertDialog.Builder alert_box = new AlertDialog.Builder(this);
		String message;
		AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);
		boolean sound = !mute && manager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
		if(condition == VICTORY){
			// War's onActivityResult reads this to offer the rate box.
			setResult(RESULT_OK);
			alert_box.setTitle(R.string.victory_title);
			message = getString(R.string.victory_text);
			if(sound)
				victorySong.start();
		}else
		if(condition == DEFEAT){
			alert_box.setTitle(R.string.defeat_title);
			message = getString(R.string.defeat_body);
			if(sound)
				defeatSong.start();
		}else{
			alert_box.setTitle("Draw!");
			message = "Neither player could complete the war, so a tie has occurred.";
		}
		message += "\nBattles Won: "+player.battlesWon+" of "+player.numberOfBattles;
		message += "\nWars Won: "+player.warsWon+" of "+player.numberOfWars;
		message += "\nTotal Time: "+player.stopWatch.getMinutes()+" min "+player.stopWatch.getSeconds()+" sec";
		alert_box.setMessage(message);
		alert_box.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				WarEngine.this.finish();
			}
		});
		alert_box.show();
		
		//Record data. Stats are stored as floats and accumulated across games. The games total
		//counts every finished game, including ties and defeats. Double wars are recorded
		//separately from wars.
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		int wars = warCount - doubleWarCount;
		if(sharedPrefs.getBoolean("half_cards", false)){
			putFigures(sharedPrefs, editor, 
					add(sharedPrefs, editor, Statistics.KEY_GAMES_WON_TOTAL_QUICK, 1),
					add(sharedPrefs, editor, Statistics.KEY_BATTLES_WON_TOTAL_QUICK, battleCount),
					add(sharedPrefs, editor, Statistics.KEY_WARS_WON_TOTAL_QUICK, wars),
					add(sharedPrefs, editor, Statistics.KEY_DOUBLE_WARS_WON_TOTAL_QUICK, doubleWarCount),
					Statistics.KEY_AVG_BATTLES_QUICK, Statistics.KEY_AVG_WARS_QUICK, Statistics.KEY_AVG_DOUBLE_WARS_QUICK,
					Statistics.KEY_MOST_BATTLES_QUICK, Statistics.KEY_MOST_WARS_QUICK, Statistics.KEY_MOST_DOUBLE_WARS_QUICK,
					Statistics.KEY_LEAST_BATTLES_QUICK);
		}else{
			add(sharedPrefs, editor, Statistics.KEY_GAMES_WON, condition == VICTORY ? 1 : 0);
			add(sharedPrefs, editor, Statistics.KEY_BATTLES_WON, battleWonCount);
			add(sharedPrefs, editor, Statistics.KEY_WARS_WON, warWonCount - doubleWarWonCount);
			add(sharedPrefs, editor, Statistics.KEY_DOUBLE_WARS_WON, doubleWarWonCount);
			putFigures(sharedPrefs, editor, 
					add(sharedPrefs, editor, Statistics.KEY_GAMES_WON_TOTAL, 1),
					add(sharedPrefs, editor, Statistics.KEY_BATTLES_WON_TOTAL, battleCount),
					add(sharedPrefs, editor, Statistics.KEY_WARS_WON_TOTAL, wars),
					add(sharedPrefs, editor, Statistics.KEY_DOUBLE_WARS_WON_TOTAL, doubleWarCount),
					Statistics.KEY_AVG_BATTLES, Statistics.KEY_AVG_WARS, Statistics.KEY_AVG_DOUBLE_WARS,
					Statistics.KEY_MOST_BATTLES, Statistics.KEY_MOST_WARS, Statistics.KEY_MOST_DOUBLE_WARS,
					Statistics.KEY_LEAST_BATTLES);
		}
		//A finished game can't be resumed
		editor.putBoolean("save", false);
		editor.commit();
	}
	
	/**
	 * Adds value to the float stored under key and returns the new total.
	 */
	private float add(SharedPreferences sharedPrefs, SharedPreferences.Editor editor, String key, float value) {
		value += sharedPrefs.getFloat(key, 0);
		editor.putFloat(key, value);
		return value;
	}
	
	/**
	 * keys: average battles, wars and double wars per game, the most battles, wars and double wars
	 * in one game, and the fewest battles in one game (0 means no game yet).
	 */
	private void putFigures(SharedPreferences sharedPrefs, SharedPreferences.Editor editor, float games, 
			float battles, float wars, float doubleWars, String... keys) {
		editor.putFloat(keys[0], battles / games);
		editor.putFloat(keys[1], wars / games);
		editor.putFloat(keys[2], doubleWars / games);
		editor.putFloat(keys[3], Math.max(sharedPrefs.getFloat(keys[3], 0), battleCount));
		editor.putFloat(keys[4], Math.max(sharedPrefs.getFloat(keys[4], 0), warCount - doubleWarCount));
		editor.putFloat(keys[5], Math.max(sharedPrefs.getFloat(keys[5], 0), doubleWarCount));
		float least = sharedPrefs.getFloat(keys[6], 0);
		editor.putFloat(keys[6], least == 0 ? battleCount : Math.min(least, battleCount));
	}
	
	/**
	 * Stores the game for War's Resume button. Cards on the table go back to the front of their
	 * owner's hand in the order they were dealt, so the next deal starts with the battle card.
	 */
	private void saveGame() {
		if(status == CARDS_PLACED){
			putBack(playerDeck, playerCard);
			putBack(opponentDeck, opponentCard);
		}else
		if(status == WAR){
			putBack(playerDeck, playerCard, playerWarCards[0], playerWarCards[1], playerWarCards[2], playerWarCards[3]);
			putBack(opponentDeck, opponentCard, opponentWarCards[0], opponentWarCards[1], opponentWarCards[2], opponentWarCards[3]);
		}else
		if(status == CARDS_PLACED_DOUBLE_WAR){
			Card[] p = playerTempDeck, o = opponentTempDeck;
			putBack(playerDeck, p[5], p[0], p[6], p[7], p[8], p[1], p[2], p[3], p[4]);
			putBack(opponentDeck, o[5], o[0], o[6], o[7], o[8], o[1], o[2], o[3], o[4]);
		}
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putString("save_player", handToString(playerDeck));
		editor.putString("save_opponent", handToString(opponentDeck));
		editor.putInt("save_battles", battleCount);
		editor.putInt("save_battles_won", battleWonCount);
		editor.putInt("save_wars", warCount);
		editor.putInt("save_wars_won", warWonCount);
		editor.putInt("save_double_wars", doubleWarCount);
		editor.putInt("save_double_wars_won", doubleWarWonCount);
		editor.putLong("save_time", player.stopWatch.getTime());
		editor.putBoolean("save", true);
		editor.commit();
	}
	
	private void putBack(Deck deck, Card... cards) {
		for(int i = cards.length - 1; i >= 0; i--)
			deck.addCardToFront(cards[i]);
	}
	
	/**
	 * A hand as "number:suiteNumber," pairs, front card first.
	 */
	private String handToString(Deck deck) {
		StringBuilder hand = new StringBuilder();
		for(int i = 0; i < deck.getLength(); i++)
			hand.append(deck.viewCard(i).getNumber()).append(':').append(deck.viewCard(i).getSuiteNumber()).append(',');
		return hand.toString();
	}
	
	private Deck stringToHand(String hand) {
		Deck deck = new Deck();
		for(String card : hand.split(",")){
			// An empty hand is saved as "", which splits into one empty piece.
			if(card.length() > 0){
				String[] parts = card.split(":");
				deck.addCard(new Card(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), 
						getResources(), screenWidth, displayDensity));
			}
		}
		return deck;
	}
	
	/**
	 * Rebuilds the hands, counts and time that saveGame stored.
	 */
	private void loadGame(SharedPreferences sharedPrefs) {
		playerDeck = stringToHand(sharedPrefs.getString("save_player", ""));
		opponentDeck = stringToHand(sharedPrefs.getString("save_opponent", ""));
		battleCount = sharedPrefs.getInt("save_battles", 0);
		battleWonCount = sharedPrefs.getInt("save_battles_won", 0);
		warCount = sharedPrefs.getInt("save_wars", 0);
		warWonCount = sharedPrefs.getInt("save_wars_won", 0);
		doubleWarCount = sharedPrefs.getInt("save_double_wars", 0);
		doubleWarWonCount = sharedPrefs.getInt("save_double_wars_won", 0);
		player.stopWatch.setPauseTime(sharedPrefs.getLong("save_time", 0));
		showCounts();
	}
	
	private void playSound(int sound) {
		AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);
		if(manager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL){
			// Volume is the music stream's share of its maximum. Example: level 7 of 15 plays at
			// about 0.47.
			streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			mSoundPool.play(mSoundPoolMap.get(sound), streamVolume, streamVolume, 1, 0, 1f);
		}
	}
}
