/*
 * Shows notification cards in a RecyclerView and handles what the user does on each card:
 * expanding one card at a time, bookmarking, marking read, opening or copying the link, setting or
 * cancelling reminders, and deleting. Most actions write through NotificationDao and then rebind
 * the affected rows with notify calls. The displayed list and the expanded notification are
 * static, so other code shares them, and the constructor registers the adapter in MainActivity.
 * Multi-selection is kept by position for the bulk methods, and deletion runs either at once or
 * after a two second delay that an undo button can cancel. `context` is only set when the first
 * view holder is created, so methods that use it need that to have happened.
 */
package in.channeli.notifi.adapters;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import eu.davidea.flipview.FlipView;

import in.channeli.notifi.AppUtils;
import in.channeli.notifi.R;
import in.channeli.notifi.activities.MainActivity;
import in.channeli.notifi.fragments.CancelReminderDialog;
import in.channeli.notifi.fragments.MainFragment;
import in.channeli.notifi.fragments.ReminderAlarms;
import in.channeli.notifi.models.KeyValue;
import in.channeli.notifi.models.Notification;
import in.channeli.notifi.utilities.NoticeFilter;
import in.channeli.notifi.utilities.NotificationDao;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Adapter class for Notifications
 * @see NotificationAdapter.NotificationViewHolder : ViewHolder of notification
 */
