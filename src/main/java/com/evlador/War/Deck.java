/*
 * Keeps an ordered list of Card objects for the War game and gives it queue-like operations:
 * drawing takes from the front, and cards can be appended to the back or pushed onto the front.
 * The resource-based constructor builds a full 52-card set, decoding each card's bitmap and
 * passing the screen width and density on to Card. shuffle relies on each card's shuffled flag to
 * decide which positions still get swapped. getPlayerDecks splits the current order into two
 * halves, each wrapped in a new Deck.
 */
package com.evlador.War;

import android.content.res.Resources;
import android.graphics.BitmapFactory;

import java.util.ArrayList;

public class Deck {
	/**
	 * Index 0 is the front of the deck, which getCard removes and addCardToFront fills.
	 */
	private ArrayList<Card> cards;
	
	/**
	 * Creates an empty deck that grows only through addCard or addCardToFront.
	 */
	Deck() {
		cards = new ArrayList<Card>();
	}
	
	/**
	 * Adds cards in suit order Clubs, Spades, Hearts, Diamonds, each suit starting with its ace.
	 * The ace has value 14 so it outranks the king at 13. Construction performs 52 bitmap decodes,
	 * one per card.
	 */
	Deck(Resources res, int screenWidth, float displayDensity) {
		cards = new ArrayList<Card>();
		
		cards.add(new Card(14, "Clubs", BitmapFactory.decodeResource(res, R.drawable.ace_clubs), screenWidth, displayDensity));
		cards.add(new Card(2, "Clubs", BitmapFactory.decodeResource(res, R.drawable.two_clubs), screenWidth, displayDensity));
		cards.add(new Card(3, "Clubs", BitmapFactory.decodeResource(res, R.drawable.three_clubs), screenWidth, displayDensity));
		cards.add(new Card(4, "Clubs", BitmapFactory.decodeResource(res, R.drawable.four_clubs), screenWidth, displayDensity));
		cards.add(new Card(5, "Clubs", BitmapFactory.decodeResource(res, R.drawable.five_clubs), screenWidth, displayDensity));
		cards.add(new Card(6, "Clubs", BitmapFactory.decodeResource(res, R.drawable.six_clubs), screenWidth, displayDensity));
		cards.add(new Card(7, "Clubs", BitmapFactory.decodeResource(res, R.drawable.seven_clubs), screenWidth, displayDensity));
		cards.add(new Card(8, "Clubs", BitmapFactory.decodeResource(res, R.drawable.eight_clubs), screenWidth, displayDensity));
		cards.add(new Card(9, "Clubs", BitmapFactory.decodeResource(res, R.drawable.nine_clubs), screenWidth, displayDensity));
		cards.add(new Card(10, "Clubs", BitmapFactory.decodeResource(res, R.drawable.ten_clubs), screenWidth, displayDensity));
		cards.add(new Card(11, "Clubs", BitmapFactory.decodeResource(res, R.drawable.jack_clubs), screenWidth, displayDensity));
		cards.add(new Card(12, "Clubs", BitmapFactory.decodeResource(res, R.drawable.queen_clubs), screenWidth, displayDensity));
		cards.add(new Card(13, "Clubs", BitmapFactory.decodeResource(res, R.drawable.king_clubs), screenWidth, displayDensity));
		cards.add(new Card(14, "Spades", BitmapFactory.decodeResource(res, R.drawable.ace_spades), screenWidth, displayDensity));
		cards.add(new Card(2, "Spades", BitmapFactory.decodeResource(res, R.drawable.two_spades), screenWidth, displayDensity));
		cards.add(new Card(3, "Spades", BitmapFactory.decodeResource(res, R.drawable.three_spades), screenWidth, displayDensity));
		cards.add(new Card(4, "Spades", BitmapFactory.decodeResource(res, R.drawable.four_spades), screenWidth, displayDensity));
		cards.add(new Card(5, "Spades", BitmapFactory.decodeResource(res, R.drawable.five_spades), screenWidth, displayDensity));
		cards.add(new Card(6, "Spades", BitmapFactory.decodeResource(res, R.drawable.six_spades), screenWidth, displayDensity));
		cards.add(new Card(7, "Spades", BitmapFactory.decodeResource(res, R.drawable.seven_spades), screenWidth, displayDensity));
		cards.add(new Card(8, "Spades", BitmapFactory.decodeResource(res, R.drawable.eight_spades), screenWidth, displayDensity));
		cards.add(new Card(9, "Spades", BitmapFactory.decodeResource(res, R.drawable.nine_spades), screenWidth, displayDensity));
		cards.add(new Card(10, "Spades", BitmapFactory.decodeResource(res, R.drawable.ten_spades), screenWidth, displayDensity));
		cards.add(new Card(11, "Spades", BitmapFactory.decodeResource(res, R.drawable.jack_spades), screenWidth, displayDensity));
		cards.add(new Card(12, "Spades", BitmapFactory.decodeResource(res, R.drawable.queen_spades), screenWidth, displayDensity));
		cards.add(new Card(13, "Spades", BitmapFactory.decodeResource(res, R.drawable.king_spades), screenWidth, displayDensity));
		cards.add(new Card(14, "Hearts", BitmapFactory.decodeResource(res, R.drawable.ace_hearts), screenWidth, displayDensity));
		cards.add(new Card(2, "Hearts", BitmapFactory.decodeResource(res, R.drawable.two_hearts), screenWidth, displayDensity));
		cards.add(new Card(3, "Hearts", BitmapFactory.decodeResource(res, R.drawable.three_hearts), screenWidth, displayDensity));
		cards.add(new Card(4, "Hearts", BitmapFactory.decodeResource(res, R.drawable.four_hearts), screenWidth, displayDensity));
		cards.add(new Card(5, "Hearts", BitmapFactory.decodeResource(res, R.drawable.five_hearts), screenWidth, displayDensity));
		cards.add(new Card(6, "Hearts", BitmapFactory.decodeResource(res, R.drawable.six_hearts), screenWidth, displayDensity));
		cards.add(new Card(7, "Hearts", BitmapFactory.decodeResource(res, R.drawable.seven_hearts), screenWidth, displayDensity));
		cards.add(new Card(8, "Hearts", BitmapFactory.decodeResource(res, R.drawable.eight_hearts), screenWidth, displayDensity));
		cards.add(new Card(9, "Hearts", BitmapFactory.decodeResource(res, R.drawable.nine_hearts), screenWidth, displayDensity));
		cards.add(new Card(10, "Hearts", BitmapFactory.decodeResource(res, R.drawable.ten_hearts), screenWidth, displayDensity));
		cards.add(new Card(11, "Hearts", BitmapFactory.decodeResource(res, R.drawable.jack_hearts), screenWidth, displayDensity));
		cards.add(new Card(12, "Hearts", BitmapFactory.decodeResource(res, R.drawable.queen_hearts), screenWidth, displayDensity));
		cards.add(new Card(13, "Hearts", BitmapFactory.decodeResource(res, R.drawable.king_hearts), screenWidth, displayDensity));
		cards.add(new Card(14, "Diamonds", BitmapFactory.decodeResource(res, R.drawable.ace_diamonds), screenWidth, displayDensity));
		cards.add(new Card(2, "Diamonds", BitmapFactory.decodeResource(res, R.drawable.two_diamonds), screenWidth, displayDensity));
		cards.add(new Card(3, "Diamonds", BitmapFactory.decodeResource(res, R.drawable.three_diamonds), screenWidth, displayDensity));
		cards.add(new Card(4, "Diamonds", BitmapFactory.decodeResource(res, R.drawable.four_diamonds), screenWidth, displayDensity));
		cards.add(new Card(5, "Diamonds", BitmapFactory.decodeResource(res, R.drawable.five_diamonds), screenWidth, displayDensity));
		cards.add(new Card(6, "Diamonds", BitmapFactory.decodeResource(res, R.drawable.six_diamonds), screenWidth, displayDensity));
		cards.add(new Card(7, "Diamonds", BitmapFactory.decodeResource(res, R.drawable.seven_diamonds), screenWidth, displayDensity));
		cards.add(new Card(8, "Diamonds", BitmapFactory.decodeResource(res, R.drawable.eight_diamonds), screenWidth, displayDensity));
		cards.add(new Card(9, "Diamonds", BitmapFactory.decodeResource(res, R.drawable.nine_diamonds), screenWidth, displayDensity));
		cards.add(new Card(10, "Diamonds", BitmapFactory.decodeResource(res, R.drawable.ten_diamonds), screenWidth, displayDensity));
		cards.add(new Card(11, "Diamonds", BitmapFactory.decodeResource(res, R.drawable.jack_diamonds), screenWidth, displayDensity));
		cards.add(new Card(12, "Diamonds", BitmapFactory.decodeResource(res, R.drawable.queen_diamonds), screenWidth, displayDensity));
		cards.add(new Card(13, "Diamonds", BitmapFactory.decodeResource(res, R.drawable.king_diamonds), screenWidth, displayDensity));
	}
	
