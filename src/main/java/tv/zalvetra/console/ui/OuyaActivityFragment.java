/*
 * Fragment base that, once attached, keeps its host activity as an OuyaActivityInterface for
 * subclasses. It also names four controller buttons by the Android gamepad key codes they map to,
 * and gets its view setup from OuyaFragment.
 */
package tv.zalvetra.console.ui;

import android.app.Activity;
import android.view.KeyEvent;

public class OuyaActivityFragment extends OuyaFragment {

    protected OuyaActivityInterface mActivityInterface;

    protected static final int BUTTON_O = KeyEvent.KEYCODE_BUTTON_A;
    protected static final int BUTTON_U = KeyEvent.KEYCODE_BUTTON_X;
    protected static final int BUTTON_Y = KeyEvent.KEYCODE_BUTTON_Y;
    protected static final int BUTTON_A = KeyEvent.KEYCODE_BUTTON_B;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mActivityInterface = (OuyaActivityInterface) activity;
        } catch (ClassCastException e) {
            // Rethrown with the activity's description, so the failure names the host that lacks
            // the interface.
            throw new ClassCastException(activity.toString()
                    + " must implement OuyaActivityInterface");
        }
    }
}
