/*
 * Drives up to two server-fed advertisement banner slots, each owned by one instance with its own
 * loader thread and per-slot lock. init creates the instance and starts run, which downloads and
 * parses the slide list once per process (later runs read it from record storage) and publishes it
 * under the slot lock. play arms playback, and every updateAllSlots call advances a per-slot state
 * machine: wait, slide in, hold, slide out, then advance to the next banner. Clicks arrive through
 * onResult and are resolved on the next tick into a close command or a browser open. Per-banner
 * show counts are reported when the slot is released.
 */
package com.jalrorel.sdk;

import com.jalrorel.sdk.gui.WindowController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

public class ServerAd implements OnResultListener, Runnable {
   public static final int AD_MOVE_TYPE_FROM_TOP = 0;
   public static final int AD_MOVE_TYPE_FROM_BOTTOM = 1;
   public static final int AD_MOVE_TYPE_FROM_LEFT_TOP = 2;
   public static final int AD_MOVE_TYPE_FROM_LEFT_BOTTOM = 3;
   public static final int AD_MOVE_TYPE_FROM_RIGHT_TOP = 4;
   public static final int AD_MOVE_TYPE_FROM_RIGHT_BOTTOM = 5;
   public static final int AD_ALIGN_LEFT = 0;
   public static final int AD_ALIGN_RIGHT = 1;
   public static final int AD_ALIGN_CENTER = 2;
   /**
    * Passed to the optional listener when a banner window has been opened; ON_BANNER_HIDE is
    * passed when it is closed.
    */
   public static final Object ON_BANNER_SHOW = new Integer(0);
   public static final Object ON_BANNER_HIDE = new Integer(1);
   public static final int BANNER_TYPE_SIMPLE = 0;
   public static final int BANNER_TYPE_FULLSCREEN = 1;
   /**
    * EMPTY_BYTES is not used by the shown code; the two default URL byte arrays feed DEFAULT_URLS.
    */
   private static final byte[] EMPTY_BYTES = new byte[0];
   private static final byte[] DEFAULT_URL_BYTES_0 = new byte[0];
   private static final byte[] DEFAULT_URL_BYTES_1 = new byte[0];
   /**
    * Per-slot flag, shared by all instances in the process: false means the next run downloads
    * from the server, true means it reads the stored copy.
    */
   private static final boolean[] fetched = new boolean[2];
   /**
    * Per-slot property keys checked by isSupported; the static block fills them.
    */
   private static final String[] SUPPORT_KEYS = new String[2];
   /**
    * Live instance per slot index, or null; created in init and cleared in releaseAllSlots.
    */
   private static final ServerAd[] instances = new ServerAd[2];
   /**
    * locks guard per-slot playback state; loadLocks serialise run for a slot so two loader threads
    * never fill the same slot at once.
    */
   private static final Object[] locks = new Object[2];
   private static final Object[] loadLocks = new Object[2];
   private static final String[] DEFAULT_URLS = new String[]{new String(DEFAULT_URL_BYTES_0), new String(DEFAULT_URL_BYTES_1)};
   /**
    * Slot type number sent to the server in the request URL: slot 0 sends 2 and slot 1 sends 1.
    */
   private static final int[] SERVER_SLOT_TYPES = new int[]{2, 1};
   /**
    * Set by the first successful init and never cleared; until then updateAllSlots and
    * releaseAllSlots do nothing.
    */
   private static boolean started = false;
   /**
    * Used both as part of every storage record name and as the shared monitor that serialises
    * reads, writes and deletes of stored banner lists.
    */
   private static final String STORAGE_NAME = new String(new byte[]{});
   /**
    * Configuration fields below are set by applyParams; their initial values in the constructor
    * are overwritten by it at once.
    */
   private int moveType;
   private int alignment;
   /**
    * How long a banner stays fully shown before it slides out, in seconds.
    */
   private long displaySeconds;
   /**
    * Pause before the next banner slides in, in seconds, measured from when the previous one
    * finished sliding out.
    */
   private long nextDelaySeconds;
   /**
    * speedBase is the minimum pixels per tick; speedStep is added to acceleration each tick, and
    * one tenth of acceleration is added to the step.
    */
   private int speedBase;
   private int speedStep;
   /**
    * When true, horizontal banners leave through the edge they entered from instead of crossing
    * the screen.
    */
   private boolean mirrored;
   /**
    * When true and the list holds one banner, that banner stays shown until playback is stopped.
    */
   private boolean allowSingle;
   private int slot;
   private OnResultListener listener;
   // 0 - waiting to show, 1 - shown, 2 - sliding in, 3 - sliding out
   private int state;
   // x, y, width, height of the banner
   private final int[] rect;
   /**
    * Constant pixel offset added to rect when the window is positioned.
    */
   private int offsetX;
   private int offsetY;
   /**
    * Timestamp of the last completed slide; 0 makes the first delay check pass at once.
    */
   private long lastTime;
   private long stepSize;
   private long acceleration;
   /**
    * Coordinate on the moving axis where the current slide ends; exitTarget is the off-screen
    * coordinate used for the slide out.
    */
   private int target;
   private int exitTarget;
   // 0 - horizontal movement, 1 - vertical movement
   private int axis;
   /**
    * True when the moving coordinate grows during the current slide.
    */
   private boolean forward;
   /**
    * Soft-stop flag: the banner finishes or reverses its slide and playback ends when it is off
    * screen.
    */
   private boolean stopping;
   private boolean playing;
   private long playStartTime;
   /**
    * Number of banners in the loaded list, reported by getBannersQty.
    */
   private int bannersQty;
   /**
    * Count of requested advances to the next banner; checkLoadErrors consumes all of them in one
    * go.
    */
   private int pendingSwitches;
   /**
    * Last click point handed in through onResult, consumed and cleared by processTick.
    */
   private int[] clickPoint;
   private Vector banners;
   private WindowController window;
   private Banner currentBanner;
   private int currentIndex;
   private int shownCount;
   /**
    * Width and height from the slideshow element; -1 until the server response provides them.
    */
   private final int[] imageSize;
   /**
    * Maps banner id strings to show-count strings; flushed by flushClickStats.
    */
   private final Hashtable impressions;

