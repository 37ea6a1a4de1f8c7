/*
 * Shows text-entry dialogs and records each one's outcome in a TextQuery that callers poll by id.
 * NewTextQuery stores a record holding the default text with state 1, posts the dialog building to
 * the UI thread and returns the id at once. Dialog listeners later write the entered text, set
 * state 2 and refresh the time stamp. GetQueryText, GetQueryTimeStamp and IsQueryActive read the
 * record through findQuery, reaching the manager via AppContext.mOwnerActivity.textQueryManager.
 * Input filters on the field strip characters as they are typed.
 */
package com.quanonia.application;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.quanonia.karisma.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;

public class TextQueryManager
{
    /**
     * Static, so it is shared by every instance, and each constructor call replaces it and drops
     * earlier queries. A manager must therefore be constructed before NewTextQuery or findQuery
     * runs. Entries are never removed from the list.
     */
    private static ArrayList<TextQuery> mTextQueries;
    /**
     * Pre-incremented before use, so the first id handed out is 2 and ids are not reused while the
     * process lives.
     */
    private static int sLastQueryId = 1;

    public TextQueryManager()
    {
        mTextQueries = new ArrayList<TextQuery>();
        mTextQueries.clear();
    }

    /**
     * While the dialog is open, or after a cancel, this returns the default text; after OK or Send
     * it returns the entered text. An unknown id gives findQuery's placeholder, whose text is
     * null.
     */
    public static String GetQueryText(int queryID)
    {
        TextQuery q = AppContext.mOwnerActivity.textQueryManager.findQuery(queryID);
        return q.text;
    }

    /**
     * The cast keeps only the low 32 bits of the epoch milliseconds, so the result can be negative
     * and is only useful for comparing with other values from this method. An unknown id gives 0.
     */
    public static int GetQueryTimeStamp(int queryID)
    {
        return (int)AppContext.mOwnerActivity.textQueryManager.findQuery(queryID).timeStamp;
    }

    /**
     * Returns 1 while waiting for the user, 2 once answered or cancelled, and 0 for an unknown id,
     * which is the placeholder's default.
     */
    public static int IsQueryActive(int queryID)
    {
        TextQuery q = AppContext.mOwnerActivity.textQueryManager.findQuery(queryID);
        return q.state;
    }

