/*
 * Boots the game with the built jad alone, picks German and answers the sound question, then
 * follows states 1, 0, 2 and 4 to the main menu and checks German labels; then loads each of the
 * seven string tables to check them all.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends Phone {
   @Test
   public void startsThroughLanguageSoundIntroLogoAndTitleInTheChosenLanguage() throws Exception {
      boot();
      waitState(44);
      assertEquals("Deutsch", MenuScreen.itemLabels[2]);
      pick(2);
      waitState(3);
      assertEquals("Ton einschalten?", GameUtil.getString(90));
      // Item 1 is the no-sound answer used by toMainMenu.
      pick(1);
      waitState(1);
      assertEquals(1, GameUtil.saveData[0]);
      waitState(0);
      waitState(2);
      waitState(4);
      assertEquals("Spielen", MenuScreen.itemLabels[0]);

      // every language's table: all ids, in its own words, markers kept
      java.util.Set<String> tables = new java.util.HashSet<>();
      for (int language = 0; language < 7; language++) {
         GameUtil.loadStrings(language);
         StringBuilder table = new StringBuilder();
         for (int id = 0; id < 112; id++) {
            table.append(GameUtil.getString(id)).append('|');
         }
         assertTrue(GameUtil.getString(83).contains("<num>") && GameUtil.getString(97).contains("<>"));
         // Set.add returns false on a repeat, so two identical language tables fail here.
         assertTrue(tables.add(table.toString()));
      }
      // Ids run 0 to 111, so 112 has no string.
      assertEquals(null, GameUtil.getString(112));
   }
}
