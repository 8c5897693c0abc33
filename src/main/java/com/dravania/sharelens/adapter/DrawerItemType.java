/*
 * Row kinds that DrawerItem factories assign and getView switches on.
 */
package com.dravania.sharelens.adapter;

public enum DrawerItemType
{
	HEADER,SMALLHEADER,OWNPREVIEW,REMOTEPREVIEW,CLICKITEM,ITALICSTEXT
}
