/*
 * Adapts a list of NearbyUser to two-line rows with the nickname above a text that shows whether
 * the user can still be greeted. The list is held by reference, so changes the owner makes show
 * after notifyDataSetChanged.
 */
package com.cydero.seeklove2.adatper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cydero.seeklove2.bean.NearbyUser;

import java.util.List;

/** A row a user: the nickname, and whether the user can still be greeted. */
public class NearbyAdapter extends BaseAdapter {

    private final Context context;
    private final List<NearbyUser> users;

    public NearbyAdapter(Context context, List<NearbyUser> users) {
        this.context = context;
        this.users = users;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    /** The position, by which EyesOnActivity's click handler indexes its users. */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row gets both texts rewritten, so no old user's text can remain.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        NearbyUser user = users.get(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(user.getNickname());
        ((TextView) row.findViewById(android.R.id.text2)).setText(user.getCan_say_hi() == 1 ? "可以打招呼" : "已打过招呼");
        return row;
    }
}