	/**
	 * Stores the given list reference without copying it, so later changes through this deck also
	 * show up in the caller's list.
	 */
	Deck(ArrayList<Card> cards) {
		this.cards = cards;
	}
	
	public int getLength() {
		return cards.size();
	}
	
	/**
	 * Removes and returns the front card, and every remaining card shifts down one index. On an
	 * empty deck ArrayList.remove(0) throws IndexOutOfBoundsException, so callers should check
	 * getLength first.
	 */
	public Card getCard() {
		return cards.remove(0);
	}
	
	/**
	 * Reads a card without removing it, so the deck keeps its size and order.
	 */
	public Card viewCard(int index) {
		return cards.get(index);
	}
	
	public void addCard(Card card) {
		cards.add(card);
	}
	
	/**
	 * Inserts at index 0 so that the next getCard returns this card.
	 */
	public void addCardToFront(Card card) {
		cards.add(0, card);
	}
	
	public void clearDeck() {
		cards.clear();
	}
	
	/**
	 * Shuffles in place using the per-card shuffled flag. Position i is swapped with a random
	 * position only if the card now at i has not yet been moved in this pass. Both cards in a swap
	 * are then marked, so a card moved into a later slot is skipped when the loop reaches it.
	 */
	public void shuffle() {
		//Lets communicate that each card is unshuffled
		for (int i = cards.size() - 1; i > -1; i --) {
			cards.get(i).setShuffled(false);
		}
		//Now we shuffle
		for (int i=0;i<cards.size();i++) {
			// Math.random() is in [0, 1), so the product is truncated into the range 0 to size-1.
			// For example, with 52 cards, 0.999 * 52 = 51.948, which becomes 51. The index is
			// drawn even when position i ends up being skipped, and it may equal i, which leaves
			// that card in place but marked.
			int randomIndex = (int) (Math.random()*cards.size());
			
			if (cards.get(i).getShuffled() == false) {
				Card tempCard = cards.get(i);
				cards.set(i, cards.get(randomIndex));
				cards.set(randomIndex, tempCard);
				cards.get(i).setShuffled(true);
				cards.get(randomIndex).setShuffled(true);
			}
		}
	}
	