   /**
    * Every field is set to its default first, then applyParams copies the caller's values over
    * them.
    */
   private ServerAd(int slot, int moveType, int alignment, long displaySeconds, long nextDelaySeconds, int speedBase, int speedStep, boolean mirrored, boolean allowSingle, int offsetX, int offsetY, OnResultListener listener) {
      this.moveType = AD_MOVE_TYPE_FROM_LEFT_TOP;
      this.alignment = AD_ALIGN_CENTER;
      this.displaySeconds = 5L;
      this.nextDelaySeconds = 1L;
      this.speedBase = 1;
      this.speedStep = 5;
      this.mirrored = false;
      this.allowSingle = true;
      this.slot = -1;
      this.listener = null;
      this.state = 0;
      this.rect = new int[4];
      this.offsetX = 0;
      this.offsetY = 0;
      this.lastTime = 0L;
      this.stepSize = 0L;
      this.acceleration = 0L;
      this.target = 0;
      this.exitTarget = 0;
      this.axis = 0;
      this.forward = false;
      this.stopping = false;
      this.playing = false;
      this.playStartTime = 0L;
      this.bannersQty = 0;
      this.pendingSwitches = 0;
      this.clickPoint = null;
      this.banners = null;
      this.window = null;
      this.currentBanner = null;
      this.currentIndex = -1;
      this.shownCount = 0;
      this.imageSize = new int[]{-1, -1};
      this.impressions = new Hashtable();
      this.applyParams(slot, moveType, alignment, displaySeconds, nextDelaySeconds, speedBase, speedStep, mirrored, allowSingle, offsetX, offsetY, listener);
   }

   /**
    * Walks the XML with a pull parser: each slide element becomes a Banner with one default region
    * covering the whole image, region elements are collected, and at the slide end tag any
    * collected regions replace that default. On any parse error the banners completed so far are
    * returned, so a truncated response yields a shorter list, not null.
    */
   private final Vector parseBanners(byte[] data) {
      Vector result = new Vector();

      try {
         KXmlParser parser = new KXmlParser();
         ByteArrayInputStream input = new ByteArrayInputStream(data);
         InputStreamReader reader = new InputStreamReader(input);
         parser.setInput(reader);

         Banner banner = null;
         Vector regions = new Vector();

         while(parser.next() != XmlPullParser.END_DOCUMENT) {
            if(parser.getEventType() != XmlPullParser.START_TAG) {
               // A slide is only added when its start tag had a src, because otherwise banner
               // stays null here.
               if(parser.getEventType() == XmlPullParser.END_TAG && "slide".equals(parser.getName()) && banner != null) {
                  // Collected regions replace the full-image region entirely, so clicks outside
                  // every listed region hit nothing.
                  if(regions.size() > 0) {
                     Banner.Region[] regionArray = new Banner.Region[regions.size()];

                     for(int i = 0; i < regionArray.length; ++i) {
                        regionArray[i] = (Banner.Region) regions.elementAt(i);
                     }

                     banner.regions = regionArray;
                  }

                  result.addElement(banner);
                  banner = null;
                  regions.removeAllElements();
               }
            } else {
               String name = parser.getName();
               if("slideshow".equals(name)) {
                  // imageSize is read by getImagesSize under the same lock; bad or missing numbers
                  // keep the previous values.
                  synchronized(locks[this.slot]) {
                     try {
                        this.imageSize[0] = Integer.parseInt(parser.getAttributeValue(null, "width"));
                        this.imageSize[1] = Integer.parseInt(parser.getAttributeValue(null, "height"));
                     } catch (Exception e) {
                        e.getMessage();
                     }
                  }
               } else if("slide".equals(name)) {
                  String src = parser.getAttributeValue(null, "src");
                  String altSrc = parser.getAttributeValue(null, "");
                  if(src != null) {
                     // The image cache key joins timestamp, game_id and banner_id with dashes, for
                     // example "100-7-42"; the region spans 0..Integer.MAX_VALUE so any click
                     // inside the image opens the slide link.
                     banner = new Banner(altSrc != null && altSrc.length() > 0?new AsyncImage(src, altSrc, this.imageSize[0], this.imageSize[1], parser.getAttributeValue(null, "timestamp") + "-" + parser.getAttributeValue(null, "game_id") + "-" + parser.getAttributeValue(null, "banner_id")):new AsyncImage(src, this.imageSize[0], this.imageSize[1], parser.getAttributeValue(null, "timestamp") + "-" + parser.getAttributeValue(null, "game_id") + "-" + parser.getAttributeValue(null, "banner_id")), new Banner.Region[]{new Banner.Region(parser.getAttributeValue(null, "link"), 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, null)}, parser.getAttributeValue(null, "banner_id"));
                  }
               } else if("region".equals(name)) {
                  String link = parser.getAttributeValue(null, "link");
                  // Regions without a link are dropped; left and top default to -1 and negative
                  // sizes are clamped to 0.
                  if(link != null && link.length() > 0) {
                     int left = Utils.str2int(parser.getAttributeValue(null, ""), -1);
                     int top = Utils.str2int(parser.getAttributeValue(null, ""), -1);
                     int width = Math.max(Utils.str2int(parser.getAttributeValue(null, "width"), 0), 0);
                     int height = Math.max(Utils.str2int(parser.getAttributeValue(null, "height"), 0), 0);
                     // The region stores its right and bottom edges: left 10 with width 20 gives
                     // x1 10 and x2 30.
                     regions.addElement(new Banner.Region(link, left, top, left + width, top + height, parser.getAttributeValue(null, "")));
                  }
               }
            }
         }
      } catch (Exception e) {
         e.getMessage();
      }

      return result;
   }

