/*
 * Paints the splash image as the main menu screen. GameMIDlet registers itself as this canvas's
 * command listener, so its commands go to GameMIDlet.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SplashCanvas extends Canvas implements CommandListener
{

    private GameMIDlet midlet = null;

    /**
     * Constructor which saves the reference to the midlet.
     * 
     * @param midlet Reference to the GameMIDlet object.
     */
    public SplashCanvas(GameMIDlet midlet)
    {
        this.midlet = midlet;
    }
    
    public void paint(Graphics g) 
	{
		try 
		{
			// The image is loaded again on every repaint. If loading fails, nothing is drawn.
			Image backImage = Image.createImage("/splash.png");
			g.drawImage(backImage, 0, 0, Graphics.TOP|Graphics.LEFT);
		} 
		catch (Exception e) 
		{
		}
	}

    public void commandAction (Command c, Displayable d) 
    {
        
    }
}
