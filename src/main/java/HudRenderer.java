/*
 * Runs a two-player ball-over-a-net match: integer physics, a computer player on side 0, scoring,
 * a two-device link that trades state packets, and drawing of the scene, HUD and match screens.
 * update starts a match through resetLevel and serve. Each frame, tick reads keys, scores a
 * decided point, merges peer packets, applies gravity, steers the computer player, runs the
 * event-driven simulate step, moves obstacles, places the camera and sends this side's state;
 * render then draws from the same static fields, which every method shares. The world is 10000
 * units wide with the net at x 5000, and positions become pixels as world·screenScale/scaleDenom.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HudRenderer extends GameUtil {
	/**
	 * Points a side needs to end a match outside mode 1; update lowers it to 2 in offline play
	 * when the cheat app property reads "on".
	 */
	private static int roundLimit = 11;
	/**
	 * Height the ball is tuned to reach: a serve (see serve) and a player hit (hitSpeed) both
	 * carry it up to y 4000.
	 */
	private static int trackLength = 4000;
	/**
	 * Ball radius in world units: the side walls stop the ball's centre at margin and
	 * 10000−margin, and it lands at y = margin.
	 */
	private static int margin = 500;
	/**
	 * Full width of a player's collision ellipse; simulate uses half of it, 700, as the horizontal
	 * semi-axis.
	 */
	private static int spriteWidth = 1400;
	private static int spriteHeight = 1400 / 2;
	private static int acceleration;
	/**
	 * Ball and player gravity are both −4·trackLength = −16000. Velocities are in units per second
	 * and times in milliseconds throughout, so a speed changes by gravity·dt/1000.
	 */
	private static int playerGravity = acceleration = -trackLength << 1 << 1;
	/**
	 * Launch speed that lifts a player by spriteHeight: √(2·700·16000) ≈ 4732 units/s.
	 */
	private static int jumpSpeed = (int) isqrtLong((-(long) spriteHeight << 1) * playerGravity);
	private static int runSpeed = 2500;
	// speed needed to lift the ball from the players' height to the track top
	private static int hitSpeed = (int) isqrtLong((-((long) trackLength - spriteHeight) << 1) * acceleration);
	/**
	 * Centre height of a standing player, 700·3/4 = 525; a floor landing in simulate puts players
	 * back at exactly this y.
	 */
	private static int startLine = spriteHeight * 3 / 4;
	private static int floorLevel = 0;
	/**
	 * Net top: 2000 + (525 − 350) = 2175. The net stops anything below this height, and its top
	 * acts as a point the ball bounces off.
	 */
	private static int netHeight = trackLength / 2 + (startLine - spriteHeight / 2);
	private static int screenScale;
	private static int scaleDenom;
	private static int baseY;
	private static int viewHeight;
	/**
	 * Index into carStates of the player on this device: 1, or 0 in mode 3.
	 */
	private static int humanSide = 1;
	private static int posX;
	private static int posY;
	private static int spinPhase;
	private static int velX;
	private static int velY;
	private static int speedFactor;
	private static int cameraX;
	/**
	 * One row per side, {x, y, vx, vy}; side 0 plays the left half.
	 */
	private static int[][] carStates;
	private static int[] scores;
	/**
	 * Look codes per side as decoded by drawPlayer; −1 keeps that player from being drawn.
	 */
	private static int[] playerLooks = new int[2];
	public static int level;
	private static int[] opponentLooks = {237, 37, 479, 514, 1023, 592, 1654};
	/**
	 * Counts every player touch and ground landing; the computer player uses it to vary its hit
	 * angle and aim error.
	 */
	private static int contactCount;
	/**
	 * Touch counter described in simulate; a magnitude above 3 means the current point is decided.
	 */
	private static int sideTouches;
	private static int hitCount;
	/**
	 * Milliseconds left in the pause after a point; 2000 marks a pause that tick has not yet
	 * counted.
	 */
	private static int timer;
	private static int elapsedMs;
	/**
	 * Body states at the end of the substep being tried; each collision found earlier in that
	 * substep rebuilds it at its own time.
	 */
	private static int[][] tempStates;
	/**
	 * Touch found in the current substep: −1 or +1 for a hit by side 0 or 1, −4 or +4 for a ground
	 * landing in side 0's or side 1's half, 0 for none.
	 */
	private static int turnDelta;
	private static int nextSpeedFactor;
	/**
	 * Eye layout table, four bytes per layout: left eye x, right eye x, eye y and eye size.
	 */
	private static byte[] spriteOffsets = getResource(25);
	/**
	 * Sprite records of six bytes each; bytes 2 and 3 are read as width and height, bytes 4 and 5
	 * as the offset drawSprite places the image at.
	 */
	public static byte[] dataTable = getResource(26);
	/**
	 * Stage description: [0] picks the background, then groups of five ints describe decorations
	 * drawn by render.
	 */
	private static int[] stageData;
	/**
	 * Nine parallax particles, three longs each: base x, y and image variant 0..7.
	 */
	private static long[] particleData;
	/**
	 * Frame table of the obstacle in flight, six bytes per frame in the same layout as dataTable.
	 */
	private static byte[] trackData;
	private static int[] obstacleFrames;
	private static int[] obstacleRanges;
	/**
	 * Obstacle in flight: {world x, world y, current image id, direction +1 or −1}; null when
	 * there is none.
	 */
	private static int[] obstacleState;
	/**
	 * Pickup animation: {pixel x, pixel y, frame, image base, direction}; null when there is none.
	 */
	private static int[] pickupState;
	private static byte[] pickupData;
	private static byte[] menuData;
	private static int viewMode;
	private static boolean autoDrive = false;
	private static long lastFrameTime;
	/**
	 * Time the rally has been live; feeds computeScore and the demo time limit.
	 */
	private static long elapsedTimeMs;
	/**
	 * Current screen: 0 is live play, 1 the pause menu, 4 waiting for the peer, 5 the closed link;
	 * other values are message and dialog screens set by setState.
	 */
	private static int screenState;
	/**
	 * Modes above 1 are networked, mode 1 ends when side 0 reaches 6 points, and mode 0 is the
	 * level campaign.
	 */
	public static int gameMode = 0;
	private static int streak;
	private static int comboCount;
	/**
	 * Touch pattern since the serve: +1 per local touch and +2 per opponent touch, so 1 means one
	 * local touch and none from the opponent.
	 */
	private static int zigzag;
	private static String message;
	private static boolean firstRun = true;
	/**
	 * Largest peer-minus-local clock gap seen in packets; sent back to the peer so both sides can
	 * average their estimates.
	 */
	private static long replayStart;
	/**
	 * Forces a packet out on the next tick regardless of the 100 ms pacing.
	 */
	private static boolean needsSave;
	/**
	 * While set, incoming ball state is ignored and this side runs the ball itself. It is set at
	 * the start of a mode-2 match and when a packet puts the ball in this side's half, and cleared
	 * when the ball crosses into the other half.
	 */
	private static boolean ghostMode;
	private static long lastSaveTime;
	/**
	 * When the last packet arrived; 1500 ms of silence raises the lost-link event.
	 */
	private static long lastReplayTime;

	HudRenderer() {
	}

	/**
	 * Loads the class, and with it the tables read from the archive above.
	 */
	public static void initialize() {
	}

	/**
	 * Starts a match: clears menu and particle state, stops music and resets the level. Networked
	 * play then waits on screen 4 for the peer's handshake; the first offline campaign start shows
	 * screen 7 once.
	 */
	public final void update() {
		if (!isNetworked()
				&& Application.instance.getAppProperty("Glu-Cheat") != null
				&& Application.instance.getAppProperty("Glu-Cheat").toLowerCase().compareTo("on") == 0)
			roundLimit = 2;
		MenuScreen.menuIndex = 0;
		MenuScreen.menuEntry = 0;
		particleData = null;
		stopMidi();
		resetLevel();
		message = null;
		if (isNetworked()) {
			// The opponent's look stays unknown until the peer's handshake supplies it.
			playerLooks[1 - humanSide] = -1;
			setState(4);
		} else if (firstRun && level == 0) {
			firstRun = false;
			setState(7);
			cameraX = 0;
		}
	}

	private static void resetLevel() {
		// Campaign level 3 loads resource 13; every other mode loads resource 16.
		stageData = loadShortArray(10 + (gameMode == 0 ? level : 6));
		// The background's width is the court's width in pixels, capped at two screens: a 600 px
		// background on a 240 px screen gives 480.
		screenScale = Math.min(getImageWidth(104 + stageData[0]), 2 * screenWidth);
		scaleDenom = 10000;
		// The ground line sits 10 px above the screen bottom, and world y grows upward from it.
		baseY = screenHeight - 10;
		viewHeight = screenHeight;
		scores = new int[2];
		humanSide = gameMode == 3 ? 0 : 1;
		// Every match starts with the ball over side 1's half.
		serve(1);
		lastFrameTime = System.currentTimeMillis();
		elapsedTimeMs = 0L;
		contactCount = 0;
		if (isNetworked()) {
			needsSave = false;
			ghostMode = gameMode == 2;
			// A very negative start, so the first packet's gap wins the max in receivePackets.
			replayStart = -lastFrameTime;
			autoDrive = isNetworked();
		} else
			playerLooks[0] = opponentLooks[level];
		screenState = 0;
		// The local look comes from saved int 1 and is what the handshake packet sends.
		playerLooks[humanSide] = readSaveInt(1);
		comboCount = 0;
		streak = 0;
		hitCount = 0;
		obstacleState = null;
		pickupState = null;
		updateSoftKeys();
		updateCamera();
	}

	/**
	 * Puts the ball in the air over side idx's half and both players back at their start spots,
	 * ready for a new rally.
	 */
	private static void serve(int idx) {
		message = null;
		zigzag = 0;
		// idx 0 gives x 2500 and idx 1 gives 7500, the middle of that side's half.
		posX = 10000 * (1 + idx * 2) / 4;
		posY = trackLength / 2;
		// v is the fall time in ms from 4000 to 2000: √(2·2000·10⁶/16000) = 500, so velY =
		// 16000·500/1000 = 8000, which lifts the ball from 2000 exactly to trackLength.
		int v = (int) isqrtLong(-2L * (trackLength - posY) * 1000L * 1000L / acceleration);
		velY = -acceleration * v / 1000;
		spinPhase = 0;
		sideTouches = 0;
		velX = 0;
		speedFactor = 0x324;
		carStates = new int[][] { new int[] { 2500, startLine, 0, 0 },
				new int[] { 7500, startLine, 0, 0 } };
		timer = 2000;
		cameraX = 0;
	}

	/**
	 * One frame: input for the current screen, point scoring, peer packets, gravity, the computer
	 * player, simulation, obstacles and camera, then the outgoing packet and the demo time check,
	 * in that order.
	 */
	public final void tick() {
		long now = System.currentTimeMillis();
		int dt = (int) (now - lastFrameTime);
		if (!isNetworked())
			dt = Math.min(0x82, dt);
		lastFrameTime = now;

		if (frameTimestamp > 1) {
			// Kept so that a change in the local player's steering can force a packet below.
			int prevSteer = carStates[humanSide][2];

			// Steering is cleared every frame, so the player runs only while a direction is held.
			carStates[humanSide][2] = 0;
			switch (screenState) {
			case 0: {
				int key;
				if ((key = heldKey) == 0)
					key = pressedKey;
				if (key == 2 || leftHeld)
					carStates[humanSide][2] = -runSpeed;
				if (key == 5 || rightHeld)
					carStates[humanSide][2] = runSpeed;
				// A jump needs the player standing at or below startLine, so none can start in
				// mid-air.
				if ((key == 1 || upHeld) && carStates[humanSide][1] <= startLine) {
					carStates[humanSide][3] = jumpSpeed;
					needsSave = true;
				}
				switch (pressedKey) {
				case -7:
					handleEvent(201);
					break;

				// 35 and 42 are the MIDP key codes for '#' and '*'.
				case 35:
					autoDrive = !autoDrive;
					break;

				case 42:
					viewMode = (viewMode + 1) % 2;
					break;

				default:
					break;
				}
				break;
			}

			case 1:
				switch (MenuScreen.pollSelection()) {
				case 0:
					screenState = 0;
					updateSoftKeys();
					break;

				case 1:
					saveData[0] = (byte) (saveData[0] == 0 ? 1 : 0);
					MenuScreen.itemLabels[1] = getString(saveData[0] != 0 ? 22 : 21);
					stopMidi();
					break;

				case 2:
					setState(2);
					break;

				default:
					break;
				}
				if (pressedKey == -7)
					handleEvent(200);
				break;

			case 6:
				if (pressedKey == 8) {
					elapsedMs = 0;
					setState(11);
				}
				break;

			// Key 8 returns to play; any other key falls through to the default menu handling.
			case 8:
				if (pressedKey == 8) {
					handleEvent(200);
					break;
				}
				// otherwise handled like any other message screen
			default:
				MenuScreen.handleInput();
				break;

			case 10:
				if (pressedKey == 8)
					nextState = 17;
				break;

			case 11:
				if (pressedKey == 8) {
					// On the last level an early press only skips the animation to 4000 ms, past
					// drawLevelSelect's 3000 and 3500 ms steps; the next press moves on.
					if (level == 6 && elapsedMs < 3500)
						elapsedMs = 4000;
					else
						handleEvent(206);
				}
				break;
			}

			if (prevSteer != carStates[humanSide][2])
				needsSave = true;

		}

		elapsedMs += dt;

		updateSoftKeys();

		// Offline play freezes outside screen 0 or while paused; networked play keeps simulating
		// through menus and stops only on the closed-link screen or while a state change is
		// pending.
		if ((screenState != 0 || Application.paused)
				&& !isNetworked() || screenState == 5 || nextState > 0)
			return;
		if (isPointDecided() && timer > 0) {
			// Negative sideTouches means side 0 touched four times or the ball landed in side 0's
			// half, so side 1 takes the point.
			int side = sideTouches < 0 ? 1 : 0;
			// timer still at 2000 marks the first frame of the pause, so offline streaks and the
			// combo message change once per point.
			if (!isNetworked() && timer == 2000)
				if (side == humanSide) {
					streak = Math.max(0, streak) + 1;
					if (streak > 1)
						message = MenuScreen.replaceWithNumber(getString(62), "<>", streak);
					// Exactly one local touch and no opponent touch in the rally counts as a
					// combo.
					if (zigzag == 1) {
						comboCount++;
						message = getString(61);
					}
				} else
					streak = 0;
			int byteIndex2 = sideTouches < 0 ? 1 : 0;
			if (timer == 2000) {
				scores[byteIndex2]++;
				if (isRoundOver()) {
					playMusic(gameMode == 1 || byteIndex2 == humanSide ? 4 : 5);
				} else
					playMusic(byteIndex2 == humanSide ? 2 : 3);
				// At least 1 ms comes off the timer now, so it leaves 2000 and the point is not
				// counted again on the next frame.
				dt = Math.max(dt, 1);
			}
			timer -= dt;
			if (timer <= 0) {
				if (isRoundOver()) {
					// Campaign only: the local side (1) ending level with or ahead of side 0 goes
					// to the level-won screen 6; every other finish goes to the match-over screen
					// 3.
					if (gameMode == 0 && scores[humanSide] >= scores[0])
						setState(6);
					else
						setState(3);
				} else if (!isNetworked() || byteIndex2 != humanSide)
					serve(byteIndex2);
				needsSave = true;
			}
		}

		// Merging peer state may advance bodies part of the way, and returns the time still left
		// for this frame.
		if (isNetworked())
			dt = receivePackets(dt);
		applyGravity(dt, null);

		// computer-controlled player on side 0
		if (!isNetworked()) {
			long elapsed = dt;
			// Once a point is decided, the computer player stops running as soon as it stands.
			if (isPointDecided()) {
				if (carStates[0][1] <= startLine)
					carStates[0][2] = 0;
			} else if (posY > margin) {
				long uy = netHeight;
				// Time in ms for the ball to fall to netHeight: t = (-vy - sqrt(vy² - 2a(y -
				// uy)))·1000/a. A negative discriminant gives 0.
				long t2 = velY * velY - 2 * acceleration * (posY - uy) < 0L ? 0L
						: (-velY - isqrtLong(velY * velY - 2 * acceleration * (posY - uy))) * 1000L
								/ acceleration;
				long outX;
				// Worked: a ball at rest at y 4000 falls to netHeight in
				// −√(2·16000·1825)·1000/−16000 ≈ 477 ms, and outX is where it is then. Above 5000
				// the ball comes down in side 1's half, so the computer stays put.
				if ((outX = posX + velX * t2 / 1000L) > 5000L) {
					if (carStates[0][1] <= startLine)
						carStates[0][2] = 0;
				} else {
					long tWall;
					long predictedY;
					// A landing left of margin means a bounce off the left wall, and 2·margin−5000
					// is the net's x mirrored through that bounce. If the ball is still at least
					// netHeight+margin high there, it goes back over the net without help.
					if (outX < margin
							&& (predictedY = posY
									+ velY * (tWall = ((-5000 + 2 * margin) - posX) * 1000 / velX) / 1000L
									+ acceleration * tWall / 1000L * tWall / 1000L / 2L) >= netHeight + margin) {
						if (carStates[0][1] <= startLine)
							carStates[0][2] = 0;
					} else {
						// Jump lead time, 5/6 of the time to a jump's peak: 4732·1000/16000·5/6 ≈
						// 245 ms.
						long bt = -jumpSpeed * 1000 / playerGravity * 5 / 6;
						// Tries a jumping hit first (lvl 1, from level 2 on), then a standing hit
						// (lvl 0, only while on the floor).
						for (int lvl = 1; lvl >= 0; lvl--) {
							if ((lvl == 1 || carStates[0][1] <= startLine) && (lvl == 0 || level >= 2)) {
								boolean steered = false;
								int vxOffset = 0;
								// Up to eleven tries over ten candidate contact angles;
								// contactCount·7 shifts which angle comes first, so choices vary
								// between rallies.
								for (int rank = 0; rank <= 10 && !steered; rank++) {
									int angle = 0x324 * (Math.abs(rank + contactCount * 7) % 10) / 10;
									vxOffset = level >= 1 ? runSpeed : 0;
									// From level 1 the player may meet the ball running right,
									// standing or running left. The angle must lie within 160 +
									// level·67 of 0x192, so higher levels accept a wider spread of
									// hit directions.
									while (!steered && vxOffset >= (level >= 1 ? -runSpeed : 0)
											&& Math.abs(angle - 0x192) <= 160 + level * 0x324 / 2 / 6) {
										long vx = (hitSpeed * cos(angle) >> 8) + vxOffset;
										long vy = hitSpeed * sin(angle) >> 8;
										// A backward hit below level 3 aims at the net mirrored
										// through the left wall, so the ball must bounce off that
										// wall first.
										int rimX = vx <= 0L && level < 3 ? -5000 + 2 * margin : 5000;
										if (vx != 0L) {
											// Direction of the player ellipse's normal at this
											// contact angle, used to place the contact point on
											// the player's outline.
											int bank = atan2(spriteWidth * cos(angle), spriteHeight * sin(angle));
											// Ball height at contact: the contact point's offset
											// from a standing player's centre, plus, for a jump,
											// the height gained after bt ms, jumpSpeed·t + g·t²/2.
											long uyA = (margin * sin(angle) >> 8) + (spriteHeight / 2 * sin(bank) >> 8)
													+ startLine
													+ lvl * (jumpSpeed * bt / 1000L + playerGravity * bt / 1000L * bt / 1000L / 2L);
											if (velY * velY - 2 * acceleration * (posY - uyA) >= 0L) {
												t2 = (-velY - isqrtLong(velY * velY - 2 * acceleration * (posY - uyA)))
														* 1000L / acceleration;
												long diskX;
												// A predicted x left of margin is reflected about
												// margin, where the ball's centre turns at the left
												// wall.
												if ((diskX = posX + velX * t2 / 1000L) < margin)
													diskX = 2 * margin - diskX;
												// Player x that puts this contact point under the
												// ball.
												outX = diskX - (margin * cos(angle) >> 8) - (spriteWidth / 2 * cos(bank) >> 8);
												// Campaign aim error, scaled by 6·(3 − saveData[6])
												// − level. Worked: saveData[6] = 1, level 2 and
												// contactCount 1 give 1166·10/3/6 = 647 times
												// (8−10)/10, shifting the target by −129.
												if (gameMode == 0)
													outX += (long) (spriteWidth * 10 / 12
															* (6 * (3 - saveData[6]) - level) / 3 / 6
															* ((contactCount << 3) % 21 - 10) / 10);
												// tY is the time to reach rimX after the hit and rY
												// the height there; levels up to 3 skip the
												// clearance checks.
												long tY = (rimX - outX) * 1000L / vx;
												long rY = uyA + vy * tY / 1000L
														+ acceleration * tY / 1000L * tY / 1000L / 2L;
												if (level <= 3 || rY >= netHeight + margin && outX > spriteWidth / 2
														&& outX < 5000 - spriteWidth / 2 && t2 >= 0L) {
													// The hit is kept if the ball is still at or above
													// netHeight one radius short of rimX.
													long tHit = (rimX - margin - outX) * 1000L / vx;
													if (uyA + vy * tHit / 1000L
															+ acceleration * tHit / 1000L * tHit / 1000L / 2L >= netHeight)
														steered = true;
												}
											}
										}
										if (!steered)
											vxOffset -= runSpeed;
									}
								}
								// With no hit found, the player stands a quarter of a body width
								// left of the ball's spot.
								if (!steered)
									outX -= (long) (spriteWidth / 4);
								// Leaves room to run up at vxOffset for up to 500 ms before
								// contact.
								outX -= vxOffset * Math.min(t2 - elapsed, 500L) / 1000L;
								// Distance the player can cover in this frame at full speed.
								int vic = (int) (elapsed * runSpeed / 1000L);
								carStates[0][2] = 0;
								// Jumps once the ball arrives within the jump lead time of this
								// frame.
								if (steered && lvl == 1 && carStates[0][1] <= startLine && t2 <= bt + elapsed)
									carStates[0][3] = jumpSpeed;
								// Runs at full speed toward outX, or, once outX is within this
								// frame's reach, at the exact speed to arrive there.
								if (carStates[0][0] < outX - vic)
									carStates[0][2] = runSpeed;
								else if (carStates[0][0] > outX + vic)
									carStates[0][2] = -runSpeed;
								else if (elapsed != 0L)
									carStates[0][2] = (int) (1000L * (outX - carStates[0][0]) / elapsed);
								// In the last 150 ms before contact the player moves at the chosen
								// hit's run-up speed.
								if (t2 <= 150L)
									carStates[0][2] = vxOffset;
								if (steered)
									break;
							}
						}
					}
				}
			}
		}

		// No body moves while waiting for the peer on screen 4.
		if (screenState != 4) {
			simulate(dt, null);

			long byteIndex = dt;
			if (pickupState != null) {
				// The pickup advances one frame whenever the clock crosses a 142 ms boundary, and
				// ends after its last six-byte frame.
				if ((lastFrameTime - byteIndex) / 142 != lastFrameTime / 142)
					pickupState[2]++;
				if (pickupState[2] * 6 >= pickupData.length)
					pickupState = null;
			}
			// A new obstacle starts only when none is in flight and the clock has crossed a 15 s
			// boundary this frame.
			if (obstacleState == null
					&& !((lastFrameTime - byteIndex) / 15000 == lastFrameTime / 15000)) {
				// Stages 0 and 1 pick one of two obstacle kinds at random. The ranges hold the
				// first normal image, the first hit image and the value the pickup's image base
				// comes from.
				if (stageData[0] <= 1) {
					if (randomInt(2) == 0) {
						obstacleFrames = (new int[] { 20, 21, 22 });
						obstacleRanges = (new int[] {
								0x95, 0x9d, 0xa3
						});
					} else {
						obstacleFrames = (new int[] { 23,
								24 });
						obstacleRanges = (new int[] {
								0xac, 0xb4, 0xbc
						});
					}
				} else {
					obstacleFrames = (new int[] { 17, 18,
							19 });
					obstacleRanges = (new int[] {
							0x82, 0x87, 0x8c
					});
				}
				trackData = getResource(obstacleFrames[0]);
				if (trackData != null && trackData.length != 0) {
					obstacleState = new int[4];
					// Direction is ±1 at random; a rightward obstacle starts at x 0, a leftward
					// one at 10000.
					obstacleState[3] = 1 - 2 * randomInt(2);
					obstacleState[0] = obstacleState[3] > 0 ? 0 : 10000;
					// yAbove is about the screen top in world units, and yBelow sits one ball
					// radius plus the frame's height above the net; y is picked between them.
					int yAbove = (baseY + (trackData[5] & 0xff))
							* scaleDenom / screenScale;
					int yBelow = netHeight
							+ margin
							+ ((trackData[3] & 0xff) + (trackData[5] & 0xff)) * scaleDenom
							/ screenScale;
					obstacleState[1] = yBelow + randomInt(yAbove - yBelow);
					obstacleState[2] = obstacleRanges[0];
				}
			}
			if (obstacleState != null) {
				// Speed is ±1000 units/s with 7 frames a second; after a hit the obstacle flies 6
				// or 3 times faster at 28 frames a second.
				int dx = obstacleState[3] * 10000 / 10;
				int fps = 7;
				if (obstacleState[2] >= obstacleRanges[1]) {
					dx *= stageData[0] <= 1 ? 6 : 3;
					fps = 28;
				}
				obstacleState[0] += dx * byteIndex / 1000L;
				// Frames cycle within the normal or the hit range: from base b, image n becomes b
				// + (n−b+1) mod frame count each time the clock crosses a frame boundary.
				int frameEnd = obstacleState[2] >= obstacleRanges[1] ? obstacleRanges[1]
						: obstacleRanges[0];
				if ((lastFrameTime - byteIndex) / (1000 / fps) != lastFrameTime / (1000 / fps))
					obstacleState[2] = frameEnd + (obstacleState[2]
							- frameEnd + 1)
							% (trackData.length / 6);
				// Only an unhit obstacle can be struck. Its box is the overlap of all its frames,
				// so the hit area does not change with the animation.
				if (obstacleState[2] < obstacleRanges[1]) {
					int minOffX = trackData[4] & 0xff;
					int maxOffX = (trackData[4] & 0xff) + (trackData[2] & 0xff);
					int minOffY = trackData[5] & 0xff;
					int maxOffY = (trackData[5] & 0xff) + (trackData[3] & 0xff);
					for (int i = 6; i < trackData.length; i += 6) {
						minOffX = Math.max(minOffX, trackData[i + 4] & 0xff);
						maxOffX = Math.min(maxOffX,
								(trackData[i + 4] & 0xff) + (trackData[i + 2] & 0xff));
						minOffY = Math.max(minOffY, trackData[i + 5] & 0xff);
						maxOffY = Math.min(maxOffY,
								(trackData[i + 5] & 0xff) + (trackData[i + 3] & 0xff));
					}
					// Ball offset from the box centre in world units; the half-axes below add the
					// ball radius to half the box.
					long relX = obstacleState[0] - (obstacleState[3]
							* (minOffX + maxOffX) * scaleDenom / screenScale / 2) - posX;
					long relY = obstacleState[1]
							- (minOffY + maxOffY) * scaleDenom / screenScale / 2 - posY;
					int halfW = margin
							+ (maxOffX - minOffX) * scaleDenom / screenScale / 2;
					int halfH = margin
							+ (maxOffY - minOffY) * scaleDenom / screenScale / 2;
					// ball inside the ellipse around the obstacle
					if (relX * relX * halfH * halfH + relY * relY * halfW * halfW < (long) halfW
							* halfW * halfH * halfH) {
						// Kinds with a third image set spawn a pickup where the obstacle was hit.
						if (obstacleFrames.length > 2) {
							pickupData = getResource(obstacleFrames[2]);
							pickupState = new int[5];
							pickupState[4] = obstacleState[3];
							pickupState[2] = 1;
							pickupState[3] = obstacleRanges[2] - 1;
							pickupState[0] = obstacleState[0] * screenScale / scaleDenom - obstacleState[3]
									* ((trackData[4] & 0xff) - (pickupData[4] & 0xff));
							pickupState[1] = baseY - obstacleState[1] * screenScale / scaleDenom
									+ (trackData[5] & 0xff) - (pickupData[5] & 0xff);
						}
						hitCount++;
						// Maps the frame into the hit range in proportion. Worked with ranges 149,
						// 157, 163: image 151 becomes 157 + 2·6/8 = 158.
						obstacleState[2] = obstacleRanges[1]
								+ (obstacleState[2] - obstacleRanges[0])
								* (obstacleRanges[2] - obstacleRanges[1])
								/ (obstacleRanges[1] - obstacleRanges[0]);
						trackData = getResource(obstacleFrames[1]);
					}
				}
				// The obstacle is dropped once every frame lies fully past the edge of the
				// background it is heading for.
				int xSc = obstacleState[0] * screenScale / scaleDenom;
				int frames = 0;
				for (; frames < trackData.length / 6; frames++)
					if ((trackData[frames * 6 + 2] & 0xff) + (trackData[frames * 6 + 4] & 0xff) >= (obstacleState[3] < 0 ? -xSc
							: xSc - getImageWidth(104 + stageData[0])))
						break;
				if (frames >= trackData.length / 6)
					obstacleState = null;
			}
		}

		updateCamera();
		// Networked, a packet goes out every 100 ms, or at once when needsSave is set; side 0
		// stays quiet on the waiting screen unless asked.
		if (isNetworked() && screenState != 5 && (lastFrameTime - lastSaveTime >= 100L
				&& (humanSide != 0 || screenState != 4) || needsSave)) {
			lastSaveTime = lastFrameTime;
			needsSave = false;
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				// Handshake record: long −1 followed by this side's look, read back in
				// receivePackets.
				if (screenState == 4) {
					dos.writeLong(-1L);
					dos.writeInt(readSaveInt(1));
				} else {
					// State record, 34 bytes: local clock, replayStart, both scores as bytes, ball
					// x, y, vx, vy and this side's player x, y, vx, vy as shorts.
					dos.writeLong(lastFrameTime);
					dos.writeLong(replayStart);

					int[] aint = { scores[0], scores[1] };

					// While a point this side won is showing, one is taken off its own score; the
					// peer then sees a negative difference for this side and skips this packet's
					// ball fields.
					if (isPointDecided() && (sideTouches < 0 ? 1 : 0) == humanSide)
						aint[humanSide]--;
					dos.writeByte(aint[0]);
					dos.writeByte(aint[1]);
					dos.writeShort(posX);
					dos.writeShort(posY);
					dos.writeShort(velX);
					dos.writeShort(velY);
					for (int i1 = 0; i1 < 4; i1++)
						dos.writeShort(carStates[humanSide][i1]);
				}
				byte[] data = baos.toByteArray();
				Cleanup.send(data);
			} catch (Exception exception) {
				handleEvent(204);
			}
		}

		// Demo builds end play once live rally time passes the property's limit in seconds.
		if (screenState == 0 && isDemoMode()
				&& Application.instance.getAppProperty("Glu-Demo-Time-Limit") != null
				&& elapsedTimeMs >= Integer
						.parseInt(Application.instance.getAppProperty("Glu-Demo-Time-Limit")) * 1000)
			handleEvent(202);
	}

	private static boolean isNetworked() {
		return gameMode > 1;
	}

	/**
	 * Adds gravity·dt/1000 to vertical speeds. skip, when given, marks which of ball, side 0 and
	 * side 1 to update, as receivePackets needs.
	 */
	private void applyGravity(int dt, boolean skip[]) {
		for (int i = 0; i < 2; i++)
			if ((skip == null || skip[i + 1])
					&& (carStates[i][1] > startLine || carStates[i][3] != 0))
				carStates[i][3] = carStates[i][3] + (playerGravity * dt) / 1000;
		// After a decided point, the ball stays at rest once it is on the ground.
		if ((skip == null || skip[0]) && (posY > margin || !isPointDecided()))
			velY = velY + ((acceleration * dt) / 1000);
		if ((skip == null || skip[0]) && isNetworked() && posY <= margin)
			speedFactor = 0;
	}

	/**
	 * Advances ball and players by elapsed ms in substeps: each pass finds the earliest collision
	 * in the remaining time, moves everything to that moment, applies the bounce and repeats.
	 * indices limits which bodies move.
	 */
	private void simulate(int elapsed, boolean indices[]) {
		// Rows are ball, side 0 and side 1, each {x, y, vx, vy, half width, half height}.
		int segments[][] = {
				{
						posX, posY, velX, velY, margin, margin
				},
				{
						carStates[0][0], carStates[0][1], carStates[0][2], carStates[0][3], spriteWidth / 2,
						spriteHeight / 2
				},
				{
						carStates[1][0], carStates[1][1], carStates[1][2], carStates[1][3], spriteWidth / 2,
						spriteHeight / 2
				}
		};
		// Remembered so that a point newly decided in this call can be told apart below.
		boolean decidedBefore = isPointDecided();
		while (elapsed > 0) {
			turnDelta = 0;
			int subDt = elapsed;
			nextSpeedFactor = speedFactor;
			tempStates = copyStates(segments, subDt);
			for (int idx = 0; idx < segments.length; idx++)
				if (indices == null || indices[idx]) {
					// Side walls at 0 and 10000, then both faces of the net up to netHeight.
					subDt = segments[idx][2] != 0 ? collideWall(segments, idx, 10000, 10000, true,
							collideWall(segments, idx, 0, 10000, false, subDt)) : subDt;
					subDt = segments[idx][2] != 0 ? collideWall(segments, idx, 5000, netHeight, false, subDt)
							: subDt;
					subDt = segments[idx][2] != 0 ? collideWall(segments, idx, 5000, netHeight, true, subDt)
							: subDt;
					// The players' floor sits at startLine−350, so a landing puts their centre at
					// 525; the ball lands at y 500.
					int lMid = idx != 0 ? startLine - spriteHeight / 2 : 0;
					// landing on the ground (ball) or on the players' floor
					if (segments[idx][3] != 0) {
						int y = lMid + segments[idx][5];
						int subDt2;
						// The body must cross the landing height from above within this substep.
						if (tempStates[idx][1] < y && segments[idx][1] >= y && (subDt2 = ((y - segments[idx][1])
								* 1000) / segments[idx][3]) >= 0 && subDt2 < subDt) {
							subDt = subDt2;
							tempStates = copyStates(segments, subDt);
							tempStates[idx][1] = y;
							if (idx == 0) {
								// Falling at 3200 units/s or faster bounces with a third of both
								// speeds kept, so vy −8000 becomes +2666. Slower falls stop dead.
								if (tempStates[idx][3] <= acceleration / 5) {
									tempStates[idx][2] /= 3;
									tempStates[idx][3] = -tempStates[idx][3] / 3;
									if (idx == 0)
										nextSpeedFactor = (tempStates[idx][2] << 8)
												/ margin;
								} else {
									tempStates[idx][2] = 0;
									tempStates[idx][3] = 0;
									nextSpeedFactor = 0;
								}
							} else
								tempStates[idx][3] = 0;
							if (idx == 0) {
								// A landing at x 5000 or less counts against side 0.
								turnDelta = (tempStates[idx][0] <= 5000 ? -1
										: 1) << 2;
								if (Math.abs(sideTouches) / turnDelta >= 1)
									turnDelta = 0;
							} else
								turnDelta = 0;
						}
					}
					if (idx == 0) {
						// The net top is a single point, so the collision ellipse is just the
						// ball's own radius around (5000, netHeight).
						subDt = collideBody(segments, idx, new int[] {
								5000, netHeight, 0, 0, 0, 0
						}, subDt, -1);
						if (!isPointDecided())
							for (int rival = 0; rival < 2; rival++)
								if ((indices == null || indices[rival + 1])
										&& (-1 + (rival << 1)) * sideTouches <= 3)
									subDt = collideBody(segments, idx,
											segments[rival + 1], subDt, rival);
					}
				}

			if (!isPointDecided())
				elapsedTimeMs += subDt;
			spinPhase += (subDt * speedFactor) / 1000;
			speedFactor = nextSpeedFactor;
			elapsed -= subDt;
			// In ghost mode a collision inside the frame makes the peer's copy stale, so a packet
			// is sent.
			if (ghostMode && elapsed > 0 && indices == null)
				needsSave = true;
			if (turnDelta != 0)
				contactCount++;
			// For humanSide 1, a side-1 touch (+1) adds 1 and a side-0 touch (−1) adds 2; ground
			// landings (±4) leave zigzag unchanged.
			if (turnDelta == 2 * humanSide - 1)
				zigzag++;
			else if (turnDelta == 1 - 2 * humanSide)
				zigzag += 2;
			// sideTouches counts consecutive touches by one side: -1 per touch by side 0, +1 by side
			// 1. A ground landing adds 4 toward the side whose half it fell in. The other side
			// touching resets the count first.
			if (!isPointDecided()) {
				// Worked: side 0 touched twice (−2), then side 1 touches, so the count resets to 0
				// and becomes +1.
				if (turnDelta * sideTouches < 0) {
					sideTouches = 0;
				}
				sideTouches += turnDelta;
			}
			for (int idx = 0; idx < segments.length; idx++)
				if (indices == null || indices[idx])
					for (int j = 0; j < tempStates[idx].length; j++)
						segments[idx][j] = tempStates[idx][j];

		}
		// In networked play a point newly decided in this side's favour is undone here, down to a
		// single touch. That point comes only from the peer's packet (see receivePackets).
		if (gameMode > 1 && !decidedBefore && isPointDecided() && sideTouches * (1 - 2 * humanSide) > 0)
			sideTouches = 1 - 2 * humanSide;
		if (indices == null || indices[0]) {
			posX = segments[0][0];
			posY = segments[0][1];
			velX = segments[0][2];
			velY = segments[0][3];
		}
		// Ghost mode ends once the ball is in the opponent's half, and the peer is told at once.
		if (ghostMode && ballInHalf(1 - humanSide) && indices == null) {
			ghostMode = false;
			needsSave = true;
		}
		for (int idx = 0; idx < carStates.length; idx++)
			if (indices == null || indices[idx + 1])
				for (int j = 0; j < carStates[idx].length; j++)
					carStates[idx][j] = segments[idx + 1][j];
	}

	/**
	 * Keeps the ball a quarter screen in from the local player's edge. Worked with a 240 px
	 * screen, screenScale 480 and humanSide 1: ball x 2500 is 120 px, so cameraX = 120−60 = 60,
	 * clamped to 0..240.
	 */
	private static void updateCamera() {
		int px = posX * screenScale / scaleDenom;
		int offset = screenWidth / 4;
		if (humanSide == 0)
			cameraX = px + offset - screenWidth;
		else
			cameraX = px - offset;
		cameraX = Math.max(0, cameraX);
		cameraX = Math.min(cameraX, 10000 * screenScale / scaleDenom - screenWidth);
	}

	/**
	 * Finds when body idx crosses a vertical wall at x while no higher than total, coming from the
	 * left when movingRight. On a hit it rebuilds tempStates at that moment and returns its time;
	 * otherwise it returns dt unchanged.
	 */
	private int collideWall(int states[][], int idx, int x, int total, boolean movingRight, int dt) {
		if (states[idx][2] == 0)
			return dt;
		// The centre stops half a body width short of the wall: the ball 500 from a side wall, a
		// player at 5000−700 against the net.
		int edge = x + (movingRight ? -states[idx][4] : states[idx][4]);
		// A crossing must start on the near side of the edge and end past it within this substep.
		if (movingRight
				&& (tempStates[idx][0] <= edge || states[idx][0] > edge)
				|| !movingRight
				&& (tempStates[idx][0] >= edge || states[idx][0] < edge))
			return dt;
		int sub = 0;
		if ((sub = ((edge - states[idx][0]) * 1000) / states[idx][2]) < 0 || sub >= dt)
			return dt;
		states = copyStates(states, sub);
		// A body above total at that moment passes over, which is how the ball clears the net.
		if (states[idx][1] > total)
			return dt;
		states[idx][0] = edge;
		// The ball reverses its horizontal speed; a player just stops.
		states[idx][2] = idx == 0 ? -states[idx][2] : 0;
		if (idx == 0)
			nextSpeedFactor = (movingRight ? 1 : -1) * (states[idx][3] << 8) / margin / 2;
		// An earlier event replaces the substep, so any touch found so far in it no longer
		// happens.
		turnDelta = 0;
		tempStates = states;
		return sub;
	}

	// elliptic collision of the ball with another body; findex < 0 is the net
	private int collideBody(int states[][], int idx, int other[], int dt, int findex) {
		long dx = states[idx][0] - other[0];
		long dy = states[idx][1] - other[1];
		long dvx = states[idx][2] - other[2];
		long dvy = states[idx][3] - other[3];
		// Semi-axes are summed and divided by 50 so the squared products below stay within long
		// range.
		long rx = (states[idx][4] + other[4]) / 50;
		long ry = (states[idx][5] + other[5]) / 50;
		// Discriminant of the relative path meeting the ellipse (x/rx)² + (y/ry)² = 1; a negative
		// value means the paths miss, and zero relative speed gives no impact time.
		long c = ry * ry * dvx * dvx + rx * rx * dvy * dvy
				- (dy * dvx - dx * dvy) / 50 * (dy * dvx - dx * dvy) / 50;
		if (c < 0L || dvx == 0L && dvy == 0L)
			return dt;
		// i = −1 gives the earlier root, the moment of entry, which is tried first.
		for (int i = -1; i < 2; i += 2) {
			c = isqrtLong(c) * 50;
			long subDt = (-ry * ry * dx * dvx - rx * rx * dy * dvy + i * rx * ry * c) * 1000L
					/ (ry * ry * dvx * dvx + rx * rx * dvy * dvy);
			// A ball already inside the net's circle counts as touching it now.
			if (findex < 0 && dx * dx + dy * dy < rx * rx * 50 * 50 && subDt < 0L)
				subDt = 0L;
			if (subDt < 0L || subDt >= dt)
				continue;
			tempStates = copyStates(states, (int) subDt);
			// Contact angle on the ellipse at that moment; qx, qy point outward along its normal.
			int angle = atan2((int) (ry * (dx + dvx * subDt / 1000L)),
					(int) (rx * (dy + dvy * subDt / 1000L)));
			int qx = (int) ry * cos(angle);
			int qy = (int) rx * sin(angle);
			if (findex >= 0) {
				int mag = isqrt(qx * qx + qy * qy);
				// A player hit sends the ball along the normal at speed hitSpeed, plus the
				// player's horizontal speed.
				tempStates[idx][2] = hitSpeed * qx / mag + other[2];
				tempStates[idx][3] = hitSpeed * qy / mag;
				if (tempStates[idx][1] > other[1])
					tempStates[idx][3] = Math.max(tempStates[idx][3], other[3]);
				// A side's fourth touch in a row ends the point, and the ball leaves at a fifth of
				// the speed.
				if (Math.abs((turnDelta = findex > 0 ? 1 : -1) + sideTouches) > 3) {
					tempStates[idx][2] /= 5;
					tempStates[idx][3] /= 5;
				}
				return (int) subDt;
			} else {
				turnDelta = 0;
				boolean adjusted = false;
				int push = 100;
				// push the ball out of the net
				while ((tempStates[idx][0] - other[0]) * (tempStates[idx][0] - other[0]) * ry * ry
						+ rx * rx * (tempStates[idx][1] - other[1])
						* (tempStates[idx][1] - other[1]) < rx * rx * ry * ry * 50 * 50) {
					// The push grows by 1 % of the radius each pass until the ball sits just
					// outside the net top.
					tempStates[idx][0] = other[0]
							+ (int) (push * rx * 50 / 100L * cos(angle) >> 8);
					tempStates[idx][1] = other[1]
							+ (int) (push * ry * 50 / 100L * sin(angle) >> 8);
					push++;
					adjusted = true;
				}
				long dot;
				// Only a ball moving into the net is reflected.
				if ((dot = dvx * qx + dvy * qy) <= 0L) {
					long tx = dvx - dot * qx / (qx * qx + qy * qy);
					long ty = dvy - dot * qy / (qx * qx + qy * qy);
					// The normal part reverses at a tenth of its size while the tangential part
					// keeps 90 %; the tangential speed sets the new spin.
					tempStates[idx][2] = (int) (tx * 90 - dot * qx / (qx * qx + qy * qy) * 10) / 100;
					tempStates[idx][3] = (int) (ty * 90 - dot * qy / (qx * qx + qy * qy) * 10) / 100;
					nextSpeedFactor = (int) ((-ty * qx + tx * qy) / isqrtLong(rx * rx + ry * ry) / margin);
					adjusted = true;
				}
				// A ball with no sideways speed is nudged 1 unit/s toward the half it is in, and
				// its vertical speed raised to at least 1, so it cannot settle on the net.
				if (tempStates[idx][2] == 0) {
					tempStates[idx][2] = tempStates[idx][0] >= 5000 ? 1 : -1;
					adjusted = true;
				}
				if (tempStates[idx][3] < 1) {
					adjusted = true;
					tempStates[idx][3] = 1;
				}
				// A ball neither pushed nor reflected ignores this contact, and the whole substep
				// stands.
				if (!adjusted)
					tempStates = copyStates(states, (int) (subDt = dt));
				return (int) subDt;
			}
		}
		return dt;
	}

	/**
	 * Returns each body moved in a straight line for dt ms. Result rows hold only {x, y, vx, vy},
	 * so callers keep reading half sizes from the original rows.
	 */
	private static int[][] copyStates(int states[][], int dt) {
		int res[][] = new int[states.length][];
		for (int idx = 0; idx < states.length; idx++) {
			res[idx] = new int[4];
			res[idx][0] = states[idx][0] + (states[idx][2] * dt) / 1000;
			// A slow ball within margin of the net whose step rounds to zero still moves one unit,
			// so it cannot hang beside the net.
			if (idx == 0 && states[idx][2] != 0 && dt != 0
					&& (states[idx][2] * dt) / 1000 == 0
					&& Math.abs(states[0][0] - 5000) <= margin)
				res[idx][0] = states[idx][0] + (states[idx][2] > 0 ? 1 : -1);
			res[idx][1] = states[idx][1] + (states[idx][3] * dt) / 1000;
			res[idx][2] = states[idx][2];
			res[idx][3] = states[idx][3];
		}

		return res;
	}

	private static boolean isPointDecided() {
		// More than three touches in a row by one side, or any ground landing (±4), decides the
		// point.
		return Math.abs(sideTouches) > 3;
	}

	private static boolean isRoundOver() {
		if (gameMode == 1)
			return scores[0] >= 6;
		return scores[0] >= roundLimit || scores[1] >= roundLimit;
	}

	private static int computeScore() {
		// Mode 1 worked: 5 points, 90 s and 2 obstacle hits give 5000 − 900 + 200 = 4300.
		if (gameMode == 1)
			return scores[humanSide] * 1000 - (int) (elapsedTimeMs / 100L) + hitCount * 100;
		// Campaign: saved total plus the point margin times 1000·(1 + saveData[6]). Worked with
		// total 0, 11:7, saveData[6] = 1, 120 s and 3 hits: 8000 − 1200 + 300 = 7100.
		return readSaveInt(7) + (scores[humanSide] - scores[0]) * 1000
				* (1 + saveData[6]) - (int) (elapsedTimeMs / 100L) + hitCount * 100;
	}

	/**
	 * Draws back to front: sky and particles, background and decorations, obstacle and pickup,
	 * score HUD, shadows, then per side the ball, player and net image, and last any menu, dialog
	 * or message.
	 */
	public final void render(Graphics g) {
		if (stageData[0] > 1) {
			int top = getImageHeight(109);
			for (int x = 0; x < screenWidth; x += getImageWidth(109))
				drawImage(g, 109, x, 0, 20);

			long now = System.currentTimeMillis();
			boolean sorted = false;
			if (particleData == null) {
				particleData = new long[27];
				for (int i = 0; i < particleData.length; i += 3) {
					particleData[i + 2] = randomInt(8);
					particleData[i + 1] = randomInt(top);
					particleData[i] = randomInt(screenWidth)
							- particleOffset(i, now);
				}

				sorted = true;
			}
			for (int i = 0; i < particleData.length; i += 3) {
				long x;
				// A particle half its width past the right edge is re-seeded just off the left
				// edge with a new variant and height.
				if ((x = particleData[i] + particleOffset(i, now)) >= screenWidth + getImageWidth(110 + (int) particleData[i + 2]) / 2) {
					particleData[i + 2] = randomInt(8);
					particleData[i + 1] = randomInt(top);
					particleData[i] = -getImageWidth(110 + (int) particleData[i + 2]) / 2
							- particleOffset(i, now) - 1L;
					sorted = true;
				} else
					drawImage(g, 110 + (int) particleData[i + 2], (int) x,
							(int) particleData[i + 1], 33);
			}

			// keep particles ordered by their y value
			while (sorted) {
				// Bubble sort by descending y. Drawing follows array order from the next frame on,
				// so particles lower on screen are drawn first.
				sorted = false;
				for (int i = 0; i < particleData.length - 3; i += 3)
					if (particleData[i + 1] < particleData[i + 4]) {
						sorted = true;
						for (int j = 0; j < 3; j++) {
							long tmp = particleData[i + j];
							particleData[i + j] = particleData[i + j + 3];
							particleData[i + j + 3] = tmp;
						}
					}

			}

		}
		drawImage(g, 104 + stageData[0], -cameraX, viewHeight, 36);
		int offsetY = getImageHeight(104 + stageData[0]) - viewHeight;
		// Each group is {x, y, kind, a, b}: a negative kind draws bubbles with period a and sway
		// limit b, any other kind draws image 127+kind animated over a frames, changing every b
		// steps of frameTimestamp.
		for (int i = 1; i < stageData.length; i += 5)
			if (stageData[i + 2] < 0)
				drawBubbles(g, stageData[i] - cameraX, stageData[i + 1] - offsetY,
						stageData[i + 3], stageData[i + 4]);
			else
				drawImage(g, 127 + stageData[i + 2]
						+ frameTimestamp / stageData[i + 4] % stageData[i + 3],
						stageData[i] - cameraX, stageData[i + 1] - offsetY, 33);
		if (obstacleState != null) {
			int i = obstacleState[2] - (obstacleState[2] >= obstacleRanges[1] ? obstacleRanges[1]
					: obstacleRanges[0]);
			int x = obstacleState[0] * screenScale / scaleDenom
					- (obstacleState[3] * (trackData[i * 6 + 4] & 0xff)) - cameraX;
			int y = baseY - (obstacleState[1] * screenScale / scaleDenom)
					+ (trackData[i * 6 + 5] & 0xff);
			// Leftward obstacles are drawn as stored, rightward ones mirrored.
			if (obstacleState[3] < 0)
				drawImage(g, obstacleState[2], x, y, 20);
			else
				drawMirrored(g, getImage(obstacleState[2]), x - (trackData[i * 6 + 2] & 0xff),
						y);
		}
		if (pickupState != null) {
			int i = pickupState[2];
			int x = pickupState[0]
					- (pickupState[4] * (pickupData[i * 6 + 4] & 0xff)) - cameraX;
			int y = pickupState[1] + (pickupData[i * 6 + 5] & 0xff);
			if (pickupState[4] < 0)
				drawImage(g, pickupState[2] + pickupState[3], x, y, 20);
			else
				drawMirrored(g, getImage(pickupState[2] + pickupState[3]),
						x - (pickupData[i * 6 + 2] & 0xff), y);
		}
		if (gameMode != 1) {
			g.setColor(0xffff00);
			// For the first 500 ms after a point the score is drawn in style 3.
			int anchorStyle = timer < 2000 && timer > 1500 ? 3 : 2;
			drawString(g, (new StringBuffer()).append(scores[0]).append(" : ")
					.append(scores[1]).toString(), screenWidth / 2,
					1 + getFontLineHeight(3) / 2, 3, anchorStyle);
		}
		// Offline modes show the running score. Mode 1 also draws 5 − scores[0] icons, the points
		// side 0 can still take before the one that ends the match.
		if (gameMode <= 1) {
			int y = gameMode == 1 ? 3 : getFontLineHeight(3) + 2;
			g.setColor(0xffff00);
			drawString(g, (new StringBuffer()).append("").append(computeScore()).toString(),
					1, y, 20, 2);
			y += getFontLineHeight(3) + 5;
			if (gameMode == 1)
				for (int i = 0; i < 6 - scores[0] - 1; i++)
					drawImage(g, 81, 1 + i
							* (getImageWidth(81) + 1), y, 20);
		}
		int variant = 0;
		if (stageData[0] == 2)
			variant = 1;
		if (stageData[0] > 2)
			variant = 2;
		drawImage(g, variant + 121, posX * screenScale / scaleDenom
				- cameraX, baseY + 6, 3);
		for (int i = 0; i < carStates.length; i++)
			if (playerLooks[i] != -1)
				drawImage(g, variant + 118, carStates[i][0] * screenScale / scaleDenom
						- cameraX, baseY + 6, 3);

		// The ball is drawn in the pass for the half it is in, before that side's player, so it
		// appears behind that player.
		for (int i = 0; i < carStates.length; i++) {
			if (posX / 5000 == i) {
				int carX2 = posX * screenScale / scaleDenom - cameraX;
				int carY2 = baseY - posY * screenScale / scaleDenom;
				// Wraps spin into 0..0x647 and splits it into 48 phases.
				if ((spinPhase %= 0x648) < 0)
					spinPhase += 0x648;
				int phase;
				// Phases 0..11 draw a stored frame; the later quarters reuse the same 12 frames
				// rotated 90°, 180° and 270° (MIDP transforms 5, 3 and 6).
				if ((phase = spinPhase * 48 / 0x648) < 12)
					drawImage(g, (!isNetworked() && level < 3 ? 264 : 312) + phase, carX2, carY2, 3);
				else {
					int mode = 0;
					if (phase >= 36)
						mode = 6;
					else if (phase >= 24)
						mode = 3;
					else if (phase >= 12)
						mode = 5;
					int frame = phase % 12;
					int uid = (!isNetworked() && level < 3 ? 264 : 312) + frame;
					g.drawRegion(getImage(uid), 0, 0, getImageWidth(uid),
							getImageHeight(uid), mode, carX2, carY2, 3);
				}
			}
			if (playerLooks[i] != -1) {
				int spin = -1;
				// After a point offline, or while the ball is low in networked play, faces change:
				// the player on the ball's side gets face 3 or 6 and the other 0 or 1, chosen by
				// the scores against roundLimit−1.
				if (!isNetworked() && isPointDecided() || isNetworked()
						&& posY <= margin * 3 / 2) {
					if (posX / 5000 == i)
						spin = gameMode != 1 && scores[1 - i] < roundLimit - 1
								|| gameMode == 1 && scores[0] >= 5 ? 3 : 6;
					else
						spin = gameMode != 1 && scores[i] >= roundLimit - 1 ? 0 : 1;
				}
				drawPlayer(g,
						carStates[i][0] * screenScale / scaleDenom - cameraX,
						baseY - carStates[i][1] * screenScale / scaleDenom,
						playerLooks[i], posX * screenScale / scaleDenom
						- cameraX, baseY - posY * screenScale / scaleDenom, spin);
			}
			drawImage(g, i + 124, 5000 * screenScale / scaleDenom
					- cameraX, baseY - netHeight * screenScale / scaleDenom
					- 3, 17);
		}

		if (screenState == 1) {
			MenuScreen.drawList(g, null, MenuScreen.itemLabels,
					MenuScreen.selectedItem);
		} else if (screenState == 6)
			drawDialog(g);
		else if (screenState == 10)
			drawHelpDialog(g);
		else if (screenState == 11)
			drawLevelSelect(g);
		else if (screenState != 0)
			MenuScreen.drawTextPage(g);
		else if (message != null) {
			g.setColor(0xffff00);
			drawString(g, message, screenWidth / 2,
					screenHeight / 2, 3, 1);
		}
	}

	/**
	 * Width of sprite record 38; previewHeight adds that record's height and y offset and
	 * subtracts record 26's y offset.
	 */
	public static int previewWidth() {
		return dataTable[230] & 0xff;
	}

	public static int previewHeight() {
		return (dataTable[233] & 0xff) + (dataTable[231] & 0xff) - (dataTable[161] & 0xff);
	}

	/**
	 * Draws a player as layered sprites around the ellipse centre (x, y) from look code idx, with
	 * eyes turned toward the ball at (carX, carY); a colour of 0 or more replaces the face layer.
	 */
	public static void drawPlayer(Graphics g, int x, int y, int idx, int carX,
			int carY, int colour) {
		int frame = 33;
		// When gameState is 5 the body frame varies with x, and a player above the standing line
		// picks among frames 33..37 by its height.
		if (gameState == 5) {
			frame = 38 + (x + cameraX) % (dataTable.length / 6 - 38);
			if (y < baseY - startLine * screenScale / scaleDenom) {
				int overlap = baseY - startLine * screenScale / scaleDenom - y
						+ (dataTable[233] & 0xff) + (dataTable[231] & 0xff);
				for (frame = 37; frame > 33 && overlap < (dataTable[frame * 6 + 5] & 0xff)
						+ (dataTable[frame * 6 + 3] & 0xff); frame--);
			}
		}
		// Top-left of the sprite group, from record 0's offset and half its size.
		int sx = x - (dataTable[4] & 0xff) - (dataTable[2] & 0xff) / 2;
		int sy = y - (dataTable[5] & 0xff) - (dataTable[3] & 0xff) / 2;
		// The look code is a mixed-radix number over layoutOffsets[0..3]: the lowest digit sets
		// playerColour, the next two give the eye layout sel = 4·d1 + d2, and the fourth picks the
		// default face.
		playerColour = idx % layoutOffsets[0];

		drawSprite(g, frame, sx, sy);
		drawSprite(g, 0, sx, sy);
		drawSprite(g, 1, sx, sy);
		int crawlerSel = idx / layoutOffsets[0];
		int bankSel = crawlerSel / layoutOffsets[1];
		int sel = (crawlerSel % layoutOffsets[1] << 2) + bankSel % layoutOffsets[2];
		int bankIdx = bankSel / layoutOffsets[2];
		drawSprite(g, (colour < 0 ? bankIdx % layoutOffsets[3] : colour) + 26, sx, sy);
		drawSprite(g, 2 + (sel << 1), sx, sy);
		// Angle from the middle of the two eyes toward the ball.
		int angle = atan2(carX - (sx + (spriteOffsets[sel << 2]
				+ spriteOffsets[(sel << 2) + 1] + spriteOffsets[(sel << 2) + 3]) / 2),
				carY - (sy + spriteOffsets[(sel << 2) + 2] + spriteOffsets[(sel << 2) + 3] / 2));
		// both eyes look towards the ball
		for (int side = 0; side < 2; side++) {
			byte R = spriteOffsets[(sel << 2) + 3];
			int rx = sx + (spriteOffsets[(sel << 2) + side] & 0xff);
			int ry = sy + spriteOffsets[(sel << 2) + 2];
			int H;
			// Only an eye larger than the pupil image lets the pupil move. scale is 130 for a
			// one-pixel gap, 194 for three, and never above 256.
			if ((H = getImageWidth(188)) < R) {
				int scale = Math.min(256, 2 + ((R - H) << 8) / (R - H + 1));
				rx += (R + (R - H) * cos(angle) / scale - H) / 2;
				ry += (R + (R - H) * sin(angle) / scale - H) / 2;
			}
			drawImage(g, 188, rx, ry, 20);
		}
		drawSprite(g, 2 + (sel << 1) + 1, sx, sy);
	}

	/**
	 * Draws image id+189 at the group origin plus record id's offset.
	 */
	private static void drawSprite(Graphics g, int id, int xang, int yang) {
		drawImage(g, id + 189, xang + (dataTable[id * 6 + 4] & 0xff), yang
				+ (dataTable[id * 6 + 5] & 0xff), 20);
	}

	/**
	 * Draws a column of rising bubbles: one starts every w ms and rises a screen height every 2 s
	 * from y while swaying sideways, and drawing stops at the first bubble above the screen.
	 */
	public static void drawBubbles(Graphics g, int x, int y, int w, int h) {
		long now = gameState == 5 ? lastFrameTime
				: System.currentTimeMillis();
		// Walks back over start times from the latest multiple of w.
		long t = now - now % w;
		for (; ; t -= w) {
			long t2;
			// Starts are staggered by up to 3/7 of w; a bubble not yet started is skipped.
			if ((t2 = now - t - t / w % 7L * w / 7L / 2L) < 0L)
				continue;
			int waveY;
			if ((waveY = (int) (y - t2 * screenHeight / 2000L)) < -6)
				break;
			int waveH = (int) (1L + t % h);
			// The sway is a triangle wave between 0 and waveH px, with waveH = 1 + t mod h and its
			// speed and direction set by t.
			drawImage(g, 126, x - (int) Math.abs(waveH - Math.abs(waveH + t2 /
					(17L + t % 23L) * (t % 2L == 0L ? 1 : -1)) % (waveH * 2)), waveY, 3);
		}

	}

	private static void drawMirrored(Graphics g, Image img, int x, int y) {
		// Transform 2 is TRANS_MIRROR and anchor 20 is TOP|LEFT.
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 2, x, y, 20);
	}

	/**
	 * Drift in pixels since clock zero, faster higher up: 0.5 px/s at the bottom of the sky strip
	 * up to 3.5 px/s at its top. Worked: y 0 on a 100 px strip gives now·350/100000.
	 */
	private static long particleOffset(int idx, long now) {
		int ht = getImageHeight(109);
		return now
				* (50 + 300 * (ht - (int) particleData[idx + 1]) /
				ht) / 1000L / 100L;
	}

	/**
	 * Level-won dialog: header text, the level's image, then the level's text. Each gap is
	 * min(line height, free height/6), with four gaps in the frame. Worked on a 176×208 screen
	 * with 14 px lines, 5 lines and a 40 px image: content 110, gap 14, frame 166 high at y 21.
	 */
	private static void drawDialog(Graphics g) {
		String messageLines[] = MenuScreen.wrapText(getString(60), screenWidth - 12, 1);

		int levelHeaderEnd = messageLines.length;
		messageLines = concatStrings(messageLines, MenuScreen.wrapText(
				getString(53 + level), screenWidth - 12, 1));
		int contentH = getFontLineHeight(1) * messageLines.length + getImageHeight(82 + level);
		int iconY = Math.min(getFontLineHeight(1), (screenHeight - 12 - contentH) / 6);
		int dialogH = contentH + iconY * 4;
		int textWidth = 0;
		for (int i = 0; i < messageLines.length; i++)
			textWidth = Math.max(textWidth, stringWidth(messageLines[i], 1));

		int contentW = Math.max(textWidth, getImageWidth(82 + level));
		int dialogW = contentW
				+ Math.min(screenWidth / 10, (screenWidth - 12 - contentW)
						/ 4);
		int dy = (screenHeight - dialogH) / 2;
		drawFrame(g, (screenWidth - dialogW) / 2, dy, dialogW, dialogH);
		int y = dy + iconY;
		g.setColor(0xffffff);
		for (int i = 0; i < levelHeaderEnd; i++) {
			drawString(g, messageLines[i], screenWidth / 2, y,
					17, 1);
			y += getFontLineHeight(1);
		}
		y += iconY;
		drawImage(g, 82 + level, screenWidth / 2, y, 17);
		y += getImageHeight(82 + level) + iconY;
		for (int i = levelHeaderEnd; i < messageLines.length; i++) {
			drawString(g, messageLines[i], screenWidth / 2, y,
					17, 1);
			y += getFontLineHeight(1);
		}

	}

	/**
	 * Same layout using image 89+saveData[6], with a rank line added when insertHighScore placed
	 * the score (selectedItem 0 or more).
	 */
	private static void drawHelpDialog(Graphics g) {
		int titleIdx = 89 + saveData[6];
		String[] localVar = MenuScreen.wrapText(getString(52), screenWidth - 12, 1);
		int nonSpecialLines = localVar.length;
		if (MenuScreen.selectedItem >= 0) {
			localVar = concatStrings(localVar, MenuScreen.wrapText(
					MenuScreen.replaceWithNumber(getString(97), "<>",
							MenuScreen.selectedItem + 1), screenWidth - 12, 1));
		}
		int contentH = getFontLineHeight(1) * localVar.length + getImageHeight(titleIdx);
		int dialogTitle = Math.min(getFontLineHeight(1), (screenHeight - 12 - contentH) / 6);
		int dialogTotal = contentH + dialogTitle * 4;
		int dialogW = 0;
		for (int i3 = 0; i3 < localVar.length; i3++)
			dialogW = Math.max(dialogW, stringWidth(localVar[i3], 1));

		dialogW = Math.max(dialogW, getImageWidth(titleIdx));
		dialogW += Math.min(screenWidth / 10, (screenWidth - 12 - dialogW)
				/ 4);
		int dialogY = (screenHeight - dialogTotal) / 2;
		drawFrame(g, (screenWidth - dialogW) / 2, dialogY, dialogW, dialogTotal);
		int cursorY = dialogY + dialogTitle;
		g.setColor(0xffffff);
		for (int i = 0; i < nonSpecialLines; i++) {
			drawString(g, localVar[i], screenWidth / 2, cursorY,
					17, 1);
			cursorY += getFontLineHeight(1);
		}
		cursorY += dialogTitle;
		drawImage(g, titleIdx, screenWidth / 2, cursorY, 17);
		cursorY += getImageHeight(titleIdx) + dialogTitle;
		for (int j3 = nonSpecialLines; j3 < localVar.length; j3++) {
			drawString(g, localVar[j3], screenWidth / 2, cursorY,
					17, 1);
			cursorY += getFontLineHeight(1);
		}
	}

	/**
	 * The frame is sized to fit every image at its offset from resource 9, two bytes per image.
	 */
	private static void drawLevelSelect(Graphics g) {
		if (menuData == null)
			menuData = getResource(9);
		int maxW = 0;
		int maxH = 0;
		for (int i = 0; i < menuData.length / 2; i++) {
			maxW = Math.max(getImageWidth(i + 95)
					+ (menuData[i << 1] & 0xff), maxW);
			maxH = Math.max(getImageHeight(i + 95)
					+ (menuData[(i << 1) + 1] & 0xff), maxH);
		}

		int y = (screenHeight - maxH) / 2;
		int x = (screenWidth - maxW) / 2;
		drawFrame(g, x, y, maxW, maxH);
		// On the last level the base image switches to the next one after 3.5 s.
		int env = level == 6 && elapsedMs >= 3500 ? 1 : 0;
		drawImage(g, env + 95, x + (menuData[env << 1] & 0xff), y
				+ (menuData[(env << 1) + 1] & 0xff), 20);
		// Images for passed levels stay lit, while the current one blinks every 500 ms until 3 s:
		// at 700 ms it shows, at 1200 ms it is hidden.
		for (int i = 2; i <= 2 + level; i++)
			if (i < 2 + level || elapsedMs >= 3000 ||
					elapsedMs / 500 % 2 == 1) {
				drawImage(g, i + 95, x + (menuData[i << 1] & 0xff), y
						+ (menuData[(i << 1) + 1] & 0xff), 20);
			}
	}

	/**
	 * Opens the pause menu only during live offline play.
	 */
	public static void pauseGame() {
		if (!isNetworked() && screenState == 0)
			handleEvent(201);
	}

	private static void updateSoftKeys() {
		if (screenState == 0)
			setSoftKeys(-1, 12);
		else if (screenState == 1) {
			setSoftKeys(MenuScreen.selectedItem < 0 ? -1 : 9, 7);
		} else if (screenState == 6 || screenState == 10)
			setSoftKeys(10, -1);
	}

	public static boolean handleEvent(int code) {
		switch (code) {
		default:
			return false;

		case 200:
			screenState = 0;
			updateSoftKeys();
			return true;

		// Restart: offline the level restarts at once; networked play goes back to waiting for the
		// peer.
		case 203:
			if (isNetworked())
				setState(4);
			else {
				resetLevel();
			}
			return true;

		case 201:
			MenuScreen.itemLabels = new String[] { getString(25),
					getString(saveData[0] != 0 ? 22 : 21),
					getString(28)
			};

			MenuScreen.selectedItem = 0;
			MenuScreen.scrollOffset = 0;
			MenuScreen.scrollTarget = 0;

			screenState = 1;
			updateSoftKeys();
			return true;

		// Quit: the end marker is sent and given 100 ms to go out before the link closes, and
		// errors there are ignored.
		case 202:
			if (isNetworked()) {
				try {
					// These 8 bytes read back as the long -2, the end marker in receivePackets.
					Cleanup.send(new byte[] {
							-1, -1, -1, -1, -1, -1, -1, -2
					});
					Thread.sleep(100L);
				} catch (Exception _ex) {
				}
				Cleanup.closeLink();
			}
			nextState = isDemoMode() ? 41 : 4;
			return true;

		// Lost link: ignored while a state change is pending or the closed-link screen is up;
		// after a finished match it shows screen 5, otherwise it leaves through nextState 35.
		case 204:
			if (nextState < 0 && screenState != 5)
				if (screenState == 3 || isRoundOver())
					setState(5);
				else
					nextState = 35;

			return true;

		case 205:
			setState(8);
			return true;

		case 206:
			// Counts completed levels toward the demo limit; the last level resets the count and
			// records a high score.
			saveData[5]++;
			if (level >= 6) {
				saveData[5] = 0;
				MenuScreen.selectedItem = insertHighScore();
				setState(9);
			} else if (saveData[5] > getDemoGameLimit()) {
				saveData[5] = 0;
				nextState = 41;
			} else
				nextState = 40;
			// Written after insertHighScore, which adds this match to the stored total itself.
			writeSaveInt(computeScore(), 7);
			saveRecord();
			return true;

		case 207:
			setState(10);
			return true;
		}
	}

	/**
	 * Shows the screen for state; the event codes handed to MenuScreen are cases of handleEvent.
	 */
	private static void setState(int state) {
		if (state == 2)
			MenuScreen.showMessageById(-1, 72, 16, 201, 15, 202);
		if (state == 4)
			MenuScreen.showMessageById(-1, 91, -1, -1, 11, 202);
		if (state == 7)
			MenuScreen.showMessageById(-1, 94, 10, 205, -1, -1);
		if (state == 9)
			MenuScreen.showMessageById(-1, 76, 10, 207, -1, -1);
		if (state == 8) {
			elapsedMs = 0;
			MenuScreen.showMessageById(-1, 77, 10, 200, -1, -1);
		}
		// Match-over text. In offline modes, and in the campaign only when the local side did not
		// lose, the score is recorded and rank and score are shown; other finishes show a win or
		// loss line with the score.
		if (state == 3 || state == 5) {
			String s1 = (new StringBuffer()).append(getString(26)).append("\n\n").toString();
			if (screenState != 4 && isRoundOver()) {
				if (gameMode <= 1 && (gameMode != 0 || scores[humanSide] >= scores[1 - humanSide])) {
					int score = computeScore();
					int j = insertHighScore();
					if (j >= 0)
						s1 += (new StringBuffer()).append(
								MenuScreen.replaceWithNumber(getString(97),
										"<>", j + 1)).append("\n\n").toString();
					s1 += (new StringBuffer()).append(
							MenuScreen.replaceWithNumber(getString(87), "<>",
									score)).append("\n").toString();
				} else {
					s1 = MenuScreen.replaceAll(
							getString(scores[humanSide] > scores[1 - humanSide] ? 85 : 86),
							"<>", (new StringBuffer()).append("").append(scores[humanSide]).append(":")
							.append(scores[1 - humanSide]).toString())
							+ "\n";
				}
			}
			if (state != 5)
				MenuScreen.showMessage(null, (new StringBuffer()).append(s1)
						.append(getString(88)).toString(), 10, 203, 11, 202);
			else {
				Cleanup.closeLink();
				MenuScreen.showMessage(null, (new StringBuffer()).append(s1)
						.append(getString(89)).toString(), -1, -1, 8, 202);
			}
		}
		screenState = state;
		if (state == 6)
			updateSoftKeys();
	}

	/**
	 * Inserts the score into the mode's five-entry table (saved ints at 4-byte steps from 31, or
	 * from 11 in mode 1) and returns the row, or −1. Ties rank below existing entries. Worked:
	 * 900, 700, 500, 300, 100 with 600 gives row 2 and 900, 700, 600, 500, 300.
	 */
	private static int insertHighScore() {
		int score = computeScore();
		int idx = 5;

		int row = gameMode == 1 ? 11 : 31;
		for (; idx > 0 && score > readSaveInt(row + ((idx - 1) << 2)); idx--);
		if (idx < 5) {
			for (int i2 = 3; i2 >= idx; i2--)
				writeSaveInt(readSaveInt(row + (i2 << 2)),
						row + ((i2 + 1) << 2));
			writeSaveInt(score, row + (idx << 2));
			// Campaign rows also keep the saveData[6] value they were set with, shifted along with
			// the scores.
			if (gameMode == 0) {
				for (int i = 3; i >= idx; i--) {
					saveData[i + 51 + 1] =
							saveData[i + 51];
				}
				saveData[idx + 51] = saveData[6];
			}
			saveRecord();
			return idx;
		} else {
			return -1;
		}
	}

	/**
	 * A band of margin/2 either side of the net counts as neither half: side 0 is x below 4750,
	 * side 1 above 5250.
	 */
	private static boolean ballInHalf(int idx) {
		if (idx == 0) {
			if (posX < 5000 - margin / 2)
				return true;
		} else if (posX > 5000 + margin / 2)
			return true;
		return false;
	}

	// applies the state packets received from the other player
	private int receivePackets(int dt) {
		if (screenState == 5)
			return dt;
		try {
			byte[] data = Cleanup.receive();
			if (data != null && data.length != 0) {
				lastReplayTime = lastFrameTime;
				DataInputStream dis = new DataInputStream(
						new ByteArrayInputStream(data));
				long timestamp = 0L;
				long timeDiff = 0L;

				boolean indices[] = null;
				while (dis.available() > 0) {
					long newTimestamp;
					// Records: −1 is a handshake carrying the peer's look, −2 the peer quitting,
					// anything else a state record stamped with the peer's clock.
					if ((newTimestamp = dis.readLong()) == -1L) {
						// Side 1 restarts on a handshake; side 0 flags a packet in reply.
						if (humanSide == 1)
							resetLevel();
						else
							needsSave = true;
						playerLooks[1 - humanSide] = dis.readInt();
					} else if (newTimestamp == -2L)
						setState(5);
					else {
						timestamp = newTimestamp;
						// replayStart tracks the largest peer-minus-local gap, and timeDiff is the
						// peer's own largest local-minus-peer gap negated. Worked: peer clock 1000
						// ms ahead with 50 ms each way gives 950 and 1050, whose mean 1000 is the
						// clock offset.
						replayStart = Math.max(replayStart,
								timestamp
								- lastFrameTime);

						timeDiff = -dis.readLong();
						// Estimates outside replayStart..replayStart+1000 are replaced by this
						// packet's raw gap.
						if (timeDiff < replayStart
								|| timeDiff > replayStart + 1000L)
							timeDiff = replayStart = timestamp
							- lastFrameTime;
						int[] aint = new int[2];
						for (int i1 = 0; i1 < 2; i1++)
							aint[i1] = dis.readByte() - scores[i1];
						// Both scores at zero while waiting means the peer has started the match.
						if (screenState == 4 &&
								scores[0] + aint[0] == 0
								&& scores[1] + aint[1] == 0)
							resetLevel();
						// Each side only detects the opponent's points itself, so its own points
						// arrive here. sideTouches of magnitude 4 marks the point for humanSide, and
						// timer below 2000 keeps tick from counting it a second time.
						if (aint[humanSide] > 0) {
							sideTouches = 4 * (1 - 2 * humanSide);
							ghostMode = false;
							aint[1 - humanSide] = 0;
							timer = Math.min(timer, 1999);
							scores[humanSide] += aint[humanSide];
							if (isRoundOver())
								playMusic(4);
							else
								playMusic(2);
						}
						indices = new boolean[] {
								false, false, false
						};
						// The ball fields are skipped in ghost mode, or when the peer reports
						// fewer points for its own side than are recorded here (see the sender's
						// adjustment in tick).
						if (ghostMode || aint[1 - humanSide] < 0) {
							dis.read(new byte[8]);
						} else {
							indices[0] = true;
							posX = dis.readShort();
							posY = dis.readShort();
							velX = dis.readShort();
							velY = dis.readShort();
							// A ball now in this side's half is run locally from here on; during
							// the after-point pause this is where the local serve happens.
							if (ballInHalf(humanSide)) {
								ghostMode = true;
								if (timer < 2000)
									serve(humanSide);
							}
							// When the ball is in the opponent's half and heading that way, this
							// side's touch count restarts.
							if (ballInHalf(1 - humanSide)
									&& (1 - 2 * humanSide)
											* sideTouches < 0
									&& (1 - 2 * humanSide)
											* velX > 0)
								sideTouches = 0;
						}
						for (int i = 0; i < 4; i++)
							carStates[1 - humanSide][i] = dis.readShort();
						indices[2 - humanSide] = true;
					}
				}
				// target is the packet's moment on the local clock, no later than now.
				if (timestamp > 0L) {
					long target;
					if ((target = Math.min(timestamp
							- ((timeDiff + replayStart) / 2L),
							lastFrameTime)) < lastFrameTime
							- dt) {
						// A packet older than this frame's start has its bodies advanced to that
						// start, so every body begins the frame at the same time.
						applyGravity((int) (lastFrameTime - dt
								- target), indices);
						simulate((int) (lastFrameTime - dt
								- target), indices);
					}
					// A newer packet instead advances the other bodies up to target, leaving only
					// the time from target to now for the frame's main step.
					if (target > lastFrameTime - dt) {
						for (int n = 0; n < 3; n++)
							indices[n] = !indices[n];

						applyGravity((int) (target - (lastFrameTime - dt)), indices);
						simulate((int) (target - (lastFrameTime - dt)), indices);
						dt = (int) (lastFrameTime - target);
					}
				}
			}
			else if (lastFrameTime > lastReplayTime + 1500L
					&& screenState != 4 && screenState != 3)
				handleEvent(204);
		} catch (Exception exception) {
			handleEvent(204);
		}
		return dt;
	}
}