   /**
    * Deletes the stored lists of both slots, so the next run that reads storage finds nothing.
    */
   static final void clearStorage() {
      synchronized(STORAGE_NAME) {
         for(int i = 0; i < 2; ++i) {
            Utils.deleteData(getStorageName(i));
         }

      }
   }

   /**
    * May be called again through init on a live instance; init holds the rect lock for that so a
    * tick never sees half-updated settings.
    */
   private final void applyParams(int slot, int moveType, int alignment, long displaySeconds, long nextDelaySeconds, int speedBase, int speedStep, boolean mirrored, boolean allowSingle, int offsetX, int offsetY, OnResultListener listener) {
      this.slot = slot;
      this.moveType = moveType;
      this.alignment = alignment;
      this.displaySeconds = displaySeconds;
      this.nextDelaySeconds = nextDelaySeconds;
      this.speedBase = speedBase;
      this.speedStep = speedStep;
      this.mirrored = mirrored;
      this.allowSingle = allowSingle;
      this.offsetX = offsetX;
      this.offsetY = offsetY;
      this.listener = listener;
   }

   /**
    * Computes the start position, the target and the exit position from the image size, the move
    * type and the alignment. Vertical types move y (axis 1) and place x by alignment; horizontal
    * types move x (axis 0), fix y at the top or bottom edge and use alignment for the target x.
    * Starts sit one pixel beyond the screen edge, so a 100-pixel-high banner coming from the top
    * starts at y -101.
    */
   private final void layoutBanner(AsyncImage image) {
      this.rect[2] = image.getWidth();
      this.rect[3] = image.getHeight();
      boolean vertical = this.moveType == AD_MOVE_TYPE_FROM_TOP || this.moveType == AD_MOVE_TYPE_FROM_BOTTOM;
      if(vertical) {
         this.axis = 1;
         switch(this.alignment) {
         case AD_ALIGN_LEFT:
            this.rect[0] = 0;
            break;
         case AD_ALIGN_RIGHT:
            this.rect[0] = HCLib.screenWidth - this.rect[2];
            break;
         case AD_ALIGN_CENTER:
            // Subtraction binds tighter than the shift, so this is (screenWidth - width) / 2: 240
            // - 200 gives x 20.
            this.rect[0] = HCLib.screenWidth - this.rect[2] >> 1;
            break;
         }

         if(this.moveType == AD_MOVE_TYPE_FROM_TOP) {
            this.rect[1] = -(this.rect[3] + 1);
            this.target = 0;
            this.forward = true;
         } else {
            this.rect[1] = HCLib.screenHeight + 1;
            this.target = HCLib.screenHeight - this.rect[3];
            this.forward = false;
         }

         // Vertical banners always leave through the edge they came in from; mirrored only affects
         // horizontal types.
         this.exitTarget = this.rect[1];
      } else {
         this.axis = 0;
         switch(this.moveType) {
         case AD_MOVE_TYPE_FROM_LEFT_TOP:
            this.rect[0] = -(this.rect[2] + 1);
            this.rect[1] = 0;
            // Non-mirrored banners exit on the far side, a mirrored one returns to its own start
            // position.
            this.exitTarget = this.mirrored?this.rect[0]:HCLib.screenWidth + 1;
            this.forward = true;
            break;
         case AD_MOVE_TYPE_FROM_LEFT_BOTTOM:
            this.rect[0] = -(this.rect[2] + 1);
            this.rect[1] = HCLib.screenHeight - this.rect[3];
            this.exitTarget = this.mirrored?this.rect[0]:HCLib.screenWidth + 1;
            this.forward = true;
            break;
         case AD_MOVE_TYPE_FROM_RIGHT_TOP:
            this.rect[0] = HCLib.screenWidth + 1;
            this.rect[1] = 0;
            this.exitTarget = this.mirrored?this.rect[0]:-(this.rect[2] + 1);
            this.forward = false;
            break;
         case AD_MOVE_TYPE_FROM_RIGHT_BOTTOM:
            this.rect[0] = HCLib.screenWidth + 1;
            this.rect[1] = HCLib.screenHeight - this.rect[3];
            this.exitTarget = this.mirrored?this.rect[0]:-(this.rect[2] + 1);
            this.forward = false;
            break;
         }

         switch(this.alignment) {
         case AD_ALIGN_LEFT:
            this.target = 0;
            break;
         case AD_ALIGN_RIGHT:
            this.target = HCLib.screenWidth - this.rect[2];
            break;
         case AD_ALIGN_CENTER:
            this.target = HCLib.screenWidth - this.rect[2] >> 1;
            break;
         }
      }

      // Slot 1 is centred vertically: with screen height 320 and banner height 100 the y (or
      // vertical target) is 110.
      if(this.slot == 1) {
         if(this.moveType != AD_MOVE_TYPE_FROM_TOP && this.moveType != AD_MOVE_TYPE_FROM_BOTTOM) {
            this.rect[1] = (HCLib.screenHeight - this.rect[3]) / 2;
         } else {
            this.target = (HCLib.screenHeight - this.rect[3]) / 2;
         }
      }

   }

