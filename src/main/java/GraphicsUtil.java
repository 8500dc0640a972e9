import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import javax.imageio.ImageIO;

//images as int handles, numbered in load order, drawn on the graphics set for the frame
public final class GraphicsUtil
{
    private final static ArrayList<BufferedImage> images = new ArrayList<BufferedImage>();
    private static Graphics target;
    
    //load a png resource and return its handle, one more than the last one loaded
    public static int loadImage(String name)
    {
        try
        {
            images.add(ImageIO.read(GraphicsUtil.class.getResource("/" + name)));
        }
        catch (IOException e)
        {
            throw new IllegalStateException(name, e);
        }
        
        return images.size() - 1;
    }
    
    //set the graphics that drawImage paints on
    public static void setGraphics(Graphics g)
    {
        target = g;
    }
    
    public static int imageWidth(int image)
    {
        return images.get(image).getWidth();
    }
    
    public static int imageHeight(int image)
    {
        return images.get(image).getHeight();
    }
    
    //draw an image with its top-left corner at x, y
    public static void drawImage(int image, int x, int y)
    {
        target.drawImage(images.get(image), x, y, null);
    }
}
