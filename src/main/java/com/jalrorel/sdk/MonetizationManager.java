/*
 * Routes purchase and earn requests to registered monetization providers and settles their
 * asynchronous results against player profiles. Providers sit in two static tables keyed by their
 * type number as a string. One holds providers that report support; the other holds providers that
 * accept product 9999, which selects the product-list path. Results arrive through
 * reportEarnResult, are packed into four XInt values, queued and persisted. flushPending later
 * drains them through processPending, once the library is initialised and ready and a profile is
 * active. Product details and promotion entries are likewise buffered in static tables until a
 * profile or a platform check lets them be used.
 */
package com.jalrorel.sdk;

import com.jalrorel.sdk.gui.WindowController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

abstract class MonetizationManager extends ProfileBase
{
	/**
	 * Provider type keys. registerProvider stores providers under these numbers as strings, and
	 * trackEvent maps some of them to a label.
	 */
	public static final int MONETIZATION_TYPE_HC_CREDITS = 0;
	public static final int MONETIZATION_TYPE_SMS = 1;
	public static final int MONETIZATION_TYPE_ANDROID_MARKET = 2;
	public static final int MONETIZATION_TYPE_SAMSUNG_APPS = 3;
	public static final int MONETIZATION_TYPE_AMAZON_APPSTORE = 4;
	public static final int MONETIZATION_TYPE_FAKE = 5;
	public static final int MONETIZATION_TYPE_ECAP_DIRECT_BILLING = 6;
	public static final int MONETIZATION_TYPE_GLOWING_MOBILE = 7;
	public static final int MONETIZATION_TYPE_FORTUMO = 8;
	public static final int MONETIZATION_TYPE_PLAYPHONE = 9;
	public static final int MONETIZATION_TYPE_WEB_PAYMENT = 10;
	public static final int MONETIZATION_TYPE_NOKIA = 11;
	public static final int MONETIZATION_TYPE_BAZAAR = 12;
	public static final int MONETIZATION_TYPE_OPENIAB = 13;
	public static final int MONETIZATION_TYPE_SFR = 14;
	public static final int MONETIZATION_TYPE_FLURRY = 101;
	
	public static final int MONETIZATION_TYPE_SPONSOR_PAY = 100;


	/**
	 * Result states passed to the handlers. Only PURCHASED and EARNED count as success in
	 * isInternalType, and only PURCHASED and REFUNDED change the stored purchase count.
	 */
	public static final int MONETIZATION_STATE_PURCHASED = 0;
	public static final int MONETIZATION_STATE_CANCELED = 1;
	public static final int MONETIZATION_STATE_REFUNDED = 2;
	public static final int MONETIZATION_STATE_FAILED = 3;
	public static final int MONETIZATION_STATE_EARNED = 4;
	public static final int MONETIZATION_STATE_USER_CANCELED = 5;

	/**
	 * Guards the purchase counters so the read, change and write in handlePurchaseState happen as
	 * one step.
	 */
	final static Object callbackLock = new Object();

	/**
	 * Queue of unsettled results. Each entry is an Object[4] of XInt: packed (field2, result),
	 * packed (originId, prodId), field1 and the provider type. savePending mirrors it to storage
	 * after each change.
	 */
	private final static Vector pendingOperations = new Vector();
	/**
	 * Details arrays keyed by Integer origin id. A later store for the same origin replaces the
	 * earlier array before delivery.
	 */
	private final static Hashtable pendingProductDetails = new Hashtable();
	/**
	 * Serialises processPending so only one thread drains the queue at a time.
	 */
	private final static Object pendingLock = new Object();

	/**
	 * Set once loadPending has run, so stored operations are read at most once and a reload cannot
	 * wipe entries appended in memory.
	 */
	private static boolean pendingLoaded = false;

	private final static Hashtable providersByType = new Hashtable();
	private final static Object providerLock = new Object();

	/**
	 * Providers that accepted product 9999 at registration; startTransaction offers all of them
	 * for that id.
	 */
	private final static Hashtable productProviders = new Hashtable();

	/**
	 * Promotion entries keyed by the decimal string of their item id.
	 */
	private final static Hashtable promotionInfos = new Hashtable();

	/**
	 * Last requested resource id, compared in setPromotionResID to skip reloading the same id.
	 */
	static String promotionResId = null;

