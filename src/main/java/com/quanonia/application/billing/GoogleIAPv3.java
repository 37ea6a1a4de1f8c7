/*
 * Talks to the Google Play in-app billing service (API version 3) through a bound AIDL interface
 * and forwards every outcome to IAPManager. connect binds the service, and serviceConnection later
 * fills billingService, which each store call checks for null first, so calls made before binding
 * completes do nothing or report a cancel. Product IDs added through registerSku drive
 * loadSkuDetails and the consumable lookup. purchase launches a buy intent whose result comes back
 * through onActivityResult, matched by requestCode. Most store calls run on new background
 * threads, and most callbacks to IAPManager are posted to the owner activity's UI thread.
 */
package com.quanonia.application.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.quanonia.application.IAPManager;
import com.quanonia.application.AppContext;

import java.io.UnsupportedEncodingException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native Android version of Google Play IAP service
 */
public class GoogleIAPv3 implements BillingInterface {
	/**
	 * When true, consumes done by queryPurchase and restorePurchases also report their result code
	 * through nativeInappVerification; while false those result codes are dropped.
	 */
	public static final boolean SHOW__IAP_LOG = false;

	/**
	 * Status codes passed as the first argument of IAPManager.variableMethod4.
	 */
	private static final int IAP_SUCCESS = 0;
	private static final int IAP_CANCELED = 1;
	private static final int IAP_ERROR = 2;
	private static final int IAP_RESTORE = 3;
	private static final int IAP_CORRUPT = 4;
	
	 /**
	  * Set by serviceConnection when the bind completes and cleared when the service disconnects;
	  * null means the store cannot be reached yet.
	  */
	 IInAppBillingService billingService;
    /**
     * Tags the buy intent launched by purchase so onActivityResult can tell its own result apart
     * from other activity results.
     */
    private final int requestCode = 1001;
    /**
     * Registered products in the order they were added; duplicates are kept, and isConsumable uses
     * the first match.
     */
    public ArrayList<IAPv3Sku> skus = new ArrayList<IAPv3Sku>();
    /**
     * Set at the end of loadSkuDetails; while true, purchase refuses and reports IAP_CORRUPT.
     * connect resets it to false.
     */
    private boolean freedomInstalled = false;
    /**
     * Filled by loadDeveloperPayload from the first owned purchase it can parse; it becomes empty
     * when nothing is found.
     */
    private String developerPayload;
	private String purchaseProductId;
	/**
	 * Product of the most recent purchase call, reported as cancelled when the buy activity
	 * returns a result other than RESULT_OK.
	 */
	private String pendingProductId;

	class IAPv3Sku {
        public String sku;
        public boolean consumable;

        public IAPv3Sku(String sku, boolean consumable) {
            this.sku = sku;
            this.consumable = consumable;
        }
    }
    
