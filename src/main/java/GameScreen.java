/*
 * Game state lives mostly in static fields (area, room, roomIndex, the portal targets, and the
 * position in PlayerData) that StageData and the tests read and write, while per-canvas fields
 * hold keys, timers and drawing state. initCanvas must run before startNewGame, which builds the
 * StageData, restores a verified save and enters the room; only after that can update and paint
 * work on the stage. Key events OR bits into keys and pressed, and update consumes pressed once
 * per frame and dispatches on screenState to the play or the map logic. paint points backGraphics
 * at the graphics it is given, so the drawing helpers draw only during a paint.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's canvas. It reads the keys, runs one frame of play in update(), and paints the room,
 * the player and the map. StageData draws through the helpers here. World units are pixels with
 * six fraction bits (toFixed).
 */
final class GameScreen extends Canvas {
    /**
     * Values of screenState; update and paint branch on them, and handling stateChanged picks the
     * title track only for SCREEN_TITLE.
     */
    static final int SCREEN_TITLE = 0;
    static final int SCREEN_PLAY = 2;
    static final int SCREEN_MAP = 3;
    /**
     * One bit per action, ORed into keys and pressed by keyBit; several can be set at once.
     */
    static final int BIT_LEFT = 1;
    static final int BIT_RIGHT = 2;
    static final int BIT_UP = 4;
    static final int BIT_FIRE = 8;
    static final int BIT_MAP = 16;
    /**
     * 40 pixels, 2560 units; posY is the player's feet, so the head is at posY minus this.
     */
    static final int PLAYER_HEIGHT = 40 << 6;
    /**
     * Per-frame speeds in world units: sideways the player moves 6 pixels a frame.
     */
    static final int WALK_SPEED = 6 << 6;
    /**
     * A jump sets speedY to -20 pixels, but gravity is added in the same frame, so steps of 18, 16
     * and so on down to 2 pixels follow and speed reaches 0 on the tenth frame: a 90-pixel rise
     * when no ceiling or ledge cuts it short.
     */
    static final int JUMP_SPEED = 20 << 6;
    static final int GRAVITY = 2 << 6;
    /**
     * Cap on downward speed: with 2 pixels of gravity a frame, a fall from rest reaches 16 pixels
     * a frame on its eighth frame.
     */
    static final int MAX_FALL = 16 << 6;
    /**
     * Frames for showPopup's text; update counts it down in every screen, about 1.7 s at 58 ms a
     * frame.
     */
    static final int POPUP_FRAMES = 30;
    /**
     * The demo's play time: three minutes at the loop's 58 ms frame pace.
     */
    static final int DEMO_FRAMES = 180000 / 58;
    /**
     * Track names passed to the MIDlet's playMusic; SoundTest reads them back as currentMusic.
     */
    static final String MUSIC_TITLE = "title";
    static final String MUSIC_PLAY = "stage";
    /**
     * Effect numbers given to playSfx; SoundTest finds an effect's player at this index of
     * sfxPlayers.
     */
    static final int SFX_SELECT = 0;
    static final int SFX_MENUMOVE = 4;
    static final int SFX_PICKUP = 5;
    /**
     * Added to an effect number, it plays while a choice is open.
     */
    static final int SFX_IN_CHOICE = 0x80;
    /**
     * Area, room, the visited bits (10 ints), the flags, and the checksum that saveRecord adds.
     */
    static final int SAVE_SIZE = 2 + 40 + 256 + 4;

    static SorrowMIDlet midlet;
    static PlayerData playerData;
    static int activeMode;
    static byte area;
    static byte room;
    /**
     * Flat room number from StageData.flatIndex(area, room); enterCurrentRoom refreshes it, and
     * Emulator.walk watches it to notice a room change.
     */
    static short roomIndex;
    static byte screenBank;
    static byte screenNumber;
    static boolean specialRoom;
    static boolean hazardRoom;
    static boolean keyRoom;
    static int shakeTimer;
    /**
     * Destination read by updatePlay once checkPortal reports an exit: the area and room to enter
     * and the position (entryX, entryY) to start at.
     */
    static byte targetArea;
    static byte targetRoom;
    static int entrySide;
    static int entryX;
    static int entryY;

