/*
 * Lets the user pick one crack image from a grid and hands its position back to the caller.
 * onCreate fills a GridView through an adapter that reads Ulti.imageIDs and loads each cell with
 * Picasso; a click on a cell sets the result and closes the screen.
 */
package com.lantavio.app.brokenscreen;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Shows the cracks of Ulti.imageIDs; a tap returns its position as the "index" extra.
 */
public class SelectItemActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_item);

        GridView gridView = findViewById(R.id.gridImages);
        gridView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // There is one cell per entry of Ulti.imageIDs, so with five entries the grid
                // shows five cells.
                return Ulti.imageIDs.length;
            }

            @Override
            public Object getItem(int position) {
                return Ulti.imageIDs[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled cells arrive as convertView and are reused, so scrolling does not
                // allocate an ImageView per cell. The cast holds because this adapter only ever
                // returns ImageViews.
                ImageView imageView = convertView == null ? new ImageView(SelectItemActivity.this)
                        : (ImageView) convertView;
                // Picasso decodes the drawable off the main thread and sets it on the view when it
                // is ready.
                Picasso
                        .with(SelectItemActivity.this)
                        .load(Ulti.imageIDs[position])
                        .into(imageView);
                return imageView;
            }
        });
        // The position is the index into the parallel Ulti arrays that MainActivity reads.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra("index", position);
                // The caller sees RESULT_OK with the "index" extra. Leaving with back instead
                // finishes with no result set, which the caller receives as canceled.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
