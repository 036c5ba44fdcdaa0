/*
 * Extends the single-message dialog with a clickable list and a secondary message below it.
 * ListArgs stores the list items as HTML strings, and setupList decodes them into spans for the
 * adapter. A tap dismisses the dialog when autoDismiss is set, then broadcasts the item's index
 * and plain-text value through the base class's per-dialog action. Subclasses change how rows are
 * drawn by overriding createAdapter.
 */
package com.torvibex.container.dialogs;

import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.container.util.HtmlUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * диалоговое сообщение с конкретным текстом в сообщении (из {@link com.torvibex.container.dialogs.CommonDialogCharSequence.CharSequenceArgs}),
 * дополнительным сообщением {@link com.torvibex.container.dialogs.CommonDialogCharSequenceList.ListArgs#setMessage(java.lang.String)} и
 * списком {@link com.torvibex.container.dialogs.CommonDialogCharSequenceList.ListArgs#setItems(java.util.List)}
 */
public class CommonDialogCharSequenceList extends CommonDialogCharSequence implements OnItemClickListener {

    /**
     * Константа отображает значение при устновке аргумента {@link #ACTION_ITEM_CLICK}
     */
    public static final String EXTRA_ITEM_INDEX = CommonDialogFragment.class + ".item_index";
    /**
     * Константа отображает значение при устновке аргумента {@link #ACTION_ITEM_CLICK}
     */
    public static final String EXTRA_ITEM_VALUE = CommonDialogFragment.class + ".item_value";


    /**
     * Действие при выборе пункта списка
     */
    public static final String ACTION_ITEM_CLICK = CommonDialogFragment.class + ".onitem";


    /**
     * Удобный метод для показа диалогового окна конкретного типа
     * @param activity в котором происходит вызов диалогового окна
     * @param items массив сообщений, отображаемый в виде списка
     * @param dialogType тип диалоговго окна
     * @param receiver получатель сообщения
     * @return диалоговое окно
     */
    public static CommonDialogCharSequenceList showList(FragmentActivity activity, List<CharSequence> items, DialogType dialogType, BroadcastReceiver receiver) {
        // Shows a fresh instance under dialogType with only the items set. The cast holds because
        // show returns the instance it was called on.
        return (CommonDialogCharSequenceList) new CommonDialogCharSequenceList().show(activity, new ListArgs().setItems(items), dialogType, receiver);
    }

    protected ListArgs getArgs() {
        return (ListArgs) args;
    }

    /**
     * Each row is inflated from simple_list_item, with the spanned item placed in its
     * custom_text_1 view.
     */
    protected ArrayAdapter createAdapter(ArrayList<Spanned> items) {
        return new ArrayAdapter(getActivity(), R.layout.simple_list_item, R.id.custom_text_1, items);
    }

    protected void setupList(final ListView list) {
        // With null or empty items the list is hidden and gets no click listener, so onItemClick
        // can fire only for a non-empty list.
        if (getArgs().htmlItems != null && !getArgs().htmlItems.isEmpty()) {
            ArrayList<Spanned> items = new ArrayList<Spanned> ();
            for (String html : getArgs().htmlItems) {
                // Each stored HTML item is decoded and has its spans fixed, the same way as the
                // main message.
                SpannableStringBuilder ssb = (SpannableStringBuilder) Html.fromHtml(html);
                HtmlUtils.fixSpans(ssb);
                items.add(ssb);
            }
            list.setAdapter(createAdapter(items));
            list.setOnItemClickListener(this);
        } else {
            list.setVisibility(View.GONE);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected View createContentView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.common_dialog_string_list, container, false);
        ListView list = (ListView) content.findViewById(R.id.list);
        setupList(list);
        setupMessage((TextView) content.findViewById(R.id.common_dialog_message));
        // The secondary message follows the same bindText rules: text first, then messageRes,
        // otherwise the view is hidden.
        bindText((TextView) content.findViewById(R.id.common_dialog_message2), getArgs().message, getArgs().messageRes);

        return content;
    }



    /**
     * {@inheritDoc}
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // With autoDismiss set, the dialog is asked to close before receivers hear of the item.
        // With autoDismiss off it stays open.
        dismissIfRequired();
        // The intent carries this dialog's action and the listener type ACTION_ITEM_CLICK.
        // EXTRA_ITEM_VALUE holds the plain text of the tapped item, not its HTML.
        broadcast(buildIntent(ACTION_ITEM_CLICK).putExtra(EXTRA_ITEM_INDEX, position)
                .putExtra(EXTRA_ITEM_VALUE, getArgs().getItems().get(position)));
    }


    /**
     * Класс, используемый для заполнения аргументов {@link com.torvibex.container.dialogs.CommonDialogCharSequenceList}
     */
    public static class ListArgs extends CharSequenceArgs {
        private String message;
        private int messageRes;

        /**
         * Null when no items were set, which setupList treats as having no list.
         */
        protected List<String> htmlItems;

        /**
         * @param message дополнительное сообщение
         */
        public <T extends ListArgs> T setMessage(String message) {
            // Text and resource exclude each other, because each setMessage overload clears the
            // other field.
            this.message = message;
            this.messageRes = 0;
            return (T) this;
        }

        /**
         * @param messageRes ID дополнительного сообщения
         */
        public <T extends ListArgs> T setMessage(int messageRes) {
            this.messageRes = messageRes;
            this.message = null;
            return (T) this;
        }

        /**
         * Устанавливает набор элементов, которые отобразятся как список в диалоговом окне
         *
         * @param items элементы списка
         */
        public <T extends ListArgs> T setItems(List<CharSequence> items) {
            // Each item's spans are encoded as HTML so they can be serialized with the Args. A
            // null or empty list is stored as null.
            if (items != null && !items.isEmpty()) {
                List<String> result = new ArrayList<String> ();
                for (CharSequence s : items) {
                    result.add(Html.toHtml(new SpannableString(s)));
                }
                this.htmlItems = result;
            } else {
                htmlItems = null;
            }
            return (T) this;
        }

        @Override
        protected int computeHash() {
            // List.hashCode depends on every element in order, so dialogs that differ only in
            // their items get different hash tags.
            return super.computeHash() + 31 * hashOf(htmlItems);
        }

        public List<String> getItems() {
            ArrayList<String> items = new ArrayList<String> ();
            // Expects htmlItems to be set, which holds whenever the list received a click
            // listener.
            for (String item : htmlItems) {
                // Decoding drops the formatting, and trim removes whitespace the HTML round trip
                // leaves around the text, such as trailing line breaks.
                items.add(Html.fromHtml(item).toString().trim());
            }
            return items;
        }
    }
}
