/*
 * Models one playing card: its number, suit name, face bitmap, integer screen position, per-axis
 * speed and an extra pixel value, with getters and setters for each. One constructor decodes the
 * face image from app resources by suit and number. The others take a supplied bitmap or make a
 * 1x1 placeholder. On screens narrower than 600, each constructor replaces the image with a copy
 * scaled to 67.5 by 93.5 times the density. The suit is kept as a name string, and getSuiteNumber
 * maps it back to the integer codes.
 */
package com.evlador.War;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

public class Card { 
	/**
	 * Integer suit codes taken by the resource-decoding constructor and returned by
	 * getSuiteNumber, which falls back to JOKER for any name it does not recognise.
	 */
	public static final int CLUBS = 0; 
	public static final int SPADES = 1; 
	public static final int DIAMONDS = 2; 
	public static final int HEARTS = 3; 
	public static final int JOKER = 4; 
	/**
	 * For the four standard suits, setBitmap has images for 2 through 14, where 14 is the ace.
	 */
	private int number;
	private int x;
	private int y;
	private Bitmap image;
	private String suite;
	private boolean shuffled = false;
	/**
	 * Held only while the resource constructor runs, so setBitmap() can decode from it.
	 */
	private Resources res;
	/**
	 * This class only stores the speeds and extraPix; it never moves the card itself.
	 */
	private float xSpeed;
	private float ySpeed;
	private float extraPix;
	/**
	 * Card(): number, suite, resource file
	 */
	Card(int number, int suite, Resources r, int screenWidth, float density){ 
		this.number = number;
		// The suit code must be 0 to 4. Any other code leaves this.suite null, and the equals call
		// in setBitmap then throws a NullPointerException.
		switch(suite){
		case CLUBS: 
			this.suite = "Clubs"; 
			break;
		case SPADES: 
			this.suite = "Spades"; 
			break;
		case DIAMONDS: 
			this.suite = "Diamonds";
			break;
		case HEARTS: 
			this.suite = "Hearts";
			break;
		case JOKER:
			this.suite = "Joker";
				break;
		}
		// The parameter named suite shadows the field here, so this logs the integer code, not the
		// suit name.
		Log.i("WAR", "Processing card number: " + number + " suite: " + suite);
		res = r;
		// res must be assigned before this call, because setBitmap decodes from it.
		setBitmap();
		// The cast truncates. For example, density 1.5 gives 101.25 by 140.25, stored as 101 by
		// 140 pixels; density 2.0 gives 135 by 187.
		if(screenWidth < 600) {
			image = Bitmap.createScaledBitmap(image, (int)(67.5 * density), (int)(93.5 * density), true);
		}
		
		// The Resources reference is dropped after decoding, so a later call to setBitmap() has no
		// resources to decode from.
		res = null;
	}
	/**
	 * Float positions are truncated to int. For example, 10.9 is stored as 10.
	 */
	Card(int number, String suite, Bitmap i, float x, float y, int screenWidth, float density){
		this.number = number;
		this.suite = suite;
		this.image = i;
		this.x = (int)x;
		this.y = (int)y;
		if(screenWidth < 600) {
			// Scales from the supplied bitmap, so the field ends up holding the scaled copy rather
			// than i itself.
			image = Bitmap.createScaledBitmap(i, (int)(67.5 * density), (int)(93.5 * density), true);
		}
	}
	Card(int number, String suite, int screenWidth, float density){
		this.number = number;
		this.suite = suite;
		// A 1x1 ARGB_4444 placeholder stands in for a face image. On small screens it is stretched
		// to the card size like any other image.
		image = Bitmap.createBitmap(1,  1, Bitmap.Config.ARGB_4444);
		if(screenWidth < 600) {
			image = Bitmap.createScaledBitmap(image, (int)(67.5 * density), (int)(93.5 * density), true);
		}
	}
	/**
	 * Same as the positioned constructor, but x and y stay at their default of 0.
	 */
	Card(int number, String suite, Bitmap i, int screenWidth, float density){ 
		this.number = number;
		this.suite = suite;
		this.image = i;
		if(screenWidth < 600) {
			image = Bitmap.createScaledBitmap(i, (int)(67.5 * density), (int)(93.5 * density), true);
		}
	}
	public int getNumber(){ 
		return this.number; 
	}
	public String getSuite(){
		return this.suite;
	}
	public boolean getShuffled(){
		return this.shuffled;
	}
	public Bitmap getBitmap(){
		return this.image;
	}
	public int getX(){
		return this.x;
	}
	public int getY(){ 
		return this.y; 
	}
	public void setBitmap(Bitmap i){ 
		this.image = i; 
	}
	/**
	 * The (int) cast truncates toward zero, so -0.7 becomes 0 and 3.9 becomes 3.
	 */
	public void setX(float x){ 
		this.x = (int) x; 
	}
	public void setY(float y){ 
		this.y = (int)y; 
	}
	public void setShuffled(boolean b){ 
		this.shuffled = b; 
	}
	public float getXSpeed(){ 
		return this.xSpeed; 
	}
	public float getYSpeed(){
		return this.ySpeed; 
	}

