/*
 * Runs one race session. A loader thread reads the sprites and a track resource. The Screen
 * callbacks then move an integer phase through intro text, a launch countdown, the run, a coast
 * past the finish and a chain of result texts. updateScreen advances timers and, while racing,
 * stepPhysics moves the PhysicsRig in fixed steps against per-segment heights and flags packed in
 * trackFlags; paintScreen draws parallax scenery, the slope, markers, gates and the HUD from that
 * same state. keyPressed and the pointer handlers feed keyFlags and switch phases, and finishing a
 * track writes splits and top-ten tables into GameProgress. resize must run before loading can
 * finish, because run waits for sizeKnown and prepareIntro needs textBox.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The constructor starts run on its own thread. loading and sizeKnown are the flags that thread
 * and the Screen callbacks use to wait for each other.
 */
public final class RaceSession extends FixedMath implements Screen, Runnable {

	/**
	 * Sprite sheet for slope tiles, indexed by the frame numbers in slopeFrames. readTrackData
	 * also clamps those numbers with its frame count, so it must be loaded before loadTrack.
	 */
	private AnimatedSprite slopeSprite;
	/**
	 * Sprite sheet used for clouds (frame 23), particles, gates, track markers, the start and
	 * finish objects, hint arrows and the launch meter.
	 */
	private AnimatedSprite objSprite;
	/**
	 * Checkpoint x positions in pixels, read from the track file. Index 0 is where the car starts
	 * (reset 5 px before it), and the last entry is the finish, which limits scrolling and scales
	 * the progress bar.
	 */
	private int[] checkpoints;
	/**
	 * Index into checkpoints of the next one to cross. It starts at 1 because index 0 is the start
	 * line, and reaching checkpoints.length means the finish was crossed.
	 */
	private int nextCheckpoint;
	/**
	 * raceClock in ms, stored as each checkpoint is crossed and sized like bestTimesList; its last
	 * entry is read as the finishing time.
	 */
	private long[] lapTimes;
	/**
	 * The GameProgress.levelTimes row for the current track slot, held by reference. Copying
	 * lapTimes into that row on a first place therefore also changes the target splits read from
	 * this field.
	 */
	private long[] bestTimesList;
	/**
	 * Decoration lists from readMarkers, one long per object: x in bits 48 to 63, y in bits 32 to
	 * 47, the frame in the low byte. A and B are painted before the slope and C after the car, so
	 * they sit behind or in front of it.
	 */
	private long[] markersA;
	private long[] markersB;
	private long[] markersC;
	/**
	 * Number of 20 px track segments. readTrackData sets it from the file and then adds 60 for the
	 * padding copied after the last real segment.
	 */
	private int count;
	/**
	 * One int per 20 px segment. The low 16 bits are the ground height in pixels and the upper
	 * bits are flags: some come from the file, and readTrackData adds direction tags 0x800000 and
	 * 0x1000000, approach zones 0x100000 and 0x200000, and grounded runs 0x2000000.
	 */
	public int[] trackFlags;
	/**
	 * Slope tile per segment: the low 16 bits are the frame and the signed high 16 bits a vertical
	 * shift of -1, 0 or 1. The padding value -65534 unpacks to frame 2 with shift -1.
	 */
	private int[] slopeFrames;
	/**
	 * cloudCount packed clouds, x in the high 16 bits and y in the low 16 bits.
	 */
	private int[] clouds;
	private int cloudCount = 4;
	public int screenWidth;
	public int screenHeight;
	private PhysicsRig car;
	/**
	 * Session state. 0 is the loading or hint box, 14 and 1 show intro text, 2 is the launch
	 * countdown, 3 the run and 4 the coast after the finish; 6 to 19 are result and menu texts
	 * reached through keyPressed.
	 */
	public int phase = 0;
	/**
	 * Control bits collected from keys and drags. stepPhysics passes them to car.step and clears
	 * them after each step, so a press acts on the next step only.
	 */
	private int keyFlags;
	/**
	 * Physics steps since a car point last collided with the slope; stepPhysics increments it each
	 * step and resets it on a collision.
	 */
	private int airTicks;
	/**
	 * Race time in ms. prepareRace and the countdown set it to -5000, phase 2 counts it up to
	 * zero, and phase 3 keeps adding elapsed.
	 */
	private long raceClock;
	/**
	 * simTarget and simTime are in 16.16 units. The target grows by elapsed * 65536 / 5 per frame
	 * and each physics step adds 10 << 16 to simTime, so one step covers 50 ms; with 100 ms
	 * elapsed the target grows by 20 << 16 and two steps run.
	 */
	private long simTarget;
	private long simTime;
	/**
	 * Car centre in pixels after the latest physics step. prevPlayerPos and prevPlayerY hold the
	 * step before it, for interpolation into drawPosX and drawPosY.
	 */
	private int playerPos;
	private int playerY;
	/**
	 * Width of the widest objSprite frame, used by drawMarkers as a margin at both screen edges.
	 */
	private int maxFrameWidth;

	/**
	 * First-visible positions in markersA, markersB and markersC, handed back to drawMarkers each
	 * frame so its search starts near the answer.
	 */
	private int markerIndexA = 0;
	private int markerIndexB = 0;
	private int markerIndexC = 0;

	/**
	 * Launch meter fill as a 16.16 fraction from 0 to 65536. Phase 2 animates it, and the push at
	 * launch is scaled from it.
	 */
	private long launchProgress = 0L;
	/**
	 * -1 while the car is within 1000 px of the next checkpoint, so the HUD shows the target
	 * split. After a crossing it holds raceClock + 3000, and the split stays on screen until
	 * raceClock passes that value.
	 */
	private long nextCheckpointTime;
	/**
	 * targetSplit is the best recorded time for the coming checkpoint. splitDiff is the latest
	 * crossing time minus the best one, negative when ahead.
	 */
	private long targetSplit;
	private long splitDiff;

	/**
	 * First segment index, found during the slope pass, whose flags include 0x20000 or 0x80000; 0
	 * means none. drawFrontGates resets it after painting those gates over the car.
	 */
	private int frontGateIndex = 0;

	private Image bgImage;

	private Image fgImage;

	/**
	 * Milliseconds accumulated by updateScreen; drives blinkOn and the two-frame marker animation.
	 */
	private long frameTime = 0L;
	private boolean flash = false;
	private boolean newBest = false;
	/**
	 * Place in the cup table, counted from 0. It stays -1 when no cup total was ranked, and
	 * becomes the table length when the total beat no entry.
	 */
	private int overallRank = -1;
	/**
	 * Place of the finishing time in the track's top ten, 0 to 9, or 10 when it did not enter.
	 */
	private int stageRank;
	/**
	 * Set when a top-three cup result unlocks the next cup; it selects the unlock texts and the
	 * default of selectedContinue.
	 */
	private boolean bonusEarned = false;
	private boolean initDone = false;
	private boolean blinkOn;
	private int menuIndex = 0;
	/**
	 * Wrapped text lines that drawScrollList shows in phases 1, 14 and 6 to 19, rebuilt by
	 * prepareIntro and buildEndText.
	 */
	private String[] introLines;
	/**
	 * Number of consecutively crossed segments whose direction tag matches the car's direction of
	 * travel. It sets how many particles spawn and how much damping is applied.
	 */
	private int streak = 0;
	/**
	 * Next segment whose flags updateScreen inspects for streak and the fan sound. It trails the
	 * car so each crossed segment is inspected once.
	 */
	private int checkIndex = 0;

	/**
	 * Ten particle slots in 16.16 pixels. Velocity is the difference between current and previous
	 * position, and a slot is drawn while its life in ms is above zero.
	 */
	private long[] particleX = new long[10];
	private long[] particleY = new long[10];
	private long[] particlePrevX = new long[10];
	private long[] particlePrevY = new long[10];
	private int[] particleLife = new int[10];

	private Random random = new Random();
	/**
	 * First of the two gate frames in objSprite: 6 or 8 depending on isSlopeTrack. Gates use frame
	 * base and base + 1 for the two flag kinds.
	 */
	private int gateFrameBase = 0;
	private int playerIndex = 0;
	private int trackIndex = 0;
	private int[] trackSeq;
	private int playerTotal;
	/**
	 * Finishing time of each player on each track, indexed [track][player], summed for cup totals
	 * and ranking texts.
	 */
	private long[][] raceTimes;
	private int cloudWidth = 0;
	/**
	 * Vertical pixel offset of the start object and the finish flag from the ground height at
	 * their x.
	 */
	private int launchOffset = -40;
	/**
	 * Sixteen random frames from 38 to 40, picked by segment index & 0xf, so tagged segments
	 * repeat the same frame pattern every 16 segments.
	 */
	private int[] trackMarkers = new int[16];
	private String[] playerNames;
	/**
	 * True until run has finished loading and at least 1.5 s have passed since it began; phase 0
	 * shows animated dots and ignores keys while it is set.
	 */
	private boolean loading = true;
	/**
	 * Set by resize. run sleeps in 100 ms steps until it is true, because the cloud layout and the
	 * text boxes need the screen size.
	 */
	private boolean sizeKnown = false;
	/**
	 * Tip texts and the pixel x where each applies, in matching order, read from the track file.
	 */
	private String[] tips;
	private int[] tipPositions;
	private String[] menuLines;
	private long startTime = 0L;
	/**
	 * menuBox is the scroll list rectangle {x, y, w, h}; textBox is the same rectangle inset by 5
	 * px, used for wrapping. resize builds both.
	 */
	private int[] menuBox;
	private int[] textBox;
	/**
	 * Number of the cup being raced, or negative outside a cup. keyPressed and buildEndText test
	 * cupId >= 0 and compare it with fixed cup numbers.
	 */
	private int cupId;
	private boolean showTitle = true;
	/**
	 * Set while keyPressed or restartTrack reload the track arrays; paintScreen and updateScreen
	 * return at once while it is true.
	 */
	private boolean transitioning = false;
	private boolean showCar;
	/**
	 * Which of the two last lines phase 10 highlights. True picks the second last line and
	 * confirms restartTrack; false picks the last line and leads to text 9.
	 */
	private boolean selectedContinue = true;
	private String curTip;
	private int tipIndex = 0;
	/**
	 * Countdowns in ms, decremented on every update. A fan sound or a vibration starts only while
	 * its value is below zero, and starting one sets a new delay.
	 */
	private int fanSoundTime;
	private int vibrateTime;
	private static boolean DEBUG = false;
	/**
	 * Pixel width of "44" in mediumFont; the drawing formatTime moves left by it over each
	 * two-digit field.
	 */
	private static int twoDigitWidth;

	/**
	 * Camera offset in 16.16 passed to car.paint, matching the pixel scrollX and scrollY used for
	 * the scenery.
	 */
	private long cameraX;
	private long cameraY;
	/**
	 * Shake countdown in ms, public so other code can start it. paintScreen jitters the view while
	 * it is above zero, and prepareRace sets it to -1.
	 */
	public int shakeTime = -1;
	/**
	 * Bottom y of the tree strip in the last frame; the slope fill runs from each segment down to
	 * here.
	 */
	private int infoBottom;
	private Image timeImage;
	private boolean slopeTrack = false;
	private Font scoreFont;
	private int prevPlayerPos;
	private int prevPlayerY;
	private int drawPosX;
	private int drawPosY;
	/**
	 * Set when the first default name equals "FPS"; paintScreen then draws Context.fps in the
	 * top-left corner.
	 */
	private boolean cheatsEnabled = false;
	/**
	 * Context.keyState masks for the four directions, replaced by setControlScheme; these starting
	 * values are the scheme 0 values.
	 */
	private int keyLeftMask = 4;
	private int keyRightMask = 32;
	private int keyUpMask = 2;
	private int keyDownMask = 64;
	/**
	 * Milliseconds spent in phases other than 0, added to GameProgress.playTime when phase 17 is
	 * confirmed.
	 */
	private long playTimeTotal = 0L;
	private int controlSetting = 0;
	/**
	 * Touch state: the press position, whether it is held, and the direction bits from the last
	 * drag. stepPhysics ORs those bits into keyFlags while the pointer is held.
	 */
	private boolean pointerPressed;
	private int pointerX;
	private int pointerY;
	private int dragKeyFlags;

	private Image touchControls;

	/**
	 * Stores the track sequence, player count and cup, then starts run on a new thread, which does
	 * all the loading.
	 */
	public RaceSession(int players, int[] tracks, int cup) {
		trackSeq = tracks;
		playerTotal = players;
		cupId = cup;

		new Thread(this).start();
		cheatsEnabled = GameProgress.getInstance().defaultName[0].equals("FPS");
	}

