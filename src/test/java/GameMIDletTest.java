/*
 * Drives the game's splash menu through a headless Phone that is started fresh before each test,
 * selecting commands by label and checking the forms they open. Choices saved on the Levels and
 * Settings forms are checked in the static GameSettings fields. Those fields outlive each Phone,
 * so the After method resets them to level 0 and sound on, keeping one test's save out of the
 * next. Exit passes when the emulator no longer reports this MIDlet as current.
 */
import java.util.Arrays;
import java.util.HashSet;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The splash menu and its forms. */
public class GameMIDletTest
{
    private Phone phone;

    @Before
    public void start() throws Exception
    {
        phone = new Phone();
    }

    @After
    public void resetSettings()
    {
        GameSettings.levelIndex = 0;
        GameSettings.soundOn = true;
    }

    @Test
    public void splashCarriesTheMenuCommands() throws Exception
    {
        // Both sides are compared as sets, so the order of the splash commands does not matter.
        assertEquals(new HashSet<String>(Arrays.asList("New Game", "Levels", "Settings", "Controls", "About", "Exit")),
                new HashSet<String>(phone.commandLabels()));
    }

    /** Opens the form behind the command, picks the choice at index and saves; the splash comes back. */
    private void choose(String command, int index, String choice) throws Exception
    {
        phone.command(command);
        // The choice group must be the form's first item, or this cast fails.
        ChoiceGroup choices = (ChoiceGroup) phone.shown(Form.class).get(0);
        assertEquals(choice, choices.getString(index));
        choices.setSelectedIndex(index, true);
        phone.command("Save");
        // Waiting for the splash confirms that Save closed the form; shown fails after ten seconds
        // otherwise.
        phone.shown(SplashCanvas.class);
    }

    @Test
    public void levelsSaveStoresTheLevel() throws Exception
    {
        choose("Levels", 2, "Superstar");
        assertEquals(2, GameSettings.levelIndex);
    }

    @Test
    public void settingsSaveStoresTheSound() throws Exception
    {
        choose("Settings", 1, "OFF");
        assertFalse(GameSettings.soundOn);
    }

    @Test
    public void controlsAndAboutShowTheirTextAndBackReturns() throws Exception
    {
        for (String title : new String[] { "Controls", "About" })
        {
            phone.command(title);
            StringItem text = (StringItem) phone.shown(Form.class).get(0);
            assertEquals(title, text.getLabel());
            // Any non-empty text passes.
            assertTrue(text.getText().length() > 0);
            phone.command("Back");
            phone.shown(SplashCanvas.class);
        }
    }

    @Test
    public void exitEndsTheMidlet() throws Exception
    {
        phone.command("Exit");
        // Polls every 10 ms for up to ten seconds until another MIDlet, or none, is current.
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
    }
}
