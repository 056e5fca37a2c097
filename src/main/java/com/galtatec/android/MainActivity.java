/*
 * Runs the song player's main screen. It keeps the song catalogue, the user playlists and the
 * playing list, shows the state of a bound PlayerService in the controls and the turntable views,
 * and manages downloads of song files. The catalogue is read from serialized caches at start and
 * fetched from a web API on every resume; setMP3Source swaps it in, rebuilds the generated
 * playlists and repairs saved lists on a worker thread. Playback commands go to the service
 * through PlayerServiceInterface, and the service answers with PLAYBACK_STATE broadcasts that
 * drive the setPlayerUi methods. Download state and progress are kept per song URL under
 * concurrentDownloadLock, with one AsyncTask per song started on demand or by two throttled
 * background threads. A link that opens the activity carries a name and a query that either build
 * a playing list or import an equalizer preset.
 */
package com.galtatec.android;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.audiofx.Visualizer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dd.CircularProgressButton;
import com.google.android.exoplayer.PEQ;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.galtatec.android.equalizer.EqualizerActivity;
import com.galtatec.android.vertical.VerticalRecyclerViewFastScroller;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides being the activity, it is the listener for several widgets: onClick serves views tagged
 * with an MP3ListItem or, on the playlists page, with a playlist index; the seek bar callbacks
 * drive seeking; the tab callbacks refilter search results; onMenuItemClick handles every popup
 * built here; and the panel callbacks react to the turntable panel opening and closing. getHelper
 * meets HelperContext.
 */
