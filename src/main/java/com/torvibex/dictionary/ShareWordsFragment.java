/*
 * Shows the shared source text as a row of tappable words, where each WordMatch with at least one
 * dictionary item gets a clickable range drawn as an underlined word or a rounded chip. At most
 * one range is drawn as selected at a time. setData stores the matches and text, and buildSpans
 * turns them into spans on the first onResume and again on each later setData. buildSpans then
 * selects the first clickable word, or calls showEmpty on the activity when there is none. Any
 * selection, by tap or automatic, restyles the old and new spans, re-sets the text and reports the
 * match through onWordSelected; selectItem lets the activity keep or clear the selection.
 */
package com.torvibex.dictionary;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.ReplacementSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.berlitz.eglish.phrasebooks.R;
import com.evrivo.branding.Branding;
import com.evrivo.core.WordItem;
import com.evrivo.morphology.analysis.WordMatch;

import java.util.LinkedList;

public class ShareWordsFragment extends Fragment
{
    /**
     * Shared sizing for both word styles: the reserved width is the text width plus padding on
     * each side plus one dp. Example: at density 2, unitPx is 2; with padding 20 px and a 50 px
     * word, getSize returns 2 + 40 + 50 = 92.
     */
    private static abstract class PaddedReplacementSpan extends ReplacementSpan
    {
        float padding;
        int color;
        /**
         * One dp in pixels, computed once at class load from the application's display metrics and
         * shared by every span.
         */
        static float unitPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                LaunchApplication.getInstance().getResources().getDisplayMetrics());

