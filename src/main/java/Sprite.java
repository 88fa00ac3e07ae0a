import javax.microedition.lcdui.Graphics;

// The game has no art: a frame is drawn as its boxes, blank placeholder rects in the current colour.
public class Sprite
{
   // anim -> frame -> {duration, body l, t, r, b, attack l, t, r, b (optional)}
   public int[][][] frames = new int[32][][];

   // data[0] is the frame table: one frame a line, "anim duration body-box [attack-box]"
   public Sprite(byte[][] data)
   {
      int[][] rows = CGame.parse(data[0]);
      for (int i = 0; i < rows.length && rows[i] != null; i++)
      {
         int[][] old = frames[rows[i][0]];
         int n = (old == null) ? 0 : old.length;
         frames[rows[i][0]] = new int[n + 1][];
         if (old != null)
            System.arraycopy(old, 0, frames[rows[i][0]], 0, n);
         frames[rows[i][0]][n] = new int[rows[i].length - 1];
         System.arraycopy(rows[i], 1, frames[rows[i][0]][n], 0, rows[i].length - 1);
      }
   }

   public void draw(Graphics g, int anim, int frame, int x, int y, boolean flipped)
   {
      int[] f = frames[anim][frame];
      for (int k = 1; k + 3 < f.length; k += 4)
      {
         int l = (flipped == true) ? -f[k + 2] : f[k];
         int r = (flipped == true) ? -f[k] : f[k + 2];
         g.drawRect(x + l, y + f[k + 1], r - l, f[k + 3] - f[k + 1]);
      }
   }
}