    int transitionTimer;
    boolean stateChanged;
    int vibration;
    int musicVolume;
    int sfxVolume;
    /**
     * Starts on the title; startNewGame switches it to SCREEN_PLAY.
     */
    int screenState = SCREEN_TITLE;
    boolean sfxReady;
    int bgYOffset;
    /**
     * Bottom of the play view in screen pixels: setClipToView clips to it and the popup text is
     * drawn halfway down to it.
     */
    int viewBottom;
    /**
     * Set when update handles stateChanged, cleared after each play frame is painted.
     */
    boolean fullRedraw;
    int displayWidth;
    int displayHeight;
    /**
     * Counts update calls made while not paused; the tests wait on it to know the loop has run.
     */
    int frameCount;
    int maxTileSlots;
    int viewWidth;
    Graphics backGraphics;
    Graphics paintGraphics;

    StageData stage;
    BitmapFont font;
    String[] texts;
    /**
     * Image numbers index this table: createIndexedImage fills the first empty slot and
     * releaseImage empties one, so at most 64 images exist at once.
     */
    Image[] images = new Image[64];
    /**
     * Keys held, and keys pressed since the last frame.
     */
    int keys;
    /**
     * Set by keyPressed and cleared at the end of each update, so a press between two frames acts
     * on the next frame even if the key is already released.
     */
    int pressed;
    /**
     * Whether movePlayer ended the last frame standing; a jump starts only when this is true.
     */
    boolean onGround;
    /**
     * Counted only in updatePlay, so time spent on the map does not count toward DEMO_FRAMES.
     */
    int playFrames;
    String popupText;
    /**
     * Frames left for popupText; paint shows the text only during play while this is above 0.
     */
    int popupTimer;

    static void setMidlet(SorrowMIDlet owner) {
        midlet = owner;
    }

    static void attachMidlet(SorrowMIDlet owner) {
        // A fresh PlayerData, so each of its 256 flags starts at 0.
        playerData = new PlayerData();
    }

    /**
     * Full screen, music, effects and vibration on, and the font and texts loaded.
     */
    final void initCanvas(SorrowMIDlet owner) {
        // Full screen is set first so getWidth and getHeight report the full-screen size.
        setFullScreenMode(true);
        displayWidth = getWidth();
        displayHeight = getHeight();
        viewWidth = displayWidth;
        musicVolume = 100;
        sfxVolume = 100;
        vibration = 1;
        font = new BitmapFont();
        font.loadFont("/font.bin");
        // text.bin holds a short count followed by that many readUTF strings; getText indexes the
        // result.
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/text.bin"));
        try {
            texts = new String[in.readShort()];
            for (int i = 0; i < texts.length; i++) {
                texts[i] = in.readUTF();
            }
            in.close();
        } catch (IOException ex) {
            System.out.println("error texts:" + ex.toString());
        }
    }

    /**
     * Restores the saved game when verifyRecord accepts it, else starts at area 0 room 0.
     */
    final void startNewGame() {
        stage = new StageData();
        stage.bind(this);
        stage.initBuffers();
        area = 0;
        room = 0;
        // When verifyRecord returns false, area and room stay 0 and neither the visited bits nor
        // the flags are touched.
        byte[] record = new byte[SAVE_SIZE];
        if (midlet.verifyRecord(record)) {
            area = record[0];
            room = record[1];
            // Four bytes make one int, first byte highest: bytes 01 02 03 04 give 0x01020304; the
            // four 8-bit shifts push out whatever the int held before, so each of the ten ints
            // ends as exactly its saved bytes.
            for (int i = 0; i < 40; i++) {
                stage.visitedBits[i >> 2] = stage.visitedBits[i >> 2] << 8 | record[2 + i] & 0xff;
            }
            // Bytes from 42 on are the flags, one byte each.
            System.arraycopy(record, 42, playerData.flags, 0, playerData.flags.length);
        }
        // The room is entered first because placeOnFloor reads the width and centre floor of the
        // room just loaded; no position is stored in the record, so a restored game starts in the
        // middle of the saved room.
        enterCurrentRoom();
        placeOnFloor();
        screenState = SCREEN_PLAY;
        playFrames = 0;
        midlet.preloadSfx();
        sfxReady = true;
        midlet.playMusic(MUSIC_PLAY, false);
    }

