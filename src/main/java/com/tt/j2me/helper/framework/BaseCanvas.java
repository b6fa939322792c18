package com.tt.j2me.helper.framework;

import javax.microedition.lcdui.Canvas;

/**
 * The canvas the game's screens extend; the game uses only Canvas's own members.
 */
public abstract class BaseCanvas extends Canvas {
}
