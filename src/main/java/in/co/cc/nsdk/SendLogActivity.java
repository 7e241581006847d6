/*
 * Crash report screen started by ExceptionHandler through an intent action, with the stack trace
 * in the "logs" extra. It shows a title-less, non-cancellable dialog that asks whether to report
 * the error. It sends a crashReport funnel event when the dialog is shown and another for Report
 * or Cancel, and either button finishes the Activity. onDestroy dismisses the dialog.
 */
package in.co.cc.nsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import in.co.cc.nsdk.ad.nordedex_adfunnel.AdsFunnel;

import java.util.HashMap;

public class SendLogActivity extends Activity implements View.OnClickListener {

    // Logs passed in by the crash handler
    private String logs;

    // Alert dialog
    private AlertDialog alertDialog;

    private AlertDialog.Builder builder = null;
    private AlertDialog dialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside the window do not finish the Activity, so the user has to pick a button.
        setFinishOnTouchOutside(false);

        // create parent layout
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        setContentView(mainLayout);

        Intent intent = getIntent();
        // Read from the intent that ExceptionHandler.reportLogs builds. It is null if the extra is
        // missing.
        logs = intent.getStringExtra("logs");

        showConfirmation();
    }

    private void showConfirmation() {
        builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        // The null listeners are replaced in onShow by listeners set directly on the buttons. This
        // bypasses the dialog's automatic dismiss on click, so each handler decides what closes.
        builder.setPositiveButton("Report", null);
        builder.setNegativeButton("Cancel", null);

        builder.setTitle("Report Error!");
        String msg = "Oops. Seems like game faced an unhandled error." + "Would you like to report it to the developer team?";
        builder.setMessage(msg);

        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(new android.content.DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Report does not dismiss the dialog itself. finish leads to onDestroy, which
                // dismisses it.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        HashMap<String, String> prop = new HashMap<String, String>();
                        prop.put("Action", "Report");
                        AdsFunnel.getInstance().crashReport(prop);

                        finish();
                    }
                });
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (dialog != null && dialog.isShowing())
                            dialog.dismiss();
                        HashMap<String, String> prop = new HashMap<String, String>();
                        prop.put("Action", "Cancel");
                        AdsFunnel.getInstance().crashReport(prop);

                        finish();
                    }
                });
            }
        });
        // The dialog is not shown while the Activity is finishing, and it is not shown twice.
        // Otherwise the Show event would be sent for a dialog that never appears or is already up.
        if (!isFinishing())
            if (!dialog.isShowing()) {
                dialog.show();

                HashMap<String, String> prop = new HashMap<String, String>();
                prop.put("Action", "Show");
                AdsFunnel.getInstance().crashReport(prop);
            }
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed on destroy so its window does not outlive the Activity.
        super.onDestroy();

        // dismiss alert dialog
        if (dialog != null)
            dialog.dismiss();
    }
}
