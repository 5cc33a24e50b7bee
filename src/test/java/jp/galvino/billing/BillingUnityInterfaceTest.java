/*
 * Drives BillingUnityInterface through Robolectric against the in-process billing service from
 * Device, checking the exact messages the game receives and their order. Each test starts from a
 * freshly launched activity and uses the interface instance it made. Device.received() runs
 * pending main-thread work and returns only the messages sent since its last call. Listeners are
 * also called directly with unsigned purchases from paid() to reach success paths that the
 * service's unsigned data cannot.
 */
package jp.galvino.billing;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;

import jp.galvino.ag06.AG06_Activity;
import jp.galvino.billing.util.IabResult;
import jp.galvino.billing.util.Inventory;
import jp.galvino.billing.util.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BillingUnityInterfaceTest {
	/**
	 * Code 0, so any listener given this result takes the success path.
	 */
	private static final IabResult OK = new IabResult(0, "paid");
	private AG06_Activity activity;
	private BillingUnityInterface billing;
	private InAppBillingService play;

	@Before
	public void launch() {
		activity = Device.launch();
		billing = BillingUnityInterface.currentInstance;
	}

	/**
	 * Installs a fresh service with nothing owned; setup then answers SUPPORT_OK and, because an
	 * empty inventory passes, END_INVENTORY.
	 */
	private void setUpWithPlay() {
		play = Device.installPlay();
		billing.startSetup(Device.KEY);
		assertEquals(asList("SUPPORT_OK:", "END_INVENTORY:"), Device.received());
	}

	private void answerPurchaseScreen(int resultCode, Intent data) {
		// Uses the request code of the last intent-sender launch, the one the purchase flow used,
		// so IabHelper claims this result.
		shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, resultCode, data);
	}

	private static Purchase paid(String sku) throws Exception {
		// The token t-<sku> matches the tokens the tests store in play.owned, so consuming this
		// purchase succeeds while the ledger holds that token.
		return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"t-" + sku + "\"}");
	}

	@Test
	public void senderNameAndDebugTag() {
		billing.setSenderUnityName("Shop", false, "Quiet");
		billing.getAccount();
		Device.idle();
		// With debug logging off, the Quiet tag gets no lines, while the new game object name
		// takes effect at once.
		assertEquals("UnitySendMessage Shop NativeBillingCallResult GET_ACCOUNT:", ShadowLog.getLogsForTag("UnityPlayer").get(0).msg);
		assertEquals(emptyList(), ShadowLog.getLogsForTag("Quiet"));
		billing.setSenderUnityName("Shop", true, "Loud");
		billing.startSetup(Device.KEY);
		// With debug on, the helper's first debug line from startSetup appears under the tag given
		// here.
		assertTrue(ShadowLog.getLogsForTag("Loud").stream().anyMatch(l -> l.msg.equals("課金サービスに接続")));
	}

	@Test
	public void setupResponseReplacesTokensInOrder() throws Exception {
		// Thirteen tokens replace the default message names in order; the assertions tie NOT, AF,
		// ACC, OK, IF and PS to not-supported, async failure, account, supported, inventory
		// failure and purchase success.
		billing.setupResponse("NOT", "OK", "IF", "IS", "IE", "PF", "PS", "PC", "PO", "CS", "CF", "AF", "ACC");
		billing.startSetup(Device.KEY);
		billing.purchase("gem");
		billing.getAccount();
		assertEquals(asList("NOT:", "AF:", "ACC:"), Device.received());
		// The service signs nothing, so the owned gem fails verification and the inventory after
		// setup reports IF.
		Device.installPlay().owned.put("gem", "t-gem");
		billing.startSetup(Device.KEY);
		assertEquals(asList("OK:", "IF:"), Device.received());
		new PurchaseFinishedListener(billing).onIabPurchaseFinished(OK, paid("noads"));
		assertEquals(asList("PS:noads"), Device.received());
	}

	@Test
	public void setupAnswersSupportNotWithoutPlay() {
		billing.startSetup(Device.KEY);
		assertEquals(asList("SUPPORT_NOT:"), Device.received());
		setUpWithPlay();
	}

	@Test
	public void inventoryFailsOnUnsignedPurchaseAndConsumesConsumablesInOrder() throws Exception {
		Device.installPlay().owned.put("gem", "t-gem");
		billing.startSetup(Device.KEY);
		assertEquals(asList("SUPPORT_OK:", "FAILED_INVENTORY:"), Device.received());
		// The second setup installs a new service whose ledger is empty, so the gem is gone.
		setUpWithPlay();
		play.owned.put("coin", "t-coin");
		play.owned.put("life", "t-life");
		billing.addItemType("coin", true);
		billing.addItemType("life", true);
		Inventory inventory = new Inventory();
		for (String sku : asList("coin", "noads", "life")) inventory.addPurchase(paid(sku));
		// Non-consumables are reported first, then END_INVENTORY; consumables are then consumed
		// one at a time in inventory order.
		new QueryInventoryListener(billing).onQueryInventoryFinished(OK, inventory);
		assertEquals(asList("SUCCESS_INVENTORY:noads", "END_INVENTORY:", "CONSUME_SUCCESS:coin", "CONSUME_SUCCESS:life"), Device.received());
		// The game's thread opened a purchase as a consume ended: the next queued one waits for the next consume.
		play.owned.put("coin", "t-coin");
		play.owned.put("life", "t-life");
		billing.pendingPurchases.add(paid("life"));
		billing.purchase("gem");
		new ConsumeFinishedListener(billing).onConsumeFinished(paid("coin"), OK);
		// The purchase opened above still holds the helper, so the attempt to consume life right
		// after coin fails and life stays queued.
		assertEquals(asList("CONSUME_SUCCESS:coin", "ASYNC_OPERATION_FAILED:"), Device.received());
		answerPurchaseScreen(Activity.RESULT_CANCELED, null);
		// Buying coin consumes coin and then the queued life.
		new PurchaseFinishedListener(billing).onIabPurchaseFinished(OK, paid("coin"));
		assertEquals(asList("RESULT_PURCHASE_USER_CANCELED:gem", "CONSUME_SUCCESS:coin", "CONSUME_SUCCESS:life"), Device.received());
	}

	@Test
	public void purchaseAnswers() throws Exception {
		setUpWithPlay();
		billing.purchase("gem");
		Device.received();
		// This data and signature do not verify against the test key, so the game gets
		// PURCHASE_FAILED for gem.
		answerPurchaseScreen(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"gem\"}").putExtra("INAPP_DATA_SIGNATURE", "c2ln"));
		play.owned.put("noads", "t-noads");
		// The service answers 7 for a SKU already in its ledger, which reaches the game as
		// RESULT_PURCHASE_ALREADY_OWNED.
		billing.purchase("noads");
		assertEquals(asList("PURCHASE_FAILED:gem", "RESULT_PURCHASE_ALREADY_OWNED:noads"), Device.received());
		billing.purchase("gem");
		Device.received();
		answerPurchaseScreen(Activity.RESULT_CANCELED, null);
		assertEquals(asList("RESULT_PURCHASE_USER_CANCELED:gem"), Device.received());
		new PurchaseFinishedListener(billing).onIabPurchaseFinished(OK, paid("noads"));
		assertEquals(asList("PURCHASE_SUCCESS:noads"), Device.received());
	}

	@Test
	public void consumableIsConsumedOnPurchaseAndFirstRegistrationWins() throws Exception {
		setUpWithPlay();
		play.owned.put("coin", "t-coin");
		billing.addItemType("coin", true);
		// The second registration of coin is ignored, so coin stays consumable.
		billing.addItemType("coin", false);
		new PurchaseFinishedListener(billing).onIabPurchaseFinished(OK, paid("coin"));
		assertEquals(asList("CONSUME_SUCCESS:coin"), Device.received());
		// The first consume removed t-coin from the ledger, so the service answers 8 and the game
		// gets CONSUME_FAILED.
		new PurchaseFinishedListener(billing).onIabPurchaseFinished(OK, paid("coin"));
		assertEquals(asList("CONSUME_FAILED:coin"), Device.received());
	}

	@Test
	public void helperClaimsOnlyItsPurchaseResult() {
		setUpWithPlay();
		billing.setSenderUnityName("Shop", true, "Routing");
		billing.purchase("gem");
		Device.received();
		// Request code 1 is not the purchase's, so the helper does not claim this result and
		// nothing reaches the game.
		shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, null);
		assertTrue(ShadowLog.getLogsForTag("Routing").stream().noneMatch(l -> l.msg.contains("handled")));
		assertEquals(emptyList(), Device.received());
		answerPurchaseScreen(Activity.RESULT_CANCELED, null);
		assertEquals(asList("RESULT_PURCHASE_USER_CANCELED:gem"), Device.received());
	}

	@Test
	public void getAccountNamesGoogleAccounts() {
		billing.getAccount();
		// Names are joined with commas; with no accounts, nothing follows the colon.
		Device.addGoogleAccounts("a@example.com", "b@example.com");
		billing.getAccount();
		assertEquals(asList("GET_ACCOUNT:", "GET_ACCOUNT:a@example.com,b@example.com"), Device.received());
	}

	@Test
	public void asyncFailuresKeepSkuAndDisposeUnbinds() {
		// Before setup the purchase is refused, with nothing after the colon.
		billing.purchase("early");
		assertEquals(asList("ASYNC_OPERATION_FAILED:"), Device.received());
		setUpWithPlay();
		billing.purchase("gem");
		// gem still holds the helper, so other is refused.
		billing.purchase("other");
		assertEquals(asList("ASYNC_OPERATION_FAILED:"), Device.received());
		answerPurchaseScreen(Activity.RESULT_CANCELED, null);
		billing.dispose();
		// After dispose the helper is no longer set up, so this purchase is refused too.
		billing.purchase("late");
		assertEquals(asList("RESULT_PURCHASE_USER_CANCELED:gem", "ASYNC_OPERATION_FAILED:"), Device.received());
		// setUpWithPlay made the only bound connection in this test, and dispose unbinds it.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}
}
