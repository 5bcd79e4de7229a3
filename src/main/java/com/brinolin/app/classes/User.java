/*
 * Account data for one user: names, email, id, active and role strings, key, activation link,
 * username, social ids and two boolean flags.
 */
package com.brinolin.app.classes;

public class User {
	
	public String firstName;	
	public String lastName;
	public boolean subscribed;
	public String email;
	public int id;
	public String active;
	public String key;
	public String activationLink;
	public String role;
	public String username;
        public String vFb_Id;
        public String vTwitter_Id;
        public boolean isOralPurchase;
}