	final static byte[] emptyBytes = {};


	protected MonetizationManager()
	{
	}


	final static boolean hasProductProviders()
	{
		return productProviders.size() > 0;
	}


	/**
	 * Acts only on platform 1. A null id clears the id and every promotion. A different id starts
	 * a background load, while repeating the current id does nothing, so repeated calls start no
	 * extra threads.
	 */
	public final static void setPromotionResID(final String promotionResID)
	{
		if (HCLib.getPlatform() == 1)
		{
			synchronized (promotionInfos)
			{
				if (promotionResID == null)
				{
					promotionResId = null;
					promotionInfos.clear();
				}
				else if (!promotionResID.equals(promotionResId))
				{
					promotionResId = promotionResID;
					startPromotionLoad();
				}
			}
		}
	}


	public final static YourCraftProfile.PromotionInfo getPromotionInfo(final int tgtGamePromotionIndex)
	{
		// Keys are decimal strings, so index 3 looks up "3". Returns null off platform 1 or when
		// no entry exists.
		return HCLib.getPlatform() == 1 ? (YourCraftProfile.PromotionInfo) promotionInfos.get("" + tgtGamePromotionIndex) : null;
	}


	public final static boolean isPromotionExists()
	{
		return HCLib.getPlatform() == 1 && promotionInfos.size() > 0;
	}


	public boolean purchaseProduct(int productId)
	{
		// Purchases run with isEarner false, so only non-earner providers are offered, and
		// canApplyProduct must allow the product.
		return startTransaction(productId, false, null);
	}


	public boolean purchaseProduct(int productId, final String extras)
	{
		return startTransaction(productId, false, extras);
	}


	public boolean earn(int productId)
	{
		// Earns are offered only to earner providers and skip the canApplyProduct check.
		return startTransaction(productId, true, null);
	}


	public boolean earn(int productId, final String extras)
	{
		return startTransaction(productId, true, extras);
	}


	public int getProductPurchasesQty(int productId)
	{
		// Returns the stored count, which handlePurchaseState raises on PURCHASED and lowers,
		// never below zero, on REFUNDED.
		return getPurchaseCount(productId);
	}


	/**
	 * Checked before a normal purchase starts, and again when choosing which profile receives a
	 * settled success result.
	 */
	protected abstract boolean canApplyProduct(int p);


	protected abstract void onPurchaseStateChanged(int prod, int state, int originPid);

	protected abstract void onEarnStateChanged(int prod, int state, int originPid, int qty);

	protected abstract void onGotProductsDetails(ProductDetails[] prods, int originPid);


	public static final boolean isBillingSupported()
	{
		// Counts only non-earner providers from the type table; -1 disables the product filter.
		return findProviders(-1, false).length > 0;
	}


	public static final boolean isBillingTypeSupported(final int provtype)
	{
		// Looks only at the type table, whatever the earner kind, so it answers the same as
		// isEarningTypeSupported.
		return providersByType.get(provtype + "") != null;
	}


	public static final boolean isProductSupported(int prod)
	{
		// Negative ids are refused up front; otherwise at least one non-earner provider must
		// accept the id.
		return prod > -1 && findProviders(prod, false).length > 0;
	}


	public static final boolean isEarningSupported()
	{
		return findProviders(-1, true).length > 0;

	}


	public static final boolean isEarningTypeSupported(final int type)
	{
		return providersByType.get(type + "") != null;
	}


	public static final boolean isEariningIDSupported(int id)
	{
		return id > -1 && findProviders(id, true).length > 0;
	}


	final int getPurchaseCount(int productId)
	{
		synchronized (callbackLock)
		{
			// The count is stored XORed with a fixed mask under the product id. The default is the
			// mask itself, so an unset key reads back as 0. A stored mask^3 reads as 3.
			return getPermanentProperty(productId + "", 0xf75aca7b) ^ 0xf75aca7b;
		}
	}


	final void setPurchaseCount(int productId, int value)
	{
		synchronized (callbackLock)
		{
			// XOR with the same mask undoes itself, so getPurchaseCount recovers value exactly.
			setPermanentProperty(productId + "", value ^ 0xf75aca7b, false);
		}
	}


