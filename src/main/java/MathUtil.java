/**
 * This class contains several utility methods used to perform calculations.
 */
public class MathUtil
{
    /** Sine table for 0..90 degrees, scaled so that 16384 stands for 1. */
    public static int[] sinTable = {0, 286, 572, 857, 1143, 1428, 1713, 1997, 2280, 2563, 2845, 3126, 3406, 3686, 3964, 4240,
        4516, 4790, 5063, 5334, 5604, 5872, 6138, 6402, 6664, 6924, 7182, 7438, 7692, 7943, 8192, 8438, 8682,
        8923, 9162, 9397, 9630, 9860, 10087, 10311, 10531, 10749, 10963, 11174, 11381, 11585, 11786, 11982,
        12176, 12365, 12551, 12733, 12911, 13085, 13255, 13421, 13583, 13741, 13894, 14044, 14189, 14330,
        14466, 14598, 14726, 14849, 14968, 15082, 15191, 15296, 15396, 15491, 15582, 15668, 15749, 15826,
        15897, 15964, 16026, 16083, 16135, 16182, 16225, 16262, 16294, 16322, 16344, 16362, 16374, 16382, 16384};
    
    /**
     * Returns sine value of given angle.
     * @param angle Angle in degrees.
     */
    public static int sin(int angle)
    {
        // Java's % keeps the sign, so positive angles fall in 0..359. For example, 450 becomes 90.
        angle %= 360;   // wrap to a single turn
        if (angle >= 0 && angle <= 90)
        {
            return sinTable[angle];
        }
        
        if (angle > 90 && angle <= 180)
        {
            // Mirrors the 91..180 range onto the table. For example, 150 reads sinTable[30], which
            // is 8192 (0.5).
            return sinTable[180-angle];
        }
        
        // Angles 181..359 reach this line and come back negative. For example, 181 becomes 179 and
        // returns -286, and 270 becomes 90 and returns -16384.
        angle = 360-angle;  // move to positive angles
        if (angle >= 0 && angle <= 90)
        {
            return -sinTable[angle];
        }
        
        if (angle > 90 && angle <= 180)
        {
            return -sinTable[180-angle];
        }
        // return zero case
        return 0;
    }

    /**
     * Returns cosine of the specified angle.
     * @param angle Angle in degrees.
     */
    public static int cos(int angle)
    {
        angle %= 360;   // wrap to a single turn
        if (angle >= 0 && angle <= 90)
        {
            return sinTable[90 - angle];
        }
        if (angle > 90 && angle <= 180)
        {
            // For example, 120 reads -sinTable[30], which is -8192.
            return -sinTable[angle - 90];
        }
        // cos(360 - a) equals cos(a), so 181..359 reuse the two ranges above. For example, 300
        // becomes 60 and returns 8192, and 200 becomes 160 and returns -15396.
        angle = 360 - angle;    // move to positive angles
        if (angle >= 0 && angle <= 90)
        {
            return sinTable[90 - angle];
        }
        if (angle > 90 && angle <= 180)
        {
            return -sinTable[angle - 90];
        }
        // return zero case
        return 0;
    }

    /**
     * Searches the sine table for the ratio <code>16384 * |leg1| / |leg2|</code>
     * and returns the resulting table index.
     * @param leg1
     * @param leg2
     * @return table index
     */
    public static int angleOf(int leg1, int leg2)
    {
        // get positive values of legs
        if (leg1 < 0)
        {
            leg1 = -leg1;
        }
        if (leg2 < 0)
        {
            leg2 = -leg2;
        }
        // A zero leg2 throws ArithmeticException, and leg1 above 131071 overflows int. For
        // example, legs 1 and 2 give 8192.
        int sin = (16384 * leg1) / leg2;
        // The table has one entry per degree, so an index of 0..90 is also the angle in degrees.
        return GfxUtil.binarySearch(sinTable, 0, sinTable.length, sin);
    }
    
    /** 
     * Returns true if the specified point is within the specified rectangle
     * area, based on it's top-left coordinates and the size of the box.
     * @param px X coordinate of point
     * @param py Y coordinate of point
     * @param boxX X coordinate of box's top left corner
     * @param boxY Y coordinates of box's top left corner
     * @param w box width
     * @param h box height
     * @return <code>true</code >if given point is within the specified box, <code>false</code> otherwise
     */
    public static boolean inRect(int px, int py, int boxX, int boxY, int w, int h)
    {
        // The right and bottom edges are excluded. For example, x 10 with width 5 covers 10..14.
        return (px >= boxX && px < boxX + w) && (py >= boxY && py < boxY + h);
    }

    /**
     * Get approximate distance (with error) between two given points.
     * @param x1 X coordinate of the first point
     * @param y1 Y coordinate of the first point
     * @param x2 X coordinate of the second point
     * @param y2 Y coordinate of the second point
     * @return approximate point distance
     */
    public static int approxDistance(int x1, int y1, int x2, int y2)
    {
        x1 = x1 - x2;
        y1 = y1 - y2;
        if (x1 < 0) x1 = -x1;
        if (y1 < 0) y1 = -y1;
        int b, a;   // a <= b
        if (x1 < y1)
        {
            a = x1;
            b = y1;
        }
        else
        {
            a = y1;
            b = x1;
        }
        // (246 * b + 102 * a) / 256, roughly 0.96 * max + 0.40 * min
        int distance = (b << 8) + (b << 3) - (b << 4) - (b << 1) + (a << 7) - (a << 5) + (a << 3) - (a << 1);
        // For example, points (0,0) and (3,4) give b 4 and a 3, so (984 + 306) >> 8 = 5.
        return distance >> 8;
    }
    
    /**
     * Power of number. Calculates base ^ exponent.
     * @param base
     * @param exponent
     * @return value
     */
    public static int pow(int base, int exponent)
    {
        // An exponent of 0 or less returns 1, and overflow wraps without notice.
        int result = 1;
        for (int k = 0; k < exponent; k++)
        {
            result *= base;
        }
        return result;
    }

    /**
     * Get count of digits in given value
     * @param value
     * @return digit count
     */
    public static int digitCount(int value)
    {
        int count = 0;
        while (value > 0)
        {
            value /= 10;
            count++;
        }
        
        // Zero and negative values count as 1 digit. For example, 1000 gives 4.
        if (count <= 0)
        {
            count = 1;
        }
        return count;
    }
}
