/*
 * Holds app-wide constants shared by the receivers, activities and services: server paths, the
 * preference file and key names, service class names compared against running services, intent
 * actions and extras, bit flags, status codes and timing values in milliseconds.
 */
package com.pt5.bkapp;

public class Constants {
	public static final String about_app_path = "http://www.media-host.example/a/bk/mobile/about.php?authcode=YOUR_AUTH_CODE";
	public static final String bk_songs_path = "http://www.media-host.example/a/bk/mobile/mobiletxt/category_list.php";
	public static final String bk_DailyMurli = "http://www.media-host.example/audio_video_upload/language_list.php";
	public static final String videolink = "http://www.media-host.example/video.txt";
	public static final String parent_site = "http://www.media-host.example/";
	/**
	 * Line terminator appended after each line read into the message-of-the-day text.
	 */
	public static final String crlf = "\r\n";
	public static final String auth_url = "http://www.media-host.example/authbkapp.php?";
	public static final String radio_stream_path = "http://www.media-host.example/a/bk/mobile/mobileradio/streams.txt";
	public static final String ads_txt_file = "http://www.media-host.example/a/bk/mobile/mobileads/advert.txt";
	public static final String default_ads_target = "http://www.ad-sponsor.example";
	public static final String slide_image_path = "http://www.media-host.example/a/bk/mobile/mobileimg/images.txt";
	public static final String message_path = "http://www.media-host.example/a/bk/mobile/mobiletxt/message.txt?";
	public static final String message_image_path = "http://www.media-host.example/a/bk/mobile/mobiletxt/message.png";
	public static final String murli_path = "http://www.media-host.example/a/bk/mobile/mobilemurli/murli.txt?";
	public static final String murli_mp3_path = "http://www.media-host.example/a/bk/mobile/mobilemurli/murlisaar.mp3";
	public static final String PREF_TOKEN = "token";	//for shared preferences
	/**
	 * Name of the private preferences file that every shown reader and writer opens; the PREF_
	 * keys below are stored in it.
	 */
	public static final String PREF_FILE = "BkAppPreferences";
	public static final String PREF_TRAFFICSERVICE_STARTED = "tf_service_started";
	public static final String PREF_TRAFFICLIST_FLAG = "tr_flags";
	/**
	 * Holds the integer taken from before the '#' on the first line of the message file.
	 */
	public static final String PREF_MSG_NUMBER = "msg_number";
	public static final String murli_mp3_file = ("murlisaar.mp3"); 
	/**
	 * Interval of the repeating alarm that triggers the message receiver: 2 * 60 * 1000 = 120000
	 * ms.
	 */
	public static final int MESSAGE_READ_FREQ = 120000;	//2 minutes, in milliseconds

	/**
	 * Fully qualified class names passed to the running-service check, so they must match each
	 * service's package and class name exactly.
	 */
	public static final String messageService = "com.pt5.bkapp.MessageService";
	public static final String trafficService = "com.pt5.bkapp.TrafficControlBKService";
	public static final String radioService = "com.pt5.bkapp.RadioService";
	public static final String PREF_MURLISAAR_NUMBER = "murli_number";

	public static final String PREF_RADIO_URL="radio_url";
	/**
	 * While this is true and PREF_RADIO_URL holds a URL, the connectivity receiver restarts the
	 * stream once the network returns.
	 */
	public static final String PREF_RADIO_STARTED="radio_started";
	public static final String PREF_LAST_RADIO_INDEX = "last_radio_index";
	public static final String ACTION_RADIO_RESULT = "com.bkapp.full.RADIO_RESULT";
	public static final String EXTRA_NOTIFICATION_MSG = "notificationMsg";
	public static final String EXTRA_TRAFFIC_FLAG = "trafficReceiverFlag";
	public static final String EXTRA_RADIO_URL = "radioServiceURL";
	
	/**
	 * Union of the eleven flags below: the nine song bits 0x1 to 0x100 plus message 0x200 and
	 * murli 0x400 cover bits 0 to 10, which gives 0x7FF. A new flag must also be added to this
	 * mask.
	 */
	public static final long TRAFFIC_ALL = 0x000007FF;
	public static final long FLAG_SONG1 = 0x00000001;
	public static final long FLAG_SONG2 = 0x00000002;
	public static final long FLAG_SONG3 = 0x00000004;
	public static final long FLAG_SONG4 = 0x00000008;
	public static final long FLAG_SONG5 = 0x00000010;
	public static final long FLAG_SONG6 = 0x00000020;
	public static final long FLAG_SONG7 = 0x00000040;
	public static final long FLAG_SONG8 = 0x00000080;
	public static final long FLAG_SONG9 = 0x00000100;
	public static final long FLAG_MSG_NOTIFICATION = 0x00000200;
	public static final long FLAG_MURLI_NOTIFICATION = 0x00000400;
	public static final int STATUS_NO_NOTIFICATION = 0;
	public static final int STATUS_MSG_NOTIFICATION = 1;
	public static final int STATUS_MURLI_NOTIFICATION = 2;
	public static final int STATUS_RADIO_NO_URL = 3;
	public static final int STATUS_RADIO_START_FAILED = 4;
	public static final int STATUS_RADIO_SERVICE_FINISH = 5;
	
	public static final int STATUS_MP_PREPARE_FAIL_IO = 6;
	public static final int STATUS_MP_PREPARE_FAIL_SE = 7;
	public static final int STATUS_MP_PREPARE_FAIL_IA = 8;
	public static final int STATUS_MP_PREPARE_FAIL_IS = 9;
	public static final int STATUS_MP_COMPLETED = 10;
	public static final int STATUS_MP_SUCCESS = 2;
	//slide show timeout in milliseconds
	public static final int SLIDE_SHOW_INTERVAL = 3000;
	public static final int SPLASH_SCREEN_TIMEOUT = 2000;	//in milliseconds
	public static final int SPLASH_SCREEN_INTERVAL = 1000; //in milliseconds
	/**
	 * 1440 minutes * 60 s * 1000 ms = 86,400,000, computed in int arithmetic, which stays below
	 * the int maximum before it is widened to long.
	 */
	public static final long MS_IN_DAY = (1440*60*1000);
	public static final int MAX_SLIDESHOW_IMAGES = 200;
	/**
	 * Equals the number of FLAG_SONG constants, nine.
	 */
	public static final int TRAFFICLIST_ENTRIES = 9;
	/**
	 * Local broadcast action sent by ConnectivityChangedReceiver and registered for by
	 * MessageActivity; CONNECTIVITY_RESULT is its boolean extra.
	 */
	public static final String ACTION_CONN_CHANGE= "com.bkapp.full.CONNECTIVITY_CHANGE";
	public static final String CONNECTIVITY_RESULT = "conn_result";
	public static final String RADIO_RESULT = "radio_result";
}
