/*
 * Filters a notification list against a search query and pushes the result into a shared adapter.
 * performFiltering checks every notification in the list given at construction and returns the
 * matches. publishResults then assigns them to the adapter's notifications field, shows or hides a
 * no-results image, and refreshes the adapter. The RecyclerView's parent must be a RelativeLayout
 * holding the no_results_found view, or the cast fails.
 */
package in.channeli.notifi.utilities;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import in.channeli.notifi.R;
import in.channeli.notifi.adapters.NotificationAdapter;
import in.channeli.notifi.models.Notification;

import java.util.ArrayList;
import java.util.List;

public class NoticeFilter extends Filter {

    /**
     * The unfiltered source list; every search starts from it, so one query's results never narrow
     * the next.
     */
    List<Notification> items;
    NotificationAdapter adapter;
    RecyclerView recyclerView;


    public NoticeFilter(List<Notification> originalNotificationsList, RecyclerView recyclerView, NotificationAdapter adapter){
        this.items= originalNotificationsList;
        this.adapter= adapter;
        this.recyclerView= recyclerView;
    }
    @Override
    protected FilterResults performFiltering(CharSequence propsectiveLetters) {
        FilterResults results= new FilterResults();
        if (propsectiveLetters != null && propsectiveLetters.length()>0){
            // Upper-casing both the query and the fields makes matching case-insensitive, so "big
            // Hall" becomes BIG and HALL. Consecutive spaces yield empty words, which match any
            // text.
            String[] possibleSubstrings= propsectiveLetters.toString().toUpperCase().split(" ");
            List<Notification> filteredList= new ArrayList<>();
            boolean matches;
            for(int i=0; i< items.size(); i++){
                // Every word must appear in either the notification text or the title
                matches=true;
                // The loop keeps checking after a miss, but a single unmatched word leaves matches
                // false.
                for(String item: possibleSubstrings){
                    if (!items.get(i).getNotificationText().toUpperCase().contains(item)) {
                        if (!items.get(i).getTitle().toUpperCase().contains(item)) {
                            matches = false;
                        }
                    }
                }
                if (matches){
                    filteredList.add(items.get(i));
                }
            }
            results.count=filteredList.size();
            results.values=filteredList;

        }
        else {
            // A null or empty query returns the original list itself, so everything is shown.
            results.count=items.size();
            results.values= items;
        }
        return results;
    }

    @Override
    protected void publishResults(CharSequence propsectiveLetters, FilterResults filterResults) {
        // The adapter's list is replaced before notifyDataSetChanged, so the redraw uses the
        // filtered items.
        adapter.notifications=(List<Notification>) filterResults.values;
        RelativeLayout noResultsParent = (RelativeLayout) recyclerView.getParent();
        ImageView noResultsImageView;
        noResultsImageView = (ImageView) noResultsParent.findViewById(R.id.no_results_found);
        // Only an empty result shows the no-results image; any match hides it again.
        if (filterResults.count == 0) {
            noResultsImageView.setVisibility(View.VISIBLE);
            noResultsImageView.setImageResource(R.mipmap.no_search_results);
        } else {
            noResultsImageView.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
    }
}
