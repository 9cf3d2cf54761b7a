/*
 * Draws one side of a two-sided card battle and animates cards sliding between its slots: the
 * deck, a card counter, the face-up current card, the war cards and, on the player side,
 * statistics and multiplayer status boxes. A RefreshHandler loop drives everything. update()
 * advances the state machine held in action and reschedules itself, and invalidate() triggers
 * onDraw, which moves and paints the cards for the current phase and calls update() again. Callers
 * feed the view through dealCard, initiateWar, doubleWar, endWar and sendCardsToDeck. Each of
 * these sets destX/destY and activeCard before initMove computes that card's speed. Layout is
 * fixed on the first draw, because only then is the measured size known.
 */
package com.evlador.War;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

/**
 * Each instance draws within one half of its own measured height. The player layout uses the lower
 * half and the opponent layout uses the upper half.
 */
public class WarView extends View {
	private final String TAG = "WarView";

	// Which player this WarView belongs to - 0 for opponent and 1 for player
	public static final int OPPONENT = 0;
	public static final int PLAYER = 1;
	/**
	 * Defaults to 3, which matches neither OPPONENT nor PLAYER. generateCardPositions treats every
	 * value except PLAYER as the opponent layout, and it runs only once.
	 */
	private int viewType = 3;
	
	
	// Actions used to direct the card movement
	private final int WAIT = 0;
	private final int MOVE_CARD = 1;
	private final int INIT_MOVE = 2;
	private final int DRAW_SCREEN = 3;
	/**
	 * Current phase of the animation state machine, read by onDraw and update(). The value WAIT
	 * also serves as the message code of the refresh loop in RefreshHandler.sleep.
	 */
	private int action = WAIT;

	/**
	 * Delay in milliseconds before the next refresh message. onDraw resets it to 15 on every
	 * frame, and the war animation branches lower it to 10.
	 */
	private int drawRate;

	private boolean doubleWar = false;
	private boolean victory = false;
	private boolean defeat = false;

	private Card activeCard;

	/**
	 * Target of the current move, shared by every card in motion. moveCard compares card positions
	 * to these with exact float equality, so cards must land exactly on them.
	 */
	private float destX, destY;
	private final int TO_CURRENT = 0;
	private final int TO_DECK = 1;
	/**
	 * Decides what a finished non-war move leads to. TO_CURRENT shows the card face up through
	 * DRAW_SCREEN, and TO_DECK returns to WAIT.
	 */
	private int cardDirection;

	private Bitmap cardBack;

	/**
	 * viewHeight is half the usable height, so viewHeight * 2 is the bottom edge. A value of 0
	 * means the first draw has not measured the view yet.
	 */
	private int viewWidth = 0;
	private int viewHeight = 0;

	private float xDist, yDist;
	/**
	 * war is true from initiateWar until endWar's last call, and warEnding marks the collection
	 * phase. warDone is set by onDraw once every returning card sits on the target.
	 */
	private boolean war;
	private boolean warEnding;
	private boolean warDone;
	private double displayDensity;

	// These booleans indicate whether or not the cards have reached their
	// destination
	private boolean currMoveCompleted = false;
	/**
	 * Together with currMoveCompleted, these record each card's arrival in deal order: start,
	 * current, one, two, three. endWar clears them one per frame while the war winds down.
	 */
	private boolean warStartMoveCompleted = false;
	private boolean warCardOneMoveCompleted = false;
	private boolean warCardTwoMoveCompleted = false;
	private boolean warCardThreeMoveCompleted = false;

	// Second set of move completed booleans for double war
	private boolean warStartMoveCompletedB = false;
	/**
	 * Unlike the single-war flags, doubleWar sets each of these when that card's move starts, not
	 * when it arrives. They are cleared only when a new double war begins.
	 */
	private boolean currMoveCompletedB = false;
	private boolean warCardOneMoveCompletedB = false;
	private boolean warCardTwoMoveCompletedB = false;
	private boolean warCardThreeMoveCompletedB = false;

	// Screen Layout position variables
	private Position deck;
	/**
	 * All positions are top-left pixel coordinates, filled in once by generateCardPositions.
	 * counter is used as the text baseline for the card count.
	 */
	private Position counter;
	private Position currentCard;
	private Position warStartCard;
	private Position warCards;
	private Position statistics;
	private Position doubleWarIndicator;
	private Position multiplayerWarInfo;
	private Position multiplayerInfo;

	// Display number of cards in the players deck and stats this round
	public String numberOfCards = "0";
	/**
	 * These strings, like numberOfCards, are set from outside and only displayed verbatim by
	 * onDraw.
	 */
	public String numberOfWars = "0";
	public String numberOfBattles = "0";
	public String battlesWon = "0";
	public String warsWon = "0";

	// Stop watch for timer
	public StopWatch stopWatch = new StopWatch();

	// Cards used to dynamically draw cards in war... Used to
	// enhance transitions
	public Card warStartCardI;
	public Card currentCardI;
	public Card warCardOneI;
	public Card warCardTwoI;
	public Card warCardThreeI;

	/**
	 * Cards passed to initiateWar. Index 0 becomes the new current card and indices 1 to 3 fill
	 * the war row, so at least four entries are needed.
	 */
	private Card[] warCardArray;
	/**
	 * Cards passed to the first doubleWar call, kept so that moveCard can go on dealing from them.
	 * Indices 1 to 4 are dealt, and index 0 is used only for its bitmap width.
	 */
	private Card[] warCardStack;

	// Cards used to dynamically draw cards during double war...
	// Used to enhance transitions
	public Card warStartCardB;
	public Card currentCardB;
	public Card warCardOneB;
	public Card warCardTwoB;
	public Card warCardThreeB;

	// Any multiplayer specific variables are here...
	public boolean multiplayer = false;
	/**
	 * Shown in the multiplayer box only when it is non-null.
	 */
	public String opponentDevice = null;
	public boolean playerReady = false;
	public boolean opponentReady = false;
	
	// Instantiate an instance of the Refresh Handler
	private RefreshHandler mRedrawHandler = new RefreshHandler();

	/**
	 * Spacings scaled by displayDensity on the first draw. With a density of 2 they become 7, 14,
	 * 27, 40 and 54 pixels.
	 */
	private int fiveDp;
	private int tenDp;
	private int twentyDp;
	private int thirtyDp;
	private int fourtyDp;

	// Declare the app
	private App app;
	private Context mContext;

	/**
	 * Read from preferences on the first draw. When it is false, the ad height is subtracted
	 * before the view height is halved.
	 */
	boolean premium;

