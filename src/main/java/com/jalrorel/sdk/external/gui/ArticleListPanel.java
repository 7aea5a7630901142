/*
 * Shows a scrollable list of articles, one panel per article, each with a title, a text, an
 * optional image and a full-text area that expands and collapses. onShow builds the panels from
 * the listElement layout, starts the icon loads and fills the text. After that, update polls the
 * icons through checkImagesReady and advances one ScrollAnimator per panel. The animators are
 * created on the first element click, and their completion listeners call back into hideFullText
 * and onElementExpanded. All image panels share the width held in maxImageWidth so the image
 * column lines up, and close passes the article array, with its updated shown flags, to the back
 * listener.
 */
package com.jalrorel.sdk.external.gui;

import com.jalrorel.sdk.AsyncImage;
import com.jalrorel.sdk.OnResultListener;
import com.jalrorel.sdk.Utils;
import com.jalrorel.sdk.gui.Article;
import com.jalrorel.sdk.gui.Button;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

class ArticleListPanel extends BaseWindow {
  private Article[] articles = null;
  private OnResultListener onBackListener = null;
  /**
   * Name-to-index map of the list layout, filled by createScene and used by lookupNode in onShow.
   */
  Hashtable panelTemplates = null;
  /**
   * Name-to-index map taken from the first built element panel; every element comes from the same
   * layout file, so it is reused for all of them.
   */
  Hashtable elementTemplates = null;
  AbstractLayout scroller = null;
  final Vector elementPanels = new Vector();
  private int maxImageWidth = 0;
  /**
   * One ScrollAnimator per element panel, in the same index order as elementPanels; it stays empty
   * until the first click on an element.
   */
  final Vector elementControllers = new Vector();
  /**
   * Set once every icon is loaded or has failed, so checkImagesReady stops polling after that.
   */
  private boolean initialized = false;
  private boolean[] imageLoaded = null;

  public ArticleListPanel(GUIController baseController, Article[] articles, OnResultListener onBack) {
    super(baseController);
    this.articles = articles;
    onBackListener = onBack;
    // With a null array there is no load-state array, and checkImagesReady returns at once.
    if (articles != null)
      imageLoaded = new boolean[articles.length];
  }

  /**
   * Returns the first button of the article whose ID matches, or null when the article or its
   * button array is null or nothing matches.
   */
  private static final Button findButton(Article art, String id) {
    if ((art == null) || (art.buttons == null))
      return null;

    for (int i = 0; i < art.buttons.length; i++) {
      if (art.buttons[i].ID.equals(id))
        return art.buttons[i];
    }

    return null;
  }

  /**
   * Gives every element's image panel the shared maxImageWidth while keeping its current height,
   * so a wider icon that arrives later widens all the panels together.
   */
  private final void updateImagePanels() {
    Size tempSize = Size.getPool().obtain();
    int ul = articles.length;
    for (int i = 0; i < ul; i++) {
      Widget imgPanel = this.lookupNode((Widget)elementPanels.elementAt(i), elementTemplates, "imagePanel");
      imgPanel.setSelected(false);
      imgPanel.getSizeInto(tempSize);
      imgPanel.setSize(new Size(maxImageWidth, tempSize.height));
      imgPanel.setMinSize(new Size(maxImageWidth, tempSize.height));
    }
    // The pooled Size is only used to read heights and goes back to the pool here.
    Size.getPool().release(tempSize);
  }

  /**
   * Polls each icon once per call. An icon counts as settled once it is ready, has failed, or is
   * absent, and onImageLoaded runs only for ready icons. The first call that finds every icon
   * settled runs onImagesReady and sets initialized.
   */
  private final void checkImagesReady() {
    if ((articles == null) || (imageLoaded == null) || (initialized))
      return;

    boolean ready = true;

    for (int i = 0; i < articles.length; i++) {
      if (imageLoaded[i] || (articles[i] == null) || (articles[i].icon == null))
        continue;

      if (articles[i].icon.isReady()) {
        imageLoaded[i] = true;
        onImageLoaded(articles[i].icon, new Integer(i));
        continue;
      }

      if (articles[i].icon.isLoadingError()) {
        imageLoaded[i] = true;
        continue;
      }

      // An icon that is still loading keeps the whole list not ready until a later update call.
      ready = false;
    }

    if (ready) {
      onImagesReady();
      initialized = true;
    }
  }

