/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves.
 * It is only a Canvas that GameCanvas extends; full screen mode is set by GameCanvas itself.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
}