    /**
     * Works from the static area and room, so callers set those first; the old room's layers are
     * unloaded before the new room is entered.
     */
    final void enterCurrentRoom() {
        stage.unloadLayers();
        stage.enterRoom();
        stage.scanEdges();
        roomIndex = (short) StageData.flatIndex(area, room);
    }

    private void placeOnFloor() {
        // Middle of layer 0, on its centre floor; clearState zeroes both speeds so no motion is
        // carried into the room.
        PlayerData.posX = stage.layer0Width >> 1;
        PlayerData.posY = stage.centerFloorY;
        playerData.clearState();
    }

    private void saveGame() {
        byte[] record = new byte[SAVE_SIZE];
        record[0] = area;
        record[1] = room;
        for (int i = 0; i < 40; i++) {
            // Inverse of startNewGame's packing: byte i takes int i >> 2 shifted right by 24, 16,
            // 8 or 0 bits for i & 3 of 0 to 3, and the cast keeps the low 8 bits.
            record[2 + i] = (byte) (stage.visitedBits[i >> 2] >> 24 - (i & 3) * 8);
        }
        System.arraycopy(playerData.flags, 0, record, 42, playerData.flags.length);
        midlet.saveRecord(record);
        // saveGame runs only when updatePlay arrives in a hazard room, and each save ends with the
        // pickup effect.
        midlet.playSfx(SFX_PICKUP);
    }

    /**
     * One frame of the game. Nothing moves while the MIDlet is paused.
     */
    final void update() {
        // The return comes before frameCount and before pressed is cleared, so presses made while
        // paused wait for the first frame after resume.
        if (midlet.paused) {
            return;
        }
        frameCount++;
        // Handling a state change forces a full redraw and restarts the music: the title track for
        // the title screen, the stage track for play and map.
        if (stateChanged) {
            stateChanged = false;
            fullRedraw = true;
            midlet.playMusic(screenState == SCREEN_TITLE ? MUSIC_TITLE : MUSIC_PLAY, false);
        }
        if (screenState == SCREEN_PLAY) {
            updatePlay();
        } else if (screenState == SCREEN_MAP) {
            updateMap();
        }
        if (popupTimer > 0) {
            popupTimer--;
        }
        // Cleared last so each press is seen by exactly one frame's logic.
        pressed = 0;
    }

    private void updatePlay() {
        playFrames++;
        // The map key wins: neither the warp check nor movement runs on that frame.
        if ((pressed & BIT_MAP) != 0) {
            screenState = SCREEN_MAP;
            return;
        }
        // UP in a room that isKeyRoom accepts opens the map as the warp choice with this room
        // selected, and the player does not move that frame.
        if ((pressed & BIT_UP) != 0 && stage.isKeyRoom(roomIndex)) {
            stage.selectKeyRoom(roomIndex);
            screenState = SCREEN_MAP;
            activeMode = 1;
            return;
        }
        movePlayer();
        // The position is set before enterCurrentRoom, and a hazard room then saves the game with
        // the new area and room.
        if (stage.checkPortal()) {
            area = targetArea;
            room = targetRoom;
            PlayerData.posX = entryX;
            PlayerData.posY = entryY;
            enterCurrentRoom();
            if (stage.isHazard(roomIndex)) {
                saveGame();
            }
        } else {
            // No exit here, or it refused: the player stays inside the room.
            PlayerData.posX = SorrowMIDlet.clampValue(PlayerData.posX, 0, stage.layer0Width - 1);
        }
        // Target that would put the player in the middle of the view span; updateCamera then
        // applies it.
        stage.setTarget(PlayerData.posX - (stage.viewSpanX >> 1), PlayerData.posY - (stage.viewSpanY >> 1));
        stage.updateCamera();
    }

