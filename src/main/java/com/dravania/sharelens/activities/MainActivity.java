/*
 * Runs the camera viewfinder screen of a lens-sharing app, with a side drawer that lists this
 * device's own lens and nearby lenses. onCreate builds the collaborators that live as long as the
 * activity: the preview provider, the shared ChordController, a CameraController and the sound
 * set. Every onStart rebuilds the whole view tree through initUiControls, which creates a new
 * UiController and PreviewControl and starts the camera, and onStop tears that preview down again.
 * Once the camera reports it is ready, the init listener sizes the preview, buffers and thumbnail
 * array. From then on, each preview frame is handed to the CameraController and queued on a single
 * worker thread that makes the self thumbnail and, when this device is the server, submits the
 * frame to the ChordController. Taps and pinches become focus and zoom requests to the
 * ChordController, guarded by the shared isZooming, zoomingEnded and rawX/rawY fields.
 */
package com.dravania.sharelens.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.EasyTracker;
import com.samsung.android.sdk.groupplay.SgpGroupPlay;
import com.dravania.camera.LO;
import com.dravania.camera.RotationManager;
import com.dravania.camera.controls.CameraInitListener;
import com.dravania.camera.controls.PreviewControl;
import com.dravania.camera.controls.PreviewFrameLayout;
import com.dravania.camera.memory.BufferManager;
import com.dravania.sharelens.CamApi;
import com.dravania.sharelens.ChordController;
import com.dravania.sharelens.PreviewListener;
import com.dravania.sharelens.PreviewProvider;
import com.dravania.sharelens.R;
import com.dravania.sharelens.ServerState;
import com.dravania.sharelens.SnapshotOptions;
import com.dravania.sharelens.adapter.DrawerAdapter;
import com.dravania.sharelens.adapter.DrawerItem;
import com.dravania.sharelens.billing.BillingApi;
import com.dravania.sharelens.billing.BillingFactory;
import com.dravania.sharelens.billing.BillingHelper;
import com.dravania.sharelens.core.SoundManager;
import com.dravania.sharelens.net.GroupPlayState;
import com.dravania.sharelens.platform.ShareLensApplication;
import com.dravania.sharelens.platform.WifiDirectChangeListener;
import com.dravania.sharelens.ui.Popup;
import com.dravania.sharelens.ui.SimplePopup;
import com.dravania.sharelens.ui.UiController;
import com.dravania.sharelens.util.CameraController;
import com.dravania.sharelens.util.JoinedNodeIteratorCallback;
import com.dravania.sharelens.util.SharelensPrefs;
import com.dravania.sharelens.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Acts as the camera preview callback, as the CamApi that carries out picture, focus, zoom and
 * torch requests, and as the listener for Wi-Fi state changes registered with the application.
 */
public class MainActivity extends Activity implements Camera.PreviewCallback, CamApi, WifiDirectChangeListener {

    /**
     * Downscale factor for the self thumbnail: a 640x480 preview becomes a 160x120 bitmap in
     * onPreviewFrame.
     */
    private static final int DIVIDER = 4;
    private CameraController camController;
    private SoundManager soundManager;
    public static final boolean DEMOMODE = false;
    /**
     * Stays null until the camera init callback allocates it from the preview size, and the frame
     * runnable skips thumbnail work while it is null.
     */
    private int[] thumbnail;
    /**
     * Preview size read back from the camera during init; onPreviewFrame uses it to interpret
     * every frame buffer, so it must be set before frames arrive.
     */
    private Camera.Size size;
    /**
     * Receives the JPEG bytes from high-quality shots in requestPicture; when it is null, the
     * bytes are dropped.
     */
    private Camera.PictureCallback pictureCallback;
    /**
     * A single thread, so frame tasks run one at a time in arrival order and off the camera
     * callback; it is shut down in onDestroy.
     */
    private ExecutorService uiExecutor = Executors.newSingleThreadExecutor();
    DrawerAdapter drawerAdapter;
    public DrawerLayout drawerLayout;
    /**
     * Created in the camera init callback with one buffer set that sized to the preview.
     */
    BufferManager bufMan;
    ImageView imageView;


