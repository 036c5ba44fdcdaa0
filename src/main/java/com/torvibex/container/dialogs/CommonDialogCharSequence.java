/*
 * Dialog that shows a single message under the title and button bar that CommonDialogFragment
 * builds. CharSequenceArgs keeps the message as an HTML string so it can be serialized into the
 * fragment arguments. The message is turned back into spans when the view is built, with a string
 * resource as the fallback, and the view is hidden when neither is set. When an ActionHelper
 * handler is given and enabled, it is applied to the message view.
 */
package com.torvibex.container.dialogs;

import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.container.ActionHelper;
import com.torvibex.container.util.HtmlUtils;
import com.torvibex.container.util.ResourceUtils;

/**
 * Общий класс для отображения стандартных диалогов с заголовком и описанием,
 * теставые аргументы берутся из {@link com.torvibex.container.dialogs.CommonDialogCharSequence.CharSequenceArgs}
 */
public class CommonDialogCharSequence extends CommonDialogFragment {


    /**
     * The base class sets args from the shown Args, so this cast holds only when the dialog was
     * shown with CharSequenceArgs or a subclass.
     */
    private CharSequenceArgs getArgs() {
        return (CharSequenceArgs) args;
    }

    protected void setupMessage(TextView tv) {
        // Decodes the stored HTML into a mutable builder, so the formatter and fixSpans can edit
        // its spans in place before binding.
        SpannableStringBuilder spanned = getArgs().getSpannedText();
        DialogTextFormatter.format(getActivity(), spanned);
        HtmlUtils.fixSpans(spanned);
        bindText(tv, spanned, getArgs().getTextRes());
    }

    protected void bindText(TextView tv, CharSequence text, int textRes) {
        // Non-empty text wins over the resource. With neither, the view is hidden and the method
        // returns early, so no handler is applied.
        if (text != null && text.length() > 0) {
            tv.setText(text);
        } else if (textRes != 0) {
            tv.setText(textRes);
        } else {
            tv.setVisibility(View.GONE);
            return;
        }
        // The handler always comes from the args, whichever view is being bound, including the
        // second message of a list dialog.
        if (ActionHelper.isEnabled(getArgs().getHandler())) {
            ActionHelper.apply(getArgs().getHandler(), tv);
        }
        tv.setVisibility(View.VISIBLE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(ResourceUtils.getLayoutId("common_dialog_text"), container, false);
        TextView message = (TextView) content.findViewById(R.id.common_dialog_message);
        setupMessage(message);
        return content;
    }


    /**
     * Класс, используемый для заполнения аргументов {@link com.torvibex.container.dialogs.CommonDialogCharSequence}
     */
    public static class CharSequenceArgs extends Args {
        /**
         * A String keeps Args serializable, which a SpannableString is not. It starts empty, so
         * the resource set by setTextRes is shown until setText is called.
         */
        private String html = "";

        private ActionHelper.ActionHandler handler;
        /**
         * ID ресурса
         */
        private int textRes;

        public SpannableStringBuilder getSpannedText() {
            return (SpannableStringBuilder) Html.fromHtml(html);
        }


        public <T extends CharSequenceArgs> T setTextRes(int textRes) {
            this.textRes = textRes;
            return (T) this;
        }

        /**
         * @param handler устанавливается обработчик для обработки ссылок в тексте
         */
        @SuppressWarnings("unchecked")
        public <T extends CharSequenceArgs> T setHandler(ActionHelper.ActionHandler handler) {
            this.handler = handler;
            return (T) this;
        }

        /**
         * Устанавливает текст диалогового окна
         * @param s текст
         */
        public <T extends CharSequenceArgs> T setText(CharSequence s) {
            if (s == null) {
                s = "";
            }
            // Encodes the spans of s as HTML and clears textRes. Null is stored as empty text.
            html = Html.toHtml(new SpannableString(s));
            textRes = 0;
            return (T) this;
        }

        public int getTextRes() {
            return textRes;
        }

        public ActionHelper.ActionHandler getHandler() {
            return handler;
        }

        @Override
        protected int computeHash() {
            // Adds html and textRes to the title hash, e.g. no title, html hashing to h and
            // textRes 0 give 31*h. Untyped dialogs use this value as their tag.
            return super.computeHash() + 31 * hashOf(html)  + 31 * 31 * textRes;
        }
    }

}
