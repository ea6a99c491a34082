/*
 * Message without fields whose only job is to report the MOTION_EVENT type code.
 */
package tv.zalvetra.remote.shared.messages;

import tv.zalvetra.remote.shared.BaseMessage;
import tv.zalvetra.remote.shared.MessageTypes;

public class MotionEventMessage extends BaseMessage {

    public int getType() {
        return MessageTypes.MOTION_EVENT;
    }

}
