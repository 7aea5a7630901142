/*
 * Shows a single image that arrives asynchronously, at a given position, and reports clicks and
 * closing to listeners. onShow starts the load and tries to show the image at once. After that,
 * update keeps calling tryShowImage until the image is shown or has failed. The shown frame can be
 * a still image or an animation built from the image's byte arrays.
 */
package com.jalrorel.sdk.external.gui;

import com.jalrorel.sdk.AsyncImage;
import com.jalrorel.sdk.OnResultListener;

import java.util.Hashtable;

class AsyncImagePanel extends BaseWindow {
  private AsyncImage image = null;
  private OnResultListener onClickListener = null;
  private OnResultListener onCloseListener = null;
  private Hashtable panelComponents = null;

  public AsyncImagePanel(GUIController baseController, AsyncImage image, int x, int y, int anchor, OnResultListener onClick, OnResultListener onClose) {
    super(baseController);

    this.image = image;
    this.x = x;
    this.y = y;
    this.anchor = anchor;

    this.onClickListener = onClick;
    onCloseListener = onClose;
  }

  /**
   * Setting image to null in both the ready and the error case ends polling in update. A failed
   * image leaves the panel empty.
   */
  private final void tryShowImage() {
    if (image.isReady()) {
      showImage(image);
      image = null;
      refresh();
    } else if (image.isLoadingError())
      image = null;
  }

  @Override
  protected Widget createScene() {
    Hashtable slots = new Hashtable();
    slots.put("OnAsyncImageClick", new LayoutLoader.Slot(65537));

    GUIController ctrl = getController();
    SpriteLookup animStore = ctrl.getAnimationStore();
    ResourceLookup fonts = ctrl.getFontStore();
    LayoutLoader loader = LayoutLoader.load(ScreenResources.getGuiPath("/gui/asyncImagePanel.wxs"));
    Widget root  = loader.build(slots, fonts, animStore);
    panelComponents = loader.getVariableIndices();
    return root;
  }

  /**
   * Synchronized with onShow and close, so polling does not run while the image is being started
   * or the panel is being closed.
   */
  @Override
  synchronized public void update(long t) {
    if (! autoClose)
      if (image != null)
        tryShowImage();

    super.update(t);
  }

  final void showImage(AsyncImage img) {
    // Any failure while building the sprite is printed and the panel stays without a picture.
    try {
      Widget parent = lookupNode(getRootNode(), panelComponents, "AsyncImage");

      if (img.isAnimation()) {
        byte[][] anim = img.getAnimation();
        SpriteSheet sph = new SpriteSheet();
        sph.loadSpritesFromBytes(anim[1], anim[0], null, null);
        parent.addSprite(8, sph, 0, true);
      } else
        parent.addSprite(8, img.getImage());

      parent.refresh();
    } catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  @Override
  protected void processEvent(GuiSpot spot) {
    switch (spot.getSpotType()) {
    case 65537:
      if (onClickListener != null) {
        try {
          Widget.Offset offs = (Widget.Offset)spot.getData();
          // The listener receives the click's offset origin as a two-element {x, y} array.
          onClickListener.onResult(new int[] { offs.origin.x, offs.origin.y });
        } catch (Throwable ex) {
          ex.printStackTrace();
        }
      }
      break;
    }
  }

  @Override
  synchronized public void onShow(boolean in) {
    super.onShow(in);
    if (image != null) {
      image.load();
      tryShowImage();
    }

    // The position is applied after showing, from the values stored in the constructor.
    setPosition(x, y, anchor);
    refresh();
  }

  @Override
  public boolean isModal()
  { return false; }

  @Override
  synchronized public void close() {
    super.close();
    panelComponents = null;
    if (onCloseListener != null)
      onCloseListener.onResult(null);
  }
}
