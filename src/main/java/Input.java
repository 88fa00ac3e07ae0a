public class Input
{
   // key masks: UP 1, DOWN 2, LEFT 4, RIGHT 8, FIRE 16384, indexed by the Canvas's game action
   public static final int[] masks = {0, 1, 4, 0, 0, 8, 2, 0, 16384, 0, 0, 0, 0};
   public static int keys = 0;

   public static boolean isKeyDown(int mask)
   {
      return CGame.controlEnabled == true && (keys & mask) != 0;
   }
}
