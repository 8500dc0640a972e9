import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

//game start: a window whose canvas runs the board once a tick
public final class TileGame extends JPanel
{
    //images after the 22 tiles, in the order the board takes them, then the four edge markers
    private final static String[] IMAGE_NAMES = new String[]{"FRAME", "FRAME_ALT", "SELECTION", "SHADOW", "MISS", "EFFECT0", "EFFECT1", "EFFECT2", "EFFECT3", "EFFECT4", "EDGE_TOP", "EDGE_BOTTOM", "EDGE_LEFT", "EDGE_RIGHT"};
    
    private final TileBoard board;
    private final int[] images;
    //a time limit was given: the timer counts down
    private final boolean timed;
    //screen drawn once a tick
    private final BufferedImage canvas;
    //board action of the key pressed since the last tick
    private int action;
    
    public TileGame(int layout, int seconds)
    {
        images = loadImages();
        board = new TileBoard(images, 0);
        board.startLevel(layout, layout > 0, true);
        board.resetCursor();
        board.startTimer(seconds * DeviceInfo.getScale());
        timed = seconds > 0;
        
        canvas = new BufferedImage(DeviceInfo.getScreenWidth(), DeviceInfo.getScreenHeight(), BufferedImage.TYPE_INT_RGB);
        setPreferredSize(new Dimension(canvas.getWidth(), canvas.getHeight()));
        setFocusable(true);
        addKeyListener(new KeyAdapter()
        {
            public void keyPressed(KeyEvent e)
            {
                press(e.getKeyCode());
            }
        });
    }
    
    //load the 22 tiles, then the frames, the five effect images and the edge markers; handles follow load order
    static int[] loadImages()
    {
        int[] images = new int[22 + IMAGE_NAMES.length];
        
        for (int i = 0; i < 22; i++)
        {
            images[i] = GraphicsUtil.loadImage("TILE" + i + ".PNG");
        }
        
        for (int i = 0; i < IMAGE_NAMES.length; i++)
        {
            images[22 + i] = GraphicsUtil.loadImage(IMAGE_NAMES[i] + ".PNG");
        }
        
        return images;
    }
    
    //map a key to the board action of the next tick; h uses the level's hint at once
    void press(int key)
    {
        switch (key)
        {
            case KeyEvent.VK_UP:
                action = 11;
                break;
            case KeyEvent.VK_DOWN:
                action = 12;
                break;
            case KeyEvent.VK_LEFT:
                action = 13;
                break;
            case KeyEvent.VK_RIGHT:
                action = 14;
                break;
            case KeyEvent.VK_ENTER:
            case KeyEvent.VK_SPACE:
                action = 17;
                break;
            case KeyEvent.VK_2:
            case KeyEvent.VK_4:
            case KeyEvent.VK_5:
            case KeyEvent.VK_6:
            case KeyEvent.VK_8:
                action = key - KeyEvent.VK_0;
                break;
            case KeyEvent.VK_H:
                if (board.getHintCount() > 0)
                {
                    board.useHint();
                    board.shuffleTiles();
                }
                break;
        }
    }
    
    //run the board once with the pressed key, stop it when time is up, and draw the screen
    void tick()
    {
        board.handleAction(action);
        action = 0;
        
        boolean timeUp = timed && board.getElapsed() <= 0;
        if (timeUp)
        {
            board.setStuck();
        }
        
        Graphics g = canvas.getGraphics();
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        GraphicsUtil.setGraphics(g);
        board.drawBoard();
        board.drawEdges(images[32], images[33], images[34], images[35]);
        
        //score, time as mm:ss and hints left, then the end of the level
        int seconds = Math.max(board.getElapsed(), 0) / DeviceInfo.getScale();
        g.setColor(Color.WHITE);
        g.drawString("Score " + board.getScore() + "   " + String.format("%02d:%02d", seconds / 60, seconds % 60) + "   Hints " + board.getHintCount(), 4, 14);
        if (board.tileCount == 0)
        {
            g.drawString("Board cleared", 4, 30);
        }
        else if (board.isLevelComplete())
        {
            g.drawString("No moves left", 4, 30);
        }
        else if (timeUp)
        {
            g.drawString("Time up", 4, 30);
        }
        
        g.dispose();
        repaint();
    }
    
    protected void paintComponent(Graphics g)
    {
        g.drawImage(canvas, 0, 0, null);
    }
    
    //arguments: layout 0 to 3 (default 0), time limit in seconds (default none: the timer counts up)
    public static void main(String[] args)
    {
        int layout = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        int seconds = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        
        SwingUtilities.invokeLater(() ->
        {
            TileGame game = new TileGame(layout, seconds);
            JFrame frame = new JFrame("Tiles");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.add(game);
            frame.pack();
            frame.setResizable(false);
            frame.setVisible(true);
            game.requestFocusInWindow();
            
            new Timer(1000 / DeviceInfo.getScale(), e -> game.tick()).start();
        });
    }
}
