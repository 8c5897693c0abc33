/*
 * Pairs a screen name with a ServerState. The no-argument constructor leaves both fields null, and
 * the getters return the fields as stored.
 */
package com.dravania.sharelens.net.gson;

import com.dravania.sharelens.ServerState;

public class NodeState {
	String screenName;
	ServerState serverState;
	public NodeState()
	{
		
	}
	public NodeState(String displayName, ServerState ss)
	{
		this.screenName=displayName;
		this.serverState=ss;
	}
	public ServerState getServerState()
	{
		return serverState;
	}
	public String getScreenName()
	{
		return screenName;
	}
}
