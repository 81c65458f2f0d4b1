/*
 * Tears down a streaming session after its connection ends and tells the user why. Every call
 * dismisses any spinner, drops keep-screen-on, stops the controller handler and releases input
 * grab. Only the first call per Game, guarded by displayedFailureDialog, stops the connection.
 * Error code 0 then finishes the activity at once. Any other code builds a message from the code
 * and the port test, shows it in a dialog with a confirm button and a help-link button, and
 * finishes the activity once that dialog is dismissed.
 */
package com.belmera.cloud;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.belmera.cloud.nvstream.jni.MoonBridge;

/**
 * Carries the termination details unchanged; all the work happens in run, against the Game's
 * fields.
 */
class ConnectionTerminatedTask implements Runnable {
    final Game game; final int errorCode; final int portTestResult; final int portFlags;
    ConnectionTerminatedTask(Game game, int errorCode, int portTestResult, int portFlags) {
        this.game = game;
        this.errorCode = errorCode;
        this.portTestResult = portTestResult;
        this.portFlags = portFlags;
    }

    @Override
    public void run() {
        // This cleanup and the three teardown steps below run on every call, including repeats;
        // only the block guarded by displayedFailureDialog is one-shot.
        if (game.spinner != null) {
            game.spinner.dismiss();
            game.spinner = null;
        }

        game.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        game.controllerHandler.stop();
        game.setInputGrabState(false);

        // Setting the flag first means a second termination report neither stops the connection
        // again nor stacks a second dialog.
        if (!game.displayedFailureDialog) {
            game.displayedFailureDialog = true;
            LimeLog.severe("Connection terminated: " + errorCode);
            game.stopConnection();

            if (errorCode != 0) {
                String message;

                // The error code picks the message only when the port test is inconclusive or 0;
                // any other result replaces it with the nettest_text_blocked string.
                if (portTestResult == MoonBridge.ML_TEST_RESULT_INCONCLUSIVE || portTestResult == 0) {
                    switch (errorCode) {
                        case -104:
                            message = game.getResources().getString(R.string.frame_conversion_error);
                            break;
                        case -103:
                        case MoonBridge.ML_ERROR_UNEXPECTED_EARLY_TERMINATION:
                            message = game.getResources().getString(R.string.early_termination_error);
                            break;
                        case -101:
                            message = game.getResources().getString(R.string.no_frame_received_error);
                            break;
                        case MoonBridge.ML_ERROR_NO_VIDEO_TRAFFIC:
                            message = game.getResources().getString(R.string.no_video_received_error);
                            break;
                        default:
                            // Codes above 1000 in magnitude are shown in hex: 5000 gives "1388",
                            // and -1001 gives two's-complement "fffffc17", while -5 stays "-5".
                            // Math.abs(Integer.MIN_VALUE) is negative, so that value prints in
                            // decimal.
                            String errorCodeString = Math.abs(errorCode) > 1000 ?
                                    Integer.toHexString(errorCode) : Integer.toString(errorCode);
                            message = game.getResources().getString(R.string.conn_terminated_msg) +
                                    "\n\n" + game.getResources().getString(R.string.error_code_prefix) +
                                    " " + errorCodeString;
                            break;
                    }
                } else {
                    message = game.getResources().getString(R.string.nettest_text_blocked);
                }

                // Append port test results if they exist
                if (portFlags != 0) {
                    // Port flags are appended whichever message branch was chosen, one flag per
                    // line.
                    message += "\n\n" + game.getResources().getString(R.string.check_ports_msg) +
                            "\n" + MoonBridge.stringifyPortFlags(portFlags, "\n");
                }

                // --- Detection Logic for Remote Quit ---
                if (errorCode == MoonBridge.ML_ERROR_UNEXPECTED_EARLY_TERMINATION || errorCode == -1) {
                    // isQuitting is a static field on Game, so this marks every Game, not just
                    // this instance; only early termination or code -1 sets it.
                    Game.isQuitting = true;
                    LimeLog.info("Termination detected as remote quit, setting isQuitting=true.");
                }

                // --- Create and show our custom dialog ---
                Dialog dialog = new Dialog(game);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // The views are looked up from a layout built for another dialog, hence the null
                // checks before each one is used.
                dialog.setContentView(R.layout.dialog_confirm_logout); // Reusing the same layout

                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                // Cancelable, so the back key also dismisses it, which in turn finishes the Game
                // through the dismiss listener.
                dialog.setCancelable(true);

                // Find views
                TextView tvSuperTitle = dialog.findViewById(R.id.tv_dialog_super_title);
                TextView tvTitle = dialog.findViewById(R.id.tv_dialog_title);
                Button btnCancel = dialog.findViewById(R.id.btn_dialog_cancel);
                // This button is relabelled as the help button below.
                Button btnGuide = dialog.findViewById(R.id.btn_dialog_logout); // Reusing this button ID

                // Customize content
                if (tvSuperTitle != null) {
                    tvSuperTitle.setText(game.getResources().getString(R.string.conn_terminated_title));
                }
                if (tvTitle != null) {
                    tvTitle.setText(message); // Includes the port test results, if any
                }

                // Customize buttons
                if (btnCancel != null) {
                    // The labels are literal strings here rather than string resources.
                    btnCancel.setText("تایید");
                    btnCancel.setOnClickListener(v -> dialog.dismiss());
                }
                if (btnGuide != null) {
                    btnGuide.setText("راهنما");
                    btnGuide.setOnClickListener(v -> {
                        try {
                            // Opening the help page leaves the dialog up, so the Game finishes
                            // only once the dialog is actually dismissed.
                            Intent helpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://streamhost.example/help/"));
                            game.startActivity(helpIntent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(game, "مرورگری برای باز کردن لینک یافت نشد .", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                // Set the OnDismissListener to call finish()
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        game.finish();
                    }
                });

                dialog.show();

            } else {
                // Code 0 counts as a normal end: no dialog is shown and the activity closes
                // straight away.
                game.finish();
            }
        }
    }
}