	// ###########################################################################
	// Constructor
	// ###########################################################################
	public WarView(Context context) {
		super(context);
		// The application context must be an App. The context itself must be an Activity, because
		// onDraw casts it to read the display metrics.
		app = (App) context.getApplicationContext();
		mContext = context;
	}

	public WarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		app = (App) context.getApplicationContext();
		mContext = context;
	}

	public WarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		app = (App) context.getApplicationContext();
		mContext = context;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Reset on every frame. The war branches below lower it before update() schedules the next
		// refresh.
		drawRate = 15;
		
		
		// Runs on the first draw only: it measures the view, picks a density and derives the half
		// height. For example, a measured height of 1600, adSize 50 and density 2 give an offset
		// of 100 and a viewHeight of 750.
		if (viewHeight == 0) {
			// Intialized with neutral values
			int offsetBuffer = 0;
			
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
			premium = sp.getBoolean("premium", false);
			

			
			// Injects current device resolution
			DisplayMetrics metrics = new DisplayMetrics();
			((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);

			// Views 600 pixels or wider use a fixed density instead of the device one, and
			// setCardBack leaves the card bitmap unscaled for them.
			if (getMeasuredWidth() < 600) {
				displayDensity = metrics.density;
				
			} else {
				displayDensity = 2.222222;
			}

			// Inject correct offsetBuffer value based on premium status
			if (premium == false) {
				offsetBuffer = (int)(app.adSize * displayDensity);
				viewHeight = (getMeasuredHeight() - offsetBuffer) / 2;
			} else {
				viewHeight = getMeasuredHeight() / 2;
			}

			viewWidth = getMeasuredWidth();
			
				// These must be set before generateCardPositions runs below, because every offset
				// in the layout uses them.
				fiveDp = (int) (3.5 * displayDensity);
				tenDp = (int) (7 * displayDensity);
				twentyDp = (int) (13.5 * displayDensity);
				thirtyDp = (int) (20 * displayDensity);
				fourtyDp = (int) (27 * displayDensity);
			

			if (App.debug) Log.i(TAG, "Screen size initialized. viewHeight: " + viewHeight + " viewWidth: " + viewWidth + " Ad Buffer: " + (int) (app.adSize * displayDensity));
		}


		// Only runs the first time onDraw is called... Happens because the x,y positions have not been initialized yet
		// We CANNOT generate the positions based on the viewWidth and viewHeight until onDraw is called, that is why we call this
		// function inside this block
		if (deck == null) {
			// setCardBack needs viewWidth and displayDensity, and generateCardPositions needs the
			// card bitmap's size, so this order matters. deck stays null until this runs, which
			// makes it the marker for an uninitialized layout.
			setCardBack();
			generateCardPositions();
		}

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(0xffffffff);

		//
		// Generates the correct text size for the # of cards text box, so it doesn't expand past the card width, on different resolutions
		//
		String greenBox = "Cards: 25";
		Rect bounds = new Rect();
		Rect myRect = new Rect(0, 0, cardBack.getWidth(), 22);
		paint.setTextSize(22);
		paint.getTextBounds(greenBox, 0, greenBox.length(), bounds);
		float rectWidth = myRect.width();
		float textWidth = bounds.width();
		// Scales the text so the sample label is exactly as wide as a card. For example, a
		// 135-pixel card and a 100-pixel label at size 22 give a scale of 1.35 and a text size of
		// 29.7. All the 22 * scale row offsets below follow this size.
		float scale = rectWidth / textWidth;
		paint.setTextSize(22 * scale);		

		// Re-measures at the final size. The bounds are relative to the text baseline, so top is
		// negative, and the box is shifted by the counter position plus fiveDp of padding.
		paint.getTextBounds("Cards: 25", 0, "Cards: 25".length(), bounds);
		
		// ###########################################################################
		// Draws card counter at top of deck
		// ###########################################################################
		bounds.left += counter.x - fiveDp;
		bounds.top += counter.y - fiveDp;
		bounds.right += counter.x + fiveDp;
		bounds.bottom += counter.y + fiveDp;
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.FILL);
		paint.setAlpha(125);
		// The half-transparent fill goes first, then the deck bitmap, then an opaque outline and
		// the text on top.
		canvas.drawRect(bounds, paint);
		canvas.drawBitmap(cardBack, deck.x, deck.y, null);
		// Draw outline of box
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.BLACK);
		paint.setAlpha(255);
		canvas.drawRect(bounds, paint);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setColor(Color.WHITE);
		canvas.drawText("Cards: " + numberOfCards, counter.x, counter.y, paint);

		// ###########################################################################
		// Draws Multiplayer persistence information at the top of the card deck
		// ###########################################################################
		if (multiplayer == true && war == false) {
			// Outside war, the player side shows a four-line status box with rows spaced 22 *
			// scale apart. Its width comes from a fixed sample string, not from the text actually
			// drawn.
			Rect bounds2 = new Rect();
			paint.getTextBounds("Device Name: SCH-I500random", 0, "Device Name: SCH-I500random".length(), bounds2);

			paint.setColor(Color.BLACK);
			paint.setAlpha(125);
			bounds2.left += multiplayerInfo.x - tenDp;
			bounds2.top += multiplayerInfo.y - tenDp;
			bounds2.right += multiplayerInfo.x;
			bounds2.bottom += multiplayerInfo.y + (66 * scale) + tenDp;
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(bounds2, paint);
			// Draw outline of box
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.BLACK);
			paint.setAlpha(255);
			canvas.drawRect(bounds2, paint);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setColor(Color.WHITE);

			// Draws text
			paint.setUnderlineText(true);
			canvas.drawText("Multiplayer Info", multiplayerInfo.x, multiplayerInfo.y, paint);
			paint.setUnderlineText(false);
			if (opponentDevice != null) canvas.drawText("Opponent Device: " + opponentDevice, multiplayerInfo.x, multiplayerInfo.y + (22 * scale), paint);
			if (playerReady == true) {
				paint.setColor(Color.GREEN);
				canvas.drawText("Player Ready: Yes", multiplayerInfo.x, multiplayerInfo.y + (44 * scale), paint);
			} else {
				paint.setColor(Color.RED);
				canvas.drawText("Player Ready: No", multiplayerInfo.x, multiplayerInfo.y + (44 * scale), paint);
			}
			if (opponentReady == true) {
				paint.setColor(Color.GREEN);
				canvas.drawText("Opponent Ready: Yes", multiplayerInfo.x, multiplayerInfo.y + (66 * scale), paint);
			} else {
				paint.setColor(Color.RED);
				canvas.drawText("Opponent Ready: No", multiplayerInfo.x, multiplayerInfo.y + (66 * scale), paint);
			}
			paint.setColor(Color.WHITE);
		} else if (multiplayer == true && war == true) {
			// Draws multiplayer war information box
			Rect bounds3 = new Rect();
			// During war a smaller two-line box shows only the opponent's readiness, sized from
			// its own sample text.
			paint.getTextBounds("Ready: Yes", 0, "Ready: Yes".length(), bounds3);

			paint.setColor(Color.BLACK);
			paint.setAlpha(125);
			bounds3.top += multiplayerWarInfo.y - fiveDp;
			bounds3.left += multiplayerWarInfo.x - fiveDp;
			bounds3.bottom += multiplayerWarInfo.y + fiveDp + (22 * scale);
			bounds3.right += multiplayerWarInfo.x + fiveDp;
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(bounds3, paint);
			// Draw outline of box
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.BLACK);
			paint.setAlpha(255);
			canvas.drawRect(bounds3, paint);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setColor(Color.WHITE);

			if (opponentReady == true) {
				paint.setColor(Color.GREEN);
				canvas.drawText("Opponent", multiplayerWarInfo.x, multiplayerWarInfo.y, paint);
				canvas.drawText("Ready: Yes", multiplayerWarInfo.x, multiplayerWarInfo.y + (22 * scale), paint);
			} else {
				paint.setColor(Color.RED);
				canvas.drawText("Opponent", multiplayerWarInfo.x, multiplayerWarInfo.y, paint);
				canvas.drawText("Ready: No", multiplayerWarInfo.x, multiplayerWarInfo.y + (22 * scale), paint);
			}

			paint.setColor(Color.WHITE);
		}

		// After victory or defeat, only the counter and deck drawn above remain. Indicators,
		// statistics and moving cards are all skipped.
		if (victory != true && defeat != true) {
			// ###########################################################################
			// Draws double war indicator text
			// ###########################################################################
			if (doubleWar == true) {
				Rect bounds2 = new Rect();
				paint.getTextBounds("DOUBLE WAR", 0, "DOUBLE WAR".length(), bounds2);
				bounds2.top += doubleWarIndicator.y - tenDp;
				bounds2.left += doubleWarIndicator.x;
				bounds2.right += doubleWarIndicator.x + tenDp;
				bounds2.bottom += doubleWarIndicator.y + tenDp;				

				paint.setColor(Color.BLACK);
				paint.setAlpha(125);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawRect(bounds2, paint);
				// Draw outline of box
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(Color.BLACK);
				paint.setAlpha(255);
				canvas.drawRect(bounds2, paint);
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				paint.setColor(Color.WHITE);

				paint.setColor(Color.RED);
				canvas.drawText("DOUBLE WAR", doubleWarIndicator.x, doubleWarIndicator.y, paint);
				paint.setColor(Color.WHITE);
			}

			// ###########################################################################
			// Draws the statistics box when user is not in war
			// ###########################################################################
			if (war == false || warEnding == true) {
				// The statistics box is also shown while a war is winding down. Its rows sit at
				// 22, 44 and 88 times scale below the heading.
				Rect bounds4 = new Rect();
				paint.getTextBounds("Battles Won: 500 of 1000", 0, "Battles Won: 500 of 1000".length(), bounds4);

				paint.setColor(Color.BLACK);
				paint.setAlpha(125);
				bounds4.left += statistics.x - tenDp;
				bounds4.top += statistics.y - tenDp;
				bounds4.right += statistics.x;
				bounds4.bottom += statistics.y + (88 * scale) + tenDp;
				paint.setStyle(Paint.Style.FILL);
				canvas.drawRect(bounds4, paint);
				// Draw outline of box
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(Color.BLACK);
				paint.setAlpha(255);
				canvas.drawRect(bounds4, paint);
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				paint.setColor(Color.WHITE);
				
				// Draws text
				paint.setUnderlineText(true);
				canvas.drawText("Statistics", statistics.x, statistics.y, paint);
				paint.setUnderlineText(false);
				canvas.drawText("Wars Won:  " + warsWon + " of " + numberOfWars, statistics.x, statistics.y + (22 * scale), paint);
				canvas.drawText("Battles Won: " + battlesWon + " of " + numberOfBattles, statistics.x, statistics.y + (44 * scale), paint);
				canvas.drawText("Time: " + stopWatch.getMinutes() + " min " + stopWatch.getSeconds() + " sec", statistics.x, statistics.y + (88 * scale), paint);
			}

			// DRAW_SCREEN means a non-war card has landed, so it is painted still in the current
			// slot.
			if (action == DRAW_SCREEN) {
				canvas.drawBitmap(currentCardI.getBitmap(), currentCard.x, currentCard.y, null);
			} else if (action == MOVE_CARD && war == false) {
				// Outside war the card steps here and again in each update() call below, because
				// update() calls moveCard when war is false. It therefore advances up to three
				// steps per frame, or four on views 600 pixels or wider.
				moveCard();
				canvas.drawBitmap(activeCard.getBitmap(), activeCard.getX(), activeCard.getY(), null);
				update();
			} else if (action == MOVE_CARD && war == true && warEnding == false && doubleWar == true) {
				// Concurrent card movement for double war...
				drawRate = 10;
				moveCard();

				canvas.drawBitmap(activeCard.getBitmap(), activeCard.getX(), activeCard.getY(), null);

				// Only draw the cards that have already been dealt
				if (warStartMoveCompletedB == true) {
					canvas.drawBitmap(warStartCardB.getBitmap(), warStartCardB.getX(), warStartCardB.getY(), null);
				}
				if (currMoveCompletedB == true) {
					canvas.drawBitmap(currentCardB.getBitmap(), currentCardB.getX(), currentCardB.getY(), null);
				}
				if (warCardOneMoveCompletedB == true) {
					canvas.drawBitmap(warCardOneB.getBitmap(), warCardOneB.getX(), warCardOneB.getY(), null);
				}
				if (warCardTwoMoveCompletedB == true) {
					canvas.drawBitmap(warCardTwoB.getBitmap(), warCardTwoB.getX(), warCardTwoB.getY(), null);
				}
				if (warCardThreeMoveCompletedB == true) {
					canvas.drawBitmap(warCardThreeB.getBitmap(), warCardThreeB.getX(), warCardThreeB.getY(), null);
				}
				update();
			} else if (action == MOVE_CARD && war == true && warEnding == false) {
				// Concurrent card movement...
				drawRate = 10;
				moveCard();

				canvas.drawBitmap(activeCard.getBitmap(), activeCard.getX(), activeCard.getY(), null);

				// Only draw the cards that have already been dealt
				if (warStartMoveCompleted == true) {
					canvas.drawBitmap(warStartCardI.getBitmap(), warStartCardI.getX(), warStartCardI.getY(), null);
				}
				if (currMoveCompleted == true) {
					canvas.drawBitmap(currentCardI.getBitmap(), currentCardI.getX(), currentCardI.getY(), null);
				}
				if (warCardOneMoveCompleted == true) {
					canvas.drawBitmap(warCardOneI.getBitmap(), warCardOneI.getX(), warCardOneI.getY(), null);
				}
				if (warCardTwoMoveCompleted == true) {
					canvas.drawBitmap(warCardTwoI.getBitmap(), warCardTwoI.getX(), warCardTwoI.getY(), null);
				}
				if (warCardThreeMoveCompleted == true) {
					canvas.drawBitmap(warCardThreeI.getBitmap(), warCardThreeI.getX(), warCardThreeI.getY(), null);
				}
				update();
			} else if (action == MOVE_CARD && warEnding == true && doubleWar == false) {
				drawRate = 10;

				// Move all war cards back together until every one has reached the destination
				if (currMoveCompleted == false) {
					// warDone is checked before this frame's moves, so endWar runs on the frame
					// after the last card lands. All five cards move on each frame, each passed
					// through activeCard, because moveCard works only on that field.
					if (currentCardI.getX() == destX && currentCardI.getY() == destY && warStartCardI.getX() == destX && warStartCardI.getY() == destY
							&& warCardOneI.getX() == destX && warCardOneI.getY() == destY && warCardTwoI.getX() == destX && warCardTwoI.getY() == destY
							&& warCardThreeI.getX() == destX && warCardThreeI.getY() == destY) {
						warDone = true;
					}

					// Cards already at the target are skipped. Calling moveCard on a parked card
					// would run its arrival branch and call endWar.
					if (currentCardI.getX() != destX || currentCardI.getY() != destY) {
						activeCard = currentCardI;
						moveCard();
					}
					if (warStartCardI.getX() != destX || warStartCardI.getY() != destY) {
						activeCard = warStartCardI;
						moveCard();
					}
					if (warCardOneI.getX() != destX || warCardOneI.getY() != destY) {
						activeCard = warCardOneI;
						moveCard();
					}
					if (warCardTwoI.getX() != destX || warCardTwoI.getY() != destY) {
						activeCard = warCardTwoI;
						moveCard();
					}
					if (warCardThreeI.getX() != destX || warCardThreeI.getY() != destY) {
						activeCard = warCardThreeI;
						moveCard();
					}

					// While warDone stays true this calls endWar on every frame, and each call
					// clears one completion flag until the war ends in WAIT.
					if (warDone == true) endWar((int) destX, (int) destY);
					canvas.drawBitmap(currentCardI.getBitmap(), currentCardI.getX(), currentCardI.getY(), null);
					canvas.drawBitmap(warStartCardI.getBitmap(), warStartCardI.getX(), warStartCardI.getY(), null);
					canvas.drawBitmap(warCardOneI.getBitmap(), warCardOneI.getX(), warCardOneI.getY(), null);
					canvas.drawBitmap(warCardTwoI.getBitmap(), warCardTwoI.getX(), warCardTwoI.getY(), null);
					canvas.drawBitmap(warCardThreeI.getBitmap(), warCardThreeI.getX(), warCardThreeI.getY(), null);

				} else if (warStartMoveCompleted == false) {
					Log.i(TAG, "WAR START CARD");
				} else if (currMoveCompleted == false) {
					Log.i(TAG, "CURR CARD");
				}
				update();

			} else if (action == MOVE_CARD && warEnding == true && doubleWar == true) {
				drawRate = 10;
				// Move all double war cards back together until every one has reached the destination
				if (currMoveCompleted == false) {
					// The double-war return moves the B cards but uses the single-war flag
					// currMoveCompleted and warDone. endWar therefore winds down through the same
					// sequence.
					if (currentCardB.getX() == destX && currentCardB.getY() == destY && warStartCardB.getX() == destX && warStartCardB.getY() == destY
							&& warCardOneB.getX() == destX && warCardOneB.getY() == destY && warCardTwoB.getX() == destX && warCardTwoB.getY() == destY
							&& warCardThreeB.getX() == destX && warCardThreeB.getY() == destY) {
						warDone = true;
					}

					if (currentCardB.getX() != destX || currentCardB.getY() != destY) {
						activeCard = currentCardB;
						moveCard();
					}
					if (warStartCardB.getX() != destX || warStartCardB.getY() != destY) {
						activeCard = warStartCardB;
						moveCard();
					}
					if (warCardOneB.getX() != destX || warCardOneB.getY() != destY) {
						activeCard = warCardOneB;
						moveCard();
					}
					if (warCardTwoB.getX() != destX || warCardTwoB.getY() != destY) {
						activeCard = warCardTwoB;
						moveCard();
					}
					if (warCardThreeB.getX() != destX || warCardThreeB.getY() != destY) {
						activeCard = warCardThreeB;
						moveCard();
					}

					if (warDone == true) endWar((int) destX, (int) destY);
					canvas.drawBitmap(currentCardB.getBitmap(), currentCardB.getX(), currentCardB.getY(), null);
					canvas.drawBitmap(warStartCardB.getBitmap(), warStartCardB.getX(), warStartCardB.getY(), null);
					canvas.drawBitmap(warCardOneB.getBitmap(), warCardOneB.getX(), warCardOneB.getY(), null);
					canvas.drawBitmap(warCardTwoB.getBitmap(), warCardTwoB.getX(), warCardTwoB.getY(), null);
					canvas.drawBitmap(warCardThreeB.getBitmap(), warCardThreeB.getX(), warCardThreeB.getY(), null);

				} else if (warStartMoveCompleted == false) {
					Log.i(TAG, "WAR START CARD");
				} else if (currMoveCompleted == false) {
					Log.i(TAG, "CURR CARD");
				}
				update();
			} else if (action == WAIT) {
				// Nothing moves in WAIT. The counter text and the deck bitmap are painted again
				// over what was drawn above.
				canvas.drawText("Cards: " + numberOfCards, counter.x, counter.y, paint);
				canvas.drawBitmap(cardBack, deck.x, deck.y, null);
			}
		}
		// Keeps the refresh loop alive. update() always reschedules a message, so a frame is
		// requested about every drawRate milliseconds even when nothing moves.
		update();

		// Wider views get one extra update per frame, which also moves a non-war card one more
		// step.
		if (viewWidth > 599) {
			update();
		}
	}

	/**
	 * Loads the card back named in the back_color preference, defaulting to blue, and any value
	 * other than the four named colours falls back to yellow. On views narrower than 600 pixels it
	 * is scaled to 67.5 by 93.5 times displayDensity, for example 135 by 187 at density 2. Its
	 * size then drives the whole layout.
	 */
	public void setCardBack() {
		
		SharedPreferences sp;
		sp = PreferenceManager.getDefaultSharedPreferences(app);
		String backColor =sp.getString("back_color", "blue");

		if (backColor.equals("blue")) {
			cardBack = BitmapFactory.decodeResource(getResources(), R.drawable.card_back_blue);
		} else if (backColor.equals("red")) {
			cardBack = BitmapFactory.decodeResource(getResources(), R.drawable.card_back_red);
		} else if (backColor.equals("burgundy")) {
			cardBack = BitmapFactory.decodeResource(getResources(), R.drawable.card_back_burgundy);
		} else if (backColor.equals("brown")) {
			cardBack = BitmapFactory.decodeResource(getResources(), R.drawable.card_back_brown);
		} else {
			cardBack = BitmapFactory.decodeResource(getResources(), R.drawable.card_back_yellow);
		}
		
		// If the view is narrower than 600 pixels then the card needs to be scaled down in size
		if (viewWidth < 600) {
			cardBack = Bitmap.createScaledBitmap(cardBack, (int) (67.5 * displayDensity), (int) (93.5 * displayDensity), true);
		}
	}

	// ###########################################################################
	// Moves the active card a step on every screen draw, using the speed parameters that were previously set by initMove
	// Also updates the action when the card arrives at its destination
	// ###########################################################################
	private void moveCard() {
		// Positions are floats and arrival uses exact equality with destX/destY. Each path below
		// therefore ends by snapping the card onto the target once it would pass it.
		float xPixREMAIN = 0;
		float yPixREMAIN = 0;

		// Speeds come from initMove. The single extraPix value holds the leftover fraction for
		// whichever axis is the slower one.
		float xSpeed = activeCard.getXSpeed();
		float ySpeed = activeCard.getYSpeed();
		xPixREMAIN = activeCard.getExtraPix();
		yPixREMAIN = activeCard.getExtraPix();

		// A card already on target does not move, and what follows depends on the phase. Outside
		// war it settles into DRAW_SCREEN or WAIT, during dealing it starts the next card, and
		// during collection it calls endWar.
		if (activeCard.getX() == destX && activeCard.getY() == destY) {
			if (war == false) {
				if (cardDirection == TO_CURRENT) {
					action = DRAW_SCREEN;
				} else {
					action = WAIT;
				}
			} else {
				if (warEnding == false && doubleWar == true) {
					doubleWar(warCardStack);
				} else if (warEnding == false) {
					// The first unset flag in deal order belongs to the card that just landed.
					// initiateWar(null) then launches the next card, and once all five flags are
					// set it starts nothing and action stays MOVE_CARD.
					if (warStartMoveCompleted == false) {
						warStartMoveCompleted = true;
					} else if (currMoveCompleted == false) {
						currMoveCompleted = true;
					} else if (warCardOneMoveCompleted == false) {
						warCardOneMoveCompleted = true;
					} else if (warCardTwoMoveCompleted == false) {
						warCardTwoMoveCompleted = true;
					} else if (warCardThreeMoveCompleted == false) {
						warCardThreeMoveCompleted = true;
					}
					initiateWar(null);
				} else {
					endWar((int) destX, (int) destY);
				}
			}
		} else {
			activeCard.setX(activeCard.getX() + xSpeed);
			activeCard.setY(activeCard.getY() + ySpeed);

			// The axis moving at the fixed 5 pixels per step is the major one. The fractional part
			// of the other axis's speed accumulates, and when its whole part reaches 1 or -1, one
			// pixel is added to that coordinate and one unit is taken off the remainder.
			if (xSpeed == 5 || xSpeed == -5) {
				yPixREMAIN += ySpeed - (int) ySpeed;
				activeCard.setExtraPix(yPixREMAIN);
				if ((int) yPixREMAIN <= -1) {
					activeCard.setY(activeCard.getY() + 1);
					yPixREMAIN += 1;
					activeCard.setExtraPix(yPixREMAIN);
				} else if ((int) yPixREMAIN >= 1) {
					activeCard.setY(activeCard.getY() + 1);
					yPixREMAIN -= 1;
					activeCard.setExtraPix(yPixREMAIN);
				}
			} else {
				xPixREMAIN += xSpeed - (int) xSpeed;
				activeCard.setExtraPix(xPixREMAIN);
				if ((int) xPixREMAIN <= -1) {
					// In war with premium set, a negative remainder moves the card one pixel left
					// instead of right.
					if (premium == true && war == true) {
						activeCard.setX(activeCard.getX() - 1);
					} else {
						activeCard.setX(activeCard.getX() + 1);
					}
					xPixREMAIN += 1;
					activeCard.setExtraPix(xPixREMAIN);
				} else if ((int) xPixREMAIN >= 1) {
					activeCard.setX(activeCard.getX() + 1);
					xPixREMAIN -= 1;
					activeCard.setExtraPix(xPixREMAIN);
				}

			}

			// Crossing the view's left, right, top or bottom edge snaps that coordinate straight
			// to the target. The bottom limit uses viewHeight * 2 because the view spans both
			// halves.
			if (xSpeed < 0 && activeCard.getX() < 0) {
				activeCard.setX(destX);
			} else if (xSpeed > 0 && activeCard.getX() > viewWidth - activeCard.getBitmap().getWidth()) {
				activeCard.setX(destX);
			}

			if (ySpeed < 0 && activeCard.getY() < 0) {
				activeCard.setY(destY);
			} else if (ySpeed > 0 && activeCard.getY() > (viewHeight * 2) - activeCard.getBitmap().getHeight()) {
				activeCard.setY(destY);
			}

			// Clamps any overshoot. For example, x at 297 moving +5 toward 300 reaches 302 and is
			// set to 300, which lets the equality test above succeed on the next call.
			if (xSpeed > 0) {
				if (activeCard.getX() > destX) {
					activeCard.setX(destX);
				}
			} else {
				if (activeCard.getX() < destX) {
					activeCard.setX(destX);
				}
			}
			if (ySpeed > 0) {
				if (activeCard.getY() > destY) {
					activeCard.setY(destY);
				}
			} else {
				if (activeCard.getY() < destY) {
					activeCard.setY(destY);
				}
			}
		}
	}

	// ###########################################################################
	// Initializes a move by setting the correct speed parameters to move a bitmap from one defined point to another
	// ###########################################################################
	private void initMove() {
		// The longer axis moves 5 pixels per step, and the shorter one is scaled so that both
		// finish together. For example, going from (10, 900) to (300, 500) gives xDist 290 and
		// yDist -400, so ySpeed is -5 and xSpeed is 290 / 80 = 3.625, and the card arrives in 80
		// steps.
		xDist = destX - activeCard.getX();
		yDist = destY - activeCard.getY();

		// Equal distances take the else branch. When the card already sits on the target, both
		// speeds become NaN, but moveCard tests for arrival before applying any speed.
		if (Math.abs(xDist) > Math.abs(yDist)) {
			activeCard.setXSpeed((Math.abs(xDist) / xDist) * 5);
			activeCard.setYSpeed(yDist / Math.abs(xDist / activeCard.getXSpeed()));
		} else {
			activeCard.setYSpeed((Math.abs(yDist) / yDist) * 5);
			activeCard.setXSpeed(xDist / Math.abs(yDist / activeCard.getYSpeed()));
		}
		// Switching to MOVE_CARD and clearing the leftover fraction starts the animation on the
		// next frame. endWar calls this once per card in a row, so each card keeps its own speed
		// while all share one target.
		action = MOVE_CARD;
		activeCard.setExtraPix(0);
	}

	// ###########################################################################
	// Simple switch statement which contains all functions that can occur during a refresh
	// ###########################################################################
	public void update() {
		// Called from onDraw and from every refresh message, and it also steps the active card
		// when not at war. The sleep at the end replaces any pending refresh message, so at most
		// one stays queued however often this runs.
		switch (action) {
			case MOVE_CARD:
				if (war == false) moveCard();
				break;
			case INIT_MOVE:
				initMove();
				break;
			case WAIT:
				break;
		}

		mRedrawHandler.sleep(drawRate);
	}

	/**
	 * Affects the layout only if called before the first draw, because positions are generated
	 * once.
	 */
	public void setViewType(int type) {
		viewType = type;
	}

	/**
	 * Builds every slot from the card size, the half height and the dp spacings. The player side
	 * uses the lower half: the deck sits at the bottom-left, the current card is centred tenDp
	 * below the middle line, the war-start slot is one card width plus twentyDp to its right, and
	 * the war row starts twentyDp left of the current card at the deck's height. The opponent side
	 * mirrors this in the upper half, with the deck at the top-left and the current card just
	 * above the middle. The method ends in WAIT.
	 */
	public void generateCardPositions() {
		int cardHeight = cardBack.getHeight();
		int cardWidth = cardBack.getWidth();
		Log.i(TAG, "Position Information:\nCard Dimensions: " + cardHeight + "," + cardWidth + "\nView Dimensions: " + viewHeight + "," + viewWidth);
		
		if (viewType == PLAYER) {
			deck = new Position(tenDp, viewHeight * 2 - cardHeight - tenDp);
			currentCard = new Position((viewWidth / 2) - (cardWidth / 2), tenDp + viewHeight);
			warStartCard = new Position((currentCard.x) + (cardWidth) + (twentyDp),currentCard.y);
			warCards = new Position((currentCard.x) - (twentyDp),deck.y);
			
			counter = new Position(deck.x, deck.y - (twentyDp));
			statistics = new Position(deck.x + (int) (cardBack.getWidth() * 1.5), deck.y + thirtyDp);
			doubleWarIndicator = new Position(0, viewHeight + thirtyDp);
			multiplayerInfo = new Position(deck.x + (int) (cardBack.getWidth() * 1.5), thirtyDp);
			// Placed fourtyDp above the middle line, inside the opponent's half.
			multiplayerWarInfo = new Position(deck.x, viewHeight - fourtyDp);

		} else {
			deck = new Position(tenDp, tenDp);
			currentCard = new Position((viewWidth / 2) - (cardWidth / 2), viewHeight - cardHeight - tenDp);
			warStartCard = new Position((currentCard.x) + (cardWidth) + (twentyDp),currentCard.y);
			warCards = new Position((currentCard.x) - (twentyDp),deck.y);
			counter = new Position(deck.x, deck.y + cardHeight + (fourtyDp));
			// The opponent view draws no statistics or multiplayer boxes, so they are placed off screen
			statistics = new Position(-2000, -2000);
			doubleWarIndicator = new Position(-2000, -2000);
			multiplayerInfo = new Position(-2000, -2000);
			multiplayerWarInfo = new Position(-2000, -2000);
		}
		Log.i(TAG, "Generated Card Positions:\nDeck: " + deck.x + "," + deck.y + "\nCurrentCard: " + currentCard.x + "," + currentCard.y + "\nWarStartCard: " + warStartCard.x + "," + warStartCard.y + "\nwarCards: " + warCards.x + "," + warCards.y);
		action = WAIT;
	}
	

	/**
	 * Queues a deal of card from the deck to the current slot. The card is stored at once, but the
	 * move starts only when the message with code 1 reaches RefreshHandler. Before the first draw
	 * has measured the view, that message is delayed by 2000 ms.
	 */
	public void dealCard(Card card) {
		activeCard = card;
		currentCardI = card;
		
		// Respond to screen events
		Message m = Message.obtain();
		m.obj = "deal";
		m.what = 1;
		
		if (viewHeight == 0) {
			mRedrawHandler.sendMessageDelayed(m, 2000);
		} else {
			mRedrawHandler.sendMessage(m);
		}
	}

	/**
	 * Places the active card on the deck, targets the current slot and clears every war flag, so a
	 * deal always ends any war state still set.
	 */
	private void dealQueuedCard() {
		destX = currentCard.x;
		destY = currentCard.y;
		activeCard.setX(deck.x);
		activeCard.setY(deck.y);
		cardDirection = TO_CURRENT;
		
		
		warEnding = false;
		war = false;
		doubleWar = false;
		initMove();
	}

	/**
	 * Slides currentCardI from wherever it lies to (x, y), and on arrival moveCard sets WAIT
	 * because the direction is TO_DECK. cardDirection is read only on the non-war path.
	 */
	public void sendCardsToDeck(int x, int y) {
		destX = x;
		destY = y;
		activeCard = currentCardI;
		cardDirection = TO_DECK;
		initMove();
	}

	public int getDeckX() {
		return deck.x;
	}

	public int getDeckY() {
		return deck.y;
	}

	/**
	 * Deals a war one card per call. Passing cards resets the flags and stores the cards, and
	 * moveCard calls this again with null each time a card lands. The first unset flag picks the
	 * step: the current card slides sideways to the war-start slot, then cards[0] goes from the
	 * deck to the current slot, and cards[1] to [3] go to the war row at x, x + card width and x +
	 * twice the card width.
	 */
	public void initiateWar(Card[] cards) {
		war = true;

		if (cards != null) {
			warCardArray = cards;

			warStartMoveCompleted = false;
			currMoveCompleted = false;
			warCardOneMoveCompleted = false;
			warCardTwoMoveCompleted = false;
			warCardThreeMoveCompleted = false;
			warCardOneI = cards[1];
			warCardTwoI = cards[2];
			warCardThreeI = cards[3];

		}
		int cardWidth = cardBack.getWidth();

		if (warStartMoveCompleted == false) {
			destX = warStartCard.x;
			destY = warStartCard.y;
			// The war-start card is the same object as the current card, so it moves from where it
			// lies rather than from the deck.
			activeCard = currentCardI;
			warStartCardI = currentCardI;

			if (App.debug && App.verbose) Log.i(TAG, "Initializing War Start Card: " + warStartCardI.verbose());
			initMove();
		} else if (currMoveCompleted == false) {
			destX = currentCard.x;
			destY = currentCard.y;
			activeCard = warCardArray[0];
			activeCard.setX(deck.x);
			activeCard.setY(deck.y);
			currentCardI = warCardArray[0];

			if (App.debug && App.verbose) Log.i(TAG, "Initializing Current Card: " + currentCardI.verbose());
			initMove();
		} else if (warCardOneMoveCompleted == false) {
			destX = warCards.x;
			destY = warCards.y;
			activeCard = warCardArray[1];
			activeCard.setX(deck.x);
			activeCard.setY(deck.y);

			if (App.debug && App.verbose) Log.i(TAG, "Initializing War Card One: " + warCardOneI.verbose());
			initMove();
		} else if (warCardTwoMoveCompleted == false) {
			destX = warCards.x + cardWidth;
			destY = warCards.y;

			activeCard = warCardArray[2];
			activeCard.setX(deck.x);
			activeCard.setY(deck.y);

			if (App.debug && App.verbose) Log.i(TAG, "Initializing War Card Two: " + warCardTwoI.verbose());
			initMove();
		} else if (warCardThreeMoveCompleted == false) {
			destX = warCards.x + (cardWidth * 2);
			destY = warCards.y;

			activeCard = warCardArray[3];
			activeCard.setX(deck.x);
			activeCard.setY(deck.y);

			if (App.debug && App.verbose) Log.i(TAG, "Initializing War Card Three: " + warCardThreeI.verbose());
			initMove();
		}
	}
	
	

	/**
	 * Gathers all war cards at (origin_x, origin_y), then winds down over several frames. The
	 * first call, made with currMoveCompleted set, logs any war card that is off its slot and
	 * gives each of the five cards its own speed toward the origin, and onDraw then moves them
	 * together. After they all arrive, onDraw calls this on every frame, clearing one flag per
	 * call in the order war start, one, two, three, and the sixth call resets war, warEnding and
	 * doubleWar and sets WAIT.
	 */
	public void endWar(int origin_x, int origin_y) {
		warEnding = true;
		destX = origin_x;
		destY = origin_y;

		if (currMoveCompleted == true) {
			if (warCardOneI.getX() != warCards.x || warCardOneI.getY() != warCards.y) {
				Log.w(TAG, "DETECTING CARD POSITION ERROR: ");
				Log.w(TAG, "Card: " + warCardOneI.verbose());
				Log.w(TAG, "Speed: " + warCardOneI.getXSpeed() + "," + warCardOneI.getYSpeed());
			}
			if (warCardTwoI.getX() != warCards.x + cardBack.getWidth() || warCardTwoI.getY() != warCards.y) {
				Log.w(TAG, "DETECTING CARD POSITION ERROR: ");
				Log.w(TAG, "Card: " + warCardTwoI.verbose());
				Log.w(TAG, "Speed: " + warCardTwoI.getXSpeed() + "," + warCardTwoI.getYSpeed());
			}
			if (warCardThreeI.getX() != warCards.x + (cardBack.getWidth() * 2) || warCardThreeI.getY() != warCards.y) {
				Log.w(TAG, "DETECTING CARD POSITION ERROR: ");
				Log.w(TAG, "Card: " + warCardThreeI.verbose());
				Log.w(TAG, "Speed: " + warCardThreeI.getXSpeed() + "," + warCardThreeI.getYSpeed());
			}


			warDone = false;

			Log.i(TAG, "CurrMoveCompleted...");
			currMoveCompleted = false;
			if (doubleWar == false) {
				activeCard = currentCardI;
				initMove();
				activeCard = warStartCardI;
				initMove();
				activeCard = warCardOneI;
				initMove();
				activeCard = warCardTwoI;
				initMove();
				activeCard = warCardThreeI;
				initMove();
			} else {
				activeCard = currentCardB;
				initMove();
				activeCard = warStartCardB;
				initMove();
				activeCard = warCardOneB;
				initMove();
				activeCard = warCardTwoB;
				initMove();
				activeCard = warCardThreeB;
				initMove();
			}

		} else if (warStartMoveCompleted == true) {
			Log.i(TAG, "warStartMoveCompleted...");
			warStartMoveCompleted = false;
		} else if (warCardOneMoveCompleted == true) {
			Log.i(TAG, "warCardOneMoveCompleted...");
			warCardOneMoveCompleted = false;
		} else if (warCardTwoMoveCompleted == true) {
			Log.i(TAG, "warCardTwoMoveCompleted...");
			warCardTwoMoveCompleted = false;
		} else if (warCardThreeMoveCompleted == true) {
			Log.i(TAG, "warCardThreeMoveCompleted...");
			warCardThreeMoveCompleted = false;
		} else {
			Log.i(TAG, "Ending War...");
			warEnding = false;
			war = false;
			doubleWar = false;
			action = WAIT;
		}
	}

	/**
	 * Deals a double war one card per call, and the method shares its name with the doubleWar
	 * field. The first call, made while the field is false, stores cards and takes the B cards
	 * from indices 1 to 4. Later calls come from moveCard each time a card lands. Each step sets
	 * its flag as its move starts, and apart from the war-start card, which is the current card
	 * sliding sideways, the cards start from the deck.
	 */
	public void doubleWar(Card[] cards) {
		if (doubleWar == false) {
			warStartCardB = currentCardI;
			warStartMoveCompletedB = false;
			currMoveCompletedB = false;
			warCardOneMoveCompletedB = false;
			warCardTwoMoveCompletedB = false;
			warCardThreeMoveCompletedB = false;
			warCardStack = cards;
			doubleWar = true;

			currentCardB = cards[1];
			warCardOneB = cards[2];
			warCardTwoB = cards[3];
			warCardThreeB = cards[4];
		}

		// cards[0] is used only for its width. On later calls, cards is the stored warCardStack.
		int cardWidth = cards[0].getBitmap().getWidth();

		if (warStartMoveCompletedB == false) {
			warStartMoveCompletedB = true;
			destX = warStartCard.x;
			destY = warStartCard.y;
			activeCard = warStartCardB;
			initMove();
		} else if (currMoveCompletedB == false) {
			currMoveCompletedB = true;
			destX = currentCard.x;
			destY = currentCard.y;
			activeCard = currentCardB;
			activeCard.setX(deck.x);
			activeCard.setY(deck.y);
			initMove();
		} else if (warCardOneMoveCompletedB == false) {
			warCardOneMoveCompletedB = true;
			destX = warCards.x;
			destY = warCards.y;
			activeCard = warCardOneB;
			activeCard.setX(deck.x);
			activeCard.setY(deck.y);
			initMove();
		} else if (warCardTwoMoveCompletedB == false) {
			warCardTwoMoveCompletedB = true;
			destX = warCards.x + cardWidth;
			destY = warCards.y;
			activeCard = warCardTwoB;
			activeCard.setX(deck.x);
			activeCard.setY(deck.y);
			initMove();
		} else if (warCardThreeMoveCompletedB == false) {
			warCardThreeMoveCompletedB = true;
			destX = warCards.x + (cardWidth * 2);
			destY = warCards.y;
			activeCard = warCardThreeB;
			activeCard.setX(deck.x);
			activeCard.setY(deck.y);
			initMove();
		}
	}

	/**
	 * Stops the clock and freezes the animation. Nothing in this class clears victory, so onDraw
	 * goes on skipping cards and statistics from then on.
	 */
	public void triggerVictory() {
		victory = true;
		action = WAIT;
		stopWatch.stop();
	}

	/**
	 * Mirrors triggerVictory, with the same lasting effect on onDraw.
	 */
	public void triggerDefeat() {
		defeat = true;
		action = WAIT;
		stopWatch.stop();
	}

	// ###########################################################################
	// Handles automated screen updates without the need a dedicated checker thread
	// ###########################################################################
	class RefreshHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Every message, refresh or deal, first runs update() and requests a redraw, so
			// handling a deal also keeps the refresh loop going.
			update();
			invalidate();

			if (viewHeight < 1) {
				// Both sides are the same interned string literal from dealCard, so the reference
				// comparison matches. If the view is still unmeasured when a delayed deal arrives,
				// only a log line is written and the card is not dealt.
				if (msg.obj == "deal") {
					Log.i(TAG, "viewHeight not initialized!");
				}
			} else {
				if (msg.obj == "deal") {
					// Drops any other queued deals, so several dealCard calls before delivery lead
					// to a single deal of the most recently stored card.
					removeMessages(1, "deal");
					dealQueuedCard();
					Log.i(TAG, "Dealing Card...");
				}

			}
		}

		/**
		 * Message code WAIT (0) marks refresh messages. Removing them first keeps a single pending
		 * refresh, and deal messages with code 1 are left untouched.
		 */
		public void sleep(long delayMillis) {
			this.removeMessages(WAIT);
			sendMessageDelayed(obtainMessage(WAIT), delayMillis);
		}
	};



	/**
	 * Debug dump of the state machine. The null checks are needed because card fields stay unset
	 * until the first deal or war.
	 */
	public void printState() {
		if (viewType == PLAYER) {
			Log.d(TAG, "\n========== PRINTING CURRENT WARVIEW STATE: PLAYER ==========\n");
		} else {
			Log.d(TAG, "\n========== PRINTING CURRENT WARVIEW STATE: OPPONENT ==========\n");
		}

		Log.d(TAG, "action: " + action);
		Log.d(TAG, "war: " + war);
		Log.d(TAG, "warEnding: " + warEnding);
		Log.d(TAG, "warDone: " + warDone);
		Log.d(TAG, "doubleWar: " + doubleWar + "\n");

		// Card journey
		if (activeCard != null)
			Log.d(TAG, "activeCard: " + activeCard.verbose());
		if (currentCardI != null)
			Log.d(TAG, "currentCardI: " + currentCardI.verbose());
		if (warStartCardI != null)
			Log.d(TAG, "warStartCardI: " + warStartCardI.verbose());
		if (warCardOneI != null)
			Log.d(TAG, "warCardOneI: " + warCardOneI.verbose());
		if (warCardTwoI != null)
			Log.d(TAG, "warCardTwoI: " + warCardTwoI.verbose());
		if (warCardThreeI != null)
			Log.d(TAG, "warCardThreeI: " + warCardThreeI.verbose());
		if (currentCardB != null)
			Log.d(TAG, "currentCardB: " + currentCardB.verbose());
		if (warStartCardB != null)
			Log.d(TAG, "warStartCardB: " + warStartCardB.verbose());
		if (warCardOneB != null)
			Log.d(TAG, "warCardOneB: " + warCardOneB.verbose());
		if (warCardTwoB != null)
			Log.d(TAG, "warCardTwoB: " + warCardTwoB.verbose());
		if (warCardThreeB != null)
			Log.d(TAG, "warCardThreeB: " + warCardThreeB.verbose() + "\n");

		Log.d(TAG, "currMoveCompleted: " + currMoveCompleted);
		Log.d(TAG, "warStartMoveCompleted: " + warStartMoveCompleted);
		Log.d(TAG, "warCardOneMoveCompleted: " + warCardOneMoveCompleted);
		Log.d(TAG, "warCardTwoMoveCompleted: " + warCardTwoMoveCompleted);
		Log.d(TAG, "warCardThreeMoveCompleted: " + warCardThreeMoveCompleted);
		Log.d(TAG, "currMoveCompletedB: " + currMoveCompletedB);
		Log.d(TAG, "warStartMoveCompletedB: " + warStartMoveCompletedB);
		Log.d(TAG, "warCardOneMoveCompletedB: " + warCardOneMoveCompletedB);
		Log.d(TAG, "warCardTwoMoveCompletedB: " + warCardTwoMoveCompletedB);
		Log.d(TAG, "warCardThreeMoveCompletedB: " + warCardThreeMoveCompletedB);
	}

	// ###########################################################################
	// Expanded data types
	// ###########################################################################
	private class Position {
		/**
		 * Mutable top-left coordinates in pixels. generateCardPositions replaces whole objects
		 * rather than editing these fields.
		 */
		public int x;
		public int y;

		Position(int mX, int mY) {
			x = mX;
			y= mY;
		}
	}
}
