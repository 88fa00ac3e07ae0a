public class PlayerAnims
{
   // the player's anims for each state (player.txt); [19][2] is the crouching hurt anim
   public static final int[][] table = new int[50][];

   static
   {
      table[0] = new int[] {0};
      table[1] = new int[] {1};
      table[2] = new int[] {2};
      table[5] = new int[] {3};
      table[6] = new int[] {4};
      table[10] = new int[] {5};
      table[19] = new int[] {6, 6, 11};
      table[20] = new int[] {7};
      table[24] = new int[] {8};
      table[45] = new int[] {9};
      table[49] = new int[] {10};
   }
}
