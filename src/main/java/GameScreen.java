/*
 * Runs a shooting game on a full-screen canvas. The player stops a vertical marker, then a
 * horizontal one, and where they stop decides whether the ball animated toward the ring scores.
 * Every frame is drawn into an off-screen image by paint and then copied to the screen; the field
 * state selects what paint draws and advances, and keyPressed moves it on through advanceState.
 * startGame launches a repaint loop on a new thread (run) and a Timer that counts timeLeft down.
 * run ends the game when time or courts run out and may open three-letter name entry, after which
 * the score is saved through ScoreStore and a per-level table is shown. The canvas thread, the
 * repaint thread and the timer thread share these fields, and only the two meter-drawing methods
 * are synchronized.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements Runnable
{
    private GameMIDlet midlet = null;
    private int score = 0;
    /**
     * Drops by one on each 500 ms timer tick, and run ends the game when it reaches 0. It is
     * stored with the score and breaks ties in the table. startGame resets it from
     * GameSettings.levelTimeLimits.
     */
    int timeLeft = GameSettings.levelTimeLimits[GameSettings.levelIndex];
    private Image[] images = null;

    private int spareCounter = 0, pendingCount = 0, ballFrameWidth = 0, ballFrameHeight = 0, holdFrames = 0, tickCount = 0;
    /**
     * Play state read by paint: -1 is the menu or score screens, 0 is idle between shots, 1 is the
     * vertical marker moving, 2 is the horizontal marker moving and 3 is the shot in flight.
     * advanceState steps it from 0 up to 3 on FIRE, and the flight returns it to 0.
     */
    private int state = -1;

    private int xSlots[] = new int[0];
    private int ySlots[] = new int[0];

    /**
     * Horizontal marker positions, one step per frame: 75 up to 120 and back to 70. Stopping on
     * 90, 95 or 100 is part of a scoring shot, and only 90 or 95 count at level index 2.
     */
    private int arrowXs[] =
    {
        70, 75, 80, 85, 90, 95, 100, 105, 110, 115, 120, 115, 110, 105, 100, 95, 90, 85, 80, 75, 70
    };

    /**
     * Vertical marker positions, one step per frame: 25 down to 65 and back to 20. A score needs
     * 40 or 45.
     */
    private int arrowYs[] =
    {
        20, 25, 30, 35, 40, 45, 50, 55, 60, 65, 60, 55, 50, 45, 40, 35, 30, 25, 20
    };

    /**
     * shotsLeft counts the shots remaining on the current court, five each, and a shot is charged
     * when state 1 is first painted. ringLevel is the sprite frame used for both the ring and the
     * ball during flight.
     */
    private int arrowYIndex = 0, arrowXIndex = 0, shotsLeft = 5, bonusTally = 0, ringLevel = 0;
    /**
     * running keeps the run loop going. shotTaken stops shotsLeft from dropping more than once per
     * shot. scored records a hit, aimDone marks that the ball has finished its path once, and
     * shotDrawn makes the hit test run on the first flight frame only; resetShot clears these
     * three.
     */
    private boolean running = false, shotTaken = false, scored = false, aimDone = false, shotDrawn = false;

    /**
     * playerFrame picks one of the three cells of the player strip: 1 on entering state 1, 2 on
     * entering state 3, and 0 on any key release or on entering state 0.
     */
    private int playerFrameWidth = 0, playerFrameHeight = 0, playerFrame = 0;
    private boolean ballReleased = false;

    /**
     * Ball heights for successive flight frames, one entry per paint: the ball rises from 60 to 5,
     * then drops to 20. A miss replays the last two entries while drifting right.
     */
    private int ballPath[] =
    {
        60, 50, 40, 30, 20, 10, 5, 10, 20
    };

    /**
     * ballX is the ball's left edge and is pushed 5 px right per frame after the path's first
     * pass. resetCountdown is the number of extra frames held after a hit before the next shot.
     * aimX and aimY hold the marker values captured when each marker stops.
     */
    private int ballX = 55, ballY = 60, pathIndex = 0, ringX = 0, ringY = 0, ringFrameWidth = 0, ringFrameHeight = 0, aimX = 0, aimY = 0, resetCountdown = 2, hintDelay = 0;
    /**
     * Milliseconds per frame for the run loop, taken from the level table.
     */
    private int frameDelay = GameSettings.levelFrameDelays[GameSettings.levelIndex];
    private Timer timer = null, spareTimer = null;

    /**
     * courtLevel counts down from 5 as courts are cleared, and the game ends at 0. menuSelection
     * is the highlighted menu row (0 none, 1 resume, 2 restart, 3 levels, 4 exit) and cursorY is
     * its marker's y. menuState is -1 before the splash is chosen, 2 to 4 for the splash of level
     * index 0 to 2, 1 when paused and 0 after a game ends.
     */
    private int courtLevel = 5, courtIndex = 0, courtWidth = 0, courtHeight = 0, digitWidth = 0, digitHeight = 0, menuSelection = 0, cursorY = 75, menuState = -1;

    private Sound sound = null;
    private byte[] rawBytes = null;
    private boolean pendingStart = false, paused = false, active = true;
    /**
     * Every frame is composed here and copied to the screen with one drawImage. It also keeps the
     * last score table once the sprites are released.
     */
    private Image backBuffer = Image.createImage(getWidth(), getHeight());
    private Graphics backGraphics = backBuffer.getGraphics();
    private int lastCourtLevel = 0;

    // name entry
    private boolean nameEntryMode = false;
    /**
     * For name entry, letterIndex is the letter under the cursor (0 to 25) and letterCount is the
     * number of letters already committed; nameDone is set when the third one is committed.
     */
    private char[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    private int letterIndex = 0, letterCount = 0;
    private String playerName = "", currentLetter = "";
    private boolean nameDone = false;
    /**
     * Created when a game ends and null otherwise; it is cleared again on each restart or exit.
     */
    private ScoreStore scoreStore = null;

    /**
     * Only loads sprites. No thread or timer runs until startGame, so the first screen is the menu
     * splash, painted by the system while state is -1.
     */
    public GameScreen(GameMIDlet midlet)
    {
        this.midlet = midlet;
        loadImages();
    }

    /**
     * Fills the sprite array once and does nothing while it is non-null. Slot 0, the court, is
     * loaded later by loadCourt, and slot 8 is loaded by drawMenu when first needed. A failed load
     * ends the block with the exception swallowed and leaves the later slots null.
     */
    private void loadImages()
    {
        try
        {
            if (images == null)
            {
                images = new Image[10];
                images[1] = Image.createImage("/balls.png");
                // The ball sheet holds three frames side by side, so a frame is a third of its
                // width; the player and ring sheets are split the same way.
                ballFrameWidth = (images[1].getWidth() / 3);
                ballFrameHeight = (images[1].getHeight());
                images[2] = Image.createImage("/redball.png");
                images[3] = Image.createImage("/scr1.png");
                images[4] = Image.createImage("/numbers.png");
                images[5] = Image.createImage("/player.png");
                playerFrameWidth = images[5].getWidth() / 3;
                playerFrameHeight = images[5].getHeight();
                images[6] = Image.createImage("/ring.png");
                // Centres one ring frame horizontally: on a 128 px wide screen with a 30 px frame,
                // x is (128 - 30) / 2 = 49.
                ringX = (getWidth() - images[6].getWidth() / 3) / 2;
                ringY = 25;
                ringFrameHeight = images[6].getHeight();
                ringFrameWidth = images[6].getWidth() / 3;
                images[7] = Image.createImage("/points.png");
                // The points strip holds digits 0 to 9 in equal cells. Digit d is shown by drawing
                // the strip shifted left by d cells under a one-cell clip.
                digitWidth = images[7].getWidth() / 10;
                digitHeight = images[7].getHeight();
                images[9] = Image.createImage("/menu2.png");
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Resets every per-game value from the selected level, loads the first court and starts play
     * in state 0, which waits for FIRE. A fresh thread and Timer are created on each call.
     */
    private void startGame()
    {
        timeLeft = GameSettings.levelTimeLimits[GameSettings.levelIndex];
        frameDelay = GameSettings.levelFrameDelays[GameSettings.levelIndex];
        courtIndex = 0;
        courtLevel = 5;
        lastCourtLevel = courtLevel;
        // The first court is loaded right away so courtWidth and courtHeight are set before the
        // first paint.
        loadCourt(backGraphics);
        score = 0;
        ballY = 60;
        ballX = 55;
        shotsLeft = 5;
        resetCountdown = 2;
        state = 0;
        shotTaken = false;
        resetShot();
        nameEntryMode = false;
        nameDone = false;
        letterIndex = 0;
        playerName = "";
        letterCount = 0;
        currentLetter = "";
        scoreStore = null;
        // running must be true before the thread starts, or run would fall straight out of its
        // loop.
        running = true;
        new Thread(this).start();
        startTimer();
    }

    protected void showNotify()
    {
    }

    /**
     * Losing visibility is treated as pressing the left soft key, which pauses into the menu
     * during play. Name entry and the score table stay as they are.
     */
    protected void hideNotify()
    {
        if (!nameEntryMode)
        {
            keyPressed(KEY_SOFTKEY1);
        }
    }

    /**
     * Maps courtLevel 5, 4, 3, 2, 1 to court1 through court5, so the court image changes each time
     * five shots are used. For a level outside 1 to 5 the switch does nothing, and the previous
     * image and its size are kept.
     */
    private void loadCourt(Graphics g)
    {
        try
        {
            switch (courtLevel)
            {
                case 1:
                    courtIndex = 4;
                    images[0] = Image.createImage("/court5.png");
                    break;
                case 2:
                    courtIndex = 3;
                    images[0] = Image.createImage("/court4.png");
                    break;
                case 3:
                    courtIndex = 2;
                    images[0] = Image.createImage("/court3.png");
                    break;
                case 4:
                    courtIndex = 1;
                    images[0] = Image.createImage("/court2.png");
                    break;
                case 5:
                    courtIndex = 0;
                    images[0] = Image.createImage("/court1.png");
                    break;
            }
        }
        catch (Exception ex)
        {
        }
        courtWidth = images[0].getWidth();
        courtHeight = images[0].getHeight();
        // Recording the loaded level stops drawCourt from reloading on every frame.
        lastCourtLevel = courtLevel;
    }

    /**
     * Reloads the court lazily after advanceState has lowered courtLevel, then draws it and one
     * frame of the ring strip.
     */
    private void drawCourt(Graphics g)
    {
        if (lastCourtLevel != courtLevel)
        {
            loadCourt(g);
        }
        g.setClip(0, 0, courtWidth, courtHeight);
        g.drawImage(images[0], 0, 0, g.TOP | g.LEFT);
        g.setClip(ringX, ringY, ringFrameWidth, ringFrameHeight);
        // Shifting the strip left by ringLevel frames puts that frame under the clip; ringLevel 2
        // draws the image at ringX - 2 * ringFrameWidth.
        g.drawImage(images[6], (ringX - (ringFrameWidth * ringLevel)), ringY, g.TOP | g.LEFT);
        g.setClip(0, 0, getWidth(), getHeight());
    }

    /**
     * Advances the horizontal marker one step per call, so it moves once per frame in state 2. The
     * index is reset before the increment, so after 20 it goes to 1 and entry 0 is never drawn.
     */
    private synchronized void drawHorizontalMeter(Graphics g)
    {
        int arrowY = 43;
        if (arrowXIndex == 20)
        {
            arrowXIndex = 0;
        }
        arrowXIndex++;
        g.setClip(arrowXs[arrowXIndex], arrowY, images[2].getWidth(), images[2].getHeight());
        g.drawImage(images[2], arrowXs[arrowXIndex], arrowY, g.TOP | g.LEFT);
    }

    /**
     * Works like the horizontal meter but in state 1, at fixed x 94; the index runs 1 to 18 and
     * wraps back to 1.
     */
    private synchronized void drawVerticalMeter(Graphics g)
    {
        int arrowX = 94;
        if (arrowYIndex == 18)
        {
            arrowYIndex = 0;
        }
        arrowYIndex++;
        g.setClip(arrowX, arrowYs[arrowYIndex], images[2].getWidth(), images[2].getHeight());
        g.drawImage(images[2], arrowX, arrowYs[arrowYIndex], g.TOP | g.LEFT);
    }

    /**
     * Draws one ball icon per remaining shot, right-aligned so the last sits at x 40; with 3 shots
     * left startHole is 3 and the icons go at x 24, 32 and 40. Each icon also gets a 5-pixel band
     * in 0x754C24 drawn across it.
     */
    private void drawLives(Graphics g, int lives)
    {
        int lastHole = 1, startHole = 5 - lives + lastHole;
        for (int i = startHole; i < startHole + lives; i++)
        {
            g.setClip(8 * i, getHeight() - images[1].getHeight() - 10, ballFrameWidth, ballFrameHeight);
            g.drawImage(images[1], ((8 * i) - (ballFrameWidth * 0)) - 10, (getHeight() - images[1].getHeight() - 10), g.TOP | g.LEFT);
            g.setColor(0x754C24);
            g.fillRect(8 * i, getHeight() - images[1].getHeight() - 2, ballFrameWidth, 5);
        }
    }

    /**
     * Shows score as two digits from the points strip: 27 gives ten 2 and unit 7, drawn in cells
     * at x 90 and 90 + digitWidth. A score of 0 skips the arithmetic and shows 00.
     */
    private void drawScore(Graphics g)
    {
        int ten = 0, unit = 0;
        if (score != 0)
        {
            unit = score % 10;
            ten = (score - unit) / 10;
        }
        g.setClip(0, 0, getWidth(), getHeight());
        g.setClip(90, 113, digitWidth, digitHeight);
        g.drawImage(images[7], 90 - (digitWidth * ten), 113, g.TOP | g.LEFT);
        g.setClip(90 + digitWidth, 113, digitWidth, digitHeight);
        g.drawImage(images[7], 90 + digitWidth - (digitWidth * unit), 113, g.TOP | g.LEFT);
    }

    /**
     * Shows timeLeft as m:ss with one minute digit: 95 seconds gives min 1, ten 3, unit 5. Ten
     * minutes or more would index past the digit strip.
     */
    private void drawTime(Graphics g)
    {
        int unit = 0, min = 0, sec = 0, ten = 0;
        g.setClip(0, 0, getWidth(), getHeight());
        sec = timeLeft % 60;
        min = (timeLeft - sec) / 60;
        unit = sec % 10;
        ten = (sec - unit) / 10;
        g.setClip(85, 90, digitWidth, digitHeight);
        g.drawImage(images[7], 85 - (digitWidth * min), 90, g.TOP | g.LEFT);
        g.setClip(0, 0, getWidth(), getHeight());
        g.setClip(100, 90, digitWidth, digitHeight);
        g.drawImage(images[7], 100 - (digitWidth * ten), 90, g.TOP | g.LEFT);
        g.setClip(0, 0, getWidth(), getHeight());
        g.setClip(100 + digitWidth, 90, digitWidth, digitHeight);
        g.drawImage(images[7], 100 + digitWidth - (digitWidth * unit), 90, g.TOP | g.LEFT);
    }

    /**
     * frame chooses the sprite cell in the same way as drawCourt. paint passes ringLevel, so the
     * ball and the ring change frame together.
     */
    private void drawBall(Graphics g, int ringLevel, int x, int y)
    {
        g.setClip(x, y, ballFrameWidth, ballFrameHeight);
        g.drawImage(images[1], (x) - (ballFrameWidth * ringLevel), y, g.TOP | g.LEFT);
    }

    /**
     * Draws the per-level score table over the whole buffer. It stores the finished game, reads
     * every record back, keeps those of the current level, sorts them and lists rank, name, points
     * and time, with soft-key labels at the bottom.
     */
    private void drawHighScores(Graphics g)
    {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xffffff);
        g.drawString("TOP SCORE", 30, 0, g.TOP | g.LEFT);
        // This runs on the table's first paint only, as paint then finds images cleared, so the
        // score is saved once.
        int slot = scoreStore.findSlot(score, timeLeft, GameSettings.levelIndex);

        // save score
        scoreStore.saveScore(slot, score, timeLeft, GameSettings.levelIndex, playerName);
        g.setClip(0, 0, getWidth(), getHeight());
        int recordsCount = scoreStore.getRecordCount();
        Vector v = new Vector();
        // Record ids run from 1 to the count. Each record holds score, time left and level as
        // ints, then the name as UTF; a record that fails to read or parse is skipped by the empty
        // catch.
        for (int i = 1; i <= recordsCount; i++)
        {
            try
            {
                ByteArrayInputStream bais = new ByteArrayInputStream(scoreStore.readRecord(i));
                DataInputStream dis = new DataInputStream(bais);

                int readScore = dis.readInt();
                int readSeconds = dis.readInt();
                int readLevel = dis.readInt();
                String readName = dis.readUTF();

                if (readLevel == GameSettings.levelIndex)
                {
                    ScoreRecord record = new ScoreRecord();
                    record.level = readLevel;
                    record.points = readScore;
                    record.timeLeft = readSeconds;
                    record.playerName = readName;

                    // Inserts by swapping while walking the sorted list. Whenever the carried
                    // record beats an element (more points, or equal points and more time left),
                    // their contents swap, and whatever is carried at the end is appended. With
                    // [10, 8] and a new 9: 9 passes 10, swaps with 8, and 8 is appended, giving
                    // [10, 9, 8].
                    for (int cntr = 0; cntr < v.size(); cntr++)
                    {
                        ScoreRecord currentRecord = (ScoreRecord) v.elementAt(cntr);
                        if (currentRecord.points == record.points)
                        {
                            if (record.timeLeft > currentRecord.timeLeft)
                            {
                                int tlevel = record.level, tscore = record.points, ttim = record.timeLeft;
                                String tlplayerName = record.playerName;
                                record.level = currentRecord.level;
                                record.points = currentRecord.points;
                                record.timeLeft = currentRecord.timeLeft;
                                record.playerName = currentRecord.playerName;
                                currentRecord.level = tlevel;
                                currentRecord.points = tscore;
                                currentRecord.timeLeft = ttim;
                                currentRecord.playerName = tlplayerName;
                            }
                        }
                        else if (record.points > currentRecord.points)
                        {
                            int tlevel = record.level, tscore = record.points, ttim = record.timeLeft;
                            String tlplayerName = record.playerName;
                            record.level = currentRecord.level;
                            record.points = currentRecord.points;
                            record.timeLeft = currentRecord.timeLeft;
                            record.playerName = currentRecord.playerName;
                            currentRecord.level = tlevel;
                            currentRecord.points = tscore;
                            currentRecord.timeLeft = ttim;
                            currentRecord.playerName = tlplayerName;
                        }
                    }
                    v.addElement(record);
                }
            }
            catch (Exception ex)
            {
            }
        }
        // Rows use the small monospace font's height as line pitch: the title is at row 0, the
        // level label at row 2, the headings at row 3 and record i at row 5 + i.
        Font f = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int height = f.getHeight();
        int width = 0;
        String levelDescription = "";
        switch (GameSettings.levelIndex)
        {
            case 0:
                levelDescription = "ROOKIE";
                break;
            case 1:
                levelDescription = "VETERAN";
                break;
            case 2:
                levelDescription = "SUPERSTAR";
                break;
        }

        g.setColor(0xffffff);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        width = f.stringWidth(levelDescription);
        g.drawString(levelDescription, ((getWidth() - width) / 2), height * 2, g.TOP | g.LEFT);
        g.drawString("Rank", 0, height * 3, g.TOP | g.LEFT);

        g.drawString("Name", 30, height * 3, g.TOP | g.LEFT);

        g.drawString("Pts.", 85, height * 3, g.TOP | g.RIGHT);
        g.drawString("Time", 120, height * 3, g.TOP | g.RIGHT);

        for (int i = 0; i < v.size(); i++)
        {
            ScoreRecord record = (ScoreRecord) v.elementAt(i);
            System.out.println(record.playerName + "" + record.points + "" + record.timeLeft);

            g.setColor(0xffffff);
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.drawString(String.valueOf(i + 1), 5, (height * 4) + (height * (i + 1)), g.TOP | g.LEFT);
            g.drawString(record.playerName, 30, (height * 4) + (height * (i + 1)), g.TOP | g.LEFT);
            g.drawString(String.valueOf(record.points), 85, (height * 4) + (height * (i + 1)), g.TOP | g.RIGHT);

            g.drawString(String.valueOf(record.timeLeft) + " s", 115, (height * 4) + (height * (i + 1)), g.TOP | g.RIGHT);
        }
        v.removeAllElements();


        // These labels match the soft keys, which keyPressed handles once nameDone is set: the
        // left one restarts and the right one exits.
        g.drawString("RESTART", 0, getHeight() - (height * 2), g.TOP | g.LEFT);
        width = f.stringWidth("EXIT");
        g.drawString("EXIT", getWidth() - width, getHeight() - (height * 2), g.TOP | g.LEFT);
    }

    /**
     * Draws the menu layer on top of the game frame: the background panel and the score in large
     * digits. Then it adds the level splash, the pause or game-over options, or the name-entry
     * prompt, and once the name is done it hands over to the score table.
     */
    private void drawMenu(Graphics g)
    {
        int ten = 0, unit = 0, digW = images[4].getWidth() / 10, digH = images[4].getHeight();
        if (score != 0)
        {
            unit = score % 10;
            ten = (score - unit) / 10;
        }
        // The first menu paint, and the first one after a level change, turns level index 0, 1 or
        // 2 into splash state 2, 3 or 4.
        if (menuState == -1)
        {
            switch (GameSettings.levelIndex)
            {
                case 0:
                    menuState = 2;
                    break;
                case 1:
                    menuState = 3;
                    break;
                case 2:
                    menuState = 4;
                    break;
            }

        }
        g.setClip((getWidth() - images[3].getWidth()) / 2, (getHeight() - images[3].getHeight()) / 2, images[3].getWidth(), images[3].getHeight());
        g.drawImage(images[3], (getWidth() - images[3].getWidth()) / 2, (getHeight() - images[3].getHeight()) / 2, g.TOP | g.LEFT);

        g.setClip(0, 0, getWidth(), getHeight());
        // Two large digits for the score, centred 10 px left of middle at y 40 and cut from the
        // numbers strip as in drawScore.
        g.setClip((getWidth() - (images[4].getWidth() / 10)) / 2 - 10, 40, digW, digH);
        g.drawImage(images[4], ((getWidth() - (images[4].getWidth() / 10)) / 2) - 10 - (digW * ten), 40, g.TOP | g.LEFT);
        g.setClip(((getWidth() - (images[4].getWidth() / 10)) / 2 + digW) - 10, 40, digW, digH);
        g.drawImage(images[4], ((getWidth() - (images[4].getWidth() / 10)) / 2 + digW) - 10 - (digW * unit), 40, g.TOP | g.LEFT);
        g.setClip(0, 0, getWidth(), getHeight());


        if (!nameEntryMode)
        {
            // The marker image marks the chosen row once the player has moved it in the pause or
            // game-over menu. Otherwise the skills strip is drawn, showing the row for menuState -
            // 2.
            if (menuSelection != 0 && menuState < 2)
            {
                g.drawImage(images[2], 30, cursorY, g.TOP | g.LEFT);
            }
            else
            {
                try
                {
                    if (images[8] == null)
                    {
                        images[8] = Image.createImage("/skills.png");
                    }
                }
                catch (Exception ex)
                {
                }
                // The skills strip has three rows, so splash 2 shows the top row and splash 4 the
                // bottom one.
                g.setClip((getWidth() - images[8].getWidth()) / 2, 55 + (images[8].getHeight() / 3), images[8].getWidth(), images[8].getHeight() / 3);
                g.drawImage(images[8], (getWidth() - images[8].getWidth()) / 2, (55 + (images[8].getHeight() / 3)) - (images[8].getHeight() / 3) * (menuState - 2), g.TOP | g.LEFT);
            }
            g.setClip(0, 0, getWidth(), getHeight());

            // Pause and game-over menu: rows of the five-row menu2 strip are drawn one under
            // another from y 65, each shifted so that its row falls in its own clip.
            if (menuState == 0 || menuState == 1)
            {
                g.setClip((getWidth() - images[9].getWidth()) / 2 + 10, 65, images[9].getWidth(), images[9].getHeight() / 5);
                g.drawImage(images[9], (getWidth() - images[9].getWidth()) / 2 + 10, 65 - (images[9].getHeight() / 5) * (0), g.TOP | g.LEFT);
                g.setClip((getWidth() - images[9].getWidth()) / 2 + 10, 65 + (images[9].getHeight() / 5), images[9].getWidth(), images[9].getHeight() / 5);
                g.drawImage(images[9], (getWidth() - images[9].getWidth()) / 2 + 10, (65 + (images[9].getHeight() / 5)) - (images[9].getHeight() / 5) * (1), g.TOP | g.LEFT);

                // Below the top level, four rows are shown. At level index 2 the levels row is
                // left out and strip row 3 moves up into its place, which is why the key handlers
                // jump between selections 2 and 4 there.
                if (GameSettings.levelIndex < 2)
                {
                    g.setClip((getWidth() - images[9].getWidth()) / 2 + 10, 65 + (images[9].getHeight() / 5) * 2, images[9].getWidth(), images[9].getHeight() / 5);
                    g.drawImage(images[9], (getWidth() - images[9].getWidth()) / 2 + 10, (65 + (images[9].getHeight() / 5) * 2) - (images[9].getHeight() / 5) * (2), g.TOP | g.LEFT);

                    g.setClip((getWidth() - images[9].getWidth()) / 2 + 10, 65 + (images[9].getHeight() / 5) * 3, images[9].getWidth(), images[9].getHeight() / 5);
                    g.drawImage(images[9], (getWidth() - images[9].getWidth()) / 2 + 10, (65 + (images[9].getHeight() / 5) * 3) - (images[9].getHeight() / 5) * (3), g.TOP | g.LEFT);
                }
                else
                {
                    g.setClip((getWidth() - images[9].getWidth()) / 2 + 10, 65 + (images[9].getHeight() / 5) * 2, images[9].getWidth(), images[9].getHeight() / 5);
                    g.drawImage(images[9], (getWidth() - images[9].getWidth()) / 2 + 10, (65 + (images[9].getHeight() / 5) * 2) - (images[9].getHeight() / 5) * (3), g.TOP | g.LEFT);
                }
            }
        }

        else
        {
            // Name entry shows strip row 4, then the name so far followed by the letter under the
            // cursor.
            if (!nameDone)
            {
                g.setClip((getWidth() - images[9].getWidth()) / 2, 65 + (images[9].getHeight() / 5), images[9].getWidth(), images[9].getHeight() / 5);
                g.drawImage(images[9], (getWidth() - images[9].getWidth()) / 2, (65 + (images[9].getHeight() / 5)) - (images[9].getHeight() / 5) * (4) - 0, g.TOP | g.LEFT);
                g.setClip(0, 0, getWidth(), getHeight());

                if (letterCount >= 3)
                {
                    currentLetter = "";
                }
                else
                {
                    currentLetter = String.valueOf(alphabet[letterIndex]);
                }
                g.setColor(0xffff33);
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.drawString("<< " + playerName + currentLetter + " >>", getWidth() / 2 - 20, 90, g.TOP | g.LEFT);
            }
            else
            {
                // Dropping the sprites makes every later paint just copy the back buffer, so the
                // table drawn next stays on screen. The left soft key reloads them through
                // loadImages on restart.
                images = null;
                drawHighScores(g);
            }
        }
    }

    /**
     * Draws frame playerFrame of the three-cell player strip at the bottom of the screen, centred
     * and then moved 10 px left.
     */
    private void drawPlayer(Graphics g)
    {
        g.setClip(((getWidth() - (images[5].getWidth() / 3)) / 2) - 10, getHeight() - images[5].getHeight(), images[5].getWidth() / 3, images[5].getHeight());
        g.drawImage(images[5], (((getWidth() - (images[5].getWidth() / 3)) / 2) - (((images[5].getWidth() / 3) * playerFrame))) - 10, getHeight() - images[5].getHeight(), g.TOP | g.LEFT);
    }

    /**
     * Builds the frame in the back buffer: court, ring, remaining shots, time, score and player,
     * then the layer for the current state. Each paint advances that state's animation by one
     * step, whether the paint comes from the run loop or from a key press.
     */
    public void paint(Graphics g)
    {
        // Once the score table is drawn the sprites are gone; later paints show it again.
        if (images == null)
        {
            g.drawImage(backBuffer, 0, 0, g.TOP | g.LEFT);
            return;
        }
        backGraphics.setColor(0x000000);
        backGraphics.fillRect(0, 0, getWidth(), getHeight());
        drawCourt(backGraphics);
        drawLives(backGraphics, shotsLeft);
        drawTime(backGraphics);
        drawScore(backGraphics);
        drawPlayer(backGraphics);
        switch (state)
        {
            case -1:
                drawMenu(backGraphics);
                break;
            case 0:
                // Idle between shots: only the base frame is drawn until FIRE starts the next
                // shot.
                active = false;
                break;
            case 1:
                // The shot is charged on the first paint of state 1. shotTaken stops later frames
                // from charging it again and is cleared during flight.
                pendingStart = false;
                drawVerticalMeter(backGraphics);
                ballReleased = true;
                if (shotsLeft > 0 && !shotTaken)
                {
                    shotsLeft--;
                    shotTaken = true;
                }
                break;
            case 2:
                drawHorizontalMeter(backGraphics);
                // The vertical marker stays still in state 2, so its current entry is the aim
                // height.
                aimY = arrowYs[arrowYIndex];
                backGraphics.setClip(94, arrowYs[arrowYIndex], images[2].getWidth(), images[2].getHeight());
                backGraphics.drawImage(images[2], 94, arrowYs[arrowYIndex], g.TOP | g.LEFT);
                break;
            case 3:
                // The hit test runs once, on the first flight frame, using the horizontal marker
                // where it stopped. The last shot on a court (shotsLeft already 0) scores 2 and
                // the others score 1, so a perfect court gives 4 + 2 = 6.
                if (!shotDrawn)
                {
                    aimX = arrowXs[arrowXIndex];
                    // Level index 2 accepts x 90 or 95, and the other levels also accept 100;
                    // every level needs y 40 or 45.
                    if (GameSettings.levelIndex == 2)
                    {
                        if (((aimX == 95 || aimX == 90) && (aimY == 40 || aimY == 45)))
                        {
                            scored = true;
                            if (shotsLeft == 0)
                            {
                                score = score + 2;
                            }
                            else
                            {
                                score++;
                            }
                        }
                    }
                    else
                    {
                        if ((((aimY == 40 || aimY == 45) && (aimX == 100 || aimX == 90 || aimX == 95)) || ((aimX == 95 || aimX == 90) && (aimY == 40 || aimY == 45))))
                        {
                            scored = true;
                            if (shotsLeft == 0)
                            {
                                score = score + 2;
                            }
                            else
                            {
                                score++;
                            }
                        }
                    }
                    shotDrawn = true;
                }
                backGraphics.setClip(94, arrowYs[arrowYIndex], images[2].getWidth(), images[2].getHeight());
                backGraphics.drawImage(images[2], 94, arrowYs[arrowYIndex], g.TOP | g.LEFT);
                backGraphics.setClip(arrowXs[arrowXIndex], 43, images[2].getWidth(), images[2].getHeight());
                backGraphics.drawImage(images[2], arrowXs[arrowXIndex], 43, g.TOP | g.LEFT);
                // One path entry is used per frame. On the first pass the sprite moves to frame 1
                // after entry 3 and to frame 2 after entry 5. After a miss the replayed entries
                // use frame 2 and drift 5 px right each.
                if (pathIndex < ballPath.length)
                {
                    ballY = ballPath[pathIndex];
                    if (!aimDone)
                    {
                        if (pathIndex > 5)
                        {
                            ringLevel = 2;
                        }
                        else if (pathIndex > 3)
                        {
                            ringLevel = 1;
                        }
                    }
                    else
                    {
                        ringLevel = 2;
                        ballX = ballX + 5;
                    }
                    drawBall(backGraphics, ringLevel, ballX, ballY);
                    pathIndex++;
                }
                else
                {
                    // End of the path. The first time, the pass is marked done and, on a miss, the
                    // index is rewound to entry 7 so the ball falls away again from 10 to 20. A
                    // hit leaves the index at the end, so no ball is drawn while resetCountdown
                    // holds the frame.
                    if (!aimDone)
                    {
                        aimDone = true;
                        if (!scored)
                        {
                            pathIndex = 7;
                        }
                    }
                    else
                    {
                        if (scored)
                        {
                            // resetCountdown starts at 2, so a hit is held for three more frames:
                            // 2 to 1, 1 to 0, then reset to state 0.
                            if (resetCountdown <= 0)
                            {
                                state = 0;
                                resetShot();
                            }
                            else
                            {
                                resetCountdown--;
                            }
                        }
                        else
                        {
                            state = 0;
                            resetShot();
                        }
                    }
                }
                // Clears the charge guard so that the next shot's state 1 can charge again.
                shotTaken = false;
                break;
        }
        g.drawImage(backBuffer, 0, 0, g.TOP | g.LEFT);
    }

    /**
     * Puts the ball back at the start of its path for the next shot: at the end of a shot, on
     * resume and on a new game.
     */
    private void resetShot()
    {
        ballX = 55;
        ringLevel = 0;
        resetCountdown = 2;
        aimDone = false;
        shotDrawn = false;
        scored = false;
        pathIndex = 0;
    }

    /**
     * Handles FIRE outside the special menu cases. With no shots left in state 0, it moves to the
     * next court and refills five shots; state stays 0, so another FIRE starts the shot. From the
     * menu it reloads sprites and starts a new game. Otherwise it steps state and sets the player
     * pose.
     */
    private void advanceState()
    {
        if (shotsLeft == 0 && state == 0)
        {
            courtLevel--;
            shotsLeft = 5;
            shotTaken = false;
        }
        else if (state == -1)
        {
            // Clearing images forces loadImages to reload all sprites, including those released by
            // the score table.
            images = null;
            scoreStore = null;
            System.out.println("it is done here");
            loadImages();
            startGame();
        }
        else
        {
            state++;
            switch (state)
            {
                case 0:
                    playerFrame = 0;
                    break;
                case 1:
                    playerFrame = 1;
                    break;
                case 3:
                    playerFrame = 2;
                    break;
            }
        }
    }

    /**
     * LEFT and RIGHT cycle through A to Z with wrap-around (0 to 25 to 0). FIRE commits the
     * current letter and resets the cursor to A, and DOWN clears the name. The third commit
     * finishes entry, so a finished name always has three letters.
     */
    private void handleNameKey(int action)
    {
        if (!nameDone)
        {
            switch (getGameAction(action))
            {
                case LEFT:
                    if (letterIndex > 0)
                    {
                        letterIndex--;
                    }
                    else
                    {
                        letterIndex = 25;
                    }
                    break;
                case RIGHT:
                    if (letterIndex < 25)
                    {
                        letterIndex++;
                    }
                    else
                    {
                        letterIndex = 0;
                    }
                    break;
                case FIRE:
                    if (letterCount >= 2)
                    {
                        playerName = playerName + alphabet[letterIndex];
                        nameDone = true;
                    }
                    else
                    {
                        playerName = playerName + alphabet[letterIndex];
                        letterIndex = 0;
                        letterCount++;
                    }
                    break;
                case DOWN:
                    playerName = "";
                    letterCount = 0;
                    break;
                default:
                    break;
            }
            // While typing, only the menu panel area is repainted; when done, a full repaint lets
            // paint draw the score table.
            if (!nameDone)
            {
                repaint((getWidth() - images[3].getWidth()) / 2, (getHeight() - images[3].getHeight()) / 2, images[3].getWidth(), images[3].getHeight());
            }
            else
            {
                repaint();
            }
        }
    }

    /**
     * Soft keys come first. During name entry or on the score table the left one restarts and the
     * right one exits; otherwise either soft key pauses a running game into the menu. Other keys
     * drive the menu and shots, except during flight (state 3), and during name entry they go to
     * handleNameKey.
     */
    protected void keyPressed(int keyCode)
    {
        if (keyCode == KEY_SOFTKEY1 || keyCode == KEY_SOFTKEY2)
        {
            if (nameDone || nameEntryMode)
            {
                if (keyCode == KEY_SOFTKEY1)
                {

                    state = 0;
                    loadImages();
                    scoreStore = null;
                    startGame();
                }
                else if (keyCode == KEY_SOFTKEY2)
                {
                    scoreStore = null;
                    midlet.exitApp();
                }
            }
            else
            {
                if (state != -1)
                {
                    menuState = 1;
                    state = -1;
                    running = false;
                    // Stopping the loop and cancelling the timer freezes play and timeLeft while
                    // the menu is up.
                    timer.cancel();
                    timer = null;
                }
                repaint((getWidth() - images[3].getWidth()) / 2, (getHeight() - images[3].getHeight()) / 2, images[3].getWidth(), images[3].getHeight());

            }
            serviceRepaints();
            return;
        }
        if (state != 3 && !nameEntryMode)
        {
            switch (getGameAction(keyCode))
            {
                case Canvas.LEFT:
                case Canvas.RIGHT:
                    break;
                // UP and DOWN move the menu marker only in the pause or game-over menu (menuState
                // 0 or 1). UP from no selection jumps to exit on the bottom row, which is row 3 of
                // the menu, or row 2 at level index 2 where levels is absent.
                case Canvas.UP:
                    if (menuState < 2)
                    {
                        if (menuSelection == 0 && GameSettings.levelIndex != 2)
                        {
                            menuSelection = 4;
                            cursorY = (65 + (images[9].getHeight() / 5) * 3);

                        }
                        else if (menuSelection == 0 && GameSettings.levelIndex == 2)
                        {
                            menuSelection = 4;
                            cursorY = (65 + (images[9].getHeight() / 5) * 2);

                        }

                        else if (menuSelection == 4)
                        {
                            menuSelection = 3;
                            cursorY = (65 + (images[9].getHeight() / 5) * 2);

                        }
                        else if (menuSelection == 3)
                        {
                            menuSelection = 2;
                            cursorY = (65 + (images[9].getHeight() / 5));

                        }

                        else if (menuSelection == 2)
                        {
                            menuSelection = 1;
                            cursorY = 65;

                        }
                    }
                    break;
                // DOWN goes from no selection to 1, then walks 1, 2, 3, 4 and stops at 4; at level
                // index 2 it skips 3.
                case Canvas.DOWN:
                    if (menuState < 2)
                    {
                        if (menuSelection == 0)
                        {
                            menuSelection = 1;
                            cursorY = 65;
                        }
                        else if (menuSelection == 1)
                        {
                            menuSelection = 2;
                            cursorY = (65 + (images[9].getHeight() / 5));
                        }
                        else if (menuSelection == 2 && GameSettings.levelIndex != 2)
                        {
                            menuSelection = 3;
                            cursorY = (65 + (images[9].getHeight() / 5) * 2);
                        }
                        else if (menuSelection == 2 && GameSettings.levelIndex == 2)
                        {
                            menuSelection = 4;
                            cursorY = (65 + (images[9].getHeight() / 5) * 2);
                        }

                        else if (menuSelection == 3)
                        {
                            menuSelection = 4;
                            cursorY = (65 + (images[9].getHeight() / 5) * 3);
                        }
                    }
                    break;
                case Canvas.FIRE:
                    if (state == -1 && menuSelection == 4) //exit selected from menu
                    {
                        midlet.exitApp();
                    }
                    else if (state == -1 && menuSelection == 0)
                    {
                        // With no row selected, FIRE starts a game only from the splash; in the
                        // pause or game-over menu it does nothing until a row is chosen.
                        if (menuState == 2 || menuState == 3 || menuState == 4) // play again
                        {
                            advanceState();
                        }
                    }
                    else if (state == -1 && menuSelection == 1) //resume selected from menu
                    {
                        // Resuming from pause restarts the repaint thread and the timer stopped by
                        // the soft key. State is set to 0 first so advanceState moves it to 1, and
                        // a shot cut off in flight is dropped so the next one starts whole.
                        if (menuState == 1)
                        {
                            state = 0;
                            menuState = 0;
                            resetShot();
                            advanceState();
                            running = true;
                            new Thread(this).start();
                            startTimer();
                        }
                        else
                        {
                            // From the game-over menu, resume starts a new game, because state is
                            // -1 and advanceState then restarts.
                            advanceState();
                        }

                    }
                    else if (state == -1 && menuSelection == 3) //levels selected from menu
                    {
                        // Moves to the next level index, at most 2, and returns to that level's
                        // splash. The new time limit and frame delay take effect at the next
                        // startGame.
                        if (GameSettings.levelIndex != 2)
                        {
                            GameSettings.levelIndex++;
                            menuState = -1;
                            state = -1;
                            menuSelection = 0;
                        }
                    }
                    else
                    {
                        // During play (state 0 to 2) FIRE always lands here; in the menu this
                        // branch also handles restart on selection 2.
                        advanceState();
                    }
                    break;
            }
            // serviceRepaints after repaint makes the key's effect show before the method returns.
            repaint();
            serviceRepaints();
        }
        else if (nameEntryMode)
        {
            handleNameKey(keyCode);
        }
    }

    /**
     * Any key release returns the player to its first frame.
     */
    protected void keyReleased(int keyCode)
    {
        playerFrame = 0;
    }

    /**
     * Repeats are treated as presses where the device reports them, so holding a key keeps cycling
     * letters or menu rows.
     */
    protected void keyRepeated(int keyCode)
    {
        if (hasRepeatEvents())
        {
            keyPressed(keyCode);
        }
    }

    /**
     * Repaint loop. Each pass paints and flushes one frame, sleeps for the rest of frameDelay and
     * requests garbage collection, until pause or game end clears running. Any exception,
     * including an interrupt of the sleep, ends the loop silently.
     */
    public void run()
    {
        try
        {
            while (running)
            {
                long startTime = System.currentTimeMillis();
                if (state != -1)
                {
                    // The game ends when the countdown reaches exactly 0 or the last court is
                    // cleared. The loop stops, the timer is cancelled and the menu is set to the
                    // game-over state. The score store is opened here for drawMenu and
                    // drawHighScores to use.
                    if (timeLeft == 0 || courtLevel <= 0)
                    {
                        running = false;
                        state = -1;
                        timer.cancel();
                        timer = null;
                        menuSelection = 0;
                        menuState = 0;
                        active = true;
                        scoreStore = new ScoreStore(midlet);

                        int slot = scoreStore.findSlot(score, timeLeft, GameSettings.levelIndex);
                        // A non-negative slot from findSlot switches the menu to name entry; a
                        // negative one leaves the game-over menu.
                        if (slot >= 0)
                        {
                            nameEntryMode = true;
                            System.out.println( Runtime.getRuntime().freeMemory());
                        }
                    }
                }
                repaint();
                serviceRepaints();
                // Frame pacing: with frameDelay 100 and a 30 ms paint the thread sleeps 70 ms, and
                // a paint slower than frameDelay does not sleep at all.
                long renderedIn = System.currentTimeMillis() - startTime;
                if (renderedIn < frameDelay)
                {
                    Thread.sleep(frameDelay - renderedIn);
                }
                Runtime.getRuntime().gc();
                System.gc();
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Starts the countdown. The task decrements timeLeft every 500 ms after a 500 ms delay, so a
     * limit of 60 runs out after about 30 s of play. It runs on the Timer's own thread, separate
     * from paint and run.
     */
    private void startTimer()
    {
        TimerTask tt = new TimerTask()
        {
            public void run()
            {
                timeLeft--;
            }
        };
        timer = new Timer();
        timer.schedule(tt, 500, 500);
    }
}
