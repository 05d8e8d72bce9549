/*
 * Feeds a sidebar list with two kinds of entries, chosen by each item's type string: "header"
 * items show a title, and "row" items show a styled button with an optional icon, a selection
 * highlight and an unread-count badge. The selected name, the list of toggled names and the two
 * unread counts are adapter state that getView reads on every bind. Each method that changes that
 * state calls notifyDataSetChanged so visible rows are redrawn. The counts are read from the
 * application object when the adapter is built and again in forceUpdateNotificationsCounter.
 * Recycled views carry a holder in their tag, and a recycled view whose holder belongs to the
 * other kind is inflated anew.
 */
package com.dralara.arpera.sidebar;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dralara.arpera.ArperaApplication;
import com.dralara.arpera.R;

import java.util.ArrayList;
import java.util.List;

/**
 * <p/>
 * Class SidebarAdapter
 * <p/>
 * Adapter Generico para el SideBar del APP.
 */
public class SidebarAdapter extends ArrayAdapter<SidebarItem> {

    Context mContext;
    LayoutInflater mInflater;
    /**
     * Layout ids: the first is for header items and the second for row items; the header id is
     * also the one handed to the base ArrayAdapter.
     */
    int mLayoutResourceId, mLayoutResourceIdRow;

    /**
     * Same list the base adapter was given, so hasItem sees items added through add.
     */
    List<SidebarItem> mSidebarItems;

    public Typeface typeFaceGothamNarrowBook,
            typeFaceGothamNarrowLight,
            typeFaceGothamNarrowMedium;

    /**
     * Unread counts shown as badges on the notifications and messages rows; getView displays any
     * value of 99 or more as "99".
     */
    int unreadNotifications;
    int unreadMessages;
    SharedPreferences prefs;
    /**
     * Only stored and returned by isScrolling and setScrolling; getView does not read it.
     */
    boolean scrolling;
    /**
     * Name of the highlighted row, compared with item names ignoring case; the value "right" makes
     * getView take a row's selected state from itemToggled instead.
     */
    private String selectedName;
    /**
     * Holds each name at most once, because toggleItemSelected removes a name that is already
     * present instead of adding it again.
     */
    private List<String> itemToggled;

    public SidebarAdapter(Context context, int layoutResourceHeader, int layoutResourceRow, List<SidebarItem> items, String name) {

        super(context, layoutResourceHeader, items);

        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mLayoutResourceId = layoutResourceHeader;
        mLayoutResourceIdRow = layoutResourceRow;
        mSidebarItems = items;
        prefs = context.getSharedPreferences("zappeo", Context.MODE_PRIVATE);
        scrolling = false;
        selectedName = "nada";
        itemToggled = new ArrayList<String>();

        // Typefaces must exist before the first getView call, because newly inflated rows apply
        // them.
        loadTypefaces();
        loadNotificationCounter();
        loadMessageNotificationCounter();
    }

    /**
     * Raises the local count without asking the application, so the badge updates at once;
     * forceUpdateNotificationsCounter later replaces it with the application's value.
     */
    public void incNotificationCounter() {
        unreadNotifications = unreadNotifications + 1;
        notifyDataSetChanged();
    }

    public void forceUpdateNotificationsCounter() {
        loadNotificationCounter();
        loadMessageNotificationCounter();
        notifyDataSetChanged();
    }

    public void loadNotificationCounter() {
        unreadNotifications = 0;

        // The cast requires the context's application object to be an ArperaApplication; any other
        // application class makes it throw ClassCastException.
        unreadNotifications = ((ArperaApplication) mContext.getApplicationContext()).getUnreadNotificationsFromTimestamp();
    }

    public void loadMessageNotificationCounter() {
        unreadMessages = 0;
        unreadMessages = ((ArperaApplication) mContext.getApplicationContext()).getUnreadMessagesFromTimestamp();
    }

    public void loadTypefaces() {
        typeFaceGothamNarrowBook = Typeface.createFromAsset(mContext.getAssets(), "fonts/GothamNarrow-Book.ttf");
        typeFaceGothamNarrowLight = Typeface.createFromAsset(mContext.getAssets(), "fonts/GothamNarrow-Light.ttf");
        typeFaceGothamNarrowMedium = Typeface.createFromAsset(mContext.getAssets(), "fonts/GothamNarrow-Medium.ttf");
    }

