package tv.zalvetra.console.ui;

import android.app.Activity;

public class OuyaActivityFragment extends OuyaFragment {

    protected OuyaActivityInterface mActivityInterface;

    protected static final int BUTTON_O = 96;
    protected static final int BUTTON_U = 99;
    protected static final int BUTTON_Y = 100;
    protected static final int BUTTON_A = 97;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OuyaActivityInterface. A mismatch fails at attach
            // time, with a message naming the activity.
            mActivityInterface = (OuyaActivityInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OuyaActivityInterface");
        }
    }
}
