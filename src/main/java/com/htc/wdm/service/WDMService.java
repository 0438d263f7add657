/*
 * Runs a one-shot background refresh of the widget list: onStartCommand starts at most one
 * DownloadWidgetList thread, and that thread does all the network, parsing and database work. The
 * thread fetches a mapping table, uses it to choose a widget list URL, fetches and parses that
 * list, and compares its version with the stored one. A new version downloads every icon first and
 * only then replaces both provider tables; a new language only adds info rows. Every path ends in
 * _onExit, which records the status, optionally broadcasts it and calls stopSelf.
 */
package com.htc.wdm.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.htc.wdm.HttpURLConnectionHelper;
import com.htc.wdm.R;
import com.htc.wdm.WDMConsts;
import com.htc.wdm.WDMUtility;
import com.htc.wdm.provider.WDMProvider;
import com.htc.wdm.provider.WidgetDAO;
import com.htc.wdm.provider.WidgetInfoDAO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.kxml2.io.KXmlParser;
import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;

/**
 * This service follows some basic flows to collect widget list info <br>
 * 1. get mapping table xml from server <br>
 * 2. parse mapping table and get widget list xml, mainly based on cid, sku and lang <br>
 * 3. save the widget list info to content provider <br>
 * 4. parse widget list xml and save actual data to content provider <br>
 * 5. after saving data, service will send a broadcast with the result and show a
 * status bar notification if requested
 */
public class WDMService extends Service {
	
	private static final String LOG_TAG = "WDM";
	private static final String PREFIX = "[WDMService] ";
	private static final boolean LOG_FLAG = true;
	
	/**
	 * Boolean extras read from the start intent; both default to false, so a plain start neither
	 * broadcasts nor posts a notification.
	 */
	public static final String INTENT_EXTRA_SEND_INTENT_NOTIFICATION = "com.htc.wdm.service.WDMService.intentNotify";
	public static final String INTENT_EXTRA_SHOW_STATUS_BAR_NOTIFICATION = "com.htc.wdm.service.WDMService.statusBarNotify";
	
	/**
	 * Action and extra of the result broadcast; the extra carries one of the RESULT_STATUS_* codes
	 * below, and the same code is written to the database on every exit.
	 */
	public static final String RESULT_INTENT_ACTION_NAME = "com.htc.wdm.service.widgetlist.notify";
	public static final String RESULT_INTENT_EXTRA_STATUS = "com.htc.wdm.service.WDMService.result";
	public static final int RESULT_STATUS_HAS_NEW_VERSION = 1;
	public static final int RESULT_STATUS_ALREADY_HAS_LATEST_VERSION = 2;
	public static final int RESULT_STATUS_ADD_NEW_LANG = 3;
	public static final int RESULT_STATUS_FAILED = -1;
	
	@Override
	public IBinder onBind(Intent intent) {return null;}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The flags are captured per request, but a request that arrives while a thread is running
		// is dropped together with its flags.
		boolean intentNotify = intent.getBooleanExtra(INTENT_EXTRA_SEND_INTENT_NOTIFICATION, false);
		boolean statusBarNotify = intent.getBooleanExtra(INTENT_EXTRA_SHOW_STATUS_BAR_NOTIFICATION, false);
		
		// Only one download runs at a time; the check uses isAlive, so a finished thread left in
		// the static field does not block a new start.
		if( downloadWidgetList != null && downloadWidgetList.isAlive() )
		{
			if(LOG_FLAG) Log.d(LOG_TAG, PREFIX + "another widget list download thread is running, skip the request");
		}
		else
		{
			if(LOG_FLAG) Log.i(LOG_TAG, PREFIX + "start widget list download thread, intent notify: "+intentNotify+", status bar notify: "+statusBarNotify);
			downloadWidgetList = new DownloadWidgetList(this, intentNotify, statusBarNotify);
			downloadWidgetList.start();
		}
		