    @Override
    protected void onResume() {
        super.onResume();  // Always call the superclass method first
        if (getBillingApi() != null) {
            getBillingApi().requestPurchasedItems();
        }
        // Defaults to the current time, so with no stored start date the one-day test below is
        // false and no message appears.
        long value = SharelensPrefs.getValueAsLong(this, SharelensPrefs.START_DATE, System.currentTimeMillis());
        // 1000*60*60*24 is 86,400,000 ms, or one day, which still fits in an int; once the first
        // start is more than a day old, every resume shows the upgrade message.
        if (value < (System.currentTimeMillis() - (1000 * 60 * 60 * 24))) {
            uiController.notifyUpgradeMessage();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only BILLING_REQ_CODE is passed to the billing API, and only while billing is enabled.
        if (requestCode == BillingFactory.BILLING_REQ_CODE && getBillingHelper().isBillingEnabled()) {
            getBillingApi().onActivityResult(requestCode, resultCode, data);
        }
    }

    public BillingApi getBillingApi() {
        return billingApi;
    }

    /**
     * Wraps whatever billingApi holds at call time in a new helper, so callers should fetch it
     * again rather than keep it.
     */
    public BillingHelper getBillingHelper(){
        return new BillingHelper(billingApi, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);

        // The billing API is obtained once, but initialize runs on every start; it can still be
        // null, so every use below is guarded.
        if(this.billingApi==null){
            this.billingApi = BillingFactory.getBillingApi();
        }
        if(this.billingApi!=null) {
            this.billingApi.initialize(this);
        }
        // Must run before the next lines, because it replaces the content view and creates the
        // uiController and previewControl they use.
        initUiControls();
        uiController.updateShootModeGlyph();
        Util.setCameraDisplayOrientation(this, 0, previewControl.getCameraInstance());
        showLastTakenPhoto();
        reorientControls(getResources().getConfiguration());
        // Paired with the null registration in onStop, so Wi-Fi callbacks only reach a started
        // activity.
        ShareLensApplication.instance.setWifiDirectChangeListener(this);
        // A null state makes onChangeState read the current Wi-Fi state itself, so the connection
        // popups are checked on each start.
        onChangeState(null);
        uiController.onServerStateChanged();
        boolean hasShared = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("hasshared", false);
        if(!hasShared){
            uiController.popupNotSharedMessage();
        }
        // The first start stores its own time as START_DATE; onResume runs after onStart, so its
        // one-day check already sees this value.
        long value =  SharelensPrefs.getValueAsLong(this, SharelensPrefs.START_DATE, 0);
        if(value==0){
            value = System.currentTimeMillis();
            SharelensPrefs.setValueAsLong(this, SharelensPrefs.START_DATE, value);
        }
        ShareLensApplication app = (ShareLensApplication) getApplicationContext();

        if(app.isSamsung3MonthTrial()) {
            // The long literals are needed: 90 days is 7,776,000,000 ms, which would overflow an
            // int. A start older than 90 days shows the expired dialog, and one between 76 and 90
            // days old shows the trial warning.
            if (value < System.currentTimeMillis() - (1000l * 60l * 60l * 24l * 90)) {
                DialogHelper.createAndShowTrialExpiredDialog(this);
            } else if (value < System.currentTimeMillis() - (1000l * 60l * 60l * 24l * 76)) {
                DialogHelper.createAndShowTrialDialog(this, 0);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
        // The preview view is removed and the camera released, because the next onStart builds a
        // new PreviewControl and adds it again.
        frameLayout.removeView(previewControl);
        previewControl.stopCamera();
        ShareLensApplication.instance.setWifiDirectChangeListener(null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientation changes are handled here without recreating the activity, so the camera
        // display angle, aspect ratio and control positions are all refreshed.
        setOrientation(newConfig);
        reorientControls(newConfig);
    }

    /**
     * Moves the shutter, progress thumbnail, mode button and popup between layouts. In landscape,
     * the shutter sits centred on the right edge; in portrait, it sits centred at the bottom. Each
     * addRule with 0 clears the rule used by the other orientation, so switching back and forth
     * does not leave conflicting rules behind.
     */
    private void reorientControls(Configuration newConfig) {
        ImageView takePictureButton = (ImageView)findViewById(R.id.takePictureButton);
        RelativeLayout.LayoutParams takePictureContainerParams = (RelativeLayout.LayoutParams) takePictureButton.getLayoutParams();
        RelativeLayout progressObject = (RelativeLayout) findViewById(R.id.progressimage);
        RelativeLayout popupObject = (RelativeLayout) findViewById(R.id.popupLayoutOuter);
        RelativeLayout.LayoutParams popupParams =  (RelativeLayout.LayoutParams) popupObject.getLayoutParams();
        RelativeLayout.LayoutParams progressparams=  (RelativeLayout.LayoutParams) progressObject.getLayoutParams();
        RelativeLayout modeButtonLayout = (RelativeLayout) findViewById(R.id.modebuttonlayout);
        RelativeLayout.LayoutParams modeButtonParams =  (RelativeLayout.LayoutParams) modeButtonLayout.getLayoutParams();
        if(newConfig.orientation== Configuration.ORIENTATION_LANDSCAPE){
            takePictureContainerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
            takePictureContainerParams.addRule(RelativeLayout.CENTER_VERTICAL, 1);
            takePictureContainerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            takePictureContainerParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
            progressparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
            progressparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            // Margins are given in dp and converted to pixels, so they scale with screen density.
            int paddingPx = (int) Util.convertDpToPixel(7f, this);
            int imageRight = (int) Util.convertDpToPixel(25f, this);
            int modeButtonSide = (int) Util.convertDpToPixel(30f, this);
            progressparams.setMargins(paddingPx,paddingPx, imageRight,paddingPx);
            modeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
            modeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            modeButtonParams.setMargins(paddingPx,paddingPx, modeButtonSide,paddingPx);
            // In landscape, the popup keeps 100 dp clear on the right, where the shutter sits;
            // portrait resets it to no margin.
            popupParams.setMargins(0,0,(int) Util.convertDpToPixel(100f, this),0);
        } else {
            takePictureContainerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
            takePictureContainerParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
            takePictureContainerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            takePictureContainerParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            progressparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            progressparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
            int paddingPx = (int) Util.convertDpToPixel(7f, this);
            int imageBottom = (int) Util.convertDpToPixel(25f, this);
            int modeButtonSide = (int) Util.convertDpToPixel(30f, this);
            progressparams.setMargins(paddingPx, paddingPx, paddingPx,imageBottom);
            modeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            modeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
            modeButtonParams.setMargins(paddingPx,paddingPx,paddingPx,modeButtonSide);
            popupParams.setMargins(0,0,0,0);
        }
        progressObject.setLayoutParams(progressparams);
        takePictureButton.setLayoutParams(takePictureContainerParams);
        progressObject.requestLayout();
        frameLayout.requestLayout();
    }

    /**
     * aspectRatio is the preview width over its height. A 640x480 preview gives 1.333 in landscape
     * and is inverted to 0.75 in portrait.
     */
    private void setOrientation(Configuration newConfig) {
        Util.setCameraDisplayOrientation(this, 0, previewControl.getCameraInstance());
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            frameLayout.setAspectRatio(aspectRatio);
        } else {
            frameLayout.setAspectRatio(1.0 / aspectRatio);
        }
    }

    /**
     * Used until the camera init callback replaces it with the real preview ratio.
     */
    private double aspectRatio = 1.33;
    PreviewControl previewControl;
    private ChordController chordController;
    /**
     * Set while an autofocus run is in flight; requestFocus drops requests that arrive while it is
     * set.
     */
    private AtomicBoolean focusOngoing = new AtomicBoolean(false);
    private AtomicBoolean selfThumbShowing = new AtomicBoolean(false);
    PreviewFrameLayout frameLayout;
    private SgpGroupPlay groupPlayApi;
    private String currentServerNode;

    public void closeDrawers(){
        drawerLayout.closeDrawers();
    }

    /**
     * Builds the drawer handler for a remote lens. It makes that node the current server and
     * closes the drawer.
     */
    public View.OnClickListener createNodeClickListener(final String nodeName){
        return new View.OnClickListener(){

            public void onClick(View view) {
                chordController.setCurrentServer(nodeName);
                drawerLayout.closeDrawers();
            }

        };
    }

    /**
     * The index refers to the order in which initUiControls adds the items. For example, index 2
     * is the "ownstate" text under "My Lens".
     */
    public void setDrawerItemText(String header, int index) {
        items.get(index).setHeader(header);
        drawerAdapter.notifyDataSetChanged();
    }

    /**
     * Passes the empty node name. notifyNewThumb and the self thumbnail listener also use the
     * empty name for this device.
     */
    public View.OnClickListener onSelfClick = new View.OnClickListener(){

        public void onClick(View view) {
            chordController.setCurrentServer("");
            drawerLayout.closeDrawers();
        }

    };
    public View.OnClickListener onPrefsClick = new View.OnClickListener(){

        public void onClick(View view) {
            startActivity(new Intent(MainActivity.this, SettingsActivity.class));
        }

    };
    public View.OnClickListener onGroupPlayClick = new View.OnClickListener(){

        public void onClick(View view) {
            ((ShareLensApplication)MainActivity.this.getApplication()).startGroupPlay();
        }

    };
    public View.OnClickListener onWhyUpgradeClick = new View.OnClickListener(){

        public void onClick(View view) {
            uiController.popupWhyUpgrade();
        }

    };
    /**
     * While not sharing, this opens the share setup screen; any other server state is switched to
     * OFF.
     */
    public View.OnClickListener onShareButtonClick = new View.OnClickListener(){

        public void onClick(View v) {
            // share or stop sharing
            if(chordController.getServerState()== ServerState.OFF){
                Intent intent = new Intent(MainActivity.this, SetupShareActivity.class);
                startActivity(intent);
            } else {
                chordController.setServerState(ServerState.OFF);
            }
        }

    };

    /**
     * Cleared and refilled on every initUiControls, so drawer indices stay fixed by the order in
     * which items are added there.
     */
    List<DrawerItem> items = new ArrayList<DrawerItem>();
    private UiController uiController;
    private BillingApi billingApi;
    private String wifiId = "";
    private WifiP2pManager manager;
    private WifiP2pManager.Channel channel;
    private PreviewProvider previewProvider;
    /**
     * The last touch position in screen coordinates, recorded by OnFocusTap and used by
     * OnFocusClick as the focus point.
     */
    int rawX=0;
    int rawY=0;
    /**
     * True between scale begin and end; while it is set, taps neither record a position nor
     * request focus.
     */
    AtomicBoolean isZooming = new AtomicBoolean(false);
    /**
     * Time of the last pinch step or pinch end; OnFocusClick ignores clicks within 1000 ms of it.
     */
    long zoomingEnded = 0;

    private void initUiControls() {
        // Replaces the whole view tree on every start, so every view lookup and listener below is
        // new each time.
        setContentView(R.layout.layout_with_drawer);

        // Without this, each repeated start would append a second copy of the drawer entries.
        items.clear();

        //Populate drawer items.
        items.add(DrawerItem.createHeader("ShareLens", onShareButtonClick));
        items.add(DrawerItem.createSmallHeader("My Lens", R.drawable.ic_action_camera));
        items.add(DrawerItem.createItalicsText("Not shared", "ownstate"));
        items.add(DrawerItem.createOwnPreview(onSelfClick, onShareButtonClick));
        items.add(DrawerItem.createSmallHeader("Nearby Lenses", R.drawable.ic_action_cameras));
        items.add(DrawerItem.createItalicsText("None nearby, None shared", "nearbystate"));
        items.add(DrawerItem.createClickItem(onPrefsClick, "Preferences", R.drawable.ic_action_gear));
        // The Group Play entry only appears where the application reports Group Play as available.
        if(((ShareLensApplication)getApplication()).isGroupPlayAvailable())items.add(DrawerItem.createClickItem(onGroupPlayClick, "Group Play Setup", R.drawable.ic_action_groupplay));
        BillingHelper helper = getBillingHelper();
        // "Why Upgrade?" is added only for the lite version.
        if(!helper.isFullVersionEnabled())items.add(DrawerItem.createClickItem(onWhyUpgradeClick, "Why Upgrade?", R.drawable.ic_action_bulb));

        final ImageView drawerHandle = (ImageView)findViewById(R.id.drawerHandle);
        // Any touch on the handle opens the drawer, and returning true consumes the event.
        drawerHandle.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                View left_drawer = findViewById(R.id.left_drawer);
                if(!drawerLayout.isDrawerOpen(left_drawer)){
                    drawerLayout.openDrawer(left_drawer);
                }
                return true;
            }});
        drawerHandle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                View left_drawer = findViewById(R.id.left_drawer);
                if(!drawerLayout.isDrawerOpen(left_drawer)){
                    drawerLayout.openDrawer(left_drawer);
                }
            }});
        drawerAdapter = new DrawerAdapter(this, items);
        ListView list = (ListView) findViewById(R.id.left_drawer);
        list.setAdapter(drawerAdapter);
        // The UiController has to exist before the ChordController is given it, and it needs the
        // adapter just created.
        uiController = new UiController(drawerAdapter, this, chordController);
        chordController.setUiController(uiController);
        frameLayout = (PreviewFrameLayout) findViewById(R.id.frame_layout);
        previewControl = new PreviewControl(this);
        // OnFocusTap records the touch point and returns false, so the click still reaches
        // OnFocusClick, which then uses that point.
        previewControl.setOnTouchListener(new OnFocusTap());
        previewControl.setOnClickListener(new OnFocusClick());
        ImageButton modeButton = (ImageButton)findViewById(R.id.modebutton);
        modeButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                uiController.showLensOptions();
            }

        });
        ImageView imageView = (ImageView)findViewById(R.id.imageView);
        imageView.setOnTouchListener(new OnFocusTap());
        ImageView takePictureButton = (ImageView)findViewById(R.id.takePictureButton);
        takePictureButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Flash and shoot mode come from preferences, with defaults off and "high".
                final SnapshotOptions opts = new SnapshotOptions();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                opts.flash = prefs.getBoolean("flashenabled", false);
                opts.shotmode = prefs.getString("shootmode", "high");

                BillingHelper helper = getBillingHelper();
                final boolean liteVersion = !helper.isFullVersionEnabled();
                // The lite version always shoots in fast mode without flash.
                if(liteVersion) {
                    opts.flash = false;
                    opts.shotmode = "fast";
                }

                Runnable runnable = new Runnable(){
                    public void run() {
                        chordController.requestPictureFromServer(opts);
                        // Sound ids 3 and 2 are the shutter sounds registered in onCreate for high
                        // and fast mode.
                        if("high".equals(opts.shotmode)) soundManager.playSound(3);
                        if("fast".equals(opts.shotmode)) soundManager.playSound(2);
                        if (liteVersion) {
                            // In the lite version, this blocks the thread running the shot for one
                            // second after the request.
                            Util.safeSleep(1000);
                        }
                    }
                };

                boolean delayEnabled = prefs.getBoolean("delayenabled", false);
                // With delay on, the UiController decides when the shot runs; otherwise it runs at
                // once on the click thread.
                if(delayEnabled){
                    uiController.delayShot(runnable);
                } else {
                    runnable.run();
                }
            }
        });
        final ImageView progressLayout = (ImageView)findViewById(R.id.progressThumb);
        progressLayout.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {
                // The null default means nothing opens until a photo path has been stored.
                String lastPhotoPath = Util.getPrefsValue(MainActivity.this, "lastphotopath", null);
                if(lastPhotoPath!=null) {
                    long photoId = Util.lookupImage(getContentResolver(), lastPhotoPath);
                    Util.showInGallery(MainActivity.this, lastPhotoPath, photoId, progressLayout, uiController.getLastPhotoThumb());
                }
            }

        });
        FrameLayout layout = (FrameLayout) findViewById(R.id.frame);

        // callback from the self-send thumbs..
        chordController.setReceivedFrameCallback(uiController);
        // and init the thumbs
        chordController.forEachJoinedNode(new JoinedNodeIteratorCallback(){
            public void node(ChordController.JoinedNode node) {
                // Each joined node is sent this device's current state, so their views of it match
                // the rebuilt UI.
                chordController.sendCurrentState(node.getName());
            }
        } );

        // Runs when PreviewControl has opened the camera. It sets the preview size, buffers,
        // aspect ratio, thumbnail array and picture size, then starts the preview.
        previewControl.setCameraInitializeListener(new CameraInitListener(){
            public void OnCameraInitialized(Camera camera) {

                try {
                    if(camera==null){
                        // Routed through runOnUiThread so the toast is shown on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainActivity.this, "Could not initialize camera. Make sure other camera apps are not running", Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    Display display = getWindowManager().getDefaultDisplay();
                    Point displaySize = new Point();
                    display.getSize(displaySize);

                    int maxPreviewWidth = displaySize.x;
                    int maxPreviewHeight = displaySize.y;
                    // The long side is treated as the width. For example, a 1080x1920 portrait
                    // display is looked up as 1920x1080.
                    if (displaySize.x < displaySize.y) {
                        maxPreviewWidth = displaySize.y;
                        maxPreviewHeight = displaySize.x;
                    }

                    Camera.Size optimalSize = com.dravania.camera.Util.getBestPreviewSize(maxPreviewWidth, maxPreviewHeight, camera.getParameters());
                    Camera.Parameters params = camera.getParameters();

                    LO.i("camparams : " + params.flatten().replace(";", "\n"));


                    // If the camera rejects the preview size, this is only logged; the size read
                    // back below reflects what the camera actually kept.
                    try {
                        params.setPreviewSize(optimalSize.width, optimalSize.height);
                        LO.i("setting preview size to " + optimalSize.width + "x" + optimalSize.height);
                        camera.setParameters(params);
                    } catch (Exception e) {
                        LO.e("failed to set preview size", e);
                    }


                    PreviewFrameLayout previewFrameLayout = (PreviewFrameLayout) findViewById(R.id.frame_layout);

                    Camera.Size previewSize = camera.getParameters().getPreviewSize();

                    // One buffer set is created and handed to PreviewControl. onPreviewFrame
                    // returns each buffer once the worker is done with it.
                    int bufs = 1;
                    MainActivity.this.bufMan = new BufferManager(bufs, previewSize.width, previewSize.height);

                    for(int i=0; i < bufs; i++)previewControl.addBufferSet(bufMan.getFreeBufferSet());

                    // A 1280x720 preview gives 1.777, which is used directly in landscape and
                    // inverted in portrait by setOrientation.
                    aspectRatio = (double) previewSize.width / previewSize.height;
                    previewControl.setPreviewCallback(MainActivity.this, false);

                    size = camera.getParameters().getPreviewSize();
                    frameLayout.setAspectRatio(aspectRatio);
                    setOrientation(getResources().getConfiguration());
                    // Only stored in params here; it takes effect when the parameters are applied
                    // further down.
                    params.setJpegQuality(90);
                    // For a 640x480 preview, this allocates 480*480/4 = 57,600 ints.
                    thumbnail = new int[size.height * size.height / DIVIDER];

                    LO.i("Camerainit 1");
                    final List<Camera.Size> supportedPictureSizes = camera.getParameters().getSupportedPictureSizes();
                    Camera.Size bestPictureSize = null;
                    // pick the largest picture size with a 16:9 ratio
                    for (Camera.Size pictureSize : supportedPictureSizes) {
                        // A size is only tested for the ratio if it is larger than the current
                        // best. For example, with 2048x1536, 1920x1080 and 1280x720 in that order,
                        // 4:3 is skipped on ratio, 1920x1080 (1.777) is taken, and 1280x720 has
                        // the smaller area.
                        if (bestPictureSize == null || (pictureSize.height * pictureSize.width) > (bestPictureSize.height * bestPictureSize.width)) {
                            final float ratio = pictureSize.width / (float) pictureSize.height;
                            if (almostEqual(ratio, 16 / 9f)) {
                                bestPictureSize = pictureSize;
                            }
                        }
                    }
                    // If no supported size is near 16:9, the camera's picture size is left
                    // unchanged.
                    if (bestPictureSize != null) {
                        params.setPictureSize(bestPictureSize.width, bestPictureSize.height);
                    }

                    LO.i("Camerainit 2");
                    // Applies the JPEG quality and picture size. Unlike the preview-size step, a
                    // failure here goes to the outer catch, so startPreview is then skipped.
                    camera.setParameters(params);
                    params = camera.getParameters();
                    LO.i(" *************************************************************************************************** ");
                    LO.i(" *************************************************************************************************** ");
                    LO.i("camparams : " + params.flatten().replace(";", "\n"));
                    LO.i(" *************************************************************************************************** ");
                    LO.i(" *************************************************************************************************** ");

                    previewFrameLayout.forceLayout();

                    // Started last, so the preview runs with the final parameters and buffers.
                    camera.startPreview();
                } catch(Exception e){
                    // Any failure during init is only logged, and the preview is not started.
                    Crashlytics.logException(e);
                }
            }

            private boolean almostEqual(float a, float b) {
                // Ratios within 0.1 count as equal, so 16:9 (1.777) accepts roughly 1.68 to 1.87
                // and rejects 5:3 (1.667).
                return Math.abs(a - b) < 0.1;
            }

            private void setParam(Camera camera, String paramName, String value) {
                Camera.Parameters params = camera.getParameters();
                try {
                    LO.i("Camerainit : Setting " + paramName + " to " + value);
                    params.set(paramName, value);
                    camera.setParameters(params);
                } catch (Exception e) {
                    LO.i("Camerainit : Could not set " + paramName + " to " + value);
                }
            }
        });
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener(){

            // Dragging does the same work as opening, so thumbnails start while the drawer is
            // still sliding in.
            public void onDrawerStateChanged(int newState) {
                if(newState ==DrawerLayout.STATE_DRAGGING){
                    uiController.notifyFocusEnd();
                    // The listener is keyed "self", and the check keeps it from being installed
                    // twice when a drag is followed by an open.
                    if (!previewProvider.hasListener("self")) {
                        installSelfThumbListener();
                    }
                    chordController.forEachJoinedNode(new JoinedNodeIteratorCallback(){
                        public void node(ChordController.JoinedNode node) {
                            chordController.requestThumbsForUser(node.getName(), "drawer");
                        }
                    });
                }
            }

            private void installSelfThumbListener() {
                previewProvider.installListener(new PreviewListener() {
                    public void onPreview(Bitmap b, int rot) {
                        // The empty node name marks the thumbnail as this device's own.
                        uiController.thumbReceived("", b, rot);
                    }
                }, "self");
            }

            public void onDrawerSlide(View drawerView,float slideOffset) {
                uiController.notifyFocusEnd();
            }

            public void onDrawerOpened(View drawerView) {
                uiController.notifyFocusEnd();
                if (!previewProvider.hasListener("self")) {
                    installSelfThumbListener();
                }
                chordController.forEachJoinedNode(new JoinedNodeIteratorCallback(){
                    public void node(ChordController.JoinedNode node) {
                        chordController.requestThumbsForUser(node.getName(), "drawer");
                    }
                });
            }

            public void onDrawerClosed(View drawerView) {
                // Removing the "self" listener stops onPreviewFrame from decoding self thumbnails,
                // since that work runs only while the listener exists.
                previewProvider.removeListener("self");
                chordController.forEachJoinedNode(new JoinedNodeIteratorCallback(){
                    public void node(ChordController.JoinedNode node) {
                        // Cancels the "drawer" thumbnail requests made when the drawer opened or
                        // was dragged.
                        chordController.cancelThumbsForUser(node.getName(), "drawer");
                    }
                });
            }
        });
        // Inserting at index 0 keeps the preview beneath the other children of the frame.
        layout.addView(previewControl, 0);
        previewControl.startCameraPreview();
        scrollDetector = new GestureDetector(this, new ScrollListener());
        pinchDetector = new ScaleGestureDetector(this, new ScaleListener());
        uiController.onShareAndOnlineStateChange();
        findViewById(R.id.upgradenowmain).setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        LO.init("ShareLens");
        // Created once per activity, so listeners installed on it outlive the view rebuilds in
        // onStart.
        previewProvider = new PreviewProvider();
        Crashlytics.start(this);


        // The ChordController belongs to the application; it and the new CameraController hold
        // references to each other.
        chordController = ((ShareLensApplication)getApplication()).getChordController();
        camController = new CameraController(this, chordController);
        chordController.setCamController(camController);
        soundManager = new SoundManager();
        soundManager.initSounds(this);
        // Sound ids 0 to 4 are used by number elsewhere, for example 2 and 3 for the shutter.
        soundManager.addSound(0, R.raw.shutter_slow2);
        soundManager.addSound(1, R.raw.clickshort);
        soundManager.addSound(2, R.raw.fastshutter);
        soundManager.addSound(3, R.raw.bettershutter);
        soundManager.addSound(4, R.raw.beep);
        // The welcome screen opens on every create until the "hidestarthelp" preference is set.
        boolean hideHelp = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("hidestarthelp", false);
        if(!hideHelp){
            Intent intent = new Intent(this, WelcomeActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(billingApi !=null)billingApi.shutdown();
        // shutdown lets frame tasks already queued finish and refuses new ones.
        uiExecutor.shutdown();
    }

    public SoundManager getSoundManager(){
        return soundManager;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * bytes is a buffer from PreviewControl's buffer set. It is returned only at the end of the
     * worker task, because both the thumbnail decode and the network submit read it after this
     * method returns.
     */
    public void onPreviewFrame(final byte[] bytes, Camera camera) {
        camController.onPreviewFrame(bytes, size.width, size.height);
        uiController.getTimeSinceLastRemoteFrame();
        previewControl.checkOpticalZoomStop();
        Runnable thumbRunnable = new Runnable(){
            public void run() {
                if(thumbnail!=null && previewProvider.hasListener("self")) {
                    // Decodes a frame scaled down by DIVIDER and rotated into thumbnail. For
                    // example, 640x480 gives a 160x120 ARGB bitmap.
                    com.dravania.camera.Util.decodeYUVSmaller(thumbnail, bytes, size.width, size.height, RotationManager.Rotation.R_270, DIVIDER, 1);
                    Bitmap bitmap = Bitmap.createBitmap(thumbnail, size.width / DIVIDER, size.height / DIVIDER, Bitmap.Config.ARGB_8888);
                    int currentRotation = uiController.getCurrentRotation();
                    previewProvider.onPreviewIsAvailable("self", bitmap, currentRotation);
                }
                // Only a device acting as server sends its frames out.
                if(chordController.isServer()){
                    chordController.submitFrame(size.width, size.height, bytes);
                }
                previewControl.returnUsedBuffer(bytes);
            }
        };
        uiExecutor.execute(thumbRunnable);
    }


    public void showLastTakenPhoto() {
        runOnUiThread(new Runnable(){
            public void run() {
                // An empty path is passed when no photo has been stored yet.
                String lastPhotoPath = Util.getPrefsValue(MainActivity.this, "lastphotopath", "");
                uiController.setLastPhoto(lastPhotoPath);
            }
        });
    }

    /**
     * Carries out a picture request in one of three modes. shotmode must not be null, and an
     * unknown mode does nothing. "high" takes a full picture with the chosen flash. "fast" and
     * "nine" add the node to CameraController lists, switching the torch on first when flash is
     * requested.
     */
    public void requestPicture(final SnapshotOptions opts, final String node) {
        LO.i("takepicture - requesting picture on server");
        if(opts.shotmode.equals("high")){
            previewControl.setFlashOnShoot(opts.flash);
            previewControl.getCameraInstance().takePicture(null, null, new Camera.PictureCallback() {

                public void onPictureTaken(byte[] bytes, Camera camera) {
                    LO.i("takepicture - picture taken! Woooha! " + bytes.length + " bytes");
                    if (pictureCallback != null) pictureCallback.onPictureTaken(bytes, camera);
                    // The preview is restarted after each shot, because the camera stops its
                    // preview to take a picture.
                    previewControl.startCameraPreview();
                }

            });
        }
        if(opts.shotmode.equals("fast")){
            if(opts.flash) {
                camController.setFlashTorch(true);
                // Blocks the calling thread for 700 ms, so the torch is already lit when the fast
                // capture is queued.
                Util.safeSleep(700);
            }
            camController.addNodeToFastList(node);
        }
        if(opts.shotmode.equals("nine")){
            if (opts.flash) {
                camController.setFlashTorch(true);
            }
            camController.addNodeToNineList(node);
        }
    }

    public void setPictureTakenCallback(Camera.PictureCallback pictureCallback) {
        this.pictureCallback = pictureCallback;
    }

    public void notifyNewThumb(final String nodename, final Bitmap bitmap) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Thumbnail views are found by tag: "node_self" for the empty name, and "node_"
                // plus the node name otherwise. A view not in the drawer is skipped.
                if(nodename.equals("")){
                    ImageView viewById = (ImageView)drawerLayout.findViewWithTag("node_self");
                    if(viewById!=null) viewById.setImageBitmap(bitmap);
                } else {
                    ImageView viewById = (ImageView) drawerLayout.findViewWithTag("node_" + nodename);
                    if(viewById!=null) viewById.setImageBitmap(bitmap);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        View left_drawer = findViewById(R.id.left_drawer);
        if(drawerLayout.isDrawerOpen(left_drawer)){
            drawerLayout.closeDrawer(left_drawer);
        } else {
            drawerLayout.openDrawer(left_drawer);
        }
        return false;
    }

    /**
     * Reacts to Wi-Fi changes, or to the current state when passed null. With Wi-Fi off, this
     * shows a setup popup unless this device is the Group Play server, which reconnects instead.
     * With Wi-Fi on, connection type "1" requires a connected state, and a changed Wi-Fi id
     * triggers a reconnect. connection_type is parsed as an integer, with "0" as the default.
     */
    public void onChangeState(NetworkInfo.State state) {
        if(state==null){
            state= ShareLensApplication.instance.getCurrentWifiState();
        }
        WifiManager manager = ShareLensApplication.instance.getWifiManager();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if(!manager.isWifiEnabled()){
            GroupPlayState gps = ((ShareLensApplication)getApplication()).getGroupPlayState();
            LO.i("LENSCHORD - Wifi(not enabled) state change to " + state + " gps=" + gps);
            if(gps!=GroupPlayState.SERVER) {
                View.OnClickListener clickListener = new View.OnClickListener() {
                    public void onClick(View view) {
                        startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                        uiController.closeCurrentPopup(new Handler(), 0);
                    }
                };
                Popup popup = new SimplePopup("WIFI is disconnected. Setup is required.", clickListener, "Tap to setup WIFI");
                uiController.popup(popup, 10, -1);
            } else {
                chordController.reconnect(Integer.parseInt(prefs.getString("connection_type", "0")));
            }
        } else {
            LO.i("LENSCHORD - Wifi(enabled) state change to " + state);
            if(prefs.getString("connection_type", "0").equals("1")) {
                if(state != NetworkInfo.State.CONNECTED){
                    View.OnClickListener clickListener = new View.OnClickListener(){
                        public void onClick(View view) {
                            startActivity( new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                            uiController.closeCurrentPopup(new Handler(), 0);
                        }};
                    Popup popup = new SimplePopup("WIFI Direct not enabled. Setup is required.", clickListener, "Tap to setup WIFI");
                    uiController.popup(popup, 10, -1);
                }
            }
            if(ShareLensApplication.instance.didWifiIdChange()) {
                chordController.reconnect(Integer.parseInt(prefs.getString("connection_type", "0")));
            }
        }
    }

    /**
     * Only one focus runs at a time. focusOngoing is cleared in the autofocus callback, or when the
     * request fails, and requests that arrive meanwhile are dropped.
     */
    public void requestFocus(final Rect focusArea) {
        if(!focusOngoing.get()) {
            try {
                LO.i("LENSCHORD - starting focus");
                focusOngoing.set(true);
                Camera.Parameters params = previewControl.getCameraInstance().getParameters();
                // Focus areas are set only where the camera supports at least one; otherwise
                // autofocus runs without an area.
                if (params!=null && params.getMaxNumFocusAreas() > 0) {
                    List<Camera.Area> areas = new ArrayList<Camera.Area>();
                    Camera.Area area = new Camera.Area(focusArea, 1);
                    areas.add(area);
                    params.setFocusAreas(areas);
                    previewControl.getCameraInstance().setParameters(params);
                }
                uiController.notifyFocusStart(focusArea, 0);
                previewControl.startCameraFocus(new Camera.AutoFocusCallback() {
                    public void onAutoFocus(boolean b, Camera camera) {
                        LO.i("LENSCHORD - focus done " + b);
                        focusOngoing.set(false);
                        uiController.notifyFocusEnd();
                    }
                });
            } catch (Exception e){
                // Clearing the flag here keeps one failed request from blocking all later focus
                // requests.
                focusOngoing.set(false);
                Crashlytics.logException(e);
            }
        }
    }

    public void requestZoom(int i) {
        previewControl.changeZoom(i);
    }

    /**
     * Created during construction, so it posts to the thread that built the activity.
     */
    private Handler handler = new Handler();
    private GestureDetector scrollDetector;
    private ScaleGestureDetector pinchDetector;

    public Handler getHandler(){
        return handler;
    }
    /**
     * The pinch detector sees every touch before any view does, and the event is still dispatched,
     * so taps keep reaching the preview listeners.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        pinchDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    private class ScrollListener implements GestureDetector.OnGestureListener {
        public boolean onDown(MotionEvent motionEvent) {
            return false;
        }

        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
            return false;
        }

        public void onLongPress(MotionEvent motionEvent) {
        }

        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
            Log.i("scroll", "scrolled " + v1);
            return true;
        }

        public void onShowPress(MotionEvent motionEvent) {
        }

        public boolean onSingleTapUp(MotionEvent motionEvent) {
            if(!isZooming.get()) {
                // Raw screen coordinates are sent, and taps are ignored while a pinch is in
                // progress.
                chordController.requestFocusFromServer((int) motionEvent.getRawX(), (int) motionEvent.getRawY());
            }
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        // lastBackPressed starts at 0, so the first press always shows the prompt; a second press
        // within 2000 ms finishes the activity.
        if(lastBackPressed < System.currentTimeMillis() - 2000) {
            Popup popup = new SimplePopup("Exit Sharelens?", null, "click \"back\" again to exit");
            uiController.popup(popup, 20, 2000);
            lastBackPressed = System.currentTimeMillis();
        } else {
            finish();
        }
    }

    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

        float lastVal = 0;

        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            LO.i("ZOOM SPAN " + scaleGestureDetector.getCurrentSpan() + " - " + (scaleGestureDetector.getCurrentSpan()-scaleGestureDetector.getPreviousSpan()));
            // The change in finger span since the last event is divided by 10 using integer
            // division. For example, +25 px gives 2, -25 px gives -2, and 9 px gives 0.
            int space = (int) (scaleGestureDetector.getCurrentSpan() - scaleGestureDetector.getPreviousSpan());
            space = space / 10;
            lastVal = space;
            BillingHelper helper = getBillingHelper();
            // Lite users get the upgrade message instead of a zoom request.
            if(helper.isFullVersionEnabled()){
                chordController.requestZoomFromServer(space);
            } else {
                uiController.notifyUpgradeMessage();
            }
            // Updated on every scale step, so the 1000 ms click guard counts from the latest step
            // and not only from the end.
            zoomingEnded = System.currentTimeMillis();
            LO.i("zoom ended " + System.currentTimeMillis());
            return true;
        }

        public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
            lastVal = 0;
            // Marks the pinch as started, so taps stop recording and requesting focus.
            isZooming.set(true);
            return true;
        }

        public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
            isZooming.set(false);
            zoomingEnded = System.currentTimeMillis();
            LO.i("zoom ended "+System.currentTimeMillis());
        }

    }

    long lastBackPressed = 0;

    private final class OnFocusTap implements View.OnTouchListener {
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // The position is frozen while zooming, so a finger lifted after a pinch does not move
            // the focus point.
            if(!isZooming.get()) {
                rawX = (int) motionEvent.getRawX();
                rawY = (int) motionEvent.getRawY();
            }
            // Returning false lets the view go on to its click handling.
            return false;
        }
    }

    private final class OnFocusClick implements View.OnClickListener {
        public void onClick(View view) {
            long diff = System.currentTimeMillis() - zoomingEnded;
            LO.i("click " + diff + " since last zoom");
            // A click is ignored within 1000 ms after zooming; for example, a click 800 ms after
            // the pinch ends is dropped.
            if(!isZooming.get() && diff>1000) {
                chordController.requestFocusFromServer(MainActivity.this.rawX, MainActivity.this.rawY);
            }
        }
    }

    public PreviewProvider getPreviewProvider(){
        return previewProvider;
    }

    public PreviewControl getPreviewControl(){
        return previewControl;
    }

    public void notifyDrawerItemsChanged() {
        drawerAdapter.notifyDataSetChanged();
    }

    public void setFlashTorch(boolean enabled) {
        // Switches the torch on the current PreviewControl, which is replaced on every onStart.
        previewControl.setFlashlight(enabled);
    }
}
