//screen size and tick rate of the device the game runs on
public final class DeviceInfo
{
    //a small phone-sized screen: the board's 10 by 6 tiles of 20 by 24 px fit with a margin
    private final static int SCREEN_WIDTH = 240;
    private final static int SCREEN_HEIGHT = 320;
    //ticks a second
    private final static int SCALE = 10;
    
    public static int getScreenWidth()
    {
        return SCREEN_WIDTH;
    }
    
    public static int getScreenHeight()
    {
        return SCREEN_HEIGHT;
    }
    
    public static int getScale()
    {
        return SCALE;
    }
}
