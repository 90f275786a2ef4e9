/*
 * Hosts the COPPA flow as a non-cancellable full-screen DialogFragment. show packs the options and
 * the ResultReceiver into arguments. onCreate unpacks them and builds a CoppaPresenter,
 * onCreateView builds a WebView with a loader layer on top, and onViewCreated asks the presenter
 * for the first page. From then on the presenter drives the dialog through the Contract.View
 * methods, and the WebClient routes page navigation back to the presenter. Teardown has two steps:
 * onDestroyView destroys the WebView and drops the view references, so later View calls do
 * nothing; onDestroy then detaches and drops the presenter.
 */
package games.my.mrgs.coppa.internal.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.MRGSCOPPAException;
import games.my.mrgs.coppa.internal.CoppaIml;
import games.my.mrgs.coppa.internal.CoppaStorage;
import games.my.mrgs.coppa.internal.ResultHandler;
import games.my.mrgs.utils.MRGSThreadUtil;

/**
 * The full-screen dialog of the COPPA flow: a WebView showing the pages with a loader over it.
 * The pages talk to the flow by navigating (see PageRouter); the flow's end goes to the
 * ResultReceiver given to show.
 */
public final class CoppaDialog extends DialogFragment implements Contract.View {

    private static final String FRAGMENT_TAG = "MRGSCOPPADialog";
    /**
     * The options and receiver travel as arguments so that they survive the fragment being
     * recreated, which is why both must be Parcelable.
     */
    private static final String ARG_OPTIONS = "coppa_options";
    private static final String ARG_RESULT_RECEIVER = "coppa_result_receiver";
    // Relative links of a page (styles, images, scripts) resolve from the assets' root.
    private static final String PAGE_BASE_URL = "file:///android_asset/";

    @Nullable
    private Contract.Presenter presenter;
    @Nullable
    private WebView webView;
    @Nullable
    private View loaderView;
    @Nullable
    private TextView loaderText;

