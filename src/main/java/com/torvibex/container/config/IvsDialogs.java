/*
 * Builds the account dialogs used by the container screens. The login dialog checks its two fields
 * and turns them into encrypted Credentials. It then dispatches a phone-state permission event,
 * and the permission callback runs a background login task that hides the dialog while it works.
 * The result and unavailable-product dialogs share one close pattern. A back-press or cancel
 * reports onClosed(..., true) once and then drops the listener, so the dismiss that follows stays
 * silent, while a plain dismiss reports false. The logout dialog confirms the stored login and
 * then wipes the credentials and the stored serials.
 */
package com.torvibex.container.config;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.MovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.events.Event;
import com.torvibex.component.activation.model.Credentials;
import com.torvibex.component.network.PasswordHasher;
import com.torvibex.container.ActionHelper;
import com.torvibex.container.AppTasks;
import com.torvibex.container.PurchaseType;
import com.torvibex.container.product.Product2;
import com.torvibex.container.util.ActivityHelper;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.util.DeviceHelper;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.Branding;

import java.util.LinkedList;

public class IvsDialogs {

    /**
     * Permission event for READ_PHONE_STATE that carries what the login needs once the permission
     * request is answered: the encrypted session and the dialog to hide and re-show.
     */
    public static class PhoneStatePermission extends Event {
        private final Credentials session;
        private final IvsLoginDialog loginDialog;

        public PhoneStatePermission(ActionBarActivity activity, Credentials session, IvsLoginDialog loginDialog) {
            super(activity, Manifest.permission.READ_PHONE_STATE);
            this.session = session;
            this.loginDialog = loginDialog;
        }

        /**
         * Tags the request as IVS so the event dispatcher can tell it apart from other permission
         * requests.
         */
        @Override
        public Type getRequestType() {
            return Type.IVS;
        }

        @Override
        public void onPermissionResult(Result result) {
            IvsLoginDialog.runWithProgress(getActivity(), PhoneStatePermission.this);
        }
    }

    /**
     * Login form; the OK button, the password field's Done action and an empty login's Next action
     * all lead to the same validation in the OK click handler.
     */
    public static class IvsLoginDialog extends Dialog {

        /**
         * Back-press cancels the dialog, but a touch outside it does not, so typed input is not
         * lost by a stray tap.
         */
        public IvsLoginDialog(final ActionBarActivity activity) {
            super(activity, R.style.ContainerDialogTheme);
            setCancelable(true);
            setCanceledOnTouchOutside(false);
            buildView(activity);
        }

