/*
 * Shows an agreement page in a WebViewDialog whose accept button stays disabled until the page has
 * finished loading. On creation, a background task picks a localized variant of the page URL for
 * the device language if one is available, and the chosen URL is then loaded.
 */
package tv.zalvetra.console.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import java.util.Locale;

import tv.zalvetra.console.util.R;
import tv.zalvetra.console.util.UrlStatusChecker;

public class AgreementsDialog extends WebViewDialog {

    String htmlUrl;

    public AgreementsDialog(Context context, String htmlUrl,
            int titleResId, View.OnClickListener okListener, View.OnClickListener cancelListener) {

        super(context, "AgreementsDialog", titleResId, false, okListener, cancelListener);
        this.htmlUrl = htmlUrl;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps acceptance off until onPageFinished fires for the loaded page.
        setOkButtonEnabled(false);
        setOnPageFinishedListener(new OnPageFinishedListener() {

            @Override
            public void onPageFinished() {
                setOkButtonEnabled(true);
            }
        });
        setOkButtonText(R.string.accept_allcaps);

        // The URL is resolved in doInBackground, away from the UI thread, and loaded afterwards in
        // onPostExecute.
        new GetAgreementURL().execute(htmlUrl);
    }

    private class GetAgreementURL extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String url = params[0];

            String language = Locale.getDefault().getLanguage();

            // English keeps the URL as given.
            if (language != null
                    && !language.equals(Locale.ENGLISH.getLanguage())) {
                // For example, ".../marketplace.html" with language "fr" becomes
                // ".../marketplace.fr.html"; every ".html" in the string is replaced.
                String localizedURL = url.replace(".html", "." + language
                        + ".html");

                final UrlStatusChecker localizedCheck = new UrlStatusChecker(localizedURL);
                // If the check returns false, the original English URL is kept.
                if (localizedCheck.check()) {
                    url = localizedURL;
                }
            }

            return url;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            loadUrl(result);
        }
    }

}
