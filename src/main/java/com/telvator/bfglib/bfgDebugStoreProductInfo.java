/*
 * An immutable value holding one debug-store product's fields, set once in the constructor and
 * read through getters.
 */
package com.telvator.bfglib;

/**
 * One product of the debug store, as bfg_debugstore_settings describes it.
 */
public class bfgDebugStoreProductInfo
{
    private final String _sku;
    private final double _price;
    /**
     * Stored apart from _price: nothing derives one from the other or checks that they agree, so
     * callers must pass both consistently.
     */
    private final double _price_micros;
    private final String _currency;
    private final String _title;
    private final String _description;
    /**
     * Only stored and returned; nothing in this class acts on it.
     */
    private final boolean _consumable;

    /**
     * No argument is checked, so nulls are stored as given and the getters return them.
     */
    public bfgDebugStoreProductInfo(String sku, double price, double price_micros, String currency, String title,
                                    String description, boolean consumable)
    {
        _sku = sku;
        _price = price;
        _price_micros = price_micros;
        _currency = currency;
        _title = title;
        _description = description;
        _consumable = consumable;
    }

    public String getSku()
    {
        return _sku;
    }

    public double getPrice()
    {
        return _price;
    }

    public double getPriceMicros()
    {
        return _price_micros;
    }

    public String getCurrency()
    {
        return _currency;
    }

    public String getTitle()
    {
        return _title;
    }

    public String getDescription()
    {
        return _description;
    }

    public boolean isConsumable()
    {
        return _consumable;
    }
}