	/**
	 * Loads on the worker thread. Each stage name is recorded before its load, so a Throwable
	 * leaves that name and the message in menuLines for the phase 0 box, with initDone still
	 * false.
	 */
	public final void run() {

		try {
			Thread.sleep(200L);
		} catch (InterruptedException e) {
		}

		startTime = System.currentTimeMillis();
		try {
			touchControls = Image.createImage("/touchcontrols.png");
		} catch (IOException e) {
		}

		GameProgress progress = GameProgress.getInstance();
		// Best splits for the first track; loadTrack replaces this with the row for whichever
		// track it loads.
		bestTimesList = progress.levelTimes[AlpineMain.getTrackSlot(trackSeq[0])];
		raceTimes = new long[trackSeq.length][playerTotal];
		lapTimes = new long[bestTimesList.length];
		gateFrameBase = AlpineMain.isSlopeTrack(trackSeq[0]) == 0 ? 6 : 8;
		slopeTrack = AlpineMain.isSlopeTrack(trackSeq[0]) == 1;
		// One player uses the default name list and several use playerNames; both are indexed by
		// playerIndex.
		playerNames = playerTotal == 1 ? progress.defaultName : progress.playerNames;
		for (int i = 0; i < trackMarkers.length; i++) {
			// Math.abs(nextInt % 3) is 0 to 2, so each entry becomes 38, 39 or 40.
			trackMarkers[i] = 37 + (Math.abs(random.nextInt() % 3) + 1);
		}

		// wait until the screen size is known
		while (!sizeKnown) {
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
			}
		}

