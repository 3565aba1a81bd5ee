/*
 * Shows preference subgroups grouped by category, as a list of sections that each hold their own
 * nested list. Every outer item is one list of Preferences. Binding a section sets its header from
 * that list and hands the whole list to a fresh SubgroupAdapter with a vertical
 * LinearLayoutManager. The context captured when a row is inflated is reused when rows are bound.
 */
package in.channeli.notifi.adapters;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.channeli.notifi.R;
import in.channeli.notifi.models.Preferences;

import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter {
    /**
     * One inner list per section. When there is more than one section, each inner list must be
     * non-empty, because its first element supplies the header.
     */
    List<List<Preferences>> categories;
    Context context;
    String appName;

    public CategoryAdapter(List<List<Preferences>> categories, String appName) {
        this.categories = categories;
        this.appName = appName;
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder {

        TextView header;
        RecyclerView subgroupList;

        public CategoryViewHolder(View itemView) {
            super(itemView);

            header = (TextView) itemView.findViewById(R.id.category_header);
            subgroupList = (RecyclerView) itemView.findViewById(R.id.inner_rv_subgroup);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((CategoryViewHolder)holder, position);
    }

    public CategoryViewHolder inflateHolder (final ViewGroup parent, int viewType) {
        View singleRow = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_row_subscription_subgroups, parent, false);
        context = parent.getContext();
        return new CategoryViewHolder(singleRow);
    }

    public void bindHolder(final CategoryViewHolder holder, int position) {
        // With a single category the header is hidden. Otherwise each section shows the category
        // of its first item: with two sections, the headers come from get(0) of each of the two
        // lists.
        if (categories.size() == 1) {
            holder.header.setVisibility(View.GONE);
        } else {
            holder.header.setVisibility(View.VISIBLE);
            holder.header.setText(categories.get(position).get(0).getCategory());
        }

        // A new adapter and layout manager are set on every bind, so a recycled row never keeps
        // the subgroups of the section it showed before.
        SubgroupAdapter subgroupAdapter = new SubgroupAdapter(categories.get(position), appName);

        holder.subgroupList.setAdapter(subgroupAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        holder.subgroupList.setLayoutManager(layoutManager);
    }

    @Override
    public int getItemCount() {
        if (categories == null) {
            return 0;
        } else {
            return categories.size();
        }
    }
}
