/*
 * Plays video and audio through Android's MediaPlayer, decoding frames into a SurfaceTexture built
 * on a GL texture that native code creates, and reports progress to native code as integer events
 * keyed by a per-instance id. The Activity constructor creates the MediaPlayer and registers the
 * instance natively. Initialize then ties the texture to the player once. Load picks a data
 * source, and PrepareAsync hands over to the onPrepared or onError callbacks. Draw is called per
 * rendered frame and latches new frames. _state mirrors the MediaPlayer lifecycle and, through
 * isNotReady, gates most calls. _frameAvailable is shared between the frame callback and Draw
 * under a lock on this.
 */
package org.torravik.media;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

public class MPMP implements TextureView.SurfaceTextureListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,SurfaceTexture.OnFrameAvailableListener
{
    static {
        // Runs once when the class loads, before any instance exists, so every native method below
        // can resolve against this library.
        System.loadLibrary("MPMP");
    }

    /**
     * //////////////////////////////////////////////////////////////////////
     * ENUMS
     */
    public enum Events {
        /**
         * getValue(), not the ordinal, is what reaches NativeManagedCallback, so changing a number
         * here changes the event code native code sees.
         */
        LOAD(0), LOADED(1), PLAY(2), PAUSE(3), DESTROY(4),
        ERROR(5),PLAYBACKCOMPLETED(6),
        AVF_PIXELBUFFER_ERROR(7),
        TEXTURE_CHANGED(8);
        private final int value;

