/*
 * Shows one-button or two-button alert dialogs, reusing two content views that are inflated once
 * per instance. The flag alertDialogShown lets only one dialog from an instance be up at a time:
 * each display call sets it and returns without doing anything while it is already set. A button
 * click clears it, and so does dismissal, but only for the dialog that still holds the shared
 * view. On API 14 and up, the title and message go into a custom view and one button gets a
 * highlight colour. Below that, the builder supplies the title and the message view is sized by
 * text length.
 */
package com.ixroria.hd100client;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class Dialogs {

    /**
     * Used to build each dialog and to look up the highlight colour.
     */
    private Context context;
    /**
     * Inflated once and handed to every API 14+ dialog, so each call overwrites its title and
     * message texts before showing.
     */
    private View alertTitleMessageDialogView;
    /**
     * Message-only view for the pre-API 14 path, reused the same way as
     * alertTitleMessageDialogView.
     */
    private View alertMessageDialogView;
    /**
     * True from the start of a display call until a button click or an owning dismissal clears it.
     * While true, all three display methods ignore their arguments.
     */
    private Boolean alertDialogShown = false;

    /**
     * Both layouts are inflated with a null parent, so the first detached() call on each finds
     * nothing to remove.
     */
    public Dialogs(Context context) {
        this.context = context;
        alertTitleMessageDialogView = LayoutInflater.from(context).inflate(R.layout.alert_title_message_dialog, null);
        alertMessageDialogView = LayoutInflater.from(context).inflate(R.layout.alert_message_dialog, null);
    }

    /** The shared view, taken off a dialog that still holds it, such as the one whose button opens the next. */
    private View detached(View view) {
        // A view added to one dialog keeps that dialog's container as its parent, so it must be
        // removed before another dialog can take it.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return view;
    }

    /**
     * Shows a single-button dialog. positiveAction may be null, and then the button only closes
     * the dialog.
     */
    public void displayAlertDialog(String title, String message, String b1Text, final Runnable positiveAction) {
        // A call made while another dialog from this instance is showing is dropped and is not
        // queued.
        if (!alertDialogShown) {
            alertDialogShown = true;
            // Picks the custom title-and-message view on API 14 and up, and the builder title with
            // the message-only view below that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                TextView alertTitleText = (TextView) alertTitleMessageDialogView.findViewById(R.id.alert_title);
                alertTitleText.setText(title);
                TextView alertMessageText = (TextView) alertTitleMessageDialogView.findViewById(R.id.alert_message);
                alertMessageText.setText(message);
                // The same alertTitleMessageDialogView object is handed to every dialog, taken off
                // the previous dialog first, since a view can have only one parent.
                AlertDialog ad = new AlertDialog.Builder(context)
                        .setView(detached(alertTitleMessageDialogView))
                        .setPositiveButton(b1Text, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The flag is cleared before the action runs, so the action can
                                // open another dialog through this same instance.
                                alertDialogShown = false;
                                if (positiveAction != null) {
                                    positiveAction.run();
                                }
                            }

                        }).create();
                // Detaching the shared view here is what lets the next dialog reuse it. The flag
                // is reset only when the view is still in this dialog, not in a newer one.
                ad.setOnDismissListener( new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The comparison holds only while the shared view sits in this dialog's
                        // window. For example, if this dialog's button opened a newer dialog, the
                        // newer one took the view, so the root differs and the newer dialog's
                        // state is left alone.
                        if (alertTitleMessageDialogView.getRootView() == ((AlertDialog) dialog).getWindow().getDecorView()) {
                            detached(alertTitleMessageDialogView);
                            alertDialogShown = false;
                        }
                    }
                });
                ad.show();
                // The button is coloured after show(), once the dialog has built its buttons.
                ad.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundColor(context.getResources().getColor(R.color.pressed_orange));
            } else {
                // Pre-API 14 path. The title goes to the builder, so only the message is written
                // into the reused view.
                TextView alertMessageText = (TextView) alertMessageDialogView.findViewById(R.id.alert_message);
                alertMessageText.setText(message);
                // Fixes the text height by message length. For example, 49 characters give 1 line,
                // 50 to 99 give 2, 120 gives 3, and 150 or more give 4.
                if (message.length() < 50) {
                    alertMessageText.setLines(1);
                } else if (message.length() < 100) {
                    alertMessageText.setLines(2);
                } else if (message.length() < 150) {
                    alertMessageText.setLines(3);
                } else {
                    alertMessageText.setLines(4);
                }
                // Same construction as the API 14+ path, except the title is set by the builder.
                AlertDialog ad = new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setView(detached(alertMessageDialogView))
                        .setPositiveButton(b1Text, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialogShown = false;
                                if (positiveAction != null) {
                                    positiveAction.run();
                                }
                            }

                        }).create();
                // Same ownership check as the API 14+ dismiss listener, applied to the
                // message-only view.
                ad.setOnDismissListener( new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (alertMessageDialogView.getRootView() == ((AlertDialog) dialog).getWindow().getDecorView()) {
                            detached(alertMessageDialogView);
                            alertDialogShown = false;
                        }
                    }
                });
                // This path leaves the button colour unchanged.
                ad.show();
            }
        }
    }

    /**
     * Two-button dialog with the negative button highlighted. Either action may be null. Unlike
     * the one-button dialog, an outside touch does not close it.
     */
    public void displayAlertDialog2ButtonNegative(String title, String message, String positiveButtonText, String negativeButtonText, final Runnable positiveAction, final Runnable negativeAction) {
        if (!alertDialogShown) {
            alertDialogShown = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                TextView alertTitleText = (TextView) alertTitleMessageDialogView.findViewById(R.id.alert_title);
                alertTitleText.setText(title);
                TextView alertMessageText = (TextView) alertTitleMessageDialogView.findViewById(R.id.alert_message);
                alertMessageText.setText(message);
                AlertDialog ad = new AlertDialog.Builder(context)
                        .setView(detached(alertTitleMessageDialogView))
                        .setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Each button clears the flag before its own action, exactly as
                                // the one-button dialog does.
                                alertDialogShown = false;
                                if (positiveAction != null) {
                                    positiveAction.run();
                                }
                            }

                        })
                        .setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialogShown = false;
                                if (negativeAction != null)
                                {
                                    negativeAction.run();
                                }
                            }

                        })
                        .create();
                // The back key can still cancel the dialog, and that too goes through this
                // listener, which clears the flag.
                ad.setOnDismissListener( new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (alertTitleMessageDialogView.getRootView() == ((AlertDialog) dialog).getWindow().getDecorView()) {
                            detached(alertTitleMessageDialogView);
                            alertDialogShown = false;
                        }
                    }
                });
                // Outside touches are ignored, so the dialog closes only by a button or by the
                // back key.
                ad.setCanceledOnTouchOutside(false);
                ad.show();
                // The negative button is the one highlighted here. The Positive variant colours
                // the other button.
                ad.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundColor(context.getResources().getColor(R.color.pressed_orange));
            } else {
                // Pre-API 14 branch, sized with the same length thresholds as the one-button
                // dialog.
                TextView alertMessageText = (TextView) alertMessageDialogView.findViewById(R.id.alert_message);
                alertMessageText.setText(message);
                if (message.length() < 50) {
                    alertMessageText.setLines(1);
                } else if (message.length() < 100) {
                    alertMessageText.setLines(2);
                } else if (message.length() < 150) {
                    alertMessageText.setLines(3);
                } else {
                    alertMessageText.setLines(4);
                }
                AlertDialog ad = new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setView(detached(alertMessageDialogView))
                        .setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialogShown = false;
                                if (positiveAction != null) {
                                    positiveAction.run();
                                }
                            }

                        })
                        .setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialogShown = false;
                                if (negativeAction != null)
                                {
                                    negativeAction.run();
                                }
                            }

                        })
                        .create();
                ad.setOnDismissListener( new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (alertMessageDialogView.getRootView() == ((AlertDialog) dialog).getWindow().getDecorView()) {
                            detached(alertMessageDialogView);
                            alertDialogShown = false;
                        }
                    }
                });
                // Same outside-touch rule as the API 14+ branch of this method.
                ad.setCanceledOnTouchOutside(false);
                ad.show();
            }
        }
    }

    /**
     * Same as displayAlertDialog2ButtonNegative, except the positive button gets the highlight
     * colour.
     */
    public void displayAlertDialog2ButtonPositive(String title, String message, String positiveButtonText, String negativeButtonText, final Runnable positiveAction, final Runnable negativeAction) {
        if (!alertDialogShown) {
            alertDialogShown = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                TextView alertTitleText = (TextView) alertTitleMessageDialogView.findViewById(R.id.alert_title);
                alertTitleText.setText(title);
                TextView alertMessageText = (TextView) alertTitleMessageDialogView.findViewById(R.id.alert_message);
                alertMessageText.setText(message);
                AlertDialog ad = new AlertDialog.Builder(context)
                        .setView(detached(alertTitleMessageDialogView))
                        .setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialogShown = false;
                                if (positiveAction != null) {
                                    positiveAction.run();
                                }
                            }

                        })
                        .setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialogShown = false;
                                if (negativeAction != null)
                                {
                                    negativeAction.run();
                                }
                            }

                        })
                        .create();
                ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (alertTitleMessageDialogView.getRootView() == ((AlertDialog) dialog).getWindow().getDecorView()) {
                            detached(alertTitleMessageDialogView);
                            alertDialogShown = false;
                        }
                    }
                });
                ad.setCanceledOnTouchOutside(false);
                ad.show();
                // Highlights the positive button after show().
                ad.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundColor(context.getResources().getColor(R.color.pressed_orange));
            } else {
                TextView alertMessageText = (TextView) alertMessageDialogView.findViewById(R.id.alert_message);
                alertMessageText.setText(message);
                if (message.length() < 50) {
                    alertMessageText.setLines(1);
                } else if (message.length() < 100) {
                    alertMessageText.setLines(2);
                } else if (message.length() < 150) {
                    alertMessageText.setLines(3);
                } else {
                    alertMessageText.setLines(4);
                }
                // Pre-API 14 dialog with both buttons and a builder-set title, and no colouring.
                AlertDialog ad = new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setView(detached(alertMessageDialogView))
                        .setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialogShown = false;
                                if (positiveAction != null) {
                                    positiveAction.run();
                                }
                            }

                        })
                        .setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialogShown = false;
                                if (negativeAction != null)
                                {
                                    negativeAction.run();
                                }
                            }

                        })
                        .create();
                ad.setOnDismissListener( new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (alertMessageDialogView.getRootView() == ((AlertDialog) dialog).getWindow().getDecorView()) {
                            detached(alertMessageDialogView);
                            alertDialogShown = false;
                        }
                    }
                });
                ad.setCanceledOnTouchOutside(false);
                ad.show();
            }
        }
    }
}
