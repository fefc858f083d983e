import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The game screen: starting a game, shooting, the pause menu, the game's end, name entry and the table. */
public class GameScreenTest
{
    private Phone phone;
    private GameScreen screen;

    @After
    public void resetSettings()
    {
        GameSettings.levelIndex = 0;
    }

    /** New Game from the splash at this level; the screen waits on the level label. */
    private void newGame(int level) throws Exception
    {
        // Set before the MIDlet starts, so New Game reads this level.
        GameSettings.levelIndex = level;
        phone = new Phone();
        phone.command("New Game");
        screen = phone.shown(GameScreen.class);
        // The first paint resolves the label: skills.png row 0 to 2 is menuState 2 to 4.
        Phone.waitFor(() -> get("menuState").equals(2 + level));
    }

    private void startGame(int level) throws Exception
    {
        newGame(level);
        phone.press(Phone.FIRE);
        // State 0 is play, after the FIRE that leaves the level label.
        assertEquals(0, get("state"));
    }

    /**
     * One shot: FIRE starts the vertical meter, FIRE stops it where the arrow stands, FIRE stops the
     * horizontal one. The arrows are put at these table indices on the event thread just before the
     * key, as if the key had come at that frame.
     */
    private void shoot(int arrowYIndex, int arrowXIndex) throws Exception
    {
        phone.press(Phone.FIRE);
        // State 1 is the running vertical meter.
        assertEquals(1, get("state"));
        aim(arrowYIndex, arrowXIndex);
    }

    /** The two FIREs that stop the running vertical meter and then the horizontal one. */
    private void aim(int arrowYIndex, int arrowXIndex) throws Exception
    {
        // The index is set and the key handled in one event-thread call, so no frame can move the
        // arrow in between.
        phone.onEventThread(() -> {
            Phone.set(screen, "arrowYIndex", arrowYIndex);
            screen.keyPressed(Phone.FIRE);
        });
        phone.onEventThread(() -> {
            Phone.set(screen, "arrowXIndex", arrowXIndex);
            screen.keyPressed(Phone.FIRE);
        });
        // State 3 follows once both meters are stopped.
        assertEquals(3, get("state"));
    }

    /** The game's timer makes its last tick: the time reaches 0. */
    private void runOutOfTime() throws Exception
    {
        Timer timer = (Timer) get("timer");
        // Run on the game's own timer thread, so it is ordered with its ticks; cancelling it at
        // once means no later tick runs.
        timer.schedule(new TimerTask()
        {
            public void run()
            {
                screen.timeLeft = 0;
                timer.cancel();
            }
        }, 0);
        Phone.waitFor(() -> get("nameEntryMode").equals(true));
        // On the game's end the screen drops its timer.
        assertNull(get("timer"));
    }

    private Object get(String field) throws Exception
    {
        return Phone.get(screen, field);
    }

    @Test
    public void fireStartsTheChosenLevelsGame() throws Exception
    {
        newGame(2);
        assertTrue(screen.isShown() && screen.getHeight() > 176);
        phone.press(Phone.FIRE);
        assertEquals(0, get("state"));
        assertEquals(GameSettings.levelFrameDelays[2], get("frameDelay"));
        // The time starts at 150; a few ticks may pass before this check.
        assertTrue(screen.timeLeft <= 150 && screen.timeLeft > 140);
        Phone.waitFor(() -> screen.timeLeft < 150);
    }

    @Test
    public void shotsInsideTheWindowScoreAndTheLastOfARackScoresTwo() throws Exception
    {
        startGame(0);
        shoot(4, 6); // y 40, x 100
        assertEquals(1, get("score"));
        Phone.waitFor(() -> get("state").equals(0));
        // Makes this shot the rack's last, which scores two: 1 + 2 = 3.
        Phone.set(screen, "shotsLeft", 1);
        shoot(5, 4); // y 45, x 90
        assertEquals(0, get("shotsLeft"));
        assertEquals(3, get("score"));
        Phone.waitFor(() -> get("state").equals(0));
        phone.press(Phone.FIRE); // the rack is done: next court
        assertEquals(1, get("courtIndex"));
        // A new court gives five shots again.
        assertEquals(5, get("shotsLeft"));
    }

    @Test
    public void superstarsWindowIsNarrower() throws Exception
    {
        startGame(2);
        shoot(4, 6); // y 40, x 100: inside on Rookie
        assertEquals(0, get("score"));
    }

    @Test
    public void leftSoftKeyPausesAndResumeGoesOn() throws Exception
    {
        startGame(0);
        shoot(4, 6); // paused with the ball in flight
        phone.press(Phone.SOFT1);
        // State -1 is the pause menu; the timer is dropped while paused.
        assertEquals(-1, get("state"));
        assertEquals(false, get("running"));
        assertNull(get("timer"));
        // Set so that the resumed countdown shows as the step to 99.
        screen.timeLeft = 100;
        phone.press(Phone.DOWN, Phone.FIRE); // Resume
        assertEquals(1, get("state"));
        assertEquals(true, get("running"));
        Phone.waitFor(() -> screen.timeLeft == 99);
        // Resume went back to state 1, so this completes a whole shot worth one point: 1 + 1 = 2.
        aim(4, 6); // the next shot is a whole one
        assertEquals(2, get("score"));
    }

