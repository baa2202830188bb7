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

        GridView gridView = (GridView) findViewById(R.id.gridImages);
        gridView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return Ulti.imageIDs.length;
            }

            @Override
            public Object getItem(int i) {
                return Ulti.imageIDs[i];
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                ImageView imageView = view == null ? new ImageView(SelectItemActivity.this)
                        : (ImageView) view;
                Picasso
                        .with(SelectItemActivity.this)
                        .load(Ulti.imageIDs[i])
                        .into(imageView);
                return imageView;
            }
        });
        // The position is the index into the parallel Ulti arrays that MainActivity reads.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent();
                intent.putExtra("index", i);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
