/*
 * Base dialog fragment that builds a title, a bar of up to three buttons and subclass content from
 * a serializable Args object, and reports its events to LocalBroadcastManager receivers. show
 * dismisses an earlier dialog of the same type and gives the Args a new id from a process-wide
 * counter. It then stores the Args in the fragment arguments, registers the receiver for an action
 * built from that id, and shows the fragment tagged by the type name or, for UNKNOWN, by the Args
 * hash. onCreate reads the Args back from the arguments, so the dialog can be rebuilt after
 * recreation. Show, cancel, dismiss and button events are broadcast under that action and told
 * apart by EXTRA_LISTENER_TYPE.
 */
package com.torvibex.container.dialogs;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.berlitz.eglish.phrasebooks.R;
import com.evrivo.branding.Branding;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Общий класс, содержащий стандартные функции для вызова диалоговых окон разных типов
 */
public abstract class CommonDialogFragment extends DialogFragment implements DialogInterface.OnShowListener, OnClickListener {

    /**
     * Key of the listener type in every broadcast. Its value is an ACTION_ constant such as
     * ACTION_SHOW, or a subclass's, such as ACTION_ITEM_CLICK, while the intent action itself
     * names the dialog.
     */
    public static final String EXTRA_LISTENER_TYPE = CommonDialogFragment.class + ".listener_type";

    /**
     * Окно отменено
     */
    public static final String ACTION_CANCEL = CommonDialogFragment.class + ".oncancel";

    /**
     * Окно отображено
     */
    public static final String ACTION_SHOW = CommonDialogFragment.class + ".onshow";

    /**
     * Окно удалено
     */
    public static final String ACTION_DISMISS = CommonDialogFragment.class + ".ondismiss";
    /**
     * Событие при нажади кнопки
     */
    public static final String ACTION_BUTTONS = CommonDialogFragment.class + ".buttons";

    /**
     * Key of the serialized Args in the fragment arguments, written by Args.toBundle and read in
     * onCreate.
     */
    public static final String EXTRA_DIALOG_ARGS = CommonDialogFragment.class + ".dialog_args";

    /**
     * Тип кнопки
     */
    public static final String EXTRA_BUTTON_TYPE = CommonDialogFragment.class + ".button_type";
    /**
     * Each broadcast carries the sender's whole arguments bundle under this key, so a receiver can
     * recover the dialog's Args.
     */
    public static final String EXTRA_SENDER_ARGS = CommonDialogFragment.class + ".sender_args";

    /**
     * Prefix of each dialog's broadcast action. actionFor appends the dialog id, e.g. id 7 gives
     * this class name followed by 7.
     */
    public static final String ACTION_BASE = CommonDialogFragment.class.getName();
    /**
     * Shared by all dialogs in the process, with the first show taking 1 and each later one the
     * next value, so a receiver never hears another dialog's events.
     */
    private static AtomicInteger requestCounter = new AtomicInteger();
    /**
     * Assigned by show on the calling instance and again in onCreate from the arguments, which is
     * the only source after recreation.
     */
    protected Args args;
    /**
     * Backed by a WeakHashMap, so a receiver held only here can still be garbage collected.
     * onDismiss unregisters the receivers still in the set.
     */
    private Set<BroadcastReceiver> registeredReceivers = Collections.newSetFromMap(new WeakHashMap<BroadcastReceiver, Boolean>());



