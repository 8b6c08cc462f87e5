/*
 * Runs a login or sign-up flow inside a dialog that hosts a WebView, then exchanges a temporary
 * token taken from a redirect URL for an access token and the user's details. Every page load
 * hides the WebView and starts a 60-second timeout. When the page finishes, the fragment runs the
 * page's isLoaded() script, and its ClientApp.notify callback then either presents the page or
 * shows an error dialog. A redirect carrying temp_token starts a background loader, and its result
 * goes through a Handler that saves the user and either ends the flow or counts toward a two-step
 * gate before the success page is shown. The isErrorHandled flag is shared by the chrome client,
 * the web client, the timeout handler and the JavaScript bridge, so that one failure yields one
 * error dialog. finalizeLoginFlow reports to the static callback stored by newLoginInstance and
 * dismisses the dialog.
 */
package com.renreria.zushi.ui;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.DownloadSyncManager;
import com.renreria.zushi.R;
import com.renreria.zushi.UploadSyncManager;
import com.renreria.zushi.api.API;
import com.renreria.zushi.api.AsyncResult;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.api.HttpRequest;
import com.renreria.zushi.api.RequestManager;
import com.renreria.zushi.classes.RenreriaUser;
import com.renreria.zushi.dao.UserDao;
import com.renreria.zushi.helpers.CloudBasePreference;
import com.renreria.zushi.helpers.CloudResponseHandler;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.NotificationManager;
import com.renreria.zushi.helpers.Utilities;

import org.json.JSONObject;

/**
 * Implements the error dialog's click listener so that its buttons can either reload the
 * interrupted page or end the whole flow.
 */
public class WebViewFragment extends DialogFragment implements ErrorMessageFragment.OnErrorClickListener {

    public static final int MINIMUM_SCREEN_SIZE_PX = 320;
    private static final String KEY_WEB_VIEW_TYPE = "web_view_type";
    public static final String KEY_SHOW_CANCEL_FLAG = "flag_show_cancel_button";
    /**
     * Boolean put only into the offline error dialog's bundle; onPositiveButtonClicked reads it to
     * choose between reloading and finishing the flow.
     */
    private static final String KEY_TRY_AGAIN = "key-try-again";

    private static final String WEB_PAGE_PRIVACY = "content/privacy";
    private static final String WEB_PAGE_USERHOME = "user/home";
    private static final String WEB_PAGE_FORGOT = "/forgotPswdRequest";
    private static final String WEB_PAGE_LOGIN = "/login";
    private static final String WEB_PAGE_SIGNUP = "/signup";
    private static final String WEB_LOGIN_SUCCESS = "/deviceSuccess";
    /**
     * URL substrings for the API login and sign-up requests; onPageStarted uses them only to pick
     * the progress text ("Signing in" or "Signing up").
     */
    private static final String WEB_API_LOGIN = "apilogin";
    private static final String WEB_API_SIGNUP = "apisignup";
    private static final String WEB_PAGE_RESEND = "/resendMail";
    /**
     * Marks the redirect URL whose query parameter temp_token is exchanged for an access token in
     * shouldOverrideUrlLoading.
     */
    private static final String WEB_PAGE_TEMPTOKEN = "temp_token=";
    private static final String WEB_PAGE_TAC = "content/terms";
    /**
     * Loaded after every failure to clear the page; several checks skip this URL so that loading
     * it does not re-arm the error guard or get remembered for retry.
     */
    private static final String BLANK_HTML_PAGE = "about:blank";
    /**
     * Message codes for TIME_OUT_HANDLER: one fires when a page load runs too long, the other
     * closes a lingering error dialog a second later.
     */
    private static final int WHAT_TIME_OUT = 1;
    private static final int WHAT_DISMISS = 2;

    /**
     * Serves as both the loader id for the token exchange and the message code posted to handler
     * on success.
     */
    private static final short SUCCESS_LOGIN = 104;
    private static final short ERROR = 100;

    // Web view in-app type
    private static final short VIEW_LOGIN = 101;
    /**
     * Chosen in onViewCreated on the first run ever, replacing whatever type the arguments asked
     * for.
     */
    private static final short VIEW_REGISTER = 106;
    /**
     * 60000 ms, so each page start allows 60 seconds before the timeout message shows the
     * no-network error.
     */
    private static final int WEB_VIEW_TIME_OUT = 60000;


    /**
     * Padding per side before density scaling; getDefaultScreenSize subtracts it twice from the
     * shorter screen edge.
     */
    private static final int SCREEN_PADDING_SIZE_PX = 50;
    /**
     * The two events counted by showSuccessPage: the success page passing its reachability probe,
     * and the token result being handled for a sign-up.
     */
    private static final int LOGIN_FLOW_STEPS = 2;


    /**
     * Static, so every instance shares it; 0 means no size was set through setScreenSize, and
     * onCreateView then falls back to getDefaultScreenSize.
     */
    private static int mScreenSize = 0;

    private ImageView mCloseBtn;
    private RelativeLayout mParentView;
    private ImageView mProgressView;
    private TextView mProgressText;
    private RotateAnimation mRotateAnimation;
    private WebView mWebView;

    private String mAccessToken;
    private RenreriaUser mUserDetails;
    private ErrorMessageFragment mErrorMessageFragment = null;

