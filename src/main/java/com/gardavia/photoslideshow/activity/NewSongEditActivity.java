/*
 * Lets the user pick a song from the device's music library, or from four bundled tracks when the
 * library has none, play it, mark a start and end with a two-thumb slider, and save that range as
 * an mp3. onCreate builds the views and listeners, creates the Handler and starts LoadSongsTask.
 * That task queries MediaStore off the UI thread, then builds the list adapter and calls
 * preparePlayer, which starts playback. trimStartMs and trimEndMs are written by the slider and
 * read by the transport buttons, by ProgressUpdater (which pauses at the end mark) and by
 * SaveAudioTask. SaveAudioTask runs ffmpeg to cut the range into a temp file, hands the song to
 * MyApplication with that path and closes the screen.
 */
package com.gardavia.photoslideshow.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.videolib.libffmpeg.FileUtils;
import com.videolib.libffmpeg.Util;
import com.gardavia.photoslideshow.MyApplication;
import com.gardavia.photoslideshow.R;
import com.gardavia.photoslideshow.model.SongItem;
import com.gardavia.photoslideshow.util.AdHelper;
import com.gardavia.photoslideshow.util.UiUtils;

import io.apptik.widget.MultiSlider;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class NewSongEditActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    /**
     * Filled by LoadSongsTask on its background thread. The adapter receives this same list
     * object, so selectSong indexing songList and the adapter indexing its own songs refer to the
     * same rows.
     */
    private ArrayList<SongItem> songList;
    private SongListAdapter songAdapter;
    /**
     * The song the player, the list and SaveAudioTask all act on. It is set first by LoadSongsTask
     * and then by each row click through selectSong.
     */
    private SongItem selectedSong;
    private File audioFile;
    /**
     * Stays 0 until a row is clicked, so the first load always selects the first song and the
     * adapter checks row 0. Updated only after a successful row change.
     */
    private int selectedIndex;
    MultiSlider rangeSlider;
    TextView titleText;
    TextView startTimeText;
    TextView stopTimeText;
    ImageButton playButton;
    ImageButton rewindButton;
    ImageButton forwardButton;
    ImageView saveButton;
    SeekBar seekBar;
    /**
     * Overwritten with the chosen song's path before preparePlayer opens it. SaveAudioTask passes
     * it to ffmpeg as the input file.
     */
    private String songPath = "record";
    public MediaPlayer mediaPlayer;
    Handler handler;
    /**
     * Both marks are milliseconds from the start of the song. preparePlayer resets them to the
     * whole track, and slider thumbs 0 and 1 move them afterwards.
     */
    int trimStartMs;  // start position for playback and trimming (ms)
    int trimEndMs;    // end position (ms)
    private LoadSongsTask loadTask;
    public boolean clickEnabled = true;
    /**
     * A single shared instance, so each removeCallbacks call cancels exactly the pending post
     * before a new one is queued and the updater never runs twice in parallel.
     */
    Runnable progressUpdater = new ProgressUpdater();
    ArrayList<HashMap<String, String>> songInfoList;
    private SaveAudioTask saveTask;

    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        recyclerView = findViewById(R.id.rvMusicList);
        rangeSlider = findViewById(R.id.rangeSeekbar);
        titleText = findViewById(R.id.title_song);
        startTimeText = findViewById(R.id.start_time);
        stopTimeText = findViewById(R.id.stop_time);
        playButton = findViewById(R.id.play);
        rewindButton = findViewById(R.id.rew);
        forwardButton = findViewById(R.id.ffwd);
        saveButton = findViewById(R.id.save_file_audio);
        seekBar = findViewById(R.id.seekbar_play);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        TextView titleApp = toolbar.findViewById(R.id.toolbar_title);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        UiUtils.styleTitle(this,titleApp);
        titleApp.setText(getString(R.string.select_music).toUpperCase());
    }

    /**
     * The check is case-sensitive, so a path ending in ".MP3" returns false and the save is
     * re-encoded rather than stream-copied.
     */
    private boolean isMp3File(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        } else {
            return path.endsWith(".mp3");
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_song_edit);
        initViews();
        setupListeners();
        songInfoList = new ArrayList<>();
        handler = new Handler();
        loadTask = new NewSongEditActivity.LoadSongsTask();
        loadTask.execute();
    }

    private void setupListeners() {
        // Thumb index 0 is the start mark and 1 the end mark. Any thumb move also pauses playback,
        // so the next press of play starts again from the new trimStartMs.
        rangeSlider.setOnThumbValueChangeListener(
                new MultiSlider.OnThumbValueChangeListener() {
                    @Override
                    public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {
                        if (thumbIndex == 0) {
                            trimStartMs = value;
                            startTimeText.setText(UiUtils.formatTime(trimStartMs));

                        } else if (thumbIndex == 1) {
                            trimEndMs = value;
                            stopTimeText.setText(UiUtils.formatTime(trimEndMs));
                        }
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                            seekBar.setVisibility(View.GONE);
                            playButton.setImageResource(R.drawable.ic_play);
                        }
                    }
                }
        );

        rewindButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // While playing past the start mark, jumps back 5 s but never before
                        // trimStartMs. With start 3000 and position 7000, 7000-5000=2000 is not
                        // above 3000, so it seeks to 3000. At position 12000 it seeks to 7000.
                        if (mediaPlayer != null && mediaPlayer.isPlaying() && mediaPlayer.getCurrentPosition() > trimStartMs) {
                            if ((mediaPlayer.getCurrentPosition() - 5000) > trimStartMs) {
                                mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() - 5000);

                            } else {
                                mediaPlayer.seekTo(trimStartMs);
                            }
                            // Reposting after 50 ms makes the seek bar show the new position
                            // sooner than the regular 100 ms tick would.
                            handler.removeCallbacks(progressUpdater);
                            handler.postDelayed(progressUpdater, 50);

                        } else if (mediaPlayer != null && mediaPlayer.getCurrentPosition() < trimStartMs) {
                            handler.removeCallbacks(progressUpdater);

                            handler.postDelayed(progressUpdater, 50);
                            mediaPlayer.seekTo(trimStartMs);


                        }
                    }
                }
        );

        forwardButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Skips 5 s ahead with no cap. If that lands past trimEndMs, the next
                        // ProgressUpdater tick pauses playback.
                        if (mediaPlayer != null && mediaPlayer.isPlaying() && mediaPlayer.getCurrentPosition() < trimEndMs) {
                            mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() + 5000);
                            handler.removeCallbacks(progressUpdater);
                            handler.postDelayed(progressUpdater, 50);


                        } else if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                            mediaPlayer.seekTo(trimStartMs);
                            handler.removeCallbacks(progressUpdater);
                            handler.postDelayed(progressUpdater, 50);


                        }
                    }
                }
        );

        playButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Pause keeps the position, but resuming always seeks to trimStartMs. A
                        // song paused at 40 s with start 10 s therefore plays again from 10 s.
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                            playButton.setImageResource(R.drawable.ic_play);
                            handler.removeCallbacks(progressUpdater);
                            seekBar.setVisibility(View.GONE);

                        } else if (mediaPlayer != null) {

                            mediaPlayer.start();
                            mediaPlayer.seekTo(trimStartMs);
                            playButton.setImageResource(R.drawable.ic_pause);
                            seekBar.setVisibility(View.VISIBLE);
                            handler.removeCallbacks(progressUpdater);
                            handler.postDelayed(progressUpdater, 50);
                        }
                    }
                }
        );
        saveButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A fresh task is built on every click, because an AsyncTask instance can
                        // be executed only once.
                        saveTask = new SaveAudioTask();
                        saveTask.execute();
                    }
                }
        );


    }

    /**
     * Returns one SongItem per MediaStore row whose IS_MUSIC flag is non-zero, sorted by title
     * ascending. It is called from LoadSongsTask.doInBackground, off the UI thread.
     */
    private ArrayList<SongItem> queryDeviceSongs() {
        ArrayList<SongItem> songList = new ArrayList<>();
        ContentResolver musicResolver = getContentResolver();
        Cursor musicCursor = musicResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME,
                        MediaStore.Audio.Media.DURATION}, MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE + " ASC");
        // Column indexes are looked up once, before the loop, and reused for every row.
        int idColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media._ID);
        int titleColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
        int nameColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
        int dataColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.DATA);
        int durationColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
        while (musicCursor.moveToNext()) {
            long duration = musicCursor.getLong(durationColumn);
            SongItem song = new SongItem();
            song.setId(musicCursor.getLong(idColumn));
            song.setTitle(musicCursor.getString(titleColumn));
            song.setPath(musicCursor.getString(dataColumn));
            song.setDuration(duration);
            song.setDisplayName(musicCursor.getString(nameColumn));
            songList.add(song);
        }
        musicCursor.close();
        return songList;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The progress runnable reposts itself forever, so it must be removed here. Releasing the
        // player frees its decoder. A load still running is cancelled, so it starts no player here.
        loadTask.cancel(false);
        handler.removeCallbacks(progressUpdater);
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The toolbar's home button behaves like the system back button.
            case android.R.id.home:
                super.onBackPressed();
                break;

        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Called only from LoadSongsTask.onPostExecute, once songList holds at least one song.
     */
    private void setupRecyclerView() {
        songAdapter = new NewSongEditActivity.SongListAdapter(songList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(songAdapter);
    }

    /**
     * checkedItems records which rows show as checked. After any row change it holds exactly one
     * entry. lastClickedPosition starts at 0, matching the song loaded first, so tapping the first
     * row at the start reloads nothing.
     */
    public class SongListAdapter extends RecyclerView.Adapter {
        private ArrayList<SongItem> songs;
        SparseBooleanArray checkedItems = new SparseBooleanArray();
        int lastClickedPosition = 0;

        public SongListAdapter(ArrayList<SongItem> songs) {
            this.songs = songs;
            // Marks the initially loaded song's row as checked before any view is bound.
            checkedItems.put(selectedIndex, true);
        }

        public class SongViewHolder extends RecyclerView.ViewHolder {
            public CheckBox checkBox;

            @SuppressLint("WrongViewCast")
            public SongViewHolder(View v) {
                super(v);
                checkBox = (CheckBox) v.findViewById(R.id.radioMusicName);

            }
        }

        public SongViewHolder inflateViewHolder(ViewGroup parent, int
                viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.music_list_items, parent, false);
            return new SongViewHolder(view);
        }

        /**
         * Switches the current song and calls preparePlayer, which replaces the player and starts
         * the new song from the beginning with the trim range reset.
         */
        public void selectSong(int index) {
            selectedSong = songList.get(index);
            songPath = selectedSong.getPath();
            preparePlayer();
            lastClickedPosition = index;

        }

        /**
         * The checkbox state comes from checkedItems rather than from the view, so recycled rows
         * never keep a stale check mark.
         */
        public void bindViewHolder(final SongViewHolder holder, final int
                position) {
            holder.checkBox.setText(songs.get(position).getDisplayName());
            holder.checkBox.setChecked(checkedItems.get(position, false));
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // clickEnabled acts as a 300 ms click lock against rapid re-selection.
                    // Clicking the row that is already selected still takes the lock but changes
                    // nothing.
                    if (clickEnabled) {
                        clickEnabled = false;
                        if (lastClickedPosition != position) {
                            // Clearing before adding keeps at most one row checked.
                            // notifyDataSetChanged rebinds every row so the old row loses its
                            // check mark.
                            checkedItems.clear();
                            checkedItems.put(position, true);
                            selectSong(position);
                            notifyDataSetChanged();
                            selectedIndex = position;

                        }
                        // The Handler is created on the UI thread inside the click, so
                        // clickEnabled is reset on that thread 300 ms later.
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                clickEnabled = true;

                            }
                        }, 300);
                    }
                }

            });
        }

        @Override
        public int getItemCount() {
            return songs.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindViewHolder((SongViewHolder) holder, position);
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }
    }
    /**
     * Reads songPath and selectedSong, so both must be set before it is called. On success it
     * resets the trim range to the whole track and starts playing.
     */
    private void preparePlayer() {
        audioFile = new File(songPath);
        titleText.setText(selectedSong.getDisplayName());
        MediaPlayer player = new MediaPlayer();
        try {
            // The new player is prepared before the old one is released. If setDataSource or
            // prepare throws, the new player is released and the previous song stays loaded.
            // prepare() blocks the UI thread until the file is ready.
            player.setDataSource(audioFile.getAbsolutePath());
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.prepare();
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = player;

            // A new song always starts with the whole track selected: 0 to its full duration in
            // ms.
            trimStartMs = 0;
            trimEndMs = mediaPlayer.getDuration();

            // Restarts the shared updater for the new player, so the seek bar and the end-mark
            // check follow this song.
            handler.removeCallbacks(progressUpdater);
            handler.postDelayed(progressUpdater, 50);
            // The slider and the seek bar use the same millisecond scale as the player, so thumb
            // values feed trimStartMs and trimEndMs directly.
            rangeSlider.setMax(mediaPlayer.getDuration());
            seekBar.setMax(mediaPlayer.getDuration());
            rangeSlider.getThumb(0).setValue(0);
            rangeSlider.getThumb(1).setValue(mediaPlayer.getDuration());

            mediaPlayer.start();
            // Only resets the UI when the track ends. The updater keeps running and skips its work
            // while the player is not playing.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    playButton.setImageResource(R.drawable.ic_play);
                    seekBar.setVisibility(View.GONE);
                }
            });
            playButton.setImageResource(R.drawable.ic_pause);
            seekBar.setVisibility(View.VISIBLE);
        } catch (IOException ignored) {
            player.release();
        }
    }
    /**
     * Runs on the UI thread every 100 ms from its first post until onDestroy removes it. It keeps
     * playback inside the trim range by pausing at or past trimEndMs, and otherwise moves the seek
     * bar to the current position.
     */
    class ProgressUpdater implements Runnable {
        @Override
        public void run() {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                if (mediaPlayer.getCurrentPosition() >= trimEndMs) {
                    mediaPlayer.pause();
                    playButton.setImageResource(R.drawable.ic_play);
                    seekBar.setVisibility(View.GONE);
                } else {
                    seekBar.setProgress(mediaPlayer.getCurrentPosition());
                }
            }
            // Reposts unconditionally, even when paused or when no player exists, so the loop
            // survives pauses and song changes.
            handler.postDelayed(progressUpdater, 100);
        }
    }

    /**
     * Shows a progress dialog while loading, runs the library query in the background, then wires
     * the list and the player on the UI thread.
     */
    public class LoadSongsTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(NewSongEditActivity.this, R.style.AppCompatAlertDialogStyle);
                progressDialog.setTitle(getString(R.string.please_wait));
                progressDialog.setMessage(getString(R.string.loading_music));
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... arg) {
            songList = queryDeviceSongs();
            // This runs on a background thread. When there are songs, it sets selectedSong and
            // songPath before onPostExecute builds the list and player.
            if (songList.size() <= 0) {
                // Falls back to the bundled tracks only when the device library returned no music.
                songList = loadBundledSongs();
            }
            if (songList.size() > 0) {
                // selectedIndex is still 0 at this point, so the first song in the list is chosen.
                selectedSong = songList.get(selectedIndex);
                songPath = selectedSong.getPath();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // With no songs at all, no list or player is built and only the dialog is dismissed,
            // so the buttons find mediaPlayer null and do nothing.
            if (songList.size() > 0) {
                setupRecyclerView();
                preparePlayer();
                supportInvalidateOptionsMenu();

            }
            progressDialog.dismiss();
        }



    }

    /**
     * First asks AdHelper.copyRawAudio to copy four raw resources, numbered 1 to 4. Then it lists
     * each audio_basic_N.mp3 that exists in FileUtils.getAppDirectory(). A failed copy is only
     * printed, and that track is left out when its file is absent.
     */
    private ArrayList<SongItem> loadBundledSongs() {
        ArrayList<SongItem> list = new ArrayList<>();
        int AUDIO_BASIC_COUNT = 4;
        for (int i = 0; i < AUDIO_BASIC_COUNT; i++) {
            try {
                if (i == 0) {
                    AdHelper.copyRawAudio(this,R.raw._1, i + 1);

                } else if (i == 1) {
                    AdHelper.copyRawAudio(this,R.raw._2, i + 1);

                } else if (i == 2) {
                    AdHelper.copyRawAudio(this,R.raw._3, i + 1);

                } else if (i == 3) {
                    AdHelper.copyRawAudio(this,R.raw._4, i + 1);

                }

            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        for (int i = 0; i < AUDIO_BASIC_COUNT; i++) {
            File mp3File = new File(FileUtils.getAppDirectory() + "/audio_basic_" + (i + 1) + ".mp3");
            if (mp3File.exists()) {
                SongItem songItem = new SongItem();
                // Ids 0 to 3 are set from the loop index. No duration is set on these items.
                songItem.setId(i);
                songItem.setTitle("Basic_audio_" + (i + 1));
                songItem.setPath(FileUtils.getAppDirectory() + "/audio_basic_" + (i + 1) + ".mp3");
                songItem.setDisplayName("Basic_audio_" + (i + 1));
                list.add(songItem);
            }

        }
        return list;
    }

    /**
     * Cuts the current song between the trim marks with an external ffmpeg process, writes
     * temp.mp3 in FileUtils.TEMP_DIRECTORY_AUDIO, and reports success by whether that file exists.
     */
    public class SaveAudioTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;
        File tempFile;
        String[] ffmpegCommand;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(NewSongEditActivity.this, R.style.AppCompatAlertDialogStyle);
                progressDialog.setTitle(getString(R.string.please_wait));
                progressDialog.setMessage(getString(R.string.save_music) + "...");
                // The dialog cannot be cancelled, so the user cannot leave while ffmpeg is still
                // writing the file.
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
            // Playback is paused so the song does not keep playing during the save.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }

        @Override
        protected Void doInBackground(Void... arg) {
            tempFile = new File(FileUtils.TEMP_DIRECTORY_AUDIO, "temp.mp3");
            // Any earlier temp.mp3 is removed first, so the exists check in onPostExecute reflects
            // only this run.
            if (tempFile.exists()) {
                FileUtils.deleteFile(tempFile);
            }
            // mp3 input is stream-copied and anything else is re-encoded with libmp3lame. Times
            // are whole seconds from integer division: start 12500 and end 47800 give "-ss 12 -t
            // 35", so fractions of a second are dropped.
            if (isMp3File(songPath)) {
                ffmpegCommand = new String[]{FileUtils.getFFmpeg(NewSongEditActivity.this),"-ss",
                        (trimStartMs / 1000) + "", "-t",(trimEndMs-trimStartMs)/1000+"", "-i", songPath,
                        "-acodec", "copy", tempFile.getAbsolutePath()};

            } else {
                ffmpegCommand = new String[]{FileUtils.getFFmpeg(NewSongEditActivity.this), "-ss",
                        (trimStartMs / 1000) + "","-t", (trimEndMs - trimStartMs) / 1000 + "", "-i", songPath,
                        "-acodec", "libmp3lame", tempFile.getAbsolutePath()};

            }

            Process process = null;
            try {
                // Alternates between checking whether ffmpeg has exited and reading its error
                // stream to the end.
                process = Runtime.getRuntime().exec(ffmpegCommand);
                while (true) {
                    if (Util.isProcessCompleted(process)) {
                        break;
                    } else {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                        // drain ffmpeg's output so the process does not block
                        while (reader.readLine() != null) {
                        }
                    }
                }
            } catch (IOException e) {
                // A partial output file is removed on an I/O failure, so onPostExecute sees no
                // file and the screen stays open.
                FileUtils.deleteFile(tempFile);
            } finally {
                // Runs on success and on failure, so the ffmpeg process is always handed to
                // Util.destroyProcess.
                Util.destroyProcess(process);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The trimmed temp file replaces the song's path before the song is handed to
            // MyApplication, and then the activity closes. When ffmpeg wrote no file, the screen
            // stays open and the chosen song is kept.
            progressDialog.dismiss();
            if (tempFile.exists()) {
                selectedSong.setPath(tempFile.getAbsolutePath());
                MyApplication.getInstance().setSelectedMusic(selectedSong);
                finish();
            }

        }
    }
}
