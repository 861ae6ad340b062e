package app.core;

/**
 * Called with the button the user pressed on a two-button dialog: OK confirms, Cancel cancels.
 */
public interface ResultCallback<T> {
    void onConfirm();
    /**
     * Both methods take no argument; the dialog returns only which button was pressed.
     */
    void onCancel();
}
