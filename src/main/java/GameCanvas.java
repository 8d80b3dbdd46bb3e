/*
 * Canvas that paints the current scene and two soft-key images, and turns key events into shared
 * input fields in GameUtil for the scenes to read. switchScene replaces the static scene whenever
 * GameUtil.nextState holds a request, and keyPressed ignores presses while a request is pending.
 * The visibility callbacks set Application.paused, which the loop checks before it ticks and
 * repaints. Hiding also stops MIDI, clears held keys and pauses a game running in state 5.
 */
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends BaseCanvas {
   public static GameUtil scene;
   public static boolean shown;

   /**
    * A requested state of 13 ends the application instead of building a scene; any other value
    * becomes the game state and a fresh scene.
    */
   public static void switchScene() {
      clearInputState();
      GameUtil.frameTimestamp = 0;
      if (GameUtil.nextState == 13) {
         GameUtil.stopMidi();
         Application.quit = true;
      } else {
         // A null scene means this is the first switch, the one from the constructor, so there is
         // no old scene's image usage to clear.
         if (scene != null) {
            GameUtil.clearImageUsage();
         }

         GameUtil.gameState = GameUtil.nextState;
         GameUtil.nextState = -1;
         if (GameUtil.gameState == 5) {
            scene = new HudRenderer();
         } else {
            scene = new MenuScreen();
         }

         // update runs once on the new scene, before the loop ticks it.
         scene.update();
      }
   }

   @Override
   public final void paint(Graphics g) {
      try {
         // Screen size is read lazily after the first frames, when getHeight is reliable; softKeyY
         // becomes the soft-key baseline, one pixel above image 74's height from the bottom.
         if (GameUtil.screenHeight == 0) {
            if (GameUtil.frameTimestamp <= 1) {
               return;
            }

            GameUtil.screenWidth = getWidth();
            GameUtil.softKeyY = (GameUtil.screenHeight = getHeight()) - GameUtil.getImageHeight(74) - 1;
         }

         // The scene is clipped to the cached height, while the soft keys below use the live
         // getHeight.
         g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
         g.setColor(0);
         if (scene != null) {
            scene.render(g);
         }

         g.setClip(0, 0, GameUtil.screenWidth, getHeight());
         g.setColor(0xffffff);
         // A negative entry hides that soft key, and 12 selects image 76 on either side; otherwise
         // the left key uses 74 and the right key 75.
         if (GameUtil.softKeys != null && GameUtil.softKeys[0] >= 0) {
            drawSoftKey(g, GameUtil.softKeys[0] == 12 ? 76 : 74, 0);
         }

         if (GameUtil.softKeys != null && GameUtil.softKeys[1] >= 0) {
            drawSoftKey(g, GameUtil.softKeys[1] == 12 ? 76 : 75, GameUtil.screenWidth);
         }
      } catch (Exception ignored) {
      }
   }

   /**
    * Centres the image on anchorX, then keeps it one pixel from each edge; for example, a 20-pixel
    * image anchored at the right edge of a 240-pixel screen gives x = 230, which is clamped to
    * 219, and a left anchor of 0 gives max(1, -10) = 1.
    */
   private static void drawSoftKey(Graphics g, int imageId, int anchorX) {
      int width = GameUtil.getImageWidth(imageId);
      int x = Math.max(1, anchorX - width / 2);
      GameUtil.drawImage(g, imageId, Math.min(GameUtil.screenWidth - width - 1, x), GameUtil.softKeyY, 20);
   }

   @Override
   public final void keyPressed(int keyCode) {
      // Presses are dropped while a scene switch is pending, because switchScene clears held input
      // anyway.
      if (GameUtil.nextState < 0) {
         int action = this.translateKey(keyCode);
         GameUtil.heldKey = action;
         GameUtil.pressedKey = action;
         if (action == 1) {
            GameUtil.upHeld = true;
         }

         if (action == 2) {
            GameUtil.leftHeld = true;
         }

         if (action == 5) {
            GameUtil.rightHeld = true;
         }
      }
   }

   /**
    * Starts from getGameAction, which falls back to 0 if it throws. Digits, '#' and '*' then
    * replace that with their own code, and '2', '8', '4' and '6' map to 1, 6, 2 and 5. '5' and -6
    * map to 8, and -7 stays -7. For example, '7' (55) stays 55, while '4' (52) becomes 2.
    */
   private int translateKey(int keyCode) {
      int action = 0;

      try {
         action = this.getGameAction(keyCode);
      } catch (Exception ignored) {
      }

      if (keyCode >= 48 && keyCode <= 57 || keyCode == '#' || keyCode == '*') {
         action = keyCode;
      }

      if (keyCode == '2') {
         action = 1;
      }

      if (keyCode == '8') {
         action = 6;
      }

      if (keyCode == '4') {
         action = 2;
      }

      if (keyCode == '6') {
         action = 5;
      }

      if (keyCode == '5' || keyCode == -6) {
         action = 8;
      }

      if (keyCode == -7) {
         action = -7;
      }

      int[] actions = new int[]{8, 2, 5, 1, 6};
      int[][] keySets = new int[][]{
         KeyMap.fireKeys, KeyMap.leftKeys, KeyMap.rightKeys, KeyMap.upKeys, KeyMap.downKeys
      };

      // A key listed in a set maps to that set's action; otherwise that action is dropped
      for(int set = 0; set < keySets.length; set++) {
         if (keySets[set] != null) {
            int index;
            for(index = 0; index < keySets[set].length && keyCode != keySets[set][index]; index++) {
            }

            if (index < keySets[set].length) {
               action = actions[set];
            } else if (action == actions[set]) {
               action = 0;
            }
         }
      }

      // A raw keyCode of 8 would look like the fire action value, so it becomes 0.
      if (action == 0 && keyCode == 8) {
         return 0;
      } else if (action != 0) {
         return action;
      }

      return keyCode;
   }

   @Override
   public final void keyReleased(int keyCode) {
      if (keyCode == 54564564) {
         this.keyPressed(keyCode);
      }

      int action;
      if ((action = this.translateKey(keyCode)) == 1) {
         GameUtil.upHeld = false;
      }

      if (action == 2) {
         GameUtil.leftHeld = false;
      }

      if (action == 5) {
         GameUtil.rightHeld = false;
      }

      // Release always clears heldKey, whatever key it was.
      GameUtil.heldKey = 0;
   }

   /**
    * pressedKey is not cleared here; the loop resets it every pass.
    */
   private static void clearInputState() {
      GameUtil.upHeld = false;
      GameUtil.leftHeld = false;
      GameUtil.rightHeld = false;
      GameUtil.heldKey = 0;
   }

   @Override
   public final void showNotify() {
      Application.paused = false;
   }

   @Override
   public final void hideNotify() {
      Application.paused = true;
      GameUtil.stopMidi();
      clearInputState();
      if (GameUtil.gameState == 5) {
         HudRenderer.pauseGame();
      }
   }

   @Override
   public final void pointerPressed(int x, int y) {
   }

   @Override
   public final void pointerDragged(int x, int y) {
   }

   @Override
   public final void pointerReleased(int x, int y) {
   }

   @Override
   public final void sizeChanged(int w, int h) {
   }
}
