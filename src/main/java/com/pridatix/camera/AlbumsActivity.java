/*
 * Shows the albums for one media type. onCreate reads "mediaType" from the launching intent,
 * attaches a vertical RecyclerView to an AlbumAdapter and a touch listener, shows the progress
 * bar, and starts AlbumLoadTask on a new thread. The task, adapter and listener each receive this
 * activity, so they can reach its public fields such as adapter, progressBar and albumHandler.
 */
package com.pridatix.camera;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.media.AlbumLoadTask;
import app.media.AlbumTouchListener;
import app.media.AlbumAdapter;
import app.media.AlbumsListener;
import app.media.BaseActivity;
import app.media.MediaCache;

import com.pridatix.facewarp.R;

public class AlbumsActivity extends BaseActivity

{
    public int mediaType=0;

    public RecyclerView albumList;

    public RecyclerView.LayoutManager layoutManager;
    public AlbumAdapter adapter;

    public ProgressBar progressBar;

    public MediaCache state=MediaCache.getInstance();

    /**
     * Built when the activity is constructed on the main thread, so it is bound to the main looper
     * and work posted to it from the loader thread runs there.
     */
    public Handler albumHandler=new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The launching intent must carry extras, or getExtras returns null and this line throws.
        mediaType=getIntent().getExtras().getInt("mediaType");

        setContentView(R.layout.activity_albums);

        albumList=findViewById(R.id.album_list);

        layoutManager=new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);

        albumList.setLayoutManager(layoutManager);

        adapter=new AlbumAdapter(this,mediaType);

        albumList.setAdapter(adapter);

        albumList.setHasFixedSize(true);

        albumList.addOnItemTouchListener(new AlbumTouchListener(this,
                                               new AlbumsListener(this)));

        progressBar=findViewById(R.id.progress);

        progressBar.setVisibility(View.VISIBLE);

        // Album loading runs off the UI thread while the progress bar stays visible.
        new Thread(new AlbumLoadTask(this)).start();
    }
}
