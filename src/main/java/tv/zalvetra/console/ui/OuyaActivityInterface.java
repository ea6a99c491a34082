/*
 * Contract a host activity gives its fragments: its controller button legend, and a way to receive
 * key-up events.
 */
package tv.zalvetra.console.ui;

import android.view.KeyEvent;

public interface OuyaActivityInterface {
    public ControllerButtonLegend getButtonLegend();
    public void setOnKeyListener(OnKeyListener listener);

    public interface OnKeyListener {
        public boolean onKeyUp(int keyCode, KeyEvent event);
    }
}
