/*
 * Shows the locally stored notifications in a list that can be searched, pulled to refresh, swiped
 * to delete and multi-selected. onCreateView builds the list from the NotificationDao.
 * fetchNotifications then asks the server for notifications newer than the saved LAST_FETCH_TIME
 * and stores them. It also applies the server's deleted, read and starred actions and clears the
 * server buffer. After that, loadNotifications reloads the list using MainActivity's current
 * filter and tab. A long press starts an ActionMode whose callback runs bulk actions through the
 * adapter. State is shared through the static swipeRefreshLayout and through MainActivity's static
 * currentTab, currentFilter and bottomBar.
 */
package in.channeli.notifi.fragments;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import in.channeli.notifi.AppUtils;
import in.channeli.notifi.ApiService;
import in.channeli.notifi.R;
import in.channeli.notifi.activities.LoginActivity;
import in.channeli.notifi.activities.MainActivity;
import in.channeli.notifi.adapters.NotificationAdapter;
import in.channeli.notifi.models.Notification;
import in.channeli.notifi.models.NotificationActions;
import in.channeli.notifi.models.NotificationIds;
import in.channeli.notifi.utilities.NotificationDao;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment that is used for displaying the list of notifications
 * Handles fetching the initial list, refreshing, swipe to delete
 */