    /**
     * Static, so each call to newLoginInstance replaces the callback for every instance;
     * finalizeLoginFlow reports nothing when it is null.
     */
    private static CloudResponseHandler<RenreriaUser> mLoginHandler = null;
    /**
     * What onFailure receives if the flow ends before any token request has replaced it in
     * onLoadFinished.
     */
    private CloudError mZushiError = CloudError.UNEXPECTED_ERROR;
    private short mWebViewType = VIEW_LOGIN;
    private boolean mShowCancelButton = true;
    /**
     * Updated from the URL in onPageStarted; after the token is saved, true ends the flow at once
     * and false waits for the success page.
     */
    private boolean mIsSignInRequest = true;
    /**
     * Set only after the user has been saved; finalizeLoginFlow then reports success, and later
     * ERROR messages are ignored.
     */
    private boolean mIsLoginSuccess = false;
    /**
     * Shared guard: the first failure path sets it and shows one error dialog, and only a new
     * non-blank page start or Try Again clears it.
     */
    private boolean isErrorHandled = false;
    /**
     * Set on the loader's worker thread just before the request and cleared first thing in
     * handler; while it is true, connectedToNetwork keeps the login and sign-up pages hidden.
     */
    private boolean mbIsFetchingAccessToken = false;

    /**
     * The last login, sign-up or forgot-password page that started; Try Again reloads it instead
     * of restarting from the first page.
     */
    private String mLastLoadedURL = null;
    private MyJavaScriptInterface mJSInterface;

    /**
     * To store flow completeness e.g. must get success page and access-token
     * so that we can process further
     */
    private int mLoginFlowCompleteness = 0;

    /**
     * Treats certain script errors printed to the page console as a failed load and routes them to
     * the same no-network error path used by the web client.
     */
    private WebChromeClient mWebChromeClient = new WebChromeClient() {


        public boolean onConsoleMessage(ConsoleMessage cmsg) {

            if (cmsg != null) {
                // A message containing "Uncaught ReferenceError" or "Uncaught TypeError" hides the
                // page, loads about:blank and shows the no-network dialog, but only if no error
                // has been handled since the last real page start.
                if (cmsg.message().contains("Uncaught ReferenceError")) {
                    if (!isErrorHandled) {
                        isErrorHandled = true;
                        toggleProgress(false, PROGRESS.PREVIOUS);
                        mWebView.loadUrl(BLANK_HTML_PAGE);
                        mWebView.setVisibility(View.GONE);
                        showErrorPage(CloudError.NO_NETWORK_ERROR);
                    }
                } else if (cmsg.message().contains("Uncaught TypeError")) {
                    if (!isErrorHandled) {
                        isErrorHandled = true;
                        toggleProgress(false, PROGRESS.PREVIOUS);
                        mWebView.loadUrl(BLANK_HTML_PAGE);
                        mWebView.setVisibility(View.GONE);
                        showErrorPage(CloudError.NO_NETWORK_ERROR);
                    }
                }
            }
            // Returns the default result, so console messages still get the platform's usual
            // handling after the check.
            return super.onConsoleMessage(cmsg);
        }
    };

    /**
     * Handles two delayed messages: the per-page load timeout, and a second dismissal of any error
     * dialog that is still shown one second after a retry or a view creation.
     */
    private final Handler TIME_OUT_HANDLER = new Handler(new Handler.Callback() {

        public boolean handleMessage(Message message) {
            if (message.what == WHAT_TIME_OUT) {
                // When an error dialog is already up, the timeout only stops loading, so a stalled
                // page cannot raise a second dialog.
                if (!isErrorHandled) {
                    isErrorHandled = true;
                    mWebView.stopLoading();
                    showErrorPage(CloudError.NO_NETWORK_ERROR);
                } else {
                    // stop the web view loading
                    mWebView.stopLoading();
                }
            } else if (message.what == WHAT_DISMISS) {
                // Now we can perform dismiss operation
                ErrorMessageFragment errFragment = (ErrorMessageFragment) getFragmentManager()
                        .findFragmentByTag("error-fragment");
                // Looked up by the shared tag when the message is delivered, so whichever error
                // dialog is current gets closed; dismissAllowingStateLoss does not throw after the
                // activity has saved its state.
                if (errFragment != null) {
                    errFragment.dismissAllowingStateLoss();
                }
            }
            // Returning false lets the Handler's own handleMessage run as well, which does nothing
            // for a plain Handler.
            return false;
        }
    });

    private WebViewClient mWebViewClient = new WebViewClient() {

        // Every page start schedules another timeout and hides the WebView; onPageFinished removes
        // all pending timeouts, and the reachability probe decides whether the page is shown
        // again.
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            InkLog.i("WebViewFragment:onPageStarted()", url);

            // schedule a time out for this page load
            TIME_OUT_HANDLER.sendEmptyMessageDelayed(WHAT_TIME_OUT, WEB_VIEW_TIME_OUT);

            // Only a real page clears the guard; the about:blank load that follows an error must
            // leave it set, or later callbacks would show a second dialog.
            if (!url.contains(BLANK_HTML_PAGE)) {
                isErrorHandled = false;
            }

            // For example, a URL containing "/signup" sets this to false, so the saved token later
            // waits for the success page instead of ending the flow.
            if (url.contains(WEB_PAGE_LOGIN)) {
                mIsSignInRequest = true;
            } else if (url.contains(WEB_PAGE_SIGNUP)) {
                mIsSignInRequest = false;
            }

            hideSoftKeyboard(view);

            // hide web view, after the page is loaded, it will be presented
            view.setVisibility(View.GONE);

            // The API URLs are tested first, so their progress text wins; the plain pages show
            // "Please wait", and any other URL keeps the text already shown (PREVIOUS).
            if (url.contains(WEB_API_SIGNUP)) {
                toggleProgress(true, PROGRESS.SIGNING_UP);
            } else if (url.contains(WEB_API_LOGIN)) {
                toggleProgress(true, PROGRESS.SIGNING_IN);
            } else if (url.contains(WEB_PAGE_LOGIN) || url.contains(WEB_PAGE_SIGNUP) || url.contains(WEB_PAGE_FORGOT) || url.contains(WEB_PAGE_RESEND)) {
                toggleProgress(true, PROGRESS.LOADING);

                // about:blank and the resend-mail page are never remembered, so Try Again returns
                // to the last login, sign-up or forgot-password page.
                if (!url.contains(BLANK_HTML_PAGE) && !url.contains(WEB_PAGE_RESEND)) {
                    mLastLoadedURL = url;
                    InkLog.i("WebViewFragment:onPageStarted():mLastLoadedURL", mLastLoadedURL);
                }

            } else {
                super.onPageStarted(view, url, favicon);
                toggleProgress(true, PROGRESS.PREVIOUS);
            }

        }


