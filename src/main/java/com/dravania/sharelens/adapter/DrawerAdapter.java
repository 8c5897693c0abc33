/*
 * Feeds a list view from a caller-supplied list of DrawerItem that the adapter edits in place.
 * Every method that changes the list locks on it and scans it for REMOTEPREVIEW rows matched by
 * node name. Most of these methods then call notifyDataSetChanged so the view rereads the list.
 * Row building is handed to each item's own getView.
 */
package com.dravania.sharelens.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dravania.sharelens.net.gson.NodeState;

import java.util.Iterator;
import java.util.List;

public class DrawerAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * Shared with the caller and used as the lock for every scan below; getCount and getItem read
	 * it without locking.
	 */
	private List<DrawerItem> data;
	private final Context context;
	
	
	public DrawerAdapter(Context context,List<DrawerItem> data)
	{
		inflater  = LayoutInflater.from(context);
		this.data = data;
		this.context=context;
		
		
		
	}
	
	
	/**
	 * Drops any remote row with this name, then inserts the new one sub places before the end, so
	 * the last sub rows stay below it. The index uses the size after removal: with 6 rows left and
	 * sub 2, the row goes to index 4. List.add throws IndexOutOfBoundsException unless sub lies
	 * between 0 and that size.
	 */
	public void addRemoteNode(final String name,final String screenName,final View.OnClickListener onClickImage,int sub)
	{
		synchronized(data)
		{
		for (Iterator<DrawerItem> it = data.iterator(); it.hasNext();) {
		    DrawerItem itm = it.next();
		    if (itm.getType()==DrawerItemType.REMOTEPREVIEW&&name.equals(itm.getNodeName()))
		    {
		        it.remove();
		    }
		}
		
		data.add(data.size()-sub,DrawerItem.createRemotePreview(name, screenName, onClickImage));
		
		notifyDataSetChanged();
		}
		
	}
	
	/**
	 * Only the screen name is taken from nodeState, and it goes to every remote row with this
	 * name.
	 */
	public void setRemoteState(String name,NodeState nodeState)
	{
		synchronized(data)
		{
        
        Iterator<DrawerItem> it = data.iterator();
        while(it.hasNext())
        {
            DrawerItem itm = it.next();            
            if (itm.getType()==DrawerItemType.REMOTEPREVIEW&&name.equals(itm.getNodeName()))
            {
            	itm.setScreenName(nodeState.getScreenName());
            }
        }
        notifyDataSetChanged();
		}
	}
	
	/**
	 * remove remote node
	 * @param name
	 */
	public void removeRemoteNode(String name){
		synchronized(data){
		
        Iterator<DrawerItem> it = data.iterator();
        while(it.hasNext())
        {
            DrawerItem itm = it.next();            
            if (itm.getType()==DrawerItemType.REMOTEPREVIEW&&name.equals(itm.getNodeName()))
            {
            	it.remove();
            }
        }
        notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public DrawerItem getItem(int position) throws IndexOutOfBoundsException {
		return data.get(position);
	}

	/**
	 * Returns the position itself for an index in 0..getCount()-1, and -1 otherwise.
	 */
	@Override
	public long getItemId(int position) throws IndexOutOfBoundsException {
		if (position<getCount()&&position>=0)
			return position;
		else
			return -1;
	}
	
	@Override
	public int getViewTypeCount() {
		return 1;
	}
	
		
	/**
	 * Ignores convertView, so each call builds a fresh row.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getItem(position).getView(inflater);
	}



    /**
     * An empty node name targets OWNPREVIEW rows, and any other name targets remote rows with that
     * name. The bitmap is only stored on the item and appears when the row is next built.
     */
    public void thumbReceived(String nodename, Bitmap b) {
        synchronized(data){
        if (nodename.equals("")){//self
            for (final DrawerItem itm : data) {
                if (itm.getType()==DrawerItemType.OWNPREVIEW)
                    itm.setThumbnail(b);
            }           
        }
        else{
            for (final DrawerItem itm : data) {
                if (itm.getType()==DrawerItemType.REMOTEPREVIEW && nodename.equals(itm.getNodeName()))
                    itm.setThumbnail(b);
            }
        }
        }

    }


    /**
     * Removes every remote row whatever its name and leaves all other rows in place.
     */
    public void removeAllRemoteNodes() {
        synchronized(data){
        
        for (Iterator<DrawerItem> it = data.iterator(); it.hasNext();) {
            DrawerItem itm = it.next();
            if (itm.getType()==DrawerItemType.REMOTEPREVIEW)
            {
                it.remove();
            }
            
        }
        notifyDataSetChanged();
        }
        
    }
}
