/*
 * Runnable that joins the arguments into "type:arg1,arg2". It delivers the text to the
 * NativeBillingCallResult method of the Unity object named when it runs.
 */
package jp.galvino.billing;

import com.unity3d.player.UnityPlayer;

final class UnityCallback implements Runnable {
	//UnityCallback構造体
	
	final private String messageType;
	private BillingUnityInterface billing;
	private final String[] messageArgs;
	
	UnityCallback(BillingUnityInterface billing,String[] messageArgs, String messageType) {
		this.billing = billing;
		this.messageArgs = messageArgs;
		this.messageType = messageType;
	}
	
	@Override
	public final void run() {
		//Unity側にメッセージ送信
		StringBuffer sb = new StringBuffer();
		// Example: type X with args {"a", "b"} gives "X:a,b" and no args gives "X:"; an empty
		// first arg adds no leading comma.
		for(String s : messageArgs) {
			if(sb.length() > 0) sb.append(",");
			sb.append(s);
		}
		UnityPlayer.UnitySendMessage(billing.unityObject, "NativeBillingCallResult", messageType+":"+sb.toString());
		billing.logDebug("Unityへ送信 ("+billing.unityObject+") : " + messageType+":"+sb.toString());
		
	}
}
