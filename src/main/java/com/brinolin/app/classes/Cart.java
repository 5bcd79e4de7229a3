/*
 * Holds one song's catalog, content, price, download and purchase fields for the cart, the same
 * public fields as Song except giftedBy, with isInCart false by default.
 */
package com.brinolin.app.classes;

public class Cart {
    public int id;
    public String songtitle;
    public int artistid;
    public String atitle;
    public int genreid;
    public int isFeatured;
    public int ContainsExplicitLyrics;
    public int iQuizCategory;
    public int Is_Untranslated;
    public String songData;
    public String imageData;
    public String xmlData;
    public String songWithoutVioce;
    public float price;
    public String language;
    public String langCode;
    public boolean isDownload;
    public String downloadPath;
    public boolean isPurchased;	
    public boolean isInCart = false;  

}
