/*
 * Works as a builder: with() creates it, and each setter stores one setting and returns this for
 * chaining. show() reads the settings and builds a fresh BottomSheetDialog each time it is called.
 * setMenu must come before show(), because show() inflates menuRes. The row listeners read
 * autoCancel and click when a row is tapped, so later changes to those two still affect an open
 * sheet.
 */
package com.alretix.gui.custom.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Bottom sheet that lists the visible items of a menu resource, one row per item. A tap hands the
 * item to the click listener and, with auto cancel, closes the sheet. Each row carries its menu
 * item's id as its view id.
 */
public class SheetMenu {

    private final Context context;
    private CharSequence title;
    private int menuRes;
    private boolean autoCancel = true;
    private MenuItem.OnMenuItemClickListener click;

    private SheetMenu(Context context) {
        this.context = context;
    }

    public static SheetMenu with(Context context) {
        return new SheetMenu(context);
    }

    public SheetMenu setTitle(int titleRes) {
        // The title string is resolved at once from the resource, using the builder's context.
        this.title = context.getString(titleRes);
        return this;
    }

    public SheetMenu setTitle(String title) {
        this.title = title;
        return this;
    }

    public SheetMenu setMenu(int menuRes) {
        this.menuRes = menuRes;
        return this;
    }

    public SheetMenu setAutoCancel(boolean autoCancel) {
        this.autoCancel = autoCancel;
        return this;
    }

    public SheetMenu setClick(MenuItem.OnMenuItemClickListener click) {
        this.click = click;
        return this;
    }

    public void show() {
        // A framework PopupMenu supplies an empty Menu to inflate into; it is never shown.
        Menu menu = new PopupMenu(context, new View(context)).getMenu();
        new MenuInflater(context).inflate(menuRes, menu);

        final BottomSheetDialog dialog = new BottomSheetDialog(context);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(0, dp(8), 0, dp(8));

        // A null or empty title adds no header row.
        if (title != null && title.length() > 0) {
            AppCompatTextView titleTv = new AppCompatTextView(context);
            titleTv.setText(title);
            titleTv.setTypeface(Typeface.DEFAULT_BOLD);
            titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            titleTv.setPadding(dp(16), dp(12), dp(16), dp(12));
            list.addView(titleTv);
        }

        TypedValue ripple = new TypedValue();
        // Resolves the theme's selectable background so that rows show touch feedback. If it
        // yields no resource id, the rows get no background.
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true);

        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            // Hidden items are skipped. Disabled items still get a row, which is drawn disabled
            // and does not respond to taps.
            if (!item.isVisible()) continue;

            AppCompatTextView row = new AppCompatTextView(context);
            // The row takes its menu item's id, so callers can find a row by the id from the menu
            // resource.
            row.setId(item.getItemId());
            row.setText(item.getTitle());
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinHeight(dp(48));
            row.setPadding(dp(16), 0, dp(16), 0);
            row.setCompoundDrawablePadding(dp(24));
            // The icon goes on the start side, which is the right side in right-to-left layouts. A
            // null icon leaves the row with no icon.
            row.setCompoundDrawablesRelativeWithIntrinsicBounds(item.getIcon(), null, null, null);
            row.setEnabled(item.isEnabled());
            if (ripple.resourceId != 0) row.setBackgroundResource(ripple.resourceId);
            row.setOnClickListener(v -> {
                // The sheet is dismissed before the listener runs, and the boolean that the
                // listener returns is ignored.
                if (autoCancel) dialog.dismiss();
                if (click != null) click.onMenuItemClick(item);
            });
            list.addView(row, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        // The ScrollView lets a menu longer than the sheet scroll.
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        dialog.setContentView(scroll);
        dialog.show();
    }

    private int dp(int value) {
        // Rounds to the nearest pixel, e.g. dp(12) at density 1.5 gives 18.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
