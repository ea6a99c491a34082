/*
 * Base for remote messages; getType returns -1 unless a subclass overrides it.
 */
package tv.zalvetra.remote.shared;

public abstract class BaseMessage {

    public int getType() {
        return -1;
    }
}
