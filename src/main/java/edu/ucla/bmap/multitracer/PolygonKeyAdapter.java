package edu.ucla.bmap.multitracer;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Control events triggered by key presses
 * 
 */
public class PolygonKeyAdapter extends KeyAdapter {

    /** Whether the alt/option key is currently held down. */
    private boolean altPressed = false;

    /**
     * {@inheritDoc}
     */
    @Override
    public void keyPressed(KeyEvent e) {
        // Only the Alt key changes the flag; every other key leaves it as it is.
        if (e.getKeyCode() == KeyEvent.VK_ALT) {
            altPressed = true;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void keyReleased(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ALT) {
            altPressed = false;
        }
    }

    public boolean isAltPressed() {
        return altPressed;
    }

    /**
     * Lets callers set the flag directly, apart from any key event.
     */
    public void setAltPressed(boolean altPressed) {
        this.altPressed = altPressed;
    }
}