    /**
     * @param activity  в котором вызывается диалогоовое окно
     * @param dialogType тип диалогового окна
     * @return диалоговое окно с таким типом или null
     */
    public static CommonDialogFragment findDialog(FragmentActivity activity, DialogType dialogType) {
        // UNKNOWN dialogs are tagged with their Args hash instead of a type name, so they cannot
        // be found by type.
        if (DialogType.UNKNOWN == dialogType) {
            return null;
        } else {
            return (CommonDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(dialogType.toString());
        }
    }

    private String buildTag(Args args, DialogType dialogType) {
        // E.g. an UNKNOWN dialog whose Args hash to 12345 gets the tag "12345", while a typed
        // dialog gets its enum name, which getDialogType maps back.
        return DialogType.UNKNOWN.equals(dialogType) ? String.valueOf(args.computeHash()) : dialogType.toString();
    }

    private void setupButtons(LinearLayout buttonBar) {
        if (args.buttons.size() == 0) {
            buttonBar.setVisibility(View.GONE);
        } else {
            buttonBar.setVisibility(View.VISIBLE);
            // Each configured button is looked up by its DialogInterface id and removed from the
            // array once set up, so the views left at the end are unused and get hidden.
            SparseArray<TextView> buttons = findButtons(buttonBar);
            for (DialogButton b : args.buttons) {
                TextView btv = buttons.get(b.id);
                if (b.textRes != 0) {
                    btv.setText(b.textRes);
                } else {
                    btv.setText(b.text);
                }
                btv.setVisibility(View.VISIBLE);
                btv.setOnClickListener(this);
                // A value below 2, including 0 or a negative number, gives a single-line label.
                // Any other value sets exactly that many lines.
                if (args.lines < 2) {
                    btv.setSingleLine();
                } else {
                    btv.setLines(args.lines);
                }

                // A positive button that is the only one gets weight 1 to take the free width,
                // e.g. setButtons(OK) leaves NEGATIVE and NEUTRAL hidden. The view's params must
                // be LinearLayout.LayoutParams for this cast.
                if (args.buttons.size() == 1) {
                    if (b.id == DialogInterface.BUTTON_POSITIVE) {
                        LayoutParams param = (LayoutParams) btv.getLayoutParams();
                        param.weight = 1;
                    }
                }

                buttons.remove(b.id);
            }
            for (int i = 0; i < buttons.size(); i++) {
                buttons.valueAt(i).setVisibility(View.GONE);
            }
        }
    }

    protected void setupTitle(TextView tv) {
        // Hidden only when neither text nor resource is set. A resource wins if both are present,
        // and the branded style is applied only to a visible title.
        if (args.title == null && args.titleRes == 0) {
            tv.setVisibility(View.GONE);
        } else {
            if (args.titleRes != 0) {
                tv.setText(args.titleRes);
            } else {
                tv.setText(args.title);
            }
            tv.setVisibility(View.VISIBLE);
            Branding.getInstance().applyTitleStyle(tv);
        }
    }

    private void setArgs(Args args) {
        this.args = args;
        // toBundle throws while id is null, so show must call setId before this.
        setArguments(args.toBundle());
    }


    /**
     * @param activity  в котором вызывается диалоговое окно
     * @param dialogType тип диалогового окна
     * @param receiver   получатель действия
     * @return есть ли диалоговое окно данного типа
     */
    public static boolean registerIfShown(FragmentActivity activity, DialogType dialogType, BroadcastReceiver receiver) {
        // Lets a receiver attach to a typed dialog that is already showing, e.g. after the
        // activity is recreated. Always false for UNKNOWN, because findDialog returns null for it.
        CommonDialogFragment dialogFragment = findDialog(activity, dialogType);
        if (dialogFragment == null) {
            return false;
        } else {
            dialogFragment.registerReceiver(activity, receiver);
            return true;
        }
    }

    private SparseArray<TextView> findButtons(LinearLayout buttonBar) {
        // Keyed by the same DialogInterface constants that DialogButton ids use.
        SparseArray<TextView> array = new SparseArray<TextView>(3);
        array.put(DialogInterface.BUTTON_POSITIVE, (TextView) buttonBar.findViewById(R.id.common_dialog_btn_positive));
        array.put(DialogInterface.BUTTON_NEGATIVE, (TextView) buttonBar.findViewById(R.id.common_dialog_btn_negative));
        array.put(DialogInterface.BUTTON_NEUTRAL, (TextView) buttonBar.findViewById(R.id.common_dialog_btn_neutral));
        return array;
    }

    /**
     * @param intent Интент, полученный при вызове <code>BroadcastReceiver#onReceive</code>
     * @return тип слушателя {@link #ACTION_CANCEL},...
     */
    public static String getListenerType(Intent intent) {
        // Null for an intent that lacks this extra.
        return intent.getStringExtra(EXTRA_LISTENER_TYPE);
    }

    private void dismissDialog(FragmentActivity activity, DialogType dialogType) {
        // Keeps at most one dialog per typed tag. UNKNOWN dialogs are never dismissed here.
        CommonDialogFragment dialogFragment = findDialog(activity, dialogType);
        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }
    }

    private static String actionFor(int id) {
        return ACTION_BASE + id;
    }