   /**
    * Opens a window for the banner and counts the show. The window is created far off screen at
    * -11000 because layout only happens later in showWhenReady once the image is ready;
    * syncPosition then moves it into place.
    */
   private final void showBanner(Banner banner) {
      ++this.shownCount;
      this.currentBanner = banner;
      this.currentBanner.image.load();
      this.rect[1] = -11000;
      this.rect[0] = -11000;
      // The window reports clicks back through onResult on this instance; the boolean is true only
      // for slot 1.
      this.window = HCLib.getGUI().showAnimation(this.currentBanner.image, this.rect[0] + this.offsetX, this.rect[1] + this.offsetY, Graphics.TOP | Graphics.LEFT, this.slot == 1, this, null);
      if(this.window != null && this.listener != null) {
         this.listener.onResult(ON_BANNER_SHOW);
      }

      // Counts are kept as strings: a missing id reads as 0, so the first show stores "1".
      this.impressions.put("" + banner.bannerId, "" + (Utils.str2int((String)this.impressions.get("" + banner.bannerId), 0) + 1));
   }

   /**
    * Writes the banner count followed by each banner's fields; a null list leaves existing storage
    * untouched and write errors are swallowed.
    */
   private final void saveBanners(Vector list) {
      if(list != null) {
         synchronized(STORAGE_NAME) {
            try {
               String name = getStorageName(this.slot);
               ByteArrayOutputStream bytes = new ByteArrayOutputStream();
               DataOutputStreamEx out = new DataOutputStreamEx(bytes);
               out.writeInt(list.size());

               for(int i = 0; i < list.size(); ++i) {
                  ((Banner)list.elementAt(i)).writeFields(out);
               }

               Utils.closeOutputStream(out);
               Utils.saveData(name, bytes.toByteArray());
            } catch (Exception e) {
               e.getMessage();
            }

         }
      }
   }

   /**
    * An immediate stop hides the banner and resets to state 0 at once; a soft stop only sets
    * stopping and lets the animation slide the banner out first.
    */
   private final void stopPlayback(boolean immediate) {
      synchronized(locks[this.slot]) {
         if(immediate) {
            this.state = 0;
            this.playing = false;
            this.hideBanner();
            this.clickPoint = null;
            this.lastTime = 0L;
         } else {
            this.stopping = true;
         }

      }
   }

   /**
    * True while init has created an instance for the slot and it has not been released.
    */
   private static final boolean isSlotFilled(int slot) {
      return instances[slot] != null;
   }

   /**
    * Each slot gets its own record: the save-file name, then STORAGE_NAME, then the slot number.
    */
   private static final String getStorageName(int slot) {
      return HCLib.getSaveFileName() + STORAGE_NAME + slot;
   }

   /**
    * Meant to be called once per frame; each playing instance advances one animation step per
    * call, so animation speed depends on call frequency.
    */
   static final void updateAllSlots() {
      if(started) {
         for(int i = 0; i < 2; ++i) {
            if(isSlotFilled(i)) {
               synchronized(locks[i]) {
                  if(instances[i] != null && instances[i].playing) {
                     instances[i].processTick();
                  }
               }
            }
         }

      }
   }

   /**
    * Moves the banner one step along its axis with linearly growing speed. With speedBase 1 and
    * speedStep 5 the steps are 1, 1, 2, 2, 3 because acceleration grows 0, 5, 10, 15 and is
    * divided by 10. On reaching the target, sliding in leads to state 1 and sliding out to state 0
    * with either the end of playback or a scheduled next banner.
    */
   private final void animateStep(boolean slidingIn) {
      this.stepSize = (long) this.speedBase + this.acceleration / 10L;
      this.acceleration += (long) this.speedStep;
      // During a soft stop slots other than 1 accelerate twice as fast.
      if(this.stopping && this.slot != 1) {
         this.acceleration += (long) this.speedStep;
      }

      this.rect[this.axis] = (int)((this.forward?this.stepSize:-this.stepSize) + (long)this.rect[this.axis]);
      // Overshoot counts as arrival; the check is direction aware because targets can be smaller
      // or larger than the start.
      if(this.forward && this.rect[this.axis] >= this.target || !this.forward && this.rect[this.axis] <= this.target) {
         this.lastTime = System.currentTimeMillis();
         // A banner still sliding in during a soft stop is not snapped to its target, so it turns
         // around from where it is.
         if(!slidingIn || !this.stopping) {
            this.rect[this.axis] = this.target;
         }

         if(slidingIn) {
            this.state = 1;
            if(this.stopping) {
               this.beginSlideOut();
            }
         } else {
            // Slot 1 shows a single pass: once its banner has left, playback ends.
            if(this.slot == 1) {
               this.stopping = true;
            }

            this.state = 0;
            if(this.stopping) {
               this.playing = false;
               this.hideBanner();
            } else {
               this.scheduleNext();
            }
         }

      }
   }

