/*
 * Simulates an in-app billing store for debugging. A single shared instance loads a settings table
 * from a raw JSON resource and exposes its boolean flags, which tell callers which billing steps
 * should report failure. It also keeps an index of product records keyed by SKU. initialize must
 * succeed before sharedInstance returns anything. After that, get_product_information and
 * get_purchased_product_skus read the index, while do_purchase and do_consume flip a record's
 * purchased flag in place.
 */
package com.telvator.bfglib;

import android.util.Log;

import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class bfgDebugStore
{
    static final String TAG = "bfgDebugStore";
    
    /**
     * Null until initialize succeeds, and reset to null by cleanup or by a failed initialize.
     */
    protected static bfgDebugStore _instance = null;

    /**
     * Returns the current instance without creating one, so callers get null before a successful
     * initialize or after cleanup.
     */
    public static bfgDebugStore sharedInstance() {
        if ( null == _instance )
        {
            return null;
        }
        return _instance;
    }
    
    /**
     * Only clears the static reference, so the old instance's product and purchase state is no
     * longer reachable through sharedInstance.
     */
    public static void cleanup() {
        _instance = null;
    }
    
    // Creates the shared instance from the bfg_debugstore_settings raw resource
    public static boolean initialize() {
        // Drops any earlier instance first, so a failed re-initialize leaves no store at all
        // rather than the previous one.
        cleanup();
        
        _instance = new bfgDebugStore();
            
        // On a load failure the partly built instance is discarded below and false is returned.
        if ( _instance.initializeFromRawResource() )
        {
            return true;
        }
            
        cleanup();

        return false;
    }
    
    /**
     * Loads nothing; initializeFromRawResource fills the fields afterwards.
     */
    protected bfgDebugStore() {
        
        return;
    }

    /**
     * Returns false only when the resource yields no table; missing or bad product records just
     * log warnings, are skipped, and the load still succeeds.
     */
    protected boolean initializeFromRawResource() {
        _storeState = bfgUtils.getJSONObjectFromRes("bfg_debugstore_settings");
        if ( null == _storeState )
        {
            Log.d(TAG, "Debug store initialization failed to parse bfg_debugstore_settings.json.  Verify that this file is valid and present in res/raw.");
            return false;
        }

        // The product_info entry must be a Vector of Hashtable records, as the casts here and
        // below require; an absent key leaves the index empty but still counts as success.
        _product_info_vector = (Vector<Object>)_storeState.get("product_info");
        if ( null == _product_info_vector )
        {
            Log.d(TAG, "Warning: Debug store initialization did not find any valid product information records.");
        }
        else
        {
            Iterator<Object> iter = _product_info_vector.iterator();
            // Null entries are logged and skipped rather than stopping the load.
            while ( iter.hasNext() )
            {
                Object obj = iter.next();
                if ( null == obj )
                {
                    Log.d(TAG, "Warning: Debug store initialization found a NULL product record.");
                }
                else
                {
                    Hashtable<String, Object> product_info_table = (Hashtable<String, Object>) obj;
                    // The sku value must be a String; records whose SKU is null or empty are left
                    // out of the index.
                    String sku = (String)(product_info_table.get("sku"));
                    if ( null == sku )
                    {
                        Log.d(TAG, "Warning: Debug store initialization found a product record with no valid SKU definition.");
                    }
                    else if ( sku.equals("") )
                    {
                        Log.d(TAG, "Warning: Debug store initialization found a product record with an empty SKU definition");
                    }
                    else
                    {
                        Log.d(TAG, "Debug store initialization found a product definition with SKU: " + sku);
                        // The index holds the same table object as the vector, so later purchase
                        // and consume updates change this one record; a repeated SKU replaces the
                        // earlier record in the index.
                        _product_info_index.put(sku, product_info_table);
                    }
                }
            }
        }

        return true;
    }

    // The following accessors read simulated failure flags from the debug store settings.
    
    public boolean get_billing_init_fails() {

        // Each flag accessor returns false when no settings are loaded or the key is absent; a
        // present value is unboxed, so it must be stored as a Boolean.
        if ( _storeState != null )
        {
            Object val = _storeState.get("billing_init_fails");
            if ( val != null )
                return (boolean)val;
        }
        return false;
        
    }

    public boolean get_acquire_product_info_fails() {

        if ( _storeState != null )
        {
            Object val = _storeState.get("acquire_product_info_fails");
            if ( val != null )
                return (boolean)val;
        }
        return false;
        
    }

    public boolean get_restore_purchase_fails() {

        if ( _storeState != null )
        {
            Object val = _storeState.get("restore_purchase_fails");
            if ( val != null )
                return (boolean)val;
        }
        return false;
    }

    public boolean get_can_start_purchase_fails() {

        if ( _storeState != null )
        {
            Object val = _storeState.get("can_start_purchase_fails");
            if ( val != null )
                return (boolean)val;
        }
        return false;
    }

    public boolean get_begin_purchase_fails() {

        if ( _storeState != null )
        {
            Object val = _storeState.get("begin_purchase_fails");
            if ( val != null )
                return (boolean)val;
        }
        return false;
    }

    public boolean get_complete_purchase_fails() {

        if ( _storeState != null )
        {
            Object val = _storeState.get("complete_purchase_fails");
            if ( val != null )
                return (boolean)val;
        }
        return false;
    }

    public boolean get_consume_purchase_fails() {

        if ( _storeState != null )
        {
            Object val = _storeState.get("consume_purchase_fails");
            if ( val != null )
                return (boolean)val;
        }
        return false;
    }

    /**
     * Builds one product info object per requested SKU found in the index, in request order.
     * Unknown SKUs are skipped and a repeated SKU yields a repeated entry; for example, a request
     * of [a, x, a] with only a indexed gives two entries for a. A null or empty request returns an
     * empty list.
     */
    public List<bfgDebugStoreProductInfo> get_product_information(List<String> skus) {
            
        // Start with a new empty array list
        List<bfgDebugStoreProductInfo> returnList = new ArrayList<bfgDebugStoreProductInfo>();
        
        if ( skus != null                  && // Verify parameter and internal state
             !skus.isEmpty()               &&
             _product_info_index != null   &&
             !_product_info_index.isEmpty() )
        {           
            // Step through each parameter SKU.  Check if there is a corresponding record in the
            // internal product index.  If there is, create a new object to represent the
            // properties provided.  Add the new object to the returned list.
            Iterator<String> iter = skus.iterator();
            while( iter.hasNext() )
            {
                String sku = iter.next();
                Hashtable<String, Object> product_info_table = _product_info_index.get(sku);
                if ( product_info_table != null )
                {
                    // Each matched record must hold price and price_micros as Double and
                    // consumable as Boolean, because these casts unbox and a missing key would
                    // throw; currency, title and description may be null.
                    double price = (double)product_info_table.get("price");
                    double price_micros = (double)product_info_table.get("price_micros");
                    String currency = (String)product_info_table.get("currency");
                    String title = (String)product_info_table.get("title");
                    String description = (String)product_info_table.get("description");
                    boolean consumable = (boolean)product_info_table.get("consumable");
                    
                    returnList.add(new bfgDebugStoreProductInfo(sku, price, price_micros, currency, title, description, consumable));
                }
            }
        }
        
        return returnList;
    }


    // Return a (possibly empty) list of product SKUs that match the supplied filter list and that are also
    // marked purchased in our internal product information table.
    public List<String> get_purchased_product_skus(List<String> sku_filter) {
        
        // Start with a new empty array list
        List<String> returnList = new ArrayList<String>();

        // Each invalid-input case only logs and returns the empty list; the checks run in this
        // order, so only the first problem found is logged.
        if ( sku_filter == null )
        {
            Log.d(TAG, "Warning: Debug store attempting to match purchased products against a null SKU list");
        }
        else if ( sku_filter.isEmpty() )
        {
            Log.d(TAG, "Warning: Debug store attempting to match purchased products against an empty SKU list");
        }
        else if ( _product_info_index == null )
        {
            Log.d(TAG, "Warning: Debug store seeking purchased products, but no product information is available.");
        }
        else if ( _product_info_index.isEmpty() )
        {
            Log.d(TAG, "Warning: Debug store seeking purchased products, but internal product information table is empty.");
        }
        else
        {
            // Step through each skuKey in the supplied filter list, find its
            // current 'purchased' status in the table, and if purchased add 
            // the SKU to the output list.
            Iterator<String> iter = sku_filter.iterator();
            while ( iter.hasNext() )
            {
                String sku = iter.next();
                Hashtable<String, Object> product_info_table = _product_info_index.get(sku);
                if ( product_info_table == null )
                {
                    Log.d(TAG, "Debug store found no information for product SKU: " + sku);
                }
                else            
                {
                    // Every indexed record consulted here needs a Boolean purchased entry; the
                    // result keeps the filter's order, including repeats.
                    boolean purchased = (boolean)product_info_table.get("purchased");
                    if ( purchased )
                    {
                        Log.d(TAG, "Debug store found purchased product: " + sku);
                        returnList.add(sku);
                    }
                    else
                    {
                        Log.d(TAG, "Debug store found not-purchased product: " + sku);
                    }
                }
            }
        }
        
        return returnList;
    }


    /**
     * Succeeds only for an indexed SKU not yet purchased. It sets purchased to true in the shared
     * record, so a second call for the same SKU fails until do_consume resets the flag.
     */
    public boolean do_purchase(String sku) {
    
        Log.d(TAG, "Debug store attempting purchase for SKU: " + (sku == null ? "(null)" : sku));

        boolean returnVal = false;
    
        Hashtable<String, Object> product_info_table = null;
        if ( _product_info_index != null )
        {
            product_info_table = _product_info_index.get(sku);
        }
        
        if ( null == product_info_table )
        {
            Log.d(TAG, "Purchase operation failed: Unable to match SKU to product or purchase information.");
            returnVal = false;
        }
        else
        {
            // The record must carry a Boolean purchased value, or the unboxing throws.
            boolean purchased = (boolean)product_info_table.get("purchased");
            if ( purchased )
            {
                Log.d(TAG, "Purchase operation failed: The product identified by the SKU has been purchased already.");
                returnVal = false;
            }
            else
            {
                // Mark object purchased
                product_info_table.put("purchased", true);
                Log.d(TAG, "Purchase operation succeeded: The debug store has recorded the product as purchased.");
                returnVal = true;
            }                
        }
        
        return returnVal;
    }

    /**
     * Reverses do_purchase for consumables only. An unknown, unpurchased or non-consumable SKU
     * returns false and changes nothing; otherwise purchased goes back to false, so the SKU can be
     * bought again.
     */
    public boolean do_consume(String sku) {
        
        Log.d(TAG, "Debug store attempting consume for SKU: " + (sku == null ? "(null)" : sku));
        boolean returnVal = false;
        
        Hashtable<String, Object> product_info_table = null;
        if ( _product_info_index != null )
        {
            product_info_table = _product_info_index.get(sku);
        }
        
        if ( null == product_info_table )
        {
            Log.d(TAG, "Consume operation failed: Unable to match SKU to product or purchase information.");
            returnVal = false;
        }
        else
        {
            boolean purchased = (boolean)product_info_table.get("purchased");
            if ( !purchased )
            {        
                Log.d(TAG, "Consume operation failed: The product identified by the SKU has not been purchased.");
                returnVal = false;
            }
            else    
            {
                boolean consumable = (boolean)product_info_table.get("consumable");
                if ( !consumable )
                {
                    Log.d(TAG, "Consume operation failed: The purchase identified by the SKU is not a consumable purchase.");
                    returnVal = false;
                }
                else
                {
                    product_info_table.put("purchased", false);
                    Log.d(TAG, "Consume operation succeeded: The debug store has recorded the product as not purchased.");
                    returnVal = true;
                }
            }
        }

        return returnVal;
    }

    
    /**
     * Whole settings table from the raw resource; while it is null the flag accessors report every
     * flag as off.
     */
    protected Hashtable<String, Object> _storeState = null;            

    /**
     * Raw product_info list as parsed; its records are the same objects that the index maps to.
     */
    Vector<Object> _product_info_vector = null;
    /**
     * Maps each SKU to its product record; it is created with the instance, so it is empty rather
     * than null when no records load.
     */
    Hashtable<String, Hashtable<String, Object>> _product_info_index = new Hashtable<String, Hashtable<String, Object>>();
    protected Set<String> consumableSKUs;

}
