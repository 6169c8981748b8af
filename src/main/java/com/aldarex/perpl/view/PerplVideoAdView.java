/*
 * Plays a video ad inside a FrameLayout: initPerpl requests ad info built from caller parameters
 * and device data, onRequestFinished parses the reply into adInfos, and start loads the icon
 * images and the media file into PerplAdPlayer. After the player is prepared, a 50 ms TimerTask
 * polls the playback position off the UI thread. It sends the progress and quartile tracking
 * requests and posts skip-counter and icon messages to buttonHandler, so view changes run on the
 * view's own thread. Tracking replies come back through onRequestFinished by request code and
 * become PerplAdListener callbacks. Completion, skip, stop and errors all end in resetAd, which
 * stops the timer, clears the per-playback flags and shows the thumbnail end screen.
 */
package com.aldarex.perpl.view;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.aldarex.perpl.http.ConnectionManager;
import com.aldarex.perpl.parser.AdInfoParser;
import com.aldarex.perpl.parser.AdInfos;
import com.aldarex.perpl.util.CommonUtils;
import com.aldarex.perpl.util.ImageDownloader;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements ConnectionManager.RequestStateListener so that every request sent through
 * connectionManager reports back to onRequestFinished or onRequestError. Each of the three
 * constructors stores the context, then calls initComponents and then buildLayout.
 */
public class PerplVideoAdView extends FrameLayout implements ConnectionManager.RequestStateListener {

    /**
     * GoogleAdId 객체 선언
     */
    public String googleAdId	= "";

    /**
     * Set to true only by the background lookup in GoogleAdId, and only when the advertising ID
     * was read. While it is false, setParamString forwards the caller's own gaid and gac values.
     * Once it is true, the looked-up values are appended instead.
     */
    public Boolean hasGoogleAdId = Boolean.FALSE;
    public Boolean userGoogleAdId = Boolean.FALSE;

    /**
     * 외부 리스너를 받아오기 위한 객체 선언
     */
    public PerplAdListener adListener;

    /**
     * AdInfo를 요청하기 위한 객체 선언
     */
    public ConnectionManager connectionManager;

    /**
     * Application Context 객체 선언
     */
    public Context context;

    /**
     * 광고 정보 객체 선언
     */
    public AdInfos adInfos;

    /**
     * 광고 플레이어 객체 선언
     */
    public PerplAdPlayer adPlayer;

    /**
     * Holds "N" when the device limits ad tracking and "Y" otherwise. It stays empty until the
     * advertising ID lookup succeeds, and it is sent as the gac parameter.
     */
    private String adTrackingFlag = "";

    /**
     * Downloads images into ImageViews by URL. initComponents replaces it, including when the
     * replay button rebuilds the view.
     */
    private ImageDownloader imageDownloader;

    /**
     * Assigned in registerPhoneListeners. setParamString also reads the network operator name from
     * it, so initComponents must have run before any initPerpl call, which both constructors
     * guarantee.
     */
    private TelephonyManager telephonyManager;

    /**
     * One-shot guard for the charge tag sent by the timer. It is cleared only when new ad info
     * arrives, not by resetAd, so replaying the same ad does not send the charge tag a second
     * time.
     */
    private boolean progressSent = false;
    /**
     * Ensures onAdThirdQuartile fires at most once per ad-info load, even if the third-quartile
     * reply is delivered more than once.
     */
    private boolean thirdQuartileSent = false;

    private int firstQuartileTime;
    private int midpointTime;
    private int thirdQuartileTime;
    /**
     * Quartile progress for the timer task: 1 waits for the first quartile, 2 for the midpoint, 3
     * for the third quartile, and 4 means all three have been sent. It is reset to 1 only when new
     * ad info is parsed, so a replay does not resend quartiles.
     */
    private int quartileState = 1;
    /**
     * Playback position in milliseconds at which the charge tag is sent. onPrepared computes it
     * and caps it at one second before the end of the video.
     */
    private int chargeTime = 0;
    public  int mLastSendTag  =0;

    /**
     * Request state: 1 means idle and 2 means an ad-info request was sent and has not been reset
     * yet. initPerpl returns early while the value is 2. A successful load leaves it at 2 until
     * resetAd, playback completion or a failure path sets it back to 1.
     */
    private int adState = 1;

    /**
     * Makes sure the start tag is sent once per playback. resetAd clears it, so a replay sends the
     * start tag again.
     */
    private boolean startSent = false;
    /**
     * Set by onPause only when the player reports a state above 0. onResume restarts playback only
     * while this is set, and resetAd clears it.
     */
    private boolean pausedByUser = false;

    /**
     * mScreenLoad becomes true once onPrepared starts playback and gates the tap that reveals the
     * top-left button. resetAd clears it again.
     */
    public boolean mIsButtonClickable = false;
    public boolean mIsSkipButton = false;
    public boolean mIsClickViewerShown = false;
    public boolean mScreenLoad = false;
    /**
     * Ensures onAdSkipStateChange fires once per playback, when the skip countdown first reaches
     * zero.
     */
    private boolean skipStateSent = false;

    // timer variables
    private int timerPeriod = 50;
    private int skipOffset = 0;

    /**
     * A new Timer is created by every startTimer call and discarded by stopTimer, because a
     * cancelled java.util.Timer cannot schedule further tasks.
     */
    private Timer timer;

    private TimerTask timerTask;

    /**
     * Keeps startTimer from scheduling a second Timer while one is already running. stopTimer
     * clears it.
     */
    private boolean timerRunning = false;

    // Player Layer variables
    private RelativeLayout playerContainer;

    /**
     * A Configuration orientation value set in onPrepared and onSizeChanged. resizeLayers uses it
     * to choose between the stored portrait and landscape sizes.
     */
    private int orientation;

    /**
     * Holds -1 until the first onSizeChanged in this orientation records the width and a 16:9
     * height. After that the values are kept: a width of 1080 stores 1080 by 607.
     */
    private int portraitWidth = -1;
    private int portraitHeight = -1;

    /**
     * Landscape counterpart of the portrait size, recorded once with the same -1 sentinel and the
     * same 16:9 height rule.
     */
    private int landscapeWidth = -1;
    private int landscapeHeight = -1;

    /**
     * Refreshed on every onSizeChanged as the view width and width*9/16. buildLayout reads them to
     * scale the icons and to centre the end-screen buttons. While they are -1, buildLayout keeps
     * its scale at 1.0.
     */
    private int videoWidth = -1;
    private int videoHeight = -1;

    public int mDeviceDensity;




    /**
     * Filler views around the video inside the black base layout. resizeLayers either hides them
     * or gives them explicit sizes to centre the video.
     */
    private RelativeLayout letterboxTop;
    private RelativeLayout letterboxBottom;
    private RelativeLayout letterboxLeft;
    private RelativeLayout letterboxRight;

    /**
     * Horizontal row of left letterbox, playerContainer and right letterbox. resizeLayers sets its
     * height to the video height.
     */
    public  LinearLayout mVideoBottomLayout;

    // button Layouts
    public LinearLayout mTopLeftLayout;     //Brand
    public LinearLayout mTopRightLayout;    //Info
    public LinearLayout mBottomLeftLayout;  //Click
    public LinearLayout mBottomRightLayout; //SkipCounter
    public LinearLayout mBottomRightSkipLayout; //Skip
    public LinearLayout mThumbnailMoreLayout;   //Play more video
    public LinearLayout mThumbnailReplayLayout; //Replay
    public LinearLayout mThumbnailLayout;

    /**
     * Kept as fields so that layerLayoutSetting can change the icon sizes in place once the real
     * video size is known. Until ad info exists, buildLayout creates them at 0 by 0.
     */
    public LinearLayout.LayoutParams topLeftButtonParam;
    public LinearLayout.LayoutParams topRightButtonParam;
    public LinearLayout.LayoutParams bottomLeftButtonParam;
    public LinearLayout.LayoutParams skipButtonParam;
    public LinearLayout.LayoutParams skipCounterButtonParam;
    public LinearLayout.LayoutParams thumbnailMoreParam;
    public LinearLayout.LayoutParams thumbnailReplayParam;
    public LinearLayout.LayoutParams thumbnailParam;

    // buttons
    public ImageView mTopLeftButton;     //Brand
    public ImageView mTopRightButton;    //Info
    public ImageView mBottomLeftButton;  //Click
    public ImageView mSkipButton;        //Skip
    public ImageView mSkipCounterButton; //SkipCounter
    public ImageView mMoreButton;        //more video
    public ImageView mReplayButton;      //Replay Button
    public ImageView mThumbnailButton;   //Thumbnail image

    /**
     * Icon sizes in pixels, each computed as an ad-info icon size times a scale factor. They stay
     * 0 until adInfos is present.
     */
    public int mSkipButtonWidth = 0;
    public int mSkipButtonHeight = 0;
    public int mSkipCounterButtonWidth = 0;
    public int mSkipCounterButtonHeight = 0;
    public int mBrandButtonWidth = 0;
    public int mBrandButtonHeight = 0;
    public int mClickButtonWidth = 0;
    public int mClickButtonHeight = 0;
    public int mInfoButtonWidth = 0;
    public int mInfoButtonHeight = 0;
    /**
     * skipTimeCnt and mSkipCount are set by start to the skip offset in whole seconds, with 15 as
     * the value before any ad. mSkipCountReserve remembers the last count whose image was
     * requested; initPerpl sets it to 0 so the first count always downloads.
     */
    public  int skipTimeCnt = 15;
    public  int mSkipCount = 15;
    public  int mSkipCountReserve = 0;

    public int mMoreButtonWidth = 0;
    public int mMoreButtonHeight = 0;
    public int mReplayButtonWidth = 0;
    public int mReplayButtonHeight = 0;
    public int mThumbnailButtonWidth = 0;
    public int mThumbnailButtonHeight = 0;
    /**
     * True from the video-start callback until playback finishes, a link opens, the ad resets or
     * the view is destroyed. isPerplAdPlaying returns it.
     */
    public boolean mIsPerplPlaying = false;
    /**
     * A ServiceState constant kept up to date by serviceStateListener. The initial 1 equals
     * ServiceState.STATE_OUT_OF_SERVICE.
     */
    public int mCurrentServiceState = 1;
    /**
     * 0 equals TelephonyManager.CALL_STATE_IDLE. callStateListener stores RINGING here so that a
     * later IDLE knows it has to resume playback.
     */
    public int mPhoneState = 0;

    public String mAdInfoRequestServer = "REAL";
    /**
     * Query string built by setParamString. initPerpl appends it after "?" to the chosen base URL.
     */
    private String paramString;

    /**
     * initPerpl picks the second base URL when the params contain a non-null "debug" entry, and
     * the first one otherwise.
     */
    private static final String productionUrl    = "https://imp.videoads.example/pp";
    private static final String devUrl      = "https://dev.videoads.example/pp";


    public String mAdinfoRequestUrl = "";
    /**
     * Each request code is passed to connectionManager.sendDataRequest and comes back unchanged in
     * onRequestFinished, which switches on it to pick the listener callback. REQUEST_ERROR is only
     * used by onRequestError and has no case of its own there.
     */
    private static final int REQUEST_AD_INFO    	 	= 1000;  //Thub Nail 광고 data param
    private static final int REQUEST_AD_START   	 	= 1100;  //재생 시작 Tag
    private static final int REQUEST_FIRST_QUARTILE 	= 1200;  //FirstQuartile 완료 Tag
    private static final int REQUEST_MIDPOINT 	 	= 1300;  //MidPoint 완료 Tag
    private static final int REQUEST_THIRD_QUARTILE 	= 1400;  //ThirdQuartile 완료 Tag
    private static final int REQUEST_AD_COMPLETE 	= 1500;  //재생 완료 Tag
    private static final int REQUEST_PROGRESS    	 	= 1600;  //ChargeTag 완료 Tag
    private static final int REQUEST_UNUSED_1700        	= 1700;

