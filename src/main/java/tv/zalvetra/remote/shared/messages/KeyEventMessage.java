/*
 * Remote message that carries one Android key code and reports KEY_EVENT; the no-argument
 * constructor sets KEYCODE_UNKNOWN, and since keyCode is final, each instance keeps the value it
 * was built with.
 */
package tv.zalvetra.remote.shared.messages;

import android.view.KeyEvent;

import tv.zalvetra.remote.shared.BaseMessage;
import tv.zalvetra.remote.shared.MessageTypes;

public class KeyEventMessage extends BaseMessage {

    public final int keyCode;
    
    public KeyEventMessage() {
        keyCode = KeyEvent.KEYCODE_UNKNOWN;
    }

    public KeyEventMessage(int keyCode) {
        this.keyCode = keyCode;
    }
    
    public int getType() {
        return MessageTypes.KEY_EVENT;
    }
    

}
