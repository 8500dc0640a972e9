/*
 * checks TileBoard on levels built as the game builds them, drawing into a fresh screen image that
 * is set as GraphicsUtil's target before each test, so pixel checks compare the screen with the
 * png resources read directly. helpers read and write the board's private fields by reflection;
 * cells are indexed [layer][x][y] and hold type + 1, with 0 for empty. each press is one
 * handleAction call, so one tick: 11 to 14 are the arrows, 17 is select, 2, 4, 5, 6 and 8 are the
 * digit keys, and 0 only lets time pass
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import javax.imageio.ImageIO;
import org.junit.Before;
import org.junit.Test;

//the board's jobs, on boards built as the game builds them: TileGame's images, the real resources and helpers
public class TileBoardTest
{
    /**
     * loaded once for the class and reused by every board; in TileGame's order, 0 to 21 are the
     * tiles, 22 is FRAME and 32 to 35 are the edge markers
     */
    private final static int[] images = TileGame.loadImages();
    //free tiles of layout 0 by row, then column, as {x, layer, y}
    private final static int[][] FREE_TILES = new int[][]{{10, 1, 1}, {8, 1, 3}, {10, 2, 3}, {12, 1, 3}, {2, 0, 5}, {4, 1, 5}, {6, 2, 5}, {8, 3, 5}, {10, 4, 5}, {12, 3, 5}, {14, 2, 5}, {16, 1, 5}, {18, 0, 5}, {8, 1, 7}, {10, 2, 7}, {12, 1, 7}, {10, 1, 9}};
    
    /**
     * sized like the device screen, so tile positions match the game's
     */
    private BufferedImage screen;
    private TileBoard board;
    
    @Before
    public void setUp()
    {
        screen = new BufferedImage(DeviceInfo.getScreenWidth(), DeviceInfo.getScreenHeight(), BufferedImage.TYPE_INT_ARGB);
        // the drawing target is static, so each test points it at its own new screen
        GraphicsUtil.setGraphics(screen.getGraphics());
        board = level(0);
    }
    
    //a level dealt in list order, cursor placed, timer counting up
    private static TileBoard level(int layout)
    {
        // offset 0: the board's images start at the first handle
        TileBoard b = new TileBoard(images, 0);
        // false deals in list order, so tests can predict each cell's type
        b.startLevel(layout, layout > 0, false);
        b.resetCursor();
        // counts up from 0, one per handleAction
        b.startTimer(0);
        return b;
    }
    
    @Test
    public void newBoardTakesImagesFromTheIndex() throws Exception
    {
        int[] shifted = new int[images.length + 3];
        System.arraycopy(images, 0, shifted, 3, images.length);
        // the same handles moved 3 places on; only the index 3 lets the board find them
        board = new TileBoard(shifted, 3);
        board.startLevel(0, false, false);
        board.resetCursor();
        board.drawBoard();
        
        //20 by 24 px tiles centre the board at 20, 88; the top tile (10, 4, 5) lies 8 px up and left
        assertEquals(colour("TILE" + (cell(10, 4, 5) - 1), 0, 0), screen.getRGB(112, 140));
        // tile corner x = 20 + 10 * 10 - 4 * 2 = 112 and y = 88 + 5 * 12 - 4 * 2 = 140, where 20 =
        // (240 - 10 * 20) / 2 and 88 = (320 - 6 * 24) / 2; 112 + 19 and 140 + 23 give the tile's
        // last pixel
        assertEquals(colour("TILE" + (cell(10, 4, 5) - 1), 19, 23), screen.getRGB(131, 163));
        // the cursor frame starts 3 px up and left of the cursor tile
        assertEquals(colour("FRAME", 0, 0), screen.getRGB(109, 137));
    }
    
    @Test
    public void startLevelDealsTheLayoutsTiles() throws Exception
    {
        assertEquals(48, board.tileCount);
        // value - 1 in dealing order is exactly the type list
        assertArrayEquals(board.typeSeqA, dealt());
        for (int layout = 1; layout < 4; layout++)
        {
            board = level(layout);
            assertEquals(88, board.tileCount);
            assertArrayEquals(board.typeSeqB, dealt());
        }
        
        // layout 4 gives the same cells as layout 0
        int[][][] layout0 = cells(level(0));
        board.startLevel(4, false, false);
        assertArrayEquals(layout0, cells(board));
        
        //a level started during a clear effect keeps its own count
        board.resetCursor();
        // a same-type match starts a clear effect that is still running when the next level begins
        match(pair(true));
        board.addScore(5);
        board.useHint();
        // true deals in some other order, so only the sorted types are compared
        board.startLevel(2, true, true);
        assertEquals(88, board.tileCount);
        int[] types = dealt();
        Arrays.sort(types);
        int[] seq = board.typeSeqB.clone();
        Arrays.sort(seq);
        assertArrayEquals(seq, types);
        assertEquals(0, board.getScore());
        // one hint again, as at the start of a level
        assertEquals(1, board.getHintCount());
        board.resetCursor();
        // ten draws are a full clear effect; the two tiles matched before the restart are not
        // taken off the new count
        draw(10);
        assertEquals(88, board.tileCount);
    }
    
    @Test
    public void resetCursorListsFreeTilesAndTakesTheNearest() throws Exception
    {
        // starts on the top tile, the one on layer 4
        assertArrayEquals(new int[]{10, 4, 5}, cursor());
        // the candidate array can be longer than the list, so it is cut to candidateCount
        assertArrayEquals(FREE_TILES, Arrays.copyOf((int[][]) field(board, "candidates"), (Integer) field(board, "candidateCount")));
    }
    
    @Test
    public void cursorMovesAmongFreeTiles() throws Exception
    {
        // 2 moves up, from row 5 to row 3 in the same column
        press(2, 1);
        assertArrayEquals(new int[]{10, 2, 3}, cursor());
        press(12, 1);
        assertArrayEquals(new int[]{10, 4, 5}, cursor());
        // 8 moves down, to row 7
        press(8, 1);
        assertArrayEquals(new int[]{10, 2, 7}, cursor());
        press(14, 1);
        assertArrayEquals(new int[]{12, 1, 7}, cursor());
        press(6, 2);
        assertArrayEquals(new int[]{10, 1, 9}, cursor());
        press(13, 1);
        press(4, 1);
        assertArrayEquals(new int[]{10, 2, 7}, cursor());
        // twenty left presses reach the start of a row; up then goes to row 1
        press(13, 20);
        press(11, 1);
        assertArrayEquals(new int[]{10, 1, 1}, cursor());
    }
    
    @Test
    public void selectTogglesAndBlockedTileMisses() throws Exception
    {
        press(17, 1);
        // selX takes the cursor's x, 10
        assertEquals(10, field(board, "selX"));
        assertEquals(true, field(board, "flashSelected"));
        // 5 selects too, so on the selected tile it drops the selection
        press(5, 1);
        assertEquals(-1, field(board, "selX"));
        
        //(8, 0, 4) has tiles two columns away on both sides
        press(17, 1);
        set("cursorX", 8);
        set("cursorLayer", 0);
        set("cursorY", 4);
        // (8, 0, 4) is not a free tile: selecting it misses
        press(17, 1);
        // a miss also drops the selection made just before
        assertEquals(-1, field(board, "selX"));
        assertEquals(true, field(board, "flashMissed"));
        // the miss flash lasts one second of ticks
        assertEquals(DeviceInfo.getScale(), field(board, "flashTicks"));
    }
    
    @Test
    public void matchingPairClearsWithBonusAndEffect() throws Exception
    {
        int[] pair = pair(true);
        int[] at = FREE_TILES[pair[1]];
        int ticks = match(pair);
        // bonus per pair is (180 - whole seconds) * 11; a match taking 107 ticks is 10 s and
        // scores (180 - 10) * 11 = 1870
        assertEquals((180 - ticks / DeviceInfo.getScale()) * 11, board.getScore());
        // the cell empties at once, while tileCount waits for the effect
        assertEquals(0, cell(at[0], at[1], at[2]));
        
        //five effect frames of two draws each, then the count drops
        int x = 20 + at[0] * 10 - at[1] * 2;
        // same position rule as the drawing offsets: 10 px a column, 12 a row, 2 px up and left a
        // layer
        int y = 88 + at[2] * 12 - at[1] * 2;
        for (int draw = 0; draw < 10; draw++)
        {
            assertEquals(48, board.tileCount);
            board.drawBoard();
            // draws 0 and 1 show EFFECT0, draws 8 and 9 show EFFECT4
            assertEquals(colour("EFFECT" + draw / 2, 1, 1), screen.getRGB(x + 1, y + 1));
        }
        // the tenth draw ends the effect and takes the pair off the count
        assertEquals(46, board.tileCount);
        
        //after 160 s the bonus is 220; a different type drops the selection
        int score = board.getScore();
        // action 0 only lets time pass: 1600 ticks are 160 s
        press(0, 160 * DeviceInfo.getScale());
        match(pair(true));
        assertEquals(score + 220, board.getScore());
        // the second effect must end before the next match is checked
        draw(10);
        match(pair(false));
        assertEquals(-1, field(board, "selX"));
        assertEquals(score + 220, board.getScore());
        // two pairs are gone; the mismatch takes no tiles
        assertEquals(44, board.tileCount);
    }
    
    @Test
    public void timerCountsDownOrUpToItsCap()
    {
        board.startTimer(30);
        press(0, 35);
        // a positive start counts down and goes past zero; the game shows that as 00:00
        assertEquals(-5, board.getElapsed());
        board.startTimer(-3);
        press(0, 5);
        // a negative start counts up: -3 + 5 = 2
        assertEquals(2, board.getElapsed());
        board.startTimer(0);
        press(0, 5999 * DeviceInfo.getScale() + 5);
        // counting up stops at 5999 s, which the game shows as 99:59
        assertEquals(5999 * DeviceInfo.getScale(), board.getElapsed());
    }
    
    @Test
    public void hintRedealsTheSameCellsOnceALevel() throws Exception
    {
        //all types differ, so no free pair; the level goes on while the hint is left
        int[] distinct = new int[48];
        for (int i = 0; i < 48; i++)
        {
            distinct[i] = i;
        }
        // false deals the 48 distinct types in order
        board.assignTiles(distinct, 48, false);
        board.resetCursor();
        // no free pair, but the hint left keeps the level going
        assertFalse(board.isLevelComplete());
        
        board.useHint();
        // the count stays at zero, not below
        board.useHint();
        assertEquals(0, board.getHintCount());
        boolean[] before = occupied();
        board.shuffleTiles();
        // the redeal keeps the same cells filled
        assertArrayEquals(before, occupied());
        int[] types = dealt();
        Arrays.sort(types);
        // and uses the same types, only moved
        assertArrayEquals(distinct, types);
        assertEquals(48, board.tileCount);
        //the rescan finds no pair and no hint
        assertTrue(board.isLevelComplete());
    }
    
    @Test
    public void levelEndsAfterTheEffectOrWhenCleared() throws Exception
    {
        //each free tile its own type but layer 3's two, and the hint spent
        int[][][] cells = cells(board);
        for (int i = 0; i < FREE_TILES.length; i++)
        {
            cells[FREE_TILES[i][1]][FREE_TILES[i][0]][FREE_TILES[i][2]] = i + 1;
        }
        // layer 3's tiles (8, 3, 5) and (12, 3, 5) are FREE_TILES 7 and 9; giving them one type
        // leaves them as the only pair
        cells[3][12][5] = cells[3][8][5];
        board.useHint();
        // cells is the board's own array, so the writes above change the board itself
        match(new int[]{7, 9});
        // nine draws leave the effect running, and the level is not over yet
        draw(9);
        assertFalse(board.isLevelComplete());
        draw(1);
        // after the tenth draw no free pair and no hint are left
        assertTrue(board.isLevelComplete());
        assertEquals(46, board.tileCount);
        int[] at = cursor();
        press(13, 1);
        // once the level is over the cursor does not move
        assertArrayEquals(at, cursor());
        
        //one type everywhere: pairs clear down to the last, with the hint used during an effect
        board = level(0);
        // all cells hold type 0, so any two free tiles match
        board.assignTiles(new int[48], 48, false);
        board.resetCursor();
        match(new int[]{0, 1});
        // the hint is used while the first effect is still running
        board.useHint();
        board.shuffleTiles();
        // 23 more matches make 24 pairs, all 48 tiles
        for (int i = 0; i < 23; i++)
        {
            draw(10);
            match(new int[]{0, 1});
        }
        draw(10);
        assertEquals(0, board.tileCount);
        assertArrayEquals(new boolean[5 * 20 * 12], occupied());
        // a cleared board is not counted as complete; the game checks tileCount first
        assertFalse(board.isLevelComplete());
    }
    
    @Test
    public void scoreNeverGoesBelowZero()
    {
        board.addScore(50);
        board.deductScore(20);
        assertEquals(30, board.getScore());
        board.deductScore(100);
        assertEquals(0, board.getScore());
    }
    
    @Test
    public void drawShowsSelectorFlashesAndEdges() throws Exception
    {
        //the tile at (2, 0, 5) on layer 0 is not shifted
        board.drawBoard();
        // layer 0 has no shift: 20 + 2 * 10 = 40, 88 + 5 * 12 = 148
        assertEquals(colour("TILE" + (cell(2, 0, 5) - 1), 0, 0), screen.getRGB(40, 148));
        assertEquals(colour("FRAME", 0, 0), screen.getRGB(109, 137));
        draw(3);
        // after three more draws the cursor frame shows its other image
        assertEquals(colour("FRAME_ALT", 0, 0), screen.getRGB(109, 137));
        board.drawEdges(images[32], images[33], images[34], images[35]);
        assertEquals(colour("EDGE_TOP", 0, 0), screen.getRGB(119, 135));
        assertEquals(colour("EDGE_BOTTOM", 0, 0), screen.getRGB(119, 166));
        assertEquals(colour("EDGE_LEFT", 0, 0), screen.getRGB(107, 149));
        assertEquals(colour("EDGE_RIGHT", 0, 0), screen.getRGB(134, 149));
        
        //a selection gets its frame and the selected flash, a miss the miss flash
        press(17, 1);
        board.drawBoard();
        // the selection frame is drawn at its own offset, 25 and 29 px from the cursor frame's
        // corner
        assertEquals(colour("SELECTION", 0, 0), screen.getRGB(109 + 25, 137 + 29));
        // the selected tile is covered by the shadow
        assertEquals(colour("SHADOW", 0, 0), screen.getRGB(112, 140));
        board.flashMiss();
        board.drawBoard();
        assertEquals(colour("MISS", 0, 0), screen.getRGB(112, 140));
        // one second of draws ends the miss flash, and the tile shows again
        draw(DeviceInfo.getScale());
        assertEquals(colour("TILE" + (cell(10, 4, 5) - 1), 0, 0), screen.getRGB(112, 140));
    }
    
    @Test
    public void stuckBoardTakesNoInputButTimes() throws Exception
    {
        board.setStuck();
        press(14, 1);
        press(17, 1);
        // arrows and select change nothing once stuck
        assertArrayEquals(new int[]{10, 4, 5}, cursor());
        assertEquals(-1, field(board, "selX"));
        // two presses still advance the timer by two ticks
        assertEquals(2, board.getElapsed());
        board.drawBoard();
        assertEquals(colour("TILE" + (cell(10, 4, 5) - 1), 0, 0), screen.getRGB(112, 140));
        // no cursor frame is drawn on a stuck board
        assertNotEquals(colour("FRAME", 0, 0), screen.getRGB(109, 137));
    }
    
    @Test
    public void gameTicksKeysHintAndTimeLimit() throws Exception
    {
        // a one-second limit: ten ticks counting down
        TileGame game = new TileGame(0, 1);
        Field field = TileGame.class.getDeclaredField("board");
        field.setAccessible(true);
        board = (TileBoard) field.get(game);
        game.press(KeyEvent.VK_RIGHT);
        game.tick();
        // the key is used by one tick only, so two ticks move the cursor once, right to
        // FREE_TILES[9]
        game.tick();
        assertArrayEquals(FREE_TILES[9], cursor());
        // h acts at once, without a tick
        game.press(KeyEvent.VK_H);
        assertEquals(0, board.getHintCount());
        for (int i = 2; i < DeviceInfo.getScale(); i++)
        {
            game.tick();
        }
        // the tenth tick brings the timer to 0, and that tick already marks the board stuck
        assertEquals(0, board.getElapsed());
        game.press(KeyEvent.VK_LEFT);
        game.tick();
        // so the left key on the next tick is ignored
        assertArrayEquals(FREE_TILES[9], cursor());
    }
    
    //select the free tiles at two indexes of the list; returns the ticks since the timer started
    private int match(int[] pair) throws Exception
    {
        // relies on left stopping at the list's first tile and on each right press stepping to the
        // next; every press is a tick, so the elapsed time returned includes the walk
        press(13, 100);
        press(14, pair[0]);
        press(17, 1);
        press(14, pair[1] - pair[0]);
        press(17, 1);
        return board.getElapsed();
    }
    
    //indexes of two free tiles of the same or of different types
    private int[] pair(boolean same) throws Exception
    {
        int[][] free = (int[][]) field(board, "candidates");
        int count = (Integer) field(board, "candidateCount");
        for (int i = 0; i < count; i++)
        {
            for (int j = i + 1; j < count; j++)
            {
                // compares cell values, so equal values mean equal types
                if ((cell(free[i][0], free[i][1], free[i][2]) == cell(free[j][0], free[j][1], free[j][2])) == same)
                {
                    return new int[]{i, j};
                }
            }
        }
        // fails the test when the free list has no such pair
        throw new AssertionError("no pair");
    }
    
    private void press(int action, int times)
    {
        for (int i = 0; i < times; i++)
        {
            board.handleAction(action);
        }
    }
    
    private void draw(int times)
    {
        for (int i = 0; i < times; i++)
        {
            board.drawBoard();
        }
    }
    
    private int[] cursor() throws Exception
    {
        // same {x, layer, y} order as FREE_TILES
        return new int[]{(Integer) field(board, "cursorX"), (Integer) field(board, "cursorLayer"), (Integer) field(board, "cursorY")};
    }
    
    private int cell(int x, int layer, int y) throws Exception
    {
        return cells(board)[layer][x][y];
    }
    
    //tile types in dealing order: layer, column, row
    private int[] dealt() throws Exception
    {
        int[][][] cells = cells(board);
        int[] types = new int[board.tileCount];
        int n = 0;
        for (int[][] layer : cells)
        {
            for (int[] column : layer)
            {
                for (int value : column)
                {
                    if (value > 0)
                    {
                        // cell values are type + 1
                        types[n++] = value - 1;
                    }
                }
            }
        }
        return types;
    }
    
    private boolean[] occupied() throws Exception
    {
        // one flag for each of the 5 * 20 * 12 cells, in the same layer, column, row order
        boolean[] occupied = new boolean[5 * 20 * 12];
        int n = 0;
        for (int[][] layer : cells(board))
        {
            for (int[] column : layer)
            {
                for (int value : column)
                {
                    occupied[n++] = value > 0;
                }
            }
        }
        return occupied;
    }
    
    private static int[][][] cells(TileBoard b) throws Exception
    {
        // gives the board's own array, not a copy, so writes reach the board
        return (int[][][]) field(b, "cells");
    }
    
    private static Object field(TileBoard b, String name) throws Exception
    {
        Field f = TileBoard.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(b);
    }
    
    private void set(String name, int value) throws Exception
    {
        Field f = TileBoard.class.getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(board, value);
    }
    
    private static int colour(String image, int x, int y) throws IOException
    {
        // reads the png again on each call and returns the pixel's ARGB value for getRGB
        // comparisons
        return ImageIO.read(TileBoardTest.class.getResource("/" + image + ".PNG")).getRGB(x, y);
    }
}