    /**
     * Rejects an item whose name equals an existing name ignoring case; for example, adding
     * "Inbox" while "inbox" is listed does nothing.
     */
    @Override
    public void add(SidebarItem item) {

        if (!hasItem(item)) super.add(item);
    }

    public void setItemSelected(String name) {
        selectedName = name;
        notifyDataSetChanged();
    }

    public String getItemSelected() {
        return selectedName;
    }

    /**
     * Adds the name if absent and removes it if present, so two calls with the same name leave the
     * list as it was.
     */
    public void toggleItemSelected(String name) {
        if (itemToggled.contains(name)) itemToggled.remove(name);
        else itemToggled.add(name);
        notifyDataSetChanged();
    }

    public void clearSelections() {
        selectedName = "nothing";
        notifyDataSetChanged();
    }

    /**
     * Returns a new list, so callers can change it without touching itemToggled.
     */
    public List<String> getSelectedCategories() {
        List<String> mList = new ArrayList<String>();

        for (String item : itemToggled) mList.add(item);

        return mList;
    }

    /**
     * Linear search over all items comparing names ignoring case; the argument and every stored
     * item must have a non-null name.
     */
    public boolean hasItem(SidebarItem item) {
        for (SidebarItem mItem : mSidebarItems)
            if (mItem.getName().equalsIgnoreCase(item.getName()))
                return true;

        return false;
    }

