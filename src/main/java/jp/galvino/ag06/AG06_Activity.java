/*
 * Keeps a single billing bridge for this Unity activity. The bridge is created in onCreate, and
 * activity results go to it first. Results fall through to the normal handling when there is no
 * bridge or when the bridge's helper does not claim them.
 */
package jp.galvino.ag06;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

import jp.galvino.billing.BillingUnityInterface;

public class AG06_Activity extends UnityPlayerActivity {

	private BillingUnityInterface billing;
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Pass on the activity result to the helper for handling
		if(billing != null) {
			billing.logDebug("onActivityResult("+requestCode+","+resultCode+","+data);
			if (billing.handleActivityResult(requestCode, resultCode, data)) {
				billing.logDebug("onActivityResult handled by IABUtil.");
		    } else {
		        super.onActivityResult(requestCode, resultCode, data);
		    }
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}	
    }
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		BillingUnityInterface.init( this, this );
		// Holds the instance just made; a later init call replaces currentInstance but not this
		// field.
		billing = BillingUnityInterface.currentInstance;
	}

}