    /**
     * Walls stop the player's sides; ceilings come from findCeilingY, ledges above from
     * findLedgeY (a rising player lands on one once his feet clear its top), and floors and
     * ledges below from findFloorY.
     */
    private void movePlayer() {
        PlayerData player = playerData;
        int x = PlayerData.posX;
        int y = PlayerData.posY;
        // Speed is rebuilt from the held keys each frame; LEFT wins when both are held.
        player.speedX = 0;
        if ((keys & BIT_LEFT) != 0) {
            player.speedX = -WALK_SPEED;
        } else if ((keys & BIT_RIGHT) != 0) {
            player.speedX = WALK_SPEED;
        }
        if (player.speedX != 0) {
            // Half the 16-pixel width is 8 pixels, 512 units; edge is the leading side after the
            // step.
            int side = toFixed(player.width >> 1);
            int edge = x + player.speedX + (player.speedX > 0 ? side : -side);
            boolean blocked = false;
            // Samples the column at 40, 32, 24, 16 and 8 pixels above the feet; the feet row
            // itself is not tested, and any tile with either of its low two bits set cancels the
            // whole step.
            for (int dy = PLAYER_HEIGHT; dy > 0; dy -= toFixed(8)) {
                blocked |= (stage.tileAtPixel(edge, y - dy) & 3) != 0;
            }
            if (!blocked) {
                x += player.speedX;
            }
        }
        // Needs a press this frame and ground under the player from the last frame, so holding
        // FIRE does not repeat jumps.
        if (onGround && (pressed & BIT_FIRE) != 0) {
            player.speedY = -JUMP_SPEED;
        }
        // Gravity applies on the ground too: standing on a floor, speedY becomes 128, the floor
        // check puts the feet back and onGround is set again.
        player.speedY = Math.min(player.speedY + GRAVITY, MAX_FALL);
        int newY = y + player.speedY;
        // Cleared here and set again only by a landing below.
        onGround = false;
        if (player.speedY < 0) {
            // The ceiling is searched from the head, with -40000 as its no-ceiling value; the head
            // is kept at least 8 pixels below the value returned.
            int ceiling = stage.findCeilingY(x, y - PLAYER_HEIGHT);
            if (ceiling != -40000 && newY - PLAYER_HEIGHT < ceiling + toFixed(8)) {
                newY = ceiling + toFixed(8) + PLAYER_HEIGHT;
                player.speedY = 0;
            }
            // Checked after the ceiling, so a ledge can override it; Integer.MAX_VALUE means no
            // ledge, and once newY is at the ledge top or above it the player stands on it.
            int ledge = stage.findLedgeY(x, y);
            if (ledge != Integer.MAX_VALUE && newY <= ledge) {
                newY = ledge;
                player.speedY = 0;
                onGround = true;
            }
        } else {
            // Falling or resting: reaching or passing the floor puts the feet exactly on it.
            int floor = stage.findFloorY(x, y, true);
            if (newY >= floor) {
                newY = floor;
                player.speedY = 0;
                onGround = true;
            }
        }
        PlayerData.posX = x;
        PlayerData.posY = newY;
    }

    /**
     * The plain map scrolls with LEFT and RIGHT. In the warp choice (activeMode 1) RIGHT steps to
     * the next visited warp room and FIRE travels there. The map key closes both.
     */
    private void updateMap() {
        // Plain map: held keys scroll one step per frame, LEFT raising mapScrollX and RIGHT
        // lowering it, so holding RIGHT for 12 frames scrolls 12 steps.
        if (activeMode == 0) {
            if ((keys & BIT_LEFT) != 0) {
                stage.mapScrollX++;
            }
            if ((keys & BIT_RIGHT) != 0) {
                stage.mapScrollX--;
            }
        } else if ((pressed & BIT_RIGHT) != 0) {
            stage.nextKeyRoom();
            midlet.playSfx(SFX_MENUMOVE | SFX_IN_CHOICE);
        } else if ((pressed & BIT_FIRE) != 0) {
            // decodeLevel gives the area in the bits from 16 up and the room in the low byte.
            int level = StageData.decodeLevel(stage.keyRooms[stage.selectedKeyRoom]);
            area = (byte) (level >> 16);
            room = (byte) level;
            enterCurrentRoom();
            placeOnFloor();
            midlet.playSfx(SFX_SELECT | SFX_IN_CHOICE);
            closeMap();
        }
        // Checked after the warp handling, so it also cancels the warp choice; after a warp, a
        // second closeMap changes nothing.
        if ((pressed & BIT_MAP) != 0) {
            closeMap();
        }
    }

