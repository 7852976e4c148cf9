/*
 * Bound service that plays one short sound at a volume that follows the ring stream. onCreate
 * picks a backend: MediaPlayer on API N and later, SoundPool on earlier versions. A client binds,
 * gets the service through LocalBinder, calls playPath once with a file path, then calls play()
 * for each sound. play() is silent until playPath has received a non-empty path and the backend
 * has finished loading it. onDestroy releases the backend.
 */
package com.pridelin.calculate.Service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.pridelin.calculate.MyAppliction;
import com.pridelin.calculate.Utils.CalcUtils;

public class PlayServer extends Service {
    /**
     * Set once in onCreate and used by play, playPath and onDestroy, so none of them may run
     * before onCreate.
     */
    private PlaybackBackend backend; // 播放器
    private LocalBinder binder = new LocalBinder();
    private AudioManager audioManager;


    /**
     * Becomes true when playPath gets a non-empty path, even if loading later fails; the backend's
     * own loaded or prepared flag decides whether sound comes out.
     */
    private boolean playing=false;

    /**
     * Callers must call setSource before play; stop releases the native player.
     */
    private interface  PlaybackBackend{
        void play();

        void setSource(String path);
        void stop();
    }
    private class SoundPoolBackend implements  PlaybackBackend{

        /**
         * Set only by the load-complete callback, so a play() call made before decoding finishes
         * is skipped, not queued.
         */
        boolean loaded=false;
        SoundPool soundPool;
        private int soundId;

        public SoundPoolBackend(){
            // From Lollipop on, a builder with music attributes and five streams is used; older
            // versions use the legacy constructor with ten streams on STREAM_MUSIC.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();

                soundPool = new SoundPool.Builder()
                        .setAudioAttributes(audioAttributes)
                        .setMaxStreams(5)
                        .build();
            }else{
                soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
            }
        }

        @Override
        public void play() {
            // soundId keeps its default of 0 until load has been called.
            if(loaded==true&&soundId!=0) {
                try {
                    // Both channels use the ringer-based gain, with priority 1, no loop and normal
                    // rate.
                    soundPool.play(soundId, getVolume(), getVolume(), 1, 0, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(logTag, "tree 出错了");
                }
            }
        }

        @Override
        public void setSource(String path) {
            if(!TextUtils.isEmpty(path)){
                if(soundPool==null){
                    loaded=false;
                }else {
                    // The sample decodes in the background; play() waits for it.
                    loaded = false;
                    // The listener is registered before load so the completion cannot be missed;
                    // status 0 marks success.
                    soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                        @Override
                        public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                            loaded = status == 0;
                        }
                    });
                    soundId = soundPool.load(path, 1);
                }
            }else{

                loaded=false;
            }
        }

        @Override
        public void stop() {
            try {
                // After release the field is nulled, so a later setSource takes the null branch
                // and only clears loaded.
                soundPool.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            soundPool = null;
        }


    }
    /**
     * Prepares synchronously, so setSource returns with the player ready or with prepared false.
     */
    private class MediaPlayerBackend implements PlaybackBackend{

        private MediaPlayer player = new MediaPlayer();
        boolean prepared=false;
        boolean isPlaying;

        private void releasePlayer() {
            player.release();
            player=null;
        }

        @Override
        public void play() {
            // The volume is read on every call, so ringer changes apply at once; pausing and
            // seeking to 0 restarts the sound rather than layering it.
            if(prepared&&player!=null) {
                isPlaying=true;
                player.setVolume(getVolume(), getVolume());
                if (player.isPlaying()) {
                    player.pause();
                }
                player.seekTo(0);
                player.start();
            }
        }

        @Override
        public void setSource(String path) {
            if(!TextUtils.isEmpty(path)) {
                try {
                    // reset puts the player back to idle, so a new data source is accepted even
                    // after an earlier prepare.
                    player.reset();
                    player.setDataSource(path);
                    player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            Log.e(logTag, "tree 发生错误:");
                            // Clears prepared so later play calls skip the broken player.
                            prepared=false;
                            return false;
                        }
                    });
                    // prepare blocks the calling thread until decoding is done.
                    player.prepare();
                    prepared=true;
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(logTag, "tree excepion:" + e.getMessage());
                    prepared=false;
                }
            }else{
                // This branch repeats playPath's empty-path handling.
                prepared=false;
                CalcUtils.setAutoClose(getBaseContext(),false);
                MyAppliction.getInstance().setSoundUnavailable(true);
            }
        }

        @Override
        public void stop() {
            // releasePlayer nulls the field, so a second stop does nothing.
            if (player != null) {
                isPlaying=false;
                if(player.isPlaying()) {
                    player.stop();
                }
                releasePlayer();
            }
        }
    }
    private String logTag="PlayServer";

    public PlayServer() {

    }


    public void play() {
        if(playing){
            backend.play();
        }
    }

    /**
     * 设置播放提示源
     *
     * @param path 原路径.
     */
    public void playPath(String path) {

        // On an empty path, playing is cleared, false is passed to CalcUtils.setAutoClose and the
        // application is marked sound-unavailable.
        if(TextUtils.isEmpty(path)){
            playing=false;
            CalcUtils.setAutoClose(getBaseContext(),false);
            MyAppliction.getInstance().setSoundUnavailable(true);
        }else{
            // The source is set before playing is raised, so play() never reaches a backend that
            // has no path.
            backend.setSource(path);
            playing=true;
        }

    }
    /**
     * 获取播放音量
     */
    public float getVolume() {
        // Reads the ring stream, so the sound follows the ringer volume, as a gain from 0 to 1.
        float streamVolumeCurrent = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        // Example: ring volume 5 of a maximum of 7 gives 5 / 7 ≈ 0.714; the float numerator keeps
        // the division from truncating to 0.
        return streamVolumeCurrent / audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
    }
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class LocalBinder extends Binder {
        /**
         * Returns this instance to clients in the same process; they cast it to PlayServer to
         * reach play and playPath.
         */
        public Service getService() {
            return PlayServer.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getVolume depends on this, so it must be set before any play.
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            backend=new MediaPlayerBackend();
        }else{
            backend=new SoundPoolBackend();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        backend.stop();
    }
}