    private static final int REQUEST_SKIP         		 = 1800;	//Skip 선언 Tag
    private static final int REQUEST_CLICK_BOTTOM_LEFT	 = 1900;	//Left BottomView click Tag
    private static final int REQUEST_CLICK_TOP_LEFT		 = 2000;	//Top-left (brand) button click Tag
    private static final int REQUEST_CLICK_TOP_RIGHT	 = 2100;	//Top-right (info) button click Tag
    private static final int REQUEST_ERROR        	   	 = 10001;	//Player and Ad Engine Error

    /**
     * Selectors for startTimer and stopTimer. Only TIMER_START matches a branch in either method.
     */
    private static final int TIMER_START = 0x0a;        //Player Interval Timer
    private static final int TIMER_STOP  = 0x0b;	    //Timer Stop

    private static final int UNUSED_12  = 0x0c;
    private static final int UNUSED_13  = 0x0d;

    private static final int MSG_UNUSED_100 = 0x64;
    /**
     * Message codes handled by buttonHandler. The timer task, resetAd and the container click
     * listener post them so that view changes happen on the handler's thread.
     */
    private static final int MSG_SKIP_COUNTER       = 0x65;
    private static final int MSG_SHOW_BOTTOM_LEFT_BUTTON   = 0x66;
    private static final int MSG_SHOW_TOP_LEFT_BUTTON      = 0x67;
    private static final int MSG_SHOW_TOP_RIGHT_BUTTON     = 0x68;
    private static final int MSG_RESET_BUTTONS 	  = 0x69;



    /**
     * Delay in milliseconds before the load-timeout message fires; setTimeout(7) makes it 7000.
     * AD_FINISH_AD_REQUEST_TIMEOUT is not a duration: it serves as the Message.what code for that
     * timeout.
     */
    public int AD_REQUEST_TIMEOUT = 10000;
    public int AD_FINISH_AD_REQUEST_TIMEOUT = 36300;