public class MainFragment extends Fragment
        implements NotificationAdapter.NotificationViewHolder.ClickListener {
    /**
     * Set in onCreateView. setupSwipeToDelete attaches the touch helper to it and reads the
     * adapter back from it.
     */
    RecyclerView recyclerView;
    /**
     * Body of the latest server response, overwritten on every successful fetch.
     */
    private List<Notification> fetchedNotifications;
    /**
     * List last read from the database. updateEmptyView reads its size, so setupRecyclerView must
     * assign it before any empty-state update.
     */
    private List<Notification> notifications;
    /**
     * Created once in setupRecyclerView. Later reloads pass it a new list instead of replacing it.
     */
    NotificationAdapter adapter;
    /**
     * Static so code outside this instance can reach it. It is reassigned on each onCreateView, so
     * it points at the most recently created view.
     */
    public static SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Replaced by a new NotificationDao on each load and each fetch response. The nested sync
     * callbacks use whichever instance was assigned most recently.
     */
    NotificationDao database;
    private ActionModeCallback actionModeCallback = new ActionModeCallback();
    /**
     * Non-null exactly while multiselect mode runs. onItemLongClick sets it and
     * onDestroyActionMode clears it. Clicks and swipes check it to decide their behaviour.
     */
    private ActionMode actionMode;
    SharedPreferences preferences;
    ActionBar actionBar;
    /**
     * Reused on every swipe frame to draw both the delete background and the icon.
     */
    private Paint paint = new Paint();

    SearchView searchView;
    DrawerLayout drawerLayout;

    /**
     * Status text of the most recent fetch or sync outcome, shown in the failure toasts.
     */
    String message;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this flag the fragment would not get onCreateOptionsMenu and
        // onPrepareOptionsMenu calls.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the main menu and sets up the search view
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // Clearing first keeps items from an earlier inflation or from the activity from appearing
        // twice next to the main menu.
        menu.clear();
        inflater.inflate(R.menu.main,menu);
        final MenuItem searchItem=menu.findItem(R.id.search);
        searchItem.setVisible(true);

        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the SearchView. The list is already
                // filtered on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every edit of the query, including clearing it, re-runs the adapter's filter
                // with the full current text.
                adapter.getFilter().filter(newText);
                return false;
            }
        });
        // The search view is attached to the window when search is expanded and detached when it
        // collapses. These two callbacks therefore act as search-open and search-close signals.
        searchView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

            @Override
            public void onViewAttachedToWindow(View v) {
                // Pull-to-refresh is disabled and any running spinner is stopped, so a refresh
                // cannot reload the list underneath an active filter.
                swipeRefreshLayout.setEnabled(false);
                swipeRefreshLayout.setRefreshing(false);
                MainActivity.bottomBar.setEnabled(false);
                MainActivity.bottomBar.setVisibility(View.GONE);
                /* Update menu variable */
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                // menu is the final parameter captured from onCreateOptionsMenu, so these lookups
                // act on the menu inflated in that call.
                MenuItem actionViewFilterByDate = menu.findItem(R.id.action_view_filter_by_date);
                MenuItem actionViewMarkAllRead = menu.findItem(R.id.action_view_mark_all_read);
                actionViewFilterByDate.setVisible(false);
                actionViewMarkAllRead.setVisible(false);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Undoes each change made on attach, except the spinner, which stays stopped until
                // the next pull.
                swipeRefreshLayout.setEnabled(true);
                MainActivity.bottomBar.setEnabled(true);
                MainActivity.bottomBar.setVisibility(View.VISIBLE);
                /* Update menu variable */
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                MenuItem actionViewFilterByDate = menu.findItem(R.id.action_view_filter_by_date);
                MenuItem actionViewMarkAllRead = menu.findItem(R.id.action_view_mark_all_read);
                actionViewFilterByDate.setVisible(true);
                actionViewMarkAllRead.setVisible(true);
                /* Make other resources visible again */
                ImageView noResults = ((ImageView)((MainActivity)getContext())
                        .findViewById(R.id.no_results_found));

                // Recomputes the empty-state image from the fragment's notifications list once the
                // search UI is gone.
                updateEmptyView(noResults);
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Handles initialization of recycler view, refreshing
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv);
        // Item changes will not resize the RecyclerView, so it can skip a full relayout on adapter
        // updates.
        recyclerView.setHasFixedSize(true);

        swipeRefreshLayout=(SwipeRefreshLayout) rootView.findViewById(R.id.main_swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimaryDark,R.color.colorPrimary);

        // The casts to MainActivity here and elsewhere require that the host activity is a
        // MainActivity.
        drawerLayout = (DrawerLayout) ((MainActivity)getContext())
                .findViewById(R.id.drawer_layout);

        // Holds LAST_FETCH_TIME and FIRST_LOGIN, both of which fetchNotifications reads and
        // writes.
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        actionBar = ((AppCompatActivity)getContext()).getSupportActionBar();

        // Order matters here. setupRecyclerView creates the adapter and the notifications list,
        // which the fetch callbacks and the swipe helper use, and fetchNotifications needs the
        // preferences assigned above.
        setupRecyclerView();
        fetchNotifications();
        setupSwipeToDelete();

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                (new AsyncTask(){
                    @Override
                    protected Object doInBackground(Object[] params) {
                        refreshMainActivity();
                        fetchNotifications();
                        return null;
                    }
                }).execute();
            }
        });
        return rootView;
    }

    /**
     * Keeps the search item visible
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs on every menu preparation, so the search item is shown again whenever the menu is
        // rebuilt.
        menu.findItem(R.id.search).setVisible(true);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     *
     * @param imageView the image that is displayed when there are no notifications
     */
    private void updateEmptyView(ImageView imageView) {

        // A null view means the activity has no such image, and there is nothing to update.
        if(imageView == null)
            return;

        // An empty list picks its image from MainActivity.currentTab: "Bookmarks" and "Reminders"
        // get their own images, and any other tab gets the general no-notifications image.
        if (notifications.size() == 0) {
            imageView.setVisibility(View.VISIBLE);
            String currentTab = MainActivity.currentTab;
            switch (currentTab) {
                case "Bookmarks":
                    imageView.setImageResource(R.mipmap.no_bookmarks_message);
                    break;
                case "Reminders":
                    imageView.setImageResource(R.mipmap.no_reminders_message);
                    break;
                default:
                    imageView.setImageResource(R.mipmap.no_notifications_message);
            }
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Outside multiselect mode a click does nothing here.
        if(actionMode!=null)
            updateSelection(position);
    }

    /**
     * To update the number of selected notifications
     * @param position selected notification number
     */
    private void updateSelection(int position){
        // Toggles the item, then reads the new count. For example, with two selected, unselecting
        // one sets the title to "1". Unselecting the last one gives 0, which finishes the mode,
        // and onDestroyActionMode then clears the selection.
        adapter.toggleSelection(position);
        int count=adapter.getSelectedCount();
        if(count==0)
            actionMode.finish();
        else {
            actionMode.setTitle(String.valueOf(count));
            // Asks the ActionMode to call onPrepareActionMode again.
            actionMode.invalidate();
        }
    }

    /**
     * Read by the swipe callback to block swipes during multiselect.
     */
    public boolean isActionModeActive(){
        return actionMode != null;
    }

    @Override
    public boolean onItemLongClick(int position) {
        // While the adapter has a selected notification, the long press is not consumed, and no
        // multiselect starts.
        if (NotificationAdapter.selectedNotification != null) {
            return false;
        }
        if (actionMode == null) {
            // The mode is started only once. startSupportActionMode calls onCreateActionMode, and
            // later long presses only toggle items.
            actionMode = ((AppCompatActivity)getContext()).startSupportActionMode(actionModeCallback);
        }
        updateSelection(position);
        return true;
    }

    /**
     * Fetches the notifications from the database and populates the adapter
     */
    private void loadNotifications() {

        // An answer that arrives after the fragment has left its screen finds no context
        if (getContext() == null)
            return;
        // The empty-state image belongs to the activity layout, not to this fragment's view.
        ImageView noResultsView = (ImageView)((MainActivity)getContext())
                .findViewById(R.id.no_results_found);
        database=new NotificationDao(getContext());
        // Re-reads the list using the activity's current filter and tab. Both updateEmptyView and
        // the adapter then see the same fresh list.
        notifications=database.getNotifications(MainActivity.currentFilter,MainActivity.currentTab);
        updateEmptyView(noResultsView);
        adapter.setNotifications(notifications);
    }

    /**
     * Fetches new notifications from the server, stores them and syncs
     * deleted, read and bookmarked items
     */
    private void fetchNotifications() {

        String baseURL="https://notifications.example/";
        final ApiService apiService= LoginActivity.createService(getContext(),true,true,baseURL,true);
        // On the first run LAST_FETCH_TIME is missing, so the default timestamp is sent. Its
        // pattern matches the one written after a successful fetch.
        Call<List<Notification>> call = apiService.getNotifications("True",preferences.getString("LAST_FETCH_TIME","1990/1/1 00:00:00"));

        call.enqueue(new Callback<List<Notification>>() {
            @Override
            public void onFailure(Call<List<Notification>> call, Throwable t) {
                Log.i("nhi hua","noo" + t.getMessage()+call.toString());
                // The failure can arrive after the fragment has left its screen, so the context is
                // checked before touching the UI.
                if (getContext() == null)
                    return;
                swipeRefreshLayout.setRefreshing(false);
                message="Please check your connectivity!";
                Toast.makeText(getContext(),message,Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(Call<List<Notification>> call, Response<List<Notification>> response) {
                // Left unstored after the fragment has gone: the fetch time stays, so the next
                // fetch asks for these notifications again.
                if (getContext() == null)
                    return;
                // The body is null when the response has no usable payload. The insert loop and
                // the fetch time below are then skipped.
                fetchedNotifications=response.body();
                database=new NotificationDao(getContext());
                // Only a non-null body inserts rows and advances the fetch time.
                if(response.body()!=null) {
                    for (int i = 0; i < fetchedNotifications.size(); i++) {
                        // If the insert throws, check stays -1, and the item is logged as
                        // unsuccessful.
                        long check=-1;
                        try {
                            check =database.insertNotification(fetchedNotifications.get(i).getId(),
                                    fetchedNotifications.get(i).getNotificationText(),
                                    fetchedNotifications.get(i).getTitle(),
                                    fetchedNotifications.get(i).getAppName(),
                                    fetchedNotifications.get(i).getDatetimeCreated(),
                                    fetchedNotifications.get(i).getUrl(),
                                    fetchedNotifications.get(i).getStarred(),
                                    fetchedNotifications.get(i).getRead(),
                                    fetchedNotifications.get(i).getSubgroupName(),
                                    fetchedNotifications.get(i).getEventDatetime(),
                                    fetchedNotifications.get(i).getEventPlace());
                            Log.i("success","in inserting data in db");
                        }catch(Exception e)
                        {
                            Log.i("error","error in inserting data");
                            Log.i("ABC",e.getMessage());
                        }

                        if (check < 0) //returns an integer valued 'id' to the data inserted for future use
                            //if data wasn't inserted it returns -1
                            Log.i("noo", "unsuccessful");
                        else
                            Log.i("yes", "success");
                    }
                    // Written after the loop, in the same yyyy/MM/dd HH:mm:ss pattern as the
                    // default, from the device clock. It is saved even when single inserts failed,
                    // so the next fetch asks only for items newer than this moment.
                    String lastFetchTime=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(Calendar.getInstance().getTime());
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("LAST_FETCH_TIME", lastFetchTime);
                    editor.apply();
                }
                // FIRST_LOGIN defaults to true. On the first fetch, the server's read IDs are
                // therefore downloaded and marked read locally.
                if(preferences.getBoolean("FIRST_LOGIN",true))
                {
                    // This request and the sync request below are enqueued one after the other,
                    // and neither waits for the other.
                    final Call<NotificationIds> readIdsCall=apiService.getReadNotificationIds("True","True","True");
                    readIdsCall.enqueue(new Callback<NotificationIds>() {
                        @Override
                        public void onResponse(Call<NotificationIds> call, Response<NotificationIds> response) {
                            // Any status other than 200 is ignored, and FIRST_LOGIN stays true.
                            if(response.code()==200){
                                NotificationIds notificationReadIds = response.body();
                                for (int i = 0; i < notificationReadIds.getNotificationIds().length; i++) {
                                    try {
                                        database.setRead(true,notificationReadIds.getNotificationIds()[i]);
                                        // The flag is cleared inside the loop, after a successful
                                        // setRead. With an empty ID array the loop never runs, the
                                        // flag stays true, and the next fetch requests the read
                                        // IDs again.
                                        SharedPreferences.Editor editor = preferences.edit();
                                        editor.putBoolean("FIRST_LOGIN",false);
                                        editor.apply();
                                        Log.i("success in read id:", ""+notificationReadIds.getNotificationIds()[i]);
                                    } catch (Exception e) {
                                        Log.e("Exception in mark read", e.getMessage());
                                    }
                                }
                            }
                        }
                        @Override
                        public void onFailure(Call<NotificationIds> call, Throwable t) {
                            Log.e("Failure in mark read",t.getMessage());
                        }
                    });
                }
                // The sync request is sent whether or not the fetch body was null.
                Call<NotificationActions> syncCall=apiService.getSyncActions();
                syncCall.enqueue(new Callback<NotificationActions>() {
                    @Override
                    public void onResponse(Call<NotificationActions> call, Response<NotificationActions> response) {
                        NotificationActions actions=response.body();
                        // With a null body no action is applied, and the buffer is not cleared
                        // below.
                        if(actions!=null){
                            // Each ID has its own try block, so one failed delete does not stop
                            // the rest of the list.
                            for(int i=0;i<actions.getDeleted().length;i++){
                                try {
                                    database.deleteNotification(actions.getDeleted()[i]);
                                    Log.i("success in deleting id:",""+actions.getDeleted()[i]);
                                }catch (Exception e){
                                    Log.e("Exception in deleting",e.getMessage());
                                }
                            }
                            for(int i=0;i<actions.getRead().length;i++){
                                try {
                                    database.setRead(true,actions.getRead()[i]);
                                    Log.i("success in read id:",""+actions.getRead()[i]);
                                }catch (Exception e){
                                    Log.e("Exception in mark read",e.getMessage());
                                }
                            }
                            // Every star is removed before the server's starred IDs are applied.
                            // The local starred set therefore ends up as just the listed IDs that
                            // update successfully.
                            database.unstarAll();
                            for(int i=0;i<actions.getStarred().length;i++){
                                try {
                                    database.updateStarred(true,actions.getStarred()[i]);
                                }
                                catch (Exception e)
                                {
                                    Log.e("Exception in star",e.getMessage());
                                }
                            }

                        }
                        // The buffer is cleared only after the actions have been applied. The list
                        // is reloaded from the database only if the clearing call succeeds.
                        Call<ResponseBody> clearCall=apiService.clearBuffer(actions!=null);
                        // loadNotifications runs only from this response callback. A failed clear
                        // leaves the list as it was until the next fetch.
                        clearCall.enqueue(new Callback<ResponseBody>(){
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                Log.i("Success ","in clearing buffer "+String.valueOf(response.body()));
                                // loadNotifications returns early if the fragment has lost its
                                // context by now.
                                loadNotifications();
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                Log.e("Failure"," in clearing buffer "+t.getMessage()+call.toString());
                            }
                        });
                        // The spinner stops as soon as the sync response arrives, before the
                        // buffer-clear response and the reload that follows it.
                        swipeRefreshLayout.setRefreshing(false);
                        message="Refreshed";
                    }

                    @Override
                    public void onFailure(Call<NotificationActions> call, Throwable t) {
                        Log.e("Syncing","failure in syncing"+t.getMessage()+call.toString());
                        if (getContext() == null)
                            return;
                        swipeRefreshLayout.setRefreshing(false);
                        message="Could not sync data from web!";
                        Toast.makeText(getContext(),message,Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Populates the notifications into the recyclerview
     */
    private void setupRecyclerView()
    {
        // The first list shown is every stored notification, unfiltered. It stays until
        // loadNotifications reloads it with the current filter and tab.
        database=new NotificationDao(getContext());
        notifications=database.getAllNotifications();
        adapter=new NotificationAdapter(notifications,MainFragment.this);
        recyclerView.setAdapter(adapter);
        FragmentActivity activity=getActivity();
        // Built on the host activity, which gives a vertical scrolling list.
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Allows for deleting a single notification by swiping
     */
    private void setupSwipeToDelete() {
        // Zero drag directions and left plus right swipe directions, so rows can be swiped either
        // way but never dragged.
        final ItemTouchHelper.SimpleCallback itemTouchHelperCallback = new ItemTouchHelper.SimpleCallback(0,ItemTouchHelper.LEFT|ItemTouchHelper.RIGHT){
            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                /* Disable swipe while a notification is selected or action mode is active */
                if(NotificationAdapter.selectedNotification != null || isActionModeActive())
                    return 0;

                // Used to ask the adapter whether this row is already waiting to be deleted.
                int position = viewHolder.getAdapterPosition();
                NotificationAdapter adapter = (NotificationAdapter) recyclerView.getAdapter();

                // A row already scheduled for deletion while the adapter is in selection mode
                // cannot be swiped again.
                if (adapter.isSelectionMode() && adapter.isPendingDelete(position)) {
                    return 0;
                }

                // Falls back to the LEFT|RIGHT swipe directions given to the constructor.
                return super.getSwipeDirs(recyclerView, viewHolder);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // With no drag directions this is never asked to reorder, so returning false
                // changes nothing.
                return false;
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE){
                    View itemView = viewHolder.itemView;

                    // The icon is a square inset by a third of the row height. For a row 90 pixels
                    // tall, width is 30, and the icon takes the 30 by 30 box starting 30 pixels in
                    // from the edge and 30 from the top.
                    float height = itemView.getHeight();
                    float width = height / 3;
                    // The colour and the bitmap are fetched again on every frame of the swipe.
                    paint.setColor(ContextCompat.getColor(getContext(),R.color.delete_card_background));
                    Bitmap icon = AppUtils.drawableToBitmap(ContextCompat.getDrawable(getContext(),R.drawable.ic_multiselect_delete));

                    RectF iconDestination;

                    if (dX > 0){ // Swiping from left to right
                        // The coloured area runs from the left edge to left+dX, so it grows with
                        // the finger.
                        c.drawRect(itemView.getLeft(),itemView.getTop(),itemView.getLeft()+dX,itemView.getBottom(),paint);
                        iconDestination = new RectF(itemView.getLeft()+width, itemView.getTop()+width, itemView.getLeft()+(2*width),itemView.getBottom()-width);
                    } else { // Swiping from right to left
                        // dX is negative here, so right+dX lies inside the row and the area grows
                        // leftward from the right edge.
                        c.drawRect(itemView.getRight()+dX,itemView.getTop(),itemView.getRight(),itemView.getBottom(),paint);
                        iconDestination = new RectF(itemView.getRight()-2*width, itemView.getTop()+width, itemView.getRight()-width,itemView.getBottom()-width);
                    }
                    c.drawBitmap(icon,
                            null,
                            iconDestination,
                            paint);
                }
                // Called after the background is drawn, so the super call translates the row by dX
                // over the background.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // Captured as final so the dialog callbacks below can use the position after
                // onSwiped returns.
                final int swipedPosition=viewHolder.getAdapterPosition();
                final NotificationAdapter adapter = (NotificationAdapter) recyclerView.getAdapter();
                adapter.setSelectionMode(true);
                final boolean undo=adapter.isSelectionMode();
                // Reads the adapter's static list at the swiped position. Bookmarked items need a
                // confirmation before they are deleted.
                if(NotificationAdapter.notifications.get(swipedPosition).getStarred()){
                    new AlertDialog.Builder(getContext())
                            .setMessage("Delete a bookmarked item?")
                            .setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    adapter.deleteItem(swipedPosition);
                                }
                            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Rebinding the row brings back the view that was swiped off-screen.
                            // Without it the row would stay hidden while its data remains.
                            adapter.notifyItemChanged(swipedPosition);
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Dismissing the dialog with back or an outside tap restores the row
                            // the same way as choosing no.
                            adapter.notifyItemChanged(swipedPosition);
                        }
                    }).show();
                }else if(undo){
                    // When the adapter reports selection mode, the deletion is scheduled instead
                    // of applied at once.
                    adapter.scheduleDelete(swipedPosition);
                }else{
                    adapter.deleteItem(swipedPosition);
                }

            }
        };
        (new ItemTouchHelper(itemTouchHelperCallback)).attachToRecyclerView(recyclerView);
    }

    /**
     * Runs MainActivity's sync calls for subscriptions, deleted,
     * read and bookmarked notifications.
     */
    private void refreshMainActivity() {
        // Called from the refresh AsyncTask's background work, before fetchNotifications, with the
        // fragment's context.
        MainActivity.fetchSubscriptions(getContext());
        MainActivity.deleteNotifications(getContext());
        MainActivity.syncReadNotifications(getContext());
        MainActivity.syncStarredNotifications(getContext());
    }

    /**
     * Initializes ActionMode callbacks when multiselect mode is initiated
     * for mark as read, select all, bookmark, remove bookmark, discard reminders,
     * select multiple notifications
     */
    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.multiselect_menu, menu);
            // On the Bookmarks tab the first item of the multiselect menu is hidden.
            if(MainActivity.currentTab.equals("Bookmarks")) {
                menu.getItem(0).setVisible(false);
            }

            /* The drawer layout may be missing */
            if(drawerLayout != null) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
            // The spinner stops and pull-to-refresh is disabled, so a reload cannot change
            // positions while items are selected.
            swipeRefreshLayout.setRefreshing(false);
            swipeRefreshLayout.setEnabled(false);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the ActionMode that the menu was not changed, so invalidate()
            // only triggers this call.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                // Finishing the mode leads to onDestroyActionMode, which clears the selection.
                case R.id.home:
                    mode.finish();
                    return true;

                case R.id.multiselect_select_all:
                    // Calls updateSelection only for unselected positions, since a second toggle
                    // would unselect an item. With five items and two selected, three calls run,
                    // and the title shows 3, 4 and then 5.
                    for (int i = 0; i < adapter.notifications.size(); i++) {
                        if(!adapter.getSelectedPositions().contains(i)) {
                            updateSelection(i);
                        }
                    }
                    return true;

                case R.id.multiselect_mark_as_read:
                    // Each bulk action hands the selected positions to the adapter before finish()
                    // clears the selection in onDestroyActionMode.
                    adapter.markRead(adapter.getSelectedPositions());
                    mode.finish();
                    return true;

                case R.id.multiselect_discard_reminders:
                    adapter.cancelReminders(adapter.getSelectedPositions());
                    mode.finish();
                    return true;
                case R.id.multiselect_remove_bookmarks:
                    adapter.markStarred(adapter.getSelectedPositions(),false);
                    mode.finish();
                    return true;
                case R.id.multiselect_bookmark:
                    adapter.markStarred(adapter.getSelectedPositions(),true);
                    mode.finish();
                    return true;

                case R.id.multiselect_delete:
                    // Confirm, decline and cancel all end the mode. Only confirming removes the
                    // items.
                    new AlertDialog.Builder(getContext())
                            .setMessage("Are you sure you want to delete these items?")
                            .setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    adapter.removeItems(adapter.getSelectedPositions());
                                    mode.finish();
                                }
                            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mode.finish();
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            mode.finish();
                        }
                    }).show();
                    return true;

                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing actionMode here lets swipes work again and makes item clicks do nothing
            // until the next long press.
            adapter.clearSelection();
            actionMode = null;
            if(drawerLayout != null) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
            // Refresh is enabled again. The spinner is not restarted, so the next pull starts a
            // new fetch.
            swipeRefreshLayout.setEnabled(true);
        }
    }
}
