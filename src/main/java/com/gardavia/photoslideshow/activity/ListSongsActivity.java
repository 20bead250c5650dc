/*
 * Shows a list of songs fetched as JSON from the songs server and streams the chosen one in a
 * MediaPlayer. The user marks a start and end point with a two-thumb slider, and saving downloads
 * the song and cuts that range to an MP3 with an ffmpeg process. onCreate builds the views and
 * listeners, then a background LoadSongsTask fills the shared songs list and plays the first
 * entry. playSong, the buttons, the ProgressUpdater runnable and the slider listener all read and
 * write the shared startPosition, endPosition and currentIndex fields and the single player on the
 * main thread. SaveAudioTask reads those same fields, stores the resulting path in the
 * application's music data and closes the screen.
 */
package com.gardavia.photoslideshow.activity;

import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.videolib.libffmpeg.FileUtils;
import com.videolib.libffmpeg.Util;
import com.gardavia.photoslideshow.AppConfig;
import com.gardavia.photoslideshow.MyApplication;
import com.gardavia.photoslideshow.R;
import com.gardavia.photoslideshow.adapters.ListSongsAdapter;
import com.gardavia.photoslideshow.util.JsonDownloader;
import com.gardavia.photoslideshow.util.UiUtils;

import io.apptik.widget.MultiSlider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListSongsActivity extends AppCompatActivity implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener {
    /**
     * Song entries parsed from the server, each a map with keys id, name, preview, media and
     * artist; the list is both the adapter's data and what playSong and SaveAudioTask index into.
     */
    ArrayList<HashMap<String, String>> songs;
    ListSongsAdapter adapter;
    MediaPlayer mediaPlayer;
    JsonDownloader downloader;
    ImageButton playButton;
    ImageButton rewindButton;
    ImageButton forwardButton;
    TextView startTimeView;
    TextView stopTimeView;
    TextView titleView;
    SeekBar seekBar;
    MultiSlider rangeSlider;
    /**
     * Start of the chosen range in milliseconds, set by thumb 0 of the range slider and reset to 0
     * whenever a new song is prepared.
     */
    int startPosition;
    /**
     * End of the range in milliseconds, set to the song's duration on prepare and then by thumb 1;
     * the progress updater pauses playback once the position reaches it.
     */
    int endPosition;
    RelativeLayout progressLayout;
    ImageView saveButton;
    Handler handler;
    /**
     * -1 means no song has been chosen yet, and the play button then starts entry 0 instead of
     * toggling the player.
     */
    int currentIndex = -1;
    /**
     * One shared runnable instance, so handler.removeCallbacks can drop a pending update before a
     * new one is posted and only one update loop runs at a time.
     */
    ProgressUpdater progressUpdater = new ProgressUpdater();
    private ProgressDialog loadingDialog;
    private ListView songListView;
    private Toolbar toolbar;
    private AdView adView;
    private LoadSongsTask loadTask;
    /**
     * Default list address; onCreate replaces it when the intent carries a non-empty id, and
     * because the field is static the replaced address stays for later instances of this activity
     * in the same process.
     */
    private static String songListUrl = AppConfig.songsServer + "/music_classify_data?id=15&country=VN&language=vi";

    /**
     * Fetches and parses the song list off the main thread, then binds it to the list view and
     * starts playing the first song.
     */
    private class LoadSongsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is normally made in initViews, so this branch only creates one if that
            // has not happened.
            if (loadingDialog == null) {
                loadingDialog = new ProgressDialog(ListSongsActivity.this, R.style.AppCompatAlertDialogStyle);
            }
            loadingDialog.setMessage("Please wait...");
            loadingDialog.show();


        }
        @Override
        protected Void doInBackground(Void... arg0) {
            downloader = new JsonDownloader();
            // A null result is treated as a failed download and reported with a toast below.
            String jsonStr = downloader.fetchJson(songListUrl);

            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    // Getting JSON Array node
                    JSONArray musics = jsonObj.getJSONArray("music");

                    // looping through all songs
                    for (int i = 0; i < musics.length(); i++) {
                        // Each entry must have all five string fields; a missing one throws
                        // JSONException, which ends the loop, so entries added before it stay in
                        // songs and the rest are dropped.
                        JSONObject c = musics.getJSONObject(i);

                        String id = c.getString("id");
                        String name = c.getString("name");
                        String preview = c.getString("preview");
                        String media = c.getString("media");
                        String artist = c.getString("artist");

                        HashMap<String, String> song = new HashMap<String, String>();
                        song.put("id", id);
                        song.put("name", name);
                        song.put("preview", preview);
                        song.put("media", media);
                        song.put("artist", artist);
                        // songs is filled here on the worker thread and is first handed to the
                        // adapter in onPostExecute, after this method returns.
                        songs.add(song);
                    }
                } catch (final JSONException e) {
                    // Toasts must be shown on the main thread, so errors found in the background
                    // are posted with runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    "Json parsing error: " +
                                            e.getMessage(),
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(),
                                "Couldn't get json from server. Check LogCat for possible errors!",
                                Toast.LENGTH_LONG)
                                .show();
                    }
                });

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The adapter is built even if the list is empty; playSong(0) then does nothing
            // because it checks songs.size().
            adapter = new ListSongsAdapter(ListSongsActivity.this, songs);
            songListView.setAdapter(adapter);
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            // Starts the first song automatically; since currentIndex is still -1, this takes the
            // load-and-prepare branch of playSong.
            playSong(0);
        }
    }
    /**
     * Polls the player every 100 ms while it plays, moving the seek bar and pausing at
     * endPosition. It reposts itself only while playing, so a pause ends the loop and any code
     * that starts playback must post it again.
     */
    class ProgressUpdater implements Runnable {
        @Override
        public void run() {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                // Example: with endPosition 30000, a tick at position 30050 pauses the player and
                // shows the play icon; the next tick sees the player not playing and stops
                // reposting.
                if (mediaPlayer.getCurrentPosition() >= endPosition) {
                    mediaPlayer.pause();
                    playButton.setImageResource(R.drawable.ic_play);
                }else{
                    if (seekBar.getVisibility() != View.VISIBLE){ seekBar.setVisibility(View.VISIBLE);}
                    seekBar.setProgress(mediaPlayer.getCurrentPosition());
                }
                handler.postDelayed(progressUpdater, 100);
            }
        }
    }
    /**
     * Toggles play and pause when index is the current song; otherwise it resets the player,
     * points it at the entry's media URL and prepares it asynchronously. Playback, the range reset
     * and the slider limits are all set in the prepared callback, not here.
     */
    private void playSong(int index) {
        if (currentIndex == index) {
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.start();
                handler.removeCallbacks(progressUpdater);
                handler.postDelayed(progressUpdater, 100);
                playButton.setImageResource(R.drawable.ic_pause);
            } else {
                mediaPlayer.pause();
                playButton.setImageResource(R.drawable.ic_play);
            }

        } else {
            if (songs.size() > 0){
                // currentIndex is set before preparation completes, so a repeated tap on the same
                // row is handled as a toggle of this song.
                currentIndex = index;
                if (progressLayout.getVisibility() != View.VISIBLE) {
                    progressLayout.setVisibility(View.VISIBLE);
                }
                try{
                    titleView.setText(songs.get(index).get("name"));
                    // reset returns the player to the idle state, which setDataSource requires
                    // when a song was loaded before.
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(songs.get(index).get("media"));
                    // The song streams from the server, so it is prepared off the UI thread and
                    // plays once ready; the progress layout shows until then.
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            startPosition = 0;
                            // getDuration is in milliseconds, so the seek bar and slider both span
                            // 0 to the duration in ms; a 3:20 song gives 200000.
                            endPosition = mediaPlayer.getDuration();
                            startTimeView.setText(UiUtils.formatTime(startPosition));
                            stopTimeView.setText(UiUtils.formatTime(endPosition));
                            seekBar.setMax(endPosition);
                            rangeSlider.setMax(endPosition);
                            rangeSlider.getThumb(0).setValue(0);
                            rangeSlider.getThumb(1).setValue(mediaPlayer.getDuration());
                            mediaPlayer.start();
                            handler.removeCallbacks(progressUpdater);
                            handler.postDelayed(progressUpdater, 100);
                            playButton.setImageResource(R.drawable.ic_pause);
                            // The progress layout is hidden only once start has put the player in
                            // the playing state.
                            if (progressLayout.getVisibility() == View.VISIBLE) {
                                if (mediaPlayer.isPlaying()) {
                                    progressLayout.setVisibility(View.GONE);
                                }
                            }
                        }
                    });
                    mediaPlayer.prepareAsync();
                }catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Creates the shared list, handler and player along with the view lookups; setListeners and
     * LoadSongsTask both use these fields, so it must run first in onCreate.
     */
    private void initViews() {
        songs = new ArrayList<>();
        handler = new Handler();

        mediaPlayer = new MediaPlayer();
        // The activity itself receives buffering and completion events through the two listener
        // interfaces it implements.
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnCompletionListener(this);

        songListView = (ListView) findViewById(R.id.list_song);
        startTimeView = (TextView) findViewById(R.id.start_time);
        stopTimeView = (TextView) findViewById(R.id.stop_time);
        titleView = (TextView) findViewById(R.id.title_song);
        seekBar = (SeekBar) findViewById(R.id.seekbar_play);
        rangeSlider = (MultiSlider) findViewById(R.id.rangeSeekbar);
        rewindButton = (ImageButton) findViewById(R.id.rew);
        forwardButton = (ImageButton) findViewById(R.id.ffwd);
        progressLayout = (RelativeLayout) findViewById(R.id.progress_show);
        saveButton = (ImageView) findViewById(R.id.save_file_audio);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        playButton = (ImageButton) findViewById(R.id.play);

        loadingDialog = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);
        // Not cancelable, so the user cannot dismiss it with back while the list loads.
        loadingDialog.setCancelable(false);

        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        TextView textTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        // The built-in title is hidden; the toolbar's own title view shows the uppercase text
        // instead.
        ListSongsActivity.this.getSupportActionBar().setDisplayShowTitleEnabled(false);
        UiUtils.styleTitle(this,textTitle);
        textTitle.setText(getString(R.string.select_music).toUpperCase());
    }

    /**
     * Wires the controls; it must run after initViews because every listener refers to views and
     * the player created there.
     */
    private void setListeners() {
        rewindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rewinds 5 s but never before startPosition; with start 10000 at position 12000,
                // 12000 - 5000 is 7000, not above 10000, so it seeks to 10000.
                if (mediaPlayer != null && mediaPlayer.isPlaying()
                        && mediaPlayer.getCurrentPosition() > startPosition) {
                    //check if we can go back at least 5 seconds
                    if ((mediaPlayer.getCurrentPosition() - 5000) > startPosition) {
                        mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() - 5000);
                    }else{
                        mediaPlayer.seekTo(startPosition);
                    }
                    handler.removeCallbacks(progressUpdater);
                    // Reposting with a 50 ms delay makes the seek bar catch up quickly after the
                    // jump.
                    handler.postDelayed(progressUpdater, 50);
                } else if (mediaPlayer != null) {
                    // When paused, only a position before the range start is moved up to it.
                    if (mediaPlayer.getCurrentPosition() < startPosition) {
                        handler.removeCallbacks(progressUpdater);
                        handler.postDelayed(progressUpdater, 50);
                        mediaPlayer.seekTo(startPosition);
                    }
                }
            }
        });
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While playing it skips ahead; when paused, forward moves to startPosition
                // instead.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    // skip ahead 5 seconds while before the end of the range
                    if (mediaPlayer.getCurrentPosition() < endPosition) {
                        // Position 42000 seeks to 47000; the updater then pauses playback once the
                        // position reaches endPosition.
                        mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() + 5000);
                        handler.removeCallbacks(progressUpdater);
                        handler.postDelayed(progressUpdater, 50);
                    }
                } else if (mediaPlayer != null) {
                    if (!mediaPlayer.isPlaying()) {
                        mediaPlayer.seekTo(startPosition);
                        handler.removeCallbacks(progressUpdater);
                        handler.postDelayed(progressUpdater, 50);
                    }
                }
            }
        });
        songListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                playSong(position);
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing chosen yet, play starts entry 0, the same as the automatic start
                // after loading.
                if (currentIndex == -1) {
                    playSong(0);
                } else {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        playButton.setImageResource(R.drawable.ic_play);
                    } else {
                        // Resuming must repost the updater, because it stopped rescheduling itself
                        // when the player paused.
                        mediaPlayer.start();
                        playButton.setImageResource(R.drawable.ic_pause);
                        handler.removeCallbacks(progressUpdater);
                        handler.postDelayed(progressUpdater, 100);
                    }
                }
            }
        });
        rangeSlider.setOnThumbValueChangeListener(new MultiSlider.OnThumbValueChangeListener() {
            @Override
            public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {
                // Thumb 0 holds the range start and thumb 1 the end, both in milliseconds,
                // matching the max set from the duration.
                if (thumbIndex == 0) {
                    startPosition = value;
                    startTimeView.setText(UiUtils.formatTime(startPosition));
                } else if (thumbIndex == 1) {
                    endPosition = value;
                    stopTimeView.setText(UiUtils.formatTime(endPosition));
                }
                // Changing either end pauses playback and hides the seek bar; the updater shows
                // the bar again on its next tick after play resumes.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    seekBar.setVisibility(View.GONE);
                    playButton.setImageResource(R.drawable.ic_play);
                }
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving needs a loaded song list, because the task reads the entry at
                // currentIndex.
                if (songs.size() >0 ){
                    new SaveAudioTask().execute();
                }
            }
        });
    }

    /**
     * The banner stays hidden until an ad actually loads, and is hidden again if loading fails.
     */
    private void initAds(){
        adView = (AdView) findViewById(R.id.adViewN);
        adView.setVisibility(View.GONE);
        adView.setAdListener(new AdListener(){
            @Override
            public void onAdFailedToLoad(int errorCode) {
                adView.setVisibility(View.GONE);
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Called as the stream buffers; it moves the seek bar to the current position and hides
        // it, and the progress updater makes it visible again on its next tick while playing.
        seekBar.setProgress(mp.getCurrentPosition());
        seekBar.setVisibility(View.GONE);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Only the icon changes; currentIndex is kept, so the play button then calls start on the
        // same song.
        playButton.setImageResource(R.drawable.ic_play);
    }
    // Save the media file in a new location
    public class SaveAudioTask extends AsyncTask<Void, Void, Void> {

        /**
         * Created in onPreExecute and dismissed in onPostExecute, whether or not the save worked.
         */
        ProgressDialog dialog;
        /**
         * Set only after the download completes; onPostExecute uses the file's existence to decide
         * whether the cut produced output.
         */
        File outputFile;
        File tempFile;
        String[] command;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (dialog == null) {
                dialog = new ProgressDialog(ListSongsActivity.this, R.style.AppCompatAlertDialogStyle);
                dialog.setTitle(getString(R.string.please_wait));
                dialog.setMessage(getString(R.string.save_music) + "...");
                dialog.setCancelable(false);
                dialog.show();
            }
            // Pausing stops playback during the save, and the progress updater ends its loop on
            // its next tick.
            if(mediaPlayer !=null){
                if(mediaPlayer.isPlaying()){ mediaPlayer.pause();}
            }

        }

        @Override
        protected Void doInBackground(Void... params) {
            int count;

            try {
                // Downloads the full media of the selected song over HTTP into a fixed temp file,
                // replacing any earlier copy.
                URL url = new URL(songs.get(currentIndex).get("media"));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.connect();
                conn.getContentLength();
                tempFile = new File(FileUtils.TEMP_DIRECTORY_AUDIO, "temp_online.m4a");
                if (tempFile.exists()) {
                    FileUtils.deleteFile(tempFile);
                }
                InputStream input = conn.getInputStream();
                OutputStream output = new FileOutputStream(tempFile.getAbsolutePath());

                byte data[] = new byte[4096];
                // Copies in 4096-byte chunks until read returns -1 at end of stream, checking for
                // cancellation between chunks.
                while ((count = input.read(data)) != -1) {
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    output.write(data, 0, count);

                }
                output.close();
                input.close();
                conn.disconnect();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // a song that could not be downloaded is not cut, and nothing is saved
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }


            outputFile = new File(FileUtils.TEMP_DIRECTORY_AUDIO, "temp.mp3");
            if (outputFile.exists()) {
                FileUtils.deleteFile(outputFile);
            }


            // ffmpeg seeks to the range start and keeps the range length, both in whole seconds by
            // integer division, then encodes to MP3 with libmp3lame; start 12500 and end 47900
            // give -ss 12 and -t 35, since 35400 / 1000 is 35.
            command = new String[]{FileUtils.getFFmpeg(ListSongsActivity.this), "-ss", "" + startPosition / 1000,
                    "-t", "" + (endPosition - startPosition) / 1000,
                    "-i", tempFile.getAbsolutePath(), "-acodec", "libmp3lame",
                    outputFile.getAbsolutePath()};
            Process process = null;
            try {
                process = Runtime.getRuntime().exec(command);
                // The error stream is read until the process ends; ffmpeg writes its log there,
                // and draining it keeps the process from blocking on a full pipe.
                while (!Util.isProcessCompleted(process)) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                    while (reader.readLine() != null) {
                    }
                }
            } catch (IOException e) {
                e.toString();

            } finally {
                // The process is passed to Util.destroyProcess whether the run finished or exec
                // threw, in which case process is still null.
                Util.destroyProcess(process);
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            dialog.dismiss();
            // Only a song that was downloaded and cut is kept; else the screen stays open.
            if (outputFile != null && outputFile.exists()) {
                // Hands the cut file's path to the music data held by the application, then finish
                // returns to the previous screen.
                MyApplication.getInstance().getMusicData().setPath(outputFile.getAbsolutePath());
                finish();
            }
        }

    }

    /**
     * Order matters: views and player first, then listeners, then the list address, then the load
     * task that uses all of them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_songs);
        initViews();
        setListeners();

        String id = getIntent().getStringExtra("id");
        // The intent must carry an "id" extra; a non-empty one replaces the address with one built
        // from the device locale's country and language codes.
        if (!id.equals("")){
            songListUrl = AppConfig.songsServer + "/music_classify_data?id="+id+"&country="+Locale.getDefault().getCountry()+"&lang="+Locale.getDefault().getLanguage();
        }
        (loadTask = new LoadSongsTask()).execute();
        if(AppConfig.adsEnabled){
            initAds();
        }else{
            findViewById(R.id.adViewN).setVisibility(View.GONE);
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adView != null) {adView.destroy();
        }
        // A load still running is cancelled so it starts no song here, and the player is freed.
        loadTask.cancel(false);
        // Pending updates are removed before release so the updater does not touch a released
        // player.
        handler.removeCallbacks(progressUpdater);
        mediaPlayer.release();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onResume() {
        // Ads resume before super.onResume and pause before super.onStop, following the screen's
        // visibility.
        if (adView != null) {adView.resume();}
        super.onResume();
    }
    @Override
    protected void onStop() {
        if (adView != null) {adView.pause();}
        super.onStop();
        // Playback pauses when the screen leaves view and does not resume on return until the user
        // presses play.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }
}
