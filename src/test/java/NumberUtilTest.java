/*
 * Checks NumberUtil.sqrt against known roots, and against Math.sqrt over every value a squared
 * distance on a 360 by 640 screen can take.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NumberUtilTest
{
    @Test
    public void sqrtRoundsDownAtAndAroundSquares()
    {
        assertEquals(0, NumberUtil.sqrt(0));
        // Each root is checked one below, at and one above its square; 46340 is the largest int
        // whose square, 2147395600, fits, so sqrt(Integer.MAX_VALUE) must be 46340.
        int[] roots = {1, 2, 3, 10, 255, 1000, 46340};
        for (int i = 0; i < roots.length; i++) {
            int square = roots[i] * roots[i];
            assertEquals(roots[i] - 1, NumberUtil.sqrt(square - 1));
            assertEquals(roots[i], NumberUtil.sqrt(square));
            assertEquals(roots[i], NumberUtil.sqrt(square + 1));
        }
        assertEquals(46340, NumberUtil.sqrt(Integer.MAX_VALUE));
    }

    @Test
    public void sqrtIsExactForEverySquaredDistanceOnTheScreen()
    {
        // The upper bound is 129600 + 409600 = 539200, the squared length of the screen's
        // diagonal.
        for (int value = 0; value <= 360 * 360 + 640 * 640; value++) {
            assertEquals((int) Math.sqrt(value), NumberUtil.sqrt(value));
        }
    }
}