    /**
     * Parses one SKU details JSON and forwards it to IAPManager.sendInAppProduct; a malformed JSON
     * or a missing title, description or price drops the product after logging. With both micros
     * and currency code present, the price is micros divided by one million at two decimals, so
     * 1990000 gives "1.99"; the null locale keeps a dot as separator. Without them, the display
     * price is split by characters: "1,99 €" gives "x1,99" and currency "€", and micros is "-1".
     */
    private static void AddSku(String skuDetails) {
		try {
			JSONObject obj = new JSONObject(skuDetails);
			String productId = obj.getString("productId");
			String title = obj.getString("title");
			String description = obj.getString("description");
			String priceFull = obj.getString("price");
			String priceString, priceCurrency, priceMicros;
			boolean hasMicros = true;
			if(!(obj.has("price_amount_micros") && obj.has("price_currency_code"))) {
                // No exact price data: parse the formatted price string instead
                String price = priceFull.replaceAll("[^\\d.,]", "");
                priceString = "x" + price;
                priceCurrency = priceFull.replaceAll("[\\d., ]", "").trim();
                priceMicros = "-1";
                hasMicros = false;
			} else {
                long priceNumber = obj.getLong("price_amount_micros");
                priceString = String.format((java.util.Locale) null, "%.2f", priceNumber / 1000000.0);
                priceCurrency = obj.getString("price_currency_code");
                priceMicros = Long.toString(priceNumber);
			}

			IAPManager.sendInAppProduct(productId, title, description, priceFull, priceString, priceCurrency, hasMicros, priceMicros);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    /**
     * Scans every installed application for one exact package name and returns true if any
     * matches; it is called only from the background thread in loadSkuDetails.
     */
    private static boolean CheckFreedom() {
        PackageManager pm = AppContext.mOwnerActivity.getPackageManager();
        List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        boolean result = false;
        for(ApplicationInfo app : apps) {
            if (app.packageName.compareTo("cc.cz.madkite.freedom") == 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Joins the three values with semicolons and Base64-encodes the platform-default bytes;
     * loadDeveloperPayload undoes the Base64 step when reading it back.
     */
    private static String _GetPayload(String option, String name, String level) {
		String payload = option + ";" + name + ";" + level;
		return Base64.encodeToString(payload.getBytes(), android.util.Base64.DEFAULT);
	}

	/**
	 * Publishes the binder as billingService once bound and clears it when the service goes away;
	 * connect and purchase both bind with this same connection, and disconnect unbinds it.
	 */
	ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        	billingService = IInAppBillingService.Stub.asInterface(iBinder);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        	billingService = null;
        }
    };

	/**
	 * Callback that queryPurchases calls once for each owned purchase; the base version ignores
	 * them.
	 */
	class PurchaseDelegate {
	    public void OnPurchase(String productId, String transactionId, String signature) {
	    }
	}
	   
	   /**
	    * Pages through owned in-app purchases, feeding each one's product ID, purchase JSON and
	    * signature to the delegate. It blocks on the caller's thread for every remote call,
	    * returns at once when the service is unbound, and a RemoteException ends the paging.
	    */
	   private void queryPurchases(PurchaseDelegate delegate) {
		    if( billingService == null) {
				return;
			}
	    	// Null asks for the first page; each successful page sets the token for the next, and
	    	// a null token ends the loop.
	    	String continuationToken = null;
	    	try {
	    		do {
	    			Bundle purchases = billingService.getPurchases(3, getPackageName(), "inapp", continuationToken);
	    			if (purchases.getInt("RESPONSE_CODE") == 0) {
	    				ArrayList<String> items = null, data = null, sign = null;
	    				items = purchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
	    				data = purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
	    				sign = purchases.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
	    				continuationToken = purchases.getString("INAPP_CONTINUATION_TOKEN");

	    				// Walks by the size of the data list and reads items and sign at the same
	    				// index, so the three lists are expected to have the same length.
	    				for (int i = 0; i < data.size(); ++i) {
	    					String compliantData = data.get(i);
	    					String compliantSign = sign.get(i);
	    	                delegate.OnPurchase(items.get(i), compliantData, compliantSign);
	    				}
	    			}
	    		} while (continuationToken != null);
	        } catch (RemoteException e) {
	        	e.printStackTrace();
	        }
	   }

	/**
	 * Hands a completed purchase to IAPManager.nativeReceiptReceived on the UI thread, since
	 * callers can be on background threads.
	 */
	private void  onPurchaseReceived(final String productId, final String data, final String signature) {
	        AppContext.mOwnerActivity.runOnUiThread(new Runnable() {
	        	@Override
	            public void run() {
                IAPManager.nativeReceiptReceived(productId,
						data,
						signature);
				}
	        });
	   }

	/**
	 * Package name passed to every billing call; an empty string stands in when the activity gives
	 * none.
	 */
	static String getPackageName() {
		String packageName = AppContext.mOwnerActivity.getPackageName();
		return packageName == null ? "" : packageName;
	}

    /**
     * Decodes bytes as UTF-8, which every Java platform supports, so the empty-string fallback is
     * only reached on the exception path.
     */
    private static String decodeString(final byte[] bytes) {
        String result = "";
		try {
			result = new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
    }

    /**
     * Linear search over skus; a product never registered counts as non-consumable, so callers
     * report it as restored instead of consuming it.
     */
    final boolean isConsumable(String itemId) {
        for (int i = 0; i < skus.size(); i++) {
            if (skus.get(i).sku.equals(itemId)) {
                return skus.get(i).consumable;
            }
        }
        return false;
    }

	/**
	 * Stores the decoded developer payload and product ID of the first owned purchase whose JSON
	 * parses, then returns early. A purchase with bad JSON or no developerPayload clears both
	 * fields and moves on to the next one; when none succeed, or the service is unbound, both end
	 * empty.
	 */
	private void loadDeveloperPayload() {
		if (billingService != null) {
			try {
				String continuationToken = null;
				do {
					Bundle purchases = billingService.getPurchases(3, getPackageName(), "inapp", continuationToken);
					if (purchases.getInt("RESPONSE_CODE") == 0) {
						ArrayList<String> items = null, data = null, sign = null;
						items = purchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
						data = purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						sign = purchases.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
						continuationToken = purchases.getString("INAPP_CONTINUATION_TOKEN");

						for (int i = 0; i < data.size(); ++i) {
							try {
								JSONObject obj = new JSONObject(data.get(i));
								developerPayload = decodeString(android.util.Base64.decode(obj.getString("developerPayload"), android.util.Base64.DEFAULT));
								purchaseProductId = items.get(i);
								return;
							} catch (JSONException e) {
								developerPayload = "";
								purchaseProductId = "";
								e.printStackTrace();
							}
						}
					}
				} while (continuationToken != null);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		developerPayload = "";
		purchaseProductId = "";
	}

	/**
	 * Binds by explicit store package; billingService is set only later, when onServiceConnected
	 * runs on the main thread, so calls made right after connect still see null.
	 */
	@Override
    public final void connect() {
        Intent provider = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        provider.setPackage("com.android.vending");
        AppContext.mOwnerActivity.bindService(provider, serviceConnection, Context.BIND_AUTO_CREATE);
        freedomInstalled = false;
    }

	/**
	 * On a background thread, finds owned purchases of the given SKU: consumable ones are consumed
	 * on a further thread each, others are reported through nativeProductRestored. Once the walk
	 * ends, an empty nativeProductRestored call marks the end, possibly before the consume threads
	 * finish.
	 */
	@Override
	public final void queryPurchase(final String sku) {
        Thread thread = new Thread() {
            public void run() {
                queryPurchases(new PurchaseDelegate() {
					@Override
                    public final void OnPurchase(final String productId, final String data, final String signature) {
                        // Purchases of other products are ignored here.
                        if( !sku.equals(productId)) {
                        	return;
						}
                        final boolean isConsumable = isConsumable(productId);
                        if (isConsumable) {
                        	Thread thread = new Thread() {
                                public void run() {
                                    try {
                                        JSONObject dataObject = new JSONObject(data);
                                        String transactionProductId = dataObject.getString("productId");
                                        String purchaseToken = dataObject.getString("purchaseToken");
                                        if (billingService == null) {
                                        	return;
										}
                                        try {
                                            // The consume goes ahead only if the product ID inside
                                            // the purchase JSON is registered as consumable;
                                            // otherwise resultCode stays 0.
                                            final int resultCode = isConsumable(transactionProductId) ? billingService.consumePurchase(3, getPackageName(), purchaseToken) : 0;

                                            if( SHOW__IAP_LOG) {
												final String transactionProductIdShadow = transactionProductId;
												AppContext.mOwnerActivity.runOnUiThread(new Runnable() {
													public void run() {
														IAPManager.nativeInappVerification(resultCode, transactionProductIdShadow);
													}
												});
											}
                                        } catch (RemoteException e) {
											e.printStackTrace();
                                        }
                                    } catch (JSONException e) {
										e.printStackTrace();
                                    }
                                }
                            };
                            thread.start();
                        } else {
                            AppContext.mOwnerActivity.runOnUiThread(new Runnable() {
                            	public void run() {
									IAPManager.nativeProductRestored(productId, data, signature);
								}
							});
                        }
                    }
                });
                // Posted even when queryPurchases returned at once for an unbound service, so the
                // receiver still gets the end marker.
                AppContext.mOwnerActivity.runOnUiThread(new Runnable() {
                	public void run() {
						IAPManager.nativeProductRestored("", "", "");
					}
				});
            }
		};
		thread.start();
	}

	/**
	 * Refuses with IAP_CORRUPT once the package check in loadSkuDetails has found its package.
	 * Otherwise, on a background thread, asks for a buy intent whose payload encodes
	 * secretName;secretOption;secretLevel in that order, and launches it under requestCode so the
	 * result arrives in onActivityResult.
	 */
	@Override
	public final void purchase(final String productId, final String secretName, final String secretOption, final String secretLevel) {
        if (freedomInstalled) {
            IAPManager.variableMethod4(IAP_CORRUPT, productId);
        } else {
            // Recorded before the thread starts so a cancelled result can still name the product.
            pendingProductId = productId;
            Thread thread = new Thread() {
                public void run() {
                    try {
                        String developerPayload = _GetPayload(secretName, secretOption, secretLevel);
                        if (billingService != null) {
                            Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), productId, "inapp", developerPayload);
                            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    AppContext.mOwnerActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                                } catch (IntentSender.SendIntentException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                queryPurchases(new PurchaseDelegate() {
                                    public void OnPurchase(final String pid, final String transactionId, final String signature) {
										if( pid.equals(productId)) {
											onPurchaseReceived(pid, transactionId, signature);
										}
                                    }
                                });
                            }
                        } else {
                            IAPManager.variableMethod4(IAP_CANCELED, productId);
                            Intent provider = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                            provider.setPackage("com.android.vending");
                            AppContext.mOwnerActivity.bindService(provider, serviceConnection, Context.BIND_AUTO_CREATE);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            };
            thread.start();
        }
	}

	@Override
	public final void registerSku(String sku, boolean consumable) {
		skus.add(new IAPv3Sku(sku, consumable));
	}
   
	/**
	 * Claims only results carrying requestCode and returns true for them, false for any other.
	 * RESULT_OK passes the purchase JSON and signature on, keyed by the productId inside that
	 * JSON; any other result code reports IAP_CANCELED for the last pending product, or an empty
	 * ID if purchase was never called.
	 */
	@Override
	public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if( requestCode == this.requestCode ) {
	           if (resultCode == Activity.RESULT_OK) {
				   int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
				   String transactionData = data.getStringExtra("INAPP_PURCHASE_DATA");
				   String transactionSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
				   try {
					   JSONObject originalDataObject = new JSONObject(transactionData);
					   String transactionProductId = originalDataObject.getString("productId");
					   onPurchaseReceived(transactionProductId, transactionData, transactionSignature);
				   } catch (JSONException e) {
					   e.printStackTrace();
				   }
	           } else {
					String failedProductId = this.pendingProductId;
				   if( failedProductId == null) {
				   	   failedProductId = "";
				   }
				   IAPManager.variableMethod4(IAP_CANCELED,  failedProductId);
	           }
			return true;
		}
		return false;
	}

	/**
	 * Unbinds serviceConnection.
	 */
	@Override
	public final void disconnect() {
		AppContext.mOwnerActivity.unbindService(serviceConnection);
	}

	/**
	 * Unlike queryPurchase, the purchase walk here runs on the caller's thread. Each purchase of
	 * the given product gets its own thread, which consumes it if registered as consumable and
	 * then posts the result code, 0 for non-consumables, through nativeInappVerification.
	 */
	@Override
	public final void verifyPurchase(final String productId) {
        queryPurchases(new PurchaseDelegate() {
            public void OnPurchase(final String pid, String data, String signatire) {
				if( !pid.equals(productId)) {
					return;
                }
                Thread thread = new Thread() {
                    public void run() {
                        try {
                            JSONObject dataObject = new JSONObject(data);
                            final String transactionProductId = dataObject.getString("productId");
                            String purchaseToken = dataObject.getString("purchaseToken");
                            final int resultCode;

                            if(billingService  == null) {
                                return;
                            }

                            try {
                                resultCode = isConsumable(transactionProductId) ? billingService.consumePurchase(3, getPackageName(), purchaseToken) : 0;
								AppContext.mOwnerActivity.runOnUiThread(new Runnable() {
									public void run() {
										IAPManager.nativeInappVerification(resultCode, transactionProductId);
									}
								});
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        } catch (JSONException e) {
							e.printStackTrace();
						}
                    }
                };
                thread.start();
            }
        });
	}

	/**
	 * Same flow as queryPurchase but over every owned purchase rather than one SKU: consumables
	 * are consumed in the background, others are reported as restored, and an empty
	 * nativeProductRestored follows the walk.
	 */
	@Override
	public final void restorePurchases() {
        Thread thread = new Thread() {
            public void run() {
                queryPurchases(new PurchaseDelegate() {
                    public void OnPurchase(final String productId, final String data, final String signature) {
                        boolean isConsumable = isConsumable(productId);
                        if (isConsumable) {
                            Thread thread = new Thread() {
                                public void run() {
                                    try {
										JSONObject dataObject = new JSONObject(data);
										String transactionProductId = dataObject.getString("productId");
										String purchaseToken = dataObject.getString("purchaseToken");
										final int resultCode;
										if(billingService  == null) {
											return;
										}
                                        try {
                                            resultCode = isConsumable(transactionProductId) ? billingService.consumePurchase(3, getPackageName(), purchaseToken) : 0;
                                            if( SHOW__IAP_LOG) {
												final String transactionProductIdShadow = transactionProductId;
												AppContext.mOwnerActivity.runOnUiThread(new Runnable() {
													public void run() {
														IAPManager.nativeInappVerification(resultCode, transactionProductIdShadow);
													}
												});
											}
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        }
                                    } catch (JSONException e) {
										e.printStackTrace();
                                    }
                                }
                            };
                            thread.start();
                        } else {
                            AppContext.mOwnerActivity.runOnUiThread(new Runnable() {
								public void run() {
									IAPManager.nativeProductRestored(productId, data, signature);
								}
							});
                        }
                    }
                });
                AppContext.mOwnerActivity.runOnUiThread(new Runnable() {
					public void run() {
						IAPManager.nativeProductRestored("", "", "");
					}
				});
            }
        };
        thread.start();
	}

	/**
	 * No key is provided; the result is always an empty string.
	 */
	@Override
	public final String getPublicKey() {
		return "";
	}

	/**
	 * Re-queries the store on every call and blocks the calling thread until the service answers.
	 */
	@Override
	public final String getLastProductId() {
		loadDeveloperPayload();
		return purchaseProductId;
	}

	/**
	 * Re-queries the store on every call, like getLastProductId, so the two results come from
	 * separate queries.
	 */
	@Override
	public final String getLastPayload() {
		loadDeveloperPayload();
		return developerPayload;
	}

	/**
	 * Returns 1 when the first page of owned in-app purchases is not empty, else 0; an unbound
	 * service, a non-zero RESPONSE_CODE or a RemoteException also give 0. Runs on the caller's
	 * thread.
	 */
	@Override
	public final int hasPurchases() {
		if (billingService == null) {
			return 0;
		}

		try {
			Bundle purchases = billingService.getPurchases(3, getPackageName(), "inapp", null);
			if (purchases.getInt("RESPONSE_CODE") == 0) {
				ArrayList<String> items = null, data = null, sign = null;
				items = purchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				data = purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				sign = purchases.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				String continuationToken = purchases.getString("INAPP_CONTINUATION_TOKEN");
				return data.size() > 0 ? 1 : 0;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Does nothing until the service is bound. Otherwise, on a background thread, asks for details
	 * of all registered SKUs in batches and passes each returned entry to AddSku; a failing batch
	 * is logged and the next one is still tried. Only after all batches does it run the package
	 * check that purchase relies on.
	 */
	@Override
	public final void loadSkuDetails() {
		if (billingService == null) {
			return;
		}

		Thread thread = new Thread() {
			public void run() {
				// push inserts at the front and removeFirst also takes from the front, so SKUs are
				// requested newest first: with A to G registered, the batches are G F E D C, then
				// B A.
				ArrayDeque<String> deque = new ArrayDeque<String>(skus.size());
				for (int i = 0; i < skus.size(); i++) {
					deque.push(skus.get(i).sku);
				}

				while (!deque.isEmpty()) {
					Bundle querySkus = new Bundle();
					ArrayList<String> products = new ArrayList<String>();
					// Five SKUs per getSkuDetails request.
					int count = 5;
					for (int i = 0; i < count && !deque.isEmpty(); i++) {
						products.add(deque.removeFirst());
					}

					querySkus.putStringArrayList("ITEM_ID_LIST", products);
					try {
						Bundle skuDetails = billingService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
						if (skuDetails != null && skuDetails.getInt("RESPONSE_CODE") == 0) {
							ArrayList<String> results = skuDetails.getStringArrayList("DETAILS_LIST");
							if (results != null) {
								for (String value : results) {
									if (value != null) {
                                        AddSku(value);
								    }
							    }
						    }
					    }
                    } catch (Exception e) {
						e.printStackTrace();
                    }
				}

				// Runs after every batch, so purchase sees the flag as false until the details
				// load has finished.
				GoogleIAPv3 forCheck = GoogleIAPv3.this;
				forCheck.freedomInstalled = CheckFreedom();
			}
		};
		thread.start();
	}

	/**
	 * Empties the registry; after this, isConsumable treats every product as non-consumable and
	 * loadSkuDetails requests no details.
	 */
	@Override
	public final void clearSkus() {
		skus.clear();
	}
}
