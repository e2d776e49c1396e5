/*
 * Wraps the support library's divider decoration behind a (Context, AttributeSet) constructor that
 * always picks VERTICAL and hands on only the context.
 */
package com.obbenor.reuben.vlogr;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Draws a line between the rows of a vertical list, using the theme's list divider as the support
 * library's DividerItemDecoration reads it. attrs is not read.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, AttributeSet attrs) {
        super(context, VERTICAL);
    }
}
