package unnamed;

import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Drives the real MIDlet in MicroEmulator's headless host, in this JVM, as a user would: keys, taps, screens. */
public class MidletDriver {
    /**
     * Key codes handed to the display as presses; LEFT answers a dialog with its left choice (yes
     * to the sound question), RIGHT with its right one, FIRE activates the selection.
     */
    public static final int LEFT = -21, RIGHT = -22, FIRE = -20;

    /**
     * A condition that waitFor polls; a RuntimeException thrown while screens change counts as not
     * yet true.
     */
    public interface Check {
        boolean ok() throws Exception;
    }

    /** Starts the MIDlet and answers the first-run sound question with yes: the main menu is then shown. */
    public static void startToMenu() throws Exception {
        // Set before the emulator starts, so AWT never tries to open a window.
        System.setProperty("java.awt.headless", "true");
        // The record stores are kept in memory, so they last only as long as this JVM. restart
        // sees them; a new test JVM starts without them.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--device", "moto240/device.xml", "zaldaLia.ZaldaLia"});
        waitFor("the sound question", new Check() {
            public boolean ok() {
                return scene() instanceof ActionDialog && GameLoader.state == 2;
            }
        });
        key(LEFT);
        waitFor("the main menu", new Check() {
            public boolean ok() {
                // The null check keeps a null menu from matching a null scene before the menu
                // exists.
                return GameMain.instance.menu != null && scene() == GameMain.instance.menu && GameLoader.state == 6;
            }
        });
    }

    /** Starts the game again in this JVM as the phone does after an exit (the stores are kept), up to the main menu. */
    public static void restart() throws Exception {
        GameMain.instance.connection.disconnect(); // the old instance lives on in this JVM: it must not log in again
        GameMain.instance.shutdown();
        // The loader starts again from state 0, so the wait for state 2 below sees the new run,
        // not the old one.
        GameLoader.state = 0;
        new ChessGameCanvas(GameMain.midlet);
        waitFor("the sound question again", new Check() {
            public boolean ok() {
                return scene() instanceof ActionDialog && GameLoader.state == 2;
            }
        });
        key(LEFT);
        waitFor("the main menu again", new Check() {
            public boolean ok() {
                return scene() == GameMain.instance.menu && GameLoader.state == 6;
            }
        });
    }

    /** Output of the game server stand-ins that startServer started. */
    public static final StringBuffer serverOutput = new StringBuffer();

    /** Starts the game server stand-in (stubs/server/GameServer.java, with the options of its README line) on a free
     *  loopback port and points the game's settings "server" and "port" at it; its output collects in serverOutput. */
    public static Process startServer(String... options) throws Exception {
        java.util.List<String> command = new java.util.ArrayList<String>(java.util.Arrays.asList(System.getProperty("java.home") + "/bin/java",
            "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), "stubs/server/GameServer.java", "0"));
        command.addAll(java.util.Arrays.asList(options));
        // Errors are merged into the same stream, so they also reach the ready-line scan and
        // serverOutput.
        final Process server = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The server process is destroyed when this JVM exits, even after a failed test.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        final java.io.BufferedReader out = new java.io.BufferedReader(new java.io.InputStreamReader(server.getInputStream()));
        String line = "";
        while (line != null && !line.contains("listening on")) line = out.readLine();
        if (line == null) fail("the stand-in did not start");
        // Keeps draining the output; a full pipe would otherwise block the server.
        new Thread(() -> {
            try {
                for (String l; (l = out.readLine()) != null; ) serverOutput.append(l).append('\n');
            } catch (java.io.IOException e) {
            }
        }).start();
        GameMain.instance.settings.putString("server", "127.0.0.1");
        // The port is the text after the last ':' of the ready line: a line ending in ":50123"
        // gives "50123".
        GameMain.instance.settings.putString("port", line.substring(line.lastIndexOf(':') + 1));
        return server;
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    /** The scene on the game's canvas, or the shown Displayable when it is not the canvas. */
    public static Object scene() {
        Object current = display().getCurrent();
        // When the canvas is shown, tests compare against its scene (menus, dialogs). The null
        // check makes a null current screen return null rather than a null canvas's scene.
        return current == GameCanvas2.instance && current != null ? (Object) GameCanvas2.instance.scene : current;
    }

    public static void key(int code) throws Exception {
        display().keyPressed(code);
        display().keyReleased(code);
        // Gives the game time to react before the next step; the tests' timing rests on this
        // pause.
        Thread.sleep(260);
    }

    public static void tap(int x, int y) throws Exception {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        Thread.sleep(260);
    }

    /** Fires the command with this label on the shown form (an lcdui Displayable), as its soft key would. */
    public static void command(String label) throws Exception {
        Displayable shown = display().getCurrent();
        // getCommands is looked up on Displayable itself and made accessible, because it is not
        // public.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector list = (Vector) commands.invoke(shown);
        for (int i = 0; i < list.size(); i++) {
            Command c = (Command) list.elementAt(i);
            if (c.getLabel().equals(label)) {
                display().commandAction(c, shown);
                Thread.sleep(260);
                return;
            }
        }
        fail("no command " + label + " on " + shown);
    }

    /** Selects the row of the menu whose text is the looked-up key. */
    public static void choose(String key) throws Exception {
        BaseMenu menu = GameMain.instance.menu;
        // The row is found by its translated text. A key missing from the menu fails here instead
        // of selecting row -1.
        int row = menu.indexOfItem(Strings.lookup(key));
        if (row < 0) fail("no menu row " + key);
        // The selection is set directly, then FIRE activates it as the user's key would.
        menu.selected = row;
        key(FIRE);
    }

    public static void waitFor(String what, Check check) throws Exception {
        // Polls every 50 ms for up to 20 s, then fails and names the screen shown.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            try {
                if (check.ok()) return;
            } catch (RuntimeException e) {
            }
            Thread.sleep(50);
        }
        fail("not reached: " + what + " (screen: " + scene() + ")");
    }

    /** The next message with this code that a test peer read into its inbox: its n arguments. */
    public static Object[] expect(java.util.concurrent.BlockingQueue<Packet> inbox, int code, int n) throws Exception {
        // A message is a tag-4 packet holding the code, followed by n argument packets. Arguments
        // of skipped messages are not tag 4, so they are skipped by the same test.
        while (true) {
            Packet p = inbox.poll(20, java.util.concurrent.TimeUnit.SECONDS);
            org.junit.Assert.assertNotNull("message " + code, p);
            if (p.tag != 4 || ((Integer) p.value).intValue() != code) continue;
            Object[] args = new Object[n];
            // Each argument waits up to 5 s. A missing one makes poll return null.
            for (int i = 0; i < n; i++) args[i] = inbox.poll(5, java.util.concurrent.TimeUnit.SECONDS).value;
            return args;
        }
    }

    /** Renders the current screen as the phone shows it. */
    public static Image shot() {
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        display().paint(g);
        return image;
    }
}
