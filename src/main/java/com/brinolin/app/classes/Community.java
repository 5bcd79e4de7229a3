/*
 * Plain holder for a community item's title, video URL and image URL.
 */
package com.brinolin.app.classes;

public class Community {
     public String title;
     public String videoUrl;
     public String imageUrl;
}