    /**
     * Binds one item: reuses or inflates a view of the matching kind, then fills it from the item
     * and from the selection and counter state. Only the types "header" and "row" are handled.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        boolean wrongHolderType = false;

        SidebarRowHolder currentHolderRow = null;
        SidebarHeaderHolder currentHolderHeader = null;

        SidebarItem item = getItem(position);
        String type = item.getType();
        // A recycled view holding the other kind of holder has to be inflated again
        if (row != null) {
            // The holder's kind is recognised by its simple class name; any exception here is
            // logged and the view counts as reusable.
            try {
                Object tag = row.getTag();

                if (type.equalsIgnoreCase("header")) {
                    if (tag.getClass().getSimpleName().equalsIgnoreCase("SidebarRowHolder")) {
                        wrongHolderType = true;
                    }
                } else if (type.equalsIgnoreCase("row")) {
                    if (tag.getClass().getSimpleName().equalsIgnoreCase("SidebarHeaderHolder")) {
                        wrongHolderType = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("Zappeo", "ERROR SIDEBAR ADAPTER");
            }
        }

        if (row == null || wrongHolderType) {
            if (type.equalsIgnoreCase("header")) {
                // Inflating with the parent but attachToRoot false gives the view the list's
                // layout params without adding it to the list.
                row = mInflater.inflate(mLayoutResourceId, parent, false);
                currentHolderHeader = new SidebarHeaderHolder();
                currentHolderHeader.position = position;
                currentHolderHeader.mText = ((TextView) row.findViewById(R.id.sidebar_section_title));

                row.setTag(currentHolderHeader);
            } else if (type.equalsIgnoreCase("row")) {
                row = mInflater.inflate(mLayoutResourceIdRow, parent, false);
                currentHolderRow = new SidebarRowHolder();
                currentHolderRow.position = position;
                currentHolderRow.mText = ((Button) row.findViewById(R.id.sidebar_section_row));
                // Typefaces are applied only at inflation; a recycled row keeps the ones it
                // already has.
                currentHolderRow.mText.setTypeface(typeFaceGothamNarrowMedium);
                currentHolderRow.mNotificationCounter = ((TextView) row.findViewById(R.id.sidebar_notifications_counter));
                currentHolderRow.mNotificationCounter.setTypeface(typeFaceGothamNarrowBook);
                currentHolderRow.mNotificationLayout = ((RelativeLayout) row.findViewById(R.id.sidebar_notifications_layout));
                currentHolderRow.mBackground = ((ImageView) row.findViewById(R.id.sidebar_section_background));

                row.setTag(currentHolderRow);
            }

        } else {
            // The recycled view already holds a holder of the right kind, so only the data binding
            // below runs.
            if (type.equalsIgnoreCase("header"))
                currentHolderHeader = (SidebarHeaderHolder) row.getTag();
            else if (type.equalsIgnoreCase("row"))
                currentHolderRow = (SidebarRowHolder) row.getTag();
        }

        if (type.equalsIgnoreCase("header")) {
            currentHolderHeader.mText.setText(item.getName());
        } else if (type.equalsIgnoreCase("row")) {
            currentHolderRow.mText.setText(item.getName());

            // A selected row gets white text and its item's background colour; every other row
            // gets the unselected text colour and background drawable.
            int colorFont = R.color.newsidebar_unselectedtext;
            if (selectedName.equalsIgnoreCase(item.getName()))
                colorFont = R.color.white;
            else colorFont = R.color.newsidebar_unselectedtext;

            if (selectedName.equalsIgnoreCase(item.getName()))
                currentHolderRow.mBackground.setBackgroundColor(mContext.getResources().getColor(item.getBackgroundColor()));
            else
                currentHolderRow.mBackground.setBackgroundResource(R.drawable.newsidemenu_bg_unselected);

            currentHolderRow.mText.setTextColor(mContext.getResources().getColor(colorFont));
            // Tags the button with the item name, so code that holds the button can recover which
            // entry it shows.
            currentHolderRow.mText.setTag(item.getName());

            // In "right" mode several rows can show as selected at once, one for each name in
            // itemToggled.
            if (selectedName.equalsIgnoreCase("right")) {

                if (itemToggled.contains(item.getName())) {
                    currentHolderRow.mText.setSelected(true);
                    if (currentHolderRow.mCheckBox != null)
                        currentHolderRow.mCheckBox.setVisibility(View.VISIBLE);
                } else {
                    currentHolderRow.mText.setSelected(false);
                    if (currentHolderRow.mCheckBox != null)
                        currentHolderRow.mCheckBox.setVisibility(View.INVISIBLE);
                }
            } else if (selectedName.equalsIgnoreCase(item.getName())) currentHolderRow.mText.setSelected(true);
            else currentHolderRow.mText.setSelected(false);

            // An icon is set only when both ids are non-zero; the selected icon is used for the
            // selected row.
            if (item.getResourceIcon() != 0 && item.getSelectedResourceIcon() != 0) {
                Drawable icon;

                if (selectedName.equalsIgnoreCase(item.getName()))
                    icon = mContext.getResources().getDrawable(item.getSelectedResourceIcon());
                else
                    icon = mContext.getResources().getDrawable(item.getResourceIcon());

                currentHolderRow.mText.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            }

            // The badge appears only on the row whose name matches the notifications or messages
            // string and whose count is above zero. For example, 7 shows "7" and 150 shows "99".
            // Every other row hides the badge with GONE, so it takes no space.
            if (item.getName().equalsIgnoreCase(mContext.getString(R.string.sidebar_row_notifications)) && unreadNotifications > 0) {
                currentHolderRow.mNotificationLayout.setVisibility(View.VISIBLE);
                String newNum = "";
                if (unreadNotifications < 99)
                    newNum = String.valueOf(unreadNotifications);
                else
                    newNum = "99";

                currentHolderRow.mNotificationCounter.setText(newNum);
            } else if (item.getName().equalsIgnoreCase(mContext.getString(R.string.sidebar_row_messages)) && unreadMessages > 0) {
                currentHolderRow.mNotificationLayout.setVisibility(View.VISIBLE);
                String newNum = "";
                if (unreadMessages < 99)
                    newNum = String.valueOf(unreadMessages);
                else
                    newNum = "99";

                currentHolderRow.mNotificationCounter.setText(newNum);
            } else
                currentHolderRow.mNotificationLayout.setVisibility(View.GONE);
        }

        return row;
    }

    public boolean isScrolling() {
        return scrolling;
    }

    public void setScrolling(boolean b) {
        scrolling = b;
    }

    /**
     * Views of a "row" item, kept in the row view's tag so that recycling skips the findViewById
     * lookups.
     */
    static class SidebarRowHolder {
        int position;
        Button mText;
        ImageView mCheckBox;
        ImageView mBackground;
        RelativeLayout mNotificationLayout;
        TextView mNotificationCounter;
    }

    /**
     * Views of a "header" item, kept in the header view's tag.
     */
    static class SidebarHeaderHolder {
        int position;
        TextView mText;
    }

    static class SingleFeedHolder {
        int position;
        TextView mLabel;
        ToggleButton mLike;
        ToggleButton mFavorite;
    }
}
