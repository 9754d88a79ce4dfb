/*
 * Base activity that holds the shared title bar, a reusable wait dialog and lifecycle hooks for
 * subclasses. onCreate stores this activity in context and activity, calls the installReceiver
 * hook and asks Global to request permissions; onDestroy closes the dialog and calls
 * uninstallReceiver. The title views are looked up once by initTitleView, which subclasses call
 * before the title setters and which onResume repeats. Subclasses change behavior by overriding
 * amIhome, backButtonOnClick, exportButtonOnClick and the receiver hooks.
 */
package tw.com.quametia.thermometer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class CommonActivity extends Activity {

    private ImageView actionBarImageView;
    private Dialog alertDialog;

    protected Context      context = null;
    protected Activity     activity = null;
    private String pageName = "";

    protected View titleView;
    protected TextView titleTextView;
    protected ImageButton backButtonImageButton;
    protected ImageButton exportButtonImageButton;
    protected ProgressBar titleProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        activity = this;
        installReceiver();

        Global.requestPermisions(activity);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 200 is handled, and only its first result is checked; an empty or
        // denied first result shows a toast.
        if (requestCode == 200) {
            if (grantResults == null || grantResults.length <= 0 ||
                    grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, getString(R.string.please_grant_permission), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        initTitleView();

        // While Global.isGoHome() is true, every activity that keeps the default amIhome of false
        // closes itself on resume.
        if (!amIhome() && Global.isGoHome()) {
            finish();
        }
    }

    /**
     * Subclasses return true here to stay open when Global asks to go home.
     */
    protected boolean amIhome() {
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The wait dialog is tied to this activity, so it is closed before the activity goes away.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }

        uninstallReceiver();
    }

    @Override public void onBackPressed() {
        if (backButtonImageButton != null &&
            backButtonImageButton.getVisibility() == View.VISIBLE) {
            backButtonOnClick(context);
        }
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Empty hooks for subclasses: onCreate calls installReceiver and onDestroy calls
     * uninstallReceiver.
     */
    protected void installReceiver () {
    }


    protected void uninstallReceiver () {
    }

    protected void showWaitAlertView () {
        // With no text given, the dialog shows an empty message.
        showWaitAlertView("");
    }

    protected void showWaitAlertView (int message) {
        showWaitAlertView(getString(message));
    }

    protected void showWaitAlertView (final String message) {
        // Posted to the main looper so callers on other threads can use it; the dialog is built
        // once and reused by later calls.
        new Handler(Looper.getMainLooper()).post(new Runnable(){
            @Override
            public void run() {
                if (alertDialog == null) {
                    alertDialog = new Dialog(activity);
                    alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alertDialog.setContentView(R.layout.dialog_wait_alert);
                    alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    // Neither the back key nor an outside touch closes it; only a tap on waitView
                    // or a call to dismissWaitAlertView does.
                    alertDialog.setCancelable(false);
                    alertDialog.setCanceledOnTouchOutside(false);

                    View waitView = alertDialog.findViewById(R.id.waitView);
                    waitView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissWaitAlertView();
                        }
                    });
                }

                TextView waitMessageTextView = alertDialog.findViewById(R.id.waitMessageTextView);
                waitMessageTextView.setText(message);
                try {
                    // A dialog that is already showing is dismissed and shown again with the new
                    // text; any exception from show is printed and the call goes on.
                    if (alertDialog.isShowing()) {
                        alertDialog.dismiss();
                    }
                    alertDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    protected void dismissWaitAlertView () {
        new Handler(Looper.getMainLooper()).post(new Runnable(){
            @Override
            public void run() {
            // Only hides the dialog; the instance is kept so the next showWaitAlertView reuses it.
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
            }
        });
    }

    protected void setAlertMessage(final String message) {
        // The outer check skips posting when no dialog was ever built, and the inner one checks
        // again on the main thread; the text changes without showing a hidden dialog.
        if (alertDialog != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable(){
                @Override
                public void run() {
                    if (alertDialog != null) {
                        TextView waitMessageTextView = alertDialog.findViewById(R.id.waitMessageTextView);
                        waitMessageTextView.setText(message);
                    }
                }
            });
        }
    }

    protected void initTitleView() {
        // Looks views up only once, so onResume and a subclass's onCreate can both call it; the
        // layout must contain every id found here, or a null view throws.
        if (titleView != null) {
            return;
        }

        titleView = findViewById(R.id.titleView);
        titleTextView = titleView.findViewById(R.id.titleTextView);
        backButtonImageButton = titleView.findViewById(R.id.backButtonImageButton);
        backButtonImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backButtonOnClick(context);
            }
        });

        // Found on the whole layout rather than inside titleView.
        exportButtonImageButton = findViewById(R.id.exportButtonImageButton);
        exportButtonImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exportButtonOnClick(context);
            }
        });

        titleProgressBar = titleView.findViewById(R.id.titleProgressBar);
    }

    protected void setTitleProgressBarVisible(boolean visible) {
        // Needs initTitleView to have run first, or titleProgressBar is still null.
        titleProgressBar.setVisibility(visible ? View.VISIBLE : View.GONE);

        Drawable indeterminate = titleProgressBar.getIndeterminateDrawable();
        if (indeterminate != null) {
            titleProgressBar.setIndeterminate(true);
            // Multiplying by green tints the spinner green.
            indeterminate.setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
        }
    }


    /**
     * Both setters write the custom title bar's text view rather than the window title, and need
     * initTitleView first.
     */
    protected void setTitle(String title) {
        titleTextView.setText(title);
    }

    public void setTitle(int title) {
        titleTextView.setText(getString(title));
    }

    public void showLogoImage(boolean visible) {
        if (actionBarImageView != null) {
            actionBarImageView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Before initTitleView the null check makes this do nothing; GONE also takes the button out of
     * the onBackPressed path.
     */
    public void enableBackBotton(boolean enabled) {
        if (backButtonImageButton != null) {
            backButtonImageButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    public void enableExportBotton(boolean enabled) {
        if (exportButtonImageButton != null) {
            exportButtonImageButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    public void listViewItemColor(final View view, final int color)
    {
        // The color change is posted through Global.handlerPostDelay with a delay of 200, not
        // applied at once.
        Global.handlerPostDelay(new Runnable() {
            @Override
            public void run() {
                view.setBackgroundColor(color);
            }
        }, 200);
    }

    /**
     * Default back action, used by the title button and, while that button is visible, by the back
     * key; subclasses override it to change both.
     */
    protected void backButtonOnClick(Context context) {
        finish();
    }


    /**
     * Does nothing unless a subclass overrides it.
     */
    protected void exportButtonOnClick(Context context) {
    }
}