		twoDigitWidth = AlpineMain.mediumFont.stringWidth("44");
		if (!initDone) {
			String stage = "";
			try {
				stage = "objSprite";
				objSprite = AlpineMain.instance.loadModel(0);
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
				}
				stage = "slopeSprite";
				slopeSprite = AlpineMain.instance.loadModel(1);
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
				}
				stage = "timeImg";
				timeImage = AlpineMain.loadImage(3);
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
				}
				int[][] frames = objSprite.getFrames();
				// Column 2 of each frame entry is read as the frame width, here for the cloud
				// frame 23 and in the loop below for every frame.
				cloudWidth = frames[23][2];
				maxFrameWidth = 0;
				// maxFrameWidth is the widest object frame. drawMarkers uses it as a margin so
				// partly visible markers are kept.
				for (int i = 0; i < frames.length; i++) {
					if (frames[i][2] > maxFrameWidth) {
						maxFrameWidth = frames[i][2];
					}
				}
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
				}
				stage = "timeFont";
				scoreFont = FontLoader.loadTintedFont("/medium.bff", 92161, 1244946);
				stage = "bgtree";
				bgImage = AlpineMain.loadImage(2);
				stage = "mountains";
				fgImage = AlpineMain.loadImage(0);
				stage = "loadTrack";
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
				}
				// readTrackData reads slopeSprite.getFrames, so the track is loaded only after
				// slopeSprite.
				loadTrack(AlpineMain.getTrackId(trackSeq[trackIndex]));
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
				}
				stage = "createplayer";
				car = new PhysicsRig(this);
				// Starts the car 5 px before the first checkpoint; prepareRace repeats this for
				// every later run.
				car.reset(checkpoints[0] - 5, 0L, true);
				drawPosX = playerPos = car.getCenterXPixels();
				drawPosY = playerY = car.getCenterYPixels();
				car.setSlopeMode(AlpineMain.isSlopeTrack(trackSeq[0]) == 1);
				// Streak scanning starts at the car's own segment rather than at segment 0.
				checkIndex = playerPos / 20;

				// The first direction marker on the track sets the starting facing: 0x50000 gives
				// 65536, which is 1.0 in 16.16, and 0xa0000 gives -65536.
				for (int i = 0; i < count; i++) {
					if ((trackFlags[i] & 0x50000) != 0) {
						car.facing = 65536L;
						break;
					}
					if ((trackFlags[i] & 0xa0000) != 0) {
						car.facing = -65536L;
						break;
					}
				}
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
				}
				// clouds: x in the high 16 bits, y in the low 16 bits
				clouds = new int[cloudCount];
				for (int i = 0; i < cloudCount; i++) {
					// (nextInt >>> 16) is 0 to 65535, scaled to 0..screenWidth + cloudWidth across
					// and 0..screenHeight / 4 down. With screenWidth 176 and cloudWidth 40, a draw
					// of 32768 gives x = 108.
					int x = (random.nextInt() >>> 16) * (screenWidth + cloudWidth) / 65535;
					int y = (random.nextInt() >>> 16) * (screenHeight >> 2) / 65535;
					// Odd-numbered clouds ignore the random values and start at half width and one
					// eighth of the height.
					if ((i & 1) != 0) {
						x = screenWidth >> 1;
						y = screenHeight >> 3;
					}
					// Both coordinates are masked to 16 bits, so the unpacking in paintScreen
					// returns them unchanged for values up to 65535.
					clouds[i] = (x & 0xffff) << 16 | y & 0xffff;
				}
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
				}

				// prepareIntro needs textBox and playerNames, both set before this point.
				prepareIntro();
				initDone = true;
			} catch (Throwable e) {
				menuLines = new String[]{stage, e.getMessage(),
						e.toString()};
			}
		}
		// Keeps the loading screen up for at least 1500 ms after startTime, sleeping for the
		// remainder and checking again after an interrupt.
		while (System.currentTimeMillis() - startTime < 1500L) {
			try {
				Thread.sleep(1500L - (System.currentTimeMillis() - startTime));
			} catch (InterruptedException e) {
			}
		}
		loading = false;
	}

	/**
	 * Resets per-run state for a new player or track. It does not reload the track, so for a new
	 * track loadTrack must run first. phase goes to 1, or to 0 while loading.
	 */
	private void prepareRace() {
		nextCheckpoint = 1;
		flash = false;
		phase = loading ? 0 : 1;
		keyFlags = 0;
		airTicks = 0;
		raceClock = 0L;
		simTarget = 0L;
		simTime = 0L;
		car.reset(checkpoints[0] - 5, 0L, true);
		car.velocityX = 0L;
		for (int i = 0; i < count; i++) {
			if ((trackFlags[i] & 0x50000) != 0) {
				car.facing = 65536L;
				break;
			}
			if ((trackFlags[i] & 0xa0000) != 0) {
				car.facing = -65536L;
				break;
			}
		}

		drawPosX = playerPos = car.getCenterXPixels();
		drawPosY = playerY = car.getCenterYPixels();
		checkIndex = playerPos / 20;
		markerIndexA = 0;
		markerIndexB = 0;
		markerIndexC = 0;
		launchProgress = 0L;
		nextCheckpointTime = 0L;
		targetSplit = 0L;
		splitDiff = 0L;
		frontGateIndex = 0;
		menuIndex = 0;
		// The countdown starts 5 s before zero.
		raceClock = -5000L;
		gateFrameBase = AlpineMain.isSlopeTrack(trackSeq[trackIndex]) == 0 ? 6 : 8;
		slopeTrack = AlpineMain.isSlopeTrack(trackSeq[trackIndex]) == 1;
		car.setSlopeMode(AlpineMain.isSlopeTrack(trackSeq[trackIndex]) == 1);
		shakeTime = -1;
		cheatsEnabled = GameProgress.getInstance().defaultName[0].equals("FPS");
		tipIndex = 0;
		// Tips restart from the first one on every run.
		curTip = tips.length > 0 ? tips[0] : null;
	}

	/**
	 * Outside phase 0, draws the scene back to front. It then draws the phase's overlay and
	 * finally the progress bar. The car is painted only if showCar is still true from the previous
	 * frame.
	 */
	public final void paintScreen(Graphics graphics) {
		if (transitioning) {
			return;
		}
		if (phase != 0) {
			// 1966080 is 30 << 16, so the camera keeps the car 30 px from the left edge, in step
			// with scrollX = 30 - drawPosX.
			long camX = 1966080L - car.getCenterX();
			int scrollX;
			// Stops scrolling once the finish would come closer than 30 px to the left edge; for a
			// finish at 3000, scrollX never drops below -2970, and camX is set to match.
			if ((scrollX = 30 - drawPosX) < -(checkpoints[checkpoints.length - 1] - 30)) {
				scrollX = -(checkpoints[checkpoints.length - 1] - 30);
				camX = (long) scrollX << 16;
			}
			// The car is held at mid-height: the pixel scroll and the 16.16 camera both place its
			// centre at screenHeight / 2.
			int scrollY = (screenHeight >> 1) - drawPosY;
			long camY = ((long) screenHeight << 16) / 2L - car.getCenterY();
			cameraX = camX;
			cameraY = camY;
			// random.nextInt() % 3 lies in -2 to 2, so each frame shifts the pixel scroll and the
			// 16.16 camera by the same small offset.
			if (shakeTime > 0) {
				int dx = random.nextInt() % 3;
				int dy = random.nextInt() % 3;
				scrollX += dx;
				scrollY += dy;
				cameraX += (long) dx << 16;
				cameraY += (long) dy << 16;
			}
			// The car is painted with the shaken camera, so it jitters together with the scenery.
			long playerCamX = cameraX;
			long playerCamY = cameraY;

			// sky, clouds, mountains and trees
			int mountainWidth = fgImage.getWidth();
			// Mountains scroll at a quarter of scrollX. The remainder against their width gives
			// the first tile's x, and the loop below repeats tiles up to the right edge.
			int mountainX = FixedMath.toInt((long) (scrollX / 4) << 16) % mountainWidth;
			int mountainHeight = fgImage.getHeight();
			// Mountains rise as the run progresses: scrollX / finish goes from 0 toward -1,
			// lifting them by up to a third of the screen. With screenHeight 180, finish 3000 and
			// scrollX -1500, mountainY is -10 + 60 - 30 = 20.
			int mountainY = -10 + screenHeight / 3 + screenHeight / 3 * scrollX / checkpoints[checkpoints.length - 1];
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(1668821);
			graphics.fillRect(0, 0, screenWidth, mountainY + 30);
			// The tree line uses the same progress term, scaled by its image height, plus a
			// quarter of the ground height under drawPosX minus drawPosY.
			int treeY = 10 + screenHeight / 2 + bgImage.getHeight() * scrollX / checkpoints[checkpoints.length - 1]
					+ (FixedMath.toInt(heightAt((long) drawPosX << 16)) - drawPosY) / 4;
			// Crops the mountain image so it ends no lower than 30 px below the tree line.
			if (mountainHeight > treeY - mountainY + 30) {
				mountainHeight = treeY - mountainY + 30;
			}
			int farCloudShift;
			// Shift for the first half of the clouds: -scrollX / 40, wrapped into 0 to screenWidth
			// + cloudWidth.
			if ((farCloudShift = -scrollX / 40 % (screenWidth + cloudWidth)) < 0) {
				farCloudShift += screenWidth + cloudWidth;
			}
			int nearCloudShift;
			// Shift for the second half: -scrollX >> 6, a floor division by 64, wrapped the same
			// way, so those clouds move more slowly than the first half.
			if ((nearCloudShift = (-scrollX >> 6) % (screenWidth + cloudWidth)) < 0) {
				nearCloudShift += screenWidth + cloudWidth;
			}
			objSprite.setFrameIndex(23);
			int cloud = cloudCount;
			// Clouds are drawn from the last index down. A cloud that has moved left of
			// -cloudWidth is moved right by one wrap width.
			while (--cloud >= 0) {
				int packed = clouds[cloud];
				int cloudY = packed & 0xffff;
				int cloudX = packed >>> 16;
				int x;
				if (cloud < cloudCount >> 1) {
					x = cloudX - farCloudShift;
				} else {
					x = cloudX - nearCloudShift;
				}
				if (x < -cloudWidth) {
					x += screenWidth + cloudWidth;
				}
				objSprite.setPosition(x, cloudY);
				objSprite.paintFrame(graphics);
			}
			int mountainBottom;
			// Fills any gap between the bottom of the cropped mountains and 30 px below the tree
			// line.
			if ((mountainBottom = mountainHeight + mountainY) < treeY + 30) {
				graphics.setColor(14214376);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.fillRect(0, mountainBottom, screenWidth, treeY + 30 - mountainBottom);
			}
			for (; mountainX < screenWidth; mountainX += mountainWidth) {
				ImageUtil.drawPatch(graphics, fgImage, 0, 0, mountainWidth, mountainHeight, mountainX, mountainY, 0);
			}
			// Trees scroll at a third of scrollX and are tiled like the mountains.
			int treeX = FixedMath.toInt((long) (scrollX / 3) << 16);
			int treeWidth = bgImage.getWidth();
			int treeHeight = bgImage.getHeight();
			for (int x = treeX % treeWidth; x < screenWidth; x += treeWidth) {
				ImageUtil.drawPatch(graphics, bgImage, 0, 0, treeWidth, treeHeight, x, treeY, 0);
			}
			graphics.setColor(16777215);
			infoBottom = treeY + treeHeight;
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.fillRect(0, treeY + treeHeight, screenWidth, screenHeight - infoBottom);
			// Markers A and B are drawn before the slope so slope tiles cover them.
			markerIndexA = drawMarkers(graphics, markersA, markerIndexA, scrollX, scrollY);
			markerIndexB = drawMarkers(graphics, markersB, markerIndexB, scrollX, scrollY);

			// slope
			int slopeY = scrollY - 20;
			int segment;
			// First segment at the left edge. It is clamped to 0 while scrollX is positive near
			// the start.
			if ((segment = -scrollX / 20) < 0) {
				segment = 0;
			}
			int x = segment * 20 + scrollX;
			int flags = trackFlags[segment];
			int y = (flags & 0xffff) + slopeY;
			int index = segment;
			graphics.setColor(16777215);
			int gateOffset = slopeTrack ? 18 : 10;
			// One 20 px column per segment, up to the right edge. Each column gets the fill under
			// its tile down to infoBottom, the slope tile, any tagged marker and any back gate.
			for (; x < screenWidth; x += 20) {
				int frame;
				// Past the end of slopeFrames the padding tile is used, and y stays at the last
				// height read.
				if (index < slopeFrames.length) {
					y = ((flags = trackFlags[index]) & 0xffff) + slopeY;
					frame = slopeFrames[index];
				} else {
					frame = -65534;
				}
				int bottom = y + 20;
				int fill;
				if ((fill = infoBottom - bottom) > 0) {
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.fillRect(x, bottom, 20, fill);
				}
				// The signed high half of the slope entry, the carry from readTrackData, moves the
				// tile by -1, 0 or 1 px.
				int frameShift = frame >> 16;
				slopeSprite.setFrameIndex(frame & 0xffff);
				slopeSprite.setPosition(x, y + frameShift);
				slopeSprite.paintFrame(graphics);
				// Segments tagged 0x800000 or 0x1000000 by readTrackData get a trackMarkers frame,
				// 10 or 30 px below the ground.
				if ((flags & 0x800000) != 0) {
					objSprite.setFrameIndex(trackMarkers[index & 0xf]);
					objSprite.setPosition(x, y + 10);
					objSprite.paintFrame(graphics);
				} else if ((flags & 0x1000000) != 0) {
					objSprite.setFrameIndex(trackMarkers[index & 0xf]);
					objSprite.setPosition(x, y + 30);
					objSprite.paintFrame(graphics);
				}
				// Gates flagged 0x10000 and 0x40000 are painted here, behind the car. The first
				// segment flagged 0x20000 or 0x80000 is remembered so drawFrontGates can paint
				// from there after the car.
				if ((flags & 0x10000) != 0) {
					objSprite.setFrameIndex(gateFrameBase + 1);
					objSprite.setPosition(x, y + gateOffset);
					objSprite.paintFrame(graphics);
				} else if ((flags & 0x40000) != 0) {
					objSprite.setFrameIndex(gateFrameBase);
					objSprite.setPosition(x, y + gateOffset);
					objSprite.paintFrame(graphics);
				} else if ((flags & 0xa0000) != 0 && frontGateIndex == 0) {
					frontGateIndex = index;
				}
				index++;
			}
			// The start object is drawn in two layers: frames 37 and 41 here, behind the car, and
			// frame 36 later, in front. Both layers are drawn whenever the start is within 60 px
			// of the view.
			int start = checkpoints[0];
			if (-scrollX < start + 60 && -scrollX + screenWidth > start - 60) {
				int gateX = start + scrollX;
				int gateY = FixedMath.toInt(heightAt((long) start << 16)) + slopeY + launchOffset;
				gateX -= 50;
				gateY -= 10;
				objSprite.setPosition(gateX, gateY);
				objSprite.setFrameIndex(37);
				objSprite.paintFrame(graphics);
				objSprite.setFrameIndex(41);
				objSprite.paintFrame(graphics);
			}
			// The finish flag works the same way: frame 11 and a pole here, frame 10 and a second
			// pole after the car, whenever the finish is within 10 px of the view.
			int finish = checkpoints[checkpoints.length - 1];
			if (-scrollX < finish + 10 && -scrollX + screenWidth > finish - 10) {
				int flagX = finish + scrollX;
				int flagY = FixedMath.toInt(heightAt((long) finish << 16)) + slopeY + launchOffset;
				objSprite.setFrameIndex(11);
				objSprite.setPosition(flagX, flagY);
				objSprite.paintFrame(graphics);
				graphics.setColor(4013373);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.fillRect(flagX + 14, flagY + 5, 4, 45);
			}
			// showCar holds the value left by the previous frame. End phases set it to false, so
			// the car stays hidden while they are shown.
			if (showCar) {
				car.paint(graphics, playerCamX, playerCamY);
			}
			// life / 400 picks the frame: a particle with life 1500 shows frame 24, and once its
			// life drops below 400 it shows 27.
			for (int i = 0; i < 10; i++) {
				int life;
				if ((life = particleLife[i]) > 0) {
					objSprite.setFrameIndex(27 - life / 400);
					objSprite.setPosition(FixedMath.toInt(particleX[i]) + scrollX, FixedMath.toInt(particleY[i]) + scrollY);
					objSprite.paintFrame(graphics);
				}
			}
			if (frontGateIndex != 0) {
				drawFrontGates(graphics, scrollX, scrollY);
			}
			if (-scrollX < start + 60 && -scrollX + screenWidth > start - 60) {
				int gateX = start + scrollX - 50;
				// Same position as the back layer, with scrollY - 20 written out in place of
				// slopeY.
				int gateY = FixedMath.toInt(heightAt((long) start << 16)) + scrollY + launchOffset - 10 - 20;
				objSprite.setPosition(gateX, gateY);
				objSprite.setFrameIndex(36);
				objSprite.paintFrame(graphics);
			}
			if (-scrollX < finish + 10 && -scrollX + screenWidth > finish - 10) {
				int flagX = finish + scrollX;
				int flagY = FixedMath.toInt(heightAt((long) finish << 16)) + scrollY + launchOffset - 20;
				objSprite.setFrameIndex(10);
				objSprite.setPosition(flagX, flagY);
				objSprite.paintFrame(graphics);
				graphics.setColor(4013373);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.fillRect(flagX - 17, flagY + 30, 4, 45);
			}
			markerIndexC = drawMarkers(graphics, markersC, markerIndexC, scrollX, scrollY);

			// direction hints
			int current;
			// Hint arrows. Frame 28 blinks while the car moves backwards (velocityX < 0) inside a
			// 0x100000 zone, and frame 29 while it moves forwards inside a 0x200000 zone.
			if ((current = playerPos / 20) >= count) {
				current = count - 1;
			}
			int here;
			if (((here = trackFlags[current]) & 0x100000) != 0 && car.velocityX < 0L) {
				if (blinkOn) {
					objSprite.setFrameIndex(28);
					objSprite.setPosition(screenWidth / 2, screenHeight / 2);
					objSprite.paintFrame(graphics);
				}
			} else if ((here & 0x200000) != 0 && car.velocityX > 0L && blinkOn) {
				objSprite.setFrameIndex(29);
				objSprite.setPosition(screenWidth / 2, screenHeight / 2);
				objSprite.paintFrame(graphics);
			}

			// The current tip blinks while the car is within 300 px of its position. Otherwise
			// tipIndex steps one entry per frame: back while the tip lies ahead, forward
			// otherwise. With tips at 500 and 1500 and the car at 1300, the first frame moves to
			// index 1 and the next frame shows that tip.
			if (tipPositions.length > 0) {
				int time = tipPositions[tipIndex];
				if (blinkOn && time < playerPos + 300 && time + 300 > playerPos) {
					// Screens 132 px high or less place the tip at y 30 instead of 50.
					if (screenHeight <= 132) {
						AlpineMain.highlightFont.drawString(graphics, curTip, screenWidth >> 1, 30, Graphics.VCENTER | Graphics.HCENTER, 0);
					} else {
						AlpineMain.highlightFont.drawString(graphics, curTip, screenWidth >> 1, 50, Graphics.VCENTER | Graphics.HCENTER, 0);
					}
				} else if (time > playerPos && tipIndex > 0) {
					curTip = tips[--tipIndex];
				} else if (tipIndex < tips.length - 1) {
					curTip = tips[++tipIndex];
				}
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
		}
		// Set again before the phase overlay; the end phases clear it after drawing.
		showCar = true;
		switch (phase) {
			// Loading and hint box. Three layers scroll with SoftKeyScreen.animationTime at 1/50,
			// 1/40 and 1/30 px per ms behind a framed box holding menuLines.
			case 0: {
				Image front = AlpineMain.frontForestImage;
				Image back = AlpineMain.mountainImage;
				Image middle;
				int middleHeight = (middle = AlpineMain.backForestImage).getHeight();
				// The front layer takes the lower third of the screen, or its own height if that
				// is smaller. The middle and back layers are stacked above it, but kept no higher
				// than half and a third of the screen height.
				int frontY = screenHeight - (screenHeight / 3 > front.getHeight() ? front.getHeight() : screenHeight / 3);
				int middleY;
				if ((middleY = screenHeight - front.getHeight() / 2 - middleHeight) < screenHeight / 2) {
					middleY = screenHeight / 2;
				}
				int backY;
				if ((backY = middleY - back.getHeight()) < screenHeight / 3) {
					backY = screenHeight / 3;
				}
				ImageUtil.drawGradient(graphics, 0, 0, screenWidth, backY + 50, 1193215, 10140927, 2, 16);
				int backX = (int) (SoftKeyScreen.animationTime / 50L % back.getWidth());
				for (; backX < screenWidth; backX += back.getWidth()) {
					ImageUtil.drawPatch(graphics, back, 0, 0, back.getWidth(), back.getHeight(), backX, backY, 0);
				}
				graphics.setColor(14214376);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.fillRect(0, backY + back.getHeight(), screenWidth, screenHeight);
				int middleX = (int) (SoftKeyScreen.animationTime / 40L % middle.getWidth());
				for (; middleX < screenWidth; middleX += middle.getWidth()) {
					ImageUtil.drawPatch(graphics, middle, 0, 0, middle.getWidth(), middle.getHeight(), middleX, middleY, 0);
				}
				graphics.setColor(16777215);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.fillRect(0, middleY + middle.getHeight(), screenWidth, screenHeight);
				int frontX = (int) (SoftKeyScreen.animationTime / 30L % front.getWidth());
				for (; frontX < screenWidth; frontX += front.getWidth()) {
					ImageUtil.drawPatch(graphics, front, 0, 0, front.getWidth(), front.getHeight(), frontX, frontY, 0);
				}
				// The box is as tall as menuLines plus three lines, or plus two lines on screens
				// 128 px high or less.
				int boxHeight = AlpineMain.normalFont.getHeight() * (menuLines.length + 3);
				if (screenHeight <= 128) {
					boxHeight = AlpineMain.normalFont.getHeight() * (menuLines.length + 2);
				}
				int boxY = (screenHeight - boxHeight) / 2;
				AlpineMain.ledFrame.paint(graphics, screenWidth / 10, boxY, screenWidth - 2 * screenWidth / 10,
						boxHeight, 0, false);
				TextUtil.drawLines(graphics, AlpineMain.normalFont, menuLines, 0, screenWidth / 10,
						boxY + AlpineMain.normalFont.getHeight() / 2, screenWidth - 2 * screenWidth / 10, boxHeight, Graphics.TOP | Graphics.HCENTER, 0);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				if (loading) {
					StringBuffer dots = new StringBuffer();
					dots.append(AlpineMain.labels[9]);
					// cnt steps through 0 to 4, changing every 256 ms. The text is centred using
					// the label plus two dots, so its start stays put while its length changes
					// with cnt.
					int cnt = ((int) (System.currentTimeMillis() >>> 8) & 0xffff) % 5;
					dots.append("..");
					String loadingText = dots.toString();
					int textWidth = AlpineMain.mediumFont.stringWidth(loadingText);
					dots.setLength(dots.length() - 4 + cnt);
					AlpineMain.highlightFont.drawString(graphics, dots.toString(), (screenWidth - textWidth) / 2,
							boxY + boxHeight - AlpineMain.highlightFont.getHeight() * 3 / 2, Graphics.TOP | Graphics.LEFT, 0);
					return;
				}
				// After loading, label 8 blinks: bit 0x200 of the clock toggles every 512 ms.
				if ((System.currentTimeMillis() & 0x200L) != 0L) {
					AlpineMain.highlightFont.drawString(graphics, AlpineMain.labels[8], screenWidth / 2,
							boxY + boxHeight - AlpineMain.highlightFont.getHeight() * 3 / 2, Graphics.TOP | Graphics.HCENTER, 0);
				}
				return;
			}
			case 1:
			// Intro text over the face animation. drawScrollList returns the scroll index it used,
			// which is stored back into menuIndex.
			case 14: {
				showTitle = true;
				showCar = true;
				FaceAnimator face = FaceAnimator.getInstance();
				face.drawFace(graphics, true, 0, 100L, screenWidth, screenHeight);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				menuIndex = AlpineMain.drawScrollList(graphics, menuBox[0], menuBox[1], menuBox[2], menuBox[3], introLines,
						menuIndex, AlpineMain.mediumFont, false, -1);
				break;
			}
			case 2:
				showCar = true;
				drawMenuArrow(graphics);
				drawLaunchMeter(graphics);
				break;
			case 3:
				showCar = true;
				// The launch meter stays on screen for the first 100 px after the start.
				if (playerPos < checkpoints[0] + 100) {
					drawLaunchMeter(graphics);
				}
				drawMenuArrow(graphics);
				drawSpeedMeter(graphics);

				// touch control overlay
				if (touchControls != null && pointerPressed) {
					// Drawn centred on the press point (anchor 3 is HCENTER | VCENTER) while the
					// pointer is held.
					ImageUtil.drawPatch(graphics, touchControls, 0, 0, touchControls.getWidth(),
							touchControls.getHeight(), pointerX, pointerY, 3);
				}
				break;
			case 4:
				showCar = true;
				drawMenuArrow(graphics);
				drawSpeedMeter(graphics);
				break;
			// Result phases with a time panel draw showLapTimeInfo and then fall through to the
			// face and text drawing shared with 10 to 12 and 17 to 19.
			case 6:
			case 7:
			case 8:
			case 9:
			case 13:
			case 15:
			case 16:
				showLapTimeInfo(graphics);
			case 10:
			case 11:
			case 12:
			case 17:
			case 18:
			case 19: {
				FaceAnimator face = FaceAnimator.getInstance();
				face.drawFace(graphics, true, showTitle ? 0 : 1, 100L, screenWidth, screenHeight);
				face.drawFace(graphics, false, showTitle ? !bonusEarned && stageRank >= 3 ? 2 : 1 : 0, 100L, 0,
						screenHeight);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				showCar = false;
				int highlighted = -1;
				// In phase 10 the second last or the last line is highlighted; these are the two
				// options that buildEndText(4) appends.
				if (phase == 10) {
					highlighted = introLines.length - (selectedContinue ? 2 : 1);
				}
				menuIndex = AlpineMain.drawScrollList(graphics, menuBox[0], menuBox[1], menuBox[2], menuBox[3], introLines,
						menuIndex, AlpineMain.mediumFont, !showTitle, highlighted);
				break;
			}
			default:
				break;
		}
		drawProgressBar(graphics);
		if (cheatsEnabled) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			AlpineMain.mediumFont.drawString(graphics, Integer.toString(Context.fps), 5, 5, 0, 0);
		}
	}

	/**
	 * Builds a 65 px panel centred at the bottom from the left 30 px and right 35 px of timeImage,
	 * then writes a time and a rank. Phases 8 and 15, and phase 9 with more than one track, show
	 * the cup total with overallRank. All other phases show the final lap time with stageRank.
	 * Ranks above 10 are not drawn.
	 */
	private void showLapTimeInfo(Graphics graphics) {
		ImageUtil.drawPatch(graphics, timeImage, 0, 0, 30, timeImage.getHeight(), (screenWidth - 65) / 2,
				screenHeight - timeImage.getHeight() - 2, 0);
		ImageUtil.drawPatch(graphics, timeImage, timeImage.getWidth() - 35, 0, 35, timeImage.getHeight(),
				(screenWidth - 65) / 2 + 30, screenHeight - timeImage.getHeight() - 2, 0);

		long time = lapTimes[lapTimes.length - 1];
		int rank = stageRank + 1;
		// Parsed as (trackSeq.length > 1 && phase == 9) || phase == 8 || phase == 15.
		if (trackSeq.length > 1 && phase == 9 || phase == 8 || phase == 15) {
			time = 0L;
			for (int i = 0; i < raceTimes.length; i++) {
				time += raceTimes[i][playerIndex];
			}
			rank = overallRank + 1;
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);
		formatTime(graphics, AlpineMain.mediumFont, time, false, true, screenWidth / 2 + 25,
				screenHeight - timeImage.getHeight() + 1, 8);
		if (rank <= 10) {
			AlpineMain.mediumFont.drawString(graphics, rank + ".", screenWidth / 2 - 27,
					screenHeight - timeImage.getHeight() + 1, 0, 0);
		}
	}

	/**
	 * Draws the bottom time panels except on tracks 2016 and 2017, then the speed box at the top
	 * right. Near a checkpoint the left panel shows the target split and the right the running
	 * clock. For 3 s after a crossing they show the difference and the frozen split; otherwise
	 * only the running clock is shown.
	 */
	private void drawSpeedMeter(Graphics graphics) {
		int track = trackSeq[trackIndex];
		graphics.setClip(0, 0, screenWidth, screenHeight);
		if (track != 2016 && track != 2017) {
			ImageUtil.drawPatch(graphics, timeImage, 0, 0, 56, 16, screenWidth - 56, screenHeight - 18, 0);
			if (nextCheckpointTime < 0L) {
				graphics.setClip(0, 0, screenWidth, screenHeight);
				ImageUtil.drawPatch(graphics, timeImage, timeImage.getWidth() - 56, 0, 56, 16, 0, screenHeight - 18, 0);
				formatTime(graphics, AlpineMain.mediumFont, targetSplit, false, true, 51, screenHeight - 15, 8);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				formatTime(graphics, AlpineMain.mediumFont, raceClock, false, true, screenWidth - 2, screenHeight - 15, 8);
			} else if (nextCheckpointTime > raceClock) {
				graphics.setClip(0, 0, screenWidth, screenHeight);
				if (targetSplit > 0L) {
					ImageUtil.drawPatch(graphics, timeImage, timeImage.getWidth() - 56, 0, 56, 16, 0,
							screenHeight - 18, 0);
					// A positive difference, slower than the best, uses normalFont; zero or
					// negative uses scoreFont, the tinted font loaded in run.
					if (splitDiff > 0L) {
						formatTime(graphics, AlpineMain.normalFont, splitDiff, true, false, 51, screenHeight - 15, 8);
					} else {
						formatTime(graphics, scoreFont, splitDiff, true, false, 51, screenHeight - 15, 8);
					}
				}
				graphics.setClip(0, 0, screenWidth, screenHeight);
				// lapTimes[nextCheckpoint - 1] is the split just recorded, since nextCheckpoint
				// has already moved past it.
				formatTime(graphics, AlpineMain.mediumFont, lapTimes[nextCheckpoint - 1], false, true, screenWidth - 2,
						screenHeight - 15, 8);
			} else {
				formatTime(graphics, AlpineMain.mediumFont, raceClock, false, true, screenWidth - 2, screenHeight - 15, 8);
			}
		}
		ImageUtil.drawPatch(graphics, timeImage, 0, 0, 60, 16, screenWidth - 60, 9, 0);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		StringBuffer buffer = new StringBuffer();
		// speedKmh is 16.16; toInt gives the whole km/h that is shown.
		buffer.append(FixedMath.toInt(car.speedKmh));
		buffer.append(" km/h");
		AlpineMain.mediumFont.drawString(graphics, buffer.toString(), screenWidth - 2, 11, Graphics.TOP | Graphics.RIGHT, 0);
		buffer.setLength(0);
	}

	/**
	 * Fill width is (screenWidth - 4) * (car x - start) / finish. With width 176, start 100,
	 * finish 3100 and the car at 1600, that is 172 * 1500 / 3100 = 83 px. The fill rectangle is
	 * skipped while this value is not positive.
	 */
	private void drawProgressBar(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		int progress = (screenWidth - 4) * (car.getCenterXPixels() - checkpoints[0])
				/ checkpoints[checkpoints.length - 1];
		graphics.setColor(1118481);
		graphics.drawRect(0, 0, screenWidth - 1, 5);
		graphics.setColor(16711680);
		if (progress > 0) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.fillRect(2, 2, progress, 2);
		}
		graphics.setColor(16759482);
		graphics.drawLine(1, 1, progress + 2, 1);
		graphics.drawLine(1, 2, 1, 3);
		graphics.setColor(11141120);
		graphics.drawLine(1, 4, progress + 2, 4);
		graphics.drawLine(progress + 2, 2, progress + 2, 3);
		graphics.setColor(0);
		// checkpoint ticks
		int i = checkpoints.length - 1;
		// Ticks go only to the inner checkpoints, from the second last down to index 1, each
		// scaled against the finish position.
		while (--i > 0) {
			int tickX = (screenWidth - 4) * checkpoints[i] / checkpoints[checkpoints.length - 1] + 2;
			graphics.drawLine(tickX, 0, tickX, 5);
		}
	}

	/**
	 * Draws a small inverted triangle in the bottom-left corner, inside the 24 x 18 px area that
	 * onPress routes to keyPressed(16384). Six rows widen by one pixel on each side as y moves up
	 * from screenHeight - 4.
	 */
	private void drawMenuArrow(Graphics graphics) {
		int rows = 7;
		int right = 9;
		int y = screenHeight - 3;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(16759482);
		graphics.drawLine(3, y - 7, 15, y - 7);
		graphics.setColor(11141120);
		graphics.drawLine(9, y, 3, y - 7 + 1);
		graphics.drawLine(10, y - 1, 15, y - 7 + 1);
		graphics.setColor(16711680);
		int left = 9;
		left--;
		right++;
		while (--rows > 0) {
			right--;
			y--;
			left++;
			graphics.drawLine(right, y, left, y);
		}
	}

	/**
	 * Frame 44 is the empty meter. Frame 45 is painted over it, clipped to launchProgress of its
	 * width, so 32768 on an 80 px frame shows 40 px.
	 */
	private void drawLaunchMeter(Graphics graphics) {
		objSprite.setPosition(10, screenHeight / 2 - 45);

		objSprite.setFrameIndex(44);
		objSprite.paintFrame(graphics);

		objSprite.setFrameIndex(45);
		graphics.setClip(10, 0,
				(int) (objSprite.getFrameWidth() * launchProgress / 65536L),
				screenHeight);
		objSprite.paint(graphics);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Paints the 0x20000 and 0x80000 objects from frontGateIndex to the right edge, then resets
	 * frontGateIndex. This lets the next frame's slope pass choose it again.
	 */
	private void drawFrontGates(Graphics graphics, int scrollX, int yOffset) {
		try {
			int x = frontGateIndex * 20 + scrollX;
			int flags;
			// Front gates sit 6 px below the ground on slope tracks and 10 px otherwise; the back
			// gates use 18 and 10.
			int gateOffset = slopeTrack ? 6 : 10;
			while (x < screenWidth && frontGateIndex < trackFlags.length) {
				if (((flags = trackFlags[frontGateIndex]) & 0x20000) != 0) {
					int y = (flags & 0xffff) + yOffset + gateOffset;
					objSprite.setFrameIndex(gateFrameBase + 1);
					objSprite.setPosition(x, y);
					objSprite.paintFrame(graphics);
				} else if ((flags & 0x80000) != 0) {
					int y = (flags & 0xffff) + yOffset + gateOffset;
					objSprite.setFrameIndex(gateFrameBase);
					objSprite.setPosition(x, y);
					objSprite.paintFrame(graphics);
				}
				x += 20;
				frontGateIndex++;
			}
			frontGateIndex = 0;
		} catch (RuntimeException e) {
		}
	}

	/**
	 * This draws the packed markers from readMarkers and returns the first visible index. The
	 * caller stores that index for the next frame, so the search usually moves only a step or two
	 * instead of rescanning.
	 */
	private int drawMarkers(Graphics graphics, long[] data, int index, int panX, int panY) {
		// The index from the last frame is clamped into range, and an empty list returns it
		// unchanged. The search that follows needs the list sorted by x. The first entry's
		// position fixes the direction: if that entry is off the left edge the walk goes right to
		// the first entry that is not; otherwise it goes left until an entry falls off the edge or
		// index 0 is reached.
		int size = data.length;
		if (index >= data.length) {
			index = data.length - 1;
		}
		if (size == 0) {
			return index;
		}
		if (index < 0) {
			index = 0;
		}
		long raw = data[index];
		int record = (int) (raw >>> 32);
		int edgeOffset = maxFrameWidth + panX;
		// record >>> 16 is the marker x and record & 0xffff is the marker y, because record is the
		// upper 32 bits of the entry. maxFrameWidth, the widest sprite frame, widens the visible test
		// so partly visible sprites are kept.
		boolean movingRight = (record >>> 16) + maxFrameWidth + panX < 0;
		// move to the first entry that is visible on the left edge
		for (; ; ) {
			if ((record >>> 16) + edgeOffset < 0) {
				if (!movingRight) {
					break;
				}
				index++;
				movingRight = true;
				// Walking right past the last entry returns size, which the next call clamps back
				// to size - 1.
				if (index >= size) {
					return index;
				}
			} else {
				if (movingRight) {
					break;
				}
				index--;
				movingRight = false;
				if (index < 0) {
					index = 0;
					break;
				}
			}
			record = (int) ((raw = data[index]) >>> 32);
		}
		// When the left walk stops on an entry that is off the left edge, that entry is the first
		// one drawn and the one returned.
		int firstIndex = index;
		for (; ; ) {
			int x = (record >>> 16) + panX;
			int y = (record & 0xffff) + panY;
			// Stops once a marker starts more than maxFrameWidth past the right edge, since later
			// entries have larger x.
			if (x - maxFrameWidth > screenWidth) {
				return firstIndex;
			}
			int frame;
			// Frames below 6 alternate between frame and frame + 1, with the period in ms stored
			// in bits 8 to 31 by readMarkers. With period 500, frameTime 1200 gives a count of 2,
			// even, so the base frame shows; at 1600 the count is 3 and frame + 1 shows.
			if ((frame = (int) (raw & 0xffL)) < 6) {
				frame = (int) (frame + (frameTime / (int) (raw >>> 8 & 0xffffffL) & 1L));
			}
			objSprite.setPosition(x, y);
			objSprite.setFrameIndex(frame);
			objSprite.paintFrame(graphics);
			if (++index >= size) {
				return firstIndex;
			}
			record = (int) ((raw = data[index]) >>> 32);
		}
	}

	/**
	 * Advances timers and particles on every frame outside phase 0 and transitions, then runs the
	 * phase's logic: the launch meter in phase 2, the race in 3 and the coast in 4.
	 */
	public final void updateScreen(long elapsed, long now) {
		if (transitioning) {
			return;
		}
		if (phase == 0) {
			return;
		}
		playTimeTotal += elapsed;
		frameTime += elapsed;
		// Each particle moves by its last displacement, x - prevX, and loses elapsed ms of life.
		for (int i = 0; i < 10; i++) {
			long x = particleX[i];
			long y = particleY[i];
			long nextX = x + (x - particlePrevX[i]);
			long nextY = y + (y - particlePrevY[i]);
			particlePrevX[i] = x;
			particlePrevY[i] = y;
			particleX[i] = nextX;
			particleY[i] = nextY;
			particleLife[i] = (int) (particleLife[i] - elapsed);
		}
		// blinkOn is false only when bits 0x100 and 0x200 are both clear, which is the first 256
		// ms of every 1024 ms of frameTime.
		blinkOn = (frameTime & 0x300L) != 0L;
		fanSoundTime = (int) (fanSoundTime - elapsed);
		vibrateTime = (int) (vibrateTime - elapsed);
		shakeTime = (int) (shakeTime - elapsed);
		switch (phase) {
			case 1:
				return;
			case 2: {
				raceClock += elapsed;
				// The cosine argument repeats every 1000 ms of raceClock, so launchProgress = 1 -
				// |cos| repeats its rise and fall on that cycle. The car's target height drops
				// from restHeight toward minHeight in proportion.
				long wave = FixedMath.abs(FixedMath.cos(205892L * ((raceClock + 500L) % 1000L) / 1000L));
				launchProgress = 65536L - (65536L * wave >> 16);
				car.targetHeight = PhysicsRig.restHeight
						- (PhysicsRig.restHeight - PhysicsRig.minHeight) * launchProgress / 65536L;
				car.bounceCount = -3;
				car.tilt = -196608L;
				car.handsOnBoard = true;
				// If the countdown reaches zero without a key press, the car is pushed with a
				// strength scaled from the current launchProgress, the same as an early press in
				// keyPressed, and the run begins.
				if (raceClock >= 0L) {
					car.push(FixedMath.toInt(launchProgress << 2));
					phase = 3;
					car.handsOnBoard = false;
					return;
				}
				break;
			}
			case 3: {
				raceClock += elapsed;
				stepPhysics(elapsed);
				// Checks each segment the car passed since the last frame. mask is the direction
				// tag that matches travel: 0x1000000 when velocityX is above 65536, 0x800000 below
				// -65536, and none in between, which breaks any streak.
				int segment = playerPos / 20;
				int mask = 0;
				if (car.velocityX > 65536L) {
					mask = 16777216;
				} else if (car.velocityX < -65536L) {
					mask = 8388608;
				}
				while (checkIndex < segment) {
					int flags;
					// The fan sound plays on 0x400000 segments at most once per 1000 ms.
					if (((flags = trackFlags[checkIndex]) & 0x400000) != 0 && fanSoundTime < 0) {
						AlpineMain.playFx(AlpineMain.fanSoundId, 1);
						fanSoundTime = 1000;
					}
					if ((flags & mask) != 0) {
						streak++;
					} else {
						streak = 0;
					}
					checkIndex++;
				}
				// While a streak runs and car.stepCount is not positive, speeds above 30 << 16
				// km/h spawn streak particles. The car is damped by streak * 65 in 16.16, e.g.
				// -195 for a streak of 3. A vibration then blocks the next one for a random 0 to
				// 511 ms. Without a streak the damping offset is cleared.
				if (streak > 0) {
					if (car.stepCount <= 0) {
						long speed = car.speedKmh;
						if (speed > 30L << 16) {
							spawnParticles(streak, (long) playerPos << 16, ((long) playerY << 16) + car.velocityX);
							car.dampingOffset = (long) -streak * ((1L << 16) / 1000L);
							if (vibrateTime < 0 && GameProgress.getInstance().vibrationEnabled) {
								SoundPlayer.vibrate(200);
								vibrateTime = random.nextInt() & 0x1ff;
								return;
							}
						}
					}
					break;
				}
				car.dampingOffset = 0L;
				return;
			}
			case 4: {
				// Coasts until the car is a screen width past the finish, nudging it with push(1)
				// while it is below 1 km/h. It then picks the result phase, 19 on tracks 2016 and
				// 2017 and 6 otherwise, and saves progress.
				if (playerPos < checkpoints[checkpoints.length - 1] + screenWidth) {
					if (car.speedKmh < 65536L) {
						car.push(1);
					}
					stepPhysics(elapsed);
					return;
				}
				int track;
				if ((track = trackSeq[trackIndex]) != 2016 && track != 2017) {
					phase = 6;
				} else {
					phase = 19;
				}
				GameProgress.getInstance().save();
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Runs as many fixed 50 ms physics steps as the elapsed time allows, checking checkpoints and
	 * the finish after each step, then interpolates the drawn position.
	 */
	private void stepPhysics(long elapsed) {
		simTarget = simTarget + (elapsed << 16) / 5L;
		// fixed-step simulation until the target time is reached
		while (simTime < simTarget) {
			airTicks++;
			// Held keys are read on every step, so a held direction applies to each step; scheme 3
			// tests its own key bits.
			int keys = Context.keyState;
			switch (controlSetting) {
				case 0:
				case 1:
				case 2:
					if ((keys & keyLeftMask) != 0) {
						keyFlags |= 4;
					}
					if ((keys & keyRightMask) != 0) {
						keyFlags |= 8;
					}
					break;
				case 3:
					if ((keys & 0x200000) != 0) {
						keyFlags |= 8;
					} else if ((keys & 0x20) != 0) {
						keyFlags |= 8;
					}
					if ((keys & 0x100000) != 0) {
						keyFlags |= 4;
					}
					if ((keys & 0x80000) == 0 && (keys & 4) != 0) {
						keyFlags |= 4;
					}
					break;
				default:
					break;
			}
			int segment;
			// The segment under the car, clamped to the last one; its 0x2000000 flag sets
			// car.grounded.
			if ((segment = playerPos / 20) >= count) {
				segment = count - 1;
			}
			car.grounded = (trackFlags[segment] & 0x2000000) != 0;
			if (pointerPressed) {
				keyFlags |= dragKeyFlags;
			}
			car.step(keyFlags);
			keyFlags = 0;
			// Each car point's x is in the high 16 bits of its packed int. Points over segment 0
			// or over the last two segments skip collision. All other points collide with the line
			// from their segment's height to the next segment's height.
			int[] points = car.getPointsPacked();
			int point = points.length;
			while (--point >= 0) {
				int cell = (points[point] >>> 16) / 20;
				if (cell > 0 && cell < count - 2) {
					int here = trackFlags[cell];
					int next = trackFlags[cell + 1];
					if (car.collide(point, cell * 20, here & 0xffff, cell * 20 + 20, next & 0xffff, here)) {
						airTicks = 0;
					}
				}
			}
			car.satisfyConstraints();
			simTime = simTime + (10L << 16);
			int newX = car.getCenterXPixels();
			int newY = car.getCenterYPixels();
			prevPlayerPos = playerPos;
			prevPlayerY = playerY;
			playerPos = newX;
			playerY = newY;
			// During the coast after the finish, checkpoints and times are not checked.
			if (phase == 4) {
				continue;
			}
			// nextCheckpoint is the index of the next checkpoint to pass. Within 1000 px of it, the
			// best split for that checkpoint is shown as the target.
			if (newX <= checkpoints[nextCheckpoint]) {
				// Within 1000 px of the next checkpoint the HUD switches to the target split; with
				// the checkpoint at 2000 this starts once x passes 1000.
				if (newX + 1000 > checkpoints[nextCheckpoint]) {
					nextCheckpointTime = -1L;
					targetSplit = bestTimesList[nextCheckpoint];
				}
				continue;
			}
			// On a crossing, the split is stored, compared with the best one and shown for 3000
			// ms. With a best of 30000 and a crossing at 29500, splitDiff is -500.
			lapTimes[nextCheckpoint] = raceClock;
			splitDiff = raceClock - bestTimesList[nextCheckpoint];
			nextCheckpoint++;
			nextCheckpointTime = raceClock + 3000L;
			if (nextCheckpoint < checkpoints.length) {
				continue;
			}

			// finish line reached
			int track = trackSeq[trackIndex];
			// A single run on track 2016 or 2017 records no times and shows text 13.
			if (trackSeq.length == 1 && (track == 2016 || track == 2017)) {
				stageRank = 0;
				buildEndText(13);
			} else {
				stageRank = 0;
				GameProgress progress = GameProgress.getInstance();
				long[] times = progress.highScoreTimes[AlpineMain.getTrackSlot(track)];
				String[] names = progress.highScoreNames[AlpineMain.getTrackSlot(track)];
				long finalTime = lapTimes[lapTimes.length - 1];
				raceTimes[trackIndex][playerIndex] = lapTimes[lapTimes.length - 1];
				// The rank is the number of top-ten times at or below finalTime, so a tie ranks
				// after the stored time. With times 60000, 65000 and so on, 62000 ranks 1.
				while (stageRank < 10 && finalTime >= times[stageRank]) {
					stageRank++;
				}
				// A new best time replaces every stored split for this track.
				if (stageRank == 0) {
					System.arraycopy(lapTimes, 0, progress.levelTimes[AlpineMain.getTrackSlot(trackSeq[trackIndex])], 0,
							lapTimes.length);
				}
				// Entries from the rank down move one place and the tenth is dropped; rank 9 only
				// overwrites the last entry.
				if (stageRank < 10) {
					if (stageRank < 9) {
						System.arraycopy(times, stageRank, times, stageRank + 1, 10 - stageRank - 1);
						System.arraycopy(names, stageRank, names, stageRank + 1, 10 - stageRank - 1);
					}
					times[stageRank] = lapTimes[lapTimes.length - 1];
					names[stageRank] = playerNames[playerIndex];
				}
				// On the last track of a multi-track sequence, the summed time is ranked in the
				// cup table. overallRank counts the entries not beaten, and newBest is set only
				// when one is beaten, so a total that beats none is not inserted.
				if (trackSeq.length > 1 && trackIndex == trackSeq.length - 1) {
					long total = 0L;
					for (int i = 0; i < trackSeq.length; i++) {
						total += raceTimes[i][playerIndex];
					}
					long[] cupTimes = progress.highScoreTimes[AlpineMain.getTrackSlot(cupId)];
					String[] cupNames = progress.highScoreNames[AlpineMain.getTrackSlot(cupId)];
					overallRank = 0;
					newBest = false;
					for (int i = 0; i < cupTimes.length; i++) {
						if (total < cupTimes[overallRank]) {
							newBest = true;
							break;
						}
						overallRank++;
					}
					if (newBest) {
						System.arraycopy(cupTimes, overallRank, cupTimes, overallRank + 1, 10 - overallRank - 1);
						System.arraycopy(cupNames, overallRank, cupNames, overallRank + 1, 10 - overallRank - 1);
						cupTimes[overallRank] = total;
						cupNames[overallRank] = playerNames[playerIndex];
					}
					bonusEarned = false;
					// The bonus is granted for a top-3 cup result, only while cupsWon is at
					// most cupId - 2012 and below 4. Each grant raises it by one and adds 2
					// points.
					if (overallRank < 3 && GameProgress.getInstance().cupsWon <= cupId - 2012
							&& GameProgress.getInstance().cupsWon < 4) {
						bonusEarned = true;
						GameProgress.getInstance().cupsWon++;
						GameProgress.getInstance().lastUnlockedRace += 2;
					}
				}
				// turnState is -1 only when both the stage rank and the cup rank are 3 or worse.
				// overallRank keeps -1 when no cup was ranked, which counts as good.
				car.turnState = stageRank >= 3 && overallRank >= 3 ? -1 : 1;
				// Result text 8 for normal tracks, 13 for tracks 2016 and 2017.
				if (trackSeq[trackIndex] != 2016 && trackSeq[trackIndex] != 2017) {
					buildEndText(8);
				} else {
					buildEndText(13);
				}
			}
			// Switches to coasting and leaves the step loop; the remaining simulation time is kept
			// for the next call.
			phase = 4;
			break;
		}
		// interpolate the drawn position between the last two steps
		long fraction = 100L * (simTime - simTarget);
		// After the loop simTime overshoots simTarget by up to one step. The overshoot, as a
		// percent of the 10 << 16 step, moves the drawn position back toward the previous step. An
		// overshoot of 5 << 16 gives 50, which draws the car halfway between them.
		int percent = (int) (fraction / (10L << 16));
		drawPosX = playerPos - (playerPos - prevPlayerPos) * percent / 100;
		drawPosY = playerY - (playerY - prevPlayerY) * percent / 100;
	}

	/**
	 * Adds a command while racing, then picks a hint for the loading box. It is one of eight
	 * labels at random, or the control scheme label when hintsEnabled is set, and that flag is
	 * cleared after one use.
	 */
	public final void onShow() {
		if (phase == 2 || phase == 3) {
			Context.canvas.addCommand(new Command(AlpineMain.labels[41], 3, 0));
		}

		int idx = Math.abs(random.nextInt()) % 8;
		if (GameProgress.getInstance().hintsEnabled) {
			idx = 0;
			GameProgress.getInstance().hintsEnabled = false;
		}
		switch (idx) {
			case 0:
				idx = 83 + GameProgress.getInstance().controlScheme;
				break;
			case 1:
				idx = 65;
				break;
			case 2:
				idx = 87;
				break;
			case 3:
				idx = 88;
				break;
			case 4:
				idx = 75;
				break;
			case 5:
				idx = 66;
				break;
			case 6:
				idx = 91;
				break;
			case 7:
				idx = 92;
				break;
			default:
				break;
		}
		// The wrap rectangle is the screen less a tenth on each side, narrowed and shortened by
		// the width of "W".
		int margin = AlpineMain.highlightFont.stringWidth("W");
		int[] inRect = {screenWidth / 10, screenHeight / 10, screenWidth - 2 * screenWidth / 10 - margin,
				screenHeight - 2 * screenHeight / 10 - margin};
		menuLines = TextUtil.wrapText(AlpineMain.highlightFont,
				AlpineMain.labels[idx], inRect, 0);
		menuIndex = 0;
	}

	/**
	 * Builds introLines for the current player and track. In phase 14 the text introduces the
	 * track, with $introtext$ chosen by track group; otherwise it addresses the player. The
	 * template is then filled and wrapped to textBox.
	 */
	private void prepareIntro() {
		showTitle = true;
		menuIndex = 0;
		int introTextLabel = 147;
		int track = trackSeq[trackIndex];
		String text;
		if (phase == 14) {
			switch (track) {
				case 206:
				case 207:
				case 208:
					introTextLabel = 147;
					break;
				case 209:
				case 2010:
				case 2011:
					introTextLabel = 148;
					break;
				case 2016:
				case 2017:
					introTextLabel = 149;
					break;
				default:
					introTextLabel = 150;
					break;
			}
			if (cupId == 2015 && trackIndex == 0 && playerIndex == 0) {
				text = AlpineMain.labels[151];
			} else {
				text = AlpineMain.labels[93];
			}
			if (track == 2016 || track == 2017) {
				text = AlpineMain.labels[156];
			}
		} else {
			int textLabel;
			if (track != 2016 && track != 2017) {
				if (playerIndex == 0 && cupId == 2015 && trackIndex == 0) {
					textLabel = 154;
				} else if (playerTotal > 1 && playerIndex == 0) {
					textLabel = 94;
				} else if (playerTotal > 1) {
					textLabel = 95;
				} else {
					// 93 + (0 or 1) + 1 gives 94 or 95 at random.
					textLabel = 93 + Math.abs(random.nextInt()) % 2 + 1;
				}
			} else {
				textLabel = 156;
			}
			text = AlpineMain.labels[textLabel];
		}
		String filled = fillTemplate(
				text,
				new String[]{"$track$", "$player$", "$hiscore$", "$location$",
						"$introtext$", "$type$"},
				new String[]{
						AlpineMain.getRaceName(trackSeq[trackIndex]),
						playerNames[playerIndex],
						formatTime(GameProgress.getInstance().highScoreTimes[AlpineMain
								.getTrackSlot(trackSeq[trackIndex])][0], false, true),
						AlpineMain.getDisplayName(trackSeq[trackIndex]),
						AlpineMain.labels[introTextLabel],
						AlpineMain.getRaceName(trackSeq[trackIndex])});
		introLines = TextUtil.wrapText(AlpineMain.mediumFont,
				filled, textBox, 0);
	}

	/**
	 * Selects a template by id, fills its $tags$ and wraps it into introLines, which the end
	 * phases scroll. Most ids also set showTitle, which picks the face animation.
	 */
	private void buildEndText(int id) {
		menuIndex = 0;
		String[] params = new String[0];
		String[] vals = new String[0];
		String prefix = "";
		String text;
		switch (id) {
			case 0:
				showTitle = true;
				params = new String[]{"$time$", "$hiscore$"};
				vals = new String[]{
						formatTime(lapTimes[lapTimes.length - 1], false, true),
						formatTime(bestTimesList[bestTimesList.length - 1], false, true)};
				if (stageRank < 10) {
					text = AlpineMain.labels[118];
					break;
				}
				text = AlpineMain.labels[119];
				break;
			case 1: {
				showTitle = false;
				// The counts give percentages of groundCount: 96 tucked out of 100 gives 96 > 95
				// and label 101.
				int style = 100;
				// The style grade uses the car's tick counters as percentages. More than 95%
				// tucked, or more than 10% braking, selects the other labels.
				if (100 * car.tuckCount / car.groundCount > 95) {
					style = 101;
				} else if (100 * car.brakeCount / car.groundCount > 10) {
					style = 99;
				}
				// Result label by stage rank: 124 for the top three, 125 for the rest of the top
				// ten, 126 otherwise.
				int result = 126;
				if (stageRank < 3) {
					result = 124;
				} else if (stageRank < 10) {
					result = 125;
				}
				params = new String[]{"$style$", "$crash$", "$result$"};
				vals = new String[]{AlpineMain.labels[style], "" + car.crashCount,
						AlpineMain.labels[result]};
				if (car.crashCount == 0) {
					text = prefix + AlpineMain.labels[102];
					break;
				}
				if (car.crashCount < 4) {
					text = prefix + AlpineMain.labels[103];
					break;
				}
				text = prefix + AlpineMain.labels[104];
				break;
			}
			case 2: {
				showTitle = true;
				params = new String[]{"$time$", "$rank$"};
				long total = 0L;
				for (int j = 0; j < raceTimes.length; j++) {
					total += raceTimes[j][playerIndex];
				}
				vals = new String[]{formatTime(total, false, true), Integer.toString(overallRank + 1)};
				if (overallRank < 10) {
					text = AlpineMain.labels[120];
					break;
				}
				text = AlpineMain.labels[122];
				break;
			}
			case 3:
				showTitle = false;
				params = new String[]{"$nextcup$"};
				vals = new String[]{AlpineMain.getCategoryLabel(cupId + 1)};
				if (overallRank < 3) {
					if (cupId == 2015) {
						text = AlpineMain.labels[108];
						break;
					}
					text = AlpineMain.labels[106];
					break;
				}
				if (overallRank < 10) {
					text = AlpineMain.labels[107];
					break;
				}
				text = AlpineMain.labels[105];
				break;
			case 4:
				showTitle = true;
				// Result screen. The two labels appended after filling become the last two lines,
				// which phase 10 highlights.
				text = AlpineMain.labels[cupId < 0 ? 109 : 152];
				break;
			case 5: {
				showTitle = true;
				StringBuffer sb = new StringBuffer();
				sb.append(AlpineMain.labels[131]);
				sb.append("\u00ac\u00ac");
				int[] order = sortedOrder(raceTimes[trackIndex]);
				for (int i = 0; i < playerTotal; i++) {
					sb.append(i + 1);
					sb.append(". ");
					sb.append(playerNames[order[i]]);
					sb.append('\u00ac');
					sb.append(formatTime(raceTimes[trackIndex][order[i]], false, true));
					sb.append("\u00ac\u00ac");
				}
				text = sb.toString();
				break;
			}
			case 6: {
				showTitle = true;
				StringBuffer sb = new StringBuffer();
				sb.append(AlpineMain.labels[132]);
				sb.append("\u00ac\u00ac");
				// Cup totals per player, summed over every track before sorting.
				long[] times = new long[playerTotal];
				for (int i = 0; i < trackSeq.length; i++) {
					for (int j = 0; j < playerTotal; j++) {
						times[j] += raceTimes[i][j];
					}
				}
				int[] order = sortedOrder(times);
				for (int i = 0; i < playerTotal; i++) {
					sb.append(i + 1);
					sb.append(". ");
					sb.append(playerNames[order[i]]);
					sb.append('\u00ac');
					sb.append(formatTime(times[order[i]], false, true));
					sb.append("\u00ac\u00ac");
				}
				text = sb.toString();
				break;
			}
			case 7: {
				showTitle = true;
				long totalTime = 0L;
				for (int j = 0; j < raceTimes.length; j++) {
					// This total always uses player 0's times.
					totalTime += raceTimes[j][0];
				}
				params = new String[]{"$rank$", "$time$"};
				vals = new String[]{Integer.toString(overallRank + 1), formatTime(totalTime, false, true)};
				if (overallRank < 10) {
					text = AlpineMain.labels[120];
					break;
				}
				text = AlpineMain.labels[122];
				break;
			}
			case 8:
				showTitle = true;
				params = new String[]{"$player$", "$rank$", "$time$"};
				vals = new String[]{
						playerNames[playerIndex],
						"" + (stageRank + 1),
						formatTime(lapTimes[lapTimes.length - 1], false, true)};
				if (stageRank == 0) {
					text = AlpineMain.labels[117];
					break;
				}
				if (stageRank < 10) {
					text = AlpineMain.labels[118];
					break;
				}
				text = AlpineMain.labels[119];
				break;
			case 9:
				showTitle = true;
				params = new String[]{"$player$"};
				vals = new String[]{playerNames[playerIndex]};
				text = AlpineMain.labels[130];
				break;
			case 10:
				showTitle = true;
				params = new String[]{"$track$"};
				vals = new String[]{AlpineMain.getRaceName(trackSeq[trackIndex] + 1)};
				text = AlpineMain.labels[129];
				break;
			case 11:
				showTitle = true;
				params = new String[]{"$cup$"};
				vals = new String[]{AlpineMain.getCategoryLabel(cupId + 1)};
				text = AlpineMain.labels[127];
				break;
			case 12: {
				showTitle = true;
				int track;
				// The track named follows cupsWon: 2016 for 1, 2017 for 3, 2018 otherwise.
				if (GameProgress.getInstance().cupsWon == 1) {
					track = 2016;
				} else if (GameProgress.getInstance().cupsWon == 3) {
					track = 2017;
				} else {
					track = 2018;
				}
				params = new String[]{"$track$"};
				vals = new String[]{AlpineMain.getRaceName(track)};
				text = AlpineMain.labels[128];
				break;
			}
			case 13:
				if (car.crashCount < 4) {
					text = AlpineMain.labels[153];
					break;
				}
				text = AlpineMain.labels[155];
				break;
			default:
				text = "TODO: ENDTEXT for id " + id;
				break;
		}
		String filled = fillTemplate(text, params, vals);
		if (id == 4) {
			if (screenHeight < 176) {
				filled = filled + "\u00ac" + AlpineMain.labels[0] + "\u00ac" + AlpineMain.labels[1];
			} else {
				filled = filled + "\u00ac" + AlpineMain.labels[0] + "\u00ac" + AlpineMain.labels[1];
			}
		}
		introLines = TextUtil.wrapText(AlpineMain.mediumFont,
				filled, textBox, 0);
	}

	/**
	 * Returns player indices sorted by ascending time, using a bubble sort on a copy that stops
	 * after a pass without swaps. Ties keep their order because only a strictly greater time
	 * swaps. For times {70, 50, 60} the result is {1, 2, 0}.
	 */
	private static int[] sortedOrder(long[] times) {
		int i;
		long tmp;
		long[] sorted = new long[times.length];
		System.arraycopy(times, 0, sorted, 0, times.length);
		int[] result = new int[times.length];
		for (int index = 0; index < result.length; index++) {
			result[index] = index;
		}
		for (i = sorted.length; --i >= 0; ) {
			boolean swapped = false;
			for (int j = 0; j < i; j++) {
				if (sorted[j] > sorted[j + 1]) {
					tmp = sorted[j];
					sorted[j] = sorted[j + 1];
					sorted[j + 1] = tmp;
					int t = result[j];
					result[j] = result[j + 1];
					result[j + 1] = t;
					swapped = true;
				}
			}
			if (!swapped)
				break;
		}
		return result;
	}

	/**
	 * Replaces each $tag$ found in tags with the text at the same index in texts. An unknown tag
	 * resumes the scan at its closing $, so in "$a $track$" the pair "$a $" is skipped and
	 * "$track$" still matches. After a replacement the scan resumes just after the first inserted
	 * character, so a $ inside inserted text is scanned too. An unpaired $ is left as it is.
	 */
	private static String fillTemplate(String template, String[] tags,
									   String[] texts) {
		char c;
		StringBuffer sb = new StringBuffer(template);
		String text = "";
		boolean matched = false;
		int start = 0;
		int end = 0;
		for (int i = -1; ++i < sb.length(); ) {
			c = sb.charAt(i);
			if (c != '$') {
				continue;
			}
			start = i;
			for (; ++i < sb.length(); ) {
				c = sb.charAt(i);
				if (c == '$') {
					end = i;
					String tag = sb.toString().substring(start, end + 1);
					matched = false;
					for (int j = 0; j < tags.length; j++) {
						if (tag.equals(tags[j])) {
							text = texts[j];
							matched = true;
							break;
						}
					}
					if (!matched) {
						i = end - 1;
						break;
					}
					sb.delete(start, end + 1);
					sb.insert(start, text);
					i = start;
					break;
				}
			}
		}
		return sb.toString();
	}

	public final boolean needsRepaint() {
		return true;
	}

	/**
	 * Builds the scroll box with a 25 px margin and 70 px less height, widened to at least 120 px
	 * and centred. Below 160 px of height it moves to y 8 and gains 17 px. At 176 x 208, menuBox
	 * is {25, 25, 126, 138} and textBox {30, 30, 116, 128}. Setting sizeKnown releases run.
	 */
	public final void resize(int width, int height) {
		screenWidth = width;
		screenHeight = height;
		sizeKnown = true;
		int x = 25;
		int y = 25;
		int w = screenWidth - 50;
		int h = screenHeight - 70;
		if (w < 120) {
			w = 120;
			x = (screenWidth - 120) / 2;
		}
		if (height < 160) {
			y = 8;
			h = h + 25 - 8;
		}
		menuBox = new int[]{x, y, w, h};
		textBox = new int[]{x + 5, y + 5, w - 10, h - 10};
	}

	public final void requestRepaint() {
	}

	/**
	 * Handles a key press according to the phase. In phase 3 it copies held keys into keyFlags for
	 * the next physics step. In phases 2 and 3, bits 0x6000 call
	 * AlpineMain.instance.setRace(this).
	 */
	public final void keyPressed(int keyBits, int keyCode) {
		switch (phase) {
			case 0:
				// Any key after loading opens the track intro.
				if (!loading) {
					phase = 14;
					prepareIntro();
					return;
				}
				break;
			case 1:
				if ((keyBits & 2) != 0) {
					menuIndex--;
				}
				if ((keyBits & 0x40) != 0) {
					menuIndex++;
				}
				// Bits 0x6100 start the countdown and add the same command onShow adds while
				// racing.
				if ((keyBits & 0x6100) != 0) {
					Context.canvas.addCommand(new Command(AlpineMain.labels[41], 3, 0));
					phase = 2;
					raceClock = -5000L;
					return;
				}
				break;
			case 2:
				// Bits 0x124 launch before the countdown ends, using the meter at that moment, and
				// start the clock from 0.
				if ((keyBits & 0x124) != 0) {
					car.push(FixedMath.toInt(launchProgress << 2));
					phase = 3;
					car.handsOnBoard = false;
					raceClock = 0L;
				}
				if ((keyBits & 0x6000) != 0) {
					AlpineMain.instance.setRace(this);
					return;
				}
				break;
			case 3: {
				int keys = Context.keyState;
				switch (controlSetting) {
					case 0:
					case 1:
					case 2:
						if ((keys & keyUpMask) != 0) {
							keyFlags |= 0x20;
						}
						if ((keys & keyDownMask) != 0) {
							keyFlags |= 0x40;
						}
						if ((keys & keyLeftMask) != 0) {
							keyFlags |= 4;
						}
						if ((keys & keyRightMask) != 0) {
							keyFlags |= 8;
						}
						break;
					case 3:
						if ((keys & 0x200000) != 0) {
							keyFlags |= 8;
						} else if ((keys & 0x20) != 0) {
							keyFlags |= 8;
						}
						if ((keys & 0x100000) != 0) {
							keyFlags |= 4;
						} else if ((keys & 0x100) != 0) {
							keyFlags |= 1;
						}
						// In scheme 3, bit 0x80000 sets flag 1 and skips the test of bit 4.
						if ((keys & 0x80000) != 0) {
							keyFlags |= 1;
							break;
						}
						if ((keys & 4) != 0) {
							keyFlags |= 4;
						}
						break;
					default:
						break;
				}
				if ((keyBits & 0x6000) != 0) {
					AlpineMain.instance.setRace(this);
					return;
				}
				break;
			}
			case 4:
				return;
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
				// Bits 0x6100 advance through the end screens. Each case tests whether its next
				// screen applies and otherwise falls through to the next test. One press therefore
				// moves to the first screen that applies, in this order: style text (7), cup time
				// (8), cup result (9), unlock (15, 16 or 18), track ranking (12), cup ranking
				// (11), the next player, the next track, and finally the result screen.
				confirm: {
					if ((keyBits & 0x6100) != 0) {
						int current = phase;
						switch (current) {
							case 6:
								buildEndText(1);
								phase = 7;
								break confirm;
							case 7:
							case 16:
								if (trackIndex == trackSeq.length - 1 && cupId >= 0) {
									buildEndText(2);
									phase = 8;
									break confirm;
								}
							case 8:
								if (cupId >= 0 && trackIndex == trackSeq.length - 1) {
									buildEndText(3);
									phase = 9;
									break confirm;
								}
							case 9:
								if (cupId >= 0 && trackIndex == trackSeq.length - 1 && bonusEarned) {
									// With cupsWon at 4 the unlock shown is text 12 in phase 18;
									// otherwise it is text 11 in phase 15.
									if (GameProgress.getInstance().cupsWon == 4) {
										if (GameProgress.getInstance().cupsWon == 4) {
											buildEndText(12);
											phase = 18;
											break confirm;
										}
										buildEndText(10);
										phase = 16;
										break confirm;
									}
									buildEndText(11);
									phase = 15;
									break confirm;
								}
							case 15:
								// From the unlock screen, cups 2012, 2014 and 2015 go on to text
								// 12.
								if ((cupId == 2012 || cupId == 2014 || cupId == 2015) && current == 15) {
									buildEndText(12);
									phase = 18;
									break confirm;
								}
							case 18:
								if (playerIndex == playerTotal - 1 && playerTotal > 1) {
									buildEndText(5);
									phase = 12;
									break confirm;
								}
							case 12:
								if (trackSeq.length > 1 && trackIndex == trackSeq.length - 1 && playerTotal > 1
										&& playerIndex == playerTotal - 1) {
									buildEndText(6);
									phase = 11;
									break confirm;
								}
								// Next player on the same track: new intro text and a race reset,
								// without reloading the track.
								if (playerIndex < playerTotal - 1) {
									playerIndex++;
									prepareIntro();
									prepareRace();
									phase = 1;
									break confirm;
								}
								// Next track: transitioning holds off painting and updates while
								// loadTrack replaces the arrays.
								if (trackIndex < trackSeq.length - 1) {
									transitioning = true;
									playerIndex = 0;
									trackIndex++;
									loadTrack(AlpineMain.getTrackId(trackSeq[trackIndex]));
									prepareRace();
									phase = 14;
									prepareIntro();
									transitioning = false;
									break confirm;
								}
								// Leaves the switch only, which reaches showResultScreen below.
								break;
							case 10:
								// Phase 10 confirms the highlighted option: restart the sequence,
								// or show text 9 in phase 17. Confirming phase 17 adds the play
								// time and ends the race.
								if (selectedContinue) {
									restartTrack();
									break confirm;
								}
								buildEndText(9);
								phase = 17;
								break confirm;
							case 11:
								break;
							case 17:
								GameProgress.getInstance().playTime += playTimeTotal;
								AlpineMain.instance.setRace(null);
								break confirm;
							case 19:
								showResultScreen();
								break confirm;
							default:
								break confirm;
						}
						if (cupId >= 0) {
							showResultScreen();
						} else {
							showResultScreen();
						}
					}
				}
				// The scroll keys move the list; in phase 10 either key toggles the option, since
				// there are only two.
				if ((keyBits & 2) != 0) {
					menuIndex--;
					if (phase == 10) {
						selectedContinue = !selectedContinue;
					}
				}
				if ((keyBits & 0x40) != 0) {
					menuIndex++;
					if (phase == 10) {
						selectedContinue = !selectedContinue;
					}
				}
				break;
			case 14:
				if ((keyBits & 2) != 0) {
					menuIndex--;
				}
				if ((keyBits & 0x40) != 0) {
					menuIndex++;
				}
				// Tracks 2016 and 2017 go straight to the countdown; the others show the
				// per-player intro. prepareIntro then rebuilds the text for the new phase.
				if ((keyBits & 0x6100) != 0) {
					if (trackSeq[trackIndex] != 2017
							&& trackSeq[trackIndex] != 2016) {
						phase = 1;
					} else {
						Context.canvas.addCommand(new Command(AlpineMain.labels[41], 3, 0));
						phase = 2;
						raceClock = -5000L;
					}
					prepareIntro();
					return;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Reads /<name>.dat in a fixed order: checkpoints, segment data, tips, tip positions and the
	 * three marker lists. It also points bestTimesList at this track's row and resets lapTimes and
	 * nextCheckpoint.
	 */
	private void loadTrack(String name) {
		try {
			DataInputStream din = new DataInputStream(getClass().getResourceAsStream("/" + name + ".dat"));

			checkpoints = readIntArray(din);
			bestTimesList = GameProgress.getInstance().levelTimes[AlpineMain
					.getTrackSlot(trackSeq[trackIndex])];
			lapTimes = new long[bestTimesList.length];
			nextCheckpoint = 1;
			readTrackData(din);
			tips = readStringArray(din);
			tipPositions = readIntArray(din);
			curTip = tips.length > 0 ? tips[0] : null;
			this.markersA = readMarkers(din);
			this.markersB = readMarkers(din);
			this.markersC = readMarkers(din);
			din.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Reads an int count followed by that many ints.
	 */
	private static int[] readIntArray(DataInputStream in) throws IOException {
		int count = in.readInt();
		int[] ints = new int[count];
		for (int j = 0; j < count; j++) {
			ints[j] = in.readInt();
		}
		return ints;
	}

	/**
	 * Reads an int count followed by that many readUTF strings.
	 */
	private static String[] readStringArray(DataInputStream in)
			throws IOException {
		int count = in.readInt();
		String[] lines = new String[count];
		for (int j = 0; j < count; j++) {
			lines[j] = in.readUTF();
		}
		return lines;
	}

	/**
	 * Reads per-segment heights and flags and derives slope tiles. It then tags direction zones
	 * and grounded runs and appends 60 padding segments. The first segment is a full int. Each
	 * later one is a byte whose low 7 bits minus 20 give the height change, -20 to 107; bit 0x80
	 * means a flag byte follows, shifted left by 16 for that segment only.
	 */
	private void readTrackData(DataInputStream in) throws IOException {
		int total = in.readInt();
		this.count = total;
		trackFlags = new int[total + 60];
		slopeFrames = new int[total - 1 + 60];
		int prevHeight = 0;
		int carry = 0;
		// heights are stored as deltas; the slope frame is derived from the rise per segment
		for (int i = 0; i < total; i++) {
			if (i == 0) {
				trackFlags[i] = in.readInt();
			} else {
				byte high = 0;
				byte delta;
				if (((delta = in.readByte()) & 0x80) != 0) {
					high = in.readByte();
				}
				// With a previous height of 300 and byte 25, the height is 300 + 25 - 20 = 305.
				trackFlags[i] = high << 16 | prevHeight + (delta & 0x7f) - 20;
			}
			int height = trackFlags[i] & 0xffff;
			if (i != 0) {
				int rise;
				// The rise is measured from the previous height plus the carry and rounded to a
				// multiple of 3, and the rounding error is carried into the next segment. From 100
				// with carry 0 to 104: rise 4, remainder 1, rise 3, carry -1, frame 3. A next
				// height of 110 gives a rise of 110 - 103 = 7, rounded to 6, frame 4, stored with
				// shift -1. A rise of -4 has remainder -1 and becomes -3 with carry 1.
				int rest = (rise = height - (prevHeight + carry)) % 3;
				int prevCarry = carry;
				if (rest != 0) {
					if (rest != 1 && rest != -2) {
						rise++;
						carry = 1;
					} else {
						rise--;
						carry = -1;
					}
				} else {
					carry = 0;
				}
				int frame;
				// frame = rise / 3 + 2, clamped to the sprite's frame range, so a rise of -6 or
				// less gives frame 0.
				if ((frame = rise / 3 + 2) >= slopeSprite.getFrames().length) {
					frame = slopeSprite.getFrames().length - 1;
				}
				if (frame < 0) {
					frame = 0;
				}
				slopeFrames[i - 1] = prevCarry << 16 | frame & 0xffff;
			}
			prevHeight = height;
		}

		// mark the approach zones between direction markers
		int lastTurn = 0;
		// Each marker flagged 0x50000 (tag 0x800000, zone 0x100000) or 0xa0000 (tag 0x1000000,
		// zone 0x200000) tags the segments between the previous marker and itself. With the
		// previous marker at 0 and this one at 60, the midpoint is 30. Segments 46 to 59 get the
		// tag and the zone, 25 to 44 get the zone only, and 1 to 15 get the previous marker's tag.
		int turn = 0;
		int flag = 0;
		int prevFlag = 0;
		int zoneFlag = 0;
		for (int i = 0; i < this.count; i++) {
			boolean found = false;
			if ((trackFlags[i] & 0x50000) != 0) {
				turn = i;
				prevFlag = flag;
				flag = 8388608;
				zoneFlag = 1048576;
				found = true;
			} else if ((trackFlags[i] & 0xa0000) != 0) {
				turn = i;
				prevFlag = flag;
				flag = 16777216;
				zoneFlag = 2097152;
				found = true;
			}
			if (found) {
				int middle = lastTurn + (turn - lastTurn) / 2;
				// The single-segment tags right next to each marker are added only when isSlopeTrack
				// reports 0.
				if (AlpineMain.isSlopeTrack(trackSeq[trackIndex]) == 0) {
					// The segment just before this marker gets its tag, and the segment just after
					// the previous marker gets that marker's tag.
					trackFlags[turn - 1] |= flag;
					trackFlags[lastTurn + 1] |= prevFlag;
				}
				int j = turn;
				while (true) {
					j--;
					if (j <= middle + 6 || j <= turn - 15) {
						break;
					}
					trackFlags[j] |= flag | zoneFlag;
				}
				while (true) {
					j--;
					if (j <= middle - 6 || j <= lastTurn) {
						break;
					}
					trackFlags[j] |= zoneFlag;
				}
				for (int k = lastTurn + 1; k < middle - 7 && k < lastTurn + 16; k++) {
					trackFlags[k] |= prevFlag;
				}
				lastTurn = turn;
			}
		}

		// Bit 0x2000000 marks the run-up before the first checkpoint plus 4 segments, and
		// everything from 10 segments before the finish onward. stepPhysics copies it into
		// car.grounded.
		int k = checkpoints[0] / 20 + 4;
		// With the first checkpoint at 200 px, segments 0 to 13 are flagged; with the finish at
		// 3000 px, segments 141 up to the last real one are flagged.
		while (--k >= 0) {
			trackFlags[k] |= 0x2000000;
		}
		int checkEnd = checkpoints[checkpoints.length - 1] / 20 - 10;
		k = this.count;
		while (--k > checkEnd) {
			trackFlags[k] |= 0x2000000;
		}
		// The last real segment's flags and height are copied into the 60 padding slots, and their
		// tiles are set to the padding value, so painting and heightAt can run past the end.
		int last = trackFlags[this.count - 1];
		k = trackFlags.length;
		while (true) {
			k--;
			if (k < this.count) {
				break;
			}
			trackFlags[k] = last;
			slopeFrames[k - 1] = -65534;
		}
		this.count += 60;
	}

	/**
	 * Reads a marker list. The first entry is a frame byte and two shorts. Each later entry starts
	 * with a byte: if it is non-negative, it is the frame and absolute shorts follow; if it is
	 * negative, the frame is -(b + 1) and two signed byte offsets from the previous position
	 * follow. Byte -3 gives frame 2.
	 */
	private long[] readMarkers(DataInputStream in) {
		long[] arr = null;
		try {
			int size = in.readInt();
			arr = new long[size];
			// An empty array is returned with no further reads. drawMarkers returns at once
			// for it.
			if (size == 0) {
				return arr;
			}
			int frame = in.readByte();
			long x = in.readShort();
			long y = in.readShort();
			if (frame < 6) {
				// Frames below 6 get an animation period of 200 to 1223 ms in bits 8 and up; +
				// binds tighter than <<, so the whole sum is shifted.
				frame |= 200 + (Math.abs(random.nextInt()) & 0x3ff) << 8;
			}
			// x and y are sign-extended shorts shifted into bits 48 and 32.
			arr[0] = x << 48 | y << 32 | frame;
			for (int j = 1; j < size; j++) {
				long entry;
				if ((entry = in.readByte()) >= 0L) {
					x = in.readShort();
					y = in.readShort();
				} else {
					entry = -(entry + 1L);
					x += in.readByte();
					y += in.readByte();
				}
				if (entry < 6L) {
					entry |= 200 + (Math.abs(random.nextInt()) & 0x3ff) << 8;
				}
				arr[j] = entry | x << 48 | y << 32;
			}
		} catch (IOException e) {
		}
		return arr;
	}

	/**
	 * Returns the ground height in 16.16 at a 16.16 x, interpolated linearly across the segment;
	 * the index is capped at count - 2 so i + 1 stays in range. With heights 100 and 110 and x 5
	 * px into the segment, dy * dx >> 16 is 50 << 16, and dividing after a 16-bit shift by 20 <<
	 * 16 gives 2.5 << 16, so 102.5.
	 */
	public final long heightAt(long x) {
		int i;
		if ((i = FixedMath.toInt(x) / 20) > count - 2) {
			i = count - 2;
		}
		int y0 = trackFlags[i];
		int y1 = trackFlags[i + 1];
		long x0 = (long) (i * 20) << 16;
		long y0f = (long) (y0 & 0xffff) << 16;
		long x1 = x0 + (20L << 16);
		long dy = ((long) (y1 & 0xffff) << 16) - y0f;
		long rise = dy * (x - x0) >> 16;
		return y0f + (rise << 16) / (x1 - x0);
	}

	/**
	 * Formats ms as text down to hundredths: 83456 becomes "1:23.45". With posFormat false,
	 * leading zero fields are dropped, so 5230 becomes "5.23"; with posFormat true it becomes
	 * "0:05.23". Minutes above 9 and above 99 get extra digits, so 125 minutes show as "125:".
	 * Negative times are formatted by their absolute value.
	 */
	public final static String formatTime(long time,
			boolean signed, boolean posFormat) {
		StringBuffer sb = new StringBuffer();
		boolean negative;
		if (time < 0) {
			time = -time;
			negative = true;
		} else {
			negative = false;
		}
		long ms = time;
		int minutes = (int) (ms / 60000L);
		ms -= minutes * 1000 * 60;
		int minuteTens = minutes / 10;
		int minuteHundredsDigit = minuteTens / 10;
		int minuteTensDigit = minuteTens - minuteHundredsDigit * 10;
		int seconds = (int) (ms / 1000L);
		ms -= seconds * 1000;
		int secondTensDigit = seconds / 10;
		int secondUnitsDigit = seconds - secondTensDigit * 10;
		int tenths = (int) (ms / 100L);
		ms -= tenths * 100;
		int hundredths = (int) (ms / 10L);
		sb.append(hundredths);

		sb.insert(0, tenths);
		sb.insert(0, '.');
		sb.insert(0, secondUnitsDigit);
		if (posFormat || secondTensDigit != 0 || minutes != 0 || minuteTensDigit != 0
				|| minuteHundredsDigit != 0) {
			sb.insert(0, secondTensDigit);
			if (posFormat || minutes != 0 || minuteTensDigit != 0
					|| minuteHundredsDigit != 0) {
				sb.insert(0, ':');
				sb.insert(0, minutes - minuteTens * 10);
				if (minuteTensDigit != 0 || minuteHundredsDigit != 0) {
					sb.insert(0, minuteTensDigit);
					if (minuteHundredsDigit != 0) {
						sb.insert(0, minuteHundredsDigit);
					}
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Draws right-aligned (anchor 8, RIGHT in MIDP) from x1 leftward: hundredths, dot, seconds,
	 * then optionally colon and minutes. Each step moves left by twoDigitWidth, the width of two
	 * digits, minus the font spacing.
	 */
	private static void formatTime(Graphics graphics, Font font,
			long millis, boolean signed, boolean posFormat, int x1, int y1,
			int anchor) {

		boolean negative;
		int total;
		int minutes;
		int seconds;
		int hundredths;

		// Works like the text version, truncating to hundredths; negative values are drawn by
		// magnitude, and only the signed forms below add a sign.
		if (millis < 0) {
			millis = -millis;
			negative = true;
		} else {
			negative = false;
		}

		total = (int) millis;
		minutes = total / 60000;
		total -= minutes * 1000 * 60;

		seconds = total / 1000;
		total -= seconds * 1000;
		hundredths = total / 10;

		int spacing = font.getSpacing();
		// Hundredths are always drawn as two digits, padded with a leading 0.
		font.drawString(graphics, hundredths < 10 ? "0" + hundredths : Integer.toString(hundredths), x1, y1,
				Graphics.RIGHT, 0);

		x1 -= (twoDigitWidth - spacing);
		font.drawString(graphics, ".", x1, y1, Graphics.RIGHT, 0);
		x1 -= font.stringWidth(".") - spacing;

		// With signed, a value under one minute is drawn as a signed delta of seconds, without
		// padding.
		if (signed && minutes == 0 && !posFormat) {
			font.drawString(graphics, (negative ? "-" : "+") + seconds, x1,
					y1, Graphics.RIGHT, 0);
		} else {
			font.drawString(graphics, seconds < 10 ? "0" + seconds : Integer.toString(seconds), x1,
					y1, Graphics.RIGHT, 0);
		}

		// The colon and the minutes are drawn when minutes are non-zero or posFormat is set;
		// minutes are not padded.
		if (minutes != 0 || posFormat) {
			x1 -= (twoDigitWidth - spacing);
			font.drawString(graphics, ":", x1, y1, Graphics.RIGHT, 0);
			x1 -= font.stringWidth(":") - spacing;
			if (signed) {
				font.drawString(graphics,
						(negative ? "-" : "+") + minutes, x1, y1, Graphics.RIGHT, 0);
				return;
			}
			font.drawString(graphics, Integer.toString(minutes), x1, y1, Graphics.RIGHT, 0);
		}
	}

	/**
	 * Fills up to amount slots whose life is below 0, at the given 16.16 position. Each gets a
	 * random downward-only initial step under one pixel and a life of 400 to 1599 ms.
	 */
	public final void spawnParticles(int amount, long x, long y) {
		// A slot is reused only when its life is below zero, so slots cleared to 0 by
		// clearParticles become free only after the next update.
		for (int i = 0; (i < 10) && (amount > 0); i++) {
			if (this.particleLife[i] < 0) {
				amount--;

				this.particleX[i] = x;
				this.particleY[i] = y;
				this.particlePrevX[i] = x;
				long offset = Math.abs(this.random.nextInt());
				// prevY is y plus an offset of 0 to 65535, so each step changes y by minus that
				// offset.
				this.particlePrevY[i] = y + offset % (1L << 16);

				this.particleLife[i] = 400 + Math.abs(this.random.nextInt()) % 1200;
			}
		}
	}

	/**
	 * Sets every life to 0, which hides the particles at once; spawnParticles reuses the slots
	 * only after the next update takes their life below zero.
	 */
	public final void clearParticles() {
		for (int i = 0; i < 10; i++) {
			this.particleLife[i] = 0;
		}
	}

	/**
	 * Shows the end menu; the continue option is preselected only when no bonus was earned.
	 */
	private void showResultScreen() {
		selectedContinue = !bonusEarned;
		buildEndText(4);
		phase = 10;
	}

	/**
	 * Restarts the whole sequence from the first track and first player, reloading the track while
	 * transitioning is set.
	 */
	public final void restartTrack() {
		transitioning = true;
		playerIndex = 0;
		trackIndex = 0;
		loadTrack(AlpineMain.getTrackId(trackSeq[trackIndex]));
		prepareRace();
		phase = 14;
		prepareIntro();
		transitioning = false;
		System.gc();
	}

	/**
	 * Sets the Context.keyState masks for the four directions. Scheme 3 clears the up and down
	 * masks, and stepPhysics and keyPressed read its keys through their own scheme 3 branches.
	 */
	public final void setControlScheme(int scheme) {
		controlSetting = scheme;
		switch (scheme) {
			case 0:
				keyLeftMask = 4;
				keyRightMask = 32;
				keyUpMask = 2;
				keyDownMask = 64;
				return;
			case 1:
				keyLeftMask = 1048576;
				keyRightMask = 2097152;
				keyUpMask = 65536;
				keyDownMask = 524288;
				return;
			case 2:
				keyLeftMask = 524288;
				keyRightMask = 1048576;
				keyUpMask = 262144;
				keyDownMask = 2097152;
				return;
			case 3:
				keyLeftMask = 1048576;
				keyRightMask = 2097152;
				keyUpMask = 0;
				keyDownMask = 0;
				break;
			default:
				break;
		}
	}

	/**
	 * Compares the drag point with the press point using a 4 px dead zone. It sets the keyFlags
	 * bits that keyPressed sets for keyRightMask (8), keyLeftMask (4), keyDownMask (0x40) and
	 * keyUpMask (0x20).
	 */
	public final void onDrag(int x, int y) {
		dragKeyFlags = 0;
		if (x > pointerX + 4) {
			dragKeyFlags |= 8;
		}
		if (x < pointerX - 4) {
			dragKeyFlags |= 4;
		}
		if (y > pointerY + 4) {
			dragKeyFlags |= 0x40;
		}
		if (y < pointerY - 4) {
			dragKeyFlags |= 0x20;
		}
	}

	/**
	 * A press in the 24 x 18 px bottom-left corner sends 16384, which matches the 0x6000 tests in
	 * keyPressed. Any other press is recorded for dragging. In phase 2 it sends 32, which matches
	 * 0x124 and launches. Phase 3 sends nothing, and other phases send 256, which matches 0x6100
	 * and confirms.
	 */
	public final void onPress(int x, int y) {
		// bottom-left corner acts as the menu key
		if (x < 24 && y > screenHeight - 18) {
			keyPressed(16384, 0);
			return;
		}
		pointerPressed = true;
		pointerX = x;
		pointerY = y;
		switch (phase) {
			case 2:
				keyPressed(32, 0);
				return;
			case 3:
				return;
			default:
				keyPressed(256, 0);
				return;
		}
	}

	/**
	 * Only the held flag is cleared. dragKeyFlags keeps its value, but stepPhysics applies it only
	 * while pointerPressed is true.
	 */
	public final void onRelease(int x, int y) {
		this.pointerPressed = false;
	}
}
