/*
 * Runs two game instances on one emulated Bluetooth radio: this JVM joins and a PeerPhone process
 * hosts, printing lines the tests read through heard. Tests run in name order on one shared phone,
 * each starting where the last one left the menus.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Two phones over BlueCove's emulated radio: this JVM joins, a PeerPhone JVM hosts. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothTest extends Phone {
   static String[] radio;
   static Vector<String> said = new Vector<>();

   @BeforeClass
   public static void start() throws Exception {
      // Port 0 lets the system pick a free port; closing the socket frees it for the registry.
      int port;
      try (ServerSocket s = new ServerSocket(0)) {
         port = s.getLocalPort();
      }
      // Set here and passed as -D options to the host, so both JVMs use one emulated radio.
      radio = new String[]{"bluecove.stack=emulator", "bluecove.emu.rmiRegistryHost=localhost", "bluecove.emu.rmiRegistryPort=" + port};
      for (String p : radio) {
         System.setProperty(p.split("=")[0], p.split("=")[1]);
      }
      Thread server = new Thread(() -> com.intel.bluetooth.rmi.Server.main(new String[]{"--port", "" + port}));
      server.setDaemon(true);
      server.start();
      boot();
      toMainMenu();
      // Saves 5 as save int 1; the first test expects the host to report that value as the code it
      // received.
      GameUtil.writeSaveInt(5, 1);
   }

   /** Starts the hosting phone; returns it once it waits for a player, with its name in said. */
   static Process host() throws Exception {
      // Cleared so heard cannot match lines printed by an earlier host process.
      said.clear();
      Process p = new ProcessBuilder("java", "-D" + radio[0], "-D" + radio[1], "-D" + radio[2], "-Djava.awt.headless=true",
         "-cp", System.getProperty("java.class.path"), "PeerPhone").redirectErrorStream(true).start();
      Thread reader = new Thread(() -> {
         try (BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line; (line = out.readLine()) != null; ) {
               said.add(line);
            }
         } catch (Exception e) {
         }
      });
      reader.setDaemon(true);
      reader.start();
      waitFor(() -> heard("hosting") != null, 60);
      return p;
   }

   static String heard(String word) {
      // Returns what follows the first line starting with the word and a space, e.g. "playing 2 5"
      // gives "2 5"; null if there is none.
      for (String line : said) {
         if (line.startsWith(word + " ")) {
            return line.substring(word.length() + 1);
         }
      }
      return null;
   }

   /** Main menu, Play, Bluetooth, Join: lists the phones found. */
   static void search() throws Exception {
      home();
      choose(0);
      choose(2);
      choose(1);
      waitState(32);
      // Cleanup sets 6 when the device inquiry completes without error.
      waitFor(() -> Cleanup.taskStatus == 6);
   }

   /** Picks the hosting phone from the list. */
   static void join() throws Exception {
      // Cleanup lists names in the order it stores devices, so this label index is the device
      // index join takes.
      pick(java.util.Arrays.asList(MenuScreen.itemLabels).indexOf(heard("hosting")));
   }

   static void until(Condition done, int key) throws Exception {
      // Presses the key at most ten times, 200 ms apart, stopping once the condition holds.
      for (int i = 0; i < 10 && !done.holds(); i++) {
         press(key);
         Thread.sleep(200);
      }
      assertTrue(done.holds());
   }

   static boolean playing() {
      return GameUtil.gameState == 5 && screenIs(0);
   }

   @Test
   public void a_searchConnectPlayAndQuitEndsTheMatchOnTheOtherPhone() throws Exception {
      Process host = host();
      search();
      join();
      waitState(36);
      waitFor(BluetoothTest::playing);
      assertEquals(3, HudRenderer.gameMode);
      waitFor(() -> heard("playing") != null);
      assertEquals("2 5", heard("playing"));
      // 7 is the value PeerPhone saved as save int 1, so this phone received the host's code.
      assertEquals(7, ((int[]) field(HudRenderer.class, "playerLooks"))[1]);
      assertEquals(0, scores()[0] + scores()[1]);

      hold(LEFT, 400);
      int x = ((int[][]) field(HudRenderer.class, "carStates"))[0][0];
      assertTrue(x < 2500);
      Thread.sleep(300);
      // A networked frame sends packets after reading the keys, so a key can go unseen: press again.
      until(() -> screenIs(1), SOFT_RIGHT);
      pick(2);
      until(() -> screenIs(2), FIRE);
      while (MenuScreen.selectedItem != 1) {
         press(DOWN);
      }
      until(() -> GameUtil.gameState == 4, FIRE);
      assertEquals(0, host.waitFor());
      // The host's last sample of car 0's x must equal this phone's, so the move made here reached
      // the host.
      assertEquals("" + x, heard("ended"));
   }

   @Test
   public void b_aClosedPhoneLeavesConnectionLost() throws Exception {
      Process host = host();
      search();
      join();
      waitFor(BluetoothTest::playing);
      // Killing the host ends the link; Cleanup's reader then marks it broken and receive throws.
      host.destroy();
      waitState(35);
      go(4, FIRE);
   }

   @Test
   public void c_aFailedConnectShowsTheError() throws Exception {
      Process host = host();
      search();
      host.destroy();
      host.waitFor();
      join();
      waitState(33);
      go(4, FIRE);
   }

   @Test
   public void d_cancellingTheHostReturnsToTheMenu() throws Exception {
      home();
      choose(0);
      choose(2);
      choose(0);
      waitState(31);
      go(4, SOFT_RIGHT);
      Thread.sleep(1000);
      assertEquals(4, GameUtil.gameState);
   }
}
