/*
 * Shows the player's stored game statistics, read from the default shared preferences, on a screen
 * that is filled in only when the "premium" flag is set. The public key constants name the
 * preference entries this screen reads, and every value is fetched as a float with 0 as the
 * default. Win rows pair a won count with its total and a percentage, while the average, most and
 * least rows print their stored value directly. Without premium, the layout keeps its premium
 * notice and no view field is looked up, so all of them stay null.
 */
package com.evlador.War;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

public class Statistics extends Activity {
	/**
	 * Denominators for the first four win rows: each ..._TOTAL key pairs with the ..._WON key of
	 * the same row below to form one "won / total (percent)%" line.
	 */
	public static final String KEY_GAMES_WON_TOTAL = "gamesWonTotal"; 
	public static final String KEY_BATTLES_WON_TOTAL = "battlesWonTotal";
	public static final String KEY_WARS_WON_TOTAL = "warsWonTotal";
	public static final String KEY_DOUBLE_WARS_WON_TOTAL = "doubleWarsWonTotal";
	
	public static final String KEY_GAMES_WON = "gamesWon";
	public static final String KEY_BATTLES_WON = "battlesWon";
	public static final String KEY_WARS_WON = "warsWon";
	public static final String KEY_DOUBLE_WARS_WON = "doubleWarsWon";
	
	/**
	 * Same pairing as above, for the rows bound to the mp_ view ids.
	 */
	public static final String KEY_MP_GAMES_WON_TOTAL = "mGamesWonTotal"; 
	public static final String KEY_MP_BATTLES_WON_TOTAL = "mBattlesWonTotal";
	public static final String KEY_MP_WARS_WON_TOTAL = "mWarsWonTotal";
	public static final String KEY_MP_DOUBLE_WARS_WON_TOTAL = "mDoubleWarsWonTotal";
	
	public static final String KEY_MP_GAMES_WON = "mGamesWon";
	public static final String KEY_MP_BATTLES_WON = "mBattlesWon";
	public static final String KEY_MP_WARS_WON = "mWarsWon";
	public static final String KEY_MP_DOUBLE_WARS_WON = "mDoubleWarsWon";
	
	/**
	 * Printed as-is into the avg, most and least rows; this screen never recomputes them.
	 */
	public static final String KEY_AVG_BATTLES = "averageBattles";
	public static final String KEY_AVG_WARS = "averageWars";
	public static final String KEY_AVG_DOUBLE_WARS = "averageDoubleWars";
	
	public static final String KEY_MOST_BATTLES = "mostBattles";
	public static final String KEY_MOST_WARS = "mostWars";
	public static final String KEY_MOST_DOUBLE_WARS = "mostDoubleWars";
	public static final String KEY_LEAST_BATTLES = "leastWars";
	
	/**
	 * The Q-prefixed keys back the rows whose view ids end in _quick.
	 */
	public static final String KEY_GAMES_WON_TOTAL_QUICK = "QgamesWonTotal"; 
	public static final String KEY_BATTLES_WON_TOTAL_QUICK = "QbattlesWonTotal";
	public static final String KEY_WARS_WON_TOTAL_QUICK = "QwarsWonTotal";
	public static final String KEY_DOUBLE_WARS_WON_TOTAL_QUICK = "QdoubleWarsWonTotal";
	
	public static final String KEY_AVG_BATTLES_QUICK = "QaverageBattles";
	public static final String KEY_AVG_WARS_QUICK = "QaverageWars";
	public static final String KEY_AVG_DOUBLE_WARS_QUICK = "QaverageDoubleWars";
	
	public static final String KEY_MOST_BATTLES_QUICK = "QmostBattles";
	public static final String KEY_MOST_WARS_QUICK = "QmostWars";
	public static final String KEY_MOST_DOUBLE_WARS_QUICK = "QmostDoubleWars";
	public static final String KEY_LEAST_BATTLES_QUICK = "QleastWars";
	
	/**
	 * These are only assigned inside the premium branch of onCreate, so any new code that touches
	 * them must check premium first.
	 */
	TextView gamesWon;
	TextView battlesWon;
	TextView warsWon;
	TextView doubleWarsWon;
	
	TextView mpGamesWon;
	TextView mpBattlesWon;
	TextView mpWarsWon;
	TextView mpDoubleWarsWon;
	
	TextView avgBattles;
	TextView avgWars;
	TextView avgDoubleWars;
	
	TextView mostBattles;
	TextView mostWars;
	TextView mostDoubleWars;
	TextView leastBattles;
	
	TextView avgBattlesQuick;
	TextView avgWarsQuick;
	TextView avgDoubleWarsQuick;
    
	TextView mostBattlesQuick;
	TextView mostWarsQuick;
	TextView mostDoubleWarsQuick;
	TextView leastBattlesQuick;
	