   /**
    * Flushes stats, closes windows and unloads images of every live slot, then forgets the
    * instances; a later init builds fresh ones.
    */
   static final void releaseAllSlots() {
      if(started) {
         for(int i = 0; i < 2; ++i) {
            if(isSlotFilled(i)) {
               synchronized(locks[i]) {
                  if(instances[i] != null) {
                     instances[i].releaseSlot();
                     instances[i] = null;
                  }
               }
            }
         }

      }
   }

   /**
    * The next tick's checkLoadErrors sees the switch and opens the next banner; resetting lastTime
    * makes showWhenReady wait nextDelaySeconds from now.
    */
   private final void scheduleNext() {
      synchronized(locks[this.slot]) {
         this.lastTime = System.currentTimeMillis();
         ++this.pendingSwitches;
      }
   }

   /**
    * One frame of work for a playing slot: resolve a pending click, drop failed images and advance
    * banners, run the state machine, then move the window. Holding the rect lock keeps applyParams
    * from changing settings mid-frame.
    */
   private void processTick() {
      if(this.playing && this.banners != null && this.banners.size() > 0) {
         synchronized(this.rect) {
            if(this.clickPoint != null) {
               // Taking and clearing the point first means each click is handled once, even if
               // processing fails.
               int[] point = this.clickPoint;
               this.clickPoint = null;
               Banner banner = this.currentBanner;
               if(this.playing && !this.stopping && banner != null && point != null && point.length == 2) {
                  Banner.Region region = banner.findRegion(point[0], point[1]);
                  if(region != null && region.url != null) {
                     String url = region.url;
                     // Links with the HCLib.keyString prefix are in-app commands, not web
                     // addresses; only "close" is acted on, as a soft stop.
                     if(url.startsWith(HCLib.keyString)) {
                        try {
                           String command = url.substring(HCLib.keyString.length());
                           if("close".equals(command)) {
                              this.stopPlayback(false);
                           }
                        } catch (Exception e) {
                           e.printStackTrace();
                        }
                     } else {
                        // Click report data is the banner id, plus the region ID after a comma
                        // when the region has one.
                        String trackData = "" + banner.bannerId;

                        try {
                           if(region.ID != null) {
                              trackData = trackData + "," + region.ID;
                           }
                        } catch (Exception e) {
                           e.printStackTrace();
                        }

                        Utils.track(new String(new byte[]{}), trackData);
                        Utils.openBrowser(url);
                        // Slot 1 ends playback at once after a click opens the browser.
                        if(this.slot == 1) {
                           this.stopPlayback(true);
                        }
                     }
                  }
               }
            }

            this.checkLoadErrors();

            try {
               synchronized(locks[this.slot]) {
                  if(this.playing) {
                     switch(this.state) {
                     case 0:
                        this.showWhenReady();
                        break;
                     case 1:
                        this.beginSlideOut();
                        break;
                     case 2:
                        this.animateStep(true);
                        break;
                     case 3:
                        this.animateStep(false);
                        break;
                     default:
                        break;
                     }
                  }
               }
            } catch (Exception e) {
               e.printStackTrace();
            }

            this.syncPosition();
         }
      } else if(this.playing && this.slot == 1) {
         synchronized(locks[this.slot]) {
            if(this.playing && Math.abs(System.currentTimeMillis() - this.playStartTime) > 5000L) {
               this.stopPlayback(true);
            }
         }
      }

   }

   /**
    * Removes the current banner when its image failed to load, stopping playback if none remain,
    * then applies every pending switch. Index arithmetic wraps: from index -1 one switch gives 0,
    * and from the last index it gives 0 again. The next banner is only shown when playback is not
    * being stopped.
    */
   private final void checkLoadErrors() {
      try {
         if(this.currentBanner != null && this.currentBanner.image.isLoadingError()) {
            this.banners.removeElement(this.currentBanner);
            if(this.banners.size() == 0) {
               this.stopPlayback(true);
               return;
            }

            ++this.pendingSwitches;
         }
      } catch (Throwable e) {
         e.printStackTrace();
      }

      if(this.pendingSwitches > 0) {
         // The old window must be closed before a new one opens, so only one banner window per
         // slot exists.
         this.hideBanner();

         do {
            // The increment happens before the modulo, so with 3 banners and index 2 the result is
            // 0.
            this.currentIndex = ++this.currentIndex % this.banners.size();
            --this.pendingSwitches;
         } while(this.pendingSwitches > 0);

         if(this.playing && !this.stopping) {
            this.showBanner((Banner)this.banners.elementAt(this.currentIndex));
         }
      }

   }

   /**
    * Safe to call repeatedly: the window and the banner are cleared after use, so the hide
    * notification fires once per shown window.
    */
   private final void hideBanner() {
      synchronized(locks[this.slot]) {
         if(this.window != null) {
            this.window.close();
            this.window = null;
            if(this.listener != null) {
               this.listener.onResult(ON_BANNER_HIDE);
            }
         }

         if(this.currentBanner != null) {
            if(this.currentBanner.image != null) {
               this.currentBanner.image.unload();
            }

            this.currentBanner = null;
         }

      }
   }

   /**
    * Returns 0 for an empty slot and also before the loader thread has published its list.
    */
   public static final int getBannersQty(int slot) {
      synchronized(locks[slot]) {
         return !isSlotFilled(slot)?0:instances[slot].bannersQty;
      }
   }

   /**
    * Returns a copy, so callers cannot change the stored size; -1 values mean unknown.
    */
   public static final int[] getImagesSize(int slot) {
      synchronized(locks[slot]) {
         return instances[slot] == null?new int[]{-1, -1}:new int[]{instances[slot].imageSize[0], instances[slot].imageSize[1]};
      }
   }

