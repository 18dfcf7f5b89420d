/**
 * Holds layout values shared as statics: screen and font sizes, map, talk-panel and scroll
 * positions, and fixed coordinate tables for menus, buttons and rows. Fields without an
 * initializer stay zero until assigned.
 */
public class GameConfig {
   public static int mapLeft;
   public static int mapTop;
   public static int cellWidth;
   public static int talkPanelRestY;
   public static int frameCount;
   public static final int[][] mapMenuPoints = new int[][]{{120, 79}, {62, 122}, {172, 160}, {148, 245}};
   public static int talkPortraitY;
   public static int scrollY;
   public static int padding = 12;
   public static int rowHeight = 24;
   public static int maxHeight = 160;
   public static final int[][] buttonPoints = new int[][]{{182, 102}, {218, 20}, {77, 120}};
   public static final int[] waveOffsets = new int[]{107, 116, 120, 116, 107};
   public static final int[] optionRowOffsets = new int[]{112, 118, 118, 112};
   public static int screenWidth;
   public static int screenHeight;
   public static int fontSize;
   public static int fontHeight;
}
