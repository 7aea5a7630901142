/*
 * Builds widget trees from an XML layout description. load parses a resource file once and caches
 * the loader per path. build walks the top-level object nodes and dispatches each one by its class
 * attribute to a panel, slider or sizer parser. Those parsers recurse through child object nodes,
 * turning property nodes into setter calls and into sprite, font and handler lookups against the
 * tables passed to build. Named nodes get variable indices, recorded in a table that
 * getVariableIndices exposes. The lookup tables and the index table are instance state set per
 * build, so one cached loader must not run two builds at once.
 */
package com.jalrorel.sdk.external.gui;

import com.jalrorel.sdk.Utils;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

class LayoutLoader {
    /**
     * Loaders keyed by resource path; this class never removes entries, so each file is parsed at
     * most once.
     */
    private static final Hashtable cache = new Hashtable();

    /**
     * Parsed XML document; the local variable root in build shadows this field, which is why build
     * reads it as this.root.
     */
    private XmlNode root = null;
    /**
     * Variable name to Integer index, replaced with a fresh table at the start of every build.
     */
    private Hashtable variableIndices = null;
    /**
     * Next index to hand out; it advances only when a node carries a variable attribute.
     */
    private int nextVariableIndex = 0;
    /**
     * These three lookup tables are set at the start of build and set back to null when it
     * returns, so the parse methods that read them only work during a build.
     */
    private ResourceLookup resources = null;
    private SpriteLookup animations = null;
    private Hashtable functions = null;
    /**
     * Alias table, created on first use by resolveAlias.
     */
    private Hashtable aliases = null;

    private LayoutLoader()
    {
	nextVariableIndex = 0;
    }

    /**
     * Gets the cached layout loader for a given
     * layout description file.
     * Note, no layouts are actually built
     * until the {@link #build} method is called.
     * @param file Layout description file to load
     * @return Layout loader instance
     */
    public static LayoutLoader load(String file)
    {
        // On a miss the XML is parsed here, not in build, and the loader is cached for later calls
        // with the same path.
        LayoutLoader loader = (LayoutLoader)cache.get(file);

        if (loader == null)
        {
            loader = new LayoutLoader();
            loader.loadResource(file);
            cache.put(file, loader);
        }

        return loader;
    }

    public static void preload()
    {
    }

    private void loadResource(String f)
    {
        root = XmlNode.parse(Utils.getResourceAsStream(f));
    }

