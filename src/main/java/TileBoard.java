//tile board: layout, cursor navigation, matching and drawing
public final class TileBoard
{
    //tile type list 1
    int[] typeSeqA = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 8, 9, 10, 11, 8, 9, 10, 11, 8, 9, 10, 11};
    //tile type list 2
    int[] typeSeqB = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21};
    
    //game tiles buffer
    private int[][][] cells;
    //game total tile count
    public int tileCount;
    
    //tile layer dimensions (20 x 12 x 5 layers)
    private final static int LEVEL_WIDTH = 20;
    /**
     * Grid units are half a tile. Cell x is drawn at x*tileWidth/2 and side neighbours are two
     * columns apart, so 20 columns span 10 tile widths.
     */
    private final static int LEVEL_HEIGHT = 12;
    private final static int LEVEL_DEPTH = 5;
    
    //layouts: per layer, one 20-bit column mask for each of the 12 rows
    private int[][] layouts = new int[][]{{1024, 0, 5376, 0, 21824, 327700, 21824, 0, 5376, 0, 1024, 0, 0, 1024, 0, 5376, 0, 87376, 0, 5376, 0, 1024, 0, 0, 0, 0, 0, 1024, 0, 21824, 0, 1024, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5376, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1024, 0, 0, 0, 0, 0, 0},
        {65540, 0, 349525, 0, 70980, 0, 349525, 0, 70980, 0, 349525, 0, 0, 0, 344597, 0, 1280, 0, 87380, 0, 1280, 0, 344597, 0, 0, 0, 65540, 0, 512, 0, 21840, 0, 512, 0, 65540, 0, 0, 0, 0, 0, 0, 0, 21840, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {349525, 0, 87380, 0, 283985, 0, 333125, 0, 345365, 0, 348757, 0, 21840, 0, 5440, 0, 1280, 0, 262145, 0, 327685, 0, 344085, 0, 1280, 0, 1280, 0, 0, 0, 0, 0, 262145, 0, 327685, 0, 512, 0, 0, 0, 0, 0, 0, 0, 0, 0, 262145, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {1280, 327685, 5440, 278545, 5440, 344085, 5440, 278545, 5440, 327685, 1280, 0, 0, 262145, 1280, 0, 5440, 344085, 5440, 0, 1280, 262145, 0, 0, 0, 0, 512, 0, 5440, 81940, 5440, 0, 512, 0, 0, 0, 0, 0, 0, 0, 5440, 16400, 5440, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
    
    //tile type buffer and selectable tiles (x, layer, y)
    private int[] tileOrder;
    /**
     * Each entry is {x, layer, y}. The list and tileOrder are sized to typeSeqB's 88 entries, so a
     * board may hold at most 88 tiles.
     */
    private int[][] candidates;
    /**
     * Index into candidates of the tile under the cursor; navigation moves along this list.
     */
    private int cursor;
    private int candidateCount;
    
    //current tile selection
    private int cursorX;
    private int cursorLayer;
    private int cursorY;
    //first selected tile
    private int selX;
    private int selLayer;
    private int selY;
    //second tile of a matched pair
    private int pairX;
    private int pairLayer;
    private int pairY;
    
    //game score
    private int score;
    //timer
    private int elapsed;
    //timer counts down if set, up otherwise
    private boolean countingDown;
    //ticks since the timer was started, used for the match bonus
    private int idleTicks;
    
    //sprites indexes
    private int selectionFrame;
    private int tileFrame;
    private int tileFrameAlt;
    private int shadowFrame;
    private int missFrame;
    private int animFrame = 0;
    /**
     * First of five consecutive effect images.
     */
    private int effectFrame;
    private int effectStep;
    
    //clearing flag (effect animation triggered)
    private boolean clearing;
    //tile selection feedback flash
    private int flashTicks;
    //tile selection feedback type
    private boolean flashSelected;
    private boolean flashMissed;
    
    //active flag (cleared once no moves or tiles remain)
    private boolean active;
    
    //flags
    private boolean levelComplete;
    private boolean stuck;
    
    //drawing information
    private static int tileWidth;
    private static int tileHeight;
    private static int boardX;
    private static int boardY;
    
    //available hint count
    private int hintCount;
    
    //sound
    private MidiClip missSound;
    private MidiClip clearSound;
    
    //images
    private int [] tileImages;
    
    /**
     * images must hold 22 tile images from imageIndex, then six frames at +22 to +27. drawBoard
     * uses effectFrame+0 to +4 as handles, so those five must be consecutive.
     */
    public TileBoard(int[] images, int imageIndex)
    {
        tileImages = new int[22];
        tileOrder = new int[typeSeqB.length];
        candidates = new int[typeSeqB.length][3];

        //load images for tiles
        for (int i = 0; i < 22; i++)
        {
            this.tileImages[i] = images[imageIndex + i];
        }
        
        tileFrame = images[imageIndex + 22];
        tileFrameAlt = images[imageIndex + 23];
        selectionFrame = images[imageIndex + 24];
        shadowFrame = images[imageIndex + 25];
        missFrame = images[imageIndex + 26];
        effectFrame = images[imageIndex + 27];
        
        // These sizes are static and shared by every board, taken from the first tile image.
        tileWidth = GraphicsUtil.imageWidth(tileImages[0]);
        tileHeight = GraphicsUtil.imageHeight(tileImages[0]);
        
        //sounds
        missSound = new MidiClip("NO_TILE.MID");
        clearSound = new MidiClip("CLEAR.MID");
        
        score = 0;
        
        //init tile tracker info
        cells = new int[LEVEL_DEPTH][LEVEL_WIDTH][LEVEL_HEIGHT];
    }
    
    public final boolean isLevelComplete()
    {
        return levelComplete;
    }
    
    public final int getHintCount()
    {
        return hintCount;
    }
    
    public final void useHint()
    {
        // This does not recheck the end condition; that happens at the next candidate scan.
        hintCount = hintCount > 0 ? hintCount - 1 : 0;
    }
    
    /**
     * loadLayout must run before assignTiles, which fills only cells the layout marked. Call
     * resetCursor afterwards, since it fills the candidate list that input uses.
     */
    public final void startLevel(int layout, boolean altSeq, boolean shuffle)
    {
        //reset cells memory
        for (int i = 0; i < LEVEL_DEPTH; i++)
        {
            for (int j = 0; j < LEVEL_WIDTH; j++)
            {
                for (int k = 0; k < LEVEL_HEIGHT; k++)
                {
                    cells[i][j][k] = -1;
                }
            }
        }
        
        //board draw offsets
        boardX = (DeviceInfo.getScreenWidth() - (10 * tileWidth)) / 2;
        // These centre a 10 by 6 tile area, e.g. a 240-px screen with 20-px tiles gives boardX =
        // (240 - 200) / 2 = 20.
        boardY = (DeviceInfo.getScreenHeight() - (6 * tileHeight)) / 2;
        
        selX = -1;
        selLayer = -1;
        selY = -1;
        pairX = -1;
        pairLayer = -1;
        pairY = -1;
        
        //load the selected layout
        loadLayout(layout);
        
        if (altSeq)
        {
            // 88 types are available; the layout's tile count decides how many of them are used.
            assignTiles(typeSeqB, typeSeqB.length, shuffle);
        }
        else
        {
            // 48 types are available; a layout with more tiles than that runs past the end of this
            // list.
            assignTiles(typeSeqA, typeSeqA.length, shuffle);
        }
        
        active = true;
        levelComplete = false;
        stuck = false;
        
        //set matching states
        selX = -1;
        selLayer = -1;
        selY = -1;
        pairX = -1;
        pairLayer = -1;
        pairY = -1;
        
        //cursor position states
        cursorX = -1;
        cursorLayer = -1;
        cursorY = -1;
        
        //flags
        flashTicks = 0;
        flashSelected = false;
        flashMissed = false;
        clearing = false;
        // One hint per level. A level with no pairs left ends only once this reaches 0.
        hintCount = 1;
        score = 0;
    }
    
    //place cursor at the board center and move it to the nearest selectable tile
    public final void resetCursor()
    {
        // Starts from column 10, row 5 on the bottom layer. Passing true lets the start cell
        // itself be chosen.
        cursorX = 10;
        cursorLayer = 0;
        cursorY = 5;
        
        computeCandidates(true);
    }
    
    //start game timer: a positive value counts down, otherwise it counts up
    public final void startTimer(int val)
    {
        // Zero or a negative value counts up from that value.
        if (val > 0)
        {
            countingDown = true;
        }
        else
        {
            countingDown = false;
        }
        
        elapsed = val;
        idleTicks = 0;
    }
    
    //return elapsed time
    public final int getElapsed()
    {
        return elapsed;
    }
    
    //setup tile level layout
    public final void loadLayout(int layoutId)
    {
        int rowIndex = 0;
        
        // Ids at or past the number of layouts fall back to layout 0.
        if (layoutId >= layouts.length)
        {
            layoutId = 0;
        }
        
        for (int i = 0; i < LEVEL_DEPTH; i++)
        {
            for (int j = 0; j < LEVEL_HEIGHT; j++)
            {
                for (int k = 0; k < LEVEL_WIDTH; k++)
                {
                    int shifted = layouts[layoutId][rowIndex] >> k;
                    // Bit k of a row mask sets column k, stored as cells[layer][x][y]; e.g. a mask
                    // with bits 8, 10 and 12 set fills columns 8, 10 and 12 of that row.
                    cells[i][k][j] = shifted & 0x01;
                }
                
                rowIndex++;
            }
        }
    }
    
    //shuffle game tiles between existing tiles
    public final void shuffleTiles()
    {
        //collect remaining tiles and shuffle them
        int count = 0;
        
        for (int i = 0; i < LEVEL_DEPTH; i++)
        {
            for (int j = 0; j < LEVEL_HEIGHT; j++)
            {
                for (int k = 0; k < LEVEL_WIDTH; k++)
                {
                    if (cells[i][k][j] > 0)
                    {
                        // Values are gathered in layer-row-column order and written back by
                        // assignTiles in layer-column-row order over the same occupied cells, so
                        // count matches exactly.
                        tileOrder[count++] = cells[i][k][j] - 1;
                    }
                }
            }
        }
        
        //shuffle tiles
        assignTiles(tileOrder, count, true);
        //a pair whose clear effect still runs stays counted until drawBoard drops it
        tileCount += clearing ? 2 : 0;
        
        //recompute candidates order
        computeCandidates(true);
    }
    
    //compute list of selectable tiles, order them and pick the nearest one
    private void computeCandidates(boolean isCurrentTileGone)
    {
        int nearestX = 0;
        int nearestY = 0;
        int nearestLayer = 0;
        // This start is above any reachable squared distance; the largest is 19*19 + 11*11 = 482.
        int nearestDist = 1000000;
        boolean foundNearest = false;
        boolean haveMoves = false;
        
        //save cursor position
        int cx = cursorX;
        // The scan writes each tile into cursorX/Layer/Y because isSelectable reads those fields,
        // so the original position is kept here for the distance and skip tests.
        int cy = cursorY;
        int cl = cursorLayer;
        
        //compute selectable tiles
        candidateCount = 0;
        
        for (int layer = 0; layer < LEVEL_DEPTH; layer++)
        {
            for (int x = 0; x < LEVEL_WIDTH; x++)
            {
                for (int y = 0; y < LEVEL_HEIGHT; y++)
                {
                    //core test loop
                    if (cells[layer][x][y] > 0)
                    {
                        //skip tiles covered by the layer above
                        if (layer < (LEVEL_DEPTH - 1))
                        {
                            // Tiles are two half-cells wide and high, so any tile within one
                            // half-cell on the layer above overlaps and covers this one.
                            boolean isOpenOnTop = true;
                            for (int i = -1; i <= 1; i++)
                            {
                                for (int j = -1; j <= 1; j++)
                                {
                                    //check if shaded area position has obstacle
                                    if (hasTileAt(x + j, layer + 1, y + i))
                                    {
                                        isOpenOnTop = false;
                                        break;
                                    }
                                }
                                
                                if (!isOpenOnTop)
                                {
                                    break;
                                }
                            }
                            
                            if (!isOpenOnTop)
                            {
                                continue;
                            }
                        }
                        
                        //check if tile is not cursor location
                        if (!isCurrentTileGone)
                        {
                            if (x == cx && layer == cl && y == cy)
                            {
                                continue;
                            }
                        }
                        
                        // Only the side check is done through the cursor fields; the covered check
                        // has already passed above.
                        cursorX = x;
                        cursorLayer = layer;
                        cursorY = y;
                        
                        //keep tiles with a free left or right side
                        if (isSelectable())
                        {
                            // tileOrder is reused as scratch. It holds cell values (type + 1), is
                            // read only during this scan, and is not reordered by the sort below.
                            tileOrder[candidateCount] = cells[layer][x][y];
                            candidates[candidateCount][0] = x;
                            candidates[candidateCount][1] = layer;
                            candidates[candidateCount][2] = y;
                            
                            //verify candidate set for selectables
                            if (!haveMoves)
                            {
                                // An earlier candidate with the same value means one free pair
                                // exists, so it is enough to check each new entry against the ones
                                // before it.
                                for (int i = candidateCount - 1; i >= 0; i--)
                                {
                                    //find tile of same sort
                                    if (tileOrder[i] == tileOrder[candidateCount])
                                    {
                                        //valid selectable tile found in set
                                        haveMoves = true;
                                        break;
                                    }
                                }
                            }
                            
                            candidateCount++;
                            
                            //compare tile distance from current
                            int dX = x - cx;
                            int dY = y - cy;
                            // Squared distance in half-cell units. Layer is ignored, and on ties
                            // the first tile in layer, x, y scan order wins.
                            int dist = (dX * dX) + (dY * dY);
                            
                            if (dist < nearestDist)
                            {
                                nearestDist = dist;
                                nearestX = x;
                                nearestY = y;
                                nearestLayer = layer;
                                foundNearest = true;
                            }
                        }
                    }
                }
            }
        }
        
        // With no candidate at all, stuck stops navigation and hides the selector, so the empty
        // candidate list is never indexed.
        if (foundNearest)
        {
            cursorX = nearestX;
            cursorY = nearestY;
            cursorLayer = nearestLayer;
            
            //sort candidates by Y and X
            for (int i = 0; i < candidateCount; i++)
            {
                for (int j = candidateCount - 1; j > i; j--)
                {
                    //order by y values
                    if (candidates[j][2] < candidates[i][2])
                    {
                        int xx = candidates[j][0];
                        int ly = candidates[j][1];
                        int yy = candidates[j][2];
                        
                        candidates[j][0] = candidates[i][0];
                        candidates[j][1] = candidates[i][1];
                        candidates[j][2] = candidates[i][2];
                        
                        candidates[i][0] = xx;
                        candidates[i][1] = ly;
                        candidates[i][2] = yy;
                    }
                }
            }
            
            // The first pass grouped candidates by row, so this pass swaps only within one row and
            // the list ends up ordered by y, then x.
            for (int i = 0; i < candidateCount; i++)
            {
                for (int j = candidateCount - 1; j > i; j--)
                {
                    //order by x values within the same row
                    if (candidates[j][0] < candidates[i][0] && candidates[j][2] == candidates[i][2])
                    {
                        int xx = candidates[j][0];
                        int ly = candidates[j][1];
                        int yy = candidates[j][2];
                        
                        candidates[j][0] = candidates[i][0];
                        candidates[j][1] = candidates[i][1];
                        candidates[j][2] = candidates[i][2];
                        
                        candidates[i][0] = xx;
                        candidates[i][1] = ly;
                        candidates[i][2] = yy;
                    }
                }
            }
            
            //find the index of the nearest candidate
            for (int i = 0; i < candidateCount; i++)
            {
                // A lower tile under a tile in the same x and y is covered, so no two candidates
                // share x and y and this finds one entry.
                if (candidates[i][0] == cursorX && candidates[i][1] == cursorLayer && candidates[i][2] == cursorY)
                {
                    cursor = i;
                    break;
                }
            }
        }
        else
        {
            //no selectable tiles remaining
            stuck = true;
        }
        
        //no matching pair left and no hint available: end the level
        if (!haveMoves && getHintCount() == 0)
        {
            // With no pair left and no hint, the level ends. While a clear effect is still
            // playing, levelComplete is left for drawBoard to set when the effect finishes.
            active = false;
            stuck = true;
            
            if (!clearing)
            {
                levelComplete = true;
            }
        }
    }
    
    private boolean hasTileAt(int x, int layer, int y)
    {
        // Out-of-range positions return false, so callers probe x-2, x+2, y-1, y+1 and layer+1
        // without bounds checks of their own.
        boolean present = false;
        
        //positions outside the board count as empty
        if (x < 0 || y < 0 || layer < 0 || x >= LEVEL_WIDTH || y >= LEVEL_HEIGHT || layer >= LEVEL_DEPTH)
        {
            present = false;
        }
        else
        {
            if (cells[layer][x][y] > 0)
            {
                present = true;
            }
        }
        
        return present;
    }
    
    //assign tile types from a list to the occupied cells, optionally shuffled
    public final void assignTiles(int[] frames, int count, boolean shuffle)
    {
        //distribute tile frame types from supplied list
        if (shuffle)
        {
            //random shuffle list of indexBuffer
            for (int i = 0; i < count; i++)
            {
                // The list is permuted in place, so typeSeqA or typeSeqB keeps the shuffled order
                // into the next level. When count is 0 nothing is drawn.
                int swapIndex = RandomUtil.nextInt(0, count - 1);
                int temp = frames[i];
                frames[i] = frames[swapIndex];
                frames[swapIndex] = temp;
            }
        }
        
        // frames must hold at least one entry per occupied cell. Each value is stored plus one, so
        // 0 still means an empty cell.
        int frameIndex = 0;
        
        for (int i = 0; i < LEVEL_DEPTH; i++)
        {
            for (int j = 0; j < LEVEL_WIDTH; j++)
            {
                for (int k = 0; k < LEVEL_HEIGHT; k++)
                {
                    if (cells[i][j][k] > 0)
                    {
                        //assign a tile
                        cells[i][j][k] = frames[frameIndex++] + 1;
                    }
                }
            }
        }
        
        //save tileCount
        tileCount = frameIndex;
    }
    
    /**
     * Reads the cursor fields. A tile is free if either side is free, and tiles in columns 0 and
     * 19 always pass.
     */
    private boolean isSelectable()
    {
        //check if the sides are free
        boolean isLeftOpen = true;
        boolean isRightOpen = true;
        
        //tiles in the edge columns are always free
        if (cursorX > 0 && cursorX < (LEVEL_WIDTH - 1))
        {
            // Side neighbours sit two half-columns away. Rows y-1 to y+1 catch tiles that overlap
            // by half a tile vertically.
            for (int i = -1; i <= 1; i++)
            {
                //check if LHS free
                if (hasTileAt(cursorX - 2, cursorLayer, cursorY + i))
                {
                    isLeftOpen = false;
                }
                
                //check if RHS free
                if (hasTileAt(cursorX + 2, cursorLayer, cursorY + i))
                {
                    isRightOpen = false;
                }
            }
        }
        
        //reject if both sides are blocked
        if (!isLeftOpen && !isRightOpen)
        {
            return false;
        }
        
        return true;
    }
    
    //draw tile layers, cursors and the clearing effect
    public final void drawBoard()
    {
        //draw board from bottom layer to top
        for (int layer = 0; layer < LEVEL_DEPTH; layer++)
        {
            for (int x = 0; x < LEVEL_WIDTH; x++)
            {
                for (int y = 0; y < LEVEL_HEIGHT; y++)
                {
                    if (cells[layer][x][y] > 0)
                    {
                        // e.g. x = 10 with 20-px tiles gives 100 px; odd tile widths round down.
                        int offX = (x * tileWidth) >> 1;
                        int offY = (y * tileHeight) >> 1;
                        
                        //apply isometric offset x-y
                        offX = offX - (layer << 1);
                        // Each layer shifts 2 px up and left, e.g. layer 3 moves 6 px.
                        offY = offY - (layer << 1);
                        
                        //draw tile
                        GraphicsUtil.drawImage(tileImages[cells[layer][x][y] - 1], boardX + offX, boardY + offY);
                    }
                }
                
                //draw the selection frame on the layer it belongs
                if (!clearing)
                {
                    // This runs after every column, so the last draw lies above all tiles of the
                    // selected layer and below higher layers.
                    if (selLayer == layer)
                    {
                        drawSelection();
                    }
                }
            }
            
            // The selector is drawn once its layer is complete, so tiles on higher layers still
            // cover it.
            if (cursorLayer == layer)
            {
                //draw selector frame above tile cell
                drawSelector();
            }
        }
        
        if (clearing)
        {
            //draw effect sprite
            int offX = (selX * tileWidth) >> 1;
            int offY = (selY * tileHeight) >> 1;
            
            //apply isometric offset x-y
            offX = offX - (selLayer << 1);
            offY = offY - (selLayer << 1);
            
            //draw effect frame
            GraphicsUtil.drawImage(effectFrame + (effectStep >> 1), boardX + offX, boardY + offY);
            
            //draw effect sprite
            offX = (pairX * tileWidth) >> 1;
            offY = (pairY * tileHeight) >> 1;
            
            //apply isometric offset x-y
            offX = offX - (pairLayer << 1);
            offY = offY - (pairLayer << 1);
            
            //draw effect frame
            GraphicsUtil.drawImage(effectFrame + (effectStep >> 1), boardX + offX, boardY + offY);
            
            // Each effect frame is held for two draws, so images effectFrame+0 to effectFrame+4
            // are shown over ten draws.
            effectStep++;
            if ((effectStep >> 1) >= 5)
            {
                // This is the only place tileCount drops. Matching zeroes the cells but leaves the
                // count until the five effect frames have been shown.
                clearing = false;
                
                //subtract cleared tiles from total
                tileCount -= 2;
                
                //clear selections
                selX = -1;
                selLayer = -1;
                selY = -1;
                pairX = -1;
                pairLayer = -1;
                pairY = -1;
                
                //tiles remain but no moves are left: level is over
                if (tileCount > 0)
                {
                    // Only the out-of-moves case sets levelComplete here. An emptied board leaves
                    // it as it was.
                    if (!active)
                    {
                        levelComplete = true;
                    }
                }
            }
        }
    }
    
    //draw static frame over selected element
    public final void drawSelection()
    {
        //draw isometric tile sprite
        int offX = selX * (tileWidth / 2);
        int offY = selY * (tileHeight / 2);
        
        //apply isometric offset x-y
        offX = offX - (selLayer << 1);
        offY = offY - (selLayer << 1);
        
        //draw shaded sprite
        GraphicsUtil.drawImage(selectionFrame, boardX + offX - 3, boardY + offY - 3);
    }
    
    //draw animated marker over the cursor tile
    public final void drawSelector()
    {
        //draw isometric tile sprite
        if (!stuck)
        {
            //get sprite coords
            int shx = (cursorX * tileWidth) / 2;
            int shy = (cursorY * tileHeight) / 2;
            
            //isometric offset
            shx = shx - (cursorLayer << 1);
            shy = shy - (cursorLayer << 1);
            
            //board offset
            shx = boardX + shx;
            shy = boardY + shy;
            
            //center selector on tile
            shx -= (GraphicsUtil.imageWidth(tileFrame) - GraphicsUtil.imageWidth(shadowFrame)) / 2;
            shy -= (GraphicsUtil.imageHeight(tileFrame) - GraphicsUtil.imageHeight(shadowFrame)) / 2;
            
            // An eight-draw cycle: draws 0-3 use tileFrame and 4-7 use tileFrameAlt.
            animFrame++;
            if (animFrame >= 8)
            {
                animFrame = 0;
            }
            
            if (animFrame <= 3)
            {
                //draw main selection frame
                GraphicsUtil.drawImage(tileFrame, shx - 1, shy - 1);
            }
            else
            {
                //draw alternate frame
                GraphicsUtil.drawImage(tileFrameAlt, shx - 1, shy - 1);
            }
            
            //selection feedback flash
            if (flashTicks != 0)
            {
                // The flash counts down only on draws where the selector is shown, so it pauses
                // while stuck.
                flashTicks--;
                
                //center shadow on tile
                shx += (GraphicsUtil.imageWidth(tileFrame) / 2) - (GraphicsUtil.imageWidth(shadowFrame) / 2);
                shy += (GraphicsUtil.imageHeight(tileFrame) / 2) - (GraphicsUtil.imageHeight(shadowFrame) / 2);
                
                if (flashSelected)
                {
                    //selected tile shadow
                    GraphicsUtil.drawImage(shadowFrame, shx, shy);
                }
                else if (flashMissed)
                {
                    //miss error
                    GraphicsUtil.drawImage(missFrame, shx, shy);
                }
            }
        }
    }
    
    //draw edge markers around the cursor tile
    public final void drawEdges(int eTop, int eBottom, int eLeft, int eRight)
    {
        //draw isometric tile sprite
        //get sprite coords
        int shx = (cursorX * tileWidth) / 2;
        int shy = (cursorY * tileHeight) / 2;
        
        //isometric offset
        shx = shx - (cursorLayer << 1);
        shy = shy - (cursorLayer << 1);
        
        //board offset
        shx = boardX + shx;
        shy = boardY + shy;
        
        int imgW;
        int imgH;
        
        //center selector on tile
        shx -= (GraphicsUtil.imageWidth(tileFrame) - GraphicsUtil.imageWidth(shadowFrame)) / 2;
        shy -= (GraphicsUtil.imageHeight(tileFrame) - GraphicsUtil.imageHeight(shadowFrame)) / 2;
        
        imgW = GraphicsUtil.imageWidth(tileFrame);
        imgH = GraphicsUtil.imageHeight(eLeft);
        //align edge marker based of origins
        int eTopX = shx + ((GraphicsUtil.imageWidth(tileFrame) / 2) - (GraphicsUtil.imageWidth(eTop) / 2));
        // Both side markers are centred using eLeft's height.
        int eLeftY = shy + ((GraphicsUtil.imageHeight(tileFrame) / 2) - (imgH / 2));
        
        GraphicsUtil.drawImage(eTop, eTopX, shy - GraphicsUtil.imageHeight(eTop));
        GraphicsUtil.drawImage(eBottom, eTopX, shy + GraphicsUtil.imageHeight(tileFrame));
        GraphicsUtil.drawImage(eLeft, shx - GraphicsUtil.imageWidth(eLeft), eLeftY);
        GraphicsUtil.drawImage(eRight, shx + imgW, eLeftY);
    }
    
    public final int getScore()
    {
        return score;
    }
    
    public final void addScore(int value)
    {
        score += value;
    }
    
    public final void deductScore(int value)
    {
        score -= value;
        // The score never goes below 0.
        score = score < 0 ? 0 : score;
    }
    
    /**
     * The flash lasts DeviceInfo.getScale() selector draws.
     */
    public final void flashSelect()
    {
        //flash selected tile
        flashTicks = DeviceInfo.getScale();
        flashSelected = true;
        flashMissed = false;
    }
    
    public final void flashMiss()
    {
        //flash failed selection
        flashTicks = DeviceInfo.getScale();
        flashSelected = false;
        flashMissed = true;
    }
    
    /**
     * Stops navigation and selection and hides the selector; timers keep running.
     */
    public final void setStuck()
    {
        stuck = true;
    }
    
    //update timers, handle cursor navigation and matching; always returns 0
    public final int handleAction(int gameAction)
    {
        //TIMER UPDATE
        if (countingDown)
        {
            // There is no lower bound; the count keeps going below zero.
            elapsed--;
        }
        else
        {
            // Counting up stops at 5999 ticks per scale unit; idleTicks uses the same cap.
            elapsed = elapsed >= 5999 * DeviceInfo.getScale() ? elapsed : elapsed + 1;
        }
        
        // idleTicks is reset only by startTimer, so the quick-match bonus shrinks over the whole
        // level rather than restarting after each match.
        idleTicks = idleTicks >= 5999 * DeviceInfo.getScale() ? idleTicks : idleTicks + 1;
        
        // Timers advance on every call, even when stuck, so this must run once per tick with or
        // without input.
        if (!stuck)
        {
            switch (gameAction)
            {
                //up
                case 2:
                case 11:
                {
                    //move to the nearest selectable tile in the next row above
                    flashTicks = 0;
                    flashSelected = false;
                    int rowY = cursorY;
                    int nearestDist = 100000;
                    // With no row above, the cursor stays where it is.
                    int targetCursor = cursor;
                    boolean rowFound = false;
                    
                    // Walks back through the row-major list. The first smaller y marks the target
                    // row, the nearest tile in that row wins, and the search stops on leaving the
                    // row.
                    for (int i = cursor - 1; i >= 0; i--)
                    {
                        if (!rowFound)
                        {
                            //detect first row above
                            if (candidates[i][2] < rowY)
                            {
                                rowFound = true;
                                rowY = candidates[i][2];
                            }
                        }
                        
                        if (rowFound)
                        {
                            //if target row found and we iterated out.. exit search
                            if (candidates[i][2] < rowY)
                            {
                                break;
                            }
                            
                            //calculate distance
                            int dX = candidates[i][0] - cursorX;
                            int dY = candidates[i][2] - cursorY;
                            
                            int d = (dX * dX) + (dY * dY);
                            
                            if (d < nearestDist)
                            {
                                nearestDist = d;
                                targetCursor = i;
                            }
                        }
                    }
                    
                    //copy target candidate to current status
                    cursor = targetCursor;
                    cursorX = candidates[cursor][0];
                    cursorLayer = candidates[cursor][1];
                    cursorY = candidates[cursor][2];
                    
                    break;
                }
                
                //down
                case 8:
                case 12:
                {
                    //move to the nearest selectable tile in the next row below
                    flashTicks = 0;
                    flashSelected = false;
                    int rowY = cursorY;
                    int nearestDist = 100000;
                    int targetCursor = cursor;
                    boolean rowFound = false;
                    
                    // Mirror of the upward search, walking forward to the first larger y.
                    for (int i = cursor + 1; i < candidateCount; i++)
                    {
                        if (!rowFound)
                        {
                            //detect first row below
                            if (candidates[i][2] > rowY)
                            {
                                rowFound = true;
                                rowY = candidates[i][2];
                            }
                        }
                        
                        if (rowFound)
                        {
                            //if target row found and we iterated out.. exit search
                            if (candidates[i][2] > rowY)
                            {
                                break;
                            }
                            
                            //calculate distance
                            int dX = candidates[i][0] - cursorX;
                            int dY = candidates[i][2] - cursorY;
                            
                            int d = (dX * dX) + (dY * dY);
                            
                            if (d < nearestDist)
                            {
                                nearestDist = d;
                                targetCursor = i;
                            }
                        }
                    }
                    
                    //copy target candidate to current status
                    cursor = targetCursor;
                    cursorX = candidates[cursor][0];
                    cursorLayer = candidates[cursor][1];
                    cursorY = candidates[cursor][2];
                    
                    break;
                }
                
                //right
                case 14:
                // Right steps to the next entry in row-major order, so from a row's end it goes to
                // the next row's first tile. It stops at the last entry.
                case 6:
                {
                    //move to next candidate
                    cursor = (cursor + 1) >= candidateCount ? candidateCount - 1 : cursor + 1;
                    cursorX = candidates[cursor][0];
                    cursorLayer = candidates[cursor][1];
                    cursorY = candidates[cursor][2];
                    flashTicks = 0;
                    flashSelected = false;
                    break;
                }
                
                //left
                case 13:
                // Left steps back in the same order and stops at index 0.
                case 4:
                {
                    //move to previous candidate
                    cursor = (cursor - 1) < 0 ? 0 : cursor - 1;
                    cursorX = candidates[cursor][0];
                    cursorLayer = candidates[cursor][1];
                    cursorY = candidates[cursor][2];
                    flashTicks = 0;
                    flashSelected = false;
                    break;
                }
                
                //select
                case 5:
                case 17:
                {
                    // Selection is ignored while the effect plays, because drawBoard still needs
                    // selX and pairX for it.
                    if (!clearing)
                    {
                        boolean cursorSet = false;
                        
                        if (hasTileAt(cursorX, cursorLayer, cursorY))
                        {
                            if (isSelectable())
                            {
                                cursorSet = true;
                            }
                        }
                        
                        if (cursorSet)
                        {
                            //first selection
                            if ((selX == -1) && (selLayer == -1) && (selY == -1))
                            {
                                selX = cursorX;
                                selLayer = cursorLayer;
                                selY = cursorY;
                                
                                //provide feedback
                                flashSelect();
                            }
                            else if ((selX == cursorX) && (selLayer == cursorLayer) && (selY == cursorY))
                            {
                                //clear selection
                                selX = -1;
                                selLayer = -1;
                                selY = -1;
                            }
                            else
                            {
                                //check if the elements match
                                if (cells[selLayer][selX][selY] == cells[cursorLayer][cursorX][cursorY])
                                {
                                    // Matching compares stored values (type + 1), so equal types
                                    // match whatever their layer.
                                    pairX = cursorX;
                                    pairLayer = cursorLayer;
                                    pairY = cursorY;
                                    
                                    //start clear animation
                                    clearing = true;
                                    effectStep = 0;
                                    // Both cells are zeroed at once so the candidate scan below
                                    // skips them. tileCount still counts them until the effect
                                    // ends, which is why the test subtracts 2.
                                    cells[selLayer][selX][selY] = 0;
                                    cells[cursorLayer][cursorX][cursorY] = 0;

                                    //bonus points for a quick match
                                    if (idleTicks < 160 * DeviceInfo.getScale())
                                    {
                                        // Bonus example: scale 2 and idleTicks 40 give (180 - 20)
                                        // * 11 = 1760. The largest bonus, at 0, is 1980. Just
                                        // under the threshold it is (180 - 159) * 11 = 231, and
                                        // after the threshold it is a flat 220.
                                        score += (180 - idleTicks / DeviceInfo.getScale()) * 11;
                                    }
                                    else
                                    {
                                        score += 220;
                                    }
                                    
                                    //play sound
                                    clearSound.play();
                                    
                                    //tileCount is reduced once the clear animation ends
                                    if (tileCount - 2 > 0)
                                    {
                                        //find next tile position
                                        computeCandidates(false);
                                    }
                                    else
                                    {
                                        //stop player input
                                        active = false;
                                        
                                        // After the last pair no scan runs. drawBoard still
                                        // finishes the effect and brings tileCount to 0.
                                        stuck = true;
                                    }
                                }
                                else
                                {
                                    //clear selections
                                    selX = -1;
                                    // A mismatch drops both selections without any flash or sound.
                                    selLayer = -1;
                                    selY = -1;
                                    pairX = -1;
                                    pairLayer = -1;
                                    pairY = -1;
                                }
                            }
                        }
                        else
                        {
                            //clear selection state
                            selX = -1;
                            selLayer = -1;
                            selY = -1;
                            pairX = -1;
                            pairLayer = -1;
                            pairY = -1;
                            
                            //check if there is tile here, and trigger error feedback
                            if (hasTileAt(cursorX, cursorLayer, cursorY))
                            {
                                // Only an occupied but blocked cell gets the miss flash and sound.
                                // An empty cell just clears the selection.
                                flashMiss();
                                
                                //cannot select piece
                                missSound.play();
                            }
                        }
                    }
                    
                    break;
                }
            }
        }
        
        return 0;
    }
}
