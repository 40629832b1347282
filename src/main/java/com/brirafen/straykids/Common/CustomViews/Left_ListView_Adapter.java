/*
 * Builds a fixed six-row menu from string resources, shown with the platform's one-line list item.
 * Only the first row varies, by whether a device is connected.
 */
package com.brirafen.straykids.Common.CustomViews;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.brirafen.straykids.R;

/** The left menu: connect or disconnect, battery, seat, firmware, Q&A, settings. */
public class Left_ListView_Adapter extends ArrayAdapter<String> {

    public Left_ListView_Adapter(Context context, boolean isConnected) {
        // Row positions follow this array order, from 0 for connect or disconnect to 5 for
        // settings.
        super(context, android.R.layout.simple_list_item_1, new String[]{
                context.getString(isConnected ? R.string.kSTRING_MENU_DISCONNECT : R.string.kSTRING_MENU_CONNECT),
                context.getString(R.string.kSTRING_MENU_BATTERY),
                context.getString(R.string.kSTRING_MENU_SEAT),
                context.getString(R.string.kSTRING_MENU_FIRMWARE),
                context.getString(R.string.kSTRING_MENU_QNA),
                context.getString(R.string.kSTRING_MENU_SETTINGS)});
    }
}