        private void buildView(final ActionBarActivity activity) {
            // Chooses the layout by the current orientation when the dialog is built; it is not
            // rebuilt if the device rotates later.
            final View view = LayoutInflater.from(activity).inflate(DeviceHelper.isLandscape() ? R.layout.ivs_login_land : R.layout.ivs_login, null);
            final TextView message = (TextView) view.findViewById(R.id.message);
            // The %ivs_my% token in the message is swapped for the brand name; every occurrence is
            // replaced.
            message.setText(activity.getString(R.string.ivs_login_message).replace("%ivs_my%", Branding.getInstance().getName(activity)));
            final EditText login = (EditText) view.findViewById(R.id.login);
            ActionHelper.ThemeStyler.applyStyle(login, ActivityHelper.getStyle(activity));
            final EditText password = (EditText) view.findViewById(R.id.password);
            ActionHelper.ThemeStyler.applyStyle(password, ActivityHelper.getStyle(activity));
            final View okButton = view.findViewById(R.id.ok);
            // One watcher is shared by both fields and checks both on each edit. It only hides
            // error labels and never shows them. Login is trimmed and password is not, so a
            // password of only spaces clears its error while a login of only spaces does not.
            TextWatcher errorRemover = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void afterTextChanged(Editable s) {
                    if (login.getText().toString().trim().length() > 0) {
                        view.findViewById(R.id.login_error).setVisibility(View.GONE);
                    }
                    if (password.getText().toString().length() > 0) {
                        view.findViewById(R.id.password_error).setVisibility(View.GONE);
                    }
                }
            };
            login.addTextChangedListener(errorRemover);
            login.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // On Next with an empty login, this clicks OK, which shows the login error,
                    // and returns true to consume the action so focus stays put. Otherwise it
                    // returns false and the default Next behaviour moves focus on.
                    return actionId == EditorInfo.IME_ACTION_NEXT && login.getText().toString().trim().length() == 0 && okButton.performClick();
                }
            });
            password.addTextChangedListener(errorRemover);
            // Done on the password field submits exactly as tapping OK would.
            password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    return actionId == EditorInfo.IME_ACTION_DONE && okButton.performClick();
                }
            });
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String loginText = login.getText().toString().trim();
                    final String passwordText = password.getText().toString();
                    // Submits only when both fields are filled. Otherwise it focuses and flags the
                    // first empty field. If both are empty, only the login error is shown, since
                    // the login branch wins.
                    if (loginText.length() > 0 && passwordText.length() > 0) {
                        AppUtils.hideKeyboard(login);
                        AppUtils.hideKeyboard(password);
                        IvsLoginDialog.this.attemptLogin(activity, loginText, passwordText);
                    } else if (loginText.length() == 0) {
                        login.requestFocus();
                        view.findViewById(R.id.login_error).setVisibility(View.VISIBLE);
                    } else if (passwordText.length() == 0) {
                        password.requestFocus();
                        view.findViewById(R.id.password_error).setVisibility(View.VISIBLE);
                    }
                }
            });
            // Cancel goes through cancel() rather than dismiss(), so any cancel listener set on
            // this dialog fires.
            view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IvsLoginDialog.this.cancel();
                }
            });
            setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        /**
         * Runs the login task on the session stored in the permission event. The dialog is hidden
         * as the task starts and shown again when the task calls onFinished.
         */
        public static void runWithProgress(final ActionBarActivity activity, final PhoneStatePermission permission) {
            AppTasks.execute(new SyncManager.LoginTask(activity, permission.session) {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // super.onPreExecute runs first so the task's own setup happens before the
                    // login dialog is hidden.
                    permission.loginDialog.dismiss();
                }

                @Override
                protected void onFinished() {
                    permission.loginDialog.show();
                }
            }, new Void[0]);
        }

        /**
         * Checks connectivity, encrypts the credentials with the device config, and then asks for
         * the phone-state permission; the login itself starts only from the permission callback.
         */
        private void attemptLogin(final ActionBarActivity activity, final String login, final String password) {
            if (!AppUtils.isOnline()) {
                // The toast uses the application context rather than the activity.
                Toast.makeText(LaunchApplication.getContext(), R.string.ivs_check_connection, Toast.LENGTH_SHORT).show();
            } else {
                Credentials session = null;
                try {
                    session = Credentials.createEncrypted(new DeviceConfig(activity.getApplicationContext()), login, password);
                } catch (PasswordHasher.HashException e) {
                    e.printStackTrace();
                    // A hashing failure is shown as a bad username or password. When the result
                    // dialog closes, by cancel or by dismiss, show() is called on this login
                    // dialog.
                    new IvsResultDialog(activity, activity.getString(R.string.ivs_error_bad_username_or_password)).setListener(new IvsResultDialog.OnCloseListener() {
                        @Override
                        public void onClosed(IvsResultDialog dialog, boolean cancelled) {
                            show();
                        }
                    }).show();
                    // Returning here keeps a null session from reaching the permission event.
                    return;
                }
                // Passing this dialog lets runWithProgress hide and re-show the same instance
                // around the task.
                activity.dispatchEvent(new PhoneStatePermission(activity, session, this));
            }
        }

        /**
         * Returning false keeps the search key from opening search over the login form.
         */
        @Override
        public boolean onSearchRequested() {
            return false;
        }
    }

    /**
     * Message dialog with an optional title, an optional bracketed highlight and a single OK
     * button.
     */
    public static class IvsResultDialog extends Dialog {

        /**
         * Set to null after a cancel has been reported, so the dismiss that Android runs after
         * cancel does not report the close a second time.
         */
        private OnCloseListener listener;
        private TextView message;

        public IvsResultDialog(final Activity activity, CharSequence message) {
            this(activity, message, null, null);
        }

        /**
         * A null or empty title hides the title view. A null highlight leaves the message
         * unchanged.
         */
        public IvsResultDialog(final Activity activity, CharSequence message, String highlight, CharSequence title) {
            super(activity, R.style.ContainerDialogTheme);
            setCancelable(true);
            setCanceledOnTouchOutside(false);
            setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (listener != null) {
                        listener.onClosed(IvsResultDialog.this, true);
                        // Without this line, the dismiss listener would call onClosed again with
                        // false after every cancel.
                        listener = null;
                    }
                }
            });
            setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (listener != null) {
                        listener.onClosed(IvsResultDialog.this, false);
                    }
                }
            });
            View view = LayoutInflater.from(activity).inflate(R.layout.ivs_result, null);
            TextView titleView = (TextView) view.findViewById(R.id.title);
            // setText is skipped for an empty title, and visibility is then set from the same
            // emptiness test.
            if (!TextUtils.isEmpty(title)) {
                titleView.setText(title);
            }
            titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
            this.message = (TextView) view.findViewById(R.id.message);
            // The highlight is appended in square brackets after a space and faded. For example, a
            // text colour of 0xFF112233 has alpha 255, and 255 * 0.5 = 127.5 truncates to 127
            // (0x7F), giving a span colour of 0x7F112233.
            if (highlight != null) {
                String hl = "[" + highlight + "]";
                SpannableStringBuilder spannable = new SpannableStringBuilder(message + " " + hl);
                // Searching from the end finds the bracketed part that was just appended, even if
                // the message already holds the same text. For example, "Saved" with highlight X1
                // gives "Saved [X1]", index 6, and the span covers 6 to 10.
                int index = spannable.toString().lastIndexOf(hl);
                // the bracketed part uses the message colour at half its alpha
                spannable.setSpan(new ForegroundColorSpan(((int) (((this.message.getCurrentTextColor() >>> 24) & 0xFF) * 0.5)) << 24 | this.message.getCurrentTextColor() & 0xFFFFFF), index, index + hl.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                message = spannable;
            }
            // The view reads its colour before setText, which is why the span colour above is
            // taken from the text view as it stands at that point.
            this.message.setText(message);
            view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        /**
         * Lets a caller make links in the message respond to touch; it returns this so calls can
         * be chained.
         */
        public IvsResultDialog setMessageMovementMethod(MovementMethod movementMethod) {
            message.setMovementMethod(movementMethod);
            return this;
        }

        /**
         * Replaces any earlier listener. It returns the same dialog so a caller can chain show()
         * after it.
         */
        public IvsResultDialog setListener(OnCloseListener listener) {
            this.listener = listener;
            return IvsResultDialog.this;
        }

        public interface OnCloseListener {
            void onClosed(IvsResultDialog dialog, boolean canceled);
        }
    }

    /**
     * Tells the user that one product is unavailable, using the same once-only cancel and dismiss
     * reporting as the result dialog.
     */
    public static class IvsUnavailableSingleDialog extends Dialog {

        private OnCloseListener listener;

        public IvsUnavailableSingleDialog(final Activity activity, Product2 product) {
            super(activity, R.style.ContainerDialogTheme);
            setCancelable(true);
            setCanceledOnTouchOutside(false);
            setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (listener != null) {
                        listener.onClosed(IvsUnavailableSingleDialog.this, true);
                        listener = null;
                    }
                }
            });
            setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (listener != null) {
                        listener.onClosed(IvsUnavailableSingleDialog.this, false);
                    }
                }
            });
            View view = LayoutInflater.from(activity).inflate(R.layout.ivs_unavailable_single, null);
            TextView message = (TextView) view.findViewById(R.id.message);
            // The product title is built with a space separator and replaces each %product_name%
            // token.
            message.setText(activity.getString(R.string.ivs_product_unavailable).replace("%product_name%", product.getTitle(" ", true)));
            view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        public IvsUnavailableSingleDialog setListener(OnCloseListener listener) {
            this.listener = listener;
            return this;
        }

        @Override
        public boolean onSearchRequested() {
            return false;
        }

        public interface OnCloseListener {
            void onClosed(IvsUnavailableSingleDialog dialog, boolean canceled);
        }
    }

    /**
     * Lists several unavailable products with their icons and titles under one fixed message.
     */
    public static class IvsUnavailableMultipleDialog extends Dialog {

        private OnCloseListener listener;

        /**
         * The adapter is given the list itself, so the rows show whatever the list holds each time
         * they are drawn.
         */
        public IvsUnavailableMultipleDialog(final ActionBarActivity activity, LinkedList<Product2> items) {
            super(activity, R.style.ContainerDialogTheme);
            setCancelable(true);
            setCanceledOnTouchOutside(false);
            setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (listener != null) {
                        listener.onClosed(IvsUnavailableMultipleDialog.this, true);
                        listener = null;
                    }
                }
            });
            setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (listener != null) {
                        listener.onClosed(IvsUnavailableMultipleDialog.this, false);
                    }
                }
            });
            View view = LayoutInflater.from(activity).inflate(R.layout.ivs_unavailable_multiple, null);
            TextView message = (TextView) view.findViewById(R.id.message);
            message.setText(activity.getString(R.string.ivs_products_unavailable));
            ListView list = (ListView) view.findViewById(R.id.list);
            // getView reuses a recycled row when one is passed in and only inflates a new row when
            // convertView is null. The title is built with a "<br/>" separator, unlike the
            // single-product dialog.
            list.setAdapter(new ArrayAdapter<Product2>(activity, R.layout.mcatalog_item_in_purchase_dialog, items) {
                private LayoutInflater inflater = activity.getLayoutInflater();

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.mcatalog_item_in_purchase_dialog, parent, false);
                    }
                    Product2 product = getItem(position);
                    ((ImageView) convertView.findViewById(R.id.icon)).setImageResource(product.getIconResource(activity.getResources(), activity.getPackageName()));
                    ((TextView) convertView.findViewById(R.id.name)).setText(product.getTitle("<br/>", true));
                    return convertView;
                }

                // Returning false for every row makes the list display-only: rows cannot be
                // selected or clicked.
                @Override
                public boolean isEnabled(int position) {
                    return false;
                }
            });
            view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        public IvsUnavailableMultipleDialog setListener(OnCloseListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Returning false keeps the search key from opening search while this dialog is shown.
         */
        @Override
        public boolean onSearchRequested() {
            return false;
        }

        public interface OnCloseListener {
            void onClosed(IvsUnavailableMultipleDialog dialog, boolean canceled);
        }
    }

    /**
     * Asks whether to log out of the stored account. No closes it through cancel, and Yes starts
     * the logout.
     */
    public static class IvsLogoutDialog extends Dialog {

        public IvsLogoutDialog(final ActionBarActivity activity) {
            super(activity, R.style.ContainerDialogTheme);
            setCancelable(true);
            setCanceledOnTouchOutside(false);
            buildView(activity);
        }

        /**
         * The same DeviceConfig instance is used to read the login for the message and, later, to
         * clear it in logout.
         */
        private void buildView(final ActionBarActivity activity) {
            final DeviceConfig config = new DeviceConfig(activity.getApplicationContext());
            View view = LayoutInflater.from(activity).inflate(R.layout.ivs_logout, null);
            final TextView message = (TextView) view.findViewById(R.id.message);
            // The stored login is wrapped in bold tags and each %linebreaks% becomes two line
            // breaks. The text is then parsed as HTML, so markup in the string resource is
            // rendered.
            message.setText(Html.fromHtml(activity.getString(R.string.ivs_logout_message).replace("%username%", "<b>" + Credentials.load(config).getLogin() + "</b>").replaceAll("%linebreaks%", "<br/><br/>")));
            view.findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IvsLogoutDialog.this.cancel();
                }
            });
            view.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logout(activity, config);
                }
            });
            setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        /**
         * The dialog closes before the cleanup so it is gone even while that work is running.
         */
        private void logout(final ActionBarActivity activity, final DeviceConfig config) {
            dismiss();
            // The credentials are loaded for the delete request before Credentials.clear erases
            // them, so this order must be kept.
            SyncManager.scheduleDeleteRequest(activity.getApplication(), config, Credentials.load(config));
            Credentials.clear(config);
            // Clears the stored serial of each product that PurchaseType reports as an IVS serial
            // product, so nothing stays tied to the account just removed.
            for (Product2 product : PurchaseType.getIvsSerialProducts()) {
                PurchaseType.clearIvsSerial(product);
            }
            if (SyncManager.isAnyPending()) {
            }
        }

        @Override
        public boolean onSearchRequested() {
            return false;
        }
    }
}