        // Returning true stops the WebView from loading the URL; only the terms and privacy links
        // and the user home page are intercepted.
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result = false;

            InkLog.i("WebViewFragment:shouldOverrideUrlLoading()", url);

            // The privacy and terms pages open outside the dialog through an ACTION_VIEW intent
            // for whichever app handles the URL.
            if (url.contains(WEB_PAGE_PRIVACY) || url.contains(WEB_PAGE_TAC)) {
                // open with default receiver
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                result = true;

            } else if (url.contains(WEB_PAGE_USERHOME)) {
                // Reaching the user home page ends the flow: it reports success if the token was
                // already saved, and failure otherwise.
                finalizeLoginFlow();
                result = true;

            } else if (url.contains(WEB_PAGE_TEMPTOKEN)) {
                // The token exchange takes over from the page timeout, so the pending timeout
                // message is removed before the loader starts.
                TIME_OUT_HANDLER.removeMessages(WHAT_TIME_OUT);

                toggleProgress(true, mIsSignInRequest ? PROGRESS.SIGNING_IN : PROGRESS.SIGNING_UP);
                // exchange the temporary token for an access token
                Uri myUri = Uri.parse(url);
                String temporaryToken = myUri.getQueryParameter("temp_token");
                // A missing or empty temp_token starts no loader; the redirect still loads, but
                // nothing is fetched.
                if (temporaryToken != null && temporaryToken.length() > 0) {
                    Bundle args = new Bundle();
                    args.putString("temp_token", temporaryToken);
                    // restartLoader discards any earlier loader with this id, so a repeated
                    // redirect fetches with the newest token.
                    getLoaderManager().restartLoader(SUCCESS_LOGIN, args, mLoaderCallbacks);
                }
                // False lets the WebView go on loading the redirect page while the token is
                // fetched in the background.
                result = false;
            }
            return result;
        }

        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);

            InkLog.i("WebViewFragment : onLoadResource", url);
        }

        public void onPageFinished(WebView view, String url) {
            InkLog.i("WebViewFragment #011", "Loaded [" + url + "]");

            // remove if already added
            TIME_OUT_HANDLER.removeMessages(WHAT_TIME_OUT);

            // Finishes of about:blank, and of any page loaded after an error, are ignored, so they
            // neither probe nor show the page.
            if (!isErrorHandled && !url.equalsIgnoreCase(BLANK_HTML_PAGE)) {

                // For a sign-up, the success page is not skipped here; it goes through the probe,
                // and connectedToNetwork counts it in showSuccessPage instead of showing it.
                if (mIsSignInRequest && url.contains(WEB_LOGIN_SUCCESS)) {
                    // let token and success page is show once we get success token call
                } else {
                    // A device check made before the page probe: if Utilities.isOnline(false)
                    // reports offline, the page is cleared and the no-network dialog is shown
                    // without running any script.
                    if (url.contains(BLANK_HTML_PAGE) || Utilities.isOnline(false)) {
                        if (!url.endsWith("#")) {
                            // Set before the script runs, because notify reports back without a
                            // URL and connectedToNetwork decides what to do from this stored
                            // value.
                            mJSInterface.setLoadingUrl(url);

                            // pass js that will call NOTIFY with true or false, depending on network reachability
                            view.loadUrl("javascript:isLoaded()");
                        }
                    } else {
                        // if not loading blank page, then its offline
                        isErrorHandled = true;
                        toggleProgress(false, PROGRESS.PREVIOUS);
                        view.loadUrl(BLANK_HTML_PAGE);
                        view.setVisibility(View.GONE);
                        showErrorPage(CloudError.NO_NETWORK_ERROR);
                    }
                }
            }

        }

        // Answers the HTTP authentication challenge with the configured credentials only when the
        // host matches the service's own host; every other host gets the default WebViewClient
        // behaviour.
        public void onReceivedHttpAuthRequest(WebView view, @NonNull HttpAuthHandler handler, String host, String realm) {
            if (isServiceHost(host)) {
                handler.proceed("<http-auth-username>", "<http-auth-password>");
            } else {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }
        }

        // Any load error (for example a failed host lookup) clears the page and shows the
        // no-network dialog once.
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            InkLog.i("WebViewFragment:onReceivedError()", errorCode + " " + description);

            if (!isErrorHandled) {
                isErrorHandled = true;
                toggleProgress(false, PROGRESS.PREVIOUS);
                view.loadUrl(BLANK_HTML_PAGE);

                view.setVisibility(View.GONE);

                showErrorPage(CloudError.NO_NETWORK_ERROR);
            }
        }

        // The super call keeps the default WebViewClient behaviour, which cancels the load, and
        // the fragment then shows the generic unexpected-error dialog.
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
            InkLog.i("WebViewFragment", "onReceivedSslError!!!");
            if (!isErrorHandled) {
                isErrorHandled = true;
                toggleProgress(false, PROGRESS.PREVIOUS);
                view.loadUrl(BLANK_HTML_PAGE);

                view.setVisibility(View.GONE);

                showErrorPage(CloudError.UNEXPECTED_ERROR);
            }
        }
    };

    /**
     * Called from the JavaScript bridge, which the WebView runs off the main thread, so all the
     * work is posted to the UI thread; if the fragment is detached, nothing happens.
     */
    private void networkConnectionFailure(WebView view) {
        if (isAdded()) {
            final WebView webView = view;
            getActivity().runOnUiThread(new Runnable() {

                public void run() {
                    if (!isErrorHandled) {
                        isErrorHandled = true;
                        toggleProgress(false, PROGRESS.PREVIOUS);
                        webView.loadUrl(BLANK_HTML_PAGE);
                        webView.setVisibility(View.GONE);
                        showErrorPage(CloudError.NO_NETWORK_ERROR);
                    }
                }
            });
        }
    }


    /**
     * Decides, on the UI thread, whether a page that passed the probe is shown: the success page
     * counts toward the gate, the temp-token page stays hidden, and login or sign-up pages stay
     * hidden while a token fetch runs.
     */
    private void connectedToNetwork(String loadingUrl, WebView view) {
        if (isAdded()) {
            final String url = loadingUrl;
            final WebView webView = view;
            getActivity().runOnUiThread(new Runnable() {

                public void run() {
                    // DO NOT PRESENT THIS PAGE, as it will not be visited once login process
                    // completes
                    if (url.contains(WEB_LOGIN_SUCCESS)) {
                        // The success page is only counted here; it becomes visible when
                        // showSuccessPage also sees the token step and no fetch in progress.
                        showSuccessPage();
                    } else {
                        if (url.contains(WEB_PAGE_TEMPTOKEN)) {

                        } else if ((url.contains(WEB_PAGE_LOGIN) || url.contains(WEB_PAGE_SIGNUP)) && mbIsFetchingAccessToken) {
                            // Returning early leaves the progress spinner up, so the login form
                            // does not flash back while the token is being exchanged.
                            return;
                        } else {
                            toggleProgress(false, PROGRESS.PREVIOUS);
                            // present web view
                            webView.setVisibility(View.VISIBLE);
                            webView.requestFocus();
                        }
                    }
                    InkLog.i("WebViewFragment:Presented", url);
                }
            });
        }
    }


    /**
     * PREVIOUS changes no text in toggleProgress; it only shows or hides the spinner.
     */
    private enum PROGRESS {
        LOADING, SIGNING_IN, SIGNING_UP, PREVIOUS
    }


    private void hideSoftKeyboard(View view) {
        if (isAdded()) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Uses the online branch only when the code is neither 601 nor 503 and
     * Utilities.isOnline(false) reports a connection; for example, code 2003 while online gives
     * "Service is disabled" with an OK button, and any code while offline gives the Try Again
     * dialog.
     */
    private void showErrorPage(CloudError error) {
        if (isAdded()) {
            if (error.getErrorCode() != 601 && error.getErrorCode() != 503 && Utilities.isOnline(false)) {
                String txt;

                // Display the error view.
                switch (error.getErrorCode()) {
                    case 69:
                        txt = getString(R.string.ApplicationHasBeenBlocked);
                        break;
                    case 603:
                        txt = getString(R.string.PleaseCheckTheCurrentDateAndTimeSettingsOnThisDevice);
                        break;
                    case 2000:
                    case 2003:
                        txt = getString(R.string.ServiceIsDisabled);
                        break;
                    default:
                        txt = getString(R.string.UnknownErrorMsg);
                        break;
                }

                // No bundle carries KEY_TRY_AGAIN here, so the dialog's positive button ends the
                // flow instead of retrying.
                onDisplayErrorScreen(getString(R.string.OK), getString(R.string.SomethingWentWrong), txt, null, this);
            } else {
                // Possible we are just offline
                Bundle bundle = new Bundle();
                bundle.putBoolean(KEY_TRY_AGAIN, true);
                onDisplayErrorScreen(getString(R.string.TRYAGAIN), getString(R.string.YouAreOffline), getString(R.string.UnfortunatelyThereIsNoConnection), bundle, this);
            }
        }
    }


    /**
     * The response handler goes into a static field rather than the arguments Bundle, so it is not
     * restored with the arguments and is replaced by the next call.
     */
    public static WebViewFragment newLoginInstance(CloudResponseHandler<RenreriaUser> responseHandler, boolean flagShowCancelButton) {
        mLoginHandler = responseHandler;

        WebViewFragment fragment = new WebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putShort(KEY_WEB_VIEW_TYPE, VIEW_LOGIN);
        bundle.putBoolean(KEY_SHOW_CANCEL_FLAG, flagShowCancelButton);
        fragment.setArguments(bundle);
        return fragment;
    }


    /**
     * The retained instance keeps the flow's fields across activity recreation, and
     * setCancelable(false) leaves the back key to the key listeners set up in onViewCreated.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);
        setCancelable(false);
        setStyle(DialogFragment.STYLE_NO_FRAME, Utilities.getCurrentActivityTheme(getActivity()));


        if (getArguments() != null) {
            // Missing arguments default to the login page with the cancel button shown.
            mWebViewType = getArguments().getShort(KEY_WEB_VIEW_TYPE, VIEW_LOGIN);
            mShowCancelButton = getArguments().getBoolean(KEY_SHOW_CANCEL_FLAG, true);
        }
    }

    /**
     * For a retained dialog, clearing the dismiss message stops the old dialog's teardown from
     * dismissing the fragment itself; pending timeout and dismiss messages are dropped so they
     * cannot touch views that are gone.
     */
    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        TIME_OUT_HANDLER.removeMessages(WHAT_TIME_OUT);
        TIME_OUT_HANDLER.removeMessages(WHAT_DISMISS);
        super.onDestroyView();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // ADJUST_RESIZE shrinks the dialog window when the keyboard opens, so form fields in the
        // page stay reachable.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_web_view, container, false);
        mParentView = view.findViewById(R.id.viwWebViewFragmentRoot);
        mWebView = view.findViewById(R.id.webView);

        mProgressView = view.findViewById(R.id.viwProgress);
        mProgressText = view.findViewById(R.id.txtProgress);
        mCloseBtn = view.findViewById(R.id.closeBtn);

        // On tablets the right padding is 0 instead of 15 dp.
        mCloseBtn.setPadding(dpToPx(15), dpToPx(15), (Utilities.isTablet(getActivity()) ? 0 : dpToPx(15)), dpToPx(15));

        // Style
        try {
            // On tablets the content becomes a centred square sized from setScreenSize or, if that
            // was never set, from getDefaultScreenSize.
            if (Utilities.isTablet(CloudInkSpace.getCloudInkSpaceContext())) {
                int height = getScreenSize();
                int width = getScreenSize();

                // screen size not calculated using activity attribute, so use default
                if (width <= 0 || height <= 0) {
                    width = height = getDefaultScreenSize();
                }

                // setting size to parent view
                // background is set onViewCreated()
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                mParentView.setLayoutParams(layoutParams);

                // correct margin for web view
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mWebView.getLayoutParams();
                // Negative side margins let the WebView extend 15 dp past the square on each side,
                // with a 1 dp gap at top and bottom.
                params.setMargins(-dpToPx(15), dpToPx(1), -dpToPx(15), dpToPx(1));
                mWebView.setLayoutParams(params);
            }
        } catch (Exception e) {
            // Any failure while sizing is only logged, and the layout keeps the sizes from the
            // XML.
            InkLog.printStackTrace(e);
        }

        return view;
    }

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        /**
         * Make sure no error fragment is presented due
         * to an error
         */
        ErrorMessageFragment errFragment = (ErrorMessageFragment) getFragmentManager()
                .findFragmentByTag("error-fragment");
        if (errFragment != null) {
            // A leftover error dialog is closed now and again one second later through
            // WHAT_DISMISS.
            TIME_OUT_HANDLER.sendEmptyMessageDelayed(WHAT_DISMISS, 1000);
            errFragment.dismissAllowingStateLoss();
        }

        if (Utilities.isTablet(getActivity())) {
            mParentView.setBackgroundResource(R.drawable.shape_rounded_corner);
        }

        mProgressText.setText(getString(R.string.PleaseWait));
        mCloseBtn.setVisibility(mShowCancelButton ? View.VISIBLE : View.GONE);
        mCloseBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The click only counts while the button is visible, because it is hidden when the
                // caller disallowed cancelling.
                if (mCloseBtn.getVisibility() == View.VISIBLE) {
                    finalizeLoginFlow();
                }
            }
        });

        // Both the root view and the WebView take focus and the back key, so back is caught
        // whichever of them holds focus.
        setOnBackListener(getView());
        setOnBackListener(mWebView);

        CloudBasePreference.setSharedPreference(getActivity());
        try {
            // The preference is set on first use, so only the first flow ever opens registration;
            // any failure here is logged, and the type from the arguments is kept.
            boolean firstTime = !CloudBasePreference.getBooleanPreference("is-registration-shown");
            if (firstTime) {
                // Then update this key to identify this request
                CloudBasePreference.setPreference("is-registration-shown", true);
                mWebViewType = VIEW_REGISTER;
            }
        } catch (Exception e) {
            InkLog.printStackTrace(e);
        }


        mJSInterface = new MyJavaScriptInterface(mWebView);
        WebSettings webSettings = mWebView.getSettings();
        // JavaScript is required for both the isLoaded() probe and the ClientApp bridge that
        // reports its result.
        webSettings.setJavaScriptEnabled(true);

        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);

        // Render this web view in software
        mWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        mWebView.setWebChromeClient(mWebChromeClient);
        mWebView.setWebViewClient(mWebViewClient);
        // Exposes the bridge to page scripts as ClientApp; the page's isLoaded() is expected to
        // call ClientApp.notify(true or false).
        mWebView.addJavascriptInterface(mJSInterface, "ClientApp");

        CookieSyncManager.createInstance(getActivity());
        CookieManager cookieManager = CookieManager.getInstance();
        // All cookies are removed before the first page loads, so each flow starts without cookies
        // from an earlier session.
        cookieManager.removeAllCookie();
        cookieManager.setAcceptCookie(true);

        processRequestFromStart();

        // Runs after loadUrl has been queued; onPageStarted may replace the text again when the
        // page actually starts.
        toggleProgress(true, PROGRESS.LOADING);
    }

    /**
     * Only the login and register types load anything; any other value leaves the WebView empty
     * behind the spinner.
     */
    private void processRequestFromStart() {
        switch (mWebViewType) {
            case VIEW_LOGIN: {
                loadWebViewForLogin();
                break;
            }
            case VIEW_REGISTER: {
                loadWebViewForRegistration();
                break;
            }
        }
    }


    private void loadWebViewForLogin() {
        // The template is filled with the page name, the app key and the locale;
        // loadWebViewForRegistration differs only in using "signup".
        loadURL(String.format(API.BEIJING_WEBURL_TEMPLATE, "login", HttpRequest.appKey, HttpRequest.getLocale()));
    }


    private void loadWebViewForRegistration() {
        loadURL(String.format(API.BEIJING_WEBURL_TEMPLATE, "signup", HttpRequest.appKey, HttpRequest.getLocale()));
    }

    /**
     * Derives the expected host from the formatted login URL; a null host on either side gives
     * false.
     */
    private static boolean isServiceHost(String host) {
        String serviceHost = Uri.parse(String.format(API.BEIJING_WEBURL_TEMPLATE, "login", HttpRequest.appKey, HttpRequest.getLocale())).getHost();
        return host != null && serviceHost != null && host.equalsIgnoreCase(serviceHost);
    }

    /**
     * An empty string loads nothing and logs nothing.
     */
    private void loadURL(String urlCriteria) {
        if (urlCriteria.length() > 0) {
            InkLog.i("WebViewFragment #011", "loadURL [" + urlCriteria + "]");
            mWebView.loadUrl(urlCriteria);
        }
    }


    /**
     * Scales by the horizontal physical dpi instead of the density bucket; for example, xdpi 320
     * turns 15 dp into round(15 × 320 / 160) = 30 px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }


    /**
     * Posted to the UI thread because callers include loader callbacks and WebView callbacks; it
     * does nothing once the fragment has no activity.
     */
    private void toggleProgress(final boolean display, final PROGRESS progress) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    switch (progress) {
                        case SIGNING_IN:
                            mProgressText.setText(getResources().getString(R.string.SigningIn));
                            break;
                        case SIGNING_UP:
                            mProgressText.setText(getResources().getString(R.string.SigningUp));
                            break;
                        case LOADING:
                            mProgressText.setText(getResources().getString(R.string.PleaseWait));
                            break;
                    }


                    if (display) {

                        mProgressView.setVisibility(View.VISIBLE);
                        mProgressText.setVisibility(View.VISIBLE);

                        // Each show builds a new infinite one-second linear spin whose pivot is 30
                        // dp from the view's top-left corner, given in pixels.
                        mRotateAnimation = new RotateAnimation(0, 360, dpToPx(30), dpToPx(30));
                        if (!mRotateAnimation.hasStarted()) {
                            mRotateAnimation.setInterpolator(new LinearInterpolator());
                            mRotateAnimation.setRepeatCount(Animation.INFINITE);
                            mRotateAnimation.setDuration(1000);
                            mProgressView.startAnimation(mRotateAnimation);
                        }

                    } else {

                        // Hiding cancels the animation kept from the last show and clears it from
                        // the view before both progress views are hidden.
                        mRotateAnimation.cancel();
                        mProgressView.clearAnimation();
                        mProgressView.setVisibility(View.GONE);
                        mProgressText.setVisibility(View.GONE);
                    }
                }
            });
        }
    }


    /**
     * mErrorMessageFragment is still set only if its show in onDisplayErrorScreen threw, so
     * resuming retries that show after removing any dialog with the same tag.
     */
    public void onResume() {
        super.onResume();

        if (mErrorMessageFragment != null) {
            FragmentTransaction tran = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("error-fragment");
            if (prev != null) {
                tran.remove(prev);
            }

            mErrorMessageFragment.show(tran, "error-fragment");
        }
    }


    /**
     * The back key is always consumed on key-down; it ends the flow only when cancelling is
     * allowed, so with the cancel button hidden, back does nothing.
     */
    public void setOnBackListener(View viw) {
        viw.setFocusableInTouchMode(true);
        viw.requestFocus();
        viw.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (mWebView.canGoBack()) {
                            if (mShowCancelButton) {
                                finalizeLoginFlow();
                            }
                        } else {
                            if (mShowCancelButton) {
                                finalizeLoginFlow();
                            }
                        }
                        return true;
                    }
                }
                // Other keys, and key-up events, pass on to the normal handling.
                return false;
            }
        });
    }

    /**
     * Bridge called from the page's JavaScript to report network reachability.
     */
    public class MyJavaScriptInterface {

        /**
         * The WebView the probe ran in, and the URL stored just before the probe by
         * onPageFinished.
         */
        private WebView webView;
        private String loadingUrl;

        public MyJavaScriptInterface(WebView webview) {
            webView = webview;
        }

        public void setLoadingUrl(String url) {
            loadingUrl = url;
        }


        /**
         * Called by page script through ClientApp on a thread owned by the WebView; both outcomes
         * go through helpers that post to the UI thread.
         */
        @JavascriptInterface
        public void notify(boolean reachable) {
            InkLog.e("WebViewFragment-JS", "" + reachable);
            if (reachable) {
                connectedToNetwork(loadingUrl, webView);
            } else {
                networkConnectionFailure(webView);
            }
        }
    }


    /**
     * Runs on its own named thread: it initialises the service, stores the user's service flags
     * and token, and syncs only if both services are enabled; the init notification is always
     * sent.
     */
    private void initCloudServices(final String userId, final String accessToken) {
        new Thread(new Runnable() {
            public void run() {

                // 1 means the service is enabled; a generated error with code 2000 or 2003 sets
                // the matching flag to 0, which skips the download and upload sync below.
                int brushZonkServiceStatus = 1;
                int userServiceStatus = 1;
                int statusCode = 0;
                CloudError error = CloudError.INTERNAL_ERROR;

                // Call the init service.
                try {

                    // Reset the version update state before initialising
                    UploadSyncManager.resetVersionUpdateRequired();

                    AsyncResult result = RequestManager.initEdinburghService();

                    if (result != null) {
                        statusCode = result.getResponseCode();
                        // With a 200 response, error stays INTERNAL_ERROR and statusCode is 200,
                        // which is what the notification carries.
                        if (result.getResponseCode() != 200) {
                            // Handle user service status
                            error = Utilities.generateCloudError(result.getResponseCode(), result.getData());
                            if (error.getErrorCode() == 2000) {
                                brushZonkServiceStatus = 0;
                            }
                            if (error.getErrorCode() == 2003) {
                                userServiceStatus = 0;
                            }
                        }
                    }

                    // Save the user status.
                    UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).addUserDetails(userId, userServiceStatus, brushZonkServiceStatus, accessToken, false);

                    if (userServiceStatus != 0 &&
                            brushZonkServiceStatus != 0) {

                        long downloadSyncStatus = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getDownloadSyncStatus();
                        if (downloadSyncStatus == 1) {
                            // Perform a download sync.
                            DownloadSyncManager.getInstance().sync();
                        }

                        // Upload any pending uploads.
                        UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).processAnyPendingUploads(true);
                    }

                } catch (CloudError e) {
                    // If a CloudError is thrown, the notification below still goes out with the
                    // status code and error set so far, which is 0 and INTERNAL_ERROR if the init
                    // call itself failed.
                    e.printStackTrace();
                }

                // Send the init notification.
                NotificationManager.getInstance().sendInkSpaceInitNotification(statusCode, error);
            }
        }, "Cloud-InitCloudServices-Login").start();
    }

    /**
     * Called from the probe of the success page and from the handler after a sign-up token is
     * saved; locking on the constant string serialises the count and check.
     */
    private void showSuccessPage() {

        synchronized (WEB_LOGIN_SUCCESS) {
            mLoginFlowCompleteness++;

            // priority on showing success page, then access-token and overall operation is complete
            if (mLoginFlowCompleteness == LOGIN_FLOW_STEPS && !mbIsFetchingAccessToken) {
                mWebView.setVisibility(View.VISIBLE);
                toggleProgress(false, PROGRESS.PREVIOUS);
            }
        }
    }


    /**
     * Performs the temp-token exchange off the main thread and turns the response into a message
     * for handler.
     */
    LoaderManager.LoaderCallbacks<AsyncResult> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<AsyncResult>() {

        public Loader<AsyncResult> onCreateLoader(final int id, final Bundle args) {

            // Indicate that processing has started
            toggleProgress(true, PROGRESS.PREVIOUS);
            AsyncTaskLoader<AsyncResult> loader = new AsyncTaskLoader<AsyncResult>(getActivity()) {
                public AsyncResult loadInBackground() {
                    InkLog.i("WebViewFragment #011", "onLoadStart [" + id + "]");

                    AsyncResult result = null;
                    if (id == SUCCESS_LOGIN) {
                        // Set on the worker thread before the network call; handler clears it when
                        // either the success or the error message is handled.
                        mbIsFetchingAccessToken = true;
                        result = RequestManager.getAccessToken(args.getString("temp_token"));
                    }
                    return result;
                }
            };
            // forceLoad starts loadInBackground on the AsyncTaskLoader's worker thread at once.
            loader.forceLoad();
            return loader;
        }

        // Builds mZushiError for the failure path: a null response gives code 604 with the
        // unknown-error text, and a non-200 response gives the code and message from
        // Utilities.generateCloudError.
        public void onLoadFinished(Loader<AsyncResult> loader, AsyncResult response) {

            // Initialized error to Store the error message.
            mZushiError = new CloudError();

            String message = getActivity().getString(R.string.UnknownErrorMsg);
            int errorCode = 604;

            if (response != null) {
                errorCode = response.getResponseCode();
                if (response.getResponseCode() == 200) {

                    InkLog.i("WebViewFragment #011", "onLoadFinished [" + loader.getId() + "]");
                    try {

                        if (loader.getId() == SUCCESS_LOGIN) {

                            try {
                                // On success the method returns here; if parsing throws instead,
                                // control falls through to the error path with code 200 and the
                                // unknown-error text.
                                mUserDetails = parseLoginTokenResponse(response.getData());
                                Message msg = handler.obtainMessage(loader.getId());
                                handler.sendMessage(msg);
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {

                    // Handle an error.
                    CloudError error = Utilities.generateCloudError(response.getResponseCode(), response.getData());
                    message = error.getMessage();
                    errorCode = error.getErrorCode();
                }

            }

            // An error occurred.
            mZushiError.setMessage(message);
            mZushiError.setErrorCode(errorCode);

            // Errors are reported through handler as well, so the login-success check and the
            // session cleanup run in one place.
            handler.sendEmptyMessage(ERROR);
        }

        public void onLoaderReset(Loader<AsyncResult> loader) {
        }
    };


    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message message) {

            // Cleared first, so that showSuccessPage, called below for sign-ups, and any later
            // probe see no fetch in progress.
            mbIsFetchingAccessToken = false;

            if (message.what == SUCCESS_LOGIN) {
                try {

                    // Three cases: with no stored user the new one is added, a different user
                    // first has the previous user's data cleared, and the same user only gets the
                    // token updated.
                    String lastLoggedUserId = UserDao.getInstance(getActivity().getApplicationContext()).getLastLoggedInUserId();

                    // If no last logged in user then add the new user.
                    if (lastLoggedUserId == null) {
                        UserDao.getInstance(getActivity().getApplicationContext()).addUserDetails(mUserDetails.getUserId(), 1, 1, mAccessToken, true);
                    }
                    // If user id not equal to the same user id, then delete all the user db records and add the newly logged user.
                    else if (!lastLoggedUserId.equals(mUserDetails.getUserId())) {
                        Logout.clearLastLoggedUserData(lastLoggedUserId);
                        UserDao.getInstance(getActivity().getApplicationContext()).addUserDetails(mUserDetails.getUserId(), 1, 1, mAccessToken, true);
                    } else {
                        // if user id is equal then update the access token.
                        UserDao.getInstance(getActivity().getApplicationContext()).addUserDetails(mUserDetails.getUserId(), 1, 1, mAccessToken, false);
                    }

                    mIsLoginSuccess = true;

                    // A sign-in ends the flow now; a sign-up goes through showSuccessPage so the
                    // success page can be shown before the user closes the dialog.
                    if (mIsSignInRequest) {
                        finalizeLoginFlow();
                    } else {
                        // we will show the success page, after login
                        showSuccessPage();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (message.what == ERROR && !mIsLoginSuccess) {
                mProgressText.setText(getString(R.string.PleaseWait));

                // If stolen device or invalid session error, then remove the current session.
                if (mZushiError.getErrorCode() == 69 ||
                        mZushiError.getErrorCode() == 5001) {
                    try {
                        Logout.removeCurrentSession();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // At present, the information is needed only on Login or Register,
                // hence a switch case.
                switch (mWebViewType) {
                    case VIEW_LOGIN:
                    case VIEW_REGISTER: {
                        toggleProgress(false, PROGRESS.PREVIOUS);
                        showErrorPage(mZushiError);
                        break;
                    }
                }
            }
        }
    };


    /**
     * Reads the "result" object, sets the access token field as a side effect, and returns null
     * instead of throwing when any field is missing or the JSON is invalid.
     */
    private RenreriaUser parseLoginTokenResponse(String jsonText) throws Exception {
        RenreriaUser user = null;

        try {

            JSONObject jobj = new JSONObject(jsonText);
            jobj = jobj.getJSONObject("result");

            if (jobj != null) {
                user = new RenreriaUser();
                user.setFirstName(jobj.getString("first_name"));
                user.setEmail(jobj.getString("email"));
                user.setLastName(jobj.getString("last_name"));
                user.setUserId(jobj.getString("user_id"));
                mAccessToken = jobj.getString("access_token");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return user;
    }


    /**
     * Success starts the cloud-services thread before calling onSuccess with the parsed user;
     * otherwise onFailure gets mZushiError, and in both cases the dialog is dismissed.
     */
    private void finalizeLoginFlow() {

        if (mLoginHandler != null) {
            if (mIsLoginSuccess) {
                initCloudServices(mUserDetails.getUserId(), mAccessToken);
                mLoginHandler.onSuccess(mUserDetails);
            } else {
                mLoginHandler.onFailure(mZushiError);
            }
        }

        try {
            // The IllegalStateException is caught and logged, so a dismissal at a bad moment does
            // not crash the flow.
            dismissAllowingStateLoss();
        } catch (IllegalStateException e) {
            InkLog.printStackTrace(e);
        }
    }

    /**
     * Every error dialog gets the cancel flag, and any dialog already under the "error-fragment"
     * tag is removed in the same transaction, so only one is ever shown.
     */
    public void onDisplayErrorScreen(String buttonText, String title, String errMsg, Bundle extraData, ErrorMessageFragment.OnErrorClickListener listener) {

        if (extraData == null) {
            extraData = new Bundle();
        }

        extraData.putBoolean(KEY_SHOW_CANCEL_FLAG, mShowCancelButton);

        mErrorMessageFragment = ErrorMessageFragment.newInstance(buttonText, title, errMsg, extraData, listener);

        FragmentTransaction tran = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("error-fragment");
        if (prev != null) {
            InkLog.i("WebViewFragment:onDisplayErrorScreen()", "Prev : " + prev.toString());
            tran.remove(prev);
        }

        try {
            // A pending delayed dismissal is cancelled first, so it cannot close the dialog being
            // shown now.
            TIME_OUT_HANDLER.removeMessages(WHAT_DISMISS);
            mErrorMessageFragment.show(tran, "error-fragment");
            // Cleared only after show succeeds; if show throws, the field keeps the dialog for
            // onResume to show later.
            mErrorMessageFragment = null;
        } catch (Exception e) {
            InkLog.printStackTrace(e);
        }
    }

    @Override
    public void onPositiveButtonClicked(Bundle extraData) {
        // The error dialog is dismissed one second later through WHAT_DISMISS, and the current tag
        // is looked up when the message arrives.
        TIME_OUT_HANDLER.sendEmptyMessageDelayed(WHAT_DISMISS, 1000);
        // means, try again option is available
        if (extraData.getBoolean(KEY_TRY_AGAIN, false)) {
            mWebView.setVisibility(View.GONE);

            // Resumes at the remembered page only if an error interrupted it; otherwise the first
            // page of the current type loads again.
            if (isErrorHandled && mLastLoadedURL != null) {
                // we try to continue from the point we stopped due to network error
                isErrorHandled = false;
                InkLog.i("WebViewFragment", "Try Again Click : " + mLastLoadedURL);
                mWebView.loadUrl(mLastLoadedURL);
            } else {
                processRequestFromStart();
            }
        } else {
            finalizeLoginFlow();
        }

    }

    @Override
    public void onNegativeButtonClicked(Bundle extraData) {
        // Declining the error dialog ends the flow, which reports failure unless the login had
        // already succeeded.
        finalizeLoginFlow();
    }


    public static int getScreenSize() {
        return mScreenSize;
    }

    public static void setScreenSize(int mScreenSize) {
        WebViewFragment.mScreenSize = mScreenSize;
    }

    /**
     * Returns 480 if the context or its display metrics cannot be read.
     */
    public static int getDefaultScreenSize() {
        int size = 480;

        try {
            int width = CloudInkSpace.getCloudInkSpaceContext().getResources().getDisplayMetrics().widthPixels;
            int height = CloudInkSpace.getCloudInkSpaceContext().getResources().getDisplayMetrics().heightPixels;

            float scale = CloudInkSpace.getCloudInkSpaceContext().getResources().getDisplayMetrics().density;
            // Scales the 50 px padding by density and doubles it; for example, 1200 × 1920 at
            // density 2 gives 1200 − 200 = 1000.
            int padding = (int) ((SCREEN_PADDING_SIZE_PX * scale) * 2);

            // get the smaller edge and deduct required padding
            size = (width < height ? width : height) - padding;

        } catch (Exception e) {
            InkLog.printStackTrace(e);
        }

        return size;
    }
}
