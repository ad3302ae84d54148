/**
 * The player: position in world units, speeds, width, and the flags that the game's events set.
 */
final class PlayerData {
    /**
     * Static, so every PlayerData shares one position: posX is the centre and posY the feet.
     */
    static int posX;
    static int posY;
    /**
     * The player's width in pixels.
     */
    int width = 16;
    /**
     * Vertical speed in world units per frame, below 0 going up.
     */
    int speedY;
    /**
     * Horizontal speed in world units per frame.
     */
    int speedX;
    /**
     * One byte per flag, 0 or 1; saved with the game.
     */
    byte[] flags = new byte[256];

    final int getFlag(int flag, int table) {
        return flags[flag];
    }

    /**
     * Stops the player where he stands.
     */
    final void clearState() {
        speedY = 0;
        speedX = 0;
    }
}