        Events(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Playback states of the media player.
     */
    public enum State {
        /**
         * isNotReady treats IDLE, INITIALIZED, ERROR and END as unusable, and Play, Pause, Stop
         * and SeekTo also reject PREPARING.
         */
        IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED,
        PLAYBACKCOMPLETED, STOPPED,END, ERROR
    }


    /*********************************************************************/
    /** START OF CLASS MEMBERS **/
    /*********************************************************************/
    private static int _s_id = 0;
    /**
     * onFrameAvailable sets this, and Draw and Initialize clear it, always while holding the lock
     * on this.
     */
    private boolean _frameAvailable = false;
    /**
     * Column-major 4x4 texture transform filled by getTransformMatrix; Draw resends the last one
     * when no new frame has arrived.
     */
    private float[] _mSTMatrix = new float[16];

    /**
     * Key for every native call; given by GenerateId in the Activity constructor and left 0 by the
     * no-arg one.
     */
    private int _id;
    private static Object lock = new Object();
    private static MPMP _s_instance;
    /**
     * Path of the zip that Load opens with ZipResourceFile for OBB paths; SetOBBPath must set it
     * before such a Load.
     */
    private String _obbPath;

    /**
     * Negative values attenuate the right channel and positive values the left; see SetVolume for
     * the arithmetic.
     */
    private float _audioBalance = 0f;
    private float _audioVolume = 1f;
    private float _balance_left = 0.f;
    private float _balance_right = 0.f;

    /**
     * Last result of GetCurrentPosition, a fraction of the duration rather than milliseconds.
     */
    private double _currentPosition = 0.0;
    private double _duration = 0.0; // DURATION IN MILLIS
    /**
     * Kept so onPrepared can reapply it to a freshly prepared player and onCompletion can suppress
     * the completed state.
     */
    private boolean _isLooping = false;
    /**
     * Last path given to Load; onError reloads it after a server death.
     */
    private String _filePath = "TEST";
    private int _videoWidth = 0,_videoHeight = 0;

    /**
     * {@link MediaPlayer}
     * {@link SurfaceTexture}
     * {@link Surface}
     */
    private boolean initialized = false; // just once
    /**
     * Null before the Activity constructor runs or after Destroy; isNotReady reports a null player
     * as not ready.
     */
    private MediaPlayer _mediaPlayer = null;
    private SurfaceTexture _surfaceTexture = null;
    private Surface _surface = null;
    /**
     * GL texture name from NativeGetSurfaceTexture; frames decoded into _surfaceTexture land in
     * this texture.
     */
    private int _surfaceTextureID = 0;

    /**
     * NATIVE CALLS
     */
    public native void NativeNewMediaPlayer(int mpID,MPMP instance);
    /**
     * Only meaningful after NativeInitGLComponents, which is why Initialize calls the two in that
     * order.
     */
    public native int NativeGetSurfaceTexture(int mpID);
    public native void NativeDraw(int mpID,float[] surfaceMatrix);
    public native void NativeInitGLComponents(int id);
    public native void NativeDestroyMediaPlayer(int id);
    public native void NativeManagedCallback(int id, int event);
    public native void NativeSetVideoSize(int id,int width,int height);

    /**
     * Context for Uri data sources and for the AssetManager used by Load.
     */
    private Activity _unityActivity = null;
    private State _state = State.IDLE; // MEDIAPLAYER STATE
    /**
     * When true, onPrepared calls Play as soon as preparation finishes.
     */
    private boolean _autoPlay = true;

    /**
     * Pre-increments, so the first id is 1 and 0 only marks instances made with the no-arg
     * constructor.
     */
    public static int GenerateId() {
        return ++_s_id;
    }

    /**
     * Creates no MediaPlayer and no id, so the player-backed methods need the Activity
     * constructor.
     */
    public MPMP() {
        Log.i("MPMP", "NEW.mpMediaPlayer");
    }

    /**
     * The id is generated before NativeNewMediaPlayer so the native side registers this instance,
     * passed for callbacks, under it.
     */
    public MPMP(Activity unityActivity) {
        Log.i("MPMP", "NEW.mpMediaPlayer with Activity");
        _unityActivity = unityActivity;
        _id = MPMP.GenerateId();
        _mediaPlayer = new MediaPlayer();
        NativeNewMediaPlayer(_id,this);
    }

    public State getState()
    {
        return _state;
    }

    public boolean IsInitialized() {
        return initialized;
    }

    /**
     * Does nothing after the first call. Each step needs the one before: the native GL setup
     * yields the texture id, and the id backs the SurfaceTexture that becomes the player's output
     * surface.
     */
    public void Initialize() {
        if (!initialized) {
            Log.i("MPMP", "Initialize");
            NativeInitGLComponents(_id);
            _surfaceTextureID = NativeGetSurfaceTexture(_id);
            Log.i("MPMP", String.format("m_iSurfaceTextureID: %d",_surfaceTextureID));
            _surfaceTexture = new SurfaceTexture(_surfaceTextureID);
            // Frame callbacks can arrive on a different thread from Draw, so the flag they set is
            // guarded by the lock on this.
            _surfaceTexture.setOnFrameAvailableListener(this);
            synchronized(this) {
                _frameAvailable = false;
            }

            // Leaves the state at IDLE, so the player counts as not ready until Load succeeds.
            Reset();
            _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            Surface s = new Surface(_surfaceTexture);
            _mediaPlayer.setSurface(s);
            s.release();
            // These three registrations route preparation, completion and errors back into this
            // instance.
            _mediaPlayer.setOnPreparedListener(this);
            _mediaPlayer.setOnCompletionListener(this);
            _mediaPlayer.setOnErrorListener(this);
            initialized = true;
        }
    }

    public int GetId(){
        return _id;
    }

    public String GetFilePath(){
        return this._filePath;
    }

    public void SetOBBPath(String path){
        Log.i("MPMP","SetOBBPath: " + path);
        _obbPath = path;
    }

    /**
     * Skipped while not ready because the decoder size is unknown then; otherwise the native
     * texture size is set from the current video.
     */
    public void UpdateTextureSize() {
        if(!isNotReady()) {
            NativeSetVideoSize(_id, _mediaPlayer.getVideoWidth(), _mediaPlayer.getVideoHeight());
        }
    }

    public void SetUnityActivity(Activity unityActivity) {
        Log.i("MPMP", "SetUnityActivity");
        _unityActivity = unityActivity;
    }

    public void Load(String filePath) {
        Log.i("MPMP", "Load: " + filePath);
        AssetFileDescriptor afd;
        this._filePath = filePath;
        Uri uri = Uri.parse(filePath);
        String scheme = uri.getScheme();

        Log.i("MPMP", "scheme: " + scheme);
        Log.i("MPMP", "isOBB:" + filePath.contains("/storage/emulated/0/Android/obb" ));
        // MediaPlayer accepts a data source only in its Idle state; this also zeroes duration and
        // position from the previous clip.
        Reset();
        try {
            if ("file".equals(scheme)) {
                filePath = uri.getPath();
                filePath = filePath.replace("/jar:file:", "");
                File file = new File(filePath);
                // A missing file only logs. As after an IOException, no LOAD is sent and no prepare
                // starts, since the player has no data source.
                if (file.exists()) {
                    // The stream is closed as soon as setDataSource returns, which MediaPlayer
                    // permits for a descriptor source.
                    try (FileInputStream fis = new FileInputStream(file)) {
                        FileDescriptor fd = fis.getFD();
                        _mediaPlayer.setDataSource(fd);
                    }
                } else {
                    Log.e("MPMP", "Error: file don't exists! : " + filePath);
                    return;
                }
            } else if(filePath.contains("/Android/obb")) {
                Log.i("MPMP","OBB");
                try
                {

                    // Only the last segment is used: ".../Android/obb/pkg/clip.mp4" becomes
                    // "clip.mp4", looked up as "assets/clip.mp4" inside the zip at _obbPath.
                    String fileName = filePath.substring(filePath.lastIndexOf('/') + 1, filePath.length());
                    Log.i("MPMP", "fileName: " + fileName);
                    ZipResourceFile zrf = new ZipResourceFile(this._obbPath);
                    Log.i("MPMP", _obbPath + " " + fileName);
                    AssetFileDescriptor afd2 = zrf.getAssetFileDescriptor("assets/" + fileName);
                    ZipResourceFile.ZipEntryRO[] data = zrf.getAllEntries();
                    for(int i = 0; i < data.length; i++){
                        Log.e("MPMP", data[i].mFileName);
                    }
                    try {
                        _mediaPlayer.setDataSource(afd2.getFileDescriptor(), afd2.getStartOffset(), afd2.getLength());
                    } finally {
                        // Closed whether or not setDataSource succeeds.
                        afd2.close();
                    }
                }
                catch (IOException e)
                {
                    // Ends Load the same way as the outer catch: state IDLE, no LOAD event and no
                    // prepare.
                    Log.e("MPMP","ERROR: " +e.getMessage());
                    return;
                }
            } else if (scheme != null) {
                Log.i("MPMP", "setDataSource with scheme!=null:" + scheme);
                // Any other scheme is resolved through the Activity context.
                _mediaPlayer.setDataSource(_unityActivity, uri);
            } else {
                Log.i("MPMP", "setDataSource with NO scheme: " + filePath);
                // A path with no scheme is taken relative to the APK assets; openFd throws an
                // IOException for compressed assets, and the outer catch handles it.
                afd = _unityActivity.getAssets().openFd(filePath);
                try {
                    _mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            }
        } catch (IOException e) {
            // After any IOException, state stays IDLE from Reset, so the player remains not ready
            // and no LOAD is sent.
            Log.e("MPMP", "Error m_MediaPlayer.setDataSource() : " + filePath);
            e.printStackTrace();
            return;
        }

        // LOAD goes out only once a data source is set. Preparation then runs asynchronously and
        // ends in onPrepared or onError.
        NativeManagedCallback(_id, Events.LOAD.getValue());
        this.PrepareAsync();
    }

    public void PrepareAsync() {
        Log.i("MPMP", "PrepareAsync");
        // Set before prepareAsync, so Play, Pause, Stop and SeekTo ignore calls until onPrepared
        // moves the state on.
        _state = State.PREPARING;
        _mediaPlayer.prepareAsync();
    }

    /**
     * Does nothing in IDLE, INITIALIZED, PREPARING, ERROR or END, or once the player is gone.
     */
    public void Play() {
        Log.i("MPMP", "Play");
        if (!isNotReady() && _state != State.PREPARING) {
            try {
                // A stopped MediaPlayer must be prepared again before start; here that is done
                // synchronously, unlike the asynchronous prepare in Load.
                if (_state == State.STOPPED) {
                    Log.i("MPMP","Play.Prepare");
                    _mediaPlayer.prepare();
                    // Set before SeekTo because SeekTo ignores the STOPPED state and would skip
                    // the rewind.
                    _state = State.PREPARED;
                    SeekTo(0);
                    _mediaPlayer.start();
                } else if (_state == State.PLAYBACKCOMPLETED) {
                    Log.i("MPMP","Play.PlaybackCompleted");
                    // SeekTo turns PLAYBACKCOMPLETED into PAUSED, and start then replays from the
                    // beginning.
                    SeekTo(0);
                    _mediaPlayer.start();
                } else {

                    _mediaPlayer.start();
                }
                // Reached only when no exception was thrown; on failure the state and the native
                // side see no change.
                _state = State.STARTED;
                NativeManagedCallback(_id, Events.PLAY.getValue());
            } catch (IllegalStateException e) {
                Log.i("MPMP","Play.ERROR." + e.getMessage());
            } catch (IOException e) {
                Log.i("MPMP","Play.ERROR." + e.getMessage());
            }
            Log.i("MPMP", "Play.END");
        }
    }

    public void Pause() {
        Log.i("MPMP", "Pause");
        // MediaPlayer can only pause a started, paused or completed clip. In other states it
        // reports an error, which would leave the player in ERROR.
        if (isNotReady() || _state == State.PREPARING || _state == State.PREPARED
                || _state == State.STOPPED)
            return;
        // Also reached from PLAYBACKCOMPLETED and PAUSED, so a completed clip becomes PAUSED and
        // PAUSE is sent again.
        _mediaPlayer.pause();
        _state = State.PAUSED;
        NativeManagedCallback(_id, Events.PAUSE.getValue());
    }

    public void SetAutoPlay(boolean status) {
        Log.i("MPMP", "SetAutoPlay: " + status);
        _autoPlay = status;
    }

    public void Reset() {
        Log.i("MPMP", "Reset");
        // Returns MediaPlayer to Idle, so a new data source can be set.
        _mediaPlayer.reset();
        _state = State.IDLE;
        _duration = 0;
        _currentPosition = 0;
    }

    public void Stop() {
        Log.i("MPMP", "Stop");
        if (!isNotReady() && _state != State.PREPARING) {
            Log.i("MPMP","Stop2");
            try {
                // From STOPPED only Play's prepare path can restart playback; an
                // IllegalStateException leaves _state unchanged.
                _mediaPlayer.stop();
                _state = State.STOPPED;
            } catch (IllegalStateException e) {
                Log.i("MPMP","Stop.ERROR." + e.getMessage());
            }
        }
    }

    /**
     * Gains are volume times balance factor. Volume 0.8 with balance 0.25 gives left min(1, 0.75)
     * = 0.75 and right min(1, 1.25) = 1, so setVolume(0.6, 0.8).
     */
    public void SetVolume(float fVolume) {

        _audioVolume = fVolume;
        // The volume is stored even in ERROR but only applied outside it, since MediaPlayer
        // rejects calls in its error state.
        if(_state != State.ERROR) {

            _balance_left = Math.min(1.f, 1.f - _audioBalance);
            _balance_right = Math.min(1.f, 1.f + _audioBalance);
            _mediaPlayer.setVolume(_audioVolume * _balance_left,
                    _audioVolume * _balance_right);
        }
    }

    /**
     * Reapplies the stored volume so the new balance takes effect at once.
     */
    public void SetBalance(float fBalance) {
        _audioBalance = fBalance;
        SetVolume(_audioVolume);
    }

    public int GetVideoWidth() {
        // 0 while not ready; MediaPlayer itself also reports 0 until the video size is known.
        return (isNotReady()) ? 0 : _mediaPlayer.getVideoWidth();
    }

    public int GetVideoHeight() {
        return (isNotReady()) ? 0 : _mediaPlayer.getVideoHeight();
    }

    /**
     * Returns a 0..1 fraction: 30000 ms into a 120000 ms clip gives 0.25. An unknown or
     * non-positive duration, as before onPrepared or for a live stream, gives 0.
     */
    public double GetCurrentPosition() {

        if ((isNotReady())) {
            return 0.0;
        } else {
            if (_duration <= 0.0) {
                _currentPosition = 0.0;
            } else {
                _currentPosition = _mediaPlayer.getCurrentPosition()
                        / _duration;
            }
            return _currentPosition;
        }
    }

    public double GetDuration() {

        // Converts milliseconds to seconds: 120000 becomes 120.0, and 0 until onPrepared.
        return _duration / 1000;
    }

    public float GetCurrentVolume() {
        return (isNotReady()) ? 0 : _audioVolume;
    }

    /**
     * seek is a fraction of the clip, clamped to 0..1. For example, 0.5 of 120000 ms seeks to
     * 60000 ms. A completed clip becomes PAUSED, so Play resumes it without seeking again. It does
     * nothing while preparing or stopped, where MediaPlayer can't seek.
     */
    public void SeekTo(float seek) {
        if (!isNotReady() && _state != State.PREPARING && _state != State.STOPPED) {
            // Clamps out-of-range input: -0.2 becomes 0 and 1.5 becomes 1.
            seek = Math.max(0, Math.min(1, seek));
            _mediaPlayer
                    .seekTo((int) (Math.floor((float) _duration * seek)));
            if (_state == State.PLAYBACKCOMPLETED) {
                _state = State.PAUSED;
            }
        }
    }

    /**
     * Stored as well as applied, because onPrepared reapplies the stored value after a new
     * preparation.
     */
    public void SetLooping(boolean state) {
        _isLooping = state;
        _mediaPlayer.setLooping(state);
    }

    public void SetPlaybackRate(float fRate) {
        Log.i("MPMP", "SetPlaybackRate");
        // Playback speed needs API 23 or higher; on older versions the call only logs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PlaybackParams myPlayBackParams = new PlaybackParams();
            myPlayBackParams.setSpeed(fRate);
            _mediaPlayer.setPlaybackParams(myPlayBackParams);
        }
    }

    public boolean IsPlaying() {
        // Reads the tracked state rather than asking MediaPlayer.
        return (_state == State.STARTED);
    }

    public boolean IsPaused() {
        return (_state == State.PAUSED);
    }

    public boolean IsLoading() {
        return (_state == State.PREPARING);
    }

    public void Release() {

        Log.i("MPMP", "Release");
        _mediaPlayer.release();
        // END makes isNotReady true for good, because a released MediaPlayer can't be used again.
        _state = State.END;
    }

    /**
     * Returns true only when a new frame was latched; NativeDraw runs on every ready call, reusing
     * the previous matrix when no frame is new.
     */
    public boolean Draw() {
        boolean ret = false;
        if (!isNotReady()) {
            synchronized (this)
            {
                if(_frameAvailable) {
                    // Reads, and so clears, one pending GL error flag; the value is discarded.
                    GLES20.glGetError();
                    // Latches the newest decoded frame into the texture, which requires the thread
                    // whose GL context owns that texture.
                    _surfaceTexture.updateTexImage();
                    _surfaceTexture.getTransformMatrix(_mSTMatrix);
                    _frameAvailable = false;
                    NativeDraw(_id,_mSTMatrix);
                    ret = true;
                }
                else
                {
                    NativeDraw(_id, _mSTMatrix);
                }
            }
        }
        return ret;
    }

    /**
     * A second call does nothing, because _mediaPlayer is null after the first. Stop and Release
     * run first while the player still exists, and native teardown comes before the texture is
     * released.
     */
    public void Destroy() {
        Log.i("MPMP", "Destroy");
        if (_mediaPlayer != null) {
            Log.i("MPMP","Destroy.BEGIN");
            Stop();
            Release();
            _mediaPlayer.setOnPreparedListener(null);
            _mediaPlayer.setOnCompletionListener(null);
            _mediaPlayer.setOnErrorListener(null);
            _mediaPlayer = null;
            NativeDestroyMediaPlayer(_id);
            if(_surface != null) {
                _surface.release();
                _surface = null;
            }
            if(_surfaceTexture != null) {
                _surfaceTexture.release();
                _surfaceTexture = null;
            }
            Log.i("MPMP","Destroy.END");
        }
    }

    /*********************************************************************/
    /** START OF SURFACE Event **/
    /*********************************************************************/
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.i("MPMP","onSurfaceTextureAvailable");
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false tells TextureView that the listener releases the texture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        Log.i("MPMP","onSurfaceTextureUpdated");
    }


