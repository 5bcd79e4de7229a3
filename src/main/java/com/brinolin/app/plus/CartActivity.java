/*
 * Shows the current user's cart, prices it with a server-supplied bulk discount, and sells its
 * songs or a subscription through the Google Play In-app Billing service. onResume reloads the
 * cart from CartHandler, starts IsDiscountTask to load the discount counts into static fields, and
 * binds the billing service; that task then attaches the list adapter and calls countTotal, whose
 * rounded-up total picks the product id to buy. Buying launches the Play purchase flow, after
 * CheckEmailResgiserTask resolves the recipient when the gift box is checked. onActivityResult
 * then consumes the purchase and calls sendPurchasedSongs, which reports the song ids to the
 * server on a worker thread and empties the cart. A subscription result instead marks the user
 * subscribed and starts SubscribeTask to save it on the server.
 */
package com.brinolin.app.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.brinolin.app.adapter.CartAdapter;
import com.brinolin.app.classes.Song;
import com.brinolin.app.parser.ParsedResponse;
import com.brinolin.app.sqlite.CartHandler;
import com.brinolin.app.sqlite.MySongsHandler;
import com.brinolin.app.sqlite.S2LTestHandler;
import com.brinolin.app.utils.ErrorMgmt;
import com.brinolin.app.utils.General;
import com.brinolin.app.utils.HandleException;
import com.brinolin.app.utils.Soap;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CartActivity extends BaseActivity {
	
	protected static SharedPreferences prefs;
	
	private static TextView txtTotal,txtDiscount;
	
	private ListView llSongs;
	
	/**
	 * Static cart total written by countTotal and read by inizializeInAppBuy, where it is rounded
	 * up to choose the product id, so countTotal must have run for the current cart before a
	 * purchase starts.
	 */
	private static double total=0;
	public static String TAG="CartActivity";
	private CartAdapter cartAdapter;
	
	private Button btnSubscribe,btnBuy;
	
	private  CheckBox checkGift; 

	private EditText editEmail;
	
	/**
	 * Discount settings, zero until IsDiscountTask fills them from the server; with NoOfDiscount
	 * at zero, countTotal applies no discount.
	 */
	private static int NoOfDiscount=0;
	private static int  NoOfSongPerDiscount=0;
	private static int  DiscountPercentagePerSong=0;
	/**
	 * Static map that IsDiscountTask merges each server response into with putAll, so keys from
	 * earlier loads stay until replaced.
	 */
	private static HashMap<String, Integer> HMDiscount= new HashMap<String, Integer>();

	
	/**
	 * Songs in the cart, replaced by the CartHandler list on every onResume and cleared in place
	 * after a successful purchase.
	 */
	ArrayList<Song> shopping_cart=new ArrayList<Song>();
	
	/**
	 * Song ids sent to the server by sendPurchasedSongs, rebuilt from shopping_cart before each
	 * send.
	 */
	ArrayList<Integer> array_cartId = new ArrayList<Integer>();
	
	/**
	 * Subscription price saved by SubscribeTask; it stays -1 until the subscription dialog sets
	 * the monthly or yearly price.
	 */
	double price=-1;
	

	/**
	 * Suffix appended to "sing2learn_subscription_" to form the subscription product id; the
	 * dialog sets it to "month" or "year".
	 */
	String subscriptionSkUid="month";
	
	/**
	 * Server id of the gift recipient, set by CheckEmailResgiserTask; -1 means no recipient is
	 * resolved.
	 */
	int userFriendId =-1;
	
	private IInAppBillingService mService;
	
	/**
	 * Holds the billing service proxy while bound; mService is null before the connection arrives
	 * and after a disconnect, and every billing call goes through it.
	 */
	private ServiceConnection mServiceConn = new ServiceConnection() {
		   @Override
		   public void onServiceDisconnected(ComponentName name) {
				Log.e(TAG, "onServiceDisconnected");
		       mService = null;
		   }

		   @Override
		   public void onServiceConnected(ComponentName name, 
		      IBinder service) {
		       mService = IInAppBillingService.Stub.asInterface(service);
				Log.e(TAG, "onServiceConnected");
		   }
	};
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    if (mService != null) {
	    	try{
	    		unbindService(mServiceConn);
	    	}catch (Exception e) {
				e.printStackTrace();
			}
	    }
	}
	
	/**
	 * Unbinds when the activity leaves the screen; onResume binds again, so the service is only
	 * expected to be connected while the activity is visible.
	 */
	@Override
	public void onStop() {
		super.onStop();
		   if (mService != null) {
		    	try{
		    		unbindService(mServiceConn);
		    	}catch (Exception e) {
					e.printStackTrace();
				}
		    }
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cart);
		// Shared preferences hold the login flag, user id, e-mail and subscribed flag used by
		// every flow below.
		prefs=PreferenceManager.getDefaultSharedPreferences(this);
		General.AppActivity = this;
		General.AppContext = this;
		
		
		llSongs =  (ListView)findViewById(R.id.llSongs);
		txtTotal = (TextView) findViewById(R.id.txtTotal);
		txtDiscount =(TextView) findViewById(R.id.txtDiscount);
		btnBuy= (Button) findViewById(R.id.btnBuy);
		btnSubscribe=  (Button)findViewById(R.id.btnSubscribe);
		checkGift=(CheckBox) findViewById(R.id.checkGift);
		editEmail = (EditText) findViewById(R.id.editFriendEmail);
		
		// A user already marked subscribed never sees the subscribe button.
		if (prefs.getBoolean(General.PREFS_subscribed, false)) {
			btnSubscribe.setVisibility(View.GONE);
		}
		
		btnSubscribe.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(prefs.getBoolean(General.PREFS_login, false)){
					final Dialog dialog = new Dialog(CartActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
					dialog.setContentView(R.layout.subscription_selection_dialog);
					dialog.setCancelable(true);
					dialog.show();
					
					// Opening the dialog resets the choice to monthly, so pressing OK without
					// touching a radio button buys the monthly subscription.
					price=General.MONTHLY_SUBSCRIPTION_PRICE;
					subscriptionSkUid="month";
					
		
					final RadioButton radioMonthly = (RadioButton) dialog.findViewById(R.id.radioMonthly);
					final RadioButton radioYearly = (RadioButton) dialog.findViewById(R.id.radioYearly);
					
					// The touch listeners check one button, clear the other and update price and
					// subscriptionSkUid together; returning false lets the button still handle the
					// touch as usual.
					radioYearly.setOnTouchListener(new View.OnTouchListener() {
						
						@Override
						public boolean onTouch(View view, MotionEvent event) {
						
							radioYearly.setChecked(true);
							radioMonthly.setChecked(false);
							price=General.YEARLY_SUBSCRIPTION_PRICE;
							subscriptionSkUid="year";

							
							return false;
						}
					});
					
					radioMonthly.setOnTouchListener(new View.OnTouchListener() {
						
						@Override
						public boolean onTouch(View view, MotionEvent event) {
							radioMonthly.setChecked(true);
							radioYearly.setChecked(false);
							price=General.MONTHLY_SUBSCRIPTION_PRICE;
							subscriptionSkUid="month";

							return false;
						}
					});
					
					Button dialogButton_Ok = (Button) dialog.findViewById(R.id.dialogOk);
					dialogButton_Ok.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							// Starts the Play flow for the chosen plan; its result comes back to
							// onActivityResult under INAPPSUBSCRIBE.
							inizializeInAppSubscription(subscriptionSkUid);

						}
					});
					
					Button dialogButton_cancel = (Button) dialog.findViewById(R.id.dialogCancel);
					dialogButton_cancel.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							
						}
					});
				
				}else{
					AlertDialog alertDialog = new AlertDialog.Builder(CartActivity.this).create();
					alertDialog.setMessage(getString(R.string.subcribe_login_error));
					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// FLAG_ACTIVITY_CLEAR_TOP clears any activities above the login screen
							// in the back stack, and this cart screen is finished so the user
							// comes back to a fresh one.
							Intent in=new Intent(CartActivity.this, LoginSelectActivity.class);
							in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							finish();
							dialog.dismiss();
							startActivity(in);
						}
					});
					alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					alertDialog.show();
				}
				
				
				
			}
		});
		
		
		btnBuy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// A purchase needs login and at least one cart item; otherwise only a dialog or
				// toast is shown.
				if(prefs.getBoolean(General.PREFS_login, false)){
					if (shopping_cart != null && shopping_cart.size() > 0) {
						
						// A gift needs a non-blank recipient e-mail, which the server must resolve
						// to a user id before the purchase starts.
						if(checkGift.isChecked()){
							if(editEmail.getText().toString().trim().length()<=0){
								Toast.makeText(CartActivity.this, getString(R.string.email_error), Toast.LENGTH_LONG).show();

							}else{
								new CheckEmailResgiserTask().execute();
							}
							
						}else{
							inizializeInAppBuy();
						}
					
					} else {
						Toast.makeText(CartActivity.this,getResources().getString(R.string.no_item_in_cart), Toast.LENGTH_SHORT).show();
					}
				
				
				}else{
					AlertDialog alertDialog = new AlertDialog.Builder(CartActivity.this).create();
					alertDialog.setMessage(getString(R.string.purchase_song_login_error));
					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent in=new Intent(CartActivity.this, LoginSelectActivity.class);
							in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(in);
							finish();
							dialog.dismiss();
						}
					});
					alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					alertDialog.show();
				}
				
				
				
			}
		});
		
		
		checkGift.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecking clears the e-mail so a hidden address cannot drive a later gift.
				if(isChecked){
					editEmail.setVisibility(View.VISIBLE);
				}else{
					editEmail.setText("");
					editEmail.setVisibility(View.INVISIBLE);
				}

				
			}
		});
		
		// The static discount fields outlive the activity, so they are zeroed here and reloaded by
		// IsDiscountTask in onResume.
		NoOfDiscount=0;
		NoOfSongPerDiscount=0;
		DiscountPercentagePerSong=0;

		
	}
	
	private void inizializeInAppBuy(){
	
		try{
			
			
			// The product id follows the rounded-up total: with a total of 2.69, skuid is 3 and
			// the product is "sing2learn_product_3"; a total of 15 gives "sing2learn_product_15a".
			int skuid  = (int) Math.ceil(total);

			String postfix =""+skuid;
			
			if(skuid==15){
				postfix = skuid+"a";
			}
				
			// Billing API version 3 request for a one-time "inapp" item; the developer payload is
			// the EncryptToMD5 result of the user id, and the BUY_INTENT entry of the returned
			// bundle holds the purchase screen.
			PendingIntent pendingIntent = mService.getBuyIntent( 3, getPackageName(), "sing2learn_product_"+postfix, "inapp", General.EncryptToMD5(""+prefs.getInt(General.PREFS_id, -1)) ).getParcelable("BUY_INTENT");
			// The INAPPBUY request code routes the result to onActivityResult; if mService is
			// still null, the call above throws and the last catch shows the purchase problem
			// toast.
			startIntentSenderForResult(pendingIntent.getIntentSender(), INAPPBUY,  new Intent(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue());	

		}catch (RemoteException e) {
			alert(getString(R.string.song_purchase_problem));
			e.printStackTrace();
		} catch (IntentSender.SendIntentException e) {
			alert(getString(R.string.song_purchase_problem));

			e.printStackTrace();
		} catch (Exception e) {
			alert(getString(R.string.song_purchase_problem));

			e.printStackTrace();
		}
		
		

	}
	
	private void inizializeInAppSubscription(String skuid){
		
		
		try{
			
			
			
				
			// Same flow as inizializeInAppBuy but with type "subs" and the subscription product
			// id, reporting back under INAPPSUBSCRIBE.
			PendingIntent pendingIntent = mService.getBuyIntent( 3, getPackageName(), "sing2learn_subscription_"+skuid, "subs", General.EncryptToMD5(""+prefs.getInt(General.PREFS_id, -1)) ).getParcelable("BUY_INTENT");
			startIntentSenderForResult(pendingIntent.getIntentSender(), INAPPSUBSCRIBE,  new Intent(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue());
			

		}catch (RemoteException e) {
			alert(getString(R.string.subcribe_problem));
			e.printStackTrace();
		} catch (IntentSender.SendIntentException e) {
			alert(getString(R.string.subcribe_problem));

			e.printStackTrace();
		} catch (Exception e) {
			alert(getString(R.string.subcribe_problem));

			e.printStackTrace();
		}
		
		

	}
	/**
	 * Request codes that let onActivityResult tell a song purchase result from a subscription
	 * result.
	 */
	private static final int INAPPBUY=10001;
	private static final int INAPPSUBSCRIBE=20002;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	
		if(requestCode==INAPPBUY){
			
			// RESPONSE_CODE, INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE are the extras the
			// billing v3 purchase flow returns; here they are only logged, and the branch taken
			// depends on resultCode.
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			Log.e(TAG,"dataSignature:"+dataSignature+"|responseCode"+responseCode);
			
			// Only RESULT_OK is handled; any other result leaves the cart untouched and shows
			// nothing.
			if(resultCode== Activity.RESULT_OK){
				
				try {
					JSONObject jo = new JSONObject(purchaseData);
					String sku = jo.getString("productId");
					String token = jo.getString("purchaseToken");
					alert("You have bought the " + sku + "!");
					
					try{
						// Consuming the purchase token lets the same product be bought again for a
						// later cart; a consume failure is only logged and the songs are still
						// reported.
						mService.consumePurchase(3, getPackageName(),token);
					}catch (RemoteException e) {
						e.printStackTrace();
					}catch (Exception e) {
						e.printStackTrace();
					}
					
					// The server is told which songs were bought only after Play confirms the
					// payment.
					sendPurchasedSongs();
					
					
				} catch (JSONException e) {
					alert(getString(R.string.song_purchase_problem));

					e.printStackTrace();
				}
										
					
			}
			
		}else  if(requestCode==INAPPSUBSCRIBE){
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			Log.e(TAG,"dataSignature:"+dataSignature+"|responseCode"+responseCode);
			
			if(resultCode== Activity.RESULT_OK){
				
				try {
					JSONObject jo = new JSONObject(purchaseData);
					String sku = jo.getString("productId");
						
					 Log.e(TAG,"sku:"+sku);
					
					alert(getString(R.string.paypal_transcation_success));
					// hideSubscribe records the subscription locally and starts the server save.
					hideSubscribe();

					
					
				} catch (JSONException e) {
					alert(getString(R.string.subcribe_problem));

					e.printStackTrace();
				}
										
					
			}
				
		
		}
		
	}
	
	public void alert(String message){
		Toast.makeText(CartActivity.this, message, Toast.LENGTH_LONG).show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The cart is reloaded on each resume with the stored user id, or -1 when none is stored.
		shopping_cart.clear();
		CartHandler cartHandler = new CartHandler(this);
		shopping_cart = cartHandler.getCartItems(prefs.getInt(General.PREFS_id, -1));
		// Building the list and computing the total wait for the discount settings, which this
		// task loads first.
		new IsDiscountTask().execute();
		// Binding again on every resume pairs with the unbind in onStop.
		bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), mServiceConn, Context.BIND_AUTO_CREATE);
	}
		
	public void Back(View v){
		finish();
	}
	
	// First song costs 0.99, each further one 1.00; the discount applies per block of NoOfSongPerDiscount songs
	public void countTotal(int s){
		
		
		float songPrice = 1.00f;
		float initalPrice = 0.99f;
		float discountPrice = 0f;
		// Worked case: s=3 with NoOfDiscount=1, NoOfSongPerDiscount=3 and 10 percent gives
		// 0.99+1.00+1.00=2.99 before the discount.
		total=0;
		if (s != 0) {
			for(int i = 1;i <= s;i++){
				if (i == 1) total += initalPrice;
				else total += songPrice;
				}
			
			if(NoOfDiscount>0){
				
				// Discount for one full block: (10*1.00/100)*3 = 0.30 in the worked case.
				float discountPricePerDiscountCount = ((DiscountPercentagePerSong*songPrice)/100)*NoOfSongPerDiscount;
			 	// Songs covered by all the user's discounts together, 1*3 = 3 in the worked case;
			 	// a zero NoOfSongPerDiscount makes it zero and skips the block below, so the
			 	// divisions by NoOfSongPerDiscount never run with zero.
			 	int noOfDiscount = NoOfDiscount*NoOfSongPerDiscount;
			 	
				
				if(s>0 && noOfDiscount>0){
					// At or above the covered count the full discount applies: 3%3 is 0, so
					// discountPrice is 0.30 and the total becomes 2.69.
					if ((s%noOfDiscount == 0) || (s > noOfDiscount)) {
						discountPrice = NoOfDiscount*discountPricePerDiscountCount;
						total -= discountPrice;
						// The shown discount drops one cent per full block, so the worked case
						// shows 0.29 while the total keeps the full 0.30 off.
						int no = s/NoOfSongPerDiscount;
						if (discountPrice > 0) discountPrice = discountPrice - (0.01f*no);
					}else if (s < noOfDiscount) {
						// Below the covered count only whole blocks count: with s=2 and blocks of
						// 3, no is 0 and neither total nor discount changes.
						int no = s/NoOfSongPerDiscount;
						discountPrice = no*discountPricePerDiscountCount;
						total -=discountPrice;
						if (discountPrice > 0) discountPrice = discountPrice - (0.01f*no);

					}

				}
				
			} 
		}else {
			total = 0.00d;
		}
		
		
		// The text views are static, so this formats into whichever layout onCreate last bound;
		// totals show with two decimals.
		try{
		Log.e(TAG, "total: " + total);
		txtTotal.setText( String.format("%.2f",total));
		txtDiscount.setText(String.format("%.2f",  discountPrice));
		 
		
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		
		
	}


	public void sendPurchasedSongs(){
		
		// The progress dialog stays up until a runOnUiThread block below dismisses it on success,
		// server error or exception.
		if(progressDialog!=null)
			progressDialog.show();
		// the songs bought are those in the cart now, after any removal
		array_cartId.clear();
		for(Song s : shopping_cart){
			array_cartId.add(s.id);
		}
		
		// Server and database calls run off the UI thread; every view change is posted back
		// through runOnUiThread.
		new Thread(new Runnable(){
			public void run(){
					try{
						if(checkGift.isChecked()){
							
							// The gift path sends the buyer id, the recipient id from
							// CheckEmailResgiserTask and the song ids.
							ParsedResponse p =  Soap.sendPurchaseProductsGift(prefs.getInt(General.PREFS_id, 0), userFriendId, array_cartId);
							
							// On success the lists are emptied here, while the stored cart rows
							// are removed on the UI thread before the total is recomputed.
							if(!p.error){
									shopping_cart.clear();
									array_cartId.clear();

									   runOnUiThread(new Runnable(){
										   public void run(){
											   
											   checkGift.setChecked(false);
											   editEmail.setText("");
											   userFriendId =-1;
											   
											   // Clearing the stored cart keeps the next onResume
											   // from reloading the songs just given away.
											   CartHandler cartHandler = new CartHandler(CartActivity.this);
											   cartHandler.removeAllItem(prefs.getInt(General.PREFS_id, -1));
											   countTotal(shopping_cart.size());
											   
											   cartAdapter.notifyDataSetChanged();
		
												if(progressDialog!=null && progressDialog.isShowing()){
													progressDialog.dismiss();
												}
												 Toast.makeText(General.AppContext, getString(R.string.songs_gift_success), Toast.LENGTH_LONG).show();
									      }
									   });
							

							}else{
	
								 runOnUiThread(new Runnable(){
	                                  public void run(){
	              							if(progressDialog!=null && progressDialog.isShowing()){
		                                    	progressDialog.dismiss();
		                                    }
	              							Toast.makeText(General.AppContext, getString(R.string.songs_gift_error), Toast.LENGTH_LONG).show();
	                                   }
	                              });

							}
							
							
							
						}else{
							ParsedResponse p =  Soap.sendPurchaseProducts(prefs.getInt(General.PREFS_id, 0), array_cartId);
							if(!p.error){
							   
							    // Each bought song is flagged purchased in the local song table by
							    // its id.
							    S2LTestHandler S2LDb = new S2LTestHandler(General.AppContext);
							    for(Integer i : array_cartId){
							    	  S2LDb.UpdateSongPurchased(i);
								}
							
								// The songs are added to the user's library before shopping_cart
								// is cleared, because addSongs reads that list.
								MySongsHandler mysHandler=new MySongsHandler(CartActivity.this);
								mysHandler.addSongs(shopping_cart, prefs.getInt(General.PREFS_id, -1));
								shopping_cart.clear();
								array_cartId.clear();
								CartHandler cartHandler = new CartHandler(CartActivity.this);
								cartHandler.removeAllItem(prefs.getInt(General.PREFS_id, -1));
		
								runOnUiThread(new Runnable(){
		                             public void run(){
		                            	checkGift.setChecked(false);
		                 			    editEmail.setText("");
		                 			    userFriendId =-1;
		                            	countTotal(shopping_cart.size());
		                                cartAdapter.notifyDataSetChanged();
		
		                                if(progressDialog!=null && progressDialog.isShowing()){
		                                    	progressDialog.dismiss();
		                                }
		                                Toast.makeText(General.AppContext, getString(R.string.songs_purchase_success), Toast.LENGTH_LONG).show();
		                            }
		                         });
								
							}else{
								 runOnUiThread(new Runnable(){
	                                  public void run(){
	              							if(progressDialog!=null && progressDialog.isShowing()){
		                                    	progressDialog.dismiss();
		                                    }
	              							Toast.makeText(General.AppContext, getString(R.string.songs_purchase_error), Toast.LENGTH_LONG).show();
	                                   }
	                              });
								
								
							}
							
						}
						
					}catch (Exception e) {
						
						// Any exception still dismisses the progress dialog before it is handed to
						// HandleException; the cart is left as it was.
						runOnUiThread(new Runnable(){
	                        public void run(){
	                        	 if(progressDialog!=null && progressDialog.isShowing()){
	                        		 progressDialog.dismiss();
	                        	 }
	                       }
	                    });
	                   HandleException.catchException(e, true);
							
						}
			}
		}).start();
	}
	
	
	// Checks that the gift recipient's e-mail is registered before buying
	private class CheckEmailResgiserTask extends
			AsyncTask<Void, Void, Void> {
		/**
		 * Holds the server reply: on success o is the recipient's Integer user id, on error an
		 * ErrorMgmt.
		 */
		ParsedResponse p;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The e-mail is read from the field here, off the UI thread, trimmed the same way
				// as in the emptiness check.
				p = Soap.apiIsEmailRegistered(editEmail.getText()
						.toString().trim());
			} catch (Exception e) {
				e.printStackTrace();
				ErrorMgmt errMgmt = new ErrorMgmt(General.AppContext.getResources()
						.getString(R.string.load_data_fail));
				errMgmt.SetForsedError(true);
				// A failed call is turned into an error response so onPostExecute can still read
				// p.error and an ErrorMgmt message.
				p = new ParsedResponse();
				p.error = true;
				p.o = errMgmt;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if(progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			
			if(!p.error){
				userFriendId=(Integer)p.o;
				
				
				// A recipient id equal to the buyer's own id is refused, so the purchase starts
				// only for another user.
				if(prefs.getInt(General.PREFS_id, -1)== userFriendId){
					Toast.makeText(CartActivity.this, getString(R.string.error_gift_self), Toast.LENGTH_LONG).show();

				}else{
					inizializeInAppBuy();
				
				}
				
				
			}else{
			
				userFriendId=-1;
				ErrorMgmt errMgmg = (ErrorMgmt)p.o;
				Toast.makeText(CartActivity.this, errMgmg.getErrorMessage(), Toast.LENGTH_LONG).show();
					
			}
			
		}

	}
	
	// Loads the user's discount settings, then shows the cart and its total
	private  class IsDiscountTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Reply from the discount call; doInBackground sets it.
		 */
		private ParsedResponse p = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... par) {
			try {
				
				// The user id falls back to 0 here, unlike the -1 used for the cart lookup.
				p=Soap.apiIsgetDiscount( prefs.getInt(General.PREFS_id, 0));
				
				if(p!=null&&!p.error){
					
					// The response map must hold Integer values under "Count_User_Id", "noOfSongs"
					// and "percentage"; a missing key throws on unboxing, the exception goes to
					// HandleException, and fields assigned before it keep their new values.
					HMDiscount.putAll((HashMap<String, Integer>)p.o);
					
					NoOfDiscount= HMDiscount.get("Count_User_Id");
					NoOfSongPerDiscount=HMDiscount.get("noOfSongs");
					DiscountPercentagePerSong=HMDiscount.get("percentage");
				}
	
				
			} catch (Exception e) {
				HandleException.catchException(e, true);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The dialog is dismissed and the cart shown even when the discount load failed, in
			// which case countTotal uses the previous discount values.
			progressDialog.dismiss();
			if (shopping_cart != null) {

				// The adapter is rebuilt over the list just loaded in onResume, since
				// shopping_cart was replaced there.
				cartAdapter = new CartAdapter(CartActivity.this,
						shopping_cart);
				llSongs.setAdapter(cartAdapter);
				
				countTotal(shopping_cart.size());
				// Ids are rebuilt here too, though sendPurchasedSongs rebuilds them again before
				// sending.
				array_cartId.clear();
				for(Song s : shopping_cart){
					array_cartId.add(s.id);
				}
			
			}
		}
	}
	
	
	/**
	 * The subscribed flag is committed and the button hidden right away, before the server save
	 * that SubscribeTask starts has finished.
	 */
	private void hideSubscribe(){
		
		new SubscribeTask().execute();
		
		prefs.edit().putBoolean(General.PREFS_subscribed, true).commit();
		btnSubscribe.setBackgroundResource(R.drawable.btn_disable);
		btnSubscribe.setVisibility(View.GONE);
	}
	
	
	public class SubscribeTask extends AsyncTask<Void, Void, Void>  {
		
		/**
		 * Set only when the server reports no error; any exception leaves it false.
		 */
		boolean success=false;
		
		@Override
		protected Void doInBackground(Void... params) {
			
			
			// The server receives the user id, the EncryptToMD5 result of the stored e-mail, and
			// the price chosen in the dialog.
			String email_token = General.EncryptToMD5(prefs.getString(General.PREFS_email,""));
				
			try {
				
				ParsedResponse p = Soap.apisaveSubscribe(prefs.getInt(General.PREFS_id,0),
						email_token,price);
				
				if(!p.error){
					success=true;
				}
				
				
			} catch (Exception e) {
				e.printStackTrace();
				
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// On failure the task starts a new copy of itself, so the save is retried until the
			// server reports success; on success the subscribed flag is committed again.
			if(!success){
				new SubscribeTask().execute();
			}else{
				prefs.edit().putBoolean(General.PREFS_subscribed, true).commit();
			}
				
		
		}
	}

}