    /**
     * Applies a panel node's children to widget in document order, creating a new Widget when none
     * is passed. A non-null widget (a slider, or the result of an earlier top-level object in
     * build) receives the properties instead. Later properties override earlier ones, and the
     * widget's size after refresh becomes its minimum size.
     */
    private Widget parseContainer(XmlNode widgetNode, Widget widget)
    {
        if (widget == null)
        {
            // The widget takes the current counter even when unnamed, and only named widgets
            // advance it, so an unnamed widget shares its index with the next named one: an
            // unnamed panel gets 0, the next named panel also gets 0 and records name to 0, and
            // the counter becomes 1.
            widget = new Widget(nextVariableIndex);
            String variableName = widgetNode.getAttribute("variable");

            if (variableName != null)
            {
                widget.setName(variableName);
                variableIndices.put(variableName,
                    new Integer(nextVariableIndex++));
            }
        }

        Enumeration orderedProperties = widgetNode.getChildren();

        while (orderedProperties.hasMoreElements())
        {
            XmlNode propertyNode = (XmlNode)orderedProperties.nextElement();

            if (propertyNode.getName().equalsIgnoreCase("object"))
            {
                // Nested objects are parsed with no parent, so each one becomes a new widget; the
                // node's describe() text is kept on the child's tag.
                Widget child = parseChild(propertyNode);
                child.tag = propertyNode.describe();

                // A layout child is given the enclosing widget before it is attached.
                if (child instanceof AbstractLayout)
                {
                    AbstractLayout layout = (AbstractLayout)child;
                    layout.initChild(widget);
                }

                widget.addChild(child);
            } else

            if (propertyNode.getName().equalsIgnoreCase("pos"))
            {
                widget.setPosition(parsePoint(propertyNode));
            } else

            if (propertyNode.getName().equalsIgnoreCase("size"))
            {
                widget.setSize(parseSize(propertyNode));
            } else

            if (propertyNode.getName().equalsIgnoreCase("handler"))
            {
                parseHandler(propertyNode, widget);
            } else

            if (propertyNode.getName().equalsIgnoreCase("size_flags"))
            {
                parseSizeFlags(propertyNode, widget);
            } else

            if (propertyNode.getName().equalsIgnoreCase("touch_flags"))
            {
                parseTouchFlags(propertyNode, widget);
            } else

            if (propertyNode.getName().equalsIgnoreCase("label"))
            {
                widget.addLabel(readText(propertyNode));
            } else

            if (propertyNode.getName().equalsIgnoreCase("label_align"))
            {
                // Alignment and font need a label to act on, so an empty label is created when no
                // label node came first.
                RichText label = widget.getLabel();

                if (label == null)
                {
                    widget.addLabel("");
                    label = widget.getLabel();
                }

                label.setAlignment(parseAlignFlags(propertyNode));
            } else

            if (propertyNode.getName().equalsIgnoreCase("label_font"))
            {
                RichText label = widget.getLabel();

                if (label == null)
                {
                    widget.addLabel("");
                    label = widget.getLabel();
                }

                String resPath = readText(propertyNode);

                // The path is made absolute, so fonts/small becomes /fonts/small; the text must be
                // non-empty, since charAt(0) throws on an empty string.
                if (resPath.charAt(0) != '/')
                {
                    resPath = "/" + resPath;
                }

                // A registered alias replaces the path; otherwise the path itself is the key.
                String alias = resolveAlias(resPath);

                if (alias == null)
                {
                    alias = resPath;
                }

                // The font comes from the resources table passed to build, keyed by
                // ScreenResources.getImagePath of the name, and a missing entry aborts the whole
                // build.
                BitmapFont font = (BitmapFont)resources.get(
                    ScreenResources.getImagePath(alias));

                if (font == null)
                {
                    throw new IllegalArgumentException("no f " +
                        ScreenResources.getImagePath(alias));
                }

                label.setTextSource(font);
            } else

            if (propertyNode.getName().equalsIgnoreCase("label_layer"))
            {
                widget.setSpacing(parseLayer(propertyNode));
            } else

            if (propertyNode.getName().equalsIgnoreCase("widget_binding"))
            {
                widget.setAnchorX(parseAlignFlags(propertyNode));
            } else

            if (propertyNode.getName().equalsIgnoreCase("widget_alignment"))
            {
                widget.setAnchorY(parseAlignFlags(propertyNode));
                }

            else if (propertyNode.getName().equalsIgnoreCase("widget_layer"))
            {
                widget.setLayer(parseLayer(propertyNode));
            } else

            if (propertyNode.getName().equalsIgnoreCase("hidden"))
            {
                // Hidden only when the text is the integer 1; any other integer leaves it visible,
                // and non-numeric text throws NumberFormatException.
                widget.setVisible(Integer.parseInt(readText(propertyNode))
                                  != 1);
            }

            int z;

            // Every child, including one already matched above, is also compared with the first
            // column of animTable; on a match, the numeric second column is passed to
            // parseStateImages as the sprite slot. Only the first matching row is used.
            for (z = 0; z < GuiConstants.animTable.length; z++)
            {
                if (propertyNode.getName().equalsIgnoreCase
                    (GuiConstants.animTable[z][0]))
                {
                    int slot = Integer.parseInt(GuiConstants.animTable[z][1]);
                    parseStateImages(slot, propertyNode, widget);

                    break;
                }
            }
        }

        // Refresh runs before the size is read, so the minimum size reflects all the properties
        // applied above.
        widget.refresh();

        Size size = new Size();
        widget.getSizeInto(size);
        widget.setMinSize(size);

        return widget;
    }

    /**
     * Creates a new layout item from the given node.
     * @param node Node to parse
     * @return Layout item
     */
    private AbstractLayout.LayoutItem parseSizerItem(XmlNode node)
    {
        AbstractLayout.LayoutItem li = new AbstractLayout.LayoutItem();
        Size s = new Size();
        Enumeration it = node.getChildren();

        while (it.hasMoreElements())
        {
            XmlNode p = (XmlNode)it.nextElement();

            // Names here are matched case-sensitively, unlike in the panel parser.
            if (p.getName().equals("object"))
            {
                li.addChild(parseChild(p));
            } else
	    {
		if (p.getName().equals("flag"))
		{
		    li.setFlags(parseAlignFlags(p));
		} else
		{
		    if (p.getName().equals("border"))
		    {
			// The margin adds one percent of the screen height, by integer division, to the given
			// border: on a 320-pixel-high screen, border 5 gives 5 + 3 = 8.
			int border = ScreenManager.getInstance().getHeight() / 100;
			li.setMargin(parseInt(p) + border);
		    } else

		    if (p.getName().equals("size"))
		    { // A fixed sized spacer
			// A size child adds an empty widget whose minimum size equals the parsed size.
			Widget spacer = new Widget();
			spacer.setSize(parseSize(p));
			spacer.getSizeInto(s);
			spacer.setMinSize(s);
			li.addChild(spacer);
		    }
		}
	    }
	}

        // Refreshed once, after all children and settings are in place.
        li.refresh();

        return li;
    }

