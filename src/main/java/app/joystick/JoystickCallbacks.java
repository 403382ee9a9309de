/*
 * Implemented by the D-pad's controller, with one method per button. The bookmark button's tap and
 * long press are separate methods.
 */
package app.joystick;

/**
 * What the floating D-pad (JoystickView) asks of its controller when a button is used.
 */
public interface JoystickCallbacks {
    void moveUp();

    void moveDown();

    void moveLeft();

    void moveRight();

    /** Enlarges the panel. */
    void enlargePanel();

    /** Shrinks the panel. */
    void shrinkPanel();

    /** The bookmark button: removes the point from the favourites, or adds it. */
    void onBookmarkClick();

    void closeJoystick();

    void onBookmarkLongClick();
}