  private final void onImagesReady() {
  }

  @Override
  public Widget createScene() {
    Hashtable slots = new Hashtable();
    // The back button's handler raises event type 65537, which processEvent turns into close.
    slots.put("OnBackButtonClick", new LayoutLoader.Slot(65537));

    GUIController ctrl = this.controller;
    SpriteLookup animStore = ctrl.getAnimationStore();
    ResourceLookup fonts = ctrl.getFontStore();

    LayoutLoader loader = LayoutLoader.load(ScreenResources.getGuiPath("/gui/listWidget.wxs"));
    Widget root  = loader.build(slots, fonts, animStore);
    panelTemplates = loader.getVariableIndices();
    return root;
  }

  Widget createElementPanel(int idx) {
    Hashtable slots = new Hashtable();
    // Both slots carry the element index, so processEvent reads it back as the spot value.
    slots.put("OnElementClick", new LayoutLoader.Slot(65538, idx));
    slots.put("OnGotoBtnClick", new LayoutLoader.Slot(65539, idx));

    GUIController ctrl = this.controller;
    SpriteLookup animStore = ctrl.getAnimationStore();
    ResourceLookup fonts = ctrl.getFontStore();

    LayoutLoader loader = LayoutLoader.load(ScreenResources.getGuiPath("/gui/listElement.wxs"));
    Widget root  = loader.build(slots, fonts, animStore);

    if (elementTemplates == null)
      elementTemplates = loader.getVariableIndices();

    Widget fullTextCont = this.lookupNode(root, elementTemplates, "fullTextContainer");
    // The full text stays hidden until expandElement shows it.
    fullTextCont.setVisible(false);

    return root;
  }

  @Override
  public void update(long t) {
    // Once a back key has set autoClose, image polling and animation stop while the base update
    // runs on.
    if (! autoClose) {
      checkImagesReady();

      int uc = elementControllers.size();
      for (int i = 0; i < uc; i++)
        ((ScrollAnimator)elementControllers.elementAt(i)).update(t);
    }

    super.update(t);
  }

  /**
   * If this icon is wider than any seen so far, every panel is resized as well; otherwise only
   * this element is updated. For example, with maxImageWidth 40 and a 64-pixel icon, the width
   * becomes 64 and all panels are widened.
   */
  void onImageLoaded(AsyncImage img, Object data) {
    boolean recalced = false;
    int iw = img == null ? 0 : img.getWidth();
    if (maxImageWidth < iw) {
      maxImageWidth = iw;
      recalced = true;
    }

    int idx = ((Integer)data).intValue();
    updateImage(idx);
    if (recalced)
      updateImagePanels();
  }

