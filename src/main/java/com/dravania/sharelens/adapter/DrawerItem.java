/*
 * Models one drawer row whose type decides which fields matter and how the row is drawn. Static
 * factories set the type and only the fields that kind of row uses. getView then switches on the
 * type, inflates that kind's layout and binds its text, icon, tag, listeners and any stored
 * thumbnail. HEADER and OWNPREVIEW rows ask the application's chord controller for the server
 * state on each build to pick their share or stop button. A new view is inflated on every call, so
 * setter changes show on the next build.
 */
package com.dravania.sharelens.adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravania.sharelens.R;
import com.dravania.sharelens.ServerState;
import com.dravania.sharelens.platform.ShareLensApplication;

public class DrawerItem
{
	private DrawerItemType type;
	/**
	 * Text for HEADER, SMALLHEADER, CLICKITEM and ITALICSTEXT rows; remote rows show screenName
	 * instead.
	 */
	private String header;
	
	/**
	 * Null until setThumbnail is called; while null, preview rows keep the layout's default image.
	 */
	private Bitmap thumbnail;
	/**
	 * Set only for REMOTEPREVIEW rows. The adapter matches rows on it, and getView builds the
	 * image tag from it.
	 */
	private String nodename;
	private String screenName;
	
	/**
	 * Used only by ITALICSTEXT rows, as the tag on their text view.
	 */
	private String tag;
	private OnClickListener onImageClickedListener;
	private OnClickListener onButtonClickedListener;
	/**
	 * Drawable resource id for SMALLHEADER and CLICKITEM rows; it stays zero on other kinds.
	 */
	private int iconId;
	
	public static DrawerItem createHeader(String header,OnClickListener onButtonClickedListener)
	{
		DrawerItem result = new DrawerItem();
		result.header = header;		
		result.type =DrawerItemType.HEADER;
		result.onButtonClickedListener = onButtonClickedListener;

		
		return result;
	}

	public static DrawerItem createSmallHeader(String header,int iconId)
	{
		DrawerItem result = new DrawerItem();
		result.header = header;		
		result.type =DrawerItemType.SMALLHEADER;
		result.iconId = iconId;
		return result;
	}

	
	/**
	 * The own preview has no header or node name, and its image and share button get separate
	 * listeners.
	 */
	public static DrawerItem createOwnPreview(OnClickListener clickedImageListener,OnClickListener onButtonClickedListener ) {
	    DrawerItem result = new DrawerItem();
	    result.type=DrawerItemType.OWNPREVIEW;  
	    result.onImageClickedListener = clickedImageListener;
	    result.onButtonClickedListener = onButtonClickedListener;
		return result;
	}
	
	public static DrawerItem createClickItem(OnClickListener buttonClickedListener,String header,int iconId) {
		DrawerItem result = new DrawerItem();
		result.type=DrawerItemType.CLICKITEM;
		result.iconId = iconId;
		result.header = header;
		result.onButtonClickedListener = buttonClickedListener;
		
		
		return result;
	}

	public static DrawerItem createItalicsText(String text,String tag) {
		DrawerItem result = new DrawerItem();
		result.type=DrawerItemType.ITALICSTEXT;
		result.tag = tag;
		result.header = text;
		
		return result;
	}
	
	
	public static DrawerItem createRemotePreview(String nodename,String screenName,OnClickListener clickedImageListener) {
		DrawerItem result = new DrawerItem();
		result.nodename = nodename;
		result.screenName = screenName;
		result.type=DrawerItemType.REMOTEPREVIEW;
		result.onImageClickedListener = clickedImageListener;
		return result;
	}
	

