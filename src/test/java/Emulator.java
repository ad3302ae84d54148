/*
 * Builds a windowless MicroEmulator once per JVM and gives each test a fresh SorrowMIDlet to drive
 * without a user. create sets up the shared context the first time and swaps in new in-memory
 * records, restart makes a MIDlet on the current records, and start runs the startup, with or
 * without the loop thread. The other helpers press and release keys by game action, run frames by
 * calling update directly, and paint into an image to read single pixels.
 */
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: MicroEmulator without a window, set up as org.microemu.app.Headless does, on a
 * 240x320 screen with records in memory. start() runs startApp's steps behind its purchase check.
 */
final class Emulator {
    static Common common;
    static DisplayComponent display;

    /**
     * A new MIDlet with empty records.
     */
    static SorrowMIDlet create() throws Exception {
        // The context and Common sit in static fields and are set up once; later calls reuse them.
        if (common == null) {
            EmulatorContext context = new EmulatorContext() {
                final InputMethod input = new J2SEInputMethod();
                final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                final FontManager fonts = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() {
                    return display;
                }

                public InputMethod getDeviceInputMethod() {
                    return input;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return deviceDisplay;
                }

                public FontManager getDeviceFontManager() {
                    return fonts;
                }

                public InputStream getResourceAsStream(String name) {
                    // Resources come from the current MIDlet's class, so the game's files are
                    // found on the test class path.
                    return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
                }

                public boolean platformRequest(String url) {
                    return false;
                }
            };
            display = new NoUiDisplayComponent();
            common = new Common(context);
            // A resizable device of 240 by 320 pixels, the size the pixel tests assume.
            common.initParams(new ArrayList(Arrays.asList("--resizableDevice", "240", "320")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
        }
        // A fresh memory store on each create, so saved records never carry over from an earlier
        // test; restart keeps the current one.
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        return restart();
    }

    /**
     * A new MIDlet on the records of the last one.
     */
    static SorrowMIDlet restart() {
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
        SorrowMIDlet midlet = new SorrowMIDlet();
        MIDletBridge.setCurrentMIDlet(midlet);
        return midlet;
    }

    /**
     * The rest of startApp after the purchase check.
     */
    static SorrowMIDlet start(SorrowMIDlet midlet, boolean loop) {
        // The screen is made current before initGame runs.
        midlet.createScreen();
        Display.getDisplay(midlet).setCurrent(midlet.gameScreen);
        midlet.initGame();
        midlet.stopped = false;
        if (loop) {
            (midlet.gameThread = new Thread(midlet)).setPriority(10);
            midlet.gameThread.start();
        }
        return midlet;
    }

    /**
     * Waits, five seconds at the most, until the game loop has run the given number of frames.
     */
    static void frames(GameScreen screen, int count) throws InterruptedException {
        // 500 sleeps of 10 ms make the five seconds; on timeout it returns quietly, so callers
        // assert frameCount themselves.
        int end = screen.frameCount + count;
        for (int i = 0; i < 500 && screen.frameCount < end; i++) {
            Thread.sleep(10);
        }
    }

    static void key(GameScreen screen, int action, boolean down) {
        if (down) {
            // getKeyCode turns the action into a key code that keyBit maps back through
            // getGameAction.
            screen.keyPressed(screen.getKeyCode(action));
        } else {
            screen.keyReleased(screen.getKeyCode(action));
        }
    }

    /**
     * Holds a game action for up to the given number of frames, until the room changes.
     */
    static void walk(GameScreen screen, int action, int frames) {
        short room = GameScreen.roomIndex;
        key(screen, action, true);
        // update is called here directly, not by the loop, and the loop stops after the frame in
        // which roomIndex changes.
        for (int i = 0; i < frames && GameScreen.roomIndex == room; i++) {
            screen.update();
        }
        key(screen, action, false);
    }

    static Image paint(GameScreen screen) {
        Image image = Image.createImage(screen.displayWidth, screen.displayHeight);
        // paint draws straight into the image's graphics, bypassing the display.
        screen.paint(image.getGraphics());
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is dropped so colours compare as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }
}