    /**
     * Builds with no parent widget, so the first top-level panel creates a new root.
     */
    public Widget build(Hashtable functions, ResourceLookup
        resources, SpriteLookup animations)
    {
        return build(functions, resources, animations, null);
    }

    /**
     * Stores the lookup tables, resets the variable counter and index table, then parses each
     * top-level object node in order. The widget returned for one object is passed as parent to
     * the next, so a later wxPanel applies its properties to that same widget, while a later
     * wxSlider throws because its parent is non-null. Sizer classes ignore the parent and replace
     * the result. Returns the last widget built, or parent when there are no top-level objects.
     */
    public Widget build(Hashtable functions, ResourceLookup
                        resources, SpriteLookup animations, Widget parent)
    {
        this.functions = functions;
        this.resources = resources;
        this.animations = animations;

        Widget root = parent;

        // Indices restart at zero on each build, so getVariableIndices reflects only the most
        // recent build.
        nextVariableIndex = 0;
        variableIndices = new Hashtable();

        if (this.root != null)
        {
            Enumeration it = this.root.getChildren();

            while (it.hasMoreElements())
            {
                XmlNode p = (XmlNode)it.nextElement();

                if (p.getName().equals("object"))
                {
                    root = parseWidget(p, root);
                }
            }
        }

        // Make sure we no longer hold any references to the build inputs.
        this.functions = null;
        this.resources = null;
        this.animations = null;

        return root;
    }

    String readText(XmlNode p)
    {
        return p.getText();
    }

    /**
     * Returns the alias registered for nm, or null when there is none, in which case each caller
     * keeps its original name.
     */
    String resolveAlias(String nm)
    {
        if (aliases == null)
        {
            aliases = new Hashtable();
        }

        return (String)aliases.get(nm);
    }

    /**
     * The table from the latest build; null before any build has run.
     */
    public Hashtable getVariableIndices()
    {
        return variableIndices;
    }

