import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

/**
 * Class to handle the main application, which is an extension of
 * MIDLet.
 */
public class GameMIDlet extends MIDlet implements CommandListener 
{
    private Display display = null;
    private SplashCanvas splashCanvas = null;
    private Command newGameCommand = new Command( "New Game", Command.SCREEN, 1 );

    private Command levelsCommand = new Command( "Levels", Command.SCREEN, 1 );
    private Command settingsCommand = new Command( "Settings", Command.SCREEN, 1 );
    private Command controlsCommand = new Command( "Controls", Command.SCREEN, 1 );
    private Command aboutCommand = new Command( "About", Command.SCREEN, 1 );
    private Command exitCommand = new Command( "Exit", Command.SCREEN, 1 );
    private Command backCommand = new Command( "Back", Command.BACK, 2 );
    private Command saveCommand = new Command( "Save", Command.BACK, 3 );
    private Form form = null;
    
    private ChoiceGroup choiceGroup;
    private int selectedIndex;
    private int menuMode = 0;
    
    private String aboutText = "Race against time pressure as you try to sink as  " +
    		"many of the 25 basketballs from 5 different angles. Each ball is 1 point " +
    		"each while the last ball from each rack is worth 2 points. Each level has " +
    		"a time limit so you need to balance speed with accuracy. Compare your shooting " +
    		"skills with your friends as you play this classic 3 point shootout basketball game.";
    private String controlsText = "There are three levels of play:  Rookie, Veteran and Superstar." +
    		" The difficulty increases and the time decreases as you choose the higher levels." +
    		" Click on your joystick or press 5 on your keypad to shoot. You must line up the two" +
    		" moving balls in the center of the crosshairs,if not you will miss. " +
    		"Score as many points as you can within the time alotted.";
    
    
    /**
     * Constructor that gets the display object, creates all of the screen
     * objects and calls showScreen at the end to switch to the start
     * screen.
     */
    public GameMIDlet() 
    {
        // The splash canvas is the main menu, so every top-level command is attached here and
        // returns to this same instance via showScreen(splashCanvas).
        splashCanvas = new SplashCanvas(this);
        splashCanvas.addCommand(newGameCommand);
        splashCanvas.addCommand(levelsCommand);
        splashCanvas.addCommand(settingsCommand);
        splashCanvas.addCommand(controlsCommand);
        splashCanvas.addCommand(aboutCommand);
        splashCanvas.addCommand(exitCommand);
        splashCanvas.setCommandListener(this);
        
        if (display == null) 
        {
            // Display.getDisplay needs this MIDlet instance, so it is fetched in the constructor
            // before the first showScreen call below.
            display = Display.getDisplay(this);
        }

        // The first screen is set from the constructor, which is why startApp has nothing to do.
        showScreen(splashCanvas);
    }

    /**
     * A MIDLets standard start method.
     */
    public void startApp() 
    {
    }// startApp

    /**
     * A MIDLets standard pause method.
     */
    public void pauseApp() 
    {
        // Reports the paused state itself; no game state is saved before pausing.
        notifyPaused();
    }// pauseApp

    /**
     * A MIDLets standard destroy method.
     */
    public void destroyApp(boolean destroyUncond) 
    {
    }// destroyApp

    /**
     * Sets the current screen to nextScreen.
     * 
     * @param nextScreen Displayable object to become the current screen.
     */
    public void showScreen(Displayable nextScreen) 
    {
        // Allow garbage collector to free resources from previous screen
        System.gc();

        // Every screen change in this class goes through here, so the gc hint runs before each
        // switch.
        display.setCurrent(nextScreen);
    }// showScreen

    /**
     * Terminates the application.
     */
    public void exitApp() 
    {
        // Runs the cleanup hook first, then tells the platform the MIDlet is finished.
        destroyApp(true);
        notifyDestroyed();
    }// exitApp

    /**
     * Handles the command actions for the different screens.
     * 
     * @param c The command that was selected
     * @param d The screen that the action was selected on.
     */
	public void commandAction(Command c, Displayable d) 
	{

        if (c == newGameCommand) 
        {
        	// Drops the splash canvas so its memory can be collected before the game screen is
        	// built; after this, Save and Back from a settings form would show a null screen.
        	splashCanvas = null;
        	System.gc();
        	showScreen(new GameScreen(this));
        	

        } //new
        else if(c == levelsCommand)  
        {
        	// Mode 0 tells the Save branch to store the choice as a level index; the choice order
        	// Rookie, Veteran, Superstar must match the GameSettings arrays.
        	menuMode = 0;
        	choiceGroup = new ChoiceGroup("Levels", Choice.EXCLUSIVE);
            choiceGroup.append("Rookie", null);
            choiceGroup.append("Veteran", null);
            choiceGroup.append("Superstar", null);
            // The form always opens on the first choice, not on the level saved earlier.
            choiceGroup.setSelectedIndex(0, true);
            form = new Form("Arena Shootout");
            // The returned item index is stored but Save reads the choice group directly.
            selectedIndex = form.append(choiceGroup);
            form.addCommand(saveCommand);

            form.setCommandListener(this);
            showScreen(form);
        	
        }
        else if(c == settingsCommand)  
        {
        	// Mode 1 tells the Save branch to read the choice as a sound setting; index 0 means
        	// ON.
        	menuMode = 1;
        	choiceGroup = new ChoiceGroup("Sound", Choice.EXCLUSIVE);
            choiceGroup.append("ON", null);
            choiceGroup.append("OFF", null);
            choiceGroup.setSelectedIndex(0, true);
            form = new Form("Arena Shootout");
            selectedIndex = form.append(choiceGroup);
            form.addCommand(saveCommand);
            form.setCommandListener(this);
            showScreen(form);
        }
        else if(c == controlsCommand)    
        {
        	// Controls and About share the Back command, which returns to the splash menu without
        	// saving.
        	form = new Form("Arena Shootout");

            StringItem stringItem = new StringItem("Controls", controlsText);
            form.append(stringItem);
            
            form.addCommand(backCommand);
            form.setCommandListener(this);
            showScreen(form);
    	
        }
        else if(c == aboutCommand) 
        {
        	form = new Form("Arena Shootout");

            StringItem stringItem = new StringItem("About", aboutText);
            form.append(stringItem);
            
            form.addCommand(backCommand);
            form.setCommandListener(this);
            showScreen(form);
        }
        else if(c == saveCommand)  
        {
        	if(menuMode == 0) {
        		// Index 0 to 2 picks the entry in GameSettings.levelTimeLimits and levelFrameDelays.
        		GameSettings.levelIndex = choiceGroup.getSelectedIndex();
        	}
        	else if(menuMode == 1) {
        		// Only the first choice, ON, turns sound on; any other index turns it off.
        		if(choiceGroup.getSelectedIndex() == 0)
            		GameSettings.soundOn = true;
            	else
            		GameSettings.soundOn = false;
        	}
            // Returns to the splash menu after saving, whichever mode was active.
            showScreen(splashCanvas);
    	
        }
        else if(c == backCommand) 
        {   
        	 showScreen(splashCanvas);
        }
        else if (c == exitCommand) // The exit command was selected.
        {
            exitApp();
        }// if: exitCommand.

	}// commandAction

}// class: GameMIDlet
