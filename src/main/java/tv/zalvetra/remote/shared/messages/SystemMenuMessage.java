/*
 * Message without fields that reports SYSTEM_MENU_EVENT; its explicit constructor adds nothing to
 * what the default one would do.
 */
package tv.zalvetra.remote.shared.messages;

import tv.zalvetra.remote.shared.BaseMessage;
import tv.zalvetra.remote.shared.MessageTypes;

public class SystemMenuMessage extends BaseMessage {

    public SystemMenuMessage() {

    }

    public int getType() {
        return MessageTypes.SYSTEM_MENU_EVENT;
    }
}