    /**
     * Reads the STATE children of an animation slot node.
     *
     * @param slot
     * @param node
     * @param widget
     */
    void parseStateImages(int slot, XmlNode node, Widget widget)
    {
        Enumeration states = node.getChildren();

        while (states.hasMoreElements())
        {
            XmlNode stateNode = (XmlNode)states.nextElement();

            if (stateNode.getName().equalsIgnoreCase("state"))
            {
                // Per-state defaults: flags of -1 selects the addSprite overloads that take no
                // flags or mask.
                String iff = null;
                String[] cfr = null;
                String ifimFile = null;
                String ifimImage = null;
                boolean loop = false;
                int flags = -1;
                int mask = -1;

                Enumeration groupNodes = stateNode.getChildren();

                while (groupNodes.hasMoreElements())
                {
                    XmlNode groupNode = (XmlNode)groupNodes.nextElement();

                    if (groupNode.getName().equalsIgnoreCase("flags"))
                    {
                        flags = parseStateFlags(groupNode);
                    } else if (groupNode.getName().equalsIgnoreCase("mask"))
                    {
                        mask = parseStateFlags(groupNode);
                    } else if (groupNode.getName().equalsIgnoreCase("iff"))
                    {
                        iff = readText(groupNode);
                    } else if (groupNode.getName().equalsIgnoreCase("cfr"))
                    {
                        cfr = splitList(groupNode, ',');
                    } else if (groupNode.getName().equalsIgnoreCase
                        ("ifim_file"))
                    {
                        ifimFile = readText(groupNode);

                        // The sheet path is made absolute; empty text throws from charAt(0).
                        if (ifimFile.charAt(0) != '/')
                        {
                            ifimFile = "/" + ifimFile;
                        }
                    } else if (groupNode.getName().equalsIgnoreCase
                        ("ifim_image"))
                    {
                        ifimImage = readText(groupNode);
                    } else if (groupNode.getName().equalsIgnoreCase("loop"))
                    {
                        loop = GuiUtils.parseBoolean(readText(groupNode));
                    }
                }

                // A missing or zero mask defaults to flags, so flags 6 with no mask node gives
                // mask 6.
                if ((mask == -1) || (mask == 0))
                {
                    mask = flags;
                }

                // Sources are chosen in priority order: an image file, then a sprite sheet
                // animation, then a colour pair. A state with none of them adds nothing.
                if (iff != null)
                {
                    // Drops the extension after the last dot, so icons/ok.png becomes icons/ok; a
                    // name whose last dot is its first character, such as .png, is kept whole
                    // because index 0 is not above zero.
                    int index = iff.lastIndexOf('.');

                    if (index > 0)
                    {
                        iff = iff.substring(0, index);
                    }

                    String alias = resolveAlias(iff);

                    if (alias != null)
                    {
                        iff = alias;
                    }

                    Image spr = GuiUtils.loadImage(iff);

                    if (flags < 0)
                    {
                        widget.addSprite(slot, spr);
                    } else
                    {
                        widget.addSprite(slot, spr, flags, mask);
                    }
                } else if (ifimImage != null)
                {
                    // ifim_file must be present along with ifim_image, since a null file name
                    // reaches Hashtable.get, which throws NullPointerException on a null key.
                    String alias = resolveAlias(ifimFile);

                    if (alias != null)
                    {
                        ifimFile = alias;
                    }

                    // The sheet comes from the animations table passed to build, keyed by the
                    // image path of the file name, and the animation inside it is then found by
                    // tag.
                    SpriteSheet sheet = (SpriteSheet)animations.get
                        (ScreenResources.getImagePath(ifimFile));
                    alias = resolveAlias(ifimImage);

                    if (alias == null)
                    {
                        alias = ifimImage;
                    }

                    int animIndex = sheet.indexOfTag(alias);

                    if (animIndex < 0)
                    {
                        throw new IllegalStateException("no anim: " + alias);
                    }

                    if (flags < 0)
                    {
                        widget.addSprite(slot, sheet, animIndex, loop);
                    } else
                    {
                        widget.addSprite(slot, sheet, animIndex, loop,
                                         flags, mask);
                    }
                } else if ((cfr != null) && (cfr.length == 2))
                {
                    // Each colour drops its first character and parses the rest as hex. The value
                    // is widened to long for the OR that sets the top byte to 0xFF, and the cast
                    // back to int keeps the low 32 bits: #336699 gives 0x336699, which becomes
                    // 0xFF336699. Only exactly two colours are used; any other count adds nothing.
                    long c1 = Integer.parseInt(cfr[0].substring(1), 16) |
                        0xFF000000L;
                    long c2 = Integer.parseInt(cfr[1].substring(1), 16) |
                        0xFF000000L;

                    if (flags < 0)
                    {
                        widget.addSprite(slot, (int)c1, (int)c2);
                    } else
                    {
                        widget.addSprite(slot, (int)c1, (int)c2, flags, mask);
                    }
                }
            }
        }
    }

    /**
     * The function attribute names a Slot in the functions table passed to build. The entry
     * attribute is matched against the first column of spotTable, whose second column gives the
     * numeric event type. A missing attribute, an unknown function or an unknown entry throws
     * IllegalStateException.
     */
    void parseHandler(XmlNode p, Widget widget)
    {
        String function = p.getAttribute("function");
        String entry = p.getAttribute("entry");
        int type = -1;

        if ((function == null) || (entry == null))
        {
            throw new IllegalStateException();
        }

        Slot slot = (Slot)functions.get(function);

        if (slot == null)
        {
            throw new IllegalStateException("can't find " + function);
        }

        if (entry != null)
        {
            for (int i = 0; i < (GuiConstants.spotTable.length); i++)
            {
                if (entry.equals(GuiConstants.spotTable[i][0]))
                {
                    type = Integer.parseInt(GuiConstants.spotTable[i][1]);

                    break;
                }
            }
        }

        if (type == -1)
        {
            throw new IllegalStateException();
        }

        // The slot's type, flags and value are passed through unchanged.
        widget.addHandler(type, slot.getType(), slot.getFlags(),
                          slot.getValue());
    }

    /**
     * Splits the node's whole text on splitChar with StringManager.split.
     */
    String[] splitList(XmlNode node, char splitChar)
    {
        String text = readText(node);

        return StringManager.split(text, splitChar);
    }

