/*
 * Keeps purchase state for the payment library across launches and turns its broadcasts into
 * events for one listener. init stores the product list, the listener and the verbose flag,
 * enables payment broadcasts and starts a restore thread. processProducts fills in prices, reports
 * them through onGotSkuDetails and replays non-consumable purchases that the library reports. Each
 * broadcast goes through onReceiveEvent to dispatchEvent, which appends an Event to a queue kept
 * in SharedPreferences, records purchased ids in a second persisted table and notifies the running
 * FortumoA. dispatchQueue drains the stored queue to the listener, so events that arrive while no
 * listener is set stay stored until a later drain.
 */
package com.jalrorel.sdk.fortumo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import mp.MpUtils;

public class FortumoBase
{
    /**
     * Looks up the library's MpUtils class by name, so init can return false instead of failing
     * when the library is absent. Any Throwable, including a class loading error, counts as
     * unavailable.
     */
    private final static boolean isMpAvailable()
    {
        boolean ok = false;

        try
        {
            Class<?> mpClass = Class.forName("mp.MpUtils");
            if (mpClass != null)
            {
                ok = true;
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            ok = false;
        }

        return ok;
    }

    /**
     * Status values stored in queued Events. dispatchEvent maps the library's billing status 2 to
     * STATUS_PURCHASED and statuses 0 and 3 to STATUS_FAILED.
     */
    public static final int STATUS_PURCHASED = 0;
    public static final int STATUS_FAILED = 1;

    /**
     * Singleton map from product id to a purchased flag. It is loaded once from SharedPreferences
     * on the first getInstance and written back in full by save. Only dispatchEvent writes to it,
     * and it only ever stores true.
     */
    private final static class ProductStatuses extends Hashtable<String, Boolean>
    {
        /**
         * The same string names both the preferences file and the key inside it.
         */
        private static final String storageKey = new String(new byte[]{70, 82, 84, 95, 57, 56, 55, 57, 52, 51, 52, 95, 83, 84,
                79, 82, 69, 95, 82, 83, 84});
        private static final ProductStatuses instance = new ProductStatuses();
        /**
         * Set after the first load attempt even when that attempt failed, so a read error is not
         * retried for the rest of the process.
         */
        private static boolean loaded = false;

        /**
         * Every caller gets the same shared map after the lazy load; the context is used only by
         * the first call.
         */
        public static final ProductStatuses getInstance(Context context)
        {
            synchronized (instance)
            {
                ensureLoaded(context);
                return instance;
            }
        }

        private static final void ensureLoaded(Context context)
        {
            synchronized (instance)
            {
                if (!loaded)
                {
                    instance.load(context);
                    loaded = true;
                }
            }
        }

        /**
         * Stored format, Base64-encoded: an int count followed by that many pairs of a
         * modified-UTF-8 key and a boolean. Entries read before a corrupt or truncated record stay
         * in the map, because the catch below only logs.
         */
        private final synchronized void load(Context context)
        {
            synchronized (storageKey)
            {
                try
                {
                    if (verbose)
                    {
                        Log.v("_fortumo_", "FortumoBase.ProductStatuses.load()");
                    }

                    SharedPreferences sharedPreferences = context.getSharedPreferences(
                        storageKey,
                        Context.MODE_PRIVATE);

                    // A null string means nothing has been saved yet, which leaves the map empty.
                    String str = sharedPreferences.getString(storageKey, null);
                    if (str != null)
                    {
                        byte[] data = Base64.decode(str, Base64.DEFAULT);
                        if (data != null && data.length > 0)
                        {
                            DataInputStream is = new DataInputStream(new ByteArrayInputStream(data));
                            // A negative count skips the loop. A count larger than the data ends
                            // in an EOFException, which is caught below.
                            int size = is.readInt();
                            for (int i=0; i<size; i++)
                            {
                                String key = is.readUTF();
                                Boolean val = is.readBoolean();
                                if (verbose)
                                {
                                    Log.v("_fortumo_", "   FortumoBase.ProductStatuses.load() rec: " + key + "=" + val);
                                }
                                instance.put(key, val);
                            }
                        }
                        data = null;
                    }
                }
                catch (Exception e)
                {
                    if (verbose)
                    {
                        Log.e("_fortumo_", "FortumoBase.ProductStatuses.load error", e);
                    }
                    else
                    {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Null or empty keys are ignored. The change stays in memory until save writes the whole
         * map.
         */
        public final synchronized void setStatus(Context context, String key, boolean val)
        {
            if (key != null && key.length() > 0)
            {
                put(key, new Boolean(val));
            }
        }

        /**
         * Unknown ids read as false. A null key makes Hashtable.get throw, and the catch turns
         * that into false as well.
         */
        public final synchronized boolean isProductPurchased(String key)
        {
            boolean val = false;
            try
            {
                Boolean value = get(key);
                if (value != null)
                    val = value.booleanValue();
            }
            catch (Exception e) {
            }
            return val;
        }

        /**
         * Writes the whole map in the format load reads, replacing the stored string. Holding both
         * this map's lock and storageKey keeps a save from interleaving with a load or with
         * another save.
         */
        public final synchronized void save(Context context)
        {
            synchronized (storageKey)
            {
                try
                {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream os = new DataOutputStream(baos);

                    os.writeInt(size());

                    final Enumeration<String> keys = instance.keys();
                    while (keys.hasMoreElements())
                    {
                        final String key = keys.nextElement();
                        final Boolean value = instance.get(key);

                        os.writeUTF(key);
                        os.writeBoolean(value);
                    }

                    String data = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

                    final SharedPreferences sharedPreferences = context.getSharedPreferences(storageKey, Context.MODE_PRIVATE);
                    final SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString(storageKey, data);
                    // commit writes before returning, so the stored table matches memory once save
                    // ends.
                    editor.commit();

                    data = null;
                }
                catch (Exception e)
                {
                    if (verbose)
                    {
                        Log.e("_fortumo_", "FortumoBase.ProductStatuses.save error", e);
                    }
                    else
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Persistent first-in, first-out list of Events kept in its own preferences file. Every
     * operation reads or rewrites the whole list, so adding one event costs a full decode and a
     * full encode.
     */
    private final static class EventQueue extends Vector<Event>
    {
        /**
         * The byte contents differ from the ProductStatuses key, so the queue and the status table
         * are kept in separate preferences files.
         */
        private static final String storageKey = new String(new byte[]{70, 82, 84, 95, 57, 56, 55, 57, 52, 51, 52, 95, 83, 84,
                79, 82, 69});

        /**
         * Returns an empty queue, never null, when nothing is stored or decoding fails, and keeps
         * any events read before a corrupt record.
         */
        public static final EventQueue loadEvents(Context context, boolean del)
        {
            synchronized (storageKey)
            {
                final EventQueue output = new EventQueue();
                try
                {
                    final SharedPreferences sharedPreferences = context.getSharedPreferences(storageKey, Context.MODE_PRIVATE);
                    final String sData = sharedPreferences.getString(storageKey, null);
                    if (sData != null)
                    {
                        final byte[] d = Base64.decode(sData, Base64.DEFAULT);
                        if (d != null && d.length > 0)
                        {
                            final DataInputStream is = new DataInputStream(new ByteArrayInputStream(d));

                            // read count of events
                            try
                            {
                                final int size = is.readInt();
                                for (int i=0; i<size; i++)
                                {
                                    final Event element = new Event();
                                    element.readFrom(is);
                                    output.addElement(element);
                                }
                            }
                            catch (Exception e)
                            {
                                if (verbose)
                                {
                                    Log.e("_fortumo_", "FortumoBase.getEvents: read events error", e);
                                }
                                e.printStackTrace();
                            }
                        }

                        // The delete runs even when reading a record failed partway, so a corrupt
                        // queue is dropped instead of failing again on every later read.
                        if (del)
                        {
                            // delete
                            final SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.remove(storageKey);
                            editor.commit();
                        }
                    }
                }
                catch (Exception e)
                {
                    if (verbose)
                    {
                        Log.e("_fortumo_", "FortumoBase.getEvents error", e);
                    }
                    e.printStackTrace();
                }
                return output;
            }
        }

        /**
         * Read, append and write all happen under storageKey. The lock is reentrant, so the nested
         * locks in loadEvents and saveEvents do not deadlock, and no other queue operation can
         * slip in between the read and the write.
         */
        public static final void addEvent(Event event, Context context)
        {
            synchronized (storageKey)
            {
                EventQueue events = loadEvents(context, false);
                events.addElement(event);
                saveEvents(events, context);
            }
        }

        /**
         * Format: an int count, then each Event as written by Event.writeTo, all Base64-encoded
         * into one preference string.
         */
        public static final void saveEvents(EventQueue events, Context context)
        {
            // event should not be null
            synchronized (storageKey)
            {
                try
                {
                    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    final DataOutputStream os = new DataOutputStream(baos);

                    final int size = events.size();
                    os.writeInt(size);

                    for (int i=0; i<size; i++)
                    {
                        final Event event = events.elementAt(i);

                        // write to stream
                        event.writeTo(os);
                    }

                    // output data
                    final String data = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

                    final SharedPreferences sharedPreferences = context.getSharedPreferences(storageKey, Context.MODE_PRIVATE);
                    final SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString(storageKey, data);
                    editor.commit();
                }
                catch (Exception e)
                {
                    if (verbose)
                    {
                        Log.e("_fortumo_", "FortumoBase.setEvents error", e);
                    }
                    else
                    {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    /**
     * One purchasable item. id is passed to the library both as the service id and as the product
     * name, secret is passed together with it, and price is filled in by fetchSkuDetails.
     */
    public static class Product implements Parcelable
    {
        public String id = null;
        public String secret = null;
        public String title = null;
        public String price = null;
        public boolean consumable = false;

        public Product()
        {
        }

        public Product(String id,
                       String secret,
                       String title,
                       boolean consumable)
        {
            this.id = id;
            this.secret = secret;
            this.title = title;
            this.consumable = consumable;
        }

        /**
         * Mirrors writeTo: each string field is a presence boolean followed by a UTF string when
         * the boolean is true, and the consumable flag comes last. The field order must match
         * writeTo exactly, or every later field is misread.
         */
        public void readFrom(DataInputStream is) throws IOException
        {
            boolean hasValue;

            // id
            hasValue = is.readBoolean();
            this.id = hasValue ? is.readUTF() : null;

            // secret
            hasValue = is.readBoolean();
            this.secret = hasValue ? is.readUTF() : null;

            // title
            hasValue = is.readBoolean();
            this.title = hasValue ? is.readUTF() : null;

            // price
            hasValue = is.readBoolean();
            this.price = hasValue ? is.readUTF() : null;

            // consumable
            this.consumable = is.readBoolean();
        }

        public void writeTo(DataOutputStream os) throws IOException
        {
            // id
            if (this.id != null)
            {
                os.writeBoolean(true);
                os.writeUTF(this.id);
            }
            else
            {
                os.writeBoolean(false);
            }

            // secret
            if (this.secret != null)
            {
                os.writeBoolean(true);
                os.writeUTF(this.secret);
            }
            else
            {
                os.writeBoolean(false);
            }

            // title
            if (this.title != null)
            {
                os.writeBoolean(true);
                os.writeUTF(this.title);
            }
            else
            {
                os.writeBoolean(false);
            }

            // price
            if (this.price != null)
            {
                os.writeBoolean(true);
                os.writeUTF(this.price);
            }
            else
            {
                os.writeBoolean(false);
            }

            // consumable
            os.writeBoolean(this.consumable);
        }

        /**
         * Both id and secret must be non-empty. purchase, fetchSkuDetails and
         * restoreNonConsumablePurchases skip products that fail this test.
         */
        public boolean isSupported()
        {
            return id != null && id.length() > 0 && secret != null && secret.length() > 0;
        }

        /**
         * Consumables always report false, because their purchases are not remembered. For other
         * products the persisted status table decides.
         */
        public boolean isPurchased(Context context)
        {
            boolean purchased = false;
            if (!consumable)
            {
                purchased = ProductStatuses.getInstance(context).isProductPurchased(this.id);
            }
            return purchased;
        }

        // Parcelable
        public static final Parcelable.Creator<Product> CREATOR = new ProductCreator();
        public int describeContents()
        {
            return 0;
        }

        /**
         * Wraps the writeTo byte format in the parcel after an int flag of 1. If writing fails,
         * only a 0 flag is written to mark that there is no product.
         */
        public void writeToParcel(Parcel destination, int flags)
        {
            try
            {
                // write object
                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                DataOutputStream os = new DataOutputStream(bs);
                writeTo(os);

                // write presence flag
                destination.writeInt(1);

                // write data
                destination.writeByteArray(bs.toByteArray());
            }
            catch (Exception e)
            {
                e.printStackTrace();
                destination.writeInt(0); // null
            }
        }

        /**
         * Fields, including the secret, are printed only in verbose mode; otherwise the default
         * Object string is returned.
         */
        public String toString()
        {
            if (verbose)
                return "{Product [id=" + id + "; secret=" + secret + "; title=" + title + "; consumable=" + consumable + "; price=" + price + " ]}";
            else
                return super.toString();
        }
    }

    /**
     * One billing outcome queued for the listener. dispatchEvent gives it STATUS_PURCHASED or
     * STATUS_FAILED, and the params hold every broadcast extra as a string.
     */
    public static class Event
    {
        public String productId = null;
        public int status = 0;
        public final Hashtable<String, String> params = new Hashtable<String, String>();

        public Event()
        {
        }

        public Event(String productId, int status, Hashtable<String, String> params)
        {
            this.productId = productId;
            this.status = status;
            // A null map leaves params empty. The entries are copied, so later changes to the
            // caller's map do not reach the event.
            if (params != null)
                this.params.putAll(params);
        }

        /**
         * Layout: a presence boolean and UTF product id, an int status, an int param count, then
         * that many key and value UTF strings. params is cleared first, so reusing an Event does
         * not mix in old entries.
         */
        public void readFrom(DataInputStream is) throws IOException
        {
            boolean hasValue;

            // productId
            hasValue = is.readBoolean();
            this.productId = hasValue ? is.readUTF() : null;

            // status
            this.status = is.readInt();

            // params
            params.clear();
            final int sizeParams = is.readInt();
            if (sizeParams > 0)
            {
                for (int k=0; k<sizeParams; k++)
                {
                    String key = is.readUTF();
                    String value = is.readUTF();

                    // save
                    params.put(key, value);
                }
            }
        }

        public void writeTo(DataOutputStream os) throws IOException
        {
            // productId
            if (this.productId != null)
            {
                os.writeBoolean(true);
                os.writeUTF(this.productId);
            }
            else
            {
                os.writeBoolean(false);
            }

            // status
            os.writeInt(this.status);

            final int sizeParams = params.size(); // params
            os.writeInt(sizeParams);
            if (sizeParams > 0)
            {
                final Set<String> keys = params.keySet();
                // Hashtable iteration order is arbitrary, which is harmless here because readFrom
                // puts each pair back by its key.
                for (String key : keys)
                {
                    os.writeUTF(key);
                    os.writeUTF(params.get(key));
                }
            }
        }
    }

    /**
     * onEvent receives drained queue entries, and onGotSkuDetails receives the product list after
     * prices are fetched. Both calls run on whichever thread executes dispatchQueue or
     * fetchSkuDetails.
     */
    public static interface EventListener
    {
        void onEvent(Event event);
        void onGotSkuDetails(Vector<Product> products);
    }

    /**
     * Serializes drains, so events reach the listener from one drain at a time and in stored
     * order.
     */
    private static final Object queueLock = new Object();

    /**
     * Loads and deletes the stored queue in one step, then calls the listener for each event in
     * stored order. With no listener nothing is loaded, so the events stay stored. If the listener
     * throws, the loop stops, and the remaining drained events, already removed from storage, are
     * not delivered.
     */
    static final void dispatchQueue(Context context)
    {
        synchronized (queueLock)
        {
            // Read once into a local, so a concurrent destroy cannot null the listener between the
            // check and the calls.
            final EventListener _listener = listener;

            if (verbose)
            {
                Log.v("_fortumo_", "FortumoBase.dispatchQueue listener=" + _listener);
            }

            if (_listener != null)
            {
                final EventQueue events = EventQueue.loadEvents(context, true);
                if (verbose)
                {
                    Log.v("_fortumo_", " FortumoBase.dispatchQueue events size=" + events.size());
                }

                if (events != null && events.size() > 0)
                {
                    for (int k=0; k<events.size(); k++)
                    {
                        _listener.onEvent(events.elementAt(k));
                    }
                }
            }
        }
    }

    /**
     * Set by init and read by every logging branch here. FortumoA receives it through the "vrbs"
     * intent extra.
     */
    static boolean verbose = false;
    /**
     * The list passed to init. purchase picks from it by index, and destroy clears it.
     */
    static Vector<Product> products = null;

    /**
     * The FortumoA whose payment is in progress. FortumoA sets it in startPayment and clears it in
     * onDestroy.
     */
    private static FortumoA activity = null;
    private static EventListener listener = null;

    static final void setActivity(FortumoA _activity)
    {
        activity = _activity;
    }

    /**
     * Handles one library billing status for a product. Statuses 2, 3 and 0 are queued, 2 as
     * purchased and the other two as failed; any other status is not queued but still reaches the
     * activity. Example: status 2 for an id not yet recorded queues a purchased Event, stores true
     * for that id, saves the table and then tells FortumoA to close. A null productId does
     * nothing.
     */
    private static final void dispatchEvent(Context context, String productId, int status, boolean dispatch, Hashtable<String, String> params)
    {
        if (verbose)
        {
            Log.v("_fortumo_", " FortumoBase.onEvent(context, " + productId + ", " + status + ", " + dispatch + ")");
        }

        if (productId != null)
        {
            // add to queue (if purchase event or failed)
            if (status == 2 || status == 3 || status == 0)
            {
                EventQueue.addEvent(new Event(productId, (status == 2) ? FortumoBase.STATUS_PURCHASED : FortumoBase.STATUS_FAILED, params), context);

                //  dispatch all events
                if (dispatch && listener != null)
                {
                    // dispatch is false when restoreNonConsumablePurchases calls this method,
                    // because that method drains the queue itself once after its loop.
                    startEventsThread(context);
                }
            }

            final ProductStatuses productStatuses = ProductStatuses.getInstance(context);

            // set status
            if (status == 2 &&
                !productStatuses.isProductPurchased(productId))
            {
                // Only the first purchase of an id is saved; repeats skip the write because the
                // flag is already true. Holding the map's lock across setStatus and save keeps
                // another thread from changing the map between the two calls.
                synchronized (productStatuses)
                {
                    productStatuses.setStatus(context, productId, true);
                    productStatuses.save(context);
                }
            }

            // Read once into a local, so a concurrent onDestroy clearing the field cannot leave a
            // null reference at the call.
            final FortumoA _activity = activity;
            if (_activity != null)
            {
                try
                {
                    _activity.onEventReceived(productId, status);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Entry point for a payment broadcast intent. The product id comes from the "service_id" extra
     * and the status from "billing_status", which reads as 0 when absent, so such a broadcast is
     * queued as a failed event. Any other failure, including an intent with no extras, is logged
     * and dropped.
     */
    final static void onReceiveEvent(Context context, Intent intent)
    {
        if (verbose)
        {
            Log.v("_fortumo_", "FortumoBase.onReceiveEvent(" + context + ", " + intent + ")");
        }

        try
        {
            final Bundle extras = intent.getExtras();
            if (verbose)
            {
                Set<String> keys = extras.keySet();
                Log.v("_fortumo_", " FortumoBase.onReceiveEvent extras, size: " + keys.size());
                for (String key : keys)
                {
                    Log.v("_fortumo_", "  FortumoBase.onReceiveEvent extras, " + key + "=" + extras.get(key));
                }
            }

            final String productId = extras.getString("service_id");
            final int status = extras.getInt("billing_status");

            final Hashtable<String, String> params = new Hashtable<String, String>();
            for (String key : extras.keySet())
            {
                try
                {
                    // extras.get can return null, and calling toString on it throws. The catch
                    // skips just that key, so the remaining extras are still copied.
                    params.put(key, extras.get(key).toString());
                }
                catch (Throwable e)
                {
                    if (verbose)
                    {
                        Log.e("_fortumo_", "FortumoBase.onReceiveEvent: convert extras error", e);
                    }
                    e.printStackTrace();
                }
            }

            dispatchEvent(context, productId, status, true, params);
        }
        catch (Throwable e)
        {
            if (verbose)
            {
                Log.e("_fortumo_", "FortumoBase.onReceiveEvent error", e);
            }

            e.printStackTrace();
        }
    }

    /**
     * OK means FortumoA was started, not that the payment succeeded.
     */
    public static enum PurchaseResponseCode
    {
        OK,
        PRODUCT_NOT_SUPPORTED,
        GENERAL_ERROR
    }

    /**
     * Prices are fetched first, so the listener sees the priced list before any restored purchase
     * events are drained.
     */
    final static void processProducts(Vector<Product> products, Context context)
    {
        fetchSkuDetails(products, context);
        restoreNonConsumablePurchases(products, context);
    }

    /**
     * A fresh StatusSyncThread is started for each broadcast that queues an event while a listener
     * is set.
     */
    private final static void startEventsThread(Context context)
    {
        final StatusSyncThread statusSyncThread = new StatusSyncThread(context);
        statusSyncThread.start();
    }

    /**
     * Guards products and listener across init, destroy and purchase, and makes the restore
     * check-then-dispatch atomic.
     */
    private final static Object productLock = new Object();

    /**
     * Sets each supported product's price to the first entry the library returns for its id and
     * secret; products without price data keep their previous price. An exception from the library
     * lookup ends the loop early and leaves later products unpriced, yet onGotSkuDetails still
     * runs. For a null or empty list nothing happens at all.
     */
    private final static void fetchSkuDetails(Vector<Product> products, Context context)
    {
        if (products != null && products.size() > 0)
        {
            if (verbose)
            {
                Log.v("_fortumo_", "FortumoBase.processSkusInfo, size=" + products.size());
            }

            try
            {
                for (int i=0; i<products.size(); i++)
                {
                    final Product product = products.elementAt(i);

                    // skip if not supported
                    if (!product.isSupported())
                        continue;

                    final List<String> priceData = MpUtils.getFetchedPriceData(context, product.id, product.secret);
                    if (verbose)
                    {
                        Log.v("_fortumo_", "  FortumoBase - product priceData: '" + product.id + "'=" + priceData);
                    }

                    if (priceData != null && priceData.size() > 0 && priceData.get(0) != null)
                    {
                        try
                        {
                            if (verbose)
                            {
                                Log.v("_fortumo_", "   FortumoBase - product priceData[0]: '" + product.id + "'=" + priceData.get(0));
                            }

                            String price = priceData.get(0);
                            if (price != null)
                                product.price = price;
                        }
                        catch (Exception e)
                        {
                            if (verbose)
                            {
                                Log.e("_fortumo_", "FortumoBase.restoreNonConsumablePurchases error 1", e);
                            }
                            else
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                if (verbose)
                {
                    Log.e("_fortumo_", "FortumoBase.restoreNonConsumablePurchases error 2", e);
                }
                else
                {
                    e.printStackTrace();
                }
            }

    		// got SKU details
            if (listener != null)
            {
            	listener.onGotSkuDetails(products);
            }
        }
    }

    /**
     * For each non-consumable, supported product not yet marked purchased, asks the library
     * whether it was bought and, if so, records it through dispatchEvent with status 2 and no
     * params. Example: with two unrecorded non-consumables where the library reports only the
     * second as bought, one event is queued, one flag is saved and a single dispatchQueue drains
     * it. If an exception escapes the loop, the method returns before draining, and the queued
     * events wait for a later drain.
     */
    private final static void restoreNonConsumablePurchases(Vector<Product> products, Context context)
    {
        if (products != null && products.size() > 0)
        {
            if (verbose)
            {
                Log.v("_fortumo_", "FortumoBase.restoreNonConsumablePurchases, size=" + products.size());
            }

            boolean event = false;
            try
            {
                for (int i=0; i<products.size(); i++)
                {
                    final Product product = products.elementAt(i);

                    // skip if consumable
                    if (product.consumable)
                        continue;

                    // skip if not supported
                    if (!product.isSupported())
                        continue;

                    // skip if already purchased
                    if (product.isPurchased(context))
                        continue;

                    boolean purchased = isNonConsumablePurchased(context, product);

                    if (verbose)
                    {
                        Log.v("_fortumo_", "  FortumoBase - product purchased: " + product.id + "=" + purchased);
                    }

                    if (purchased)
                    {
                        // Rechecked under productLock, so two restore passes cannot both queue the
                        // same purchase, and a purchase that a broadcast recorded in the meantime
                        // is skipped.
                        synchronized (productLock)
                        {
                            if (!product.isPurchased(context))
                            {
                                dispatchEvent(context, product.id, 2, false, null);
                                event = true;
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                if (verbose)
                {
                    Log.e("_fortumo_", "FortumoBase.restoreNonConsumablePurchases error", e);
                }
                else
                {
                    e.printStackTrace();
                }
                return;
            }

    		// trigger events dispatch
    		if (event)
    		{
    		    FortumoBase.dispatchQueue(context);
    		}
        }
    }

    /**
     * Only a returned status of 2, the same value dispatchEvent treats as purchased, counts. An
     * empty id or a library exception yields false.
     */
    private final static boolean isNonConsumablePurchased(Context context, Product product)
    {
        boolean purchased = false;
        if (product != null && product.id != null && product.id.length() > 0)
        {
            try
            {
                int status = MpUtils.getNonConsumablePaymentStatus(context, product.id, product.secret, product.id);

                if (verbose)
                {
                    Log.v("_fortumo_", " FortumoBase - product purchase status: '" + product.id + "'=" + status);
                }

                if (status == 2)
                {
                    purchased = true;
                }
            }
            catch (Exception e)
            {
                if (verbose)
                {
                    Log.e("_fortumo_", "FortumoBase.isNonConsumableProductPurchased error", e);
                }
                else
                {
                    e.printStackTrace();
                }
            }
        }
        return purchased;
    }

    /**
     * After this, broadcasts are still queued and recorded, but nothing is drained until init
     * supplies a new listener.
     */
    public final static void destroy()
    {
        synchronized (productLock)
        {
            products = null;
            listener = null;
        }
    }

    /**
     * Returns false only when the payment library is missing; a null product list, listener or
     * context throws instead. On success it stores the shared state, enables payment broadcasts
     * guarded by the named permission and starts RestoreThread. Thread.yield is only a scheduler
     * hint, so the restore may still be running after init returns. Calling init again replaces
     * the product list and the listener.
     */
    public final static boolean init(Vector<Product> products,
                                     EventListener listener,
                                     Context context,
                                     boolean verbose)
    {
        // check library
        synchronized (productLock)
        {
            if (!isMpAvailable())
            {
                return false;
            }

            // check
            if (products == null)
                throw new NullPointerException("FRT null prdcts");
            if (listener == null)
                throw new NullPointerException("FRT null lst");
            if (context == null)
                throw new NullPointerException("FRT null cntxt");

            // save
            FortumoBase.products = products;
            FortumoBase.listener = listener;
            FortumoBase.verbose = verbose;

            // enable event broadcasting
            MpUtils.enablePaymentBroadcast(context, "com.jalrorel.sdk.fortumo.PAYMENT_BROADCAST_PERMISSION");

            // restore
            final RestoreThread restoreThread = new RestoreThread(context);
            restoreThread.start();

            // wait a bit
            Thread.yield();
        }

        return true;
    }

    /**
     * Returns PRODUCT_NOT_SUPPORTED for a null list, an out-of-range index or an unsupported
     * product, OK once the activity start call returns, and GENERAL_ERROR if anything throws. A
     * non-null title overwrites the stored product's title, so it stays in place for later
     * purchases of that index.
     */
    public final static PurchaseResponseCode purchase(int index, String title, Context context)
    {
        synchronized (productLock)
        {
            PurchaseResponseCode code = PurchaseResponseCode.GENERAL_ERROR;
            try
            {
                if (products != null &&
                    index >= 0 &&
                    index < products.size() &&
                    products.elementAt(index).isSupported())
                {
                    // product from items (has details)
                    final Product product = products.elementAt(index);

                    // remap title
                    if (title != null)
                        product.title = title;

                    // start activity
                    Intent i = new Intent(context, FortumoA.class);
                    // These extra keys must match the ones FortumoA.onCreate reads.
                    i.putExtra("prdct", product);
                    i.putExtra("vrbs", verbose);
                    com.buongiorno.wrapper.StartActivity.startActivity(context, i);

                    // wait a bit
                    Thread.yield();

                    code = PurchaseResponseCode.OK;
                }
                else
                {
                    code = PurchaseResponseCode.PRODUCT_NOT_SUPPORTED;
                }
            }
            catch (Throwable e)
            {
                if (verbose)
                {
                    Log.e("_fortumo_", "FortumoBase.purchase error", e);
                }
                else
                {
                    e.printStackTrace();
                }
            }
            return code;
        }
    }
}
