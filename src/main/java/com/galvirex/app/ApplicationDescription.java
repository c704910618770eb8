package com.galvirex.app;

import android.app.Application;
import android.net.Uri;

import com.galvirex.json.AGJsonObject;
import com.galvirex.utils.SteroidsAsset;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApplicationDescription {

	private static final String ANDROID_ASSET_ROOT_DIR = "/android_asset";
	private static final String FILE_SCHEMA = "file://";

	// the root directory name under internal storage path
	private static final String AG_STORAGE_ROOT_DIR = "Application";
	// steroids base dir
	public static final String AG_STEROIDS_BASE_DIR = "steroids";
	// the build dir where www and app.json is
	private static final String AG_STEROIDS_BUILD_DIR = "build";
	// the www dir name
	private static final String CORDOVA_DIR = "www";
	// The root dir for scanned applications
	private static final String SCANNED_APPLICATION_FOLDER = "ScannedApplication";

	private boolean mFullscreen;

	private String mInternalStorageRootPath;
	// base path for AG files, so either "/android_asset" or internal storage
	// path
	private String mApplicationRootPath;
	// Full path to the application's steroids/build dir
	private String mApplicationFullPath;

	private Uri mLaunchUri;
	private String mLiveReloadHost;
	private String mLiveReloadUrl;
	private String mFullscreenStartUrl; // this may contain absolute http(s) url

	// application id
	private BigInteger mApplicationId;
	private String mApplicationName;

	/**
	 * Assets to copy from assets to internal storage
	 */
	private ArrayList<SteroidsAsset> mCopyToUserFiles;

	// helper for the internal storage (files) of the application
	private UserFiles mUserFiles;

	// from app.json
	private ArrayList<Map<String, String>> mPreloads;
	private HashMap<String, String> mAppearance;
	private HashMap<String, String> mInitialView;
	private HashMap<String, String> mDrawers;
	private ArrayList<Map<String, String>> mTabs;
	private String mInitialEvalJsString;

	// flag that the descriptor has been filled
	private boolean mValid = false;

	// if the application is packaged or not
	private boolean mIsLoadedFromAssets;
	// build timestamp of the application
	private BigInteger mBuildTimestamp;
	// base path for asset file scheme
	private String mBaseUri;

	/**
	 * Starts as an empty list so the getter never returns null before a config sets it; the setter
	 * can still replace it with null.
	 */
	private List<String> mPackageDownloadUrls = new ArrayList<>();

	private ApplicationConfigParser mApplicationConfigParser;

	public ApplicationDescription(Application application, boolean loadedFromAssets) {
		mIsLoadedFromAssets = loadedFromAssets;
		// Paths and base uri are fixed here, once, from the loadedFromAssets flag; they are not
		// recomputed later.
		decideApplicationPaths(application);
		mUserFiles = new UserFiles(application);
		// The parser receives this instance and fills it through the package-private setters, so
		// it is created last, after paths are known.
		mApplicationConfigParser = new ApplicationConfigParser(this, application);
	}

	public ApplicationDescription(final Application application, final boolean loadedFromAssets, AGJsonObject appJson) {
		this(application, loadedFromAssets);
		// The json is parsed right after the base constructor has set all paths.
		this.loadApplicationJson(appJson);
	}

	public ApplicationDescription(Application application, boolean loadedFromAssets, BigInteger applicationId) {
		this(application, loadedFromAssets);
		// The id is set after the base constructor and may be overwritten later by setId when a
		// config is loaded.
		mApplicationId = applicationId;
	}

	public Uri getLaunchUri() {
		return this.mLaunchUri;
	}

	public void setLaunchUri(Uri uri) {
		this.mLaunchUri = uri;
	}

	/**
	 * @return application full path, or in Android these are in /android_asset/ dir, it is a concatenation of
	 * getApplicationRootPath + /steroids/build
	 */
	public String getApplicationFullPath() {
		return mApplicationFullPath;
	}

	/**
	 * @return the relative used dir for steroids
	 */
	private String getSteroidsBuildDir() {
		return AG_STEROIDS_BUILD_DIR;
	}

	/**
	 * @return Steroids base dir name
	 */
	public String getSteroidsBaseDir() {
		return AG_STEROIDS_BASE_DIR;
	}

	/**
	 * @return Absolute path to root internal storage, same for all applications
	 */
	public String getInternalStoragePath() {
		return mInternalStorageRootPath;
	}

	/**
	 * This is a relative dir path to build dir, only contains path starting from "steroids" dir end ending to -> steroids/build
	 *
	 * @return full path relative to package contents
	 */
	public String getSteroidsApplicationRelativePath() {
		return AG_STEROIDS_BASE_DIR + "/" + AG_STEROIDS_BUILD_DIR;
	}

	/**
	 * @return the www dir name
	 */
	public String getCordovaDir() {
		return CORDOVA_DIR;
	}

	/**
	 * @return Full path to the www dir under the application root path
	 */
	public String getCordovaFullPath() {
		// Uses the root path, not the full path, so www sits beside steroids rather than inside
		// build.
		return getApplicationRootPath() + "/" + getCordovaDir();
	}

	/**
	 * @return application root path, either internal storage which has Application/ dir as root or
	 * /android_asset dir
	 */
	public String getApplicationRootPath() {
		return mApplicationRootPath;
	}

	/**
	 * @return The scanned applications folder
	 */
	public File getScannedApplicationsFolder() {
		// Always under internal storage, even for apps loaded from assets.
		return new File(getInternalStoragePath(), SCANNED_APPLICATION_FOLDER);
	}

	public String getStartUrl() {
		return this.isHttpStartUrl() ? this.mFullscreenStartUrl : getBaseUri() + "/" + this.mFullscreenStartUrl;
	}

	public String getBaseUri() {
		return mBaseUri;
	}

	/**
	 * @return the user files class for helper methods
	 */
	public UserFiles getUserFiles() {
		return mUserFiles;
	}

	/**
	 * @return downloadable packages urls
	 */
	public List<String> getPackageDownloadUrls() {
		return mPackageDownloadUrls;
	}

	public BigInteger getBuildTimestamp() {
		return mBuildTimestamp;
	}

	/**
	 * @return true if there is assets to copy from assets to internal storage
	 */
	public boolean shouldCopyToUserFiles() {
		// Only a null list means nothing to copy; an empty list still returns true.
		return mCopyToUserFiles != null;
	}

	/**
	 * @return the assets to copy from assets to internal storage
	 */
	public ArrayList<SteroidsAsset> getCopyToUserFiles() {
		return mCopyToUserFiles;
	}

	private void setBaseUri(String path) {
		mBaseUri = FILE_SCHEMA + path;
	}

	/**
	 * Sets the base uri to the application full path in internal storage
	 */
	private void useStorageBasePath() {
		setBaseUri(this.getApplicationFullPath());
	}

	/**
	 * Sets the base uri to the build dir under /android_asset
	 */
	private void useAssetBasePath() {
		setBaseUri(ANDROID_ASSET_ROOT_DIR + "/" + getSteroidsApplicationDir());
	}

	/**
	 * @return true if the start url is absolute, means http:// or https://
	 */
	private boolean isHttpStartUrl() {
		return mFullscreenStartUrl.startsWith("http://") || mFullscreenStartUrl.startsWith("https://");
	}

	/**
	 * Sets application paths based on given application. Based on this info, rules for app usage is set
	 */
	private void decideApplicationPaths(Application application) {
		// Get the internal path for files
		mInternalStorageRootPath = application.getFilesDir().getPath() + "/" + AG_STORAGE_ROOT_DIR;

		if (mIsLoadedFromAssets) { // resources packaged into apk, so use path to assets
			mApplicationRootPath = ANDROID_ASSET_ROOT_DIR;
		} else {
			mApplicationRootPath = mInternalStorageRootPath;
		}

		// Depends on mApplicationRootPath being set just above; the result is
		// "/android_asset/steroids/build" for packaged apps, or files dir +
		// "/Application/steroids/build" otherwise.
		mApplicationFullPath = mApplicationRootPath + "/" + getSteroidsApplicationDir();

		// Must run after the paths are set, because the storage base uri is built from
		// mApplicationFullPath.
		decideStartLocation();
	}

	/**
	 * Sets the base uri either to "/android_asset/steroids/build" or to "/internal_data_path/Application/steroids/build"
	 * so that AG framework knows where app data is stored
	 */
	private void decideStartLocation() {
		if (mIsLoadedFromAssets) {
			useAssetBasePath();
		} else {
			useStorageBasePath();
		}
	}

	/**
	 * @return true if the descriptor is valid, e.g. app.json is read. Otherwise app description cannot be trusted!
	 */
	public boolean isValid() {
		return mValid;
	}

	public boolean isLoadedFromAssets() {
		return mIsLoadedFromAssets;
	}

	/**
	 * @return relative path to the build dir, steroids/build
	 */
	private String getSteroidsApplicationDir() {
		return AG_STEROIDS_BASE_DIR + "/" + getSteroidsBuildDir();
	}

	public void loadApplicationJson(AGJsonObject json) {
		mApplicationConfigParser.loadApplicationJson(json);
	}

	public void loadApplicationJsonFromAssets() {
		mApplicationConfigParser.loadApplicationJsonFromSteroidsBaseDir();
	}

	public void loadGalvirexSettingsJson() {
		mApplicationConfigParser.loadGalvirexSettingsJson();
	}

	public HashMap<String, String> getAppearance() {
		return mAppearance;
	}

	public HashMap<String, String> getInitialView() {
		return mInitialView;
	}

	public ArrayList<Map<String, String>> getPreloads() {
		return mPreloads;
	}

	public ArrayList<Map<String, String>> getTabs() {
		return mTabs;
	}

	public boolean getFullscreen() {
		return mFullscreen;
	}

	public HashMap<String, String> getDrawers() {
		return mDrawers;
	}

	public String getInitialEvalJsString() {
		return mInitialEvalJsString;
	}

	public BigInteger getApplicationId() {
		return mApplicationId;
	}

	public String getApplicationName() {
		return mApplicationName;
	}

	void setId(BigInteger applicationId) {
		mApplicationId = applicationId;
	}

	void setApplicationName(String name) {
		mApplicationName = name;
	}

	void setInitialEvalJsString(String scriptString) {
		mInitialEvalJsString = scriptString;
	}

	void setFullscreen(Boolean fullscreen) {
		mFullscreen = fullscreen;
	}

	void setDrawers(HashMap<String, String> drawers) {
		mDrawers = drawers;
	}

	void setPreloads(ArrayList<Map<String, String>> preloads) {
		mPreloads = preloads;
	}

	void setTabs(ArrayList<Map<String, String>> tabs) {
		mTabs = tabs;
	}

	void setAppearance(HashMap<String, String> appearance) {
		mAppearance = appearance;
	}

	void setInitialView(HashMap<String, String> initialView) {
		mInitialView = initialView;
	}

	/**
	 * Should be called after finishing loading of the json information file. After calling this call, the descriptor
	 * is valid
	 */
	void setIsValid(boolean valid) {
		// isValid reports false until this is called with true.
		mValid = valid;
	}

	void setCopyToUserFiles(ArrayList copyToInternalStorageList) {
		mCopyToUserFiles = copyToInternalStorageList;
	}

	void setFullscreenStartUrl(String startUrl) {
		mFullscreenStartUrl = startUrl;
	}

	void setPackageDownloadUrls(List<String> packageDownloadUrls) {
		this.mPackageDownloadUrls = packageDownloadUrls;
	}

	public void setBuildTimestamp(BigInteger buildTimestamp) {
		this.mBuildTimestamp = buildTimestamp;
	}

	public List<String> getPossibleFilePaths(String filepath) {
		// Null, empty and whitespace-only paths are rejected before any path is built.
		if(filepath == null || filepath.trim().length() == 0) {
			throw new RuntimeException("filePath cannot be empty!");
		}

		List<String> paths = new ArrayList<String>();

		// Strip leading slash if exists.
		if(filepath.indexOf("/") == 0 ||  filepath.indexOf("\\") == 0) {
			filepath = filepath.substring(1);
		}

		// Asset-relative candidate first ("steroids/build/x"), then the absolute one; callers try
		// them in this order and take the first that opens.
		paths.add(getSteroidsApplicationRelativePath() + File.separator + filepath);
		paths.add(getApplicationFullPath() + File.separator + filepath);

		return paths;
	}

	public String getLiveReloadHost() {
		return mLiveReloadHost;
	}

	void setLiveReloadHost(String liveReloadHost) {
		this.mLiveReloadHost = liveReloadHost;
	}

	public String getLiveReloadUrl() {
		return mLiveReloadUrl;
	}

	void setLiveReloadUrl(String liveReloadUrl) {
		this.mLiveReloadUrl = liveReloadUrl;
	}
}
