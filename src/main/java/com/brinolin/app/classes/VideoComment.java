/*
 * One comment on a video; VideoCommentAdapter shows its description, author full name and added
 * date.
 */
package com.brinolin.app.classes;

public class VideoComment {
     public int id;
     public int user_id;
     public int video_id;
     public String description;
     public String full_name;
     public String dAddedDate;
     
}