   /**
    * Only touches the window when the position actually changed, avoiding a refresh every frame
    * while the banner is held still.
    */
   private final void syncPosition() {
      if(this.window != null && (this.window.getX() != this.rect[0] + this.offsetX || this.window.getY() != this.rect[1] + this.offsetY)) {
         this.window.setPosition(this.rect[0] + this.offsetX, this.rect[1] + this.offsetY, Graphics.TOP | Graphics.LEFT);
         this.window.refresh();
      }

   }

   /**
    * Slot 1 can only be started while its show count is below the SSAD1_SHTIMES property, default
    * 1. Calling play during a soft stop cancels the stop; when not yet playing, one pending switch
    * is queued so the first tick opens the first banner, and lastTime 0 skips the initial delay.
    */
   private final void startPlayback() {
      synchronized(locks[this.slot]) {
         if(this.slot != 1 || this.shownCount < Strings.getProperty("SSAD1_SHTIMES", 1)) {
            this.stopping = false;
            if(!this.playing) {
               this.playStartTime = System.currentTimeMillis();
               this.playing = true;
               ++this.pendingSwitches;
               this.lastTime = 0L;
            }
         }

      }
   }

   /**
    * Uses the defaults: 5 seconds shown, 1 second between banners, speed 1 plus step 5, not
    * mirrored, single banners held.
    */
   public static final void init(int slot, int moveType, int alignment, int offsetX, int offsetY) {
      init(slot, moveType, alignment, 5L, 1L, 1, 5, false, true, offsetX, offsetY);
   }

   public static final void init(int slot, int moveType, int alignment, long displaySeconds, long nextDelaySeconds, int speedBase, int speedStep, boolean mirrored, boolean allowSingle, int offsetX, int offsetY) {
      init(slot, moveType, alignment, displaySeconds, nextDelaySeconds, speedBase, speedStep, mirrored, allowSingle, offsetX, offsetY, null);
   }

   /**
    * Does nothing unless the slot is 0 or 1, the enabling property is set, the library is
    * initialised and the slot is supported. A live instance only gets new settings; otherwise a
    * new instance is stored and its loader thread started. The short sleep afterwards gives that
    * thread a chance to start.
    */
   public static final void init(int slot, int moveType, int alignment, long displaySeconds, long nextDelaySeconds, int speedBase, int speedStep, boolean mirrored, boolean allowSingle, int offsetX, int offsetY, OnResultListener listener) {
      synchronized(locks[slot]) {
         if(slot >= 0 && slot < 2 && Strings.getProperty("", false) && HCLib.isInit() && isSupported(slot)) {
            if(isSlotFilled(slot)) {
               synchronized(instances[slot].rect) {
                  instances[slot].applyParams(slot, moveType, alignment, displaySeconds, nextDelaySeconds, speedBase, speedStep, mirrored, allowSingle, offsetX, offsetY, listener);
               }
            } else {
               // The instance is published before its thread fills banners, so ticks before
               // loading finish fall into the empty-list branch of processTick.
               instances[slot] = new ServerAd(slot, moveType, alignment, displaySeconds, nextDelaySeconds, speedBase, speedStep, mirrored, allowSingle, offsetX, offsetY, listener);
               started = true;
               (new Thread(instances[slot])).start();
            }

         }
      }

      Utils.sleep(5L);
   }

   /**
    * False during a soft stop, even though the banner may still be sliding out.
    */
   public static final boolean isPlayed(int slot) {
      synchronized(locks[slot]) {
         return isSlotFilled(slot) && instances[slot].playing && !instances[slot].stopping;
      }
   }

   /**
    * Reads the per-slot support property, "SSAD" for slot 0 and "SSAD1" for slot 1, default false.
    */
   public static final boolean isSupported(int slot) {
      return Strings.getProperty(SUPPORT_KEYS[slot], false);
   }

   /**
    * Stats are flushed before hiding, and every banner image is unloaded, not just the current
    * one.
    */
   private final void releaseSlot() {
      synchronized(locks[this.slot]) {
         this.flushClickStats();
         this.hideBanner();
         if(this.banners != null) {
            for(int i = 0; i < this.banners.size(); ++i) {
               try {
                  ((Banner)this.banners.elementAt(i)).image.unload();
               } catch (Exception e) {
                  e.getMessage();
               }
            }

            this.banners = null;
         }

      }
   }

   /**
    * Starts the slide in once the delay since the last slide has passed and the current image is
    * ready; layout waits for the image because position depends on its size.
    */
   private final void showWhenReady() {
      if(Math.abs(System.currentTimeMillis() - this.lastTime) >= this.nextDelaySeconds * 1000L && this.currentBanner != null && this.currentBanner.image.isReady()) {
         this.layoutBanner(this.currentBanner.image);
         this.acceleration = 0L;
         this.state = 2;
      }

   }

