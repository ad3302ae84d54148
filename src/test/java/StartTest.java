/*
 * Runs the game with its own loop thread and checks the frame pace and the first room's pixels,
 * that pause freezes frames and drops the music while resume carries on in the same room, that the
 * quit key ends the loop and releases the screen, and that the demo limit returns to the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

public class StartTest {
    /**
     * Colours of the first room's screen: background, solid tiles and the player box.
     */
    static final int BACKGROUND = 0x101848;
    static final int SOLID = 0xa08060;
    static final int PLAYER = 0x00ff00;

    @Test
    public void startShowsTheFirstRoomWithTheLoopRunning() throws Exception {
        SorrowMIDlet midlet = Emulator.start(Emulator.create(), true);
        GameScreen screen = midlet.gameScreen;
        long start = System.currentTimeMillis();
        Emulator.frames(screen, 10);
        // the loop's pace is one frame in 58 ms
        assertTrue(screen.frameCount >= 10);
        // The bound allows eight full intervals of 58 ms, 464 ms.
        assertTrue(System.currentTimeMillis() - start >= 8 * 58);
        assertEquals(GameScreen.SCREEN_PLAY, screen.screenState);
        assertEquals(0, GameScreen.roomIndex);
        Image shown = Emulator.display.getDisplayImage();
        assertEquals(BACKGROUND, Emulator.pixel(shown, 60, 40));
        assertEquals(SOLID, Emulator.pixel(shown, 60, 232));
        // x = 120 is the middle of the 240-pixel screen, where the camera puts the player; y = 200
        // lies inside his box and 140 in solid tiles above him.
        assertEquals(PLAYER, Emulator.pixel(shown, 120, 200));
        assertEquals(SOLID, Emulator.pixel(shown, 120, 140));
        midlet.stopped = true;
        // Setting stopped ends the loop; join waits up to ten seconds.
        midlet.gameThread.join(10000);
    }

    @Test
    public void pauseHoldsTheGameAndResumeGoesOn() throws Exception {
        SorrowMIDlet midlet = Emulator.start(Emulator.create(), true);
        GameScreen screen = midlet.gameScreen;
        // an hour into the track the music still plays: the host closes a player at the track's end
        midlet.musicPlayer.setMediaTime(3600000000L);
        Emulator.frames(screen, 3);
        assertEquals(Player.STARTED, midlet.musicPlayer.getState());
        midlet.pauseApp();
        // pauseApp drops the music player.
        assertNull(midlet.musicPlayer);
        // After 100 ms for any frame in progress, no frame may run during the next 300 ms.
        Thread.sleep(100);
        int frames = screen.frameCount;
        Thread.sleep(300);
        assertEquals(frames, screen.frameCount);
        // startApp's resume of a paused MIDlet
        midlet.paused = false;
        screen.resetKeys();
        Emulator.frames(screen, 2);
        assertTrue(screen.frameCount > frames);
        // Resuming is no state switch, so stateChanged stays false and the stage track stays
        // current.
        assertFalse(screen.stateChanged);
        assertEquals("stage", midlet.currentMusic);
        assertEquals(GameScreen.SCREEN_PLAY, screen.screenState);
        assertEquals(0, GameScreen.roomIndex);
        midlet.stopped = true;
        midlet.gameThread.join(10000);
    }

    @Test
    public void quitKeyEndsTheLoopAndTheMidlet() throws Exception {
        SorrowMIDlet midlet = Emulator.start(Emulator.create(), true);
        GameScreen screen = midlet.gameScreen;
        Emulator.frames(screen, 2);
        screen.keyPressed(Canvas.KEY_STAR);
        // the host closes the media players before it lets the MIDlet go
        midlet.gameThread.join(10000);
        assertFalse(midlet.gameThread.isAlive());
        // Quitting sends the screen to the title and drops both its stage and the MIDlet's screen.
        assertEquals(GameScreen.SCREEN_TITLE, screen.screenState);
        assertNull(screen.stage);
        assertNull(midlet.gameScreen);
    }

    @Test
    public void expiredDemoReturnsToTheMenu() throws Exception {
        SorrowMIDlet midlet = Emulator.start(Emulator.create(), false);
        GameScreen screen = midlet.gameScreen;
        // demoMode is static, so the finally block resets it for later tests.
        SorrowMIDlet.demoMode = true;
        // 20 frames short of the limit: still in play after 2 frames, on the title after 30 more.
        screen.playFrames = GameScreen.DEMO_FRAMES - 20;
        (midlet.gameThread = new Thread(midlet)).start();
        try {
            Emulator.frames(screen, 2);
            assertEquals(GameScreen.SCREEN_PLAY, screen.screenState);
            Emulator.frames(screen, 30);
            assertEquals(GameScreen.SCREEN_TITLE, screen.screenState);
            assertEquals("title", midlet.currentMusic);
        } finally {
            SorrowMIDlet.demoMode = false;
            midlet.stopped = true;
            midlet.gameThread.join(10000);
        }
    }
}
