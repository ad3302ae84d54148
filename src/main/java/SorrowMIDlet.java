/*
 * Runs the game's MIDlet lifecycle and drives a GameScreen from a dedicated thread that updates,
 * repaints and throttles every frame until stopped is set. startApp reads the upsell and demo
 * application properties, then creates the screen, initialises it together with the random
 * generator, sine table and audio, and starts the thread. Shared services for the screen live
 * here: resource loading from plain files or indexed .bin archives cached in fileData, checksummed
 * save data in record 1 of a record store, a byte-based pseudo-random generator, a 1024-entry sine
 * table, and MIDI music plus cached WAV effect players. pauseApp and destroyApp both release
 * audio, so players are recreated lazily on the next play.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class SorrowMIDlet extends MIDlet implements Runnable {
    /**
     * Shared scratch buffer for loadResourceShorts; it caps such loads at 16384 bytes.
     */
    static byte[] loadBuffer = new byte[16384];
    boolean paused = false;
    public String resourcePath;
    String loadedFileName = "";
    /**
     * The whole currently loaded archive, kept until an archive with a different name is
     * requested.
     */
    byte[] fileData;
    int entryCount;
    char[] searchKey = new char[16];
    String lastSearchKey = "";
    /**
     * Offset and length of the entry named by lastSearchKey, reused when the same entry is asked
     * for again.
     */
    int foundOffset;
    int foundLength;
    public boolean stopped;
    public GameScreen gameScreen;
    long sleepTime;
    long frameDeadline;
    long lastFrameTime;
    Thread gameThread;
    /**
     * While nonzero, the game loop keeps updating but does not repaint.
     */
    int updateLock = 0;
    static boolean upsellEnabled;
    static boolean upsellForced;
    static String upsellUrl;
    static boolean demoMode;
    static boolean demoForced;
    static String demoUrl;
    RecordStore recordStore = null;
    /**
     * 1024 entries covering one full period, filled by initSinTable.
     */
    static short[] sinTable;
    /**
     * Four-byte state for nextRandomByte, set to a fixed seed by seedRandom.
     */
    byte[] randomState = new byte[4];
    /**
     * Indexed by effect number, the same index used with sfxPriorityTable.
     */
    Player[] sfxPlayers;
    char[] sfxPriorities;
    static final char[] sfxPriorityTable;
    Player musicPlayer;
    String currentMusic;
    VolumeControl volumeControl;
    String loadingText = "";
    
    public SorrowMIDlet() {
        this.sfxPlayers = new Player[6];
        this.sfxPriorities = new char[6];
    }
    
    public void startApp() {
        final boolean b = this.getAppProperty("Media-Price") == null;
        if (b) {
            this.exitGame();
        }
        // A resume after pauseApp only unpauses and clears held keys, because the screen and
        // thread already exist.
        if (this.paused || this.gameScreen != null) {
            this.paused = false;
            this.gameScreen.resetKeys();
            return;
        }
        this.paused = false;
        try {
            String appProperty = this.getAppProperty("ms-upsell");
            String appProperty2 = this.getAppProperty("ms-upsellUrl");
            // Both the flag and its URL must be present. "1" enables the upsell, "2" also forces
            // it, and any other value leaves the flags unchanged.
            if (appProperty != null && appProperty2 != null) {
                if (appProperty.equals("1")) {
                    SorrowMIDlet.upsellEnabled = true;
                    SorrowMIDlet.upsellUrl = appProperty2;
                }
                else if (appProperty.equals("2")) {
                    SorrowMIDlet.upsellEnabled = true;
                    SorrowMIDlet.upsellUrl = appProperty2;
                    SorrowMIDlet.upsellForced = true;
                }
            }
        }
        catch (Exception ex) {}
        try {
            String appProperty = this.getAppProperty("ms-demoMode");
            String appProperty2 = this.getAppProperty("ms-demoUrl");
            if (appProperty != null && appProperty2 != null) {
                if (appProperty.equals("1")) {
                    SorrowMIDlet.demoMode = true;
                    SorrowMIDlet.demoUrl = appProperty2;
                }
                else if (appProperty.equals("2")) {
                    SorrowMIDlet.demoMode = true;
                    SorrowMIDlet.demoUrl = appProperty2;
                    SorrowMIDlet.demoForced = true;
                }
            }
        }
        catch (Exception ex2) {}
        // The screen must exist before initGame and before the thread starts, since both use
        // gameScreen.
        this.createScreen();
        Display.getDisplay(this).setCurrent(this.gameScreen);
        this.initGame();
        this.stopped = false;
        (this.gameThread = new Thread(this)).setPriority(Thread.MAX_PRIORITY);
        this.gameThread.start();
    }
    
    public void run() {
        this.gameLoop();
    }
    
    /**
     * The local counter makes the screen repaint every second frame, or every frame while
     * gameScreen.transitionTimer, decremented here each pass, stays positive.
     */
    final void gameLoop() {
        int transitionTimer = 0;
        while (!this.stopped) {
            this.gameScreen.update();
            --this.gameScreen.transitionTimer;
            if (!this.paused) {
                if (this.updateLock == 0) {
                    this.gameScreen.setupFullScreen();
                    if (++transitionTimer == 2 || this.gameScreen.transitionTimer > 0) {
                        this.gameScreen.repaintNow();
                        transitionTimer = 0;
                    }
                }
            }
            else {
                this.gameScreen.resetKeys();
            }
            this.throttleFrame();
            if (SorrowMIDlet.demoMode && this.gameScreen.isPlayTimeExpired()) {
                this.gameScreen.returnToMenuState();
            }
        }
        // Reached only after stopped becomes true; the title state is restored before the MIDlet
        // destroys itself.
        this.gameScreen.returnToTitle();
        this.exitGame();
    }
    
    final void throttleFrame() {
        // Targets 58 ms per frame measured from the end of the previous throttle. If the frame
        // took 20 ms, the thread sleeps 38 ms; sleeps are capped at one second.
        this.frameDeadline = this.lastFrameTime + 58L;
        this.sleepTime = this.frameDeadline - System.currentTimeMillis();
        if (this.sleepTime > 0L) {
            if (this.sleepTime > 1000L) {
                this.sleepTime = 1000L;
            }
            try {
                Thread.sleep(this.sleepTime);
            }
            catch (Exception ex) {
                System.out.println(ex.getMessage());
            }
        }
        this.yieldThread();
        // Stamped after the sleep and yield, so the next deadline counts from here.
        this.lastFrameTime = System.currentTimeMillis();
    }
    
    public void pauseApp() {
        this.paused = true;
        // Marks the screen so it can notice the pause; audio is freed because a paused MIDlet
        // should not hold players.
        this.gameScreen.stateChanged = true;
        this.releaseResources();
    }
    
    public void destroyApp(final boolean b) {
        this.releaseResources();
        Display.getDisplay(this).setCurrent(null);
        this.gameScreen = null;
        System.gc();
    }
    
    public final void exitGame() {
        this.destroyApp(true);
        this.notifyDestroyed();
    }
    
    final void createScreen() {
        this.gameScreen = new GameScreen();
    }
    
    /**
     * Order matters: the canvas is initialised before the random and sine setup, audio state is
     * reset before the game starts, and startNewGame runs last.
     */
    final void initGame() {
        this.gameScreen.initCanvas(this);
        this.initRandom();
        GameScreen.setMidlet(this);
        this.initMusicState();
        GameScreen.attachMidlet(this);
        this.gameScreen.startNewGame();
    }
    
    /**
     * Repaints immediately so the text appears during long loads, not on the next frame.
     */
    final void setLoadingText(final String loadingText) {
        this.loadingText = loadingText;
        this.gameScreen.repaintNow();
    }
    
    final void yieldThread() {
        Thread.yield();
    }
    
    public static void collectGarbage() {
        System.gc();
    }
    
    static void clearBytes(final byte[] array) {
        for (int length = array.length, i = 0; i < length; ++i) {
            array[i] = 0;
        }
    }
    
    static void clearInts(final int[] array) {
        for (int length = array.length, i = 0; i < length; ++i) {
            array[i] = 0;
        }
    }
    
    static void fillShorts(final short[] array, final short value) {
        for (int length = array.length, i = 0; i < length; ++i) {
            array[i] = value;
        }
    }
    
    /**
     * Reads n bytes as n/2 big-endian shorts, so bytes 0x01 and 0x02 become 258.
     */
    static void unpackShorts(final byte[] array, final short[] array2, final int n) {
        int i = 0;
        int n2 = 0;
        while (i < n) {
            array2[n2++] = (short)(((array[i++] & 0xFF) << 8) + (array[i++] & 0xFF) & 0xFFFF);
        }
    }
    
    /**
     * Opens the store, creating it if it does not exist; every caller closes it again through
     * closeRecords.
     */
    public final boolean openRecords() {
        try {
            this.recordStore = RecordStore.openRecordStore("", true);
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    public final boolean closeRecords() {
        try {
            this.recordStore.closeRecordStore();
            this.recordStore = null;
        }
        catch (Exception ex) {
            return false;
        }
        return true;
    }
    
    /**
     * Writes into the caller's array: its last four bytes are overwritten with the sum of all
     * earlier bytes, so the array must be at least 4 bytes long. For example, leading bytes 1, 2
     * and 255 (sum 258) give 0, 0, 1, 2.
     */
    public final boolean saveRecord(final byte[] record) {
        int sum = 0;
        final int checksumAt = record.length - 4;
        for (int i = 0; i < checksumAt; ++i) {
            sum += record[i] & 0xFF;
        }
        // The last four bytes hold a big-endian checksum of the preceding bytes.
        record[checksumAt + 0] = (byte)(sum >> 24);
        record[checksumAt + 1] = (byte)(sum >> 16);
        record[checksumAt + 2] = (byte)(sum >> 8);
        record[checksumAt + 3] = (byte)sum;
        if (!this.openRecords()) {
            return false;
        }
        int numRecords;
        try {
            numRecords = this.recordStore.getNumRecords();
        }
        catch (Exception ex) {
            this.closeRecords();
            return false;
        }
        // The save always lives in record 1: it is added to an empty store and overwritten
        // afterwards.
        if (numRecords == 0) {
            try {
                this.recordStore.addRecord(record, 0, record.length);
            }
            catch (Exception ex2) {
                this.closeRecords();
                return false;
            }
        }
        else {
            try {
                this.recordStore.setRecord(1, record, 0, record.length);
            }
            catch (Exception ex3) {
                this.closeRecords();
                return false;
            }
        }
        return this.closeRecords();
    }
    
    /**
     * Loads record 1 into the caller's array and returns true only if its stored checksum matches
     * the recomputed sum and the store closes cleanly. On a mismatch the array still holds the
     * loaded bytes.
     */
    public final boolean verifyRecord(final byte[] record) {
        final int checksumAt = record.length - 4;
        int sum = 0;
        if (!this.openRecords()) {
            return false;
        }
        try {
            this.recordStore.getRecord(1, record, 0);
        }
        catch (Exception ex) {
            this.closeRecords();
            return false;
        }
        int i = 0;
        while (i < checksumAt) {
            sum += record[i] & 0xFF;
            ++i;
        }
        if (((record[checksumAt] & 0xFF) << 24) + ((record[checksumAt + 1] & 0xFF) << 16) + ((record[checksumAt + 2] & 0xFF) << 8) + (record[checksumAt + 3] & 0xFF) != sum) {
            this.closeRecords();
            return false;
        }
        return this.closeRecords();
    }
    
    final void vibrate(final int duration) {
        if (this.gameScreen.vibration != 0) {
            Display.getDisplay(this).vibrate(duration);
        }
    }
    
    final void resetPath() {
        this.resourcePath = "";
    }
    
    /**
     * Clears loadedFileName too, so the next archive request reloads from the new directory even
     * if the name is the same.
     */
    final void enterDirectory(final String s) {
        this.loadedFileName = "";
        this.resetPath();
        this.resourcePath += s + "/";
    }
    
    /**
     * With archive null, reads the plain resource name under resourcePath; sizeOnly returns its
     * available() size without reading, readLength overrides that count and skipBytes skips
     * leading bytes. Otherwise name is looked up in archive + ".bin" and copied into array. The
     * return value is the byte count, or 0 if nothing was found.
     */
    final int loadResource(String archive, final String name, final byte[] array, final boolean sizeOnly, final int readLength, final int skipBytes) {
        int offset = 0;
        int length = 0;
        if (archive == null) {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream(this.resourcePath + name);
            if (resourceAsStream == null) {
                return 0;
            }
            try {
                int available = resourceAsStream.available();
                if (!sizeOnly) {
                    if (readLength != 0) {
                        available = readLength;
                    }
                    if (skipBytes != 0) {
                        resourceAsStream.skip(skipBytes);
                    }
                    clearBytes(array);
                    // The target is zeroed first, so bytes beyond the data read stay zero.
                    resourceAsStream.read(array, 0, available);
                }
                resourceAsStream.close();
                return available;
            }
            catch (IOException ex) {
                System.out.println("error fileLoad:" + ex.toString());
                return 0;
            }
        }
        archive += ".bin";
        // Changing archives clears lastSearchKey so a cached offset from the old archive is never
        // reused.
        if (this.loadedFileName.compareTo(archive) != 0) {
            this.loadedFileName = archive;
            this.lastSearchKey = "";
            final int size = this.loadResource(null, archive, null, true, 0, 0);
            this.fileData = null;
            collectGarbage();
            this.fileData = new byte[size];
            this.loadResource(null, archive, this.fileData, false, 0, 0);
            // The first four bytes are the big-endian entry count; entries start right after them,
            // so entry 2 begins at byte 44.
            this.entryCount = ((this.fileData[0] & 0xFF) << 24) + ((this.fileData[1] & 0xFF) << 16) + ((this.fileData[2] & 0xFF) << 8) + (this.fileData[3] & 0xFF);
        }
        if (this.lastSearchKey.compareTo(name) != 0) {
            this.searchKey = name.toCharArray();
            final int keyLength = this.searchKey.length;
            // Index entries are 20 bytes: a 12-byte name, then offset and length as big-endian ints.
            for (int j = 0; j < this.entryCount && length == 0; ++j) {
                final int entry = 4 + j * 20;
                int matched = 0;
                while (matched < keyLength && this.fileData[entry + matched] == this.searchKey[matched]) {
                    ++matched;
                }
                // A match needs every character of name to agree and the next name byte to be
                // zero, so a key does not match a longer name that begins with it.
                if (this.fileData[entry + matched] == 0 && matched == keyLength) {
                    offset = ((this.fileData[entry + 12] & 0xFF) << 24) + ((this.fileData[entry + 13] & 0xFF) << 16) + ((this.fileData[entry + 14] & 0xFF) << 8) + (this.fileData[entry + 15] & 0xFF);
                    length = ((this.fileData[entry + 16] & 0xFF) << 24) + ((this.fileData[entry + 17] & 0xFF) << 16) + ((this.fileData[entry + 18] & 0xFF) << 8) + (this.fileData[entry + 19] & 0xFF);
                    this.foundLength = length;
                    this.foundOffset = offset;
                    this.lastSearchKey = name;
                }
            }
        }
        else {
            offset = this.foundOffset;
            length = this.foundLength;
        }
        // If no entry matched, length stays 0 and array is not touched.
        if (length != 0) {
            if (!sizeOnly) {
                clearBytes(array);
                for (int k = 0; k < length; ++k) {
                    array[k] = this.fileData[offset++];
                }
            }
        }
        return length;
    }
    
    final int loadResourceShorts(final String s, final String s2, final short[] array, final boolean b, final int n, final int n2) {
        final byte[] buffer = SorrowMIDlet.loadBuffer;
        if (b) {
            return this.loadResource(s, s2, null, true, n, n2);
        }
        final int resource = this.loadResource(s, s2, buffer, false, n, n2);
        // Converts the loaded byte count into shorts; the return value is still a byte count,
        // twice the number of shorts written.
        unpackShorts(buffer, array, resource);
        collectGarbage();
        return resource;
    }
    
    /**
     * Forgets the archive name so the next archive request reloads it from the resource.
     */
    final void clearCache() {
        this.loadedFileName = "";
        System.gc();
    }
    
    final void initRandom() {
        this.seedRandom();
        this.initSinTable();
    }
    
    final void seedRandom() {
        this.randomState[0] = 40;
        this.randomState[1] = -78;
        this.randomState[2] = 61;
        this.randomState[3] = -7;
    }
    
    final int nextRandomByte() {
        if ((this.randomState[0] & 0x1) != 0x0) {
            this.randomState[0] = (byte)((this.randomState[0] >> 1) + 128);
        }
        else {
            this.randomState[0] = (byte)(this.randomState[0] >> 1);
        }
        // Adds the two 16-bit words formed by the state bytes, shifts the state down by two bytes
        // and stores the sum's low 16 bits as the new high pair. The byte returned is that sum's
        // high byte.
        final int n = (this.randomState[0] << 8) + this.randomState[1] + (this.randomState[2] << 8) + this.randomState[3];
        this.randomState[0] = this.randomState[2];
        this.randomState[1] = this.randomState[3];
        this.randomState[2] = (byte)(n >> 8);
        this.randomState[3] = (byte)n;
        return this.randomState[2] & 0xFF;
    }
    
    final int nextRandom16() {
        return (this.nextRandomByte() << 8) + this.nextRandomByte();
    }
    
    /**
     * A zero bound is treated as 1, which avoids division by zero; since nextRandom16 is 0–65535,
     * the result lies in 0 to n-1 for positive n.
     */
    final int randomMod(int n) {
        if (n == 0) {
            ++n;
        }
        return this.nextRandom16() % n;
    }
    
    /**
     * For n of 2 or more the magnitude is below n/2, and the value is negated when it is even.
     */
    final int randomSigned(final int n) {
        int n2 = this.nextRandom16() % (n >> 1);
        if ((n2 & 0x1) == 0x0) {
            n2 = -n2;
        }
        return n2;
    }
    
    final void initSinTable() {
        // Sets resourcePath to the directory passed in and forces the next archive load, so
        // sin.bin is read as a plain resource from that path.
        this.enterDirectory("");
        this.loadResourceShorts(null, "sin.bin", SorrowMIDlet.sinTable, false, 0, 0);
        // The file holds the first quadrant; mirror it to build the full period.
        for (int i = 256; i < 512; ++i) {
            // Index i takes entry 511 - i, so 256 mirrors 255 and 511 mirrors 0, giving the
            // descending half of the positive lobe.
            SorrowMIDlet.sinTable[i] = SorrowMIDlet.sinTable[511 - i];
        }
        for (int j = 512; j < 1024; ++j) {
            // The second half of the period is the negated first half.
            SorrowMIDlet.sinTable[j] = (short)(-SorrowMIDlet.sinTable[j - 512]);
        }
    }
    
    static int sinLookup(final int n) {
        // The angle is a full 32-bit turn and its top 10 bits select the entry, so 0x40000000, a
        // quarter turn, maps to index 256.
        return SorrowMIDlet.sinTable[n >> 22 & 0x3FF];
    }
    
    final int cosLookup(final int n) {
        // Adding 2^30, a quarter turn, turns the sine lookup into a cosine.
        return sinLookup(n + 1073741824);
    }
    
    static int absValue(final int n) {
        if (n >= 0) {
            return n;
        }
        return -n;
    }
    
    static int signOf(final int n) {
        return (n < 0) ? -1 : 1;
    }
    
    /**
     * max is tested first, so clampValue(15, 0, 10) returns 10; if min exceeds max, large values
     * still come back as max.
     */
    static int clampValue(final int value, final int min, final int max) {
        if (value > max) {
            return max;
        }
        if (value < min) {
            return min;
        }
        return value;
    }
    
    /**
     * Moves n2 toward n by (n - n2) shifted right, trying smaller shifts while the step is zero.
     * With n=10, n2=8 and n3=3, shifts 3 and 2 give 0 and shift 1 gives 1, so the result is 9. If
     * every shift down to 1 gives zero, n is returned.
     */
    static int scaleDown(final int n, final int n2, int n3) {
        int n4;
        do {
            n4 = n - n2 >> n3--;
        } while (n4 == 0 && n3 > 0);
        if (n4 != 0) {
            return n2 + n4;
        }
        return n;
    }
    
    // Fixed-point product: world units carry six fraction bits (GameScreen.toFixed).
    static int fixedMul(final int n, final int n2) {
        // For example 128 (2.0) times 96 (1.5) is 12288, and shifting right by 6 gives 192 (3.0).
        return n * n2 >> 6;
    }
    
    /**
     * Rounds the quotient up for positive operands, so 7 and 2 give 4.
     */
    static int ceilDiv(final int n, final int n2) {
        int n3 = n / n2;
        if (n % n2 != 0) {
            ++n3;
        }
        return n3;
    }
    
    final void initMusicState() {
        this.clearSfxPriorities();
        this.currentMusic = "";
    }
    
    final void playMusic(final String name, final boolean force) {
        // No music while music volume is zero, while paused, or on the map screen with activeMode
        // nonzero, unless force is set.
        if (this.gameScreen.musicVolume == 0 || this.paused) {
            return;
        }
        if (this.gameScreen.screenState == GameScreen.SCREEN_MAP && GameScreen.activeMode != 0 && !force) {
            return;
        }
        if (this.currentMusic.compareTo(name) != 0) {
            if (this.musicPlayer != null) {
                this.stopMusic();
            }
            this.resetPath();
            this.musicPlayer = this.createPlayer(name + ".mid", "audio/midi", 1);
            if (this.musicPlayer != null) {
                try {
                    // A loop count of 1 plays the tune once.
                    this.musicPlayer.setLoopCount(1);
                    this.setMusicVolume(this.gameScreen.musicVolume);
                    this.musicPlayer.start();
                    // currentMusic is recorded only after a successful start, so a failed start is
                    // retried on the next call.
                    this.currentMusic = name;
                    this.resetPath();
                }
                catch (MediaException ex) {}
            }
            else {
                this.stopAllAudio();
            }
        }
        else {
            // Calling again with the same tune only resumes it if it has stopped; it is never
            // restarted from the beginning.
            if (this.musicPlayer != null && this.musicPlayer.getState() != Player.STARTED) {
                try {
                    this.musicPlayer.start();
                    this.setMusicVolume(this.gameScreen.musicVolume);
                }
                catch (MediaException ex2) {}
            }
        }
    }
    
    final void stopMusic() {
        if (this.musicPlayer != null) {
            try {
                this.musicPlayer.stop();
                this.musicPlayer.deallocate();
                this.musicPlayer.close();
                this.currentMusic = "";
            }
            catch (MediaException ex) {}
            this.musicPlayer = null;
        }
    }
    
    /**
     * Clears any directory set by enterDirectory before building the path. IOException and
     * MediaException are ignored and whatever player exists so far is returned; a failure in
     * Manager.createPlayer returns null.
     */
    final Player createPlayer(final String fileName, final String contentType, final int loopCount) {
        Player player = null;
        this.resetPath();
        final String path = this.resourcePath + "/" + fileName;
        try {
            (player = Manager.createPlayer(this.getClass().getResourceAsStream(path), contentType)).realize();
            player.prefetch();
            player.setLoopCount(loopCount);
            player.setMediaTime(0L);
        }
        catch (IOException ex) {}
        catch (MediaException ex2) {}
        return player;
    }
    
    final void playSfx(final int effect) {
        // Bits 0–6 of effect select the sound and the SFX_IN_CHOICE bit lets it play on the map
        // screen while activeMode is nonzero.
        final int inChoice = effect & GameScreen.SFX_IN_CHOICE;
        final int number = effect & 0x7F;
        final char priority = SorrowMIDlet.sfxPriorityTable[number];
        if (this.gameScreen.sfxVolume == 0 || !this.gameScreen.sfxReady) {
            return;
        }
        if (this.gameScreen.screenState == GameScreen.SCREEN_MAP && GameScreen.activeMode != 0 && inChoice == 0) {
            return;
        }
        // A playing effect of equal or higher priority blocks this one.
        for (int i = 0; i < 6; ++i) {
            final Player player = this.sfxPlayers[i];
            // Slot i holds effect i, so sfxPriorityTable[i] is the priority of the sound already
            // playing. A playing punch1 (2) blocks menumove (1) but not pickup (4).
            if (player != null && player.getState() == Player.STARTED && SorrowMIDlet.sfxPriorityTable[i] >= priority) {
                return;
            }
        }
        // The first play of an effect creates and caches its player; later plays reuse it and
        // start it only if it is not already playing.
        if (this.sfxPlayers[number] == null) {
            try {
                final Player loadSfx = this.loadSfx(number);
                if (loadSfx != null) {
                    // volumeControl is one field shared with setMusicVolume; it only holds the
                    // most recently used control.
                    this.volumeControl = (VolumeControl)loadSfx.getControl("VolumeControl");
                    if (this.volumeControl != null) {
                        this.volumeControl.setLevel(this.gameScreen.sfxVolume);
                    }
                    loadSfx.start();
                }
            }
            catch (MediaException ex) {
                System.out.println("play sfx error" + ex.toString());
            }
            return;
        }
        final Player player2 = this.sfxPlayers[number];
        this.volumeControl = (VolumeControl)player2.getControl("VolumeControl");
        if (this.volumeControl != null) {
            this.volumeControl.setLevel(this.gameScreen.sfxVolume);
        }
        if (player2.getState() != Player.STARTED) {
            try {
                player2.start();
            }
            catch (MediaException ex2) {
                System.out.println("play sfx error" + ex2.toString());
            }
        }
    }
    
    /**
     * Skipped when effects are muted; slot 1 has no sound and stays null.
     */
    final void preloadSfx() {
        if (this.gameScreen.sfxVolume == 0) {
            return;
        }
        for (int i = 0; i < 6; ++i) {
            this.loadSfx(i);
        }
    }
    
    final Player loadSfx(final int n) {
        if (this.sfxPlayers[n] == null) {
            String s = null;
            // Only effects 0 and 2–5 have sound files; any other number returns null without
            // caching.
            switch (n) {
                case 0: {
                    s = "select";
                    break;
                }
                case 2: {
                    s = "punch1";
                    break;
                }
                case 3: {
                    s = "punch2";
                    break;
                }
                case 4: {
                    s = "menumove";
                    break;
                }
                case 5: {
                    s = "pickup";
                    break;
                }
                default: {
                    return null;
                }
            }
            this.sfxPlayers[n] = this.createPlayer(s + ".wav", "audio/x-wav", 1);
        }
        return this.sfxPlayers[n];
    }
    
    final void clearSfxPriorities() {
        for (int i = 0; i < 6; ++i) {
            this.sfxPriorities[i] = '\0';
        }
    }
    
    /**
     * Applies to the current music player only; with no music loaded the call does nothing.
     */
    final void setMusicVolume(final int level) {
        if (this.musicPlayer != null) {
            this.volumeControl = (VolumeControl)this.musicPlayer.getControl("VolumeControl");
            if (this.volumeControl != null) {
                this.volumeControl.setLevel(level);
            }
        }
    }
    
    final void stopAllAudio() {
        this.stopMusic();
        this.clearSfxPriorities();
    }
    
    /**
     * Every cached effect player is closed and dropped, so loadSfx recreates it on the next play.
     */
    final void releaseResources() {
        if (this.gameScreen != null) {
            this.gameScreen.resetAll();
        }
        this.stopAllAudio();
        for (int i = 0; i < 6; ++i) {
            if (this.sfxPlayers[i] != null) {
                this.sfxPlayers[i].close();
                this.sfxPlayers[i] = null;
            }
        }
        collectGarbage();
    }
    
    static {
        // Allocated here because initSinTable loads into it and mirrors its first 256 entries,
        // which come from the file, across the rest.
        SorrowMIDlet.sinTable = new short[1024];
        // by effect number: select, (none), punch1, punch2, menumove, pickup
        sfxPriorityTable = new char[] { 3, 0, 2, 2, 1, 4 };
    }
}
