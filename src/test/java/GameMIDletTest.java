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
        assertEquals(new HashSet<String>(Arrays.asList("New Game", "Levels", "Settings", "Controls", "About", "Exit")),
                new HashSet<String>(phone.commandLabels()));
    }

    @Test
    public void levelsSaveStoresTheLevel() throws Exception
    {
        phone.command("Levels");
        ChoiceGroup levels = (ChoiceGroup) phone.shown(Form.class).get(0);
        assertEquals("Superstar", levels.getString(2));
        levels.setSelectedIndex(2, true);
        phone.command("Save");
        phone.shown(SplashCanvas.class);
        assertEquals(2, GameSettings.levelIndex);
    }

    @Test
    public void settingsSaveStoresTheSound() throws Exception
    {
        phone.command("Settings");
        ChoiceGroup sound = (ChoiceGroup) phone.shown(Form.class).get(0);
        assertEquals("OFF", sound.getString(1));
        sound.setSelectedIndex(1, true);
        phone.command("Save");
        phone.shown(SplashCanvas.class);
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
            assertTrue(text.getText().length() > 0);
            phone.command("Back");
            phone.shown(SplashCanvas.class);
        }
    }

    @Test
    public void exitEndsTheMidlet() throws Exception
    {
        phone.command("Exit");
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
    }
}
