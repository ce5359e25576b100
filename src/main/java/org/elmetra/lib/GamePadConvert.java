/*
 * Maps gamepad buttons to the keys the rest of the game handles. B becomes Back, A becomes D-pad
 * centre, and Y and media stop become Menu; every other code, D-pad directions included, comes
 * back unchanged.
 */
package org.elmetra.lib;

import android.view.KeyEvent;

public class GamePadConvert {
    public static int keyConvert(int keyCode) {
        int returnKey = keyCode;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_B:
                returnKey = KeyEvent.KEYCODE_BACK;
                break;
            case KeyEvent.KEYCODE_BUTTON_A:
                returnKey = KeyEvent.KEYCODE_DPAD_CENTER;
                break;
            case KeyEvent.KEYCODE_BUTTON_Y:
            case KeyEvent.KEYCODE_MEDIA_STOP:
                returnKey = KeyEvent.KEYCODE_MENU;
                break;
            // Each D-pad case maps a direction to itself, giving the same result as the default
            // path.
            case KeyEvent.KEYCODE_DPAD_UP:
                returnKey = KeyEvent.KEYCODE_DPAD_UP;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                returnKey = KeyEvent.KEYCODE_DPAD_DOWN;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                returnKey = KeyEvent.KEYCODE_DPAD_LEFT;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                returnKey = KeyEvent.KEYCODE_DPAD_RIGHT;
                break;
        }
        return returnKey;
    }

}