    /**
     * Server death during playback reloads the same path and returns early, handled, so neither the
     * ERROR event nor a completion is sent. Every other path ends in ERROR. Returning false makes
     * MediaPlayer call onCompletion, and onCompletion ignores the ERROR state.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e("MPMP","onError:" + what);
        Log.e("MPMP","extra:" + extra);
        Log.e("MPMP","ID:" + _id);
        synchronized (this) {

            switch (what) {
                case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                    Log.d("Streaming Media",
                            "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
                    break;
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    Log.d("Streaming Media", "MEDIA_ERROR_SERVER_DIED");
                    // Only a server death during playback reloads. Load resets to IDLE and
                    // prepares again, so the clip restarts from the beginning, and with autoplay
                    // onPrepared starts it.
                    if(_state == State.STARTED) {
                        _state = State.ERROR;
                        Load(this.GetFilePath());
                        return true;
                    }
                    break;
                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    Log.d("Streaming Media", "MEDIA_ERROR_UNKNOWN");
                    break;

                case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    Log.d("Streaming Media", "MEDIA_INFO_VIDEO_RENDERING_START");
                    break;
                case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                    Log.d("Streaming Media", "MEDIA_ERROR_TIMED_OUT");
                    break;
                default:
                    _state = State.ERROR;
                    break;
            }

            // extra is only logged; it never changes the outcome.
            switch (extra) {
                case MediaPlayer.MEDIA_ERROR_IO:
                    Log.d("Streaming Media", "MEDIA_ERROR_IO");
                    break;
                case MediaPlayer.MEDIA_ERROR_MALFORMED:
                    Log.d("Streaming Media", "MEDIA_ERROR_MALFORMED");
                    break;
                case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                    Log.d("Streaming Media", "MEDIA_ERROR_UNSUPPORTED");
                    break;
                case MediaPlayer.MEDIA_INFO_UNKNOWN:
                    Log.d("Streaming Media", "MEDIA_INFO_UNKNOWN");
                    break;
                case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                    Log.d("Streaming Media", "MEDIA_INFO_VIDEO_TRACK_LAGGING");
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    Log.d("Streaming Media", "MEDIA_INFO_BUFFERING_START");
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    Log.d("Streaming Media", "MEDIA_INFO_BUFFERING_END");
                    break;
                case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                    Log.d("Streaming Media", "MEDIA_INFO_BAD_INTERLEAVING");
                    break;
                case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                    Log.d("Streaming Media", "MEDIA_INFO_NOT_SEEKABLE");
                    break;
                case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                    Log.d("Streaming Media", "MEDIA_INFO_METADATA_UPDATE");
                    break;
                case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                    Log.d("Streaming Media", "MEDIA_ERROR_TIMED_OUT");
                    break;
            }
            _state = State.ERROR;
        }
        // Sent after the lock is released; every path that reaches here has set ERROR.
        NativeManagedCallback(_id, Events.ERROR.getValue());
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.i("MPMP", "onPrepared:");
        synchronized (this) {
            // Milliseconds; GetDuration and GetCurrentPosition both read this value.
            _duration = _mediaPlayer.getDuration();
            this.SetLooping(this._isLooping);
            Log.i("MPMP", String.format("GetDuration:%f", _duration));
            // Set before Play because Play ignores PREPARING; with autoplay, native code therefore
            // receives PLAY before LOADED.
            _state = State.PREPARED;
        }
        if (_autoPlay)
            this.Play();
        NativeManagedCallback(_id, Events.LOADED.getValue());
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        Log.i("MPMP", "onCompletion:");
        synchronized (this) {

            // Skipping an already completed clip keeps PLAYBACKCOMPLETED from being reported
            // twice.
            if (_state == State.PLAYBACKCOMPLETED) {
                return;
            }
            if (_state == State.ERROR) {
                return;
            }
            // A looping player keeps STARTED and sends no event.
            if (this._isLooping) {
                return;
            }
            _state = State.PLAYBACKCOMPLETED;
        }
        NativeManagedCallback(_id, Events.PLAYBACKCOMPLETED.getValue());
        Log.i("MPMP", "onCompletion.END");
    }

    /**
     * PREPARING, PREPARED, STARTED, PAUSED, PLAYBACKCOMPLETED and STOPPED count as ready; callers
     * add their own checks for PREPARING and STOPPED.
     */
    public boolean isNotReady() {
        return _mediaPlayer == null || _state == State.IDLE
                || _state == State.INITIALIZED || _state == State.ERROR || _state == State.END;
    }


    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (this) {
            _frameAvailable = true;
        }
    }
}
