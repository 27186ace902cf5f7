package com.ralverex;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Input limits for the engine's text field.
 */
public class FriendsKeyboardHandler
{
    /**
     * The character filter comes first, so dropped characters do not count toward maxLength.
     */
    public static InputFilter[] GetTextFieldInputFilters(int maxLength, boolean onlyLettersAndDigits)
    {
        InputFilter lengthFilter = new InputFilter.LengthFilter(maxLength);
        if (!onlyLettersAndDigits)
            return new InputFilter[] { lengthFilter };

        return new InputFilter[] { new LettersAndDigitsFilter(), lengthFilter };
    }

    private static class LettersAndDigitsFilter implements InputFilter
    {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
        {
            // For example, "a-1 b" with start 0 and end 5 keeps "a1b". Only those 3 characters
            // reach the length filter.
            StringBuilder kept = new StringBuilder(end - start);
            for (int i = start; i < end; i++)
            {
                char c = source.charAt(i);
                // Once a character is dropped, any spans on the source are lost, because kept is a
                // plain StringBuilder.
                if (Character.isLetterOrDigit(c))
                    kept.append(c);
            }

            // null keeps the source as it is
            return kept.length() == end - start ? null : kept;
        }
    }
}