    private void notifyButtonClicked(int which) {
        // Listeners run in this order: the subclass hook, then the hosting activity if it
        // implements ButtonListener, then the broadcast.
        onButtonPressed(which);
        if (getActivity() instanceof ButtonListener) {
            ((ButtonListener) getActivity()).onButtonClick(getDialogType(), which, getArguments());
        }
        broadcast(buildIntent(ACTION_BUTTONS).putExtra(EXTRA_BUTTON_TYPE, which));
    }

    protected int getDialogTheme() {
        return R.style.ContainerDialogTheme;
    }

    protected void dismissIfRequired() {
        // onClick and onItemClick call this first, so with autoDismiss the dialog is closing
        // before any listener runs.
        if (args.autoDismiss) {
            dismiss();
        }
    }

    /**
     * The product a product dialog is about (the "product_id" of its arguments), or null.
     */
    public com.torvibex.container.product.Product2 getProduct() {
        // Null when there are no arguments or they hold no product_id string. Otherwise returns
        // whatever the catalog lookup returns.
        String id = getArguments() != null ? getArguments().getString("product_id") : null;
        return id == null ? null : com.torvibex.container.product.ProductCatalog.getInstance().findProduct(id);
    }

    /**
     * @return тип диалогового окна
     */
    public DialogType getDialogType() {
        try {
            // A tag that is not a DialogType name, such as the hash tag of an untyped dialog,
            // makes valueOf throw and yields UNKNOWN.
            return DialogType.valueOf(getTag());
        } catch (IllegalArgumentException e) {
            return DialogType.UNKNOWN;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.common_dialog_fragment, container, false);
        // The frame layout holds the title, the button bar and content_frame. Subclasses fill only
        // content_frame through createContentView, and a null view leaves it empty.
        setupButtons((LinearLayout) contentView.findViewById(R.id.cmn_dlg_btns_lnr_lt));
        setupTitle((TextView) contentView.findViewById(R.id.common_dialog_title));
        FrameLayout content = (FrameLayout) contentView.findViewById(R.id.content_frame);
        View realContentView = createContentView(inflater, content, savedInstanceState);
        if (realContentView != null) {
            content.addView(realContentView);
        }
        return contentView;
    }


    /**
     * @param activity  в котором показать диалоговое окно
     * @param args      аргументы диалогового окна
     * @param receiver  приемник действий
     * @return
     * вызов диалогового окна без явного указания типа
     */
    public <T extends CommonDialogFragment> T show(FragmentActivity activity, Args args, BroadcastReceiver receiver) {
        // Untyped dialogs are tagged by their Args hash and replace no other dialog.
        return show(activity, args, DialogType.UNKNOWN, receiver);
    }

    /**
     * @param activity  в котором показать диалоговое окно
     * @param args      аргументы диалогового окна
     * @param dialogType  тип диалогового окна
     * @param receiver  приемник действий
     * @return
     * вызов диалогового окна указанного типа
     */
    @SuppressWarnings("unchecked")
    public <T extends CommonDialogFragment> T show(FragmentActivity activity, Args args, DialogType dialogType, BroadcastReceiver receiver) {
        // Keep this order. The old dialog goes first, and the id must exist before setArgs
        // serializes the Args and registerReceiver builds the action. The fragment is added last.
        dismissDialog(activity, dialogType);
        args.setId(requestCounter.incrementAndGet());
        setArgs(args);
        registerReceiver(activity, receiver);
        // Calls DialogFragment.show directly, which bypasses the overload below that throws.
        super.show(activity.getSupportFragmentManager(), buildTag(args, dialogType));

        return (T) this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the arguments were set by setArgs. After recreation, the Args read here are the
        // only copy this fragment has.
        this.args = (Args) getArguments().getSerializable(EXTRA_DIALOG_ARGS);
        // cancelable governs the back button. onCreateDialog always turns off cancelling by an
        // outside touch.
        setCancelable(args.cancelable);
        setStyle(STYLE_NO_TITLE, getDialogTheme());
    }