public class MainActivity extends ActionBarActivity implements
        OnClickListener,
        OnSeekBarChangeListener,
        ActionBar.TabListener,
        PopupMenu.OnMenuItemClickListener,
        HelperContext,
        SlidingUpPanelLayout.PanelSlideListener {


    /**
     * Download progress is a percentage per song URL. 100 marks a complete file on disk. 0 marks a
     * song with no file and no running download, which is what the pending counts and the
     * download-or-delete menu choice test for.
     */
    public static final int DOWNLOAD_PROGRESS_COMPLETE                      = 100;
    public static final int DOWNLOAD_PROGRESS_NONE                          = 0;
    /**
     * Number of generated playlists that setMP3Source puts at the head of playlists. Index 8 is
     * therefore the first user playlist, which setMP3Source creates as the favourites list when
     * none exists and which onClick keeps from being renamed or deleted.
     */
    public static final int NUM_DEFAULT_PLAYLIST                            = 8;
    /**
     * Page indices of the view pager. TAB_PLAYER also matches the first action bar tab, which
     * getSearchResults reads as the unfiltered list.
     */
    public static final int TAB_PLAYER                                      = 0;
    public static final int TAB_PLAYLISTS                                   = 1;
    /**
     * Request codes passed to startActivityForResult and told apart in onActivityResult. Equalizer
     * refreshes the EQ button, settings may rescan downloads, playlist edit reloads playlists, and
     * album details builds a playing list.
     */
    public static final int REQUEST_SETTINGS_ACTIVITY                       = 0;
    public static final int REQUEST_EDIT_PLAYLIST                           = 1;
    public static final int REQUEST_ALBUM_DETAILS                           = 2;
    public static final int REQUEST_EQUALIZER_ACTIVITY                      = 3;
    /**
     * Request code of the audio-recording request made when the turntable panel expands.
     * onRequestPermissionsResult reacts to this code alone, while onCreate asks with code 0.
     */
    public static final int MY_PERMISSIONS_RECORD_AUDIO                     = 1;
    /**
     * DownloadAllThread waits while this many downloads run. DownloadAllMP3InPlayingListThread
     * compares against this plus one, so it allows three.
     */
    public static final int MAX_PARALLEL_DOWNLOAD                           = 2;
    /**
     * Length in milliseconds of one fade of the morphing background. With reverse repeat, a fade
     * out and back takes 8000 ms.
     */
    public static final int MORPHING_BACKGROUND_TRANSIT_TIME                = 4000;
    /**
     * Download states per song URL. setDownloadStateStart moves STOPPED to STARTED, a successful
     * DownloadTask sets FINISHED and two seconds later SETTLED, and failure or cancel returns to
     * STOPPED. A running task stops copying when it sees STOPPING. The scans set files already
     * found on disk straight to SETTLED.
     */
    public static final int STATE_STOPPED                                   = 0;
    public static final int STATE_STARTED                                   = 1;
    public static final int STATE_STOPPING                                  = 2;
    public static final int STATE_FINISHED                                  = 3;
    public static final int STATE_SETTLED                                   = 4;
    /**
     * Largest playlist that sharePlaylist turns into a link; longer lists get an alert instead.
     */
    public static final int MAX_NUM_ITEM_TO_SHARE                           = 40;
    /**
     * Alpha out of 255 given to the repeat and shuffle backgrounds when the mode is off; 255 shows
     * them on.
     */
    public static final int ALPHA_NOT_CHECKED                               = 100;

    // Binder interface for the communication between background service
    protected PlayerServiceInterface serviceInterface                       = null;
    /**
     * Built in setupMediaService, whose callback sets serviceInterface once the service is bound.
     * serviceInterface is null before that and after a disconnect, which is why most calls on it
     * sit in try blocks that drop the failure.
     */
    protected ServiceConnection serviceConnection                           = null;

    // download progress and other data structure
    protected HashMap<String, Integer> downloadState;
    /**
     * Both maps are keyed by song URL and written under concurrentDownloadLock. downloadState
     * holds the STATE_ values and downloadProgress holds the 0 to 100 percentage. Returning from
     * settings with a new root path replaces both maps before rescanning.
     */
    protected HashMap<String, Integer> downloadProgress;
    /**
     * Set only in onDestroy. Once it is true, the seek bar polling loop ends, running
     * DownloadTasks stop copying, and their onPostExecute skips all updates.
     */
    protected boolean killAllThread                                         = false;
    /**
     * True while a DownloadAllThread started by the Wi-Fi receiver runs. The thread clears it as
     * it ends.
     */
    protected boolean downloadAllStarted                                    = false;
    /**
     * Starts auto-download on Wi-Fi broadcasts. It is registered in onCreate and again after
     * settings, and unregistered in onDestroy.
     */
    protected WifiStateChangeReceiver wifiStateChangeReceiver               = null;
    /**
     * Set in setupMediaService. playItem, positionOfFirstDownloadedItemOrHaveWifi and both
     * download threads read Wi-Fi connectivity from it.
     */
    protected ConnectivityManager connectionManager                         = null;
    protected DownloadAllThread downloadAllThread                           = null;
    protected DownloadAllMP3InPlayingListThread downloadAllMP3InPlayingListThread = null;
    /**
     * Guards the writes to downloadState and downloadProgress and the numConcurrentDownload
     * counter. The main thread, the AsyncTask callbacks and the download threads all touch these.
     */
    protected Object concurrentDownloadLock                                 = new Object();
    /**
     * Count of running DownloadTasks. onPreExecute increments it; onPostExecute (unless
     * killAllThread is set) or onCancelled decrements it.
     */
    protected int numConcurrentDownload                                     = 0;
    /**
     * Path of the opening link without its leading slash. It titles a playing list or preset built
     * from the link, and askForSavePlayingListIfSuitable uses it once and clears it.
     */
    String curlPlaylistName                                                 = "";
    /**
     * Query of the opening link, for example "12&40=<code>" for songs, or one containing item=EQ
     * for a preset. setMP3Source applies it after the song list loads and then clears it;
     * onNewIntent applies it at once.
     */
    String curlQuery                                                        = "";

    // main activity like UI and themes
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private CharSequence mDrawerTitle;
    private CharSequence mTitle;
    /**
     * Drawer entry titles. adjustUiForFragment also uses the first three as page titles, so pages
     * 0 to 2 must match drawer positions 0 to 2.
     */
    private String[] mDrawerTitles;
    /**
     * Created in onCreate before anything uses it. It supplies debug logging, session preferences,
     * the root path, alerts and web API calls.
     */
    protected Helper helper                                                 = null;
    protected MenuItem searchItem                                           = null;
    protected SearchView searchView                                         = null;
    protected  LinearLayout mainLayout                                      = null;
    protected RelativeLayout searchResultLayout                             = null;
    protected SearchResultListView searchResultListView                     = null;
    /**
     * Root path recorded when settings open. onActivityResult compares it on return to decide
     * whether downloaded files must be rescanned.
     */
    protected String rootPathBeforeChangeSetting;
    /**
     * Holds the three pages from pagerAdapter. Its current item also picks the options menu and
     * decides which list notifyDownloadProgressChanged refreshes.
     */
    private MyViewPager viewPager                                           = null;
    private MyFragmentPagerAdapter pagerAdapter                             = null;

    // playing controller elements
    private SeekBar slider;
    /**
     * title shows "id title (version)", elapsed shows mm:ss from onProgressChanged, and remaining
     * shows "-mm:ss" from the polling loop.
     */
    private TextView title, elapsed, remaining;
    private ImageView equalizerButton;
    private Button prevButton, nextButton, repeatButton;
    private ToggleButton shuffleButton, playPauseButton;
    /**
     * Created on the first lyrics request and kept. setPlayerUiPlaying moves it to the new song
     * when playback changes song.
     */
    private LyricsDialog lyricsDialog                                       = null;
    /**
     * Index into currentPlaylist of the song the service plays or buffers, or -1 when stopped.
     * Removing an earlier entry shifts it down by one, so the highlight stays on the same song.
     */
    private int playerPlayingIndex                                          = -1;
    /**
     * Length of the playing song in whole seconds, also the slider maximum. The polling loop
     * subtracts the elapsed seconds from it.
     */
    private long duration                                                   = 0;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch, so the polling loop does not move
     * the thumb while the user drags it.
     */
    private boolean seekBarDragging                                         = false;

    // Audio Visualizer
    protected VisualizerView visualizerView                                 = null;
    /**
     * Attached to the service's audio session by setAudioSessionId; it is released and replaced
     * whenever a new session id arrives.
     */
    protected Visualizer visualizer                                         = null;
    /**
     * Number of FFT bins grouped into each band, computed by traceAudioPeakLevel. A zero in band 0
     * means the grouping still has to be computed.
     */
    protected int[] visualizerBandSize                                      = new int[VisualizerView.NUM_BAND];
    /**
     * Average dB of each band, refilled on every FFT capture.
     */
    protected double[] dbAvg                                                = new double[VisualizerView.NUM_BAND];
    /**
     * Sampling rate in milliHertz of the last capture. A different rate makes traceAudioPeakLevel
     * regroup the bins.
     */
    protected int lastSamplingRate 				                                = 0;
    /**
     * Session id last given by the service.
     */
    protected int currentAudioSessionId                                     = 0;

    // data structure of data source for the player
    protected ArrayList<MP3ListItem> searchResult = new ArrayList<MP3ListItem>();
    /**
     * Song catalogue. setMP3Source replaces this reference, and Playlist objects built with it
     * resolve their song and version ids against it.
     */
    protected ArrayList<MP3ListItem> mp3List = new ArrayList<MP3ListItem>();
    /**
     * The NUM_DEFAULT_PLAYLIST generated lists come first, then the user lists;
     * customPlaylistIndexOffset counts the generated ones to map dialog rows to indices here.
     * Saved to playlist_list.dat.
     */
    protected ArrayList<Playlist> playlists = new ArrayList<Playlist>();
    /**
     * Playlist last passed to setCurrentPlaylist, preselected when saving the playing list.
     */
    protected Playlist lastOpenPlaylist = null;
    /**
     * The list the service plays. setCurrentPlaylist refills this same object instead of replacing
     * it, and it is saved to current_playing_list.dat for the service to reload.
     */
    protected Playlist currentPlaylist = new Playlist(mp3List, "", true);
    /**
     * Trimmed search text. An empty string matches every song.
     */
    protected String searchKeyword = "";


    // turntable Objects
    protected LinearLayout turntable;
    protected ImageView disc;
    protected ImageView coverImage;
    protected ImageView turntableNeedle;
    protected ImageView turntable_deck;
    protected ImageView turntable_background;
    protected ImageView effectBg;
    protected ImageView morphingBackground1;
    protected ImageView morphingBackground2;
    /**
     * Kept so onPanelStateChanged can cancel it when the turntable panel expands.
     */
    protected AlphaAnimation morphingBackgroundAnim;
    /**
     * True while the sliding panel is expanded; back then collapses the panel instead of leaving
     * the screen.
     */
    protected boolean turntableExpanded = false;
    /**
     * Records whether the cover and needle animations run, so toggleTurntableAnimation starts or
     * stops them only on a real change.
     */
    protected boolean turntableAnimating = false;

    // status
    protected ProgressDialog progressDialog = null;
    /**
     * Becomes true once the about screen is opened and is passed to the settings screen as an
     * extra.
     */
    protected boolean hackable = false;

    // updating lists
    protected boolean updatingMP3ListFromServer = false;
    /**
     * Set when the song list is swapped, so the search list rebuilds its section index the next
     * time openSearchView shows it.
     */
    protected boolean rebuildSectionIndexRequired = false;

    // data lists in edit mode
    protected AlertDialog.Builder addToPlaylistDialog;
    /**
     * Dialog builders made once in onCreate and reused. Each use sets a fresh input view and fresh
     * buttons before show.
     */
    protected AlertDialog.Builder newPlaylistTitleDialog;
    protected AlertDialog.Builder renamePlaylistTitleDialog;
    protected EditText renamePlaylistTitleInput;
    protected EditText newPlaylistTitleInput;

    // fragments
    private PlayerListFragment fragmentPlayer;
    private PlaylistListFragment fragmentPlaylist;
    private AlbumListFragment fragmentAlbum;

    // receivers
    protected PlaybackStateBroadcastReceiver playbackStateBroadcastReceiver = null;

    // popup menu related
    protected MP3ListItem popupMenuMP3;
    /**
     * popupMenuMP3 is the song the last song popup was for. popupMenuPlaylist is null for song
     * popups and set for playlist popups, and the share item tells the two apart by it.
     */
    protected Playlist popupMenuPlaylist;
    /**
     * Index in playlists of the card whose popup is open; it is passed to the edit screen.
     */
    protected int popupMenuPlaylistIndex;

    /**
     * Builds the screen in dependency order: views and dialogs first, then the link data from the
     * intent, the playback receiver, the caches, the search list, the Wi-Fi receiver and the
     * service last. The link must be read before loadCaches, which skips the cached playing list
     * when a song query will replace it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // bootstrap
        helper = new Helper(this);

        // navigation bar setup
        ActionBar bar = getSupportActionBar();
        // The home button opens the drawer through mDrawerToggle.
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setHomeButtonEnabled(true);
        bar.setHomeAsUpIndicator(R.drawable.ic_drawer);
        ActionBar.Tab tabButton;
        // Four action bar tabs for search results: all, downloaded, latest played and most played.
        // generateSearchResult tests indices 1 to 3, so the order matters. The tabs show only
        // while search is open.
        tabButton = bar.newTab();
        tabButton.setText(getString(R.string.mp3_list_spinner_all));
        tabButton.setTabListener(this);
        bar.addTab(tabButton);
        tabButton = bar.newTab();
        tabButton.setText(getString(R.string.mp3_list_spinner_downloaded));
        tabButton.setTabListener(this);
        bar.addTab(tabButton);
        tabButton = bar.newTab();
        tabButton.setText(getString(R.string.mp3_list_spinner_latest));
        tabButton.setTabListener(this);
        bar.addTab(tabButton);
        tabButton = bar.newTab();
        tabButton.setText(getString(R.string.mp3_list_spinner_most));
        tabButton.setTabListener(this);
        bar.addTab(tabButton);

        // fragments
        fragmentPlayer = new PlayerListFragment();
        // Fragments are created once and kept in fields; the pager adapter hands out these
        // instances instead of making new ones.
        fragmentPlaylist = new PlaylistListFragment();
        fragmentAlbum = new AlbumListFragment();

        // data list selection dialog setup
        addToPlaylistDialog = new AlertDialog.Builder(this);
        // Builders created once here. Later code sets their view, items and buttons on each use.
        addToPlaylistDialog.setTitle(getString(R.string.mp3_popup_menu_option_add_to_playlist));

        // new playlist title dialog setup
        newPlaylistTitleDialog = new AlertDialog.Builder(this);
        newPlaylistTitleDialog.setTitle(getString(R.string.mp3_new_playlist_dialog_title));
        newPlaylistTitleDialog.setMessage(getString(R.string.mp3_new_playlist_dialog_message));

        // rename title dialog setup
        renamePlaylistTitleDialog = new AlertDialog.Builder(this);
        renamePlaylistTitleDialog.setTitle(getString(R.string.playlist_rename_dialog_title));
        renamePlaylistTitleDialog.setMessage(getString(R.string.playlist_rename_dialog_message));

        // status data
        downloadState = new HashMap<String, Integer>();
        // Empty until the first scan. Missing keys read as STATE_STOPPED and progress 0.
        downloadProgress = new HashMap<String, Integer>();

        // drawer side menu
        mTitle = mDrawerTitle = getTitle();
        // Positions 0 to 2 are pages; positions 3 to 7 open other screens or web pages, as
        // DrawerItemClickListener shows.
        mDrawerTitles = getResources().getStringArray(R.array.drawer_titles);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mDrawerList.setAdapter(new NavDrawerListAdapter(this, new ArrayList<>(Arrays.asList(mDrawerTitles))));

        // Set the list's click listener
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        // While the drawer is open the bar shows mDrawerTitle; when it closes the bar shows
        // mTitle, the current page title.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open_accessibility, R.string.drawer_close_accessibility) {
            public void onDrawerClosed(View view) {
                getSupportActionBar().setTitle(mTitle);
            }
            public void onDrawerOpened(View drawerView) {
                getSupportActionBar().setTitle(mDrawerTitle);
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // view pager
        pagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
        // MyViewPager carries a swipe switch that setSwipeDisabled forwards to.
        viewPager = (MyViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        // Swiping to a page retitles the bar, refreshes that page and rebuilds the options menu,
        // the same as choosing the page in the drawer.
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                adjustUiForFragment(position);
            }
        });

        // audio playing controls
        slider = (SeekBar) findViewById(R.id.slider);
        // The slider stays disabled with a maximum of 0 until setPlayerUiPlaying sets the song
        // length in seconds.
        slider.setProgress(0);
        slider.setMax(0);
        slider.setEnabled(false);
        slider.setOnSeekBarChangeListener(this);
        title = (TextView) findViewById(R.id.title);
        elapsed = (TextView) findViewById(R.id.elapsed);
        remaining = (TextView) findViewById(R.id.remaining);
        equalizerButton = (ImageView) findViewById(R.id.toggleEQ);
        repeatButton = (Button) findViewById(R.id.repeat_button);
        shuffleButton = (ToggleButton) findViewById(R.id.shuffle_button);
        playPauseButton = (ToggleButton) findViewById(R.id.play_pause_button);
        playPauseButton.setChecked(false);
        playPauseButton.setLongClickable(true);
        // A long press on play/pause scrolls the player list to the playing song, but only on the
        // player page.
        playPauseButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(viewPager.getCurrentItem()==TAB_PLAYER){
                    fragmentPlayer.scrollToPlayingItem();
                }
                return true;
            }
        });
        prevButton = (Button) findViewById(R.id.prev_button);
        nextButton = (Button) findViewById(R.id.next_button);
        // The control buttons call the same public methods that take a View, passing null.
        shuffleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleShuffle(null);
            }
        });
        prevButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                prev(null);
            }
        });
        playPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayPause(null);
            }
        });
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                next(null);
            }
        });
        repeatButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleRepeat(null);
            }
        });

        // morphing background
        morphingBackground1 = (ImageView)findViewById(R.id.morphingBackground1);
        morphingBackground2 = (ImageView)findViewById(R.id.morphingBackground2);
        // Hardware layers for views that animate all the time, so fades and rotations redraw from
        // a cached layer.
        morphingBackground1.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        morphingBackground2.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Starts the background fade, which runs until the turntable panel expands.
        animateMorphingBackground();

        // The activity receives panel state changes so it can stop or restart the background and
        // ask for the recording permission.
        SlidingUpPanelLayout layout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        layout.addPanelSlideListener(this);
        // Tapping the expanded area opens the playing song's popup menu; popupTurntableSongMenu
        // does nothing when no song plays.
        findViewById(R.id.expanedArea).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popupTurntableSongMenu();
            }
        });

        // turntable
        turntable = (LinearLayout) findViewById(R.id.turntable);
        disc = (ImageView)findViewById(R.id.disc);
        coverImage = (ImageView)findViewById(R.id.coverImage);
        turntable_background = (ImageView)findViewById(R.id.turntable_background);
        turntable_deck = (ImageView)findViewById(R.id.turntable_deck);
        turntableNeedle = (ImageView) findViewById(R.id.turntable_head);
        disc.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        coverImage.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        turntable_background.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        turntableNeedle.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        turntable_deck.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Visualizer view and processor
        visualizerView = (VisualizerView) findViewById(R.id.visualizerView);
        // Starts with no band grouping, so the first FFT capture computes one.
        for (int band = VisualizerView.NUM_BAND - 1; band >= 0; band--) {
            visualizerBandSize[band] = 0;
        }

        // check the parameters from curl
        Uri myURI = getIntent().getData();
        // A link with path "/Mix" and query "12&40" gives curlPlaylistName "Mix" and curlQuery
        // "12&40"; a path of "/" gives an empty name. Nothing is applied here, because
        // setMP3Source applies the query once the song list is loaded.
        if (myURI != null) {
            curlPlaylistName =  myURI.getPath().length()>1 ? myURI.getPath().substring(1) : "";
            curlQuery = myURI.getQuery() != null ? myURI.getQuery() : "";
        }

        // init UI with cached data; the playback receiver is registered first, so that the cached
        // list goes through setMP3Source
        playbackStateBroadcastReceiver = new PlaybackStateBroadcastReceiver();
        // Registered here rather than in onResume, because setMP3Source does nothing while this
        // field is null.
        registerReceiver(playbackStateBroadcastReceiver, new IntentFilter("com.galtatec.android.PLAYBACK_STATE"));
        loadCaches();

        // search result listview
        mainLayout = (LinearLayout)findViewById(R.id.mainLayout);
        searchResultLayout = (RelativeLayout)findViewById(R.id.searchResultLayout);
        searchResultListView = (SearchResultListView)findViewById(R.id.searchResultListView);
        searchResultListView.setFastScroller((VerticalRecyclerViewFastScroller) findViewById(R.id.fast_scroller2),
                                             (MP3SectionTitleIndicator) findViewById(R.id.fast_scroller_section_title_popup2));

        // register wifi change event and downloads
        wifiStateChangeReceiver = new WifiStateChangeReceiver();
        // Registered whatever the setting; onReceive checks enableAutoDownload on each broadcast.
        registerReceiver(wifiStateChangeReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));

        setupMediaService();

        // Show the loading dialog for the first launch
        if (mp3List == null || mp3List.size() == 0) {
            // No cached songs means a first run. The dialog stays until UpdateMP3ListTask finishes
            // or setMP3Source takes the list and dismisses it.
            progressDialog = ProgressDialog.show(this,
                    getString(R.string.first_loading_title),
                    getString(R.string.first_loading_content));
        }

        // show list view
        if (savedInstanceState == null) {
            // On recreation the pager restores its own page, so the player page is forced only on
            // a fresh start.
            setCurrentFragment(TAB_PLAYER);
        }

        // Android 6 permission for audio recording
        if (Build.VERSION.SDK_INT > 22) {
            // Runtime permission for API 23 and up, which the Visualizer needs. This request uses
            // code 0, which onRequestPermissionsResult does not handle, so no hint toast follows
            // it.
            if (ContextCompat.checkSelfPermission(this,Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        0);
            }
        }

    }


    /**
     * Clears any running animation first, so a restart after the panel collapses does not stack a
     * second one. It then fades background1 from opaque to clear and back without end.
     */
    public void animateMorphingBackground(){
        morphingBackground1.clearAnimation();
        morphingBackgroundAnim = new AlphaAnimation(1.0f, 0.0f);
        morphingBackgroundAnim.setDuration(MORPHING_BACKGROUND_TRANSIT_TIME);
        morphingBackgroundAnim.setRepeatCount(Animation.INFINITE);
        morphingBackgroundAnim.setRepeatMode(Animation.REVERSE);
        morphingBackground1.startAnimation(morphingBackgroundAnim);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Unlike onCreate, the song list is already loaded here, so the query applies at once. A
        // query with item=EQ imports a preset; any other non-empty query replaces the playing
        // list.
        Uri myURI = intent.getData();
        if (myURI != null) {
            curlPlaylistName =  myURI.getPath().length()>1 ? myURI.getPath().substring(1) : "";
            curlQuery = myURI.getQuery() != null ? myURI.getQuery() : "";
            if (!curlQuery.equals("")) {
                if (curlQuery.contains("item=EQ")) {
                    importEQ(curlQuery, curlPlaylistName);
                }else {
                    buildPlayingListFromUrl(curlQuery, curlPlaylistName);
                }
            }
        }
    }


    /**
     * Registers again the playback receiver dropped in onPause, and asks the server for a newer
     * song list each time the screen returns to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();

        // register the playback state receiver
        if(playbackStateBroadcastReceiver == null) {
            playbackStateBroadcastReceiver = new PlaybackStateBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter("com.galtatec.android.PLAYBACK_STATE");
            registerReceiver(playbackStateBroadcastReceiver, intentFilter);
        }

        // start updating mp3 List
        updateMP3ListFromServer(); // update latest mp3 list
    }

    /**
     * Unregisters the playback receiver and nulls the field. While it is null, setMP3Source
     * ignores new lists and UpdateMP3ListTask does not store the checksum.
     */
    @Override
    public void onPause() {
        super.onPause();

        // unregister the broadcast receiver
        if(playbackStateBroadcastReceiver != null) {
            unregisterReceiver(playbackStateBroadcastReceiver);
            playbackStateBroadcastReceiver = null;
        }
    }

    /**
     * Setting killAllThread ends the polling thread, the download loops and pending onPostExecute
     * work. The service is unbound, and stopped only when nothing plays. A null serviceInterface
     * throws here, and the catch ignores it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // free the activity reference inside these classes
        searchResultListView.releaseActivityReference();
        helper.debug("[main activity] on destroy");
        helper.releaseActivityReference();

        // destroy the objects
        killAllThread = true;
        // Ends background work: the receiver goes and the download threads are interrupted.
        // killAllThread also stops the polling loop at its next check.
        if(wifiStateChangeReceiver!=null) unregisterReceiver(wifiStateChangeReceiver);
        if(downloadAllThread!=null) downloadAllThread.kill();
        if(downloadAllMP3InPlayingListThread!=null) downloadAllMP3InPlayingListThread.kill();
        try {
            unbindService(serviceConnection);
            // The service keeps playing after the activity closes; it is stopped only when idle.
            if (!serviceInterface.isPlaying()) {
                Intent service = new Intent(this, PlayerService.class);
                stopService(service);
            }
        }catch (Exception e){ }
    }


    /**
     * Query pairs are "songId" or "songId=versionCode". For "12&40=<code>", every version of song
     * 12 found in mp3List is added, plus the version of song 40 whose code maps to a positive id.
     * Ids with no match add nothing. A non-numeric id throws, and the whole list is abandoned.
     */
    public void buildPlayingListFromUrl(String query, String playlistTitle) {
        helper.debug(" ======================== buildPlayingListFromUrl ======================== ");
        helper.debug(playlistTitle);
        helper.debug(query);

        try {
            // A link without a name gets the default playing-list title.
            if(playlistTitle.equals("")) playlistTitle = getString(R.string.DEFAULT_PLAYLIST_TITLE_PLAYING);
            // Built against mp3List so its entries resolve; setCurrentPlaylist copies it into
            // currentPlaylist.
            Playlist playlist = new Playlist(mp3List, playlistTitle, true);
            String[] pairs = query.split("&");
            for (String pair : pairs) {
                int idx = pair.indexOf("=");
                int songId  = Integer.parseInt(idx>0 ? pair.substring(0, idx): pair);
                if (idx>0) {
                    // A code that maps to 0 or less adds no song for this pair.
                    int versionId = MP3ListItem.versionIdFromCode( pair.substring(idx+1) );
                    if(versionId>0) {
                        for (MP3ListItem mp3: mp3List) {
                            if (mp3.id==songId && mp3.versionId==versionId) {
                                playlist.add(mp3.id, mp3.versionId);
                            }
                        }
                    }
                }else{
                    for (MP3ListItem mp3: mp3List) {
                        if (mp3.id==songId) {
                            playlist.add(mp3.id, mp3.versionId);
                        }
                    }
                }
            }
            // With autoStart false the list is loaded, and the download dialog appears if songs
            // are missing, but nothing plays.
            setCurrentPlaylist(playlist, false); // do not auto start
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The pairs after item=EQ are "frequency=gain", taken in order. "item=EQ&60=3.5&1000=-2" sets
     * band 0 to 60 with gain 3.5 and band 1 to 1000 with gain -2, leaving later bands at 0. More
     * pairs than PEQ.NUM_BAND, or a value that does not parse, throws, and no preset is added.
     */
    public void importEQ(String query, String title) {
        helper.debug(" ======================== import EQ setting ======================== ");
        helper.debug(title);
        helper.debug(query);

        double[] cf = new double[PEQ.NUM_BAND];
        double[] gain = new double[PEQ.NUM_BAND];
        try {
            if (title.equals("")) title = getString(R.string.share_eq_title);
            String[] pairs = query.split("&");
            int i=0;
            for (String pair : pairs) {
                // The marker pair carries no band. Pairs without '=' are skipped as well, without
                // using a band slot.
                if(pair.equals("item=EQ")) continue;
                int idx = pair.indexOf("=");
                if( idx > 0) {
                    float f = Float.parseFloat(pair.substring(0,idx));
                    float g = Float.parseFloat(pair.substring(idx+1));
                    cf[i] = f;
                    gain[i] = g;
                    i++;
                }
            }
            // The preset is stored under the link name, or under the default shared-EQ title when
            // the link has none.
            PEQ.addPreset(this, new PEQ.Preset(title, cf, gain));
            Toast.makeText(this, getString(R.string.EQ_IMPORTED), Toast.LENGTH_SHORT).show();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Helper getHelper(){
        return helper;
    }

    /**
     * Runs on the service's "stopped" broadcast. It clears the playing index, the highlight and
     * the title, and leaves play/pause enabled so the user can start again.
     */
    public void setPlayerUiStopped() {
        playerPlayingIndex = -1;
        playPauseButton.setChecked(false);
        playPauseButton.setEnabled(true);
        slider.setEnabled(false);
        slider.setProgress(0);
        remaining.setText("");
        title.setText("");
        if (fragmentPlayer!=null) fragmentPlayer.setPlayingPosition(-1);
        toggleTurntableAnimation(false);
    }

    /**
     * Runs on "buffering". Play/pause shows as checked but is disabled, and the slider stays
     * locked until "play" arrives. initPlay marks a new song, so the time fields reset. A song
     * that is not fully downloaded shows a buffering hint instead of its title.
     */
    public void setPlayerUiBuffering(int index, boolean initPlay){
        playerPlayingIndex = index;
        MP3ListItem mp3 = currentPlaylist.getMP3ListItem(playerPlayingIndex);
        playPauseButton.setChecked(true);
        playPauseButton.setEnabled(false);
        slider.setEnabled(false);
        if (initPlay) {
            slider.setProgress(0);
            elapsed.setText("00:00");
            remaining.setText(getString(R.string.player_remaining_loading));
            if (getDownloadProgress(mp3)!=DOWNLOAD_PROGRESS_COMPLETE) {
                title.setText(getString(R.string.song_title_buffering_hints));
            }else{
                title.setText(mp3.getId() + " " + mp3.getTitle() + " (" + mp3.getVersionTitle() + ")");
            }
        }
        if (fragmentPlayer!=null) fragmentPlayer.setPlayingPosition(index);
    }

    /**
     * duration is in seconds, which is also the slider range. The cover comes from the drawable
     * "galtatec_<albumId>" (album 7 → "galtatec_7", negative ids → "galtatec_0"), then
     * the cached album image, then the default cover.
     */
    public void setPlayerUiPlaying(int index, int duration) {
        playerPlayingIndex = index;
        this.duration = duration;
        MP3ListItem mp3 = currentPlaylist.getMP3ListItem(index);
        playPauseButton.setChecked(true);
        playPauseButton.setEnabled(true);
        slider.setEnabled(true);
        slider.setMax(duration);
        title.setText(mp3.getId() + " " + mp3.getTitle() + " (" + mp3.getVersionTitle() + ")");
        if (fragmentPlayer!=null) fragmentPlayer.setPlayingPosition(index);
        // An open lyrics dialog is moved to the new song only when it shows another song.
        if ( lyricsDialog!=null && lyricsDialog.songID != mp3.id ) {
            lyricsDialog.setSong(mp3.id, mp3.getTitle(), mp3.getLyrics(), true);
        }

        // getIdentifier returns 0 when the app has no drawable for this album, which sends the
        // lookup on to the image cache.
        int fileId = getResources().getIdentifier("galtatec_" + Math.max(0,mp3.albumId), "drawable", getPackageName());
        if (fileId != 0) {
            setVinylImage( BitmapFactory.decodeResource(getResources(), fileId) );
        }else{
            // Cached image for the album's cover URL as the album page builds it; null when that
            // image was never fetched.
            Bitmap b = ImageCacheManager.getCachedBitmapForUrl(this, fragmentAlbum.coverImageUrl(mp3.albumId, this));
            if (b!=null) {
                setVinylImage(b);
            }else {
                setVinylImage(BitmapFactory.decodeResource(getResources(), R.drawable.turntable_cover_default));
            }
        }
        // Does nothing if the turntable already spins.
        toggleTurntableAnimation(true);
    }

    /**
     * Pause and resume only change the button and the turntable; the slider and the index stay as
     * they are.
     */
    public void setPlayerUiPaused() {
        playPauseButton.setChecked(false);
        toggleTurntableAnimation(false);
    }

    public void setPlayerUiResume() {
        playPauseButton.setChecked(true);
        toggleTurntableAnimation(true);
    }

    /**
     * Dispatches on requestCode. Only the album branch checks resultCode, so the other screens are
     * handled even when the user cancelled them.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        helper.debug("on activity result: " + requestCode + ", resultCode: " + resultCode);


        if (requestCode == REQUEST_EQUALIZER_ACTIVITY) {

            try {
                // Button alpha follows whether the service's equalizer is on; the toast appears
                // only when it is off.
                boolean enabled = serviceInterface.isEqualizerEnabled();
                equalizerButton.setAlpha(enabled ? 1.0f : 0.2f);
                if (!enabled) {
                    Toast.makeText(this, enabled ? getString(R.string.EQ_on_toast) : getString(R.string.EQ_off_toast), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                helper.debug("[service interface] error: " + e.getLocalizedMessage());
            }

        }else if (requestCode == REQUEST_SETTINGS_ACTIVITY) {


            // Unregistering before registering keeps a single registration. Registering again also
            // runs onReceive with the current Wi-Fi state, since that broadcast is sticky.
            if (helper.getSession().getBoolean("enableAutoDownload", false)) {
                if (wifiStateChangeReceiver != null) unregisterReceiver(wifiStateChangeReceiver);
                registerReceiver(wifiStateChangeReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
            }

            // When the root path changed, both download maps are discarded and rebuilt on a worker
            // thread, behind a progress dialog, by checking each song's cache file.
            if (!helper.getRootPath().equals(rootPathBeforeChangeSetting)) {
                progressDialog = ProgressDialog.show(
                        this,
                        getString(R.string.loading_title),
                        getString(R.string.loading_content));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Build download progress
                        helper.debug("re-scan download progress for all files.....");
                        downloadState = new HashMap<String, Integer>();
                        downloadProgress = new HashMap<String, Integer>();
                        scanDownloadedFiles();
                        // The UI refresh and dismissal go back to the main thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                notifyDownloadProgressChanged();
                                progressDialog.dismiss();
                                helper.debug("done");

                            }
                        });
                    }
                }).start();
            }


        }else if (requestCode == REQUEST_EDIT_PLAYLIST) {

            // Reloads playlists from playlist_list.dat after the edit screen; a missing or
            // unreadable file gives an empty list. The dialog here is a local variable, separate
            // from the progressDialog field.
            final ProgressDialog progressDialog = ProgressDialog.show(
                    this,
                    getString(R.string.loading_title),
                    getString(R.string.loading_content));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        FileInputStream fis = openFileInput("playlist_list.dat");
                        ObjectInputStream is = new ObjectInputStream(new BufferedInputStream(fis));
                        playlists = (ArrayList<Playlist>) is.readObject();
                        is.close();
                        fis.close();
                    } catch (Exception e) {
                        helper.debug("[cannot load playlist_list.dat] " + e.getLocalizedMessage());
                        playlists = new ArrayList<Playlist>();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fragmentPlaylist.refresh();
                            if(progressDialog!=null) progressDialog.dismiss();
                        }
                    });
                }
            }).start();

        }else if (requestCode == REQUEST_ALBUM_DETAILS && resultCode == RESULT_OK) {

            // ids is a comma-separated list of the unique song ids chosen on the album screen.
            String[] ids = StringUtils.split(data.getStringExtra("ids"),",");
            String title = data.getStringExtra("title");
            int numSongsInAlbum = 0;
            Playlist playlist = new Playlist(mp3List, title, true);
            // Counts the whole album so a partial choice can be marked. For an album of 12 with 10
            // chosen, the title gets the edited suffix; with all 12 chosen, the title stays plain.
            for (MP3ListItem mp3 : mp3List) if (mp3.getAlbumId() == fragmentAlbum.selectedAlbumId) numSongsInAlbum++;
            for (String id : ids) {
                for (MP3ListItem mp3 : mp3List) {
                    if (mp3.getUniqueId() == Integer.parseInt(id)) playlist.add(mp3.getUniqueId());
                }
            }
            helper.debug("numSongsInAlbum: " + numSongsInAlbum + ", total selected: " + playlist.size());
            if( playlist.size() != numSongsInAlbum ) title += getString(R.string.playlist_edited_title_suffix);
            playlist.setTitle(title);
            // Replaces the playing list and starts playback.
            setCurrentPlaylist(playlist, true);

        }
    }

    /**
     * Positions 0 to 2 switch pages. Position 3 opens settings and expects a result, 4 opens the
     * about screen, and 5 to 7 open web pages in the browser. Any open search view is closed
     * first.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            closeSearchView();
            if (position == 3) {
                rootPathBeforeChangeSetting = helper.getRootPath();
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                // rootPathBeforeChangeSetting is recorded before settings open, so
                // onActivityResult can detect a path change.
                intent.putExtra("hackable", hackable);
                startActivityForResult(intent, REQUEST_SETTINGS_ACTIVITY);
            } else if (position == 4) {
                Intent intent = new Intent(MainActivity.this, AboutusActivity.class);
                startActivity(intent);
                // Set after opening about, so later settings launches pass true.
                hackable = true;
            } else if (position == 5) {
                launchWebsite("http://www.publisher.example");
            } else if (position == 6) {
                launchWebsite("https://www.facebook.com/publisherpage");
            } else if (position == 7) {
                launchWebsite("https://www.youtube.com/user/publisherchannel");
            } else {
                setCurrentFragment(position);
            }
        }
        public void launchWebsite(String url) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);
        }
    }


    /**
     * Checks the drawer entry, moves the pager and closes the drawer. adjustUiForFragment is also
     * called directly, so the page is refreshed even when the pager is already there and fires no
     * page change.
     */
    public void setCurrentFragment(final int position) {
        mDrawerList.setItemChecked(position, true);
        viewPager.setCurrentItem(position);
        adjustUiForFragment(position);
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    /**
     * Titles the bar from mDrawerTitles. On the player page it refreshes the list with the current
     * highlight, on the playlists page it refreshes the playlists, and in every case it rebuilds
     * the page-dependent options menu.
     */
    private void adjustUiForFragment(int position) {
        mTitle = mDrawerTitles[position];
        getSupportActionBar().setTitle(mTitle);
        if (position == TAB_PLAYER) {
            fragmentPlayer.setPlayingPosition(playerPlayingIndex);
            fragmentPlayer.refresh();
        }else if (position == TAB_PLAYLISTS) {
            fragmentPlaylist.refresh();
        }
        invalidateOptionsMenu();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Whether the search layout is visible is the only record of search mode; saveCaches, onClick
     * and the menus consult it.
     */
    public boolean isSearchViewOpening() {
        return searchResultLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Shows the search layout in place of the main one and turns on tab navigation, so the four
     * filter tabs appear only during search. The list rebuilds its section index only when the
     * song list has changed since.
     */
    public void openSearchView() {
        if (searchResultLayout.getVisibility()==View.GONE) {
            searchResultListView.notifyDataSetChanged(rebuildSectionIndexRequired);
            searchResultLayout.setVisibility(View.VISIBLE);
            mainLayout.setVisibility(View.GONE);
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            invalidateOptionsMenu();
            searchResultLayout.requestFocus();
        }
    }

    /**
     * Returns to the main layout with the tabs hidden; it does nothing when search is not shown.
     */
    public void closeSearchView() {
        if (searchResultLayout.getVisibility()==View.VISIBLE) {
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            mainLayout.setVisibility(View.VISIBLE);
            searchResultLayout.setVisibility(View.GONE);
            invalidateOptionsMenu();
        }
    }

    /**
     * Back first collapses the expanded turntable panel; only a later back leaves the screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && turntableExpanded) {
            SlidingUpPanelLayout layout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
            layout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * The menu depends on state: an empty one during search, the player menu on the player page,
     * and the main menu elsewhere. The search item and its view are looked up and wired each time
     * the menu is rebuilt.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if (searchResultLayout.getVisibility()==View.VISIBLE) {
            inflater.inflate(R.menu.empty, menu);
        }else{
            if(viewPager.getCurrentItem()==TAB_PLAYER) {
                inflater.inflate(R.menu.player, menu);
            }else {
                inflater.inflate(R.menu.main, menu);
            }
        }

        searchItem = menu.findItem(R.id.searchMP3);
        // Collapsing the search action view ends search mode. Expanding is left to
        // onOptionsItemSelected, which opens the search view.
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                runOnUiThread(new Runnable() { public void run() { closeSearchView(); }});
                return true;
            }
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
        });

        // Associate searchable configuration with the SearchView
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.searchMP3).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        // Every change trims the text, refilters and rebuilds the section index; submitting does
        // nothing more.
        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                searchKeyword = newText.trim();
                generateSearchResult();
                searchResultListView.notifyDataSetChanged(true);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }
        };
        searchView.setOnQueryTextListener(queryTextListener);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The drawer toggle takes the home button first; only other items reach the page-specific
        // branches.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }else if (item.getItemId()==R.id.searchMP3) {
            openSearchView();
            return super.onOptionsItemSelected(item);
        }else if ( viewPager.getCurrentItem()==TAB_PLAYER ) {

            // Starts the player list's multi-select mode with a count of 0 in its title, then
            // shows a one-time hint. Dismissing the hint is recorded in the session.
            if ( item.getItemId() == R.id.edit_current_list) {
                // Start the contextual action mode of the player list
                startSupportActionMode(fragmentPlayer.adapter.mActionMode);
                fragmentPlayer.adapter.activeActionMode.setTitle(getString(R.string.action_mode_multi_title).replace("num", "0"));

                // playing list edit instruction, unless already shown
                if ( ! helper.getSession().getBoolean("hint_edit_playing_list_shown", false) ) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    dialog.setTitle(getString(R.string.hint_edit_playing_list));
                    dialog.setPositiveButton(getString(R.string.understand), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            helper.getSession().putBoolean("hint_edit_playing_list_shown", true);
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }

                return true;

            } else if ( item.getItemId() == R.id.clear_current_list) {

                // After confirmation the service stops, the playing list is emptied and given the
                // default title, and all caches are saved so the service reloads the empty list.
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle(getString(R.string.clear_playlist_confirm));
                dialog.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            serviceInterface.stop();
                        } catch (Exception e) {

                        }
                        currentPlaylist.clear();
                        currentPlaylist.setTitle(getString(R.string.DEFAULT_PLAYLIST_TITLE_PLAYING));
                        fragmentPlayer.refresh();
                        saveCaches();
                    }
                });
                dialog.setNegativeButton(getString(R.string.cancel), null);
                dialog.show();

                return true;

            } else if ( item.getItemId() == R.id.save_current_list) {
                
                /*
                 * choose to overwrite playing list or save to new list
                 */

                // the create list dialog
                ArrayList<String> playlistTitles = new ArrayList<String>();
                // checkedIndex is an index in playlists; subtracting customPlaylistIndexOffset
                // turns it into a dialog row. With 8 generated lists and the last opened list at
                // index 9, row 1 starts selected.
                int checkedIndex = -1;
                for (int i = 0; i < playlists.size(); i++) {
                    if (playlists.get(i).isCustom()) {
                        playlistTitles.add(playlists.get(i).getTitle());
                        if( playlists.get(i)==lastOpenPlaylist) checkedIndex = i;
                    }
                }
                // The last row means "save as new"; once the offset is added back, it sits at
                // index playlists.size().
                playlistTitles.add(getString(R.string.save_playlist_new));
                String[] titlesArray = playlistTitles.toArray(new String[playlistTitles.size()]);
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle(getString(R.string.save_playlist_select));
                dialog.setSingleChoiceItems(titlesArray, checkedIndex-customPlaylistIndexOffset(), null);
                dialog.setPositiveButton(getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ListView list = ((AlertDialog) dialog).getListView();
                                // nothing selected
                                if (list.getCheckedItemPosition() < 0) return;
                                // Converts the row back to a playlists index. With 8 generated
                                // lists and 2 user lists, row 2 gives 10, which is not below the
                                // size of 10, so the new-playlist dialog opens.
                                int position = list.getCheckedItemPosition()+customPlaylistIndexOffset();
                                if( position >= playlists.size()) {
                                    showSaveToNewPlaylistDialog();
                                }else{
                                    // Overwrites by putting a fresh copy of the playing list, with
                                    // the old title, into the same slot.
                                    Playlist playlist = new Playlist(mp3List, playlists.get(position).getTitle(), true);
                                    playlist.addAll(currentPlaylist);
                                    playlists.set(position, playlist);
                                    saveCaches();
                                    fragmentPlaylist.refresh();
                                    Toast.makeText(getApplicationContext(), getString(R.string.save_playlist_done), Toast.LENGTH_SHORT).show();
                                }
                        }
                });
                dialog.setNegativeButton(getString(R.string.cancel), null);
                dialog.show();
                return true;

            } else if ( item.getItemId() == R.id.share_current_list) {

                sharePlaylist(currentPlaylist);
                return true;
            }

            return super.onOptionsItemSelected(item);

        }else{
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Asks for a name. If the name is not empty and no playlist uses it, a new user playlist
     * holding a copy of the playing list is appended. Titles are compared after trimming and are
     * case-sensitive.
     */
    public void showSaveToNewPlaylistDialog() {
        newPlaylistTitleInput = new EditText(this);
        newPlaylistTitleDialog.setTitle(getString(R.string.mp3_new_playlist_dialog_title));
        newPlaylistTitleDialog.setMessage(getString(R.string.mp3_new_playlist_dialog_message));
        newPlaylistTitleDialog.setView(newPlaylistTitleInput);
        newPlaylistTitleDialog.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String title = newPlaylistTitleInput.getText().toString().trim();
                boolean titleUsed = false;
                for (Playlist playlist : playlists) {
                    if (playlist.getTitle().equals(title)) {
                        titleUsed = true;
                        break;
                    }
                }
                if (titleUsed) {
                    Toast.makeText(getApplicationContext(), getString(R.string.mp3_new_playlist_duplicated_title_hints), Toast.LENGTH_LONG).show();
                } else if (title.equals("")) {
                    Toast.makeText(getApplicationContext(), getString(R.string.mp3_new_playlist_empty_title_hints), Toast.LENGTH_LONG).show();
                } else {
                    Playlist newPlaylist = new Playlist(mp3List, title, true);
                    playlists.add(newPlaylist);
                    newPlaylist.addAll(currentPlaylist);
                    saveCaches();
                    fragmentPlaylist.refresh();
                    Toast.makeText(getApplicationContext(), getString(R.string.save_playlist_done), Toast.LENGTH_SHORT).show();
                }
            }
        });
        newPlaylistTitleDialog.setNegativeButton(getString(R.string.cancel), null);
        newPlaylistTitleDialog.show();
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    /**
     * Selecting a tab refilters. The first tab with no keyword skips regeneration, because
     * getSearchResults then returns mp3List itself.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        int tabIndex = getSupportActionBar().getSelectedNavigationIndex();
        if (tabIndex>0 || searchKeyword.length()>0) {
            generateSearchResult();
        }
        searchResultListView.notifyDataSetChanged(true);
    }

    /**
     * Refills the shared searchResult for the selected tab. Tabs 2 and 3 list songs from the
     * playback history, latest and most played, in the history's order, and ignore the keyword.
     * Tabs 0 and 1 filter mp3List by keyword, and tab 1 also requires a fully downloaded file.
     */
    public ArrayList<MP3ListItem> generateSearchResult() {
        int tabIndex = getSupportActionBar().getSelectedNavigationIndex();
        searchResult.clear();
        if (tabIndex == 2) {
            PlaybackHistory playbackHistory = new PlaybackHistory(this);
            // Each history id is matched to the first song with that unique id; ids no longer in
            // mp3List are skipped.
            for (long uniqueId: playbackHistory.getPlayLast()) {
                Log.d("debug", "play last history " + uniqueId);
                for (MP3ListItem mp3: mp3List) {
                    if (mp3.getUniqueId() == uniqueId) {
                        Log.d("debug", "play last history mp3 item find");
                        searchResult.add(mp3);
                        break;
                    }
                }
            }
        }else if (tabIndex == 3) {
            PlaybackHistory playbackHistory = new PlaybackHistory(this);
            for (long uniqueId: playbackHistory.getPlayMost()) {
                Log.d("debug", "play most history " + uniqueId);
                for (MP3ListItem mp3: mp3List) {
                    if (mp3.getUniqueId() == uniqueId) {
                        Log.d("debug", "play last history mp3 item find");
                        searchResult.add(mp3);
                        break;
                    }
                }
            }
        }else{
            boolean onlyDownloaded = tabIndex == 1;
            boolean hasKeyword = searchKeyword.length() > 0;

            for (MP3ListItem mp3: mp3List) {
                // A plain case-sensitive substring test on the id text, the title and the lyrics.
                // Searching "12" matches songs 12, 120 and 312, as well as any title or lyrics
                // containing it.
                boolean matchesKeyword = !hasKeyword
                        || (mp3.getIdStr().contains(searchKeyword)
                        || mp3.getTitle().contains(searchKeyword)
                        || mp3.getLyrics().contains(searchKeyword)
                );
                boolean matchesDownloaded = !onlyDownloaded || (getDownloadProgress(mp3) == DOWNLOAD_PROGRESS_COMPLETE);
                if (matchesKeyword && matchesDownloaded) searchResult.add(mp3);
            }
        }
        return searchResult;
    }

    /**
     * Source for the search list: the whole catalogue when the first tab has no keyword, otherwise
     * the results of the last generateSearchResult.
     */
    public ArrayList<MP3ListItem> getSearchResults() {
        int index = getSupportActionBar().getSelectedNavigationIndex();
        ArrayList<MP3ListItem> mp3List;
        if (index == TAB_PLAYER && searchKeyword.length() == 0) {
            mp3List = this.mp3List;
        }else{
            if (searchResult==null) generateSearchResult();
            mp3List = searchResult;
        }
        return mp3List;
    }

    /**
     * Starts the service and binds to it. The explicit start keeps the service alive after
     * unbinding, which is why onDestroy stops it only when it is not playing.
     */
    protected void setupMediaService() {

        helper.debug("[service interface] setup start....");

        serviceConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, final IBinder service) {
                helper.debug("[service interface] connected");
                // Once bound, the service reloads the saved playing list, the controls take on the
                // service state, and a polling thread starts.
                serviceInterface = PlayerServiceInterface.Stub.asInterface(service);

                // refresh playlist
                try {
                    serviceInterface.refreshPlaylist();
                }catch (Exception e) {
                    e.printStackTrace();
                }

                // sync the UI with the service state
                syncUiWithServiceState();

                // start polling the SeekBar status
                Thread t=new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Every 500 ms the main thread reads the play position, unless the user is
                        // dragging or nothing plays. At 95000 ms into a 240 s song, the slider
                        // goes to 95 and remaining shows "-02:25". The loop runs until onDestroy
                        // sets killAllThread.
                        while (killAllThread==false) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(!seekBarDragging && playerPlayingIndex!=-1) {
                                        try {
                                            int elapsedSeconds = (int) (serviceInterface.getSeekBarPosition() / 1000);
                                            slider.setProgress(elapsedSeconds);
                                            // Clamped at 0, so a position past the stored duration
                                            // shows "-00:00".
                                            long remainingSeconds = Math.max(0, duration - elapsedSeconds);
                                            remaining.setText("-" + padDigit(remainingSeconds / 60) + ":" + padDigit(remainingSeconds % 60));
                                        }catch (Exception e) { }
                                    }
                                }
                            });
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) { }
                        }
                    }
                });
                t.start();
            }

            // Polling keeps running; its calls throw on the null interface, and the failures are
            // ignored until the service connects again.
            public void onServiceDisconnected(ComponentName className) {
                helper.debug("[service interface] disconnected");
                serviceInterface = null;
            }
        };

        startService(new Intent( this, PlayerService.class ));
        bindService(new Intent(this, PlayerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        // The Wi-Fi checks need this before any download or play decision.
        connectionManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

    }

    /**
     * Runs on the "audioSessionIdReady" broadcast. The old visualizer is released before a new one
     * attaches to the session, so only one captures at a time. A failure to create it is logged.
     */
    protected void setAudioSessionId(int audioSessionId) {
        currentAudioSessionId = audioSessionId; // remember the session id

        // free old visualizer
        try {
            if(visualizer!=null) visualizer.release();
        } catch (Exception e) {
            Log.d("debug", e.getLocalizedMessage());
        }
        try {
            // start new visualizer on the given audio session
            visualizer = new Visualizer(audioSessionId);
            // Uses the largest capture size the device allows, which gives the finest FFT bins.
            visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            Visualizer.OnDataCaptureListener captureListener = new Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {}
                @Override
                public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
                    traceAudioPeakLevel(fft, samplingRate);
                }
            };
            // Asks for FFT data only, at the highest capture rate; each capture calls
            // traceAudioPeakLevel.
            visualizer.setDataCaptureListener(captureListener, Visualizer.getMaxCaptureRate(), false, true);
            visualizer.setEnabled(true);
        } catch (Exception e) {
            Log.d("debug", e.getLocalizedMessage());
        }
    }

    /**
     * Computes the band grouping on first use and again when the rate changes. It then reads the
     * FFT bytes as pairs from index 2 on, averages each band's pairs in dB, and raises the view's
     * peak where the average is higher.
     */
    public void traceAudioPeakLevel(byte[] bytes, int samplingRate) {

        /* Group the FFT bins into the visualizer bands, average the dB level of
           each band and keep the peak level in the visualizer view. */

        // calculate the band sizes on first run or when the sampling rate changes
        if (visualizerBandSize[0] == 0 || samplingRate != this.lastSamplingRate) {
            // Remembered so the next capture at the same rate reuses the grouping.
            this.lastSamplingRate = samplingRate;
            Arrays.fill(visualizerBandSize, 0); // each layout is counted from empty bands
            // idx 0,1 DC component, bins start at idx 2
            int n = visualizer.getCaptureSize();
            // A capture of n samples gives n/2 bins; with n = 1024, 512 bins are considered.
            int nOver2 = n / 2;
            helper.debug("nOver2: " + nOver2);
            int lastNearestBand = 0;
            // Bin k maps to k times the rate in Hz, divided by nOver2. At 44100000 mHz and nOver2
            // = 512, bin 10 gives 441000 / 512 ≈ 861.3. A value above 20000 ends the loop, and
            // each bin goes to the band with the nearest centre frequency.
            for (int k = 0; k < nOver2; k++) {
                // sampling rate is given in milliHertz
                double F1 = (double) (samplingRate / 1000 * k) / nOver2;

                // above 20 kHz
                if (F1 > 20000) break;

                // search for nearest center frequency band
                double min = 99999;
                // min starts above any distance to a centre frequency, so the first band compared
                // always becomes the candidate.
                int nearestBand = 0;
                for (int band = 0; band < VisualizerView.NUM_BAND; band++) {
                    double df = Math.abs(F1 - VisualizerView.CENTER_FREQUENCY[band]);
                    if (df < min) {
                        min = df;
                        nearestBand = band;
                    }
                }

                // don't skip any band
                if (nearestBand > lastNearestBand + 1) nearestBand = lastNearestBand + 1;
                // A band may follow the previous bin's band by at most one, so no band is left
                // empty in between. If the previous bin went to band 2 and this one is nearest
                // band 5, it goes to band 3.
                visualizerBandSize[nearestBand]++;
                helper.debug(k + " x " + samplingRate + " / " + nOver2 + " = " + F1 + ", group into band " + nearestBand);
                lastNearestBand = nearestBand;
            }

            // debug output of the band sizes
            for (int band = VisualizerView.NUM_BAND - 1; band >= 0; band--) {
                helper.debug("band " + band + " num freq " + visualizerBandSize[band]);
            }
        }

        // create an accumulative DB in this band
        for (int band = 0; band < VisualizerView.NUM_BAND; band++) dbAvg[band] = 0;
        // Index 2 is the first bin after the DC entries. Each bin uses two bytes, so the bands
        // read consecutive stretches in order.
        int i = 2;
        for (int band = 0; band < VisualizerView.NUM_BAND; band++) {

            // sum of db
            for (int j = 0; j < visualizerBandSize[band]; j++) {
                // Squared magnitude of the signed byte pair. 20*log10 of it is summed per band;
                // zero power is left out of the sum but still counted in the division.
                float power = bytes[i] * bytes[i] + bytes[i + 1] * bytes[i + 1];
                if (power != 0) dbAvg[band] += 20*Math.log10(power);
                i += 2;
            }

            // calc db
            dbAvg[band] = dbAvg[band] / visualizerBandSize[band];

            // peak hold
            if (dbAvg[band] > visualizerView.dbPeak[band]) visualizerView.dbPeak[band] = dbAvg[band];
        }
        // Triggers a redraw with the updated peaks.
        visualizerView.invalidate(); // redraw the view
    }

    /**
     * Pulls the repeat, shuffle, equalizer and play state from the service after binding. Each
     * sits in its own try, so one failing call does not skip the rest.
     */
    protected void syncUiWithServiceState() {
        helper.debug("[audio playlist activity] sync UI with the service states");

        // toggle Repeat
        try {
            int repeatMode = serviceInterface.repeatMode();
            // Repeat mode 2 shows the repeat-one icon. Mode 1 shows the normal icon fully opaque,
            // and mode 0 shows it dimmed.
            repeatButton.setBackgroundDrawable(getResources().getDrawable(repeatMode == 2 ? R.drawable.ic_action_repeat_one : R.drawable.ic_action_repeat));
            repeatButton.getBackground().setAlpha(repeatMode > 0 ? 255 : ALPHA_NOT_CHECKED);
        }catch (Exception e) {
            helper.debug("[service interface] error: " + e.getLocalizedMessage());
        }

        // toggle Shuffle
        try {
            boolean shuffle = serviceInterface.isShuffle();
            shuffleButton.setChecked(shuffle);
            shuffleButton.getBackground().setAlpha(!shuffle ? ALPHA_NOT_CHECKED : 255);
        }catch (Exception e) {
            helper.debug("[service interface] error: " + e.getLocalizedMessage());
        }

        // equalizer
        try {
            boolean enabled = serviceInterface.isEqualizerEnabled();
            equalizerButton.setAlpha( enabled ? 1.0f : 0.2f );
        } catch (Exception e) {
            helper.debug("[service interface] error: " + e.getLocalizedMessage());
        }

        // get playing progress bar
        try {
            if (serviceInterface.isPlaying()) {
                int index = serviceInterface.getCurrentPosition();
                // The service reports milliseconds; the UI works in seconds.
                int duration = (int) (serviceInterface.getDuration() / 1000);
                setPlayerUiPlaying(index, duration);
            } else {
                // When nothing plays, the turntable shows the default cover.
                setVinylImage( BitmapFactory.decodeResource(getResources(), R.drawable.turntable_cover_default) );
            }
        }catch (Exception e) {
            helper.debug("[service interface] error: " + e.getLocalizedMessage());
        }
    }

    /**
     * Order matters. Playlists load first, then the playing list, then the song list, whose
     * setMP3Source repairs both against the loaded songs. A missing or unreadable file falls back
     * to an empty value.
     */
    protected void loadCaches(){
        // Load user playlist from cache
        try {
            FileInputStream fis = openFileInput("playlist_list.dat");
            ObjectInputStream is = new ObjectInputStream(new BufferedInputStream(fis));
            playlists = (ArrayList<Playlist>) is.readObject();
            is.close();
            fis.close();
        } catch (Exception e) {
            helper.debug("[cannot load playlist_list.dat] " + e.getLocalizedMessage());
            playlists = new ArrayList<Playlist>();
        }

        // load the playing list, unless a query builds a new one (an equalizer link builds none)
        if (curlQuery.equals("") || curlQuery.contains("item=EQ")) {
            // The playing list keeps its field value when a song query will replace it.
            try {
                FileInputStream fis = openFileInput("current_playing_list.dat");
                ObjectInputStream is = new ObjectInputStream(new BufferedInputStream(fis));
                currentPlaylist = (Playlist) is.readObject();
                is.close();
                fis.close();
            } catch (Exception e) {
                helper.debug("[cannot load current_playing_list.dat] " + e.getLocalizedMessage());
                // This fallback list has no song source; setMP3Source gives it mp3List when a song
                // list arrives.
                currentPlaylist = new Playlist(null, getString(R.string.DEFAULT_PLAYLIST_TITLE_PLAYING), true);
            }
        }

        // load the mp3 list
        try {
            // onCreate registers the playback receiver before this, so setMP3Source runs here and
            // rebuilds the download status and applies a link's query.
            FileInputStream fis = openFileInput("mp3_list.dat");
            ObjectInputStream is = new ObjectInputStream(new BufferedInputStream(fis));
            // The deserialized list becomes mp3List here, and again inside setMP3Source.
            mp3List = (ArrayList<MP3ListItem>) is.readObject();
            is.close();
            fis.close();

            // set the data source of the views
            setMP3Source(mp3List, false);

        } catch (Exception e) {
            helper.debug("[cannot load mp3_list.dat] " + e.getLocalizedMessage());
            // With no cached songs, the first-run dialog from onCreate waits for the server list.
            mp3List = new ArrayList<MP3ListItem>();
        }

        // hint to user no song in playing list
        if (curlQuery.equals("") && currentPlaylist.size()==0) {
            // Shown only without a link query, since a link will fill the playing list.
            Toast.makeText(this, getString(R.string.hint_no_playing_item), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Writes only the playing list, synchronously on the calling thread, then asks the service to
     * reload it. setCurrentPlaylist calls this from its worker thread.
     */
    protected void saveCurrentPlaylist() {
        try {
            FileOutputStream fos = openFileOutput("current_playing_list.dat", MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(new BufferedOutputStream(fos));
            os.writeObject(currentPlaylist);
            os.close();
            fos.close();
        } catch (Exception e) {
            Log.d("debug", "Error writing Current Playing List to cache: " + e.getLocalizedMessage());
        }
        try {
            if (serviceInterface != null) serviceInterface.refreshPlaylist();
        } catch (Exception e) {
            helper.debug("Error calling serviceInterface.refreshPlaylist() " + e.getLocalizedMessage());
        }
    }


    protected void saveCaches() {
        saveCaches(-1);
    }

    /**
     * Collapses an open search first. It then writes the song list, the playlists and the playing
     * list on a new thread, each inside a lock on that list object, and tells the service to
     * reload. A playPosition other than -1 is played only after the write, so the service already
     * has the list that contains it.
     */
    protected void saveCaches(final int playPosition) {
        if (isSearchViewOpening() && searchItem!=null) {
            runOnUiThread(new Runnable() { public void run() { MenuItemCompat.collapseActionView(searchItem); }});
        }
        Thread t=new Thread(new Runnable() {
            @Override
            public void run() {
                // Save mp3 lists
                synchronized (mp3List) {
                    try {
                        FileOutputStream fos = openFileOutput("mp3_list.dat", MODE_PRIVATE);
                        ObjectOutputStream os = new ObjectOutputStream(new BufferedOutputStream(fos));
                        os.writeObject(mp3List);
                        os.close();
                        fos.close();
                    } catch (Exception e) {
                        Log.d("debug", "Error writing MP3 List to cache: " + e.getLocalizedMessage());
                    }
                }

                // Save playlists
                synchronized (playlists) {
                    try {
                        FileOutputStream fos = openFileOutput("playlist_list.dat", MODE_PRIVATE);
                        ObjectOutputStream os = new ObjectOutputStream(new BufferedOutputStream(fos));
                        os.writeObject(playlists);
                        os.close();
                        fos.close();
                    } catch (Exception e) {
                        Log.d("debug", "Error writing Playlist List to cache: " + e.getLocalizedMessage());
                    }
                }

                // Save current playing list
                synchronized (currentPlaylist) {
                    try {
                        FileOutputStream fos = openFileOutput("current_playing_list.dat", MODE_PRIVATE);
                        ObjectOutputStream os = new ObjectOutputStream(new BufferedOutputStream(fos));
                        os.writeObject(currentPlaylist);
                        os.close();
                        fos.close();
                    } catch (Exception e) {
                        Log.d("debug", "Error writing Current Playing List to cache: " + e.getLocalizedMessage());
                    }
                }

                // call service to refresh playlist
                try {
                    if (serviceInterface!=null) {
                        serviceInterface.refreshPlaylist();
                    }
                    if (playPosition!=-1) { // delay play after the cache saved
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() { playItem(playPosition, false); }
                        });
                    }
                }catch (Exception e) {helper.debug("Error calling serviceInterface.refreshPlaylist() "+e.getLocalizedMessage());}
            }
        });
        t.start();
    }

    /**
     * A URL with no entry gives null, unboxing that throws, and the catch keeps STATE_STOPPED.
     */
    public int getDownloadState(MP3ListItem mp3) {
        int state = STATE_STOPPED;
        try {
            state = downloadState.get(mp3.getUrl());
        }catch (Exception e){ }
        return state;
    }

    /**
     * Writes take the lock; reads through getDownloadState do not.
     */
    public void setDownloadState(MP3ListItem mp3, int state) {
        synchronized (concurrentDownloadLock) {
            downloadState.put(mp3.getUrl(), state);
        }
    }

    /**
     * The check and the set happen under one lock, so two callers for the same URL cannot both see
     * STOPPED. Only the caller that gets true starts a download.
     */
    public boolean setDownloadStateStart(MP3ListItem mp3) {
        synchronized (concurrentDownloadLock) {
            if (getDownloadState(mp3) != STATE_STOPPED) {
                return false; // don't start another download of the same item
            }else{
                downloadState.put(mp3.getUrl(), STATE_STARTED);
                return true;
            }
        }
    }

    /**
     * Sets progress only for URLs that have no entry yet, so running downloads keep their
     * percentage. Existing files get 100 and SETTLED; the rest get 0.
     */
    public void scanDownloadedFiles() {
        for (int i=0; i<mp3List.size(); i++) {
            MP3ListItem mp3 = mp3List.get(i);
            if (!downloadProgress.containsKey(mp3.getUrl())) {
                int progressValue = (new File(mp3.getCachePath(this))).exists() ? DOWNLOAD_PROGRESS_COMPLETE : DOWNLOAD_PROGRESS_NONE;
                setDownloadProgress(mp3, progressValue);
                if(progressValue==DOWNLOAD_PROGRESS_COMPLETE) setDownloadState(mp3, STATE_SETTLED);
            }
        }
    }

    /**
     * Unlike scanDownloadedFiles, this overwrites every playing-list song from the disk state, and
     * skips entries that no longer resolve.
     */
    public void scanDownloadedFilesInCurrentPlayingList() {
        for (int i=0; i<currentPlaylist.size(); i++) {
            MP3ListItem mp3 = currentPlaylist.getMP3ListItem(i);
            if (mp3==null) continue;
            int progressValue = (new File(mp3.getCachePath(this))).exists() ? DOWNLOAD_PROGRESS_COMPLETE : DOWNLOAD_PROGRESS_NONE;
            setDownloadProgress(mp3, progressValue);
            if(progressValue==DOWNLOAD_PROGRESS_COMPLETE) setDownloadState(mp3, STATE_SETTLED);
        }
    }

    /**
     * A missing URL reads as 0, in the same way getDownloadState reads STOPPED.
     */
    public int getDownloadProgress(MP3ListItem mp3) {
        int progress = DOWNLOAD_PROGRESS_NONE;
        try {
            progress = downloadProgress.get(mp3.getUrl());
        }catch (Exception e) {}
        return progress;
    }

    public void setDownloadProgress(MP3ListItem mp3, int progress) {
        synchronized (concurrentDownloadLock) {
            downloadProgress.put(mp3.getUrl(), progress);
        }
    }

    public void numConcurrentDownloadPush(){
        synchronized (concurrentDownloadLock) {
            numConcurrentDownload++;
            helper.debug(" [[[[[ acquire download quota ]]]]] " + numConcurrentDownload);
        }
    }

    public void numConcurrentDownloadPop(){
        synchronized (concurrentDownloadLock) {
            numConcurrentDownload--;
            helper.debug(" [[[[[ release download quota ]]]]] " + numConcurrentDownload);
        }
    }

    /**
     * Read under the lock, but the value can change right after it returns, so the download
     * threads check it again on each round.
     */
    public int numConcurrentDownload() {
        int val;
        synchronized (concurrentDownloadLock) {
            val = numConcurrentDownload;
        }
        helper.debug(" [[[[[ download quota check ]]]]] " + val);
        return val;
    }

    /**
     * Counts URLs at 0% in downloadProgress: songs the scans know about that have no file and no
     * progress. Songs never scanned are not counted.
     */
    public int totalPendingDownload() {
        int count = 0;
        synchronized (concurrentDownloadLock) {
            Iterator it = downloadProgress.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Integer> pairs = (Map.Entry) it.next();
                if (pairs.getValue() == DOWNLOAD_PROGRESS_NONE) count++;
            }
            return count;
        }
    }

    /**
     * With Wi-Fi connected and a non-empty list, returns 0, since streaming is allowed. Otherwise
     * it returns the first fully downloaded song, or -1 when there is none.
     */
    public int positionOfFirstDownloadedItemOrHaveWifi() {
        if (connectionManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected() && currentPlaylist.size()>0) return 0;
        for (int i=0; i<currentPlaylist.size(); i++) {
            if (getDownloadProgress(currentPlaylist.getMP3ListItem(i)) == DOWNLOAD_PROGRESS_COMPLETE) return i;
        }
        return -1;
    }

    public ArrayList<MP3ListItem> getMP3Source() {
        return mp3List;
    }

    /**
     * Linear search by song id and version id, returning -1 when absent. The repair steps use it
     * to test whether version 1 of a song exists.
     */
    public int indexInMP3Source(int songId, int versionId) {
        for (int i=0; i<mp3List.size(); i++) {
            MP3ListItem mp3 = mp3List.get(i);
            if(mp3.id==songId && mp3.versionId==versionId) return i;
        }
        return -1;
    }

    /**
     * Swaps in a new song list, then on a background thread rebuilds the eight default playlists,
     * drops or repairs entries that no longer resolve, optionally writes the caches, and finally
     * applies any pending URL query. It does nothing while playbackStateBroadcastReceiver is null,
     * which is only between onPause and the next onResume.
     */
    public void setMP3Source(final ArrayList<MP3ListItem> mp3Items, final boolean saveCache) {
        // Ignored while paused. The list is not taken, UpdateMP3ListTask then stores no checksum,
        // and the next onResume fetches the list again.
        if ( playbackStateBroadcastReceiver!=null ) {

            mp3List = mp3Items;
            // The search list must rebuild its section index for the new songs.
            rebuildSectionIndexRequired = true;
            progressDialog = ProgressDialog.show(MainActivity.this,
                    getString(R.string.loading_title),
                    getString(R.string.loading_content));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // An error in this block is printed, and the steps after it still run: the
                    // caches are saved and the dialog is dismissed.
                    try {
                        // update download state
                        scanDownloadedFiles();

                        // Generated lists are built with false, which later code reads through
                        // isCustom to tell them from user lists.
                        Playlist defaultPlaylistWonder = new Playlist(mp3List, getString(R.string.DEFAULT_PLAYLIST_TITLE_WONDER), false);
                        Playlist defaultPlaylistALlMP3 = new Playlist(mp3List, getString(R.string.DEFAULT_PLAYLIST_TITLE_ALL_MP3), false);
                        Playlist defaultPlaylistALlSong = new Playlist(mp3List, getString(R.string.DEFAULT_PLAYLIST_TITLE_ALL_SONGS), false);
                        Playlist defaultPlaylistFastSong = new Playlist(mp3List, getString(R.string.DEFAULT_PLAYLIST_TITLE_FAST_SONGS), false);
                        Playlist defaultPlaylistSlowSong = new Playlist(mp3List, getString(R.string.DEFAULT_PLAYLIST_TITLE_SLOW_SONGS), false);
                        Playlist defaultPlaylistAllegroSong = new Playlist(mp3List, getString(R.string.DEFAULT_PLAYLIST_TITLE_ALLEGRO_SONGS), false);
                        Playlist defaultPlaylistSpecialSong = new Playlist(mp3List, getString(R.string.DEFAULT_PLAYLIST_TITLE_SPECIAL_SONGS), false);
                        Playlist defaultPlaylistInstrumental = new Playlist(mp3List, getString(R.string.DEFAULT_PLAYLIST_TITLE_INSTRUMENTAL), false);

                        // sort the songs into the default playlists
                        for (MP3ListItem mp3 : mp3List) {
                            // Song ids above 10000 also go to the special list, whatever their
                            // version.
                            if (mp3.id > 10000) defaultPlaylistSpecialSong.add(mp3.id, mp3.versionId);

                            // Version 5 songs skip the wonder, tempo and all-songs lists. They
                            // join the instrumental list only when their category equals the value
                            // that sends other songs to the slow list.
                            if (mp3.versionId == 5) { // instrumental version
                                if (mp3.category.equals("慢")) defaultPlaylistInstrumental.add(mp3.id, mp3.versionId);
                            }else {

                                // smart wonder playlist
                                if (mp3.id == 790 || mp3.id == 834 || mp3.id == 878 || mp3.id == 1161 || mp3.id == 1186 ||
                                    mp3.id == 1190 || mp3.id == 1249 || mp3.id == 1264 || mp3.id == 1392 || mp3.id == 1423 ||
                                    mp3.id == 1460 || mp3.id == 1474 ) defaultPlaylistWonder.add(mp3.id, mp3.versionId);

                                // The category picks one of the three tempo-named lists. The first
                                // two need an exact match and the third needs containment; a song
                                // that fits none still joins the all-songs list below.
                                if (mp3.category.equals("快")) defaultPlaylistFastSong.add(mp3.id, mp3.versionId);
                                else if (mp3.category.equals("慢")) defaultPlaylistSlowSong.add(mp3.id, mp3.versionId);
                                else if (mp3.category.contains("中")) defaultPlaylistAllegroSong.add(mp3.id, mp3.versionId);
                                defaultPlaylistALlSong.add(mp3.id, mp3.versionId);
                            }
                            // Every song of any version is in the all-MP3 list.
                            defaultPlaylistALlMP3.add(mp3.id, mp3.versionId);
                        }

                        // remove default playlist if any
                        for (int i=playlists.size()-1; i>=0; i--) {
                            // Old generated lists are dropped, walking backwards so removals do
                            // not shift indices not yet visited.
                            if (!playlists.get(i).isCustom()) playlists.remove(i);
                        }

                        // add default playlist to head
                        playlists.add(0, defaultPlaylistInstrumental);
                        // Inserting each at index 0 reverses the order, so Wonder ends first and
                        // Instrumental eighth, ahead of all user lists.
                        playlists.add(0, defaultPlaylistSpecialSong);
                        playlists.add(0, defaultPlaylistAllegroSong);
                        playlists.add(0, defaultPlaylistSlowSong);
                        playlists.add(0, defaultPlaylistFastSong);
                        playlists.add(0, defaultPlaylistALlSong);
                        playlists.add(0, defaultPlaylistALlMP3);
                        playlists.add(0, defaultPlaylistWonder);

                        // create my favorite play lists if not defined yet
                        if (playlists.size() == NUM_DEFAULT_PLAYLIST) {
                            // Exactly eight means no user list survived, so a favourites list is
                            // created at index 8.
                            playlists.add(new Playlist(mp3List, getString(R.string.PLAYLIST_MY_FAVOURITE_TITLE), true));
                        }

                        // remove broken MP3 entries from all playlist
                        for (int i=playlists.size()-1; i>=NUM_DEFAULT_PLAYLIST; i--) {
                            // Repairs the user lists from the back, so removals keep lower indices
                            // valid. An entry whose song and version no longer exist switches to
                            // version 1 if it was version 4 and version 1 exists; otherwise it is
                            // removed. Song 40 at version 4, now gone while version 1 remains,
                            // becomes song 40 at version 1.
                            Playlist playlist = playlists.get(i);
                            if (playlist.isCustom()) {
                                // Points the list at the new mp3List before mp3Index is asked.
                                playlist.setMP3Source(mp3List);
                                for (int j=playlist.size()-1; j>=0; j--) {
                                    if(playlist.mp3Index(j)==-1) {
                                        int songId = playlist.getIdAtIndex(j);
                                        if(playlist.getVersonIdAtIndex(j)==4 && indexInMP3Source(songId, 1)!=-1) {
                                            playlist.setVersionId(j, 1);
                                        }else{
                                            playlist.remove(j);
                                        }
                                    }
                                }
                            }

                        }

                        // remove broken MP3 entries from the current playing list
                        currentPlaylist.setMP3Source(mp3List);
                        // Same repair for the playing list, after it is given the new song source.
                        if (currentPlaylist.size()!=0) {
                            for (int j = currentPlaylist.size() - 1; j >= 0; j--) {
                                if (currentPlaylist.mp3Index(j) == -1) {
                                    int songId = currentPlaylist.getIdAtIndex(j);
                                    if (currentPlaylist.getVersonIdAtIndex(j) == 4 && indexInMP3Source(songId, 1) != -1) {
                                        currentPlaylist.setVersionId(j, 1);
                                    } else {
                                        currentPlaylist.remove(j);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // saveCaches starts its own thread, so this returns at once.
                    if (saveCache) saveCaches();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On the main thread: dismiss the dialog, refresh the player page,
                            // then apply a pending link query once.
                            if (progressDialog!=null) progressDialog.dismiss();
                            if (fragmentPlayer!=null) fragmentPlayer.refresh();
                            if (!curlQuery.equals("")) {
                                if (curlQuery.contains("item=EQ")) {
                                    importEQ(curlQuery, curlPlaylistName);
                                } else {
                                    buildPlayingListFromUrl(curlQuery, curlPlaylistName);
                                }
                                curlQuery = ""; // applied once, not again with the next song list
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Replaces the playing list with a copy of playlist. The service stops first. A worker then
     * copies the songs, scans their files, saves the list and counts the missing ones. Back on the
     * main thread, the player page is shown, playback starts if asked, and missing songs bring up
     * a download-or-remove dialog.
     */
    public void setCurrentPlaylist(final Playlist playlist, final boolean autoStart) {

        // Show the loading dialog
        progressDialog = ProgressDialog.show(
                this,
                getString(R.string.loading_title),
                getString(R.string.loading_playlist_message));

        // reset the service
        try {
            // Stopping fails quietly before the service is bound, and playerPlayingIndex then
            // keeps its value.
            serviceInterface.stop();
            playerPlayingIndex = -1;
        }catch (Exception e) { }

        new Thread() {
            public void run() {

                // set the playlist as new playlist
                lastOpenPlaylist = playlist;
                // currentPlaylist is refilled in place, so every holder of this reference sees the
                // new songs.
                currentPlaylist.clear();
                currentPlaylist.setTitle(playlist.getTitle());
                currentPlaylist.addAll(playlist);
                // The disk state decides which songs count as missing below.
                scanDownloadedFilesInCurrentPlayingList();
                // The service reloads the list as part of this save.
                saveCurrentPlaylist();

                // does this playlist have any mp3 need to be downloaded
                int i = 0, numPending = 0;
                long totalBytes = 0;
                while (i < currentPlaylist.size()) {
                    MP3ListItem mp3 = currentPlaylist.getMP3ListItem(i);
                    // Songs at 0% count as missing, and their file sizes are summed for the
                    // dialog; 3 songs of 4000000 bytes give 12000000.
                    if (getDownloadProgress(mp3) == DOWNLOAD_PROGRESS_NONE) {
                        numPending++;
                        totalBytes += mp3.getFilesize();
                    }
                    i++;
                }
                final int fianlNumPending = numPending;
                final long finalTotalBytes = totalBytes;

                // update the UI
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        fragmentPlayer.refresh();
                        setCurrentFragment(TAB_PLAYER);
                        if(autoStart) {
                            // With autoStart, playback starts at 0 on Wi-Fi, otherwise at the
                            // first downloaded song. With neither, nothing plays.
                            int positionOfFirstDownloadedItemOrHaveWifi = positionOfFirstDownloadedItemOrHaveWifi();
                            if (positionOfFirstDownloadedItemOrHaveWifi > -1) playItem(positionOfFirstDownloadedItemOrHaveWifi, true);
                        }
                        if (fianlNumPending>0) {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
                            // The words "num" and "size" in the resource text are replaced by the
                            // count and the readable size.
                            alertDialog.setTitle(getString(R.string.playlist_download_dialog_message).replace("num", "" + fianlNumPending).replace("size", Helper.spaceHumanReadable(finalTotalBytes)));
                            alertDialog.setItems(R.array.playlist_download_dialog_choice, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Choice 0 downloads the missing items. Choice 1 removes them,
                                    // walking backwards so indices stay valid, stops playback
                                    // first if the playing item goes, and moves the highlight up
                                    // by one for each removed item before it.
                                    if (which == 0) {
                                        downloadAllMP3InPlayingListThread = new DownloadAllMP3InPlayingListThread();
                                        downloadAllMP3InPlayingListThread.start();
                                    } else if (which == 1) {
                                        for (int i = currentPlaylist.size() - 1; i >= 0; i--) {
                                            MP3ListItem mp3 = currentPlaylist.getMP3ListItem(i);
                                            if (getDownloadProgress(mp3) == DOWNLOAD_PROGRESS_NONE) {
                                                if (i == playerPlayingIndex) stopPlayer();
                                                currentPlaylist.remove(i);
                                                if (i < playerPlayingIndex) playerPlayingIndex--;
                                            }
                                        }
                                        saveCurrentPlaylist();
                                        fragmentPlayer.setPlayingPosition(playerPlayingIndex);
                                        fragmentPlayer.refresh();
                                    }
                                    // Either choice, like the case with no missing songs, goes on
                                    // to offer saving a linked list.
                                    askForSavePlayingListIfSuitable();
                                }
                            });
                            alertDialog.create().show();
                        }else{
                            askForSavePlayingListIfSuitable();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Offers to save a playing list built from a named link. The name is taken once and cleared,
     * so later list changes do not ask again. Lists of one song or none are not offered.
     */
    public void askForSavePlayingListIfSuitable() {
        final String title = curlPlaylistName;
        curlPlaylistName = "";
        if(!title.equals("") && currentPlaylist.size()>1 ) {
            newPlaylistTitleInput = new EditText(this);
            newPlaylistTitleInput.setText(title);
            newPlaylistTitleDialog.setTitle(getString(R.string.mp3_save_curl_playlist_dialog_title));
            newPlaylistTitleDialog.setMessage(getString(R.string.mp3_save_curl_playlist_dialog_message));
            newPlaylistTitleDialog.setView(newPlaylistTitleInput);
            newPlaylistTitleDialog.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String title = newPlaylistTitleInput.getText().toString().trim();
                    boolean titleUsed = false;
                    for (Playlist playlist: playlists) {
                        if (playlist.getTitle().equals(title)) {
                            titleUsed = true;
                            break;
                        }
                    }
                    if(titleUsed) {
                        Toast.makeText(getApplicationContext(), getString(R.string.mp3_new_playlist_duplicated_title_hints), Toast.LENGTH_LONG).show();
                    }else if(title.equals("")){
                        Toast.makeText(getApplicationContext(), getString(R.string.mp3_new_playlist_empty_title_hints), Toast.LENGTH_LONG).show();
                    }else{
                        Playlist newPlaylist = new Playlist(mp3List, title, true);
                        // Copies by unique id rather than by song and version pair.
                        for ( PlaylistItem item: currentPlaylist) newPlaylist.add(item.getUniqueId());
                        playlists.add(newPlaylist);
                        saveCaches();
                        fragmentPlaylist.refresh();
                        Toast.makeText(getApplicationContext(), getString(R.string.mp3_added_to_playlist), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            newPlaylistTitleDialog.setNegativeButton(getString(R.string.cancel), null);
            newPlaylistTitleDialog.show();
        }
    }

    @Override
    public void onClick(final View v)
    {
        // Song views carry their MP3ListItem as tag. The menu icon, an ImageView, opens the song
        // popup, and the progress button starts a download. Otherwise, on the playlists page, the
        // tag is the playlist's index.
        if (v.getTag() instanceof MP3ListItem) {
            if (v instanceof ImageView) {
                popupMenuMP3 = (MP3ListItem) v.getTag();
                popupMenuPlaylist = null;
                PopupMenu popupMenu = new PopupMenu(this, v);
                popupMenu.setOnMenuItemClickListener(this);
                popupMenu.getMenu().add(R.string.action_play);
                // During search, the second item adds the song to the playing list; outside
                // search, it removes it. onMenuItemClick tells the two apart by title.
                popupMenu.getMenu().add( isSearchViewOpening() ? R.string.mp3_popup_menu_option_add_to_current : R.string.mp3_popup_menu_option_remove_from_current);
                popupMenu.getMenu().add(R.string.mp3_popup_menu_option_add_to_playlist);
                // Offers download for a song at 0%, and delete for a song with any progress.
                popupMenu.getMenu().add( getDownloadProgress(popupMenuMP3)==DOWNLOAD_PROGRESS_NONE ? R.string.mp3_popup_menu_option_download_mp3 : R.string.mp3_popup_menu_option_delete_mp3);
                popupMenu.getMenu().add(R.string.mp3_popup_menu_option_view_lyrics);
                popupMenu.getMenu().add(R.string.share_overflow_button);
                popupMenu.show();
            }else if (v instanceof CircularProgressButton) {
                popupMenuMP3 = (MP3ListItem) v.getTag();
                downloadItem(popupMenuMP3);
            }
        }else if (viewPager.getCurrentItem()==TAB_PLAYLISTS) {
            // The playlist popup has no lyrics or download entry. Index 8, the favourites slot,
            // gets no rename or delete.
            popupMenuPlaylistIndex = (Integer)v.getTag();
            popupMenuPlaylist = playlists.get(popupMenuPlaylistIndex);

            PopupMenu popupMenu = new PopupMenu(this, v);
            popupMenu.setOnMenuItemClickListener(this);
            popupMenu.getMenu().add(R.string.playlist_popup_menu_option_edit);
            popupMenu.getMenu().add(R.string.share_overflow_button);

            // the playlist right after the default ones can't be renamed or deleted
            if (popupMenuPlaylistIndex!=NUM_DEFAULT_PLAYLIST) {
                popupMenu.getMenu().add(R.string.playlist_popup_menu_option_rename);
                popupMenu.getMenu().add(R.string.playlist_popup_menu_option_delete);
            }
            popupMenu.show();
        }
    }

    /**
     * Counts the generated lists, which setMP3Source places first. Adding the count turns a row
     * among user lists into an index in playlists: with 8 generated lists, row 0 becomes index 8.
     */
    public int customPlaylistIndexOffset() {
        int offset = 0;
        for (int i = 0; i < playlists.size(); i++) {
            if (!playlists.get(i).isCustom())  offset++;
        }
        return offset;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        // The items were added with string resources as their titles, so dispatch compares against
        // the same strings.
        final String title = (String)item.getTitle();

        if( title.equals(getString(R.string.action_play)) ) {
            // Adds the song to the playing list, then plays its position once saveCaches has
            // written the list and the service has reloaded it.
            currentPlaylist.add(popupMenuMP3.getId(), popupMenuMP3.getVersionId());
            int playPosition = currentPlaylist.positionOf(popupMenuMP3.getId(), popupMenuMP3.getVersionId());
            markCurrentPlaylistEditedInTitle();
            saveCaches(playPosition);
            fragmentPlayer.refresh();
        }else if ( title.equals(getString(R.string.playlist_popup_menu_option_edit)) ) {
            Intent intent = new Intent(this, EditPlaylistActivity.class);
            // The edit screen receives the index; REQUEST_EDIT_PLAYLIST reloads the playlists when
            // it returns.
            intent.putExtra("index", popupMenuPlaylistIndex);
            startActivityForResult(intent, REQUEST_EDIT_PLAYLIST);
        }else if ( title.equals(getString(R.string.playlist_popup_menu_option_rename)) ) {
            renamePlaylistTitleInput = new EditText(this);
            renamePlaylistTitleInput.setText(popupMenuPlaylist.getTitle());
            renamePlaylistTitleDialog.setView(renamePlaylistTitleInput);
            renamePlaylistTitleDialog.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String title = renamePlaylistTitleInput.getText().toString().trim();
                    boolean titleUsed = false;
                    for (Playlist playlist: playlists) {
                        if (playlist.getTitle().equals(title)) {
                            titleUsed = true;
                            break;
                        }
                    }
                    if(titleUsed) {
                        Toast.makeText(getApplicationContext(), getString(R.string.mp3_new_playlist_duplicated_title_hints), Toast.LENGTH_LONG).show();
                    }else if(title.equals("")){
                        Toast.makeText(getApplicationContext(), getString(R.string.mp3_new_playlist_empty_title_hints), Toast.LENGTH_LONG).show();
                    }else{
                        // Renames the popup's playlist in place. The same duplicate and empty
                        // checks as for new lists apply, so keeping the same name counts as a
                        // duplicate.
                        popupMenuPlaylist.setTitle(title);
                        saveCaches();
                        fragmentPlaylist.refresh();
                    }
                }

            });
            renamePlaylistTitleDialog.setNegativeButton(getString(R.string.cancel), null);
            renamePlaylistTitleDialog.show();
        }else if ( title.equals(getString(R.string.playlist_popup_menu_option_delete)) ) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(getString(R.string.playlist_confirm_delete_title));
            alertDialog.setMessage(getString(R.string.playlist_confirm_delete_message).replace("name", popupMenuPlaylist.getTitle()));
            alertDialog.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Removed by identity, then saved.
                    playlists.remove(popupMenuPlaylist);
                    saveCaches();
                    fragmentPlaylist.refresh();
                }
            });
            alertDialog.setNegativeButton(getString(R.string.cancel), null);
            alertDialog.show();
        }else if (title.equals(getString(R.string.mp3_popup_menu_option_remove_from_current))) {

            // When the removed item sat before the playing one, the highlight shifts up by one.
            // Playing 5 and removing 2 highlights 4. The service finds the playing song again
            // when saveCaches makes it reload the list.
            int position = currentPlaylist.positionOf(popupMenuMP3.id, popupMenuMP3.versionId);
            // Stops playback first only when the removed song is the one playing; otherwise
            // playback goes on.
            if(playerPlayingIndex!=-1 && playerPlayingIndex == position) stopPlayer();
            currentPlaylist.remove(position);
            markCurrentPlaylistEditedInTitle();
            saveCaches();
            fragmentPlayer.refresh();
            if(position < playerPlayingIndex) {
                playerPlayingIndex--;
                fragmentPlayer.setPlayingPosition(playerPlayingIndex);
            }

        }else if (title.equals(getString(R.string.mp3_popup_menu_option_add_to_current))) {
            currentPlaylist.add(popupMenuMP3.getId(), popupMenuMP3.getVersionId());
            markCurrentPlaylistEditedInTitle();
            saveCaches();
            fragmentPlayer.refresh();
            Toast.makeText(getApplicationContext(), getString(R.string.mp3_added_to_current_playing_list), Toast.LENGTH_SHORT).show();

        }else if (title.equals(getString(R.string.mp3_popup_menu_option_add_to_playlist))) {
            // Lists the user playlists, ticked where the song (same id and version) is already in
            // them. Ticking adds the song and unticking removes it, with each change saved at
            // once. The positive button opens a naming dialog for a new list holding only this
            // song.
            ArrayList<String> playlistTitles = new ArrayList<String>();
            ArrayList<Boolean> checked = new ArrayList<Boolean>();
            for (int i = 0; i < playlists.size(); i++) {
                if (playlists.get(i).isCustom()) {
                    playlistTitles.add(playlists.get(i).getTitle());
                    checked.add(playlists.get(i).contains(popupMenuMP3.getId(), popupMenuMP3.getVersionId()));
                }
            }
            String[] titlesArray = playlistTitles.toArray(new String[playlistTitles.size()]);
            // ArrayUtils.toPrimitive turns the Boolean list into the boolean array the dialog
            // needs.
            boolean[] checkboxArray = ArrayUtils.toPrimitive(checked.toArray(new Boolean[checked.size()]));

            addToPlaylistDialog.setNegativeButton(R.string.close, null);
            addToPlaylistDialog.setPositiveButton(R.string.mp3_add_to_playlist_new, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    newPlaylistTitleInput = new EditText(MainActivity.this);
                    newPlaylistTitleDialog.setView(newPlaylistTitleInput);
                    newPlaylistTitleDialog.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String title = newPlaylistTitleInput.getText().toString().trim();
                            boolean titleUsed = false;
                            for (Playlist playlist: playlists) {
                                if (playlist.getTitle().equals(title)) {
                                    titleUsed = true;
                                    break;
                                }
                            }
                            if(titleUsed) {
                                Toast.makeText(getApplicationContext(), getString(R.string.mp3_new_playlist_duplicated_title_hints), Toast.LENGTH_LONG).show();
                            }else if(title.equals("")){
                                Toast.makeText(getApplicationContext(), getString(R.string.mp3_new_playlist_empty_title_hints), Toast.LENGTH_LONG).show();
                            }else{
                                Playlist newPlaylist = new Playlist(mp3List, title, true);
                                playlists.add(newPlaylist);
                                newPlaylist.add(popupMenuMP3.getId(), popupMenuMP3.getVersionId());
                                saveCaches();
                                fragmentPlaylist.refresh();
                                Toast.makeText(getApplicationContext(), getString(R.string.mp3_added_to_playlist), Toast.LENGTH_SHORT).show();
                            }
                        }

                    });
                    newPlaylistTitleDialog.setNegativeButton(getString(R.string.cancel), null);
                    newPlaylistTitleDialog.show();
                }
            });
            addToPlaylistDialog.setMultiChoiceItems(titlesArray, checkboxArray, new DialogInterface.OnMultiChoiceClickListener() {
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            // Converts the row to a playlists index through the count of generated
                            // lists.
                            int position = customPlaylistIndexOffset() + which;
                            if (isChecked) {
                                playlists.get(position).add(popupMenuMP3.getId(), popupMenuMP3.getVersionId());
                                Toast.makeText(getApplicationContext(), getString(R.string.mp3_added_to_playlist), Toast.LENGTH_SHORT).show();
                            } else {
                                playlists.get(position).remove(popupMenuMP3.getId(), popupMenuMP3.getVersionId());
                                Toast.makeText(getApplicationContext(), getString(R.string.mp3_removed_from_playlist), Toast.LENGTH_SHORT).show();
                            }
                            saveCaches();
                            fragmentPlaylist.refresh();
                        }
                    });
            addToPlaylistDialog.show();

        }else if (title.equals(getString(R.string.mp3_popup_menu_option_view_lyrics))) {

            // The sync box is ticked only when the popup's song id matches the song id of the
            // playing entry; with no valid playing index it stays off.
            if (lyricsDialog == null) { // create the lyrics dialog once
                lyricsDialog = new LyricsDialog(this, android.R.style.Theme_Holo_Light_Dialog);
            }

            // sync is checked only if it is the playing item
            if (playerPlayingIndex<0 || playerPlayingIndex>=currentPlaylist.size()) {
                lyricsDialog.sync.setChecked(false);
            }else if (popupMenuMP3.getId()==currentPlaylist.get(playerPlayingIndex).songId) {
                lyricsDialog.sync.setChecked(true);
            }else {
                lyricsDialog.sync.setChecked(false);
            }

            lyricsDialog.show();
            lyricsDialog.setSong(popupMenuMP3.getId(), popupMenuMP3.getTitle(), popupMenuMP3.getLyrics(), false);
        }else if (title.equals(getString(R.string.share_overflow_button))) {
            // Playlist popups set popupMenuPlaylist and song popups clear it, so one share item
            // serves both.
            if (popupMenuPlaylist!=null)  { // the playlist popup, not a song popup
                sharePlaylist(popupMenuPlaylist);
            }else{
                // A single song is shared as one "id=versionCode" pair, the format
                // buildPlayingListFromUrl reads.
                String url = popupMenuMP3.getIdStr() + "=" + popupMenuMP3.getVersionCode();
                shareUrl(popupMenuMP3.getTitle(), url);
            }
        }else if (title.equals(getString(R.string.mp3_popup_menu_option_download_mp3))) {
            downloadItem(popupMenuMP3);
        }else if (title.equals(getString(R.string.mp3_popup_menu_option_delete_mp3))) {
            deleteMp3File(popupMenuMP3);
        }
        return true;
    }

    /**
     * Starts a download only if setDownloadStateStart marks this URL as started. Each call creates
     * its own executor, so downloads neither queue behind each other nor behind AsyncTask's
     * default serial executor; it is shut down at once, so its thread ends with the download.
     */
    public void downloadItem (MP3ListItem mp3) {
        if (setDownloadStateStart(mp3)) {
            ExecutorService pool = Executors.newFixedThreadPool(5);
            new DownloadTask().executeOnExecutor(pool, mp3);
            pool.shutdown();
        }
    }

    /**
     * Deletes the song's file under the download lock and resets progress to 0. A finished or
     * settled state goes back to STOPPED so the song can download again, then the visible list is
     * refreshed. Any failure is ignored.
     */
    public void deleteMp3File (MP3ListItem mp3) {
        synchronized (concurrentDownloadLock) {
            try {
                File mp3File = new File(mp3.getCachePath(this));
                mp3File.delete();
                setDownloadProgress(mp3, DOWNLOAD_PROGRESS_NONE);
                // reset the finished state of the deleted file
                if(getDownloadState(mp3)==STATE_FINISHED || getDownloadState(mp3)==STATE_SETTLED) {
                    setDownloadState(mp3, STATE_STOPPED);
                }
                notifyDownloadProgressChanged();
            } catch (Exception e) { }
        }
    }

    /**
     * Refreshes whichever list is on screen: the search list if it is open, otherwise the player
     * page. Other pages are not refreshed.
     */
    protected void notifyDownloadProgressChanged() {
        if (searchResultLayout.getVisibility()==View.VISIBLE) {
            searchResultListView.notifyDataSetChanged(false);
        }else if (viewPager.getCurrentItem()==TAB_PLAYER)  {
            fragmentPlayer.refresh();
        }
    }

    /**
     * A tap in the list plays the song and opens the turntable panel.
     */
    public void clickedAnItemToPlay(int position) {
        playItem(position, false);
        SlidingUpPanelLayout layout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        layout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    /**
     * Off Wi-Fi, a song without a complete file is not streamed unless allowOffline is set. An
     * idle song gets a dialog to preview it anyway or download it, and a song being downloaded
     * gets a toast. Otherwise the service plays the position.
     */
    public void playItem(final int position, boolean allowOffline) {
        final MP3ListItem mp3 = currentPlaylist.getMP3ListItem(position);
        final int progress = getDownloadProgress(mp3);
        if( !allowOffline && progress != DOWNLOAD_PROGRESS_COMPLETE && !connectionManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {

            if ( progress == DOWNLOAD_PROGRESS_NONE ) { // idle item, suggest play or download
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
                alertDialog.setTitle(mp3.getId() + ". " + mp3.getTitle() + "(" + mp3.getVersionTitle() + ")");
                alertDialog.setMessage(getString(R.string.offline_dialog_content));
                alertDialog.setPositiveButton(getString(R.string.offline_dialog_preview), new DialogInterface.OnClickListener() {
                    // Preview calls back with allowOffline true, which skips the check.
                    public void onClick(DialogInterface dialog, int which) { playItem(position, true); }
                });
                alertDialog.setNegativeButton(getString(R.string.offline_dialog_download), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { downloadItem(mp3); }
                });
                alertDialog.show();
            }else{
                Toast.makeText(this, getString(R.string.mp3_downloading_toast), Toast.LENGTH_LONG).show();
            }

        }else {
            try {
                slider.setProgress(0);
                // position is an index in currentPlaylist, which the service loaded from the saved
                // file.
                serviceInterface.playAt(position);
            } catch (Exception e) {
                helper.debug("[audio playlist activity] play audio error: " + e.getLocalizedMessage());
            }
        }
        // Refreshed in every case, so the list shows any state change.
        if (fragmentPlayer!=null) fragmentPlayer.refresh();
    }

    // player control icon click handler
    public void togglePlayPause(View v) {
        // For an empty list the toggle is unchecked again. With nothing playing, it starts from
        // the first playable song, or from 0 when there is none, which brings up the offline
        // dialog. Otherwise it pauses or resumes, and the tap is ignored while the service
        // prepares.
        if(currentPlaylist.size()==0) {
            playPauseButton.setChecked(false);
        }else if (playerPlayingIndex == -1) { // not playing at all
            int positionOfFirstDownloadedItemOrHaveWifi = positionOfFirstDownloadedItemOrHaveWifi();
            if( positionOfFirstDownloadedItemOrHaveWifi == -1) {
                playItem(0, false);
            }else{
                playItem(positionOfFirstDownloadedItemOrHaveWifi, false);
            }
        }else {
            try {
                if (!serviceInterface.isPreparing()) {
                    if (serviceInterface.isPlaying()) {
                        serviceInterface.pause();
                        toggleTurntableAnimation(false);
                    } else {
                        serviceInterface.resume();
                        toggleTurntableAnimation(true);
                    }
                }
            } catch (Exception e) {
                helper.debug("[audio playlist activity] error: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * playerPlayingIndex stays unchanged when the service call throws.
     */
    public void stopPlayer() {
        try {
            serviceInterface.stop();
            fragmentPlayer.setPlayingPosition(-1);
            playerPlayingIndex = -1;
        }catch (Exception e) { }
    }

    public void prev(View v) {
        try {
            serviceInterface.prev();
        } catch (Exception e) {
        }
    }

    public void next(View v) {
        try {
            serviceInterface.next();
        } catch (Exception e) {
        }
    }

    public void toggleEqualizer(View v) {
        Intent intent = new Intent(this, EqualizerActivity.class);
        startActivityForResult(intent, REQUEST_EQUALIZER_ACTIVITY);
    }

    /**
     * Repeat cycles 0, 1, 2 and back to 0; for example 2 + 1 = 3 wraps to 0. The button then
     * redraws as in syncUiWithServiceState.
     */
    public void toggleRepeat(View v){
        try {
            int repeatMode = serviceInterface.repeatMode()+1;
            if(repeatMode==3) repeatMode = 0;
            serviceInterface.setRepeat(repeatMode);
            repeatButton.setBackgroundDrawable(getResources().getDrawable(repeatMode == 2 ? R.drawable.ic_action_repeat_one : R.drawable.ic_action_repeat));
            repeatButton.getBackground().setAlpha(repeatMode > 0 ? 255 : ALPHA_NOT_CHECKED);
        } catch (Exception e) {
            helper.debug("[toggle repeat] error: " + e.getLocalizedMessage());
        }
    }

    /**
     * Flips the service's shuffle and shows the result on the button.
     */
    public void toggleShuffle(View v){
        try {
            boolean shuffle = !serviceInterface.isShuffle();
            serviceInterface.setShuffle(shuffle);
            shuffleButton.setChecked(shuffle);
            shuffleButton.getBackground().setAlpha(shuffle ? 255 : ALPHA_NOT_CHECKED);
        } catch (Exception e) {
            helper.debug("[toggle shuffle] error: " + e.getLocalizedMessage());
        }
    }

    public void onStartTrackingTouch(final SeekBar seekBar) {
        seekBarDragging = true;
    }

    public void onStopTrackingTouch(final SeekBar seekBar) {
        try {
            // Slider units are seconds and the service seeks in milliseconds, so 95 becomes 95000.
            serviceInterface.seekTo(seekBar.getProgress() * 1000);
        } catch (Exception e) {
            helper.debug("seek bar change error: " + e.getLocalizedMessage());
        }
        // Cleared after the seek, so the next poll shows the new position.
        seekBarDragging = false;
    }

    /**
     * Shows elapsed time as mm:ss from the slider value in seconds, so 125 gives "02:05"; blank
     * while nothing plays. It runs for user drags and for updates from code alike.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (playerPlayingIndex==-1) {
            elapsed.setText("");
        }else {
            final int m = progress / 60;
            final int s = progress % 60;
            elapsed.setText(padDigit(m) + ":" + padDigit(s));
        }
    }


    /**
     * Pads to two digits: 7 gives "07" and 12 gives "12"; values of 100 or more print in full.
     */
    public String padDigit(long d) {
        return d < 10 ? "0"+d : ""+d;
    }

    /**
     * Downloads one song to "<cache path>.tmp" and renames it over the cache path on success, so a
     * partial file never sits at the real path. Progress and state go into the activity's maps,
     * and the quota counter is held from onPreExecute until onPostExecute or onCancelled.
     */
    private class DownloadTask extends AsyncTask<MP3ListItem, Integer, Boolean>{

        private MP3ListItem mp3;

        @Override
        protected void onPreExecute() {
            // Counts toward the parallel-download limit that the threads check.
            numConcurrentDownloadPush();
        }

        @Override
        protected Boolean doInBackground(MP3ListItem... params) {

            // totalSize is the Content-Length, or -1 when the server omits it; downloadedSize can
            // then never equal it, and the result is failure.
            int totalSize = 0;
            int downloadedSize = 0;
            mp3 = params[0];

            try {
                URL url = new URL(mp3.getUrl());
                helper.debug("DOWNLOAD MP3: " + mp3.getUrl());

                HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoOutput(false);
                urlConnection.connect();

                totalSize = urlConnection.getContentLength();
                InputStream inputStream = urlConnection.getInputStream();

                // Written beside the real file; onPostExecute renames it into place.
                File outputFile = new File(mp3.getCachePath(MainActivity.this) + ".tmp");
                FileOutputStream fileOutput = new FileOutputStream(outputFile);

                byte[] buffer = new byte[1024];
                int bufferLength;

                // Each 1 KB read is checked against killAllThread and STATE_STOPPING before it is
                // written.
                while ( (bufferLength = inputStream.read(buffer)) > 0 ) {
                    // After the break, downloadedSize is below totalSize, so the task reports
                    // failure.
                    if (killAllThread || getDownloadState(mp3)==STATE_STOPPING) { // break loop upon stop or kill
                        fileOutput.close();
                        outputFile.delete();
                        urlConnection.disconnect();
                        break;
                    }else {
                        fileOutput.write(buffer, 0, bufferLength);
                        downloadedSize += bufferLength;
                        // Percentage of bytes so far: 512000 of 2048000 publishes 25.
                        publishProgress((int) ((float) downloadedSize * 100.0 / (float) totalSize));
                    }
                }
                fileOutput.close();
                urlConnection.disconnect();
            }catch (Exception e) {
                helper.debug("[download thread] error during download: " + e.getLocalizedMessage());
            }
            // Success needs a non-empty body whose length matches Content-Length exactly.
            return downloadedSize > 0 && downloadedSize==totalSize;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            setDownloadProgress(mp3, progress[0]);
            notifyDownloadProgressChanged();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // After onDestroy nothing is updated, not even the quota counter.
            if (killAllThread==false) {
                if (success) {
                    synchronized (concurrentDownloadLock) {
                        try {
                            setDownloadState(mp3, STATE_FINISHED);
                            // The old file at the cache path is deleted so the .tmp file can be
                            // renamed onto it.
                            setDownloadProgress(mp3, DOWNLOAD_PROGRESS_COMPLETE);
                            (new File(mp3.getCachePath(MainActivity.this))).delete();
                            (new File(mp3.getCachePath(MainActivity.this) + ".tmp")).renameTo(new File(mp3.getCachePath(MainActivity.this)));
                        } catch (Exception e) { }
                    }
                    
                    // FINISHED shows for two seconds before SETTLED.
                    viewPager.postDelayed(new Runnable() {
                        public void run() {
                            setDownloadState(mp3, STATE_SETTLED);
                            notifyDownloadProgressChanged();
                        }
                    }, 2000);
                } else {
                    try {
                        helper.debug("download failed, reset state for item " + mp3.getCachePath(MainActivity.this));
                        // On failure or stop, the state returns to STOPPED at 0% so the song can
                        // be picked again, and the partial file is deleted.
                        setDownloadState(mp3, STATE_STOPPED);
                        setDownloadProgress(mp3, DOWNLOAD_PROGRESS_NONE);
                        (new File(mp3.getCachePath(MainActivity.this) + ".tmp")).delete();
                    } catch (Exception e){}
                }
                notifyDownloadProgressChanged();
                numConcurrentDownloadPop();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Same reset as a failure, and the quota is given back.
            setDownloadState(mp3, STATE_STOPPED);
            setDownloadProgress(mp3, DOWNLOAD_PROGRESS_NONE);
            (new File(mp3.getCachePath(MainActivity.this) + ".tmp")).delete();
            notifyDownloadProgressChanged();
            numConcurrentDownloadPop();
        }
    }

    /**
     * Three pages (player, playlists and albums), served from the fields created in onCreate.
     */
    class MyFragmentPagerAdapter extends FragmentPagerAdapter {
        public MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            // Page 2 has no constant; any position other than 0 and 1 gets the album page.
            return position==TAB_PLAYER ? fragmentPlayer : position==TAB_PLAYLISTS ? fragmentPlaylist : fragmentAlbum;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }
    }

    /**
     * Fetches the song list from the web API. It sends the saved checksum, or an empty one when no
     * songs are loaded, so that a full list comes back. A reply with the same checksum yields null
     * and leaves the current list in place.
     */
    private class UpdateMP3ListTask extends AsyncTask<Void, Integer, ArrayList<MP3ListItem>> {

        /**
         * Checksum of the returned list, stored after setMP3Source takes the list.
         */
        private String checksumFromServer = "";

        @Override
        protected void onPreExecute() {
            // Keeps updateMP3ListFromServer from sending a second request while this one runs.
            updatingMP3ListFromServer = true;
        }

        @Override
        protected ArrayList<MP3ListItem> doInBackground(Void... dummy) {

            try {
                String checksum = mp3List==null || mp3List.size()==0 ? "" : helper.getSession().getString("checksumOfLastMP3List", "");
                // Sent as "1" or "0" from the session setting.
                String enableEnglishSongs = helper.getSession().getBoolean("enableEnglishSongs",false) ? "1" : "0";
                helper.debug("checksum from session: " + helper.getSession().getString("checksumOfLastMP3List", ""));

                HashMap<String,String> params = new HashMap<String,String>();
                params.put("checksum", checksum);
                params.put("enableEnglishSongs", enableEnglishSongs);

                JSONObject jsonData = (JSONObject)helper.getJsonFromWebAPI("ajax_song_list_json.php", params);
                ArrayList<MP3ListItem> list = null;
                // A null reply, a cancelled task or a matching checksum all leave list as null.
                if (! isCancelled() && jsonData != null && !jsonData.getString("checksum").equals(checksum)) {
                    checksumFromServer = jsonData.getString("checksum");
                    list = new ArrayList<MP3ListItem>();
                    JSONArray json = jsonData.getJSONArray("data");
                    final int numItem = json.length();
                    for (int index = 0; index < numItem; index++) {
                        // Each row is an array of eleven fields read by position, from id at 0 to
                        // lyrics at 10. A missing or wrongly typed field throws JSONException, and
                        // the whole list is dropped.
                        JSONArray jsonMP3 = json.getJSONArray(index);
                        int id                  = jsonMP3.getInt(0);
                        int albumId             = jsonMP3.getInt(1);
                        int versionId           = jsonMP3.getInt(2);
                        String title            = jsonMP3.getString(3);
                        String albumTitle       = jsonMP3.getString(4);
                        String versionTitle     = jsonMP3.getString(5);
                        String category         = jsonMP3.getString(6);
                        String url              = jsonMP3.getString(7);
                        int filemtime           = jsonMP3.getInt(8);
                        int filesize            = jsonMP3.getInt(9);
                        String lyrics           = jsonMP3.getString(10);
                        list.add(new MP3ListItem(id, versionId, title, albumId, albumTitle, versionTitle, category, lyrics, url, filemtime, filesize));
                    }
                }else{
                    helper.debug("NO NEW MP3 DATA!");
                }
                return list;

            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }


        @Override
        protected void onPostExecute(ArrayList<MP3ListItem> arrayList) {
            // Dismisses any open dialog, including the first-run one when no newer list came.
            if (progressDialog!=null) progressDialog.dismiss();
            if (arrayList!=null) {
                // Saves the caches as well, so the next start loads this list without the server.
                setMP3Source(arrayList, true);
                // The checksum is stored only with a list that setMP3Source took; while the
                // activity is paused it drops the list, and the next onResume asks again.
                if (playbackStateBroadcastReceiver!=null) helper.getSession().putString("checksumOfLastMP3List", checksumFromServer);
                helper.debug("checksum from server: "+checksumFromServer);
            }
            updatingMP3ListFromServer = false;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (progressDialog!=null) progressDialog.dismiss();
            updatingMP3ListFromServer = false;
        }
    }

    /**
     * Skips while a request runs. Each call uses its own executor, so the request does not wait
     * behind other AsyncTasks.
     */
    public void updateMP3ListFromServer(){
        if (!updatingMP3ListFromServer) {
            ExecutorService pool = Executors.newFixedThreadPool(5);
            new UpdateMP3ListTask().executeOnExecutor(pool);
            pool.shutdown(); // the task still runs, then its thread ends
        }
    }

    /**
     * WIFI_STATE_ENABLED arrives before the network is usable. onReceive polls the connection once
     * per second for up to 10 tries (about 10 s) on a thread of its own.
     */
    private class WifiStateChangeReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            int extraWifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            // Acts only when auto-download is on and the broadcast reports Wi-Fi enabled.
            if (helper.getSession().getBoolean("enableAutoDownload", false)) {
                if ( extraWifiState == WifiManager.WIFI_STATE_ENABLED ) {
                    // The wait for the connection runs on its own thread, so the main thread stays
                    // free; the download thread is then started from the main thread.
                    final ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            int countdown = 10;
                            // The loop exits once the active network is connected, or after 10
                            // tries.
                            while ( conMan.getActiveNetworkInfo()==null || conMan.getActiveNetworkInfo().getState() != NetworkInfo.State.CONNECTED) {
                                helper.debug("waiting for WiFi actually connected...");
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                }
                                countdown--;
                                if (countdown<=0) break; // break loop after 10s
                            }
                            if (conMan.getActiveNetworkInfo()!=null && conMan.getActiveNetworkInfo().getState() == NetworkInfo.State.CONNECTED) {
                                helper.debug("WiFi connected!!");
                                // downloadAllStarted keeps a second broadcast from starting a second
                                // thread. The thread clears it when it ends. After onDestroy
                                // (killAllThread) none starts.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Starts only if something is pending;
                                        // totalPendingDownload counts songs at 0%.
                                        if (!killAllThread && !downloadAllStarted && totalPendingDownload() > 0) {
                                            downloadAllStarted = true;
                                            downloadAllThread = new DownloadAllThread();
                                            downloadAllThread.start();
                                        }
                                    }
                                });
                            }
                        }
                    }).start();
                }
            }
        }
    }

    /**
     * Background auto-download over the whole catalogue. It waits 5 s, then loops: wait until
     * fewer than MAX_PARALLEL_DOWNLOAD run, wait while Wi-Fi is down, find the next song at 0% and
     * STOPPED from searchStartingIndex, and post its download to the main thread. It ends when
     * kill is called or a search reaches the end of mp3List.
     */
    class DownloadAllThread extends Thread {
        /**
         * Set by kill and checked at every wait and in the search loop.
         */
        private boolean stop = false;
        public void kill() {
            stop = true;
            // Interrupting breaks a running sleep; the exception is logged and the loop then
            // checks stop.
            this.interrupt();
        }
        public void run()
        {
            try {
                Thread.sleep(5000);
            }catch (Exception e){}
            helper.debug("[download all thread] starting.....");
            // i holds where the last search stopped. Once a search finds nothing, i equals the
            // list size and the outer loop ends.
            int searchStartingIndex = 0, i = 0;
            // No delay follows a skipped song, so runs of old songs are passed quickly.
            boolean addDelay = true;

            while ( stop==false && i<mp3List.size() ) {
                try {

                    // slow down the excessive thread spawning
                    if(addDelay) {
                        do {
                            Thread.sleep(500);
                        } while (stop==false && numConcurrentDownload() >= MAX_PARALLEL_DOWNLOAD);
                    }

                    // suspend the download if wifi is not available
                    if ( stop==false && !connectionManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected() ) {
                        // Rewinds the search by up to 100 songs when Wi-Fi is lost, for example
                        // from 250 to 150, then checks every 10 s until Wi-Fi is back.
                        searchStartingIndex = Math.max(0, searchStartingIndex-100); // backward searching after restored wifi connection
                        do {
                            Thread.sleep(10000);
                        } while (stop==false && !connectionManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected());
                    }

                    // find the next MP3 to download
                    if (helper.getSession().getBoolean("enableAutoDownload", false)) {
                        for (i = searchStartingIndex; i < mp3List.size() && stop==false; i++) {
                            final MP3ListItem mp3 = mp3List.get(i);
                            // A song is a candidate at 0% with its download state STOPPED.
                            if (getDownloadProgress(mp3) == DOWNLOAD_PROGRESS_NONE && getDownloadState(mp3)==STATE_STOPPED) {
                                // file modification time is in seconds
                                if ( helper.getSession().getBoolean("autoDownloadNewestOnly",false) && System.currentTimeMillis()/1000-mp3.getFilemtime() > 7*24*60*60) {
                                    // With newest-only on, a song whose file time is more than
                                    // 604800 s (7 days) old is skipped; searchStartingIndex still
                                    // moves past it.
                                    addDelay = false;
                                }else{
                                    // call the main thread from here to download
                                    helper.debug("[download all thread] download item: " + mp3.getCachePath(MainActivity.this));
                                    // downloadItem runs on the main thread, where the AsyncTask is
                                    // started.
                                    slider.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            downloadItem(mp3);
                                        }
                                    });
                                    addDelay = true;
                                }
                                // The next search starts after this song.
                                searchStartingIndex = i+1;
                                break;
                            }
                        }
                    }

                }catch (Exception e) {
                    helper.debug("[download all thread] exception: " + e.getLocalizedMessage());
                }
            }
            helper.debug("[download all thread] ended");
            // Lets the Wi-Fi receiver start a new thread later.
            downloadAllStarted = false;
        }
    }


    // downloading MP3 list in playing list
    class DownloadAllMP3InPlayingListThread extends Thread {
        /**
         * Stop flag of the thread that fetches every missing song of currentPlaylist. That thread
         * allows one more parallel download than DownloadAllThread and, when it started on Wi-Fi,
         * pauses while Wi-Fi is gone.
         */
        private boolean stop = false;
        private boolean startedInWiFiEnvironment = false;
        public void kill() {
            stop = true;
            this.interrupt();
        }
        public void run() {
            helper.debug("[download mp3 in current plyaing list] starting.....");
            // A thread started on mobile data keeps downloading without Wi-Fi; one started on
            // Wi-Fi waits for Wi-Fi to return.
            startedInWiFiEnvironment = connectionManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
            int i = 0, searchStartingIndex = 0;
            // Once a search finds nothing, i equals the list size, which ends the loop.
            while (stop == false && i < currentPlaylist.size()) {
                try {

                    // suspend the download if wifi is not available
                    boolean quotaAvailable = false;
                    while( ! stop ) { // block this thread and prevent from spawning new download threads
                        Thread.sleep(500);
                        // Below MAX_PARALLEL_DOWNLOAD + 1, that is with at most 2 running, a new
                        // download may start.
                        if (numConcurrentDownload() < MAX_PARALLEL_DOWNLOAD + 1) {
                            if (startedInWiFiEnvironment && !connectionManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
                                // After a Wi-Fi drop the search restarts from the first song, so
                                // no song is missed.
                                searchStartingIndex = 0;
                                Thread.sleep(10000);
                            }else{
                                quotaAvailable = true;
                                break; // don't unblock this thread unless the pending download quota is available
                            }
                        }
                    }
                    // A kill during the wait ends the thread without another search.
                    if (!quotaAvailable) return; // stopped while waiting

                    for (i = searchStartingIndex; i < currentPlaylist.size() && stop==false; i++) {
                        final MP3ListItem mp3 = currentPlaylist.getMP3ListItem(i);
                        if (getDownloadProgress(mp3) == DOWNLOAD_PROGRESS_NONE && getDownloadState(mp3) == STATE_STOPPED) {
                            // Posted to the main thread, as in DownloadAllThread.
                            // setDownloadStateStart drops it if another path has already started
                            // the song.
                            viewPager.post(new Runnable() {
                                    @Override
                                    public void run() {
                                    downloadItem(mp3);
                                    }
                                });
                            searchStartingIndex = i+1;
                            break;
                        }
                    }

                }catch (Exception e) {
                    helper.debug("[download mp3 in current playlist thread] exception: " + e.getLocalizedMessage());
                }
            }
            helper.debug("[download mp3 in current playlist thread] ended");
       }
    }

    /**
     * Forwards the swipe switch to the pager for callers outside this class.
     */
    public void setSwipeDisabled(boolean state){
        viewPager.setSwipeDisabled(state);
    }

    public int getSelectedNavigationIndex(){
        return getSupportActionBar().getSelectedNavigationIndex();
    }

    /**
     * Builds the link query from each entry's song id and version code, so songs 12 and 40 give
     * "12=<code>&40=<code>&", which buildPlayingListFromUrl reads back. Lists of more than 40
     * songs get an alert instead.
     */
    private void sharePlaylist(Playlist playlist) {
        if( playlist.size()>MAX_NUM_ITEM_TO_SHARE) {
            helper.showAlert(getString(R.string.share_too_many_songs_title), getString(R.string.share_too_many_songs_content));
        }else{
            String query = "";
            for (PlaylistItem playlistItem: playlist) {
                query += playlistItem.songId + "=" + MP3ListItem.versionCode[playlistItem.versionId] + "&";
            }
            shareUrl( playlist.getTitle(), query );
        }
    }

    private void shareUrl(String title, String query) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        // The title is URL-encoded as UTF-8 for the link; if encoding fails, the raw title is
        // used. The subject keeps the raw title.
        String encodedTitle = title;
        try {
            encodedTitle = URLEncoder.encode(title, "UTF-8");
        } catch (Exception e){ }
        // The message holds the app title, the list title, and the share link with the encoded
        // title followed by the song pairs.
        String content = getString(R.string.share_app_title) + " - " + title + "\nhttp://www.songbook.example/player/share.php?";
        content += "title=" + encodedTitle + "&" + query;
        share.putExtra(Intent.EXTRA_SUBJECT,title);
        share.putExtra(Intent.EXTRA_TEXT, content);
        startActivity(Intent.createChooser(share, getString(R.string.share_intent_title)));
    }

    /**
     * Appends the edited suffix once to a named playing list. The default title is left alone, and
     * a title that already contains the suffix is not changed.
     */
    public void markCurrentPlaylistEditedInTitle() {
        String title = currentPlaylist.getTitle();
        if (!title.equals(getString(R.string.DEFAULT_PLAYLIST_TITLE_PLAYING)) && title.indexOf(getString(R.string.playlist_edited_title_suffix))<0) {
            currentPlaylist.setTitle(title + getString(R.string.playlist_edited_title_suffix));
        }
        helper.debug("current play list title: " + currentPlaylist.getTitle());
    }

    public void setVinylImage(Bitmap imageBitmap){
        // Cover geometry follows a 780 × 650 disc image: the diameter is 172/780 of the disc
        // width, centred at (330, 325). A disc of 780 × 650 gives a diameter of 172, a left margin
        // of 330 − 86 = 244 and a top margin of 325 − 86 = 239. The disc must already be laid out,
        // since its width sets the size.
        int diameter = disc.getWidth() * 172 / 780;
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(imageBitmap, diameter, diameter, false);
        RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), scaledBitmap);
        // A corner radius of half the width makes the square bitmap a circle.
        roundedBitmapDrawable.setCornerRadius(scaledBitmap.getWidth() / 2);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.width = diameter;
        lp.height = diameter;
        lp.leftMargin = (int) (disc.getWidth() * 330.0f / 780.0f - diameter/2);
        lp.topMargin = (int) (disc.getHeight() * 325.0f / 650.0f - diameter/2);
        coverImage.setLayoutParams(lp);
        coverImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        coverImage.setImageDrawable(roundedBitmapDrawable);
    }


    @Override
    public void onPanelSlide(View panel, float slideOffset) {

    }

    /**
     * Expanding stops the background fade and asks for the recording permission the visualizer
     * needs; collapsing restarts the fade. turntableExpanded filters out repeated and in-between
     * states.
     */
    @Override
    public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
        helper.debug("sliding panel state from: " + previousState + " to: " + newState);
        if (turntableExpanded==false && newState==SlidingUpPanelLayout.PanelState.EXPANDED) {
            turntableExpanded = true;
            morphingBackgroundAnim.cancel();
            morphingBackground1.clearAnimation();

            // Android 6 permission for audio recording
            if (ContextCompat.checkSelfPermission(this,Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                // Asked with MY_PERMISSIONS_RECORD_AUDIO, so a grant shows the hint in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        MY_PERMISSIONS_RECORD_AUDIO);
            }

        }else if (turntableExpanded==true && newState==SlidingUpPanelLayout.PanelState.COLLAPSED) {
            turntableExpanded = false;
            animateMorphingBackground();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // A grant only shows a hint; the visualizer attaches when the service next sends an
            // audio session id.
            case MY_PERMISSIONS_RECORD_AUDIO: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    Toast.makeText(this, getString(R.string.visualizer_restart_hinsts), Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    /**
     * Starts or stops the cover rotation and the needle swing only on a change; repeated calls
     * with the same state do nothing.
     */
    public void toggleTurntableAnimation(boolean state){
        if (turntableAnimating==true && state==false) {
            turntableAnimating = false;
            coverImage.clearAnimation();
            turntableNeedle.clearAnimation();
            helper.debug("STOP ANIMATION");
        }else if (turntableAnimating==false && state==true) {
            turntableAnimating = true;

            helper.debug("START ANIMATION");
            Animation turntableRotation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate);
            coverImage.startAnimation(turntableRotation);

            // The needle rocks between 0 and 2 degrees about a pivot at 87.76% of its width and
            // 21.54% of its height, reversing every 500 ms.
            RotateAnimation headRotation = new RotateAnimation(0.0f, 2.0f, Animation.RELATIVE_TO_SELF, 0.87756413f, Animation.RELATIVE_TO_SELF, 0.21538462f);
            headRotation.setInterpolator(new LinearInterpolator());
            headRotation.setRepeatCount(Animation.INFINITE);
            headRotation.setRepeatMode(Animation.REVERSE);
            headRotation.setDuration(500);
            turntableNeedle.startAnimation(headRotation);
        }
    }

    /**
     * Same song menu as a list row, but for the playing song and without the play item, anchored
     * to the equalizer button.
     */
    public void popupTurntableSongMenu() {
        if (playerPlayingIndex==-1) return; // nothing plays, so there is no song to offer
        popupMenuMP3 = currentPlaylist.getMP3ListItem(playerPlayingIndex);
        popupMenuPlaylist = null;
        PopupMenu popupMenu = new PopupMenu(MainActivity.this, equalizerButton);
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.getMenu().add( isSearchViewOpening() ? R.string.mp3_popup_menu_option_add_to_current : R.string.mp3_popup_menu_option_remove_from_current);
        popupMenu.getMenu().add(R.string.mp3_popup_menu_option_add_to_playlist);
        popupMenu.getMenu().add( getDownloadProgress(popupMenuMP3)==DOWNLOAD_PROGRESS_NONE ? R.string.mp3_popup_menu_option_download_mp3 : R.string.mp3_popup_menu_option_delete_mp3);
        popupMenu.getMenu().add(R.string.mp3_popup_menu_option_view_lyrics);
        popupMenu.getMenu().add(R.string.share_overflow_button);
        popupMenu.show();
    }


    /**
     * Maps the service's "state" extra to UI updates. audioSessionIdReady attaches the visualizer;
     * stopped, buffering, paused, resume and play call the matching setPlayerUi method, with the
     * index, initPlay or duration from the extras. Unknown states are ignored.
     */
    protected class PlaybackStateBroadcastReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.galtatec.android.PLAYBACK_STATE")) {
                Bundle b = intent.getExtras();
                helper.debug("received state: " + b.getString("state"));
                if (b.getString("state").equals("audioSessionIdReady")) {
                    setAudioSessionId(b.getInt("id"));
                }else if (b.getString("state").equals("stopped")) {
                    setPlayerUiStopped();
                }else if (b.getString("state").equals("buffering")) {
                    setPlayerUiBuffering(b.getInt("index"), b.getBoolean("initPlay"));
                }else if (b.getString("state").equals("paused")) {
                    setPlayerUiPaused();
                }else if (b.getString("state").equals("resume")) {
                    setPlayerUiResume();
                }else if (b.getString("state").equals("play")) {
                    setPlayerUiPlaying(b.getInt("index"), b.getInt("duration"));
                }
            }
        }
    }



}
