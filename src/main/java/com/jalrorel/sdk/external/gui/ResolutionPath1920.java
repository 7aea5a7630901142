/*
 * Points resource lookups at the fixed 1920 resource path.
 */
package com.jalrorel.sdk.external.gui;

class ResolutionPath1920  extends ResourceBase
{
	public ResolutionPath1920()
	{
	}
	
	@Override
	public String getResourceName()
	{
		return "/yourcraft/1920";
	}
}
