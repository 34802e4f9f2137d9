package com.zennodor.hil.util;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatMultiAutoCompleteTextView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A text field for a list of tags, e.g. the products a retailer deals in. The text holds the tags
 * one after another, each closed by ", ". A word becomes a tag once a separator follows it: when
 * a suggestion of the adapter is picked, when the user types a comma (or a space, unless tags may
 * hold spaces), or when editing finishes (the keyboard's action key, or the field losing focus).
 * The same tag is kept once, compared without case. The listener hears every change of the tag
 * list, whether typed or set with setTags, and the end of editing.
 */
public class TagsEditText extends AppCompatMultiAutoCompleteTextView {

    private static final String SEPARATOR = ", ";

    /**
     * Told of every change of the tag list, and when the user finishes editing.
     */
    public interface TagsEditListener {
        void onTagsChanged(Collection<String> tags);

        void onEditingFinished();
    }

    private TagsEditListener mTagsListener;
    private boolean mTagsWithSpacesEnabled;
    private List<String> mTags = new ArrayList<>();

    public TagsEditText(Context context) {
        super(context);
        init();
    }

    public TagsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TagsEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setTokenizer(new TagsTokenizer());
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateTags();
            }
        });
    }

    public void setTagsListener(TagsEditListener listener) {
        mTagsListener = listener;
    }

    /**
     * With true, a space no longer separates tags, so a tag may be several words ("Pvc Pipes").
     */
    public void setTagsWithSpacesEnabled(boolean enabled) {
        mTagsWithSpacesEnabled = enabled;
        updateTags();
    }

    /**
     * Adds each given tag that the field does not hold yet, keeping the tags it has. A word still
     * being typed stays at the end.
     */
    public void setTags(String... tags) {
        List<String> all = new ArrayList<>(mTags);
        for (String tag : tags) {
            if (tag != null && !tag.trim().isEmpty() && !containsIgnoreCase(all, tag.trim())) {
                all.add(tag.trim());
            }
        }
        StringBuilder text = new StringBuilder();
        for (String tag : all) {
            text.append(tag).append(SEPARATOR);
        }
        text.append(pendingWord(getText()));
        // Setting the text runs updateTags through the watcher; no suggestions pop up for it.
        setText(text, false);
        setSelection(length());
    }

    /**
     * The keyboard's action key ends editing: the word being typed becomes a tag.
     */
    @Override
    public void onEditorAction(int actionCode) {
        finishEditing();
        super.onEditorAction(actionCode);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (!focused) {
            finishEditing();
        }
    }

    private void finishEditing() {
        Editable text = getText();
        if (text != null && !pendingWord(text).trim().isEmpty()) {
            text.append(SEPARATOR);
        }
        if (mTagsListener != null) {
            mTagsListener.onEditingFinished();
        }
    }

    /**
     * Reads the tags from the text and tells the listener when they differ from the last ones.
     */
    private void updateTags() {
        List<String> tags = new ArrayList<>();
        CharSequence text = getText();
        if (text != null) {
            StringBuilder word = new StringBuilder();
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (isSeparator(c)) {
                    String tag = word.toString().trim();
                    if (!tag.isEmpty() && !containsIgnoreCase(tags, tag)) {
                        tags.add(tag);
                    }
                    word.setLength(0);
                } else {
                    word.append(c);
                }
            }
        }
        if (!tags.equals(mTags)) {
            mTags = tags;
            if (mTagsListener != null) {
                mTagsListener.onTagsChanged(Collections.unmodifiableList(new ArrayList<>(tags)));
            }
        }
    }

    /**
     * The text after the last separator, without leading spaces: the word not yet closed as a
     * tag.
     */
    private String pendingWord(CharSequence text) {
        if (text == null) {
            return "";
        }
        int i = text.length();
        while (i > 0 && !isSeparator(text.charAt(i - 1))) {
            i--;
        }
        while (i < text.length() && text.charAt(i) == ' ') {
            i++;
        }
        return text.subSequence(i, text.length()).toString();
    }

    private boolean isSeparator(char c) {
        return c == ',' || c == '\n' || (!mTagsWithSpacesEnabled && c == ' ');
    }

    private static boolean containsIgnoreCase(List<String> list, String value) {
        for (String item : list) {
            if (item.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits the text at the tag separators, so suggestions are looked up for the word being
     * typed, and closes a picked suggestion with ", ".
     */
    private class TagsTokenizer implements MultiAutoCompleteTextView.Tokenizer {

        @Override
        public int findTokenStart(CharSequence text, int cursor) {
            int i = cursor;
            while (i > 0 && !isSeparator(text.charAt(i - 1))) {
                i--;
            }
            while (i < cursor && text.charAt(i) == ' ') {
                i++;
            }
            return i;
        }

        @Override
        public int findTokenEnd(CharSequence text, int cursor) {
            int i = cursor;
            while (i < text.length() && !isSeparator(text.charAt(i))) {
                i++;
            }
            return i;
        }

        @Override
        public CharSequence terminateToken(CharSequence text) {
            int end = text.length();
            while (end > 0 && text.charAt(end - 1) == ' ') {
                end--;
            }
            return text.subSequence(0, end) + SEPARATOR;
        }
    }
}
