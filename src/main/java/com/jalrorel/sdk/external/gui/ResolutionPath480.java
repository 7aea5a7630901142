/*
 * Points resource lookups at the fixed 480 resource path.
 */
package com.jalrorel.sdk.external.gui;

class ResolutionPath480  extends ResourceBase
{
	public ResolutionPath480()
	{
	}
	
	@Override
	public String getResourceName()
	{
		return "/yourcraft/480";
	}
}