	final void handlePurchaseState(int productId, int result, int state)
	{
		synchronized (callbackLock)
		{
			// The count is updated before the subclass is notified, so onPurchaseStateChanged
			// already sees the new total. States other than PURCHASED and REFUNDED leave it
			// unchanged.
			int coins = getPurchaseCount(productId);

			if (result == MONETIZATION_STATE_PURCHASED)
			{
				coins++;
			}
			else if (result == MONETIZATION_STATE_REFUNDED)
			{
				coins--;
				// A refund at count 0 would give -1; clamping keeps it at 0.
				coins = Math.max(coins, 0);
			}

			setPurchaseCount(productId, coins);

			try
			{
				onPurchaseStateChanged(productId, result, state);
			}
			finally
			{
				// Runs even if the callback throws, so the updated count is still persisted.
				save();
			}
		}
	}


	final void handleEarnState(int productId, int result, int state, int q)
	{
		try
		{
			// Earns change no count. The arguments pass straight to the callback, and the profile
			// is saved even if it throws.
			onEarnStateChanged(productId, result, state, q);
		}
		finally
		{
			save();
		}
	}


	static final void registerProvider(final int key, final MonetizationProvider provider)
	{
		try
		{
			// init runs first because isSupported and isProductSupported are asked afterwards. Any
			// exception keeps the provider out of whichever table it had not yet reached. Keys are
			// type numbers as strings, so a second provider of the same type replaces the first.
			provider.init();

			if (provider.isSupported())
				providersByType.put(key + "", provider);

			if (provider.isProductSupported(9999))
				productProviders.put(key + "", provider);
		}
		catch (final Exception e)
		{ // do nothing
		}
	}


