/*
 * Walks one phone booted with default properties through the menus, customise, high-score tables,
 * sound and exit. Tests share the phone in name order; z runs last because it quits and checks the
 * saved record.
 */
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** One phone with the plain .jad: menus, help, customise, tables, sound and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends Phone {
   @BeforeClass
   public static void start() throws Exception {
      boot();
      toMainMenu();
   }

   static byte[] record() throws Exception {
      // Opens the existing store and reads the newest record, whose id is one below
      // getNextRecordID.
      RecordStore store = RecordStore.openRecordStore("CrabVolley", false);
      byte[] data = store.getRecord(store.getNextRecordID() - 1);
      store.closeRecordStore();
      return data;
   }

   @Test
   public void a_menusOpenWhatTheyNameAndBackReturnsToTheirEntry() throws Exception {
      choose(0);
      assertEquals("Career", MenuScreen.itemLabels[0]);
      choose(2);
      assertEquals("Host", MenuScreen.itemLabels[0]);
      press(SOFT_RIGHT);
      // Each back restores the menu and entry it came from: menu 3 at entry 2, then menu 0 at
      // entry 0.
      assertEquals(3, MenuScreen.menuIndex);
      assertEquals(2, MenuScreen.menuEntry);
      press(SOFT_RIGHT);
      assertEquals(0, MenuScreen.menuIndex);
      assertEquals(0, MenuScreen.menuEntry);

      choose(3);
      assertEquals("Rules", MenuScreen.itemLabels[0]);
      // Help entries open pages 7, 8, 10 and 11; page 10 carries the version text.
      int[] pages = {7, 8, 10, 11};
      for (int entry = 0; entry < 4; entry++) {
         choose(entry);
         waitState(pages[entry]);
         if (pages[entry] == 10) {
            assertTrue(String.join(" ", (String[]) field(MenuScreen.class, "textLines")).contains("Version 1.1.5"));
         }
         go(4, FIRE);
         assertEquals(1, MenuScreen.menuIndex);
      }
      press(SOFT_RIGHT);
      assertEquals(3, MenuScreen.menuEntry);
   }

   @Test
   public void b_customiseCyclesEachSettingFollowedByThePreviewAndBackSaves() throws Exception {
      choose(1);
      waitState(39);
      // Save int 1 packs the four settings as mixed-radix digits 28, 3, 4 and 7, so units run 1,
      // 28, 84, 336; e.g. for code 100, setting 1's digit is 100 / 28 % 3 = 0.
      int[] radix = {28, 3, 4, 7};
      for (int setting = 0, unit = 1; setting < 4; unit *= radix[setting++]) {
         int code = GameUtil.readSaveInt(1);
         pick(setting);
         // One pick must advance only that digit by one, modulo its radix.
         assertEquals((code / unit + 1) % radix[setting], GameUtil.readSaveInt(1) / unit % radix[setting]);
         // Radix minus one more presses bring the digit full circle, restoring the code.
         for (int i = 1; i < radix[setting]; i++) {
            press(FIRE);
         }
         assertEquals(code, GameUtil.readSaveInt(1));
      }
      pick(0);
      Thread.sleep(100);
      assertEquals(1, GameUtil.playerColour);
      go(4, SOFT_RIGHT);
      // Back must save, leaving 1 at byte 4 of the newest record.
      assertEquals(1, record()[4]);
   }

   @Test
   public void c_bothHighScoreTablesOpenAndClose() throws Exception {
      choose(2);
      choose(0);
      go(17);
      go(4, FIRE);
      choose(1);
      go(16);
      go(4, FIRE);
      press(SOFT_RIGHT);
   }

   @Test
   public void d_soundEntryTogglesTheSetting() throws Exception {
      choose(4);
      assertEquals(1, GameUtil.saveData[0]);
      assertEquals("Sound: on", MenuScreen.itemLabels[4]);
      choose(4);
      assertEquals(0, GameUtil.saveData[0]);
   }

   @Test
   public void e_twoPointsDoNotEndAMatchWithoutTheCheat() throws Exception {
      choose(0);
      choose(0);
      assertEquals("Easy", MenuScreen.itemLabels[0]);
      go(45, FIRE);
      go(40, FIRE);
      go(5, FIRE);
      press(FIRE);
      press(FIRE);
      drop(false);
      drop(false);
      Thread.sleep(2500);
      // Without the cheat the match is still at screen 0 after two lost points.
      assertEquals(0, field(HudRenderer.class, "screenState"));
      press(SOFT_RIGHT);
      pick(2);
      pick(1);
      waitState(4);
   }

   @Test
   public void z_exitAsksThenSavesTheRecordThatTheNextStartLoads() throws Exception {
      while (MenuScreen.menuEntry != 5) {
         press(DOWN);
      }
      go(14, FIRE);
      // Changed before confirming, so the saved record must include the change.
      GameUtil.saveData[6] = 2;
      pick(1);
      waitFor(() -> Application.quit);
      Thread.sleep(500);
      byte[] saved = GameUtil.saveData.clone();
      assertArrayEquals(saved, record());
      // Reloading must give back the same bytes that were saved.
      GameUtil.loadSaveData();
      assertArrayEquals(saved, GameUtil.saveData);
   }
}
