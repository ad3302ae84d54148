/*
 * JUnit tests that start the game through an emulator, press keys, advance frames and then check
 * the static state of GameScreen and PlayerData. Some tests walk across a room edge and check
 * which room is loaded, where the player stands and whether the camera moves. Others check walls,
 * jumping and landing, a sealed exit that needs three flags, and saving to a RecordStore. The save
 * tests restart the emulator, then check what the restored game reads back from that store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class WalkTest {
    /**
     * Sets area and room before enterCurrentRoom so that room is the one loaded, then overrides
     * posX and runs one update at that position.
     */
    static GameScreen startIn(int area, int room, int x) throws Exception {
        GameScreen screen = Emulator.start(Emulator.create(), false).gameScreen;
        GameScreen.area = (byte) area;
        GameScreen.room = (byte) room;
        screen.enterCurrentRoom();
        PlayerData.posX = x;
        screen.update();
        return screen;
    }

    @Test
    public void walkingRightEntersRoomOneAndLeftComesBackAtTheRightEnd() throws Exception {
        GameScreen screen = Emulator.start(Emulator.create(), false).gameScreen;
        Emulator.walk(screen, Canvas.RIGHT, 200);
        assertEquals(0, GameScreen.area);
        assertEquals(1, GameScreen.room);
        assertEquals(1, GameScreen.roomIndex);
        // Entering room 1 from its left side puts the player near that room's left edge, below
        // fixed 32.
        assertTrue(PlayerData.posX < screen.toFixed(32));
        screen.update();
        int cameraX = screen.stage.cameraX;
        Emulator.walk(screen, Canvas.RIGHT, 20);
        assertTrue(screen.stage.cameraX > cameraX);
        Emulator.walk(screen, Canvas.LEFT, 200);
        assertEquals(0, GameScreen.roomIndex);
        // Walking back through the left edge puts the player at the far right of room 0, past
        // fixed 480.
        assertTrue(PlayerData.posX > screen.toFixed(480));
    }

    @Test
    public void wallsCloseTheSideWithoutAnExit() throws Exception {
        GameScreen screen = Emulator.start(Emulator.create(), false).gameScreen;
        Emulator.walk(screen, Canvas.LEFT, 100);
        assertEquals(0, GameScreen.roomIndex);
        // The left wall holds the player exactly at fixed 32 + 8 rather than letting the walk
        // carry them off the room.
        assertEquals(screen.toFixed(32 + 8), PlayerData.posX);
    }

    @Test
    public void aJumpLandsOnThePlatformAndFallsBackBesideIt() throws Exception {
        GameScreen screen = Emulator.start(Emulator.create(), false).gameScreen;
        int floor = PlayerData.posY;
        screen.update();
        Emulator.key(screen, Canvas.FIRE, true);
        screen.update();
        Emulator.key(screen, Canvas.FIRE, false);
        for (int i = 0; i < 40; i++) {
            screen.update();
        }
        // Forty frames after the jump the player rests on the platform's top at fixed 128.
        assertEquals(screen.toFixed(128), PlayerData.posY);
        Emulator.walk(screen, Canvas.RIGHT, 20);
        for (int i = 0; i < 20; i++) {
            screen.update();
        }
        assertEquals(floor, PlayerData.posY);
    }

    @Test
    public void theSealedExitRefusesWithoutItsFlagsAndOpensWithThem() throws Exception {
        GameScreen screen = startIn(9, 25, 30000);
        Emulator.walk(screen, Canvas.RIGHT, 40);
        assertEquals(25, GameScreen.room);
        assertEquals("SEALED", screen.popupText);
        assertTrue(screen.popupTimer > 0);
        assertTrue(PlayerData.posX < screen.stage.layer0Width);
        assertEquals(0xffffff, Emulator.pixel(Emulator.paint(screen), 102, 121));
        // Sets flags 132 to 134 inclusive, three flags, which the exit checks before it lets the
        // player through.
        for (int flag = 132; flag <= 134; flag++) {
            GameScreen.playerData.flags[flag] = 1;
        }
        Emulator.walk(screen, Canvas.RIGHT, 40);
        assertEquals(9, GameScreen.area);
        assertEquals(4, GameScreen.room);
    }

    @Test
    public void aSaveRoomSavesTheGameThatTheNextStartRestores() throws Exception {
        GameScreen screen = startIn(0, 13, 30000);
        // Set before walking into save room 14 so the written record must carry it; the restart
        // checks it with getFlag(129, 5).
        GameScreen.playerData.flags[129] = 1;
        Emulator.walk(screen, Canvas.RIGHT, 40);
        assertEquals(14, GameScreen.room);
        GameScreen restored = Emulator.start(Emulator.restart(), false).gameScreen;
        assertEquals(0, GameScreen.area);
        assertEquals(14, GameScreen.room);
        assertEquals(14, GameScreen.roomIndex);
        assertEquals(1, GameScreen.playerData.getFlag(129, 5));
        // Bit 13 of the first word marks room 13, which was visited before the save.
        assertTrue((restored.stage.visitedBits[0] & 1 << 13) != 0);
        assertEquals(restored.stage.centerFloorY, PlayerData.posY);
    }

    @Test
    public void aRecordWithAWrongChecksumStartsANewGame() throws Exception {
        GameScreen screen = startIn(0, 13, 30000);
        Emulator.walk(screen, Canvas.RIGHT, 40);
        RecordStore store = RecordStore.openRecordStore(RecordStore.listRecordStores()[0], false);
        byte[] record = store.getRecord(1);
        // Changing one stored byte makes the checksum fail, so the restart ignores the record and
        // begins at room index 0.
        record[1]++;
        store.setRecord(1, record, 0, record.length);
        store.closeRecordStore();
        Emulator.start(Emulator.restart(), false);
        assertEquals(0, GameScreen.roomIndex);
        assertNotEquals(1, GameScreen.playerData.getFlag(129, 5));
    }
}
