final public class NumberUtil
{
    //integer square root, rounded down, of a non-negative number
    public static int sqrt(int value)
    {
        int root = 0;
        int bit = 1 << 30;
        while (bit > value) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (value >= root + bit) {
                value -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }

    //decimal text of a number, with its sign
    public static String toText(int value)
    {
        return String.valueOf(value);
    }
}
