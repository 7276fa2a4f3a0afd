/*
 * Stand-in for material-dialogs 0.9 (com.afollestad:material-dialogs, not served): the members this
 * app calls, built on the platform's android.app.AlertDialog. Title, icon, content, positive and
 * negative buttons, a text input, a single-choice list and a check box prompt.
 */
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.Collection;

/**
 * The real MaterialDialog builds on Dialog with its own layout. This stub wraps the platform
 * AlertDialog, so the look and the view hierarchy differ from the library's.
 */
public class MaterialDialog extends AlertDialog implements DialogInterface.OnClickListener {

    final Builder builder;

    EditText input;

    ListView list;

    protected MaterialDialog(Builder builder) {
        super(builder.context);
        this.builder = builder;
        setTitle(builder.title);
        setIcon(builder.iconRes);
        setMessage(builder.content);
        // Like material-dialogs, an input dialog without a positive text gets OK to submit it.
        setButton(BUTTON_POSITIVE, builder.positiveText == null && builder.inputCallback != null
                ? getContext().getText(android.R.string.ok) : builder.positiveText, this);
        setButton(BUTTON_NEGATIVE, builder.negativeText, this);
        setCancelable(builder.cancelable);
        setCanceledOnTouchOutside(builder.canceledOnTouchOutside);

        LinearLayout extra = new LinearLayout(getContext());
        extra.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (20 * getContext().getResources().getDisplayMetrics().density);
        extra.setPadding(padding, 0, padding, 0);
        if (builder.items != null) {
            list = new ListView(getContext());
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            list.setAdapter(new ArrayAdapter<CharSequence>(getContext(),
                    android.R.layout.simple_list_item_single_choice, builder.items));
            list.setItemChecked(builder.selectedIndex, true);
            extra.addView(list);
        }
        if (builder.inputCallback != null) {
            input = new EditText(getContext());
            if (builder.inputType != -1) {
                input.setInputType(builder.inputType);
            }
            input.setHint(builder.inputHint);
            input.setText(builder.inputPrefill);
            extra.addView(input);
        }
        if (builder.checkBoxPrompt != null) {
            CheckBox checkBox = new CheckBox(getContext());
            checkBox.setText(builder.checkBoxPrompt);
            checkBox.setChecked(builder.checkBoxPromptInitiallyChecked);
            checkBox.setOnCheckedChangeListener(builder.checkBoxPromptListener);
            extra.addView(checkBox);
        }
        if (extra.getChildCount() > 0) {
            setView(extra);
        }
    }

    /**
     * The platform dismisses the dialog after either button.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_POSITIVE) {
            if (builder.onPositiveCallback != null) {
                builder.onPositiveCallback.onClick(this, DialogAction.POSITIVE);
            }
            if (builder.listCallbackSingleChoice != null) {
                int index = list.getCheckedItemPosition();
                View itemView = list.getChildAt(index - list.getFirstVisiblePosition());
                CharSequence text = index >= 0 ? builder.items[index] : null;
                builder.listCallbackSingleChoice.onSelection(this, itemView, index, text);
            }
            if (builder.inputCallback != null) {
                builder.inputCallback.onInput(this, input.getText());
            }
        } else if (which == BUTTON_NEGATIVE) {
            if (builder.onNegativeCallback != null) {
                builder.onNegativeCallback.onClick(this, DialogAction.NEGATIVE);
            }
        }
    }

    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    public interface InputCallback {
        void onInput(MaterialDialog dialog, CharSequence input);
    }

    public interface ListCallbackSingleChoice {
        boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text);
    }

    public static class Builder {

        final Context context;
        CharSequence title;
        CharSequence content;
        int iconRes;
        CharSequence positiveText;
        CharSequence negativeText;
        SingleButtonCallback onPositiveCallback;
        SingleButtonCallback onNegativeCallback;
        boolean cancelable = true;
        boolean canceledOnTouchOutside = true;
        int inputType = -1;
        CharSequence inputHint;
        CharSequence inputPrefill;
        InputCallback inputCallback;
        CharSequence[] items;
        int selectedIndex = -1;
        ListCallbackSingleChoice listCallbackSingleChoice;
        CharSequence checkBoxPrompt;
        boolean checkBoxPromptInitiallyChecked;
        CompoundButton.OnCheckedChangeListener checkBoxPromptListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(int titleRes) {
            this.title = context.getText(titleRes);
            return this;
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder content(int contentRes) {
            return content(context.getText(contentRes));
        }

        public Builder iconRes(int iconRes) {
            this.iconRes = iconRes;
            return this;
        }

        /**
         * The platform dialog already draws its title icon at a fixed size.
         */
        public Builder limitIconToDefaultSize() {
            return this;
        }

        public Builder positiveText(int positiveRes) {
            this.positiveText = context.getText(positiveRes);
            return this;
        }

        public Builder negativeText(int negativeRes) {
            this.negativeText = context.getText(negativeRes);
            return this;
        }

        public Builder onPositive(SingleButtonCallback callback) {
            this.onPositiveCallback = callback;
            return this;
        }

        public Builder onNegative(SingleButtonCallback callback) {
            this.onNegativeCallback = callback;
            return this;
        }

        /**
         * Like material-dialogs, this also sets canceledOnTouchOutside.
         */
        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            this.canceledOnTouchOutside = cancelable;
            return this;
        }

        public Builder canceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public Builder inputType(int type) {
            this.inputType = type;
            return this;
        }

        /**
         * The typed text goes to the callback when the positive button is pressed.
         */
        public Builder input(CharSequence hint, CharSequence prefill, InputCallback callback) {
            this.inputHint = hint;
            this.inputPrefill = prefill;
            this.inputCallback = callback;
            return this;
        }

        /**
         * Each element is shown by its toString().
         */
        public Builder items(Collection<?> collection) {
            this.items = new CharSequence[collection.size()];
            int i = 0;
            for (Object item : collection) {
                this.items[i++] = item.toString();
            }
            return this;
        }

        /**
         * The checked index goes to the callback when the positive button is pressed.
         */
        public Builder itemsCallbackSingleChoice(int selectedIndex, ListCallbackSingleChoice callback) {
            this.selectedIndex = selectedIndex;
            this.listCallbackSingleChoice = callback;
            return this;
        }

        public Builder checkBoxPromptRes(int prompt, boolean initiallyChecked,
                CompoundButton.OnCheckedChangeListener checkListener) {
            this.checkBoxPrompt = context.getText(prompt);
            this.checkBoxPromptInitiallyChecked = initiallyChecked;
            this.checkBoxPromptListener = checkListener;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }

        public MaterialDialog show() {
            MaterialDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
