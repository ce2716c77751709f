/*
 * Single-method interface; implementers supply refresh(), which takes no arguments and returns
 * nothing.
 */
package app.media;

public interface Updatable {
    void refresh();
}
