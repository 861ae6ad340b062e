package app.core;

/**
 * Called when the user acknowledges a one-button dialog.
 */
public interface ActionCallback<T> {
    /**
     * Takes no argument: the dialog reports only that its button was pressed.
     */
    void onAction();
}