public class NotificationAdapter
        extends RecyclerView.Adapter
        implements Filterable, CancelReminderDialog.DiscardListener, ReminderAlarms.ReminderCallback {

    /**
     * Selected rows keyed by adapter position, and every stored value is true because unselecting
     * deletes the key, so size() is the selected count. Keys are not shifted when rows are
     * removed.
     */
    private SparseBooleanArray selectedItems;
    private NotificationViewHolder.ClickListener listener;
    /**
     * The list the adapter displays. The constructor and setNotifications point it and
     * allNotifications at the same list object, so removing an item through one also removes it
     * from the other.
     */
    public static List<Notification> notifications = new ArrayList<>();
    /**
     * The one expanded card. bindNotification compares it by reference, and setting it to null
     * collapses every card.
     */
    public static Notification selectedNotification = null;
    /**
     * Built lazily by getFilter and rebuilt by setNotifications over allNotifications.
     */
    NoticeFilter filter;
    /**
     * Only stored and returned here.
     */
    boolean selectionMode;
    /**
     * Set in onAttachedToRecyclerView and null before that. It is used for smooth scrolling and is
     * passed to NoticeFilter.
     */
    RecyclerView recyclerView;
    /**
     * Captured from the parent in createNotificationViewHolder. DAO calls, fonts, colours and
     * dialogs all depend on it.
     */
    Context context;

    List<Notification> pendingDeletes = new ArrayList<>();                 // List of notifications user tries to delete, but deletion is pending
    private Handler handler = new Handler();                                // The handler for avoiding immediate deletion
    /**
     * Lets the undo button find and cancel the delayed runnable for a notification.
     */
    HashMap<Notification, Runnable> pendingRunnables = new HashMap<>();    // Map of notifications user tries to delete and their corresponding handlers

    List<KeyValue> apps = new ArrayList<>();           // App subscriptions read from the database
    /**
     * Keyed by app name, as bindNotification looks it up with getAppName. The values are passed to
     * setFrontImage as drawable resources.
     */
    HashMap<String, Integer> iconMap = new HashMap<>(); // A dynamic hashmap to store icons for corresponding string codes
    /**
     * Unfiltered source list handed to NoticeFilter.
     */
    List<Notification> allNotifications = new ArrayList<>();            // List of notifications
    /**
     * Position whose reminder button was tapped last. onReminderSet and onDiscard read it when the
     * dialog calls back, so it has to stay valid while the dialog is open.
     */
    int selectedPosition;

    /**
     * Overwrites the static list and MainActivity's adapter reference, so a newer instance takes
     * over both from any older one.
     */
    public NotificationAdapter(List<Notification> notifications, NotificationViewHolder.ClickListener clickListener) {
        NotificationAdapter.notifications = notifications;
        this.allNotifications = notifications;
        MainActivity.notificationAdapter = this;
        this.selectedItems = new SparseBooleanArray();
        this.listener = clickListener;
    }

    /**
     * Formats the creation time of a notification: a full date if older than a day,
     * otherwise a shortened relative time span.
     *
     * @param notificationDateTime the creation date and time of the notification
     */
    private String formatTime(String notificationDateTime) {
        long creationTime = AppUtils.parseDateTime(notificationDateTime);
        long currentTime = Calendar.getInstance().getTimeInMillis();
        // Anything older than a day gets the context form from DateUtils;
        // anything newer is shortened, e.g. "3 hours ago" becomes "3 hrs". The replacements only
        // match English text.
        if (currentTime - creationTime > DateUtils.DAY_IN_MILLIS)
            return (String) DateUtils.getRelativeTimeSpanString(this.context, creationTime); // This returns full date format
        else // this returns relative time span
            return ((String) DateUtils.getRelativeTimeSpanString(creationTime))
                    .replace("hours","hrs")
                    .replace("hour","hr")
                    .replace(" ago","")
                    .replace("minutes","mins")
                    .replace("minute","min");
    }

    /**
     * Removes range of notifications from the RecyclerView.
     * This method should be called from removeItems() method.
     *
     * @param positionStart Starting position of the range
     * @param itemCount Number of items continuous items to be deleted
     */
    private void removeRange(int positionStart, int itemCount) {
        // Always removes at positionStart because each removal shifts the later items left. For
        // example, positionStart 4 and itemCount 3 deletes the items first at 4, 5 and 6. Each id
        // is also recorded as deleted, and a single range notification follows the loop.
        for (int i = 0; i < itemCount; i++) {
            int id = notifications.get(positionStart).getId();
            NotificationDao mDao = new NotificationDao(context);
            mDao.deleteNotification(id);
            mDao.insertDeletedNotification(id);
            notifications.remove(positionStart);
        }
        // pendingDeletes and selectedItems are not adjusted here.
        notifyItemRangeRemoved(positionStart, itemCount);
    }

    /**
     * Creates a NotificationViewHolder for {@link NotificationAdapter}. This method is called by RecyclerView.
     * @param parent : the parent ViewGroup to inflate the view into
     * @param viewType : unused in the method
     * @return the viewholder object for notification
     */
    public NotificationViewHolder createNotificationViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.single_row, parent, false);
        context = parent.getContext();

        // Initialize the dynamic logo map variable
        NotificationDao mHelper = new NotificationDao(context);
        // The icon map is reread from the database each time a holder is created. put overwrites
        // existing keys, so repeated calls only refresh entries.
        apps = mHelper.getAppSubscriptions();
        for(int i = 0; i < apps.size(); i++) {
            iconMap.put(apps.get(i).getKey(), apps.get(i).getValue());
        }

        return new NotificationViewHolder(view, listener);
    }

    /**
     * Binds NotificationViewHolder to the RecyclerView. This method is called by RecyclerView.
     * @param holder : NotificationViewHolder of the notification
     * @param position : position of the notification in RecyclerView list
     */
    public void bindNotification(final NotificationViewHolder holder, final int position) {

        // Stores the item itself on the holder so the click listeners below act on the item, not
        // on the position captured at bind time.
        holder.notification = notifications.get(position);
        // Holders are recycled, so these four lines undo what the pending-delete branch below may
        // have changed on an earlier bind.
        holder.rowLayout.setVisibility(View.VISIBLE);
        holder.undoButton.setVisibility(View.GONE);
        holder.deletedNotice.setVisibility(View.GONE);
        holder.undoButton.setOnClickListener(null);

        holder.appName.setText(notifications.get(position).getAppName());
        holder.dateTime.setText(formatTime(notifications.get(position).getDatetimeCreated()));

        // An app name with no entry in the map falls back to the default icon.
        if (iconMap.get(notifications.get(position).getAppName()) != null) {
            holder.appIcon.setFrontImage((iconMap.get(notifications.get(position).getAppName())));
        } else {
            holder.appIcon.setFrontImage(R.drawable.icon_default);
        }
        // Puts the icon back on its front face before the selection check further down may flip
        // it.
        holder.appIcon.flipSilently(false);

        holder.eventPlace.setText(notifications.get(position).getEventPlace());
        holder.eventTime.setText(notifications.get(position).getEventDatetime());
        // An empty event time or place hides its whole row.
        if (notifications.get(position).getEventDatetime().equals(""))
            holder.eventTimeRow.setVisibility(View.GONE);
        else holder.eventTimeRow.setVisibility(View.VISIBLE);
        if (notifications.get(position).getEventPlace().equals(""))
            holder.eventPlaceRow.setVisibility(View.GONE);
        else holder.eventPlaceRow.setVisibility(View.VISIBLE);

        // The reminder date and time row appears only on the Reminders tab and only for reminded
        // items. Both values are read from the database on every bind.
        if (MainActivity.currentTab.equals("Reminders") && notifications.get(position).getRemindered()) {
            holder.reminderRow.setVisibility(View.VISIBLE);
            NotificationDao mHelper = new NotificationDao(this.context);
            holder.reminderDate.setText(mHelper.getReminderDate(notifications.get(position).getId()));
            holder.reminderTime.setText(mHelper.getReminderTime(notifications.get(position).getId()));
        } else {
            holder.reminderRow.setVisibility(View.GONE);
        }

        // Assumes that the text's parent in single_row is a RelativeLayout, and the cast fails
        // otherwise.
        RelativeLayout parentOfText = (RelativeLayout) holder.notificationText.getParent();
        String itemText =  notifications.get(position).getNotificationText();
        // Read items get the read background, Roboto Light and a normal app name. Unread items get
        // the unread background, Roboto Medium and a bold app name. The font is loaded from assets
        // on each bind.
        if (notifications.get(position).getRead()) {
            parentOfText.setBackgroundColor(ContextCompat.getColor(this.context, R.color.read_card_background));
            holder.notificationText.setTypeface(Typeface.SANS_SERIF, Typeface.DEFAULT.getStyle());
            Typeface textTypeface = Typeface.createFromAsset(this.context.getAssets(), "fonts/roboto/Roboto-Light.ttf");
            holder.notificationText.setTypeface(textTypeface);
            holder.appName.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        } else {
            parentOfText.setBackgroundColor(ContextCompat.getColor(this.context, R.color.unread_card_background));
            holder.notificationText.setTypeface(null, Typeface.BOLD);
            Typeface textTypeface = Typeface.createFromAsset(this.context.getAssets(), "fonts/roboto/Roboto-Medium.ttf");
            holder.notificationText.setTypeface(textTypeface);
            holder.appName.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }

        // Html.fromHtml with a mode flag exists from API 24 (N), and older devices use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            holder.notificationText.setText(Html.fromHtml(itemText, Html.FROM_HTML_MODE_LEGACY));
        } else {
            holder.notificationText.setText(Html.fromHtml(itemText));
        }

        // Selection overrides the background chosen above and flips the icon to its back face. An
        // unselected row whose recycled icon is still flipped is flipped back.
        if (this.selectedItems.get(position, false)) {
            parentOfText.setBackgroundColor(ContextCompat.getColor(this.context, R.color.selected_card_backgroud));
            holder.appIcon.flip(true);
        } else if (holder.appIcon.isFlipped()) {
            holder.appIcon.flip(false);
        }

        // On the Reminders tab the small reminder indicator is hidden, because that tab already
        // shows the reminder row.
        if (notifications.get(position).getRemindered()) {
            holder.reminderButton.setImageResource(R.drawable.ic_add_reminder_active);
            if (MainActivity.currentTab.equals("Reminders")) {
                holder.reminderIcon.setVisibility(View.GONE);
            }
            else
                holder.reminderIcon.setVisibility(View.VISIBLE);
        } else {
            holder.reminderButton.setImageResource(R.drawable.ic_add_reminder_inactive);
            holder.reminderIcon.setVisibility(View.GONE);
        }

        if (notifications.get(position).getVisited()) {
            holder.goToLinkButton.setImageResource(R.drawable.ic_go_to_link_active);
        } else {
            holder.goToLinkButton.setImageResource(R.drawable.ic_go_to_link_inactive);
        }

        // Expand the selected notification and show its delete row
        boolean isActive;
        // Reference comparison with the static expanded notification.
        isActive = holder.notification == selectedNotification;
        RelativeLayout expandedActions = (RelativeLayout) holder.deleteRow.getParent();

        if (!isActive) {
            expandedActions.setVisibility(View.GONE);
            // A max line count of 2 also serves as the collapsed marker that the item click
            // handler checks.
            holder.notificationText.setMaxLines(2);
            // setElevation exists only from API 21 (Lollipop).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                holder.card.setElevation(0.0f);

        } else {
            expandedActions.setVisibility(View.VISIBLE);
            // 100 lines stands in as "show all" for the expanded card.
            holder.notificationText.setMaxLines(100);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                holder.card.setElevation(2.0f);
        }

        // The bookmark bar shows only on a starred card that is collapsed.
        if (notifications.get(position).getStarred()) {
            holder.bookmarkButton.setImageResource(R.drawable.ic_bookmark_active);
            if (!isActive)
                holder.bookmarkBar.setVisibility(View.VISIBLE);
            else holder.bookmarkBar.setVisibility(View.GONE);
        } else {
            holder.bookmarkButton.setImageResource(R.drawable.ic_bookmark_inactive);
            holder.bookmarkBar.setVisibility(View.GONE);
        }

        // Check to see if notification was pending delete
        if (pendingDeletes.contains(holder.notification)) {
            // INVISIBLE rather than GONE keeps the row's height, so the undo button and deleted
            // notice fill the same space.
            holder.rowLayout.setVisibility(View.INVISIBLE);
            expandedActions.setVisibility(View.GONE);
            holder.itemView.setBackgroundColor(ContextCompat.getColor(this.context, R.color.delete_card_background));
            holder.bookmarkBar.setVisibility(View.GONE);
            holder.undoButton.setVisibility(View.VISIBLE);
            holder.deletedNotice.setVisibility(View.VISIBLE);
            holder.undoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancels the delayed deletion, drops the item from the pending list, then
                    // rebinds it at its current index. The index is looked up again because
                    // earlier rows may have been removed since this bind.
                    Runnable pendingRemovalRunnable = pendingRunnables.get(holder.notification);
                    pendingRunnables.remove(holder.notification);
                    if (pendingRemovalRunnable != null)
                        handler.removeCallbacks(pendingRemovalRunnable);
                    pendingDeletes.remove(holder.notification);
                    int gotPos = notifications.indexOf(holder.notification);
                    notifyItemChanged(gotPos);
                }
            });
        }

        holder.bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Timestamp in yyyy/MM/dd HH:mm:ss, stored with the pending star record.
                SimpleDateFormat DATETIME_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                Calendar calendar = Calendar.getInstance();
                String datetimeSelected = DATETIME_FORMAT.format(calendar.getTime());

                NotificationDao newHelper = new NotificationDao(NotificationAdapter.this.context);
                int id = holder.notification.getId();

                // Toggles the star. The flag is set on both the holder's item and the list entry,
                // then written to the database and recorded as a pending star change with the
                // time.
                if (!holder.notification.getStarred()) {
                    holder.notification.setStarred(true);
                    notifications.get(holder.getAdapterPosition()).setStarred(true);
                    // A result of 1 is logged as success, and any other value as an error.
                    int result = newHelper.updateStarred(true, id);
                    if (result == 1) {
                        Log.i("success", " in star mark");
                    } else {
                        Log.i("error", " in star mark");
                    }
                    newHelper.insertPendingStar(id, datetimeSelected, true);
                } else {
                    holder.notification.setStarred(false);
                    notifications.get(holder.getAdapterPosition()).setStarred(false);
                    newHelper.updateStarred(false, id);
                    newHelper.insertPendingStar(id, datetimeSelected, false);
                }
                // Rebinds so the bookmark icon and bar reflect the new state.
                NotificationAdapter.this.notifyItemChanged(holder.getAdapterPosition());
            }
        });

        // Replaces the click listener that the holder's constructor set, so taps on a bound row
        // run this code and not NotificationViewHolder.onClick.
        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps on a row that is pending deletion do nothing.
                if(!pendingDeletes.contains(holder.notification)) {
                    // Requires the click listener to be a MainFragment. In action mode a tap is
                    // passed on for selection and nothing is expanded.
                    if(((MainFragment)listener).isActionModeActive()) {
                        listener.onItemClick(holder.getAdapterPosition());
                    } else {
                        NotificationDao newHelper = new NotificationDao(NotificationAdapter.this.context);
                        int id = holder.notification.getId();

                        Notification removedSelection;
                        int gotPos;

                        // Collapsed (2 lines) means expand: any previously expanded card is
                        // cleared and rebound first, then this one becomes the expanded card.
                        // Otherwise the tap collapses the current card.
                        if (holder.notificationText.getMaxLines() == 2) {
                            if (selectedNotification != null) {
                                removedSelection = selectedNotification;
                                selectedNotification = null;
                                gotPos = notifications.indexOf(removedSelection);
                                NotificationAdapter.this.notifyItemChanged(gotPos);
                            }
                            selectedNotification = holder.notification;
                            gotPos = notifications.indexOf(selectedNotification);
                            NotificationAdapter.this.notifyItemChanged(gotPos);
                        } else {
                            removedSelection = selectedNotification;
                            selectedNotification = null;
                            gotPos = notifications.indexOf(removedSelection);
                            NotificationAdapter.this.notifyItemChanged(gotPos);
                            selectedNotification = null;
                        }

                        // Opening an unread card marks it read in memory and in the database, and
                        // records the read. The rebind requested above happens on a later layout
                        // pass, so it picks up the new read style.
                        if (!holder.notification.getRead()) {
                            holder.notification.setRead(true);
                            int result = newHelper.setRead(true, id);
                            newHelper.insertReadNotification(id);
                            if (result == 1) {
                                Log.i("success", " in read mark");
                            } else {
                                Log.i("error", " in read mark");
                            }
                        }
                        // Scrolls the tapped card into view. This needs recyclerView to have been
                        // set by attachment.
                        NotificationAdapter.this.recyclerView.smoothScrollToPosition(holder.getAdapterPosition());

                    }
                }
            }
        });

        // Deletes at once, with no undo. The row is removed only when the database delete reports
        // 1 affected row.
        holder.deleteRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NotificationDao newHelper = new NotificationDao(NotificationAdapter.this.context);
                int id = holder.notification.getId();

                int result = newHelper.deleteNotification(id);
                if (result == 1) {
                    newHelper.insertDeletedNotification(id);
                    // Clears the expanded reference so it does not keep pointing at a removed
                    // item.
                    if (holder.notification == selectedNotification) selectedNotification = null;
                    // Read once: after notifyItemRemoved the holder has no position
                    int position = holder.getAdapterPosition();
                    NotificationAdapter.this.notifications.remove(position);
                    NotificationAdapter.this.notifyItemRemoved(position);
                    // Asks for the rows from the removed position onward to rebind.
                    NotificationAdapter.this.notifyItemRangeChanged(position, NotificationAdapter.this.getItemCount());
                } else {
                    Toast.makeText(NotificationAdapter.this.context, "Error in deleting item!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        holder.goToLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The first visit marks the item visited, rebinds it to show the active link icon
                // and saves the flag.
                if (!holder.notification.getVisited()) {
                    holder.notification.setVisited(true);
                    NotificationAdapter.this.notifyItemChanged(holder.getAdapterPosition());
                    new NotificationDao(NotificationAdapter.this.context).setVisited(true, holder.notification.getId());
                }
                Uri uri = Uri.parse(holder.notification.getUrl());
                // Failures from startActivity, for example when no app can handle the URL, are
                // caught and shown as a toast.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    NotificationAdapter.this.context.startActivity(intent);
                } catch (Throwable t) {
                    Toast.makeText(NotificationAdapter.this.context, "Could not open url!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Copies the URL as plain text labelled "URL". Returning true consumes the long press, so
        // no click follows.
        holder.goToLinkButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipboardManager clipboard = (ClipboardManager)
                        NotificationAdapter.this.context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("URL", holder.notification.getUrl());
                clipboard.setPrimaryClip(clip);

                Toast.makeText(NotificationAdapter.this.context, "Link copied to clipboard", Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        holder.reminderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Remembered for the dialog callback, which carries no position.
                selectedPosition = holder.getAdapterPosition();

                // A reminded item opens the cancel dialog, and any other item opens the set
                // dialog. Both pass this adapter as the callback for onDiscard or onReminderSet.
                // The cast requires the context to be an AppCompatActivity.
                if (holder.notification.getRemindered()) {
                    CancelReminderDialog dialogFragment = CancelReminderDialog.newInstance(holder.notificationText.getText().toString(),holder.notification.getId(), NotificationAdapter.this);
                    dialogFragment.show(((AppCompatActivity)context).getSupportFragmentManager(), "Cancel Reminder Dialog");

                } else {
                    ReminderAlarms dialogFragment = ReminderAlarms.newInstance(holder.notificationText.getText().toString(), holder.notification.getId(), NotificationAdapter.this);
                    dialogFragment.show(((AppCompatActivity)context).getSupportFragmentManager(), "Set Reminder Dialog");
                }
            }
        });

    }

    /**
     * Sorts the caller's list in place, highest first, and empties it. Working from the highest
     * position down keeps lower positions valid as rows are removed. Positions must be distinct.
     */
    public void removeItems(List<Integer> positions) {
        Collections.sort(positions, new Comparator<Integer>() {
            // rhs - lhs orders descending. Positions are non-negative, so the subtraction cannot
            // overflow.
            public int compareDescending(int lhs, int rhs) {
                return rhs-lhs;
            }
            @Override
            public int compare(Integer lhs, Integer rhs) {
                return compareDescending(lhs, rhs);
            }
        });

        while (!positions.isEmpty()) {
            if (positions.size() == 1) {
                deleteItem(positions.get(0));
                positions.remove(0);
            } else {
                int count = 1;
                // Counts the run of consecutive positions. For [9,8,7,4,2] the first run is 9,8,7
                // (count 3), then 4 alone, then 2 alone.
                while (positions.size() > count && positions.get(count).equals(positions.get(count-1)-1)) {
                    ++count;
                }

                if (count == 1) {
                    deleteItem(positions.get(0));
                } else {
                    // The run's lowest position is its last element, so the run above becomes
                    // removeRange(7, 3).
                    removeRange(positions.get(count-1), count);
                }

                for (int i = 0; i < count; ++i) {
                    positions.remove(0);
                }
            }
        }

    }

    /**
     * Sets the same star state on every given position. For each one it updates the database and
     * the item, records a pending star change with the current time, and rebinds the row.
     */
    public void markStarred(List<Integer> positions, boolean state) {
        for (int i = 0; i < positions.size(); ++i) {
            int id = notifications.get(positions.get(i)).getId();
            NotificationDao helper = new NotificationDao(context);
            helper.updateStarred(state, id);
            notifications.get(positions.get(i)).setStarred(state);

            SimpleDateFormat DATETIME_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Calendar calendar = Calendar.getInstance();
            helper.insertPendingStar(id, DATETIME_FORMAT.format(calendar.getTime()), state);
            notifyItemChanged(positions.get(i));
        }
    }

    public void setSelectionMode(boolean mode) {
        this.selectionMode = mode;
    }

    public boolean isSelectionMode() {
        return this.selectionMode;
    }

    public boolean isPendingDelete(int position) {
        Notification item = notifications.get(position);
        return pendingDeletes.contains(item);
    }

    /**
     * Builds a new list of the selected positions, in the ascending key order that
     * SparseBooleanArray keeps. Because it is a copy, later changes to the selection do not alter
     * it.
     */
    public List<Integer> getSelectedPositions() {
        List<Integer> items = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }

    /**
     * Marks the item pending and rebinds it so the undo view shows. The real deletion is posted to
     * run 2000 ms later. A second call for an item that is already pending does nothing.
     */
    public void scheduleDelete(int position) {
        final Notification notification = notifications.get(position);

        if (!pendingDeletes.contains(notification)) {
            pendingDeletes.add(notification);
            NotificationAdapter.this.notifyItemChanged(position);

            Runnable pendingRemovalRunnable = new Runnable() {
                @Override
                public void run() {
                    // The index is looked up when the runnable runs, because earlier rows may have
                    // been removed in the meantime. A notification that the list no longer holds
                    // (reloaded or filtered) is deleted from the database alone.
                    int pos = notifications.indexOf(notification);
                    if (pos >= 0) {
                        NotificationAdapter.this.deleteItem(pos);
                    } else {
                        NotificationDao newHelper = new NotificationDao(context);
                        newHelper.deleteNotification(notification.getId());
                        newHelper.insertDeletedNotification(notification.getId());
                    }
                }
            };
            // The runnable is kept in pendingRunnables so undo can remove it from the handler
            // before it runs.
            handler.postDelayed(pendingRemovalRunnable, 2000);
            pendingRunnables.put(notification, pendingRemovalRunnable);
        }
    }

    /**
     * Marks each item read in memory and in the database and records the read. No rows are rebound
     * here.
     */
    public void markRead(List<Integer> positions) {
        for (int i = 0; i < positions.size(); ++i) {
            notifications.get(positions.get(i)).setRead(true);
            int id = notifications.get(positions.get(i)).getId();
            NotificationDao helper = new NotificationDao(context);
            int result = helper.setRead(true, id);
            if (result == 1) {
                Log.i("success", " in read mark");
            } else {
                Log.i("error", " in read mark");
            }
            helper.insertReadNotification(id);
        }
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    /**
     * Toggles one position and rebinds it so the background and icon flip match the new state.
     */
    public void toggleSelection(int position) {
        if (selectedItems.get(position, false)) {
            selectedItems.delete(position);
        } else {
            selectedItems.put(position, true);
        }
        notifyItemChanged(position);
    }

    /**
     * For each position, runs the dialog's static discard with the item's id and text, clears the
     * reminder flag and rebinds the row.
     */
    public void cancelReminders(List<Integer> positions) {
        for (int i = 0; i < positions.size(); ++i) {
            int id = notifications.get(positions.get(i)).getId();
            String text = notifications.get(positions.get(i)).getNotificationText();
            CancelReminderDialog.discardReminder(this.context, id, text);
            notifications.get(positions.get(i)).setRemindered(false);
            notifyItemChanged(positions.get(i));
        }
    }

    public void clearSelection() {
        // Copies the positions before clearing so those rows can still be rebound to their
        // unselected look.
        List<Integer> selectedCopy = getSelectedPositions();
        selectedItems.clear();
        for(Integer position : selectedCopy) {
            notifyItemChanged(position);
        }
    }

    /**
     * Deletes one row from the database, records the deletion, removes it from the list and
     * notifies. Unlike the delete row, it does not check the DAO result or clear the expanded
     * card.
     */
    public void deleteItem(int position) {

        int id = notifications.get(position).getId();

        NotificationDao newHelper = new NotificationDao(context);
        newHelper.deleteNotification(id);
        newHelper.insertDeletedNotification(id);

        notifications.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, getItemCount());

    }

    /**
     * Holds the views of one row, looked up once, along with the item it was last bound to.
     */
    public static class NotificationViewHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener  {
        CardView card;
        TextView appName, dateTime, notificationText;
        FlipView appIcon;
        TableRow eventTimeRow, eventPlaceRow, deleteRow;
        TextView eventTime, eventPlace;
        View selectedOverlay;
        ImageView goToLinkButton, reminderButton, bookmarkButton, reminderIcon;
        TextView undoButton, deletedNotice;
        RelativeLayout rowLayout;
        LinearLayout bookmarkBar, reminderRow;
        TextView reminderTime, reminderDate;

        Notification notification;
        private ClickListener listener;

        /**
         * Each cast must match the widget type in single_row.
         */
        NotificationViewHolder(View itemView, ClickListener listener) {
            super(itemView);
            card = (CardView) itemView.findViewById(R.id.cv);
            appName = (TextView) itemView.findViewById(R.id.app_name);
            dateTime = (TextView) itemView.findViewById(R.id.date_time);
            notificationText = (TextView) itemView.findViewById(R.id.notification_text);
            appIcon = (FlipView) itemView.findViewById(R.id.app_icon);
            eventTimeRow = (TableRow) itemView.findViewById(R.id.event_time_row);
            eventPlaceRow = (TableRow)itemView.findViewById(R.id.event_place_row);
            deleteRow = (TableRow)itemView.findViewById(R.id.delete_notification);
            selectedOverlay = itemView.findViewById(R.id.selected_overlay);
            goToLinkButton = (ImageView) itemView.findViewById(R.id.action_button_go_to_link);
            reminderButton = (ImageView) itemView.findViewById(R.id.action_button_add_reminder);
            bookmarkButton = (ImageView) itemView.findViewById(R.id.action_button_bookmark);
            undoButton = (TextView) itemView.findViewById(R.id.undo_delete);
            deletedNotice = (TextView) itemView.findViewById(R.id.text_notifying_deleted);
            rowLayout = (RelativeLayout) itemView.findViewById(R.id.rl_single_row);
            bookmarkBar = (LinearLayout) itemView.findViewById(R.id.bookmarked_bar);
            eventTime = (TextView) itemView.findViewById(R.id.event_time);
            eventPlace = (TextView) itemView.findViewById(R.id.event_place);
            reminderIcon = (ImageView) itemView.findViewById(R.id.reminder_indicator);
            reminderDate = (TextView) itemView.findViewById(R.id.reminder_date);
            reminderTime = (TextView) itemView.findViewById(R.id.reminder_time);
            reminderRow = (LinearLayout) itemView.findViewById(R.id.reminder_datetime);

            this.listener = listener;

            // bindNotification later replaces this click listener. The long-click listener stays.
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

        }

        @Override
        public void onClick(View v) {
            if(listener!=null){
                listener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // With no listener, returns false so the long press is not consumed.
            return listener != null && listener.onItemLongClick(getAdapterPosition());
        }

        public interface ClickListener {
            void onItemClick(int position);
            boolean onItemLongClick(int position);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Keeps the RecyclerView for scrolling and for NoticeFilter.
        this.recyclerView = recyclerView;
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Swaps in a new list, redraws everything, then rebuilds the filter over the new list.
     */
    public void setNotifications (List<Notification> notices) {

        this.allNotifications = notices;
        NotificationAdapter.notifications = notices;
        notifyDataSetChanged();
        filter = new NoticeFilter(allNotifications, recyclerView, this);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createNotificationViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindNotification((NotificationViewHolder)holder, position);
    }

    @Override
    public void onReminderSet() {

        // Saves the reminder flag to the database and to the item at the remembered position, then
        // rebinds that row.
        new NotificationDao(this.context).setReminded(true, notifications.get(selectedPosition).getId());
        notifications.get(selectedPosition).setRemindered(true);
        notifyItemChanged(selectedPosition);
    }

    @Override
    public void onDiscard() {
        // Only the in-memory flag changes here, and nothing is written to the database.
        notifications.get(selectedPosition).setRemindered(false);
        notifyItemChanged(selectedPosition);

    }

    @Override
    public Filter getFilter() {
        // Created on first use over allNotifications.
        if (this.filter == null)
        {
            this.filter=new NoticeFilter(allNotifications,recyclerView, this);
        }
        return this.filter;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return (null != notifications ? notifications.size() : 0);
    }
}
