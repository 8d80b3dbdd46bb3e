/*
 * MIDlet entry point that builds the single full-screen canvas, loads saved data and sets up the
 * first scene in its constructor, then runs the game loop on a thread that the first startApp
 * starts. Each loop pass advances the frame counter, ticks the current scene, applies any pending
 * scene request, repaints, and then waits out the frame budget. The loop and destroyApp share the
 * quit and loopActive flags; whichever of them sees loopActive true clears it and saves the
 * record.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Application extends MIDlet implements Runnable, CommandListener {
   public static Application instance;
   public static GameCanvas canvas;
   public static boolean paused;
   private static boolean started = false;
   public static boolean quit = false;
   private static boolean loopActive;
   public static int targetFps;

   public Application() {
      instance = this;
      quit = false;
      paused = false;
      started = false;
      canvas = new GameCanvas();
      canvas.setFullScreenMode(true);
      // Requesting state 44 here makes the first scene a MenuScreen, since switchScene builds a
      // HudRenderer only for state 5.
      GameUtil.nextState = 44;
      GameUtil.loadSaveData();
      GameCanvas.switchScene();
      HudRenderer.initialize();
   }

   public void startApp() {
      // started keeps a resume after pauseApp from starting a second loop thread.
      if (!started) {
         started = true;
         GameCanvas.shown = true;
         Display.getDisplay(this).setCurrent(canvas);
         new Thread(this).start();
      }

      if (GameCanvas.shown) {
         canvas.showNotify();
      }
   }

   public void pauseApp() {
      if (GameCanvas.shown) {
         canvas.hideNotify();
      }
   }

   public void destroyApp(boolean unconditional) {
      if (MenuScreen.hasBluetooth()) {
         Cleanup.shutdown();
      }

      if (loopActive) {
         try {
            loopActive = false;
            GameUtil.saveRecord();
         } catch (Exception ignored) {
         }
      }

      quit = true;
   }

   public void commandAction(Command c, Displayable d) {
   }

   public void run() {
      loopActive = true;
      targetFps = 120;
      long lastFrameStart = System.currentTimeMillis();

      while (!quit) {
         try {
            GameUtil.frameTimestamp++;
            // In state 5 the scene keeps ticking even while paused or hidden.
            if (!paused && GameCanvas.shown || GameUtil.gameState == 5) {
               GameCanvas.scene.tick();
            }

            // Clearing after the tick means a press is seen by at most one tick.
            GameUtil.pressedKey = 0;
            // A non-negative nextState is a pending scene request; switchScene consumes it and
            // resets it to -1.
            if (GameUtil.nextState >= 0) {
               GameCanvas.switchScene();
            }

            if (!paused && GameCanvas.shown) {
               canvas.repaint();
               canvas.serviceRepaints();
            }
         } catch (Exception ignored) {
         }

         // Yields until 1000 / targetFps ms have passed since the frame began, which is 8 ms at
         // 120 because of integer division; the first test ends the wait if the clock goes
         // backwards.
         if (!quit && targetFps > 0) {
            while (lastFrameStart <= System.currentTimeMillis()
               && lastFrameStart + 1000 / targetFps > System.currentTimeMillis()) {
               Thread.yield();
            }
         }

         lastFrameStart = System.currentTimeMillis();
         Thread.yield();

         try {
            Thread.sleep(10L);
         } catch (Exception ignored) {
         }
      }

      // Reached when quit is set without destroyApp, such as by a request for state 13, so the
      // record is still saved before notifyDestroyed.
      if (loopActive) {
         loopActive = false;
         GameUtil.saveRecord();
      }

      this.notifyDestroyed();
   }
}
