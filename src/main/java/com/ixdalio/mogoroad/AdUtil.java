/*
 * Builds and configures banner and interstitial ads from stored or forced cascades. getAdFactory
 * creates one static AdFactory on first use, registering each network's ids per ad type from
 * string resources; setupBanner and buildInterstitialAd reuse it. getAdCascade resolves a page's
 * cascade: forced cascade first, else the AdDao value filtered by the factory, with DFP appended
 * last. The code to network mappings are shared with AdDao, and parseCascades turns a JSON
 * response into the page to cascade map that AdDao.updateAdCascades stores.
 */
package com.ixdalio.mogoroad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.ixdalio.android.ad.AdFactory;
import com.ixdalio.android.ad.combo.ComboBannerAdView;
import com.ixdalio.android.ad.combo.ComboInterstitialAd;
import com.ixdalio.android.ad.common.AdListener;
import com.ixdalio.android.ad.common.AdNetwork;
import com.ixdalio.android.ad.common.AdType;
import com.ixdalio.android.ad.common.AdViewConfiguration;
import com.ixdalio.android.ad.common.BannerAdView;
import com.ixdalio.android.ad.common.InterstitialAd;
import com.ixdalio.android.analytics.Analytics;
import com.ixdalio.android.util.AppUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdUtil {

	private static final String TAG = "IDMOBILE";

	/**
	 * Values for setupBanner's pageId; they only choose the DFP unit id, while the banner cascade
	 * is always read from BANNER_PAGE_ID.
	 */
	public static final int VIEW_HOME = 0;
	public static final int VIEW_MAP = 1;
	public static final int VIEW_ANNOUNCE = 2;

	/**
	 * Page ids under which cascades are stored in AdDao and looked up by getAdCascade.
	 */
	private static final int BANNER_PAGE_ID = 1;
	private static final int INTERSTITIAL_PAGE_ID = 3;
	
	// set to force a fixed cascade
	private static final AdNetwork[] FORCE_BANNER_CASCADE = null;
	private static final AdNetwork[] FORCE_INTERSTITIAL_CASCADE =  null;
	private static final AdNetwork[] FORCE_NATIVE_CASCADE =  null;

	/**
	 * Created on the first getAdFactory call and reused for the life of the process.
	 */
	private static AdFactory factory;

	// ADS MANAGEMENT
	
	public static void setupBanner(Activity a, BannerAdView adView, int pageId) {
		if (AdFactory.LOG) {
			Log.i(TAG, "AdUtil.setupBanner: adView=" + adView);
		}
		AdFactory adFactory = getAdFactory(a);
		
		String dfpUnitId = null;
		// For VIEW_ANNOUNCE or any other value dfpUnitId stays null and is still passed to addId;
		// since the factory is shared, the latest call sets the DFP banner id used afterwards.
		switch (pageId) {
		case VIEW_HOME:
			dfpUnitId = a.getString(R.string.dfp_home_ad_unit_id);
			break;
		case VIEW_MAP:
			dfpUnitId = a.getString(R.string.dfp_map_ad_unit_id);
			break;
		}
		adFactory.addId(AdType.BANNER, AdNetwork.DFP, dfpUnitId);

		String defaultAdSize = a.getString(R.string.adSize);
		List<AdNetwork> cascade = getAdCascade(a, adFactory, BANNER_PAGE_ID);
		String language = AppLocale.getLang();
		if (AdFactory.LOG) {
			Log.i(TAG, "AdUtil.setupBanner: adSize=" + defaultAdSize + " cascade=" + cascade);
		}

		// adView must be a ComboBannerAdView or this cast throws ClassCastException.
		ComboBannerAdView comboBannerAdView = (ComboBannerAdView) adView;

		comboBannerAdView.setAdFactory(adFactory);
		comboBannerAdView.setActivity(a);
		comboBannerAdView.setAdSize(defaultAdSize);
		comboBannerAdView.setCascade(cascade);
		comboBannerAdView.setLanguage(language);
		if (AdFactory.LOG) {
			Log.d(TAG, "AdUtil.setupComboBannerAdView: cascade=" + cascade);
		}

		// getAdCascade appends DFP to any non-empty list and falls back to [DFP], so the view is
		// hidden mainly when the cascade is a lone NONE, such as a stored "0".
		if (cascade == null || cascade.size() == 0 || (cascade.size() == 1 && (cascade.get(0) == AdNetwork.NONE || cascade.get(0) == null))) {
			adView.setVisibility(View.GONE);
		} else {
			adView.setVisibility(View.VISIBLE);
			adView.load();
			Analytics.getInstance(a).onEvent("banner-loading");
		}
	}
	
	public static InterstitialAd getInterstitialAndLoad(Activity activity, AdListener adListener) {
		InterstitialAd interstitialAd = buildInterstitialAd(activity);
		if (AdFactory.LOG) {
			Log.v(TAG, "AdUtil.getInterstitialAndLoad: interstitialAd=" + interstitialAd);
		}
		if (interstitialAd != null) {
			// The listener is set before load so that callbacks from the load reach it.
			interstitialAd.setAdListener(adListener);
			interstitialAd.load();
		}
		return interstitialAd;
	}

	public static InterstitialAd buildInterstitialAd(Activity a) {
		AdFactory adFactory = getAdFactory(a);

		List<AdNetwork> cascade = getAdCascade(a, adFactory, INTERSTITIAL_PAGE_ID);
		String language = AppLocale.getLang();
		if (AdFactory.LOG) {
			Log.i(TAG, "AdUtil.buildInterstitialAd: cascade=" + cascade);
		}
		return new ComboInterstitialAd(a, adFactory, cascade, null, language);
	}
	
	/**
	 * Traced cases: stored "0" returns [NONE] unchanged; stored "2,5" is filtered by the factory,
	 * then DFP is appended, giving [ADMOB, FACEBOOK, DFP] if both are kept; nothing stored returns
	 * [DFP].
	 */
	public static List<AdNetwork> getAdCascade(Activity a, AdFactory adFactory, int pageId) {
		List<AdNetwork> forcedCascade = getForcedCascade(pageId);
		if (forcedCascade != null) {
			return forcedCascade;
		}

		AdDao adDao = new AdDao(a);
		List<AdNetwork> cascade = adDao.getAdCascade(pageId);
		if (AdFactory.LOG) {
			Log.i(TAG, "AdUtil.getAdCascade: cascade=" + cascade);
		}
		AdType type = null;
		// Page ids other than the two constants leave type null, which is still handed to
		// getImplementedCascade.
		switch (pageId) {
		case BANNER_PAGE_ID:
			type = AdType.BANNER;
			break;
		case INTERSTITIAL_PAGE_ID:
			type = AdType.INTERSTITIAL;
			break;
		}
		// A lone NONE is returned before DFP is appended, so callers can tell that ads are
		// switched off for this page.
		if (cascade != null && cascade.size() == 1 && cascade.get(0) == AdNetwork.NONE) {
			if (AdFactory.LOG) {
				Log.w(TAG, "AdUtil.getAdCascade: only AdNetwork.NONE");
			}
			return cascade;
		}

		if (cascade != null && cascade.size() > 0) {
			cascade = adFactory.getImplementedCascade(type, cascade);
		}
		if (AdFactory.LOG) {
			Log.d(TAG, "AdUtil.getAdCascade: implemented cascade=" + cascade);
		}
		// always add DFP as last of cascade
		AdNetwork lastNetwork = AdNetwork.DFP;

		// Also covers the case where the factory filter leaves nothing, which falls back to a list
		// holding only DFP.
		if (cascade != null && cascade.size() != 0) {
			if (!cascade.contains(lastNetwork)) {
				cascade.add(lastNetwork);
			}
		} else {
			if (AdFactory.LOG) {
				Log.i(TAG, "AdUtil.getAdCascade: no cascade, using DFP/AMAZON");
			}
			cascade = new ArrayList<AdNetwork>();
			cascade.add(lastNetwork);
		}
		return cascade;
	}

	/**
	 * ADX (11) maps to DFP, so an ADX entry does not survive a write and read; code 17 maps to
	 * ADMOB like 2, and 18 maps to SMAATO.
	 */
	public static AdNetwork getAdNetworkForAdCode(int code) {
		switch (code) {
			case AdDao.ADS_CODE_NONE:
				return AdNetwork.NONE;
			case AdDao.ADS_CODE_TEADS:
				return AdNetwork.TEADS;
			case AdDao.ADS_CODE_FACEBOOK:
				return AdNetwork.FACEBOOK;
			case AdDao.ADS_CODE_MOGOADS:
				return AdNetwork.MOGOADS;
			case AdDao.ADS_CODE_MOBFOX:
				return AdNetwork.MOBFOX;
			case AdDao.ADS_CODE_INMOBI:
				return AdNetwork.INMOBI;
			case AdDao.ADS_CODE_AMAZON:
				return AdNetwork.AMAZON;
			case AdDao.ADS_CODE_ADMOB:
			case 17:
				return AdNetwork.ADMOB;
			case AdDao.ADS_CODE_DFP:
				return AdNetwork.DFP;
			case AdDao.ADS_CODE_ADX:
				return AdNetwork.DFP;
			case AdDao.ADS_CODE_LEADBOLT:
				return AdNetwork.LEADBOLT;
			case AdDao.ADS_CODE_YEAHMOBI:
				return AdNetwork.YEAHMOBI;
			case AdDao.ADS_CODE_TENCENT:
				return AdNetwork.TENCENT;
			case AdDao.ADS_CODE_OGURY:
				return AdNetwork.OGURY;
			case 18:
				return AdNetwork.SMAATO;
		}
		// Codes with no case, such as 6, 7 or a negative number, fall back to DFP.
		return AdNetwork.DFP;
	}

	/**
	 * SMAATO is written as 18, which getAdNetworkForAdCode maps back to SMAATO; a network with no
	 * case, such as INAPP, is written as the ADMOB code 2, and a null network throws
	 * NullPointerException at the switch.
	 */
	public static int getAdCodeForAdNetwork(AdNetwork network) {
		switch (network) {
			case NONE:
				return AdDao.ADS_CODE_NONE;
			case TEADS:
				return AdDao.ADS_CODE_TEADS;
			case FACEBOOK:
				return AdDao.ADS_CODE_FACEBOOK;
			case MOGOADS:
				return AdDao.ADS_CODE_MOGOADS;
			case MOBFOX:
				return AdDao.ADS_CODE_MOBFOX;
			case INMOBI:
				return AdDao.ADS_CODE_INMOBI;
			case AMAZON:
				return AdDao.ADS_CODE_AMAZON;
			case ADMOB:
				return AdDao.ADS_CODE_ADMOB;
			case DFP:
				return AdDao.ADS_CODE_DFP;
			case ADX:
				return AdDao.ADS_CODE_ADX;
			case LEADBOLT:
				return AdDao.ADS_CODE_LEADBOLT;
			case YEAHMOBI:
				return AdDao.ADS_CODE_YEAHMOBI;
			case TENCENT:
				return AdDao.ADS_CODE_TENCENT;
			case OGURY:
				return AdDao.ADS_CODE_OGURY;
			case SMAATO:
				return 18;
			default:
				return AdDao.ADS_CODE_ADMOB;
		}
	}

	/**
	 * Resources are read only on the first call; later contexts are ignored, and the Runnable
	 * below keeps the first context for starting the pricing page.
	 */
	private static AdFactory getAdFactory(final Context context) {
		if (factory == null) {
			String dfpHomeUnitId = context.getString(R.string.dfp_home_ad_unit_id);
			String dfpMapUnitId = context.getString(R.string.dfp_map_ad_unit_id);
			String dfpInterstitialUnitId = context.getString(R.string.dfp_interstitial_ad_unit_id);
			String dfpTrackingId = context.getString(R.string.ga_tracking_id);

			String admobBannerId = context.getString(R.string.admob_banner_id);
			String admobInterstitialId = context.getString(R.string.admob_banner_id);
			String amazonAppKey = context.getString(R.string.amazon_app_key);
			String mobfoxId = context.getString(R.string.mobfox_publisher_id);
			String inmobiBannerId = context.getString(R.string.inmobi_banner_property_id);
			String inmobiInterstitialId = context.getString(R.string.inmobi_interstitial_property_id);
			String facebookAppId = context.getString(R.string.facebook_app_id);
			String facebookBannerId = context.getString(R.string.facebook_banner_placement_id);
			String facebookInterstitialId = context.getString(R.string.facebook_interstitial_placement_id);
			String smaatoId = context.getString(R.string.smaato_publisher_id);
			String smaatoBanner320x50Id = context.getString(R.string.smaato_banner_adspace_id);

			String smaatoBanner728x90Id = context.getString(R.string.smaato_leaderboard_adspace_id);
			String smaatoTabletIntId = context.getString(R.string.smaato_interstitial_tablet_adspace_id);
			String smaatoInt320x480Id = context.getString(R.string.smaato_interstitial_phone_adspace_id);
			String oguryAppKey = context.getString(R.string.ogury_app_key);
			// A non-numeric product id throws NumberFormatException here, before factory is
			// assigned, so the next call starts over.
			int inappId = Integer.parseInt(context.getString(R.string.mogoads_product_id));

			factory = new AdFactory();

			// INAPP
			factory.addId(AdType.BANNER, AdNetwork.INAPP, String.valueOf(inappId));
			factory.setInappBannerLayoutResourceId(R.layout.inapp_banner);
			factory.setInappBannerLayoutRunnable(new Runnable() {
				@Override
				public void run() {
					Intent intent = AppUtil.getUrlIntent(MogoRoadMain.BASE_URL + "/pricing/index/");
					context.startActivity(intent);
				}
			});

			// FACEBOOK
            factory.addId(AdType.BANNER, AdNetwork.FACEBOOK, facebookBannerId);

			// INMOBI
			factory.addId(AdType.BANNER, AdNetwork.INMOBI, inmobiBannerId);
            factory.addId(AdType.BANNER, AdNetwork.MOBFOX, mobfoxId);
			// MOGOADS
			factory.addId(AdType.BANNER, AdNetwork.MOGOADS, String.valueOf(inappId));

			// SMAATO
			factory.addGlobalId(context, AdNetwork.SMAATO, smaatoId);
			// Smaato gets a global id plus a banner id, then two banner sizes, 320x50 and 728x90,
			// each with its own ad space id.
			factory.addId(AdType.BANNER, AdNetwork.SMAATO, smaatoId);
			List<AdViewConfiguration> smaatoConfigurations = new ArrayList<AdViewConfiguration>();
			smaatoConfigurations.add(new AdViewConfiguration(smaatoBanner320x50Id, 320, 50));
			smaatoConfigurations.add(new AdViewConfiguration(smaatoBanner728x90Id, 728, 90));
			factory.addConfigurations(1, AdNetwork.SMAATO, smaatoConfigurations);

			// AMAZON
			factory.addId(AdType.BANNER, AdNetwork.AMAZON, amazonAppKey);
			// ADMOB
			factory.addId(AdType.BANNER, AdNetwork.ADMOB, admobBannerId);

			// DFP
			factory.addId(AdType.BANNER, AdNetwork.DFP, dfpHomeUnitId);

			// INTERSTITIAL
            factory.addId(AdType.INTERSTITIAL, AdNetwork.FACEBOOK, facebookInterstitialId);
            factory.addId(AdType.INTERSTITIAL, AdNetwork.INMOBI, inmobiInterstitialId);
			factory.addId(AdType.INTERSTITIAL, AdNetwork.MOBFOX, mobfoxId);
			factory.addId(AdType.INTERSTITIAL, AdNetwork.ADMOB, admobInterstitialId);

			factory.addId(AdType.INTERSTITIAL, AdNetwork.OGURY, oguryAppKey);
			factory.addId(AdType.INTERSTITIAL, AdNetwork.SMAATO, smaatoId);
			List<AdViewConfiguration> intSmaatoConfigurations = new ArrayList<AdViewConfiguration>();

			// phone sizes
			intSmaatoConfigurations.add(new AdViewConfiguration(smaatoInt320x480Id, 320, 480));
			// Both phone orientations share one ad space id, and both tablet orientations below
			// share the tablet id.
			intSmaatoConfigurations.add(new AdViewConfiguration(smaatoInt320x480Id, 480, 320));

			// tablet sizes
			intSmaatoConfigurations.add(new AdViewConfiguration(smaatoTabletIntId, 768, 1024));
			intSmaatoConfigurations.add(new AdViewConfiguration(smaatoTabletIntId, 1024, 768));

			factory.addConfigurations(2, AdNetwork.SMAATO, intSmaatoConfigurations);
            factory.addId(AdType.INTERSTITIAL, AdNetwork.AMAZON, amazonAppKey);

			// DFP is registered last for interstitials, matching the DFP entry that getAdCascade
			// appends to every non-empty cascade.
			factory.addId(AdType.INTERSTITIAL, AdNetwork.DFP, dfpInterstitialUnitId);
		}
		return factory;
	}

	/**
	 * Each non-null FORCE array whose page check matches is copied into a new list, and a later
	 * match replaces an earlier one; with all three arrays null, every pageId gets null and
	 * callers use the stored cascade.
	 */
	public static List<AdNetwork> getForcedCascade(int pageId) {
		List<AdNetwork> cascade = null;
		if (FORCE_BANNER_CASCADE != null && pageId == BANNER_PAGE_ID) {
			Log.e(TAG, "AdUtil.getAdCascade: forcing cascade " + FORCE_BANNER_CASCADE + " for banner");
			cascade = new ArrayList<AdNetwork>();
			for (int i = 0; i < FORCE_BANNER_CASCADE.length; i++) {
				cascade.add(FORCE_BANNER_CASCADE[i]);
			}
		}
		if (FORCE_INTERSTITIAL_CASCADE != null && pageId == 2) {
			Log.e(TAG, "AdUtil.getAdCascade: forcing cascade " + FORCE_INTERSTITIAL_CASCADE + " for interstitial");
			cascade = new ArrayList<AdNetwork>();
			for (int i = 0; i < FORCE_INTERSTITIAL_CASCADE.length; i++) {
				cascade.add(FORCE_INTERSTITIAL_CASCADE[i]);
			}
		}
		if (FORCE_NATIVE_CASCADE != null && pageId == 3) {
			Log.e(TAG, "AdUtil.getAdCascade: forcing cascade " + FORCE_NATIVE_CASCADE + " for native");
			cascade = new ArrayList<AdNetwork>();
			for (int i = 0; i < FORCE_NATIVE_CASCADE.length; i++) {
				cascade.add(FORCE_NATIVE_CASCADE[i]);
			}
		}
		return cascade;
	}

	/**
	 * Expects {"cascades":[{"place":1,"cascade":[2,5,10]}]}, which gives {1=[ADMOB, FACEBOOK,
	 * DFP]}; a repeated place keeps the last entry, and duplicate codes are kept here and only
	 * dropped when AdDao reads them back.
	 */
	public static Map<Integer, List<AdNetwork>> parseCascades(String response) {
		Map<Integer, List<AdNetwork>> cascades = null;
		if (response == null) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(response);
			// A missing "cascades" key throws before the map is created, so the method returns
			// null.
			JSONArray array = json.getJSONArray("cascades");
			cascades = new HashMap<Integer, List<AdNetwork>>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				// One entry lacking either key makes the whole response return null, dropping
				// entries already parsed.
				if (!object.has("cascade") || !object.has("place")) {
					return null;
				}
				JSONArray cascadeArray = object.getJSONArray("cascade");
				List<AdNetwork> cascade = new ArrayList<AdNetwork>();
				for (int j = 0; j < cascadeArray.length(); j++) {
					int code = cascadeArray.getInt(j);
					AdNetwork network = getAdNetworkForAdCode(code);
					cascade.add(network);
				}
				int place = object.getInt("place");
				cascades.put(place, cascade);
			}
			return cascades;
		} catch (JSONException e) {
			if (AdFactory.LOG) {
				Log.e(TAG, "AdUtil.parseCascades: JSONException parsing cascades");
			}
			e.printStackTrace();
		}
		// on a parse error the cascades read so far are returned
		return cascades;
	}

}
