package in.channeli.notifi.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import in.channeli.notifi.R;
import in.channeli.notifi.models.Token;

import java.util.HashMap;
import java.util.List;

/**
 * Adapter of the navigation drawer menu. Groups are the menu entries; only "View by apps" has
 * children, the names of the subscribed apps.
 */
public class ExpandableMenuAdapter extends BaseExpandableListAdapter {

    /**
     * The highlighted row: a group position, or a child position of group 1 ("View by apps").
     * MainActivity sets one of them to -1 when it selects the other.
     */
    public static int selectedGroup = 0;
    public static int selectedChild = -1;

    Context context;
    List<Token> groups;
    HashMap<Token, List<String>> children;
    ExpandableListView listView;

    public ExpandableMenuAdapter(Context context, List<Token> groups, HashMap<Token, List<String>> children,
                                 ExpandableListView listView) {
        this.context = context;
        this.groups = groups;
        this.children = children;
        this.listView = listView;
    }

    // Colours a row as selected or not
    private void highlight(TextView title, ImageView icon, boolean selected) {
        if (selected) {
            int color = ContextCompat.getColor(context, R.color.colorPrimary);
            title.setTextColor(color);
            if (icon != null)
                icon.setColorFilter(color);
        } else {
            title.setTextColor(ContextCompat.getColor(context, R.color.grey));
            if (icon != null)
                icon.clearColorFilter();
        }
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Groups without an entry in the map have no children
        List<String> list = children.get(groups.get(groupPosition));
        return (list == null) ? 0 : list.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children.get(groups.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.drawer_group_row, parent, false);
        }
        Token token = groups.get(groupPosition);
        TextView title = (TextView) convertView.findViewById(R.id.drawer_group_title);
        ImageView icon = (ImageView) convertView.findViewById(R.id.drawer_group_icon);
        title.setText(token.getValue());
        icon.setImageResource(token.getIcon());
        highlight(title, icon, groupPosition == selectedGroup);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.drawer_child_row, parent, false);
        }
        TextView title = (TextView) convertView.findViewById(R.id.drawer_child_title);
        title.setText((String) getChild(groupPosition, childPosition));
        highlight(title, null, groupPosition == 1 && childPosition == selectedChild);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Needed for the child click listener to be called
        return true;
    }
}
