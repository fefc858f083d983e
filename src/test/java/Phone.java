import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Starts GameMIDlet in MicroEmulator's headless mode, with a new in-memory record store, and works
 * it as a phone user would: commands on the current screen, keys with the default device's codes.
 */
class Phone
{
    /**
     * SOFT1 matches FullCanvas.KEY_SOFTKEY1.
     */
    static final int SOFT1 = -6, FIRE = -5, DOWN = -2, LEFT = -3, RIGHT = -4;

    final GameMIDlet midlet;

    Phone() throws Exception
    {
        // The system class loader lets the MIDlet share this test's classes, so the cast below
        // works and the static GameSettings are the same ones.
        Headless.main(new String[] { "--usesystemclassloader", "GameMIDlet" });
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        shown(SplashCanvas.class);
    }

    Displayable current()
    {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits until the phone shows a screen of this type, and returns it. */
    <T> T shown(Class<T> type) throws Exception
    {
        waitFor(() -> type.isInstance(current()));
        return type.cast(current());
    }

    private DisplayAccess displayAccess()
    {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses each key in turn and returns once the phone has handled them. */
    void press(int... keyCodes) throws Exception
    {
        for (int keyCode : keyCodes)
        {
            displayAccess().keyPressed(keyCode);
            // An empty call on the event thread returns only after the key's handling, queued
            // before it.
            onEventThread(() -> {});
        }
    }

    List<String> commandLabels() throws Exception
    {
        List<String> labels = new ArrayList<String>();
        for (Command c : commands())
        {
            labels.add(c.getLabel());
        }
        return labels;
    }

    /** Selects the current screen's command with this label, as its soft key would. */
    void command(String label) throws Exception
    {
        // Taken before the search, so the command goes with the screen that carried it.
        Displayable screen = current();
        for (Command c : commands())
        {
            if (c.getLabel().equals(label))
            {
                onEventThread(() -> displayAccess().commandAction(c, screen));
                return;
            }
        }
        fail("no command " + label);
    }

    @SuppressWarnings("unchecked")
    private Vector<Command> commands() throws Exception
    {
        // getCommands is not public on Displayable, so reflection reaches it.
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        return (Vector<Command>) getCommands.invoke(current());
    }

    interface Action
    {
        void run() throws Exception;
    }

    /** Runs the action on the phone's event thread, where keys and painting run, and waits for it. */
    void onEventThread(Action action) throws Exception
    {
        CountDownLatch done = new CountDownLatch(1);
        // An array, so the lambda can hand an exception back to the waiting test thread.
        Exception[] failure = new Exception[1];
        Display.getDisplay(midlet).callSerially(() -> {
            try
            {
                action.run();
            }
            catch (Exception e)
            {
                failure[0] = e;
            }
            done.countDown();
        });
        // Waits at most 10 seconds.
        assertTrue("event thread did not answer", done.await(10, TimeUnit.SECONDS));
        if (failure[0] != null)
        {
            throw failure[0];
        }
    }

    static void waitFor(Callable<Boolean> condition) throws Exception
    {
        // Polls every 10 ms and fails after 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call())
        {
            if (System.currentTimeMillis() > end)
            {
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }

    static Object get(Object owner, String name) throws Exception
    {
        return field(owner, name).get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception
    {
        field(owner, name).set(owner, value);
    }

    private static Field field(Object owner, String name) throws Exception
    {
        // Looks only in the object's own class, not in its superclasses.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
