/*
 * Blocks inserted text when the field's resulting contents would not be an integer up to maxValue.
 */
package ui;

import android.text.InputFilter;
import android.text.Spanned;

public class MaxValueFilter implements InputFilter {
    public int maxValue;

    public MaxValueFilter(int maxValue) {
        this.maxValue = maxValue;
    }


    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // Splices the proposed text into the current contents; with maxValue 59, typing 9
            // after 5 gives 59 and is kept, while 6 after 6 gives 66 and is dropped.
            String sourceToEdit = new StringBuilder(dest).replace(dstart, dend,
                    source.subSequence(start, end).toString())
                    .toString();
            int input = Integer.parseInt(sourceToEdit);
            if (input <= maxValue) {
                return null;
            }
        } catch (NumberFormatException nfe) {
        }
        // An empty replacement discards only the inserted characters.
        return "";
    }


}