	public DrawerItemType getType() {
		return type;
	}

	
	public String getHeader() {
		return header;
	}

	
	public void setThumbnail(Bitmap thumb)
	{
		thumbnail = thumb;
	}
	
	
	/**
	 * Inflates with no parent, so each call returns a new view that is not yet attached.
	 */
	public View getView(LayoutInflater inflater)
	{
		View result = null;
		switch (type)
		{
		case HEADER:
			result = inflater.inflate(R.layout.headerrow, null);
			TextView t = (TextView)result.findViewById(R.id.textView1);		
			Button b = (Button)result.findViewById(R.id.imageTextBtn);
                b.setOnClickListener(onButtonClickedListener);
			    t.setText(getHeader());
			// Disables the row view itself; the button keeps its own listener.
			result.setEnabled(false);
            ServerState serverState = ShareLensApplication.instance.getChordController().getServerState();
            // ON gives a cancel icon and "Stop sharing", and OFF gives a share icon and "Tap to
            // share". Any other state leaves the layout's default icon and text.
            if (serverState==ServerState.ON)
            {
                b.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_cancel, 0,0, 0);
                b.setText("Stop sharing");
            }
            if (serverState==ServerState.OFF)
            {               
                b.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_share, 0,0, 0);
                b.setText("Tap to share");
            }
			break;
		case SMALLHEADER:
			result = inflater.inflate(R.layout.smallheaderrow, null);
			TextView t1 = (TextView)result.findViewById(R.id.textView1);	
			ImageView icon = (ImageView)result.findViewById(R.id.icon);
			icon.setImageDrawable(inflater.getContext().getResources().getDrawable(iconId));
			t1.setText(getHeader());
			break;
		case ITALICSTEXT:
			result = inflater.inflate(R.layout.italicsheaderrow, null);
			TextView t2 = (TextView)result.findViewById(R.id.italicsTextView);	
			t2.setTag(getTag());
			t2.setText(getHeader());			
			break;
			
		
		case OWNPREVIEW:
            result = inflater.inflate(R.layout.ownpreviewrow, null);
            ImageView img = (ImageView)result.findViewById(R.id.selfImageView);
            // Tagged "node_self"; remote images are tagged "node_" plus their node name instead.
            img.setTag("node_self");
            img.setOnClickListener(onImageClickedListener);          
            ImageButton shareButton = (ImageButton)result.findViewById(R.id.shareButton);
            ServerState ss = ShareLensApplication.instance.getChordController().getServerState();
            if (ss==ServerState.ON)
            {
                shareButton.setImageResource(R.drawable.ic_action_cancel);
                
            }
            if (ss==ServerState.OFF)
            {               
                shareButton.setImageResource( R.drawable.ic_action_share);
            }           
            		
            shareButton.setOnClickListener(onButtonClickedListener);  
            
            if (thumbnail!=null)
        	{
        		img.setImageBitmap(thumbnail);
        	}
            
			break;
		case CLICKITEM:
			result = inflater.inflate(R.layout.preferencesrow, null);			
			ImageButton preferencesButton = (ImageButton)result.findViewById(R.id.preferencesButton);
			TextView t3 = (TextView)result.findViewById(R.id.textView1);	
            ImageView icn= (ImageView)result.findViewById(R.id.itemicon);
            icn.setImageResource(iconId);
			t3.setText(header);
			preferencesButton.setOnClickListener(onButtonClickedListener);
			// The small button and the whole row call the same listener.
			result.setOnClickListener(onButtonClickedListener);
			
			break;
		
		case REMOTEPREVIEW:
		    result = inflater.inflate(R.layout.remotepreviewrow, null);
            // Reuses the img variable declared in the OWNPREVIEW case, since all switch cases
            // share one scope.
            img = (ImageView)result.findViewById(R.id.remoteImageView);
            TextView remoteText = (TextView)result.findViewById(R.id.remoteScreenName);
            remoteText.setText(screenName);
            img.setOnClickListener(onImageClickedListener);
            // For node name "tab1" the tag becomes "node_tab1".
            img.setTag("node_"+nodename);
             if (thumbnail!=null)
    		 {
    			img.setImageBitmap(thumbnail);
    		 }
            break;
		}
		return result;
		
	}

	
	
	private String getTag() {
		return tag;
	}

	
	public String getNodeName() {		
		return nodename;
	}
	
	/**
	 * Changes only the model; the new name shows on the next getView.
	 */
	public void setScreenName(String screenName)
	{
		this.screenName = screenName;
	}

    public void setHeader(String newHeader) {
        header= newHeader;        
    }
}
