/*
 * Holds one in-app item's price as built by Purchases.GetPrice: the display string, the currency
 * code, and the amount in whole currency units converted from micros.
 */
package ru.evlalia.ContactsSyncFix;

public class PriceData
{
    private String currency;
    private String formattedPrice;
    private Double price;

    String getCurrency()
    {
        return currency;
    }

    void setCurrency(String _currency)
    {
        currency = _currency;
    }

    Double getPrice()
    {
        return price;
    }

    void setPrice(Double _price)
    {
        price = _price;
    }

    String getFormattedPrice()
    {
        return formattedPrice;
    }

    void setFormattedPrice(String _formattedPrice)
    {
        formattedPrice = _formattedPrice;
    }

}