	/**
	 * Both halves use integer division. With 52 cards, deck 0 gets indices 0 to 25 and deck 1 gets
	 * 26 to 51. With 51 cards, the half is 25, so deck 1 gets 25 to 49 and the card at index 50
	 * goes into neither deck. This deck is not emptied, and the new decks hold the same Card
	 * objects.
	 */
	public Deck[] getPlayerDecks() {
		Deck[] decks = new Deck[2];
		// toArray() returns Object[], so each element below is cast back to Card.
		Object[] cardArray = cards.toArray();
		ArrayList<Card> tempCardsOne = new ArrayList<Card>();
		ArrayList<Card> tempCardsTwo = new ArrayList<Card>();
		
		for (int i = 0; i < cardArray.length/2; i++) {
			tempCardsOne.add((Card)(cardArray[i]));
		}
		decks[0] = new Deck(tempCardsOne);
		
		for (int i = 0; i < cardArray.length/2; i++) {
			tempCardsTwo.add((Card)(cardArray[(cardArray.length/2)+i]));
		}
		decks[1] = new Deck(tempCardsTwo);
		
		return decks;
	}
	
	@Override
	public String toString() {
		String deckString = "";
		
		for (int i = 0; i < cards.size(); i++) {
			deckString = deckString + cards.get(i).getNumber() + " of " + cards.get(i).getSuite() + "\n";
		}
		
		return deckString;
	}
}
