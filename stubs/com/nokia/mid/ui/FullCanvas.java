// Stand-in for Nokia's UI API class com.nokia.mid.ui.FullCanvas, which no package registry serves:
// a MIDP Canvas in full-screen mode, with Nokia's soft key codes that GameScreen reads.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    public static final int KEY_SOFTKEY1 = -6;
    public static final int KEY_SOFTKEY2 = -7;

    /**
     * Nokia's FullCanvas throws on addCommand; this stub accepts commands.
     */
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
