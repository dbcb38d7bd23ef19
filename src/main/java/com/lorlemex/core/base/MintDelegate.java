/*
 * Supplies the app-specific answers to CoreDelegate's questions: which features are on, how
 * amounts are rounded, which fragment classes make up the phone, tablet and settings screens,
 * which navigation drawer entries appear, and how analytics and the database are set up. Most
 * feature answers come from stored preferences, dynamic properties or the device type. The
 * fragment lists depend on those answers, so the list methods call supports() while building. The
 * list builders either clear and refill the caller's list or create a new one when given null.
 */
package com.lorlemex.core.base;

import android.app.Application;
import android.os.Build;
import android.text.TextUtils;

import com.lorlemex.core.R;
import com.lorlemex.core.account.MinBalancesFragment;
import com.lorlemex.core.billreminder.MinBillReminderFragment;
import com.lorlemex.core.budget.MinBudgetFragment;
import com.lorlemex.core.cashflow.MinHnbNetIncomeTabletFragment;
import com.lorlemex.core.cashflow.MinNetIncomeFragment;
import com.lorlemex.core.cashflow.MinNetProfitFragment;
import com.lorlemex.core.creditmonitor.MinCreditScoreFragment;
import com.lorlemex.core.feed.MinAdviceFragment;
import com.lorlemex.core.feed.MinAlertsFragment;
import com.lorlemex.core.feed.MinOldAdviceFragment;
import com.lorlemex.core.feed.MinOldAlertsFragment;
import com.lorlemex.core.feed.MinWelcomeMatFragment;
import com.lorlemex.core.overview.MinCheckAppFragment;
import com.lorlemex.core.overview.MinFeedbackCardFragment;
import com.lorlemex.core.settings.BaseSettingsFragment;
import com.lorlemex.core.settings.FiSummarySettingsFragment;
import com.lorlemex.core.settings.InfoFragment;
import com.lorlemex.core.settings.LogoutFragment;
import com.lorlemex.core.settings.OptionsFragment;
import com.lorlemex.core.settings.SecurityFragment;
import com.lorlemex.core.settings.VenmoFragment;
import com.lorlemex.core.trends.MinNetIncomeOverTimeFragment;
import com.lorlemex.core.trends.MinSpendingOverTimeFragment;
import com.lorlemex.core.trends.MinSpendingPieFragment;
import com.lorlemex.core.txn.MinIconFragment;
import com.lorlemex.core.txn.MinTxnsFragment;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.core.venmo.MinVenmoFragment;
import com.lorlemex.data.db.MintDB;
import com.lorlemex.data.db.MintStandardDB;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.DataUtils;
import com.lorlemex.data.util.Features;
import com.lorlemex.data.util.MintSharedPreferences;
import com.omniture.AppMeasurement;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MintDelegate extends CoreDelegate {

	private static final String DYN_PROP_BUSINESS_TOGGLE = "testing.buckets.mobile.mint.showmybusinesstoggle";

	/**
	 * The same array instance is returned on every call to getTabletBalanceFragmentAccounts().
	 */
	private static final int[] tabletBalanceFragmentAccounts = {0, 1, 2, 3, 4};

	public MintDelegate(Application app) {
		super(app);
	}

	@Override
	public boolean supports(int feature) {
		boolean supported = true;
		// Listed features get the app's own answer; any other feature is answered by CoreDelegate.
		switch(feature) {
			case Features.AB_TESTS:
			case Features.ADD_DELETE_BUDGETS:
			case Features.EDIT_PENDING_TXNS:
			case Features.IAM_MIGRATION:
			case Features.MOBILE_APP_TRACKER:
			case Features.ADVICE:
			case Features.QUICK_CAT:
			case Features.EDIT_SPLIT:
				supported = true;
				break;
			case Features.OAUTH:
				supported = isOauth();
				break;
			case Features.ATTACHMENTS:
				supported = false;
				break;
			case Features.BUSINESS_BUDGETS:
				supported = false;
				break;
			case Features.BUSINESS_CATEGORIES:
			case Features.SPLIT_TXN_BY_PERCENT:
				supported = isBusinessUser();
				break;
			case Features.BUSINESS_TOGGLE:
				// Any property value other than "true" in any letter case, including null, parses
				// to false.
				supported = Boolean.parseBoolean(MintUtils.getDynamicPropertyValue(DYN_PROP_BUSINESS_TOGGLE));
				break;
			case Features.VENMO:
				supported = isVenmoSupported();
				break;
			case Features.BILL_REMINDERS:
				supported = isBillReminderSupported();
				break;
			case Features.ALLOW_FEEDS:
				// Feeds are allowed only on phones for users without the business entitlement.
				supported = MintUtils.isTablet() || isBusinessUser() ? false : true;
				break;
			case Features.SHOW_FEEDS:
				supported = isFeedsSupported();
				break;
			case Features.CREDIT_MONITOR:
				supported = isCreditMonitorSupported();
				break;
			default:
				supported = super.supports(feature);
				break;
		}
		return supported;
	}

	@Override
	public int round(float f, int code) {
		// The code argument is ignored; values are rounded half up to the nearest int.
		return (int) Math.round((double) f);
	}

	@Override
	public long round(double d, int code) {
		double r;
		// Codes 2, 3, 5 and 6 round down, codes 1, 4 and 7 round up, and any other code rounds
		// half up. Example with 2.5: code 2 gives 2, code 1 gives 3, code 0 gives 3. The floor and
		// ceil results pass through an int cast, so they stay within int range before widening to
		// long.
		switch (code) {
		case 2:
			r = (int) Math.floor(d);
			break;
		case 3:
			r = (int) Math.floor(d);
			break;
		case 5:
			r = (int) Math.floor(d);
			break;
		case 6:
			r = (int) Math.floor(d);
			break;
		case 1:
			r = (int) Math.ceil(d);
			break;
		case 4:
			r = (int) Math.ceil(d);
			break;
		case 7:
			r = (int) Math.ceil(d);
			break;
		default:
			r = Math.round(d);
		}
		return (long) r;
	}

	@Override
	public List<Class<? extends MintBaseFragment>> getPhoneOverviewFragments(List<Class<? extends MintBaseFragment>> fragments) {
		// With feeds on, the feed layout replaces this one completely; otherwise entries are added
		// in the order below, some only when the entitlement or a feature allows them.
		if (App.getDelegate().supports(Features.SHOW_FEEDS)) {
			fragments = getPhoneFeedOverviewFragments(fragments);
		} else {
			// A given list is cleared and refilled, so the caller's own list instance is changed
			// and returned.
			if (fragments == null) {
				fragments = new ArrayList<Class<? extends MintBaseFragment>>();
			} else {
				fragments.clear();
			}
			fragments.add(MinBalancesFragment.PhoneAccounts.class);
			fragments.add(MinWelcomeMatFragment.class);
			fragments.add(MinBudgetFragment.class);
			if (isBusinessUser()) {
				fragments.add(MinNetProfitFragment.class);
			}
			fragments.add(MinNetIncomeFragment.class);
			fragments.add(MinCreditScoreFragment.class);
			fragments.add(MinOldAlertsFragment.class);
			if (supports(Features.ADVICE))
				fragments.add(MinOldAdviceFragment.class);
			if (supports(Features.BILL_REMINDERS))
				fragments.add(MinBillReminderFragment.class);
			if (supports(Features.VENMO))
				fragments.add(MinVenmoFragment.class);
			fragments.add(MinCheckAppFragment.class);
			fragments.add(MinSpendingPieFragment.class);
			fragments.add(MinSpendingOverTimeFragment.class);
			fragments.add(MinNetIncomeOverTimeFragment.class);
			fragments.add(MinBalancesFragment.PhoneInvestments.class);
		}
		return fragments;
	}

	public List<Class<? extends MintBaseFragment>> getPhoneFeedOverviewFragments(
			List<Class<? extends MintBaseFragment>> fragments) {

		if (fragments == null) {
			fragments = new ArrayList<Class<? extends MintBaseFragment>>();
		} else {
			fragments.clear();
		}
		fragments.add(MinBalancesFragment.PhoneAccounts.class);
		fragments.add(MinAlertsFragment.class);
		fragments.add(MinBudgetFragment.class);
		if (supports(Features.ADVICE))
			fragments.add(MinAdviceFragment.class);
		fragments.add(MinNetIncomeFragment.class);
		fragments.add(MinTxnsFragment.Recent.class);
		fragments.add(MinSpendingPieFragment.class);
		fragments.add(MinTxnsFragment.Uncategorized.class);
		// The feedback card stays in the list while its shown count is 0 through 5.
		if (MintSharedPreferences.getFeedbackCardShownCount() <= 5)
			fragments.add(MinFeedbackCardFragment.class);
		fragments.add(MinCheckAppFragment.class);

		return fragments;
	}

	@Override
	public List<Class<? extends MintBaseFragment>> getTabletOverviewFragments(List<Class<? extends MintBaseFragment>> fragments) {
		if (fragments == null) {
			fragments = new ArrayList<Class<? extends MintBaseFragment>>();
		} else {
			fragments.clear();
		}
		// Asks the app's current delegate, which for business categories depends on the business
		// entitlement.
		if (App.getDelegate().supports(Features.BUSINESS_CATEGORIES)) {
			fragments.add(MinHnbNetIncomeTabletFragment.class);
		}
		fragments.add(MinBudgetFragment.class);
		fragments.add(MinBalancesFragment.Tablet.class);
		fragments.add(MinIconFragment.class);
		return fragments;
	}

	@Override
	public List<Class<? extends BaseSettingsFragment>> getSettingsFragments(List<Class<? extends BaseSettingsFragment>> fragments) {
		if (fragments == null) {
			fragments = new ArrayList<Class<? extends BaseSettingsFragment>>();
		} else {
			fragments.clear();
		}
		fragments.add(OptionsFragment.class);
		fragments.add(FiSummarySettingsFragment.class);
		fragments.add(SecurityFragment.class);
		// Only the settings fragments the device and features allow are added, in the order below.
		if (supports(Features.VENMO) && !DataUtils.isTablet()) {
			fragments.add(VenmoFragment.class);
		}
		fragments.add(LogoutFragment.class);
		fragments.add(InfoFragment.class);

		return fragments;
	}

	@Override
	public List<Integer> getNavigationDrawerItems() {
		List<Integer> navItemsList = new ArrayList<Integer>();
		navItemsList.add(R.string.mint_nav_overview);
		navItemsList.add(R.string.mint_nav_accounts);
		navItemsList.add(R.string.mint_nav_budgets);
		// Tablets get five entries: overview, accounts, budgets, investments and settings; phones
		// add up to five more in between, depending on the credit monitor and advice features.
		if (!MintUtils.isTablet()) {
			navItemsList.add(R.string.mint_nav_cashflow);
			if (supports(Features.CREDIT_MONITOR))
				navItemsList.add(R.string.mint_nav_credit);
			navItemsList.add(R.string.mint_nav_alerts);
			if (supports(Features.ADVICE))
				navItemsList.add(R.string.mint_nav_advice);
			navItemsList.add(R.string.mint_nav_trends);
		}
		navItemsList.add(R.string.mint_nav_investments);
		navItemsList.add(R.string.mint_nav_settings);
		return navItemsList;
	}

	public boolean isOauth() {
		// OAuth counts as on whenever a non-empty token is stored.
		return !TextUtils.isEmpty(MintSharedPreferences.getOauthToken());
	}

	@Override
	public int[] getTabletBalanceFragmentAccounts() {
		return tabletBalanceFragmentAccounts;
	}

	private boolean isBusinessUser() {
		return MintSharedPreferences.getEntitlement();
	}

	@Override
	public String getFullVersion() {
		return getProperty("mintVersion");
	}

	@Override
	public String getOmnitureAppName() {
		// Example: a phone whose base URL contains "//mobile." gives the fixed prefix, the product
		// name, "android", then "prod"; a tablet adds "tablet" before the suffix, and any other
		// URL ends in "dev".
		StringBuilder buf = new StringBuilder("intuit");
    	buf.append(getOmnitureProductName()).append("android");
    	if (DataUtils.isTablet())
    		buf.append("tablet");
		if (App.getDelegate().getBaseUrl().contains("//mobile.")) {
			buf.append("prod");
		} else {
			buf.append("dev");
		}
		return buf.toString();
	}

	@Override
	public String getOmnitureProductName() {
		return "mint";
	}

	@Override
	public AppMeasurement adjustAppMeasurement(AppMeasurement measure) {
		measure.visitorNamespace = "VISITOR_NAMESPACE";
		measure.dc = "122";
		measure.trackingServer = "metrics.tracking.example";
		measure.trackingServerSecure = "smetrics.tracking.example";
		// Both slots get the product prefix, the device kind and the visible version, joined by
		// underscores.
		measure.eVar13 = measure.prop13 = "mint_" + (DataUtils.isTablet() ? "android_tablet" : "android")
 			+ "_" + getVisibleVersion();
		return measure;
	}

	@Override
	public MintDB getDatabase() {
		// A new database object is created on each call.
		return new MintStandardDB(App.getInstance(), "encrypted.mint.db", true);
	}


	@Override
	public String getAttachEnableDynPropStr(){
		return "testing.buckets.mobile.mint.enableattachments.android";
	}

	@Override
	public String getAttachmentsFolderName(){
		return "Mint";
	}

	private boolean isCreditMonitorSupported() {
		return MintUtils.isCreditScoreEnabled();
	}
	private boolean isVenmoSupported() {
		return !DataUtils.isTablet();
	}

	private boolean isBillReminderSupported() {
		// Supported on phones while the OAuth A/B test leaves OAuth off for this device.
		return DataUtils.isTablet() || MintSharedPreferences.isOauthEnabled() ? false : true;
	}

	private boolean isFeedsSupported() {
		// Feeds are shown only when this device and user allow them and the stored preference
		// turns them on.
		return supports(Features.ALLOW_FEEDS) && MintSharedPreferences.isFeedsEnabled();
	}

	@Override
	public String getUriScheme() {
		return "mint";
	}

	@Override
	public boolean showWidgetOption() {
		// The widget option is hidden when the manufacturer string contains the given token in any
		// letter case.
		return !Build.MANUFACTURER.toUpperCase(Locale.getDefault()).contains("AMAZON");
	}
}