    /**
     * <SIZE_FLAGS>fit_back|fit_text_vert</SIZE_FLAGS>
     *
     * @param node
     * @param widget
     */
    void parseSizeFlags(XmlNode node, Widget widget)
    {
        String[] flags = splitList(node, '|');

        // Each known flag ORs a bit into the widget's mode, and unknown names are ignored;
        // fit_text_vert|fit_text_horz gives 4|2 = 6. fullscreen resets the mode to 0 and updates
        // the bounds, so it clears any flag listed before it: fit_back|fullscreen leaves 0, while
        // fullscreen|fit_back leaves 1.
        for (int i = 0; i < flags.length; i++)
        {
            if (flags[i].equalsIgnoreCase("fit_back"))
            {
                widget.setMode(widget.getMode() | 1);
            } else

            if (flags[i].equalsIgnoreCase("fullscreen"))
            {
                widget.setMode(0);
                widget.updateBounds();
            } else

            if (flags[i].equalsIgnoreCase("fit_text_vert"))
            {
                widget.setMode(widget.getMode() | 4);
            } else

            if (flags[i].equalsIgnoreCase("fit_text_horz"))
            {
                widget.setMode(widget.getMode() | 2);
            } else

            if (flags[i].equalsIgnoreCase("fit_content_vert"))
            {
                widget.setMode(widget.getMode() |
                               0x10);
            } else

            if (flags[i].equalsIgnoreCase("fit_content_horz"))
            {
                widget.setMode(widget.getMode() |
                               8);
            }
        }
    }

    /**
     * Parses comma-separated integers, so 10,20 gives {10, 20}; a non-numeric entry throws
     * NumberFormatException.
     */
    int[] parseIntList(XmlNode node)
    {
        String[] array = splitList(node, ',');
        int[] result = new int[array.length];

        for (int i = 0; i < result.length; i++)
        {
            result[i] = Integer.parseInt(array[i]);
        }

        return result;
    }

    int parseInt(XmlNode node)
    {
        return Integer.parseInt(readText(node));
    }

    /**
     * <TOUCH_FLAGS>
     *   allow_drag
     * </TOUCH_FLAGS>
     * <TOUCH_FLAGS>
     *   transp_for_clicks|transp_for_drag|touch_when_drag|allow_drag
     * </TOUCH_FLAGS>
     *
     * @param node
     * @param widget
     */
    void parseTouchFlags(XmlNode node, Widget widget)
    {
        // Each listed flag switches its setting on and unknown names are ignored; nothing here
        // switches a setting off.
        String flags[] = splitList(node, '|');

        for (int i = 0; i < flags.length; i++)
        {
            if (flags[i].equalsIgnoreCase("transp_for_clicks"))
            {
                widget.setTransparentForClicks(true);
            } else if (flags[i].equalsIgnoreCase("transp_for_drag"))
            {
                widget.setTransparentForDrag(true);
            } else

            if (flags[i].equalsIgnoreCase("allow_drag"))
            {
                widget.setDragAllowed(true);
                // Enabling drag also registers a handler through the two-argument addHandler.
                widget.addHandler(17, 37);
            } else

            if (flags[i].equalsIgnoreCase("touch_when_drag"))
            {
                widget.setTouchWhenDrag(true);
            }
        }
    }

    /**
     * Requires exactly two comma-separated integers, x then y; any other count throws
     * IllegalStateException.
     */
    Point2 parsePoint(XmlNode node)
    {
        int[] list = parseIntList(node);

        if (list.length != 2)
        {
            throw new IllegalStateException();
        }

        return new Point2(list[0], list[1]);
    }

    /**
     * Dispatches on the class attribute, ignoring case. Only wxPanel uses parent, wxSlider
     * requires it to be null, the sizer and item classes build new objects, and any other class
     * throws IllegalArgumentException. The attribute must be present, because a null cls throws
     * NullPointerException at the first comparison.
     */
    Widget parseWidget(XmlNode p, Widget parent)
    {
        Widget w = null;
        String cls = p.getAttribute("class");

        if (cls.equalsIgnoreCase("wxPanel"))
        {
            w = parseContainer(p, parent);
        } else

        if (cls.equalsIgnoreCase("wxSlider"))
        {
            if (parent != null)
            {
                throw new IllegalArgumentException();
            }

            w = parseSlider(p);
        } else

        if (cls.equalsIgnoreCase("wxBoxSizer"))
        {
            w = parseBoxSizer(p);
        } else

        if (cls.equalsIgnoreCase("wxGridSizer"))
        {
            w = parseGridSizer(p);
        } else

        if (cls.equalsIgnoreCase("wxFlexGridSizer"))
        {
            w = parseFlexGridSizer(p);
        } else if ((cls.equalsIgnoreCase("sizeritem") ||
                    (cls.equalsIgnoreCase("spacer"))))
        {
            w = parseSizerItem(p);
        } else
        {
            throw new IllegalArgumentException();
        }

        return w;
    }

