/*
 * Abstract widget base that holds position, size, ordering and dirty-state fields and gives every
 * method an empty default for subclasses to override. Some defaults still return values: GetRect
 * and GetAbsPos return new zero-filled objects, Intersects and IsBelow return false, and HasWidget
 * returns true for any argument. No shown method reads or writes the public fields, so subclasses
 * decide their meaning.
 */
package com.jalrorel.game.kingdom.games.mach3game.utils;

import android.graphics.Point;
import android.graphics.Rect;


public abstract class WidgetContainer {

	public int mX;
	public int mY;
	public int mWidth;
	public int mHeight;

	public int mPriority;
	public int mZOrder;
	public boolean mClip;
	public boolean mHasAlpha;
	public boolean mDirty;
	public boolean mUpdateIteratorModified;
	public int mUpdateCnt;
	public long mLastWMUpdateCount;

	public Rect GetRect() { return new Rect(); }

	public boolean Intersects(WidgetContainer theWidget) { return false; }

	public void AddWidget(Object theWidget) {}
	public void RemoveWidget(Object theWidget) {}
	public boolean HasWidget(Object theWidget) { return true; }
	public void DisableWidget(Object theWidget) {}
	public void RemoveAllWidgets(boolean doDelete, boolean recursive) {}
	public void SetFocus(Object theWidget) {}
	public boolean IsBelow(Object theWidget1, Object theWidget2) { return false; }
	public void MarkAllDirty() {}
	public void BringToFront(Object theWidget) {}
	public void BringToBack(Object theWidget) {}
	public void PutBehind(Object theWidget, Object theRefWidget) {}
	public void PutInfront(Object theWidget, Object theRefWidget) {}

	public Point GetAbsPos() { return new Point(); }

	public void MarkDirtyFull() {}
	public void MarkDirtyFull(WidgetContainer theWidget) {}
	public void MarkDirty(WidgetContainer theWidget) {}
	public void AddedToManager(Object theWidgetManager) {}
	public void RemovedFromManager(Object theWidgetManager) {}

	public void Update() {}
	public void UpdateAll(Object theFlags) {}
	public void UpdateF(float theFrac) {}
	public void UpdateFAll(Object theFlags, float theFrac) {}
	public void Draw() {}

	public void DrawAll(Object theFlags) {}
	public void SysColorChangedAll() {}
	public void SysColorChanged() {}

}
