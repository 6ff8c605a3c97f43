/*
 * Shows room occupants in a list. Each row's data map holds a MUCUser under the key "item",
 * getView fills a roster row layout from it, and getIconDrawable turns the numeric status into a
 * presence icon.
 */
package net.valvoza.jabiru.muc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import net.valvoza.jabiru.R;

public class MUCUserListAdapter extends SimpleAdapter {
	
	 private LayoutInflater mInflater;
	 private List<? extends Map<String, ?>> userList;

	 public MUCUserListAdapter(Context context,
             List<? extends Map<String, ?>> data, int resource,
             String[] from, int[] to) {
		 	super(context, data, resource, from, to);
		    mInflater = LayoutInflater.from (context);
		    userList = data;
	 }
	 
	 @Override
	 public View getView(int position, View convertView, ViewGroup parent) {
		 // Rows are bound here, not through SimpleAdapter's from/to mapping, so every row map must
		 // contain a MUCUser under "item".
		 MUCUser item = (MUCUser)userList.get (position).get("item");
	     View v = convertView;
	     // Reuses a recycled row when the list supplies one and inflates a new row otherwise.
	     if(v==null)
	     { 
	    	 v = mInflater.inflate(R.layout.roster_child,null); 
	     }

	     ((TextView)v.findViewById(R.id.roster_nick)).setText(item.getNick());
         ((TextView)v.findViewById(R.id.roster_statusmsg)).setText((item.getStatusMessage()==null)? "" : item.getStatusMessage());
         ((ImageView)v.findViewById(R.id.roster_status)).setImageResource(getIconDrawable(item.getStatus()));

	     return v;
	 }
	 
     public static int getIconDrawable(int status)
     {
         // Status values outside 1 to 5 fall through to the offline icon.
         int iconId = R.drawable.jabber_offline;

         switch (status)
         {
             case 1:
                 iconId = R.drawable.jabber_chat;
                 break;

             case 2:
                 iconId = R.drawable.jabber_online;
                 break;

             case 3:
                 iconId = R.drawable.jabber_away;
                 break;

             case 4:
                 iconId = R.drawable.jabber_xa;
                 break;

             case 5:
                 iconId = R.drawable.jabber_dnd;
                 break;
         }

         return iconId;
     }
}