    /**
     * Device state change Call Listener
     */
    private PhoneStateListener serviceStateListener = new PhoneStateListener() {
        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            super.onServiceStateChanged(serviceState);

            // Copies the reported service state into mCurrentServiceState. Any state outside the
            // four listed ones is recorded as STATE_OUT_OF_SERVICE.
            switch (serviceState.getState()) {
                case (ServiceState.STATE_EMERGENCY_ONLY):
                    mCurrentServiceState = ServiceState.STATE_EMERGENCY_ONLY;
                    break;
                case (ServiceState.STATE_IN_SERVICE):
                    mCurrentServiceState = ServiceState.STATE_IN_SERVICE;
                    break;
                case (ServiceState.STATE_OUT_OF_SERVICE):
                    mCurrentServiceState = ServiceState.STATE_OUT_OF_SERVICE;
                    break;
                case (ServiceState.STATE_POWER_OFF):
                    mCurrentServiceState = ServiceState.STATE_POWER_OFF;
                    break;
                default:
                    mCurrentServiceState = ServiceState.STATE_OUT_OF_SERVICE;
                    break;
            }
        }
    };

    /**
     * 전화 수신시 Listener
     */
    private PhoneStateListener callStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Only RINGING and IDLE are handled. OFFHOOK falls into default, so mPhoneState stays
            // RINGING through an answered call, and the IDLE at the end of that call still resumes
            // playback. onPause marks the player as paused only when it has a state above 0, so
            // onResume has an effect only if a real pause happened.
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:	//전화중이 아닐때
                    if (mPhoneState == TelephonyManager.CALL_STATE_RINGING) {
                        PerplVideoAdView.this.onResume(); // Resume playback
                            mPhoneState = TelephonyManager.CALL_STATE_IDLE;
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING: //전화가 도착했을경우...
                    PerplVideoAdView.this.onPause();
                    mPhoneState = TelephonyManager.CALL_STATE_RINGING;
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Ad request timeout handler
     */
    private Handler timeoutHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // Fires AD_REQUEST_TIMEOUT ms after loadVideo queued the message, unless
            // onVideoStarted removed it first. It also does nothing once the player position has
            // moved past 0. Otherwise it resets the ad, reports "-900" to the error URL, and tells
            // the listener onAdPassBack and onAdError "-9".
            if (msg.what == AD_FINISH_AD_REQUEST_TIMEOUT
                    && ( adPlayer == null || adPlayer.getCurrentPosition() <= 0)) {

                if ( adPlayer != null) {
                    resetAd();
                }

                onRequestError("-900","");

                if ( adListener != null ) {
                    adListener.onAdPassBack();
                    adListener.onAdError(adInfos.getAdId(), "-9");
                }
            }
        }
    };

    /**
     * 광고 플레이중 Button 동작 Handler
     */
    private Handler buttonHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {

                case MSG_SKIP_COUNTER:
                    // Example with a skip time of 5 seconds: at position 1200 ms the count is
                    // 4799/1000 = 4, at 4001 ms it is 1998/1000 = 1, and at 5000 ms it is 999/1000
                    // = 0, which switches to the skip button.
                    mSkipCount = (skipTimeCnt*1000 - adPlayer.getCurrentPosition() + 999)/1000; // whole seconds left, rounded up
                    if(mSkipCount >0) {
                        // The timer posts this message every 50 ms, about twenty times a second,
                        // so a new counter image is requested only when the whole-second count
                        // changes.
                        if(mSkipCountReserve != mSkipCount) {
                            mSkipCountReserve = mSkipCount;
                            String skipCount = "00" + String.valueOf((mSkipCount));
                            // Builds the icon id as "5" plus the last two digits of the count: 7
                            // gives "007", then "07", then 507, and 12 gives 512. Counts above 99
                            // keep only their last two digits.
                            String skipCountUrlId = "5" + skipCount.substring(skipCount.length()-2, skipCount.length() ) ;
                            // skipCounterParsing rewrites the two digits before the file extension
                            // of that icon's URL to the current count, and the image downloads
                            // into the counter view.
                            imageDownloader.download(skipCounterParsing(
                                    adInfos.getIconStaticResourceUrl(Integer.valueOf(skipCountUrlId)),
                                    mSkipCount), mSkipCounterButton);
                        }
                    }else{
                       // At zero or below, the counter is hidden and the skip button is shown. The
                       // listener hears onAdSkipStateChange once per playback, guarded by
                       // skipStateSent.
                       if ( mSkipCounterButton != null )
                            mSkipCounterButton.setVisibility(View.INVISIBLE);

                        if ( mSkipButton != null )
                            mSkipButton.setVisibility(View.VISIBLE);

                        if (!skipStateSent && adListener != null) {
                            skipStateSent = true;
                            adListener.onAdSkipStateChange(adInfos.getAdId());
                        }
                    }

                    break;
                case MSG_SHOW_BOTTOM_LEFT_BUTTON:

                    if ( mBottomLeftButton != null ) {
                        mBottomLeftButton.setVisibility(View.VISIBLE);
                    }

                    break;
                case MSG_SHOW_TOP_LEFT_BUTTON:

                    if ( mTopLeftButton != null ) {
                        mTopLeftButton.setVisibility(View.VISIBLE);
                    }

                    break;
                case MSG_SHOW_TOP_RIGHT_BUTTON:

                    if ( mTopRightButton != null ) {
                        mTopRightButton.setVisibility(View.VISIBLE);
                    }

                    break;


                // Posted by resetAd, so the end screen is shown after the message currently being
                // handled finishes.
                case MSG_RESET_BUTTONS:

                    showEndScreen();

                    break;
            }
        }
    };



    /**
     * Standard View constructor. Like the other two, it runs initComponents before buildLayout.
     */
    public PerplVideoAdView( Context context ) {
        super( context );
        this.context = context;
        initComponents();
        buildLayout();
    }

    public PerplVideoAdView( Context context, AttributeSet attrs ) {
        super( context, attrs );
        this.context = context;
        initComponents();
        buildLayout();
    }

    public PerplVideoAdView( Context context, AttributeSet attrs, int style ) {
        super( context, attrs, style );
        this.context = context;
        initComponents();
        buildLayout();
    }

    /**
     * Connection 객체, Image Download 객체 생성
     */
    private void initComponents() {

        // ViewGroups skip onDraw by default. Clearing willNotDraw lets this view's onDraw run.
        this.setWillNotDraw(false);
        // Sets the request state back to idle. This also happens on replay, because the replay
        // button calls initComponents again.
        adState = 1;

        //전화 상태를 수신하는 Listener 등록
        registerPhoneListeners();

        //AdInfo 요청 객체 생성
        connectionManager = new ConnectionManager(context);
        // Registers this view to receive the results of every sendDataRequest.
        // registerPhoneListeners has already run at this point, so telephonyManager exists before
        // setParamString needs it.
        connectionManager.setOnConnectionStateListener(this);

        //광고 정보에 들어가는 이미지를 Download Background Thread 객체 생성
        imageDownloader = new ImageDownloader(context);

        //Google AdId를 받아오기 위한 모듈* 스레드로 받아옴*
        GoogleAdId();

        //Device의 해상도를 고려한 버튼 이미지의 크기 계산을 위한 Density 계산
        mDeviceDensity = CommonUtils.getDensity(context);

    }

    /**
     * Player View 생성
     */
    private void buildLayout() {

        // At construction time adInfos is still null: the scale stays 1.0, every icon gets a 0 by
        // 0 size, and the player uses 1080 by 607. On replay, adInfos and videoWidth are known, so
        // the icons come out at their real scaled size.
        adPlayer = new PerplAdPlayer(context);

        double scaleW=1.0;
        double scaleH=1.0;
        // The scale is the view's video size over the ad's media size. For example, videoWidth
        // 1080 with a media width of 1920 gives 0.5625, so a 160-pixel icon becomes 90 pixels
        // wide. The scale is only computed once onSizeChanged has recorded a size.
        if(adInfos != null){
            if(videoWidth!=-1 && videoHeight != -1) {
                if(Double.valueOf(adInfos.getMediaFileWidth()) > 0) {
                    scaleW = videoWidth / Double.valueOf(adInfos.getMediaFileWidth());
                    scaleH = videoHeight / Double.valueOf(adInfos.getMediaFileHeight());
                }
            }
        }


        if(adInfos != null) {
            mSkipButtonWidth = (int) ((Integer.valueOf(adInfos.getIconWidth(400))) * scaleW);
            mSkipButtonHeight = (int) (Integer.valueOf(adInfos.getIconHeight(400)) * scaleH);
            mSkipCounterButtonWidth = (int) (Integer.valueOf(adInfos.getIconWidth(501)) * scaleW);
            mSkipCounterButtonHeight = (int) (Integer.valueOf(adInfos.getIconHeight(501)) * scaleH);
            mClickButtonWidth = (int) (Integer.valueOf(adInfos.getIconWidth(100)) * scaleW);
            mClickButtonHeight = (int) (Integer.valueOf(adInfos.getIconHeight(100)) * scaleH);
            mBrandButtonWidth = (int) (Integer.valueOf(adInfos.getIconWidth(200)) * scaleW);
            mBrandButtonHeight = (int) (Integer.valueOf(adInfos.getIconHeight(200)) * scaleH);
            mInfoButtonWidth = (int) (Integer.valueOf(adInfos.getIconWidth(300)) * scaleW);
            mInfoButtonHeight = (int) (Integer.valueOf(adInfos.getIconHeight(300)) * scaleH);
            // The more and replay buttons use a fixed base of 302 by 73 enlarged by 1.2. At scale
            // 0.5625 the width is 302*0.5625*1.2 = 203.85, truncated to 203.
            mMoreButtonWidth = (int) (302 * scaleW*1.2);
            mMoreButtonHeight = (int) (73 * scaleH*1.2);
            mReplayButtonWidth = (int) (302 * scaleW*1.2);
            mReplayButtonHeight = (int) (73 * scaleH*1.2);

            // The thumbnail covers the whole video area.
            mThumbnailButtonWidth = videoWidth;
            mThumbnailButtonHeight = videoHeight;
        }

        // Create the base Layout
        LinearLayout baseLayout = new LinearLayout( context );
        baseLayout.setOrientation( LinearLayout.VERTICAL );
        baseLayout.setGravity(Gravity.CENTER);
        baseLayout.setBackgroundColor( Color.parseColor("#000000"));


        // The base layout fills this view. Its black background is what shows in the letterbox
        // areas.
        LinearLayout.LayoutParams baseLayoutParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT );
        baseLayoutParam.setMargins(0, 0, 0, 0);
        baseLayoutParam.gravity = Gravity.CENTER;

        // Create the Container Layout
        playerContainer = new RelativeLayout( context );

        // Weight 0 keeps the player container at its own size, so the letterbox weights share
        // whatever space is left. The same params object is used both for the container inside the
        // row and for the row inside the base layout.
        LinearLayout.LayoutParams playerContainerParam = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        playerContainerParam.weight = 0;
        playerContainerParam.gravity = Gravity.CENTER;


        // Top/bottom/left/right Layouts
        letterboxTop = new RelativeLayout( context );
        letterboxBottom = new RelativeLayout( context );
        letterboxLeft = new RelativeLayout( context );
        letterboxRight = new RelativeLayout( context );

        // Top/bottom and left/right letterboxes share one Layout Param each
        LinearLayout.LayoutParams letterboxTopBottomParam = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, 0 );
        LinearLayout.LayoutParams letterboxLeftRightParam = new LinearLayout.LayoutParams( 0, LayoutParams.MATCH_PARENT );
        // Top and bottom share one params object and left and right share another. Weight 1 splits
        // any extra space equally until resizeLayers assigns explicit sizes.
        letterboxTopBottomParam.weight = 1;
        letterboxLeftRightParam.weight = 1;

        //---------------------------------------------------------------------
        // 2 initialize the player container
        //---------------------------------------------------------------------

        if ( adPlayer != null ) {
            adPlayer.reset();
        }

        adPlayer = new PerplAdPlayer(context);

        // set this up for centering the video
        RelativeLayout.LayoutParams playerParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
        playerParam.setMargins(0, 0, 0, 0);
        // Centres the video view inside the container that also holds the icon layouts.
        playerParam.addRule(RelativeLayout.CENTER_IN_PARENT);


        // get the size of the video
        if (adInfos != null ) {
            // The width is the media width capped at 1080, and the height is its 16:9 value. A
            // media width of 1920 gives 1080 by 607; a media width of 640 gives 640 by 360.
            playerParam.width = Integer.parseInt(adInfos.getMediaFileWidth());

            if ( playerParam.width > 1080 ) {
                playerParam.width = 1080;
            }

            playerParam.height = (playerParam.width * 9 / 16 );


        } else {
            // 607 is 1080*9/16 = 607.5, truncated.
            playerParam.width = 1080;
            playerParam.height = 607;
        }

        // add the video player view to the layout.
        playerContainer.addView( adPlayer, playerParam );

        //---------------------------------------------------------------------
        // create top / bottom / left icon layout
        //---------------------------------------------------------------------


        // creates the layouts for the designated icon locations
        mTopLeftLayout = new LinearLayout( context );
        mTopRightLayout = new LinearLayout( context );
        mBottomLeftLayout = new LinearLayout( context );
        mBottomRightLayout = new LinearLayout( context );
        mBottomRightSkipLayout = new LinearLayout( context );

        mThumbnailMoreLayout = new LinearLayout(context);
        mThumbnailReplayLayout = new LinearLayout(context);
        mThumbnailLayout = new LinearLayout(context);


        // sets the params for the top-left icon (mTopLeftLayout)
        RelativeLayout.LayoutParams mTopLeftLayoutParams = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
        if (adInfos != null) {
            // Icon slots take their ids from ad info: 200 is the top-left button, 300 the
            // top-right, 100 the bottom-left, 400 the skip button and 501 the skip counter. Each
            // position is the ad-info X or Y coordinate times the scale factor.
            mTopLeftLayoutParams.leftMargin = (int)(Integer.valueOf(adInfos.getIconXPosition(200))*scaleW);
            mTopLeftLayoutParams.topMargin 	= (int)(Integer.valueOf(adInfos.getIconYPosition(200)) * scaleH);
        }


        // sets the params for the top-right icon (mTopRightLayout)
        RelativeLayout.LayoutParams mTopRightLayoutParams = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
        if ( adInfos  != null) {
            mTopRightLayoutParams.leftMargin =(int)(Integer.valueOf(adInfos.getIconXPosition(300))*scaleW);
            mTopRightLayoutParams.topMargin  = (int)(Integer.valueOf(adInfos.getIconYPosition(300)) *scaleH);
        }


        // sets the params for the bottom-left icon (mBottomLeftLayout)
        RelativeLayout.LayoutParams mBottomLeftLayoutParams = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
        if ( adInfos != null ) {
            mBottomLeftLayoutParams.leftMargin = (int)(Integer.valueOf(adInfos.getIconXPosition(100))*scaleW);
            mBottomLeftLayoutParams.topMargin = (int)(Integer.valueOf(adInfos.getIconYPosition(100)) *scaleH);
        }


        // sets the params for the skip icon (mBottomRightSkipLayout)
        RelativeLayout.LayoutParams mBottomRightLayoutSkipParams = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
        if ( adInfos  != null) {
            mBottomRightLayoutSkipParams.leftMargin = (int)(Integer.valueOf(adInfos.getIconXPosition(400))*scaleW);
            mBottomRightLayoutSkipParams.topMargin = (int)(Integer.valueOf(adInfos.getIconYPosition(400))*scaleH);
        }


        // sets the params for the skip counter icon (mBottomRightLayout)
        RelativeLayout.LayoutParams mBottomRightLayoutParams = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
        if( adInfos != null ) {
            mBottomRightLayoutParams.leftMargin =(int)(Integer.valueOf(adInfos.getIconXPosition(501))*scaleW);
            mBottomRightLayoutParams.topMargin = (int)(Integer.valueOf(adInfos.getIconYPosition(501))*scaleH);
        }

        RelativeLayout.LayoutParams thumbnailMoreParams = new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT );
        if( adInfos  != null) {
            // The more button is centred horizontally with its top one button-height above the
            // middle; the replay button sits one button-height below the middle. With a 1080 by
            // 607 area and a 203 by 49 button, more gets left 439 and top 254, and replay gets top
            // 352.
            thumbnailMoreParams.leftMargin = videoWidth/2 - mMoreButtonWidth/2;
            thumbnailMoreParams.topMargin = videoHeight/2 -  mMoreButtonHeight;
        }

        RelativeLayout.LayoutParams thumbnailReplayParams = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
        if( adInfos  != null) {
            thumbnailReplayParams.leftMargin = videoWidth/2 - mReplayButtonWidth/2;
            thumbnailReplayParams.topMargin = videoHeight/2 + mReplayButtonHeight;
        }

        RelativeLayout.LayoutParams thumbnailParams = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
        if( adInfos  != null) {
            thumbnailParams.leftMargin = 0;
            thumbnailParams.topMargin = 0;
        }


        // Children added later draw on top, so the icon layouts cover the video, and the
        // thumbnail, more and replay layouts cover the icons.
        playerContainer.addView( mTopLeftLayout, mTopLeftLayoutParams );
        playerContainer.addView( mTopRightLayout, mTopRightLayoutParams );
        playerContainer.addView( mBottomLeftLayout, mBottomLeftLayoutParams );
        playerContainer.addView( mBottomRightLayout, mBottomRightLayoutParams);
        playerContainer.addView(mBottomRightSkipLayout, mBottomRightLayoutSkipParams);


        playerContainer.addView( mThumbnailLayout, thumbnailParams );
        playerContainer.addView( mThumbnailMoreLayout, thumbnailMoreParams);
        playerContainer.addView(mThumbnailReplayLayout, thumbnailReplayParams);


        // creates the icons and set them to be invisible until they are needed
        mTopLeftButton = new ImageView(context);
        mTopLeftButton.setScaleType(ImageView.ScaleType.FIT_XY);
        mTopLeftButton.setVisibility(INVISIBLE);

        mTopRightButton = new ImageView(context);
        mTopRightButton.setScaleType(ImageView.ScaleType.FIT_START);
        mTopRightButton.setVisibility(INVISIBLE);

        mBottomLeftButton = new ImageView(context);
        mBottomLeftButton.setScaleType(ImageView.ScaleType.FIT_XY);
        mBottomLeftButton.setVisibility(INVISIBLE);

        mSkipButton = new ImageView(context);
        mSkipButton.setScaleType(ImageView.ScaleType.FIT_XY);
        mSkipButton.setVisibility(INVISIBLE);

        mSkipCounterButton = new ImageView(context);
        mSkipCounterButton.setScaleType(ImageView.ScaleType.FIT_XY);
        mSkipCounterButton.setVisibility(INVISIBLE);

        mMoreButton = new ImageView(context);
        mMoreButton.setScaleType(ImageView.ScaleType.FIT_XY);
        mMoreButton.setVisibility(INVISIBLE);

        mReplayButton = new ImageView(context);
        mReplayButton.setScaleType(ImageView.ScaleType.FIT_XY);
        mReplayButton.setVisibility(INVISIBLE);

        mThumbnailButton = new ImageView(context);
        mThumbnailButton.setScaleType(ImageView.ScaleType.FIT_XY);
        mThumbnailButton.setVisibility(INVISIBLE);

        //sets params for icons
        topLeftButtonParam = new LinearLayout.LayoutParams( mBrandButtonWidth,mBrandButtonHeight );
        topRightButtonParam = new LinearLayout.LayoutParams( mInfoButtonWidth, mInfoButtonHeight );
        bottomLeftButtonParam = new LinearLayout.LayoutParams( mClickButtonWidth,mClickButtonHeight );
        skipButtonParam = new LinearLayout.LayoutParams( mSkipButtonWidth, mSkipButtonHeight );
        skipCounterButtonParam = new LinearLayout.LayoutParams( mSkipCounterButtonWidth, mSkipCounterButtonHeight );

        thumbnailMoreParam = new LinearLayout.LayoutParams( mMoreButtonWidth, mMoreButtonHeight );
        thumbnailReplayParam = new LinearLayout.LayoutParams( mReplayButtonWidth, mReplayButtonHeight );
        thumbnailParam = new LinearLayout.LayoutParams( mThumbnailButtonWidth, mThumbnailButtonHeight );

        //Add icons view to the icon layer
        mTopLeftLayout.addView(mTopLeftButton, topLeftButtonParam );
        mTopRightLayout.addView(mTopRightButton, topRightButtonParam);
        mBottomLeftLayout.addView(mBottomLeftButton, bottomLeftButtonParam );
        mBottomRightLayout.addView(mSkipCounterButton, skipCounterButtonParam );
        mBottomRightSkipLayout.addView(mSkipButton, skipButtonParam);

        mThumbnailLayout.addView(mThumbnailButton, thumbnailParam );
        mThumbnailMoreLayout.addView(mMoreButton, thumbnailMoreParam );
        mThumbnailReplayLayout.addView(mReplayButton, thumbnailReplayParam);

        mVideoBottomLayout =  new LinearLayout(context);
        mVideoBottomLayout.setOrientation(LinearLayout.HORIZONTAL);
        mVideoBottomLayout.setGravity(Gravity.CENTER);


        //Adding the Letter boxes to the main layout
        baseLayout.addView( letterboxTop, letterboxTopBottomParam );
        mVideoBottomLayout.addView( letterboxLeft, letterboxLeftRightParam );		// left letterbox
        mVideoBottomLayout.addView( playerContainer, playerContainerParam ); 	// 플레이어 레이어
        mVideoBottomLayout.addView( letterboxRight, letterboxLeftRightParam );		// right letterbox
        baseLayout.addView(mVideoBottomLayout, playerContainerParam );
        baseLayout.addView( letterboxBottom, letterboxTopBottomParam );

        // add the base layout to this view
        addView( baseLayout, baseLayoutParam );

        //click listener 등록
        setListeners();
    }

    /**
     * Takes seconds and stores milliseconds. It only affects timeouts queued by later loadVideo
     * calls.
     */
    public void setTimeout(int time){
        AD_REQUEST_TIMEOUT = time*1000;
    }


    /**
     * Setting the iconLayer Layout for initializing
     *
     * @param newWidth(Video Width), newHeight(Video Height)
     */

    public void layerLayoutSetting( int newWidth, int newHeight ) {
        // Uses two scales. Positions use the full new size over the media size (scaleW and
        // scaleH), while button sizes use the size capped at 1080 by 607 (scaleResizeW and
        // scaleResizeH). resizeLayers calls this method with the video width and its 16:9 height.
        // Nothing changes until ad info exists.
        if(adInfos != null) {

            double scaleW = newWidth / Double.valueOf(adInfos.getMediaFileWidth());
            double scaleH = newHeight / Double.valueOf(adInfos.getMediaFileHeight());

            double resizeWidth = newWidth;
            double resizeHeight = newHeight;

            //버튼 크기는 최대 1080x607 기준으로 계산
            if (newWidth > 1080 ) {
                // Example: newWidth 1440 with a media width of 1920 gives scaleW 0.75 for
                // positions, but the size scale uses 1080/1920 = 0.5625, so a 160-pixel icon
                // becomes 90 pixels wide.
                resizeWidth = 1080.0;
            }
            if (newHeight > 607 ) {
                resizeHeight = 607.0;
            }
            double scaleResizeW = resizeWidth / (Double.valueOf(adInfos.getMediaFileWidth()));
            double scaleResizeH = resizeHeight / (Double.valueOf(adInfos.getMediaFileHeight()));

            mSkipButtonWidth = (int) ((Integer.valueOf(adInfos.getIconWidth(400))) * scaleResizeW);
            mSkipButtonHeight = (int) (Integer.valueOf(adInfos.getIconHeight(400)) * scaleResizeH);
            mSkipCounterButtonWidth = (int) (Integer.valueOf(adInfos.getIconWidth(501)) * scaleResizeW);
            mSkipCounterButtonHeight = (int) (Integer.valueOf(adInfos.getIconHeight(501)) * scaleResizeH);
            mClickButtonWidth = (int) (Integer.valueOf(adInfos.getIconWidth(100)) * scaleResizeW);
            mClickButtonHeight = (int) (Integer.valueOf(adInfos.getIconHeight(100)) * scaleResizeH);
            mBrandButtonWidth = (int) (Integer.valueOf(adInfos.getIconWidth(200)) * scaleResizeW);
            mBrandButtonHeight = (int) (Integer.valueOf(adInfos.getIconHeight(200)) * scaleResizeH);
            mInfoButtonWidth = (int) (Integer.valueOf(adInfos.getIconWidth(300)) * scaleResizeW);
            mInfoButtonHeight = (int) (Integer.valueOf(adInfos.getIconHeight(300)) * scaleResizeH);
            mMoreButtonWidth = (int) (302 * scaleResizeW*1.2);
            mMoreButtonHeight = (int) (73 * scaleResizeH*1.2);
            mReplayButtonWidth = (int) (302 * scaleResizeW*1.2);
            mReplayButtonHeight = (int) (73 * scaleResizeH*1.2);

            mThumbnailButtonWidth = newWidth;
            mThumbnailButtonHeight = newHeight;


            // Changing these fields alone does not trigger a layout. The setLayoutParams calls on
            // the parent layouts below request one, and that remeasures these children.
            topLeftButtonParam.width = mBrandButtonWidth;
            topLeftButtonParam.height = mBrandButtonHeight;
            topRightButtonParam.width = mInfoButtonWidth;
            topRightButtonParam.height = mInfoButtonHeight;
            bottomLeftButtonParam.width = mClickButtonWidth;
            bottomLeftButtonParam.height = mClickButtonHeight;

            skipButtonParam.width = mSkipButtonWidth;
            skipButtonParam.height = mSkipButtonHeight;
            skipCounterButtonParam.width = mSkipCounterButtonWidth;
            skipCounterButtonParam.height = mSkipCounterButtonHeight;

            thumbnailMoreParam.width = mMoreButtonWidth;
            thumbnailMoreParam.height = mMoreButtonHeight;
            thumbnailReplayParam.width = mReplayButtonWidth;
            thumbnailReplayParam.height = mReplayButtonHeight;
            thumbnailParam.width = mThumbnailButtonWidth;
            thumbnailParam.height = mThumbnailButtonHeight;



            // sets the params for the icon (mTopLeftLayout)
            RelativeLayout.LayoutParams iconParamTopLeft = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
            iconParamTopLeft.leftMargin = 	(int) (Integer.valueOf(adInfos.getIconXPosition(200))*scaleW);
            iconParamTopLeft.topMargin 	= 	(int) (Integer.valueOf(adInfos.getIconYPosition(200))*scaleH);

            if ( mTopLeftLayout != null ) {
                mTopLeftLayout.setLayoutParams(iconParamTopLeft);
            }


            // sets the params for the icon (mTopRightLayout)
            RelativeLayout.LayoutParams iconParamTopRight = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
            // Ignores the ad-info X position and pins the icon to the right edge: with newWidth
            // 1440 and a 90-pixel icon, leftMargin is 1350.
            iconParamTopRight.leftMargin = newWidth-mInfoButtonWidth;
            iconParamTopRight.topMargin 	= 	(int) (Integer.valueOf(adInfos.getIconYPosition(300))*scaleH);


            if ( mTopRightLayout != null ) {
                mTopRightLayout.setLayoutParams(iconParamTopRight);
            }

            // sets the params for the icon (mBottomLeftLayout)
            RelativeLayout.LayoutParams iconParamBottomLeft = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
            iconParamBottomLeft.leftMargin =	(int) (Integer.valueOf(adInfos.getIconXPosition(100))*scaleW);
            // Ignores the ad-info Y position and pins the icon to the bottom edge.
            iconParamBottomLeft.topMargin =  newHeight-mClickButtonHeight;

            if ( mBottomLeftLayout != null ) {
                mBottomLeftLayout.setLayoutParams(iconParamBottomLeft);
            }


            // sets the params for the icon (mBottomRightSkipLayout)
            RelativeLayout.LayoutParams iconParamBottomRightSkip = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
            // The skip button and the skip counter are both anchored to the bottom-right corner,
            // so the counter and the button occupy the same spot and show one at a time.
            iconParamBottomRightSkip.leftMargin = newWidth-mSkipButtonWidth;
            iconParamBottomRightSkip.topMargin = newHeight-mSkipButtonHeight;

            if ( mBottomRightSkipLayout != null ) {
                mBottomRightSkipLayout.setLayoutParams(iconParamBottomRightSkip);
            }

            // sets the params for the icon (mBottomRightLayout)
            RelativeLayout.LayoutParams iconParamBottomRight = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
            iconParamBottomRight.leftMargin = newWidth-mSkipCounterButtonWidth;
            iconParamBottomRight.topMargin = newHeight-mSkipCounterButtonHeight;

            if ( mBottomRightLayout != null ) {
                mBottomRightLayout.setLayoutParams(iconParamBottomRight);
            }


            // sets the params for the icon (mThumbnailMoreLayout)
            RelativeLayout.LayoutParams moreParams = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
            // Same centring rule as in buildLayout, but measured against the new video size.
            moreParams.leftMargin = newWidth/2 - mMoreButtonWidth/2;
            moreParams.topMargin = newHeight/2 - mMoreButtonHeight;
            if ( mThumbnailMoreLayout != null ) {
                mThumbnailMoreLayout.setLayoutParams(moreParams);
            }


            // sets the params for the icon (mThumbnailReplayLayout)
            RelativeLayout.LayoutParams replayParams = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
            replayParams.leftMargin = newWidth/2 - mReplayButtonWidth/2;
            replayParams.topMargin = newHeight/2 + mReplayButtonHeight;
            if ( mThumbnailReplayLayout!= null ) {
                mThumbnailReplayLayout.setLayoutParams(replayParams);
            }

            // sets the params for the icon (mThumbnailLayout)
            RelativeLayout.LayoutParams thumbnailParams = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
            thumbnailParams.leftMargin = 0;
            thumbnailParams.topMargin = 0;
            if ( mThumbnailLayout != null ) {
                mThumbnailLayout.setLayoutParams(thumbnailParams);
            }

        }
    }

    /**
     * 플레이어 클릭에 대한 Listener
     *
     */

    public void setListeners() {

        // A tap on the video reveals the brand button, but only after playback has started
        // (mScreenLoad). Whether the tap registers at all also depends on setButtonsClickable.
        playerContainer.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (adInfos != null && adPlayer != null && mScreenLoad == true ) {
                    buttonHandler.sendEmptyMessage(MSG_SHOW_TOP_LEFT_BUTTON);
                }
            }
        });

        // Pauses and opens the icon 100 link. The timer keeps running, but its task does nothing
        // while the player is not playing.
        mBottomLeftButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (adInfos != null && adPlayer != null) {
                    if (adPlayer != null && adPlayer.canPause() ) {
                        adPlayer.pause();
                    }
                    openLink(REQUEST_CLICK_BOTTOM_LEFT, adInfos.getIconStaticThroughUrl(100), adInfos.getIconStaticTrackingUrl(100));
                }
            }
        });

        // Disables the ad buttons and cancels the timer before leaving for the brand link.
        mTopLeftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adInfos != null && adPlayer != null ) {
                    setButtonsClickable( false );
                    cancelAllTimers();

                    if (adPlayer != null && adPlayer.canPause()  ) {
                        adPlayer.pause();
                    }
                    openLink(REQUEST_CLICK_TOP_LEFT, adInfos.getIconStaticThroughUrl(200),adInfos.getIconStaticTrackingUrl(200));
                }
            }
        });

        // Cancels the timer and opens the icon 300 link. Unlike the brand button, it leaves the
        // buttons clickable.
        mTopRightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adInfos != null && adPlayer != null) {
                    cancelAllTimers();
                    if (adPlayer != null && adPlayer.canPause() ) {
                        adPlayer.pause();
                    }
                    openLink(REQUEST_CLICK_TOP_RIGHT, adInfos.getIconStaticThroughUrl(300), adInfos.getIconStaticTrackingUrl(300));
                }
            }
        });

        // Uses icon 100's URLs and the bottom-left request code, so a tap on the end-screen more
        // button is reported like a bottom-left click.
        mMoreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("TAG", "mMoreButton ClickListener");
                if (adInfos != null && adPlayer != null) {
                    setButtonsClickable( false );
                    cancelAllTimers();
                    if (adPlayer != null && adPlayer.canPause()  ) {
                        adPlayer.pause();
                    }
                    openLink(REQUEST_CLICK_BOTTOM_LEFT, adInfos.getIconStaticThroughUrl(100), adInfos.getIconStaticTrackingUrl(100));
                }
            }
        });

        // Rebuilds everything: initComponents creates a new ConnectionManager and downloader,
        // registers the phone listeners again and starts a new ID lookup. buildLayout then sizes
        // the icons from the current adInfos and videoWidth, and start replays if the last load is
        // under 1800 s old. Because resetAd cleared startSent, the start tag is sent again.
        mReplayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("TAG", "mReplayButton ClickListener");
                if (adInfos != null && adPlayer != null) {
                    initComponents();
                    removeAllViews();
                    buildLayout();
                    imageDownloader.download(adInfos.getThubmnailStaticResourceUrl(), mThumbnailButton);
                    start();
                    setButtonsClickable(true);
                }
            }
        });

        // Order matters: pause, stop the timer, notify the listener, send the skip tag, then
        // resetAd, which also posts the end screen.
        mSkipButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adInfos != null) {
                    if ( adPlayer != null ) {
                        adPlayer.pause();
                    }
                    cancelAllTimers();
                    if (adListener != null) {
                        adListener.onAdSkiped(adInfos.getAdId());
                    }
                    connectionManager.sendDataRequest(REQUEST_SKIP, adInfos.getSkipTag(), null);
                    resetAd();

                }
            }
        });

        //Player
        /**
         * 소스의 크기에 따른 사이즈 조절
         */
        adPlayer.setOnSizeAdjustListener( new PerplAdPlayer.OnSizeAdjustListener() {
            @Override
            public void onSizeAdjusted(int code) {
                // Only the ADJUSTED_VIDEO_SIZE code recomputes the letterboxes and icon layout.
                // These player listeners attach to the instance buildLayout just created, so a
                // rebuild attaches them again.
                switch ( code ) {

                    case PerplAdPlayer.ADJUSTED_VIDEO_SIZE :
                        resizeLayers();
                        break;
                }
            }
        });

        /**
         * 영상 재생시 오류가 발생한 경우
         */
        adPlayer.setOnVideoErrorListener( new PerplAdPlayer.OnVideoErrorListener() {

            @Override
            public void onVideoError(MediaPlayer mp, int errorCode) {
                // Pauses first so playback does not continue while the error is reported. Error
                // -1005 reports "-2103" and listener code "-21"; any other code reports "-2000"
                // and "-20". The raw code is always sent as vErr, and the ad is reset afterwards.
                if ( adPlayer != null ) {
                    adPlayer.pause();
                }

                if ( errorCode == -1005) {
                    onRequestError("-2103",String.valueOf(errorCode));
                    if ( adListener != null ) {
                        adListener.onAdError(adInfos.getAdId(), "-21");
                    }
                }else {
                    onRequestError("-2000", String.valueOf(errorCode));
                    if ( adListener != null ) {
                        adListener.onAdError(adInfos.getAdId(), "-20");
                    }
                }
                resetAd();

            }
        });

        /**
         * 영상이 시작된경우
         */
        adPlayer.setOnVideoStartListener( new PerplAdPlayer.OnVideoStartListener() {
            @Override
            public void onVideoStarted() {
                // Removing the timeout message keeps the timeout handler from resetting an ad that
                // has started playing.
                timeoutHandler.removeMessages(AD_FINISH_AD_REQUEST_TIMEOUT);
                mIsPerplPlaying = true;
                try {
                    // onAdStarted is not called here; it fires when the start-tag request
                    // completes in onRequestFinished.
                    if (adInfos != null && !startSent ) {
                        startSent = true;
                        connectionManager.sendDataRequest(REQUEST_AD_START, adInfos.getStartTag(), null);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    onRequestError("-2005","");
                    if ( adListener != null ) {
                        adListener.onAdError(adInfos.getAdId(), "-20");
                    }
                }

            }
        });

        /**
         * 영상이 끝난경우
         */
        adPlayer.setOnPlayFinishListener( new PerplAdPlayer.OnPlayFinishListener() {
            @Override
            public void onPlayFinished(MediaPlayer mp) {
                if( adPlayer.mediaPlayer == null) return;

                if ( adPlayer != null ) {
                    try{
                        adPlayer.pause();
                        adPlayer.stop();
                        adPlayer.release();
                    }catch(Exception e){
                        e.printStackTrace();
                        onRequestError("-2006","");
                        if ( adListener != null ) {
                            adListener.onAdError(adInfos.getAdId(), "-20");
                        }
                    }

                }
                // Playback state, clickability and the timer are all cleared before the listener
                // hears onAdComplete. The end tag's reply triggers no callback, and resetAd then
                // brings up the end screen.
                mIsPerplPlaying = false;
                adState = 1;

                setButtonsClickable( false );

                cancelAllTimers();
                if(adInfos != null){
                    if( adListener != null ) {
                        adListener.onAdComplete(adInfos.getAdId());
                    }
                    connectionManager.sendDataRequest(REQUEST_AD_COMPLETE, adInfos.getEndTag(), null);
                    resetAd();

                }
            }
        });
    }

    /**
     * 외부에서 설정한 Parameter 전역변수로 선언
     *
     * @param params
     */
    public void setParamString(ContentValues params) {

        // Maps the caller's keys to short query names: for example setMediaId "12" becomes m=12,
        // and setContentTitle "a b" becomes kwd=a+b through URLEncoder. Values are converted with
        // toString, and keys not listed, such as debug, are dropped.
        try {
            ContentValues newParams = new ContentValues();

            Set valueSet = params.valueSet();
            Iterator iterator = valueSet.iterator();

            while ( iterator.hasNext() ) {
                Map.Entry mapEntry = (Map.Entry) iterator.next();
                String key   = (String) mapEntry.getKey();
                String value = mapEntry.getValue().toString();


                switch ( key ) {

                    case "setMediaId":
                        newParams.put("m", value);
                        break;

                    case "setSlotId":
                        newParams.put("s", value);
                        break;

                    case "setMediaCategoryId":
                        newParams.put("mccid", value);
                        break;

                    case "setGender":
                        newParams.put("dgd", value);
                        break;

                    case "setAge":
                        newParams.put("dag", value);
                        break;

                    case "setContentTitle":
                        newParams.put("kwd", URLEncoder.encode(value, "UTF-8"));
                        break;

                    case "setPageContentsProviderId":
                        newParams.put("pcid", value);
                        break;

                    case "setGoogleAdId":
                        // The caller's advertising ID and tracking flag are used only while the
                        // background lookup has not succeeded. Which source ends up in the query
                        // depends on whether that thread has finished by the time this runs.
                        if (!hasGoogleAdId)
                            newParams.put("gaid", value);
                        break;

                    case "setGoogleAdTrackingEnable":
                        if (!hasGoogleAdId)
                            newParams.put("gac", value);
                        break;

                }


            }

            // CommonUtils.getContentsValueParam serializes the collected pairs. Every field after
            // that is appended as an &key=value pair.
            paramString = CommonUtils.getContentsValueParam( newParams );

            if (hasGoogleAdId){
                paramString += "&gaid=" + googleAdId;

                paramString += "&gac=" + adTrackingFlag;
            }
            // Adds the network operator name and Build.MANUFACTURER, each passed through
            // Uri.encode, plus the fixed ag=12.
            String mobileNetOpName = telephonyManager.getNetworkOperatorName();
            paramString += "&mc=" + Uri.encode(mobileNetOpName);


            String devCompanyName =  Build.MANUFACTURER;
            paramString += "&dc=" + Uri.encode(devCompanyName);


            paramString += "&ag=12";
        } catch ( Exception e ) {

            // Any exception while building the query reports "-1001", calls onAdPassBack and
            // onAdError "-10", and resets the ad.
            onRequestError("-1001","");
            if ( adListener != null ) {
                adListener.onAdPassBack();
                adListener.onAdError(adInfos.getAdId(), "-10");
            }

            resetAd();
        }

    }

    /**
     * Application에서 Perpl Module을 호출 (Perpl Module의 Initialize 단계)
     *
     * @param params, adListener
     */
    public void initPerpl(ContentValues params, PerplAdListener adListener) {
        // Resets the counter memory so the first skip-count image is always downloaded.
        // setParamString runs before the adState check, so the parameters are rebuilt even when
        // the request itself is refused.
        mSkipCountReserve = 0;
        this.adListener = adListener;
        setParamString( params );

        if (adState == 2) {
            return;
        }

        // Marks a request as in flight. Failure paths, resetAd and playback completion set it back
        // to 1.
        adState = 2;

        SharedPreferences prefs = getContext().getSharedPreferences("perpl", Context.MODE_PRIVATE);
        long adRequestTime = prefs.getLong("perplAdTime", 0L);
        long curTime = System.currentTimeMillis() / 1000;

        // Times are whole seconds since the epoch, compared with the last successful load. If the
        // last load was at 1000, a call at 1008 is refused with onAdPassBack and "-41", while a
        // call at 1010 goes ahead.
        if (curTime - adRequestTime < 10 ) {    //10초 이내의 AdRequest 거절
            adState = 1;
            adListener.onAdPassBack();
            adListener.onAdError("", "-41");
            return;
        }

        // Any non-null "debug" value selects the second base URL.
        if (params.get("debug")==null)
            mAdinfoRequestUrl = productionUrl;
        else
            mAdinfoRequestUrl = devUrl;


        // Adinfo 요청
        connectionManager.sendDataRequest(REQUEST_AD_INFO, mAdinfoRequestUrl + "?" + paramString, null);
        // Shows the player as soon as the ad-info request is sent, before any reply arrives.
        if (adPlayer != null) {
            adPlayer.setVisibility(VISIBLE);
        }

    }

    /**
     * Thumbnail image URL 반환
     */
    public String getThumbnailImage(){
        // Only valid after a successful ad-info load, because adInfos is null before that.
        return adInfos.getThubmnailStaticResourceUrl();
    }
    /**
     * Application에서 Perpl Module 호출 (Perpl Module StartActivity)
     */
    public void start() {
        // With nothing loaded, loadVideo reports "-2001" and resets the ad, so start needs no
        // error path of its own.
        if (adInfos == null) {    // nothing loaded: loadVideo reports it
            loadVideo();
            return;
        }
        SharedPreferences prefs = getContext().getSharedPreferences("perpl", Context.MODE_PRIVATE);
        long adRequestTime = prefs.getLong("perplAdTime", 0L);
        long curTime = System.currentTimeMillis() / 1000;

        // The ad info is accepted for 1800 s after it was loaded: loaded at 1000, start works up
        // to 2800 and is refused from 2801 with "-99", without any reset.
        if (curTime - adRequestTime <= 1800) {
            if ( mThumbnailButton != null ) {
                mThumbnailButton.setVisibility(View.INVISIBLE);
            }
            if ( mMoreButton != null ) {
                mMoreButton.setVisibility(View.INVISIBLE);
            }
            if ( mReplayButton != null ) {
                mReplayButton.setVisibility(View.INVISIBLE);
            }
            // The skip offset is in milliseconds, so 5000 becomes 5 seconds. This value both
            // starts the countdown and sets the threshold used by MSG_SKIP_COUNTER.
            mSkipCount = CommonUtils.getOffsetTime(adInfos.getAdSkipOffset())/1000;
            skipTimeCnt = mSkipCount;

            loadButtonImages();

            // When loadVideo fails, it has already reported the error and reset the ad.
            if (!loadVideo()) {
                return ;
            }
        }else{
            adListener.onAdError(adInfos.getAdId(), "-99");
        }
    }

    /**
     * Application에서 Perpl Moudule 강제 종료
     */
    public void stop() {
        // Removing the prepared listener keeps a preparation that is still pending from starting
        // playback after the stop. An empty ad id is reported to onAdStop as "-1".
        if ( adPlayer != null ) {
            adPlayer.setOnPreparedListener(null);
        }
        if(adInfos != null){
            if(adInfos.getAdId().equals(""))
                adListener.onAdStop("-1");
            else
                adListener.onAdStop(adInfos.getAdId());
        }

        resetAd();
    }


    private void loadButtonImages() {
        try {

            // Uses the same icon-id rule as the counter handler: a 5-second offset gives "005",
            // then "05", then icon 505, and its URL is rewritten to show 05.
            int skipOffsetSeconds = CommonUtils.getOffsetTime(adInfos.getAdSkipOffset())/1000;
            String skipCount = "00" + String.valueOf(skipOffsetSeconds);
            String skipCountUrlId = "5" +skipCount.substring(skipCount.length()-2, skipCount.length() ) ;

            // Each icon downloads only when ad info has a URL for it. The more and replay images
            // always come from fixed URLs.
            if ((adInfos.getIconStaticResourceUrl(Integer.valueOf(skipCountUrlId))) != null ) {
                imageDownloader.download(skipCounterParsing(adInfos.getIconStaticResourceUrl(Integer.valueOf(skipCountUrlId)),skipOffsetSeconds), mSkipCounterButton);
            }
            if ( adInfos.getIconStaticResourceUrl(300) != null ) {
                imageDownloader.download(adInfos.getIconStaticResourceUrl(300), mTopRightButton);
            }

            if ( adInfos.getIconStaticResourceUrl(200) != null ) {
                imageDownloader.download(adInfos.getIconStaticResourceUrl(200), mTopLeftButton);
            }

            if ( adInfos.getIconStaticResourceUrl(100) != null ) {
                imageDownloader.download(adInfos.getIconStaticResourceUrl(100), mBottomLeftButton);
            }

            if ( adInfos.getIconStaticResourceUrl(400) != null ) {
                imageDownloader.download(adInfos.getIconStaticResourceUrl(400), mSkipButton);
            }

            imageDownloader.download("http://cdn.videoads.example/player/img/more.png", mMoreButton);

            imageDownloader.download("http://cdn.videoads.example/player/img/replay.png", mReplayButton);


        } catch (Exception e) {
            e.printStackTrace();
            // A failure here reports "-1050" and calls onAdPassBack and onAdError "-10", but does
            // not reset the ad.
            onRequestError("-1050","");
            if ( adListener != null ) {
                adListener.onAdPassBack();
                adListener.onAdError(adInfos.getAdId(), "-10");
            }

        }
    }


    /**
     * AddInfo 요청 성공 Response 동작
     */
    @Override
    public void onRequestFinished(int requestCode, String response) {

        // requestCode is the code given to sendDataRequest, so each case handles the reply to one
        // kind of request.
        switch (requestCode) {
            case REQUEST_AD_INFO:
                try {
                    // These per-ad tracking guards are cleared here and nowhere else, so they
                    // apply to each newly loaded ad, not to each playback.
                    quartileState = 1;
                    progressSent = false;
                    thirdQuartileSent = false;

                    AdInfoParser perplParser = new AdInfoParser(response);
                    adInfos = perplParser.parse();

                    // A null result or a reported parsing problem falls through to the "-1000"
                    // error with listener code "-10".
                    if( adInfos != null && (!adInfos.isParsingProblemOccured()) ) {
                        try {

                            String adId = adInfos.getAdId();

                            // A null, "-1" or empty ad id means no ad: the error URL gets "-1",
                            // and the listener gets onAdPassBack and "-1". adState returns to 1
                            // only when a listener is set.
                            if (adId == null || adId.equals("-1") || adId.equals("")) {
                                onRequestError("-1", "");

                                if ( adListener != null ) {
                                    adListener.onAdPassBack();
                                    adListener.onAdError(adInfos.getAdId(), "-1");
                                    adState = 1;
                                }

                                return;
                            }

                            // Only with a listener: the thumbnail is downloaded, the load time is
                            // stored for the 10-second throttle and the 1800-second window in
                            // start, and onAdLoaded fires.
                            if (adListener != null) {

                                imageDownloader.download(adInfos.getThubmnailStaticResourceUrl(), mThumbnailButton);

                                long curTime = System.currentTimeMillis()/1000;
                                SharedPreferences prefs = getContext().getSharedPreferences("perpl", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putLong("perplAdTime",curTime);
                                editor.apply();
                                adListener.onAdLoaded(adInfos.getAdId());


                                Thread thumbnailThread = new Thread(new Runnable(){
                                    public void run(){
                                        try {
                                            mThumbnailButton.setVisibility(VISIBLE);
                                        }
                                        catch (Exception ignored) { }
                                    }
                                });
                                thumbnailThread.start();
                            }

                            // Enables the ad buttons and, through the inverted flag in
                            // setButtonsClickable, disables the more and replay buttons.
                            setButtonsClickable(true);

                        } catch ( Exception e) {     //load ad view failed

                            e.printStackTrace();
                            onRequestError("-1000","");
                            if ( adListener != null ) {
                                adListener.onAdPassBack();
                                adListener.onAdError(adInfos.getAdId(), "-10");
                                adState = 1;
                            }
                        }

                    } else {
                        onRequestError("-1000","");
                        if ( adListener != null ) {
                            adListener.onAdPassBack();
                            adListener.onAdError(adInfos == null ? "-1" : adInfos.getAdId(), "-10");
                            adState = 1;
                        }

                    }

                } catch (Exception e) {
                    // Any exception thrown while parsing reports "-1030", with the same listener
                    // calls as the other load failures.
                    onRequestError("-1030","");
                    if ( adListener != null ) {
                        adListener.onAdPassBack();
                        adListener.onAdError(adInfos == null ? "-1" : adInfos.getAdId(), "-10");
                        adState = 1;
                    }

                }
                break;

            // onAdStarted fires when the start-tag request completes, not at the moment the video
            // starts.
            case REQUEST_AD_START:

                if ( adListener != null ) {
                    setButtonsClickable(true);
                    adListener.onAdStarted(adInfos.getAdId());
                }
                break;

            case REQUEST_FIRST_QUARTILE:

                if ( adListener != null ) {
                    adListener.onAdFirstQuartile(adInfos.getAdId());
                }
                break;

            case REQUEST_MIDPOINT:

                if ( adListener != null ) {
                    adListener.onAdMidpoint(adInfos.getAdId());
                }
                break;

            case REQUEST_THIRD_QUARTILE:

                // Only the third quartile has its own guard. The first quartile and the midpoint
                // depend on quartileState in the timer alone.
                if ( !thirdQuartileSent && adInfos != null ) {
                    thirdQuartileSent = true;

                    if ( adListener != null ) {
                        adListener.onAdThirdQuartile(adInfos.getAdId());
                    }
                }
                break;

            // The complete and skip replies trigger no callbacks here. onAdComplete and onAdSkiped
            // were already sent directly by the finish and skip handlers.
            case REQUEST_AD_COMPLETE:


                break;

            case REQUEST_PROGRESS:

                if ( adInfos != null ) {

                    if ( adListener != null ) {
                        adListener.onAdProgress(adInfos.getAdId());
                    }
                }

                break;

            case REQUEST_SKIP:

                break;

            // All three click codes end in onAdClicked. openLink sends no request when the
            // tracking URL is empty, so in that case this callback never fires.
            case REQUEST_CLICK_BOTTOM_LEFT:

                if ( adListener != null ) {
                    adListener.onAdClicked(adInfos.getAdId());
                }
                break;

            case REQUEST_CLICK_TOP_LEFT:

                if ( adListener != null ) {
                    adListener.onAdClicked(adInfos.getAdId());
                }
                break;

            case REQUEST_CLICK_TOP_RIGHT:

                if ( adListener != null ) {
                    adListener.onAdClicked(adInfos.getAdId());
                }
                break;
        }

    }

    /**
     * =========================================================
     * Private Methods
     * =========================================================
     */

    /**
     * Loads the ad video and starts playback once it is prepared.
     */

    private boolean loadVideo(){

        // Without ad info or a player, reports "-2001" and listener code "-20", resets the ad, and
        // returns false so that start stops.
        if ( adInfos == null || adPlayer == null ) {
            onRequestError("-2001","");

            if ( adListener != null ) {
                adListener.onAdError(adInfos == null ? "-1" : adInfos.getAdId(), "-20");
            }
            resetAd();
            return false;
        }

        try {

            adPlayer.setVideoURI(adInfos.getMediaFileUrl());
            adPlayer.requestFocus();
            // Removing any earlier timeout message first keeps at most one load timeout pending.
            timeoutHandler.removeMessages(AD_FINISH_AD_REQUEST_TIMEOUT);
            Message msg = new Message();
            msg.what = AD_FINISH_AD_REQUEST_TIMEOUT;
            timeoutHandler.sendMessageDelayed(msg, AD_REQUEST_TIMEOUT);

            adPlayer.setOnPreparedListener( new PerplAdPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {

                    // If the ad info was cleared before preparation finished, the player is
                    // released and "-2002" is reported with ad id "-1".
                    if ( adInfos == null ) {
                        if ( adPlayer != null ) {
                            adPlayer.release();
                        }

                        onRequestError("-2002","");
                        if ( adListener != null ) {
                            adListener.onAdError("-1", "-20");
                        }
                        resetAd();
                        return;
                    }

                    // Builds the TimerTask that startTimer schedules at the end of this callback.
                    initTimers();

                    if ( mp != null ) {

                        // get the current orientation of the device
                        int deviceOrientation = CommonUtils.getOrientation(context);
                        // The player only receives a parent size that onSizeChanged has already
                        // recorded for this orientation, meaning one above 0.
                        if (deviceOrientation == Configuration.ORIENTATION_PORTRAIT) {
                            orientation = Configuration.ORIENTATION_PORTRAIT;
                            adPlayer.setCurrentOrientation(orientation);
                            if (portraitWidth > 0 && portraitHeight > 0) {
                                adPlayer.setParentViewSize( orientation, portraitWidth, portraitHeight );
                            }
                        } else {
                            orientation = Configuration.ORIENTATION_LANDSCAPE;
                            adPlayer.setCurrentOrientation(orientation);
                            if (landscapeWidth > 0 && landscapeHeight > 0) {
                                adPlayer.setParentViewSize( orientation, landscapeWidth, landscapeHeight );
                            }
                        }
                        // Runs after the player knows its orientation and parent size, because
                        // resizeLayers reads both.
                        resizeLayers();

                        int duration = mp.getDuration();

                        try {
                            // Keeps the charge point at least one second before the end. With
                            // duration 15000, a charge time of 20000 or 14500 becomes 14000, while
                            // 10000 stays 10000.
                            if (adInfos.getChargeTime() >= duration - 1000) {
                                chargeTime = duration - 1000;
                            } else {
                                chargeTime = adInfos.getChargeTime();
                            }
                        } catch (NumberFormatException e) {
                            chargeTime = adInfos.getChargeTime() - 1000;
                        }

                        if (adInfos != null ) {

                            mLastSendTag = 0;
                            // Quartile positions in milliseconds, compared against the player
                            // position on every timer tick.
                            firstQuartileTime = adInfos.getQuarterTime(1);
                            midpointTime = adInfos.getQuarterTime(2);
                            thirdQuartileTime = adInfos.getQuarterTime(3);


                            // These layouts are shown only when ad info has the icon. The buttons
                            // inside them stay invisible until the timer passes each icon's
                            // offset.
                            if (adInfos.isIconsAvailable(100)) {
                                mBottomLeftLayout.setVisibility(VISIBLE);
                            } else {
                                mBottomLeftLayout.setVisibility(View.INVISIBLE);
                            }


                            if (adInfos.isIconsAvailable(300)) {
                                mTopRightLayout.setVisibility(VISIBLE);
                            } else {
                                mTopRightLayout.setVisibility(View.INVISIBLE);
                            }

                            // Every playback starts with the counter showing and the skip button
                            // hidden. MSG_SKIP_COUNTER swaps them when the count reaches zero.
                            if (mSkipButton != null) {
                                mSkipButton.setVisibility(View.INVISIBLE);
                            }
                            if (mSkipCounterButton != null) {
                                mSkipCounterButton.setVisibility(VISIBLE);
                            }

                            // Playback starts, mScreenLoad allows taps, and the timer begins at
                            // once with a 50 ms period.
                            adPlayer.start();
                            mScreenLoad = true;
                            startTimer(TIMER_START, 0, timerPeriod );

                        }

                    } else {
                        // A null MediaPlayer in the callback reports "-2003" and resets the ad.
                        onRequestError("-2003","");
                        if ( adListener != null ) {
                            adListener.onAdError(adInfos.getAdId(), "-20");
                        }
                        resetAd();
                    }
                }
            });

        } catch (Exception e) {
            // Exceptions from setting the URI or attaching the listener report "-2004", reset the
            // ad, and return false.
            e.printStackTrace();
            onRequestError("-2004","");
            if ( adListener != null ) {
                adListener.onAdError(adInfos.getAdId(), "-20");
            }
            resetAd();
            return false;
        }

        return true;
    }

    /**
     * Resizeing view caused setting new view layout value.
     */
    private void resizeLayers() {
        // Centres the video with letterboxes and then sizes the icon layer to the video width at
        // 16:9. The base size is the stored portrait or landscape size for the current
        // orientation.
        CommonUtils.ScreenSize screenSize;

        if (adPlayer != null && playerContainer != null ) {

            // get the width / height of the video, this can be used for adjusting the video layers and icon layers proportions
            screenSize = adPlayer.getVideoSize();
            // Nothing is laid out until the player reports a positive video size.
            if ( screenSize.getWidth() <= 0 || screenSize.getHeight() <= 0 ) {
                return;
            }

            // set up the default width and height for the letterboxes
            int width;
            int height;
            int letterBoxSize = 0;

            // set the values here based on the current orientation
            if ( orientation == Configuration.ORIENTATION_LANDSCAPE ) {
                width = landscapeWidth;
                height = landscapeHeight;
            } else {
                width = portraitWidth;
                height = portraitHeight;
            }

            //video 재생되는 영상의 left/right 레터박스 부분 위치 조절
            if ( width == screenSize.getWidth() ) {
                if ( letterboxLeft != null ) {
                    letterboxLeft.setVisibility(View.INVISIBLE);
                }
                if ( letterboxRight != null ) {
                    letterboxRight.setVisibility(View.INVISIBLE);
                }
            } else {

                // Splits the spare width, with the odd pixel going to the right: 1080 against a
                // 960-pixel video gives 60 and 60, while 1081 gives 60 and 61.
                letterBoxSize = (width - screenSize.getWidth()) / 2;

                LinearLayout.LayoutParams leftParam = (LinearLayout.LayoutParams)letterboxLeft.getLayoutParams();
                LinearLayout.LayoutParams rightParam = (LinearLayout.LayoutParams)letterboxRight.getLayoutParams();

                leftParam.width = letterBoxSize;
                rightParam.width = ((width - screenSize.getWidth()) - letterBoxSize);

                if ( letterboxLeft != null ) {
                    letterboxLeft.setLayoutParams(leftParam);
                    letterboxLeft.setVisibility(View.VISIBLE);
                }
                if ( letterboxRight != null ) {
                    letterboxRight.setLayoutParams(rightParam);
                    letterboxRight.setVisibility(View.VISIBLE);
                }
            }

            //video 재생되는 영상의 top/bottom 레터박스 부분 위치 조절
            if ( height == screenSize.getHeight() ) {

                if ( letterboxTop != null ) {
                    letterboxTop.setVisibility(View.INVISIBLE);
                }
                if ( letterboxBottom != null ) {
                    letterboxBottom.setVisibility(View.INVISIBLE);
                }
            } else {

                // The same split applies vertically: 607 against a 540-pixel video leaves 67,
                // giving 33 on top and 34 at the bottom.
                letterBoxSize = (height - screenSize.getHeight()) / 2;

                LinearLayout.LayoutParams topParam = (LinearLayout.LayoutParams)letterboxTop.getLayoutParams();
                LinearLayout.LayoutParams bottomParam = (LinearLayout.LayoutParams)letterboxBottom.getLayoutParams();

                topParam.height = letterBoxSize;
                bottomParam.height = ((height - screenSize.getHeight()) - letterBoxSize);

                if ( letterboxTop != null ) {
                    letterboxTop.setLayoutParams(topParam);
                    letterboxTop.setVisibility(View.VISIBLE);
                }
                if ( letterboxBottom != null ) {
                    letterboxBottom.setLayoutParams(bottomParam);
                    letterboxBottom.setVisibility(View.VISIBLE);
                }
            }

            // sets the playerContainer layout params
            //레이아웃 파라미터 변경: 가로 MATCH_PARENT, 세로 = 영상 높이
            LinearLayout.LayoutParams playerContainerParam = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, screenSize.getHeight() );
            playerContainerParam.weight = 0;
            playerContainerParam.gravity = Gravity.CENTER;

            // The row holding the video becomes exactly as tall as the video, so the top and
            // bottom letterboxes take up the rest.
            if ( mVideoBottomLayout != null ) {
                mVideoBottomLayout.setLayoutParams(playerContainerParam);
            }


            //icon layer의 width 설정 좌상단 아이콘 위치유지
            layerLayoutSetting( screenSize.getWidth() , screenSize.getWidth() * 9 / 16 );

            // player container size = video width, 16:9
            LinearLayout.LayoutParams iconLayerParam = new LinearLayout.LayoutParams(screenSize.getWidth(), screenSize.getWidth()*9/16);


            // The container gets the same width and 16:9 height that were passed to
            // layerLayoutSetting just above, so the icon margins line up with it; a width of 960
            // gives 960 by 540.
            if ( playerContainer != null ) {
                playerContainer.setLayoutParams(iconLayerParam);
            }
        }
    }

    /**
     * =========================================================
     * public Methods
     * =========================================================
     */

    public void onConfigurationChanged() {
        // Called by the host. It only refreshes the player's drawable state and does not recompute
        // the layout.
        if ( adPlayer != null ) {
            adPlayer.refreshDrawableState();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void onResume() {
        // Hides the end-screen views and restarts playback only after an onPause that actually
        // paused the player. pausedByUser stays set until resetAd.
        if ( pausedByUser && adPlayer != null ) {
            if ( mThumbnailButton != null ) {
                mThumbnailButton.setVisibility(View.INVISIBLE);
            }
            if ( mMoreButton != null ) {
                mMoreButton.setVisibility(View.INVISIBLE);
            }
            if ( mReplayButton != null ) {
                mReplayButton.setVisibility(View.INVISIBLE);
            }
            adPlayer.start();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Acts only when the width changes. The first size seen in each orientation is stored
        // once, while the player always receives the new width and its 16:9 height: 720 gives 720
        // by 405.
        if ( adPlayer != null && oldw != w ) {

            if (CommonUtils.getOrientation(context) == Configuration.ORIENTATION_PORTRAIT) {
                orientation = Configuration.ORIENTATION_PORTRAIT;
                adPlayer.setCurrentOrientation(orientation);

                if ( portraitWidth == -1 && portraitHeight == -1) {
                    portraitWidth = w;
                    portraitHeight = w * 9 / 16;
                }
            } else {

                orientation = Configuration.ORIENTATION_LANDSCAPE;
                adPlayer.setCurrentOrientation(orientation);

                if ( landscapeWidth == -1 && landscapeHeight == -1) {
                    landscapeWidth = w;
                    landscapeHeight = w * 9 / 16;
                }
            }

            adPlayer.setParentViewSize( orientation, w, w * 9 / 16 );
            resizeLayers();
        }

        // Updated on every call, including height-only changes. buildLayout reads these values on
        // replay.
        videoWidth = w;
        videoHeight = w * 9 / 16;
    }

    public void destroy() {

        // Tear-down order: drop pending network tasks, the load timeout, the timer and queued
        // counter messages, unregister the phone listeners, then stop and release the player.
        connectionManager.clearTask();
        timeoutHandler.removeMessages(AD_FINISH_AD_REQUEST_TIMEOUT);

        cancelAllTimers();
        buttonHandler.removeMessages(MSG_SKIP_COUNTER);
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        telephonyManager.listen(serviceStateListener, PhoneStateListener.LISTEN_NONE);

        if ( adPlayer != null ) {

            try {
                // Pause and stop run only while the player is playing. Exceptions from reset are
                // logged, and release is still called afterwards.
                if(adPlayer.isPlay()){
                    adPlayer.pause();
                    adPlayer.stop();
                }
                adPlayer.reset();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            adPlayer.release();
        }

        mIsPerplPlaying = false;

        // With the player gone, the null checks elsewhere skip any later player calls.
        adPlayer = null;

        try {
            removeAllViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the playback buttons and shows the thumbnail end screen.
     */
    private void showEndScreen() {

        // Runs on buttonHandler through MSG_RESET_BUTTONS. It hides the five ad buttons, shows the
        // thumbnail, and makes more and replay visible and clickable.
        if ( mSkipButton != null ) {
            mSkipButton.setVisibility(View.INVISIBLE);
        }
        if ( mSkipCounterButton != null ) {
            mSkipCounterButton.setVisibility(View.INVISIBLE);
        }
        if ( mTopLeftButton != null ) {
            mTopLeftButton.setVisibility(View.INVISIBLE);
        }
        if ( mTopRightButton != null ) {
            mTopRightButton.setVisibility(View.INVISIBLE);
        }
        if ( mBottomLeftButton != null ) {
            mBottomLeftButton.setVisibility(View.INVISIBLE);
        }

        if ( mThumbnailButton != null ) {
            mThumbnailButton.setVisibility(VISIBLE);
        }
        if ( mMoreButton != null ) {
            mMoreButton.setVisibility(VISIBLE);
            mMoreButton.setClickable(true);
        }
        if ( mReplayButton != null ) {
            mReplayButton.setVisibility(VISIBLE);
            mReplayButton.setClickable(true);
        }
    }

    /**
     * The ad buttons take the given flag, while more and replay take the opposite, so passing true
     * enables the ad controls and disables the end screen. The thumbnail is never clickable.
     */
    private void setButtonsClickable( boolean clickable ) {

        if ( playerContainer != null ) {
            playerContainer.setClickable(clickable);
        }

        if ( mSkipButton != null ) {
            mSkipButton.setClickable(clickable);
        }

        if ( mTopLeftButton != null ) {
            mTopLeftButton.setClickable(clickable);
        }
        if ( mTopRightButton != null ) {
            mTopRightButton.setClickable(clickable);
        }
        if ( mBottomLeftButton != null ) {
            mBottomLeftButton.setClickable(clickable);
        }
        if ( mMoreButton != null ) {
            mMoreButton.setClickable(!clickable);
        }
        if ( mReplayButton != null ) {
            mReplayButton.setClickable(!clickable);
        }
        if ( mThumbnailButton != null ) {
            mThumbnailButton.setClickable(false);
        }
        mIsButtonClickable = clickable;
    }

    private void resetAd() {
        // Order: stop the timer, reset the player, post the end screen (it runs later on the
        // handler), then clear the per-playback flags so the next playback sends start and
        // skip-state again.
        cancelAllTimers();

        pausedByUser = false;


        if ( adPlayer != null ) {
            adPlayer.reset();
        }

        buttonHandler.sendEmptyMessage(MSG_RESET_BUTTONS);


        startSent = false;
        mIsPerplPlaying = false;
        mScreenLoad = false;
        skipStateSent = false;
        adState = 1;
    }

    /**
     * Same reset as resetAd, but the end screen is posted only when withMessage is true.
     */
    private void resetAdWithMessage(boolean withMessage) {

        cancelAllTimers();

        pausedByUser = false;

        if ( adPlayer != null ) {
            adPlayer.reset();
        }

        if ( withMessage ) {
            buttonHandler.sendEmptyMessage(MSG_RESET_BUTTONS);
        }

        startSent = false;
        mIsPerplPlaying = false;
        mScreenLoad = false;
        skipStateSent = false;
        adState = 1;
    }

    private void openLink(int type, String url, String track) {

        // Pausing and clearing mIsPerplPlaying mark the ad as interrupted while the link is open.
        if ( adPlayer != null && adPlayer.canPause() ) {
            adPlayer.pause();
        }

        mIsClickViewerShown = true;
        mIsPerplPlaying = false;

        // A tracking request, and therefore the later onAdClicked, happens only when the tracking
        // URL is not empty.
        if ( !track.equals("") ) {
            connectionManager.sendDataRequest(type, track, null);
        }

        // A browsable ACTION_VIEW with no component or selector leaves the choice of app to the
        // system, based on the URL.
        Intent i= new Intent(Intent.ACTION_VIEW);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.addCategory(Intent.CATEGORY_BROWSABLE);
        i.setComponent(null);
        i.setSelector(null);
        i.setData(Uri.parse(url));
        // No FLAG_ACTIVITY_NEW_TASK is set, so context must be an Activity context for
        // startActivity to work.
        context.startActivity(i);

    }

    // ---------------------------------------        TIMER METHODS      ---------------------------------------
    private void startTimer(int timerType, int delay, int period) {

        switch (timerType) {
            case TIMER_START:
                // Schedules only when initTimers has built a task and no timer is running. The
                // delay and the period are in milliseconds.
                if (timerTask != null && !timerRunning ) {
                    timerRunning = true;
                    timer = new Timer();

                    //delay: timer wiil take initiation during period
                    //period: timer repeat rate
                    timer.schedule(timerTask, delay, period);
                }
                break;
        }
    }

    public void initTimers() {
        // A cancelled TimerTask cannot be scheduled again, and this block cancels the task without
        // clearing it. The order onPrepared relies on is therefore stopTimer (which nulls the
        // task), then initTimers (which builds a new one), then startTimer.
        if (timer != null) {
            timer.cancel();

            //purge(): 취소된 작업을 타이머 큐에서 제거
            timer.purge();

            if (timerTask != null) {
                timerTask.cancel();
            }
        }

        if (timerTask == null) {
            timerTask = new TimerTask() {

                @Override
                public void run() {

                    try {
                        // Runs on the Timer's own thread and does work only while the player is
                        // playing. All view changes go through buttonHandler.
                        if ( adPlayer != null && adPlayer.isPlay() ) {

                            buttonHandler.sendEmptyMessage(MSG_SKIP_COUNTER);

                            // Sends the charge tag once, when the position first reaches
                            // chargeTime.
                            if ( !progressSent && adPlayer.getCurrentPosition() >= chargeTime ) {
                                progressSent = true;
                                connectionManager.sendDataRequest(REQUEST_PROGRESS, adInfos.getChargeTag(), null);
                            }

                            // The else-if chain sends at most one quartile per tick. A jump from 0
                            // past the third quartile sends the first quartile, the midpoint and
                            // the third quartile on three ticks, 50 ms apart.
                            if ( quartileState == 1 && adPlayer.getCurrentPosition() >= firstQuartileTime ) {
                                quartileState = 2;
                                connectionManager.sendDataRequest(REQUEST_FIRST_QUARTILE, adInfos.getQuarterTag(1), null);

                            } else if ( quartileState == 2 && adPlayer.getCurrentPosition() >= midpointTime ) {
                                quartileState = 3;
                                connectionManager.sendDataRequest(REQUEST_MIDPOINT, adInfos.getQuarterTag(2), null);

                            } else if ( quartileState == 3 && adPlayer.getCurrentPosition() >= thirdQuartileTime ) {
                                quartileState = 4;
                                connectionManager.sendDataRequest(REQUEST_THIRD_QUARTILE, adInfos.getQuarterTag(3), null);

                            }

                            // Once the position passes an icon's offset, the show message is
                            // posted again on every later tick.
                            if (adPlayer.getCurrentPosition() >= adInfos.getIconOffSetTime(100)) {
                                buttonHandler.sendEmptyMessage(MSG_SHOW_BOTTOM_LEFT_BUTTON);
                            }

                            if (adPlayer.getCurrentPosition() >= adInfos.getIconOffSetTime(300)) {
                                buttonHandler.sendEmptyMessage(MSG_SHOW_TOP_RIGHT_BUTTON);
                            }
                        }
                    }catch(Exception ex){
                        // Any exception stops the timer for the rest of this playback.
                        ex.printStackTrace();
                        cancelAllTimers();
                    }
                }
            };
        }
    }

    private void cancelAllTimers() {
        stopTimer(TIMER_STOP);
        stopTimer(TIMER_START);
    }

    /**
     * Does nothing when no timer is running. Otherwise it cancels and nulls both the Timer and the
     * TimerTask so that initTimers will create new ones.
     */
    private void stopTimer(int timerType) {
        switch (timerType) {
            case TIMER_START:
                if (timerRunning) {
                    timerRunning = false;

                    if (timer != null) {
                        timer.cancel();
                        timer.purge();
                        timer = null;
                    }

                    if (timerTask != null) {
                        timerTask.cancel();
                        timerTask = null;
                    }
                }
                break;
        }
    }

    // ---------------------------------------        PHONE STATE HANDLER      ---------------------------------------

    /**
     * Registers event handlers for regular phone events and service mode events.
     */
    private void registerPhoneListeners() {

        // The telephonyManager assigned here is also used by setParamString and by destroy, which
        // unregisters both listeners.
        telephonyManager = (TelephonyManager) context.getSystemService( Context.TELEPHONY_SERVICE );
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        telephonyManager.listen(serviceStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);

    }

    /**
     * Called by ConnectionManager for failed requests and by this class for its own errors.
     * Example: code "-2000" with msg "-38" appends "&err=-2000&vErr=-38" to the ad-info error URL.
     * Nothing is sent before ad info exists.
     */
    @Override
    public void onRequestError(String errorCode, String msg) {
        // "-100" means no network: the report could not go out either
        if(adInfos != null && !"-100".equals(errorCode))
            connectionManager.sendDataRequest(REQUEST_ERROR, adInfos.getErrorUrl()+"&err="+errorCode+"&vErr="+msg, null);
    }

    public void onPause() {
        // Marks the pause as one that onResume may undo, and only when the player's
        // getCurrentState is above 0.
        if ( adPlayer != null && adPlayer.getCurrentState() > 0 ) {
            pausedByUser = true;
            adPlayer.pause();

        }
    }

    /**
     * Releases the player, then runs the full destroy.
     */
    public void onDestroy() {
        if ( adPlayer != null ) {
            adPlayer.release();
        }

        cancelAllTimers();
        destroy();

    }

    /**
     * Back navigation tears the view down completely instead of only pausing it.
     */
    public void onBackPressed() {
        cancelAllTimers();
        destroy();
    }


    /**
     * Sets the volume of the media player
     * @param volume a value between 0 and 100
     */
    public void setVolume(int volume ) {
        if (adPlayer == null) return;
        // Converts 0 to 100 into 0.0 to 1.0: 35 gives 0.35.
        float playerVolume = (float)volume / 100;
        adPlayer.setVolume(playerVolume);
    }

    /**
     * Reflects mIsPerplPlaying, which openLink clears even though the ad itself has not finished.
     */
    public boolean isPerplAdPlaying() {
        return mIsPerplPlaying;
    }

    // ---- INTERNAL METHODS

    private void cancelRequests() {
        // Drops the pending ConnectionManager tasks, the same first step destroy takes.
        connectionManager.clearTask();
    }

    public String getGoogleAdId(){
        return googleAdId;
    }
    /**
     * Results land in fields that setParamString reads later. If the lookup throws, hasGoogleAdId
     * stays false and the caller's own values are used.
     */
    public void GoogleAdId(){

        //네트워크는 UI Thread 밖에서 작동해야됨
        Thread adIdThread = new Thread() {
            public void run() {

                AdvertisingIdClient.Info adInfo = null;

                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(PerplVideoAdView.this.context.getApplicationContext());
                    googleAdId = adInfo.getId();

                    // Limited tracking maps to "N" and anything else to "Y".
                    if (adInfo.isLimitAdTrackingEnabled()){
                        adTrackingFlag = "N";
                    }else{
                        adTrackingFlag = "Y";
                    }
                    hasGoogleAdId = true;
                } catch (IOException | GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                }

            }
        };
        adIdThread.start();
    }


    /**
     * Replaces the two digits before a three-letter extension: with "a/b510.png" and 7, the last
     * six characters "10.png" split into "10" and "png", and the result is "a/b507.png". Any
     * exception returns an empty string.
     */
    public String skipCounterParsing(String counterFileName, int playedTime) {

        String modifyFileName = "";
        try {
            String beforeFileName = counterFileName.substring(0, counterFileName.length()-6);   //itemNumber 6자리 전까지
            String itemNumber = counterFileName.substring(counterFileName.length()-6, counterFileName.length());  //itemNumber 6자리
            String[] divisionItemNumber = itemNumber.split("\\.");      //itemNumber와 확장자 분리

            String timeNumber = "00" + String.valueOf((playedTime));
            String timeUrlId = timeNumber.substring(timeNumber.length()-2, timeNumber.length());

            modifyFileName= beforeFileName+timeUrlId+"."+divisionItemNumber[1];

        } catch (Exception e) {
            e.printStackTrace();
        }

        return modifyFileName;
    }

    /**
     * Like getLandingUrl, this requires a loaded adInfos.
     */
    public String getAdTitle(){
        return adInfos.getAdTitle();
    }

    public String getLandingUrl(){
        return adInfos.getLandingUrl();
    }


    /**
     * Callbacks to the host. Each one receives the ad id, or "-1" or an empty string when no ad id
     * is available.
     */
    public interface PerplAdListener {

        /**
         * Fires after ad info parses with a valid id, once the load time has been stored.
         */
        void onAdLoaded(String adId);

        /**
         * Fires when the start-tag request completes, after the video has begun.
         */
        void onAdStarted(String adId);

        void onAdFirstQuartile(String adId);

        void onAdMidpoint(String adId);

        void onAdThirdQuartile(String adId);

        /**
         * Fires when playback finishes, before the end tag is sent.
         */
        void onAdComplete(String adId);

        void onAdProgress(String adId);

        /**
         * Fires when a click-tracking request completes, for the top-left, top-right, bottom-left
         * or more buttons.
         */
        void onAdClicked(String adId);

        /**
         * Fires on a skip tap, before the skip tag is sent and the ad is reset.
         */
        void onAdSkiped(String adId);

        /**
         * Fires from stop when ad info is loaded, with "-1" in place of an empty id.
         */
        void onAdStop(String adId);

        /**
         * errorCode is a short listener code such as "-10", "-20", "-21" or "-41", separate from
         * the longer code sent to the error URL.
         */
        void onAdError(String adId, String errorCode);

        /**
         * Fires once per playback, when the skip countdown first reaches zero.
         */
        void onAdSkipStateChange(String adId);

        /**
         * Fires together with onAdError on load-stage failures: throttled requests, query or parse
         * failures, image-loading failures and the load timeout. Playback errors do not trigger
         * it.
         */
        void onAdPassBack();

    }
}