		// Not sticky: if the process is killed mid-download the service is not restarted, and the
		// next refresh needs a new start request.
		return Service.START_NOT_STICKY;
	}

	/**
	 * Static, so the single-run guard holds across service instances within the process, not only
	 * within this object.
	 */
	private static DownloadWidgetList downloadWidgetList = null;
	
	/**
	 * Worker thread that performs the whole refresh off the main thread; the fields below are
	 * filled at the start of run and then read by the URL and download helpers, so those helpers
	 * must not be called before run has set them.
	 */
	private class DownloadWidgetList extends Thread
	{
		private Context context = null;
		private boolean intentNotify = false;
		private boolean statusBarNotify = false;
		
		private String host = "";
		
		private String deviceFlag = "";
		private String IMEI = "";
		private boolean releaseMode = false;
		private boolean hasHtcCertificate = false;
		private String releaseModeTestingServer = "";
		
		private String cid = "";
		private String sku = "";
		private String locale = "";
		
		public DownloadWidgetList(Context context, boolean intentNotify, boolean statusBarNotify)
		{
			this.context = context;
			this.intentNotify = intentNotify;
			this.statusBarNotify = statusBarNotify;
		}
		
		@Override
		public void run()
		{
			// All settings are read on the worker thread, since provider queries and telephony
			// calls should not block the main thread.
			host = WDMUtility.getSetting(context, WDMProvider.SETTING_KEY.server.name(), "");
			
			// Concatenating with an empty string turns the flag into text, so a null return
			// becomes "null" rather than failing the empty check below.
			deviceFlag = ""+WDMUtility.getDeviceFlag();
			IMEI = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			
			releaseMode = WDMUtility.isReleaseMode(context);
			hasHtcCertificate = WDMUtility.hasHtcCertificate(context);
			releaseModeTestingServer = WDMUtility.getSetting(context, WDMProvider.SETTING_KEY.releaseModeTestingServer.name(), "");
			
			cid = SystemProperties.get("ro.cid");
			sku = ""+WDMUtility.getProjectFlag();
			locale = WDMUtility.getSystemLang(context);
			
			// Only an empty host or device flag, a null cid, or a missing SDK property (checked
			// later) abort the run; a missing IMEI merely degrades to an empty string.
			if( host == null || host.length() < 1 )
			{
				if(LOG_FLAG) Log.e(LOG_TAG, PREFIX + "customization value 'server' is empty");
				_onExit(RESULT_STATUS_FAILED);
				return;
			}
			
			if( deviceFlag == null || deviceFlag.length() < 1 )
			{
				if(LOG_FLAG) Log.e(LOG_TAG, PREFIX + "deviceFlag is empty");
				_onExit(RESULT_STATUS_FAILED);
				return;
			}
			
			if( IMEI == null || IMEI.length() < 1 )
			{
				IMEI = "";
				if(LOG_FLAG) Log.w(LOG_TAG, PREFIX + "no IMEI, this may cause getting data from testing server failed");
			}
			
			if( releaseMode && hasHtcCertificate && (releaseModeTestingServer == null || releaseModeTestingServer.length() < 1) )
			{
				releaseModeTestingServer = "";
				if(LOG_FLAG) Log.w(LOG_TAG, PREFIX + "customization value 'releaseModeTestingServer' is empty, this may cause getting data from testing server failed");
			}
			
			// Only null is rejected here; an empty cid still goes on and simply yields mapping
			// keys such as "_3".
			if( cid == null )
			{
				if(LOG_FLAG) Log.e(LOG_TAG, PREFIX + "cid is null");
				_onExit(RESULT_STATUS_FAILED);
				return;
			}
			
			if(LOG_FLAG) Log.d(LOG_TAG, PREFIX + "settings"
					+", host: "+host
					+", deviceFlag: "+deviceFlag
					+", IMEI: "+IMEI
					+", releaseMode: "+releaseMode
					+", hasCert: "+hasHtcCertificate
					+", releaseModeTestingServer: "+releaseModeTestingServer
					+", cid: "+cid
					+", sku: "+sku
					+", locale: "+locale
					);
				
			/********************************************************/
			// get mapping table xml
			/********************************************************/
			String mappingTableUrl = generateMappingTableUrl();
			// Each step below stops at the first failure and reports RESULT_STATUS_FAILED, so
			// stored data is left untouched unless the list is fully fetched and parsed.
			if( mappingTableUrl == null )
			{
				if(LOG_FLAG) Log.w(LOG_TAG, PREFIX + "can't generate the mapping table url");
				_onExit(RESULT_STATUS_FAILED);
				return;
			}
			
			// Both fetches use the same connection and read timeouts, and an empty body is treated
			// the same as a failed request.
			String mappingTableXml = HttpURLConnectionHelper.getText(mappingTableUrl, "UTF-8", WDMConsts.WIDGET_LIST_CONNECTION_TIMEOUT, WDMConsts.WIDGET_LIST_READ_TIMEOUT);
			
			if( mappingTableXml == null || mappingTableXml.length() < 1 )
			{
				if(LOG_FLAG) Log.w(LOG_TAG, PREFIX + "can't get mapping table xml");
				_onExit(RESULT_STATUS_FAILED);
				return;
			}
			
			/********************************************************/
			// get widget list xml
			/********************************************************/
			String widgetListUrl = generateWidgetListUrl(mappingTableXml);
			if( widgetListUrl == null )
			{
				if(LOG_FLAG) Log.w(LOG_TAG, PREFIX + "can't generate the widget list url");
				_onExit(RESULT_STATUS_FAILED);
				return;
			}
			
			String widgetListXml = HttpURLConnectionHelper.getText(widgetListUrl, "UTF-8", WDMConsts.WIDGET_LIST_CONNECTION_TIMEOUT, WDMConsts.WIDGET_LIST_READ_TIMEOUT);
			if( widgetListXml == null || widgetListXml.length() < 1 )
			{
				if(LOG_FLAG) Log.w(LOG_TAG, PREFIX + "can't get widget list xml");
				_onExit(RESULT_STATUS_FAILED);
				return;
			}
			
			/********************************************************/
			// parse widget list xml
			/********************************************************/
			WidgetListXmlInfo widgetListXmlInfo = parseWidgetListXml(widgetListXml);
			// A null result means either the SDK property was missing or any exception was thrown
			// while parsing, including one from a single malformed widget entry.
			if( widgetListXmlInfo == null )
			{
				if(LOG_FLAG) Log.w(LOG_TAG, PREFIX+"can't parse widget list xml");
				_onExit(RESULT_STATUS_FAILED);
				return;
			}
			
			/********************************************************/
			// compare with current version, if the version is new then to download icon
			/********************************************************/
			if( widgetListXmlInfo.isNewVersion )
			{
				// Icons are fetched before anything is deleted, so a failed icon download leaves
				// the previous widget list intact in the provider.
				boolean widgetIconDownloaded = downloadWidgetIcon(widgetListXmlInfo.widgetDAOs.values());
				if( !widgetIconDownloaded )
				{
					if(LOG_FLAG) Log.w(LOG_TAG, PREFIX+"can't get all widget icons");
					_onExit(RESULT_STATUS_FAILED);
					return;
				}
				else
				{
					// Order matters: old rows are wiped, then the new list and info rows are
					// inserted, and only then is the user notified and the status recorded.
					cleanAllWidgetData();
					insertWidgetList(widgetListXmlInfo);
					insertWidgetInfo(widgetListXmlInfo.widgetInfoDAOs);
					statusBarNotify();
					_onExit(RESULT_STATUS_HAS_NEW_VERSION); // get the full update
				}
			}
			else
			{
				// Same version but no list for the current system language: the info rows for this
				// language are added next to the existing ones without deleting anything.
				if( widgetListXmlInfo.isNewLang )
				{
					insertWidgetInfo(widgetListXmlInfo.widgetInfoDAOs);
					_onExit(RESULT_STATUS_ADD_NEW_LANG);
				}
				else
				{
					if(LOG_FLAG) Log.i(LOG_TAG, PREFIX + "no new version of widget list");
					_onExit(RESULT_STATUS_ALREADY_HAS_LATEST_VERSION);
				}
			}
		}
		
		/**
		 * Common exit for every outcome: records time and status, broadcasts if requested, then
		 * stops the service; because the static thread reference is checked with isAlive, no other
		 * cleanup is needed for a later start.
		 */
		private void _onExit(int resultStatus)
		{
			updateResultInDB(resultStatus);
			intentNotify(resultStatus);
			if(LOG_FLAG) Log.d(LOG_TAG, PREFIX + "result status: "+resultStatus+", stop service.");
			// stopSelf is called from the worker thread on the outer service instance, which ends
			// the service even though the thread is still returning.
			WDMService.this.stopSelf();
		}
		
		private String generateMappingTableUrl()
		{
			// For example, deviceFlag "12" gives the target "/Tables/12/Table.xml" on the
			// configured host.
			String target = "/Tables/"+deviceFlag+"/Table" +".xml";
			return WDMUtility.generateUrl(releaseMode, false, host, target, deviceFlag, IMEI);
		}
		
		/**
		 * Chooses between a list specific to this cid and sku and a generic list for the locale; a
		 * parse failure of the mapping table is turned into null so that run reports failure.
		 */
		private String generateWidgetListUrl(String mappingTableXml)
		{
			HashSet<String> mappingTableItems;
			try {
				mappingTableItems = mappingTableXmlParser(mappingTableXml);
			}catch(Exception e) {
				if(LOG_FLAG) Log.w(LOG_TAG, PREFIX + "can't parse mapping table xml, "+e.getMessage());
				return null;
			}
			
			String target;
			String currentMappingItem = generateMappingItem(cid, sku);
			if( mappingTableItems.contains(currentMappingItem) )
			{
				// With deviceFlag "12", cid "ABC", sku "3" and locale "en_US", a table containing
				// "ABC_3" gives "/Widget_Lists/12/Widget_List_12_ABC_3_en_US.xml"; otherwise the
				// generic "/Widget_Lists/12/Widget_List_en_US.xml" is used.
				target = "/Widget_Lists/"+deviceFlag+"/Widget_List_"+ deviceFlag +"_"+cid+"_"+sku+"_"+locale+".xml";
			}
			else
			{
				target = "/Widget_Lists/"+deviceFlag+"/Widget_List_"+ locale +".xml";
			}
			
			return WDMUtility.generateUrl(releaseMode, false, host, target, deviceFlag, IMEI);
		}
		
		/**
		 * Key format shared by the mapping table parser and the lookup, so both sides must build
		 * it the same way.
		 */
		private String generateMappingItem(String cid, String sku)
		{
			return cid + "_" + sku;
		}
		
		/**
		 * Builds a set of cid_sku keys from the "mapping" children of the root element, whatever
		 * the root is named; other elements and text nodes are ignored, duplicates collapse, and a
		 * missing attribute becomes the text "null" in the key.
		 */
		private HashSet<String> mappingTableXmlParser(String mappingTableXml) throws Exception
		{
			HashSet<String> items = new HashSet<String>();
			
			final XmlPullParser parser = new KXmlParser();
			final StringReader reader = new StringReader(mappingTableXml);
			
			parser.setInput(reader);
			
			final Document doc = new Document();
			doc.parse(parser);
			
			Element eMappings = doc.getRootElement();
			int totalMappings = eMappings.getChildCount();
			for( int i = 0; i < totalMappings; i++ )
			{
				Object obj = eMappings.getChild(i);
				
				if( obj instanceof Element )
				{
					Element eMapping = (Element)obj;
					if( eMapping.getName().equals("mapping") )
					{
						String cid = eMapping.getAttributeValue(null, "cid");
						String sku = eMapping.getAttributeValue(null, "sku");
						String mappingItem = generateMappingItem(cid, sku);
						if(LOG_FLAG) Log.d(LOG_TAG, PREFIX + "add mapping item: "+mappingItem);
						items.add(mappingItem);
					}
				}
			}
			
			return items;
		}
		
		/**
		 * Result of parsing one widget list: both maps are keyed by package name, so each package
		 * appears at most once in each table.
		 */
		private class WidgetListXmlInfo
		{
			public boolean isNewVersion = false;
			public boolean isNewLang = false;
			public String version = "";
			public String lang = "";
			public HashMap<String, WidgetDAO> widgetDAOs = new HashMap<String, WidgetDAO>();
			public HashMap<String, WidgetInfoDAO> widgetInfoDAOs = new HashMap<String, WidgetInfoDAO>();
			
			/**
			 * Defaults to "0" when the root has no "cat" attribute, and is stored as the current
			 * category flag on a full update.
			 */
			public String categoryFlag = "0";
			
			public String toDebugInfo()
			{
				StringBuilder sb = new StringBuilder("");
				sb.append("isNewVersion: ").append(isNewVersion)
				.append(", isNewLang: ").append(isNewLang)
				.append(", version: ").append(version)
				.append(", lang: ").append(lang)
				.append(", categoryFlag: ").append(categoryFlag);
				return sb.toString();
			}
		}
		
		/**
		 * Parses the list into a WidgetListXmlInfo; widget entries are read only when the version
		 * or the language is new, so in the up-to-date case the maps stay empty.
		 */
		private WidgetListXmlInfo parseWidgetListXml(String widgetListXml)
		{
			// The device API level is required to filter widgets by framework; without it the
			// whole parse fails rather than accepting every widget.
			String systemFramework = SystemProperties.get("ro.build.version.sdk", null);
			if(LOG_FLAG) Log.d(LOG_TAG, PREFIX+"load system framework from system properties: "+systemFramework);
			if( systemFramework == null || systemFramework.length() < 1 )
			{
				if(LOG_FLAG) Log.w(LOG_TAG, PREFIX+"can not get system framework info");
				return null;
			}
			
			WidgetListXmlInfo widgetListXmlInfo = new WidgetListXmlInfo();
			
			try
			{
				final XmlPullParser parser = new KXmlParser();
				final StringReader reader = new StringReader(widgetListXml);
				
				parser.setInput(reader);
				
				final Document doc = new Document();
				doc.parse(parser);
				
				Element eWidgetList = doc.getRootElement();
			
				widgetListXmlInfo.version = eWidgetList.getAttributeValue(null, "version");
				widgetListXmlInfo.lang = eWidgetList.getAttributeValue(null, "lang");
				// A new version always counts as a new language too, so the full update path also
				// fills the info maps.
				widgetListXmlInfo.isNewVersion = isNewVersion(widgetListXmlInfo.version);
				widgetListXmlInfo.isNewLang = widgetListXmlInfo.isNewVersion ? true : !WDMUtility.hasWidgetListInSystemLang(context);
				String tmp = eWidgetList.getAttributeValue(null, "cat");
				widgetListXmlInfo.categoryFlag = (tmp==null?"0":tmp);
				if(LOG_FLAG) Log.d(LOG_TAG, PREFIX+widgetListXmlInfo.toDebugInfo());
				
				if( widgetListXmlInfo.isNewVersion || widgetListXmlInfo.isNewLang )
				{
					HashSet<String> currentWidgetList = new HashSet<String>();
					// The current package list is loaded only for a new version, because it is
					// used solely to set the newItem flag on list rows.
					if( widgetListXmlInfo.isNewVersion ) {
						currentWidgetList = loadCurrentWidgetList();
					}
					
					int totalWidget = eWidgetList.getChildCount();
					for( int i = 0; i < totalWidget; i++ )
					{
						Object obj = eWidgetList.getChild(i);
						
						if( obj instanceof Element )
						{
							Element eWidget = (Element)obj;
							if( eWidget.getName().equals("widget") )
							{
								String widgetPackageName =  eWidget.getAttributeValue(null, "pkgname");
								
								// Release names are converted to API levels so they compare
								// numerically, for example "2.0.1" becomes "6"; other values are
								// passed through as they are, and a missing attribute throws here
								// and fails the whole parse.
								String widgetRequiredFramework = eWidget.getAttributeValue(null, "framework");
								if( widgetRequiredFramework.equals("2.1") )
								{
									widgetRequiredFramework = "7";
								}
								else if( widgetRequiredFramework.equals("2.0.1") )
								{
									widgetRequiredFramework = "6";
								}
								else if( widgetRequiredFramework.equals("2.0") )
								{
									widgetRequiredFramework = "5";
								}
								
								// Entries the device cannot run are skipped before any map entry
								// is created, so they are neither stored nor sent for icon
								// download.
								if( !passFrameworkCheck(systemFramework, widgetRequiredFramework) )
								{
									if(LOG_FLAG) Log.w(LOG_TAG, PREFIX+widgetPackageName
											+" can not pass framework check, system: "+systemFramework
											+", widget required: "+widgetRequiredFramework
								    		);
									continue;
								}
								
								// The first passing entry for a package creates both DAOs; later
								// entries with the same package name overwrite its attributes, so
								// the last one wins.
								if( !(widgetListXmlInfo.widgetDAOs.containsKey(widgetPackageName)) )
								{
									widgetListXmlInfo.widgetDAOs.put(widgetPackageName, new WidgetDAO());
									WidgetInfoDAO widgetInfoDAO = new WidgetInfoDAO();
									widgetInfoDAO.packageName = widgetPackageName;
									widgetInfoDAO.lang = widgetListXmlInfo.lang;
									widgetListXmlInfo.widgetInfoDAOs.put(widgetPackageName, widgetInfoDAO);
								}
								
								if( widgetListXmlInfo.isNewVersion )
								{
									widgetListXmlInfo.widgetDAOs.get(widgetPackageName).packageName = widgetPackageName;
									widgetListXmlInfo.widgetDAOs.get(widgetPackageName).version = eWidget.getAttributeValue(null, "version");
									widgetListXmlInfo.widgetDAOs.get(widgetPackageName).preview = eWidget.getAttributeValue(null, "preview");
									widgetListXmlInfo.widgetDAOs.get(widgetPackageName).releaseDate = eWidget.getAttributeValue(null, "reldate");
									widgetListXmlInfo.widgetDAOs.get(widgetPackageName).size = eWidget.getAttributeValue(null, "size");
									
									tmp = eWidget.getAttributeValue(null, "dis");
									widgetListXmlInfo.widgetDAOs.get(widgetPackageName).dis = (tmp==null? "" : tmp);
									
									tmp = eWidget.getAttributeValue(null, "cat");
									widgetListXmlInfo.widgetDAOs.get(widgetPackageName).cat = (tmp==null? "" : tmp);
									
									tmp = eWidget.getAttributeValue(null, "debug");
									widgetListXmlInfo.widgetDAOs.get(widgetPackageName).debug = (tmp==null? "" : tmp);
									
									widgetListXmlInfo.widgetDAOs.get(widgetPackageName).visible = eWidget.getAttributeValue(null, "visible");
									// On a first install the current list is empty, so no widget
									// is marked new; afterwards only packages absent from the
									// stored list are flagged.
									widgetListXmlInfo.widgetDAOs.get(widgetPackageName).newItem = (currentWidgetList.size() > 0) && !(currentWidgetList.contains(widgetPackageName)); 
									
									if(LOG_FLAG) Log.d(LOG_TAG, PREFIX+widgetListXmlInfo.widgetDAOs.get(widgetPackageName).toDebugInfo());
								}

								// Name and description are taken in every case, because info rows
								// are written both on a new version and on a new language.
								widgetListXmlInfo.widgetInfoDAOs.get(widgetPackageName).name = eWidget.getAttributeValue(null, "name");
								widgetListXmlInfo.widgetInfoDAOs.get(widgetPackageName).description = eWidget.getAttributeValue(null, "description");
							}
						}
						
					}
				}
			}
			catch( Exception e )
			{
				// Any exception discards the partly filled result, so callers never see a
				// half-parsed list.
				if(LOG_FLAG) Log.w(LOG_TAG, PREFIX+"got an error when parsing widget list xml: "+e.getMessage());
				widgetListXmlInfo = null;
			}
			
			return widgetListXmlInfo;
		}
		
		private boolean isNewVersion(String widgetListXmlVersion)
		{
			String currentVersion = WDMUtility.getCurrentWidgetListVersion(context);
			// No stored version counts as new; otherwise any difference, including a missing
			// version attribute on the list, is treated as a new version.
			return (currentVersion==null) ? true : !(currentVersion.equals(widgetListXmlVersion));
		}
		
		private boolean passFrameworkCheck(String systemFramework, String widgetRequiredFramework)
		{
			boolean ret = false;
			
			try{
				// For example, system "8" against required "7" passes, while a value that is not
				// an integer, such as "2.2", fails to parse and the widget is skipped.
				ret = Integer.parseInt(systemFramework) >= Integer.parseInt(widgetRequiredFramework);
			}catch(NumberFormatException e){
				if(LOG_FLAG) Log.w(LOG_TAG, PREFIX + "can not process framework check, " + e.getMessage());
			}
			
			return ret;
		}
		
		/**
		 * Returns the package names now in the widget list table, and an empty set when the table
		 * is empty or the query returns no cursor; the cursor is always closed in finally.
		 */
		private HashSet<String> loadCurrentWidgetList()
		{
			HashSet<String> rets = new HashSet<String>();
			
			Cursor cursor = null;
			try
			{
				cursor = context.getContentResolver().query(
						WDMProvider.WDM_PROVIDER_URI_WIDGET_LIST,
						new String[]{WDMProvider.COLUMN_WIDGET_LIST.packageName.name()},
						null,
						null,
						null
				);
				
				if( cursor != null && cursor.getCount() > 0 )
				{
					if( cursor.moveToFirst() )
					{
						do
						{
							rets.add(cursor.getString(0));
						}
						while( cursor.moveToNext() );
					}
				}
			}
			finally
			{
				if( cursor != null )
				{
					cursor.close();
				}
			}
			
			if(LOG_FLAG) Log.d(LOG_TAG, PREFIX + "total widgets in current widget list: " + rets.size());
			
			return rets;
		}
		
		/**
		 * Returns true only if every widget has a cached icon after the loop, stopping at the
		 * first failed download or write; icons saved before the failure stay on disk.
		 */
		private boolean downloadWidgetIcon(Collection<WidgetDAO> widgetDAOs)
		{
			boolean ret = true;
			
			for( WidgetDAO widgetDAO : widgetDAOs )
			{
				String localCachePath = WDMUtility.generateWidgetIconLocalPath(context, widgetDAO.packageName, widgetDAO.version, widgetDAO.dis);
				File localCacheFile = new File(localCachePath);
				
				// The cache path depends on package, version and dis, so an icon is fetched again
				// only when one of them changes.
				if( localCacheFile.exists() )
				{
					continue;
				}
				
				String target = "/Widgets/"+widgetDAO.packageName+"/"+widgetDAO.version+"/"+widgetDAO.dis+"/"+widgetDAO.packageName+"_icon.png";
				String url = WDMUtility.generateUrl(releaseMode, false, host, target, deviceFlag, IMEI);
				
				Bitmap icon = HttpURLConnectionHelper.getImage(url, WDMConsts.WIDGET_LIST_CONNECTION_TIMEOUT, WDMConsts.WIDGET_LIST_READ_TIMEOUT);
				// A single missing icon fails the whole update, because run then reports failure
				// and keeps the old list.
				if( icon == null )
				{
					if(LOG_FLAG) Log.w(LOG_TAG, PREFIX + "can't get icon from: "+url);
					ret = false;
					break;
				}
				
				try
				{
					if(LOG_FLAG) Log.d(LOG_TAG, PREFIX + "save icon to "+localCachePath);
					FileOutputStream out = new FileOutputStream(localCacheFile);
					icon.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.close();
				}
				catch(IOException e)
				{
					if(LOG_FLAG) Log.w(LOG_TAG, PREFIX+"can't save icon to "+localCachePath+", "+e.getMessage());
					ret = false;
					break;
				}
			}
			
			return ret;
		}
		
		/**
		 * Called on every exit, so the stored time and status always describe the latest attempt,
		 * failures included.
		 */
		private void updateResultInDB(int resultCode)
		{
			long lastUpdate = System.currentTimeMillis();
			WDMUtility.insertOrUpdateWidgetListUpdateResultInfo(context, lastUpdate, resultCode);
			if(LOG_FLAG) Log.d(
					LOG_TAG, PREFIX
					+"update widget list status, time: "
					+new Date(lastUpdate)
					+", status: "
					+resultCode
					);
		}
		
		/**
		 * The "_id > 0" selection removes every row of both tables, and it must run before the new
		 * rows are inserted.
		 */
		private void cleanAllWidgetData()
		{
			context.getContentResolver().delete(
					WDMProvider.WDM_PROVIDER_URI_WIDGET_LIST,
					WDMProvider.COLUMN_WIDGET_LIST._id.name()+">0",
					null
			);
			
			context.getContentResolver().delete(
					WDMProvider.WDM_PROVIDER_URI_WIDGET_INFO,
					WDMProvider.COLUMN_WIDGET_INFO._id.name()+">0",
					null
			);
		}
		
		private void insertWidgetList(WidgetListXmlInfo widgetListXmlInfo)
		{
			// Version and category flag are written before the rows, and the stored version is
			// what isNewVersion compares against on the next run.
			WDMUtility.insertOrUpdateCurrentWidgetListVersion(context, widgetListXmlInfo.version);
			WDMUtility.insertOrUpdateCurrentWidgetListCategoryFlag(context, widgetListXmlInfo.categoryFlag);
			for( WidgetDAO widgetDAO : widgetListXmlInfo.widgetDAOs.values() )
			{
				context.getContentResolver().insert(
						WDMProvider.WDM_PROVIDER_URI_WIDGET_LIST,
						widgetDAO.toContentValues()
				);
			}
		}
		
		/**
		 * Inserts one info row per package; used on both the full update and the new language
		 * path, so rows for older languages are kept unless cleanAllWidgetData ran first.
		 */
		private void insertWidgetInfo(HashMap<String, WidgetInfoDAO> widgetInfoDAOs)
		{
			for( WidgetInfoDAO widgetInfoDAO : widgetInfoDAOs.values() )
			{
				context.getContentResolver().insert(
						WDMProvider.WDM_PROVIDER_URI_WIDGET_INFO,
						widgetInfoDAO.toContentValues()
				);
			}
		}
		
		/**
		 * The broadcast is sent for every status, failures included, but only when the start
		 * intent asked for it.
		 */
		private void intentNotify(int resultCode)
		{
			if( intentNotify )
			{
				if(LOG_FLAG) Log.i(LOG_TAG, PREFIX + "send intent notify, result: "+resultCode);
				Intent notify = new Intent(RESULT_INTENT_ACTION_NAME);
				notify.putExtra(RESULT_INTENT_EXTRA_STATUS, resultCode);
				context.sendBroadcast(notify);
			}
		}
		
		/**
		 * Posted only after a successful full update and only when requested; the new language and
		 * up-to-date paths never call it.
		 */
		private void statusBarNotify()
		{
			if( statusBarNotify )
			{
				Resources res = context.getResources();
				int icon = R.drawable.stat_notify_wildget_list;
				CharSequence tickerText = res.getText(R.string.notify_ticker_text);
				long when = System.currentTimeMillis();
				
				Notification notification = new Notification(icon, tickerText, when);
				// Auto-cancel removes the notification once the user taps it, and the tap opens
				// the widget list activity through the pending intent.
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				
				Context applicationContext = context.getApplicationContext();
				CharSequence contentTitle = res.getText(R.string.notify_content_title);
				CharSequence contentText = res.getText(R.string.notify_content_text);
				Intent notificationIntent = new Intent("com.htc.wdm.activity.WidgetList");
				notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
				PendingIntent contentIntent = PendingIntent.getActivity(
						context, 
						0, 
						notificationIntent, 
						0
				);
				notification.setLatestEventInfo(
						applicationContext, 
						contentTitle, 
						contentText,
						contentIntent
				);

				NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				// A fixed id of 0 means a later update replaces this notification instead of
				// adding a second one.
				nm.notify(0, notification);
			}
		}
	}
	
}
