package com.jalrorel.sdk.fortumo;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Reads a Product back from the layout Product.writeToParcel writes: an int presence flag, then
 * the product's stream form as a byte array. A missing or unreadable product gives null.
 */
final class ProductCreator implements Parcelable.Creator<FortumoBase.Product>
{
    public FortumoBase.Product createFromParcel(Parcel source)
    {
        FortumoBase.Product product = null;
        try
        {
            // Flag 1 means a product follows; any other value gives null and reads no bytes.
            if (source.readInt() == 1)
            {
                product = new FortumoBase.Product();
                product.readFrom(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // A product half read from a bad stream is dropped rather than returned.
            product = null;
        }
        return product;
    }

    public FortumoBase.Product[] newArray(int size)
    {
        return new FortumoBase.Product[size];
    }
}