    /**
     * Shows the dialog over activity on the main thread; a finishing activity ends the flow with
     * an unknown error.
     */
    public static void show(@NonNull Activity activity, @NonNull CoppaOptions options, @NonNull ResultReceiver receiver) {
        // Fragment transactions must run on the main thread, so the check and the add both happen
        // there even when show is called from another thread.
        MRGSThreadUtil.runOnUiThread(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) {
                MRGSLog.error("MRGSCOPPA: the activity is finishing, the dialog is not shown");
                // The receiver still gets an end to the flow, so the listeners are not left
                // waiting for a dialog that never appeared.
                ResultHandler.sendError(receiver, MRGSCOPPAException.unknownError());
                return;
            }
            final Bundle arguments = new Bundle();
            arguments.putParcelable(ARG_OPTIONS, options);
            arguments.putParcelable(ARG_RESULT_RECEIVER, receiver);
            final CoppaDialog dialog = new CoppaDialog();
            dialog.setArguments(arguments);
            // commitAllowingStateLoss avoids the IllegalStateException that a plain commit throws
            // after the activity has saved its state.
            activity.getFragmentManager().beginTransaction()
                    .add(dialog, FRAGMENT_TAG)
                    .commitAllowingStateLoss();
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle arguments = getArguments();
        // Either value is missing if the fragment was created without show; both are required.
        final CoppaOptions options = arguments == null ? null : arguments.getParcelable(ARG_OPTIONS);
        final ResultReceiver receiver = arguments == null ? null : arguments.getParcelable(ARG_RESULT_RECEIVER);
        if (options == null || receiver == null) {
            MRGSLog.error("MRGSCOPPA: the dialog was started without its options");
            // receiver may be null here, in which case sendError does nothing and the dialog just
            // closes. presenter stays null, and the later steps check for that.
            ResultHandler.sendError(receiver, MRGSCOPPAException.unknownError());
            dismissAllowingStateLoss();
            return;
        }
        // Reuses the SDK instance's storage when it has one; otherwise it opens storage on the
        // application context, so the storage does not hold on to the activity.
        CoppaStorage storage = ((CoppaIml) MRGSCOPPA.getInstance()).getEmailStorage();
        if (storage == null) {
            storage = new CoppaStorage(getActivity().getApplicationContext());
        }
        presenter = new CoppaPresenter(this, options, storage, receiver);
        // Not cancelable, so neither back nor an outside tap closes the dialog without the
        // presenter; back is handed to the presenter below.
        setCancelable(false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Overriding the dialog's onBackPressed is what sends back to the presenter; with
        // setCancelable(false) alone, back would simply be ignored.
        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen) {
            @Override
            public void onBackPressed() {
                if (presenter != null) {
                    presenter.onBackPressed();
                }
            }
        };
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = inflater.getContext();
        final FrameLayout root = new FrameLayout(context);

        final WebView web = new WebView(context);
        web.setBackgroundColor(Color.WHITE);
        web.setVerticalScrollBarEnabled(true);
        web.setHorizontalScrollBarEnabled(false);
        // The pages' scripts build the requests (e.g. the date of birth) and keep their input.
        web.getSettings().setJavaScriptEnabled(true);
        // Lets the pages' scripts use localStorage and sessionStorage.
        web.getSettings().setDomStorageEnabled(true);
        // presenter is null only when onCreate gave up; the WebView then gets no client, and the
        // dialog is already being dismissed.
        if (presenter != null) {
            web.setWebViewClient(new WebClient(presenter));
        }
        root.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        final LinearLayout loader = new LinearLayout(context);
        loader.setOrientation(LinearLayout.VERTICAL);
        loader.setGravity(Gravity.CENTER);
        // 0xCC of 0xFF is 80% opaque white, so the page shows faintly through the loader.
        loader.setBackgroundColor(Color.argb(0xCC, 0xFF, 0xFF, 0xFF));
        // Swallows touches so the page cannot be used while the loader is up.
        loader.setClickable(true);
        loader.addView(new ProgressBar(context));
        final TextView text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        text.setTextColor(Color.DKGRAY);
        loader.addView(text);
        // Hidden until showLoader is called. It is added after the WebView, so it is drawn on top.
        loader.setVisibility(View.GONE);
        root.addView(loader, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        webView = web;
        loaderView = loader;
        loaderText = text;
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (presenter != null) {
            // Called here rather than in onCreateView so that the view fields are set before the
            // presenter shows anything.
            presenter.loadContent();
        }
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            // Stopped and destroyed before the reference is dropped, so the WebView does not keep
            // loading or running scripts after its view is gone.
            webView.stopLoading();
            webView.destroy();
        }
        webView = null;
        loaderView = null;
        loaderText = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            // After onDetach the presenter must not touch this view. Clearing it also turns the
            // back handler into a no-op.
            presenter.onDetach();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void showLoader(@NonNull String message) {
        // Each View method checks its fields because the presenter may call it after onDestroyView
        // has cleared them.
        if (loaderView != null && loaderText != null) {
            loaderText.setText(message);
            loaderView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideLoader() {
        if (loaderView != null) {
            loaderView.setVisibility(View.GONE);
        }
    }

    @Override
    public void showPage(@NonNull String content) {
        if (webView != null) {
            // The assets root is the base URL, so relative references in the HTML resolve to
            // bundled files. No history URL is set.
            webView.loadDataWithBaseURL(PAGE_BASE_URL, content, "text/html", "UTF-8", null);
        }
    }

    @Override
    public void showError(@NonNull String title, @NonNull String message) {
        final Activity activity = getActivity();
        // An alert needs a live activity window; without one the message is dropped.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    @Override
    public void hideKeyboard() {
        final Activity activity = getActivity();
        if (activity == null || webView == null) {
            return;
        }
        final InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            // The WebView's window token identifies the dialog window that holds the focused
            // input.
            manager.hideSoftInputFromWindow(webView.getWindowToken(), 0);
        }
    }

    @Override
    public void closeDialog() {
        // getFragmentManager is null once the fragment is detached, and a dismiss is only
        // attempted while it is attached.
        if (getFragmentManager() != null) {
            dismissAllowingStateLoss();
        }
    }
}
