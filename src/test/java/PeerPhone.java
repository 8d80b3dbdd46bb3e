import javax.bluetooth.LocalDevice;

/**
 * The other phone of the Bluetooth tests, in its own JVM: hosts a match from the menus, and prints
 * what it shows ("hosting NAME", "playing MODE CODE", "ended X") for the test to read.
 */
public class PeerPhone extends Phone {
   public static void main(String[] args) throws Exception {
      boot();
      toMainMenu();
      // This differs from the 5 the joining test saves, so each side can spot the other's value.
      GameUtil.writeSaveInt(7, 1);
      choose(0);
      choose(2);
      choose(0);
      waitState(31);
      System.out.println("hosting " + LocalDevice.getLocalDevice().getFriendlyName());
      int[][] cars = null;
      while (!(GameUtil.gameState == 5 && (Integer) field(HudRenderer.class, "screenState") == 0)) {
         Thread.sleep(20);
      }
      // Lets the match state settle before it is printed.
      Thread.sleep(500);
      System.out.println("playing " + HudRenderer.gameMode + " " + ((int[]) field(HudRenderer.class, "playerLooks"))[0]);
      while ((Integer) field(HudRenderer.class, "screenState") != 5) {
         // The last car states seen before the end screen are the ones reported.
         cars = (int[][]) field(HudRenderer.class, "carStates");
         Thread.sleep(20);
      }
      System.out.println("ended " + cars[0][0]);
      // Exit code 0 is what the first test waits for.
      System.exit(0);
   }
}