        PaddedReplacementSpan(float padding, int color) {
            this.padding = padding;
            this.color = color;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            float textWidth = paint.measureText(text.subSequence(start, end).toString());
            return (int) (unitPx + 2*padding + textWidth);
        }
    }

    private static class UnderlinedWordSpan extends PaddedReplacementSpan
    {
        private UnderlinedWordSpan(float padding, int color)
        {
            super(padding, color);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            paint.setColor(color);
            paint.setFlags(paint.getFlags() | Paint.UNDERLINE_TEXT_FLAG);
            canvas.drawText(text, start, end, x + padding, y, paint);
        }
    }

    private static class RoundedBackgroundSpan extends PaddedReplacementSpan
    {
        private int backgroundColor;
        private int shadowColor;
        private float radius;

        private RoundedBackgroundSpan(float padding, int textColor, int backgroundColor, int shadowColor,
                                         float radius) {
            super(padding, textColor);
            this.backgroundColor = backgroundColor;
            this.shadowColor = shadowColor;
            this.radius = radius;
        }

        /**
         * The chip runs from one dp right of x to x + 2*padding + textWidth, and from the line top
         * to 4 dp above the bottom. Its shadow has a 2 dp blur and sits 1 dp lower. The shadow is
         * cleared before the text is drawn so the text itself has none. The text starts after the
         * left padding and one dp below the baseline.
         */
        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
                         int top, int y, int bottom, Paint paint) {
            float textWidth = paint.measureText(text.subSequence(start, end).toString());

            // The rectangle is filled with backgroundColor and the text drawn in color, which is the
            // second constructor argument.
            paint.setColor(backgroundColor);
            paint.setShadowLayer(2 * unitPx, 0, unitPx, shadowColor);
            canvas.drawRoundRect(new RectF(x + unitPx, top, x + 2 * padding + textWidth, bottom - 4 * unitPx),
                    radius, radius, paint);
            paint.clearShadowLayer();

            paint.setColor(color);
            canvas.drawText(text, start, end, x + padding, y + 1 * unitPx, paint);
        }
    }

    /**
     * Appended to every source text by setData; buildSpans shrinks its last character, the space,
     * to 1% size.
     */
    private static String lineSeparator = "\n ";

    /**
     * Clickable range for one WordMatch that owns a separate ReplacementSpan over the same range
     * and swaps it between unselected and selected looks. item is the chosen WordItem: it is reset
     * to the first item on selection and replaced by selectItem.
     */
    class WordClickSpan extends ClickableSpan
    {
        private int start, end;
        private ReplacementSpan span;
        WordMatch morph;
        WordItem item;

        private WordClickSpan(WordMatch morph, int start, int end)
        {
            this.morph = morph;
            this.start = start;
            this.end = end;

            // The constructor already writes into spannable, so buildSpans must create the new
            // spannable before any span is built.
            applyStyle(false);
        }

        /**
         * The old visual span is removed first so that only one style span ever covers the range.
         * An unselected word under underline branding gets an underline with 4 dp padding. Any
         * other case gets a chip with 4 dp padding under underline branding and 10 dp otherwise,
         * with colors chosen by the selected flag. getFirst() is safe because buildSpans makes
         * spans only for matches with items.
         */
        private void applyStyle(boolean selected)
        {
            if (selected) {
                item = morph.items.getFirst();
            }

            if (span != null)
                spannable.removeSpan(span);

            float bgPadding = Branding.getInstance().useUnderlinedWords() ?
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                    getResources().getDisplayMetrics()) :
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                    getResources().getDisplayMetrics());

            span = (!selected && Branding.getInstance().useUnderlinedWords()) ?
                new UnderlinedWordSpan(
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                        getResources().getDisplayMetrics()),
                        Color.parseColor("#002c70")) :
                new RoundedBackgroundSpan(
                        bgPadding,
                        Color.parseColor(selected ? "#ffffff" : "#393939"),
                        Color.parseColor(selected ? "#002c70" : "#eaeaea"),
                        Color.parseColor("#666666"),
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                        getResources().getDisplayMetrics()));

            spannable.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        @Override
        public void onClick(View widget) {
            // Tapping the word that is already selected does nothing, so the activity is not
            // notified again.
            if (WordClickSpan.this != selectedSpan) {
                select(WordClickSpan.this, true);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
        }
    }

    private android.widget.ScrollView scrollView;
    private TextView textView;
    private SpannableStringBuilder spannable;
    private String sourceText;

    private LinkedList<WordMatch> morphItems;
    private LinkedList<WordClickSpan> spans;

    private ShareActivity activity;
    WordClickSpan selectedSpan;

    private boolean loaded;

    /**
     * Restyles the previous word first, then the new one, and re-sets the text so the swapped
     * spans are redrawn. byUser tells the activity whether a tap caused the change or buildSpans'
     * automatic pick of the first word did.
     */
    private void select(WordClickSpan clickedSpan, boolean byUser)
    {
        if (selectedSpan != null)
            selectedSpan.applyStyle(false);

        selectedSpan = clickedSpan;
        selectedSpan.applyStyle(true);
        textView.setText(spannable);
        activity.onWordSelected(selectedSpan.morph, byUser);
    }

    private void setupView()
    {
        // Without this movement method the TextView would not pass taps to WordClickSpan.onClick.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        buildSpans();
    }

    private void buildSpans()
    {
        // Rebuilds from scratch: the old selection and span list are dropped along with the old
        // spannable.
        selectedSpan = null;
        spannable = new SpannableStringBuilder(sourceText);
        spans = new LinkedList<>();

        WordClickSpan firstSpan = null;

        int offset = 0;
        // Each word is searched from the end of the previous match, so repeated words map to
        // successive occurrences. Example: in "to be or not to be", the offset after "not" is 12,
        // so the second "to" is found at 13, not 0.
        for (WordMatch morph : morphItems) {
            int index = this.sourceText.indexOf(morph.word, offset);
            WordClickSpan span = null;
            // Matches with no items stay plain text but still advance the offset.
            if (!morph.items.isEmpty()) {
                span = new WordClickSpan(morph, index, index + morph.word.length());
                this.spannable.setSpan(span, index, index + morph.word.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spans.add(span);
            }

            offset = index + morph.word.length();

            if (firstSpan == null && span != null) {
                firstSpan = span;
            }
        }

        spannable.setSpan(new RelativeSizeSpan(0.01f), sourceText.length() - 1,
                sourceText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The view is scrolled back to the top for the new text.
        scrollView.scrollTo(0, 0);
        // With no clickable word, the plain text is shown and the activity is told it is empty.
        // Otherwise the first clickable word is selected with byUser false, which also sets the
        // text.
        if (firstSpan == null) {
            this.textView.setText(spannable);
            activity.showEmpty();
        }
        else {
            select(firstSpan, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.share_words, null);
        scrollView = (android.widget.ScrollView) root.findViewById(R.id.scroll);

        // Software rendering is used because Android versions before API 28 ignore shadow layers
        // on non-text drawing when hardware acceleration is on. RoundedBackgroundSpan relies on
        // such a shadow around its rectangles.
        scrollView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        this.textView = (TextView) root.findViewById(android.support.v7.appcompat.R.id.text);
        return root;
    }

    public LinkedList<WordMatch> getMorphItems()
    {
        return morphItems;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (ShareActivity) activity;
    }

    /**
     * When the given item has the same list id and index as one of the selected word's items, that
     * item becomes the word's choice and the selection stays. Otherwise the word reverts to
     * unselected and nothing is selected. A null item, or no current selection, changes nothing.
     */
    void selectItem(WordItem item)
    {
        if (selectedSpan == null || item == null)
            return;

        for (WordItem v : selectedSpan.morph.items) {
            if (item.getListId() == v.getListId() && item.getIndex() == v.getIndex()) {
                selectedSpan.item = v;
                return;
            }
        }

        selectedSpan.applyStyle(false);
        selectedSpan = null;
        this.textView.setText(spannable);
    }

    void setData(LinkedList<WordMatch> morphItems, String text)
    {
        this.morphItems = morphItems;
        // Every stored text ends with lineSeparator, so buildSpans' last-character span always
        // falls on the appended space.
        this.sourceText = text + lineSeparator;
        // Before onResume() first runs, the data is only stored. onResume() builds the spans on that first call.
        if (loaded)
            buildSpans();
    }

    void setInteractive(boolean on)
    {
        // Relies on onCreateView having already assigned textView.
        textView.setEnabled(on);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Setup happens only once, so later resumes do not rebuild or reselect. setData must have
        // been called before the first onResume, because buildSpans reads morphItems and
        // sourceText.
        if (!loaded) {
            setupView();
            loaded = true;
        }
    }
}