	public void setXSpeed(float s){ 
		this.xSpeed = s; 
	}
	public void setYSpeed(float ySpeed){
		this.ySpeed = ySpeed; 
	}
	
	public float getExtraPix(){
		return extraPix;
	}
	
	public void setExtraPix(float extraPix){
		this.extraPix = extraPix;
	}
	
	public int getSuiteNumber(){
		// The comparison is exact and case-sensitive. "Joker", and any other name outside the four
		// suits, maps to JOKER.
		return suite.equals("Clubs") ? CLUBS : suite.equals("Spades") ? SPADES : suite.equals("Hearts") ? HEARTS : suite.equals("Diamonds") ? DIAMONDS : JOKER;
	}

	public String toString(){

		// The result ends in a newline. For example, an ace of hearts prints as "14 of Hearts"
		// followed by a line break.
		return number + " of " + suite + "\n";

	}

	public String verbose(){
		// For example, a two of clubs at the origin gives "Card: 2 of Clubs  Position: 0,0".
		return "Card: " + number + " of " + suite + "  Position: " + x + "," + y;
	}

	/**
	 * Picks the drawable by suit name, then by number. A standard suit with a number outside 2 to
	 * 14 leaves image unchanged. Any name other than the four suits gets the joker image, whatever
	 * its number.
	 */
	public void setBitmap(){ 
		if(suite.equals("Hearts") ){ 
			switch(number){
			case 2: 
				image = BitmapFactory.decodeResource(res, R.drawable.two_hearts); 
				break;
			case 3: 
				image = BitmapFactory.decodeResource(res, R.drawable.three_hearts); 
				break;
			case 4: 
				image = BitmapFactory.decodeResource(res, R.drawable.four_hearts); 
				break;
			case 5: 
				image = BitmapFactory.decodeResource(res, R.drawable.five_hearts); 
				break;
			case 6: 
				image = BitmapFactory.decodeResource(res, R.drawable.six_hearts); 
				break;
			case 7: 
				image = BitmapFactory.decodeResource(res, R.drawable.seven_hearts); 
				break;
			case 8: 
				image = BitmapFactory.decodeResource(res, R.drawable.eight_hearts); 
				break;
			case 9: 
				image = BitmapFactory.decodeResource(res, R.drawable.nine_hearts); 
				break;
			case 10: 
				image = BitmapFactory.decodeResource(res, R.drawable.ten_hearts); 
				break;
			case 11: 
				image = BitmapFactory.decodeResource(res, R.drawable.jack_hearts); 
				break;
			case 12: 
				image = BitmapFactory.decodeResource(res, R.drawable.queen_hearts); 
				break;
			case 13: 
				image = BitmapFactory.decodeResource(res, R.drawable.king_hearts); 
				break;
			// 14 is the ace; this holds for each suit below as well.
			case 14:
				image = BitmapFactory.decodeResource(res,R.drawable.ace_hearts); 
				break; 
			} 
		} else if(suite.equals("Clubs")) {
			switch(number){
			case 2: 
				image = BitmapFactory.decodeResource(res, R.drawable.two_clubs); 
				break;
			case 3: 
				image = BitmapFactory.decodeResource(res, R.drawable.three_clubs); 
				break;
			case 4: 
				image = BitmapFactory.decodeResource(res, R.drawable.four_clubs); 
				break;
			case 5: 
				image = BitmapFactory.decodeResource(res, R.drawable.five_clubs); 
				break;
			case 6: 
				image = BitmapFactory.decodeResource(res, R.drawable.six_clubs); 
				break;
			case 7: 
				image = BitmapFactory.decodeResource(res, R.drawable.seven_clubs); 
				break;
			case 8: 
				image = BitmapFactory.decodeResource(res, R.drawable.eight_clubs); 
				break;
			case 9: 
				image = BitmapFactory.decodeResource(res, R.drawable.nine_clubs); 
				break;
			case 10: 
				image = BitmapFactory.decodeResource(res, R.drawable.ten_clubs); 
				break;
			case 11: 
				image = BitmapFactory.decodeResource(res, R.drawable.jack_clubs); 
				break;
			case 12: 
				image = BitmapFactory.decodeResource(res, R.drawable.queen_clubs); 
				break;
			case 13: 
				image = BitmapFactory.decodeResource(res, R.drawable.king_clubs); 
				break;
			case 14: 
				image = BitmapFactory.decodeResource(res,R.drawable.ace_clubs); 
				break;
			}
		} else if(suite.equals("Spades")){
			switch(number){
			case 2: 
				image = BitmapFactory.decodeResource(res,R.drawable.two_spades); 
				break;
			case 3: 
				image = BitmapFactory.decodeResource(res,R.drawable.three_spades); 
				break;
			case 4: 
				image = BitmapFactory.decodeResource(res,R.drawable.four_spades); 
				break;
			case 5: 
				image = BitmapFactory.decodeResource(res,R.drawable.five_spades); 
				break;
			case 6: 
				image = BitmapFactory.decodeResource(res,R.drawable.six_spades); 
				break;
			case 7: 
				image = BitmapFactory.decodeResource(res,R.drawable.seven_spades); 
				break;
			case 8: 
				image = BitmapFactory.decodeResource(res,R.drawable.eight_spades); 
				break;
			case 9: 
				image = BitmapFactory.decodeResource(res,R.drawable.nine_spades); 
				break;
			case 10: 
				image = BitmapFactory.decodeResource(res,R.drawable.ten_spades); 
				break;
			case 11: 
				image = BitmapFactory.decodeResource(res,R.drawable.jack_spades); 
				break;
			case 12: 
				image = BitmapFactory.decodeResource(res,R.drawable.queen_spades); 
				break;
			case 13: 
				image = BitmapFactory.decodeResource(res,R.drawable.king_spades); 
				break;
			case 14: 
				image = BitmapFactory.decodeResource(res,R.drawable.ace_spades); 
				break;
			}
		} else if(suite.equals("Diamonds")){
			switch(number){
			case 2: 
				image = BitmapFactory.decodeResource(res,R.drawable.two_diamonds); 
				break;
			case 3: 
				image = BitmapFactory.decodeResource(res,R.drawable.three_diamonds); 
				break;
			case 4: 
				image = BitmapFactory.decodeResource(res,R.drawable.four_diamonds); 
				break;
			case 5: 
				image = BitmapFactory.decodeResource(res,R.drawable.five_diamonds); 
				break;
			case 6: 
				image = BitmapFactory.decodeResource(res,R.drawable.six_diamonds); 
				break;
			case 7: 
				image = BitmapFactory.decodeResource(res,R.drawable.seven_diamonds); 
				break;
			case 8: 
				image = BitmapFactory.decodeResource(res,R.drawable.eight_diamonds); 
				break;
			case 9: 
				image = BitmapFactory.decodeResource(res,R.drawable.nine_diamonds); 
				break;
			case 10: 
				image = BitmapFactory.decodeResource(res,R.drawable.ten_diamonds); 
				break;
			case 11: 
				image = BitmapFactory.decodeResource(res,R.drawable.jack_diamonds); 
				break;
			case 12: 
				image = BitmapFactory.decodeResource(res,R.drawable.queen_diamonds); 
				break;
			case 13: 
				image = BitmapFactory.decodeResource(res,R.drawable.king_diamonds); 
				break;
			case 14: 
				image = BitmapFactory.decodeResource(res,R.drawable.ace_diamonds); 
				break;
			}
		} else {
			// Every unmatched suit name reaches this branch. That includes "Joker", which the
			// first constructor sets for code JOKER.
			image = BitmapFactory.decodeResource(res, R.drawable.joker);
		}
		
	}
}
