/*
 * Plays one phone booted with the cheat property through career, arcade and the pause list. Tests
 * run in name order on the shared phone, each from where the last ended; c and d reuse the career
 * a saved.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** One phone with Glu-Cheat on, so that two points win: career, arcade and the pause list. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest extends Phone {
   @BeforeClass
   public static void start() throws Exception {
      boot("Glu-Cheat: on");
      toMainMenu();
   }

   static int screen() throws Exception {
      return (Integer) field(HudRenderer.class, "screenState");
   }

   @Test
   public void a_newCareerAsksDifficultyShowsIntroAndMapAndAWinMovesOn() throws Exception {
      choose(0);
      choose(0);
      assertEquals("Normal", MenuScreen.itemLabels[1]);
      choose(1);
      go(45);
      go(40, FIRE);
      assertEquals(0, MenuScreen.selectedItem);
      go(5, FIRE);
      press(FIRE);
      press(FIRE);
      // Two points for the player win here only because of the cheat; MenuTest shows two do not
      // end a match without it.
      drop(true);
      drop(true);
      waitFor(() -> screenIs(6));
      press(FIRE);
      press(FIRE);
      waitState(40);
      // After one win saveData[5] is 1, and saveData[6] holds the difficulty entry picked, 1 here
      // and 2 in test d.
      assertEquals(1, GameUtil.saveData[5]);
      assertEquals(1, GameUtil.saveData[6]);
      assertEquals(1, MenuScreen.selectedItem);
   }

   @Test
   public void b_aLostMatchOffersReplayOrQuit() throws Exception {
      go(5, FIRE);
      drop(false);
      drop(false);
      waitFor(() -> screenIs(3));
      // Replay restarts the match at screen 0 with the player's score back to 0.
      press(FIRE);
      assertEquals(0, screen());
      assertEquals(0, scores()[0]);
      drop(false);
      drop(false);
      waitFor(() -> screenIs(3));
      go(4, SOFT_RIGHT);
   }

   @Test
   public void c_continueResumesAtTheSavedPlace() throws Exception {
      home();
      choose(0);
      choose(0);
      // A saved career turns the first entry into Continue, and the map selection is still 1 after
      // the loss.
      assertEquals("Continue", MenuScreen.itemLabels[0]);
      go(40, FIRE);
      assertEquals(1, MenuScreen.selectedItem);
   }

   @Test
   public void d_newGameConfirmsAndAfterTheSeventhOpponentTheCareerTable() throws Exception {
      press(SOFT_RIGHT);
      home();
      choose(0);
      choose(0);
      choose(1);
      waitState(15);
      // Confirms starting over; the new career then resets saveData[5] to 0.
      pick(1);
      waitState(4);
      choose(2);
      go(45);
      go(40, FIRE);
      assertEquals(0, GameUtil.saveData[5]);
      assertEquals(2, GameUtil.saveData[6]);

      // a career saved before the last opponent, with 5000 points so far
      GameUtil.saveData[5] = 6;
      // writeSaveInt takes the value first, then the slot: 5000 goes to save int 7.
      GameUtil.writeSaveInt(5000, 7);
      press(SOFT_RIGHT);
      home();
      choose(0);
      choose(0);
      choose(0);
      go(40);
      assertEquals(6, MenuScreen.selectedItem);
      go(5, FIRE);
      drop(true);
      drop(true);
      waitFor(() -> screenIs(6));
      press(FIRE);
      press(FIRE);
      press(FIRE);
      waitFor(() -> screenIs(9));
      press(FIRE);
      go(17, FIRE);
      int total = GameUtil.readSaveInt(7);
      // The last match must add between 1 and 6000 points, and save int 31 must match the total.
      assertTrue(total > 5000 && total <= 11000);
      assertEquals(total, GameUtil.readSaveInt(31));
      assertEquals(2, GameUtil.saveData[51]);
      assertEquals(0, GameUtil.saveData[5]);
      go(4, FIRE);
   }

   @Test
   public void e_arcadeEndsWhenTheComputerReachesSixAndEntersTheScore() throws Exception {
      home();
      choose(0);
      choose(1);
      go(5);
      assertEquals(1, HudRenderer.gameMode);
      drop(true);
      // One player point then six for the computer: the player never reaches two, so the
      // computer's sixth point ends it.
      for (int point = 0; point < 6; point++) {
         drop(false);
      }
      waitFor(() -> screenIs(3));
      int score = GameUtil.readSaveInt(11);
      assertTrue(score > 0 && score <= 1000);
      go(4, SOFT_RIGHT);
      home();
      choose(2);
      choose(1);
      go(16);
      go(4, FIRE);
   }

   @Test
   public void f_pauseListAndHidingThePhonePauseAMatch() throws Exception {
      home();
      choose(0);
      choose(1);
      go(5);
      press(SOFT_RIGHT);
      assertEquals(1, screen());
      assertEquals("Continue", MenuScreen.itemLabels[0]);
      int sound = GameUtil.saveData[0];
      pick(1);
      // Entry 1 of the pause list flips saveData[0], the sound setting.
      assertEquals(1 - sound, GameUtil.saveData[0]);
      pick(0);
      assertEquals(0, screen());

      // pauseApp opens the pause list and startApp leaves it open until the soft key resumes.
      Application.instance.pauseApp();
      assertEquals(1, screen());
      Application.instance.startApp();
      press(SOFT_RIGHT);
      assertEquals(0, screen());

      press(SOFT_RIGHT);
      pick(2);
      assertEquals(2, screen());
      pick(0);
      assertEquals(1, screen());
      pick(2);
      pick(1);
      waitState(4);
   }
}