    private void closeMap() {
        screenState = SCREEN_PLAY;
        activeMode = 0;
    }

    protected void paint(Graphics g) {
        paintGraphics = g;
        // Both targets are the paint graphics, so the helpers draw straight into whatever is being
        // painted.
        backGraphics = g;
        // Reset first because the helpers of the last paint left their own clip.
        g.setClip(0, 0, displayWidth, displayHeight);
        g.setColor(0);
        g.fillRect(0, 0, displayWidth, displayHeight);
        // Until a stage with a loaded level exists, only the loading text is drawn near the
        // bottom.
        if (stage == null || !stage.levelLoaded) {
            g.setColor(0xffffff);
            font.drawText(g, midlet.loadingText, 4, displayHeight - 12, 0);
        } else if (screenState == SCREEN_MAP) {
            stage.drawMap(activeMode != 0);
            // drawMap's helpers leave the clip on their last rectangle, so it is reset before the
            // text.
            g.setClip(0, 0, displayWidth, displayHeight);
            g.setColor(0xffffff);
            // Shown as whole and tenths: 12 and 5 give 12.5%.
            font.drawText(g, stage.completionPercent + "." + stage.completionTenths + "%", 4, 4, 0);
        } else if (screenState == SCREEN_PLAY) {
            stage.renderFrame();
            // The player box is clipped to the play view.
            setClipToView();
            g.setColor(0x00ff00);
            int width = playerData.width;
            // A box width pixels wide centred on posX, from the head down 40 pixels to the feet,
            // placed relative to the camera.
            g.fillRect(toScreenX(PlayerData.posX - stage.cameraX) - (width >> 1),
                    toScreenY(PlayerData.posY - stage.cameraY - PLAYER_HEIGHT), width, toScale(PLAYER_HEIGHT));
            fullRedraw = false;
            if (popupTimer > 0) {
                g.setColor(0xffffff);
                // Centred by assuming 6 pixels a character: 10 characters on a 240-pixel screen
                // start at (240 - 60) >> 1 = 90.
                font.drawText(g, popupText, displayWidth - popupText.length() * 6 >> 1, viewBottom >> 1, 0);
            }
        }
    }

    protected void keyPressed(int keyCode) {
        // Star sets the MIDlet's stopped flag, which StartTest shows ending the loop.
        if (keyCode == KEY_STAR) {
            midlet.stopped = true;
        }
        keys |= keyBit(keyCode);
        // Both held and pressed, so a tap released before the next frame still reaches update.
        pressed |= keyBit(keyCode);
    }

    protected void keyReleased(int keyCode) {
        // Only the held bit is cleared; the pressed bit waits for update.
        keys &= ~keyBit(keyCode);
    }

    private int keyBit(int keyCode) {
        // Pound is checked before getGameAction so it always means the map.
        if (keyCode == KEY_POUND) {
            return BIT_MAP;
        }
        switch (getGameAction(keyCode)) {
            case LEFT:
                return BIT_LEFT;
            case RIGHT:
                return BIT_RIGHT;
            case UP:
                return BIT_UP;
            case FIRE:
                return BIT_FIRE;
            // Unmapped keys give 0 and change nothing.
            default:
                return 0;
        }
    }

    final void setupFullScreen() {
        setFullScreenMode(true);
    }

    final void repaintNow() {
        // serviceRepaints blocks until the pending paint has run.
        repaint();
        serviceRepaints();
    }

    final void resetKeys() {
        // Only held keys; pending presses stay.
        keys = 0;
    }

    final void resetAll() {
        keys = 0;
        pressed = 0;
    }

    final boolean isPlayTimeExpired() {
        return playFrames >= DEMO_FRAMES;
    }

    final void returnToMenuState() {
        // Keeps the stage loaded, unlike returnToTitle, and switches to the title track.
        screenState = SCREEN_TITLE;
        activeMode = 0;
        midlet.playMusic(MUSIC_TITLE, false);
    }

