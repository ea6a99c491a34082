/*
 * Alert dialog that shows a web page or HTML with a continue button and an optional cancel button,
 * scrolls it with the D-pad, and logs timing metrics. The constructor only stores settings, and
 * onCreate inflates the layout, wires the buttons and records the creation time. loadUrl and
 * loadHtml use webView, which is set only in onCreate, so they need the dialog created first. The
 * page-finished callback records the load time and notifies the listener, and onStop logs the url,
 * load time and view time under the metric name.
 */
package tv.zalvetra.console.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import tv.zalvetra.console.util.KeyRepeater;
import tv.zalvetra.console.util.R;
import tv.zalvetra.metrics.MetricsUtil;

public class WebViewDialog extends AlertDialog
{
    static final String LOG_TAG = "WebViewDialog";

    WebView webView;
    String metricName;
    int titleId;
    boolean cancelable;
    View.OnClickListener okListener;
    View.OnClickListener cancelListener;
    /**
     * Zero means onCreate has not run, and onStop rejects that case.
     */
    long createTime;
    OnPageFinishedListener pageFinishedListener;
    /**
     * Stays zero until a page finishes, and each later finish overwrites it.
     */
    long pageLoadedTime;
    /**
     * Set only by loadUrl, so after loadHtml the metric's url is null.
     */
    String pageUrl;

    public WebViewDialog(Context context, String metricName, int titleId, boolean cancelable, View.OnClickListener okListener, View.OnClickListener cancelListener)
    {
        super(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        this.metricName = metricName;
        this.titleId = titleId;
        this.cancelable = cancelable;
        this.okListener = okListener;
        this.cancelListener = cancelListener;

        // Must precede setContentView in onCreate, as Android requires window features to be
        // requested before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Log.d(LOG_TAG, "Showing dialog for: " + metricName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setContentView(R.layout.dialog_web_view);
        
        webView = (WebView) findViewById(R.id.web_view);
        webView.setScrollbarFadingEnabled(false);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                // Fires on every finished page, including navigation inside the view, so the last
                // finish is what gets timed.
                pageLoadedTime = System.currentTimeMillis();
                if(pageFinishedListener != null)
                {
                    pageFinishedListener.onPageFinished();
                }
            }
        });

        setCancelable(cancelable);
        ((TextView) findViewById(R.id.title)).setText(titleId);

        findViewById(R.id.continue_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The dialog is dismissed before the listener runs, and the listener still
                // receives the clicked button.
                dismiss();
                if(okListener != null)
                {
                    okListener.onClick(v);
                }
            }
        });

        if(cancelListener != null)
        {
            findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dismiss();
                    cancelListener.onClick(v);
                }
            });
        }
        else
        {
            // Without a cancel listener the cancel button is hidden, leaving only continue.
            findViewById(R.id.cancel_button).setVisibility(View.GONE);
        }

        createTime = System.currentTimeMillis();
    }

    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event)
    {
        boolean handled = false;

        // Each press scrolls a fifth of the view height. For example, a 500 px tall view moves 100
        // px.
        int scrollAmount = webView.getHeight() / 5;
        switch (event.getKeyCode())
        {
            case KeyEvent.KEYCODE_DPAD_UP:
            {
                int newY = webView.getScrollY() - scrollAmount;
                if (newY < 0)
                {
                    newY = 0;
                }
                webView.scrollTo(0, newY);
                KeyRepeater.startKeyRepeatIfNecessary(this, event);
                handled = true;
            }
            break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
            {
                KeyRepeater.startKeyRepeatIfNecessary(this, event);
                int newY = webView.getScrollY() + scrollAmount;
                int contentHeight = webView.getContentHeight();
                // Content height is scaled to view pixels, then the viewport height is subtracted
                // to give the lowest scroll position. For example, 1000 × 1.5 − 600 gives 900.
                contentHeight = (int) (contentHeight * webView.getScale());
                contentHeight -= webView.getHeight();
                if (newY > contentHeight)
                {
                    newY = contentHeight;
                }
                webView.scrollTo(0, newY);
                handled = true;
            }
            break;
        }

        // Keys other than up and down fall through to AlertDialog.
        return handled || super.onKeyDown(keyCode, event);
    }

    public void setOkButtonText(int stringId)
    {
        ((Button) findViewById(R.id.continue_button)).setText(stringId);
    }

    public void setOkButtonEnabled(boolean enabled)
    {
        findViewById(R.id.continue_button).setEnabled(enabled);
    }

    public void setOnPageFinishedListener(OnPageFinishedListener listener)
    {
        pageFinishedListener = listener;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Any key release stops repeating, not only the D-pad keys.
        KeyRepeater.stopKeyRepeat();
        return super.onKeyUp(keyCode, event);
    }

    public void loadUrl(final String url)
    {
        // The progress indicator is hidden as loading starts, not when the page finishes.
        findViewById(R.id.progress).setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);

        webView.loadUrl(url);
        pageUrl = url;
    }

    public void loadHtml(final String html)
    {
        findViewById(R.id.progress).setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);

        // Loaded with no base URL, and pageUrl is left unchanged.
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if(createTime == 0)
        {
            throw new RuntimeException("We weren't created??");
        }

        long now = System.currentTimeMillis();
        float pageLoadTime;
        float pageViewTime = 0;
        // Example: created at 0 ms, finished at 2000 and stopped at 7000 give a load time of 2.0 s
        // and a view time of 5.0 s. If the page never finished, the whole open time counts as load
        // time and view time stays 0.
        if(pageLoadedTime > 0) {
            pageLoadTime = (pageLoadedTime - createTime) / 1000f;
            pageViewTime = (now - pageLoadedTime) / 1000f;
        }
        else {
            pageLoadTime = (now - createTime) / 1000f;
        }

        MetricsUtil.logMetric(getContext(),
                              metricName,
                              "url", pageUrl,
                              "loadTime", String.valueOf(pageLoadTime),
                              "viewTime", String.valueOf(pageViewTime));
    }

    interface OnPageFinishedListener
    {
        public void onPageFinished();
    }
}
