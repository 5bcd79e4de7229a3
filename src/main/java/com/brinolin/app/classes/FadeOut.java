/*
 * Fade-out timing holder defaulting to no delay and a duration of 500.
 */
package com.brinolin.app.classes;

public class FadeOut {
    public long delayed		= 0;
    public long duration 	= 500;
}
