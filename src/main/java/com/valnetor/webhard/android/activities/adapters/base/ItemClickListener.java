package com.valnetor.webhard.android.activities.adapters.base;

import android.view.View;

/**
 * Wrapper for adapter item click
 */
public interface ItemClickListener {

    /**
     * view is the clicked child view, so receivers can switch on its id.
     */
    void onItemClick(View view, int position);
    void onItemLongClick(View view, int position);

}
