import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{
   private CGame game;

   // called again on each resume: the game and its loop are made once
   public void startApp()
   {
      if (game == null)
      {
         game = new CGame();
         game.start();
      }
      Display.getDisplay(this).setCurrent(game);
   }

   /**
    * Nothing here stops the game thread, so ticks go on while the MIDlet is paused.
    */
   public void pauseApp()
   {}

   public void destroyApp(boolean unconditional)
   {}
}