   /**
    * Leaves the hold state once the display time has passed and rotation is meaningful (more than
    * one banner, or single banners not held), or at once on a soft stop. Acceleration restarts
    * from zero except during a soft stop on slots other than 1, where the banner keeps its speed
    * and reverses. Direction is worked out from the move type since exitTarget may lie on either
    * side.
    */
   private final void beginSlideOut() {
      if(Math.abs(System.currentTimeMillis() - this.lastTime) >= this.displaySeconds * 1000L && (this.banners.size() > 1 || !this.allowSingle) || this.stopping) {
         this.target = this.exitTarget;
         if(!this.stopping || this.slot == 1) {
            this.acceleration = 0L;
         }

         if(this.moveType == AD_MOVE_TYPE_FROM_TOP) {
            this.forward = false;
         } else if(this.moveType == AD_MOVE_TYPE_FROM_BOTTOM) {
            this.forward = true;
         } else if(this.mirrored) {
            this.forward = this.moveType == AD_MOVE_TYPE_FROM_RIGHT_TOP || this.moveType == AD_MOVE_TYPE_FROM_RIGHT_BOTTOM;
         } else {
            this.forward = this.moveType == AD_MOVE_TYPE_FROM_LEFT_TOP || this.moveType == AD_MOVE_TYPE_FROM_LEFT_BOTTOM;
         }

         this.state = 3;
      }

   }

   /**
    * Reads the format written by saveBanners; any error, including a missing record, returns null.
    */
   private final Vector loadBanners() {
      synchronized(STORAGE_NAME) {
         Vector result;
         try {
            DataInputStreamEx in = Utils.loadData(getStorageName(this.slot));
            int count = in.readInt();
            result = new Vector(count);

            for(int i = 0; i < count; ++i) {
               result.addElement(Banner.fromStream(in));
            }

            Utils.closeInputStream(in);
         } catch (Exception e) {
            result = null;
         }

         return result;
      }
   }

   /**
    * Builds the request URL from the SADURL property (SADURL1 for slot 1), fills in its
    * placeholders and sends a GET. Returns null when the request fails, the response is empty or
    * parsing yields no banners.
    */
   private final Vector fetchBanners() {
      byte[] response = null;

      try {
         String url = Strings.getProperty(new StringBuilder()
                 .append("SADURL")
                 .append(this.slot > 0?"" + this.slot:"")
                 .toString(), DEFAULT_URLS[this.slot]);

         // Polls every 100 ms until a localization is active, because its short code goes into the
         // URL.
         while(Strings.getActiveLocalizationIndex() < 0) {
            Utils.sleep(100L);
         }

         YourCraftProfile profile = ProfileManager.getActiveProfile();
         // -1 is sent when no profile is active.
         int accountId = profile == null?-1:profile.getAccountID();
         String deviceId = Utils.urlEncode("" + Utils.getDeviceID());
         response = Utils.httpRequest(Utils.stringReplace(url, new String[]{"[uid]",
                 "",
                 "",
                 "",
                 "",
                 "[prov]",
                 "[port]",
                 "[device_id]",
                 "[width]",
                 "[height]"}, new String[]{"" + accountId,
                 "" + HCLib.getAppVersion(),
                 "" + Strings.getLocalizationsShort()[Strings.getActiveLocalizationIndex()],
                 "" + HCLib.getAppID(),
                 "" + SERVER_SLOT_TYPES[this.slot],
                 "" + HCLib.getProviderID(),
                 "" + HCLib.getPortID(),
                 "" + deviceId,
                 "" + HCLib.screenWidth,
                 "" + HCLib.screenHeight}), "GET", null);
      } catch (Exception e) {
         e.getMessage();
      }

      if(response != null) {
         Vector result = this.parseBanners(response);
         if(result != null && result.size() > 0) {
            return result;
         }
      }

      return null;
   }

   /**
    * Reports each banner id with its count as "id,count", skipping zero counts, then clears the
    * table even if reporting failed so counts are not sent twice.
    */
   private final void flushClickStats() {
      synchronized(locks[this.slot]) {
         try {
            if(this.impressions.size() > 0) {
               Enumeration keys = this.impressions.keys();

               while(keys.hasMoreElements()) {
                  String bannerId = (String)keys.nextElement();
                  String count = (String)this.impressions.get(bannerId);
                  if(Utils.str2int(count, 0) > 0) {
                     Utils.track(new String(new byte[]{}), bannerId + "," + count);
                  }
               }
            }
         } catch (Throwable e) {
            e.printStackTrace();
         }

         this.impressions.clear();
      }
   }

   /**
    * Has no effect on an empty slot; otherwise see startPlayback.
    */
   public static final void play(int slot) {
      synchronized(locks[slot]) {
         if(isSlotFilled(slot)) {
            instances[slot].startPlayback();
         }

      }
   }

   /**
    * Has no effect on an empty slot; immediate selects a hard or soft stop.
    */
   public static final void stop(int slot, boolean immediate) {
      synchronized(locks[slot]) {
         if(isSlotFilled(slot)) {
            instances[slot].stopPlayback(immediate);
         }

      }
   }