    final void returnToTitle() {
        // Unloads, releases and drops the stage, so paint shows the loading text until
        // startNewGame builds a new one; the music is not changed here.
        screenState = SCREEN_TITLE;
        activeMode = 0;
        if (stage != null) {
            stage.unloadLayers();
            stage.releaseResources();
            stage = null;
        }
    }

    final int toFixed(int pixels) {
        // Times 64: 8 pixels are 512 units.
        return pixels << 6;
    }

    final int toScale(int units) {
        // Arithmetic shift, rounding toward negative infinity: -1 unit gives -1 pixel and 63 gives
        // 0.
        return units >> 6;
    }

    final int toScreenX(int units) {
        // Camera-relative world units to screen pixels inside the view.
        return stage.viewLeft + toScale(units);
    }

    final int toScreenY(int units) {
        return stage.viewTop + toScale(units);
    }

    // The drawing helpers set the clip to what they draw, as the back buffer's clip is left over
    // from the last tile.
    final void fillScreenRect(int x, int y, int w, int h, int rgb) {
        backGraphics.setClip(x, y, w, h);
        backGraphics.setColor(rgb);
        backGraphics.fillRect(x, y, w, h);
    }

    final void drawScreenRect(int x, int y, int w, int h, int rgb) {
        // drawRect covers w + 1 by h + 1 pixels, so the clip is one larger each way.
        backGraphics.setClip(x, y, w + 1, h + 1);
        backGraphics.setColor(rgb);
        backGraphics.drawRect(x, y, w, h);
    }

    final void fillLogicalRect(int x, int y, int w, int h, int rgb) {
        // Each value is scaled on its own, so a width is truncated independently of its x.
        fillScreenRect(toScale(x), toScale(y), toScale(w), toScale(h), rgb);
    }

    final void drawImageClipped(int image, int x, int y, int w, int h, int srcX, int srcY) {
        backGraphics.setClip(x, y, w, h);
        // The whole image is placed so its point (srcX, srcY) lands at (x, y), and the clip leaves
        // only a w by h cut-out of it.
        backGraphics.drawImage(images[image], x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
    }

    final void setClipToView() {
        // The height runs from viewTop down to viewBottom.
        backGraphics.setClip(stage.viewLeft, stage.viewTop, stage.viewPixelW, viewBottom - stage.viewTop);
    }

    /**
     * Makes an image from 8-bit colour indices and an RGB palette (3 bytes a colour) and returns
     * its number.
     */
    final int createIndexedImage(int width, int height, int scanWidth, byte[] pixels, byte[] palette, int rowColors,
            int paletteStart, int offset, int flags, boolean transparent, int transparentIndex) {
        int[] rgb = new int[width * height];
        for (int i = 0; i < rgb.length; i++) {
            // Row i / width and column i % width of the source, whose rows start scanWidth bytes
            // apart from offset: width 2, scanWidth 4 and i = 3 read offset + 5; paletteStart
            // shifts the colour number.
            int index = (pixels[offset + i / width * scanWidth + i % width] & 0xff) + paletteStart;
            // Three palette bytes make one opaque ARGB pixel.
            rgb[i] = 0xff000000 | (palette[index * 3] & 0xff) << 16 | (palette[index * 3 + 1] & 0xff) << 8
                    | palette[index * 3 + 2] & 0xff;
            // Compared after paletteStart is added, so transparentIndex is in palette numbering; 0
            // is a fully transparent pixel.
            if (transparent && index == transparentIndex) {
                rgb[i] = 0;
            }
        }
        int number = 0;
        while (images[number] != null) {
            number++;
        }
        // createRGBImage keeps the alpha only when transparent is true.
        images[number] = Image.createRGBImage(rgb, width, height, transparent);
        return number;
    }

    final void releaseImage(int number, boolean collect) {
        // The slot is free for the next createIndexedImage.
        images[number] = null;
        if (collect) {
            SorrowMIDlet.collectGarbage();
        }
    }

    final void showPopup(String text) {
        popupText = text;
        // A new popup replaces any text shown and restarts the 30-frame count.
        popupTimer = POPUP_FRAMES;
    }

    final String getText(int index) {
        return texts[index];
    }
}
