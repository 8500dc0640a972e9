import java.util.Random;

//random numbers for dealing tiles
public final class RandomUtil
{
    private final static Random random = new Random();
    
    //random value from min to max, both included
    public static int nextInt(int min, int max)
    {
        return min + random.nextInt(max - min + 1);
    }
}
