/*
 * Mutable holder for one long, so several holders of the same reference can read and update one
 * value.
 */
package app.media;

public class TimestampHolder {
    public long value;
}
