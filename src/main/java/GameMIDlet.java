import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{
   public void startApp()
   {
      CGame game = new CGame();
      Display.getDisplay(this).setCurrent(game);
      game.start();
   }

   public void pauseApp()
   {}

   public void destroyApp(boolean unconditional)
   {}
}
