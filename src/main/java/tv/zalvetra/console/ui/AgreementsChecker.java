/*
 * Decides whether the marketplace agreement must be shown by comparing the accepted version with
 * the required version in an agreements JSON object. When the two differ, it opens an
 * AgreementsDialog. Accepting copies the required version into the object and calls showAgreements
 * again; that call finds the versions equal and passes the listener a payload holding the new
 * version. Declining calls onDeclined. Helpers also build a request object naming the agreements
 * API path.
 */
package tv.zalvetra.console.ui;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;

import org.json.JSONException;
import org.json.JSONObject;

import tv.zalvetra.console.util.OuyaConfiguration;
import tv.zalvetra.console.util.R;

public class AgreementsChecker {
    private static final String LOG_TAG = "AgreementsChecker";
    private static final String AGREEMENTS_URL = "/api/v1/gamers/me/agreements";

    private static final String MARKETPLACE_RELATIVE_URL = "/agreements/marketplace.html";

    private final static String CURRENT_MARKETPLACE_VERSION = "marketplace";
    private final static String REQUIRED_MARKETPLACE_VERSION = "marketplace_required_version";

    /**
     * Returns an object holding only "path"; if put fails, the error is logged and the object
     * comes back without it.
     */
    public static JSONObject createGenericRequest() {
        JSONObject outerObject = new JSONObject();
        try {
            outerObject.put("path", AGREEMENTS_URL);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Error parsing JSON: " + e);
        }
        return outerObject;
    }

    /**
     * Copies the required version into the "marketplace" key. For example,
     * {"marketplace":0,"marketplace_required_version":3} gives {"marketplace":3}. If the key is
     * missing, the error is logged and an empty object is returned.
     */
    public static JSONObject createLatestAgreementsData(JSONObject agreementFile) {
        JSONObject innerObject = new JSONObject();
        try {
            int marketVersion = agreementFile.getInt(REQUIRED_MARKETPLACE_VERSION);
            innerObject.put(CURRENT_MARKETPLACE_VERSION, marketVersion);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Error parsing JSON: " + e);
        }
        return innerObject;
    }

    /**
     * Cancel is always wired to onDeclined, and the caller supplies the OK behaviour.
     */
    private static void showAgreementDialog(final Context context, final AgreementAcceptedListener listener, final int titleResId, final String htmlFile, final OnClickListener okListener) {
        final OnClickListener cancelListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDeclined();
            }
        };

        AgreementsDialog agreementsDialog = new AgreementsDialog(context, htmlFile, titleResId, okListener, cancelListener);
        agreementsDialog.show();
    }

    /**
     * Returns true only when the versions already match and onAccepted has been called. It returns
     * false when the dialog is shown, or when JSON parsing fails, in which case the listener is
     * not called.
     */
    public static boolean showAgreements(final Context context, final AgreementAcceptedListener listener, JSONObject agreementsFile) {
        try {

            // A missing file is treated as accepted version 0 against required version 1, so the
            // dialog is shown.
            if (agreementsFile == null) {
                agreementsFile = new JSONObject();
                agreementsFile.put(CURRENT_MARKETPLACE_VERSION, 0);
                agreementsFile.put(REQUIRED_MARKETPLACE_VERSION, 1);
            }

            final JSONObject agreementsFinal = agreementsFile;
            final int marketplaceVersion = agreementsFile.getInt(CURRENT_MARKETPLACE_VERSION);
            final int marketplaceRequiredVersion = agreementsFile.getInt(REQUIRED_MARKETPLACE_VERSION);

            // Any mismatch triggers the dialog, whether the accepted version is lower or higher.
            if (marketplaceVersion != marketplaceRequiredVersion) {

                OnClickListener okListener = new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            // This updates in place the same object the caller passed. The
                            // recursive call below then sees equal versions and reaches
                            // onAccepted.
                            agreementsFinal.put(CURRENT_MARKETPLACE_VERSION, marketplaceRequiredVersion);
                        } catch (JSONException e) {
                        }
                        AgreementsChecker.showAgreements(context, listener, agreementsFinal);
                    }
                };

                // Show marketplace agreement
                showAgreementDialog(context, listener, R.string.marketplace_title, OuyaConfiguration.getServerURL() + MARKETPLACE_RELATIVE_URL,
                        okListener);

                return false;
            } else {
                listener.onAccepted(createLatestAgreementsData(agreementsFinal));
                return true;
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Error parsing JSON: " + e);
        }

        return false;
    }

    public static interface AgreementAcceptedListener {
        public void onAccepted(JSONObject latestAgreementsData);

        public void onDeclined();
    }
}