    /**
     * Устанавливает приёмник для событий диалогового окна
     * @param activity  окно, в котором обрабатываем результат
     * @param receiver  приемник событий, вызываемых диалоговым окном, например по нажатию кнопки
     */
    public void registerReceiver(FragmentActivity activity, BroadcastReceiver receiver) {
        // A null receiver is ignored. Each receiver hears only this dialog's action, so it gets
        // all of this dialog's events and none from other dialogs.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, new IntentFilter(actionFor(args.id.intValue())));
            registeredReceivers.add(receiver);
        }
    }

    /**
     * не поддерживается, используйте show(FragmentActivity, Args, ...)
     * @param fragmentManager  в котором показывть диалоговое окно
     * @param tag тэг окна
     */
    @Override
    @Deprecated
    public void show(FragmentManager fragmentManager, String tag) {
        // Only the typed show methods may add the dialog, because they set the Args and id that
        // onCreate and the broadcasts need.
        throw new UnsupportedOperationException("show(FragmentManager, String) is not supported in CommonDialogFragment");
    }

    /**
     * @param listenerType тип слушателя
     * @return интент, в котором находится действие, которое надо обработать, и данные слушателя
     */
    protected Intent buildIntent(String listenerType) {
        // E.g. a dialog with id 3 sends ACTION_SHOW as EXTRA_LISTENER_TYPE under the action
        // ACTION_BASE + "3", together with its arguments.
        return new Intent().setAction(actionFor(args.id.intValue())).putExtra(EXTRA_LISTENER_TYPE, listenerType)
                .putExtra(EXTRA_SENDER_ARGS, getArguments());
    }

    /**
     * вызывается при нажатии кнопки
     * @param buttonId  id кнопки
     */
    protected void onButtonPressed(int buttonId) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Outside taps never cancel the dialog. The show listener set here triggers the
        // ACTION_SHOW broadcast.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(this);
        return dialog;
    }

    /**
     * возвращает объект с содержимым диалогового окна
     * @param inflater для создания содержимого
     * @param container для содержимого
     * @param savedInstanceState состояние
     * @return содержимое диалогового окна, представленное {@link android.view.View}
     */
    abstract protected View createContentView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState);

    protected void broadcast(Intent intent) {
        // Needs an attached activity, because the manager comes from getActivity().
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCancel(final DialogInterface dialog) {
        // Cancelling a dialog also dismisses it, so receivers get ACTION_CANCEL followed by the
        // dismiss handling.
        broadcast(buildIntent(ACTION_CANCEL));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(final View v) {
        dismissIfRequired();
        // Ids other than the three button ids are ignored, though dismissIfRequired has already
        // run for them.
        switch (v.getId()) {
            case R.id.common_dialog_btn_positive:
                notifyButtonClicked(DialogInterface.BUTTON_POSITIVE);
                break;
            case R.id.common_dialog_btn_negative:
                notifyButtonClicked(DialogInterface.BUTTON_NEGATIVE);
                break;
            case R.id.common_dialog_btn_neutral:
                notifyButtonClicked(DialogInterface.BUTTON_NEUTRAL);
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        // A dialog torn down with its activity is no dismiss: after a rotation it is shown again,
        // and its receivers stay.
        if (getActivity() == null || getActivity().isChangingConfigurations()) {
            return;
        }
        // Receivers are unregistered only on this path, after the ACTION_DISMISS broadcast.
        broadcast(buildIntent(ACTION_DISMISS));
        for (BroadcastReceiver receiver : registeredReceivers) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onShow(DialogInterface dialog) {
        // Triggered through the listener set in onCreateDialog once the dialog window is shown.
        broadcast(buildIntent(ACTION_SHOW));
    }



    /**
     * Serializable settings of one dialog, carried in the fragment arguments. Subclasses add
     * fields and extend computeHash. Setters return this, cast to the caller's type, so calls can
     * be chained on subclasses.
     */
    public static class Args implements Serializable {

        /**
         * ID диалогового окка
         */
        private Integer id;

        /**
         * набор кнопок в диалоговом окне
         */
        private Set<DialogButton> buttons = Collections.emptySet();

        /**
         * заголовок
         */
        private String title;
        /**
         * ID текста заголовка
         */
        private int titleRes;
        /**
         * количество строк в тексте кнопок
         */
        private int lines = 1;

        /**
         * Both default to true: the back button cancels, and a button press or item choice closes
         * the dialog.
         */
        private boolean cancelable = true;
        private boolean autoDismiss = true;

        /**
         * Private, so only show assigns ids, each taken from requestCounter.
         */
        private <T extends Args> T setId(int id) {
            this.id = id;
            return (T) this;
        }

        protected final int hashOf(Object o) {
            // Null maps to 0, so unset fields add nothing to a hash.
            return o != null ? o.hashCode() : 0;
        }

        /**
         * @param cancelable флаг отмены диалогового окна
         */
        @SuppressWarnings("unchecked")
        public <T extends Args> T setCancelable(boolean cancelable) {
            this.cancelable = cancelable;

            return (T) this;
        }

        /**
         * Позволяет задать набор кнопок
         *
         * @param buttons
         */
        @SuppressWarnings("unchecked")
        public <T extends Args> T setButtons(DialogButton... buttons) {
            // Buttons collapse by id, because DialogButton equality uses only the id, e.g.
            // setButtons(OK, YES) keeps only OK, the first one added. Null gives no buttons, and
            // the set cannot be changed afterwards.
            this.buttons = buttons == null ? Collections.<DialogButton>emptySet() : Collections.unmodifiableSet(new HashSet<DialogButton> (Arrays.asList(buttons)));

            return (T) this;
        }

        /**
         * @param titleRes ID заголовка диалогового окна
         */
        public <T extends Args> T setTitleRes(int titleRes) {
            this.titleRes = titleRes;
            this.title = null;
            return (T) this;
        }

        /**
         * @param title заголовок диалогового окна
         */
        @SuppressWarnings("unchecked")
        public <T extends Args> T setTitle(String title) {
            this.title = title;
            this.titleRes = 0;
            return (T) this;
        }

        /**
         * @param autoDismiss окно закрывается после нажатия кнопки или выбора пункта
         */
        public <T extends Args> T setAutoDismiss(boolean autoDismiss) {
            this.autoDismiss = autoDismiss;
            return (T) this;
        }

        /**
         * @param lines количество строк в тексте кнопок
         */
        public <T extends Args> T setLines(int lines) {
            this.lines = lines;
            return (T) this;
        }

        protected int computeHash() {
            // The base hash covers only the title. Untyped dialogs with equal hashes get equal
            // tags.
            return hashOf(title);
        }

        /**
         * @return Bundle с аргументами, содержащими необходимые параметры при вызове диалогового окна
         */
        public Bundle toBundle() {
            if (id == null) {
                // show sets the id, so building the bundle before show fails.
                throw new IllegalStateException("You should set Args.id");
            }
            Bundle b = new Bundle();
            b.putSerializable(EXTRA_DIALOG_ARGS, this);
            return b;
        }
    }


    /**
     * One button of the bar. Its id is a DialogInterface button constant, and its label is either
     * a resource or a string, never both.
     */
    public static class DialogButton implements Serializable {
        public static final DialogButton YES = positive(R.string.yes);
        public static final DialogButton NO = negative(R.string.no);
        public static final DialogButton OK = positive(R.string.ok);
        public static final DialogButton CANCEL = negative(R.string.cancel);

        public final int id;
        public final String text;
        public final int textRes;

        private DialogButton(int id, int textRes) {
            this.id = id;
            this.text = null;
            this.textRes = textRes;
        }
        private DialogButton(int id, String text) {
            this.id = id;
            this.text = text;
            this.textRes = 0;
        }

        public static DialogButton positive(int textRes) {
            return new DialogButton(DialogInterface.BUTTON_POSITIVE, textRes);
        }
        public static DialogButton positive(String text) {
            return new DialogButton(DialogInterface.BUTTON_POSITIVE, text);
        }
        public static DialogButton negative(int textRes) {
                return new DialogButton(DialogInterface.BUTTON_NEGATIVE, textRes);
        }
        public static DialogButton negative(String text) {
            return new DialogButton(DialogInterface.BUTTON_NEGATIVE, text);
        }

        public static DialogButton neutral(int textRes) {
             return new DialogButton(DialogInterface.BUTTON_NEUTRAL, textRes);
        }
        public static DialogButton neutral(String text) {
             return new DialogButton(DialogInterface.BUTTON_NEUTRAL, text);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof DialogButton)) return false;

            DialogButton that = (DialogButton) o;

            // Only the id counts, so two positive buttons with different labels are equal, and a
            // set holds at most one button of each kind.
            if (id != that.id) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return id;
        }
    }

    /**
     * Implemented by a hosting activity to hear button presses directly, with the dialog type and
     * arguments, before the broadcast is sent.
     */
    public interface ButtonListener {
        void onButtonClick(DialogType type, int button, Bundle arguments);
    }
}