  @Override
  public void processEvent(GuiSpot spot) {
    switch (spot.getSpotType()) {
    case 65537:
      close();
      break;

    case 65538:
      // The spot value is the element index bound in createElementPanel, so a click toggles that
      // element.
      showElement(spot.getSpotValue());
      break;

    case 65539:
      // Opens the URL of the article's "download" button. When there is none nothing happens, and
      // fillElements has already hidden the button.
      int idx = spot.getSpotValue();
      Button btn = findButton(articles[idx], "download");
      if (btn != null) {
        Utils.openBrowser(btn.URL);

        try {
          Utils.track("news_jump", "" + articles[idx].id);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
      break;
    }
  }

  @Override
  public void onShow(boolean in) {
    Utils.track("news_show");

    super.onShow(in);

    Widget root = getRootNode();

    Widget backBtn = this.lookupNode(root, panelTemplates, "backButton");
    backBtn.setLabel("YC-T-28");
    scroller = (AbstractLayout)this.lookupNode(root, panelTemplates, "scrollerContainer");

    // The scroller root gets a vertical margin of screen width / 64, for example 3 pixels on a
    // 240-wide screen.
    Size pad = new Size(0, GUIController.screenWidth >> 6);
    scroller.getRoot().setMargin(pad);

    int ul = articles.length;
    for (int i = 0; i < ul; i++) {
      Widget e = createElementPanel(i);
      elementPanels.addElement(e);
      // Panels are added in article order, so element i, elementPanels[i] and articles[i] refer to
      // the same article.
      scroller.addComponent(e, 4098, 0);
      if (articles[i].icon != null) {
        articles[i].icon.load();

        Widget img = lookupNode(e, elementTemplates, "image");
        SpriteSheet ssh = this.controller.getGuiAnimation();
        int loader = ssh.indexOfTag("loader");
        if (loader >= 0) {
          // show the loader sprite until the icon arrives
          maxImageWidth = ssh.getFrame(loader).getWidth();
          Widget imgPanel = this.lookupNode(e, elementTemplates, "imagePanel");
          imgPanel.setSelected(false);
          imgPanel.setSize(new Size(ssh.getFrame(loader).getWidth(), ssh.getFrame(loader).getHeight()));
          imgPanel.setMinSize(new Size(ssh.getFrame(loader).getWidth(), ssh.getFrame(loader).getHeight()));

          img.setSelected(true);
          img.addSprite(8, ssh, loader);
          img.refresh();
        }
      }
    }

    // The order matters: widths come first, then text, then a poll. Icons that are already
    // available are placed before the first layout rather than on a later frame.
    computeMaxImageWidth();
    fillElements();
    Thread.yield();
    checkImagesReady();

    root.reset();
    // Layout runs last so it sees all panels, texts and image sizes set above.
    root.layoutAll();
  }

  void fillElements() {
    int ul = articles.length;
    for (int i = 0; i < ul; i++) {
      Widget e = (Widget)elementPanels.elementAt(i);
      Article art = articles[i];

      Widget title = this.lookupNode(e, elementTemplates, "titleTextField");
      title.addLabel(art.title);

      Widget text = this.lookupNode(e, elementTemplates, "textPanel");
      text.addLabel(art.text);

      if (findButton(art, "download") == null) {
        Widget goto_ = lookupNode(e, elementTemplates, "gotoBtn");
        goto_.setVisible(false);
      }

      // Restores the read look of articles marked shown in an earlier visit.
      if (articles[i].shown)
        markShown(i);
    }
  }

  void expandElement(final int idx) {
    Widget parent = (Widget)elementPanels.elementAt(idx);
    Widget fullTextCont = this.lookupNode(parent, elementTemplates, "fullTextContainer");
    fullTextCont.setVisible(true);

    // The root is updated after the full text becomes visible, so the layout includes it before
    // the animator is initialized and started.
    getRootNode().update();
    ScrollAnimator animator = (ScrollAnimator)elementControllers.elementAt(idx);
    if (! animator.isInitialized())
      animator.initialize();

    // When the scroll finishes, ElementExpandListener calls onElementExpanded with the result.
    animator.scrollTo(1000, new ElementExpandListener(this));
  }

  void onElementExpanded(int idx) {
  }

  @Override
  public boolean onKeyPressed(final int type, final int keyCode) {
    boolean handled = true;
    // Key 7 (back) released only sets autoClose, so update stops polling and the close
    // follows later; other keys go to the base handling.
    if (!autoClose && (keyCode == 7)) {
      if (type == 1)
        autoClose = true;
    } else {
      handled = super.onKeyPressed(type, keyCode);
    }

    return handled;
  }

  /**
   * Called from ElementCollapseListener after the scroll back completes, so the text disappears
   * only once the animation has ended.
   */
  void hideFullText(final int idx) {
    Widget parent = (Widget)elementPanels.elementAt(idx);
    Widget fullTextCont = this.lookupNode(parent, elementTemplates, "fullTextContainer");
    fullTextCont.setVisible(false);
  }

  void collapseElement(final int idx) {
    final ScrollAnimator animator = (ScrollAnimator)elementControllers.elementAt(idx);

    animator.scrollBack(1000, new ElementCollapseListener(this));
  }

  @Override
  public boolean isModal()
  { return true; }

  @Override
  public void close() {
    // Both lists are emptied so that a later onShow starts from no panels and createControllers
    // runs again.
    elementPanels.removeAllElements();
    elementControllers.removeAllElements();
    super.close();

    if (onBackListener != null)
      onBackListener.onResult(articles);
  }

  void updateImage(int idx) {
    // The index is checked against the built panels, so calls made before onShow or after close do
    // nothing.
    if ((idx < 0) || (idx >= elementPanels.size()))
      return;

    if (articles[idx].icon == null)
      return;

    int w = articles[idx].icon.getWidth();
    int h = articles[idx].icon.getHeight();

    Widget parent = (Widget)elementPanels.elementAt(idx);
    Widget img = lookupNode(parent, elementTemplates, "imagePanel");
    img.setSelected(false);
    // The surrounding panel takes the shared width, while the image widget below takes the icon's
    // own size.
    img.setSize(new Size(maxImageWidth, h));
    img.setMinSize(new Size(maxImageWidth, h));

    img = lookupNode(parent, elementTemplates, "image");
    Image i = articles[idx].icon.getImage();
    img.setSelected(false);
    img.setSize(new Size(w, h));
    img.setMinSize(new Size(w, h));

    // A sprite is added only when the icon has produced an image; otherwise the widget keeps its
    // size with no picture.
    if (i != null) {
      img.setSelected(true);
      img.addSprite(8, i);
      img.refresh();
    }
  }

  void computeMaxImageWidth() {
    // Gives the widest icon width, or 0 when no article has an icon. The value is read as reported
    // at call time.
    maxImageWidth = 0;
    int ul = articles.length;
    for (int idx = 0; idx < ul; idx++) {
      if (articles[idx].icon != null) {
        int w = articles[idx].icon.getWidth();
        if (w > maxImageWidth)
          maxImageWidth = w;
      }
    }
  }

  void markShown(int idx) {
    // The flag lives on the article, so it survives close and reaches the back listener.
    articles[idx].shown = true;

    Widget elem = (Widget)elementPanels.elementAt(idx);
    elem.setFlag(32768, true);
    // The read state is shown by switching the title to the red headline font.
    BitmapFont fnt = (BitmapFont)controller.getFontStore().get(ScreenResources.getImagePath("/img/YCHeadlineRed"));

    Widget title = this.lookupNode(elem, elementTemplates, "titleTextField");
    title.getLabel().setTextSource(fnt);
  }

  void createControllers() {
    int us = elementPanels.size();
    for (int i = 0; i < us; i++) {
      ScrollAnimator animator = new ScrollAnimator(this, i);
      elementControllers.addElement(animator);
    }
  }

  void showElement(int idx) {
    // Animators are created lazily on the first click, once all panels exist.
    if (elementControllers.size() == 0)
      createControllers();

    ScrollAnimator animator = (ScrollAnimator)elementControllers.elementAt(idx);
    switch (animator.getState()) {
    // States 0, 3 and 4 expand the element, marking it shown and tracking the view, while 1 and 2
    // collapse it; any other state throws.
    case 0:
    case 3:
    case 4:
      expandElement(idx);
      markShown(idx);

      try {
        Utils.track("news_details", "" + articles[idx].id);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      break;

    case 1:
    case 2:
      collapseElement(idx);
      break;

    default:
      throw new IllegalStateException();
    }
  }
}
