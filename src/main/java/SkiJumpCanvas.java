/*
 * Runs one ski jump on a hill loaded from a numbered text resource. setLevel builds the hill, the
 * GameLoop thread advances a fixed-point simulation about every 150 ms, and paint draws a
 * perspective view of the result. keyPressed and keyReleased only post a key code; the loop thread
 * applies it through handleKey and handleKeyRelease, so every game state change happens on that
 * thread, between repaints. A jump moves through flightPhase 0 (inrun, with the power bar cycling
 * while FIRE is held), 1 (airborne after FIRE is released) and 2 (landed, rolling out until the
 * speed dies). When the loop stops, finishRound turns the score, the judge notes and the distance
 * into a Position for game.scores.showScreen.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SkiJumpCanvas extends GameCanvas
{
	/**
	 * The loop writes these two values as literals. Each spin tick sets scrollOffset to -93750
	 * times the phase, and only then wraps the phase modulo 8.
	 */
	public static final int PHASE_COUNT = 8;
	public static final int SCROLL_STEP = 93750;
	/**
	 * Power-bar phase, kept in 0..7 between ticks; resetRound sets it back to 0.
	 */
	int scrollPhase = 0;
	
	/**
	 * paint writes this delay as a literal 2000 and measures it from infoShownAt against loop.now.
	 */
	static final int INFO_DELAY_MS = 2000;
	long infoShownAt = 0L;

	public static final int PANEL_COLOR = 0xff0233eb;
	public static final int WARNING_COLOR = 0xfffddd2f;
	public static final int KEY_NONE = -1;
	public static final int TEXT_COLOR = 0xff9200a8;
	/**
	 * run and paint compare state with these values written as literals. Any value other than 0, 1
	 * and 4 runs the physics.
	 */
	public static final int STATE_PAUSED = 4;
	public static final int STATE_IDLE = 0;
	public static final int STATE_START = 1;
	public static final int STATE_RUN = 2;
	public static final int STATE_LANDED = 3;
	public static final int MODE_NORMAL = 0;
	public static final int MODE_SPRINT = 1;
	public static final int MODE_TURBO = 2;
	private GameLoop loop;
	public boolean running = false;
	public boolean soundOn = false;
	private Skoki3D game;
	/**
	 * Set on the UI thread and cleared by the loop after handleKey. While it is true, further
	 * presses are dropped, so at most one press is applied per tick.
	 */
	private volatile boolean keyPending = false;
	private volatile boolean releasePending = false;
	private int pendingKey = 0;
	private int releasedKey = 0;
	public int state;
	/**
	 * Position accumulators in 1/10000 of a profile unit; jumpDistance and jumpHeight are these
	 * divided by 10000. Height grows downward, so a larger value is lower on the hill.
	 */
	long distanceAcc;
	long heightAcc;
	/**
	 * Velocities in flight; each tick adds speed*elapsed/1000 to the accumulators. On the ground
	 * they are recomputed from the tick's displacement.
	 */
	long speedX;
	long speedY;
	/**
	 * Speed along the slope while on the ground, in the same units as speedX.
	 */
	long trackSpeed;
	/**
	 * Zero, or a negative multiple of 93750 down to -750000. On release of FIRE, 70% of it becomes
	 * the upward speedY.
	 */
	long scrollOffset;
	/**
	 * Index into profile. paint prints distances as half of this unit, in metres.
	 */
	short jumpDistance;
	short jumpHeight;
	/**
	 * Takes only the values 0, 2 or 4, because brake and accelerate move it in steps of 2 inside
	 * that range. paint uses brakeLevel/2+4 as the flight pose.
	 */
	int brakeLevel = 0;
	int spareTicks = 0;
	int flightPhase = 0;
	/**
	 * Set by FIRE in flight. It adds 10 points to a landing at or past K, and it selects pose 7.
	 */
	boolean windowOpen = false;
	/**
	 * Set when a landing comes without boosted, or when FIRE comes within 3 units of the slope. It
	 * costs 80 points and drives the crash overlay.
	 */
	boolean crashed = false;
	/**
	 * Set by FIRE in flight or by key 0, or forced by autoLand at touchdown. A landing without it
	 * is a crash.
	 */
	boolean boosted = false;
	/**
	 * Hill breakpoints from loadLevel, segmentCount of each. breakX must increase, and
	 * buildProfile measures the first slope from (0,0).
	 */
	public short breakX[];
	public short breakY[];
	public short pointX[];
	public short pointY[];
	/**
	 * One angle in degrees (0..90) per segment. segmentIndex returns it, and it is used directly
	 * as a COS_TABLE index.
	 */
	public short slopeTable[];
	public short segmentCount;
	/**
	 * Number of 15-unit rows that paint draws: the last breakpoint divided by 15.
	 */
	public short tileCount;
	/**
	 * End of the first segment of 85 degrees or more; takeoffLine is 5 units further on.
	 */
	public short takeoffX = 0;
	public short takeoffLine = 0;
	public short landingMark;
	/**
	 * K distance in metres, read last from the level file. margin*2 profile units past the takeoff
	 * is the red K line, and finishRound pays 20 points per metre beyond it.
	 */
	public short margin = 0;
	// The computer jumpers' results on the hill set up last, one per row of the World Cup table.
	public Position stageTable[];
	/**
	 * The row just before the first row at or past margin*2+takeoffX. paint draws the red line
	 * while it draws this row.
	 */
	private int nearestIndex = 0;
	/**
	 * Slope height for each profile unit, built by buildProfile; its length is the last breakX
	 * plus 1.
	 */
	public short profile[];
	/**
	 * Half-width of each row at 40 units from the eye: 74 up to the takeoff row, then 100,
	 * widening by 2 per row.
	 */
	public short profileCurve[];
	public Random random;
	public int level;
	/**
	 * State to return to after a pause, or after a soft key ends the round.
	 */
	public int savedState;
	private boolean unusedA = false;
	/**
	 * The power bar advances on each tick while this is set. A FIRE press sets it and the FIRE
	 * release clears it.
	 */
	private boolean spinRequested = false;
	private boolean landRequested = false;
	/**
	 * Chooses the skier sprite: 0..2 on the inrun, 4..6 in flight by brakeLevel, 7 with the
	 * landing prepared, 8 and 9 after landing, 10 after a crash.
	 */
	private int poseIndex = 2;
	private int poseCol = 0;
	private int poseRow = 0;
	private int unusedB;
	/**
	 * Units past takeoffX at the latest flight tick, never negative; this is the scored landing
	 * distance.
	 */
	private int distancePastLine = 0;
	private int hudX = 0;
	private int hudY = 0;
	private int lineHeight;
	private int spareCount = 0;
	/**
	 * Base for the judges' notes. It starts at 200, loses points for steering, crashes and short
	 * landings, and is capped at 200 when the run stops.
	 */
	private short score = 200;
	/**
	 * Five random deductions in 0..15. Each note is score minus a deduction, rounded down to a
	 * multiple of 5, in tenths.
	 */
	private short[] judgeScores;
	/**
	 * Random drift in -3000..3000 per axis; tiltDirection maps it to one of nine zones.
	 */
	public int tiltX;
	public int tiltY;
	public int targetSpeed = 0;
	/**
	 * Fall-acceleration factor in flight, in thousandths.
	 */
	private int dragCoef = 1000;
	/**
	 * Ground drag factor: 40 on the inrun, 100 after a landing, 200 after a crash.
	 */
	public int airResistance;
	/**
	 * Share of horizontal speed kept each flight tick, in thousandths; 984 keeps 98.4%.
	 */
	public int gravityTerm;
	boolean infoVisible = false;
	public boolean hasStarted = false;
	/**
	 * Counts physics ticks. Drift is applied once the count passes 10, and the count then restarts
	 * at 0, so drift comes every 12th tick.
	 */
	private short tiltTimer = 0;
	private Image imgSky;
	private Image imgSparkSmall;
	private Image imgSparkMid;
	private Image imgSparkBig;
	private Image imgHudBar;
	/**
	 * Ten sprites from /0.png to /9.png, indexed by poseIndex and centred using poseWidths.
	 */
	private Image imgDigits[];
	/**
	 * Three rows of four frames. drawPose picks the frame by distance.
	 */
	private Image poseImages[][];
	/**
	 * Two sprite sheets. paint clips one frame from them using poseBoxW, poseBoxH and poseShift.
	 */
	private Image imgBadges[];
	private Image imgSkier;
	private Image imgPauseIcon;
	public Image imgHelp;
	public Image imgJumpers[];
	public Image imgAlert;
	public Image imgFlag;
	public Image imgCircle;
	public Image unusedImg;
	private boolean pendingStart = false;
	private boolean pendingMenu = false;
	/**
	 * The zone seen on the previous tick. It starts at 8, the centred zone, so any other zone
	 * counts as a change.
	 */
	private byte lastPose = 8;
	public boolean crashFlag = false;
	public boolean autoLand = false;
	public boolean brakeLocked = false;
	public boolean headwind = false;
	public boolean gameOver = false;
	/**
	 * Each latch lets its FIRE or key action happen once per round; resetRound clears them.
	 */
	private boolean clickLatchA;
	private boolean clickLatchB;
	private boolean boostLatch;
	private boolean landLatch;
	private boolean turboLatch;
	/**
	 * Countdown ticks, set to 10 by setLevel. FIRE starts the run only once this is below 0.
	 */
	private int countdown;
	static final int MAX_POSE_ROWS = 10;
	boolean scoreShown = false;
	static int frameStep = 5;
	static final int unusedSix = 6;
	static final int unusedNine = 9;
	static final int CHECK_HEIGHT = 15;
	static final int STEP_WIDTH = 40;
	/**
	 * Per-level tables, nine entries each, indexed by level. JUMP_HEIGHTS is the camera height at
	 * the top and START_OFFSETS its height at takeoffLine. SIZE_A is its drop per unit on the
	 * inrun, in thousandths, and SIZE_B is the distance after which it sinks once landed. setLevel
	 * copies SIZE_C to SIZE_G into sideLimit, pointsFloor, limitSpeed, frameStep and drawBudget.
	 */
	static final int JUMP_HEIGHTS[] = { 
		55, 60, 80, 57, 70, 55, 80, 55, 100
	};
	static final int START_OFFSETS[] = { 
		27, 30, 30, 27, 27, 30, 30, 30, 30
	};
	static final int SIZE_A[] = { 
		250, 300, 300, 200, 300, 250, 320, 250, 470
	};
	static final int SIZE_B[] = { 
		240, 300, 450, 350, 300, 270, 400, 270, 650
	};
	static final int SIZE_C[] = { 
		200, 200, 300, 200, 230, 200, 270, 210, 300
	};
	static final int SIZE_D[] = { 
		50, 50, 80, 50, 60, 50, 80, 50, 80
	};
	static final int SIZE_E[] = { 
		20, 20, 40, 25, 30, 20, 40, 25, 45
	};
	static final int SIZE_F[] = { 
		6, 5, 3, 5, 4, 5, 3, 5, 3
	};
	static final int SIZE_G[] = { 
		1, 1, 1, 2, 1, 1, 1, 1, 1
	};
	/**
	 * These are static, so all instances share them, and setLevel overwrites them for each new
	 * hill.
	 */
	static int pointsFloor = 50;
	static int limitSpeed = 35;
	static int zeroIndex = 0;
	static int sideLimit = 200;
	/**
	 * How many inrun rows paint blanks in white before it draws the rails.
	 */
	int drawBudget = 1;
	/**
	 * Camera height above the slope. slopeBaseFixed holds the same value in thousandths, so the
	 * loop can move it by fractions per unit.
	 */
	int baseHeight;
	int slopeBaseFixed;
	/**
	 * viewX is the eye position, 40 units behind startIndex. slopeOffset is baseY plus baseHeight,
	 * the screen level of the eye.
	 */
	int viewX;
	int slopeOffset;
	/**
	 * paint writes this as 1500/1000, the sideways shift of the shadow per unit of height.
	 */
	static final int PIXEL_SCALE = 1500;
	static final int poseWidths[] = {
		26, 20, 16, 21, 27, 27, 
		27, 38, 40, 38, 42
	};
	/**
	 * Frame sizes in the imgBadges sheets, indexed [row][col]. Row 0 has four frames and row 1 has
	 * one. poseShift is the x offset of each row-0 frame within its sheet.
	 */
	static final int poseBoxW[][] = {
		{
			16, 17, 20, 47
		}, {
			51
		}, {
			51
		}, {
			51
		}
	};
	static final int poseBoxH[][] = {
		{
			14, 22, 14, 22
		}, {
			57
		}, {
			51
		}, {
			45
		}
	};
	static final int poseShift[] = {
		0, 16, 33, 56
	};
	static final int VIEW_FRONT = 0;
	static final int VIEW_SIDE = 1;
	static final int VIEW_BACK = 2;
	static final int CELL_SIZE = 23;
	/**
	 * Cells of the crash overlay as [row, col] on a 23-pixel grid, listed in fill order; paint
	 * uses the first 16.
	 */
	static final int CELL_COORDS[][] = {
		{
			4, 2
		}, {
			5, 3
		}, {
			3, 3
		}, {
			4, 3
		}, {
			4, 4
		}, {
			5, 1
		}, {
			3, 0
		}, {
			5, 4
		}, {
			5, 2
		}, {
			5, 5
		}, {
			4, 0
		}, {
			3, 5
		}, {
			5, 0
		}, {
			2, 1
		}, {
			4, 5
		}, {
			4, 1
		}, {
			1, 4
		}, {
			3, 1
		}, {
			3, 2
		},  {
			3, 4
		}, {
			2, 5
		}, {
			1, 2
		}, {
			2, 4
		},  {
			2, 3
		}, {
			2, 2
		}, {
			1, 5
		}, {
			1, 0
		}, {
			2, 0
		}, {
			1, 1
		}, {
			1, 3
		}, {
			0, 4
		}, {
			0, 5
		}, {
			0, 0
		}, {
			0, 2
		}, {
			0, 1
		}, {
			0, 3
		}
	};
	static final int LIMIT_A = 28;
	static final int LIMIT_B = 15;
	static final int LIMIT_C = 15;
	static final int LIMIT_D = 10;
	static final int LIMIT_E = 59;
	static final int LIMIT_F = 75;
	static final int LIMIT_G = 6;
	/**
	 * Crash overlay progress, +2 per tick and capped at 16 by paint. Sound 4 plays when it reaches
	 * 8.
	 */
	private int overlayTicks = 0;
	private long lastFrameTime = 0L;
	private long frameStart = 0L;
	/**
	 * Width of the judges' column, sized from the sample text "20,5" plus 7 pixels.
	 */
	private int scoreBoxW;
	private Font font;
	/**
	 * The stored score value for the current level from game.screen.scores. paint draws it as a
	 * blue line that many units past takeoffLine.
	 */
	int skyIndex;
	/**
	 * Set when FIRE resumes from a pause, so the release of that same press does not launch the
	 * skier.
	 */
	boolean resumeFlag = false;
	/**
	 * The single game thread. Each tick it sleeps to keep a 150 ms period, applies queued keys,
	 * advances the power bar and the physics, then repaints synchronously. Once running is cleared
	 * it leaves the loop and carries out the queued exit.
	 */
	private static class GameLoop extends Thread
	{

		public synchronized void run()
		{
			// canvas.frameStart is reused as scratch: here it holds the start time, and below it
			// holds the time spent since the last tick.
			canvas.frameStart = startTime = System.currentTimeMillis();
			do
			{
				if(canvas.running != true)
					break;
				now = System.currentTimeMillis();
				canvas.frameStart = now - startTime;
				try
				{
					// Sleeps for the rest of a 150 ms frame, at least 1 ms; for example, 40 ms of
					// work gives a 110 ms sleep.
					sleep(150L - canvas.frameStart <= 1L ? 1L : 150L - canvas.frameStart);
				}
				catch(InterruptedException e) { }
				// elapsed is the real length of the tick, including the sleep and the yield.
				elapsed = System.currentTimeMillis() - startTime;
				startTime = System.currentTimeMillis();
				Thread.yield();
				// Keys posted from the UI thread take effect here, so they never interleave with
				// the physics.
				if(canvas.keyPending)
					canvas.handleKey(canvas.pendingKey);
				if(canvas.releasePending)
					canvas.handleKeyRelease(canvas.releasedKey);
				if(canvas.spinRequested)
				{
					canvas.scrollPhase++;
					// The offset uses the phase before wrapping, so phases 1..8 give
					// -93750..-750000 and then the phase restarts from 0.
					canvas.scrollOffset = -93750 * canvas.scrollPhase;
					canvas.scrollPhase %= 8;
				}
				if(canvas.state != 0 && canvas.state != 1 && canvas.state != 4)
				{
					// Scales the tick into game time by 4/(14 - 2*difficulty). For example, 150 ms
					// at difficulty 1 gives 600/12 = 50.
					elapsed = (int)((elapsed * 4L) / (14 - 2 * canvas.game.screen.difficulty));
					// Moves each axis by up to 255 either way, then clamps it to ±3000.
					if(canvas.tiltTimer > 10)
					{
						if((canvas.random.nextInt() & 7) > 3)
							canvas.tiltX += canvas.random.nextInt() & 0xff;
						else
							canvas.tiltX -= canvas.random.nextInt() & 0xff;
						if((canvas.random.nextInt() & 7) > 3)
							canvas.tiltY += canvas.random.nextInt() & 0xff;
						else
							canvas.tiltY -= canvas.random.nextInt() & 0xff;
						if(canvas.tiltY > 3000)
							canvas.tiltY = 3000;
						else
						if(canvas.tiltY < -3000)
							canvas.tiltY = -3000;
						if(canvas.tiltX > 3000)
							canvas.tiltX = 3000;
						else
						if(canvas.tiltX < -3000)
							canvas.tiltX = -3000;
						canvas.tiltTimer = 0;
					} else
					{
						canvas.tiltTimer++;
					}
					// Each zone sets the fall factor. While airborne, a change into zones 0..3
					// calls brake and a change into zones 4..7 calls accelerate. Zone 8 only
					// resets the factor.
					byte direction = canvas.tiltDirection();
					switch(direction)
					{
					case 0:
						canvas.targetSpeed = 984;
						if(canvas.flightPhase == 1 && canvas.lastPose != direction)
							canvas.brake();
						break;

					case 1:
						canvas.targetSpeed = 920;
						if(canvas.flightPhase == 1 && canvas.lastPose != direction)
							canvas.brake();
						break;

					case 2:
						canvas.targetSpeed = 960;
						if(canvas.flightPhase == 1 && canvas.lastPose != direction)
							canvas.brake();
						break;

					case 3:
						canvas.targetSpeed = 1000;
						if(canvas.flightPhase == 1 && canvas.lastPose != direction)
							canvas.brake();
						break;

					case 4:
						canvas.targetSpeed = 1016;
						if(canvas.flightPhase == 1 && canvas.lastPose != direction)
							canvas.accelerate();
						break;

					case 5:
						canvas.targetSpeed = 1080;
						if(canvas.flightPhase == 1 && canvas.lastPose != direction)
							canvas.accelerate();
						break;

					case 6:
						canvas.targetSpeed = 1000;
						if(canvas.flightPhase == 1 && canvas.lastPose != direction)
							canvas.accelerate();
						break;

					case 7:
						canvas.targetSpeed = 1040;
						if(canvas.flightPhase == 1 && canvas.lastPose != direction)
							canvas.accelerate();
						break;

					case 8:
						canvas.targetSpeed = 1000;
						break;
					}
					canvas.lastPose = direction;
					if(canvas.flightPhase == 1)
					{
						// The headwind flag overrides both factors on every flight tick.
						if(canvas.headwind)
						{
							canvas.gravityTerm = 1002;
							canvas.dragCoef = 994;
						}
						canvas.speedX = (int)((canvas.gravityTerm * canvas.speedX) / 1000L);
						// A rising skier (negative speedY) slows by 250*dragCoef*elapsed/100. At
						// dragCoef 1000 and elapsed 50 that is 125000 a tick, so a launch of
						// -525000 turns over within 5 ticks.
						if(canvas.speedY < 0L)
							canvas.speedY = (int)((250 * canvas.dragCoef * elapsed) / 100L + canvas.speedY);
						else
						{
							// Falling acceleration shrinks as speedY grows: hillRatio is 250 at
							// rest, 150 at 2000000 and 0 at 5000000. With targetSpeed, dragCoef
							// and hillRatio at 1000, 1000 and 250, elapsed 50 adds 125000.
							hillRatio = (int)((500L - canvas.speedY / 10000L) / 2L);
							canvas.speedY = (int)((canvas.targetSpeed * hillRatio * canvas.dragCoef * elapsed) / 100000L + canvas.speedY);
						}
						canvas.distanceAcc += (canvas.speedX * elapsed) / 1000L;
						canvas.heightAcc += (canvas.speedY * elapsed) / 1000L;
						canvas.jumpDistance = (short)(canvas.distanceAcc / 10000L);
						canvas.jumpHeight = (short)(canvas.heightAcc / 10000L);
						if(canvas.flightPhase == 1)
							canvas.distancePastLine = canvas.jumpDistance - canvas.takeoffX;
						if(canvas.distancePastLine < 0)
							canvas.distancePastLine = 0;
						// Past the last half screen of the hill the run stops at once. continue
						// skips the countdown, the crash overlay and the final repaint of this
						// tick.
						if(canvas.jumpDistance > canvas.profile.length - GameCanvas.screenWidth / 2)
						{
							canvas.state = 0;
							canvas.infoVisible = false;
							canvas.jumpDistance = (short) (canvas.profile.length - GameCanvas.screenWidth / 2);
							canvas.repaint();
							canvas.serviceRepaints();
							continue;
						}
						// Touchdown: at or below the slope while falling, outside
						// takeoffX-3..takeoffX+2, so the lip step itself does not count.
						if(canvas.jumpHeight >= canvas.profile[canvas.jumpDistance] && canvas.speedY > 0L && 
								(canvas.jumpDistance < canvas.takeoffX - 3 || canvas.jumpDistance > canvas.takeoffX + 2))
						{
							// Snaps onto the slope. Track speed becomes the average of both
							// components, because + binds before >>.
							canvas.jumpHeight = canvas.profile[canvas.jumpDistance];
							canvas.heightAcc = canvas.jumpHeight * 10000;
							canvas.trackSpeed = canvas.speedX + canvas.speedY >> 1;
							// Within the first 15 units the skier stays airborne and is checked
							// again on the next tick.
							if(canvas.jumpDistance > 15)
							{
								canvas.airResistance = 100;
								if(canvas.autoLand)
									canvas.boosted = true;
								if(!canvas.boosted)
									canvas.crashed = true;
								if(canvas.crashed)
								{
									canvas.score -= 80;
									GameUtil.vibrate(40, 300L);
									canvas.airResistance = 200;
								} else
								{
									// distancePastLine is in half metres. Landing more than 15 m
									// short of K costs 30, short of K costs 20, and at or past K
									// with windowOpen adds 10.
									if(canvas.distancePastLine < canvas.margin * 2 - 30)
										canvas.score -= 30;
									else if(canvas.distancePastLine < canvas.margin * 2)
										canvas.score -= 20;
									else
									if(canvas.windowOpen)
										canvas.score += 10;
									// The return value of game.screen.recordScore for this
									// distance decides whether the info box appears.
									canvas.infoVisible = canvas.game.screen.recordScore(canvas.distancePastLine);
								}
								if(canvas.infoVisible)
								{
									canvas.infoShownAt = now;
									GameUtil.playSound(3);
								}
								canvas.flightPhase = 2;
							}
						}
					} else
					{
						// On the two units at the lip, the angle of the slope before takeoffX is
						// used, so the step does not set the angle.
						if(canvas.flightPhase == 0 && canvas.jumpDistance >= canvas.takeoffX && canvas.jumpDistance < canvas.takeoffX + 2)
							takeoffIndex = (short) (canvas.takeoffX - 1);
						else
							takeoffIndex = canvas.jumpDistance;
						// Along-slope acceleration is 250*sin(a) minus airResistance*cos(a); index
						// 90-a gives the cosine. For a = 35 and resistance 40: 143394000 -
						// 32766080 = 110627920, and with elapsed 50 the tick adds 55313.
						canvas.trackSpeed += ((250 * SkiJumpCanvas.COS_TABLE[canvas.segmentIndex(takeoffIndex)]) - 
								canvas.airResistance * SkiJumpCanvas.COS_TABLE[90 - canvas.segmentIndex(takeoffIndex)]) * 
								elapsed / 100000L;
						// Splits the tick's slope displacement into a horizontal (cosine) part and
						// a downward (sine) part, using the million-scaled table.
						lastSample = (canvas.trackSpeed * elapsed) / 1000L;
						pendingDistance = (lastSample * (long)SkiJumpCanvas.COS_TABLE[90 - canvas.segmentIndex(takeoffIndex)]) / 1000000L;
						pendingHeight = (lastSample * (long)SkiJumpCanvas.COS_TABLE[canvas.segmentIndex(takeoffIndex)]) / 1000000L;
						canvas.distanceAcc += pendingDistance;
						canvas.heightAcc += pendingHeight;
						canvas.jumpDistance = (short)(canvas.distanceAcc / 10000L);
						canvas.jumpHeight = (short)(canvas.heightAcc / 10000L);
						// Velocities are rebuilt from the displacement, so a launch carries the
						// ground speed into flight.
						canvas.speedX = (1000L * pendingDistance) / elapsed;
						canvas.speedY = (1000L * pendingHeight) / elapsed;
						if(canvas.jumpDistance > canvas.profile.length - GameCanvas.screenWidth / 2)
						{
							canvas.trackSpeed = 0L;
							if(canvas.score > 200)
								canvas.score = 200;
							canvas.scoreShown = true;
							canvas.jumpDistance = (short) (canvas.profile.length - GameCanvas.screenWidth / 2);
							canvas.jumpHeight = canvas.profile[canvas.jumpDistance];
							canvas.state = 0;
							canvas.infoVisible = false;
							canvas.repaint();
							canvas.serviceRepaints();
							continue;
						}
						// After landing, the round ends once the track speed drops below 50000.
						if(canvas.flightPhase == 2 && canvas.trackSpeed < 50000L)
						{
							canvas.trackSpeed = 0L;
							canvas.state = 0;
							canvas.infoVisible = false;
							if(canvas.score > 200)
								canvas.score = 200;
							canvas.scoreShown = true;
						}
						if(canvas.flightPhase != 0 && canvas.jumpDistance < 15)
							canvas.flightPhase = 0;
						// A FIRE after landing ends the round on this tick.
						if(canvas.landRequested)
						{
							canvas.landRequested = false;
							canvas.trackSpeed = 0L;
							canvas.state = 0;
							canvas.infoVisible = false;
							if(canvas.score > 200)
								canvas.score = 200;
							canvas.scoreShown = true;
						}
						// If the slope is more than 3 below the skier here and also 9 units back,
						// the skier leaves the ground. If it is only more than 3 below here, the
						// skier is held at the height of the point 9 units back.
						if(canvas.profile[canvas.jumpDistance] - canvas.jumpHeight > 3 && canvas.flightPhase != 2)
						{
							if(canvas.profile[canvas.jumpDistance - 9] - canvas.jumpHeight > 3 && canvas.flightPhase != 2)
							{
								canvas.flightPhase = 1;
								// brakeLocked forces the strongest launch, equal to a full bar:
								// -750000*7/10.
								if(canvas.brakeLocked)
									canvas.speedY = -525000L;
							} else
							{
								canvas.jumpHeight = canvas.profile[canvas.jumpDistance - 9];
								canvas.heightAcc = canvas.jumpHeight * 10000;
							}
						} else
						{
							canvas.jumpHeight = canvas.profile[canvas.jumpDistance];
							canvas.heightAcc = canvas.jumpHeight * 10000;
						}
					}
					// The camera height follows three ramps. On the inrun it falls linearly from
					// JUMP_HEIGHTS at zeroIndex to START_OFFSETS at takeoffLine. Past takeoffLine
					// it rises 0.25 per unit until pointsFloor. Once landed past SIZE_B, it sinks
					// 0.25 per unit from the farther of SIZE_B and the landing point, down to
					// limitSpeed. Each guard tests last tick's height, so a ramp can pass its
					// limit by one step.
					if(canvas.flightPhase == 2 && canvas.jumpDistance > SIZE_B[canvas.level])
					{
						if(canvas.baseHeight > limitSpeed)
							canvas.slopeBaseFixed = pointsFloor * 1000 - 
									250 * (canvas.jumpDistance - 
											(SIZE_B[canvas.level] > canvas.distancePastLine + canvas.takeoffX ? SIZE_B[canvas.level] : (canvas.distancePastLine + canvas.takeoffX)));
					} else
					if(canvas.jumpDistance > canvas.takeoffLine)
					{
						if(canvas.baseHeight < pointsFloor)
							canvas.slopeBaseFixed = 250 * (canvas.jumpDistance - canvas.takeoffLine) + 1000 * START_OFFSETS[canvas.level];
					} else
					if(canvas.jumpDistance > zeroIndex)
						canvas.slopeBaseFixed = SIZE_A[canvas.level] * (canvas.takeoffLine - canvas.jumpDistance) + 1000 * START_OFFSETS[canvas.level];
					canvas.baseHeight = canvas.slopeBaseFixed / 1000;
				}
				// Sound 2 plays when the countdown reaches 1. handleKey accepts FIRE once the
				// countdown is below 0.
				if(canvas.state == 1)
				{
					canvas.countdown--;
					if(canvas.countdown == 1)
						GameUtil.playSound(2);
					else
					if(canvas.countdown < 0)
					{
						canvas.repaint();
						canvas.serviceRepaints();
					}
				}
				if(canvas.crashed)
				{
					canvas.overlayTicks += 2;
					if(canvas.overlayTicks == 8)
						GameUtil.playSound(4);
				}
				// serviceRepaints waits for paint, so each tick is drawn before the next one
				// starts.
				canvas.repaint();
				canvas.serviceRepaints();
			} while(true);
			// After running is cleared, a soft key returns to the game menu and a key on the score
			// screen finishes the round; both run on this thread.
			if(canvas.pendingStart)
			{
				canvas.pendingStart = false;
				canvas.game.screen.setStartChoice(0);
				canvas.game.screen.showGameMenu(0);
				canvas.game.screen.startSession();
			} else
			if(canvas.pendingMenu)
			{
				canvas.pendingMenu = false;
				canvas.finishRound();
			}
		}

		/**
		 * startTime is when the previous tick ended. now is the current tick's time, which paint
		 * also reads to time the info box.
		 */
		private long startTime;
		public long now;
		private long elapsed;
		long lastSample;
		long pendingDistance;
		long pendingHeight;
		int hillRatio;
		short takeoffIndex;
		private long lastTick;
		private final SkiJumpCanvas canvas;			

		private GameLoop(SkiJumpCanvas canvas)
		{
			this.canvas = canvas;
			lastSample = 0L;
			pendingDistance = 0L;
			pendingHeight = 0L;
		}

	}


	/**
	 * tiltDirection treats an axis within ±250 as centred; it writes this value as a literal.
	 */
	static final int MAX_TILT = 250;
	// sine of 0..90 degrees, scaled by 1000000
	static int[] COS_TABLE = {
		0, 17452, 34899, 52335, 69756, 87155, 104528, 121869, 139173, 156434, 173648, 190808, 207911, 224951, 241921, 258819, 
		275637, 292371, 309016, 325568, 342020, 358367, 374606, 390731, 406736, 422618, 438371, 453990, 469471, 484809, 499999, 
		515038, 529919, 544639, 559192, 573576, 587785, 601815, 615661, 629320, 642787, 656059, 669130, 681998, 694658, 707106, 
		719339, 731353, 743144, 754709, 766044, 777145, 788010, 798635, 809016, 819152, 829037, 838670, 848048, 857167, 866025, 
		874619, 882947, 891006, 898794, 906307, 913545, 920504, 927183, 933580, 939692, 945518, 951056, 956304, 961261, 965925, 
		970295, 974370, 978147, 981627, 984807, 987688, 990268, 992546, 994521, 996194, 997564, 998629, 999390, 999847, 1000000
	};

	/**
	 * level starts at 100, which matches no table entry, so the first setLevel always loads a
	 * hill. The font is proportional, plain and small.
	 */
	public SkiJumpCanvas(Skoki3D game)
	{
		random = new Random();
		level = 100;
		judgeScores = new short[5];
		this.game = game;
		hudX = GameCanvas.screenWidth / 2 - 30;
		hudY = GameCanvas.screenHeight / 2;
		font = Font.getFont(64, 0, 8);
		lineHeight = font.getHeight();
		hasStarted = false;
		state = 0;
		scoreBoxW = font.stringWidth("20,5") + 7;
	}

	/**
	 * Loads one batch of images per call, and any failure leaves the rest of that batch null.
	 * Cases 7 and 8 fill rows of the array that case 6 creates.
	 */
	public void loadImages(int i)
	{
		try
		{
			switch(i)
			{
			case 0:
				imgJumpers = new Image[2];
				imgJumpers[0] = Image.createImage("/b0.png");
				imgJumpers[1] = Image.createImage("/b1.png");
				imgFlag = Image.createImage("/k.png");
				return;

			case 1:
				imgPauseIcon = Image.createImage("/sk.png");
				imgSparkSmall = Image.createImage("/f0.png");
				imgSparkMid = Image.createImage("/f1.png");
				imgSparkBig = Image.createImage("/f2.png");
				return;

			case 2:
				imgHudBar = Image.createImage("/ba.png");
				imgSkier = Image.createImage("/ci.png");
				imgSky = Image.createImage("/g.png");
				return;

			case 3:
				imgHelp = Image.createImage("/a.png");
				imgCircle = Image.createImage("/w.png");
				return;

			case 4:
				imgDigits = new Image[10];
				for(int j = 0; j < 10; j++)
					imgDigits[j] = Image.createImage((new StringBuffer("/")).append(j).append(".png").toString());

				return;

			case 5:
				imgBadges = new Image[2];
				imgBadges[0] = Image.createImage("/nm.png");
				imgBadges[1] = Image.createImage("/n1.png");
				return;

			case 6:
				poseImages = new Image[3][];
				poseImages[0] = new Image[4];
				poseImages[0][0] = Image.createImage("/c1.png");
				poseImages[0][1] = Image.createImage("/c2.png");
				poseImages[0][2] = Image.createImage("/c3.png");
				poseImages[0][3] = Image.createImage("/c4.png");
				return;

			case 7:
				poseImages[1] = new Image[4];
				poseImages[1][0] = Image.createImage("/l1.png");
				poseImages[1][1] = Image.createImage("/l2.png");
				poseImages[1][2] = Image.createImage("/l3.png");
				poseImages[1][3] = Image.createImage("/l4.png");
				return;

			case 8:
				poseImages[2] = new Image[4];
				poseImages[2][0] = Image.createImage("/p1.png");
				poseImages[2][1] = Image.createImage("/p2.png");
				poseImages[2][2] = Image.createImage("/p3.png");
				poseImages[2][3] = Image.createImage("/p4.png");
				return;

			case 9:
				imgAlert = Image.createImage("/sw.png");
				return;
			}
		}
		catch(Exception e) { }
	}

	/**
	 * Drops the digit, badge, pose and alert images. It indexes those arrays, so cases 4 to 8 must
	 * have loaded first; the other images stay loaded.
	 */
	public void releaseImages()
	{
		for(int i = 0; i < 10; i++)
			imgDigits[i] = null;

		imgDigits = null;
		imgBadges[0] = null;
		imgBadges[1] = null;
		imgBadges = null;
		poseImages[0][0] = null;
		poseImages[0][1] = null;
		poseImages[0][2] = null;
		poseImages[0][3] = null;
		poseImages[0] = null;
		poseImages[1][0] = null;
		poseImages[1][1] = null;
		poseImages[1][2] = null;
		poseImages[1][3] = null;
		poseImages[1] = null;
		poseImages[2][0] = null;
		poseImages[2][1] = null;
		poseImages[2][2] = null;
		poseImages[2][3] = null;
		poseImages[2] = null;
		poseImages = null;
		imgAlert = null;
		System.gc();
	}

	/**
	 * Starts a new loop thread; it runs until handleKey clears running.
	 */
	void startLoop()
	{
		running = true;
		loop = new GameLoop(this);
		loop.start();
	}

	public void syncState()
	{
		state = savedState;
	}

	/**
	 * Rebuilds the hill only when the level changes. It then always rerolls the judges and the
	 * computer results, puts the camera at the top and arms the countdown (state 1).
	 */
	public void setLevel(int newLevel)
	{
		if(level != newLevel)
		{
			profile = null;
			breakX = null;
			pointX = null;
			pointY = null;
			profileCurve = null;
			breakY = null;
			slopeTable = null;
			System.gc();
			loadLevel(newLevel);
			short segment = 0;
			// Finds the first segment of 85 degrees or more, and the level must contain one.
			// takeoffX is that segment's end and landingMark is two segments further.
			do
			{
				if(slopeTable[segment] >= 85)
					break;
				segment++;
			} while(true);
			takeoffX = breakX[segment + 1];
			landingMark = breakX[segment + 3];
			buildProfile();
			// zeroIndex is where the inrun ramp equals JUMP_HEIGHTS. On level 0, (55-27)*1000/250
			// = 112, so the ramp starts 112 units before takeoffLine.
			zeroIndex = takeoffLine - (1000 * (JUMP_HEIGHTS[newLevel] - START_OFFSETS[newLevel])) / SIZE_A[newLevel];
			pointsFloor = SIZE_D[newLevel];
			limitSpeed = SIZE_E[newLevel];
			frameStep = SIZE_F[newLevel];
			sideLimit = SIZE_C[newLevel];
			drawBudget = SIZE_G[newLevel];
			level = newLevel;
		}
		countdown = 10;
		for(short judge = 0; judge < 5; judge++)
			judgeScores[judge] = (short) (random.nextInt() & 0xf);

		// Each computer jumper lands within 15 m of the K point and gets what finishRound counts
		// for a clean landing: three judges' notes, 600 and 20 per metre past K.
		stageTable = new Position[StageData.ROW_COUNT];
		for(int row = 0; row < stageTable.length; row++)
		{
			// random.nextInt() % 31 lies in -30..30. For example, margin 90 and -12 give distance
			// 168, which is 84 m, so the total starts at 600 + (84-90)*20 = 480.
			int distance = margin * 2 + random.nextInt() % 31;
			int total = 600 + (distance / 2 - margin) * 20;
			for(short judge = 0; judge < 3; judge++)
				total += ((200 - (random.nextInt() & 0xf)) / 5) * 5;
			stageTable[row] = new Position(distance, total < 0 ? 0 : total);
		}
		overlayTicks = 0;
		baseHeight = JUMP_HEIGHTS[newLevel];
		slopeBaseFixed = baseHeight * 1000;
		state = 1;
	}

	/**
	 * Puts the skier at the top, on the inrun, stopped, with the power bar empty.
	 */
	public void resetPhysics()
	{
		distanceAcc = 0L;
		heightAcc = 0L;
		speedX = 0L;
		speedY = 0L;
		trackSpeed = 0L;
		jumpDistance = 0;
		jumpHeight = 0;
		brakeLevel = 0;
		spareTicks = 0;
		flightPhase = 0;
		windowOpen = false;
		crashed = false;
		boosted = false;
		scrollOffset = 0L;
	}

	/**
	 * Resets scoring, steering factors, latches and exit flags for a new jump. tiltTimer 10 makes
	 * the first drift happen on the second physics tick, and each axis then starts from a masked
	 * random offset of at most 500.
	 */
	public void resetRound()
	{
		scrollPhase = 0;
		infoVisible = false;
		distancePastLine = 0;
		scoreShown = false;
		lastPose = 8;
		dragCoef = 1000;
		targetSpeed = 0;
		tiltY = tiltX = 0;
		spareCount = 0;
		airResistance = 40;
		gravityTerm = 984;
		score = 200;
		landRequested = false;
		pendingMenu = false;
		pendingStart = false;
		gameOver = false;
		turboLatch = false;
		landLatch = false;
		boostLatch = false;
		clickLatchA = clickLatchB = false;
		tiltTimer = 10;
		if((random.nextInt() & 7) > 3)
			tiltX += random.nextInt() & 0x1f4;
		else
			tiltX -= random.nextInt() & 0x1f4;
		if((random.nextInt() & 7) > 3)
			tiltY += random.nextInt() & 0x1f4;
		else
			tiltY -= random.nextInt() & 0x1f4;
	}

	/**
	 * Hiding the canvas mid-run pauses the game and discards a pending key. Nothing changes after
	 * the round has ended, during the countdown, or when the game is already paused.
	 */
	protected void hideNotify()
	{
		if(gameOver || state == 1 || state == 4)
		{
		} else
		{
			savedState = state;
			state = 4;
			keyPending = false;
		}
	}

	/**
	 * Picks a frame by how far position lies ahead of the skier: more than 80 units gives frame 3,
	 * more than 50 frame 2, more than 20 frame 1, else frame 0; 60 units gives frame 2. Unless
	 * force is set, nothing is drawn beyond 90 units.
	 */
	void drawPose(Graphics g, int row, int position, int x, int y, boolean force)
	{
		int frame = 3;
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		int distance = position - jumpDistance;
		if(force || distance <= 90)
		{
			if(distance > 80)
				frame = 3;
			else
				if(distance > 50)
					frame = 2;
				else
					if(distance > 20)
						frame = 1;
					else
						frame = 0;
			g.drawImage(poseImages[row][frame], x, y, 33);
		}
	}

	/**
	 * Draws one frame in this order: the sky, the hill rows from far to near, the skier, the info
	 * box, the power bar, the score box, the icons and the pause panel. It reads state that the
	 * loop changed just before serviceRepaints.
	 */
	public void paint(Graphics g)
	{
		int x1 = 0;
		int prevRight = 0;
		int prevLeft = 0;
		int y1 = 0;
		int x2 = 0;
		int y2 = 0;
		int prevY = GameCanvas.screenHeight;
		int prevEdge[] = new int[4];
		int edge[] = new int[4];
		boolean firstRow = true;
		boolean clamped = false;
		int centerX = GameCanvas.screenWidth / 2;
		int markLine = takeoffLine + margin * 2;
		int budget = drawBudget;
		skyIndex = game.scores.training ? game.screen.scores[game.scores.currentLevel] : game.screen.scores[game.scores.currentLevelIndex];
		boolean marked = false;
		
		// The view is anchored 5 units behind the skier. baseY places that point on screen so that
		// the skier's height above the slope is kept.
		int startIndex = 0;
		startIndex = jumpDistance - 5;
		int baseY;
		if(startIndex < 0)
			baseY = GameCanvas.screenHeight - (jumpHeight - (profile[5] - profile[0]));
		else
		{
			baseY = GameCanvas.screenHeight - (profile[startIndex] - (profile[jumpDistance] - jumpHeight));
			// Near the lip the step is taken out. Up to takeoffLine+5, baseY is held no higher
			// than the lip's level.
			if(jumpDistance >= takeoffX && jumpDistance < takeoffX + 5)
				baseY -= profile[takeoffX] - profile[takeoffX - 1];
			if(baseY < GameCanvas.screenHeight - profile[takeoffX - 1] && jumpDistance >= takeoffX && jumpDistance <= takeoffLine + 5)
			{
				baseY = GameCanvas.screenHeight - profile[takeoffX - 1];
				clamped = true;
			} else
			{
				clamped = false;
			}
		}
		slopeOffset = baseY + baseHeight;
		viewX = startIndex - 40;
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setFont(font);
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(0, 0, 0);
		// The same projection is used for every row: depth = frameStep*(slopeOffset -
		// 40*(slopeOffset - (H - h))/(x - viewX) - baseY). At the anchor, where x - viewX = 40,
		// this is frameStep*(H - h - baseY). Far away it tends to frameStep*baseHeight, so at
		// takeoff on level 0 the horizon sits 6*27 = 162 pixels above the bottom.
		int horizonDepth = frameStep * slopeOffset - 
				(40 * (frameStep * slopeOffset - frameStep * (GameCanvas.screenHeight - pointY[tileCount - 1])) * 1000) / 
				(int)(pointX[tileCount - 1] - viewX) / 1000 - 
				frameStep * baseY;
		int horizonY = GameCanvas.screenHeight - horizonDepth;
		if(horizonY > 0)
		{
			g.setClip(0, 0, GameCanvas.screenWidth, horizonY);
			// The sky is anchored bottom-left at the horizon, but never lower than 59.
			g.drawImage(imgSky, 0, horizonY <= 59 ? horizonY : 59, 36);
			// After a landing past K, sparks at the horizon shrink as the skier nears the last
			// row: big more than 100 units before it, mid more than 50 units before it, else
			// small.
			if(jumpDistance > markLine && (flightPhase == 2))
				if(jumpDistance < pointX[tileCount - 1] - 100)
				{
					g.drawImage(imgSparkBig, centerX, horizonY - 3, 33);
					g.drawImage(imgSparkBig, centerX - 10, horizonY, 40);
					g.drawImage(imgSparkBig, centerX + 10, horizonY, 36);
				} else
					if(jumpDistance < pointX[tileCount - 1] - 50)
					{
						g.drawImage(imgSparkMid, centerX, horizonY - 3, 33);
						g.drawImage(imgSparkMid, centerX - 15, horizonY, 40);
						g.drawImage(imgSparkMid, centerX + 15, horizonY, 36);
					} else
					{
						g.drawImage(imgSparkSmall, centerX, horizonY - 3, 33);
						g.drawImage(imgSparkSmall, centerX - 15, horizonY, 40);
						g.drawImage(imgSparkSmall, centerX + 15, horizonY, 36);
					}
		}
		g.setStrokeStyle(0);
		g.setColor(0xff000000);
		int firstTile;
		// firstTile is the first row ahead of startIndex; drawing includes the row before it.
		for(firstTile = 1; pointX[firstTile] <= startIndex; firstTile++);
		
		g.setColor(0xff000000);
		// Rows go from far to near, so nearer rows paint over farther ones. prevY, prevLeft and
		// prevRight hold the previous, farther row.
		for(int tile = tileCount - 1; tile >= firstTile - 1; tile--)
		{
			// The half-width scales with 40/(x - viewX): a profileCurve of 100 at 80 units from
			// the eye gives 50 pixels.
			int halfWidth = (40 * profileCurve[tile] * 1000) / (int)(pointX[tile] - viewX) / 1000;
			int left = centerX - halfWidth;
			int right = centerX + halfWidth;
			int depth = frameStep * slopeOffset - 
					(40 * (frameStep * slopeOffset - frameStep * (GameCanvas.screenHeight - pointY[tile])) * 1000) / 
					(int)(pointX[tile] - viewX) / 1000 - 
					frameStep * baseY;
			int y = GameCanvas.screenHeight - depth;
			// Inrun rows, while the skier is still near the takeoff, get dotted rails about 360/(x
			// - viewX) pixels either side of centre, 9 at the anchor. The first of these rows
			// drawn gets the solid edge line.
			if((jumpDistance <= takeoffLine + 5) && (pointX[tile] <= (takeoffLine )))
			{
				int railOffset = 360000 / (int)(pointX[tile] - viewX) / 1000;
				edge[0] = centerX + railOffset;
				edge[1] = centerX - railOffset;
				if(firstRow)
				{
					g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					g.setColor(0xff000000);
					g.drawLine(left, y, right, y);
					for(int k = 0; k < 2; k++)
						prevEdge[k] = edge[k];

					y++;
					firstRow = false;
					g.setStrokeStyle(1);
				} else
				{
					// Only the first drawBudget rows after the edge are blanked in white.
					int remaining = budget--;
					if(remaining > 0)
					{
						g.setClip(prevLeft, prevY, prevRight - prevLeft, y - prevY);
						g.setColor(0xffffffff);
						g.fillRect(prevLeft, prevY, prevRight - prevLeft, y - prevY);
						g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
						g.setColor(0xff000000);
					}
					// A row above the top of the screen only becomes the previous row.
					if(y < 0)
					{
						prevY = y;
						prevLeft = left;
						prevRight = right;
						prevEdge[0] = edge[0];
						prevEdge[1] = edge[1];
					} else
					{
						g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
						for(int k = 0; k < 2; k++)
						{
							g.drawLine(prevEdge[k], prevY, edge[k], y);
							prevEdge[k] = edge[k];
						}

						drawPose(g, 1, pointX[tile], left, y, true);
						drawPose(g, 2, pointX[tile], right, y, true);
						if(left > 20 && tile % 2 == 0)
						{
							drawPose(g, 0, pointX[tile] - 40, left - 30, y, true);
							drawPose(g, 0, pointX[tile] - 40, right + 30, y, true);
						}
					}
				}
			} else
			{
				if(y < 0)
				{
					prevY = y;
					prevLeft = left;
					prevRight = right;
				} else
				{
					// A row wider than the screen is treated as spanning it.
					if(left < 0)
					{
						left = -1;
						right = GameCanvas.screenWidth;
					}
					if(tile % 3 == 0 && left > 10)
					{
						drawPose(g, 0, pointX[tile] - 40, left - 20, y, false);
						drawPose(g, 0, pointX[tile] - 40, right + 20, y, false);
					}
					// Even rows fill their band with image 0. Odd rows use image 1 only before
					// sideLimit or within the three nearest rows. A band taller than 20 pixels
					// gets a second copy 20 pixels lower.
					if(tile % 2 == 0)
					{
						g.setClip(left, prevY, right - left, y - prevY);
						if(y - prevY > 20)
							g.drawImage(imgJumpers[0], centerX, prevY + 20, 17);
						g.drawImage(imgJumpers[0], centerX, prevY, 17);
					} else
					{
						if(pointX[tile] < sideLimit || tile < firstTile + 3)
						{
							g.setClip(left, prevY, right - left, y - prevY);
							if(y - prevY > 20)
								g.drawImage(imgJumpers[1], centerX, prevY + 20, 17);
							g.drawImage(imgJumpers[1], centerX, prevY, 17);
						}
						if(prevLeft > 0)
						{
							drawPose(g, 1, pointX[tile], prevLeft, prevY + 5, false);
							drawPose(g, 2, pointX[tile], prevRight, prevY + 5, false);
						}
					}
					// The red K line is projected at markLine with the same rule as the rows.
					if(tile == nearestIndex)
					{
						g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
						int markY = frameStep * slopeOffset - 
								(40 * (frameStep * slopeOffset - frameStep * (GameCanvas.screenHeight - profile[markLine])) * 1000) / 
								(markLine - viewX) / 
								1000 - 
								frameStep * baseY;
						markY = GameCanvas.screenHeight - markY;
						g.setColor(0xffff0000);
						g.drawLine(left, markY, right, markY);
					}
					// The blue line is drawn when the stored distance past takeoffLine falls
					// inside this row's span.
					if(skyIndex + takeoffLine > pointX[tile] && (skyIndex + takeoffLine) <= (pointX[tile + 1]) )
					{
						g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
						int recordY = frameStep * slopeOffset - 
								(40 * (frameStep * slopeOffset - frameStep * (GameCanvas.screenHeight - profile[skyIndex + takeoffLine])) * 1000) / 
								(skyIndex + takeoffLine - viewX) / 
								1000 - 
								frameStep * baseY;
						recordY = GameCanvas.screenHeight - recordY;
						g.setColor(0xff0000ff);
						g.drawLine(left, recordY, right, recordY);
					}
				}
			}
			prevY = y;
			prevLeft = left;
			prevRight = right;
		}

		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// Inrun poses change at 1 and 10 units, and stay at 2 from 10 units on. After landing, a
		// segment flatter than 15 degrees at or past K gives pose 9.
		if(flightPhase == 0)
		{
			if(jumpDistance < 1)
				poseIndex = 0;
			else
				if(jumpDistance < 10)
					poseIndex = 1;
				else
					if(jumpDistance < 15)
						poseIndex = 2;
		} else
			if(flightPhase == 2)
			{
				if(segmentIndex(jumpDistance) < 15 && jumpDistance >= takeoffLine + 2 * margin)
					poseIndex = 9;
				else
					poseIndex = 8;
			} else
				if(flightPhase == 1)
				{
					poseIndex = brakeLevel / 2 + 4;
					if(windowOpen)
						poseIndex = 7;
					else
						if(headwind)
							poseIndex = 4;
				}
		// For flight poses 4..6, a shadow is offset by the height h above the slope, 1.5h left and
		// h/2 up; h = 20 moves it 30 pixels left and 10 up.
		if(flightPhase == 1 && poseIndex >= 4 && poseIndex <= 6)
			g.drawImage(imgSkier, centerX - (((profile[jumpDistance] - jumpHeight) * 1500) / 1000) - 5, GameCanvas.screenHeight - (profile[jumpDistance] - jumpHeight) / 2 + 5, 3);
		int extraX = 0;
		int poseOffset = 0;
		int baseOffset = 10;
		// Crash view: the circle image plus the first overlayTicks cells of CELL_COORDS, each a
		// flag centred in a 23-pixel grid cell below a 10-pixel margin.
		if(flightPhase == 2 && crashed)
		{
			poseIndex = 10;
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.drawImage(imgCircle, centerX, GameCanvas.screenHeight - baseOffset, 33);
			if(overlayTicks > 16)
				overlayTicks = 16;
			for(int cell = 0; cell < overlayTicks; cell++)
				try
				{
					g.drawImage(imgFlag, CELL_COORDS[cell][1] * 23, CELL_COORDS[cell][0] * 23 + 10, 3);
				}

				catch(Exception e) { }
		} else
		{
			// Maps poseIndex to a frame. Below 4 uses row 0, column 0. 4..6 uses row 1, column 0,
			// drawn higher. 7, 8 and 9 use row 0, columns 1 to 3.
			if(poseIndex < 4)
			{
				poseCol = 0;
				poseRow = 0;
			} else
			{
				if(poseIndex < 7)
				{
					baseOffset = 20;
					poseCol = 0;
					poseRow = 1;
					poseOffset = 10;
				} else
				{
					if(poseIndex == 7)
					{
						poseCol = 1;
						poseRow = 0;
					} else
					{
						if(poseIndex == 8)
						{
							poseCol = 2;
							poseRow = 0;
						} else
						{
							if(poseIndex == 9)
							{
								poseCol = 3;
								poseRow = 0;
								poseOffset = 3;
							}
						}
					}
				}
			}
			int shift = poseShift[poseCol];
			// The clip shows only the chosen frame; the sheet is drawn shifted left by poseShift
			// so that frame lands inside the clip.
			g.setClip(centerX - poseBoxW[poseRow][poseCol] / 2, GameCanvas.screenHeight - baseOffset - poseOffset - poseBoxH[poseRow][poseCol] / 2, poseBoxW[poseRow][poseCol], poseBoxH[poseRow][poseCol]);
			g.drawImage(imgBadges[poseRow], centerX - shift - poseBoxW[poseRow][poseCol] / 2, GameCanvas.screenHeight - baseOffset - poseOffset + poseBoxH[poseRow][poseCol] / 2, 36);
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.drawImage(imgDigits[poseIndex], centerX - poseWidths[poseIndex] / 2, GameCanvas.screenHeight - baseOffset, 36);
		}
		if(infoVisible)
		{
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.setColor(0xfffddd2f);
			g.fillRect(hudX - 20, 3, 100, lineHeight * 2 + 6);
			g.setColor(0xff000000);
			g.drawLine(hudX - 20, 3, hudX + 80, 3);
			g.drawLine(hudX - 20, lineHeight * 2 + 9, hudX + 80, lineHeight * 2 + 9);
			g.drawLine(hudX - 20, 3, hudX - 20, lineHeight * 2 + 9);
			g.drawLine(hudX + 80, 3, hudX + 80, lineHeight * 2 + 9);
			g.setColor(0xff9200a8);
			g.drawString(GameUtil.getText(31), GameCanvas.screenWidth / 2, 6, 17);
			g.drawString(GameUtil.getText(32), GameCanvas.screenWidth / 2, 6 + lineHeight, 17);
			g.setColor(0xff000000);
			// The box hides itself once more than 2000 ms have passed since the touchdown tick
			// that showed it.
			if(loop.now - infoShownAt > 2000L)
				infoVisible = false;
		}
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// Power bar, shown until 50 units past takeoffLine: a 76-pixel frame, and a bar clipped to
		// -scrollOffset/10000 pixels, so -375000 gives 37.
		if(jumpDistance < takeoffLine + 50)
		{
			g.setStrokeStyle(0);
			g.setColor(0);
			g.drawRect(1, GameCanvas.screenHeight - 21 - 75, 7, 76);
			g.setClip(2, GameCanvas.screenHeight + (int)(scrollOffset / 10000L) - 20, 7, -(int)(scrollOffset / 10000L));
			g.drawImage(imgHudBar, 2, GameCanvas.screenHeight - 20, 36);
		}
		if(scoreShown)
		{
			// Half-metre units printed with one decimal: 101 becomes "50,5m".
			String distanceText = (new StringBuffer()).append("").append(distancePastLine / 2).append(",").append(distancePastLine * 5 - (distancePastLine / 2) * 10).append("m").toString();
			int textWidth = font.stringWidth(distanceText) + 5;
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.setColor(0xff0233eb);
			g.fillRect(GameCanvas.screenWidth - scoreBoxW, GameCanvas.screenHeight - lineHeight * 5 - 5, scoreBoxW, lineHeight * 5 + 5);
			g.setColor(0xff000000);
			g.drawRect(GameCanvas.screenWidth - scoreBoxW, GameCanvas.screenHeight - lineHeight * 5 - 5, scoreBoxW - 1, lineHeight * 5 + 4);
			g.setColor(0xff0233eb);
			g.fillRect(0, GameCanvas.screenHeight - lineHeight - 5, textWidth, lineHeight + 5);
			g.setColor(0xff000000);
			g.drawRect(0, GameCanvas.screenHeight - lineHeight - 5, textWidth, lineHeight + 4);
			g.setColor(0xffffffff);
			for(short judge = 0; judge < 5; judge = (short) (judge + 1))
			{
				// Notes are stacked from the bottom up. Score 200 with deduction 7 gives 190,
				// printed as "19,0".
				short note = (short) (((score - judgeScores[judge]) / 5) * 5);
				g.drawString((new StringBuffer()).append("").append(note / 10).append(",").append(note - (note / 10) * 10).toString(), GameCanvas.screenWidth - 2, GameCanvas.screenHeight - lineHeight * judge - 2, 40);
			}

			g.drawString(distanceText, textWidth - 2, GameCanvas.screenHeight - 2, 40);
		}
		byte direction = tiltDirection();
		g.setClip(GameCanvas.screenWidth - 20, 1, 19, 19);
		g.drawImage(imgPauseIcon, GameCanvas.screenWidth - 20, 1, 20);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setClip(GameCanvas.screenWidth - 11, 3, 10, 10);
		// imgHelp is a strip of 10-pixel frames, and the clip shows the frame numbered by the
		// current zone.
		g.drawImage(imgHelp, (GameCanvas.screenWidth - 11) - 10 * direction, 3, 20);
		if(state == 1)
		{
			g.setClip(0, 2, 13, 13);
			g.drawImage(imgAlert, -8, 2, 20);
			// Once the countdown is below 0, a different part of imgAlert is shown.
			if(countdown < 0)
			{
				g.setClip(3, 4, 8, 8);
				g.drawImage(imgAlert, 3, 2, 20);
			}
		} else
			if(state == 4)
			{
				g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				g.setColor(0xff0233eb);
				g.fillRect(5, 15, GameCanvas.screenWidth - 10, 6 * (lineHeight + 1));
				g.setColor(0xffffffff);
				g.drawRect(5, 15, GameCanvas.screenWidth - 10, 6 * (lineHeight + 1));
				g.drawString(GameUtil.getText(113), GameCanvas.screenWidth / 2, 15 + (lineHeight + 1) * 1, 17);
				g.drawString(GameUtil.getText(114), GameCanvas.screenWidth / 2, 15 + (lineHeight + 1) * 2, 17);
				g.drawString(GameUtil.getText(115), GameCanvas.screenWidth / 2, 15 + (lineHeight + 1) * 3, 17);
				g.drawString(GameUtil.getText(116), GameCanvas.screenWidth / 2, 15 + (lineHeight + 1) * 4, 17);
			}
	}

	/**
	 * Runs on the UI thread and only records the code. A press that arrives before the loop has
	 * handled the previous one is dropped.
	 */
	public void keyPressed(int keyCode)
	{
		if(!keyPending)
		{
			pendingKey = keyCode;
			keyPending = true;
		}
	}

	/**
	 * Runs on the loop thread. Soft keys end the round toward the menu. During the countdown, FIRE
	 * starts the run once allowed; when paused, FIRE resumes; on the score screen, any key
	 * finishes the round. Otherwise DOWN and UP steer in flight, and FIRE or key 0 act according
	 * to the phase. Clearing keyPending last lets the next press through.
	 */
	public void handleKey(int keyCode)
	{
		if(gameOver)
		{
			keyPending = false;
			return;
		}
		int action = mapGameAction(keyCode);
		if(keyCode == KEY_SOFT_RIGHT || keyCode == KEY_SOFT_LEFT)
		{
			savedState = state;
			state = 0;
			running = false;
			pendingStart = true;
			gameOver = true;
			resumeFlag = false;
		} else
			if(state == 1)
			{
				if(countdown < 0 && action == FIRE)
					state = 2;
			} else
			if(state == 4)
			{
				if(action == FIRE)
				{
					state = savedState;
					resumeFlag = true;
				}
			} else
			if(scoreShown)
			{
				state = 0;
				running = false;
				pendingMenu = true;
				gameOver = true;
			} else
			if(action == DOWN)
			{
				if(flightPhase == 1)
					brake();
			} else
			if(action == UP)
			{
				if(flightPhase == 1)
					accelerate();
			} else
			if(action == FIRE)
			{
				// FIRE does nothing in the first 15 units. On the inrun it starts the power bar,
				// airborne it prepares the landing, and after landing it stops the run, each at
				// most once per round.
				if(jumpDistance > 15)
				{
					if(flightPhase == 0)
					{
						if(!clickLatchA)
						{
							spinRequested = true;
							clickLatchA = true;
						}
					} else
					if(flightPhase == 2)
					{
						if(!clickLatchB)
						{
							landRequested = true;
							clickLatchB = true;
						}
					} else
					if(flightPhase == 1 && !boostLatch)
					{
						boostLatch = true;
						// Preparing the landing cuts horizontal speed by a third and lowers speed
						// retention by 15. Doing it within 3 units of the slope counts as a crash.
						speedX = (speedX * 2L) / 3L;
						gravityTerm -= 15;
						if(jumpHeight > profile[jumpDistance] - 3)
						{
							crashed = true;
							windowOpen = true;
						} else
						if(!boosted)
						{
							boosted = true;
							windowOpen = true;
						}
					}
				}
			} else
			if(keyCode == KEY_NUM0 && flightPhase == 1 && !turboLatch)
			{
				turboLatch = true;
				speedX = (speedX * 2L) / 3L;
				gravityTerm -= 15;
				boosted = true;
				score -= 30;
			}
		keyPending = false;
	}

	public void keyReleased(int keyCode)
	{
		if(!releasePending)
		{
			releasedKey = keyCode;
			releasePending = true;
		}
	}

	/**
	 * Releasing FIRE past 15 units stops the power bar. On the inrun it also launches the skier
	 * with 70% of scrollOffset as upward speed, so a full bar of -750000 gives -525000. landLatch
	 * allows one launch per round, and the release that follows a resume is swallowed.
	 */
	public void handleKeyRelease(int keyCode)
	{
		int action = mapGameAction(keyCode);
		if(action == FIRE)
		{
			if(gameOver)
			{
			} else
				if(!resumeFlag)
				{
					if(jumpDistance > 15 && !landLatch)
					{
						landLatch = true;
						spinRequested = false;
						if(flightPhase == 0)
						{
							speedY = (7L * scrollOffset) / 10L;
							flightPhase = 1;
						}
					}
				} else
					resumeFlag = false;
		}
		releasePending = false;
	}

	/**
	 * Always costs a point. If brakeLevel is above 0, it steps it down, raises the fall factor and
	 * lowers speed retention.
	 */
	public void brake()
	{
		if(brakeLevel > 0)
		{
			brakeLevel -= 2;
			dragCoef += 3;
			gravityTerm -= 9;
		}
		score--;
	}

	/**
	 * Steps brakeLevel up, with the opposite changes to brake. At the top level it costs a point
	 * instead.
	 */
	public void accelerate()
	{
		if(brakeLevel < 4)
		{
			brakeLevel += 2;
			dragCoef -= 3;
			gravityTerm += 9;
		} else
		{
			score--;
		}
	}

	public void finishRound()
	{
		if(game.scores.training)
			game.scores.showScreen(null);
		else
		{
			// the highest and the lowest judge scores are dropped
			short index = 0;
			// Marks the highest deduction with 250, or the first one if all are 0. The lowest of
			// the rest is marked next; 250 is above 220, so it is skipped.
			short extreme = 0;
			for(short judge = 0; judge < 5; judge++)
				if(judgeScores[judge] > extreme)
				{
					extreme = judgeScores[judge];
					index = judge;
				}

			judgeScores[index] = 250;
			extreme = 220;
			for(short judge = 0; judge < 5; judge++)
				if(judgeScores[judge] < extreme)
				{
					extreme = judgeScores[judge];
					index = judge;
				}

			judgeScores[index] = 250;
			// All five notes are summed, the two marked ones as (score - 250) rounded. The 500 -
			// 2*score term cancels them when score is a multiple of 5: score 200 gives two -50s
			// and +100. The deductions are then rerolled for the next round.
			int total = 0;
			for(short judge = 0; judge < 5; judge++)
			{
				total += (short) (((score - judgeScores[judge]) / 5) * 5);
				judgeScores[judge] = (short) (random.nextInt() & 0xf);
			}

			// Adds 600 plus 20 per metre beyond margin, and floors the total at 0.
			total += (500 - 2 * score) + 600 + (distancePastLine / 2 - margin) * 20;
			if(total < 0)
				total = 0;
			Position position = new Position(distancePastLine, total);
			game.scores.showScreen(position);
		}
	}

	/**
	 * Nine zones with a ±250 dead zone. X right gives 3, 4 or 5 for Y low, centred or high; X left
	 * gives 1, 0 or 7. X centred gives 2 for Y low and 8 otherwise. crashFlag forces 1. For
	 * example, tiltX 300 and tiltY -400 give 3.
	 */
	public byte tiltDirection()
	{
		if(crashFlag)
			return 1;
		if(tiltX > 250)
		{
			if(tiltY > 250)
				return 5;
			if(tiltY < -250)
				return 3;
			else
				return 4;
		}
		if(tiltX < -250)
		{
			if(tiltY > 250)
				return 7;
			if(tiltY < -250)
				return 1;
			else
				return 0;
		}
		if(tiltY < -250)
			return 2;
		else
			return 8;
	}

	/**
	 * Linear interpolation between breakpoints, with slopes in thousandths. Breakpoints (0,0) and
	 * (100,50) give slope 500 and profile[40] = 40*500/1000 = 20. The first slope is taken from
	 * (0,0).
	 */
	private void buildProfile()
	{
		profile = new short[breakX[segmentCount - 1] + 1];
		short segment = 1;
		int slope = (breakY[segment] * 1000) / breakX[segment];
		profile[0] = 0;
		for(short x = 1; x <= breakX[segmentCount - 1]; x++)
			if(x == breakX[segment])
			{
				profile[x] = breakY[segment];
				segment++;
				if(segment < segmentCount)
					slope = ((breakY[segment] - breakY[segment - 1]) * 1000) / (breakX[segment] - breakX[segment - 1]);
			} else
			{
				profile[x] = (short) (breakY[segment - 1] + (slope * (x - breakX[segment - 1])) / 1000);
			}

		// The row tables sample profile, so they are built after it.
		buildTables();
	}

	/**
	 * The row at takeoffLine still gets 74; the rows after it get 100, 102, 104 and so on. The
	 * last row gets the final width.
	 */
	void buildCurves()
	{
		short width = 74;
		int beforeTakeoff = 1;
		profileCurve = new short[tileCount];
		for(int j = 0; j < tileCount - 1; j++)
		{
			profileCurve[j] = width;
			if(beforeTakeoff == 0)
				width += 2;
			else
				if(pointX[j] == takeoffLine)
				{
					beforeTakeoff = 0;
					width = 100;
				}
		}

		profileCurve[tileCount - 1] = width;
		int k = 0;
	}

	/**
	 * Rows are spaced every 15 units and aligned so that one row lies exactly on takeoffLine. x
	 * starts at takeoffLine reduced by 15 into 1..15, so 127 gives 7, 22, 37 and so on. Row 0 is
	 * fixed at x 0 and samples profile[1]. The takeoff row is raised by the lip step.
	 */
	void buildTables()
	{
		takeoffLine = takeoffX;
		takeoffLine += 5;
		short x = (short)takeoffLine;
		tileCount = (new Integer((breakX[segmentCount - 1] * 1000) / 15 / 1000)).shortValue();
	
		for(; x > 15; x -= 15);
		
		pointY = new short[tileCount];
		pointX = new short[tileCount];
		pointY[0] = profile[1];
		pointX[0] = 0;
		for(int i = 1; i < tileCount; i++)
		{
			if(x == takeoffLine)
			{
				pointY[i] = profile[x];
				pointY[i] = (short) (pointY[i] - (profile[takeoffX] - profile[takeoffX - 1]));
			} else
			{
				pointY[i] = profile[x];
			}
			pointX[i] = x;
			x += 15;
			if(margin * 2 + takeoffX <= pointX[i] && 
					margin * 2 + takeoffX > pointX[i - 1])
				nearestIndex = i - 1;
		
		}

		buildCurves();
	}

	/**
	 * Reads the resource named level+1 plus ".txt": two digits for segmentCount, one separator,
	 * then the space-terminated breakX, breakY and slope values, then three digits for margin. An
	 * IOException stops parsing and leaves the remaining values as they were.
	 */
	void loadLevel(int i)
	{
		String s = "";
		InputStream stream = getClass().getResourceAsStream((new StringBuffer()).append(i + 1).append(".txt").toString());
		InputStreamReader reader = new InputStreamReader(stream);
		try
		{
			String s1 = (new StringBuffer()).append(s).append((char)reader.read()).toString();
			s1 = (new StringBuffer()).append(s1).append((char)reader.read()).toString();
			segmentCount = Integer.valueOf(s1).shortValue();
			s1 = "";
			reader.read();
			breakX = new short[segmentCount];
			breakY = new short[segmentCount];
			slopeTable = new short[segmentCount - 1];
			for(int j = 0; j < segmentCount; j++)
				breakX[j] = readShort(reader);

			for(int k = 0; k < segmentCount; k++)
				breakY[k] = readShort(reader);

			for(int l = 0; l < segmentCount - 1; l++)
				slopeTable[l] = readShort(reader);

			s1 = (new StringBuffer()).append(s1).append((char)reader.read()).toString();
			s1 = (new StringBuffer()).append(s1).append((char)reader.read()).toString();
			s1 = (new StringBuffer()).append(s1).append((char)reader.read()).toString();
			margin = Integer.valueOf(s1).shortValue();
			s1 = "";
		}
		catch(IOException e) { }
		finally
		{
			try
			{
				reader.close();
			}
			catch(IOException e) { }
		}
	}

	/**
	 * Collects characters up to the next space and parses them; text that does not parse gives 0.
	 * The first character is always taken, so the value must start right after the previous space.
	 */
	public short readShort(InputStreamReader reader)
	{
		short value = 0;
		int i = 97;
		String s = "";
		try
		{
			char c = (char)reader.read();
			do
			{
				s = (new StringBuffer()).append(s).append(c).toString();
				c = (char)reader.read();
			} while(c != ' ');
			value = Integer.valueOf(s).shortValue();
		}
		catch(Exception e) { }
		String s1 = "";
		return value;
	}

	/**
	 * Returns the angle of the first segment whose end breakX[segment+1] is at or past position.
	 * With breaks 0, 100 and 200, position 100 gives segment 0 and 150 gives segment 1.
	 */
	public int segmentIndex(int position)
	{
		int segment = 0;
		for(segment = 0; position > breakX[segment + 1]; segment++);
		return slopeTable[segment];
	}

}
