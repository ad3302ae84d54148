/*
 * Drives the map screen by hand: one test paints the map and checks each room's colour and the
 * blinking player marker, the other opens the warp choice, cycles through it and travels.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MapTest {
    static final int BLUE = 0x0000ff;
    static final int RED = 0xff0000;
    static final int YELLOW = 0xffff00;
    static final int GREY = 0x7f7f7f;
    static final int MARKER = 0x00ff00;

    @Test
    public void theMapShowsRoomsInTheirColours() throws Exception {
        GameScreen screen = Emulator.start(Emulator.create(), false).gameScreen;
        // rooms 1 (warp), 2 and 14 (save) of area 0 visited; flag 129 reveals areas 0 and 1
        screen.stage.visitedBits[0] |= 1 << 1 | 1 << 2 | 1 << 14;
        GameScreen.playerData.flags[129] = 1;
        screen.keyPressed(Canvas.KEY_POUND);
        screen.update();
        assertEquals(GameScreen.SCREEN_MAP, screen.screenState);
        // scrolls 12 cells: room r of area 0 is then at x = (2r - 12) * 7 + 120, y = 160; rooms 32
        // on, then areas 1 and 2, are the rows below
        Emulator.walk(screen, Canvas.RIGHT, 12);
        // With frameCount 4 the marker pixel shows green; at 0 the same pixel shows the room's
        // blue.
        screen.frameCount = 4;
        Image map = Emulator.paint(screen);
        // x = 36 is room 0, the current room, 50 is room 1 and 64 room 2, 78 the unvisited room 3,
        // and 232 the save room 14.
        assertEquals(BLUE, Emulator.pixel(map, 36 + 3, 163));
        assertEquals(MARKER, Emulator.pixel(map, 36 + 10, 163));
        assertEquals(YELLOW, Emulator.pixel(map, 50 + 3, 163));
        assertEquals(BLUE, Emulator.pixel(map, 64 + 3, 163));
        assertEquals(GREY, Emulator.pixel(map, 78 + 3, 163));
        assertEquals(RED, Emulator.pixel(map, 232 + 3, 163));
        // Rows 7 pixels apart: the rest of area 0 and area 1 are grey, and area 2, not revealed,
        // is black.
        assertEquals(GREY, Emulator.pixel(map, 36 + 3, 170));
        assertEquals(GREY, Emulator.pixel(map, 36 + 3, 177));
        assertEquals(0, Emulator.pixel(map, 36 + 3, 184));
        screen.frameCount = 0;
        assertEquals(BLUE, Emulator.pixel(Emulator.paint(screen), 36 + 10, 163));
        screen.keyPressed(Canvas.KEY_POUND);
        screen.update();
        assertEquals(GameScreen.SCREEN_PLAY, screen.screenState);
    }

    @Test
    public void aWarpTravelsToTheChosenVisitedWarpRoom() throws Exception {
        SorrowMIDlet midlet = Emulator.start(Emulator.create(), false);
        GameScreen screen = midlet.gameScreen;
        // warp rooms 57 (area 1 room 12) and 225 (area 7 room 40) visited, 289 not
        screen.stage.visitedBits[57 >> 5] |= 1 << (57 & 31);
        screen.stage.visitedBits[225 >> 5] |= 1 << (225 & 31);
        GameScreen.room = 1;
        screen.enterCurrentRoom();
        // Each walk presses, runs one frame and releases, so each call makes one step.
        Emulator.walk(screen, Canvas.UP, 1);
        assertEquals(GameScreen.SCREEN_MAP, screen.screenState);
        assertEquals(1, GameScreen.activeMode);
        Emulator.walk(screen, Canvas.RIGHT, 1);
        Emulator.walk(screen, Canvas.RIGHT, 1);
        assertEquals(225, screen.stage.keyRooms[screen.stage.selectedKeyRoom]);
        // A third RIGHT wraps to the first entry, and the next one selects room 57, the warp
        // target checked below.
        Emulator.walk(screen, Canvas.RIGHT, 1);
        assertEquals(0, screen.stage.selectedKeyRoom);
        Emulator.walk(screen, Canvas.RIGHT, 1);
        Emulator.walk(screen, Canvas.FIRE, 1);
        assertEquals(GameScreen.SCREEN_PLAY, screen.screenState);
        assertEquals(0, GameScreen.activeMode);
        assertEquals(1, GameScreen.area);
        assertEquals(12, GameScreen.room);
        assertEquals(57, GameScreen.roomIndex);
        // placeOnFloor put the player on the new room's centre floor.
        assertEquals(screen.stage.centerFloorY, PlayerData.posY);
    }
}
