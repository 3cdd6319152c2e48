/*
 * Stand-in for a phone maker's full-screen canvas class. The maker's own class is not served
 * by any package registry, so this minimal version lets the game compile and run in the
 * emulator: key events are handed on to the KEYPRESSED / KEYRELEASED hooks.
 */
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {

    public FullCn() {
    }

    /** Called for every key press; subclasses override it. */
    public void KEYPRESSED(int keyCode) {
    }

    /** Called for every key release; subclasses override it. */
    public void KEYRELEASED(int keyCode) {
    }

    protected void keyPressed(int keyCode) {
        KEYPRESSED(keyCode);
    }

    protected void keyReleased(int keyCode) {
        KEYRELEASED(keyCode);
    }
}
