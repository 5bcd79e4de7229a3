/*
 * Video entry with id, title, image, URL and added date string.
 */
package com.brinolin.app.classes;

public class Video {
     public int id;
     public String title;
     public String image;
     public String URL;
     public String dAddedDate;
}
