import java.util.Random;

public class MathUtil
{
   public static Random rnd = new Random();

   // strict overlap of two {left, top, right, bottom} rects
   public static boolean intersects(int[] a, int[] b)
   {
      return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
   }

   public static int distance(int dx, int dy)
   {
      return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
   }

   // an int in [a, b)
   public static int random(int a, int b)
   {
      return a + rnd.nextInt(b - a);
   }

   // angles: 256 steps a turn, 64 points straight down
   public static int projectX(int len, int angle)
   {
      return (int) (len * Math.cos(angle * Math.PI / 128));
   }

   public static int projectY(int len, int angle)
   {
      return (int) (len * Math.sin(angle * Math.PI / 128));
   }
}
