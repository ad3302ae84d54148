/*
 * Checks the game data through the headless emulator: a breadth-first walk over room exits proves
 * each exit leads to a loaded area and an existing room and counts the rooms reached, and a second
 * test reads an entry from a named archive.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DataTest {
    /**
     * Walks the exits from area 0 room 0, entering every room that they reach.
     */
    @Test
    public void everyRoomOnTheMapIsEnteredThroughExitsThatLeadToRooms() throws Exception {
        GameScreen screen = Emulator.start(Emulator.create(), false).gameScreen;
        StageData stage = screen.stage;
        // Indexed by flat room number; queue[0] is already 0, the start room, so count begins at
        // 1.
        boolean[] reached = new boolean[290];
        int[] queue = new int[290];
        int count = 1;
        reached[0] = true;
        // count grows as new rooms are found, and the walk ends when next catches up with it.
        for (int next = 0; next < count; next++) {
            int level = StageData.decodeLevel(queue[next]);
            GameScreen.area = (byte) (level >> 16);
            GameScreen.room = (byte) level;
            screen.enterCurrentRoom();
            assertTrue(stage.levelLoaded);
            for (int exit = 0; exit < stage.exitCount; exit++) {
                // Each exit takes four ints, the target area and room being the third and fourth.
                int area = stage.exitData[exit * 4 + 2];
                int room = stage.exitData[exit * 4 + 3];
                assertNotNull(stage.areaData[area]);
                assertTrue(room < StageData.ROOMS_PER_AREA[area]);
                int index = StageData.flatIndex(area, room);
                if (!reached[index]) {
                    reached[index] = true;
                    queue[count++] = index;
                }
            }
        }
        // areas 0, 1, 2, 7 and 9, less area 2 room 13, which the map hides
        assertEquals(45 + 17 + 22 + 56 + 26 - 1, count);
        assertEquals(count, stage.totalRooms);
    }

    /**
     * The start reads o9.bin from om.bin last; second.bin, a test archive, holds another o9.bin.
     */
    @Test
    public void anEntryIsReadFromTheArchiveThatItIsAskedFrom() throws Exception {
        SorrowMIDlet midlet = Emulator.start(Emulator.create(), false);
        byte[] entry = new byte[4];
        assertEquals(4, midlet.loadResource("second", "o9.bin", entry, false, 0, 0));
        assertArrayEquals(new byte[] {1, 2, 3, 4}, entry);
    }
}