   /**
    * Receives the click point from the banner window; anything that is not an int[] is caught and
    * ignored, and processTick handles the stored point later.
    */
   @Override
   public void onResult(Object result) {
      if(result != null) {
         try {
            this.clickPoint = (int[])result;
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Loader thread body: fetch or load the list, then publish it. For slot 1 the first image is
    * loaded and polled every 40 ms until ready or failed; the list is only published if it loaded,
    * and then unloaded again. fetched is set even when nothing came back, so later runs read
    * storage rather than the network.
    */
   @Override
   public void run() {
      synchronized(loadLocks[this.slot]) {
         try {
            Vector list;
            if(fetched[this.slot]) {
               list = this.loadBanners();
            } else {
               list = this.fetchBanners();
               this.saveBanners(list);
            }

            fetched[this.slot] = true;
            if(list != null && list.size() > 0) {
               int usable;
               if(this.slot == 1) {
                  Banner first = (Banner)list.elementAt(0);
                  if(first != null) {
                     first.image.load();

                     while(!first.image.isReady() && !first.image.isLoadingError()) {
                        Utils.sleep(40L);
                     }
                  }

                  // The unload frees memory; showBanner loads the image again when it is shown.
                  if(first.image.isReady()) {
                     first.image.unload();
                     usable = 1;
                  } else {
                     usable = 0;
                  }
               } else {
                  usable = 1;
               }

               if(usable != 0) {
                  synchronized(locks[this.slot]) {
                     this.bannersQty = list.size();
                     this.banners = list;
                  }
               }
            }
         } catch (Throwable e) {
            e.getMessage();
         }

      }
   }

   static {
      // Builds the property keys "SSAD" and "SSAD1" and one lock of each kind per slot.
      for(int i = 0; i < 2; ++i) {
         SUPPORT_KEYS[i] = new StringBuilder()
                 .append("SSAD")
                 .append(i > 0?"" + i:"")
                 .toString();
         locks[i] = new Object();
         loadLocks[i] = new Object();
      }

      // Guards the per-slot arrays against a size other than the two slots the loops assume.
      if(DEFAULT_URLS.length != 2 || SERVER_SLOT_TYPES.length != 2) {
         throw new RuntimeException("SAD dev err!");
      }
   }

   /**
    * One slide: its image, its clickable regions and the server's banner id, with a binary form
    * used for storage.
    */
   private static final class Banner {
      public AsyncImage image;
      public Banner.Region[] regions;
      public String bannerId;

      /**
       * Used by fromStream; fields are then filled by readFields.
       */
      public Banner() {
         this.image = null;
         this.regions = null;
         this.bannerId = null;
      }

      public Banner(AsyncImage image, Banner.Region[] regions, String bannerId) {
         this.image = null;
         this.regions = null;
         this.bannerId = null;
         this.image = image;
         this.regions = regions;
         this.bannerId = bannerId;
      }

      public static final ServerAd.Banner fromStream(DataInputStreamEx dis) throws IOException {
         ServerAd.Banner banner = new ServerAd.Banner();
         banner.readFields(dis);
         return banner;
      }

      /**
       * Returns the first region, in list order, that contains the point, or null when there are
       * no regions or none match.
       */
      public ServerAd.Banner.Region findRegion(int x, int y) {
         if(this.regions != null) {
            for(int i = 0; i < this.regions.length; ++i) {
               ServerAd.Banner.Region region = this.regions[i];
               if(region != null && region.containsPoint(x, y)) {
                  return region;
               }
            }
         }

         return null;
      }

      /**
       * Must read in exactly the order writeFields writes: image flag and image, regions flag with
       * count and regions, then the id.
       */
      public void readFields(DataInputStreamEx dis) throws IOException {
         if(dis.readBoolean()) {
            this.image = AsyncImage.createAsyncImageFrom(dis);
         }

         if(dis.readBoolean()) {
            this.regions = new Region[dis.readInt()];

            for(int i = 0; i < this.regions.length; ++i) {
               this.regions[i] = new ServerAd.Banner.Region();
               this.regions[i].readFrom(dis);
            }
         }

         this.bannerId = dis.readXUTF();
      }

      /**
       * Presence flags let a null image or region array round-trip as null.
       */
      public void writeFields(DataOutputStreamEx dos) throws IOException {
         dos.writeBoolean(this.image != null);
         if(this.image != null) {
            this.image.writeTo(dos);
         }

         dos.writeBoolean(this.regions != null);
         int i;
         if(this.regions != null) {
            dos.writeInt(this.regions.length);

            for(i = 0; i < this.regions.length; ++i) {
               this.regions[i].writeTo(dos);
            }
         }

         dos.writeXUTF(this.bannerId);
      }

      @Override
      public String toString() {
         return super.toString();
      }

      /**
       * A clickable rectangle with inclusive edges, its link and an optional ID used in click
       * reports.
       */
      public static final class Region {
         public String url;
         public int x1;
         public int y1;
         public int x2;
         public int y2;
         public String ID;

         public Region() {
            this.url = null;
            this.x1 = -1;
            this.y1 = -1;
            this.x2 = -1;
            this.y2 = -1;
            this.ID = null;
         }

         public Region(String url, int x1, int y1, int x2, int y2, String id) {
            this.url = null;
            this.x1 = -1;
            this.y1 = -1;
            this.x2 = -1;
            this.y2 = -1;
            this.ID = null;
            this.url = url;
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
            this.ID = id;
         }

         /**
          * Both edges are inclusive, so with x1 10 and x2 30 the points x 10 and x 30 are inside.
          */
         public boolean containsPoint(int x, int y) {
            return x >= this.x1 && x <= this.x2 && y >= this.y1 && y <= this.y2;
         }

         /**
          * Field order must match writeTo.
          */
         public void readFrom(DataInputStreamEx dis) throws IOException {
            this.url = dis.readXUTF();
            this.x1 = dis.readInt();
            this.y1 = dis.readInt();
            this.x2 = dis.readInt();
            this.y2 = dis.readInt();
            this.ID = dis.readXUTF();
         }

         @Override
         public String toString() {
            return super.toString();
         }

         public void writeTo(DataOutputStreamEx dos) throws IOException {
            dos.writeXUTF(this.url);
            dos.writeInt(this.x1);
            dos.writeInt(this.y1);
            dos.writeInt(this.x2);
            dos.writeInt(this.y2);
            dos.writeXUTF(this.ID);
         }
      }
   }
}
