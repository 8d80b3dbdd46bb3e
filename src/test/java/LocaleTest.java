/*
 * Booting with Glu-Locale fr skips the language list and loads French strings by state 3.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LocaleTest extends Phone {
   @Test
   public void theLocalePropertySkipsTheLanguageList() throws Exception {
      boot("Glu-Locale: fr");
      waitState(3);
      assertEquals("Activer le son ?", GameUtil.getString(90));
   }
}
