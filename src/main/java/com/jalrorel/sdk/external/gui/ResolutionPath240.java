/*
 * Points resource lookups at the fixed 240 resource path.
 */
package com.jalrorel.sdk.external.gui;

class ResolutionPath240  extends ResourceBase
{
	public ResolutionPath240()
	{
	}
	
	@Override
	public String getResourceName()
	{
		return "/yourcraft/240";
	}
}
