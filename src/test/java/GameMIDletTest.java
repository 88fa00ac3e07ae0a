import static org.junit.Assert.*;

import java.lang.reflect.Field;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// The start as MicroEmulator runs it, in a JVM of its own: the game loop never ends, and the
// MIDlet's classes are loaded by the emulator's class loader.
public class GameMIDletTest
{
   @Test
   public void pauseAndResumeKeepTheGame() throws Exception
   {
      Headless.main(new String[] {"GameMIDlet"});
      MIDletAccess access = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
      // CGame is loaded through the MIDlet's own loader. This test's loader would give a separate
      // class with separate statics.
      Field player = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("CGame").getField("player");
      Object before = player.get(null);
      assertNotNull(before);
      access.pauseApp();
      access.startApp();
      // The same player object shows that startApp built no second CGame, whose constructor would
      // reload the level.
      assertSame(before, player.get(null));
   }
}
