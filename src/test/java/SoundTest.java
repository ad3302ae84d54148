/*
 * Checks the MIDlet's audio: an effect's player is created once and reused, a new track closes the
 * old one, and zero music volume starts no player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {
    @Test
    public void anEffectPlaysAndItsPlayerIsKept() throws Exception {
        SorrowMIDlet midlet = Emulator.start(Emulator.create(), false);
        midlet.playSfx(GameScreen.SFX_PICKUP);
        // The player is kept at the effect's index, and the second playSfx reuses the same object.
        Player player = midlet.sfxPlayers[GameScreen.SFX_PICKUP];
        assertNotNull(player);
        midlet.playSfx(GameScreen.SFX_PICKUP);
        assertSame(player, midlet.sfxPlayers[GameScreen.SFX_PICKUP]);
    }

    @Test
    public void anotherTrackStopsTheFirst() throws Exception {
        SorrowMIDlet midlet = Emulator.start(Emulator.create(), false);
        // Startup leaves the stage track playing.
        Player stage = midlet.musicPlayer;
        assertEquals("stage", midlet.currentMusic);
        assertEquals(Player.STARTED, stage.getState());
        midlet.playMusic("title", false);
        assertEquals(Player.CLOSED, stage.getState());
        assertEquals("title", midlet.currentMusic);
        assertEquals(Player.STARTED, midlet.musicPlayer.getState());
    }

    @Test
    public void noMusicStartsWithItsVolumeAtZero() throws Exception {
        SorrowMIDlet midlet = Emulator.start(Emulator.create(), false);
        // Everything is stopped first so the stage track's player is gone; then a zero volume must
        // start none.
        midlet.stopAllAudio();
        midlet.gameScreen.musicVolume = 0;
        midlet.playMusic("title", false);
        assertNull(midlet.musicPlayer);
    }
}
