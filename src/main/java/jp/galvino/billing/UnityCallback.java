package jp.galvino.billing;

import com.unity3d.player.UnityPlayer;

final class UnityCallback implements Runnable {
	//UnityCallback構造体
	
	final private String messageType;
	private BillingUnityInterface m;
	private final String[] messageArgs;
	
	UnityCallback(BillingUnityInterface m,String[] messageArgs, String messageType) {
		this.m = m;
		this.messageArgs = messageArgs;
		this.messageType = messageType;
	}
	
	@Override
	public final void run() {
		//Unity側にメッセージ送信
		StringBuffer sb = new StringBuffer();
		// Format is type, colon, comma-joined args, e.g. "CONSUME_SUCCESS" with "a","b" gives
		// "CONSUME_SUCCESS:a,b", and no args give "CONSUME_SUCCESS:".
		for(String s : messageArgs) {
			if(sb.length() > 0) sb.append(",");
			sb.append(s);
		}
		UnityPlayer.UnitySendMessage(m.unityObject, "NativeBillingCallResult", messageType+":"+sb.toString());
		m.logDebug("Unityへ送信 ("+m.unityObject+") : " + messageType+":"+sb.toString());
		
	}
}