    /**
     * Same two-integer rule as parsePoint, with the values taken in the order given.
     */
    Size parseSize(XmlNode node)
    {
        int[] list = parseIntList(node);

        if (list.length != 2)
        {
            throw new IllegalStateException();
        }

        return new Size(list[0], list[1]);
    }

    /**
     * Returns -1 for default, 0 for GUI_STATE_NONE, and otherwise the OR of the stateTable values
     * for each |-separated name, matched ignoring case. A name not in the table adds nothing, so a
     * list of only unknown names also gives 0.
     */
    int parseStateFlags(XmlNode p)
    {
        int flags = 0;
        String str = readText(p);

        if (str.equalsIgnoreCase("default"))
        {
            flags = -1;
        } else if (!str.equalsIgnoreCase("GUI_STATE_NONE"))
        {
            String[] list = splitList(p, '|');
            flags = 0;

            for (int i = 0; i < list.length; i++)
            {
                for (int k = 0; k < (GuiConstants.stateTable.length); k++)
                {
                    if (list[i].equalsIgnoreCase(GuiConstants.stateTable[k][0]))
                    {
                        flags |= Integer.parseInt
                            (GuiConstants.stateTable[k][1]);

                        break;
                    }
                }
            }
        }

        return flags;
    }

    /**
     * Maps the three layer names, ignoring case, to 0, 1 and 2; any other text throws
     * IllegalStateException.
     */
    int parseLayer(XmlNode propertyNode)
    {
        int layer = -1;
        String outStr;
        outStr = readText(propertyNode);

        if (outStr.equalsIgnoreCase("GUI_LAYER_NORMAL"))
        {
            layer = 0;
        } else if (outStr.equalsIgnoreCase("GUI_LAYER_OVER_BORDER"))
        {
            layer = 1;
        } else if (outStr.equalsIgnoreCase("GUI_LAYER_SCREEN_TOP"))
        {
            layer = 2;
        }

        if (layer < 0)
        {
            throw new IllegalStateException();
	}

        return layer;
    }

    /**
     * Creates a slider with a range of 0 to 100, step 1 and value 0, and applies the common panel
     * properties through parseContainer. It then reads the slider-only nodes in a second pass over
     * the same children. The variable index is recorded here, and parseContainer does not register
     * it again because it receives a non-null widget.
     */
    Slider parseSlider(XmlNode p)
    {
        Slider widget = new Slider(nextVariableIndex);
        String variableName = p.getAttribute("variable");

        if (variableName != null)
        {
            variableIndices.put(variableName, new Integer
                                (nextVariableIndex++));
        }

        widget.setMinimum(0);
        widget.setMaximum(100);
        widget.setStep(1);
        widget.scrollTo(0);
        parseContainer(p, widget);

        // Range and value nodes are applied in document order after the defaults, so each node
        // overrides the default of its own kind.
        Enumeration it = p.getChildren();

        while (it.hasMoreElements())
        {
            XmlNode pp = (XmlNode)it.nextElement();

            if (pp.getName().equalsIgnoreCase("min"))
            {
                widget.setMinimum(parseInt(pp));
            } else

            if (pp.getName().equalsIgnoreCase("max"))
            {
                widget.setMaximum(parseInt(pp));
            } else

            if (pp.getName().equalsIgnoreCase("step"))
            {
                widget.setStep(parseInt(pp));
            } else

            if (pp.getName().equalsIgnoreCase("value"))
            {
                widget.scrollTo(parseInt(pp));
            }

            // Each of the three slider part nodes loads its states into its own fixed sprite slot
            // through parseStateImages.
            if (pp.getName().equalsIgnoreCase
                ("GUI_ANIM_SLIDER_VALUE_BAR"))
            {
                parseStateImages(256, pp,
                                 widget);
            } else if (pp.getName().equalsIgnoreCase
                ("GUI_ANIM_SLIDER_DRAGGER"))
            {
                parseStateImages(257, pp,
                                 widget);
            } else if (pp.getName().equalsIgnoreCase
                ("GUI_ANIM_SLIDER_MARKER"))
            {
                parseStateImages(258, pp,
                                 widget);
            }
        }

        // Refresh and minimum size are redone because parseContainer captured them before the
        // range and slider sprites were set.
        widget.refresh();

        Size size = new Size();
	widget.getSizeInto(size);
	widget.setMinSize(size);

        return widget;
    }

