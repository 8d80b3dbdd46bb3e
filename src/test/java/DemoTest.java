/*
 * Boots one phone with demo, upsell and cheat properties and checks the demo menu's store links,
 * its time limit and its game limit. Tests share the phone in name order; b and c start from the
 * demo-over state 41.
 */
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** One phone with the demo and upsell properties: the demo's entries, limits and store links. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DemoTest extends Phone {
   /**
    * Filled by the message listener; waitFor polls its string form for each URL.
    */
   static final Vector<String> requests = new Vector<>();

   @BeforeClass
   public static void start() throws Exception {
      // Headless MicroEmulator reports each platformRequest as a message.
      org.microemu.app.ui.Message.addListener((level, title, text, cause) -> requests.add(title + " " + text));
      // Game limit 1 and time limit 3 are what b and c hit; the cheat lets two points win a match.
      boot("Glu-Demo-Enabled: true", "Glu-Demo-URL: http://localhost/buy", "Glu-Demo-Game-Limit: 1",
         "Glu-Demo-Time-Limit: 3", "Glu-Upsell-Enabled: true", "Glu-Upsell-URL: http://localhost/more", "Glu-Cheat: on");
      toMainMenu();
   }

   @Test
   public void a_buyAndMoreGamesEntriesCallPlatformRequestWithTheirUrls() throws Exception {
      assertEquals("Buy full game", MenuScreen.itemLabels[0]);
      assertEquals("Play demo", MenuScreen.itemLabels[1]);
      assertEquals("More games", MenuScreen.itemLabels[2]);
      choose(0);
      waitState(42);
      pick(1);
      waitFor(() -> requests.toString().contains("http://localhost/buy"));
      pick(0);
      waitState(4);
      choose(2);
      waitState(18);
      pick(1);
      waitFor(() -> requests.toString().contains("http://localhost/more"));
      pick(0);
      waitState(4);
   }

   /** From the demo-over screen, past the buy offer, to the demo's note before a career match. */
   static void toDemoMatch() throws Exception {
      // Passes the buy offer first, then opens the career's first match.
      go(42, FIRE);
      pick(0);
      home();
      choose(1);
      choose(0);
      choose(0);
      go(45);
      go(40, FIRE);
      go(43, FIRE);
   }

   @Test
   public void b_theTimeLimitEndsADemoMatch() throws Exception {
      choose(1);
      choose(1);
      waitState(41);
      toDemoMatch();
      // The note before the match names the 3-second limit from the boot properties.
      assertTrue(String.join(" ", (String[]) field(MenuScreen.class, "textLines")).contains("Time limit: 3 seconds"));
      pick(1);
      waitState(5);
      press(FIRE);
      // After the limit runs out the match returns to 41 and no career progress is kept.
      press(FIRE);
      waitState(41);
      assertEquals(0, GameUtil.saveData[5]);
   }

   @Test
   public void c_theGameLimitLeadsToTheDemoOverScreen() throws Exception {
      toDemoMatch();
      pick(1);
      waitState(5);
      drop(true);
      drop(true);
      Thread.sleep(2500);
      press(FIRE);
      press(FIRE);
      waitState(41);
      // Even a won demo match leaves saveData[5] at 0.
      assertEquals(0, GameUtil.saveData[5]);
   }
}