    @Test
    public void pauseMenuTakesTheNextLevel() throws Exception
    {
        startGame(0);
        // SOFT1 opens the pause menu, and three DOWNs reach the item for the next level; its label
        // is menuState 2 + 1.
        phone.press(Phone.SOFT1, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(1, GameSettings.levelIndex);
        assertEquals(3, get("menuState"));
        phone.press(Phone.FIRE);
        assertEquals(0, get("state"));
        assertEquals(GameSettings.levelFrameDelays[1], get("frameDelay"));
    }

    @Test
    public void keptScoreIsNamedSavedAndListedInOrder() throws Exception
    {
        startGame(0);
        ScoreStore store = new ScoreStore(phone.midlet);
        store.saveScore(0, 2, 30, 0, "BOB");
        store.saveScore(0, 2, 60, 0, "AMY");
        // VET is on level 1, so it must not appear in the Rookie table.
        store.saveScore(0, 9, 10, 1, "VET");
        store.saveScore(0, 5, 5, 0, "DAN");
        Phone.set(screen, "score", 2);
        runOutOfTime();
        // Each FIRE appends the current letter and starts the next one at A: RIGHT twice gives C,
        // then A, A.
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.FIRE);
        TextRecorder table = new TextRecorder();
        // Swapped in before the third letter, so the table drawn after entry ends is recorded.
        Phone.set(screen, "backGraphics", table);
        phone.press(Phone.FIRE);
        assertEquals("CAA", get("playerName"));
        Phone.waitFor(() -> table.text.indexOf("RESTART") >= 0);
        String text = table.text.toString();
        // More points rank first, and with equal points more time ranks first: AMY 60 s, BOB 30 s,
        // CAA 0 s.
        assertTrue(text, text.contains(" ROOKIE Rank Name Pts. Time 1 DAN 5 5 s 2 AMY 2 60 s 3 BOB 2 30 s 4 CAA 2 0 s RESTART"));
        phone.press(Phone.SOFT1); // a new game
        assertEquals(0, get("state"));
        assertEquals(false, get("nameEntryMode"));
    }

    @Test
    public void nameEntryWrapsTheAlphabetAndDownClears() throws Exception
    {
        startGame(0);
        runOutOfTime();
        // LEFT from A wraps to Z, FIRE appends it, and DOWN clears the name.
        phone.press(Phone.LEFT, Phone.FIRE, Phone.DOWN);
        assertEquals("", get("playerName"));
        phone.press(Phone.LEFT, Phone.RIGHT, Phone.FIRE, Phone.LEFT, Phone.FIRE);
        assertEquals("AZ", get("playerName"));
        // A call hides the screen for a while: name entry goes on after it.
        Display display = Display.getDisplay(phone.midlet);
        display.setCurrent(new Form("Call"));
        phone.shown(Form.class);
        display.setCurrent(screen);
        phone.shown(GameScreen.class);
        phone.press(Phone.FIRE);
        assertEquals("AZA", get("playerName"));
    }

    @Test
    public void scoreThatIsNotKeptShowsTheMenuToPlayAgain() throws Exception
    {
        startGame(0);
        ScoreStore store = new ScoreStore(phone.midlet);
        for (int i = 0; i < 5; i++)
        {
            // Five one-point scores fill level 0, so this game's score is not kept.
            store.saveScore(0, 1, 10, 0, "AAA");
        }
        // The fifth court's last shot is taken: FIRE ends the game.
        Phone.set(screen, "courtLevel", 1);
        Phone.set(screen, "shotsLeft", 0);
        phone.press(Phone.FIRE);
        // MenuState 0 is the menu shown when the score is not kept; DOWN then FIRE picks play
        // again.
        Phone.waitFor(() -> get("menuState").equals(0));
        phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(0, get("state"));
        assertEquals(false, get("nameEntryMode"));
        assertNotNull(get("timer"));
    }

    /** Keeps the strings drawn on it, in order; draws nothing. */
    private static class TextRecorder extends Graphics
    {
        final StringBuilder text = new StringBuilder();

        public void drawString(String s, int x, int y, int anchor)
        {
            // A space before each string lets the assertion read the table as words.
            text.append(' ').append(s);
        }

        public void drawImage(Image img, int x, int y, int anchor)
        {
        }

        public void fillRect(int x, int y, int width, int height)
        {
        }

        public void setClip(int x, int y, int width, int height)
        {
        }

        public void setColor(int rgb)
        {
        }

        public void setFont(Font font)
        {
        }
    }
}