    /**
     * ORs one bit pattern per |-separated name, ignoring case. Left and top add 0 and unknown
     * names are ignored, so an empty or unrecognised list gives 0. wxALL is 0xf00, the union of
     * the four side bits, so wxALIGN_RIGHT|wxALIGN_BOTTOM|wxALL gives 1|4|0xf00 = 0xf05.
     */
    int parseAlignFlags(XmlNode node)
    {
        String[] flags = splitList(node, '|');
        int outFlags = 0;

        for (int i = 0; i < flags.length; i++)
        {
            if (flags[i].equalsIgnoreCase("wxALIGN_LEFT"))
            {
                outFlags |= 0;
            } else

            if (flags[i].equalsIgnoreCase("wxALIGN_RIGHT"))
            {
                outFlags |= 1;
            } else

            if (flags[i].equalsIgnoreCase("wxALIGN_CENTER_HORIZONTAL"))
            {
                outFlags |= 2;
            } else

            if (flags[i].equalsIgnoreCase("wxALIGN_TOP"))
            {
                outFlags |= 0;
            } else

            if (flags[i].equalsIgnoreCase("wxALIGN_BOTTOM"))
            {
                outFlags |= 4;
            } else

            if (flags[i].equalsIgnoreCase("wxALIGN_CENTER_VERTICAL"))
            {
                outFlags |= 8;
            } else

            if (flags[i].equalsIgnoreCase("wxLEFT"))
            {
                outFlags |= 0x100;
            } else

            if (flags[i].equalsIgnoreCase("wxRIGHT"))
            {
                outFlags |= 0x200;
            } else

            if (flags[i].equalsIgnoreCase("wxTOP"))
            {
                outFlags |= 0x400;
            } else

            if (flags[i].equalsIgnoreCase("wxBOTTOM"))
            {
                outFlags |= 0x800;
            } else

            if (flags[i].equalsIgnoreCase("wxALL"))
            {
                outFlags |= 0xf00;
            } else

            if (flags[i].equalsIgnoreCase("wxEXPAND"))
            {
                outFlags |= 0x1000;
            } else

            if (flags[i].equalsIgnoreCase("wxSHAPED"))
            {
                outFlags |= 0x2000;
            }
        }

        return outFlags;
    }

    /**
     * Maps none, fit_vert, fit_horz and fit_both to 0 through 3, where 3 equals 1|2; any other
     * text throws IllegalStateException.
     */
    int parseFitMode(XmlNode node)
    {
        int mode = -1;
        String outStr = readText(node);

        if (outStr.equalsIgnoreCase("none"))
        {
            mode = 0;
        } else if (outStr.equalsIgnoreCase("fit_vert"))
        {
            mode = 1;
        } else if (outStr.equalsIgnoreCase("fit_horz"))
        {
            mode = 2;
        } else if (outStr.equalsIgnoreCase("fit_both"))
        {
            mode = 3;
        }

        if (mode < 0)
        {
            throw new IllegalStateException();
        }

        return mode;
    }

    /**
     * Builds a linear layout in which each object child is parsed as a sizer item, whatever its
     * class attribute; the other children set orientation, border display, fit mode and layer.
     */
    AbstractLayout.LinearLayout2 parseBoxSizer(XmlNode p)
    {
        AbstractLayout.LinearLayout2 layout = new AbstractLayout.
            LinearLayout2(nextVariableIndex);
        String variableName = p.getAttribute("variable");

        if (variableName != null)
        {
            variableIndices.put(variableName, new Integer(nextVariableIndex++));
        }

        Enumeration it = p.getChildren();

        while (it.hasMoreElements())
        {
            XmlNode pp = (XmlNode)it.nextElement();

            if (pp.getName().equals("object"))
            {
                layout.addItem(parseSizerItem(pp));
            } else

            if (pp.getName().equalsIgnoreCase("orient"))
            {
                String outStr = readText(pp);

                // Only wxHORIZONTAL gives orientation 0; any other text gives 1.
                if (outStr.equalsIgnoreCase("wxHORIZONTAL"))
                {
                    layout.setOrientation(0);
                } else
                {
                    layout.setOrientation(1);
                }
            } else

            if (pp.getName().equalsIgnoreCase("showborder"))
            {
                // The border is shown only when the value is exactly 1.
                layout.setShowBorder(parseInt(pp) == 1 ? true : false);
            } else

            if (pp.getName().equalsIgnoreCase("parent_fit"))
            {
                layout.setLayoutMode(parseFitMode(pp));
            } else

            if (pp.getName().equalsIgnoreCase("widget_layer"))
            {
                layout.setLayer(parseLayer(pp));
            }
        }

        return layout;
    }