	SharedPreferences sharedPrefs;
	/**
	 * Read once in onCreate, so a change to the flag while this screen is open shows only after
	 * the activity is recreated.
	 */
	boolean premium;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById below, or those lookups return null.
		setContentView(R.layout.statistics); 
		
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		premium = sharedPrefs.getBoolean("premium", false);
		// Only premium users get the notice hidden and the numbers filled in.
		if(premium) {
			TextView premTitle = (TextView)findViewById(R.id.stat_prem_title);
			TextView premText = (TextView)findViewById(R.id.stat_prem_required);
			premTitle.setVisibility(View.GONE);
			premText.setVisibility(View.GONE);
			gamesWon = (TextView)findViewById(R.id.games_won);
			battlesWon = (TextView)findViewById(R.id.battles_won);
			warsWon = (TextView)findViewById(R.id.wars_won);
			doubleWarsWon = (TextView)findViewById(R.id.dbl_wars_won);
			
			mpGamesWon = (TextView)findViewById(R.id.mp_games_won);
			mpBattlesWon = (TextView)findViewById(R.id.mp_battles_won);
			mpWarsWon = (TextView)findViewById(R.id.mp_wars_won);
			mpDoubleWarsWon = (TextView)findViewById(R.id.mp_dbl_wars_won);
			
			avgBattles = (TextView)findViewById(R.id.avg_battles_per_game);
			avgWars = (TextView)findViewById(R.id.avg_wars_per_game);
			avgDoubleWars = (TextView)findViewById(R.id.avg_dbl_wars_per_game);
			
			mostBattles = (TextView)findViewById(R.id.most_battles_per_game);
			mostWars = (TextView)findViewById(R.id.most_wars_per_game);
			mostDoubleWars = (TextView)findViewById(R.id.most_dbl_wars_per_game);
			leastBattles = (TextView)findViewById(R.id.least_battles_per_game);
			
			avgBattlesQuick = (TextView)findViewById(R.id.avg_battles_per_game_quick);
			avgWarsQuick = (TextView)findViewById(R.id.avg_wars_per_game_quick);
			avgDoubleWarsQuick = (TextView)findViewById(R.id.avg_dbl_wars_per_game_quick);
			
			mostBattlesQuick = (TextView)findViewById(R.id.most_battles_per_game_quick);
			mostWarsQuick = (TextView)findViewById(R.id.most_wars_per_game_quick);
			mostDoubleWarsQuick = (TextView)findViewById(R.id.most_dbl_wars_per_game_quick);
			leastBattlesQuick = (TextView)findViewById(R.id.least_battles_per_game_quick);
			
			// Counts are stored as floats, so the division below is floating-point; they are cast
			// to int only for display.
			float temp = sharedPrefs.getFloat(KEY_GAMES_WON, 0);
			float tempTotal = sharedPrefs.getFloat(KEY_GAMES_WON_TOTAL, 0);
			float percent;
			// A zero total would divide to NaN or Infinity, so the percentage shows 0 instead.
			if(tempTotal == 0) {
				percent = 0;
			} else {
				percent = temp/tempTotal;
				// Truncates to two decimals of a percent: 2 of 3 gives 0.6666667, times 10000 is
				// 6666.667, cast to 6666, divided by 100 is 66.66, shown as " 2 / 3 (66.66)%".
				percent = ((int)(percent*10000))/100f;
			}
			gamesWon.setText(" " + (int)temp + " / " + (int)tempTotal + " (" + percent + ")%");
			
			temp = sharedPrefs.getFloat(KEY_BATTLES_WON, 0);
			tempTotal = sharedPrefs.getFloat(KEY_BATTLES_WON_TOTAL, 0);
			if(tempTotal == 0) {
				percent = 0;
			} else {
				percent = temp/tempTotal;
				percent = ((int)(percent*10000))/100f;
			}
			battlesWon.setText(" " + (int)temp + " / " + (int)tempTotal + " (" + percent + ")%");
			
			temp = sharedPrefs.getFloat(KEY_WARS_WON, 0);
			tempTotal = sharedPrefs.getFloat(KEY_WARS_WON_TOTAL, 0);
			if(tempTotal == 0) {
				percent = 0;
			} else {
				percent = temp/tempTotal;
				percent = ((int)(percent*10000))/100f;
			}
			warsWon.setText(" " + (int)temp + " / " + (int)tempTotal + " (" + percent + ")%");
			
			temp = sharedPrefs.getFloat(KEY_DOUBLE_WARS_WON, 0);
			tempTotal = sharedPrefs.getFloat(KEY_DOUBLE_WARS_WON_TOTAL, 0);
			if(tempTotal == 0) {
				percent = 0;
			} else {
				percent = temp/tempTotal;
				percent = ((int)(percent*10000))/100f;
			}
			doubleWarsWon.setText(" " + (int)temp + " / " + (int)tempTotal + " (" + percent + ")%");
			
			temp = sharedPrefs.getFloat(KEY_MP_GAMES_WON, 0);
			tempTotal = sharedPrefs.getFloat(KEY_MP_GAMES_WON_TOTAL, 0);
			if(tempTotal == 0) {
				percent = 0;
			} else {
				// Same truncation in one expression; here the counts are concatenated as floats,
				// so 3 of 4 reads " 3.0 / 4.0 (75.0)%".
				percent = (int)(temp/tempTotal*10000)/100f;
			}
			mpGamesWon.setText(" " + temp + " / " + tempTotal + " (" + percent + ")%");
			
			temp = sharedPrefs.getFloat(KEY_MP_BATTLES_WON, 0);
			tempTotal = sharedPrefs.getFloat(KEY_MP_BATTLES_WON_TOTAL, 0);
			if(tempTotal == 0) {
				percent = 0;
			} else {
				percent = (int)(temp/tempTotal*10000)/100f;
			}
			mpBattlesWon.setText(" " + temp + " / " + tempTotal + " (" + percent + ")%");
			
			temp = sharedPrefs.getFloat(KEY_MP_BATTLES_WON, 0);
			tempTotal = sharedPrefs.getFloat(KEY_MP_BATTLES_WON_TOTAL, 0);
			if(tempTotal == 0) {
				percent = 0;
			} else {
				percent = (int)(temp/tempTotal*10000)/100f;
			}
			mpBattlesWon.setText(" " + temp + " / " + tempTotal + " (" + percent + ")%");
			
			temp = sharedPrefs.getFloat(KEY_MP_WARS_WON, 0);
			tempTotal = sharedPrefs.getFloat(KEY_MP_WARS_WON_TOTAL, 0);
			if(tempTotal == 0) {
				percent = 0;
			} else {
				percent = (int)(temp/tempTotal*10000)/100f;
			}
			mpWarsWon.setText(" " + temp + " / " + tempTotal + " (" + percent + ")%");
			
			temp = sharedPrefs.getFloat(KEY_MP_DOUBLE_WARS_WON, 0);
			tempTotal = sharedPrefs.getFloat(KEY_MP_DOUBLE_WARS_WON_TOTAL, 0);
			if(tempTotal == 0) {
				percent = 0;
			} else {
				percent = (int)(temp/tempTotal*10000)/100f;
			}
			mpDoubleWarsWon.setText(" " + temp + " / " + tempTotal + " (" + percent + ")%");
			
			// Stored averages and extremes are printed unformatted, so a stored 12.5 shows as "
			// 12.5" and a missing key as " 0.0".
			temp = sharedPrefs.getFloat(KEY_AVG_BATTLES, 0);
			avgBattles.setText(" " + temp);
			
			temp = sharedPrefs.getFloat(KEY_AVG_WARS, 0);
			avgWars.setText(" " + temp);
			
			temp = sharedPrefs.getFloat(KEY_AVG_DOUBLE_WARS, 0);
			avgDoubleWars.setText(" " + temp);
						
			temp = sharedPrefs.getFloat(KEY_MOST_BATTLES, 0);
			mostBattles.setText(" " + temp);
			
			temp = sharedPrefs.getFloat(KEY_MOST_WARS, 0);
			mostWars.setText(" " + temp);
			
			temp = sharedPrefs.getFloat(KEY_MOST_DOUBLE_WARS, 0);
			mostDoubleWars.setText(" " + temp);
			
			temp = sharedPrefs.getFloat(KEY_LEAST_BATTLES, 0);
			leastBattles.setText(" " + temp);
			
			// Quick-mode figures follow the same pattern with the Q-prefixed keys.
			temp = sharedPrefs.getFloat(KEY_AVG_BATTLES_QUICK, 0);
			avgBattlesQuick.setText(" " + temp);
			
			temp = sharedPrefs.getFloat(KEY_AVG_WARS_QUICK, 0);
			avgWarsQuick.setText(" " + temp);
			
			temp = sharedPrefs.getFloat(KEY_AVG_DOUBLE_WARS_QUICK, 0);
			avgDoubleWarsQuick.setText(" " + temp);
						
			temp = sharedPrefs.getFloat(KEY_MOST_BATTLES_QUICK, 0);
			mostBattlesQuick.setText(" " + temp);
			
			temp = sharedPrefs.getFloat(KEY_MOST_WARS_QUICK, 0);
			mostWarsQuick.setText(" " + temp);
			
			temp = sharedPrefs.getFloat(KEY_MOST_DOUBLE_WARS_QUICK, 0);
			mostDoubleWarsQuick.setText(" " + temp);
			
			temp = sharedPrefs.getFloat(KEY_LEAST_BATTLES_QUICK, 0);
			leastBattlesQuick.setText(" " + temp);
		}
	}
}
