/*
 * Stand-in for the option-picker library's selection callback (not the real library).
 * Gets the chosen index of each level (0 for a level that is not shown).
 */
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface OnOptionsSelectListener {
    void onOptionsSelect(int options1, int options2, int options3, View v);
}