    /**
     * For type 4 the dialog has no button, no border and no dimming, and it reports through the
     * keyboard's action key. Any other type gets an OK button, with input type 1 for numbers, 2
     * for email, 3 for password and plain text otherwise. When maxLength is 0 or less, no filter
     * is set at all, not even the emoji filter. A non-empty filter string lists the only
     * characters allowed. defaultText and filter must not be null.
     */
    public static int NewTextQuery(final String title, final String message, final String defaultText, final int type, final int maxLength, final String filter)
    {
        final TextQueryManager textQueryManager = AppContext.mOwnerActivity.textQueryManager;

        // The copy built char by char equals defaultText.
        final StringBuilder input = new StringBuilder();
        for (int i = 0; i < defaultText.length(); i++)
            input.append(defaultText.charAt(i));

        final String text = input.toString();

        final TextQuery q = textQueryManager.new TextQuery();
        q.id = ++sLastQueryId;
        q.text = text; // we store here default value, when the user presses OK it will get changed
        // State 1 marks the query as waiting for the user; state 2 is set by the listeners.
        q.state = 1;
        q.timeStamp = Calendar.getInstance().getTimeInMillis();
        mTextQueries.add(q);

        final MainActivity activity = AppContext.mOwnerActivity;
        final CountDownLatch latch = new CountDownLatch(1);
        final int id = q.id;
        // Views must be built and shown on the UI thread, so this runs after the id has already
        // been returned. The record is looked up again by id inside, rather than the local q being
        // used.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                TextQuery q = textQueryManager.findQuery(id);
                final EditText editText = q.editText = new EditText(activity);
                editText.setInputType(InputType.TYPE_CLASS_TEXT);

                // An unchanged result from the native translation is taken to mean that no
                // translation exists, and the string resource is used instead.
                String okButton = AppContext.nativeTranslate("OK");
                if (okButton.compareTo("OK") == 0)
                    okButton = activity.getResources().getString(R.string.ok);

                AlertDialog dialog;

                if (type == 4)
                {
                    dialog =
                            new AlertDialog.Builder(activity).setTitle(title).setMessage(message)

                                    // calling onBackPressed or the equivalent, tapping outside of the
                                    // dialog
                                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                                    {
                                        @Override
                                        public void onCancel(DialogInterface dialog)
                                        {
                                            TextQuery q = textQueryManager.findQuery(id);
                                            // A cancel leaves the text at its default, so the
                                            // caller sees state 2 with the default text, the same
                                            // as confirming the text unchanged.
                                            q.state = 2;
                                            q.timeStamp = Calendar.getInstance().getTimeInMillis();
                                        }
                                    }).create();

                    Window window = dialog.getWindow();
                    if (window != null)
                    {
                        // Edits the window's layout attributes in place before show(); the margins
                        // are fractions of the screen size.
                        window.getAttributes().verticalMargin = 0.5f;
                        window.getAttributes().horizontalMargin = 0.0f;
                    }

                    // A transparent background with no dimming keeps the activity behind the
                    // dialog visible as it is.
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                    editText.setBackgroundColor(Color.WHITE);
                    editText.setTextColor(Color.BLACK);

                    editText.setImeActionLabel("Send", KeyEvent.KEYCODE_ENTER);
                    // Spacing in pixels is 32 left, 16 top, 32 right and 0 bottom; the OK-button
                    // branch uses 16 at the bottom.
                    dialog.setView(editText, 32, 16, 32, 0);
                    editText.setText(defaultText);
                    editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

                    // Delayed by 200 ms because dialog.show() only runs at the end of this block,
                    // so the field is not yet on screen when this is posted. The Handler is
                    // created on the UI thread, so the Runnable runs there too.
                    new Handler().postDelayed(new Runnable() // show the keyboard after a short delay
                    {
                        @Override
                        public void run()
                        {
                            InputMethodManager m = (InputMethodManager)AppContext.mOwnerActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (m != null)
                            {
                                m.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                            }
                            else
                            { // force it
                                // With no InputMethodManager, a synthetic press and release at (0,
                                // 0) inside the field is sent, as a tap would be.
                                editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                                editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));

                            }
                        }
                    }, 200L);

                    editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
                    {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                        {
                            // Only key-down events go on, so the key-up of the same Enter press
                            // returns false and is not handled twice. A null event, which comes
                            // from a soft-keyboard action, counts as a submit, just as
                            // IME_ACTION_DONE and Enter do.
                            if ((event != null && (event.getAction() != KeyEvent.ACTION_DOWN)))
                                return false;
                            else if (actionId == EditorInfo.IME_ACTION_DONE || event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                            {
                                InputMethodManager m = (InputMethodManager)AppContext.mOwnerActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (m != null)
                                    m.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                                TextQuery q = textQueryManager.findQuery(id);
                                // The dialog stays open after a submit. The field is cleared, and
                                // a later Send overwrites the text and time stamp of the same
                                // query.
                                q.text = editText.getText().toString();
                                q.state = 2;
                                q.timeStamp = Calendar.getInstance().getTimeInMillis();
                                editText.setText("");
                                return true;
                            }

                            return false;
                        }
                    });

                    // Filters run in array order, each on what the previous one kept. The length
                    // limit therefore counts only the characters left after the custom and emoji
                    // filters.
                    if (maxLength > 0)
                    {
                        InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(maxLength);
                        EmojiExcludeFilter emojiFilter = textQueryManager.new EmojiExcludeFilter();
                        if (!filter.isEmpty())
                        {
                            CustomFilter filterCustom = textQueryManager.new CustomFilter(filter);
                            editText.setFilters(new InputFilter[] { filterCustom, emojiFilter, lengthFilter });
                        }
                        else
                        {
                            editText.setFilters(new InputFilter[] { emojiFilter, lengthFilter });
                        }
                    }
                }
                else
                {
                    dialog =
                            new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                                    .setPositiveButton(okButton, new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                        TextQuery q = textQueryManager.findQuery(id);
                                        // Reads the field captured from the enclosing Runnable at
                                        // the moment OK is pressed.
                                        q.text = editText.getText().toString();
                                        q.state = 2;
                                        q.timeStamp = Calendar.getInstance().getTimeInMillis();
                                        latch.countDown();
                                        }
                                    })

                                    // calling onBackPressed or the equivalent, tapping outside of the
                                    // dialog
                                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                                    {
                                        @Override
                                        public void onCancel(DialogInterface dialog)
                                        {
                                            TextQuery q = textQueryManager.findQuery(id);
                                            q.state = 2;
                                            q.timeStamp = Calendar.getInstance().getTimeInMillis();
                                            latch.countDown();
                                        }
                                    }).create();

                    dialog.setView(editText, 32, 16, 32, 16);
                    editText.setText(defaultText);

                    if (maxLength > 0)
                    {
                        InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(maxLength);
                        EmojiExcludeFilter emojiFilter = textQueryManager.new EmojiExcludeFilter();
                        if (!filter.isEmpty())
                        {
                            CustomFilter filterCustom = textQueryManager.new CustomFilter(filter);
                            editText.setFilters(new InputFilter[] { filterCustom, emojiFilter, lengthFilter });
                        }
                        else
                        {
                            editText.setFilters(new InputFilter[] { emojiFilter, lengthFilter });
                        }
                    }

                    // Type 0 and any unlisted value keep the plain TYPE_CLASS_TEXT set when the
                    // field was created.
                    if (type == 3)
                    {
                        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                    else if (type == 1)
                    {
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    }
                    else if (type == 2)
                    {
                        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    }
                }

                // Both branches call setText before setFilters, so the default text is not trimmed
                // by the filters and this index stays inside the field's text.
                editText.setSelection(defaultText.length()); // set cursor to end of text

                dialog.show();
            }
        });

        return q.id;
    }

    /**
     * A linear search by id. An unknown id returns a new TextQuery that is not added to the list,
     * with id 0, null text, state 0 and time stamp 0, so anything written to it is lost.
     */
    final TextQuery findQuery(int id)
    {
        for (int i = 0; i < mTextQueries.size(); i++)
        {
            TextQuery q = mTextQueries.get(i);
            if (q.id == id)
                return q;
        }

        // here we should inform that the id was not found
        TextQuery q = new TextQuery();
        return q;
    }

    /**
     * Rejects the whole inserted chunk if any char in it is a surrogate or an OTHER_SYMBOL. For
     * example, pasting "hi" followed by an emoji stored as a surrogate pair returns "" and inserts
     * nothing, not even "hi".
     */
    class EmojiExcludeFilter implements InputFilter
    {
        private EmojiExcludeFilter()
        {
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                final int dstart, final int dend)
        {
            for (int index = start; index < end; index++)
            {
                final int type = Character.getType(source.charAt(index));

                if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL)
                {
                    return "";
                }
            }
            // A null return tells the framework to keep the inserted text unchanged.
            return null; // keep original
        }
    }

    /**
     * Removes only the characters that isAllowedChar rejects and keeps the rest. Subclasses judge
     * one UTF-16 char at a time.
     */
    abstract class CustomFilterBase implements InputFilter
    {
        protected abstract boolean isAllowedChar(char ch);

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
        {
            // A SpannableStringBuilder source is edited in place, and returning that same object
            // reports the change.
            if (source instanceof SpannableStringBuilder)
            {
                // clean up the characters in the string, allow only allowed characters
                SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder) source;
                boolean charsRemoved = false;
                // Deleting from the end toward start keeps the lower indices still to be checked
                // valid after each removal.
                for (int i = end - 1; i >= start; i--)
                {
                    char currentChar = source.charAt(i);
                    if (!isAllowedChar(currentChar))
                    {
                        // remove the character from the source itself
                        sourceAsSpannableBuilder.delete(i, i + 1);
                        charsRemoved = true;
                    }
                }

                if (charsRemoved)
                {
                    return source;
                }
                else
                {
                    return null;
                }
            }
            else
            {
                // Other sources are copied char by char. For example, with "0123456789" allowed,
                // typing "a1b2" returns "12".
                StringBuilder filteredStringBuilder = new StringBuilder();
                boolean charsRemoved = false;

                // allow only allowed characters
                for (int i = start; i < end; i++)
                {
                    char currentChar = source.charAt(i);
                    if (isAllowedChar(currentChar))
                    {
                        filteredStringBuilder.append(currentChar);
                    }
                    else
                    {
                        charsRemoved = true;
                    }
                }

                // Returns null when nothing was removed, so the original text and its spans are
                // kept.
                if (charsRemoved)
                {
                    return filteredStringBuilder.toString();
                }
                else
                {
                    return null;
                }
            }
        }
    }

    /**
     * A char is allowed only if it occurs in the given string; an empty string would reject
     * everything, but NewTextQuery only builds this filter from a non-empty string.
     */
    class CustomFilter extends CustomFilterBase
    {
        private String filterChars;

        private CustomFilter(String chars)
        {
            filterChars = chars;
        }

        @Override
        protected final boolean isAllowedChar(char ch)
        {
            String strC = new String(new char[] { ch });
            return filterChars.contains(strC);
        }
    }

    /**
     * Accepts only chars for which Character.isLetterOrDigit is true, so '@' and '.' are removed
     * as well.
     */
    public class EmailCharsFilter extends CustomFilterBase
    {
        protected EmailCharsFilter()
        {
        }

        @Override
        protected final boolean isAllowedChar(char c)
        {
            return Character.isLetterOrDigit(c);
        }
    }

    /**
     * state is 0 for the placeholder, 1 while the dialog waits and 2 after answer or cancel.
     * timeStamp is epoch milliseconds of creation or of the last change. editText is set later on
     * the UI thread.
     */
    class TextQuery
    {
        public int id = 0;
        public String text;
        EditText editText = null;
        int state = 0;
        long timeStamp = 0;
    }
}
