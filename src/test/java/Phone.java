import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** Starts the game in MicroEmulator, headless, in this JVM, and works its keys like a player. */
public class Phone {
   static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

   /** Boots the MIDlet with the built .jad plus the given extra "Key: value" lines. */
   static void boot(String... properties) throws Exception {
      File jad = File.createTempFile("game", ".jad");
      jad.deleteOnExit();
      try (FileWriter out = new FileWriter(jad)) {
         out.write(new String(Files.readAllBytes(Paths.get("target/game.jad")), "UTF-8"));
         for (String p : properties) {
            out.write(p + "\n");
         }
      }
      // With the system class loader the game's classes are the ones this test reads, so static
      // fields such as Application.canvas are shared.
      String[] args = {"--appclassloader", "system", "--propertiesjad", jad.getPath(), "Application"};
      Thread phone = new Thread(() -> org.microemu.app.Headless.main(args));
      // A daemon thread, so the emulator cannot keep the JVM alive after the tests end.
      phone.setDaemon(true);
      phone.start();
      waitFor(() -> Application.canvas != null && GameUtil.screenHeight > 0);
   }

   interface Condition {
      boolean holds();
   }

   static void waitFor(Condition c) throws InterruptedException {
      waitFor(c, 15);
   }

   static void waitFor(Condition c, int seconds) throws InterruptedException {
      // Polls every 10 ms, so 15 seconds means up to 1500 checks.
      for (int i = 0; i < seconds * 100; i++) {
         if (c.holds()) {
            return;
         }
         Thread.sleep(10);
      }
      fail("timed out, game state " + GameUtil.gameState);
   }

   /** Waits until the game shows state s with no switch pending and a few frames drawn. */
   static void waitState(int s) throws InterruptedException {
      waitFor(() -> GameUtil.gameState == s && GameUtil.nextState < 0 && GameUtil.frameTimestamp > 2);
   }

   static void press(int key) throws InterruptedException {
      // The key goes down only with no state switch pending and is released only after the game
      // has taken it, so no press is lost.
      waitFor(() -> GameUtil.nextState < 0);
      Application.canvas.keyPressed(key);
      waitFor(() -> GameUtil.pressedKey == 0);
      // The pauses let the game see the key down, then up, before the next press.
      Thread.sleep(40);
      Application.canvas.keyReleased(key);
      Thread.sleep(40);
   }

   static void hold(int key, int ms) throws InterruptedException {
      // Unlike press, this does not wait for the game to take the key.
      Application.canvas.keyPressed(key);
      Thread.sleep(ms);
      Application.canvas.keyReleased(key);
   }

   /** Presses keys in turn and checks the state reached. */
   static void go(int state, int... keys) throws InterruptedException {
      for (int k : keys) {
         press(k);
      }
      waitState(state);
      assertEquals(state, GameUtil.gameState);
   }

   /** From the language list through the sound question (no sound) to the main menu. */
   static void toMainMenu() throws InterruptedException {
      go(3, FIRE);
      go(1, FIRE);
      go(4, FIRE, FIRE, FIRE);
   }

   /** Back up the menu tree to the main menu. */
   static void home() throws InterruptedException {
      waitState(4);
      while (MenuScreen.menuIndex != 0) {
         press(SOFT_RIGHT);
      }
   }

   /** Moves the main menu's cursor to an entry and selects it. */
   static void choose(int entry) throws InterruptedException {
      while (MenuScreen.menuEntry != entry) {
         press(DOWN);
      }
      press(FIRE);
   }

   /** Moves a list's highlight to an item and selects it. */
   static void pick(int item) throws InterruptedException {
      while (MenuScreen.selectedItem != item) {
         press(DOWN);
      }
      press(FIRE);
   }

   static Object field(Class<?> c, String name) throws Exception {
      java.lang.reflect.Field f = c.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(null);
   }

   /** Whether the match shows this screen: 0 play, 1 pause list, 2 quit confirm, 3 and 5 match over. */
   static boolean screenIs(int s) {
      try {
         // Any failure to read the field counts as another screen.
         return (Integer) field(HudRenderer.class, "screenState") == s;
      } catch (Exception e) {
         return false;
      }
   }

   static int[] scores() throws Exception {
      return (int[]) field(HudRenderer.class, "scores");
   }

   /** Drops the ball into one half, between points, as if a rally ended there; waits for the point. */
   static void drop(boolean computerHalf) throws Exception {
      // Both scores are summed, so a point to either side ends the loop; the assert below then
      // demands exactly one.
      int before = scores()[0] + scores()[1];
      String[] names = {"posX", "posY", "velX", "velY"};
      int[] ball = {computerHalf ? 4000 : 6000, 600, 0, -8000};
      for (int tries = 0; tries < 100 && scores()[0] + scores()[1] == before; tries++) {
         // The ball is only set while the play screen shows and the timer reads 2000; otherwise
         // the loop waits, for at most 100 tries of 100 ms, about 10 seconds.
         if ((Integer) field(HudRenderer.class, "timer") == 2000 && screenIs(0)) {
            // the ball stands still while it is set, so that a step running now cannot write it back
            Application.paused = true;
            Thread.sleep(50);
            for (int i = 0; i < 4; i++) {
               java.lang.reflect.Field f = HudRenderer.class.getDeclaredField(names[i]);
               f.setAccessible(true);
               f.setInt(null, ball[i]);
            }
            Application.paused = false;
         }
         Thread.sleep(100);
      }
      assertEquals(before + 1, scores()[0] + scores()[1]);
   }

   /** Draws the current frame into a PNG, for looking at what a player sees. */
   static void shot(String name) throws Exception {
      Image image = Image.createImage(GameUtil.screenWidth, Application.canvas.getHeight());
      Graphics g = image.getGraphics();
      Application.canvas.paint(g);
      int[] rgb = new int[image.getWidth() * image.getHeight()];
      image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
      // Type 2 is TYPE_INT_ARGB, matching the ARGB ints that getRGB fills.
      java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(image.getWidth(), image.getHeight(), 2);
      b.setRGB(0, 0, image.getWidth(), image.getHeight(), rgb, 0, image.getWidth());
      new File("target/shots").mkdirs();
      javax.imageio.ImageIO.write(b, "png", new File("target/shots/" + name + ".png"));
   }
}
