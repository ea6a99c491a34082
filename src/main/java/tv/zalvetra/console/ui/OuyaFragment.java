/*
 * Fragment base that, while localization debugging is on, rewrites the text of its freshly created
 * view through OuyaResources. It expects the root view to be a ViewGroup.
 */
package tv.zalvetra.console.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

public class OuyaFragment extends Fragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (OuyaResources.doLocalizationDebugging()) {
            OuyaResources.resetAllStrings((ViewGroup) view);
        }
    }
}