    /**
     * Same variable registration and item handling as parseBoxSizer, with column and row limits
     * and gaps in place of orientation.
     */
    AbstractLayout.UniformGridLayout parseGridSizer(XmlNode p)
    {
        AbstractLayout.UniformGridLayout layout = new
            AbstractLayout.UniformGridLayout(nextVariableIndex);
        String variableName = p.getAttribute("variable");

        if (variableName != null)
        {
            variableIndices.put(variableName,
                                new Integer(nextVariableIndex++));
        }

        Enumeration it = p.getChildren();

        while (it.hasMoreElements())
        {
            XmlNode pp = (XmlNode)it.nextElement();

            if (pp.getName().equals("object"))
            {
                layout.addItem(parseSizerItem(pp));
            } else

            if (pp.getName().equalsIgnoreCase("cols"))
            {
                layout.setColumnLimit(parseInt(pp));
            } else

            if (pp.getName().equalsIgnoreCase("rows"))
            {
                layout.setRowLimit(parseInt(pp));
            } else

            if (pp.getName().equalsIgnoreCase("hgap"))
            {
                layout.setColumnGap(parseInt(pp));
            } else

            if (pp.getName().equalsIgnoreCase("vgap"))
            {
                layout.setRowGap(parseInt(pp));
            } else

            if (pp.getName().equalsIgnoreCase("showborder"))
            {
                layout.setShowBorder(parseInt(pp) == 1 ? true : false);
            } else

            if (pp.getName().equalsIgnoreCase("parent_fit"))
            {
                layout.setLayoutMode(parseFitMode(pp));
                }

            else if (pp.getName().equalsIgnoreCase("widget_layer"))
            {
                layout.setLayer(parseLayer(pp));
            }
        }

        return layout;
    }

    /**
     * Like parseGridSizer, but also accepts comma-separated lists of growable column and row
     * indices.
     */
    AbstractLayout.GridLayout parseFlexGridSizer(XmlNode node)
    {
        AbstractLayout.GridLayout layout = new AbstractLayout.
            GridLayout(nextVariableIndex);
        String variableName = node.getAttribute("variable");

        if (variableName != null)
        {
            variableIndices.put(variableName,
                new Integer(nextVariableIndex++));
        }

        Enumeration it = node.getChildren();

        while (it.hasMoreElements())
        {
            XmlNode p = (XmlNode)it.nextElement();

            if (p.getName().equals("object"))
            {
                layout.addItem(parseSizerItem(p));
            } else

            if (p.getName().equalsIgnoreCase("cols"))
            {
                layout.setColumnLimit(parseInt(p));
            } else

            if (p.getName().equalsIgnoreCase("rows"))
            {
                layout.setRowLimit(parseInt(p));
            } else

            if (p.getName().equalsIgnoreCase("growablecols"))
            {
                layout.setGrowColumns(parseIntList(p));
            } else

            if (p.getName().equalsIgnoreCase("growablerows"))
            {
                layout.setGrowRows(parseIntList(p));
            } else

            if (p.getName().equalsIgnoreCase("showborder"))
            {
                layout.setShowBorder(parseInt(p) == 1 ? true : false);
            } else

            if (p.getName().equalsIgnoreCase("hgap"))
            {
                layout.setColumnGap(parseInt(p));
            } else

            if (p.getName().equalsIgnoreCase("vgap"))
            {
                layout.setRowGap(parseInt(p));
            } else

            if (p.getName().equalsIgnoreCase("parent_fit"))
            {
                layout.setLayoutMode(parseFitMode(p));
            } else

            if (p.getName().equalsIgnoreCase("widget_layer"))
            {
                layout.setLayer(parseLayer(p));
            }
        }

        return layout;
    }

    /**
     * Nested objects always start without a parent, so a nested wxPanel gets a new widget and a
     * nested wxSlider is allowed.
     */
    Widget parseChild(XmlNode p)
    {
        return parseWidget(p, null);
    }

    /**
     * Handler description read from the functions table; parseHandler passes its type, flags and
     * value to addHandler. Fields have no setters, and the shorter constructors leave flags at 0
     * and value null.
     */
    static class Slot {
	private int type = 0;
	private int flags = 0;
	private Object value = null;

	public Slot() {
	}

	public Slot(int t) {
	    this(t, 0, null);
	}

	public Slot(int t, int f) {
	    this(t, f, null);
	}

	public Slot(int t, int f, Object v) {
	    type = t;
	    flags = f;
	    value = v;
	}

	public int getType() {
	    return type;
	}

	public int getFlags() {
	    return flags;
	}

	public Object getValue() {
	    return value;
	}
    }

}