	static final void unregisterProvider(final MonetizationProvider provider)
	{
		try
		{
			// Destroys the provider, then removes its first entry from each table by identity. The
			// break also stops enumerating a table that was just modified.
			provider.destroy();

			for (final Enumeration keys = providersByType.keys(); keys.hasMoreElements();)
			{
				try
				{
					final String key = (String) keys.nextElement();

					if (providersByType.get(key) == provider)
					{
						providersByType.remove(key);
						break;
					}
				}
				catch (final Throwable e)
				{
					e.printStackTrace();
				}
			}

			for (final Enumeration keys = productProviders.keys(); keys.hasMoreElements();)
			{
				try
				{
					final String key = (String) keys.nextElement();

					if (productProviders.get(key) == provider)
					{
						productProviders.remove(key);
						break;
					}
				}
				catch (final Throwable e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (final Exception e)
		{ // do nothing
		}
	}


	static final void storeProductDetails(final ProductDetails[] details, final int originId)
	{
		synchronized (pendingProductDetails)
		{
			// A null array is ignored. Otherwise it waits here until deliverProductDetails hands
			// it to the active profile.
			if (details != null)
			{
				pendingProductDetails.put(new Integer(originId), details);
			}
		}
	}


	static final void destroyAll()
	{
		// Destroys every provider once. Those destroyed in the first loop are recorded so the
		// second loop skips providers present in both tables. A failing destroy is logged and the
		// loop goes on. The tables are not cleared.
		final Vector destroyed = new Vector();

		for (final Enumeration elements = providersByType.elements(); elements.hasMoreElements();)
		{
			try
			{
				final MonetizationProvider prov = (MonetizationProvider) elements.nextElement();
				prov.destroy();
				destroyed.addElement(prov);
			}
			catch (final Throwable e)
			{
				e.printStackTrace();
			}
		}

		for (final Enumeration e = productProviders.elements(); e.hasMoreElements();)
		{
			try
			{
				final MonetizationProvider prov = (MonetizationProvider) e.nextElement();
				if (!destroyed.contains(prov))
				{
					prov.destroy();
				}
			}
			catch (final Throwable e2)
			{
				e2.printStackTrace();
			}
		}
	}


	private static MonetizationProvider[] findProviders(final int productId, boolean isEarner)
	{
		// The result may be empty but never null. Its order follows Hashtable enumeration, which
		// is also the order the choice dialog shows.
		final Vector retVector = new Vector();

		for (final Enumeration elements = providersByType.elements(); elements.hasMoreElements();)
		{
			final MonetizationProvider prov = (MonetizationProvider) elements.nextElement();

			// Matches when the provider's earner flag equals isEarner.
			if (isEarner && prov.isEarner() || !isEarner && !prov.isEarner())
			{
				if (productId == -1 || prov.isProductSupported(productId))
					retVector.addElement(prov);
			}
		}

		final MonetizationProvider[] arr = new MonetizationProvider[retVector.size()];

		for (int i = 0; i < arr.length; i++)
		{
			arr[i] = (MonetizationProvider) retVector.elementAt(i);
		}

		return arr;
	}


	private static MonetizationProvider[] getProductProviders()
	{
		// No filtering here: every product-list provider is offered.
		final Vector ret = new Vector();

		for (final Enumeration elements = productProviders.elements(); elements.hasMoreElements();)
		{
			ret.addElement((MonetizationProvider) elements.nextElement());
		}

		final MonetizationProvider[] arr = new MonetizationProvider[ret.size()];

		for (int i = 0; i < arr.length; i++)
		{
			arr[i] = (MonetizationProvider) ret.elementAt(i);
		}

		return arr;
	}


	private final static String withProviderName(final int providerType, final String message)
	{
		try
		{
			final MonetizationProvider provider = getProvider(providerType);
			final String name = provider == null ? null : provider.getName();
			// Prefixes the provider name and ": ", so name "X" and message "Error 5" give "X:
			// Error 5". An unknown type or empty name leaves the message bare, and an exception
			// returns null.
			return (name == null || name.length() <= 0 ? "" : name + ": ") + message;
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}


	final static MonetizationProvider getProvider(final int providerType)
	{
		return (MonetizationProvider) providersByType.get(providerType + "");
	}


	private final static int packIds(int v1, int v2)
	{
		// Keeps the low 16 bits of each value: v1 in the high half, v2 in the low half.
		// packIds(-1, 3) gives 0xFFFF0003. Values outside -32768..32767 lose their upper bits.
		return (v1 & 0xffff) << 16 | (v2 & 0xffff);
	}


	private static int findEarnerKey(final MonetizationProvider prov)
	{
		// Finds a provider's key in the product-list table by identity. Returns -1 when the
		// provider is absent or the key does not parse.
		for (final Enumeration keys = productProviders.keys(); keys.hasMoreElements();)
		{
			final String key = (String) keys.nextElement();
			final MonetizationProvider next = (MonetizationProvider) productProviders.get(key);

			if (next == prov)
			{
				return Utils.str2int(key, -1);
			}
		}
		return -1;
	}


	private static int findProviderKey(final MonetizationProvider prov)
	{
		// Same reverse lookup against the type table.
		for (final Enumeration keys = providersByType.keys(); keys.hasMoreElements();)
		{
			final String key = (String) keys.nextElement();
			final MonetizationProvider next = (MonetizationProvider) providersByType.get(key);

			if (next == prov)
			{
				return Utils.str2int(key, -1);
			}
		}
		return -1;
	}


	private static final boolean isInternalType(final int monType)
	{
		// True only for PURCHASED (0) and EARNED (4). processPending uses it to tell success
		// results from errors.
		return monType == MONETIZATION_STATE_PURCHASED || monType == MONETIZATION_STATE_EARNED;
	}


	private static final void trackEvent(final int providerType, final int productId, final ProductDetails prod, final boolean fake)
	{
		final String provStr;

		// Unlisted types become "unknown_" plus the number, so 12 gives "unknown_12". The fake
		// type returns without tracking.
		switch (providerType)
		{
			case MONETIZATION_TYPE_SMS:
				provStr = "sms";
				break;

			case MONETIZATION_TYPE_ANDROID_MARKET:
				provStr = "play";
				break;

			case MONETIZATION_TYPE_FORTUMO:
				provStr = "fortumo";
				break;

			case MONETIZATION_TYPE_AMAZON_APPSTORE:
				provStr = "amazon";
				break;

			case MONETIZATION_TYPE_NOKIA:
				provStr = "anokia";
				break;

			case MONETIZATION_TYPE_WEB_PAYMENT:
				provStr = "webpayment";
				break;

			case MONETIZATION_TYPE_SAMSUNG_APPS:
				provStr = "sapps";
				break;

			case MONETIZATION_TYPE_FAKE:
				return;

			default:
				provStr = "unknown_" + providerType;
				break;
		}

		// Commas become dots, so a price of "1,99" is sent as "1.99". A missing price is sent
		// empty, giving for example "play,5,".
		final String price = ((prod == null || prod.price == null) ? "" : prod.price).replace(",", ".");

		Utils.track(new String(fake ? new byte[] {} : new byte[] {}), provStr + "," + productId + "," + price);
	}


	private boolean startTransaction(int productId, boolean isEarner, String extras)
	{
		boolean result = false;

		// Runs under providerLock so only one transaction flow, with its dialogs, runs at a time.
		// Returns the provider's start result, or false when nothing was started.
		synchronized (providerLock)
		{
			final boolean isProductList = productId == 9999;
			// Product 9999 takes the product-list path with every product provider. Any other id
			// uses providers filtered by product and earner kind.
			final MonetizationProvider[] providers = isProductList ? getProductProviders() : findProviders(productId, isEarner);

			if ((productId < 0 && !isProductList) || providers == null || providers.length < 1)
				return false;

			// Only normal purchases need canApplyProduct on this profile; earns and the product
			// list skip it.
			if (isEarner || isProductList || canApplyProduct(productId))
			{
				String message = null;

				MonetizationProvider providerToUse = null;

				if (providers.length > 1)
				{
					final String[] items = new String[providers.length];

					for (int i = 0; i < items.length; i++)
					{
						items[i] = providers[i].getName();
					}

					final int num = Utils.showChoiceDialog(Strings.getLocalizedProperty(Strings.TXT_KEY_21), null, items, Strings.getLocalizedProperty(Strings.TXT_OK), Strings.getLocalizedProperty(Strings.TXT_CANCEL));
					// Cancel or an out-of-range index leaves providerToUse null. Then nothing
					// starts, message stays null, and no dialog follows.
					providerToUse = num > -1 && num < providers.length ? providers[num] : null;
				}
				else
				{
					providerToUse = providers[0];
				}

				if (providerToUse != null)
				{
					WindowController form = null;
					try
					{
						// The wait form appears only for non-list transactions when the wait
						// property is set. finally passes it to closeForm on every path, null when
						// none was shown.
						if (!isProductList && Strings.getProperty(MonetizationProvider.waitKey, false))
							form = Utils.showWaitForm();
						if (!isEarner)
						{
							final ProductDetails prod = providerToUse.getProductDetails(productId);
							// Only purchases are tracked here; list requests look up their key in
							// the product-list table.
							trackEvent(isProductList ? findEarnerKey(providerToUse) : findProviderKey(providerToUse), productId, prod, false);
						}
						// The cast requires this profile to be a YourCraftProfile. A
						// ClassCastException lands in the catch below like any provider failure.
						result = providerToUse.start(productId, (YourCraftProfile) this, extras);
						message = providerToUse.getMessage();
					}
					catch (final Exception e)
					{
						// Any exception becomes a localized error with code 188, and result stays
						// false.
						message = Strings.getLocalizedProperty(Strings.TXT_ERROR) + ": 188";
					}
					finally
					{
						Utils.closeForm(form);
					}
				}

				if (message != null)
				{
					// List requests get a brief message; others get a dialog titled with the
					// provider name.
					if (isProductList)
					{
						Utils.showShortMessage(message, true);
					}
					else
					{
						Utils.showMessageDialog(providerToUse == null ? null : providerToUse.getName(), message, Strings.getLocalizedProperty(Strings.TXT_OK));
					}
				}
			}
		}

		return result;
	}


	static final void flushPending()
	{
		// Each queue is touched only when it is non-empty and the library is initialised and
		// ready. Details are delivered before operations.
		if (pendingProductDetails.size() > 0 && HCLib.isInit() && HCLib.wasReady())
		{
			deliverProductDetails();
		}

		if (pendingOperations.size() > 0 && HCLib.isInit() && HCLib.wasReady())
		{
			processPending();
		}
	}


	/**
	 * Entry point for asynchronous results. Product 9999 is reported at once as an event string:
	 * "true" for PURCHASED, "false" for REFUNDED, otherwise the state with "/field2" added when
	 * field2 is non-negative, so 3 and 7 give "3/7". Every other product is queued for
	 * processPending.
	 */
	static final void reportEarnResult(int result, int prodId, int originId, int field1, int pubId, int field2)
	{
		synchronized (pendingOperations)
		{
			if (result == MONETIZATION_STATE_PURCHASED)
			{
				final MonetizationProvider provider = getProvider(pubId);
				// An unknown provider is still tracked. Its key lookup returns -1, so the label
				// becomes "unknown_-1".
				if (provider == null ? true : !provider.isEarner())
				{
					final ProductDetails prod = provider == null ? null : provider.getProductDetails(prodId);
					trackEvent(prodId == 9999 ? findEarnerKey(provider) : findProviderKey(provider), prodId, prod, true);
				}
			}

			if (prodId == 9999)
			{
				HCLib.notifyEvent(result == MONETIZATION_STATE_PURCHASED ? true + "" :
						result == MONETIZATION_STATE_REFUNDED ? false + "" :
								"" + "" + result + (field2 >= 0
										? "/" + field2
										      : ""));
				Thread.yield();
			}
			else
			{
				// Stored entries must be loaded before appending; otherwise a later first load
				// would replace the queue and drop this entry.
				if (!pendingLoaded)
					loadPending();

				// field2, result, originId and prodId each keep only 16 bits, which unpackIds
				// sign-extends later. Result 3 with field2 -1 packs to 0xFFFF0003.
				final int param1 = packIds(field2, result);
				final int param2 = packIds(originId, prodId);

				pendingOperations.addElement(new Object[] {
						new XInt(param1), new XInt(param2), new XInt(field1), new XInt(pubId)
				});

				// Persisted right away, so the result survives a restart before processing.
				savePending();
			}
		}
	}


	private final static void savePending()
	{
		synchronized (pendingOperations)
		{
			try
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStreamEx dos = new DataOutputStreamEx(baos);

				// Layout: an entry count, then four XInts per entry in queue order, which
				// loadPending reads back the same way. Write errors are swallowed.
				dos.writeInt(pendingOperations.size());

				for (int i = 0; i < pendingOperations.size(); i++)
				{
					final Object[] items = (Object[]) pendingOperations.elementAt(i);
					dos.writeXInt((XInt) items[0]);
					dos.writeXInt((XInt) items[1]);
					dos.writeXInt((XInt) items[2]);
					dos.writeXInt((XInt) items[3]);
				}

				Utils.closeOutputStream(dos);

				Utils.saveData(HCLib.getSaveFileName() + "AMPSL", baos.toByteArray());
			}
			catch (final Exception e)
			{
			}
		}
	}


	private final static void loadPending()
	{
		synchronized (pendingOperations)
		{
			if (!pendingLoaded)
			{
				// Set before reading, so a failed load is not retried. If loading itself fails,
				// the queue is left untouched.
				pendingLoaded = true;

				try
				{
					DataInputStreamEx in = Utils.loadData(HCLib.getSaveFileName() + "AMPSL");

					// Emptied only after the data opened, so stored entries replace rather than
					// join the in-memory ones.
					pendingOperations.removeAllElements();

					final int cnt = in.readInt();

					for (int i = 0; i < cnt; i++)
					{
						pendingOperations.addElement(new Object[] {
								in.readXInt(), in.readXInt(), in.readXInt(), in.readXInt()
						});
					}

					Utils.closeInputStream(in);
				}
				catch (final Exception e)
				{
				}
			}
		}
	}


	final static void startPromotionLoad()
	{
		if (HCLib.getPlatform() == 1 && promotionResId != null)
		{
			// The yield gives the new thread a chance to start before the caller continues.
			new ReferrerRequestThread().start();
			Thread.yield();
		}
	}


	final static synchronized void parsePromotions(byte[] data, String udid)
	{
		// Ignores empty data, a null udid, or any platform other than 1.
		if (HCLib.getPlatform() != 1 || data == null || data.length <= 0 || udid == null)
			return;

		// Cleared first, so a parse error leaves only the entries completed before it.
		promotionInfos.clear();

		try
		{
			YourCraftProfile.PromotionInfo promoInfo = null;
			int id = -1;
			AsyncImage cachedImg = null;
			final Hashtable cachedImages = new Hashtable();

			KXmlParser parser = new KXmlParser();
			parser.setInput(new ByteArrayInputStream(data), null);

			while (true)
			{
				int event = parser.next();
				String name = parser.getName();

				if (event == XmlPullParser.END_DOCUMENT)
					break;

				if (event == XmlPullParser.START_TAG)
				{
					if ("items".equals(name)) { }
					else if ("item".equals(name)) {
						// Each item resets the id and starts a fresh entry. The id becomes -1 when
						// the attribute is missing or not a number.
						id = Utils.str2int(parser.getAttributeValue(null, ""), -1);
						promoInfo = new YourCraftProfile.PromotionInfo();

					}
					else if ("text".equals(name)) {
						promoInfo.text = parser.nextText();

					}
					else if ("resources".equals(name)) { }
					else if ("img".equals(name)) {

						final String url = parser.getAttributeValue(null, "url");
						final String resID = parser.getAttributeValue(null, "res-id");
						final String cache = parser.getAttributeValue(null, "cache");

						// An image is taken only when its res-id equals udid and the url has more
						// than one character.
						if (url != null && url.length() > 1 && udid.equals(resID))
						{
							// Deduplicated by url and cache value, so items naming the same pair
							// share one AsyncImage.
							final String key = url + "-" + cache;

							cachedImg = (AsyncImage) cachedImages.get(key);

							if (cachedImg == null)
							{
								cachedImg = new AsyncImage(url, 0, 0, cache);
								cachedImages.put(key, cachedImg);
							}
						}

					}
					else if ("promo-actions".equals(name)) { }


				}
				else if (event == XmlPullParser.END_TAG)
				{

					if ("item".equals(name))
					{
						if (promoInfo != null && id >= 0)
						{
							if (cachedImg != null)
							{
								// The image is loaded here if not yet ready, and the value from
								// waitLoad is stored on the entry.
								if (!cachedImg.isReady())
									cachedImg.load();

								promoInfo.image = cachedImg.waitLoad();
							}

							// Only entries with a non-negative id are kept, under the decimal
							// string of that id.
							promotionInfos.put(id + "", promoInfo);
						}

						id = -1;
						promoInfo = null;
					}
				}
			}
		}
		catch (final Exception ex)
		{
		}
	}


	private final static void processPending()
	{
		synchronized (pendingLock)
		{
			// Drains from the head while the library is ready and a profile is active. Each entry
			// is handled, then removed and the queue saved again.
			while (HCLib.isInit() && HCLib.wasReady() && ProfileManager.getActiveProfile() != null)
			{
				Object[] tgtGamePendingOperation = null;

				// Only the peek holds the queue lock, so reportEarnResult can keep appending while
				// a handler runs.
				synchronized (pendingOperations)
				{
					if (pendingOperations.size() > 0)
						tgtGamePendingOperation = (Object[]) pendingOperations.elementAt(0);
					else
						break;
				}

				if (tgtGamePendingOperation != null)
				{
					final XInt h1 = (XInt) tgtGamePendingOperation[0];
					final XInt h2 = (XInt) tgtGamePendingOperation[1];
					final XInt h3 = (XInt) tgtGamePendingOperation[2];
					final XInt h4 = (XInt) tgtGamePendingOperation[3];
					final MonetizationProvider prov = getProvider(h4.get());

					final boolean isEarner = prov == null ? false : prov.isEarner();
					// h1 holds (field2, result) as packed by reportEarnResult, so state[0] is
					// field2 and state[1] is the result.
					final int[] state = unpackIds(h1.get());
					final int errCode = state[0];
					final int purchaseState = state[1];

					final int[] idPair = unpackIds(h2.get());
					final int originPid = idPair[0];
					final int prodId = idPair[1];

					String message = null;

					// An error message is built only for non-success states other than user
					// cancel, with a non-negative code and the errors property on (default true).
					if (!isInternalType(purchaseState) && purchaseState != MONETIZATION_STATE_USER_CANCELED && errCode >= 0 && Strings.getProperty(MonetizationProvider.errorsKey, true))
					{
						message = withProviderName(h4.get(), Strings.getProperty(Strings.TXT_ERROR) + " " + errCode);
					}

					// Entries with an unknown provider, or a success state with a negative product
					// id, are dropped without calling a handler.
					if ((prodId < 0 && isInternalType(purchaseState)) || prov == null)
					{
						synchronized (pendingOperations)
						{
							pendingOperations.removeElement(tgtGamePendingOperation);
							savePending();
						}
					}
					else
					{
						final YourCraftProfile profToUse = findProfile(purchaseState, prodId, h3.get());

						if (profToUse != null)
						{
							if (isInternalType(purchaseState) && Strings.getProperty(MonetizationProvider.successKey, true))
							{
								// The success message, with the success property on, names the
								// provider. Earners use a different text key from purchases.
								message = withProviderName(h4.get(), Strings.getProperty(isEarner ? "" : Strings.TXT_PURCHASE_SUCCESS));
							}

							if (isEarner)
							{
								profToUse.handleEarnState(prodId, originPid, purchaseState, h4.get());
							}
							else
							{
								profToUse.handlePurchaseState(prodId, purchaseState, h4.get());
							}

							synchronized (pendingOperations)
							{
								pendingOperations.removeElement(tgtGamePendingOperation);
								savePending();
							}

							// When the result went to a profile other than the active one, a
							// garbage collection is requested afterwards.
							if (profToUse != ProfileManager.getActiveProfile())
							{
								Utils.gc();
							}
						}
					}

					if (message != null)
					{
						// Shown even when the entry was dropped without handling.
						Utils.showShortMessage(message, false);
					}
				}
			}
		}
	}


	private final static void deliverProductDetails()
	{
		synchronized (pendingProductDetails)
		{
			YourCraftProfile prof = ProfileManager.getActiveProfile();

			// If the library or profile is not ready, everything stays buffered for the next
			// flush.
			if (HCLib.isInit() && HCLib.wasReady() && prof != null)
			{
				for (final Enumeration keys = pendingProductDetails.keys(); keys.hasMoreElements(); )
				{
					try
					{
						final Integer originId = (Integer) keys.nextElement();
						// A failing callback is logged and the remaining origins still get their
						// details before the buffer is cleared.
						prof.onGotProductsDetails((ProductDetails[]) pendingProductDetails.get(originId), originId);
					}
					catch (final Exception e)
					{
						e.printStackTrace();
					}
				}

				pendingProductDetails.clear();
			}
		}
	}


	private final static int[] unpackIds(int val)
	{
		// Splits the value and sign-extends each 16-bit half, so 0xFFFF0003 gives {-1, 3]. This
		// reverses packIds for values in -32768..32767.
		final int high = (val >> 16) & 0xffff;
		final int low = val & 0xffff;

		return new int[] {
				(high & 0x8000) != 0 ? high | 0xffff0000 : high,
				(low & 0x8000) != 0 ? low | 0xffff0000 : low
		};
	}


	final static void resetProviders()
	{
		promotionResId = null;

		// Loads stored operations before any new result can be appended.
		loadPending();

		// With lib.random_offer set and more than one earner registered, one earner is kept at
		// random and the others are unregistered.
		if (Strings.getProperty("lib.random_offer", false))
		{
			MonetizationProvider[] providers = findProviders(-1, true);

			if (providers != null && providers.length > 1)
			{
				final int choosenIndex = Utils.getRandomInt(0, providers.length - 1);

				for (int i = 0; i < providers.length; i++)
				{
					if (i != choosenIndex)
					{
						unregisterProvider(providers[i]);
					}
				}
			}
		}
		ProfileBase.getCommandListener().getCounters()[3].set(HCLib.fetchXIntHash(((byte[][]) Strings.xInts)[4]));
	}


	private final static YourCraftProfile findProfile(final int monId, final int productId, final int purchaseState)
	{
		YourCraftProfile prof = null;

		synchronized (ProfileManager.profiles)
		{
			// The active profile is returned unless the state is a success, it cannot apply the
			// product, and more than one profile exists. Then the first profile in getProfileIds
			// order that can apply it is used, with the active one as fallback.
			prof = ProfileManager.getActiveProfile();

			if (prof != null)
			{
				final boolean isIntMonType = isInternalType(monId);

				// the active profile is kept unless it cannot take the product and another one can
				if (isIntMonType && !prof.canApplyProduct(productId) && ProfileManager.getProfileQty() > 1)
				{
					final String[] tmp = ProfileManager.getProfileIds();

					for (int i = 0; i < tmp.length; i++)
					{
						final YourCraftProfile p = ProfileManager.getProfileByRmsId(Utils.str2int(tmp[i], -1));

						if (p != null && (!isIntMonType || p.canApplyProduct(productId)))
						{
							prof = p;
							break;
						}
					}
				}
			}
		}


		return prof;
	}
}
