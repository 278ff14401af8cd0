/*
 * Restricts use of the library to listed host apps. Constructing a LibConfig compares the
 * Context's package name with two enum registries and sets passed if any entry matches. create
 * replaces the shared instance, and getIntance returns it, or null before the first create, so
 * callers can check isPassed or isReject.
 */
package com.altavo.utils.Library;

import android.content.Context;

public class LibConfig {

	public static String ERROR_MESSAGE = " [reject] unknown package !!! OR null LibConfig.create !!! ";

	private static LibConfig instance = null;

	private Context context = null;
	private boolean passed = false;

	public LibConfig(Context context) {
		this.context = context;

		for (AppPackageRegistry name : AppPackageRegistry.values()) {
			if(matchesPackageName(name.name())) {
				this.passed = true;
				break;
			}
		}

		for (MipPackageRegistry name : MipPackageRegistry.values()) {
			if(containsPackageName(name.name())) {
				this.passed = true;
				break;
			}
		}
	}

	private boolean matchesPackageName(String appName) {
		String packageName = context.getPackageName();
		// Turns an enum name into a package name, which must then match exactly: each "_" becomes
		// ".", then each resulting ".." becomes "_". For example,
		// kr_go_sayinfo_chungnam__community becomes kr.go.sayinfo.chungnam..community and then
		// kr.go.sayinfo.chungnam_community.
		String key = appName.toString().replace("_", ".").replace("..", "_");

		if (packageName.equals(key)) return true;
		else return false;
	}

	private boolean containsPackageName(String appName) {
		String packageName = context.getPackageName();
		// Only underscores are replaced, and the result is a substring test, so app_mip_ becomes
		// "app.mip." and passes any package name containing it, such as "kr.app.mip.demo".
		String key = appName.toString().replace("_", ".");

		if (packageName.contains(key)) return true;
		else return false;
	}

	/**
	 * 특정 패키지에만 호출 가능하기 위한 생성자
	 * @param context
	 */
	public static void create(Context context) {
		// clear
		if(instance != null) instance.clear();

		// create
		instance = new LibConfig(context);
	}

	/**
	 * 패키지 확인을 위해 던지는 인스턴스 (없으면 null)
	 * @return
	 */
	public static LibConfig getIntance() {
		return instance;
	}

	/**
	 * instance object clear
	 */
	public void clear() { this.passed = false; }

	public boolean isPassed() {
		return passed;
	}

	public boolean isReject() {
		return !passed;
	}

	/**
	 * Entries here are tested as substrings by containsPackageName.
	 */
	private enum MipPackageRegistry {
		app_mip_,
	}

	/**
	 * Entries here must equal the whole package name after the mapping in matchesPackageName; a
	 * double underscore stands for a literal underscore.
	 */
	private enum AppPackageRegistry {
		com_altavo_testbed_mms,
		co_kr_hanstory_smssender,
		com_cowithone_app_pipe,
		com_cowithone_app_heavy_equipment,
		kr_sejongr_app_damoacamp,
		com_altavo_app_adigo,
		com_service_sealove_app_clubsea,
		kr_co_takout_boombim,
		co_kr_mca_share,
		kr_co_takout_adgp,
		kr_auth_ennote_app,
		com_service_sealove_app_jonathanho,
		com_pets_petsclient,
		com_pets_petsdriver,
		kr_co_goodtire_mall,
		com_onnuri_app,
		com_altavo_androidstudio_tester,
		app_kr_mokwon_forestlodgeinfo,
		com_service_sealove_app_woorifisingclub,
		com_ts114_mobile,
		com_service_sealove_app_gangnamfishing,
		com_altavo_android_fishlove,
		co_kr_farmschool,
		co_kr_sharedaed,
		com_service_sealove_app_kangpofishv2,
		com_altavo_android_sealove,
		kr_iristech_radsafety,
		co_kr_cons_dh_app,
		com_tirebank_apps,
		com_guide114,
		com_mz114,
		com_service_sealove_app_jinyoungfishing,
		com_service_sealove_app_newjidoho,
		com_service_sealove_app_newjunghwan,
		com_App__IndependenceHall,
		com_tirebank_apps_reservation,
		com_service_sealove_app_skyfishing,
		kr_go_sayinfo_chungnam__community,
		co_kr_couponbada_app,
		kr_co_foreverps_app,
		co_kr_peoplian_wheelme,
		kr_or_cile_app,
		kr_newsmt_app,
		kr_smartoffice_app
		,app_kr_mokwon_forestlodgeinfobigdata
		,app_kr_mokwon_forestlodgeinfocontent
		,com_altavo_sejongwelfare
		,co_kr_roemsystem_fitsig
		,kr_brcn__hanaro_app
		,co_kr_alltire__members_app
		,kr_co_enjoyall_app
		,co_kr_huantech_app
		,kr_co_tour_app
		,kr_go_guidance__system_wato
		,kr_go_guidance__system_wato__monitoring
		,
	}
}
