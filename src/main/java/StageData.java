/*
 * Keeps the current room's state: per-area room records, a visited-room bit set, three tile
 * layers, a collision map, the camera and a wrapping tile back buffer. bind must run before
 * initBuffers, and initBuffers before enterRoom, which reads the tileSize, visitedBits and
 * areaData that initBuffers sets up. enterRoom calls loadLevel to read one screen's layers, build
 * tile strip images and load collision blocks, then reads the room's exits. setTarget and
 * updateCamera move the camera, renderFrame paints layers 2, 1 and 0, and checkPortal matches the
 * player's room cell against exitData. Collision queries go through tileAt, and drawMap reuses the
 * records and visited bits.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class StageData {
    /**
     * Set by bind together with midlet and player. Drawing, popups and fixed-point conversions go
     * through it, so bind must run before anything else.
     */
    GameScreen viewport;
    SorrowMIDlet midlet;
    PlayerData player;
    boolean levelLoaded;
    /**
     * Rebuilt by updateCamera: 1 when the camera moved left, 2 right, 4 up, 8 down. drawLayer
     * repaints only the back-buffer row or column that each set bit exposes.
     */
    int scrollFlags;
    /**
     * A set bit i excludes area i from totalRooms, from loading in initBuffers, from exit
     * rewriting and from the map.
     */
    short disabledAreas;
    byte[] roomStates;
    int totalRooms;
    /**
     * Byte offset of the current room's record in areaData[roomRecordArea]. loadLevel sets it, and
     * loadExits and checkPortal read it.
     */
    int roomRecordOffset = 0;
    int roomRecordArea = 0;
    /**
     * Bit (i & 31) of word (i >> 5) marks flat room index i as visited. Ten words hold 320 bits,
     * which covers the 290 indices.
     */
    int[] visitedBits;
    /**
     * Four ints per exit of the current room, written by loadExits: cell column, cell row, target
     * area and target room.
     */
    int[] exitData;
    int exitCount;
    /**
     * Rooms in each area. The first ten counts add up to 290, the flat-index range that the loops
     * over all rooms cover.
     */
    static final byte[] ROOMS_PER_AREA;
    /**
     * Filled by loadLevel when a screen file is read. It holds pairs of a key ((id << 16) + bank)
     * and the screen's byte offset. The file length is stored after the last pair, so each
     * screen's length is the next offset minus its own.
     */
    int[] screenIndex = new int[114];
    /**
     * -1 matches no file index, so the first loadLevel always reads and indexes its screen file.
     */
    int loadedScreenFile = -1;
    byte completionPercent;
    byte completionTenths;
    /**
     * One packed screen reference per flat room index. loadLevel splits it into file index, bank
     * and screen id.
     */
    static final short[] ROOM_SCREENS;
    /**
     * Flat room indices. Entry 0 always counts as found and is where nextKeyRoom wraps.
     */
    short[] keyRooms = {1, 57, 101, 134, 166, 225, 263, 289};
    int keyRoomsFound;
    int selectedKeyRoom;
    /**
     * Flat room indices tested by isHazard. loadLevel copies the result into
     * GameScreen.hazardRoom, which changes how computeLayerCamera scrolls layer 2. drawMap also
     * colours visited hazard rooms apart.
     */
    short[] hazardRooms = {14, 31, 36, 59, 74, 105, 106, 133, 146, 147, 165, 181, 224, 226, 233, 262, 233, 262, 286,
            303, 320, 332};
    /**
     * findFloorY's result at the room's middle column, starting two tiles above the bottom; set at
     * the end of loadLevel.
     */
    int centerFloorY;
    /**
     * Room records of each area, stored back to back. Byte 0 is the map size (width in the high
     * nibble, height in the low), bytes 1 and 2 the map column and row, byte 3 the room number,
     * and byte 4 the area (low nibble) and exit count (high nibble). Seven bytes per exit follow:
     * position, target area, target room, and at 5 and 6 the entry shift that checkPortal applies.
     */
    byte[][] areaData;
    /**
     * Collision block number for each 32-pixel cell of layer 0, row by row. tileAt reads it, and
     * copyTile can overwrite entries.
     */
    short[] collisionMap;
    /**
     * Fixed-point length of one room cell of eight tiles (tileSize << 3). Exits and map markers
     * are placed in these cells.
     */
    int cellSize;
    /**
     * Frames of camera shake left. While it is nonzero, updateCamera adds random offsets and
     * counts it down.
     */
    int shakeFrames;
    /**
     * Fixed-point length of one 32-pixel tile, computed once in initBuffers. tileAt divides scaled
     * pixels by 32 where cellIndex divides fixed values by tileSize.
     */
    int tileSize;
    int quarterTile;
    int[] layerW = new int[3];
    int[] layerCellsW = new int[3];
    int[] layerH = new int[3];
    int[] layerCellsH = new int[3];
    /**
     * Cell count of each layer. Zero marks an absent layer, which drawing and camera code skip.
     */
    int[] layerLen = new int[3];
    /**
     * From loadTileTable: the last column and row holding a nonzero tile, minus 5 and clamped.
     * computeLayerCamera scales parallax by their ratio to layer 0.
     */
    int[] layerExtentX = new int[3];
    int[] layerExtentY = new int[3];
    /**
     * Low five bits of each layer's mode byte. A layer-0 value of 0 also makes setTarget keep the
     * camera at row 0.
     */
    int[] layerScrollMode = new int[3];
    short[][] layerData = new short[3][];
    int[] layerX = new int[3];
    int[] layerY = new int[3];
    int layerCount;
    int roomCellsW;
    int roomCellsH;
    int layer0Width;
    int layer0Height;
    int rowOffset = 0;
    int viewCols;
    int viewRows;
    int viewPixelW;
    int viewPixelH;
    int viewLeft;
    int viewTop;
    int viewSpanX;
    int viewSpanY;
    /**
     * Back buffer of viewCols*32 by viewRows*32 pixels. The first layer drawn each frame goes
     * here, with coordinates taken modulo its size, so scrolling only needs its edges repainted.
     */
    Image image;
    Graphics graphics;
    /**
     * renderFrame clears it and drawLayer sets it, so only the first present layer in the order 2,
     * 1, 0 uses the back buffer.
     */
    boolean bufferDrawn;
    /**
     * Collision library, 16 bytes per block. Bit 1 stops findFloorY, bit 2 stops findCeilingY and
     * bit 8 marks ledges. Value 4 mirrors a slope, and the top two bits select stepped edges in
     * computeEdgeOffset.
     */
    byte[] collisionBlocks;
    int viewFullY;
    int cameraX;
    int cameraY;
    int prevCameraX;
    int prevCameraY;
    int targetCameraX;
    int targetCameraY;
    boolean focusLocked;
    /**
     * Camera bounds set by loadLevel from the room size and view span; maxCameraX and maxCameraY
     * are never negative.
     */
    int maxCameraX;
    int maxCameraY;
    int minCameraY;
    int roomPixelHeight;
    /**
     * Image handles, one per strip of eight 32-pixel tiles laid side by side; tile slot s is
     * column s & 7 of strip s / 8. unloadLayers releases all 64.
     */
    int[] tileImages = new int[64];
    /**
     * Map scroll in map units, kept by drawMap between mapScrollMin and mapScrollMax.
     */
    int mapScrollX = 0;
    int mapScrollMin = 0;
    int mapScrollMax = 0;

    static {
        ROOMS_PER_AREA = new byte[]{45, 17, 22, 29, 22, 15, 35, 56, 23, 26, 11};
        // Example of the packing that loadLevel documents: 1088 is (1 << 10) + (1 << 6), which
        // gives file index 1, bank 1 and screen id 0.
        ROOM_SCREENS = new short[]{0, 16385, 2, 3, 16388, 5, 3, 16388, 21, 9, 3, 41, 12, 13, 16398, 15, 16, 17, 18, 19,
                20, 21, 18, 25, 18, 25, 18, 16388, 16388, 16388, 16388, 16398, 16388, 33, 16388, 35, 16398, 18, 38, 40,
                40, 41, 16, 5, 44, 1088, 1089, 1090, 1091, 1092, 1093, 1094, 1095, 1096, 1097, 1090, 1099, 16385, 16388,
                16398, 1103, 1090, 2176, 2177, 2178, 2179, 2183, 2176, 2182, 2183, 2193, 2185, 2186, 2187, 16398, 16388,
                2190, 2195, 2192, 2193, 2194, 2195, 2196, 2197, 3264, 3265, 3266, 3265, 3268, 3269, 3270, 3271, 3272,
                3273, 3274, 3283, 3276, 3277, 3278, 3279, 3280, 16385, 3278, 3283, 3284, 16398, 16398, 16388, 3288,
                3289, 3283, 3291, 3292, 4352, 4353, 4354, 4355, 4356, 4357, 4358, 4359, 4360, 4359, 4362, 4363, 4365,
                4365, 4366, 16388, 4368, 4369, 4370, 4371, 16398, 16385, 5440, 5441, 5442, 5443, 5444, 5445, 16388,
                16388, 5448, 5448, 5448, 16398, 16398, 5448, 16388, 6528, 6529, 6532, 6529, 6532, 6533, 6534, 6535,
                6536, 6537, 6532, 6528, 6540, 6533, 6534, 16398, 16385, 6529, 6546, 6547, 6548, 6534, 6550, 6532, 6534,
                6553, 6554, 6529, 6554, 6554, 6554, 16398, 6560, 6554, 16388, 7616, 7617, 7618, 7619, 7620, 7621, 7625,
                7623, 7631, 7625, 7626, 7627, 7628, 7636, 7630, 7631, 7632, 7633, 7634, 7635, 7636, 7637, 7638, 7639,
                7640, 7641, 7660, 7623, 7644, 7645, 7646, 7647, 7647, 7649, 7632, 7651, 7652, 7653, 16388, 16398, 16385,
                16398, 7658, 7659, 7660, 7661, 7623, 7636, 16398, 7665, 7666, 7667, 7652, 7651, 7632, 7632, 8704, 8705,
                8706, 8707, 8708, 8709, 8711, 8711, 8712, 8713, 8713, 8713, 8716, 8717, 8718, 8719, 8719, 8719, 8719,
                8723, 8724, 16398, 16385, 9792, 9793, 9794, 9795, 9796, 9797, 9798, 9799, 9800, 9801, 9806, 9803, 9804,
                9805, 9806, 9807, 9808, 9808, 9810, 9811, 9812, 9812, 16398, 9815, 16388, 16385};
    }

    /**
     * Copies the shared objects from GameScreen's statics. The other methods dereference them, so
     * this must be called first.
     */
    final void bind(GameScreen screen) {
        this.viewport = screen;
        this.midlet = GameScreen.midlet;
        this.player = GameScreen.playerData;
    }

    /**
     * focusLocked makes the next setTarget snap the camera instead of easing. markBlocked must run
     * before loadExits so blocked exits are already rewritten when this room's exits are read.
     */
    final boolean enterRoom() {
        // Counts set bits over all 290 flat indices for the completion figure.
        int visited = 0;
        focusLocked = true;
        cameraX = 0;
        cameraY = 0;
        targetCameraX = 0;
        targetCameraY = 0;
        // loadLevel sets roomRecordOffset and the layers, so it must come before loadExits and any
        // collision query.
        loadLevel();
        markVisited(GameScreen.area, GameScreen.room);
        // Starts at 1 because entry 0 always counts as found, so only the other seven are tested.
        keyRoomsFound = 1;
        for (int i = 1; i < keyRooms.length; i++) {
            if (isVisited(keyRooms[i])) {
                keyRoomsFound++;
            }
        }
        // In area 2, rewrites the position byte of each exit that leads to area 2 room 13 (see
        // markBlocked).
        markBlocked(2, 13, 2);
        loadExits();
        for (int i = 0; i < 290; i++) {
            if ((visitedBits[i >> 5] & 1 << (i & 0x1f)) != 0) {
                visited++;
            }
        }
        // completion in tenths of a percent
        int permille = SorrowMIDlet.clampValue(visited * 1000 / totalRooms, 0, 1000);
        completionPercent = (byte) (permille / 10);
        completionTenths = (byte) (permille % 10);
        SorrowMIDlet.collectGarbage();
        // Makes drawLayer repaint the whole back buffer for the new room.
        viewport.fullRedraw = true;
        return true;
    }

    final boolean initBuffers() {
        // View size in tiles. It sets the back buffer size and bgYOffset below.
        viewRows = 9;
        viewCols = 8;
        visitedBits = new int[10];
        roomStates = new byte[290];
        exitData = new int[32];
        // Two steps give the fixed-point length of one 32-pixel tile. The value depends on the
        // viewport's toFixed and on SorrowMIDlet.fixedMul.
        tileSize = viewport.toFixed(256);
        tileSize = SorrowMIDlet.fixedMul(tileSize, 8);
        // Nine tiles minus one and a half gives 7.5 tiles. viewBottom is the same height in screen
        // pixels and is the lower clip edge for drawLayer and drawWrapped.
        viewport.bgYOffset = tileSize * viewRows - tileSize * 3 / 2;
        viewport.viewBottom = viewport.toScreenY(viewport.bgYOffset);
        markVisited(0, 0);
        disabledAreas = 1400;
        areaData = new byte[10][];
        totalRooms = 0;
        // Sums the room counts of enabled areas into totalRooms and loads each such area's record
        // file.
        for (int i = 0; i < ROOMS_PER_AREA.length; i++) {
            if ((disabledAreas & 1 << i) == 0) {
                totalRooms += ROOMS_PER_AREA[i];
                // drawMap never shows three rooms of area 5 (6, 7 and 14), and this subtraction
                // matches them.
                if (i == 5) {
                    totalRooms -= 3;
                }
                GameScreen.midlet.setLoadingText("");
                String name = "o" + i + ".bin";
                // The first call, with a null buffer, is used only for its return value as the
                // array size. The second call fills that array.
                areaData[i] = new byte[midlet.loadResource("om", name, null, true, 0, 0)];
                midlet.loadResource("om", name, areaData[i], false, 0, 0);
            }
        }
        // Matches the single area-2 room (13) that drawMap also skips.
        totalRooms--;
        // Must follow the loading loop, because markBlocked reads the area records. Together these
        // calls rewrite every exit in enabled areas whose target area is 10, 8, 6, 5, 4 or 3.
        blockExitsTo(10);
        blockExitsTo(8);
        blockExitsTo(6);
        blockExitsTo(5);
        blockExitsTo(4);
        blockExitsTo(3);
        // 256 by 288 pixels, cleared with colour 0 before first use.
        image = Image.createImage(viewCols * 32, viewRows * 32);
        graphics = image.getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, 300, 300);
        return true;
    }

    final boolean releaseResources() {
        // Afterwards areaData and image are null, so enterRoom, drawMap and renderFrame need
        // initBuffers to run again first.
        areaData = null;
        for (int i = 0; i < 3; i++) {
            graphics = null;
            image = null;
            SorrowMIDlet.collectGarbage();
        }
        return true;
    }

    final void setTarget(int x, int y) {
        // When layer 0 is in mode 0, the camera scrolls only sideways and the vertical target
        // stays 0.
        if (layerScrollMode[0] == 0) {
            targetCameraX = SorrowMIDlet.clampValue(x, 0, maxCameraX);
            targetCameraY = 0;
        } else {
            targetCameraX = SorrowMIDlet.clampValue(x, 0, maxCameraX);
            targetCameraY = SorrowMIDlet.clampValue(y, minCameraY, maxCameraY);
        }
        // The snap also forces a full back-buffer repaint, because the buffer's tiles no longer
        // match the new position.
        if (focusLocked) {
            viewport.fullRedraw = true;
            cameraX = targetCameraX;
            cameraY = targetCameraY;
            focusLocked = false;
        }
    }

    private int cellIndex(int x, int y, int width, int height) {
        // Clamps the tile column and row into the layer, then flattens them. Example: width 24, x
        // of 3.5 tiles and y of -1 give row 0, column 3, index 3.
        return SorrowMIDlet.clampValue(y / tileSize, 0, height - 1) * width
                + SorrowMIDlet.clampValue(x / tileSize, 0, width - 1);
    }

    final int findFloorY(int x, int y, boolean includeLedges) {
        boolean moved = false;
        // Bit 1 stops the walk; with includeLedges, bit 8 stops it too.
        int mask = 1;
        int limit = layerH[0] * 32 - 8;
        int px = viewport.toScale(x);
        // Snaps the start to the top of its 8-pixel sub-cell row.
        int py = viewport.toScale(y) / 8 * 8;
        if (includeLedges) {
            mask += 8;
        }
        // Starting in empty space, the walk steps down one sub-cell at a time until a stopping bit
        // appears.
        for (byte tile = tileAt(px, py); (tile & mask) == 0; tile = tileAt(px, py)) {
            moved = true;
            py += 8;
            // A start more than a tile above the room is moved to -32. Rows above the room read as
            // 0 in tileAt, so the walk carries on down from there.
            if (py < -32) {
                py = -32;
            }
            // Past the bottom there is no floor, reported as Integer.MAX_VALUE. The exception is
            // screen 26 of bank 6 outside room 29, which returns a fixed floor one and a half
            // tiles above the room bottom.
            if (py > limit) {
                if (GameScreen.screenBank == 6 && GameScreen.screenNumber == 26 && GameScreen.room != 29) {
                    return layer0Height - tileSize - (quarterTile << 1);
                }
                return Integer.MAX_VALUE;
            }
        }
        // Starting inside floor, climbs while the bit stays set, then steps back down to the top
        // of that run. Example: a start at 40 in floor that begins at 24 checks 40, 32, 24 and 16
        // (empty), then settles on 24.
        if (!moved) {
            while ((tileAt(px, py) & mask) != 0) {
                py -= 8;
                if (py < 0) {
                    return Integer.MAX_VALUE;
                }
            }
            py += 8;
        }
        byte tile = tileAt(px, py);
        // Bit 6 or 7 marks a slope or stepped edge, whose height computeEdgeOffset works out
        // within the sub-cell. Otherwise the sub-cell's top edge is returned in fixed units.
        if ((tile & ~0x3f) != 0) {
            return computeEdgeOffset(px, py, tile);
        }
        return viewport.toFixed(py / 8 * 8);
    }

    final int findCeilingY(int x, int y) {
        if (y > layer0Height) {
            return 0;
        }
        int px = viewport.toScale(x);
        int py = viewport.toScale(y);
        // Walks up over sub-cells without bit 2. Running past row 0 returns -40000.
        while ((tileAt(px, py) & 2) == 0) {
            py -= 8;
            if (py < 0) {
                return -40000;
            }
        }
        byte tile = tileAt(px, py);
        // Bit 6 sends the found sub-cell to computeEdgeOffset; otherwise its top edge is returned.
        if ((tile & 0x40) != 0) {
            return computeEdgeOffset(px, py, tile);
        }
        return viewport.toFixed(py / 8 * 8);
    }

    final int findLedgeY(int x, int y) {
        if (y > layer0Height) {
            return Integer.MAX_VALUE;
        }
        int px = viewport.toScale(x);
        int py = viewport.toScale(y);
        // Starts one sub-cell above y and climbs past empty sub-cells (byte 0).
        py -= 8;
        while (tileAt(px, py) == 0) {
            py -= 8;
            if (py < 0) {
                return Integer.MAX_VALUE;
            }
        }
        byte tile = tileAt(px, py);
        // The first non-empty sub-cell must carry bit 8, or there is no ledge.
        if ((tile & 8) == 0) {
            return Integer.MAX_VALUE;
        }
        // Climbs on through sub-cells with bit 2 or 8 and returns the bottom edge of the first one
        // above without them. Example: ledge bits at 48 and 40 and none at 32 give 40. Passing row
        // 0 gives -32.
        while ((tileAt(px, py) & 0xa) != 0) {
            py -= 8;
            if (py < 0) {
                return -32;
            }
        }
        return viewport.toFixed((py / 8 + 1) * 8);
    }

    final void unloadLayers() {
        // Acts only after a loadLevel. It frees the layer tables, the 64 strip handles and the
        // collision library, and clears levelLoaded so renderFrame draws nothing.
        if (levelLoaded) {
            layerData = null;
            for (int i = 0; i < 64; i++) {
                viewport.releaseImage(tileImages[i], false);
            }
            collisionBlocks = null;
            levelLoaded = false;
            SorrowMIDlet.collectGarbage();
        }
    }

    private int computeEdgeOffset(int x, int y, byte tile) {
        // Bottom edge of the sub-cell holding y. Every result is this value minus 8 plus an offset
        // from 0 to 8.
        int base = (y / 8 + 1) * 8;
        // Bit 7 (the byte is negative) selects stepped edges. With bit 6 as well, bits 4-5 give a
        // step of 0 to 3 quarters of a sub-cell: step 2 at y=45 gives 48 - 8 + 4 = 44.
        if ((tile & ~0x7f) != 0) {
            if ((tile & 0x40) != 0) {
                int step = (tile & 0x30) >> 4;
                return viewport.toFixed(base + (step * 8 >> 2) - 8);
            }
            // Without bit 6, bit 5 chooses between the top and the middle of the sub-cell.
            int step = (tile & 0x20) >> 5;
            return viewport.toFixed(base + (step * 8 >> 1) - 8);
        }
        // Otherwise the height follows x within the sub-cell, one pixel per pixel, mirrored when
        // value 4 is set. Example: x=70, y=45 gives offset 6 and a result of 46, or 42 when
        // mirrored.
        int offset = x % 8;
        if ((tile & 4) != 0) {
            offset = 8 - offset;
        }
        return viewport.toFixed(base + offset - 8);
    }

    /**
     * Converts scaled pixel coordinates to a collision byte. Each 32-pixel cell holds a block
     * number from collisionMap, and that block has 16 bytes in collisionBlocks: a 4x4 grid of
     * 8-pixel sub-cells, row by row. For example, x=70, y=45 gives cell (2, 1) and sub-cell (0,
     * 1), so the byte read is block*16 + 4.
     */
    private byte tileAt(int x, int y) {
        int width = layerW[0];
        int height = layerH[0];
        int cellX = x >> 5;
        // Shifting by 5 and by 3 splits a scaled pixel into its 32-pixel cell and its 8-pixel
        // sub-cell.
        int cellY = y >> 5;
        int subX = (x & 0x1f) >> 3;
        int subY = (y & 0x1f) >> 3;
        // Rows above or below the room read as empty (0). Columns outside are clamped, so points
        // left of the room read column 0's leftmost sub-cell and points right of it read the last
        // column's rightmost one.
        if (cellY >= 0 && cellY < height && subY >= 0) {
            if (cellX < 0) {
                cellX = 0;
                subX = 0;
            } else if (cellX >= width) {
                cellX = width - 1;
                subX = 3;
            } else if (subX < 0) {
                subX = 0;
            }
            short block = collisionMap[cellY * width + cellX];
            return (byte) (collisionBlocks[(block << 4) + ((subY << 2) + subX)] & 0xff);
        }
        return 0;
    }

    final byte tileAtPixel(int x, int y) {
        return tileAt(viewport.toScale(x), viewport.toScale(y));
    }

    final void updateCamera() {
        // The previous position is kept so scrollFlags can be derived after the move.
        prevCameraX = cameraX;
        prevCameraY = cameraY;
        // The new position comes from SorrowMIDlet.scaleDown of target and current, and is then
        // clamped to the room bounds.
        cameraX = SorrowMIDlet.scaleDown(targetCameraX, cameraX, 1);
        cameraY = SorrowMIDlet.scaleDown(targetCameraY, cameraY, 1);
        cameraX = SorrowMIDlet.clampValue(cameraX, 0, maxCameraX);
        cameraY = SorrowMIDlet.clampValue(cameraY, minCameraY, maxCameraY);
        // Shake offsets are added after clamping, so a shaking camera can leave the bounds for
        // that frame.
        if (shakeFrames != 0) {
            cameraX += midlet.randomMod(1000) - 500;
            cameraY += midlet.randomMod(1000) - 500;
            shakeFrames--;
        }
        // The flags compare against the shaken position, so shake also triggers edge repaints in
        // drawLayer.
        scrollFlags = 0;
        if (cameraX > prevCameraX) {
            scrollFlags |= 2;
        } else if (cameraX < prevCameraX) {
            scrollFlags |= 1;
        }
        if (cameraY > prevCameraY) {
            scrollFlags |= 8;
        } else if (cameraY < prevCameraY) {
            scrollFlags |= 4;
        }
        // Area 7 room 12 pins the camera a quarter tile above row 0, after the flags are set.
        if (GameScreen.room == 12 && GameScreen.area == 7) {
            cameraY = -quarterTile;
        }
    }

    /**
     * Maps the player to room cells, where one cell is 8 tiles; -1 stands for left of or above the
     * room. An exit fires when its cell equals the player's cell. On success it stores the target
     * area and room, the entry side in entrySide and the entry position, and marks the target
     * visited.
     */
    final boolean checkPortal() {
        int cellsW = this.roomCellsW;
        int cellsH = this.roomCellsH;
        // While GameScreen.shakeTimer is nonzero, no exit can fire.
        if (GameScreen.shakeTimer != 0) {
            return false;
        }
        int px = PlayerData.posX;
        int py = PlayerData.posY;
        // In area 8 room 3, a player not 32 wide within a tile of the bottom is treated as one
        // tile lower, and horizontal speed stops.
        if (GameScreen.room == 3 && GameScreen.area == 8 && player.width != 32
                && py > layer0Height - tileSize) {
            py += tileSize;
            player.speedX = 0;
        }
        // Moving upward near the top edge pushes py four tiles up, which makes it negative so it
        // can meet an exit in row -1.
        if (py <= tileSize + this.quarterTile && player.speedY < 0) {
            py -= tileSize * 4;
        }
        int cellX;
        if (px < 0) {
            cellX = -1;
        } else {
            cellX = px / cellSize;
        }
        int cellY;
        if (py < 0) {
            cellY = -1;
        } else {
            cellY = py / cellSize;
        }
        // record steps through the current room's exit entries in areaData, seven bytes each, in
        // step with the exit index.
        int record = roomRecordOffset + 5;
        for (int exit = 0; exit < exitCount; exit++) {
            int exitX = exitData[exit << 2];
            int exitY = exitData[(exit << 2) + 1];
            // Outside area 9 room 1 and area 5 room 5, an exit whose cell lies inside the grid is
            // moved to column cellsW. Coordinates past the grid are capped at cellsW and cellsH,
            // so such exits match a player one cell past the right or bottom edge.
            if ((GameScreen.area != 9 || GameScreen.room != 1)
                    && (GameScreen.area != 5 || GameScreen.room != 5)) {
                if (exitX >= 0 && exitX < cellsW && exitY >= 0 && exitY < cellsH) {
                    if (exitX >= 0 && exitX < cellsW) {
                        exitX = cellsW;
                    } else {
                        exitY = cellsH;
                    }
                }
                if (exitX > cellsW) {
                    exitX = cellsW;
                }
                if (exitY > cellsH) {
                    exitY = cellsH;
                }
            }
            if (exitX == cellX && exitY == cellY) {
                GameScreen.targetArea = (byte) exitData[(exit << 2) + 2];
                // Target areas of 10 and above are refused: targetArea becomes -1 and false is
                // returned.
                if (GameScreen.targetArea >= 10) {
                    GameScreen.targetArea = -1;
                    return false;
                }
                // entrySide: 3 = right edge, 2 = left, 1 = top, 4 = anything else.
                if (cellX == this.roomCellsW) {
                    GameScreen.entrySide = 3;
                } else if (cellX < 0) {
                    GameScreen.entrySide = 2;
                } else if (cellY < 0) {
                    GameScreen.entrySide = 1;
                } else {
                    GameScreen.entrySide = 4;
                }
                GameScreen.targetRoom = (byte) exitData[(exit << 2) + 3];
                // Area 9 room 4 opens only when getFlag(132, 5), (133, 5) and (134, 5) are all
                // nonzero. Otherwise text 69 is shown, both targets reset to -1 and the player
                // state is cleared.
                if (GameScreen.targetArea == 9 && GameScreen.targetRoom == 4
                        && (player.getFlag(132, 5) == 0 || player.getFlag(133, 5) == 0
                        || player.getFlag(134, 5) == 0)) {
                    viewport.showPopup(viewport.getText(69));
                    GameScreen.targetArea = -1;
                    GameScreen.targetRoom = -1;
                    player.clearState();
                    return false;
                }
                // The entry position keeps the player's offset within the cell. A player left of
                // the room (px < 0) maps to px + cellSize.
                int offsetX;
                if (px < 0) {
                    offsetX = px + cellSize;
                } else {
                    offsetX = px % cellSize;
                }
                int offsetY;
                // Above the room, the offset becomes py + cellSize minus half a tile. An interior
                // exit (entrySide 4) adds one tile.
                if (py < 0) {
                    offsetY = py + cellSize - (this.quarterTile << 1);
                } else {
                    offsetY = py % cellSize;
                    if (GameScreen.entrySide == 4) {
                        offsetY += tileSize;
                    }
                }
                // Bytes 5 and 6 of the exit are signed. Shifting left 5 and right 8 divides them
                // by 8, rounding down, to give whole cells. Example: 16 gives 2 cells, so a player
                // half a cell in enters at 2.5 cells.
                int shiftX = areaData[roomRecordArea][record + 5] << 5;
                int shiftY = areaData[roomRecordArea][record + 6] << 5;
                int cellsX = shiftX >> 8;
                int cellsY = shiftY >> 8;
                int shiftXFixed = cellsX * cellSize;
                int shiftYFixed = cellsY * cellSize;
                GameScreen.entryX = offsetX + shiftXFixed;
                GameScreen.entryY = offsetY + shiftYFixed;
                // Marks the target visited before it loads, so enterRoom's count includes it.
                markVisited(GameScreen.targetArea, GameScreen.targetRoom);
                return true;
            }
            record += 7;
        }
        // When no exit was taken, the player is held below the top edge, which is quarterTile or 0
        // when the player is 32 wide.
        int minY = this.quarterTile;
        if (player.width == 32) {
            minY = 0;
        }
        // Only posY is tested. It is reset to quarterTile in both cases, and both speeds stop.
        if (PlayerData.posY < minY) {
            PlayerData.posY = this.quarterTile;
            player.speedY = 0;
            player.speedX = 0;
        }
        return false;
    }

    final void renderFrame() {
        if (!levelLoaded) {
            return;
        }
        // clearScreen and computeLayerCamera must come first, because drawLayer and drawWrapped
        // read layerX and layerY.
        clearScreen();
        computeLayerCamera();
        bufferDrawn = false;
        // Drawn back to front. drawLayer returns true only for the first present layer, which it
        // puts in the back buffer. drawWrapped copies that buffer to the screen before later
        // layers paint over it directly.
        if (drawLayer(2)) {
            drawWrapped(2);
        }
        if (drawLayer(1)) {
            drawWrapped(1);
        }
        if (drawLayer(0)) {
            drawWrapped(0);
        }
    }

    private void markVisited(int area, int room) {
        // Sets bit (index & 31) of word (index >> 5). Flat index 67 sets bit 3 of word 2.
        int index = flatIndex(area, room);
        visitedBits[index >> 5] |= 1 << (index & 0x1f);
    }

    static int flatIndex(int area, int room) {
        // Sums the room counts of earlier areas, then adds room. Example: flatIndex(2, 5) is 45 +
        // 17 + 5 = 67.
        int start = 0;
        for (int i = 0; i < area; i++) {
            start += ROOMS_PER_AREA[i];
        }
        return room + start;
    }

    // returns (area << 16) + room within that area
    static int decodeLevel(int index) {
        // i walks the area start indices 0, 45, 62, 84 and so on, stopping at the first start
        // above index. area ends one past the match, hence the decrement. Example: 67 stops at 84
        // with start 62, giving (2 << 16) + 5. index must stay below 301, the table total.
        int area = 0;
        int start = 0;
        for (int i = 0; i <= index; i += ROOMS_PER_AREA[area++]) {
            start = i;
        }
        area--;
        return (index - start) + (area << 16);
    }

    final boolean isKeyRoom(int index) {
        return containsValue(keyRooms, index);
    }

    final boolean isHazard(int index) {
        return containsValue(hazardRooms, index);
    }

    private static boolean containsValue(short[] values, int value) {
        for (short entry : values) {
            if (value == entry) {
                return true;
            }
        }
        return false;
    }

    final void drawMap(boolean selecting) {
        // Flat index of the room whose column anchors the map; while selecting, the chosen key
        // room is used instead.
        short currentRoom = GameScreen.roomIndex;
        int centerX = viewport.displayWidth >> 1;
        int centerY = viewport.displayHeight >> 1;
        if (selecting) {
            currentRoom = keyRooms[selectedKeyRoom];
        }
        // Each flag reveals a group of areas without a visit: areas 0-1, areas 2-7, and areas 8
        // and above.
        boolean revealFirst = player.getFlag(129, 5) == 1;
        boolean revealMiddle = player.getFlag(130, 5) == 1;
        boolean revealLast = player.getFlag(131, 5) == 1;
        int decoded = decodeLevel(currentRoom);
        int currentArea = decoded >> 16 & 0xffff;
        int currentAreaRoom = decoded & 0xffff;
        // Map coordinates of area 0 room 0 fix the vertical origin and the scroll range.
        int originOffset = findRoomOffset(0, 0);
        byte originX = areaData[0][originOffset + 1];
        byte originY = areaData[0][originOffset + 2];
        int currentOffset = findRoomOffset(currentArea, currentAreaRoom);
        byte currentX = areaData[currentArea][currentOffset + 1];
        // At mapScrollMax, area 0 room 0 sits at screen centre; at 0, the current room's column
        // does. The range is 48 map units wide.
        mapScrollMax = currentX - originX;
        mapScrollMin = mapScrollMax - 48;
        mapScrollX = SorrowMIDlet.clampValue(mapScrollX, mapScrollMin, mapScrollMax);
        for (int room = 0; room < 290; room++) {
            int roomDecoded = decodeLevel(room);
            int area = roomDecoded >> 16 & 0xffff;
            int areaRoom = roomDecoded & 0xffff;
            int bit = 1 << (room & 0x1f);
            // Skips area 2 room 13, area 5 rooms 6, 7 and 14, and disabled areas. A room is drawn
            // if it is visited, current, revealed by a flag, or the first key room while
            // selecting.
            if ((area != 2 || areaRoom != 13) && (disabledAreas & 1 << area) == 0
                    && (area != 5 || areaRoom != 6 && areaRoom != 7 && areaRoom != 14)
                    && ((visitedBits[room >> 5] & bit) != 0
                    || areaRoom == GameScreen.room && area == GameScreen.area
                    || revealFirst && area < 2 || revealMiddle && area >= 2 && area <= 7
                    || revealLast && area > 7 || selecting && room == keyRooms[0])) {
                int offset = findRoomOffset(area, areaRoom);
                // The high nibble of byte 4 is the exit count. Map position (-1, -1) means the
                // room has no map cell.
                int exits = areaData[area][offset + 4] >> 4 & 0xf;
                byte mapX = areaData[area][offset + 1];
                byte mapY = areaData[area][offset + 2];
                if (mapX != -1 || mapY != -1) {
                    int relX = mapX - currentX;
                    int relY = mapY - originY;
                    int scrolledX = relX + mapScrollX;
                    byte size = areaData[area][offset + 0];
                    int sizeH = size & 0xf;
                    int sizeW = size >> 4 & 0xf;
                    // Seven screen pixels per map unit. The size byte holds width in its high
                    // nibble and height in its low nibble.
                    int x = scrolledX * 7;
                    int y = relY * 7;
                    int w = sizeW * 7;
                    int h = sizeH * 7;
                    int left = x + centerX;
                    int top = y + centerY;
                    int color;
                    // Visited key rooms, visited hazard rooms and other visited rooms each get
                    // their own colour, and rooms shown without a visit get a fourth.
                    if ((visitedBits[room >> 5] & bit) != 0) {
                        if (isKeyRoom(room)) {
                            color = 16776960;
                        } else if (isHazard(room)) {
                            color = 16711680;
                        } else {
                            color = 255;
                        }
                    } else {
                        color = 8355711;
                    }
                    viewport.fillScreenRect(left, top, w, h, color);
                    // blinking marker for the player's cell
                    if (room == currentRoom && (viewport.frameCount & 4) != 0) {
                        int markerX = PlayerData.posX / cellSize * 7;
                        int markerY = PlayerData.posY / cellSize * 7;
                        if (markerX > w - 7) {
                            markerX = w - 7;
                        }
                        if (markerY > h - 7) {
                            markerY = h - 7;
                        }
                        viewport.fillScreenRect(left + markerX, top + markerY, 7, 7, 65280);
                    }
                    viewport.drawScreenRect(left, top, w, h, 16777215);
                    // Moves to the first exit entry; each exit takes seven bytes.
                    offset += 5;
                    for (int exit = 0; exit < exits; exit++) {
                        // Skips exit 0 of area 5 room 5 and any exit that targets area 10.
                        if ((area != 5 || areaRoom != 5 || exit != 0) && areaData[area][offset + 1] != 10) {
                            byte pos = areaData[area][offset + 0];
                            // byte >> 4 keeps the sign, so column 15 reads as -1, like the row.
                            // Example: 0x2F gives x 14 and row -7, clamped to 0, which makes a
                            // mark on the top edge.
                            int exitX = (pos >> 4) * 7;
                            // low nibble is a signed 4-bit row
                            int exitY = ((pos & 0xf) << 28 >> 28) * 7;
                            // A column inside the room means a top or bottom exit, marked with a
                            // horizontal 5-pixel line. Other exits are side exits, marked
                            // vertically.
                            if (exitX < w && exitX >= 0) {
                                if (exitY < 0) {
                                    exitY = 0;
                                }
                                viewport.drawScreenRect(exitX + left + 1, exitY + top, 5, 0, 0);
                            } else {
                                if (exitX < 0) {
                                    exitX = 0;
                                }
                                viewport.drawScreenRect(exitX + left, exitY + top + 1, 0, 5, 0);
                            }
                        }
                        offset += 7;
                    }
                }
            }
        }
    }

    private int findRoomOffset(int area, int room) {
        int offset = 0;
        if (areaData[area] == null) {
            return 0;
        }
        int recordSize;
        // Steps over records of 5 + 7 * exits bytes until byte 3 equals room and the low nibble of
        // byte 4 equals area. The record must exist in that area's data.
        for (; areaData[area][offset + 3] != room || (areaData[area][offset + 4] & 0xf) != area;
                offset += recordSize) {
            recordSize = (areaData[area][offset + 4] >> 4 & 0xf) * 7;
            recordSize += 5;
        }
        return offset;
    }

    // returns (usedWidth << 16) + usedHeight
    private int loadTileTable(int layer, byte[] data, int start) {
        short[] tiles = layerData[layer];
        int width = layerW[layer];
        int height = layerH[layer];
        int maxX = 0;
        int maxY = 0;
        int index = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                tiles[index] = (short) (((data[start + (index << 1)] & 0xff) << 8)
                        + (data[start + (index << 1) + 1] & 0xff));
                if (tiles[index] != 0) {
                    if (x > maxX) {
                        maxX = x;
                    }
                    if (y > maxY) {
                        maxY = y;
                    }
                }
                index++;
            }
        }
        // Example: a last nonzero tile at column 12 and row 9 gives (7 << 16) + 4.
        return (SorrowMIDlet.clampValue(maxX - 5, 0, width) << 16) + SorrowMIDlet.clampValue(maxY - 5, 0, height);
    }

    private boolean isVisited(int index) {
        if ((visitedBits[index >> 5] & 1 << (index & 0x1f)) != 0) {
            return true;
        }
        return false;
    }

    final void selectKeyRoom(int room) {
        // room must be one of keyRooms, because the scan stops only on a match.
        int i = 0;
        while (true) {
            if (room == keyRooms[i]) {
                selectedKeyRoom = i;
                return;
            }
            i++;
        }
    }

    final void nextKeyRoom() {
        // Advances, wrapping around, to the next visited key room. Index 0 always stops the
        // search. Example: from 2, with 3 and 4 unvisited and 5 visited, it lands on 5.
        do {
            selectedKeyRoom++;
            selectedKeyRoom %= keyRooms.length;
        } while (!isVisited(keyRooms[selectedKeyRoom]) && selectedKeyRoom != 0);
    }

    final void scanEdges() {
        // These become true at the first solid edge tile from the top and stay true, so gaps above
        // it are left alone.
        boolean leftSolid = false;
        boolean rightSolid = false;
        // Sample columns: half a sub-cell inside the left edge, and three sub-cells in from the
        // right edge.
        int leftX = quarterTile >> 1;
        int rightX = layer0Width - quarterTile * 3;
        // Covers tile rows from the second to the next-to-last, so copyTile always has a row above
        // and a row below.
        for (int y = (quarterTile >> 1) + tileSize; y < layer0Height - tileSize; y += tileSize) {
            if (countSolidRows(leftX, y) == 0) {
                // An empty edge tile with no exit on that side in its room-cell row is filled from
                // below. (y >> 3) / tileSize equals y / cellSize, the room-cell row.
                if (!hasExitAt(-1, (y >> 3) / tileSize) && leftSolid) {
                    copyTile(leftX, y);
                }
            } else {
                leftSolid = true;
            }
            if (countSolidRows(rightX, y) == 0) {
                if (!hasExitAt(1, (y >> 3) / tileSize) && rightSolid) {
                    copyTile(rightX, y);
                }
            } else {
                rightSolid = true;
            }
        }
    }

    private void copyTile(int x, int y) {
        // Copies both the tile and its collision block from the row below. The row above gets them
        // too, unless countSolidRows reports it fully solid (4).
        int cell = cellIndex(x, y, layerW[0], layerH[0]);
        short tile = layerData[0][cell + layerW[0]];
        short collision = collisionMap[cell + layerW[0]];
        layerData[0][cell] = tile;
        collisionMap[cell] = collision;
        if (countSolidRows(x, y - tileSize) != 4) {
            layerData[0][cell - layerW[0]] = tile;
            collisionMap[cell - layerW[0]] = collision;
        }
    }

    private int countSolidRows(int x, int y) {
        int rows = 0;
        // Samples a 4 by 4 grid at sub-cell spacing from (x, y). It counts the sample rows where
        // any point has bit 1 or 2, giving 0 to 4.
        for (int dy = 0; dy < quarterTile << 2; dy += quarterTile) {
            boolean solid = false;
            for (int dx = 0; dx < quarterTile << 2; dx += quarterTile) {
                if ((tileAtPixel(x + dx, y + dy) & 3) != 0) {
                    solid = true;
                }
            }
            if (solid) {
                rows++;
            }
        }
        return rows;
    }

    private boolean hasExitAt(int side, int cellY) {
        for (int i = 0; i < exitCount; i++) {
            int exitX = exitData[i << 2];
            // side -1 matches left-edge exits (column -1) and side 1 matches any other column. Any
            // other side value matches nothing.
            if (exitData[(i << 2) + 1] == cellY && (side == 1 && exitX != -1 || side == -1 && exitX == -1)) {
                return true;
            }
        }
        return false;
    }

    private void loadExits() {
        byte area = GameScreen.area;
        int offset = this.roomRecordOffset;
        // GameScreen.area must be the area in which loadLevel found roomRecordOffset.
        exitCount = areaData[area][offset + 4] >> 4 & 0xf;
        offset += 5;
        for (int i = 0; i < exitCount; i++) {
            byte pos = areaData[area][offset + 0];
            int cellY = pos & 0xf;
            int cellX = pos >> 4 & 0xf;
            // 15 in either nibble means -1, one cell outside the left or top edge.
            if (cellX == 15) {
                cellX = -1;
            }
            if (cellY == 15) {
                cellY = -1;
            }
            byte targetArea = areaData[area][offset + 1];
            // Both coordinates become Integer.MAX_VALUE, so hasExitAt's row test never matches
            // them. checkPortal refuses them by target area.
            if (targetArea >= 10) {
                cellX = Integer.MAX_VALUE;
                cellY = Integer.MAX_VALUE;
            }
            exitData[i << 2] = cellX;
            exitData[(i << 2) + 1] = cellY;
            exitData[(i << 2) + 2] = targetArea;
            exitData[(i << 2) + 3] = areaData[area][offset + 2];
            offset += 7;
        }
    }

    private void markBlocked(int area, int room, int target) {
        byte roomCount = ROOMS_PER_AREA[area];
        // Only enabled areas have records. Each exit whose target area equals target, and whose
        // target room equals room (or room is -1), gets position byte 127, which loadExits reads
        // as column 7, row -1.
        if ((disabledAreas & 1 << area) == 0) {
            for (int r = 0; r < roomCount; r++) {
                int offset = findRoomOffset(area, r);
                int exits = areaData[area][offset + 4] >> 4 & 0xf;
                offset += 5;
                for (int e = 0; e < exits; e++) {
                    if (target == areaData[area][offset + 1] && (room == areaData[area][offset + 2] || room == -1)) {
                        areaData[area][offset + 0] = 127;
                    }
                    offset += 7;
                }
            }
        }
    }

    private void blockExitsTo(int target) {
        // Applies markBlocked with room -1 to the area of each flat index, so exits to target are
        // rewritten in every enabled area.
        for (int room = 0; room < 290; room++) {
            int area = decodeLevel(room) >> 16 & 0xffff;
            if ((disabledAreas & 1 << area) == 0) {
                markBlocked(area, -1, target);
            }
        }
    }

    private void loadLayerImages(short[] tiles, int count, int fileIndex, int screenId) {
        // 256 colours of three bytes each. Each palette entry below fills one row of 16 colours.
        byte[] palette = new byte[768];
        int palettePos = 0;
        GameScreen.midlet.setLoadingText("");
        // The first two bytes of the palette library give the offset of its colour table.
        byte[] paletteLib = new byte[midlet.loadResource(null, "pal_lib_v1.col", null, true, 0, 0)];
        midlet.loadResource(null, "pal_lib_v1.col", paletteLib, false, 0, 0);
        int colorBase = ((paletteLib[0] & 0xff) << 8) + (paletteLib[1] & 0xff);
        // A two-digit prefix, so file index 7 gives "07". The charset and block names use the
        // index as given, before 16 is mapped to 0 for the palette lookup.
        String prefix = "" + fileIndex / 10 + fileIndex % 10;
        String charsetName = prefix + "_8x8.csr";
        byte[] charset = new byte[midlet.loadResource(null, charsetName, null, true, 0, 0)];
        midlet.loadResource(null, charsetName, charset, false, 0, 0);
        if (fileIndex == 16) {
            fileIndex = 0;
        }
        int pos = 4;
        int entryLength = 0;
        int entryKey;
        int entryFile;
        // Skips entries until one matches screenId and fileIndex. Each entry is a key byte, then a
        // byte with the file in its low nibble and a count in its high nibble, then that many
        // palette-row indices. A matching entry must exist.
        do {
            pos += entryLength;
            entryKey = paletteLib[pos++] & 0xff;
            entryFile = paletteLib[pos] & 0xf;
            entryLength = paletteLib[pos++] >> 4 & 0xf;
        } while (entryKey != screenId || entryFile != fileIndex);
        for (int i = 0; i < entryLength; i++) {
            int colorIndex = paletteLib[pos++] & 0xff;
            // Each index selects 16 two-byte colours, 32 bytes at colorBase + index * 32. The
            // value 255 leaves that palette row at zero.
            if (colorIndex != 255) {
                int src = (colorIndex << 5) + colorBase;
                for (int c = 0; c < 16; c++) {
                    // 15-bit colour to 8-bit RGB channels
                    int color = ((paletteLib[src++] & 0xff) << 8) + (paletteLib[src++] & 0xff);
                    // Example: the word 0x7C00 gives channels 0, 0 and 0xF8, and 0x001F gives
                    // 0xF8, 0 and 0.
                    palette[palettePos++] = (byte) (color << 3 & 0xf8);
                    palette[palettePos++] = (byte) (color >> 2 & 0xf8);
                    palette[palettePos++] = (byte) (color >> 7 & 0xf8);
                }
            } else {
                palettePos += 48;
            }
        }
        SorrowMIDlet.collectGarbage();
        String blocksName = prefix + "_b2.mod";
        byte[] blocks = new byte[midlet.loadResource(null, blocksName, null, true, 0, 0)];
        midlet.loadResource(null, blocksName, blocks, false, 0, 0);
        // 1024 bytes per slot, one byte per pixel of a 32 by 32 tile.
        byte[] pixels = new byte[count * 1024];
        for (int i = 0; i < count; i++) {
            // Slots past the unique tiles hold -1 and are skipped. yieldThread runs between
            // blocks.
            if (tiles[i] != -1) {
                midlet.yieldThread();
                blitBlock(blocks, tiles[i] & 0x3fff, charset, pixels, i, tiles[i] & 0xc000);
            }
        }
        SorrowMIDlet.collectGarbage();
        int strip = 0;
        // Each strip is eight slots, 256 by 32 pixels, taken from consecutive 8192-byte runs of
        // pixels. loadLevel passes a multiple of 8, so the last strip is also 32 tall. Example: 24
        // slots give strips 0 and 1 in the loop and strip 2 after it.
        for (; count > 8; count -= 8) {
            tileImages[strip] = viewport.createIndexedImage(256, 32, 256, pixels, palette, 16, 0, strip * 256 * 32, 0,
                    false, 0);
            strip++;
        }
        tileImages[strip] = viewport.createIndexedImage(256, count / 8 * 32, 256, pixels, palette, 16, 0,
                strip * 256 * 32, 0, false, 0);
        SorrowMIDlet.collectGarbage();
    }

    private void blitBlock(byte[] blocks, int block, byte[] charset, byte[] pixels, int slot, int flags) {
        int rowStep = 4;
        if (block == 0) {
            return;
        }
        // flags holds bits 14 and 15 of the tile id. Bit 15 mirrors horizontally by walking cells
        // 3, 2, 1, 0. Bit 14 mirrors vertically by starting at the bottom row and stepping by -4.
        int flip = (flags >> 14) & 3;
        int start;
        int colStep;
        if ((flip & 2) != 0) {
            start = 3;
            colStep = -1;
        } else {
            start = 0;
            colStep = 1;
        }
        if ((flip & 1) != 0) {
            start += 12;
            rowStep = -4;
        }
        // Slot s sits at column s & 7 and strip s >> 3 of the 256-pixel-wide pixel array.
        int dest = (slot & 7) * 32 + (slot >> 3) * 32 * 256;
        // Blocks follow a 4-byte header and take 32 bytes each: 16 character cells of 2 bytes.
        int src = 4 + block * 32;
        for (int row = 0; row < 4; row++) {
            int cell = start;
            for (int col = 0; col < 4; col++) {
                // In the first byte, the top bits are a per-cell flip combined with the block's by
                // XOR, bits 2-5 are the palette row, and the low 2 bits are the top of a 10-bit
                // character index. The second byte supplies the index's low 8 bits.
                int cellFlip = blocks[src] >> 6 ^ flip;
                int paletteRow = blocks[src] >> 2 & 0xf;
                copyTile8x8(charset, ((blocks[src++] & 3) << 8) + (blocks[src++] & 0xff), pixels, dest, cell,
                        paletteRow, cellFlip);
                cell += colStep;
            }
            start += rowStep;
        }
    }

    private static void copyTile8x8(byte[] charset, int charIndex, byte[] pixels, int dest, int cell, int paletteRow,
            int flip) {
        // 32 bytes per 8 by 8 character: 4 bytes per line, two 4-bit pixels per byte, high nibble
        // first.
        int src = charIndex * 32;
        // The pixel value is nibble + paletteRow * 16, an index into the 256-colour palette.
        // Nibble 5 in row 3 gives 53.
        int colorOffset = paletteRow << 4;
        // Places cell 0-15 of the 4 by 4 grid inside the 32 by 32 tile, at 8 pixels per cell on
        // 256-pixel lines.
        int pos = dest + (cell % 4 * 8 + cell / 4 * 8 * 256);
        int lineStep;
        // A vertical flip starts at the cell's last line (7 * 256) and moves upward.
        if ((flip & 1) != 0) {
            lineStep = -256;
            pos += 1792;
        } else {
            lineStep = 256;
        }
        // A horizontal flip writes each line's eight pixels from right to left.
        if ((flip & 2) != 0) {
            for (int line = 0; line < 8; line++) {
                byte b1 = charset[src++];
                pixels[pos + 7] = (byte) ((b1 >> 4 & 0xf) + colorOffset & 0xff);
                pixels[pos + 6] = (byte) ((b1 & 0xf) + colorOffset & 0xff);
                byte b2 = charset[src++];
                pixels[pos + 5] = (byte) ((b2 >> 4 & 0xf) + colorOffset & 0xff);
                pixels[pos + 4] = (byte) ((b2 & 0xf) + colorOffset & 0xff);
                byte b3 = charset[src++];
                pixels[pos + 3] = (byte) ((b3 >> 4 & 0xf) + colorOffset & 0xff);
                pixels[pos + 2] = (byte) ((b3 & 0xf) + colorOffset & 0xff);
                byte b4 = charset[src++];
                pixels[pos + 1] = (byte) ((b4 >> 4 & 0xf) + colorOffset & 0xff);
                pixels[pos + 0] = (byte) ((b4 & 0xf) + colorOffset & 0xff);
                pos += lineStep;
            }
        } else {
            for (int line = 0; line < 8; line++) {
                byte b1 = charset[src++];
                pixels[pos + 0] = (byte) ((b1 >> 4 & 0xf) + colorOffset & 0xff);
                pixels[pos + 1] = (byte) ((b1 & 0xf) + colorOffset & 0xff);
                byte b2 = charset[src++];
                pixels[pos + 2] = (byte) ((b2 >> 4 & 0xf) + colorOffset & 0xff);
                pixels[pos + 3] = (byte) ((b2 & 0xf) + colorOffset & 0xff);
                byte b3 = charset[src++];
                pixels[pos + 4] = (byte) ((b3 >> 4 & 0xf) + colorOffset & 0xff);
                pixels[pos + 5] = (byte) ((b3 & 0xf) + colorOffset & 0xff);
                byte b4 = charset[src++];
                pixels[pos + 6] = (byte) ((b4 >> 4 & 0xf) + colorOffset & 0xff);
                pixels[pos + 7] = (byte) ((b4 & 0xf) + colorOffset & 0xff);
                pos += lineStep;
            }
        }
    }

    /**
     * Loads the room given by (GameScreen.area, GameScreen.room). ROOM_SCREENS packs bits 10-15 as
     * the file index, 6-9 as the bank and 0-5 as the screen id. The screen file is indexed only
     * when the file changes, and then only this screen's bytes are read.
     */
    final void loadLevel() {
        layerCount = 0;
        byte room = GameScreen.room;
        byte area = GameScreen.area;
        if (room == 4 && area == 9) {
            GameScreen.specialRoom = true;
        } else {
            GameScreen.specialRoom = false;
        }
        int index = flatIndex(area, room);
        short screen = ROOM_SCREENS[index];
        // Example: 7616 gives file index 7, bank 7 and screen id 0, read from "07_v1.srn".
        int fileIndex = screen >> 10 & 0x3f;
        int screenId = screen >> 0 & 0x3f;
        int bank = screen >> 6 & 0xf;
        GameScreen.screenBank = (byte) bank;
        GameScreen.screenNumber = (byte) screenId;
        int roomIndex = flatIndex(area, room);
        GameScreen.hazardRoom = isHazard(roomIndex);
        GameScreen.keyRoom = isKeyRoom(roomIndex);
        quarterTile = tileSize >> 2;
        GameScreen.midlet.setLoadingText("");
        String screenFile = "" + fileIndex / 10 + fileIndex % 10 + "_v1.srn";
        // The file is indexed only when the file changes, so rooms that share a file reuse
        // screenIndex.
        if (fileIndex != loadedScreenFile) {
            byte[] data = new byte[midlet.loadResource(null, screenFile, null, true, 0, 0)];
            midlet.loadResource(null, screenFile, data, false, 0, 0);
            for (int layer = 0; layer < 3; layer++) {
                layerLen[layer] = 0;
            }
            // index of (id, bank) keys and their offsets in the screen file
            int entry = 0;
            // Each screen is an 8-byte header, plus 4 bytes per layer-0 cell (collision and tile
            // words) and 2 bytes per cell of layers 1 and 2. The update step uses the sizes the
            // body just read, so pos jumps past the indexed screen. With all lengths at 0, the
            // first pos is 0.
            for (int pos = -8 + ((layerLen[0] << 2) + (layerLen[1] << 1) + (layerLen[2] << 1) + 8); pos < data.length;
                    pos += (layerLen[0] << 2) + (layerLen[1] << 1) + (layerLen[2] << 1) + 8) {
                int id = data[pos + 1] & 0x7f;
                byte entryBank = data[pos + 0];
                // Only the low 7 bits of byte 1 form the id.
                screenIndex[entry++] = (entryBank & 0xffff) + ((id & 0xffff) << 16);
                screenIndex[entry++] = pos;
                for (int layer = 0; layer < 3; layer++) {
                    byte size = data[pos + 2 + (layer << 1)];
                    if (size != 0) {
                        // In the size byte, bits 3-6 give the width and bits 0-2 the height, each
                        // in units of 8 tiles. Example: 26 gives 24 by 16, which is 384 cells.
                        layerLen[layer] = ((size >> 3 & 0xf) << 3) * ((size >> 0 & 7) << 3);
                    } else {
                        layerLen[layer] = 0;
                    }
                }
            }
            // entry now points at the next key slot, so entry + 1 is an offset slot. The file
            // length stored there closes the last screen.
            screenIndex[entry + 1] = data.length;
            SorrowMIDlet.collectGarbage();
            loadedScreenFile = fileIndex;
        }
        int entry = 0;
        int entryId;
        int entryBank;
        // The screen must be in the index, because the scan stops only on a match.
        do {
            int key = screenIndex[entry];
            entryId = key >> 16 & 0xffff;
            entryBank = key & 0xffff;
            entry += 2;
        } while (entryId != screenId || entryBank != bank);
        int offset = screenIndex[entry - 1];
        int length = screenIndex[entry + 1] - screenIndex[entry - 1];
        byte[] data = new byte[length];
        midlet.loadResource(null, screenFile, data, false, length, offset);
        for (int layer = 0; layer < 3; layer++) {
            byte size = data[2 + (layer << 1)];
            if (size != 0) {
                layerW[layer] = (size >> 3 & 0xf) << 3;
                layerH[layer] = (size >> 0 & 7) << 3;
                if (layer == 0) {
                    roomCellsW = layerW[layer] >> 3;
                    roomCellsH = layerH[layer] >> 3;
                }
                layerCellsW[layer] = layerW[layer] >> 3;
                layerCellsH[layer] = layerH[layer] >> 3;
                layerLen[layer] = layerW[layer] * layerH[layer];
                layerCount++;
            } else {
                layerLen[layer] = 0;
            }
        }
        layerData = null;
        layerData = new short[3][];
        for (int layer = 0; layer < 3; layer++) {
            layerData[layer] = null;
            if (layerLen[layer] != 0) {
                layerData[layer] = new short[layerLen[layer]];
                if (layer == 0) {
                    layer0Width = layerW[0] * tileSize;
                    layer0Height = layerH[0] * tileSize;
                }
                layerScrollMode[layer] = data[3 + (layer << 1)] >> 0 & 0x1f;
            }
        }
        // Layer 0's collision words follow the 8-byte header, big-endian, before the tile tables.
        collisionMap = new short[layerLen[0]];
        for (int i = 0; i < layerLen[0] << 1; i += 2) {
            collisionMap[i >> 1] = (short) (((data[8 + i] & 0xff) << 8) + (data[9 + i] & 0xff));
        }
        int pos = 8 + layerLen[0] * 2;
        for (int layer = 0; layer < 3; layer++) {
            if (layerLen[layer] != 0) {
                layerExtentX[layer] = loadTileTable(layer, data, pos);
                // loadTileTable packs the column extent in the high half and the row extent in the
                // low half; they are split here.
                layerExtentY[layer] = layerExtentX[layer] & 0xffff;
                layerExtentX[layer] >>= 16;
                pos += layerLen[layer] * 2;
            }
        }
        SorrowMIDlet.collectGarbage();
        int total = 0;
        for (int layer = 0; layer < 3; layer++) {
            total += layerLen[layer];
        }
        // Distinct tile ids across all layers. Slot 0 is kept for id 0, so empty cells stay 0,
        // which drawing skips. Example: ids 0, 7, 7, 12 give slots 0, 1, 1, 2.
        short[] uniqueTiles = new short[total];
        SorrowMIDlet.fillShorts(uniqueTiles, (short) -1);
        uniqueTiles[0] = 0;
        int uniqueCount = 1;
        for (int layer = 0; layer < 3; layer++) {
            short[] tiles = layerData[layer];
            for (int i = 0; i < layerLen[layer]; i++) {
                int j;
                for (j = 0; uniqueTiles[j] != tiles[i] && j < uniqueCount; j++) {}
                if (j == uniqueCount) {
                    uniqueTiles[uniqueCount++] = tiles[i];
                }
            }
        }
        // Rounded up to a multiple of eight so every strip image is full.
        int slots = (uniqueCount + 7) / 8 * 8;
        if (slots > viewport.maxTileSlots) {
            viewport.maxTileSlots = slots;
        }
        // uniqueTiles must still hold the raw ids here, since the remap below searches them.
        loadLayerImages(uniqueTiles, slots, fileIndex, screenId);
        // replace tile ids with their slot in the loaded images
        for (int layer = 0; layer < 3; layer++) {
            short[] tiles = layerData[layer];
            for (int i = 0; i < layerLen[layer]; i++) {
                int slot = 0;
                // Every id was added above, so this search ends.
                short tile = (short) (tiles[i] & 0xffff);
                for (; uniqueTiles[slot] != tile; slot++) {}
                tiles[i] = (short) slot;
            }
        }
        SorrowMIDlet.collectGarbage();
        // The view is one tile narrower and shorter than the buffer, and viewLeft centres it on
        // screen.
        viewPixelW = (viewCols - 1) * 32;
        viewSpanX = (viewCols - 1) * tileSize;
        viewLeft = viewport.viewWidth - viewPixelW >> 1;
        viewTop = 0;
        viewPixelH = (viewRows - 1) * 32;
        viewSpanY = (viewRows - 1) * tileSize;
        viewFullY = viewRows * tileSize;
        // The camera can move right until 7.5 tiles remain, and down until 9 tiles remain. Rooms
        // smaller than that keep the bound at 0.
        maxCameraX = layerW[0] * tileSize - viewSpanX - (tileSize >> 1);
        roomPixelHeight = layerH[0] * tileSize;
        maxCameraY = layerH[0] * tileSize - viewFullY;
        if (maxCameraY < 0) {
            maxCameraY = 0;
        }
        if (maxCameraX < 0) {
            maxCameraX = 0;
        }
        // Rooms taller than one cell keep the camera at least one tile down.
        if (roomCellsH > 1) {
            minCameraY = tileSize;
        } else {
            minCameraY = 0;
        }
        cellSize = tileSize << 3;
        // Remembered together with roomRecordArea, which checkPortal uses.
        this.roomRecordOffset = findRoomOffset(GameScreen.area, GameScreen.room);
        roomRecordArea = GameScreen.area;
        GameScreen.midlet.setLoadingText("");
        collisionBlocks = new byte[midlet.loadResource(null, "hit_lib_v1.hit", null, true, 0, 0)];
        midlet.loadResource(null, "hit_lib_v1.hit", collisionBlocks, false, 0, 0);
        // Must come last, because findFloorY needs the collisionMap, collisionBlocks, layer sizes
        // and tileSize set above.
        this.centerFloorY = findFloorY(layer0Width >> 1, layer0Height - (tileSize << 1), false);
        levelLoaded = true;
    }

    private boolean drawLayer(int layer) {
        int length = layerLen[layer];
        int width = layerW[layer];
        short[] tiles = layerData[layer];
        int bufferWidth = image.getWidth();
        int bufferHeight = image.getHeight();
        int height = this.layerH[layer];
        int viewBottom = viewport.viewBottom;
        if (length != 0) {
            if (!bufferDrawn) {
                // first layer drawn this frame goes into the wrapping back buffer
                bufferDrawn = true;
                // Redirects viewport drawing into the back buffer until it is restored below.
                viewport.backGraphics = graphics;
                int lx = layerX[layer];
                int ly = layerY[layer];
                int px = viewport.toScale(lx);
                int py = viewport.toScale(ly);
                // Top-left tile index from the layer position. Past the table end nothing is
                // drawn, but true is still returned, so drawWrapped runs.
                int start = px / 32 + py / 32 * width;
                if (start > length) {
                    viewport.backGraphics = viewport.paintGraphics;
                    return true;
                }
                // The tile's place in the buffer: the layer's pixel position modulo the buffer
                // size, snapped to a tile.
                int bx = px % bufferWidth;
                int by = py % bufferHeight;
                int col = bx / 32 * 32;
                int row = by / 32 * 32;
                int firstCol = col;
                // Area 7 room 37 is repainted in full every frame.
                if (GameScreen.room == 37 && GameScreen.area == 7) {
                    viewport.fullRedraw = true;
                }
                // A full repaint clears the buffer and draws every row. A row that would run past
                // the table wraps to the start.
                if (viewport.fullRedraw) {
                    graphics.setColor(0);
                    graphics.setClip(0, 0, 500, 500);
                    graphics.fillRect(0, 0, 500, 500);
                    for (int r = 0; r < viewRows; r++) {
                        int x = firstCol;
                        if (start + viewCols > length) {
                            start -= length;
                        }
                        if (start < 0) {
                            start = 0;
                        }
                        drawRow(x, row, start, tiles, bufferWidth, length, false);
                        row += 32;
                        if (row >= bufferHeight) {
                            row -= bufferHeight;
                        }
                        start += width;
                    }
                } else {
                    // An incremental repaint draws only what each scrollFlags bit exposed: the top
                    // row for up, the bottom row for down, the first column for left and the last
                    // for right. Empty tiles are cleared because the buffer still holds old tiles
                    // there.
                    if ((scrollFlags & 4) != 0) {
                        drawRow(col, row, start, tiles, bufferWidth, length, true);
                    }
                    if ((scrollFlags & 8) != 0) {
                        drawRow(firstCol, (row + 32 * (viewRows - 1)) % bufferHeight, start + width * (viewRows - 1),
                                tiles, bufferWidth, length, true);
                    }
                    if ((scrollFlags & 1) != 0) {
                        drawColumn(col, row, start, tiles, bufferHeight, width, length, true);
                    }
                    if ((scrollFlags & 2) != 0) {
                        drawColumn((col + (viewCols - 1) * 32) % bufferWidth, row, start + viewCols - 1, tiles,
                                bufferHeight, width, length, true);
                    }
                }
                viewport.backGraphics = viewport.paintGraphics;
                return true;
            }
            // Later layers draw straight to the screen, shifted by the part of a tile that the
            // layer position cuts off.
            int lx = layerX[layer];
            int ly = layerY[layer];
            int start = cellIndex(lx, ly, width, height);
            if (start > length) {
                return false;
            }
            int offX = lx % tileSize;
            int offY = ly % tileSize;
            int screenX = viewport.toScreenX(-offX);
            int y = viewport.toScreenY(-offY) + this.rowOffset * 32;
            int rowX = screenX;
            for (int r = 0; r < viewRows; r++) {
                int x = rowX;
                // Past the end, layer 0 stops drawing, while other layers wrap to the table start
                // and repeat vertically.
                if (start + viewCols > length) {
                    if (layer == 0) {
                        return false;
                    }
                    start -= length;
                }
                if (start < 0) {
                    start = 0;
                }
                int index = start;
                int clipH = 32;
                // Rows are clipped at viewBottom, and rows wholly below it are skipped.
                if (y + 32 > viewBottom) {
                    clipH = viewBottom - y;
                }
                if (clipH > 0) {
                    for (int c = 0; c < viewCols; c++) {
                        short tile = tiles[index++];
                        if (tile != 0) {
                            // slot & 7 picks the column within strip slot / 8.
                            int tileCol = tile & 7;
                            int tileRow = (tile >> 3) & 0;
                            viewport.drawImageClipped(tileImages[tile / 8], x, y, 32, clipH, tileCol * 32,
                                    tileRow * 32);
                        }
                        x += 32;
                    }
                }
                y += 32;
                start += width;
            }
            return false;
        }
        return false;
    }

    private void drawRow(int x, int y, int start, short[] tiles, int wrapWidth, int length, boolean clearEmpty) {
        for (int c = 0; c < viewCols; c++) {
            // Both the table index and the buffer x wrap, so a row can start anywhere in either.
            start %= length;
            short tile = tiles[start++];
            if (tile != 0) {
                int tileCol = tile & 7;
                int tileRow = (tile >> 3) & 0;
                viewport.drawImageClipped(tileImages[tile / 8], x, y, 32, 32, tileCol * 32, tileRow * 32);
            } else if (clearEmpty) {
                viewport.fillScreenRect(x, y, 32, 32, 0);
            }
            x += 32;
            if (x >= wrapWidth) {
                x -= wrapWidth;
            }
        }
    }

    private void drawColumn(int x, int y, int start, short[] tiles, int wrapHeight, int width, int length,
            boolean clearEmpty) {
        for (int r = 0; r < viewRows; r++) {
            // Steps one table row per buffer row, wrapping y at the buffer height and the index at
            // the table length.
            int index = start % length;
            short tile = tiles[index];
            if (tile != 0) {
                int tileCol = tile & 7;
                int tileRow = (tile >> 3) & 0;
                viewport.drawImageClipped(tileImages[tile / 8], x, y, 32, 32, tileCol * 32, tileRow * 32);
            } else if (clearEmpty) {
                viewport.fillScreenRect(x, y, 32, 32, 0);
            }
            y += 32;
            if (y >= wrapHeight) {
                y -= wrapHeight;
            }
            start = index + width;
        }
    }

    // draws the wrapping back buffer to the screen in four pieces
    private void drawWrapped(int layer) {
        int bufferWidth = image.getWidth();
        int bufferHeight = image.getHeight();
        // The visible span is one tile less than the buffer in each direction: 224 by 256 pixels.
        int spanW = (viewCols - 1) * 32;
        int spanH = (viewRows - 1) * 32;
        int screenX = viewport.toScreenX(0);
        int screenY = viewport.toScreenY(0);
        int px = viewport.toScale(layerX[layer]);
        int py = viewport.toScale(layerY[layer]);
        // The view's top-left corner in the buffer. The view can cross the buffer's right and
        // bottom edges, which splits it into four rectangles.
        int srcX = px % bufferWidth;
        int srcY = py % bufferHeight;
        // Example: srcX 200 gives a 56-pixel first width and a 168-pixel second one; srcY 100
        // gives heights of 188 and then 68.
        int firstW = bufferWidth - srcX;
        int firstH = bufferHeight - srcY;
        int secondX = firstW;
        int secondW = spanW - firstW;
        int secondH = firstH;
        int thirdX = firstW;
        int thirdY = firstH;
        int thirdW = secondW;
        int thirdH = spanH - firstH;
        int fourthY = thirdY;
        int fourthW = firstW;
        int fourthH = thirdH;
        // Each piece is cut at viewBottom. Once a clipped height is zero or less, the remaining
        // pieces are skipped.
        if (screenY + firstH > viewport.viewBottom && (firstH = viewport.viewBottom - screenY) <= 0) {
            return;
        }
        viewport.backGraphics.setClip(screenX, screenY, firstW, firstH);
        // Top-left piece: buffer point (srcX, srcY) lands on the screen origin.
        viewport.backGraphics.drawImage(image, -srcX + screenX, -srcY + screenY, 0);
        if (screenY + secondH > viewport.viewBottom && (secondH = viewport.viewBottom - screenY) <= 0) {
            return;
        }
        viewport.backGraphics.setClip(secondX + screenX, screenY, secondW, secondH);
        // Top-right piece, taken from the buffer's left edge and placed after the first width.
        viewport.backGraphics.drawImage(image, firstW + screenX, -srcY + screenY, 0);
        if (thirdY + screenY + thirdH > viewport.viewBottom
                && (thirdH = viewport.viewBottom - (thirdY + screenY)) <= 0) {
            return;
        }
        viewport.backGraphics.setClip(thirdX + screenX, thirdY + screenY, thirdW, thirdH);
        // Bottom-right piece, taken from the buffer's top-left corner.
        viewport.backGraphics.drawImage(image, firstW + screenX, firstH + screenY, 0);
        if (fourthY + screenY + fourthH > viewport.viewBottom
                && (fourthH = viewport.viewBottom - (fourthY + screenY)) <= 0) {
            return;
        }
        viewport.backGraphics.setClip(screenX, fourthY + screenY, fourthW, fourthH);
        // Bottom-left piece, after which the clip returns to the view.
        viewport.backGraphics.drawImage(image, -srcX + screenX, firstH + screenY, 0);
        viewport.setClipToView();
    }

    private void clearScreen() {
        // Clears eight tiles across and bgYOffset down, the area above viewBottom, to 0.
        viewport.fillLogicalRect(0, 0, viewCols * tileSize, viewport.bgYOffset, 0);
    }

    private void computeLayerCamera() {
        for (int layer = 0; layer < 3; layer++) {
            int length = layerLen[layer];
            int mode = layerScrollMode[layer];
            int width = layerW[layer];
            int height = layerH[layer];
            // Parallax compares this layer's used extent (the column extent less 1) with layer
            // 0's.
            int extentX = layerExtentX[layer] - 1;
            int extentY = layerExtentY[layer];
            int x = 0;
            int y = 0;
            if (length != 0) {
                x = cameraX;
                y = cameraY;
                // Modes 0 and 6 follow the camera. Mode 2 moves at half speed sideways, and modes
                // 3, 4 and 5 scale x, y or both by the extent ratio. Any other mode also follows
                // the camera.
                switch (mode) {
                    case 0:
                    case 6:
                        // Layer 2 stays at the origin in rooms whose layer 0 mode isn't 0, unless
                        // the room is a hazard or key room.
                        if (layer == 2 && !GameScreen.hazardRoom && !GameScreen.keyRoom
                                && layerScrollMode[0] != 0) {
                            x = 0;
                            y = 0;
                        }
                        break;
                    case 2:
                        x >>= 1;
                        break;
                    case 3:
                        // Example: cameraX 1000, a layer extent of 10 (used as 9) and a layer-0
                        // extent of 20 give 450.
                        x = x * extentX / layerExtentX[0];
                        break;
                    case 4:
                        y = y * extentY / layerExtentY[0];
                        break;
                    case 5:
                        x = x * extentX / layerExtentX[0];
                        y = y * extentY / layerExtentY[0];
                        break;
                    default:
                        break;
                }
                // A layer one cell tall stays at row 0 when the view has 8 rows; in area 7 room 12
                // it sits a quarter tile up, as in updateCamera.
                if (height == 8 && viewRows == 8) {
                    y = 0;
                    if (GameScreen.room == 12 && GameScreen.area == 7) {
                        y = -quarterTile;
                    }
                }
                // A layer one cell wide moves at most one tile sideways.
                if (width == 8) {
                    x = SorrowMIDlet.clampValue(x, 0, tileSize);
                }
            }
            layerX[layer] = x;
            layerY[layer] = y;
        }
    }
}
