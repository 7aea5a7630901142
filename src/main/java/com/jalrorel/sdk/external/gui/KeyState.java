/*
 * Holds global key state in static flags and replays queued key events into them, one event per
 * call. setKeyState records a key code and sets the flag matching it to the pressed value.
 * playNextKeyEvent feeds setKeyState the next {code, pressed} row from keyEventQueue.
 * clearKeyFlags drops the named flags back to false. All state is static and shared, so the screen
 * manager's per-frame update and its widget add, remove and resize paths all read and reset the
 * same flags.
 */
package com.jalrorel.sdk.external.gui;

import javax.microedition.lcdui.Canvas;

class KeyState {
    /**
     * Index of the next queue row that playNextKeyEvent replays; a negative value means there is
     * nothing to replay.
     */
    private static int queueHead;
    /**
     * Index of the last filled queue row, inclusive; the queue is drained once queueHead moves
     * past it.
     */
    private static int queueTail;
    /**
     * Code from the latest setKeyState call, stored even when the code matches no flag.
     */
    public static int lastKeyCode;
    public static boolean keyUp;
    public static boolean keyDown;
    public static boolean keyFire;
    public static boolean keyLeft;
    public static boolean keyRight;
    public static boolean keyFlagG;
    public static boolean keyFlagH;
    public static boolean keyFlagI;
    public static boolean keyFlagJ;
    public static boolean keySoftLeft;
    public static boolean keySoftRight;
    public static boolean keyFlagM;
    public static boolean keyFlagN;
    public static boolean keyFlagO;
    public static boolean keyFlagP;
    public static boolean keyFlagQ;
    public static boolean keyFlagR;
    public static boolean keyFlagS;
    public static boolean keyClear;
    /**
     * Latched true by any press other than code -5; only clearKeyFlags resets it, and a release
     * never does.
     */
    public static boolean anyKeyPressed;
    public static boolean keyFlagV;
    public static boolean keyFlagW;
    public static boolean keyFlagX;
    public static int sessionCountY;
    public static int sessionCountZ;
    public static int sessionCountA;
    public static int sessionCountB;
    private static Canvas currentCanvas;
    private static long lastEventTime;
    private static int lastKeyIndex;
    /**
     * Replay queue of 1024 rows, each holding {key code, pressed}, where a nonzero second column
     * counts as pressed.
     */
    private static int[][] keyEventQueue;

    /**
     * Resets the direction, fire, soft, clear and latch flags and most of the lettered flags;
     * keyFlagR, keyFlagS, lastKeyCode and the session counts keep their values.
     */
    public static void clearKeyFlags() {
        KeyState.keyFlagX = false;
        KeyState.keyFlagW = false;
        KeyState.keyFlagV = false;
        KeyState.anyKeyPressed = false;
        KeyState.keyClear = false;
        KeyState.keyFlagQ = false;
        KeyState.keyFlagP = false;
        KeyState.keyFlagO = false;
        KeyState.keyFlagN = false;
        KeyState.keyFlagM = false;
        KeyState.keySoftRight = false;
        KeyState.keySoftLeft = false;
        KeyState.keyFlagJ = false;
        KeyState.keyFlagI = false;
        KeyState.keyFlagH = false;
        KeyState.keyFlagG = false;
        KeyState.keyRight = false;
        KeyState.keyLeft = false;
        KeyState.keyFire = false;
        KeyState.keyDown = false;
        KeyState.keyUp = false;
    }

    /**
     * Code -5 sets keyClear on press and release alike and skips the latch. Codes 0 to 6 each
     * drive their own flag to the pressed value. Any other code only records lastKeyCode and may
     * latch anyKeyPressed. Example: (2, true) sets keyUp and anyKeyPressed; a later (2, false)
     * clears keyUp but leaves anyKeyPressed true.
     */
    public static void setKeyState(final int lastKeyCode, final boolean b) {
        KeyState.lastKeyCode = lastKeyCode;
        if (KeyState.lastKeyCode == -5) {
            KeyState.keyClear = true;
        }
        else {
            if (KeyState.lastKeyCode == 5) {
                KeyState.keySoftLeft = b;
            }
            else if (KeyState.lastKeyCode == 6) {
                KeyState.keySoftRight = b;
            }
            else if (KeyState.lastKeyCode == 0) {
                KeyState.keyFire = b;
            }
            else if (KeyState.lastKeyCode == 2) {
                KeyState.keyUp = b;
            }
            else if (KeyState.lastKeyCode == 3) {
                KeyState.keyDown = b;
            }
            else if (KeyState.lastKeyCode == 1) {
                KeyState.keyLeft = b;
            }
            else if (KeyState.lastKeyCode == 4) {
                KeyState.keyRight = b;
            }
            if (b) {
                KeyState.anyKeyPressed = true;
            }
        }
    }

    public static void setCanvas(final Canvas currentCanvas) {
        KeyState.currentCanvas = currentCanvas;
    }

    /**
     * Replays at most one event per call, so a burst of queued rows is spread over successive
     * frames.
     */
    public static void playNextKeyEvent() {
        if (KeyState.queueHead >= 0) {
            final int n = KeyState.keyEventQueue[KeyState.queueHead][0];
            boolean b = false;
            if (KeyState.keyEventQueue[KeyState.queueHead][1] != 0) {
                b = true;
            }
            setKeyState(n, b);
            ++KeyState.queueHead;
            // Example: with head 3 and tail 3, row 3 is played and head becomes 4, which is past
            // the tail, so both reset to -1 and later calls do nothing.
            if (KeyState.queueHead > KeyState.queueTail) {
                final int n2 = -1;
                KeyState.queueHead = n2;
                KeyState.queueTail = n2;
            }
        }
    }

    static {
        KeyState.lastKeyCode = 0;
        KeyState.keyUp = false;
        KeyState.keyDown = false;
        KeyState.keyFire = false;
        KeyState.keyLeft = false;
        KeyState.keyRight = false;
        KeyState.keyFlagG = false;
        KeyState.keyFlagH = false;
        KeyState.keyFlagI = false;
        KeyState.keyFlagJ = false;
        KeyState.keySoftLeft = false;
        KeyState.keySoftRight = false;
        KeyState.keyFlagM = false;
        KeyState.keyFlagN = false;
        KeyState.keyFlagO = false;
        KeyState.keyFlagP = false;
        KeyState.keyFlagQ = false;
        KeyState.keyFlagR = false;
        KeyState.keyFlagS = false;
        KeyState.keyClear = false;
        KeyState.anyKeyPressed = false;
        KeyState.keyFlagV = false;
        KeyState.keyFlagW = false;
        KeyState.keyFlagX = false;
        KeyState.sessionCountY = 0;
        KeyState.sessionCountZ = 0;
        KeyState.sessionCountA = 0;
        KeyState.sessionCountB = 0;
        KeyState.currentCanvas = null;
        KeyState.lastEventTime = 0L;
        KeyState.lastKeyIndex = -1;
        KeyState.keyEventQueue = new int[1024][2];
    }
}
